/*
 * Entry point of the moments library: a lazily created singleton carrying host settings and
 * callbacks, plus static methods that switch the active user, apply a login reply, report whether
 * new content is waiting and fetch messages. loadUserConfig reloads per-user settings from the
 * default SharedPreferences and sets the user id on the moment, praise, comment and message
 * managers, which the other methods then read. On any broadcast it gets, alarmReceiver resets the
 * moment manager and starts the background retries of pending praises and comments.
 */
package com.dalvinor.momentslibrary.moments.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.data.ApiHelper;
import com.dalvinor.momentslibrary.moments.data.CommentDbHelper;
import com.dalvinor.momentslibrary.moments.data.CommentManager;
import com.dalvinor.momentslibrary.moments.data.UnsyncedCommentsCallback;
import com.dalvinor.momentslibrary.moments.data.MessageDbManager;
import com.dalvinor.momentslibrary.moments.data.MessageSyncCallback;
import com.dalvinor.momentslibrary.moments.data.MomentCallbacks;
import com.dalvinor.momentslibrary.moments.data.MomentManager;
import com.dalvinor.momentslibrary.moments.data.MomentsConfig;
import com.dalvinor.momentslibrary.moments.data.PraiseDbHelper;
import com.dalvinor.momentslibrary.moments.data.PraiseManager;
import com.dalvinor.momentslibrary.moments.data.PraiseRetryListener;
import com.dalvinor.momentslibrary.moments.data.UnsyncedCommentsTask;
import com.dalvinor.momentslibrary.moments.data.UnsyncedPraisesTask;
import com.dalvinor.momentslibrary.moments.model.GeoLocation;
import com.dalvinor.momentslibrary.moments.model.LinkAttachment;
import com.dalvinor.momentslibrary.moments.model.Tag;
import com.dalvinor.momentslibrary.moments.model.Topic;
import com.dalvinor.momentslibrary.moments.model.User;
import com.beltatra.utils.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class MomentsSdk {
    /**
     * Action string for the alarm intent; alarmReceiver itself does not check the action of what
     * it receives.
     */
    public static String alarmAction = "com.dalvinor.moments.SERVICE_ALARM";
    private static MomentsSdk instance = null;
    public Context context;
    public MomentActions callbacks;
    /**
     * Drawable resource id for the cover image, defaulting to the library's own icon.
     */
    public int coverIcon = R.drawable.ic_cover;
    public boolean autoSync = true;
    public MomentsMarker userConfig;
    /**
     * Each run starts a task resending up to ten pending praises and the comment retry task, so
     * the praise manager's context and currentUserId must already be set.
     */
    public BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            Logger2.logDebug(getClass().getName(), "broadcastReceiver intent = " + intent.toString());
            MomentManager.getInstance().reset();
            PraiseManager praiseManager = PraiseManager.getInstance();
            PraiseDbHelper praiseDb = praiseManager.getPraiseDb();
            PraiseRetryListener praiseRetryListener = new PraiseRetryListener(praiseManager);
            new UnsyncedPraisesTask(praiseDb, praiseRetryListener).execute();
            CommentManager commentManager = CommentManager.getInstance();
            CommentDbHelper commentDb = commentManager.getDbHelper();
            UnsyncedCommentsCallback commentSyncCallback = new UnsyncedCommentsCallback(commentManager);
            new UnsyncedCommentsTask(commentDb, commentSyncCallback).execute();
        }
    };

    public static MomentsSdk getInstance() {
        if (instance == null) {
            instance = new MomentsSdk();
        }
        return instance;
    }

    /**
     * Stores the listener on ApiHelper's singleton, replacing any earlier one.
     */
    public static void setReadyListener(OnReadyListener listener) {
        ApiHelper.getInstance().listener = listener;
    }

    /**
     * Acts only when the body has a ret of 0. In that case the data object's base_api_url and
     * access_token become ApiHelper's base URL and token, the moment manager is reset and the
     * config is saved. Any other ret changes nothing.
     */
    public static void applyLoginResponse(String body) {
        JSONObject response = JSON.parseObject(body);
        if (response.containsKey("ret") && response.getInteger("ret") == 0) {
            String token = response.getJSONObject("data").getString("access_token");
            String base = response.getJSONObject("data").getString("base_api_url");
            ApiHelper.getInstance().baseUrl = base;
            ApiHelper.getInstance().setAccessToken(token);
            MomentManager.getInstance().reset();
            MomentsConfig.getInstance().saveToPreferences();
        }
    }

    /**
     * Does nothing when userId already matches MomentManager's user id, so repeated calls for the
     * same user keep the loaded state.
     */
    public static void loadUserConfig(String userId) {
        if (!userId.equals(MomentManager.getInstance().getUserId())) {
            MomentsConfig config = MomentsConfig.getInstance();
            config.userKey = userId;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(config.context);
            // Per-user keys are the fixed prefix followed by userKey; a missing version reads as
            // -1 and missing cursors as 0.
            config.version = preferences.getLong("com.dalvinor.im.moments.config.ver" + config.userKey, -1);
            config.moreCommentUrl = preferences.getString("com.dalvinor.im.moments.config.momentUrl" + config.userKey, "");
            config.coverFile = preferences.getString("com.dalvinor.im.moments.config.coverFile" + config.userKey, "");
            config.maxMomentCursor = preferences.getLong("com.dalvinor.im.moments.config.maxMomentCursor" + config.userKey, 0);
            config.maxMessageCursor = preferences.getLong("com.dalvinor.im.moments.config.maxMessageCursor" + config.userKey, 0);
            ApiHelper.getInstance().baseUrl = preferences.getString("com.dalvinor.im.moments.config.baseUrl" + config.userKey, "");
            String token = preferences.getString("com.dalvinor.im.moments.config.accessToken" + config.userKey, "");
            ApiHelper.getInstance().setAccessToken(token);
            // A missing entry gives an empty string, which parses to null and leaves the list
            // empty.
            JSONArray tagsArray = JSON.parseArray(preferences.getString("com.dalvinor.im.moments.config.tags" + config.userKey, ""));
            config.tags.clear();
            // tagIndex is dropped together with the old tags.
            config.tagIndex = null;
            if (tagsArray != null) {
                for (int i = 0; i < tagsArray.size(); i++) {
                    JSONObject json = tagsArray.getJSONObject(i);
                    Tag tag = new Tag(json);
                    config.tags.add(tag);
                }
            }
            // Menus, admin open ids and user infos use keys without the userKey suffix, so they
            // are the same for every user.
            JSONArray momentMenusArray = JSON.parseArray(preferences.getString("com.dalvinor.im.moments.config.menus", ""));
            config.menus.clear();
            if (momentMenusArray != null) {
                for (int i = 0; i < momentMenusArray.size(); i++) {
                    JSONObject json = momentMenusArray.getJSONObject(i);
                    Topic tag = new Topic(json);
                    config.menus.add(tag);
                }
            }
            JSONArray annonymousOpenIdsArray = JSON.parseArray(preferences.getString("com.dalvinor.im.moments.config.adminOpenIds", ""));
            config.adminOpenIds.clear();
            if (annonymousOpenIdsArray != null) {
                for (int i = 0; i < annonymousOpenIdsArray.size(); i++) {
                    String openId = annonymousOpenIdsArray.getString(i);
                    config.adminOpenIds.add(openId);
                }
            } else {
                // With no stored admin list, version is set to 0, replacing the value read above.
                config.version = 0;
            }
            JSONArray userInfosArray = JSON.parseArray(preferences.getString("com.dalvinor.im.moments.config.userInfo", ""));
            config.usersByKey.clear();
            if (userInfosArray != null) {
                for (int i = 0; i < userInfosArray.size(); i++) {
                    JSONObject json = userInfosArray.getJSONObject(i);
                    MomentsConfig.UserInfo userInfo = config.new UserInfo(json);
                    // Users are keyed by openId; a later entry with the same openId replaces the
                    // earlier one.
                    config.usersByKey.put(userInfo.getUser().openId, userInfo);
                }
            }
            config.fetchConfig();
            MomentManager manager = MomentManager.getInstance();
            if (manager.userId == null || !manager.userId.equals(userId)) {
                manager.userId = userId;
            }
            // Setting currentUserId makes the next getPraiseDb call open this user's praise
            // database.
            PraiseManager praiseManager = PraiseManager.getInstance();
            praiseManager.currentUserId = userId;
            CommentManager commentManager = CommentManager.getInstance();
            commentManager.userId = userId;
            MessageDbManager dbManager = MessageDbManager.getInstance();
            if (dbManager.userId == null || !dbManager.userId.equals(userId)) {
                dbManager.userId = userId;
            }
            ApiHelper.getInstance().baseUrl = null;
            ApiHelper.getInstance().setAccessToken((String) null);
        }
    }

    /**
     * True when a user is loaded and either the stored moment cursor is below MomentManager's
     * newest cursor id or hasPendingSync is true. Example: maxMomentCursor 5 with a newest id of 8
     * gives true, while 8 and 8 fall back to hasPendingSync.
     */
    public final boolean needsSync() {
        String accountIdentity = MomentManager.getInstance().getUserId();
        boolean needsSync;
        if ((accountIdentity == null)) {
            needsSync = false;
        } else {
            Long readCursorId = Long.valueOf(MomentsConfig.getInstance().maxMomentCursor);
            long maxCursorId = MomentManager.getInstance().getMaxCursorId(null);
            Logger2.logDebug(getClass().getName(), "readCursorId = " + readCursorId + ", maxCursorId = " + maxCursorId);
            needsSync = readCursorId < maxCursorId || hasPendingSync();
        }
        return needsSync;
    }

    /**
     * Compares the stored message cursor with the newest cursor in the message database. With no
     * message user set, the newest counts as 0, so the result is false unless the stored cursor is
     * negative. For example, stored 3 and newest 7 give true.
     */
    public final boolean hasPendingSync() {
        boolean z;
        String accountIdentity = MomentManager.getInstance().getUserId();
        if (accountIdentity == null) {
            z = false;
        } else {
            long readCursorId = MomentsConfig.getInstance().maxMessageCursor;
            MessageDbManager dbManager = MessageDbManager.getInstance();
            long maxCursorId;
            if (dbManager.userId == null) {
                maxCursorId = 0L;
            } else {
                maxCursorId = dbManager.getDbHelper().getLatestCursorId();
            }
            Logger2.logDebug(getClass().getName(), "readCursorId = " + readCursorId + ", maxCursorId = " + maxCursorId);
            z = readCursorId < maxCursorId;
        }
        return z;
    }

    /**
     * Returns the config's own tag list rather than a copy, so a later clear and refill by
     * loadUserConfig shows through to callers.
     */
    public static List<Tag> getTags() {
        return MomentsConfig.getInstance().tags;
    }

    /**
     * Needs a non-empty user id. It refreshes the config, reloads moments, then asks
     * /news/get_messages for messages after the newest stored cursor id, with MessageSyncCallback
     * handling the reply.
     */
    public static void fetchMessages() {
        String userId = MomentManager.getInstance().getUserId();
        if ((userId != null) && (userId.length() != 0)) {
            MomentsConfig.getInstance().fetchConfig();
            MomentManager.getInstance().loadMoments((String) null, (MomentCallbacks.Callback) null);
            MessageDbManager dbManager = MessageDbManager.getInstance();
            HashMap<String, Object> params = new HashMap<>(2);
            params.put("max_cursor_id", dbManager.getDbHelper().getLatestCursorId());
            ApiHelper.getInstance().queueRequest(false, "/news/get_messages", params, new MessageSyncCallback(dbManager));
        }
    }

    public interface MomentsMarker {
    }

    public interface OnReadyListener {
        void onReady();
    }

    /**
     * Actions the host app supplies for the screens to call: previewing images, opening links,
     * urls, locations and users, picking a location, sharing, and being told of config changes and
     * new messages.
     */
    public interface MomentActions {
        void dismiss();
        boolean previewImages(Activity activity, ArrayList<String> imageUrls, ArrayList<String> thumbUrls, int index);
        boolean openLink(Activity activity, LinkAttachment linkAttachment);
        boolean openUrl(Activity activity, String url);
        void openLocation(Activity activity, GeoLocation geoLocation);
        /**
         * The chosen location comes back through OnMomentListener.onMoment.
         */
        void pickLocation(Activity activity, OnMomentListener listener);
        void openUser(Activity activity, User user);
        void share(User user, OnShareListener listener);
        void onConfigChanged();
        void onNewMessages();
    }

    public interface OnMomentListener {
        void onMoment(GeoLocation geoLocation);
    }

    public interface OnShareListener {
        void onShare(String text, String pengyouText, String url, String imagePath);
    }
}

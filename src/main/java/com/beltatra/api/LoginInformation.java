package com.beltatra.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.message.MeMenu;
import com.beltatra.message.Message2.ChatType;
import com.beltatra.message.User;
import com.beltatra.utils.Md5;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Everything the client knows about the signed-in account: the user id and user, and the account
 * settings that /api/user/GetLoginInfo returns (permissions, file, photo, app and QR addresses,
 * colours of the generated photos, tabs, menus, search engines, push server). The reply shapes are
 * written down in stubs/API-SHAPES.md.
 *
 * The listener (CoreLoginInformationListener) hears of a finished login, of each changed section
 * of the login information, of a changed password and of each unread check.
 */
public final class LoginInformation {

    public interface LoginInformationListener {
        void onUnreadChecked(boolean success);

        void onLoginSuccess();

        void onPasswordChanged(String password);

        void onSearchEnginesChanged();

        void onMeMenusChanged();

        void onContactsMenusChanged();

        void onPhotoShowChanged();

        void onSystemConfigChanged();

        void onTabsChanged();

        void onThirdPushBound();

        /**
         * True while a session runs (not during the first sign-in); only then do changed sections
         * of a new GetLoginInfo reply reach the listener one by one.
         */
        boolean isBusy();
    }

    private static final String STATE_USER_ID = "LoginInformation_UserID";
    private static final String STATE_INFO = "LoginInformation_Info";

    private static LoginInformation instance = new LoginInformation();

    public static LoginInformation getInstance() {
        return instance;
    }

    public Context context;
    public LoginInformationListener listener;

    public long userId;
    public long companyId;
    public int teamCount;
    public boolean showOrganization;
    private boolean createDiscussion = true;
    private boolean contactsApp = true;
    private boolean addFriends = true;

    public String filePreviewUrl = "";
    public String viewOfficeExtension = "";
    public String fileUrl = "";
    public String cloudDriveUrl = "";
    public String appDriveUrl = "";
    private String qrUrl = "";

    public boolean colorPhotoShow;
    public int manColor = Color.rgb(0x4a, 0x90, 0xe2);
    public int womanColor = Color.rgb(0xf0, 0x6e, 0x8c);

    public long tabsVersion;
    public String tabsJson = "[]";
    public List<MeMenu> meMenus = new ArrayList<MeMenu>();
    public String contactsMenusJson = "[]";
    public String searchEnginesJson = "[]";

    public String notifyServerIp;
    public int notifyServerPort;
    public boolean notifyServerReady;

    /** The last GetLoginInfo reply, kept so the sections can be compared and saved. */
    private JSONObject info = new JSONObject();
    private final HashMap<String, JSONObject> secretTips = new HashMap<String, JSONObject>();

    private LoginInformation() {
    }

    /**
     * A different account drops the login information of the previous one.
     */
    public final void setUserId(long userId) {
        if (this.userId != userId) {
            info = new JSONObject();
            secretTips.clear();
        }
        this.userId = userId;
    }

    /**
     * The signed-in user, or null before sign-in.
     */
    public final User getUser() {
        if (userId <= 0) {
            return null;
        }
        return OnlineUserManager.getContactById(userId, true, true);
    }

    /**
     * Ids of the discussions the user is in (the team group -1).
     */
    public final List<Long> getTeams() {
        return ContactManager.getInstance().getUngroupedTeams().getTeams();
    }

    public final boolean canCreateDiscussion() {
        return createDiscussion;
    }

    public final boolean canUseContactsApp() {
        return contactsApp;
    }

    public final boolean canAddFriends() {
        return addFriends;
    }

    /**
     * Takes a GetLoginInfo reply. With notify set, the listener hears of each section that
     * differs from the last reply.
     */
    final void apply(JSONObject json, boolean notify) {
        JSONObject old = info;
        info = json;

        if (json.containsKey("User")) {
            OnlineUserManager.parseContact(json.getJSONObject("User"));
        }
        companyId = json.getLongValue("CompanyID");
        teamCount = json.getIntValue("TeamCount");

        JSONObject config = json.containsKey("Config") ? json.getJSONObject("Config") : new JSONObject();
        createDiscussion = !config.containsKey("CreateDiscussion") || config.getIntValue("CreateDiscussion") == 1;
        contactsApp = !config.containsKey("ContactsApp") || config.getIntValue("ContactsApp") == 1;
        addFriends = !config.containsKey("AddFriends") || config.getIntValue("AddFriends") == 1;
        showOrganization = config.getIntValue("ShowOrganization") == 1;
        filePreviewUrl = stringOf(config, "FilePreviewUrl");
        viewOfficeExtension = stringOf(config, "ViewOfficeExtension");
        fileUrl = stringOf(config, "FileUrl");
        cloudDriveUrl = stringOf(config, "CloudDriveUrl");
        appDriveUrl = stringOf(config, "AppDriveUrl");
        qrUrl = stringOf(config, "QrUrl");
        if (config.containsKey("SubscriptionsTitle")) {
            AppSettings.getInstance().subscriptionsTitle = config.getString("SubscriptionsTitle");
        }

        JSONObject notifyServer = json.containsKey("NotifyServer") ? json.getJSONObject("NotifyServer") : new JSONObject();
        notifyServerIp = notifyServer.getString("IP");
        notifyServerPort = notifyServer.getIntValue("Port");
        notifyServerReady = notifyServerIp != null && notifyServerIp.length() > 0 && notifyServerPort > 0;

        JSONObject photoShow = json.containsKey("PhotoShow") ? json.getJSONObject("PhotoShow") : new JSONObject();
        colorPhotoShow = photoShow.getIntValue("Color") == 1;
        if (photoShow.containsKey("ManColor")) {
            manColor = Color.parseColor(photoShow.getString("ManColor"));
        }
        if (photoShow.containsKey("WomanColor")) {
            womanColor = Color.parseColor(photoShow.getString("WomanColor"));
        }

        JSONObject tabs = json.containsKey("Tabs") ? json.getJSONObject("Tabs") : new JSONObject();
        tabsVersion = tabs.getLongValue("Ver");
        tabsJson = tabs.containsKey("Items") ? tabs.getJSONArray("Items").toJSONString() : "[]";

        meMenus = parseMenus(json.getJSONArray("MeMenus"));
        contactsMenusJson = json.containsKey("ContactsMenus") ? json.getJSONArray("ContactsMenus").toJSONString() : "[]";
        searchEnginesJson = json.containsKey("SearchEngines") ? json.getJSONArray("SearchEngines").toJSONString() : "[]";

        if (json.containsKey("Maxims")) {
            SessionInfo.getInstance().setMaxims(json.getJSONArray("Maxims"));
        }

        if (notify && listener != null) {
            if (changed(old, json, "SearchEngines")) {
                listener.onSearchEnginesChanged();
            }
            if (changed(old, json, "MeMenus")) {
                listener.onMeMenusChanged();
            }
            if (changed(old, json, "ContactsMenus")) {
                listener.onContactsMenusChanged();
            }
            if (changed(old, json, "PhotoShow")) {
                listener.onPhotoShowChanged();
            }
            if (changed(old, json, "Config")) {
                listener.onSystemConfigChanged();
            }
            if (changed(old, json, "Tabs")) {
                listener.onTabsChanged();
            }
            if (changed(old, json, "ThirdPush")) {
                listener.onThirdPushBound();
            }
        }
    }

    private static String stringOf(JSONObject json, String key) {
        String value = json.getString(key);
        return value == null ? "" : value;
    }

    private static boolean changed(JSONObject old, JSONObject json, String key) {
        Object a = old.get(key);
        Object b = json.get(key);
        return a == null ? b != null : !a.equals(b);
    }

    private static List<MeMenu> parseMenus(JSONArray array) {
        List<MeMenu> menus = new ArrayList<MeMenu>();
        if (array == null) {
            return menus;
        }
        for (int i = 0; i < array.size(); i++) {
            JSONObject item = array.getJSONObject(i);
            MeMenu menu = new MeMenu();
            menu.isSection = item.getIntValue("Section") == 1;
            menu.title = stringOf(item, "Title");
            menu.icon = stringOf(item, "Icon");
            menu.url = stringOf(item, "Url");
            menu.type = MeMenu.MenuType.valueOfString(item.getString("Type"));
            menus.add(menu);
        }
        return menus;
    }

    /**
     * Announces the tabs of the login information, so the main screen builds them.
     */
    public final void loadClientTabs() {
        if (listener != null) {
            listener.onTabsChanged();
        }
    }

    public final boolean saveState(SharedPreferences preferences) {
        preferences.edit().putLong(STATE_USER_ID, userId).putString(STATE_INFO, info.toJSONString()).commit();
        return true;
    }

    public final boolean loadState(SharedPreferences preferences) {
        if (preferences.getLong(STATE_USER_ID, 0) != userId) {
            return false;
        }
        try {
            JSONObject saved = JSON.parseObject(preferences.getString(STATE_INFO, "{}"));
            if (saved != null) {
                apply(saved, false);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // ---------------------------------------------------------------- addresses

    /**
     * The download address of an uploaded file, by its key (the MD5 name or the storage path).
     */
    public final String buildPhotoUploadUrl(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        if (key.startsWith("http://") || key.startsWith("https://")) {
            return key;
        }
        String base = fileUrl.length() > 0 ? fileUrl : ApiHelper.getInstance().serverUrl + "/OSS/Download?key={key}";
        String url = base.contains("{key}") ? base.replace("{key}", android.net.Uri.encode(key)) : base + key;
        int slash = key.lastIndexOf('/');
        return signUrlWithGuid(url, slash >= 0 ? key.substring(slash + 1) : key);
    }

    public final String getQrUrl() {
        return qrUrl.length() > 0 ? qrUrl : ApiHelper.getInstance().serverUrl + "/qr";
    }

    /**
     * Signs a download address the way uploads are signed: a fresh guid and
     * md5("tokenId+tokenKey+fileName+guid").
     */
    public static String signUrlWithGuid(String url, String fileName) {
        ApiHelper api = ApiHelper.getInstance();
        String guid = Md5.hash(UUID.randomUUID().toString());
        String md5 = Md5.hash(String.format("%s+%d+%s+%s", api.tokenId, api.tokenKey, fileName, guid));
        return url + (url.contains("?") ? "&" : "?") + "tokenID=" + api.tokenId + "&guid=" + guid + "&md5=" + md5;
    }

    /**
     * Signs a page address of the server: the time and md5("tokenId+tokenKey+time").
     */
    public static String signUrlWithMd5(String url) {
        ApiHelper api = ApiHelper.getInstance();
        long time = System.currentTimeMillis();
        String md5 = Md5.hash(String.format("%s+%d+%d", api.tokenId, api.tokenKey, time));
        return url + (url.contains("?") ? "&" : "?") + "tokenID=" + api.tokenId + "&t=" + time + "&md5=" + md5;
    }

    // ---------------------------------------------------------------- requests

    /**
     * Asks which kinds of messages changed and fetches those: user messages (after comparing the
     * team counters when those changed too), team messages and app messages. The listener hears
     * whether the check answered.
     */
    public final void refreshUnreads(final boolean force) {
        ApiHelper.getInstance().addRequest("/api/Message/GetMessageVersions", null, true, false, new ApiHelper.ResponseCallback() {
            @Override
            public boolean onResult(boolean success, int statusCode, JSONObject json) {
                if (!success || json == null) {
                    if (listener != null) {
                        listener.onUnreadChecked(false);
                    }
                    return true;
                }
                MessageManager messages = MessageManager.getInstance();
                long statusMaxId = json.getLongValue("StatusMaxID");
                long teamStatusMaxId = json.getLongValue("TeamStatusMaxID");
                boolean usersChanged = force || json.getLongValue("UMV") != messages.userMessageVersion
                        || statusMaxId > messages.userMaxStatusId || teamStatusMaxId > messages.teamMaxStatusId;
                boolean teamsChanged = force || json.getLongValue("TMV") != messages.teamMessageVersion;
                if (teamsChanged) {
                    HashMap<String, Object> params = new HashMap<String, Object>(1);
                    params.put("TMV", messages.teamMessageVersion);
                    // A twin already queued keeps its own callback, which may not fetch the user
                    // messages: those are then queued after it.
                    if (!ApiHelper.getInstance().addRequest("/api/Message/GetCompareMessages", params, true, false,
                            new CompareMessagesCallback(messages, usersChanged, statusMaxId, teamStatusMaxId)) && usersChanged) {
                        messages.getUnreadMessages(statusMaxId, teamStatusMaxId);
                    }
                } else if (usersChanged) {
                    messages.getUnreadMessages(statusMaxId, teamStatusMaxId);
                }
                if (force || json.getLongValue("AMV") != messages.appMessageVersion
                        || json.getLongValue("AppStatusMaxID") > messages.appMaxStatusId) {
                    messages.getAppMessages(json.getLongValue("AppStatusMaxID"));
                }
                if (listener != null) {
                    listener.onUnreadChecked(true);
                }
                return true;
            }
        });
    }

    /**
     * Signs the user in to an app: the reply (the app's token for the user) goes to the callback.
     */
    public final void tryLogin(long appId, ApiHelper.ResponseCallback callback) {
        HashMap<String, Object> params = new HashMap<String, Object>(1);
        params.put("AppID", appId);
        ApiHelper.getInstance().addRequest("/api/App/TryLogin", params, false, false, callback);
    }

    /**
     * The tip shown on a user's or team's card. Without refresh a tip already fetched is handed
     * over at once.
     */
    public final void loadSecretTip(ChatType chatType, long targetId, boolean refresh, final ApiHelper.ResponseCallback callback) {
        final String key = chatType.value() + "_" + targetId;
        JSONObject cached = secretTips.get(key);
        if (!refresh && cached != null) {
            callback.onResult(true, 200, cached);
            return;
        }
        HashMap<String, Object> params = new HashMap<String, Object>(2);
        params.put("Type", chatType == ChatType.TEAM_MESSAGE ? 1 : 0);
        params.put("Target", targetId);
        ApiHelper.getInstance().addRequest("/api/User/GetSecretTip", params, true, false, new ApiHelper.ResponseCallback() {
            @Override
            public boolean onResult(boolean success, int statusCode, JSONObject json) {
                if (success && json != null) {
                    secretTips.put(key, json);
                }
                return callback.onResult(success, statusCode, json);
            }
        });
    }

    /**
     * Reply of /api/user/ChangePassword. On success the new password (its MD5) goes to the listener,
     * which keeps it for the next sign-in; the caller's callback runs either way. A reply carrying
     * resultTag is the server's refusal: the callback gets false with the reply.
     */
    public static final class ChangePasswordCallback implements ApiHelper.ResponseCallback {
        final LoginInformation loginInformation;
        final String newPasswordMd5;
        final ApiHelper.ResponseCallback callback;

        public ChangePasswordCallback(LoginInformation loginInformation, String newPasswordMd5, ApiHelper.ResponseCallback callback) {
            this.loginInformation = loginInformation;
            this.newPasswordMd5 = newPasswordMd5;
            this.callback = callback;
        }

        @Override
        public boolean onResult(boolean success, int statusCode, JSONObject json) {
            success = success && (json == null || !json.containsKey("resultTag"));
            if (success && loginInformation.listener != null) {
                loginInformation.listener.onPasswordChanged(newPasswordMd5);
            }
            if (callback != null) {
                callback.onResult(success, statusCode, json);
            }
            return true;
        }
    }

    /**
     * Second step of an avatar upload. After the file upload succeeds, Data and MD5 are added to the
     * params and sent to /api/user/UploadPhoto; on its success the user's photo becomes the uploaded
     * file name. The caller's callback gets the failing step's result or the second request's.
     */
    public static final class UploadPhotoCallback implements ApiHelper.ResponseCallback {
        final LoginInformation loginInformation;
        final ApiHelper.ResponseCallback callback;
        final HashMap params;
        final String md5;
        final String fileName;

        public UploadPhotoCallback(LoginInformation loginInformation, ApiHelper.ResponseCallback callback, HashMap params, String md5, String fileName) {
            this.loginInformation = loginInformation;
            this.callback = callback;
            this.params = params;
            this.md5 = md5;
            this.fileName = fileName;
        }

        @Override
        public boolean onResult(boolean success, int statusCode, JSONObject json) {
            if (!success) {
                if (callback != null) {
                    callback.onResult(false, statusCode, json);
                }
                return true;
            }
            params.put("Data", "{}");
            params.put("MD5", md5);
            params.put("Photo", fileName);
            ApiHelper.getInstance().addRequest("/api/user/UploadPhoto", params, true, false, new ApiHelper.ResponseCallback() {
                @Override
                public boolean onResult(boolean success, int statusCode, JSONObject json) {
                    if (success) {
                        User user = loginInformation.getUser();
                        if (user != null) {
                            user.setPhoto(fileName);
                            OnlineUserManager.getInstance().saveUserAsync(user);
                        }
                    }
                    if (callback != null) {
                        callback.onResult(success, statusCode, json);
                    }
                    return true;
                }
            });
            return true;
        }
    }
}

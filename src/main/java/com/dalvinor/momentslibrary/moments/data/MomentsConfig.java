/*
 * Holds the per-user moments configuration from the server (version, menus, tags, admin ids, read
 * cursors, cover file and cached user infos) and mirrors it to SharedPreferences and back to the
 * server. fetchConfig pulls the server copy and applies it only when its version differs from the
 * local one; setCoverFile and the saver trigger write locally and push the cursors and cover file
 * through pushConfig. context and userKey must be set before any save, because the preferences and
 * their keys depend on them.
 */
package com.dalvinor.momentslibrary.moments.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;
import com.dalvinor.momentslibrary.moments.model.Tag;
import com.dalvinor.momentslibrary.moments.model.Topic;
import com.dalvinor.momentslibrary.moments.model.User;
import com.beltatra.utils.FileCache;
import com.beltatra.utils.DelayedTrigger;
import com.beltatra.utils.Logger2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MomentsConfig {
    private static MomentsConfig instance = null;
    /**
     * Lazy id-to-tag cache built from tags; fetchConfig sets it to null when tags are replaced, so
     * the next findTag rebuilds it.
     */
    public Map<Long, Tag> tagIndex;
    public List<String> adminOpenIds;
    public Context context;
    public String coverFile;

    public HashMap<String, UserInfo> usersByKey;
    public long version;
    public String moreCommentUrl;
    public List<Topic> menus;
    public List<Tag> tags;
    public DelayedTrigger saver;
    public long maxMomentCursor;
    public long maxMessageCursor;
    public String userKey;

    public final Tag findTag(long id) {
        if (this.tagIndex == null) {
            // Built on the first lookup; with duplicate ids the tag later in the list wins. An id
            // not in tags gives null.
            this.tagIndex = new HashMap(this.tags.size());
            for (Tag tag : this.tags) {
                this.tagIndex.put(tag.id, tag);
            }
        }
        if ((this.tagIndex.containsKey(id))) {
            return this.tagIndex.get(id);
        }
        return null;
    }

    /**
     * Inner, non-static class, so instances are created through a MomentsConfig instance, as
     * UserInfoResponseCallback does with config.new UserInfo.
     */
    public final class UserInfo implements Serializable {
        private long version;
        private Boolean isFollower;
        private String coverFile;
        private User user;

        public static User userOf(UserInfo userInfo) {
            return userInfo.user;
        }

        public final User getUser() {
            return this.user;
        }

        public final String getCoverFile() {
            return this.coverFile;
        }

        /**
         * Reads the same four keys that toJSONObject writes, so a saved entry can be rebuilt from
         * its JSON.
         */
        public UserInfo(JSONObject data) {
            this.version = data.getLong("ver");
            this.isFollower = data.getBoolean("is_follower");
            this.coverFile = data.getString("file_front_cover");
            this.user = new User(data.getJSONObject("user"));
        }

        public final JSONObject toJSONObject() {
            JSONObject data = new JSONObject();
            data.put("ver", this.version);
            data.put("is_follower", this.isFollower);
            data.put("file_front_cover", this.coverFile);
            data.put("user", this.user.toJson());
            return data;
        }
    }

    public interface UserInfoListener {
        void onUserInfo(UserInfo userInfo);
    }

    public MomentsConfig() {
        this.adminOpenIds = new ArrayList();
        this.usersByKey = new HashMap(10);
        this.menus = new ArrayList();
        this.tags = new ArrayList();
        this.tagIndex = null;
        // When the timeout fires it saves locally, pushes the cursors and cover file to the
        // server, and tells the SDK callbacks that the config changed.
        this.saver = new DelayedTrigger() {
            @Override
            protected final void onTimeout() {
                saveToPreferences();
                pushConfig();
                if (MomentsSdk.getInstance().callbacks != null) {
                    MomentsSdk.getInstance().callbacks.onConfigChanged();
                }
            }
        };
    }

    public static MomentsConfig getInstance() {
        if (instance == null) {
            instance = new MomentsConfig();
        }
        return instance;
    }

    public final void updateMaxMomentCursor(long id) {
        // The cursor only moves forward; an id at or below the current maximum changes nothing. An
        // increase resets the saver and schedules its timeout with 500; saving and pushing happen
        // in onTimeout, not here.
        if (id > this.maxMomentCursor) {
            this.maxMomentCursor = id;
            this.saver.reset();
            this.saver.scheduleTimeout(500);
        }
    }

    public final void setCoverFile(String theCoverFile) {
        // Unlike a cursor change, a new cover is saved and pushed at once, before its upload is
        // queued.
        this.coverFile = theCoverFile;
        saveToPreferences();
        pushConfig();
        // Only a non-empty name is uploaded, from the local path FileCache gives for it; upload
        // results are ignored.
        if (this.coverFile != null && this.coverFile.length() > 0) {
            ApiHelper.getInstance().queueUpload(FileCache.getInstance().getImagePath(this.coverFile, false), this.coverFile, false, new ApiHelper.ResponseCallback() {
                @Override
                public final void onSuccess(JSONObject data, boolean empty) {

                }

                @Override
                public final void onFailure(boolean authError, String msg) {

                }
            });
        }
    }

    private void pushConfig() {
        // Sends the two read cursors and the cover file; the server's answer is ignored, so a
        // failed push is not retried here.
        HashMap<String, Object> params = new HashMap(1);
        params.put("read_news_max_cursor_id", this.maxMomentCursor);
        params.put("read_msg_max_cursor_id", this.maxMessageCursor);
        params.put("file_front_cover", this.coverFile);
        Logger2.logDebug(getClass().getName(), "set_config read_news_max_cursor_id = " + this.maxMomentCursor);
        Logger2.logDebug(getClass().getName(), "set_config read_msg_max_cursor_id = " + this.maxMessageCursor);
        ApiHelper.getInstance().queueRequest(true, "/user/set_config", params, new ApiHelper.ResponseCallback() {
            @Override
            public final void onSuccess(JSONObject data, boolean empty) {

            }

            @Override
            public final void onFailure(boolean authError, String msg) {

            }
        });
    }

    public final void fetchConfig() {
        HashMap<String, Object> params = new HashMap(1);
        params.put("ver", this.version);
        ApiHelper.getInstance().queueRequest(false, "/user/get_config", params, new ApiHelper.ResponseCallback() {
            @Override
            public final void onSuccess(JSONObject data, boolean empty) {
                // Only a different version is applied; an equal one leaves every field, and the
                // SDK callbacks, untouched.
                if (data.getLong("ver").longValue() != version) {
                    version = data.getLong("ver");
                    moreCommentUrl = data.getString("more_comment_url");
                    coverFile = data.getString("file_front_cover");
                    // Cursors missing from the response reset to 0 rather than keeping their local
                    // values.
                    maxMomentCursor = data.containsKey("read_news_max_cursor_id") ? data.getLong("read_news_max_cursor_id").longValue() : 0;
                    maxMessageCursor = data.containsKey("read_msg_max_cursor_id") ? data.getLong("read_msg_max_cursor_id").longValue() : 0;
                    JSONArray array = data.getJSONArray("menus");
                    // Each list is cleared before it is refilled, so a missing array leaves that
                    // list empty.
                    menus.clear();
                    if (array != null) {
                        for (int i = 0; i < array.size(); i++) {
                            JSONObject topicData = array.getJSONObject(i);
                            Topic topic = new Topic(topicData);
                            menus.add(topic);
                        }
                    }
                    array = data.getJSONArray("tags");
                    tags.clear();
                    // Drops the tag cache so findTag rebuilds it from the new tags.
                    tagIndex = null;
                    if (array != null) {
                        for (int i = 0; i < array.size(); i++) {
                            JSONObject tagData = array.getJSONObject(i);
                            Tag tag = new Tag(tagData);
                            tags.add(tag);
                        }
                    }
                    array = data.getJSONArray("admin_open_ids");
                    adminOpenIds.clear();
                    if (array != null) {
                        for (int i = 0; i < array.size(); i++) {
                            adminOpenIds.add(array.getString(i));
                        }
                    }
                    // Saved locally and announced, but not pushed back to the server.
                    saveToPreferences();
                    if (MomentsSdk.getInstance().callbacks != null) {
                        MomentsSdk.getInstance().callbacks.onConfigChanged();
                    }
                }
            }

            @Override
            public final void onFailure(boolean authError, String msg) {

            }
        });
    }

    public final void saveToPreferences() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        // Scalars and tags use keys ending in userKey, so each user has separate values; menus,
        // admin ids and user infos below use fixed keys.
        editor.putLong("com.dalvinor.im.moments.config.ver" + this.userKey, this.version);
        editor.putString("com.dalvinor.im.moments.config.momentUrl" + this.userKey, this.moreCommentUrl);
        editor.putString("com.dalvinor.im.moments.config.coverFile" + this.userKey, this.coverFile);
        editor.putLong("com.dalvinor.im.moments.config.maxMomentCursor" + this.userKey, this.maxMomentCursor);
        editor.putLong("com.dalvinor.im.moments.config.maxMessageCursor" + this.userKey, this.maxMessageCursor);
        // Also records ApiHelper's current access token and base URL under this user's keys.
        editor.putString("com.dalvinor.im.moments.config.accessToken" + this.userKey, ApiHelper.getInstance().accessToken);
        editor.putString("com.dalvinor.im.moments.config.baseUrl" + this.userKey, ApiHelper.getInstance().baseUrl);
        JSONArray tagArray = new JSONArray();
        for (Tag tag : this.tags) {
            JSONObject item = new JSONObject();
            item.put("id", tag.id);
            item.put("name", tag.name);
            tagArray.add(item);
        }
        editor.putString("com.dalvinor.im.moments.config.tags" + this.userKey, tagArray.toJSONString());
        JSONArray topicArray = new JSONArray();
        for (Topic topic : this.menus) {
            JSONObject item = new JSONObject();
            item.put("id", topic.id);
            item.put("name", topic.name);
            item.put("url", topic.url);
            topicArray.add(item);
        }
        editor.putString("com.dalvinor.im.moments.config.menus", topicArray.toJSONString());
        JSONArray openIdArray = new JSONArray();
        for (String openId : this.adminOpenIds) {
            openIdArray.add(openId);
        }
        editor.putString("com.dalvinor.im.moments.config.adminOpenIds", openIdArray.toJSONString());
        JSONArray userArray = new JSONArray();
        // User infos are written as a plain list without their map keys; each entry's user carries
        // the openId that UserInfoResponseCallback uses as the key.
        for (UserInfo userInfo : this.usersByKey.values()) {
            JSONObject item = userInfo.toJSONObject();
            userArray.add(item);
        }
        editor.putString("com.dalvinor.im.moments.config.userInfo", userArray.toJSONString());
        // commit() writes synchronously on whichever thread called this method.
        editor.commit();
    }
}

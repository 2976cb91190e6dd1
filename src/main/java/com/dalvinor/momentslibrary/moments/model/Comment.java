/*
 * Models one comment or reply on a moment and converts it to and from fastjson objects. The JSON
 * constructor and toJson use the same keys, and the optional parent fields are written only when
 * set, so a comment survives a round trip. Comments created locally get a uuid from hashing a
 * random UUID.
 */
package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.moments.helper.BlankLineCollapser;
import com.dalvinor.momentslibrary.utils.DateUtil;
import com.dalvinor.momentslibrary.utils.HashUtils;

import java.util.Date;
import java.util.UUID;

public final class Comment {
    public String content;
    public long commentId;
    public Date createTime;
    private long cursorId;
    public User parentUser;
    public long parentCommentId; 
    public boolean removed;
    public User user;
    public String uuid;

    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("uuid", this.uuid);
        json.put("cursor_id", this.cursorId);
        json.put("comment_id", this.commentId);
        json.put("content", this.content);
        // Requires user to be non-null.
        json.put("user", this.user.toJson());
        json.put("create_time", DateUtil.format(this.createTime));
        json.put("removed", this.removed);
        if (this.parentUser != null) {
            json.put("parent_user", this.parentUser.toJson());
        }
        // Non-positive ids are left out, which matches the constructor's default of 0 when the key
        // is absent.
        if(this.parentCommentId > 0) {
        	json.put("parent_comment_id", this.parentCommentId);
        }
        return json;
    }

    public Comment(JSONObject json) {
        this.uuid = json.getString("uuid");
        // cursor_id and comment_id must be present, because unboxing a missing value throws
        // NullPointerException.
        this.cursorId = json.getLong("cursor_id").longValue();
        this.commentId = json.getLong("comment_id").longValue();
        // Blank-line runs are collapsed on load, so the content read back may differ from the
        // stored text.
        this.content = BlankLineCollapser.collapseBlankLines(json.getString("content"));
        this.user = new User(json.getJSONObject("user"));
        this.createTime = DateUtil.parse(json.getString("create_time"));
        this.removed = json.containsKey("removed") ? json.getBoolean("removed").booleanValue() : false;
        if (json.containsKey("parent_user")) {
            this.parentUser = new User(json.getJSONObject("parent_user"));
        }
        if (json.containsKey("parent_comment_id")) {
            this.parentCommentId = json.getLong("parent_comment_id");
        }
    }

    public Comment() {
        this.uuid = HashUtils.hash(UUID.randomUUID().toString());
    }
}

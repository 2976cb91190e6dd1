/*
 * Groups the comments and replies loaded for one moment at a given cursor. The lists are built
 * from JSON strings through a chain of constructors, going from string to JSONArray to Comment
 * objects. The two getters serialize them back to strings. A list stays null when its source array
 * is null.
 */
package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

public final class CommentBundle {
    public List<Comment> comments;
    public long cursorId;
    public String momentId;
    public List<Comment> replies;

    public final String getCommentsJson() {
        // A null or empty list gives an empty string rather than "[]".
        if (this.comments == null || this.comments.size() == 0) {
            return "";
        }
        JSONArray arr = new JSONArray();
        for (Comment comment : this.comments) {
            arr.add(comment.toJson());
        }
        return arr.toJSONString();
    }

    public final String getRepliesJson() {
        if (this.replies == null || this.replies.size() == 0) {
            return "";
        }
        JSONArray arr = new JSONArray();
        for (Comment reply : this.replies) {
            arr.add(reply.toJson());
        }
        return arr.toJSONString();
    }

    public CommentBundle(String momentId, long cursorId) {
        this.momentId = momentId;
        this.cursorId = cursorId;
    }

    public CommentBundle(String momentId, long cursorId, JSONArray comments) {
        this(momentId, cursorId);
        if (comments != null) {
            this.comments = new ArrayList<>(comments.size());
            for (int i = 0; i < comments.size(); i++) {
                this.comments.add(new Comment(comments.getJSONObject(i)));
            }
        }
    }

    /**
     * Hands comments to the three-argument constructor, then builds replies the same way. Each
     * element must satisfy Comment's JSON constructor.
     */
    private CommentBundle(String momentId, long cursorId, JSONArray comments, JSONArray replies) {
        this(momentId, cursorId, comments);
        if (replies != null) {
            this.replies = new ArrayList<>(replies.size());
            for (int i = 0; i < replies.size(); i++) {
                this.replies.add(new Comment(replies.getJSONObject(i)));
            }
        }
    }

    public CommentBundle(String momentId, long cursorId, String commentsJson, String repliesJson) {
        this(momentId, cursorId, JSON.parseArray(commentsJson), JSON.parseArray(repliesJson));
    }
}

/*
 * Shared entry point for saving a moment's comments locally and uploading the user's pending
 * replies. context and userId must be set before the first database call, because getDbHelper
 * builds its helper from them. saveAndUpload first stores the bundle as unsynced, then sends one
 * request per pending reply; each success moves that reply into the confirmed list and rewrites
 * the row, and only when every reply has answered with no failures is the row saved again as
 * synced.
 */
package com.dalvinor.momentslibrary.moments.data;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.moments.model.Comment;
import com.dalvinor.momentslibrary.moments.model.CommentBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class CommentManager implements CommentService {

    private static CommentManager instance = null;

    private CommentDbHelper dbHelper;

    public String userId;

    public Context context;

    public static CommentManager getInstance() {
        if (instance == null) {
            instance = new CommentManager();
        }
        return instance;
    }

    public final CommentDbHelper getDbHelper() {
        // A change of userId closes the old helper and opens the new user's file, so later calls
        // never write to the previous user's database.
        if (this.dbHelper == null || !this.dbHelper.userKey.equals(this.userId)) {
            if (this.dbHelper != null) {
                this.dbHelper.close();
            }
            this.dbHelper = new CommentDbHelper(this.context, this.userId);
        }
        return this.dbHelper;
    }

    public final void addComment(String momentUUID, long momentID, CommentBundle comments) {
        // markSyncState false leaves syncState out, which resets the replaced row to 1, meaning
        // synced.
        getDbHelper().saveComments(momentUUID, momentID, comments, false, false, null);
    }

    public final void saveAndUpload(final String momentUUID, final long momentID, final CommentBundle comments) {
        // Saved with syncState 0 first, so UnsyncedCommentsTask finds the row if the upload does
        // not finish.
        getDbHelper().saveComments(momentUUID, momentID, comments, true, false, null);
        // completion listener; none is passed on this path
        final ResultCallback callback = null;
        // With a momentID of 0 or less, or no replies, nothing is sent and the row stays unsynced.
        if (momentID > 0 && comments.replies != null) {
            final int count = comments.replies.size();
            final AtomicInteger successes = new AtomicInteger(0);
            final AtomicInteger failures = new AtomicInteger(0);
            for (final Comment comment : comments.replies) {
                HashMap<String, Object> params = new HashMap(2);
                String apiName = "/comment/put";
                // Removed replies are deleted by server id when one is known, otherwise by their
                // UUID with comment_id 0; other replies are created with the moment id, type 0,
                // their UUID, text and optional parent.
                if (comment.removed) {
                    apiName = "/comment/remove";
                    if (comment.commentId > 0) {
                        params.put("comment_id", comment.commentId);
                    } else {
                        params.put("comment_id", 0);
                        params.put("unique_id", comment.uuid);
                    }
                } else {
                    params.put("target_id", momentID);
                    params.put("type", 0);
                    params.put("unique_id", comment.uuid);
                    params.put("content", comment.content);
                    if (comment.parentCommentId > 0) {
                        params.put("parent_comment_id", comment.parentCommentId);
                    }
                }
                ApiHelper.getInstance().queueRequest(true, apiName, params, new ApiHelper.ResponseCallback() {
                    @Override
                    public final void onSuccess(JSONObject data, boolean empty) {
                        // move the sent comment from the pending list to the confirmed one
                        if (comments.replies != null) {
                            for (Comment check : comments.replies) {
                                if (check.uuid != null && comment.uuid != null && check.uuid.equals(comment.uuid)) {
                                    // Breaking right after remove() keeps the for-each from
                                    // continuing over a list it has just changed. A removed reply
                                    // is dropped without moving into the confirmed comments.
                                    comments.replies.remove(check);
                                    if (check.removed) {
                                        break;
                                    }
                                    if (comments.comments == null) {
                                        comments.comments = new ArrayList();
                                    }
                                    comments.comments.add(check);
                                    break;
                                }
                            }
                        }
                        // Each success rewrites the row and keeps it unsynced (0) while replies
                        // may still be pending.
                        getDbHelper().saveComments(momentUUID, momentID, comments, true, false, null);
                        // The counters are shared by all callbacks of this call. With 3 replies, 2
                        // successes and 1 failure bring the total to 3 but failures is 1, so the
                        // row keeps syncState 0; 3 successes make the third onSuccess clear
                        // replies and save the row as synced.
                        if (successes.incrementAndGet() + failures.get() >= count) {
                            if ((failures.get() == 0)) {
                                comments.replies = null;
                                addComment(momentUUID, momentID, comments);
                            }
                            if (callback != null) {
                                callback.onResult(true);
                            }
                        }
                    }

                    @Override
                    public final void onFailure(boolean authError, String msg) {
                        if (successes.get() + failures.incrementAndGet() >= count && callback != null) {
                            callback.onResult(false);
                        }
                    }
                });
            }
        }
    }
}

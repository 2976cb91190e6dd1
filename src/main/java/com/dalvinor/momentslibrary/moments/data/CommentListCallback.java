/*
 * Turns a comment-list response into the comments of a temporary bundle for one moment and passes
 * them to the caller's callback; nothing is stored. When onSuccess gets false as its second
 * argument it does nothing, and the callback is not called at all.
 */
package com.dalvinor.momentslibrary.moments.data;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.moments.model.CommentBundle;

public final class CommentListCallback implements ApiHelper.ResponseCallback {
    final CommentService.CommentsCallback callback;
    final CommentManager manager;
    final long momentId;

    public CommentListCallback(CommentManager manager, CommentService.CommentsCallback callback, long momentId) {
        this.manager = manager;
        this.callback = callback;
        this.momentId = momentId;
    }

    @Override
    public final void onSuccess(JSONObject result, boolean retry) {
        if ((retry)) {
            // The bundle gets an empty UUID because it only serves to parse the "comments" array.
            CommentBundle commentBundles = new CommentBundle("", momentId, result.getJSONArray("comments"));
            if (this.callback != null) {
                this.callback.onSuccess(commentBundles.comments);
            }
        }
    }

    @Override
    public final void onFailure(boolean authError, String msg) {
        if (this.callback != null) {
            this.callback.onFailure();
        }
    }
}

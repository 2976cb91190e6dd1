/*
 * Applies a moment's comment-list response: it replaces the moment's bundle with one parsed from
 * the "comments" array, stores it as synced (syncState 1), and reports the outcome of that save to
 * the caller. A false second argument to onSuccess leaves the moment untouched and calls nobody; a
 * request failure reports false.
 */
package com.dalvinor.momentslibrary.moments.data;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.moments.model.CommentBundle;
import com.dalvinor.momentslibrary.moments.model.Moment;

final class MomentCommentsCallback implements ApiHelper.ResponseCallback {
    final CommentService.ResultCallback callback;
    final CommentManager manager;
    final Moment moment;

    MomentCommentsCallback(CommentManager manager, CommentService.ResultCallback callback, Moment moment) {
        this.manager = manager;
        this.callback = callback;
        this.moment = moment;
    }

    @Override
    public final void onSuccess(JSONObject result, boolean retry) {
        if ((retry)) {
            final CommentBundle commentBundle = new CommentBundle(this.moment.uniqueId, this.moment.newsId, result.getJSONArray("comments"));
            this.moment.commentBundle = commentBundle;
            // The caller hears only after the background save finishes, so true means both the
            // response and the database write succeeded.
            this.manager.getDbHelper().saveComments(this.moment.uniqueId, this.moment.newsId, this.moment.commentBundle, true, true, new CommentService.ResultCallback() {
                @Override
                public final void onResult(boolean success) {
                    if (MomentCommentsCallback.this.callback != null) {
                        MomentCommentsCallback.this.callback.onResult(success);
                    }
                }
            });
        }
    }

    @Override
    public final void onFailure(boolean authError, String msg) {
        if (this.callback != null) {
            this.callback.onResult(false);
        }
    }
}

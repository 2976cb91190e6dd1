package com.dalvinor.momentslibrary.moments.data;

import com.dalvinor.momentslibrary.moments.model.Comment;
import com.dalvinor.momentslibrary.moments.model.CommentBundle;

import java.util.List;

/**
 * Answers of the comment store and the comment requests, on the main thread.
 */
public interface CommentService {

    interface ResultCallback {
        void onResult(boolean success);
    }

    interface MomentsCallback {
        void onBundles(List<CommentBundle> bundles);
    }

    interface CommentsCallback {
        void onSuccess(List<Comment> comments);

        void onFailure();
    }
}

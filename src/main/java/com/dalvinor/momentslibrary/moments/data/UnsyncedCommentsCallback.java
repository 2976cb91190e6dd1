/*
 * Re-sends comment bundles that were never confirmed: each bundle from UnsyncedCommentsTask goes
 * through CommentManager.saveAndUpload, which stores it as unsynced again and queues its pending
 * replies.
 */
package com.dalvinor.momentslibrary.moments.data;

import com.dalvinor.momentslibrary.moments.model.CommentBundle;

import java.util.List;

public final class UnsyncedCommentsCallback implements CommentService.MomentsCallback {

    final CommentManager manager;

    public UnsyncedCommentsCallback(CommentManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onBundles(List<CommentBundle> bundles) {
        for (CommentBundle bundle : bundles) {
            this.manager.saveAndUpload(bundle.momentId, bundle.cursorId, bundle);
        }
    }
}

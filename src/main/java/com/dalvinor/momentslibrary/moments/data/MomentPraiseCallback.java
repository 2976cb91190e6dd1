/*
 * Handles the server reply to a praise request for one Moment. On a created reply it copies the
 * returned values onto the moment, stores them through the PraiseManager's database as synced, and
 * passes the store's outcome to the optional listener. On failure it reports false at once.
 */
package com.dalvinor.momentslibrary.moments.data;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.PraiseInfo;

final class MomentPraiseCallback implements ApiHelper.ResponseCallback {
    final PraiseCallbacks.PraiseResultListener listener;
    final Moment moment;
    final PraiseManager praiseManager;

    MomentPraiseCallback(PraiseManager praiseManager, PraiseCallbacks.PraiseResultListener listener, Moment moment) {
        this.praiseManager = praiseManager;
        this.listener = listener;
        this.moment = moment;
    }

    /**
     * Failure leaves the moment and the database untouched, and a null listener means nobody is
     * told.
     */
    @Override
    public final void onFailure(boolean showMessage, String info) {
        if (listener != null) {
            listener.onResult(false);
        }
    }

    @Override
    public final void onSuccess(JSONObject result, boolean created) {
        // When created is false, the listener is never called.
        if (created) {
            JSONObject momentJson = result;
            moment.forwardCount = momentJson.getLong("ver");
            PraiseInfo praiseInfo = new PraiseInfo(momentJson);
            moment.praiseInfo = praiseInfo;
            // needsSync and isSynced both true store syncState 0, so UnsyncedPraisesTask will not
            // pick this row up for a resend.
            praiseManager.getPraiseDb().savePraise(moment.uniqueId, moment.newsId, moment.praiseInfo, true, true, new PraiseCallbacks.PraiseResultListener() {
                @Override
                public final void onResult(boolean success) {
                    if (listener != null) {
                        listener.onResult(success);
                    }
                }
            });
        }
    }
}

/*
 * A lazily created singleton that owns the current user's praise database and sends praise changes
 * to the server. praiseNews first writes the change locally as pending, then posts it. Only a
 * created reply rewrites the row as synced, so an unsent change stays pending for a later retry.
 */
package com.dalvinor.momentslibrary.moments.data;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.moments.model.PraiseInfo;

import java.util.HashMap;

public final class PraiseManager implements PraiseCallbacks {
    private static PraiseManager instance = null;
    public Context context;
    public String currentUserId;
    private PraiseDbHelper praiseDb;

    public static PraiseManager getInstance() {
        if (instance == null) {
            instance = new PraiseManager();
        }
        return instance;
    }

    /**
     * context and currentUserId must be set before the first call; when currentUserId changes, the
     * old helper is closed and one for the new account is opened.
     */
    public final PraiseDbHelper getPraiseDb() {
        if (this.praiseDb == null || !this.praiseDb.userId.equals(this.currentUserId)) {
            if (this.praiseDb != null) {
                this.praiseDb.close();
            }
            this.praiseDb = new PraiseDbHelper(this.context, this.currentUserId);
        }
        return this.praiseDb;
    }

    public final void praiseNews(final String uniqueId, final long newsId, final PraiseInfo praiseInfo) {
        getPraiseDb().savePraise(uniqueId, newsId, praiseInfo, true, false, null);
        // A newsId of zero or below sends nothing, so the row stays pending with syncState 1.
        if (newsId > 0) {
            final HashMap<String, Object> params = new HashMap<>(2);
            params.put("news_id", newsId);
            int i;
            if (praiseInfo != null && praiseInfo.praisedByMe) {
                i = 1;
            } else {
                i = 0;
            }
            params.put("praise", i);
            ApiHelper.getInstance().queueRequest(true, "/news/praise", params, new ApiHelper.ResponseCallback() {
                @Override
                public final void onFailure(boolean showMessage, String info) {

                }

                @Override
                public final void onSuccess(JSONObject result, boolean created) {
                    // The row is marked synced (syncState 0) only when created is true.
                    if (created) {
                        getPraiseDb().savePraise(uniqueId, newsId, praiseInfo, true, true, null);
                    }
                }
            });
        }
    }
}

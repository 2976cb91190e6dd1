/*
 * Resends each praise that UnsyncedPraisesTask found pending, through PraiseManager.praiseNews.
 */
package com.dalvinor.momentslibrary.moments.data;

import com.dalvinor.momentslibrary.moments.model.PraiseInfo;

import java.util.List;

public final class PraiseRetryListener implements PraiseCallbacks.PraiseListListener {
    final PraiseManager praiseManager;

    public PraiseRetryListener(PraiseManager praiseManager) {
        this.praiseManager = praiseManager;
    }

    @Override
    public final void onPraiseList(List<PraiseInfo> praises) {
        for (PraiseInfo praise : praises) {
            // count holds the momentID column as filled by readPraise, so it serves as the news
            // id.
            praiseManager.praiseNews(praise.id, praise.count, praise);
        }
    }
}

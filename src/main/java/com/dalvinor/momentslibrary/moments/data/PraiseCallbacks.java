package com.dalvinor.momentslibrary.moments.data;

import com.dalvinor.momentslibrary.moments.model.PraiseInfo;

import java.util.List;

/**
 * Answers of the praise store and the praise requests, on the main thread.
 */
public interface PraiseCallbacks {

    interface PraiseResultListener {
        void onResult(boolean success);
    }

    interface PraiseListListener {
        void onPraiseList(List<PraiseInfo> praises);
    }
}

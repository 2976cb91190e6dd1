package com.dalvinor.momentslibrary.moments.data;

import com.dalvinor.momentslibrary.moments.model.Moment;

import java.util.List;

/**
 * Answers of the moment store's tasks, on the main thread.
 */
public interface RequestCallbacks {

    interface ResultCallback {
        void onResult(boolean success);
    }

    interface MomentsCallback {
        void onMoments(List<Moment> moments);
    }
}

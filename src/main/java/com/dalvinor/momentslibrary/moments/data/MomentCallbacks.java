package com.dalvinor.momentslibrary.moments.data;

import com.dalvinor.momentslibrary.moments.model.Moment;

import java.util.List;

/**
 * Answers of MomentManager, on the main thread.
 */
public interface MomentCallbacks {

    interface Callback {
        /**
         * The moments of the list, newest first; on a failed request the ones stored so far.
         */
        void onMoments(List<Moment> moments, boolean success);
    }
}

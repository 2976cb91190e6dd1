package com.dalvinor.momentslibrary.video;

import android.hardware.Camera;

import java.util.Comparator;

/**
 * Camera helpers for CameraView and VideoRecorderActivity.
 */
public final class CameraUtils {

    private CameraUtils() {
    }

    /**
     * Smallest first: by width, then by height.
     */
    public static final class SizeComparator implements Comparator<Camera.Size> {
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            if (lhs.width != rhs.width) {
                return lhs.width < rhs.width ? -1 : 1;
            }
            return lhs.height < rhs.height ? -1 : (lhs.height == rhs.height ? 0 : 1);
        }
    }
}

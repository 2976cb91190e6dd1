/*
 * Contract for a bitmap filter applied to frames, with progress, enabled state, reset and release.
 */
package com.dalvinor.momentslibrary.video;

import android.graphics.Bitmap;

/**
 * frame's filter
 */
public interface FrameFilter {

    void reset();

    Bitmap applyFilter(Bitmap bmp);

    void setProgress(float progress);

    boolean isEnabled();

    void release();
}

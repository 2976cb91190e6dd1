/*
 * Shows a downloaded thumbnail in a browser page, but not once the holder is marked loaded, so a
 * thumbnail arriving after the full image never replaces it.
 */
package com.beltatra.activity;

import android.graphics.Bitmap;

import com.beltatra.utils.ImageDownloader;

final class ThumbnailLoadCallback implements ImageDownloader.LoadCallback {
    final ImageBrowserActivity.PageHolder holder;

    ThumbnailLoadCallback(ImageBrowserActivity.PageHolder holder) {
        this.holder = holder;
    }

    @Override
    public final Bitmap getFallbackBitmap(String taskKey) {
        return null;
    }

    @Override
    public final void onLoadComplete(boolean isLoadSuccess, Bitmap bitmap) {
        if (isLoadSuccess && !holder.loaded) {
            holder.imageView.setImageBitmap(bitmap);
        }
    }
}

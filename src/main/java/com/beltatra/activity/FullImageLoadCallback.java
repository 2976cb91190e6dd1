/*
 * Loads the full-size image into one page of the image browser. On success it shows the bitmap,
 * switching to a software layer when BitmapUtils says the size needs it. On failure, a remote
 * image is fetched again from its URL through ImageDownloader and a local one shows the failure
 * placeholder. In every case the spinner is hidden and holder.loaded is set, which
 * ThumbnailLoadCallback checks so that a late thumbnail does not replace the full image.
 */
package com.beltatra.activity;

import android.graphics.Bitmap;
import android.view.View;

import com.beltatra.utils.BitmapUtils;
import com.beltatra.utils.ImageDownloader;

import vos.hs.R;

final class FullImageLoadCallback implements ImageDownloader.LoadCallback {
    final ImageBrowserActivity.PageHolder holder;

    FullImageLoadCallback(ImageBrowserActivity.PageHolder holder) {
        this.holder = holder;
    }

    @Override
    public final Bitmap getFallbackBitmap(String taskKey) {
        return null;
    }

    @Override
    public final void onLoadComplete(boolean isLoadSuccess, Bitmap bitmap) {
        if (isLoadSuccess && bitmap != null) {
            // The layer type is changed before the bitmap is assigned, so the view draws it with
            // the software layer from the first frame.
            if (BitmapUtils.needsSoftwareLayer(bitmap.getWidth(), bitmap.getHeight())) {
                holder.imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            holder.imageView.setImageBitmap(bitmap);
        } else {
            if (holder.item.getImageInfo().remote) {
                // Retries through the remote URL with its own callback. That callback shows the
                // failure placeholder only if the retry also fails, and leaves a success to
                // displayImage.
                ImageDownloader.getInstance().displayImage(holder.item.getImageKey(),
                        holder.item.getImageInfo().getUrl(), holder.imageView, false,
                        new ImageDownloader.LoadCallback() {
                            @Override
                            public final Bitmap getFallbackBitmap(
                                    String taskKey) {
                                return null;
                            }

                            @Override
                            public final void onLoadComplete(
                                    boolean isLoadSuccess, Bitmap bitmap) {
                                if (!isLoadSuccess) {
                                    holder.imageView
                                            .setImageResource(R.drawable.photo_placeholder_fail);
                                }
                            }
                        });
            } else {
                holder.imageView.setImageResource(R.drawable.photo_placeholder_fail);
            }
        }
        // This runs after both branches, so the spinner hides and loaded is set even on failure or
        // while the remote retry is still running.
        holder.progress.setVisibility(View.GONE);
        holder.loaded = true;
    }
}

/*
 * Closes the image browser activity on a photo tap, but only while that activity's tapHandler is
 * null; the activity is reached through the adapter.
 */
package com.beltatra.activity;

import com.beltatra.photoView.PhotoViewController;

final class CloseOnTapListener implements PhotoViewController.OnTapListener {
    final ImageBrowserActivity.ViewPagerAdapter adapter;

    CloseOnTapListener(ImageBrowserActivity.ViewPagerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onTap() {
        if (adapter.activity.tapHandler == null) {
            adapter.activity.finish();
        }
    }

}

/*
 * Opens a full-screen image viewer for the photo shown in an ObjectInfoActivity. The user's photo
 * is used when userInfo is set, and the team's photo otherwise. It builds two one-element lists,
 * the remote URL and the local cached path at the same index, and passes both to
 * ImageBrowserActivity.
 */
package com.beltatra.activity;

import android.content.Intent;
import android.view.View;

import com.beltatra.utils.FileCache;

import java.util.ArrayList;

final class PhotoClickListener implements View.OnClickListener
{
    final ObjectInfoActivity activity;

    PhotoClickListener(final ObjectInfoActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View view) {
        // When neither a user nor a team is loaded, there is nothing to show.
        if (this.activity.teamInfo == null) {
            if (this.activity.userInfo == null) {
                return;
            }
        }
        final ArrayList<String> thumbPaths = new ArrayList<String>();
        final ArrayList<String> imageUrls = new ArrayList<String>();
        if (this.activity.userInfo != null) {
            final String photoUrl = this.activity.userInfo.getPhotoUrl(this.activity, false);
            // A null or empty URL means there is no photo, so no viewer opens.
            if (photoUrl == null || photoUrl.length() == 0) {
                return;
            }
            imageUrls.add(photoUrl);
            // The cached file path is added at the same position as its URL, so the two lists stay
            // paired by index.
            thumbPaths.add(FileCache.getInstance().getImagePath(this.activity.userInfo.getPhoto(this.activity.getApplicationContext()), false));
        }
        else if (this.activity.teamInfo != null) {
            final String photoURL = this.activity.teamInfo.getPhotoURL();
            if (photoURL == null || photoURL.length() == 0) {
                return;
            }
            imageUrls.add(photoURL);
            thumbPaths.add(FileCache.getInstance().getImagePath(this.activity.teamInfo.getPhoto(), false));
        }
        final Intent intent = new Intent(this.activity, ImageBrowserActivity.class);
        intent.putStringArrayListExtra("imageBrowserImagesUrl", imageUrls);
        intent.putStringArrayListExtra("imageBrowserThumbsLocalFile", thumbPaths);
        // Index 0 selects the only entry in the lists.
        intent.putExtra("imageBrowserDefaultIndex", 0);
        this.activity.startActivity(intent);
    }
}

/*
 * Acts on the choice made in the photo-source dialog of an ObjectInfoActivity. Item 0 picks an
 * image from the gallery and item 1 takes a new photo with the camera. Each path starts an
 * activity for result under its own request code, so the activity's result handler can tell them
 * apart. For the camera, the target file's Uri is stored in the activity's cameraUri first,
 * because the camera is told to write the photo to that file.
 */
package com.beltatra.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.beltatra.utils.FileCache;
import com.beltatra.utils.photo.ImagePickerActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

final class PhotoSourceClickListener implements DialogInterface.OnClickListener
{
    final ObjectInfoActivity activity;

    PhotoSourceClickListener(final ObjectInfoActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        // The dialog is dismissed for every choice, and values of which other than 0 and 1 then do
        // nothing.
        dialogInterface.dismiss();
        if (which == 0) {
            final Intent pickIntent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            try {
                // Gallery results come back under REQUEST_CODE_IMAGE, and the fallback picker uses
                // REQUEST_CODE_IMAGE_PICKER, so the result can be told apart by code.
                this.activity.startActivityForResult(pickIntent, ObjectInfoActivity.REQUEST_CODE_IMAGE);
            }
            catch (ActivityNotFoundException ex) {
                final Intent intent = new Intent(this.activity, ImagePickerActivity.class);
                // The fallback picker is limited to a single image.
                intent.putExtra("maxCount", 1);
                this.activity.startActivityForResult(intent, ObjectInfoActivity.REQUEST_CODE_IMAGE_PICKER);
            }
        }
        else if (which == 1) {
            // The name is the current time down to the second, so two photos taken within the same
            // second get the same file name.
            final String fileName = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
            // The Uri is kept on the activity so it is still available when the camera result
            // comes back.
            this.activity.cameraUri = Uri.fromFile(FileCache.getInstance().getCameraImageFile(fileName, ".jpg"));
            final Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
            cameraIntent.putExtra("output", this.activity.cameraUri);
            cameraIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            this.activity.startActivityForResult(cameraIntent, ObjectInfoActivity.REQUEST_CODE_CAMERA);
        }
    }
}

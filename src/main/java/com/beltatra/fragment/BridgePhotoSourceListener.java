/*
 * Handles the choice made in a photo-source dialog for the web bridge: item 0 opens the in-app
 * image picker and item 1 opens the system camera, which writes to a new file named by timestamp.
 * Both start an activity for result on the fragment's host activity, each with its own request
 * code. The camera branch stores the output Uri on the fragment before launching. Any other index
 * only dismisses the dialog.
 */
package com.beltatra.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.utils.FileCache;
import com.beltatra.utils.photo.ImagePickerActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

final class BridgePhotoSourceListener implements DialogInterface.OnClickListener {
    final WebViewBaseFragment.JsBridge bridge;
    final JSONObject params;

    BridgePhotoSourceListener(WebViewBaseFragment.JsBridge bridge, JSONObject params) {
        this.bridge = bridge;
        this.params = params;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (which == 0) {
            Intent pickIntent = new Intent(this.bridge.fragment.getActivity().getBaseContext(), ImagePickerActivity.class);
            // maxCount is optional, so null params or a missing key leave the picker at its
            // default; a value that fails to parse is logged and the picker still opens.
            if (this.params != null && this.params.containsKey("maxCount")) {
                try {
                    pickIntent.putExtra("maxCount", this.params.getIntValue("maxCount"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The two request codes tell the result handler which source answered.
            this.bridge.fragment.getActivity().startActivityForResult(pickIntent, WebViewBaseFragment.ACTIVITY_REQUEST_CODE_PHOTO);
        } else if (which == 1) {
            // The name has one-second resolution, for example a shot at 09:05:03 gets a name
            // ending _09_05_03.jpg; two shots within the same second map to the same file.
            File outputFile = FileCache.getInstance().getCameraImageFile(new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()), ".jpg");
            // Kept on the fragment because the camera only receives this Uri through the output
            // extra and the activity result comes back later.
            this.bridge.fragment.cameraUri = Uri.fromFile(outputFile);
            Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
            cameraIntent.putExtra("output", this.bridge.fragment.cameraUri);
            cameraIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            this.bridge.fragment.getActivity().startActivityForResult(cameraIntent, WebViewBaseFragment.ACTIVITY_REQUEST_CODE_CAMERA);
        }
    }
}

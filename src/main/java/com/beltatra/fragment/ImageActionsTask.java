/*
 * Loads an image and tries to read a QR code from it in the background, then shows an action
 * dialog at the bottom of the screen on the main thread. The click, cancel and dismiss listeners
 * all read this task's fields and clear fragment.alertDialog.
 */
package com.beltatra.fragment;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.Gravity;

import com.beltatra.utils.BitmapUtils;
import com.beltatra.utils.FileCache;
import com.beltatra.utils.Md5;
import com.beltatra.zxing.QrDecoder;

import java.io.File;

import vos.hs.R;

final class ImageActionsTask extends AsyncTask {
    final WebViewBaseFragment fragment;
    final String imagePath;
    Bitmap bitmap = null;
    String qrText = null;
    File cacheFile = null;

    ImageActionsTask(WebViewBaseFragment fragment, String imagePath) {
        this.fragment = fragment;
        this.imagePath = imagePath;
    }

    @Override
    protected final Object doInBackground(Object params[])
    {
        // The cache file is keyed by the MD5 of the image path, so the same path maps to the same
        // file, which the save action later uses.
        cacheFile = FileCache.getInstance().getReceiveFile(Md5.md5(imagePath));
        bitmap = BitmapUtils.loadBitmap(imagePath, cacheFile);
        if(bitmap != null)
            qrText = QrDecoder.decode(bitmap);
        return null;
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        // A failed load shows no dialog and leaves alertDialog unchanged.
        if(bitmap != null)
        {
            String items[];
            // Item order must match ImageActionClickListener. Save is index 0, and the QR item,
            // present only for non-empty text, is index 1.
            if(qrText != null && qrText.length() > 0)
                items = (new String[] {
                        fragment.getString(R.string.string_save_image_to_lib),fragment.getString(R.string.string_get_qr_from_image)
                });
            else
                items = (new String[] {
                        fragment.getString(R.string.string_save_image_to_lib)
                });
            fragment.alertDialog = (new AlertDialog.Builder(fragment.getActivity())).setTitle(null).setCancelable(true).setItems(items, new ImageActionClickListener(this)).create();
            fragment.alertDialog.setOnCancelListener(new ImageActionCancelListener(this));
            fragment.alertDialog.setOnDismissListener(new ImageActionDismissListener(this));
            fragment.alertDialog.getWindow().setGravity(Gravity.BOTTOM);
            fragment.alertDialog.show();
        }
    }
}

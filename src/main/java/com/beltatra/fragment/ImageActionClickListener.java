/*
 * Runs the chosen image action. Index 0 saves the task's cache file to the album. Index 1, offered
 * only when a QR code was decoded, opens the scanner with that text.
 */
package com.beltatra.fragment;

import android.content.DialogInterface;

import com.beltatra.util.MediaSaver;
import com.beltatra.zxing.activity.ScanQrActivityCapture;

final class ImageActionClickListener
        implements DialogInterface.OnClickListener
{

    ImageActionClickListener(ImageActionsTask task)
    {
        this.task = task;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        // Cleared here as well as in the dismiss listener.
        task.fragment.alertDialog = null;
        if(which == 0)
            MediaSaver.saveToAlbum(task.fragment.getActivity(), task.cacheFile.getAbsolutePath());
        else
        if(which == 1)
            ScanQrActivityCapture.startFromImage(task.fragment.getActivity(), task.qrText, false);
    }

    final ImageActionsTask task;
}

/*
 * Clears the fragment's alertDialog reference when the image-actions dialog is cancelled, so a
 * closed dialog is not kept.
 */
package com.beltatra.fragment;

import android.content.DialogInterface;

final class ImageActionCancelListener
        implements DialogInterface.OnCancelListener
{

    ImageActionCancelListener(ImageActionsTask task)
    {
        this.task = task;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        task.fragment.alertDialog = null;
    }

    final ImageActionsTask task;
}

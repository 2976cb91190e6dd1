/*
 * Clears the fragment's alertDialog reference whenever the image-actions dialog closes, whether by
 * a click, a cancel or dismiss().
 */
package com.beltatra.fragment;

import android.content.DialogInterface;

final class ImageActionDismissListener
        implements DialogInterface.OnDismissListener
{

    ImageActionDismissListener(ImageActionsTask task)
    {
        this.task = task;
    }

    @Override
    public final void onDismiss(DialogInterface dialog)
    {
        task.fragment.alertDialog = null;
    }

    final ImageActionsTask task;
}

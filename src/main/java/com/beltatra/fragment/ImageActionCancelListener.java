package com.beltatra.fragment;

import android.content.DialogInterface;

final class ImageActionCancelListener
        implements DialogInterface.OnCancelListener
{

    ImageActionCancelListener(ImageActionsTask webviewbasefragment$14)
    {
        task = webviewbasefragment$14;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        // Cancelling clears the fragment's dialog reference so no stale dialog is kept.
        task.fragment.alertDialog = null;
    }

    final ImageActionsTask task;
}

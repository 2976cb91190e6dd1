package com.beltatra.fragment;

import android.content.DialogInterface;

final class ImageActionDismissListener
        implements DialogInterface.OnDismissListener
{

    ImageActionDismissListener(ImageActionsTask webviewbasefragment$14)
    {
        task = webviewbasefragment$14;
    }

    @Override
    public final void onDismiss(DialogInterface dialoginterface)
    {
        // Any dismissal, including an item click, also clears the dialog reference.
        task.fragment.alertDialog = null;
    }

    final ImageActionsTask task;
}

package com.beltatra.fragment;

import android.content.DialogInterface;

final class WebViewBaseFragment$14$3
        implements DialogInterface.OnDismissListener
{

    WebViewBaseFragment$14$3(WebViewBaseFragment$14 webviewbasefragment$14)
    {
        task = webviewbasefragment$14;
    }

    @Override
    public final void onDismiss(DialogInterface dialoginterface)
    {
        // Any dismissal, including an item click, also clears the dialog reference.
        task.fragment.alertDialog = null;
    }

    final WebViewBaseFragment$14 task;
}

package com.beltatra.fragment;

import android.content.DialogInterface;

final class WebViewBaseFragment$14$2
        implements DialogInterface.OnCancelListener
{

    WebViewBaseFragment$14$2(WebViewBaseFragment$14 webviewbasefragment$14)
    {
        task = webviewbasefragment$14;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        // Cancelling clears the fragment's dialog reference so no stale dialog is kept.
        task.fragment.alertDialog = null;
    }

    final WebViewBaseFragment$14 task;
}

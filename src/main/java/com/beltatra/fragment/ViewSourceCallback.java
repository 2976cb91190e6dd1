/*
 * Receives a string value and offers it as the body of a text/html send intent through a chooser
 * titled with send_email. The intent has an empty recipient list and the page title as its
 * subject.
 */
package com.beltatra.fragment;

import android.content.Intent;
import android.webkit.ValueCallback;

import vos.hs.R;

final class ViewSourceCallback implements ValueCallback<String> {

    final ShareMenuHandler menu;

    ViewSourceCallback(ShareMenuHandler menu) {
        this.menu = menu;
    }

    @Override
    public final void onReceiveValue(String text) {
        menu.owner.fragment.dismissWaitingDialog();
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/html");
        // An empty array leaves the recipient field blank for the user to fill.
        String to[] = {};
        String subject = menu.owner.fragment.getWebTitle();
        intent.putExtra("android.intent.extra.EMAIL", to);
        intent.putExtra("android.intent.extra.SUBJECT", subject);
        intent.putExtra("android.intent.extra.TEXT", text);
        menu.owner.fragment.startActivity(Intent.createChooser(intent, menu.owner.fragment.getString(R.string.send_email)));
    }
}

/*
 * Wraps a Dialog around the loading layout, which has one message line. create builds the dialog
 * and sets its message in one call. setMessage can change the text later while the dialog is
 * showing.
 */
package com.beltatra.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import vos.hs.R;

/**
 * Modal "please wait" dialog: a spinner and an optional message.
 */
public class LoadingDialog extends Dialog {
    private TextView messageText;

    public LoadingDialog(Context context) {
        super(context);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        messageText = (TextView) findViewById(R.id.text_loading_message);
        // Touches outside do not dismiss the dialog. The back key still cancels it, since the
        // cancelable default is left as is.
        setCanceledOnTouchOutside(false);
    }

    /**
     * A null or empty message shows the spinner alone.
     */
    public static LoadingDialog create(Context context, String message) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setMessage(message);
        return dialog;
    }

    public void setMessage(String message) {
        messageText.setText(message == null ? "" : message);
        messageText.setVisibility(message == null || message.length() == 0 ? TextView.GONE : TextView.VISIBLE);
    }
}

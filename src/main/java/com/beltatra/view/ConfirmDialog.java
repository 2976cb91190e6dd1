/*
 * Wires both buttons to one onClick, which tells them apart by object identity. When a callback is
 * given, closing is left to it: it receives the dialog and has to dismiss it itself. Without a
 * callback, either button simply dismisses the dialog.
 */
package com.beltatra.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import vos.hs.R;

/**
 * Title, message and confirm / cancel buttons. With forceConfirm the cancel button is hidden,
 * so the only way on is to confirm.
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {

    public interface ConfirmCallback {
        void onConfirm(Dialog dialog);

        void onCancel(Dialog dialog);
    }

    private ConfirmCallback callback;
    private Button confirmButton;
    private Button cancelButton;

    public ConfirmDialog(Context context, String title, String message, boolean forceConfirm, ConfirmCallback callback) {
        super(context);
        this.callback = callback;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        ((TextView) findViewById(R.id.text_dialog_title)).setText(title);
        ((TextView) findViewById(R.id.text_dialog_message)).setText(message);
        confirmButton = (Button) findViewById(R.id.button_confirm);
        cancelButton = (Button) findViewById(R.id.button_cancel);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // Only the button is hidden. The dialog's cancelable setting is left unchanged, and
        // closing it with the back key calls neither onConfirm nor onCancel.
        cancelButton.setVisibility(forceConfirm ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v == confirmButton) {
            if (callback != null)
                callback.onConfirm(this);
            else
                dismiss();
        } else if (v == cancelButton) {
            if (callback != null)
                callback.onCancel(this);
            else
                dismiss();
        }
    }
}

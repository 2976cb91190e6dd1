/*
 * One onClick serves both buttons by comparing identities. OK dismisses before calling the
 * listener, so the dialog is already closing when the listener acts on the value. Cancel only
 * dismisses and reports nothing.
 */
package com.beltatra.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import vos.hs.R;

/**
 * Asks for one password-type value. OK hands the typed text to the listener and closes; an
 * empty value keeps the dialog open.
 */
public class InputDialog extends Dialog implements View.OnClickListener {

    public interface InputDialogListener {
        void onInput(String value);
    }

    private InputDialogListener listener;
    private EditText inputText;
    private Button okButton;
    private Button cancelButton;

    public InputDialog(Context context, String title, InputDialogListener listener) {
        super(context);
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_input);
        ((TextView) findViewById(R.id.text_dialog_title)).setText(title);
        inputText = (EditText) findViewById(R.id.edit_text_input);
        okButton = (Button) findViewById(R.id.button_confirm);
        cancelButton = (Button) findViewById(R.id.button_cancel);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == okButton) {
            String value = inputText.getText().toString();
            // Empty text leaves the dialog open with no message. Text made only of spaces counts
            // as a value and is passed on untrimmed.
            if (value.length() == 0)
                return;
            dismiss();
            if (listener != null)
                listener.onInput(value);
        } else if (v == cancelButton) {
            dismiss();
        }
    }
}

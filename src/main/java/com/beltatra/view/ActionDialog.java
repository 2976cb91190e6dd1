/*
 * Builds the dialog from one layout, fills it from the constructor's arguments, and routes both
 * buttons through onClick. The image is loaded through ImageDownloader when a URL is given,
 * otherwise a fixed link icon is shown.
 */
package com.beltatra.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltatra.utils.ImageDownloader;

import vos.hs.R;

/**
 * Confirms sending a shared page: shows its title, summary and image, and takes an optional note.
 * Send closes the dialog and hands the note (maybe empty) to the listener.
 */
public class ActionDialog extends Dialog implements View.OnClickListener {

    public interface ActionDialogListener {
        void onConfirm(String value);
    }

    private final ActionDialogListener listener;
    private final EditText noteText;
    private final Button confirmButton;
    private final Button cancelButton;

    public ActionDialog(Context context, String title, String summary, String image, ActionDialogListener listener) {
        super(context);
        this.listener = listener;
        // The window feature has to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_action);
        // Set after the content so the dialog spans the screen width.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((TextView) findViewById(R.id.text_action_title)).setText(title);
        TextView summaryText = (TextView) findViewById(R.id.text_action_summary);
        summaryText.setText(summary);
        // The summary row is hidden when the summary is null or empty.
        summaryText.setVisibility(summary != null && summary.length() > 0 ? View.VISIBLE : View.GONE);
        ImageView imageView = (ImageView) findViewById(R.id.image_action_thumb);
        if (image != null && image.length() > 0)
            ImageDownloader.getInstance().displayImage(image, null, imageView);
        else
            imageView.setImageResource(R.drawable.web_link);
        noteText = (EditText) findViewById(R.id.edit_text_action_note);
        confirmButton = (Button) findViewById(R.id.button_action_confirm);
        cancelButton = (Button) findViewById(R.id.button_action_cancel);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Either button closes the dialog first; only confirm then reports the note, which may be
        // empty.
        dismiss();
        if (v == confirmButton && listener != null)
            listener.onConfirm(noteText.getText().toString());
    }
}

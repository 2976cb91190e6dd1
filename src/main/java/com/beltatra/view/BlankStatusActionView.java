/*
 * Inflates its layout straight into itself (attachToRoot true), so this vertical, centred
 * LinearLayout is the direct parent of the status text and the button. Each setter only forwards
 * to one of those two views.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import vos.hs.R;

/**
 * Empty-state panel: a status text and an optional action button.
 */
public class BlankStatusActionView extends LinearLayout {
    private TextView statusText;
    private Button actionButton;

    public BlankStatusActionView(Context context) {
        this(context, null);
    }

    public BlankStatusActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // The layout must contain text_status and button_status_action. Without them the lookups
        // return null and the setters would fail.
        LayoutInflater.from(context).inflate(R.layout.blank_status_action_view, this, true);
        statusText = (TextView) findViewById(R.id.text_status);
        actionButton = (Button) findViewById(R.id.button_status_action);
    }

    public void setStatusText(String text) {
        statusText.setText(text);
    }

    public void setActionButtonVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden button takes no space and the status text stays
        // centred.
        actionButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setActionButtonText(String text) {
        actionButton.setText(text);
    }

    public void setAction(View.OnClickListener listener) {
        actionButton.setOnClickListener(listener);
    }
}

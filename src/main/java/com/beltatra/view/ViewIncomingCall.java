/*
 * Builds the overlay in code: a vertical layout with a background and 12 dp padding, into which
 * view_incoming_call is inflated and filled from the user and the number. The close and settings
 * buttons only forward to the listener set with setOnEvent, so taps do nothing until one is set.
 * The user must not be null, because its name, image and signature are read at once.
 */
package com.beltatra.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltatra.message.User;

import vos.hs.R;

/**
 * The overlay shown over the phone's own incoming-call screen when the caller's number belongs to
 * a known user: photo, name, number and company signature, with a settings and a close button.
 */
public class ViewIncomingCall extends LinearLayout {
    public interface CallEventListener {
        void onDismiss();

        void onOpenSettings();
    }

    private CallEventListener listener;

    public ViewIncomingCall(Context context, User user, String number) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundResource(R.color.incoming_call_background_color);
        // 12 dp in pixels; at density 3 this is 36 px on each side.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        // attachToRoot is true, so the inflated views become children of this layout and the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.view_incoming_call, this, true);
        ((CircleImageView) findViewById(R.id.image_incoming_call_user)).setUserImage(user);
        ((TextView) findViewById(R.id.text_incoming_call_name)).setText(user.getDisplayName());
        ((TextView) findViewById(R.id.text_incoming_call_number)).setText(number);
        ((TextView) findViewById(R.id.text_incoming_call_sign)).setText(user.getCompanySign());
        findViewById(R.id.button_incoming_call_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
        findViewById(R.id.button_incoming_call_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOpenSettings();
                }
            }
        });
    }

    /**
     * Replaces any earlier listener; passing null turns the buttons off again.
     */
    public void setOnEvent(CallEventListener listener) {
        this.listener = listener;
    }
}

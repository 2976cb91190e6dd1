package com.beltatra.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltatra.message.Message2;
import com.beltatra.utils.DisplayUtils;

import vos.hs.R;

/**
 * Voice message content: a speaker icon and the length in seconds. The bubble widens with the
 * length, and the icon shows the playing state while this message plays.
 */
public class ListChatVoiceView extends LinearLayout {
    private final boolean outgoing;
    private final ImageView icon;
    private final TextView lengthText;

    public ListChatVoiceView(Context context, boolean outgoing) {
        super(context);
        this.outgoing = outgoing;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = DisplayUtils.dpToPx(context, 8);
        setPadding(padding, padding, padding, padding);
        icon = new ImageView(context);
        lengthText = new TextView(context);
        lengthText.setTextColor(getResources().getColor(outgoing ? R.color.chat_sender_text_color : R.color.chat_receiver_text_color));
        lengthText.setPadding(padding, 0, padding, 0);
        // The icon sits on the bubble's outer side, the length toward its middle.
        if (outgoing) {
            setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            addView(lengthText);
            addView(icon);
        } else {
            addView(icon);
            addView(lengthText);
        }
    }

    public void setMessage(Message2 message) {
        int seconds = message.getVoiceInfo().length;
        lengthText.setText(seconds + "\"");
        icon.setImageResource(message.isSelfSent() ? R.drawable.chat_voice_playing : R.drawable.chat_voice);
        // 60dp for the shortest voice, growing 2dp a second up to the 59 s limit.
        setMinimumWidth(DisplayUtils.dpToPx(getContext(), 60 + Math.min(seconds, 59) * 2));
    }
}

/*
 * Builds its row in code: an icon and a status text side by side, vertically centred. setMessage
 * reads the message's call info and has to be called on every bind, because the views keep the
 * previous message's icon and text.
 */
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
 * Call record content: an audio or video icon and the call's status text.
 */
public class ListChatCallView extends LinearLayout {
    private final ImageView icon;
    private final TextView statusText;

    public ListChatCallView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        icon = new ImageView(context);
        statusText = new TextView(context);
        statusText.setPadding(DisplayUtils.dpToPx(context, 5), 0, 0, 0);
        statusText.setTextColor(getResources().getColor(R.color.chat_receiver_text_color));
        addView(icon);
        addView(statusText);
    }

    public void setMessage(Message2 message) {
        Message2.CallInfo info = message.getCallInfo();
        // Only the exact type "video" picks the video icon. Any other value, null included, shows
        // the audio icon.
        icon.setImageResource("video".equals(info.type) ? R.drawable.chat_call_video : R.drawable.chat_call_audio);
        statusText.setText(info.getStatusText(getContext()));
    }
}

/*
 * Builds the body of a forwarded chat history bubble: a fixed caption from resources over a text
 * line. The views are created once in the constructor. setMessage only replaces the text, so one
 * instance can be rebound to other messages.
 */
package com.beltatra.view;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltatra.message.Message2;
import com.beltatra.utils.DisplayUtils;

import vos.hs.R;

/**
 * Forwarded chat history content: a caption over the forwarded text.
 */
public class ListChatHistoryView extends LinearLayout {
    private final TextView contentText;

    public ListChatHistoryView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = DisplayUtils.dpToPx(context, 8);
        setPadding(padding, padding, padding, padding);
        TextView caption = new TextView(context);
        caption.setText(R.string.message_history);
        caption.setTextColor(getResources().getColor(R.color.chat_receiver_text_color));
        addView(caption);
        contentText = new TextView(context);
        // Four lines at most and 200dp wide, so a long history is cut off instead of stretching
        // the bubble.
        contentText.setMaxLines(4);
        contentText.setMaxWidth(DisplayUtils.dpToPx(context, 200));
        contentText.setTextColor(getResources().getColor(R.color.chat_hint_text_color));
        addView(contentText);
    }

    public void setMessage(Message2 message) {
        contentText.setText(message.getPlainText());
    }
}

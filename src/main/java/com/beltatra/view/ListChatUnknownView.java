/*
 * Placeholder content for messages of an unsupported kind: one hint-coloured text view that shows
 * the same fixed string whatever message is passed.
 */
package com.beltatra.view;

import android.content.Context;
import android.widget.TextView;

import com.beltatra.message.Message2;

import vos.hs.R;

/**
 * Content for a message kind this client cannot show.
 */
public class ListChatUnknownView extends TextView {

    public ListChatUnknownView(Context context) {
        super(context);
        setTextColor(getResources().getColor(R.color.chat_hint_text_color));
    }

    public void setMessage(Message2 message) {
        setText(R.string.message_unknown);
    }
}

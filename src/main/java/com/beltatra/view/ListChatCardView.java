/*
 * Lays out an avatar and a name in a row above a fixed caption, all built in code with dp sizes
 * converted to pixels. setMessage fills only the avatar and the name from the message's card info.
 * The caption is set once, here.
 */
package com.beltatra.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltatra.message.Message2;
import com.beltatra.utils.DisplayUtils;

import vos.hs.R;

/**
 * Contact card content: the carded user's avatar and name under a "card" caption.
 */
public class ListChatCardView extends LinearLayout {
    private final CircleImageView avatar;
    private final TextView nameText;

    public ListChatCardView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = DisplayUtils.dpToPx(context, 8);
        setPadding(padding, padding, padding, padding);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        avatar = new CircleImageView(context);
        row.addView(avatar, new LayoutParams(DisplayUtils.dpToPx(context, 44), DisplayUtils.dpToPx(context, 44)));
        nameText = new TextView(context);
        nameText.setPadding(padding, 0, 0, 0);
        // The minimum width keeps the card a readable size when the name is short.
        nameText.setMinWidth(DisplayUtils.dpToPx(context, 120));
        nameText.setTextColor(getResources().getColor(R.color.chat_receiver_text_color));
        row.addView(nameText);
        addView(row);
        TextView caption = new TextView(context);
        caption.setText(R.string.message_card);
        caption.setTextColor(getResources().getColor(R.color.chat_hint_text_color));
        addView(caption);
    }

    public void setMessage(Message2 message) {
        Message2.CardInfo info = message.getCardInfo();
        nameText.setText(info.displayName);
        avatar.setUserImage(info.getUser());
    }
}

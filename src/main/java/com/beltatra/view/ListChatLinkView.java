/*
 * Lays out a link message as a bubble body: a title line, then a row holding a 44dp round image
 * and a summary. setMessage reads the message's link info and fills all three. Missing text falls
 * back to the URL, and a missing image falls back to a bundled link drawable. Each call sets every
 * field, so a reused view shows nothing of its previous message.
 */
package com.beltatra.view;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltatra.message.Message2;
import com.beltatra.utils.DisplayUtils;

import vos.hs.R;

/**
 * Link message content: the title above the page image and summary.
 */
public class ListChatLinkView extends LinearLayout {
    private final TextView titleText;
    private final CircleImageView image;
    private final TextView summaryText;

    public ListChatLinkView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = DisplayUtils.dpToPx(context, 8);
        setPadding(padding, padding, padding, padding);
        titleText = new TextView(context);
        titleText.setMaxLines(2);
        titleText.setMaxWidth(DisplayUtils.dpToPx(context, 200));
        titleText.setTextColor(getResources().getColor(R.color.chat_receiver_text_color));
        addView(titleText);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        // Only top padding, which separates the image row from the title by the same 8dp used
        // around the bubble.
        row.setPadding(0, padding, 0, 0);
        image = new CircleImageView(context);
        row.addView(image, new LayoutParams(DisplayUtils.dpToPx(context, 44), DisplayUtils.dpToPx(context, 44)));
        summaryText = new TextView(context);
        summaryText.setMaxLines(3);
        summaryText.setPadding(padding, 0, 0, 0);
        summaryText.setMaxWidth(DisplayUtils.dpToPx(context, 150));
        summaryText.setTextColor(getResources().getColor(R.color.chat_hint_text_color));
        row.addView(summaryText);
        addView(row);
    }

    public void setMessage(Message2 message) {
        Message2.LinkInfo info = message.getLinkInfo();
        // A null or empty title falls back to the URL, and so does the summary below. With both
        // missing, the URL appears twice.
        titleText.setText(info.title != null && info.title.length() > 0 ? info.title : info.url);
        summaryText.setText(info.summary != null && info.summary.length() > 0 ? info.summary : info.url);
        if (info.imageUrl != null && info.imageUrl.length() > 0) {
            image.setUrlImage(info.imageUrl, false);
        } else {
            image.setImageResource(R.drawable.chat_link);
        }
    }
}

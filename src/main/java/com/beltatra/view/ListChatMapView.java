/*
 * Shows a location message as a horizontal bubble body: a fixed 40dp map icon, then a column with
 * the place name above the address. setMessage fills only the column, from the message's map info.
 * The icon never changes after construction.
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
 * Location message content: a map pin with the place's name and address.
 */
public class ListChatMapView extends LinearLayout {
    private final TextView regionText;
    private final TextView addressText;

    public ListChatMapView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = DisplayUtils.dpToPx(context, 8);
        setPadding(padding, padding, padding, padding);
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.chat_map);
        addView(icon, new LayoutParams(DisplayUtils.dpToPx(context, 40), DisplayUtils.dpToPx(context, 40)));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        // Only left padding, so the text column starts 8dp from the icon.
        texts.setPadding(padding, 0, 0, 0);
        regionText = new TextView(context);
        regionText.setTextColor(getResources().getColor(R.color.chat_receiver_text_color));
        addressText = new TextView(context);
        addressText.setMaxWidth(DisplayUtils.dpToPx(context, 160));
        addressText.setTextColor(getResources().getColor(R.color.chat_hint_text_color));
        texts.addView(regionText);
        texts.addView(addressText);
        addView(texts);
    }

    public void setMessage(Message2 message) {
        Message2.MapInfo info = message.getMapInfo();
        // A null or empty region shows the generic map caption from resources instead, so the
        // first line is never blank.
        regionText.setText(info.region != null && info.region.length() > 0 ? info.region
                : getContext().getString(R.string.message_map));
        // The address string comes from the map info's own formatting. It wraps within 160dp,
        // since no line limit is set.
        addressText.setText(info.getAddressText());
    }
}

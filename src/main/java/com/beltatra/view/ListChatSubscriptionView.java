/*
 * Shows a subscription message: a row with a 44dp round app icon and the app's name, above a fixed
 * caption. setMessage looks up the message's app and fills the row from it.
 */
package com.beltatra.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltatra.message.AppInfo;
import com.beltatra.message.Message2;
import com.beltatra.utils.DisplayUtils;

import vos.hs.R;

/**
 * Subscription message content: the subscribed app's icon and name under a caption.
 */
public class ListChatSubscriptionView extends LinearLayout {
    private final CircleImageView icon;
    private final TextView nameText;

    public ListChatSubscriptionView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = DisplayUtils.dpToPx(context, 8);
        setPadding(padding, padding, padding, padding);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        icon = new CircleImageView(context);
        row.addView(icon, new LayoutParams(DisplayUtils.dpToPx(context, 44), DisplayUtils.dpToPx(context, 44)));
        nameText = new TextView(context);
        nameText.setPadding(padding, 0, 0, 0);
        // The 120dp minimum keeps the bubble from shrinking around a short or empty name.
        nameText.setMinWidth(DisplayUtils.dpToPx(context, 120));
        nameText.setTextColor(getResources().getColor(R.color.chat_receiver_text_color));
        row.addView(nameText);
        addView(row);
        TextView caption = new TextView(context);
        caption.setText(R.string.message_subscription);
        caption.setTextColor(getResources().getColor(R.color.chat_hint_text_color));
        addView(caption);
    }

    public void setMessage(Message2 message) {
        AppInfo app = message.getApp();
        // Without an app, the name shows a placeholder string from resources and the icon is not
        // set here.
        if (app != null) {
            nameText.setText(app.getName());
            icon.setAppImage(app);
        } else {
            nameText.setText(R.string.unknown_object);
        }
    }
}

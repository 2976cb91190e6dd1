package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import vos.hs.R;

/**
 * One-line list row: icon, text and a badge on the right. An empty badge hides it.
 */
public class ListItemSingleLineTextView extends RelativeLayout {
    private ImageView iconImage;
    private TextView textView;
    private BadgeView badge;

    public ListItemSingleLineTextView(Context context) {
        this(context, null);
    }

    public ListItemSingleLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.list_item_single_line_text_view, this, true);
        iconImage = (ImageView) findViewById(R.id.icon);
        textView = (TextView) findViewById(R.id.text_single_line);
        badge = (BadgeView) findViewById(R.id.badge);
        badge.setVisibility(View.GONE);
    }

    public ImageView getIconImage() {
        return iconImage;
    }

    public TextView getTextView() {
        return textView;
    }

    /**
     * "." or " " shows a dot without text, any other non-empty value shows that value.
     */
    public void setBadge(String value) {
        if (value == null || value.length() == 0) {
            badge.setVisibility(View.GONE);
        } else {
            badge.setText(value.equals(".") ? " " : value);
            badge.setVisibility(View.VISIBLE);
        }
    }
}

package com.beltatra.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Small round count label (unread messages, app badges). A rounded red background is drawn in
 * code; setBackgroundResource replaces it with a drawable.
 */
public class BadgeView extends TextView {
    private GradientDrawable badgeBackground;

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        badgeBackground = new GradientDrawable();
        badgeBackground.setCornerRadius(9 * density);
        badgeBackground.setColor(0xFFE53935);
        setBackground(badgeBackground);
        setTextColor(0xFFFFFFFF);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        int p = (int) (5 * density);
        setPadding(p, 0, p, 0);
    }

    public void setBadgeBackgroundColor(int color) {
        badgeBackground.setColor(color);
        setBackground(badgeBackground);
    }

    /**
     * Margins (left/right, top) in pixels when the parent uses margin layout params.
     */
    public void setBadgeMargin(int horizontal, int vertical) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            mlp.setMargins(horizontal, vertical, horizontal, vertical);
            setLayoutParams(mlp);
        }
    }
}

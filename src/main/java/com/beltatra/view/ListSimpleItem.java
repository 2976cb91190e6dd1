/*
 * Builds a general list row with an optional icon, a title, right-hand text, a badge, a forward
 * arrow and a bottom divider. Each setter changes one child view directly and keeps no state, so
 * the last call wins. The badge starts hidden and only appears once setBadge gets non-empty text.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.message.AppInfo;
import com.beltatra.utils.DisplayUtils;

import vos.hs.R;

public class ListSimpleItem extends RelativeLayout {
    private View bottomLine;
    private TextView text;
    private TextView textRight;
    private ImageView forwardIcon;
    private CircleImageView icon;
    private BadgeView badge;

    public ListSimpleItem(Context context) {
        this(context, null);
    }

    public ListSimpleItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListSimpleItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_simple_item, this, true);

        icon = (CircleImageView) findViewById(R.id.icon);
        text = (TextView) findViewById(R.id.text_app_name);
        textRight = (TextView) findViewById(R.id.text_view_right);
        badge = (BadgeView) findViewById(R.id.badge);
        forwardIcon = (ImageView) findViewById(R.id.image_forward);
        bottomLine = findViewById(R.id.bottom_line);
        // The badge is hidden by default, so a row without setBadge shows none.
        badge.setVisibility(GONE);

    }

    // 为 true 时隐藏底部线条
    public void setLeftBottomLinePaddingVisible(boolean visible) {
        // INVISIBLE keeps the line's space, so the row height stays the same whichever way this is
        // set.
        bottomLine.setVisibility(visible ? INVISIBLE : VISIBLE);
    }

    /**
     * Null and empty text both hide the badge with GONE.
     */
    public void setBadge(String text) {
        if (text != null && text.length() > 0) {
            badge.setText(text);
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    public void setText(String text) {
        this.text.setText(text);
    }

    /**
     * Empty text removes the view with GONE. The argument must not be null, because its length is
     * read.
     */
    public void setTextRight(String text) {
        textRight.setText(text);
        textRight.setVisibility(text.length() > 0 ? VISIBLE : GONE);
    }

    /**
     * GONE frees the icon's space in the layout, so the other children can take it.
     */
    public void setIconVisible(boolean show) {
        if (show) {
            icon.setVisibility(VISIBLE);
        } else {
            icon.setVisibility(GONE);
        }
    }

    public void setIconResId(int resId) {
        icon.setImageResource(resId);
    }

    /**
     * Both circle flags on the icon are cleared before loading from url with defaultResId. Call
     * setIconCircleAble afterwards to turn them back on.
     */
    public void setIcon(String url, int defaultResId) {
        icon.setShowCircle(false);
        icon.setShowCircleBySelf(false);
        icon.setIconImage(url, defaultResId);
    }

    public void setApp(AppInfo app) {
        icon.setAppImage(app);
    }

    /**
     * Makes the icon 35 dp square, converted to pixels for this screen. The cast requires the
     * icon's layout params to be RelativeLayout.LayoutParams.
     */
    public void setBigIcon() {
        LayoutParams params = (LayoutParams) icon.getLayoutParams();
        params.width = DisplayUtils.dip2px(getContext(), 35.0f);
        params.height = DisplayUtils.dip2px(getContext(), 35.0f);
        icon.setLayoutParams(params);
    }

    /**
     * Sets both circle flags to the same value, which reverses what setIcon cleared.
     */
    public void setIconCircleAble(boolean isFlag) {
        icon.setShowCircle(isFlag);
        icon.setShowCircleBySelf(isFlag);
    }

    /**
     * 右边按钮
     */
    public void setForwardIcon(boolean show) {
        if (show) {
            forwardIcon.setVisibility(VISIBLE);
        } else {
            forwardIcon.setVisibility(GONE);
        }
    }
}

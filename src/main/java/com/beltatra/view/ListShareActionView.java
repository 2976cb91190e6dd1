/*
 * Shows a row for one share action: an action icon and label, and optionally a round app icon.
 * setResources fills the icon and label. setApp shows the app icon for a given app or hides it for
 * null.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.message.AppInfo;

import vos.hs.R;

public class ListShareActionView extends RelativeLayout {
    private ImageView actionIcon;
    private TextView actionText;
    private CircleImageView appIcon;

    public ListShareActionView(Context context) {
        this(context, null);
    }

    public ListShareActionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListShareActionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.share_action_view, this, true);

        actionIcon = (ImageView) findViewById(R.id.image_action);
        appIcon = (CircleImageView) findViewById(R.id.image_view_app);
        actionText = (TextView) findViewById(R.id.text_action);

        // The app icon stays hidden until setApp receives an app, so a row that never gets one
        // shows no app icon.
        appIcon.setVisibility(GONE);
    }

    /**
     * actionIconId must be a drawable resource id, which is loaded through
     * ImageView.setImageResource.
     */
    public void setResources(int actionIconId, String actionStr) {
        actionIcon.setImageResource(actionIconId);
        actionText.setText(actionStr);
    }

    /**
     * GONE, not INVISIBLE, takes the icon's space out of the layout when there is no app.
     */
    public void setApp(AppInfo app) {
        if (app != null) {
            appIcon.setVisibility(VISIBLE);
            appIcon.setAppImage(app);
        } else {
            appIcon.setVisibility(GONE);
        }
    }
}

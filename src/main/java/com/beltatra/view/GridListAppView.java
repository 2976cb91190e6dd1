/*
 * Grid cell for one app: it inflates a layout holding a CircleImageView icon, a name label and a
 * badge. setApp fills all three from an AppInfo, asking the app manager for the badge text, and
 * setBadge picks one of three badge styles.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.app.IMClientApplication;
import com.beltatra.message.AppInfo;

import vos.hs.R;

public class GridListAppView extends RelativeLayout {

	private CircleImageView appImage;
	private TextView nameText;
	private BadgeView badgeView;
	
	private AppInfo app;
	public GridListAppView(Context context) {
		this(context, null);
	}
	
	public GridListAppView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with attachToRoot true places the children inside this layout; the badge stays
		// hidden until setBadge gets a non-empty value.
		inflater.inflate(R.layout.grid_list_app_view, this, true);
		appImage = (CircleImageView) findViewById(R.id.image_app);
		nameText = (TextView) findViewById(R.id.text_app_name);
		badgeView = (BadgeView) findViewById(R.id.view_app_badge);
		badgeView.setVisibility(View.GONE);
		
	}
	
	public AppInfo getApp() {
		return app;
	}
	
	/**
	 * app must be non-null because its name is read at once; the icon itself may load later if the
	 * image view has not been laid out yet.
	 */
	public void setApp(AppInfo app) {
	
		this.app = app;
		this.app = app;
		nameText.setText(app.getName());
		appImage.setAppImage(app);
		Context c = getContext().getApplicationContext();
		setBadge(IMClientApplication.getAppManager().getBadge(app));
	}
	
	/**
	 * badge must be non-null; an empty string hides the badge.
	 */
	public void setBadge(String badge) {
		
		// "." or " " shows a small dot without text
		if (badge.equals(".") || badge.equals(" ")) {
			badgeView.setBackgroundResource(R.drawable.badge_tab_very_small);
			badgeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 1);
			badgeView.setText(" ");
			badgeView.setPadding(0, 0, 0, 0);
			badgeView.setVisibility(View.VISIBLE);
		} else if (badge.length() > 0) {
			badgeView.setBackgroundResource(R.drawable.badge_tab_small);
			badgeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			badgeView.setBadgeMargin(0, 0);
			badgeView.setText(badge);
			int pad = getResources().getDimensionPixelSize(R.dimen.small_badge_padding);
		    badgeView.setPadding(pad, 0, pad, 0);
			badgeView.setVisibility(View.VISIBLE);
		} else {
			badgeView.setVisibility(View.GONE);
		}
	}
}

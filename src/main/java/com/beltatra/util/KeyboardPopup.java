package com.beltatra.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * Measures the soft keyboard: an invisible popup, zero wide and as tall as the window, resizes
 * with the keyboard while the activity's own layout need not. After each layout change the height
 * the popup lost is the keyboard's, reported to listener. The caller shows it at parentView
 * once that is attached to a window, and dismisses it when done.
 */
public final class KeyboardPopup extends PopupWindow {
	public KeyboardHeightListener listener;
	public final View parentView;
	private final Activity activity;
	private final View popupView;
	private int lastHeight = -1;

	public KeyboardPopup(Activity activity) {
		super(activity);
		this.activity = activity;
		popupView = new LinearLayout(activity);
		setContentView(popupView);
		setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		setWidth(0);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		parentView = activity.findViewById(android.R.id.content);
		popupView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				measure();
			}
		});
	}

	private void measure() {
		Point screen = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(screen);
		Rect visible = new Rect();
		popupView.getWindowVisibleDisplayFrame(visible);
		int height = Math.max(0, screen.y - visible.bottom);
		if (height != lastHeight) {
			lastHeight = height;
			int orientation = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
					? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
			if (listener != null) {
				listener.onKeyboardHeightChanged(height, orientation);
			}
		}
	}
}

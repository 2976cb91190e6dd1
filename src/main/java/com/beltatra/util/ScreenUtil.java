package com.beltatra.util;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public final class ScreenUtil {
	private ScreenUtil() {
	}

	/**
	 * Makes the activity a full-screen page without a title bar. Call it before setContentView.
	 */
	public static void setup(Activity activity) {
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}

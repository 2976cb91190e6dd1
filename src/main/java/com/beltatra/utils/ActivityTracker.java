package com.beltatra.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Keeps the app's open activities, in the order they were created, and the one in front. When
 * the first activity starts or the last one stops it tells the push service that the app came to
 * the foreground or went to the background.
 */
public final class ActivityTracker {
	public static final String ACTION_ENTER_FOREGROUND = "com.dalvinor.im.enterForeground";
	public static final String ACTION_ENTER_BACKGROUND = "com.dalvinor.im.enterBackground";

	private static ActivityTracker instance;

	public Context context;
	public final ArrayList<Activity> activityList = new ArrayList<Activity>();
	private Activity currentActivity;
	private int startedCount = 0;

	public static synchronized ActivityTracker getInstance(Context context) {
		if (instance == null) {
			instance = new ActivityTracker();
		}
		if (instance.context == null && context != null) {
			instance.context = context.getApplicationContext();
		}
		return instance;
	}

	private ActivityTracker() {
	}

	public final void onActivityCreated(Activity activity) {
		if (!activityList.contains(activity)) {
			activityList.add(activity);
		}
	}

	public final void onActivityDestroyed(Activity activity) {
		activityList.remove(activity);
		if (currentActivity == activity) {
			currentActivity = null;
		}
	}

	public final void onActivityStarted(Activity activity) {
		currentActivity = activity;
		startedCount++;
		if (startedCount == 1 && context != null) {
			context.sendBroadcast(new Intent(ACTION_ENTER_FOREGROUND));
		}
	}

	public final void onActivityStopped(Activity activity) {
		if (currentActivity == activity) {
			currentActivity = null;
		}
		if (startedCount > 0) {
			startedCount--;
			if (startedCount == 0 && context != null) {
				context.sendBroadcast(new Intent(ACTION_ENTER_BACKGROUND));
			}
		}
	}

	/** The activity in front, or null when none is started. */
	public final Activity getCurrentActivity() {
		return currentActivity;
	}

	/** Finishes every open activity, the newest first. */
	public final void finishAll() {
		ArrayList<Activity> activities = new ArrayList<Activity>(activityList);
		for (int i = activities.size() - 1; i >= 0; i--) {
			activities.get(i).finish();
		}
	}
}

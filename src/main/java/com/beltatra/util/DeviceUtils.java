/*
 * Keeps one random GUID per installation in the private "device" preferences, creating it on the
 * first call.
 */
package com.beltatra.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class DeviceUtils {
	private static final String PREFS = "device";
	private static final String KEY_GUID = "guid";

	private DeviceUtils() {
	}

	/**
	 * This installation's GUID: made once (32 hex digits) and kept in the app's preferences.
	 */
	public static synchronized String getGuid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String guid = prefs.getString(KEY_GUID, null);
		// An empty stored value is replaced as well.
		if (guid == null || guid.length() == 0) {
			guid = UUID.randomUUID().toString().replace("-", "");
			// commit stores the GUID before it is returned, so later calls read the same value.
			prefs.edit().putString(KEY_GUID, guid).commit();
		}
		return guid;
	}
}

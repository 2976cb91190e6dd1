package com.beltatra.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

/**
 * Reads the application's meta-data from the manifest and tells a little about the app and the
 * device.
 */
public final class AppUtil {
	private AppUtil() {
	}

	/**
	 * The meta-data value under key as text, "" when there is none.
	 */
	public static String getConfigValue(Context context, String key) {
		Bundle metaData = metaData(context);
		Object value = metaData == null ? null : metaData.get(key);
		return value == null ? "" : value.toString();
	}

	public static String getMetaData(Context context, String key) {
		return getConfigValue(context, key);
	}

	/**
	 * The meta-data flag under key; a missing key, or a text other than "true", is false.
	 */
	public static boolean getBoolean(Context context, String key) {
		Bundle metaData = metaData(context);
		Object value = metaData == null ? null : metaData.get(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return value != null && "true".equalsIgnoreCase(value.toString());
	}

	public static boolean isHuaweiDevice(Context context) {
		return "huawei".equalsIgnoreCase(Build.MANUFACTURER) || "honor".equalsIgnoreCase(Build.BRAND);
	}

	/**
	 * The app's label as the launcher shows it.
	 */
	public static String getAppName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	private static Bundle metaData(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			return info.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}

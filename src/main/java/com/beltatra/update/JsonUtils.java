/*
 * Null-tolerant readers for a fastjson JSONObject. Each returns a default (null for strings, 0 for
 * numbers) when the object is null or the key is absent. If the lookup throws, it prints the stack
 * trace and returns the same default.
 */
package com.beltatra.update;

import com.alibaba.fastjson.JSONObject;

public final class JsonUtils {
	public static String getString(JSONObject json, String key) {
		String value = null;
		if(json != null) {
			try {
				if(json.containsKey(key)) {
					value = json.getString(key);
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	public static long getLong(JSONObject json, String key) {
		long value = 0;
		if(json != null) {
			try {
				if(json.containsKey(key)) {
					value = json.getLong(key);
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	public static int getInt(JSONObject json, String key) {
		int value = 0;
		if(json != null) {
			try {
				if(json.containsKey(key)) {
					value = json.getIntValue(key);
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		return value;
	}
}

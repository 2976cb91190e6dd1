/*
 * Treats a null or zero-length string as empty; whitespace counts as content.
 */
package com.beltatra.update;

public final class StringUtils {
	public static boolean isEmpty(String value) {
		if (value == null || value.isEmpty()) {
			return true;
		}
		return false;
	}
}

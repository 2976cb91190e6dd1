package com.beltatra.util;

import android.util.Base64;

/**
 * Standard Base64 with padding and without line breaks.
 */
public final class Base64Codec {
	private Base64Codec() {
	}

	public static byte[] encode(byte[] data) {
		return Base64.encode(data, Base64.NO_WRAP);
	}
}

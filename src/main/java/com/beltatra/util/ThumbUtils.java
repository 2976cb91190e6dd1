package com.beltatra.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public final class ThumbUtils {
	/** The share SDK refuses thumbnails over 32 KB. */
	private static final int MAX_BYTES = 32 * 1024;

	private ThumbUtils() {
	}

	/**
	 * The bitmap as JPEG, the quality lowered until it fits in 32 KB.
	 */
	public static byte[] toBytes(Bitmap bitmap) {
		int quality = 90;
		byte[] bytes;
		do {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			bytes = out.toByteArray();
			quality -= 20;
		} while (bytes.length > MAX_BYTES && quality > 0);
		return bytes;
	}
}

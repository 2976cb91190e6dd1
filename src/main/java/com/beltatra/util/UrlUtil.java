package com.beltatra.util;

import android.net.Uri;

public final class UrlUtil {
	private UrlUtil() {
	}

	/**
	 * "http://a.b.com:8080/x" gives "a.b.com"; "" when the url has no host.
	 */
	public static String getHost(String url) {
		if (url == null) {
			return "";
		}
		String host = Uri.parse(url).getHost();
		return host == null ? "" : host;
	}
}

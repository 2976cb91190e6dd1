package com.beltatra.util;

import android.graphics.Color;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

public final class ColorUtil {
	private ColorUtil() {
	}

	/**
	 * Reads "#RRGGBB", "#AARRGGBB", the same without "#", and "rgb(r,g,b)" or "rgba(r,g,b,a)"
	 * (a from 0 to 1). Throws IllegalArgumentException for anything else, as Color.parseColor does.
	 */
	public static int parseColor(String text) {
		if (text == null) {
			throw new IllegalArgumentException("no color");
		}
		text = text.trim();
		String lower = text.toLowerCase();
		if (lower.startsWith("rgb")) {
			int open = text.indexOf('(');
			int close = text.indexOf(')');
			if (open < 0 || close < open) {
				throw new IllegalArgumentException("bad color " + text);
			}
			String[] parts = text.substring(open + 1, close).split(",");
			if (parts.length < 3) {
				throw new IllegalArgumentException("bad color " + text);
			}
			int alpha = parts.length > 3 ? Math.round(Float.parseFloat(parts[3].trim()) * 255) : 255;
			return Color.argb(alpha, Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
					Integer.parseInt(parts[2].trim()));
		}
		return Color.parseColor(text.startsWith("#") ? text : "#" + text);
	}

	/**
	 * Color.RED gives "#FF0000" (the alpha is left out).
	 */
	public static String colorToHex(int color) {
		return String.format("#%06X", color & 0xFFFFFF);
	}

	/**
	 * The two texts one after the other, each in its "#RRGGBB" colour, as HTML-built styled text.
	 */
	public static Spanned twoColorHtml(String color1, String text1, String color2, String text2) {
		return Html.fromHtml("<font color=\"" + color1 + "\">" + TextUtils.htmlEncode(text1 == null ? "" : text1)
				+ "</font><font color=\"" + color2 + "\">" + TextUtils.htmlEncode(text2 == null ? "" : text2)
				+ "</font>");
	}

	/**
	 * The same as twoColorHtml, built with colour spans, so the texts keep every character as
	 * given (line breaks included).
	 */
	public static CharSequence twoColorText(String color1, String text1, String color2, String text2) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		append(builder, text1, parseColor(color1));
		append(builder, text2, parseColor(color2));
		return builder;
	}

	private static void append(SpannableStringBuilder builder, String text, int color) {
		if (text == null || text.length() == 0) {
			return;
		}
		int start = builder.length();
		builder.append(text);
		builder.setSpan(new ForegroundColorSpan(color), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
}

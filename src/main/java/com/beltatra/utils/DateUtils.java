package com.beltatra.utils;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import vos.hs.R;

/**
 * Dates as the server writes them and as the lists show them. The server's form is
 * "yyyy-MM-dd HH:mm:ss" (local time); the ISO "T" form, "yyyy/MM/dd HH:mm:ss", a plain date and
 * milliseconds since 1970 are read too.
 */
public final class DateUtils {
	private static final String[] PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss",
			"yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd" };

	private DateUtils() {
	}

	/**
	 * The date in text, or null when it is empty or in none of the forms.
	 */
	public static Date parseDate(String text) {
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		text = text.trim();
		if (text.matches("\\d{10,}")) {
			return new Date(Long.parseLong(text));
		}
		for (String pattern : PATTERNS) {
			try {
				SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
				format.setLenient(false);
				return format.parse(text);
			} catch (ParseException e) {
				// try the next form
			}
		}
		return null;
	}

	/**
	 * Like parseDate, but the current time when text cannot be read, so a message always has a
	 * date.
	 */
	public static Date parse(String text) {
		Date date = parseDate(text);
		return date == null ? new Date() : date;
	}

	/**
	 * "14:05" today, "昨天" yesterday, "3月5日" earlier this year, "2015/3/5" before.
	 */
	public static String formatTime(Context context, Date date) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
			int days = now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR);
			if (days == 0) {
				return new SimpleDateFormat("HH:mm", Locale.US).format(date);
			}
			if (days == 1) {
				return context.getString(R.string.date_yesterday);
			}
			return new SimpleDateFormat(context.getString(R.string.date_format_month_day), Locale.CHINA).format(date);
		}
		return new SimpleDateFormat("yyyy/M/d", Locale.US).format(date);
	}
}

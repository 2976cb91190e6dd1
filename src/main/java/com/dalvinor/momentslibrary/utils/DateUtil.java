package com.dalvinor.momentslibrary.utils;

import com.beltatra.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * create_time of moments, comments and notices: "yyyy-MM-dd HH:mm:ss" in local time, the form the
 * host's DateUtils reads.
 */
public final class DateUtil {

    private DateUtil() {
    }

    /**
     * The current time when the text cannot be read, so a stored moment always has a date.
     */
    public static Date parse(String text) {
        return DateUtils.parse(text);
    }

    /**
     * null for a null date.
     */
    public static String format(Date date) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }
}

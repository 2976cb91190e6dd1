/*
 * Checks DateUtils against the device's default time zone. parse and parseDate read several text
 * forms of one local time. parseDate gives null for unreadable text, while parse falls back to the
 * current time. formatTime picks a shorter label the closer a date is to now. Expected values are
 * built with GregorianCalendar or Calendar.getInstance, so they agree with DateUtils wherever the
 * tests run.
 */
package com.beltatra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Takes a 1-based month and subtracts one because GregorianCalendar counts months from 0; the
     * result is in the default time zone, which is what the parse assertions compare against.
     */
    private static Date at(int year, int month, int day, int hour, int minute, int second) {
        return new GregorianCalendar(year, month - 1, day, hour, minute, second).getTime();
    }

    @Test
    public void readsTheServersFormsAsLocalTime() {
        assertEquals(at(2016, 3, 5, 14, 7, 9), DateUtils.parse("2016-03-05 14:07:09"));
        assertEquals(at(2016, 3, 5, 14, 7, 9), DateUtils.parse("2016-03-05T14:07:09"));
        assertEquals(at(2016, 3, 5, 14, 7, 9), DateUtils.parse(" 2016/03/05 14:07:09 "));
        assertEquals(at(2016, 3, 5, 0, 0, 0), DateUtils.parseDate("2016-03-05"));
        // Text made only of digits is read as epoch milliseconds rather than as a calendar date.
        assertEquals(new Date(1457157600000L), DateUtils.parseDate("1457157600000"));
    }

    @Test
    public void unreadableTextIsNoDateOrNowForAMessage() {
        assertNull(DateUtils.parseDate(""));
        assertNull(DateUtils.parseDate(null));
        // Month 13 and hour 99 must be rejected rather than rolled over into a later date.
        assertNull(DateUtils.parseDate("2016-13-45 99:00:00"));
        assertNull(DateUtils.parseDate("yesterday"));
        long before = System.currentTimeMillis();
        Date now = DateUtils.parse("garbage");
        // The fallback is the current clock, so it is checked only to lie between the times read
        // before and after the call.
        assertTrue(now.getTime() >= before && now.getTime() <= System.currentTimeMillis());
    }

    @Test
    public void listTimesAreTheHourTodayYesterdayTheDayThisYearAndTheFullDateBefore() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 8);
        today.set(Calendar.MINUTE, 5);
        assertEquals("08:05", DateUtils.formatTime(context, today.getTime()));

        // Yesterday and 40 days back keep the 08:05 time; early in January they fall in the
        // previous year, so each expected label is chosen by comparing years instead of being
        // fixed.
        Calendar yesterday = (Calendar) today.clone();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        Calendar earlier = (Calendar) today.clone();
        earlier.add(Calendar.DAY_OF_YEAR, -40);
        boolean sameYear = yesterday.get(Calendar.YEAR) == today.get(Calendar.YEAR);
        assertEquals(sameYear ? "昨天" : new SimpleDateFormat("yyyy/M/d", Locale.US).format(yesterday.getTime()),
                DateUtils.formatTime(context, yesterday.getTime()));
        sameYear = earlier.get(Calendar.YEAR) == today.get(Calendar.YEAR);
        assertEquals(new SimpleDateFormat(sameYear ? "M月d日" : "yyyy/M/d", Locale.US).format(earlier.getTime()),
                DateUtils.formatTime(context, earlier.getTime()));

        // A date in an earlier year uses the full form without zero padding: 5 March 2015 becomes
        // 2015/3/5.
        assertEquals("2015/3/5", DateUtils.formatTime(context, at(2015, 3, 5, 10, 0, 0)));
    }
}

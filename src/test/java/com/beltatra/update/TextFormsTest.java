/*
 * Checks three text helpers against fixed inputs: TimeFormatter.formatDuration, which turns
 * seconds into mm:ss below an hour and hh:mm:ss from an hour on; the JsonUtils getters on a
 * fastjson object; and StringUtils.isEmpty. The tests share no state and can run in any order.
 */
package com.beltatra.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

/** TimeFormatter, JsonUtils and StringUtils as the call screens and message parsing use them. */
public class TextFormsTest {

    @Test
    public void durationsShowMinutesAndSecondsThenHours() {
        assertEquals("00:00", TimeFormatter.formatDuration(0));
        // A negative duration shows as 00:00, just as zero does.
        assertEquals("00:00", TimeFormatter.formatDuration(-5));
        // 59.9 seconds gives 00:59, so the fraction is dropped rather than rounded up to a minute.
        assertEquals("00:59", TimeFormatter.formatDuration(59.9f));
        assertEquals("01:05", TimeFormatter.formatDuration(65));
        assertEquals("59:59", TimeFormatter.formatDuration(3599));
        // Exactly 3600 seconds is the first value that switches to the three-part form.
        assertEquals("01:00:00", TimeFormatter.formatDuration(3600));
        // 3725.9 loses its fraction to 3725, which is 1 h plus 125 s, and 125 s is 2 min 5 s.
        assertEquals("01:02:05", TimeFormatter.formatDuration(3725.9f));
        // 100 hours shows as 99:59:59, so the display stops at that value.
        assertEquals("99:59:59", TimeFormatter.formatDuration(100 * 3600));
    }

    @Test
    public void callInfoFieldsAreReadWithDefaultsForWhatIsMissingOrWrong() {
        JSONObject call = JSON.parseObject("{\"type\":\"video\",\"client\":2,\"sender\":\"12345678901\",\"time\":\"65\",\"bad\":\"x\"}");
        assertEquals("video", JsonUtils.getString(call, "type"));
        assertEquals(2, JsonUtils.getInt(call, "client"));
        // "12345678901" does not fit in an int, so it is read through getLong.
        assertEquals(12345678901L, JsonUtils.getLong(call, "sender"));
        assertEquals(65, JsonUtils.getInt(call, "time"));
        // Numbers convert to strings and numeric strings to numbers, in both directions.
        assertEquals("2", JsonUtils.getString(call, "client"));

        assertNull(JsonUtils.getString(call, "absent"));
        assertEquals(0, JsonUtils.getInt(call, "absent"));
        // A value that is not numeric yields 0 instead of throwing.
        assertEquals(0, JsonUtils.getInt(call, "bad"));
        assertEquals(0L, JsonUtils.getLong(call, "bad"));
        // A null object gives the same defaults as a missing key.
        assertNull(JsonUtils.getString(null, "type"));
        assertEquals(0, JsonUtils.getInt(null, "time"));
    }

    @Test
    public void onlyNullAndTheEmptyStringAreEmpty() {
        assertTrue(StringUtils.isEmpty(null));
        assertTrue(StringUtils.isEmpty(""));
        // A single space is not empty, because the check does no trimming.
        assertFalse(StringUtils.isEmpty(" "));
        assertFalse(StringUtils.isEmpty("{\"S\":1}"));
    }
}

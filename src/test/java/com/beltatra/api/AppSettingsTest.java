/*
 * Checks that save persists enterSendMessage and textSize. The test clears the private loaded flag
 * through reflection so that getInstance loads again, and it first overwrites both fields so only
 * that load can bring the saved values back. The finally block restores and saves the original
 * values.
 */
package com.beltatra.api;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void savedSettingsAreReadBackByTheNextProcess() throws Exception {
        AppSettings settings = AppSettings.getInstance();
        boolean enterSends = settings.enterSendMessage;
        AppSettings.TextSize size = settings.textSize;
        Field loaded = AppSettings.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        try {
            settings.enterSendMessage = !enterSends;
            settings.textSize = AppSettings.TextSize.LARGE;
            settings.save();
            // a new process starts from the defaults and loads on first use
            loaded.set(settings, false);
            // These values differ from the saved ones, so the assertions pass only if getInstance
            // reads them from storage.
            settings.enterSendMessage = enterSends;
            settings.textSize = AppSettings.TextSize.NORMAL;
            assertEquals(!enterSends, AppSettings.getInstance().enterSendMessage);
            assertEquals(AppSettings.TextSize.LARGE, AppSettings.getInstance().textSize);
        } finally {
            settings.enterSendMessage = enterSends;
            settings.textSize = size;
            settings.save();
        }
    }
}

/*
 * Drives a DelayedTrigger on Robolectric's main looper, whose virtual clock moves only when the
 * test idles it, and counts onTimeout calls. The tests show that a pending timeout is not pushed
 * back by further requests, that reset cancels it, and that a request made after an overdue
 * deadline fires at once.
 */
package com.beltatra.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class DelayedTriggerTest {
    private int fired;

    private final DelayedTrigger trigger = new DelayedTrigger() {
        @Override
        protected void onTimeout() {
            fired++;
        }
    };

    /**
     * Advances the virtual clock by the given milliseconds, running each main-thread message that
     * falls due in that span.
     */
    private static void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void firesOnceAfterTheDelayAndASecondRequestMeanwhileDoesNotRestartIt() {
        trigger.scheduleTimeout(500);
        runFor(300);
        trigger.scheduleTimeout(500);
        // The first request was made at 0 and the second at 300; 300 + 199 = 499, so nothing has
        // fired yet, and one more millisecond reaches the original deadline of 500.
        runFor(199);
        assertEquals(0, fired);
        runFor(1);
        assertEquals(1, fired);
        runFor(1000);
        assertEquals(1, fired);

        // Once fired, the next request waits its own delay.
        trigger.scheduleTimeout(200);
        runFor(199);
        assertEquals(1, fired);
        runFor(1);
        assertEquals(2, fired);
    }

    @Test
    public void resetDropsThePendingTimeout() {
        trigger.scheduleTimeout(100);
        trigger.reset();
        runFor(500);
        assertEquals(0, fired);
    }

    @Test
    public void aRequestAfterTheDelayHasPassedFiresAtOnceAndOnlyOnce() {
        trigger.scheduleTimeout(100);
        // Time passes while the main thread is busy, so the posted timeout has not run.
        ShadowSystemClock.advanceBy(Duration.ofMillis(150));
        // The deadline set at 0 was 100 and the clock now reads 150, so this call runs onTimeout
        // itself instead of waiting.
        trigger.scheduleTimeout(100);
        assertEquals(1, fired);
        runFor(500);
        assertEquals(1, fired);
    }
}

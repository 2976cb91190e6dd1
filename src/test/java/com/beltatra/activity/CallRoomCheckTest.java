package com.beltatra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beltatra.host.AppHost;
import com.beltatra.host.Peer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An incoming call whose room nobody waits in any more is hung up without ringing. */
@RunWith(RobolectricTestRunner.class)
public class CallRoomCheckTest {

    @Test
    public void aCallWhoseRoomIsGoneIsHungUpWithoutRinging() throws Exception {
        AppHost host = AppHost.signIn("zhangsan");
        Peer wangwu = new Peer("wangwu");
        // With waiting false no client sits in the room, so the app must answer this message with
        // a hangup status.
        long mid = CallTest.callZhangsan(wangwu, false);
        assertTrue(host.runUntil(() -> CallTest.status(wangwu, mid) != null, 15));
        assertEquals("hangup", CallTest.status(wangwu, mid).getString("type"));
        // Runs for 2 with a condition that is never true, to show that no call screen appears
        // later.
        host.runUntil(() -> false, 2);
        assertTrue(host.front() instanceof MainActivity);
        host.close();
    }
}

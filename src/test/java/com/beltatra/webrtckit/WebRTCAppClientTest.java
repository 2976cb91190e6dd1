package com.beltatra.webrtckit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.beltatra.activity.CallTest;
import com.beltatra.host.Peer;
import com.beltatra.standin.StandInServer;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.webrtc.PeerConnection;

/** Clients of the app's call kit in one room of the signalling server, as each device runs one. */
@RunWith(RobolectricTestRunner.class)
public class WebRTCAppClientTest {

    static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /**
     * Answering on one device drops the callee's other device and tells the caller; the callee's
     * id "12_1" holds the caller's "2_" and the caller is still another user, not a session to drop.
     */
    @Test
    public void answeringOnOneDeviceDropsTheOthersAndConnectsTheCaller() throws Exception {
        StandInServer.start();
        Peer lisi = new Peer("lisi");
        CallTest.Lisi caller = new CallTest.Lisi(new Peer("wangwu"), true);
        caller.client.setClientId("2_1");
        caller.client.call("2");
        assertTrue(until(() -> caller.state == WebRTCAppClientState.CALLING));

        CallTest.Lisi phone = new CallTest.Lisi(lisi, false);
        CallTest.Lisi tablet = new CallTest.Lisi(lisi, false);
        phone.client.setClientId("12_1");
        tablet.client.setClientId("12_2");
        for (CallTest.Lisi device : new CallTest.Lisi[] {phone, tablet}) {
            device.roomInfo = caller.roomInfo;
            device.client.join("");
        }
        assertTrue(until(() -> phone.state == WebRTCAppClientState.REGISTERED && tablet.state == WebRTCAppClientState.REGISTERED));
        phone.client.answering();
        assertTrue(until(() -> tablet.dropped && caller.accepted && caller.ice == PeerConnection.IceConnectionState.CONNECTED
                && phone.ice == PeerConnection.IceConnectionState.CONNECTED));
        assertFalse(caller.dropped);
        assertEquals(WebRTCAppClientState.CALLING, caller.state);

        // the caller hangs up: the phone's client ends too
        caller.client.hangup();
        assertTrue(until(() -> phone.state == WebRTCAppClientState.DISCONNECTED));
    }
}

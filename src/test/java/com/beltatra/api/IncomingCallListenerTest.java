/*
 * Drives the shadow TelephonyManager through call states and watches the overlays added through
 * the shadow window manager. Before ringing, each test signs in and waits until the contact for
 * the known number is loaded. The first test checks that an unknown number shows nothing, that a
 * known one shows a ViewIncomingCall naming the caller, and that both the close button and the end
 * of the call remove it. The second checks that the timer of an earlier overlay leaves a later one
 * in place.
 */
package com.beltatra.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.beltatra.service.Signed;
import com.beltatra.view.ViewIncomingCall;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import vos.hs.R;

/** The phone's own incoming calls: a known user's number gets an overlay naming him. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallListenerTest {

    @Test
    public void aKnownNumberRingingShowsWhoCallsUntilClosed() {
        Signed signed = Signed.in("zhangsan");
        // Contacts load after sign-in, so ringing before this number resolves would show no
        // overlay.
        assertTrue(signed.until(() -> OnlineUserManager.findContact("13800000002") != null));
        TelephonyManager phone = (TelephonyManager) signed.host.app.getSystemService(Context.TELEPHONY_SERVICE);
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf((WindowManager) signed.host.app.getSystemService(Context.WINDOW_SERVICE));

        // a number no user has: nothing shows
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "13900000000");
        // The condition never holds, so this only gives the listener its bounded chance to act
        // before checking that nothing was shown.
        signed.host.runUntil(() -> false, 1);
        assertEquals(0, windows.getViews().size());

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000002");
        assertTrue(signed.until(() -> windows.getViews().size() == 1));
        List<View> views = windows.getViews();
        assertTrue(views.get(0) instanceof ViewIncomingCall);
        assertEquals("李四", ((TextView) views.get(0).findViewById(R.id.text_incoming_call_name)).getText().toString());
        // The count is checked right after the click with no wait, so closing removes the window
        // at once.
        views.get(0).findViewById(R.id.button_incoming_call_close).performClick();
        assertEquals(0, windows.getViews().size());

        // the call ends: a shown overlay goes
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000002");
        assertTrue(signed.until(() -> windows.getViews().size() == 1));
        // The idle state removes the overlay at once, as the immediate check shows.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertEquals(0, windows.getViews().size());
        signed.close();
    }

    @Test
    public void anEarlierCallsTimerLeavesTheNextCallShown() {
        Signed signed = Signed.in("zhangsan");
        assertTrue(signed.until(() -> OnlineUserManager.findContact("13800000002") != null));
        TelephonyManager phone = (TelephonyManager) signed.host.app.getSystemService(Context.TELEPHONY_SERVICE);
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf((WindowManager) signed.host.app.getSystemService(Context.WINDOW_SERVICE));

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000002");
        assertTrue(signed.until(() -> windows.getViews().size() == 1));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        // Moves the main looper clock forward 30 s and runs every task that falls due on the way.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        // a second call 30 s after the first overlay appeared
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000002");
        assertTrue(signed.until(() -> windows.getViews().size() == 1));
        // past the first overlay's 60 s, within the second's
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
        assertEquals(1, windows.getViews().size());
        signed.close();
    }
}

/*
 * Feeds a refusal, onResult(false, 500, null), to a CallRequestCallback for a saved audio call
 * message. It then checks that the callback passes ok as false and that the call's status text
 * becomes the call_status_error string.
 */
package com.beltatra.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.beltatra.app.IMClientApplication;
import com.beltatra.message.Message2;
import com.beltatra.service.Signed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vos.hs.R;

@RunWith(RobolectricTestRunner.class)
public class CallRequestCallbackTest {

    @Test
    public void aCallTheServerRefusesShowsAsFailed() {
        Signed signed = Signed.in("zhangsan");
        MessageManager messages = IMClientApplication.getMessageManager();
        Message2 call = messages.newMessage(Message2.ChatType.USER_MESSAGE, 2, Message2.MessageType.CALL);
        call.setContent("{\"type\":\"audio\"}");
        messages.saveMessage(call);
        // Starts as true, so only a report with ok false flips it.
        boolean[] reported = {true};
        new CallRequestCallback(messages, call, (ok, mid, sent) -> reported[0] = ok, "{}", CallManager.MediaType.Audio).onResult(false, 500, null);
        assertFalse(reported[0]);
        assertEquals(signed.host.app.getString(R.string.call_status_error), call.getCallInfo().getStatusText(signed.host.app));
        signed.close();
    }
}

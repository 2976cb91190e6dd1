/*
 * One test covers both busy cases. lisi reports busy on zhangsan's video call, which closes the
 * call screen and notes it in the chat. Then, while zhangsan's voice call is ringing, a call from
 * wangwu is answered busy without disturbing the ringing call.
 */
package com.beltatra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.api.CallManager;
import com.beltatra.host.AppHost;
import com.beltatra.host.Peer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import vos.hs.R;

/** A busy line on either end: the app answers a second call "busy", and a busy callee ends its call. */
@RunWith(RobolectricTestRunner.class)
public class CallBusyTest {

    @Before
    public void ringtones() {
        // Each ringtone source reports a duration of 1000 ms and no preparation delay, so the
        // shadow MediaPlayer can prepare it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    static void placeCall(AppHost host, String media) {
        // Opens the extra input panel first, since the call entries are tapped there by label.
        host.front().findViewById(R.id.button_more_input_type).performClick();
        ChatTest.tap(host, media);
        assertTrue(host.runUntilFront(CallActivity.class, 10));
    }

    @Test
    public void aBusyLineOnEitherEndEndsTheCall() throws Exception {
        AppHost host = AppHost.signIn("zhangsan");
        Peer lisi = new Peer("lisi");
        Peer wangwu = new Peer("wangwu");
        ChatTest.tap(host, "李四");
        assertTrue(host.runUntilFront(ChatActivity.class, 10));

        // lisi's phone is busy: zhangsan's call ends and the chat says so
        placeCall(host, "视频通话");
        assertTrue(host.runUntil(() -> CallTest.callMessage(lisi, 1) != null, 15));
        JSONObject busy = new JSONObject();
        busy.put("type", "busy");
        busy.put("sender", lisi.uid);
        busy.put("time", 0);
        busy.put("client", 2);
        // lisi's side marks zhangsan's call message with the busy status built above.
        lisi.call("/api/Message/SetMessageStatus", "ID", CallTest.callMessage(lisi, 1).getLongValue("ID"), "Status", busy.toJSONString());
        assertTrue(host.runUntilFront(ChatActivity.class, 15));
        assertTrue(host.runUntil(() -> ChatTest.shows(host.front(), "对方忙"), 10));
        assertFalse(CallManager.getInstance().callInProgress);

        // while zhangsan calls again, wangwu's call gets "busy"; zhangsan's call rings on until he cancels it
        long first = CallTest.callMessage(lisi, 1).getLongValue("ID");
        placeCall(host, "语音通话");
        assertTrue(host.runUntil(() -> CallTest.callMessage(lisi, 1).getLongValue("ID") != first, 15));
        long wangwuCall = CallTest.callZhangsan(wangwu, true);
        assertTrue(host.runUntil(() -> CallTest.status(wangwu, wangwuCall) != null, 15));
        assertEquals("busy", CallTest.status(wangwu, wangwuCall).getString("type"));
        // The condition is never true; it only runs the host for 2 so the call screen can be seen
        // to stay up.
        host.runUntil(() -> false, 2);
        assertTrue(host.front() instanceof CallActivity);
        host.front().findViewById(R.id.button_hangup).performClick();
        assertTrue(host.runUntilFront(ChatActivity.class, 10));
        assertTrue(host.runUntil(() -> ChatTest.shows(host.front(), "已取消"), 10));
        host.close();
    }
}

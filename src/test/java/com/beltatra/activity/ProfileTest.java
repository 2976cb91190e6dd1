package com.beltatra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.beltatra.host.AppHost;
import com.beltatra.standin.StandInServer;
import com.beltatra.standin.StandInState;
import com.beltatra.view.ListChatBubbleMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vos.hs.R;

/** lisi's profile, opened from his picture in the chat: remark, then a message from the profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private static void setRemark(AppHost host, String remark) {
        ChatTest.tap(host, "备注");
        assertTrue(host.runUntilFront(ChangeInformationActivity.class, 10));
        ((EditText) host.front().findViewById(R.id.edit_text_value)).setText(remark);
        host.front().findViewById(R.id.button_action).performClick();
        assertTrue(host.runUntilFront(ObjectInfoActivity.class, 10));
    }

    @Test
    public void aProfileTakesARemarkAndOpensTheChat() throws Exception {
        AppHost host = AppHost.signIn("zhangsan");
        ChatTest.tap(host, "李四");
        assertTrue(host.runUntilFront(ChatActivity.class, 10));
        assertTrue(host.runUntil(() -> ChatTest.shows(host.front(), "张三，下午三点开会"), 10));
        View bubble = ChatTest.find(host.front(), "张三，下午三点开会");
        while (!(bubble instanceof ListChatBubbleMessage)) {
            bubble = (View) bubble.getParent();
        }
        bubble.findViewById(R.id.chat_message_headimage).performClick();
        assertTrue(host.runUntilFront(ObjectInfoActivity.class, 10));
        assertTrue(host.runUntil(() -> ChatTest.shows(host.front(), "13800000002"), 10));

        StandInState state = StandInServer.start().state;
        setRemark(host, "小李");
        assertTrue(host.runUntil(() -> ChatTest.shows(host.front(), "小李"), 10));
        synchronized (state) {
            assertEquals("小李", state.remark(1, 0, 2));
        }

        // the send button goes back to the chat, titled with the remark
        host.front().findViewById(R.id.button_send_message).performClick();
        assertTrue(host.runUntilFront(ChatActivity.class, 10));
        assertTrue(ChatTest.shows(host.front(), "小李"));

        // an empty remark clears it
        bubble = ChatTest.find(host.front(), "张三，下午三点开会");
        while (!(bubble instanceof ListChatBubbleMessage)) {
            bubble = (View) bubble.getParent();
        }
        bubble.findViewById(R.id.chat_message_headimage).performClick();
        assertTrue(host.runUntilFront(ObjectInfoActivity.class, 10));
        setRemark(host, "");
        assertTrue(host.runUntil(() -> ChatTest.shows(host.front(), "未设置"), 10));
        synchronized (state) {
            assertEquals("", state.remark(1, 0, 2));
        }
        host.close();
    }
}

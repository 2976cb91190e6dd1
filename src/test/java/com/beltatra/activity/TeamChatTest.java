/*
 * Drives zhangsan's chat in 研发部 (team 10), with wangwu and lisi sending and fetching over the API.
 * A message sent by a peer appears in the open chat. Typing @ opens the member picker, and the
 * mention is saved with lisi's uid. After the team is pinned and muted, it stays above lisi's
 * newer direct chat, and a new team message leaves the messages tab's unread badge unchanged.
 */
package com.beltatra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.host.AppHost;
import com.beltatra.host.Peer;

import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vos.hs.R;

/** zhangsan's client in the team 研发部 with lisi and wangwu (peers on the wire). */
@RunWith(RobolectricTestRunner.class)
public class TeamChatTest {

    /** The message of the team holding the text, as the peer fetches it, or null. */
    static JSONObject teamMessage(Peer peer, long teamId, String text) {
        // MaxID 0 is passed to fetch the team's messages. The first message whose Content contains
        // the text is returned.
        JSONArray messages = ChatTest.call(peer, "/api/Message/GetTeamMessages", "TeamID", teamId, "MaxID", 0).getJSONArray("Messages");
        for (int i = 0; i < messages.size(); i++) {
            if (messages.getJSONObject(i).getString("Content").contains(text)) {
                return messages.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void theTeamChatShowsMembersMessagesAndSendsMentions() throws Exception {
        AppHost host = AppHost.signIn("zhangsan");
        Peer wangwu = new Peer("wangwu");
        Peer lisi = new Peer("lisi");

        ChatTest.tap(host, "研发部");
        assertTrue(host.runUntilFront(ChatActivity.class, 10));
        assertTrue(host.runUntil(() -> ChatTest.shows(host.front(), "本周的周报请在周五前提交"), 10));

        String news = "周会改到周四 " + UUID.randomUUID();
        wangwu.call("/api/Message/SendTeamMessage", "UUID", UUID.randomUUID(), "TeamID", 10, "Type", 0, "Content", news, "At", "[]");
        assertTrue(host.runUntil(() -> ChatTest.shows(host.front(), news), 15));

        // typing @ picks a member from the team's list and mentions him
        EditText input = (EditText) host.front().findViewById(R.id.editText_chat_input);
        // Appending @ is enough to open the member picker, and choosing someone there writes @李四
        // back into the same input.
        input.append("@");
        assertTrue(host.runUntilFront(TeamMemberActivity.class, 10));
        ChatTest.tap(host, "李四");
        assertTrue(host.runUntilFront(ChatActivity.class, 10));
        assertTrue(input.getText().toString(), input.getText().toString().contains("@李四"));
        String text = "请查收 " + UUID.randomUUID();
        input.append(text);
        host.front().findViewById(R.id.button_send_text).performClick();

        // The sent message is checked from lisi's side. Its At array holds one entry, and that
        // entry's u is 2, lisi's uid.
        assertTrue(host.runUntil(() -> teamMessage(lisi, 10, text) != null, 10));
        JSONArray at = JSON.parseArray(teamMessage(lisi, 10, text).getString("At"));
        assertEquals(1, at.size());
        assertEquals(2, at.getJSONObject(0).getLongValue("u"));

        // pinned and muted in the chat's settings: the team stays above newer chats, and its new
        // messages leave the unread count of the messages tab alone
        host.front().findViewById(R.id.image_view_more).performClick();
        assertTrue(host.runUntilFront(ChatInfoActivity.class, 10));
        host.front().findViewById(R.id.switch_alway_on_top).performClick();
        host.front().findViewById(R.id.switch_do_not_alert).performClick();
        host.front().onBackPressed();
        assertTrue(host.runUntilFront(ChatActivity.class, 10));
        host.front().onBackPressed();
        assertTrue(host.runUntilFront(MainActivity.class, 10));
        String hello = "在吗 " + UUID.randomUUID();
        lisi.call("/api/Message/SendMessage", "UUID", UUID.randomUUID(), "Receiver", 1, "Type", 0, "Content", hello);
        // Waits for lisi's direct message to show on the main screen. That makes his chat newer
        // than the team's.
        assertTrue(host.runUntil(() -> ChatTest.shows(host.front(), hello), 40));
        // The condition is never true, so the host runs for the whole limit and pending updates
        // can settle before the texts are read.
        host.runUntil(() -> false, 2);
        List<String> texts = AppHost.texts(host.front());
        // The team's name comes before lisi's in the screen's texts, so the pinned team stays on
        // top.
        assertTrue(texts.toString(), texts.indexOf("研发部") < texts.indexOf("李四"));
        // The badge is read as the text just before the 通讯录 tab label in the screen's texts.
        String badge = texts.get(texts.indexOf("通讯录") - 1);
        String late = "周报已收齐 " + UUID.randomUUID();
        wangwu.call("/api/Message/SendTeamMessage", "UUID", UUID.randomUUID(), "TeamID", 10, "Type", 0, "Content", late, "At", "[]");
        assertTrue(host.runUntil(() -> ChatTest.shows(host.front(), late), 15));
        host.runUntil(() -> false, 2);
        texts = AppHost.texts(host.front());
        // After wangwu's message reaches the muted team, the same text is read again and must be
        // unchanged.
        assertEquals(badge, texts.get(texts.indexOf("通讯录") - 1));
        host.close();
    }
}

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
        AppHost host = Ui.signIn("zhangsan");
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
        input.append("@");
        assertTrue(host.runUntilFront(TeamMemberActivity.class, 10));
        ChatTest.tap(host, "李四");
        assertTrue(host.runUntilFront(ChatActivity.class, 10));
        assertTrue(input.getText().toString(), input.getText().toString().contains("@李四"));
        String text = "请查收 " + UUID.randomUUID();
        input.append(text);
        host.front().findViewById(R.id.button_send_text).performClick();

        assertTrue(host.runUntil(() -> teamMessage(lisi, 10, text) != null, 10));
        JSONArray at = JSON.parseArray(teamMessage(lisi, 10, text).getString("At"));
        assertEquals(1, at.size());
        assertEquals(2, at.getJSONObject(0).getLongValue("u"));

        host.close();
    }
}

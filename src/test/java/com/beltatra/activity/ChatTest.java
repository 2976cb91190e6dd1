package com.beltatra.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.host.AppHost;
import com.beltatra.view.ListChatBubbleMessage;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import vos.hs.R;

/** A one-to-one chat between zhangsan (the app) and lisi (a peer on the wire). */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /** The message of lisi's mailbox from the sender with this type whose content contains the text, or null. */
    static JSONObject received(Peer peer, long sender, int type, String text) {
        JSONArray messages = peer.call("/api/Message/GetUnreadMessages", "MaxID", 0).getJSONArray("Messages");
        for (int i = 0; i < messages.size(); i++) {
            JSONObject m = messages.getJSONObject(i);
            if (m.getLongValue("Sender") == sender && m.getIntValue("Type") == type && m.getString("Content").contains(text)) {
                return m;
            }
        }
        return null;
    }

    static void send(AppHost host, String text) {
        ((EditText) host.front().findViewById(R.id.editText_chat_input)).setText(text);
        host.front().findViewById(R.id.button_send_text).performClick();
        host.pump();
    }

    /** Long-presses the bubble showing the text and picks the menu item. */
    static void bubbleMenu(AppHost host, String text, int item) {
        View view = Screens.find(host.front(), text);
        while (!(view instanceof ListChatBubbleMessage)) {
            view = (View) view.getParent();
        }
        view.performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String label = host.front().getString(item);
        int index = Arrays.asList(shadowOf(dialog).getItems()).indexOf(label);
        assertTrue(label, index >= 0);
        shadowOf(dialog).clickOnItem(index);
        host.pump();
    }

    @Test
    public void zhangsanAndLisiTalkAndRecall() {
        AppHost host = Screens.signIn("zhangsan");
        Peer lisi = new Peer("lisi");

        Screens.tap(host, "李四");
        assertTrue(host.runUntilFront(ChatActivity.class, 10));
        assertTrue(host.runUntil(() -> Screens.shows(host.front(), "张三，下午三点开会"), 10));

        String text = "收到 " + UUID.randomUUID();
        send(host, text);
        assertTrue(host.runUntil(() -> received(lisi, 1, 0, text) != null, 10));

        // lisi answers: the open chat shows it
        String reply = "好的 " + UUID.randomUUID();
        long replyId = lisi.call("/api/Message/SendMessage", "UUID", UUID.randomUUID(), "Receiver", 1, "Type", 0, "Content", reply).getLongValue("ID");
        assertTrue(host.runUntil(() -> Screens.shows(host.front(), reply), 15));

        // zhangsan recalls his text: lisi gets the recall naming it, the chat shows it recalled
        long sentId = received(lisi, 1, 0, text).getLongValue("ID");
        bubbleMenu(host, text, R.string.chat_message_recall);
        assertTrue(host.runUntil(() -> received(lisi, 1, 110, Long.toString(sentId)) != null, 10));
        assertTrue(host.runUntil(() -> !Screens.shows(host.front(), text), 10));

        // lisi recalls his answer the same way: it leaves zhangsan's chat
        JSONObject recall = new JSONObject();
        recall.put("ID", replyId);
        lisi.call("/api/Message/SendMessage", "UUID", UUID.randomUUID(), "Receiver", 1, "Type", 110, "Content", recall.toJSONString());
        assertTrue(host.runUntil(() -> !Screens.shows(host.front(), reply), 15));
        assertFalse(Screens.shows(host.front(), "张三，下午三点开会") == false);
        host.close();
    }
}

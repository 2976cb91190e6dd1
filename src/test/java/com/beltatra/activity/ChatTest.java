package com.beltatra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.host.AppHost;
import com.beltatra.host.Peer;
import com.beltatra.message.Message2;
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

    /** The shown text view whose text contains the text, or null. */
    static TextView find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    static TextView find(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && view.isShown() && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static boolean shows(Activity activity, String text) {
        return find(activity, text) != null;
    }

    /** Waits for the text and taps it as a finger would. */
    static void tap(AppHost host, String text) {
        assertTrue(text, host.runUntil(() -> Ui.tap(host.front(), text), 20));
        host.pump();
    }

    /** The peer's call, for a condition to wait on. */
    static JSONObject call(Peer peer, String path, Object... pairs) {
        try {
            return peer.call(path, pairs);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The message of lisi's mailbox from the sender with this type whose content contains the text, or null. */
    static JSONObject received(Peer peer, long sender, int type, String text) {
        JSONArray messages = call(peer, "/api/Message/GetUnreadMessages", "MaxID", 0).getJSONArray("Messages");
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

    static ListChatBubbleMessage bubble(AppHost host, String text) {
        View view = find(host.front(), text);
        while (!(view instanceof ListChatBubbleMessage)) {
            view = (View) view.getParent();
        }
        return (ListChatBubbleMessage) view;
    }

    /** The bubble frame of the last shown message of the type. */
    static View bubbleOfType(AppHost host, ChatActivity chat, Message2.MessageType type) {
        ListView list = (ListView) chat.findViewById(R.id.list_view_messages);
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            View row = list.getChildAt(i);
            if (row instanceof ListChatBubbleMessage && ((ListChatBubbleMessage) row).getMessage().type == type) {
                return row.findViewById(R.id.chat_message_bubble);
            }
        }
        throw new AssertionError("no " + type + " shown");
    }

    /** Taps the bubble showing the text. */
    static void tapBubble(AppHost host, String text) {
        bubble(host, text).findViewById(R.id.chat_message_bubble).performClick();
        host.pump();
    }

    /** Long-presses the bubble showing the text and picks the menu item. */
    static void bubbleMenu(AppHost host, String text, int item) {
        bubble(host, text).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String label = host.front().getString(item);
        int index = Arrays.asList(shadowOf(dialog).getItems()).indexOf(label);
        assertTrue(label, index >= 0);
        shadowOf(dialog).clickOnItem(index);
        host.pump();
    }

    @Test
    public void zhangsanAndLisiTalkAndRecall() throws Exception {
        AppHost host = AppHost.signIn("zhangsan");
        Peer lisi = new Peer("lisi");

        tap(host, "李四");
        assertTrue(host.runUntilFront(ChatActivity.class, 10));
        assertTrue(host.runUntil(() -> shows(host.front(), "张三，下午三点开会"), 10));

        String text = "收到 " + UUID.randomUUID();
        send(host, text);
        assertTrue(host.runUntil(() -> received(lisi, 1, 0, text) != null, 10));

        // lisi answers: the open chat shows it
        String reply = "好的 " + UUID.randomUUID();
        long replyId = lisi.call("/api/Message/SendMessage", "UUID", UUID.randomUUID(), "Receiver", 1, "Type", 0, "Content", reply).getLongValue("ID");
        assertTrue(host.runUntil(() -> shows(host.front(), reply), 15));

        // only what one sent oneself can be recalled
        bubble(host, reply).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(Arrays.asList(shadowOf(menu).getItems()).contains(host.front().getString(R.string.chat_message_recall)));
        menu.dismiss();

        // zhangsan recalls his text: lisi gets the recall naming it, the chat shows it recalled
        long sentId = received(lisi, 1, 0, text).getLongValue("ID");
        bubbleMenu(host, text, R.string.chat_message_recall);
        assertTrue(host.runUntil(() -> received(lisi, 1, 110, Long.toString(sentId)) != null, 10));
        assertTrue(host.runUntil(() -> !shows(host.front(), text), 10));

        // lisi's client recalls his answer as the app recalls: it leaves zhangsan's chat
        JSONObject recall = JSON.parseObject(received(lisi, 1, 110, Long.toString(sentId)).getString("Content"));
        recall.replaceAll((key, id) -> replyId);
        lisi.call("/api/Message/SendMessage", "UUID", UUID.randomUUID(), "Receiver", 1, "Type", 110, "Content", recall.toJSONString());
        assertTrue(host.runUntil(() -> !shows(host.front(), reply), 15));
        host.close();
    }

    @Test
    public void aPlaceGoesToLisiAndAClearedHistoryLeavesTheChat() throws Exception {
        AppHost host = AppHost.signIn("zhangsan");
        Peer lisi = new Peer("lisi");
        tap(host, "李四");
        assertTrue(host.runUntilFront(ChatActivity.class, 10));
        ChatActivity chat = (ChatActivity) host.front();

        // 位置: a place named and addressed on the map screen reaches lisi with both
        String place = "会议室 " + UUID.randomUUID().toString().substring(0, 4);
        String address = "北京市海淀区中关村大街1号";
        chat.findViewById(R.id.button_more_input_type).performClick();
        tap(host, "位置");
        assertTrue(host.runUntilFront(BaiduMapActivity.class, 10));
        ((EditText) host.front().findViewById(R.id.edit_location_name)).setText(place);
        ((EditText) host.front().findViewById(R.id.edit_location_address)).setText(address);
        host.front().findViewById(R.id.button_action).performClick();
        assertTrue(host.runUntilFront(ChatActivity.class, 10));
        assertTrue(host.runUntil(() -> received(lisi, 1, 103, place) != null, 15));
        assertEquals(address, JSON.parseObject(received(lisi, 1, 103, place).getString("Content")).getString("address"));

        // its bubble opens the map screen showing both
        assertTrue(host.runUntil(() -> shows(chat, place), 10));
        tapBubble(host, place);
        assertTrue(host.runUntilFront(BaiduMapActivity.class, 10));
        assertEquals(place, ((EditText) host.front().findViewById(R.id.edit_location_name)).getText().toString());
        assertEquals(address, ((EditText) host.front().findViewById(R.id.edit_location_address)).getText().toString());
        host.front().onBackPressed();
        assertTrue(host.runUntilFront(ChatActivity.class, 10));

        // 清空聊天记录 in the chat's settings: back in the chat, no message shows
        chat.findViewById(R.id.image_view_more).performClick();
        assertTrue(host.runUntilFront(ChatInfoActivity.class, 10));
        host.front().findViewById(R.id.button_clear_history).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.front().onBackPressed();
        assertTrue(host.runUntilFront(ChatActivity.class, 10));
        com.beltatra.db.MessageDao.getInstance().executor.submit(() -> { }).get(); // the chat's reload has run
        host.pump();
        assertEquals(0, ((ListView) chat.findViewById(R.id.list_view_messages)).getAdapter().getCount());
        host.close();
    }
}

/*
 * Exercises a one-to-one chat with wangwu: twenty seeded messages are paged in 15 at first, the
 * rest after dragging the list down, and a double tap opens a message full screen. The test then
 * sends a face, picks lisi's card from the contacts and opens it, and receives a place that opens
 * on the map screen. dragDown and findGrid are local helpers, while waiting, tapping and mailbox
 * checks come from ChatTest.
 */
package com.beltatra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.host.AppHost;
import com.beltatra.host.Peer;
import com.beltatra.standin.StandInServer;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vos.hs.R;

/** zhangsan's chat with wangwu (remarked 王经理): paging, a text full screen, faces, a card, a place. */
@RunWith(RobolectricTestRunner.class)
public class ChatPanelsTest {

    /** A finger drag down the list, as the user pulls it towards its top. */
    private static void dragDown(AppHost host, ListView list) {
        // All events share one down time; the move at y arrives at t + y/6, so the 20 moves from
        // 60 to 1200 span 10 to 200 ms, and the up at t + 300 follows the last.
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 60; y <= 1200; y += 60) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y / 6, MotionEvent.ACTION_MOVE, x, y, 0));
            // Pumping after each move lets the list react to the drag before the next event.
            host.pump();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, 1200, 0));
        host.pump();
    }

    @Test
    public void theChatPagesAndSendsFacesAndShowsPlaces() throws Exception {
        StandInServer.start();
        Peer wangwu = new Peer("wangwu");
        // A six-character batch tag makes every message of this run distinct from earlier runs.
        String batch = UUID.randomUUID().toString().substring(0, 6);
        for (int i = 1; i <= 20; i++) {
            wangwu.call("/api/Message/SendMessage", "UUID", UUID.randomUUID(), "Receiver", 1, "Type", 0, "Content", batch + " 第" + i + "条");
        }
        AppHost host = AppHost.signIn("zhangsan");
        // The newest message, 第20条, is what the conversation list shows for wangwu, so tapping it
        // opens the chat.
        ChatTest.tap(host, batch + " 第20条");
        assertTrue(host.runUntilFront(ChatActivity.class, 10));
        // a page is 15: the oldest five come in when the list is dragged at its top
        ListView list = (ListView) host.front().findViewById(R.id.list_view_messages);
        assertTrue(host.runUntil(() -> list.getAdapter().getCount() == 15, 10));
        // Index 14 is the last of the 15 loaded rows, where 第20条 sits.
        list.setSelection(14);
        host.pump();
        assertTrue(ChatTest.shows(host.front(), batch + " 第20条"));

        // a double tap shows a text on its own screen
        android.widget.TextView text = ChatTest.find(host.front(), batch + " 第20条");
        long t = SystemClock.uptimeMillis();
        // Down, up, down, up at 0, 60, 160 and 220 ms: index i is a down when even, giving two
        // taps 160 ms apart.
        int[] times = {0, 60, 160, 220};
        for (int i = 0; i < 4; i++) {
            text.dispatchTouchEvent(MotionEvent.obtain(t, t + times[i], i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 5, 5, 0));
        }
        assertTrue(host.runUntilFront(FullScreenMessageActivity.class, 10));
        assertTrue(ChatTest.shows(host.front(), batch + " 第20条"));
        host.front().onBackPressed();
        assertTrue(host.runUntilFront(ChatActivity.class, 10));
        // Only messages 6 to 20 are loaded, so 第5条 must not show yet.
        assertFalse(ChatTest.shows(host.front(), batch + " 第5条"));
        // At most five drags, stopping as soon as all 20 messages are in the adapter.
        for (int i = 0; i < 5 && list.getAdapter().getCount() < 20; i++) {
            dragDown(host, list);
        }
        assertTrue(host.runUntil(() -> list.getAdapter().getCount() == 20, 10));
        list.setSelection(19);

        // a face goes into the input as its mark and onto the wire as its key
        host.front().findViewById(R.id.button_face_input_mode).performClick();
        host.pump();
        GridView faces = findGrid(host.front().findViewById(R.id.face_pager));
        // The first cell of the first face grid is the face checked as [微笑] below.
        faces.performItemClick(faces.getChildAt(0), 0, 0);
        EditText input = (EditText) host.front().findViewById(R.id.editText_chat_input);
        assertEquals("[微笑]", input.getText().toString());
        host.front().findViewById(R.id.button_send_face).performClick();
        assertTrue(host.runUntil(() -> ChatTest.received(wangwu, 1, 0, "/:01") != null, 10));

        // 名片: lisi's card, picked from the contacts, reaches wangwu and opens lisi's profile
        host.front().findViewById(R.id.button_more_input_type).performClick();
        ChatTest.tap(host, "名片");
        assertTrue(host.runUntilFront(UserPickerActivity.class, 10));
        ChatTest.tap(host, "我的好友");
        assertTrue(host.runUntilFront(UserPickerListActivity.class, 10));
        ChatTest.tap(host, "李四");
        host.front().findViewById(R.id.button_confirm_pick).performClick();
        assertTrue(host.runUntilFront(ChatActivity.class, 10));
        // Type 105 with an empty text matches any content, since every string contains the empty
        // string.
        assertTrue(host.runUntil(() -> ChatTest.received(wangwu, 1, 105, "") != null, 10));
        ChatTest.tapBubble(host, "李四");
        assertTrue(host.runUntilFront(ObjectInfoActivity.class, 10));
        assertTrue(host.runUntil(() -> ChatTest.shows(host.front(), "13800000002"), 10));
        host.front().onBackPressed();
        assertTrue(host.runUntilFront(ChatActivity.class, 10));

        // a place wangwu sends shows its name and address and opens on the map screen
        String place = "公司 " + batch;
        JSONObject map = new JSONObject();
        map.put("address", "北京市海淀区中关村大街1号");
        map.put("region", place);
        map.put("baidu_lat", 39.98);
        map.put("baidu_lng", 116.31);
        map.put("google_lat", 39.98);
        map.put("google_lng", 116.31);
        wangwu.call("/api/Message/SendMessage", "UUID", UUID.randomUUID(), "Receiver", 1, "Type", 103, "Content", map.toJSONString());
        assertTrue(host.runUntil(() -> ChatTest.shows(host.front(), place), 15));
        assertTrue(ChatTest.shows(host.front(), "中关村大街1号"));
        ChatTest.tapBubble(host, place);
        assertTrue(host.runUntilFront(BaiduMapActivity.class, 10));
        assertEquals(place, ((EditText) host.front().findViewById(R.id.edit_location_name)).getText().toString());
        host.close();
    }

    /**
     * Searches the view tree depth first and returns the first GridView met, or null when there is
     * none; the face pager holds its grids somewhere below it.
     */
    private static GridView findGrid(android.view.View view) {
        if (view instanceof GridView) {
            return (GridView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                GridView found = findGrid(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

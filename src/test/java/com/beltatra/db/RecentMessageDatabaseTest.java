/*
 * Checks the recent-chat list kept by AppPreferenceManager: its order, with pinned chats first and
 * then the newest date first, its save and restore, and its unread total. Each test sets a new
 * random user id and empties the list first.
 */
package com.beltatra.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beltatra.api.AppPreferenceManager;
import com.beltatra.api.LoginInformation;
import com.beltatra.message.Conversation;
import com.beltatra.message.Message2;
import com.beltatra.message.Message2.ChatType;
import com.beltatra.message.Message2.MessageType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecentMessageDatabaseTest {

    private final AppPreferenceManager recent = AppPreferenceManager.getInstance();

    @Before
    public void signIn() {
        LoginInformation.getInstance().setUserId(4000000 + (System.nanoTime() & 0xFFFFFF));
        recent.recentMessages.clear();
    }

    private Message2 message(ChatType chatType, long target, long id, long time) {
        Message2 m = new Message2();
        m.pending = true;
        m.callUserId = id;
        m.chatType = chatType;
        m.targetId = target;
        m.senderId = target;
        m.type = MessageType.TEXT;
        m.setContent("x");
        m.date = new Date(time);
        return m;
    }

    private List<String> order() {
        List<String> keys = new ArrayList<String>();
        for (Conversation c : recent.recentMessages) {
            // Keys read as category value and chat id, so 0:5 is user chat 5, 1:6 team chat 6 and
            // 2:7 app chat 7.
            keys.add(c.getCategory().value() + ":" + c.getCategoryID());
        }
        return keys;
    }

    @Test
    public void theRecentListKeepsPinnedChatsFirstThenNewestFirstAcrossARestart() {
        recent.updateMessage(message(ChatType.USER_MESSAGE, 5, 1, 1000));
        recent.updateMessage(message(ChatType.TEAM_MESSAGE, 6, 2, 3000));
        recent.updateMessage(message(ChatType.APP_MESSAGE, 7, 3, 2000));
        // Unpinned chats sort by newest date: 3000, then 2000, then 1000.
        assertEquals(Arrays.asList("1:6", "2:7", "0:5"), order());

        // Pinning user chat 5 moves it to the front; a newer message in app chat 7 then puts that
        // chat ahead of team chat 6.
        recent.saveSetting("user_5", true, false);
        assertEquals(Arrays.asList("0:5", "1:6", "2:7"), order());
        recent.updateMessage(message(ChatType.APP_MESSAGE, 7, 4, 4000));
        assertEquals(Arrays.asList("0:5", "2:7", "1:6"), order());
        recent.removeSession(ChatType.TEAM_MESSAGE, 6);

        // The list is saved, emptied and restored; the removed team chat stays gone and app chat 7
        // keeps its 4000 date.
        recent.saveRecentMessages();
        recent.recentMessages.clear();
        assertTrue(recent.restoreState(null, null));
        assertEquals(Arrays.asList("0:5", "2:7"), order());
        assertEquals(new Date(4000), recent.recentMessages.get(1).getDate());
    }

    @Test
    public void theUnreadBadgeCountsListedChatsAndSkipsMutedOnes() throws Exception {
        MessageDao dao = MessageDao.getInstance();
        dao.saveMessages(Arrays.asList(message(ChatType.USER_MESSAGE, 5, 11, 1000), message(ChatType.USER_MESSAGE, 5, 12, 1001),
                message(ChatType.TEAM_MESSAGE, 6, 13, 1002)), null);
        // Waits for the queued save and then delivers anything posted to the main looper.
        dao.executor.submit(new Runnable() {
            public void run() {
            }
        }).get();
        ShadowLooper.idleMainLooper();

        // a chat with unread messages joins the list when they are stored
        assertEquals(Arrays.asList("1:6"), order());
        // Only team chat 6 joined on its own, so user chat 5 is put on the list here and the badge
        // counts both chats: 2 unread in chat 5 and 1 in chat 6.
        recent.updateMessage(message(ChatType.USER_MESSAGE, 5, 12, 1001));
        assertEquals(3, recent.getUnreadCount(false));
        // Muting team chat 6 drops its unread from the total unless getUnreadCount is given true.
        recent.saveSetting("team_6", false, true);
        assertEquals(2, recent.getUnreadCount(false));
        assertEquals(3, recent.getUnreadCount(true));
    }
}

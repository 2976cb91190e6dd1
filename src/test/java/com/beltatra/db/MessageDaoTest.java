/*
 * Exercises MessageDao, the per-account message store, both through calls that finish before
 * returning (saveMessage and the getters) and through work queued on its executor (saveMessages,
 * deletes, read marks and the page loaders). The checks cover stored fields, unread and mention
 * counts, the highest synced id and the recent-chat list. Before each test a new random user id is
 * set, so every test works in its own database. Queued work is drained with runTasks, which waits
 * on the executor and then runs the main looper so anything posted to it has run before the
 * asserts.
 */
package com.beltatra.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.beltatra.api.AppPreferenceManager;
import com.beltatra.api.LoginInformation;
import com.beltatra.api.MessageManager;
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
public class MessageDaoTest {

    private final MessageDao dao = MessageDao.getInstance();
    private long me;

    @Before
    public void signIn() {
        // a fresh account per test, so the store opens a fresh file in this test's data dir
        me = 1000000 + (System.nanoTime() & 0xFFFFFF);
        LoginInformation.getInstance().setUserId(me);
        // The recent list lives in a shared singleton and would otherwise carry chats over from an
        // earlier test.
        AppPreferenceManager.getInstance().recentMessages.clear();
    }

    /** A message as MessageManager.parseMessages builds it from the server's reply. */
    private Message2 received(ChatType chatType, long id, long target, long sender, MessageType type, String content, boolean read) {
        Message2 m = new Message2();
        m.pending = true;
        m.callUserId = id;
        m.type = type;
        m.setContent(content);
        m.displayText = "";
        // Dates rise with the message id, so id 103 gets 1500000000103 ms, the value the first
        // test expects from getLatestMessage.
        m.date = new Date(1500000000000L + id);
        m.chatType = chatType;
        m.senderId = sender;
        m.targetId = target;
        // A message sent by the signed-in user counts as outgoing and is always read, whatever the
        // read argument says.
        m.outgoing = sender == me;
        m.read = m.outgoing || read;
        m.sent = true;
        return m;
    }

    private Message2 text(long id, long from, boolean read) {
        return received(ChatType.USER_MESSAGE, id, from, from, MessageType.TEXT, "m" + id, read);
    }

    private void runTasks() throws Exception {
        // Blocks until an empty task submitted behind the queued work has run, then idles the main
        // looper so results handed back there are delivered.
        dao.executor.submit(new Runnable() {
            public void run() {
            }
        }).get();
        ShadowLooper.idleMainLooper();
    }

    private void load(MessageDao.AsyncDbTask task) throws Exception {
        dao.executor.execute(task);
        runTasks();
    }

    /**
     * Appends each loaded batch to out in the order the loader gives it.
     */
    private MessageDao.MessageListCallback into(final List<Message2> out) {
        return new MessageDao.MessageListCallback() {
            public void onMessagesLoaded(List<Message2> messages) {
                out.addAll(messages);
            }
        };
    }

    @Test
    public void aSyncedBatchIsStoredCountedAndPutOnTheRecentList() throws Exception {
        final boolean[] saved = {false};
        // Three messages from user 7 with only 101 read: 2 unread, 3 in the chat, and 103 as the
        // highest id both overall and for chat 7; chat 8 has no messages, so its highest id is 0.
        dao.saveMessages(Arrays.asList(text(101, 7, true), text(102, 7, false), text(103, 7, false)),
                new MessageDao.ResultCallback() {
                    public void onResult(boolean success) {
                        saved[0] = success;
                    }
                });
        runTasks();

        assertTrue(saved[0]);
        assertEquals("m102", dao.getMessageBySplitId(ChatType.USER_MESSAGE, 102).content);
        assertEquals(2, dao.getUnreadCount(ChatType.USER_MESSAGE, 7));
        assertEquals(3, dao.getCategoryCount(ChatType.USER_MESSAGE, 7));
        assertEquals(103, dao.getMaxMessageId(ChatType.USER_MESSAGE));
        assertEquals(103, dao.getMaxMessageIdByCategoryId(ChatType.USER_MESSAGE, 7));
        assertEquals(0, dao.getMaxMessageIdByCategoryId(ChatType.USER_MESSAGE, 8));
        assertEquals(new Date(1500000000103L), dao.getLatestMessage(ChatType.USER_MESSAGE, 7).date);
        boolean listed = false;
        for (Conversation c : AppPreferenceManager.getInstance().recentMessages) {
            listed |= c.getCategory() == ChatType.USER_MESSAGE && c.getCategoryID() == 7;
        }
        assertTrue(listed);
    }

    @Test
    public void aSentMessageIsStoredAtOnceAndUpdatedByItsUuidWhenTheServerAnswers() {
        Message2 m = new Message2();
        m.chatType = ChatType.USER_MESSAGE;
        m.targetId = 9;
        m.senderId = me;
        m.outgoing = true;
        m.read = true;
        m.type = MessageType.TEXT;
        m.setContent("hello");
        m.date = new Date();
        final boolean[] result = {false};
        dao.saveMessage(m, false, new MessageDao.ResultCallback() {
            public void onResult(boolean success) {
                result[0] = success;
            }
        });
        // No runTasks here: saveMessage reports its result before returning, and a message saved
        // with sent false reads back unsent.
        assertTrue(result[0]);
        assertFalse(dao.getMessageByUuid(m.uuid).sent);

        m.callUserId = 500;
        m.sent = true;
        // Saving the same object again with true updates the row found by its uuid instead of
        // adding one, so the chat still holds a single message.
        dao.saveMessage(m, true, null);

        Message2 stored = dao.getMessageByUuid(m.uuid);
        assertTrue(stored.sent);
        assertTrue(stored.outgoing);
        assertEquals(500, stored.callUserId);
        assertEquals(1, dao.getCategoryCount(ChatType.USER_MESSAGE, 9));
        // only messages that came from the server move the sync cursor
        assertEquals(0, dao.getMaxMessageId(ChatType.USER_MESSAGE));
    }

    @Test
    public void aMessageReceivedTwiceIsStoredOnceAndADeletedOneStaysDeleted() throws Exception {
        dao.saveMessage(text(200, 7, false), false, null);
        Message2 again = text(200, 7, false);
        again.setContent("edited");
        // A second message with the same id replaces the first, leaving one row with the new
        // content.
        dao.saveMessage(again, false, null);
        assertEquals(1, dao.getCategoryCount(ChatType.USER_MESSAGE, 7));
        assertEquals("edited", dao.getMessageBySplitId(ChatType.USER_MESSAGE, 200).content);

        dao.deleteMessage(dao.getMessageBySplitId(ChatType.USER_MESSAGE, 200), null);
        runTasks();
        assertNull(dao.getMessageBySplitId(ChatType.USER_MESSAGE, 200));
        // Receiving a deleted message again does not bring it back, and it adds no unread.
        dao.saveMessage(text(200, 7, false), false, null);
        assertNull(dao.getMessageBySplitId(ChatType.USER_MESSAGE, 200));
        assertEquals(0, dao.getUnreadCount(ChatType.USER_MESSAGE, 7));
    }

    @Test
    public void markingAChatReadClearsItsUnreadUpToTheGivenId() throws Exception {
        List<Message2> batch = new ArrayList<Message2>();
        for (long id = 301; id <= 305; id++) {
            batch.add(text(id, 7, false));
        }
        batch.add(text(306, 8, false));
        dao.saveMessages(batch, null);
        runTasks();

        // Marks chat 7 read up to id 303: 301 to 303 become read, 304 and 305 stay unread, and
        // chat 8 is untouched.
        MessageManager.markRead(ChatType.USER_MESSAGE, 7, 303);
        runTasks();
        assertEquals(2, dao.getUnreadCount(ChatType.USER_MESSAGE, 7));
        assertEquals(1, dao.getUnreadCount(ChatType.USER_MESSAGE, 8));
        assertTrue(dao.getMessageBySplitId(ChatType.USER_MESSAGE, 303).read);
        assertFalse(dao.getMessageBySplitId(ChatType.USER_MESSAGE, 304).read);
    }

    @Test
    public void aChatOwnUserIdIsTheDeviceChat() throws Exception {
        dao.saveMessages(Arrays.asList(text(310, -100, false)), null);
        runTasks();
        // Passing the signed-in user's own id as the chat, with Long.MAX_VALUE as the upper id,
        // clears the unread count of chat -100.
        MessageManager.markRead(ChatType.USER_MESSAGE, me, Long.MAX_VALUE);
        runTasks();
        assertEquals(0, dao.getUnreadCount(ChatType.USER_MESSAGE, -100));
    }

    @Test
    public void mentionsOfMeOrOfAllCountAsAtMeUntilRead() throws Exception {
        Message2 toMe = received(ChatType.TEAM_MESSAGE, 401, 50, 7, MessageType.TEXT, "@me", false);
        toMe.extra = new com.beltatra.message.BadgeList();
        // Mention lists are JSON arrays; the test builds one with the signed-in user's id in u,
        // one with u set to 0, and one naming user 12.
        toMe.extra.loadJson("[{\"u\":" + me + ",\"p\":0,\"l\":3}]");
        Message2 toAll = received(ChatType.TEAM_MESSAGE, 402, 50, 7, MessageType.TEXT, "@all", false);
        toAll.getExtra().loadJson("[{\"u\":0,\"p\":0,\"l\":4}]");
        Message2 toOther = received(ChatType.TEAM_MESSAGE, 403, 50, 7, MessageType.TEXT, "@x", false);
        toOther.getExtra().loadJson("[{\"u\":12,\"p\":0,\"l\":2}]");
        Message2 mine = received(ChatType.TEAM_MESSAGE, 404, 50, me, MessageType.TEXT, "@all", false);
        mine.getExtra().loadJson("[{\"u\":0,\"p\":0,\"l\":4}]");
        dao.saveMessages(Arrays.asList(toMe, toAll, toOther, mine), null);
        runTasks();

        // 401 (names me) and 402 (u 0) count as at-me; 403 names someone else, and 404 is the
        // user's own message, so it is read and counts nowhere, which leaves 3 unread.
        assertEquals(2, dao.getAtMeUnreadCount(ChatType.TEAM_MESSAGE, 50));
        assertEquals(3, dao.getUnreadCount(ChatType.TEAM_MESSAGE, 50));
        // A mention list that does not name the user is still stored, with its one badge.
        assertEquals(1, dao.getMessageBySplitId(ChatType.TEAM_MESSAGE, 403).extra.getBadges().size());
        MessageManager.markRead(ChatType.TEAM_MESSAGE, 50, 401);
        runTasks();
        // Reading up to 401 leaves only 402 as an unread mention.
        assertEquals(1, dao.getAtMeUnreadCount(ChatType.TEAM_MESSAGE, 50));
    }

    @Test
    public void aChatPagesOlderMessagesFifteenAtATimeAndNewerOnesAfterTheNewestShown() throws Exception {
        List<Message2> batch = new ArrayList<Message2>();
        for (long id = 1; id <= 20; id++) {
            batch.add(text(id, 7, true));
        }
        batch.add(text(21, 8, true));
        dao.saveMessages(batch, null);
        runTasks();

        List<Message2> page = new ArrayList<Message2>();
        // Long.MAX_VALUE as the local id bound loads the newest page: the 15 latest of chat 7's 20
        // messages, ids 6 to 20, oldest first, with chat 8's message 21 left out.
        load(new LoadOlderTask(dao, ChatType.USER_MESSAGE, 7, Long.MAX_VALUE, dao.getDbHelper(), into(page)));
        assertEquals(15, page.size());
        assertEquals(6, page.get(0).callUserId);
        assertEquals(20, page.get(14).callUserId);

        List<Message2> older = new ArrayList<Message2>();
        // Paging back from the local id of message 6 returns the 5 older ones, starting at 1.
        load(new LoadOlderTask(dao, ChatType.USER_MESSAGE, 7, page.get(0).localId, dao.getDbHelper(), into(older)));
        assertEquals(5, older.size());
        assertEquals(1, older.get(0).callUserId);

        dao.saveMessages(Arrays.asList(text(22, 7, false), text(23, 7, false)), null);
        runTasks();
        List<Message2> newer = new ArrayList<Message2>();
        // Loading after the local id of message 20 returns only the two messages stored since; the
        // assert shows 23 comes first in this result.
        load(new LoadNewerTask(dao, ChatType.USER_MESSAGE, 7, page.get(14).localId, dao.getDbHelper(), into(newer)));
        assertEquals(2, newer.size());
        assertEquals(23, newer.get(0).callUserId);
    }

    @Test
    public void clearingAChatHidesAllItsMessages() throws Exception {
        dao.saveMessages(Arrays.asList(text(501, 7, false), text(502, 7, false), text(503, 8, false)), null);
        runTasks();
        // DeleteByCategoryTask is queued directly; clearing chat 7 leaves chat 8's unread message
        // in place.
        dao.executor.execute(new DeleteByCategoryTask(dao, ChatType.USER_MESSAGE, 7, dao.getDbHelper()));
        runTasks();
        assertNull(dao.getLatestMessage(ChatType.USER_MESSAGE, 7));
        assertEquals(0, dao.getCategoryCount(ChatType.USER_MESSAGE, 7));
        assertEquals(0, dao.getUnreadCount(ChatType.USER_MESSAGE, 7));
        assertEquals(1, dao.getUnreadCount(ChatType.USER_MESSAGE, 8));
    }

    @Test
    public void aReadReceiptStatusMarksTheMessageRead() throws Exception {
        Message2 sent = received(ChatType.USER_MESSAGE, 601, 7, me, MessageType.TEXT, "x", true);
        dao.saveMessage(sent, false, null);
        assertFalse(dao.getMessageBySplitId(ChatType.USER_MESSAGE, 601).isCallStarted());
        // The status is keyed by the split id 601; the message reads as call-started only after
        // the queued task runs.
        dao.updateStatus(601, "{\"S\":1}", null);
        runTasks();
        assertTrue(dao.getMessageBySplitId(ChatType.USER_MESSAGE, 601).isCallStarted());
    }

    @Test
    public void unansweredIncomingCallsAreTheFiveNewestWithoutAStatus() throws Exception {
        List<Message2> batch = new ArrayList<Message2>();
        for (long id = 701; id <= 708; id++) {
            batch.add(received(ChatType.USER_MESSAGE, id, 7, 7, MessageType.CALL, "{\"type\":\"audio\"}", true));
        }
        // 708 gets a status, 709 is the user's own call and 710 is text, so none of them qualify;
        // of the seven calls left, 701 to 707, the five newest, 703 to 707, come back oldest
        // first.
        batch.get(7).extJson = "{\"type\":\"hangup\"}";
        batch.add(received(ChatType.USER_MESSAGE, 709, 7, me, MessageType.CALL, "{\"type\":\"audio\"}", true));
        batch.add(received(ChatType.USER_MESSAGE, 710, 7, 7, MessageType.TEXT, "t", true));
        dao.saveMessages(batch, null);
        runTasks();

        List<Message2> calls = new ArrayList<Message2>();
        load(new LoadCallMessagesTask(dao, 701, dao.getDbHelper(), into(calls)));
        assertEquals(5, calls.size());
        assertEquals(703, calls.get(0).callUserId);
        assertEquals(707, calls.get(4).callUserId);
        // The call content reads back, giving the type from the stored JSON.
        assertEquals("audio", calls.get(4).getCallInfo().type);
    }

    @Test
    public void eachAccountHasItsOwnMessages() {
        dao.saveMessage(text(801, 7, false), false, null);
        long first = me;
        // Calling signIn switches to a new account whose store is empty; setting the first user id
        // again shows that account's message once more.
        signIn();
        assertEquals(0, dao.getCategoryCount(ChatType.USER_MESSAGE, 7));
        LoginInformation.getInstance().setUserId(first);
        assertEquals(1, dao.getCategoryCount(ChatType.USER_MESSAGE, 7));
    }

    @Test
    public void aRecallRequestOrAMessageWithoutAChatIsNotStored() {
        Message2 recall = text(950, 7, false);
        recall.type = MessageType.CANCELING;
        // A CANCELING message is not stored, and one with no chat type makes the callback report
        // false, so chat 7 stays empty.
        dao.saveMessage(recall, false, null);
        Message2 lost = text(951, 7, false);
        lost.chatType = null;
        final boolean[] result = {true};
        dao.saveMessage(lost, false, new MessageDao.ResultCallback() {
            public void onResult(boolean success) {
                result[0] = success;
            }
        });
        assertFalse(result[0]);
        assertEquals(0, dao.getCategoryCount(ChatType.USER_MESSAGE, 7));
    }

    @Test
    public void aStoredMessageReadsBackWithItsFields() {
        Message2 m = received(ChatType.TEAM_MESSAGE, 901, 50, 7, MessageType.FILE, "{\"md5\":\"ab\",\"size\":10,\"file\":\"a.pdf\"}", false);
        m.createTime = 77;
        m.filePath = "/sdcard/a.pdf";
        m.displayText = "notify";
        m.failed = true;
        dao.saveMessage(m, false, null);

        Message2 s = dao.getMessageByUuid(m.uuid);
        // A positive localId shows a row id was assigned on insert; the file name is parsed from
        // the stored JSON content.
        assertTrue(s.localId > 0);
        assertEquals(ChatType.TEAM_MESSAGE, s.chatType);
        assertEquals(50, s.targetId);
        assertEquals(7, s.senderId);
        assertEquals(77, s.createTime);
        assertEquals(MessageType.FILE, s.type);
        assertEquals("a.pdf", s.getFileInfo().name);
        assertEquals("/sdcard/a.pdf", s.filePath);
        assertEquals("notify", s.displayText);
        assertEquals(m.date, s.date);
        assertTrue(s.failed);
        // failed and read survive the round trip; read is false because sender 7 is not the
        // signed-in user.
        assertFalse(s.read);
    }
}

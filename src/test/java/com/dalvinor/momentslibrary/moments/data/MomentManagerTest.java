package com.dalvinor.momentslibrary.moments.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.service.Signed;
import com.beltatra.standin.StandInServer;
import com.beltatra.standin.StandInState;
import com.dalvinor.momentslibrary.moments.OtherDevice;
import com.dalvinor.momentslibrary.moments.model.CommentBundle;
import com.dalvinor.momentslibrary.moments.model.GeoLocation;
import com.dalvinor.momentslibrary.moments.model.ImageAttachment;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.Notice;
import com.dalvinor.momentslibrary.moments.model.Visibility;
import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The moments store and its sync with the moments server, for zhangsan signed in through the app.
 */
@RunWith(RobolectricTestRunner.class)
public class MomentManagerTest {
    private Signed s;
    private final StandInState state = StandInServer.start().state;
    private MomentManager manager;

    @Before
    public void signIn() {
        // Clearing the singletons must come before signing in, or getInstance would hand back the
        // previous test's manager and stores.
        OtherDevice.newProcess();
        s = Signed.in("zhangsan");
        manager = MomentManager.getInstance();
    }

    @After
    public void close() {
        s.close();
    }

    /**
     * The server's copy of a moment, matched by unique_id, or null when the server has none.
     */
    private JSONObject news(String uniqueId) {
        synchronized (state) {
            return state.news.stream().filter(n -> uniqueId.equals(n.getString("unique_id"))).findFirst().orElse(null);
        }
    }

    private Moment stored(String uniqueId) {
        // The local store's copy across all tags (null filter), under user "1", the id zhangsan's
        // posts carry on the moments server.
        return manager.getMomentList(null).getMomentByUuid("1", uniqueId);
    }

    @Test
    public void aMomentWithAnImagePlaceVisibilityAndTagIsPublishedWithItsFile() throws Exception {
        // The nanoTime prefix keeps the file name unique across runs; the image size is also part
        // of the name as 256w192h.
        ImageAttachment image = new ImageAttachment("m" + System.nanoTime() + "@256w192h.jpg", 256, 192);
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        // The cache file must exist with its bytes before publishing, because the upload takes the
        // file from there.
        image.getCacheFile().getParentFile().mkdirs();
        Files.write(image.getCacheFile().toPath(), bytes);
        Moment moment = new Moment();
        moment.content = "团建照片";
        moment.getAttachments().add(image);
        moment.attachmentType = com.dalvinor.momentslibrary.moments.model.Attachment.AttachmentType.IMAGE;
        moment.location = new GeoLocation();
        moment.location.name = "奥林匹克公园";
        moment.location.city = "北京";
        moment.location.lat = 40.0;
        moment.location.lng = 116.39;
        moment.visibility = Visibility.STRUCTURE;
        moment.getTagIds().add(2L);
        // done[0] records that the callback ran at all and done[1] its result, so a false result
        // is told apart from no answer.
        boolean[] done = new boolean[2];
        manager.publishMoment(moment, ok -> {
            done[0] = true;
            done[1] = ok;
        });
        // stored at once, waiting for the server
        assertTrue(s.until(() -> stored(moment.uniqueId) != null));
        assertTrue(s.until(() -> done[0]));
        assertTrue(done[1]);
        JSONObject sent = news(moment.uniqueId);
        assertEquals("团建照片", sent.getString("content"));
        // An image moment goes out as attachment_type 1, and STRUCTURE visibility as visible 1.
        assertEquals(1, sent.getIntValue("attachment_type"));
        assertEquals(image.filePath, sent.getJSONArray("attachment").getJSONObject(0).getString("file"));
        assertEquals(1, sent.getIntValue("visible"));
        assertEquals("[2]", sent.getJSONArray("tag_list").toJSONString());
        synchronized (state) {
            // The server keeps uploads under "moments/" plus the attachment's file path; the bytes
            // must equal those written above.
            assertArrayEquals(bytes, state.files.get("moments/" + image.filePath));
        }
        // Once the server has answered, the stored moment carries the server's news_id.
        assertTrue(s.until(() -> stored(moment.uniqueId).newsId == sent.getLongValue("news_id")));

        // lisi's client reads it back as it was written
        JSONArray lisiSees = new OtherDevice("lisi").call("/news/list", "tag_id", 2, "count", 10).getJSONArray("news");
        // Parsing lisi's JSON back into a Moment checks the round trip of place, visibility,
        // attachment and author.
        Moment read = new Moment(lisiSees.getJSONObject(0));
        assertEquals(moment.uniqueId, read.uniqueId);
        assertEquals("奥林匹克公园", read.location.name);
        assertEquals(Visibility.STRUCTURE, read.visibility);
        assertEquals(image.filePath, ((ImageAttachment) read.getAttachments().get(0)).filePath);
        assertEquals("张三", read.user.getName());
    }

    @Test
    public void aTagsListHoldsOnlyItsMomentsAndAFailedPublishStaysMarked() throws Exception {
        OtherDevice lisi = new OtherDevice("lisi");
        String work = "w" + System.nanoTime();
        // lisi posts one moment tagged 1 and then a later one tagged 2.
        lisi.call("/news/put", "unique_id", work, "content", "周报", "attachment_type", 0, "tag_list", "[1]");
        lisi.call("/news/put", "unique_id", "l" + work, "content", "晚饭", "attachment_type", 0, "tag_list", "[2]");
        List<Moment> workList = new ArrayList<>();
        // Loading with tag "1" returns only moments carrying tag 1, newest first, so work leads
        // the list.
        manager.loadMoments("1", (list, ok) -> workList.addAll(list));
        assertTrue(s.until(() -> !workList.isEmpty()));
        for (Moment m : workList) {
            assertTrue(m.getTagIds().contains(1L));
        }
        assertEquals(work, workList.get(0).uniqueId);
        List<Moment> all = new ArrayList<>();
        // With no tag every moment is listed, and the later "l" moment comes first.
        manager.loadMoments(null, (list, ok) -> all.addAll(list));
        assertTrue(s.until(() -> !all.isEmpty()));
        assertEquals("l" + work, all.get(0).uniqueId);

        // the server cannot be reached: the moment stays in the store marked as failed
        ApiHelper api = ApiHelper.getInstance();
        String base = api.baseUrl;
        // The client is pointed at an address where the request fails, as result[0] then shows.
        api.baseUrl = "http://127.0.0.1:9";
        Moment moment = new Moment();
        moment.content = "发不出去";
        // result[0] starts true so that assertFalse passes only if the callback set it to false;
        // result[1] marks that the callback ran.
        boolean[] result = {true, false};
        manager.publishMoment(moment, ok -> {
            result[0] = ok;
            result[1] = true;
        });
        assertTrue(s.until(() -> result[1]));
        // The base URL is put back before the assertions, so a failed assertion cannot leave the
        // shared ApiHelper pointed at the dead address.
        api.baseUrl = base;
        assertFalse(result[0]);
        // The failed moment stays in the store with its deleted flag set and never reaches the
        // server.
        assertTrue(s.until(() -> stored(moment.uniqueId) != null && stored(moment.uniqueId).deleted));
        assertEquals(null, news(moment.uniqueId));
    }

    @Test
    public void aMomentLeftUnsentIsSentByTheAlarmAndADeletedOneIsRemoved() throws Exception {
        Moment waiting = new Moment();
        waiting.content = "等待发送";
        waiting.createTime = new java.util.Date();
        waiting.user = manager.getMe();
        // Run directly with a null callback, the task puts the moment in the store; the test then
        // relies on the alarm broadcast for the send.
        new PublishMomentTask(manager.getMomentList(null), waiting, null).execute();
        assertTrue(s.until(() -> stored(waiting.uniqueId) != null));
        // After the alarm broadcast the moment reaches the server, and a newsId above zero shows
        // that the server's id came back.
        s.host.app.sendBroadcast(new Intent(MomentsSdk.alarmAction));
        assertTrue(s.until(() -> news(waiting.uniqueId) != null));
        assertTrue(s.until(() -> stored(waiting.uniqueId).newsId > 0));

        // Deleting takes the moment off the server and out of the local store; both are polled.
        manager.deleteMoment(stored(waiting.uniqueId));
        assertTrue(s.until(() -> news(waiting.uniqueId) == null));
        assertTrue(s.until(() -> stored(waiting.uniqueId) == null));
    }

    @Test
    public void commentsAndPraisesGoToTheServerAndNoticesComeBack() throws Exception {
        OtherDevice lisi = new OtherDevice("lisi");
        String uid = "c" + System.nanoTime();
        lisi.call("/news/put", "unique_id", uid, "content", "新年快乐", "attachment_type", 0);
        List<Moment> all = new ArrayList<>();
        manager.loadMoments(null, (list, ok) -> all.addAll(list));
        assertTrue(s.until(() -> !all.isEmpty()));
        Moment moment = all.get(0);
        assertEquals(uid, moment.uniqueId);
        long newsId = moment.newsId;

        manager.praiseMoment(moment, true);
        com.dalvinor.momentslibrary.moments.model.Comment comment = manager.addComment(moment, "同乐", null);
        assertTrue(s.until(() -> {
            // Polled through lisi's account; an exception while a request is under way counts as
            // not yet.
            try {
                JSONObject praise = lisi.call("/news/get_praise", "news_id", newsId);
                return praise.getJSONArray("users").toJSONString().contains("张三")
                        && lisi.call("/comment/list", "target_id", newsId).getJSONArray("comments").toJSONString().contains("同乐");
            } catch (Exception e) {
                return false;
            }
        }));
        // stored here as sent, with nothing left waiting (the upload clears the replies on its own
        // thread, so each is read once)
        assertTrue(s.until(() -> {
            // A null bundle means the comments are not stored yet; null or empty replies mean
            // nothing is left waiting to upload.
            CommentBundle bundle = stored(uid).commentBundle;
            List<com.dalvinor.momentslibrary.moments.model.Comment> replies = bundle == null ? null : bundle.replies;
            return bundle != null && (replies == null || replies.isEmpty());
        }));
        // lisi replies; his reply and the praise taken back reach the server
        long commentId = lisi.call("/comment/list", "target_id", newsId).getJSONArray("comments").getJSONObject(0).getLongValue("comment_id");
        lisi.call("/comment/put", "target_id", newsId, "unique_id", "r" + uid, "content", "谢谢", "parent_comment_id", commentId);
        boolean[] fetched = {false};
        manager.fetchComments(moment, ok -> fetched[0] = ok);
        assertTrue(s.until(() -> fetched[0]));
        // After the fetch, the stored bundle holds zhangsan's comment and lisi's reply in that
        // order, and the reply's parentUser is zhangsan.
        assertTrue(s.until(() -> stored(uid).commentBundle.comments.size() == 2));
        com.dalvinor.momentslibrary.moments.model.Comment reply = stored(uid).commentBundle.comments.get(1);
        assertEquals("谢谢", reply.content);
        assertEquals("张三", reply.parentUser.getName());

        // Taking back both the comment and the praise must reach the server; this is checked by
        // lisi's lists no longer holding them.
        manager.removeComment(moment, comment);
        manager.praiseMoment(moment, false);
        assertTrue(s.until(() -> {
            try {
                return !lisi.call("/comment/list", "target_id", newsId).getJSONArray("comments").toJSONString().contains("同乐")
                        && lisi.call("/news/get_praise", "news_id", newsId).getJSONArray("users").isEmpty();
            } catch (Exception e) {
                return false;
            }
        }));

        // the reply is a notice for zhangsan
        MomentsSdk.fetchMessages();
        // fetchMessages works in the background, so the notice table is polled until its latest
        // row is lisi's reply; the SDK then reports a pending sync.
        MessageDbHelper notices = MessageDbManager.getInstance().getDbHelper();
        assertTrue(s.until(() -> notices.getLatestMessage() != null && "谢谢".equals(notices.getLatestMessage().content)));
        assertEquals("李四", notices.getLatestMessage().sender.getName());
        assertTrue(MomentsSdk.getInstance().hasPendingSync());
    }

    @Test
    public void anExpiredMomentsTokenIsRenewedAndTheRequestGoesThrough() throws Exception {
        // Any moment from lisi's newest list will do; it only gives fetchPraise a news id.
        Moment moment = new Moment(new OtherDevice("lisi").call("/news/list", "count", 1).getJSONArray("news").getJSONObject(0));
        boolean[] before = {false};
        manager.fetchPraise(moment, ok -> before[0] = ok);
        assertTrue(s.until(() -> before[0]));
        synchronized (state) {
            // Clearing the server's sessions voids every token issued so far, including the one
            // the client holds.
            state.sessions.clear();
        }
        boolean[] answer = {false, false};
        manager.fetchPraise(moment, ok -> {
            answer[0] = true;
            answer[1] = ok;
        });
        assertTrue(s.until(() -> answer[0]));
        // The second fetch still succeeds, so the client took a fresh token and repeated the
        // request.
        assertTrue(answer[1]);
    }

    @Test
    public void aPraiseTakenBackDropsOnlyThatPraisesNotice() throws Exception {
        Moment mine = new Moment();
        mine.content = "求点赞";
        boolean[] published = {false};
        manager.publishMoment(mine, ok -> published[0] = ok);
        assertTrue(s.until(() -> published[0]));
        OtherDevice lisi = new OtherDevice("lisi");
        OtherDevice wangwu = new OtherDevice("wangwu");
        // wangwu praises, then lisi praises and takes it back. Had lisi's notice stayed it would
        // be the latest, so the latest being wangwu's praise shows that only lisi's notice was
        // dropped.
        wangwu.call("/news/praise", "news_id", mine.newsId, "praise", 1);
        lisi.call("/news/praise", "news_id", mine.newsId, "praise", 1);
        lisi.call("/news/praise", "news_id", mine.newsId, "praise", 0);
        MomentsSdk.fetchMessages();
        MessageDbHelper notices = MessageDbManager.getInstance().getDbHelper();
        assertTrue(s.until(() -> notices.getLatestMessage() != null));
        assertEquals("王五", notices.getLatestMessage().sender.getName());
        assertEquals(Notice.NoticeType.PRAISE, notices.getLatestMessage().type);
    }

    /** The stored comment row of the moment: its syncState, then the replies waiting to be sent. */
    private static String commentRow(String uniqueId) {
        try (Cursor c = CommentManager.getInstance().getDbHelper().getReadableDatabase()
                .rawQuery("SELECT syncState, myComments FROM comments WHERE momentUUID = ?", new String[]{uniqueId})) {
            // No row gives an empty string; a row with nothing waiting reads, for example, "1 "
            // because myComments is then empty.
            return c.moveToNext() ? c.getInt(0) + " " + c.getString(1) : "";
        }
    }

    /** No moments request is on its way, and the store has written what the answers brought. */
    private static boolean settled() {
        try {
            // activeRequests is private to ApiHelper, so it is read by reflection.
            java.lang.reflect.Field active = ApiHelper.class.getDeclaredField("activeRequests");
            active.setAccessible(true);
            FutureTask<Boolean> written = new FutureTask<>(() -> true);
            // The serial executor runs tasks one after another, so once this marker has run, every
            // store write queued before it has run too.
            AsyncTask.SERIAL_EXECUTOR.execute(written);
            // A 5-second timeout or any reflection failure becomes an IllegalStateException, which
            // fails the test instead of returning false.
            return ((List<?>) active.get(ApiHelper.getInstance())).isEmpty() && written.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aCommentRefusedWhileAnotherOfItsBatchGoesThroughStaysWaitingToBeSent() throws Exception {
        OtherDevice lisi = new OtherDevice("lisi");
        String uid = "g" + System.nanoTime();
        lisi.call("/news/put", "unique_id", uid, "content", "周末加班", "attachment_type", 0);
        List<Moment> all = new ArrayList<>();
        manager.loadMoments(null, (list, ok) -> all.addAll(list));
        // Waiting for settled as well keeps the loading requests from overlapping the comment
        // uploads below.
        assertTrue(s.until(() -> !all.isEmpty() && settled()));
        Moment moment = all.get(0);
        com.dalvinor.momentslibrary.moments.model.Comment first = manager.addComment(moment, "辛苦了", null);
        // "1 " is syncState 1 with no comment left waiting, the state once the comment has been
        // accepted.
        assertTrue(s.until(() -> settled() && commentRow(uid).equals("1 ")));
        // lisi takes the moment down: the next comment is refused, taking back the first goes through
        lisi.call("/news/remove", "news_id", moment.newsId);
        // second is sent after the moment is gone and is refused; removing first goes out in the
        // same batch and is accepted.
        com.dalvinor.momentslibrary.moments.model.Comment second = manager.addComment(moment, "加油", null);
        manager.removeComment(moment, first);
        assertTrue(s.until(() -> settled()));
        String row = commentRow(uid);
        // The row ends with syncState 0, keeps the refused second comment waiting and no longer
        // holds first; the row text is the failure message.
        assertTrue(row, row.startsWith("0 ") && row.contains(second.uuid) && !row.contains(first.uuid));
    }
}

package com.dalvinor.momentslibrary.moments.view_presenter.moments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.BaiduMapActivity;
import com.beltatra.host.AppHost;
import com.beltatra.service.Signed;
import com.beltatra.standin.StandInServer;
import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.OtherDevice;
import com.dalvinor.momentslibrary.moments.data.ApiHelper;
import com.dalvinor.momentslibrary.moments.data.MessageDbManager;
import com.dalvinor.momentslibrary.moments.data.MomentManager;
import com.dalvinor.momentslibrary.moments.data.PraiseDbHelper;
import com.dalvinor.momentslibrary.moments.data.PraiseManager;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.PraiseInfo;
import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;
import com.dalvinor.momentslibrary.moments.view_presenter.momentAdd.MomentAddActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The moments feed as the app opens it for zhangsan, with lisi on another device.
 */
@RunWith(RobolectricTestRunner.class)
public class MomentsActivityTest {
    private Signed s;
    private MomentsActivity feed;
    private OtherDevice lisi;
    /**
     * The content and unique id of lisi's moment; nanoTime keeps it distinct from other tests'
     * posts on the shared server.
     */
    private String lisis;

    @Before
    public void open() throws Exception {
        lisi = new OtherDevice("lisi");
        lisis = "周末去爬山了 " + System.nanoTime();
        // lisi posts before the reset and sign-in, so the feed finds the moment on its first load.
        lisi.call("/news/put", "unique_id", lisis, "content", lisis, "attachment_type", 0);
        OtherDevice.newProcess();
        s = Signed.in("zhangsan");
        // Started from the application context, the activity needs FLAG_ACTIVITY_NEW_TASK;
        // momentsName is the title the first test looks for.
        s.host.app.startActivity(new Intent(s.host.app, MomentsActivity.class).putExtra("momentsName", "同事圈").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(s.host.runUntilFront(MomentsActivity.class, 10));
        feed = (MomentsActivity) s.host.front();
    }

    @After
    public void close() {
        // Releasing first lets any request a test held through server.hold finish before the
        // session closes.
        StandInServer.start().release();
        s.close();
    }

    /** The contents of the moments the feed lists, in order. */
    private List<String> contents() {
        ListView list = (ListView) feed.findViewById(R.id.list_view_moments);
        List<String> contents = new ArrayList<>();
        // Header rows come first in the adapter, so items are read from getHeaderViewsCount on;
        // each item is a Moment.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            contents.add(((Moment) list.getAdapter().getItem(i)).content);
        }
        return contents;
    }

    private boolean shows(String content) {
        return s.until(() -> contents().contains(content));
    }

    /** The feed's row for the moment with this content, as the list builds it. */
    private View row(String content) {
        ListView list = (ListView) feed.findViewById(R.id.list_view_moments);
        // Callers wait on shows(content) first; the index skips the header rows the same way
        // contents does.
        int i = list.getHeaderViewsCount() + contents().indexOf(content);
        // A null convertView makes the adapter build a new row from its current data.
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The soft keyboard takes the bottom of the window, or leaves it (height the whole root). */
    private static void keyboard(View root, int height) {
        // Only the bottom edge moves: a height 300dp short of the full root stands for an open
        // keyboard, and the full height for a closed one.
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getTop() + height);
        // Layout listeners run only on this dispatch, so it must follow the resize.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
    }

    private static void publish(String content) {
        Moment moment = new Moment();
        moment.content = content;
        // No callback is passed; callers poll hasNews for the outcome.
        MomentManager.getInstance().publishMoment(moment, null);
    }

    private static boolean hasNews(String content) {
        // start() returns the running server; its news list is read under the state's lock.
        StandInServer server = StandInServer.start();
        synchronized (server.state) {
            return server.state.news.stream().anyMatch(n -> content.equals(n.getString("content")));
        }
    }

    @Test
    public void aMomentWrittenInTheComposerReachesLisisFeed() throws Exception {
        assertTrue(AppHost.texts(feed).contains("同事圈"));
        assertTrue(shows(lisis));
        assertEquals("李四", text(row(lisis), R.id.text_view_moment_user));

        feed.findViewById(R.id.button_publish_moment).performClick();
        assertTrue(s.host.runUntilFront(MomentAddActivity.class, 10));
        MomentAddActivity add = (MomentAddActivity) s.host.front();
        // a face from the emoji panel goes into the text
        View root = add.findViewById(R.id.layout_root);
        int height = root.getHeight();
        // The window is shrunk by 300dp before the face button is pressed and restored afterwards,
        // as a keyboard would do; pending work is pumped before the faces grid is read.
        keyboard(root, height - (int) (300 * root.getResources().getDisplayMetrics().density));
        add.findViewById(R.id.button_face).performClick();
        keyboard(root, height);
        s.host.pump();
        GridView faces = (GridView) add.findViewById(R.id.grid_view_faces);
        assertTrue(faces.getAdapter().getCount() > 0);
        // Tapping the first face writes its code into the text, bracketed as the assertion checks.
        faces.performItemClick(faces.getAdapter().getView(0, null, faces), 0, 0);
        EditText text = (EditText) add.findViewById(R.id.editText);
        String face = text.getText().toString();
        assertTrue(face, face.startsWith("[") && face.endsWith("]"));
        String content = "新品发布会顺利结束 " + System.nanoTime();
        text.setText(content);
        // Publishing goes through the options menu item; clickMenuItem returns whether the
        // activity handled it.
        assertTrue(shadowOf(add).clickMenuItem(R.id.menu_publish_moment));
        assertTrue(s.host.runUntilFront(MomentsActivity.class, 10));
        assertTrue(shows(content));
        // The new moment heads the list at index 0, checked before the server copy is awaited.
        assertEquals(0, contents().indexOf(content));
        assertTrue(s.until(() -> hasNews(content)));
        // the listed row follows the publish result: its time, not 发送中…
        assertTrue(s.until(() -> text(row(content), R.id.text_view_moment_time).matches("\\d\\d:\\d\\d|昨天")));

        // lisi asks for all tags from cursor 0, so the newest moment on the server, this one,
        // comes first with zhangsan's open_id "1".
        JSONArray lisiSees = lisi.call("/news/list", "tag_id", 0, "since_cursor_id", 0, "count", 10).getJSONArray("news");
        JSONObject mine = lisiSees.getJSONObject(0);
        assertEquals(content, mine.getString("content"));
        assertEquals("1", mine.getJSONObject("user").getString("open_id"));
    }

    @Test
    public void praiseAndCommentOnLisisMomentReachHisNotices() throws Exception {
        assertTrue(shows(lisis));
        View row = row(lisis);
        // The comment button opens the comment bar that the input and send button below belong to.
        row.findViewById(R.id.button_moment_praise).performClick();
        row.findViewById(R.id.button_moment_comment).performClick();
        s.host.pump();
        EditText input = (EditText) feed.findViewById(R.id.layout_moments_comment).findViewById(R.id.editText);
        input.setText("看着不错");
        feed.findViewById(R.id.layout_moments_comment).findViewById(R.id.buttonSend).performClick();
        // The row is built again so it reflects the praise and comment just sent.
        row = row(lisis);
        assertEquals("♥ 张三", text(row, R.id.text_view_moment_praises));
        assertEquals("张三：看着不错", ((TextView) ((ViewGroup) row.findViewById(R.id.layout_moment_comments)).getChildAt(0)).getText().toString());

        assertTrue(s.until(() -> {
            try {
                String notices = lisi.call("/news/get_messages", "max_cursor_id", 0).getJSONArray("messages").toJSONString();
                // lisi's notice list must hold the comment text and a notice whose type is 0.
                return notices.contains("看着不错") && notices.contains("\"type\":0");
            } catch (Exception e) {
                return false;
            }
        }));
    }

    @Test
    public void theCommentBarOpenWhenTheScreenTurnsLeavesTheFeedShowing() throws Exception {
        // A separate ActivityController owns this instance, so the test can recreate and destroy
        // it itself.
        ActivityController<MomentsActivity> turning = Robolectric.buildActivity(MomentsActivity.class, feed.getIntent()).setup();
        feed = turning.get();
        assertTrue(shows(lisis));
        row(lisis).findViewById(R.id.button_moment_comment).performClick();
        s.host.pump();
        // recreate() tears the screen down and builds it again while the comment bar is open; the
        // feed must still list lisi's moment.
        feed = turning.recreate().get();
        assertTrue(shows(lisis));
        // Ends the controlled instance so that it does not outlive the test.
        turning.pause().stop().destroy();
    }

    /** The local praise store's row of the moment: praiseByMe, the praising users' open ids, syncState. */
    private static String stored(String uniqueId) {
        try (Cursor c = PraiseManager.getInstance().getPraiseDb().getReadableDatabase()
                .rawQuery("SELECT * FROM praises WHERE momentUUID = ?", new String[]{uniqueId})) {
            // A moment with no praise row gives null.
            if (!c.moveToNext()) {
                return null;
            }
            PraiseInfo info = PraiseDbHelper.readPraise(c);
            // For example, "true [1] 0" means praised by me, one praising user with open id 1, and
            // syncState 0.
            return info.praisedByMe + " " + info.users.stream().map(u -> u.openId).collect(Collectors.toList())
                    + " " + c.getInt(c.getColumnIndex("syncState"));
        }
    }

    /** No moments request is on its way, and the store has written what the answers brought. */
    private static boolean settled() {
        try {
            Field active = ApiHelper.class.getDeclaredField("activeRequests");
            active.setAccessible(true);
            // Idleness is read before the marker task is queued.
            boolean idle = ((List<?>) active.get(ApiHelper.getInstance())).isEmpty();
            FutureTask<Boolean> written = new FutureTask<>(() -> true);
            // The serial executor runs tasks in order, so the marker finishing means every store
            // write queued earlier has run; the wait lasts at most 5 seconds.
            AsyncTask.SERIAL_EXECUTOR.execute(written);
            return idle && written.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void praisesTappedWhileTheFeedsOldPraiseListsAreOnTheWayStayInTheStore() throws Exception {
        List<String> posts = Arrays.asList("周一例会 " + System.nanoTime(), "周五团建 " + System.nanoTime());
        List<String> ids = new ArrayList<>();
        for (String post : posts) {
            // news_id is taken as a string, matching the values the hold predicate below compares.
            ids.add(lisi.call("/news/put", "unique_id", post, "content", post, "attachment_type", 0).getString("news_id"));
        }
        StandInServer server = StandInServer.start();
        // Holds every praise-list request for these two posts, so their answers stay pending until
        // release.
        server.hold((path, p) -> path.equals("/news/get_praise") && ids.contains(p.get("news_id")));
        // the main screen loads the list, and the feed opens while their praise lists are on the way
        MomentsSdk.fetchMessages();
        // fetchMessages loads the list and asks for both posts' praise lists, so two requests end
        // up held.
        assertTrue(s.until(() -> server.held.get() == 2));
        s.host.app.startActivity(new Intent(s.host.app, MomentsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // A new MomentsActivity comes to the front, distinct from the one opened before the test.
        assertTrue(s.host.runUntil(() -> s.host.front() != feed, 10));
        feed = (MomentsActivity) s.host.front();
        assertTrue(s.until(() -> contents().containsAll(posts)));
        for (String post : posts) {
            row(post).findViewById(R.id.button_moment_praise).performClick();
        }
        // the praises reached the server and the store has them as sent
        assertTrue(s.until(() -> posts.stream().allMatch(post -> "true [1] 0".equals(stored(post)))));
        server.release();
        // Waiting for held to reach 0 and for settled ensures the late answers have been written.
        assertTrue(s.until(() -> server.held.get() == 0 && settled()));
        for (String post : posts) {
            // The praises survive those older answers, both in the store and in the row.
            assertEquals("true [1] 0", stored(post));
            assertEquals("♥ 张三", text(row(post), R.id.text_view_moment_praises));
        }
    }

    @Test
    public void lisisPraiseShowsInTheNoticesBarAndOpeningItMarksItRead() throws Exception {
        String content = "我的第一条动态 " + System.nanoTime();
        publish(content);
        assertTrue(s.until(() -> hasNews(content)));
        // With since_cursor_id 0 and count 1, lisi gets the newest moment, the one zhangsan just
        // published.
        long newsId = lisi.call("/news/list", "since_cursor_id", 0, "count", 1).getJSONArray("news").getJSONObject(0).getLongValue("news_id");
        lisi.call("/news/praise", "news_id", newsId, "praise", 1);
        // stored with its id here, or its notices are not kept
        assertTrue(s.until(() -> MomentManager.getInstance().findMoment(newsId) != null));

        // the main screen asks for notices and shows the badge
        MomentsSdk.fetchMessages();
        // hasPendingSync turns true once the notice of lisi's praise has arrived.
        assertTrue(s.until(() -> MomentsSdk.getInstance().hasPendingSync()));
        s.host.app.startActivity(new Intent(s.host.app, MomentsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(s.host.runUntil(() -> s.host.front() != feed, 10));
        MomentsActivity again = (MomentsActivity) s.host.front();
        View bar = again.findViewById(R.id.text_view_moments_notices);
        // The notices bar shows while a notice is pending.
        assertTrue(s.until(() -> bar.getVisibility() == View.VISIBLE));
        bar.performClick();
        s.host.pump();
        // Opening the bar hides it and clears the pending flag.
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(MomentsSdk.getInstance().hasPendingSync());
        StandInServer server = StandInServer.start();
        assertTrue(s.until(() -> {
            synchronized (server.state) {
                // The read position reaches the server: zhangsan's settings (user 1) now hold a
                // read cursor above 0.
                return server.state.momentSettings(1).getLongValue("read_msg_max_cursor_id") > 0;
            }
        }));
        assertTrue(MessageDbManager.getInstance().getDbHelper().getLatestMessage().sender.getName().equals("李四"));
    }

    @Test
    public void deletingMyMomentRemovesItHereAndOnTheServer() throws Exception {
        String content = "这条发错了 " + System.nanoTime();
        publish(content);
        assertTrue(s.until(() -> hasNews(content)));
        // Opening the composer and closing it unsent must bring the feed back to the front.
        feed.findViewById(R.id.button_publish_moment).performClick();
        assertTrue(s.host.runUntilFront(MomentAddActivity.class, 10));
        s.host.front().finish();
        assertTrue(s.host.runUntilFront(MomentsActivity.class, 10));
        // reopened, the feed lists it
        s.host.app.startActivity(new Intent(s.host.app, MomentsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(s.host.runUntil(() -> s.host.front() != feed, 10));
        feed = (MomentsActivity) s.host.front();
        assertTrue(shows(content));
        row(content).findViewById(R.id.button_moment_delete).performClick();
        s.host.pump();
        // The row leaves the list at once; the server copy is polled until it is gone.
        assertFalse(contents().contains(content));
        assertTrue(s.until(() -> !hasNews(content)));
        // The rows of other users' moments hide the delete button.
        assertEquals(View.GONE, row(lisis).findViewById(R.id.button_moment_delete).getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsOlderMoments() throws Exception {
        OtherDevice wangwu = new OtherDevice("wangwu");
        // Twelve posts from wangwu are more than the first page of the feed holds.
        for (int i = 1; i <= 12; i++) {
            wangwu.call("/news/put", "unique_id", "page" + i + "-" + System.nanoTime(), "content", "第" + i + "条", "attachment_type", 0);
        }
        MomentsSdk.fetchMessages();
        // needsSync turns true after fetchMessages; opening the feed clears it again.
        assertTrue(s.until(() -> MomentsSdk.getInstance().needsSync()));
        s.host.app.startActivity(new Intent(s.host.app, MomentsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(s.host.runUntil(() -> s.host.front() != feed, 10));
        feed = (MomentsActivity) s.host.front();
        assertTrue(shows("第12条"));
        assertFalse(contents().contains("第1条"));
        assertTrue(s.until(() -> !MomentsSdk.getInstance().needsSync()));
        // Up to three loadOlder calls are made, each of which must add rows, until the oldest post
        // appears.
        for (int i = 0; i < 3 && !contents().contains("第1条"); i++) {
            int shown = contents().size();
            feed.loadOlder();
            assertTrue(s.until(() -> contents().size() > shown));
        }
        assertTrue(contents().contains("第1条"));
        // Older pages are appended in order, so 第1条 comes right after 第2条.
        assertEquals(contents().indexOf("第2条") + 1, contents().indexOf("第1条"));

        // opened again, the feed starts from the newest
        s.host.app.startActivity(new Intent(s.host.app, MomentsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        MomentsActivity first = feed;
        assertTrue(s.host.runUntil(() -> s.host.front() != first, 10));
        feed = (MomentsActivity) s.host.front();
        // A reopened feed starts over with 10 moments, newest first.
        assertTrue(s.until(() -> contents().size() == 10));
        assertEquals("第12条", contents().get(0));
    }

    @Test
    public void aPlacePickedOnTheMapWhoCanSeeAndATagGoWithTheMoment() throws Exception {
        feed.findViewById(R.id.button_publish_moment).performClick();
        assertTrue(s.host.runUntilFront(MomentAddActivity.class, 10));
        MomentAddActivity add = (MomentAddActivity) s.host.front();
        // nothing written yet: a word, and no moment
        assertTrue(shadowOf(add).clickMenuItem(R.id.menu_publish_moment));
        s.host.pump();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(s.host.front() == add);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // The location row opens the map screen, and the place name typed there comes back to the
        // composer.
        add.findViewById(R.id.layout_location_set).performClick();
        assertTrue(s.host.runUntilFront(BaiduMapActivity.class, 10));
        ((EditText) s.host.front().findViewById(vos.hs.R.id.edit_location_name)).setText("国贸大厦");
        s.host.front().findViewById(vos.hs.R.id.button_action).performClick();
        assertTrue(s.host.runUntilFront(MomentAddActivity.class, 10));
        assertTrue(AppHost.texts(add).toString(), AppHost.texts(add).contains("国贸大厦"));

        add.findViewById(R.id.layout_visible_set).performClick();
        // The second choice in the visibility dialog leads to visible 1 and a tag grid of two
        // entries.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        GridView tags = (GridView) add.findViewById(R.id.grid_view_categories);
        assertTrue(s.until(() -> tags.getAdapter() != null && tags.getAdapter().getCount() == 2));
        // The tag at position 1 is the one lisi later finds under tag_id 2.
        tags.performItemClick(tags.getAdapter().getView(1, null, tags), 1, 1);
        String content = "在国贸开会 " + System.nanoTime();
        ((EditText) add.findViewById(R.id.editText)).setText(content);
        assertTrue(shadowOf(add).clickMenuItem(R.id.menu_publish_moment));
        assertTrue(s.until(() -> hasNews(content)));
        JSONObject sent = lisi.call("/news/list", "tag_id", 2, "count", 1).getJSONArray("news").getJSONObject(0);
        assertEquals(content, sent.getString("content"));
        assertEquals(1, sent.getIntValue("visible"));
        // geo arrives as a JSON string, so it is parsed again to read the place name.
        assertEquals("国贸大厦", JSONObject.parseObject(sent.getString("geo")).getString("name"));
    }

    @Test
    public void aLinkSharedFromAPageBecomesALinkMoment() throws Exception {
        String url = StandInServer.URL + "/apps/301/news.html?" + System.nanoTime();
        // start takes a title, an empty second value and the link, as a page shares it.
        MomentAddActivity.start(feed, "季度总结", "", url);
        assertTrue(s.host.runUntilFront(MomentAddActivity.class, 10));
        MomentAddActivity add = (MomentAddActivity) s.host.front();
        assertTrue(AppHost.texts(add).contains("季度总结"));
        ((EditText) add.findViewById(R.id.editText)).setText("推荐阅读");
        assertTrue(shadowOf(add).clickMenuItem(R.id.menu_publish_moment));
        assertTrue(s.host.runUntilFront(MomentsActivity.class, 10));
        JSONObject sent = null;
        // Up to 100 rounds of pumping and listing lisi's five newest moments, until one of them
        // mentions the link.
        for (int i = 0; i < 100 && sent == null; i++) {
            s.host.pump();
            for (Object o : lisi.call("/news/list", "count", 5).getJSONArray("news")) {
                if (((JSONObject) o).toJSONString().contains(url)) {
                    sent = (JSONObject) o;
                }
            }
        }
        // A shared link goes out as attachment_type 4, with the link as its attachment url.
        assertEquals(4, sent.getIntValue("attachment_type"));
        assertEquals("推荐阅读", sent.getString("content"));
        assertEquals(url, sent.getJSONArray("attachment").getJSONObject(0).getString("url"));
    }
}

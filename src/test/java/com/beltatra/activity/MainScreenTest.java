/*
 * Checks the main screen after sign-in: the tab bar built from the server's login info, the unread
 * badges, the recent-chat list, web tabs, the apps tab and the "+" menu. Several tests rewrite
 * Tabs or Config in state.loginInfo before signing in, because the tabs and menu are read from it
 * at sign-in. They put the old value back in finally so the change doesn't reach later tests.
 * Pages are reached through main.fragments by index, and that index follows the order of the tabs
 * shown.
 */
package com.beltatra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.host.AppHost;
import com.beltatra.standin.StandInServer;
import com.beltatra.standin.StandInState;
import com.dalvinor.momentslibrary.moments.view_presenter.moments.MomentsActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import vos.hs.R;

/** The main screen: its tabs, their badges, the contacts tab and the "+" menu. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static View tabBadge(MainActivity main, int index) {
        // Index 0 is the first tab in the bar, so the result is the badge of the tab shown in that
        // position.
        return ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(index).findViewById(R.id.badge_tab);
    }

    @Test
    public void showsTheServersTabsWithBadgesAndTheContactsTabListsTheOrganisation() {
        AppHost host = AppHost.signIn("zhangsan");
        MainActivity main = (MainActivity) host.front();
        assertEquals(Arrays.asList("消息", "通讯录", "应用", "我"), Ui.texts(main.findViewById(R.id.tabs)));
        // one unread message each from 李四, 研发部 and 通知公告; app 301 has a badge: a dot on 应用
        assertTrue(host.runUntil(() -> Ui.texts(tabBadge(main, 0)).contains("3"), 10));
        // The 应用 tab's badge is visible as a dot, with no number checked. The contacts tab's badge
        // stays GONE.
        assertEquals(View.VISIBLE, tabBadge(main, 2).getVisibility());
        assertEquals(View.GONE, tabBadge(main, 1).getVisibility());

        // enterprise mode: the contacts tab walks the user's organisation, built once signed in
        assertTrue(Ui.tap(main, "通讯录"));
        // Fragment index 1 is the contacts page.
        View contacts = main.fragments.get(1).getView();
        assertTrue(host.runUntil(() -> Ui.texts(contacts).containsAll(Arrays.asList("李四", "王经理(王五)")), 10));
        // Once the organisation has loaded, the empty-list text must be gone.
        assertTrue(!Ui.texts(contacts).contains("暂无联系人"));

        // the apps tab lists the server's apps with their badges; a web app opens its page
        assertTrue(Ui.tap(main, "应用"));
        View apps = main.fragments.get(2).getView();
        // The badge number 2 and the app names must all appear on the apps page.
        assertTrue(host.runUntil(() -> Ui.texts(apps).containsAll(Arrays.asList("2", "通知公告", "审批")), 5));
        assertTrue(Ui.tap(apps, "审批"));
        assertTrue(host.runUntilFront(XWalkViewActivity.class, 5));
        host.close();
    }

    /** The unread count a recent row shows before the name, 0 when none. */
    private static int unreadOf(List<String> recent, String name) {
        // Only an all-digit text directly before the name counts. For ["2", "王经理(王五)"] the result
        // is 2. A missing name (indexOf gives -1), a name at index 0 or a non-numeric text before
        // it gives 0.
        int at = recent.indexOf(name);
        return at > 0 && recent.get(at - 1).matches("\\d+") ? Integer.parseInt(recent.get(at - 1)) : 0;
    }

    private static int badgeOf(MainActivity main) {
        View badge = tabBadge(main, 0);
        // A hidden badge counts as 0. A visible badge is parsed from its first text, which must
        // then be a number.
        return badge.getVisibility() == View.VISIBLE ? Integer.parseInt(Ui.texts(badge).get(0)) : 0;
    }

    @Test
    public void theRecentTabOpensAChatCountsItsUnreadInTheBadgeAndDeletesIt() {
        StandInState state = StandInServer.start().state;
        // Two unread messages are added before sign-in so that the 王经理(王五) row starts with at
        // least two.
        state.addUserMessage(3, 1, 0, "周五聚餐吗", 0);
        state.addUserMessage(3, 1, 0, "在吗", 0);
        AppHost host = AppHost.signIn("zhangsan");
        MainActivity main = (MainActivity) host.front();
        View recent = main.fragments.get(0).getView();
        assertTrue(host.runUntil(() -> unreadOf(Ui.texts(recent), "王经理(王五)") >= 2 && badgeOf(main) > 0, 10));
        // A condition that is never true lets the host run for the whole limit, so late updates
        // settle before the counts are read.
        host.runUntil(() -> false, 1);
        // Both numbers are taken after settling so the expected drop is exact. A badge of 5 with 2
        // on the row must end at 3.
        int before = badgeOf(main);
        int unread = unreadOf(Ui.texts(recent), "王经理(王五)");
        assertTrue(Ui.tap(recent, "王经理(王五)"));
        assertTrue(host.runUntilFront(ChatActivity.class, 5));
        assertTrue(AppHost.texts(host.front()).contains("在吗"));
        host.front().finish();
        // read: the row loses its count and the badge drops by it
        assertTrue(host.runUntil(() -> host.front() == main && badgeOf(main) == before - unread, 10));
        assertEquals(0, unreadOf(Ui.texts(recent), "王经理(王五)"));

        // a long press offers to delete the chat from the list
        android.widget.ListView list = (android.widget.ListView) recent.findViewById(R.id.listView_recent_messages);
        // Only visible rows are children of the ListView. The adapter position therefore adds
        // getFirstVisiblePosition to the child index, and the listener is called directly with
        // that row.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Ui.texts(list.getChildAt(i)).contains("王经理(王五)")) {
                int position = list.getFirstVisiblePosition() + i;
                list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), position, position);
            }
        }
        android.app.AlertDialog menu = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // The dialog items are CharSequences; mapping them to strings lets contains and indexOf
        // find the labels.
        List<String> items = Arrays.asList(Shadows.shadowOf(menu).getItems()).stream().map(Object::toString)
                .collect(java.util.stream.Collectors.toList());
        assertTrue(items.toString(), items.contains("置顶") && items.contains("删除该聊天"));
        Shadows.shadowOf(menu).clickOnItem(items.indexOf("删除该聊天"));
        // The row must disappear from the recent list after the delete item is clicked.
        assertTrue(host.runUntil(() -> !Ui.texts(recent).contains("王经理(王五)"), 5));
        host.close();
    }

    @Test
    public void buildsTheTabsByTheRulesOfTabsJson() {
        StandInState state = StandInServer.start().state;
        Object tabs = state.loginInfo.get("Tabs");
        // The old Tabs object is kept above so finally can restore it. Six items go in, but only
        // three should come out as tabs.
        state.loginInfo.put("Tabs", JSON.parseObject("{\"Ver\": 7, \"Items\": ["
                + "{\"Type\": \"MESSAGE\", \"Name\": \"会话\"}, {\"Type\": \"MESSAGE\", \"Name\": \"重复\"},"
                + "{\"Type\": \"ME\", \"Hide\": true}, {\"Type\": \"CUSTOM\", \"Name\": \"短\", \"Url\": \"abc\"},"
                + "{\"Type\": \"APP\", \"Name\": \"\", \"FirstOpen\": true}, {\"Type\": \"CONTACTS\", \"Name\": \"联系人\"}]}"));
        try {
            AppHost host = AppHost.signIn("zhangsan");
            MainActivity main = (MainActivity) host.front();
            // a type once, hidden and short-url tabs left out, an empty name gives the default
            assertEquals(Arrays.asList("会话", "应用", "联系人"), Ui.texts(main.findViewById(R.id.tabs)));
            // FirstOpen on the APP tab makes it the current page at index 1 of the three kept
            // tabs. The title shows its default name 应用.
            assertEquals(1, ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
            assertEquals("应用", ((android.widget.TextView) main.findViewById(R.id.tab_title)).getText().toString());
            host.close();
        } finally {
            state.loginInfo.put("Tabs", tabs);
        }
    }

    @Test
    public void aMomentsTabFromTheServerTakesNoPageAndLeavesTheOthersInLine() {
        StandInState state = StandInServer.start().state;
        Object tabs = state.loginInfo.get("Tabs");
        // MOMENTS is left out of the tab bar and takes no page. So the FirstOpen ME tab becomes
        // page 1, right after 消息.
        state.loginInfo.put("Tabs", JSON.parseObject("{\"Ver\": 9, \"Items\": [{\"Type\": \"MOMENTS\", \"Name\": \"同事圈\"},"
                + "{\"Type\": \"MESSAGE\", \"Name\": \"消息\"}, {\"Type\": \"ME\", \"Name\": \"我\", \"FirstOpen\": true}]}"));
        try {
            AppHost host = AppHost.signIn("zhangsan");
            MainActivity main = (MainActivity) host.front();
            assertEquals(Arrays.asList("消息", "我"), Ui.texts(main.findViewById(R.id.tabs)));
            assertEquals(1, ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
            assertEquals("我", ((android.widget.TextView) main.findViewById(R.id.tab_title)).getText().toString());
            host.close();
        } finally {
            state.loginInfo.put("Tabs", tabs);
        }
    }

    @Test
    public void aWebTabFromTheServerSignsInAndShowsItsPage() {
        StandInState state = StandInServer.start().state;
        Object tabs = state.loginInfo.get("Tabs");
        // A full address on the server, unlike the short Url in the earlier test, so this CUSTOM
        // tab is kept.
        String page = StandInServer.URL + "/apps/301/index.html";
        state.loginInfo.put("Tabs", JSON.parseObject("{\"Ver\": 8, \"Items\": [{\"Type\": \"MESSAGE\", \"Name\": \"消息\"},"
                + "{\"Type\": \"CUSTOM\", \"Name\": \"主页\", \"Url\": \"" + page + "\", \"FirstOpen\": true}]}"));
        try {
            AppHost host = AppHost.signIn("zhangsan");
            MainActivity main = (MainActivity) host.front();
            assertEquals(Arrays.asList("消息", "主页"), Ui.texts(main.findViewById(R.id.tabs)));
            WebView web = (WebView) main.findViewById(R.id.xwalk_view);
            // The FirstOpen web tab loads its Url into the xwalk_view and must be shown; both must
            // hold within the limit.
            assertTrue(host.runUntil(() -> page.equals(Shadows.shadowOf(web).getLastLoadedUrl()) && web.isShown(), 10));
            host.close();
        } finally {
            state.loginInfo.put("Tabs", tabs);
        }
    }

    @Test
    public void twoWebTabsFromTheServerEachLoadTheirPageAndSwitchWithTheOthers() {
        StandInState state = StandInServer.start().state;
        Object tabs = state.loginInfo.get("Tabs");
        String portal = StandInServer.URL + "/apps/301/portal.html", news = StandInServer.URL + "/apps/302/today.html";
        state.loginInfo.put("Tabs", JSON.parseObject("{\"Ver\": 9, \"Items\": [{\"Type\": \"MESSAGE\", \"Name\": \"聊天\"},"
                + "{\"Type\": \"CUSTOM\", \"Name\": \"门户\", \"Url\": \"" + portal + "\"},"
                + "{\"Type\": \"CUSTOM\", \"Name\": \"新闻\", \"Url\": \"" + news + "\", \"FirstOpen\": true},"
                + "{\"Type\": \"CONTACTS\", \"Name\": \"同事\"}, {\"Type\": \"ME\", \"Name\": \"本人\"}]}"));
        try {
            AppHost host = AppHost.signIn("zhangsan");
            MainActivity main = (MainActivity) host.front();
            assertEquals(Arrays.asList("聊天", "门户", "新闻", "同事", "本人"), Ui.texts(main.findViewById(R.id.tabs)));
            // Each web tab is left and revisited in mixed order, with a pump after each tap so
            // every switch is handled before the next.
            for (String tab : Arrays.asList("门户", "同事", "新闻", "聊天", "门户", "本人", "新闻")) {
                assertTrue(tab, Ui.tap(main, tab));
                host.pump();
            }
            // the first web tab loads in the pooled view, the second in the view of its own page
            WebView pooled = (WebView) main.findViewById(R.id.xwalk_view);
            // Fragment index 2 is the third tab, 新闻, which loads into its own page's webView.
            WebView own = (WebView) main.fragments.get(2).getView().findViewById(R.id.webView);
            assertTrue(host.runUntil(() -> portal.equals(Shadows.shadowOf(pooled).getLastLoadedUrl())
                    && news.equals(Shadows.shadowOf(own).getLastLoadedUrl()) && own.isShown(), 10));
            host.close();
        } finally {
            state.loginInfo.put("Tabs", tabs);
        }
    }

    @Test
    public void withoutTabsFromTheServerShowsTheFourDefaultTabs() {
        StandInState state = StandInServer.start().state;
        // A Tabs object with a version but no Items.
        state.loginInfo.put("Tabs", JSON.parseObject("{\"Ver\": 2}"));
        AppHost host = AppHost.signIn("zhangsan");
        MainActivity main = (MainActivity) host.front();
        assertEquals(Arrays.asList("消息", "通讯录", "应用", "我"), Ui.texts(main.findViewById(R.id.tabs)));
        assertTrue(Ui.tap(main, "我"));
        host.pump();
        // Fragment index 3 is the 我 page; its 设置 entry shows the page was built.
        assertTrue(Ui.texts(main.fragments.get(3).getView()).contains("设置"));
        host.close();
    }

    private static String createDiscussion(AppHost host, MainActivity main, String... names) {
        // Opens the "+" popup and starts a discussion, then picks each name on the friends list
        // and confirms. Returns the first shown text starting 讨论组 on the new chat, or null when
        // there is none.
        main.findViewById(R.id.imageButtonAdd).performClick();
        PopupWindow menu = Shadows.shadowOf(host.app).getLatestPopupWindow();
        assertEquals(Arrays.asList("扫一扫", "发起讨论组"), Ui.texts(menu.getContentView()));
        assertTrue(Ui.tap(menu.getContentView(), "发起讨论组"));
        assertTrue(host.runUntilFront(UserPickerActivity.class, 5));
        assertTrue(Ui.tap(host.front(), "我的好友"));
        assertTrue(host.runUntilFront(UserPickerListActivity.class, 5));
        for (String name : names) {
            assertTrue(host.runUntil(() -> Ui.tap(host.front(), name), 5));
            // A pump after each pick updates the toolbar count before the next tap.
            host.pump();
        }
        // The confirm label is rebuilt from the pick count with a limit of 100; two names give
        // 确定(2/100). A different count or limit makes the tap fail.
        String confirm = "确定(" + names.length + "/100)";
        assertTrue(Ui.tap(host.front(), confirm));
        assertTrue(host.runUntilFront(ChatActivity.class, 10));
        // The texts are read before finish, while the chat screen is still in front.
        List<String> shown = AppHost.texts(host.front());
        host.front().finish();
        assertTrue(host.runUntil(() -> host.front() == main, 5));
        return shown.stream().filter(t -> t.startsWith("讨论组")).findFirst().orElse(null);
    }

    @Test
    public void createsADiscussionWithThePickedFriendsFromThePlusMenu() {
        AppHost host = AppHost.signIn("zhangsan");
        MainActivity main = (MainActivity) host.front();
        String first = createDiscussion(host, main, "李四", "王经理(王五)");
        assertTrue(first != null);
        // The server's team with the shown name holds the creator (id 1) plus the two picks,
        // sorted for comparison.
        StandInState.Team team = StandInServer.start().state.teams.values().stream()
                .filter(t -> t.name.equals(first)).findFirst().get();
        assertEquals(Arrays.asList(1L, 2L, 3L), new java.util.ArrayList<>(new java.util.TreeSet<>(team.members)));
        // the next one gets a name no team of the user has yet
        String second = createDiscussion(host, main, "李四");
        assertTrue(second != null);
        assertNotEquals(first, second);
        host.close();
    }

    @Test
    public void withDiscussionsOffThePlusMenusFirstAppLinkOpensItsPage() {
        StandInState state = StandInServer.start().state;
        JSONObject config = state.loginInfo.getJSONObject("Config");
        JSONObject app = state.apps.get(0).getJSONObject("Config");
        String page = StandInServer.URL + "/apps/301/news.html";
        // CreateDiscussion 0 takes the discussion entry out of the "+" menu. The first app's
        // TopMenu adds its Text in that place.
        config.put("CreateDiscussion", 0);
        app.put("TopMenu", JSON.parseObject("{\"Text\": \"发公告\", \"Url\": \"" + page + "\"}"));
        try {
            AppHost host = AppHost.signIn("zhangsan");
            MainActivity main = (MainActivity) host.front();
            main.findViewById(R.id.imageButtonAdd).performClick();
            View menu = Shadows.shadowOf(host.app).getLatestPopupWindow().getContentView();
            assertEquals(Arrays.asList("扫一扫", "发公告"), Ui.texts(menu));
            assertTrue(Ui.tap(menu, "发公告"));
            assertTrue(host.runUntilFront(XWalkViewActivity.class, 5));
            WebView web = (WebView) host.front().findViewById(R.id.webView);
            assertTrue(host.runUntil(() -> page.equals(Shadows.shadowOf(web).getLastLoadedUrl()), 10));
            host.close();
        } finally {
            // Restores CreateDiscussion to 1 and drops the added TopMenu so the menu is back to
            // how the other tests see it.
            config.put("CreateDiscussion", 1);
            app.remove("TopMenu");
        }
    }

    @Test
    public void theAppsTabsMomentsAppOpensTheFeed() {
        AppHost host = AppHost.signIn("zhangsan");
        MainActivity main = (MainActivity) host.front();
        assertTrue(Ui.tap(main, "应用"));
        View apps = main.fragments.get(2).getView();
        // The tap is retried until the apps list has loaded the 同事圈 entry.
        assertTrue(host.runUntil(() -> Ui.tap(apps, "同事圈"), 5));
        assertTrue(host.runUntilFront(MomentsActivity.class, 5));
        assertTrue(AppHost.texts(host.front()).contains("同事圈"));
        // A post from the server's feed must appear, which shows the feed loaded and not only its
        // title.
        assertTrue(host.runUntil(() -> AppHost.texts(host.front()).contains("周末去爬山了，风景很好"), 10));
        host.close();
    }
}

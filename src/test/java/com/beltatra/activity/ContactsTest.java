/*
 * Drives the signed-in app under Robolectric to check how people are found and picked: the search
 * screen, the contacts tab and the lists its rows open, the user picker's limits and exclusions,
 * and a friend's online status. Each test signs in with AppHost.signIn and taps views by their
 * shown text with Ui.tap. It waits with host.runUntil or runUntilFront and asserts their boolean
 * result, then ends with host.close(). The picker tests read UserPickerToolbar.getObjects() after
 * each tap. It is one selection shared by the picker, its lists and its search screen.
 */
package com.beltatra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.beltatra.fragment.IndexesUsersFragment;
import com.beltatra.host.AppHost;
import com.beltatra.host.Peer;
import com.beltatra.standin.StandInServer;
import com.beltatra.view.UserPickerToolbar;

import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import vos.hs.R;

/** Finding and picking people: search, the contact lists and the user picker. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * Types key into the search box and lets the host run its queued work with pump so the result
     * list refreshes. It then collects the texts under the root of the whole window, not only the
     * result rows, so callers must check with contains rather than comparing whole lists.
     */
    private static List<String> search(AppHost host, Activity search, String key) {
        ((EditText) search.findViewById(R.id.edit_text_search)).setText(key);
        host.pump();
        return Ui.texts(search.findViewById(R.id.list_view_search_result).getRootView());
    }

    @Test
    public void searchFindsUsersByNamePinyinAndPhoneAndTeamsByName() {
        AppHost host = AppHost.signIn("zhangsan");
        assertTrue(Ui.tap(host.front(), "搜索"));
        assertTrue(host.runUntilFront(SearchActivity.class, 5));
        Activity search = host.front();
        // The same user is found by the shown name and by its romanised spelling.
        assertTrue(search(host, search, "李四").contains("李四"));
        assertTrue(search(host, search, "lisi").contains("李四"));
        // A phone number matches only the one user who has it, so the other user must be absent
        // from this result.
        List<String> byPhone = search(host, search, "13800000003");
        assertTrue(byPhone.toString(), byPhone.contains("王经理(王五)"));
        assertFalse(byPhone.contains("李四"));
        assertTrue(search(host, search, "研发").contains("研发部"));
        // A key with no match shows the no-result text rather than an empty list.
        assertTrue(search(host, search, "没有这个人").contains("没有找到相关结果"));
        // a result opens the user's profile
        search(host, search, "lisi");
        assertTrue(Ui.tap(search, "李四"));
        assertTrue(host.runUntilFront(ObjectInfoActivity.class, 5));
        host.close();
    }

    @Test
    public void theContactsTabLeadsToFriendsTeamsDiscussionsAndSubscriptions() {
        AppHost host = AppHost.signIn("zhangsan");
        MainActivity main = (MainActivity) host.front();
        assertTrue(Ui.tap(main, "通讯录"));
        // Fragment index 1 is the page of the second tab, 通讯录, in the default tab order.
        View contacts = main.fragments.get(1).getView();
        // laid out: the rows take their own height and leave the page to the organisation
        assertTrue(host.runUntil(() -> Ui.texts(contacts).containsAll(Arrays.asList("我的好友", "群组", "订阅号", "李四")), 10));
        // The friends row must have a height, and four such rows must still be shorter than the
        // page. So the rows wrap their content instead of stretching to fill the page.
        int row = contacts.findViewById(R.id.item_friends).getHeight();
        assertTrue(row > 0 && row * 4 < contacts.getHeight());
        assertTrue(Ui.tap(contacts, "我的好友"));
        // The check covers both the screen class and its content, because the activity can be in
        // front before its list has filled.
        assertTrue(host.runUntil(() -> host.front() instanceof AddressBookContainerActivity
                && AppHost.texts(host.front()).containsAll(Arrays.asList("我的好友", "李四", "王经理(王五)")), 5));
        // Finishing the list brings main back, so the next tap lands on the contacts page again.
        host.front().finish();
        assertTrue(Ui.tap(contacts, "订阅号"));
        assertTrue(host.runUntil(() -> host.front() instanceof AddressBookContainerActivity
                && AppHost.texts(host.front()).containsAll(Arrays.asList("订阅号", "公司新闻")), 5));
        host.front().finish();
        assertTrue(Ui.tap(contacts, "群组"));
        assertTrue(host.runUntil(() -> host.front() instanceof AddressBookContainerActivity
                && AppHost.texts(host.front()).contains("研发部"), 5));
        // the discussions row opens the discussions screen, a discussion opens its chat
        assertTrue(Ui.tap(host.front(), "讨论组"));
        assertTrue(host.runUntilFront(DiscussionsActivity.class, 5));
        assertTrue(host.runUntil(() -> AppHost.texts(host.front()).contains("周末聚餐"), 5));
        // The discussion list must not show the team, so teams and discussions are listed apart.
        assertFalse(AppHost.texts(host.front()).contains("研发部"));
        assertTrue(Ui.tap(host.front(), "周末聚餐"));
        assertTrue(host.runUntilFront(ChatActivity.class, 5));
        host.close();
    }

    @Test
    public void thePickerReturnsThePickedIdsWithinItsLimits() {
        AppHost host = AppHost.signIn("zhangsan");
        Activity main = host.front();
        // a single pick: the second pick replaces the first
        UserPickerActivity.startForResult(main, 7, "", false, false, false, false, 0, 1, null);
        assertTrue(host.runUntilFront(UserPickerActivity.class, 5));
        Activity picker = host.front();
        assertTrue(Ui.tap(picker, "我的好友"));
        assertTrue(host.runUntilFront(UserPickerListActivity.class, 5));
        // The tap is retried inside runUntil because the friend rows arrive after the screen
        // opens.
        assertTrue(host.runUntil(() -> Ui.tap(host.front(), "李四"), 5));
        assertTrue(Ui.tap(host.front(), "王经理(王五)"));
        // Two picks under a one-user limit leave only id 3, the later one, so the newer pick
        // replaces the older one instead of being refused.
        assertEquals(Collections.singletonList(3L), UserPickerToolbar.getObjects());
        assertTrue(Ui.tap(host.front(), "确定(1/1)"));
        assertTrue(host.runUntil(() -> host.front() == main, 5));
        // The result code is read from the picker, which set it before finishing.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(picker).getResultCode());
        // getObjects is static, so the confirmed selection can still be read after the picker has
        // closed.
        assertEquals(Collections.singletonList(3L), UserPickerToolbar.getObjects());

        // picks made in the picker's search land in the same selection
        UserPickerActivity.startForResult(main, 7, "", false, false, false, false, 0, 0, null);
        assertTrue(host.runUntilFront(UserPickerActivity.class, 5));
        assertTrue(Ui.tap(host.front(), "搜索"));
        assertTrue(host.runUntilFront(SearchActivity.class, 5));
        search(host, host.front(), "lisi");
        assertTrue(Ui.tap(host.front(), "李四"));
        assertEquals(Collections.singletonList(2L), UserPickerToolbar.getObjects());
        host.front().finish();
        assertTrue(host.runUntilFront(UserPickerActivity.class, 5));
        // Back on the picker, its toolbar counts that pick as 确定(1).
        assertTrue(Ui.texts(host.front().findViewById(R.id.view_toolbar)).contains("确定(1)"));
        // The picker is closed without confirming, so main is in front before the next start.
        host.front().finish();
        assertTrue(host.runUntil(() -> host.front() == main, 5));

        // select all picks every listed friend, and a second tap unpicks them
        UserPickerActivity.startForResult(main, 7, "", false, false, false, false, 0, 0, null);
        assertTrue(host.runUntilFront(UserPickerActivity.class, 5));
        assertTrue(Ui.tap(host.front(), "我的好友"));
        assertTrue(host.runUntilFront(UserPickerListActivity.class, 5));
        assertTrue(host.runUntil(() -> AppHost.texts(host.front()).contains("李四"), 5));
        android.view.View all = host.front().findViewById(R.id.checkbox_select_all);
        all.performClick();
        // Select all picks ids 2 and 3. The TreeSet sorts them, so the order in which they were
        // added doesn't matter to the check.
        assertEquals(Arrays.asList(2L, 3L), new java.util.ArrayList<>(new java.util.TreeSet<>(UserPickerToolbar.getObjects())));
        all.performClick();
        // A second click on select all empties the whole selection.
        assertTrue(UserPickerToolbar.getObjects().isEmpty());
        host.front().finish();
        assertTrue(host.runUntilFront(UserPickerActivity.class, 5));
        host.front().finish();
        assertTrue(host.runUntil(() -> host.front() == main, 5));

        // a user the caller rules out is refused, with a word why
        UserPickerActivity.startForResult(main, 7, "", false, false, false, false, 0, 0, Arrays.asList(2L));
        assertTrue(host.runUntilFront(UserPickerActivity.class, 5));
        assertTrue(UserPickerToolbar.getObjects().isEmpty());
        assertTrue(Ui.tap(host.front(), "我的好友"));
        assertTrue(host.runUntilFront(UserPickerListActivity.class, 5));
        assertTrue(host.runUntil(() -> Ui.tap(host.front(), "李四"), 5));
        // Tapping the ruled-out user shows the refusal toast and adds nothing to the selection.
        assertEquals("不能选择该用户", ShadowToast.getTextOfLatestToast());
        assertTrue(UserPickerToolbar.getObjects().isEmpty());
        // and so is he when found through the picker's search
        host.front().finish();
        assertTrue(host.runUntilFront(UserPickerActivity.class, 5));
        assertTrue(Ui.tap(host.front(), "搜索"));
        assertTrue(host.runUntilFront(SearchActivity.class, 5));
        search(host, host.front(), "lisi");
        // The toast record is reset so that the check below can only see a toast raised by this
        // search tap, not the one left over from the list.
        ShadowToast.reset();
        assertTrue(Ui.tap(host.front(), "李四"));
        assertEquals("不能选择该用户", ShadowToast.getTextOfLatestToast());
        assertTrue(UserPickerToolbar.getObjects().isEmpty());
        host.front().finish();
        assertTrue(host.runUntilFront(UserPickerActivity.class, 5));
        host.front().finish();
        assertTrue(host.runUntil(() -> host.front() == main, 5));

        // in a single pick, a ruled-out user leaves the one picked before
        UserPickerActivity.startForResult(main, 7, "", false, false, false, false, 0, 1, Arrays.asList(2L));
        assertTrue(host.runUntilFront(UserPickerActivity.class, 5));
        assertTrue(Ui.tap(host.front(), "我的好友"));
        assertTrue(host.runUntilFront(UserPickerListActivity.class, 5));
        assertTrue(host.runUntil(() -> Ui.tap(host.front(), "王经理(王五)"), 5));
        assertTrue(Ui.tap(host.front(), "李四"));
        assertEquals(Collections.singletonList(3L), UserPickerToolbar.getObjects());
        host.close();
    }

    @Test
    public void aPickerSwitchedToTeamsSelectsAllOfTheTeamsShown() {
        AppHost host = AppHost.signIn("zhangsan");
        UserPickerActivity.startForResult(host.front(), 7, "", false, false, false, false, 0, 0, null);
        assertTrue(host.runUntilFront(UserPickerActivity.class, 5));
        assertTrue(Ui.tap(host.front(), "我的好友"));
        assertTrue(host.runUntilFront(UserPickerListActivity.class, 5));
        UserPickerListActivity list = (UserPickerListActivity) host.front();
        assertTrue(host.runUntil(() -> AppHost.texts(list).contains("李四"), 5));
        // the same picker asked again for the teams, as a launch onto its own screen would
        UserPickerListActivity.start(list, UserPickerListActivity.PickerType.TEAMS, "", true, false, 0, 0, null);
        list.onNewIntent(Shadows.shadowOf(list).getNextStartedActivityForResult().intent);
        assertTrue(host.runUntil(() -> AppHost.texts(list).contains("研发部"), 5));
        list.findViewById(R.id.checkbox_select_all).performClick();
        assertFalse(UserPickerToolbar.getObjects().isEmpty());
        // After select all in TEAMS mode every selected object is a TeamInfo, not a user id.
        assertTrue(UserPickerToolbar.getObjects().stream().allMatch(o -> o instanceof com.beltatra.message.TeamInfo));
        host.close();
    }

    @Test
    public void aContactsPickerAskedBeforeItsListIsBuiltIsNeitherReadyNorShown() {
        // The fragment is never attached, so its list view doesn't exist. The picker stub accepts
        // every select and reports nothing as selected.
        IndexesUsersFragment contacts = new IndexesUsersFragment();
        contacts.selectMode = true;
        contacts.userPicker = new UserPickerActivity.UserPicker() {
            public boolean select(Long id) {
                return true;
            }

            public void deselect(Long id) {
            }

            public boolean isSelected(Long id) {
                return false;
            }
        };
        // what UserPickerListActivity asks when the service connects before the list view exists
        assertFalse(contacts.isAllSelected());
        assertFalse(contacts.canSelectAll());
    }

    /** The shown text right after name: its row's status line on the friends list. */
    private static String statusOf(AppHost host, String name) {
        List<String> texts = AppHost.texts(host.front());
        int at = texts.indexOf(name);
        // Gives an empty string when the name is missing or is the last text, so a caller's
        // startsWith check is false instead of throwing.
        return at < 0 || at + 1 == texts.size() ? "" : texts.get(at + 1);
    }

    @Test
    public void theFriendsListShowsTeammatesOnlineAndFollowsTheirPushLinks() throws Exception {
        // all three are in 研发部, as seeded; wangwu is online before zhangsan signs in
        StandInServer.start();
        // The peer connects before sign-in, so its online state has to come from what the app
        // loads at start, not only from a later push.
        Socket wangwu = new Peer("wangwu").online();
        AppHost host = AppHost.signIn("zhangsan");
        try {
            assertTrue(Ui.tap(host.front(), "通讯录"));
            assertTrue(host.runUntil(() -> Ui.tap(host.front(), "我的好友"), 10));
            assertTrue(host.runUntilFront(AddressBookContainerActivity.class, 5));
            assertTrue(host.runUntil(() -> statusOf(host, "王经理(王五)").startsWith("[在线]"), 15));
            // A second peer comes online while the list is open. Its row must change to [在线], and
            // then to [离线] once its socket closes.
            Socket lisi = new Peer("lisi").online();
            assertTrue(host.runUntil(() -> statusOf(host, "李四").startsWith("[在线]"), 10));
            lisi.close();
            assertTrue(host.runUntil(() -> statusOf(host, "李四").startsWith("[离线]"), 10));
        } finally {
            // Closing the host and the peer socket in finally leaves no open connection behind
            // when an assertion fails.
            host.close();
            wangwu.close();
        }
    }
}

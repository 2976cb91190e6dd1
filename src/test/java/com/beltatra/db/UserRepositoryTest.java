/*
 * Robolectric tests of UserRepository that save team-member records and contacts, then read them
 * back by id, open id, phone number and search text. Saves run on the repository's executor, so
 * each test calls runTasks before it asserts. OnlineUserManager.clearCaches comes before a lookup
 * when the lookup must return a user rebuilt from the store rather than an object held in memory.
 * Each test first signs in under a varying user id.
 */
package com.beltatra.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.beltatra.api.ContactManager;
import com.beltatra.api.LoginInformation;
import com.beltatra.api.OnlineUserManager;
import com.beltatra.message.User;
import com.beltatra.message.UserStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vos.hs.R;

@RunWith(RobolectricTestRunner.class)
public class UserRepositoryTest {

    /**
     * One shared singleton serves every test, so the data saved by earlier tests stays visible to
     * later ones.
     */
    private final UserRepository repo = UserRepository.getInstance();

    @Before
    public void signIn() {
        // Keeps the low 24 bits of nanoTime, so the id falls between 2000000 and 18777215.
        LoginInformation.getInstance().setUserId(2000000 + (System.nanoTime() & 0xFFFFFF));
    }

    /**
     * Waits on the future of an empty task submitted to the repository's executor, then idles the
     * main looper so that work posted there, such as a save callback, has run before the next
     * assertion.
     */
    private void runTasks() throws Exception {
        repo.executor.submit(new Runnable() {
            public void run() {
            }
        }).get();
        ShadowLooper.idleMainLooper();
    }

    /** A team member record as TeamManager.fetchMembers builds it from the server's "Members". */
    private UserRepository.UserRecord member(long id, String name, String pinyin) {
        UserRepository.UserRecord r = repo.new UserRecord();
        r.userId = id;
        r.userNumber = id + 9000;
        r.userName = name;
        r.userPhone = pinyin;
        r.userPhoto = "p" + id + ".jpg";
        r.userSex = User.Sex.FEMALE;
        r.userSign = "";
        r.userCompanySign = "sign" + id;
        r.userStates = "";
        r.userPosition = 1.5;
        r.userPinyin = pinyin;
        return r;
    }

    private User contact(long id, String json) {
        // Builds the JSON object with UID first: contact(21, "\"Number\":5021") parses
        // {"UID":21,"Number":5021}.
        return OnlineUserManager.parseContact(JSON.parseObject("{\"UID\":" + id + "," + json + "}"));
    }

    /**
     * Keeps the list's order, so the assertEquals checks below also check the order of the search
     * results.
     */
    private List<Long> ids(List<User> users) {
        List<Long> ids = new ArrayList<Long>();
        for (User u : users) {
            ids.add(u.id);
        }
        return ids;
    }

    @Test
    public void teamMembersFromTheServerAreSearchedByNameOrPinyinAndLoadedById() throws Exception {
        // A one-element array, because the anonymous callback can only write into a final
        // variable's contents.
        final boolean[] done = {false};
        repo.saveUserRecords(Arrays.asList(member(11, "张三", "zhangsan"), member(12, "李四", "lisi")),
                new UserRepository.Callback() {
                    public void onDone() {
                        done[0] = true;
                    }
                });
        runTasks();
        assertTrue(done[0]);

        // Searching matches a name by its first character, or a record's pinyin. A query with no
        // match gives an empty list, and an empty query gives null.
        assertEquals(Arrays.asList(11L), ids(repo.searchUsers("张")));
        assertEquals(Arrays.asList(12L), ids(repo.searchUsers("lisi")));
        assertEquals(0, repo.searchUsers("wang").size());
        assertNull(repo.searchUsers(""));

        OnlineUserManager.clearCaches();
        // After clearCaches, this lookup has to build the user from the stored record.
        User u = repo.getUserById(11L, false, true);
        assertEquals("张三", u.getName());
        assertEquals(9011, u.number);
        assertEquals(User.Sex.FEMALE, u.getSex());
        assertEquals("p11.jpg", u.photo);
        assertEquals("sign11", u.getCompanySign());
        assertEquals(1.5, u.position, 0);
        // the server sends members no phone numbers: none must show
        assertEquals("", u.getMobile());
        assertEquals("", u.getUsername());
        // Once the lookup by id has loaded the user, the lookup by open id returns that same
        // instance.
        assertSame(u, repo.getUserByOpenId(u.getOpenId(), false));
    }

    @Test
    public void aContactSavedFromItsJsonLoadsBackAndIsFoundByPhone() throws Exception {
        User u = contact(21, "\"Number\":5021,\"DisplayName\":\"王五\",\"Py\":\"wangwu\",\"Mobile\":\"13800001111\","
                + "\"Tel\":\"0105550\",\"Photo\":\"w.jpg\",\"Sign\":\"hi\",\"Remark\":\"老王\",\"Sex\":0,\"Position\":2,\"GroupID\":3");
        // Per the assertions further down, clientType 1 loads back as MOBILE and the user counts
        // as online.
        u.setStates("[{\"clientType\":1,\"osType\":3,\"stateType\":1}]");
        repo.saveUsers(Arrays.asList(u), null);
        runTasks();

        OnlineUserManager.clearCaches();
        User back = repo.getUserByOpenId(u.getOpenId(), false);
        // A different instance, so every field checked below made the round trip through the
        // store.
        assertNotSame(u, back);
        assertEquals(21, back.id);
        assertEquals("王五", back.getName());
        assertEquals("13800001111", back.getMobile());
        assertEquals("0105550", back.getTel());
        assertEquals("hi", back.getSign());
        assertEquals("老王", back.remark);
        // A "Sex" value of 0 loads back as MALE.
        assertEquals(User.Sex.MALE, back.getSex());
        assertEquals(3, back.groupId);
        assertEquals(UserStatus.ClientType.MOBILE, back.getStatus().getClientType());
        assertTrue(back.isOnline());

        assertEquals(21, repo.getUserByPhone("13800001111").id);
        assertEquals(Arrays.asList(21L), ids(repo.searchUsers("1380000")));
        // The remark 老王 is found by the search text "laowang".
        assertEquals(Arrays.asList(21L), ids(repo.searchUsers("laowang")));
        // a phone lookup matches a whole number only
        assertNull(repo.getUserByPhone("1380000"));
        assertNull(repo.getUserByPhone(""));
    }

    @Test
    public void aChangedPhoneNumberAloneIsSaved() throws Exception {
        User u = contact(31, "\"Number\":1,\"DisplayName\":\"赵六\",\"Mobile\":\"13900000001\"");
        repo.saveUsers(Arrays.asList(u), null);
        runTasks();
        // after a restart the contact comes from the store, then the server sends a new number
        OnlineUserManager.clearCaches();
        u = repo.getUserById(31L, false, true);
        // The parsed user is discarded. The save below passes u, which was loaded from the store,
        // and the assertions expect the new number, so this parse of the same UID has to update u.
        contact(31, "\"Number\":1,\"DisplayName\":\"赵六\",\"Mobile\":\"13900000002\"");
        repo.saveUsers(Arrays.asList(u), null);
        runTasks();

        OnlineUserManager.clearCaches();
        assertNull(repo.getUserByPhone("13900000001"));
        assertEquals(31, repo.getUserByPhone("13900000002").id);
    }

    @Test
    public void aContactChangedOutsideABatchIsSavedOnItsOwn() throws Exception {
        User u = contact(41, "\"Number\":1,\"DisplayName\":\"钱七\"");
        // saveUserAsync saves a single user outside any batch. The second call sends the same
        // object again after its sign has changed.
        OnlineUserManager.getInstance().saveUserAsync(u);
        runTasks();
        u.setSign("busy today");
        OnlineUserManager.getInstance().saveUserAsync(u);
        runTasks();

        OnlineUserManager.clearCaches();
        assertEquals("busy today", repo.getUserById(41L, false, true).getSign());
    }

    @Test
    public void anUnknownIdGivesNothingOrAnUnsavedPlaceholder() throws Exception {
        // Passing false gives null for an unknown id. Passing true creates a placeholder, which
        // stays in memory without being saved, so clearCaches drops it.
        assertNull(repo.getUserById(51L, false, true));
        User placeholder = repo.getUserById(51L, true, true);
        assertEquals(51, placeholder.id);
        assertSame(placeholder, repo.getUserById(51L, false, true));
        OnlineUserManager.clearCaches();
        assertNull(repo.getUserById(51L, false, true));

        // the device and "all members" entries always exist
        assertEquals(ContactManager.ID_DEVICE, repo.getUserById(ContactManager.ID_DEVICE, false, true).id);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.at_all_team_members),
                repo.getUserById(ContactManager.ID_EXTRA, true, true).getName());
        // An open id that is not known gives null.
        assertNull(repo.getUserByOpenId("0123456789abcdef", false));
    }
}

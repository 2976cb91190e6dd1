/*
 * Tests UserGroup as a tree of named groups holding user ids: the branch paths a user sits in,
 * counting, lookup and removal across the tree, and sorting users by online state and name through
 * the contacts that OnlineUserManager hands out.
 */
package com.beltatra.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.beltatra.api.LoginInformation;
import com.beltatra.api.OnlineUserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UserGroupTest {

    /**
     * Builds a group whose users are added in argument order. A repeated id is passed to addUser
     * twice, which lets a test check how duplicates count.
     */
    private UserGroup group(long id, String name, Long... users) {
        UserGroup g = new UserGroup();
        g.setId(id);
        g.setName(name);
        for (Long u : users) {
            g.addUser(u);
        }
        return g;
    }

    @Test
    public void aMemberIsPlacedInTheBranchesOfTheOrganisation() {
        UserGroup org = group(0, "公司", 1L);
        UserGroup sales = group(1, "销售", 2L, 3L);
        UserGroup north = group(2, "北区", 3L, 3L);
        sales.addGroup(north);
        org.addGroup(sales);
        org.addGroup(group(3, "研发", 3L));

        // User 3 is in 销售, in 北区 (added twice) and in 研发. Branch paths leave out the root and join
        // nested names with "/". User 1 is only in the root, so it has no branches.
        assertEquals(Arrays.asList("销售", "销售/北区", "研发"), org.getBranches(3));
        assertEquals(Arrays.asList(), org.getBranches(1));
        // The count is taken over distinct users, so users 1, 2 and 3 give 3 even though 3 was
        // added four times.
        assertEquals(3, org.getCount());
        assertEquals(3, org.getGroups(3).size());
        assertEquals(north, org.getGroup(2));

        User three = new User();
        three.id = 3;
        assertTrue(org.hasUser(three));
        // Removing user 3 is expected to take it out of every subgroup, dropping the count to 2.
        org.removeUser(three);
        assertFalse(org.hasUser(three));
        assertEquals(2, org.getCount());
    }

    @Test
    public void aGroupListsOnlineContactsFirstThenByNameAndUnknownOnesLast() {
        // Sets the signed-in user id to 7000000 plus the low 24 bits of nanoTime before contacts
        // are looked up.
        LoginInformation.getInstance().setUserId(7000000 + (System.nanoTime() & 0xFFFFFF));
        User offline = OnlineUserManager.getContactById(801L, true, true);
        offline.setName("安");
        User online = OnlineUserManager.getContactById(802L, true, true);
        online.setName("赵");
        // A state with stateType 1 marks 802 as online, while 801 and 803 have no states.
        online.setStates("[{\"clientType\":1,\"osType\":3,\"stateType\":1}]");
        User other = OnlineUserManager.getContactById(803L, true, true);
        other.setName("白");
        UserGroup friends = group(0, "好友", 899L, 801L, 803L, 802L);
        UserGroup sub = group(1, "同学", 803L, 802L);
        friends.addGroup(sub);

        friends.sort(RuntimeEnvironment.getApplication());
        // The expected order is online 802 first, then the offline ones by name, 安 (801) before 白
        // (803), and last 899, which no contact was given a name for. The sort also reorders the
        // subgroup, where 802 moves ahead of 803.
        assertEquals(Arrays.asList(802L, 801L, 803L, 899L), friends.getUsers());
        assertEquals(Arrays.asList(802L, 803L), sub.getUsers());
    }
}

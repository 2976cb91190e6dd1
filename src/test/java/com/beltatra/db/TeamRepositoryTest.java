/*
 * Round-trips teams between TeamManager's in-memory cache and TeamRepository's store: a team
 * filled with members, remarks, identities, groups and duties is saved, the cache is cleared, and
 * the reloaded copy is compared field by field. Further tests cover rewriting, removing and an
 * unnamed team. Each test sets a new random user id first, so it works on its own account.
 */
package com.beltatra.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.beltatra.api.LoginInformation;
import com.beltatra.api.TeamManager;
import com.beltatra.message.MemberIdentity;
import com.beltatra.message.TeamInfo;
import com.beltatra.message.UserGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TeamRepositoryTest {

    private final TeamRepository repo = TeamRepository.getInstance();

    @Before
    public void signIn() {
        LoginInformation.getInstance().setUserId(3000000 + (System.nanoTime() & 0xFFFFFF));
    }

    private TeamInfo savedTeam(long id) {
        // getTeam with true creates the team in the cache when it is not there.
        TeamInfo team = TeamManager.getTeam(id, true);
        team.setName("研发部");
        team.setOrder(3);
        team.setPhoto("t.jpg");
        HashMap<Long, String> remarks = new HashMap<Long, String>();
        remarks.put(2L, "小二");
        HashMap<Long, String> identities = new HashMap<Long, String>();
        identities.put(1L, "老师");
        HashMap<Long, MemberIdentity> memberIdentities = new HashMap<Long, MemberIdentity>();
        MemberIdentity teacher = new MemberIdentity();
        teacher.getIdentities().add(1);
        memberIdentities.put(2L, teacher);
        // The lists passed are members 1, 2 and 3, manager 1 and gagged member 3, followed by
        // remarks, identity names and each member's identities.
        team.setTeamMembers(new ArrayList<Long>(Arrays.asList(1L, 2L, 3L)), new ArrayList<Long>(Arrays.asList(1L)),
                new ArrayList<Long>(Arrays.asList(3L)), remarks, identities, memberIdentities);
        UserGroup branch = new UserGroup();
        branch.setId(77);
        branch.setName("前端");
        branch.addUser(3);
        team.getUserGroup().addGroup(branch);
        // Duty 组长 is stored under the pair 9 and 2 and read back with the same pair.
        team.getUserTeamDuties().addDuty(9, 2, "组长");
        TeamManager.saveTeam(team);
        return team;
    }

    @Test
    public void aSavedTeamLoadsBackWithItsMembersAfterTheCacheIsCleared() {
        TeamInfo team = savedTeam(101);
        // Clearing the cache makes the next getTeam read from the store, which assertNotSame
        // confirms.
        TeamManager.clearCache();

        TeamInfo back = TeamManager.getTeam(101, false);
        assertNotSame(team, back);
        assertTrue(repo.hasTeam(101));
        assertEquals("研发部", back.getName());
        assertEquals(team.getNamePinYin(), back.getNamePinYin());
        assertEquals(3, back.getOrder(), 0);
        assertEquals("t.jpg", back.getPhoto());
        assertEquals(Arrays.asList(1L, 2L, 3L), back.getMemberList());
        assertEquals(Arrays.asList(1L), back.getManagerList());
        assertEquals(Arrays.asList(3L), back.getGagList());
        assertEquals("小二", back.getRemarks().get(2L));
        // The remark pinyin reads back as xiaoer for the remark 小二.
        assertEquals("xiaoer", back.getRemarksPinYin().get(2L));
        // Member 2 holds identity 1, and identity 1 is named 老师, so the name is resolved through
        // both maps.
        assertEquals("老师", back.getMemberIdentitiesName(2));
        assertEquals(Arrays.asList(3L), back.getGroup(77).getUsers());
        assertEquals("组长", back.getUserTeamDuties().getDuty(9, 2));
        // A team loaded from the store does not report its name as changed.
        assertFalse(back.isNameChanged());
    }

    @Test
    public void aRenamedTeamIsRewritten() {
        TeamInfo team = savedTeam(102);
        team.setName("测试部");
        team.setOrder(5);
        // Saving again overwrites the stored name and order and keeps the three members.
        TeamManager.saveTeam(team);
        TeamManager.clearCache();

        TeamInfo back = TeamManager.getTeam(102, false);
        assertEquals("测试部", back.getName());
        assertEquals(5, back.getOrder(), 0);
        assertEquals(3, back.getMemberList().size());
    }

    @Test
    public void aRemovedTeamIsGoneFromCacheAndStore() throws Exception {
        TeamInfo team = savedTeam(103);
        TeamManager.getInstance().removeTeam(team);
        // removeTeam finishes its work on the repository's executor, so the test waits for it and
        // idles the main looper before checking.
        repo.executor.submit(new Runnable() {
            public void run() {
            }
        }).get();
        ShadowLooper.idleMainLooper();
        assertFalse(repo.hasTeam(103));
        assertNull(TeamManager.getTeam(103, false));
    }

    @Test
    public void anUnknownTeamIsCreatedOnlyWhenAskedAndNotStored() {
        assertNull(TeamManager.getTeam(104, false));
        TeamInfo empty = TeamManager.getTeam(104, true);
        assertEquals(104, empty.getId());
        // The created team stays cached, so a later lookup without create returns it.
        assertEquals(empty, TeamManager.getTeam(104, false));
        assertFalse(repo.hasTeam(104));
        // a team without a name is never written
        TeamManager.saveTeam(empty);
        assertFalse(repo.hasTeam(104));
    }
}

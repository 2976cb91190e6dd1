/*
 * Builds a two-level company tree of teams and checks which teams list a user, either as a direct
 * member or inside a team's organisation groups, how many team entries the tree counts, and
 * whether a team is found below the root.
 */
package com.beltatra.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beltatra.api.LoginInformation;
import com.beltatra.api.TeamManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CompanyStructureTest {

    private TeamInfo team(long id, Long... members) {
        // The team comes from TeamManager by id, with the flag set to true, and the given user ids
        // are appended to its member list.
        TeamInfo team = TeamManager.getTeam(id, true);
        team.getMemberList().addAll(Arrays.asList(members));
        return team;
    }

    @Test
    public void aUsersTeamsAreTheStructureTeamsListingItAsMemberOrInTheOrganisation() {
        // The low 24 bits of the clock (at most 16777215) are added, so each run signs in as a
        // different user id.
        LoginInformation.getInstance().setUserId(7000000 + (System.nanoTime() & 0xFFFFFF));
        CompanyStructure root = new CompanyStructure();
        CompanyStructure dept = new CompanyStructure();
        root.addGroup(dept);
        root.addTeam(team(9101, 5L));
        TeamInfo org = team(9102);
        // Team 9102 has no direct members; user 5 is only in a group of its user group.
        org.getUserGroup().addGroup(new UserGroup());
        org.getUserGroup().getGroups().get(0).addUser(5);
        dept.addTeam(org);
        dept.addTeam(team(9103, 6L));
        TeamInfo twice = team(9104, 5L);
        root.addTeam(twice);
        dept.addTeam(twice);
        // Team 9104 goes into the root once and into the department twice.
        dept.addTeam(twice);

        // The root's teams come before the department's, 9103 is left out because it lists only
        // user 6, and 9104 appears once although it was added at two levels.
        assertEquals(Arrays.asList(9101L, 9104L, 9102L), root.getUserTeams(5));
        // The count is 5: two at the root plus three in the department, since the second add of
        // 9104 to the same department is not counted.
        assertEquals(5, root.getCount());
        assertTrue(root.hasTeam(org));
    }
}

/*
 * Exercises TeamInfo and its helpers under Robolectric: the letter index of members, identity
 * labels, lookup in the branch tree, discussion membership, the member grid of ListTeamMemberView,
 * photo URLs, a JSON round trip of family relations, and duty lists. Most tests build a fresh
 * TeamInfo and fill only the parts they check. The discussion test changes the ungrouped teams of
 * the ContactManager singleton, so it removes its team again before it ends.
 */
package com.beltatra.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.GridView;
import android.widget.TextView;

import com.beltatra.api.ContactManager;
import com.beltatra.view.ListTeamMemberView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import vos.hs.R;

@RunWith(RobolectricTestRunner.class)
public class TeamInfoTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void membersAreIndexedByLetterWithOrderedMembersOnTop() {
        HashMap<Long, String> names = new HashMap<Long, String>();
        HashMap<Long, String> pinyins = new HashMap<Long, String>();
        HashMap<Long, Double> orders = new HashMap<Long, Double>();
        // Each row is a name and an order value, and the name doubles as its own pinyin. The
        // 1-based ids give zhou=1, zhang=2, li=3, 123=4, wang=5 and zhao=6.
        String[][] members = {{"zhou", "0"}, {"zhang", "0"}, {"li", "2"}, {"123", "0"}, {"wang", "5"}, {"zhao", "0"}};
        for (int i = 0; i < members.length; i++) {
            long id = i + 1;
            names.put(id, members[i][0]);
            pinyins.put(id, members[i][0]);
            orders.put(id, Double.valueOf(members[i][1]));
        }
        HashMap<Long, String> remarks = new HashMap<Long, String>();
        // The remark "ai" of member 6 is expected to take the place of its name when indexing, so
        // zhao lands under A rather than Z.
        remarks.put(6L, "ai");

        // The id list repeats member 1 at its end, and the Z section is expected to hold it only
        // once.
        List<LetterSection> sections = TeamInfo.getLetterSections(context, Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L, 1L),
                remarks, names, pinyins, orders);
        List<String> letters = new ArrayList<String>();
        for (LetterSection s : sections) {
            letters.add(s.getLetter());
        }
        // Members whose order is 0 are grouped by the first letter of their pinyin, and "123" has
        // no letter, so it goes under "#". The members with a non-zero order, li and wang, are
        // gathered under "↑" instead of their letters.
        assertEquals(Arrays.asList("Z", "↑", "#", "A"), letters);
        // Within Z, zhang (2) comes before zhou (1) by pinyin.
        assertEquals(Arrays.asList(2L, 1L), sections.get(0).getUsers());
        // Inside the "↑" section, wang (order 5) is expected before li (order 2), so a larger
        // order ranks higher.
        assertEquals(Arrays.asList(5L, 3L), sections.get(1).getUsers());
        assertEquals(Arrays.asList(4L), sections.get(2).getUsers());
        assertEquals(Arrays.asList(6L), sections.get(3).getUsers());
    }

    @Test
    public void aMemberShowsItsIdentityLabels() {
        TeamInfo team = new TeamInfo();
        HashMap<Long, String> identities = new HashMap<Long, String>();
        identities.put(1L, "老师");
        identities.put(2L, "家长");
        HashMap<Long, MemberIdentity> memberIdentities = new HashMap<Long, MemberIdentity>();
        // Member 7 carries identity ids 1, 3 and 2, but only 1 and 2 have names. The label is
        // therefore "老师,家长", with 3 left out and the names in the order the ids are listed.
        memberIdentities.put(7L, new MemberIdentity(com.alibaba.fastjson.JSON.parseArray("[1,3,2]")));
        team.setTeamMembers(new ArrayList<Long>(), new ArrayList<Long>(), new ArrayList<Long>(),
                new HashMap<Long, String>(), identities, memberIdentities);
        assertEquals("老师,家长", team.getMemberIdentitiesName(7));
        // Member 8 has no identity entry, so it yields an empty label and no identity at all.
        assertEquals("", team.getMemberIdentitiesName(8));
        assertTrue(team.memberContainsIdentity(7, MemberIdentity.IDENTITY_STUDENT));
        assertFalse(team.memberContainsIdentity(8, MemberIdentity.IDENTITY_STUDENT));
    }

    @Test
    public void aBranchIsFoundAnywhereInTheTeamTree() {
        TeamInfo team = new TeamInfo();
        UserGroup a = new UserGroup();
        a.setId(1);
        UserGroup b = new UserGroup();
        b.setId(2);
        a.addGroup(b);
        team.getUserGroup().addGroup(a);
        assertSame(b, team.getGroup(2));
        assertSame(team.getUserGroup(), team.getGroup(0));
        assertNull(team.getGroup(3));
    }

    @Test
    public void aTeamIsADiscussionWhenListedAmongTheDiscussions() {
        TeamInfo team = new TeamInfo();
        team.setId(9001);
        assertFalse(team.isDiscussion());
        ContactManager.getInstance().getUngroupedTeams().addTeam(team);
        assertTrue(team.isDiscussion());
        ContactManager.getInstance().getUngroupedTeams().delTeam(team);
        assertFalse(team.isDiscussion());
    }

    /**
     * Builds the view of the adapter's last tile with a null convertView and reads its name text.
     */
    private static String lastTile(ListTeamMemberView view) {
        GridView grid = (GridView) view.findViewById(R.id.grid_view_team_member);
        int last = grid.getAdapter().getCount() - 1;
        return ((TextView) grid.getAdapter().getView(last, null, grid).findViewById(R.id.text_view_name)).getText().toString();
    }

    @Test
    public void aTeamTooBigForTheGridEndsInAMoreTileAndKeepsItsMembers() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TeamInfo team = new TeamInfo();
        team.setId(9002);
        List<Long> group = new ArrayList<Long>();
        for (long id = 1; id <= 200; id++) {
            group.add(id);
            team.getMemberList().add(id);
        }
        ListTeamMemberView view = new ListTeamMemberView(activity);
        view.setMaxLines(1);
        view.setTeam(team, group);
        assertEquals(200, group.size());
        assertEquals("更多", lastTile(view));
        view.setTeam(team, null);
        assertEquals(200, team.getMemberList().size());
        assertEquals("更多", lastTile(view));
    }

    @Test
    public void theTeamPhotoIsDownloadedByItsTeamKey() {
        TeamInfo team = new TeamInfo();
        team.setId(42);
        assertEquals("", team.getPhotoURL());
        team.setPhoto("a.jpg");
        assertTrue(team.getPhotoURL().contains(Uri.encode("teams/42/photos/a.jpg")));
        assertEquals(TeamInfo.TeamType.TEAM, TeamInfo.TeamType.valueOf(57));
    }

    @Test
    public void aSavedTeamKeepsItsFamilyRelations() {
        TeamInfo team = new TeamInfo();
        team.getFamilyRelations().addRelation(1, 2, "父亲");
        TeamInfo back = new TeamInfo();
        // After toJSONString and fromJSONString, the relation added between 1 and 2 is expected to
        // be readable from both sides: among the child relations of 1 and among the parent
        // relations of 2.
        back.fromJSONString(team.toJSONString());
        assertEquals("父亲", back.getFamilyRelations().getChildRelations(1).getRelation(2L));
        assertEquals("父亲", back.getFamilyRelations().getParentRelations(2).getRelation(1L));
    }

    @Test
    public void aTeamWhoseMembersAreNotLoadedHasNoLetterSections() {
        // A new TeamInfo has no members loaded and is expected to give an empty list rather than
        // null.
        assertTrue(new TeamInfo().getLetterSections(context).isEmpty());
    }

    @Test
    public void aMemberShowsEachOfItsCurrentDutiesOnce() {
        UserTeamDuties duties = new UserTeamDuties();
        // Duties added under the same first argument (9) replace each other, so only "副组长"
        // remains. A duty under another first argument (8) is added to them, and the result is
        // joined with a comma.
        duties.addDuty(9, 2, "组长");
        duties.addDuty(9, 2, "副组长");
        assertEquals("副组长", duties.getDuties(2));
        duties.addDuty(8, 2, "组长");
        assertEquals("副组长,组长", duties.getDuties(2));
    }
}

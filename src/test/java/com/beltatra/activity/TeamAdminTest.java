/*
 * Tests zhangsan as owner of a team built directly in the server's state, with lisi driven as a
 * peer over the API. team seeds the team, openInfo opens its chat settings, and manage
 * long-presses a member row found by row. Every change is checked twice: on the server through
 * lisi's GetTeamMembers, read by member, and in the client's TeamManager. The second test disbands
 * a team, first with a wrong password and then with the right one.
 */
package com.beltatra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.api.TeamManager;
import com.beltatra.host.AppHost;
import com.beltatra.host.Peer;
import com.beltatra.standin.StandInServer;
import com.beltatra.standin.StandInState;
import com.beltatra.view.ListItemView;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vos.hs.R;

/** zhangsan (the app) owns a discussion and a team with lisi (a peer) and wangwu and manages them. */
@RunWith(RobolectricTestRunner.class)
public class TeamAdminTest {

    /** A team of zhangsan's with lisi and wangwu in which lisi has spoken, so it is on the recent list. */
    private static long team(Peer lisi, String name, boolean discussion) throws Exception {
        // The team is created under the state's monitor: owner 1, with lisi (2) and wangwu (3)
        // added as members.
        StandInState state = StandInServer.start().state;
        long teamId;
        synchronized (state) {
            StandInState.Team team = state.newTeam(name, 1, discussion);
            team.members.addAll(Arrays.asList(2L, 3L));
            teamId = team.id;
        }
        // The team is inserted straight into the state, not created through the app, so lisi's
        // message is what makes it reach the client's recent list where openInfo finds it by name.
        lisi.call("/api/Message/SendTeamMessage", "UUID", UUID.randomUUID(), "TeamID", teamId, "Type", 0, "Content", "你好", "At", "[]");
        return teamId;
    }

    /** Opens the team's chat settings from the recent list. */
    private static void openInfo(AppHost host, String name) {
        ChatTest.tap(host, name);
        assertTrue(host.runUntilFront(ChatActivity.class, 10));
        host.front().findViewById(R.id.image_view_more).performClick();
        assertTrue(host.runUntilFront(ChatInfoActivity.class, 10));
    }

    /** The member's field (A role, G gag) as lisi reads the members, or -1 for one not in the team. */
    private static int member(Peer lisi, long teamId, long uid, String field) {
        // Versions of -1 ask for the full member list. A missing Members array leaves the loop at
        // once and gives -1.
        JSONArray members = ChatTest.call(lisi, "/api/Team/GetTeamMembers", "TeamID", teamId, "MembersVer", -1, "OrgVer", -1).getJSONArray("Members");
        for (int i = 0; members != null && i < members.size(); i++) {
            JSONObject m = members.getJSONObject(i);
            if (m.getLongValue("U") == uid) {
                return m.getIntValue(field);
            }
        }
        return -1;
    }

    private static ListItemView row(View view, long uid) {
        // isShown skips rows in screens behind the front one, so only the visible member list
        // matches.
        if (view instanceof ListItemView && view.isShown() && ((ListItemView) view).getUser() != null
                && ((ListItemView) view).getUser().id == uid) {
            return (ListItemView) view;
        }
        // The tree is searched depth-first, and the first matching row in child order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListItemView found = row(((ViewGroup) view).getChildAt(i), uid);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Long-presses the member's row and picks the menu item (a removal is confirmed). */
    private static void manage(AppHost host, long uid, int item) {
        // The row is looked up again after the wait, because the list may have been rebuilt while
        // the test waited.
        assertTrue(host.runUntil(() -> row(host.front().getWindow().getDecorView(), uid) != null, 10));
        ListItemView row = row(host.front().getWindow().getDecorView(), uid);
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        // The long-press listener is called directly with the row's adapter position and id, just
        // as a real long press on that row would.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The menu item is matched by its label text. An item missing from the menu gives index
        // -1.
        int index = Arrays.asList(shadowOf(menu).getItems()).indexOf(host.front().getString(item));
        shadowOf(menu).clickOnItem(index);
        // Only the removal item opens a second dialog that must be confirmed.
        if (item == R.string.remove_user_from_team) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        host.pump();
    }

    @Test
    public void theOwnerSetsAdminsMutesAndKicks() throws Exception {
        StandInServer.start();
        Peer lisi = new Peer("lisi");
        // A random 4-character suffix makes the name unique, so tapping it by name finds this
        // run's team and not one left by an earlier run.
        String name = "球队" + UUID.randomUUID().toString().substring(0, 4);
        // Passing true here makes the team a discussion, and the disband test passes false.
        long teamId = team(lisi, name, true);
        AppHost host = AppHost.signIn("zhangsan");
        openInfo(host, name);
        host.front().findViewById(R.id.layout_members_list).performClick();
        assertTrue(host.runUntilFront(TeamMemberActivity.class, 10));

        manage(host, 2, R.string.add_manager_from_team);
        // Each change is awaited first on the server, through lisi's view, and then in the
        // client's cached team. In member's output, A is 1 for a manager and G is 1 for a muted
        // member.
        assertTrue(host.runUntil(() -> member(lisi, teamId, 2, "A") == 1, 10));
        assertTrue(host.runUntil(() -> TeamManager.getTeam(teamId, false).getManagerList().contains(2L), 10));
        manage(host, 2, R.string.remove_manager_from_team);
        assertTrue(host.runUntil(() -> member(lisi, teamId, 2, "A") == 0, 10));
        assertTrue(host.runUntil(() -> !TeamManager.getTeam(teamId, false).getManagerList().contains(2L), 10));

        manage(host, 3, R.string.mute_somebody_in_team);
        assertTrue(host.runUntil(() -> member(lisi, teamId, 3, "G") == 1, 10));
        assertTrue(host.runUntil(() -> TeamManager.getTeam(teamId, false).getGagList().contains(3L), 10));
        manage(host, 3, R.string.un_mute_somebody_in_team);
        assertTrue(host.runUntil(() -> member(lisi, teamId, 3, "G") == 0, 10));
        assertTrue(host.runUntil(() -> !TeamManager.getTeam(teamId, false).getGagList().contains(3L), 10));

        manage(host, 3, R.string.remove_user_from_team);
        // After the kick, member returns -1 because uid 3 is absent from the list. The U field is
        // only used to look him up.
        assertTrue(host.runUntil(() -> member(lisi, teamId, 3, "U") == -1, 10));
        assertTrue(host.runUntil(() -> !TeamManager.getTeam(teamId, false).getMemberList().contains(3L), 10));
        // neither the open list nor, back on it, the settings screen shows him
        assertTrue(host.runUntil(() -> row(host.front().getWindow().getDecorView(), 3) == null, 5));
        // Finishing the member list returns to the settings screen, which must also refresh: it
        // shows 2群成员 and no longer 王五.
        host.front().finish();
        assertTrue(host.runUntilFront(ChatInfoActivity.class, 10));
        assertTrue(host.runUntil(() -> ChatTest.shows(host.front(), "2群成员") && !ChatTest.shows(host.front(), "王五"), 5));
        host.close();
    }

    @Test
    public void theOwnerDisbandsATeamWithHisPassword() throws Exception {
        StandInServer.start();
        Peer lisi = new Peer("lisi");
        String name = "项目组" + UUID.randomUUID().toString().substring(0, 4);
        long teamId = team(lisi, name, false);
        AppHost host = AppHost.signIn("zhangsan");
        openInfo(host, name);
        assertTrue(host.runUntil(() -> ChatTest.shows(host.front(), host.front().getString(R.string.disband_team)), 10));

        // The wrong password comes first, so the team is still there for the second attempt.
        // 123456 is zhangsan's sign-in password.
        for (String password : new String[] {"654321", "123456"}) {
            host.front().findViewById(R.id.button_quit_team).performClick();
            Dialog ask = ShadowDialog.getLatestDialog();
            ((EditText) ask.findViewById(R.id.edit_text_input)).setText(password);
            ask.findViewById(R.id.button_confirm).performClick();
            // After each confirm, pump gives the request time to run before the outcome is
            // checked.
            host.pump();
            if (password.equals("654321")) {
                // a wrong password keeps the team
                String wrong = host.front().getString(R.string.disband_team_fail_with_wrong_password);
                assertTrue(host.runUntil(() -> wrong.equals(ShadowToast.getTextOfLatestToast()), 10));
                assertEquals(ChatInfoActivity.class, host.front().getClass());
            }
        }
        // A successful disband closes the chat screens and returns to the main screen.
        assertTrue(host.runUntilFront(MainActivity.class, 10));
        StandInState state = StandInServer.start().state;
        synchronized (state) {
            assertFalse(state.teams.containsKey(teamId));
        }
        // The team is gone from the server's state and also from lisi's joined teams.
        assertFalse(ChatTest.call(lisi, "/api/Team/GetJoinTeams", "Ver", -1).toJSONString().contains(name));
        host.close();
    }
}

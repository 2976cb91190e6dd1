/*
 * Drives a discussion's life cycle and member management through TeamManager and ApiHelper
 * requests against a local server started by StandInServer.start(), and checks each step on both
 * sides: the server's StandInState team and the client's TeamInfo, contact lists and recent-chat
 * list. Each test signs in as zhangsan, who is id 1 in the member lists checked, and closes the
 * Signed session in finally even when an assertion fails. Steps run in order on one team, and each
 * waits with s.until for the asynchronous reply before asserting.
 */
package com.beltatra.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.service.Signed;
import com.beltatra.message.Message2.ChatType;
import com.beltatra.message.TeamInfo;
import com.beltatra.message.User;
import com.beltatra.standin.StandInServer;
import com.beltatra.standin.StandInState;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Discussions: create, invite, rename and quit, as the chat screens call them. */
@RunWith(RobolectricTestRunner.class)
public class TeamManagerTest {

    /**
     * True when the recent-chat list holds a team conversation for teamId; the category check
     * keeps a user or app chat with the same numeric id from matching.
     */
    private static boolean listed(long teamId) {
        for (com.beltatra.message.Conversation c : AppPreferenceManager.getInstance().recentMessages) {
            if (c.getCategory() == ChatType.TEAM_MESSAGE && c.getCategoryID() == teamId) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aDiscussionIsCreatedJoinedRenamedAndLeft() {
        Signed s = Signed.in("zhangsan");
        try {
            TeamManager teams = TeamManager.getInstance();
            StandInState state = StandInServer.start().state;
            User lisi = OnlineUserManager.getContactById(2L, true, true);
            User wangwu = OnlineUserManager.getContactById(3L, true, true);
            // One-slot holder so the lambda can hand the reply back; a failed call stores an empty
            // object, so the wait ends either way and the checks that follow decide the outcome.
            JSONObject[] reply = new JSONObject[1];
            ApiHelper.ResponseCallback done = (ok, code, json) -> {
                reply[0] = ok ? json : new JSONObject();
                return true;
            };

            teams.createDiscussion("读书会", Collections.singletonList(lisi), done);
            assertTrue(s.until(() -> reply[0] != null));
            // The new team's id is read from the reply under TeamManager.RESULT_ID and keys the
            // server's team map.
            long id = reply[0].getLongValue(TeamManager.RESULT_ID);
            StandInState.Team onServer = state.teams.get(id);
            // The creator comes first, then the invited contact: ids 1 and 2 in that order.
            assertEquals(Arrays.asList(1L, 2L), Arrays.asList(onServer.members.toArray()));
            assertTrue(listed(id));
            // a later refresh of the joined teams (the server's push asks for one) keeps it
            ContactManager.getInstance().fetchJoinTeams(false);
            // Waits both for the team to appear among the ungrouped teams and for ApiHelper to
            // have no requests left, so the refresh has finished before the recent list is checked
            // again.
            assertTrue(s.until(() -> ContactManager.getInstance().getUngroupedTeams().getTeams().contains(id) && ApiHelper.getInstance().pendingRequests.isEmpty()));
            TeamInfo team = TeamManager.getTeam(id, false);
            assertNotNull(team);
            assertTrue(listed(id));

            // Cleared before each call so s.until waits for this call's reply and not the previous
            // one's.
            reply[0] = null;
            teams.inviteMembers(team, Collections.singletonList(wangwu), done);
            assertTrue(s.until(() -> reply[0] != null));
            assertTrue(onServer.members.contains(3L));

            reply[0] = null;
            teams.updateTeamName(team, "读书会2", done);
            assertTrue(s.until(() -> reply[0] != null));
            assertEquals("读书会2", onServer.name);
            assertEquals("读书会2", TeamManager.getTeam(id, false).getName());

            reply[0] = null;
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("TeamID", id);
            // Quitting goes through ApiHelper.addRequest with QuitTeamResponseHandler, which is
            // given the manager, the team and the done callback.
            ApiHelper.getInstance().addRequest("/api/Team/QuitTeam", params, true, false, new QuitTeamResponseHandler(teams, team, done));
            assertTrue(s.until(() -> reply[0] != null));
            // After quitting, user 1 is gone on the server and the team is dropped from both the
            // ungrouped teams and the recent list.
            assertFalse(onServer.members.contains(1L));
            assertFalse(ContactManager.getInstance().getUngroupedTeams().getTeams().contains(id));
            assertFalse(listed(id));
        } finally {
            s.close();
        }
    }

    /** Sends a member action as the member list screen does; true when the handler heard success. */
    private static boolean act(Signed s, String path, TeamInfo team, User user, String gag, java.util.function.Function<ApiHelper.ResponseCallback, ApiHelper.ResponseCallback> handler) {
        // Null until the callback runs, so the wait below can tell no answer yet from a failed
        // one.
        Boolean[] ok = new Boolean[1];
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("TeamID", team.getId());
        params.put("Member", user.id);
        if (gag != null) {
            params.put("Gag", gag);
        }
        // handler wraps the inner callback in the screen's response handler; the asserts after
        // each act show that this handler updates the local TeamInfo.
        ApiHelper.getInstance().addRequest(path, params, true, false, handler.apply((success, code, json) -> {
            ok[0] = success;
            return true;
        }));
        // False both when the wait gives up and when the handler reports failure.
        return s.until(() -> ok[0] != null) && ok[0];
    }

    @Test
    public void theOwnerMakesAMemberAdminMutesAndRemovesThem() {
        Signed s = Signed.in("zhangsan");
        try {
            TeamManager teams = TeamManager.getInstance();
            StandInState.Team onServer = StandInServer.start().state.teams.get(10L);
            // Team 10 already exists on the server; the wait lets its three members load into the
            // local team before any action is sent.
            assertTrue(s.until(() -> TeamManager.getTeam(10, false).getMemberList().size() == 3));
            TeamInfo team = TeamManager.getTeam(10, false);
            User wangwu = OnlineUserManager.getContactById(3L, true, true);

            assertTrue(act(s, "/api/Team/SetAdmin", team, wangwu, null, cb -> new SetAdminCallback(teams, team, wangwu, cb)));
            assertTrue(team.getManagerList().contains(3L));
            assertTrue(onServer.admins.contains(3L));
            assertTrue(act(s, "/api/Team/ChangeMemberGag", team, wangwu, "1", cb -> new MuteCallback(teams, team, wangwu, cb)));
            assertTrue(team.getGagList().contains(3L));
            assertTrue(onServer.gags.contains(3L));
            assertTrue(act(s, "/api/Team/KickMemeber", team, wangwu, null, cb -> new KickMemberCallback(teams, team, wangwu, cb)));
            assertFalse(team.getMemberList().contains(3L));
            assertFalse(onServer.members.contains(3L));
            // the owner cannot be removed
            User me = OnlineUserManager.getContactById(1L, true, true);
            // Removing user 1, the owner, is refused, so act returns false and the local member
            // list keeps id 1.
            assertFalse(act(s, "/api/Team/KickMemeber", team, me, null, cb -> new KickMemberCallback(teams, team, me, cb)));
            assertTrue(team.getMemberList().contains(1L));
        } finally {
            s.close();
        }
    }
}

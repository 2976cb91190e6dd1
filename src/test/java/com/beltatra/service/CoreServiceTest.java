package com.beltatra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.api.ApiHelper;
import com.beltatra.api.AppPreferenceManager;
import com.beltatra.api.AppRegistry;
import com.beltatra.api.ContactManager;
import com.beltatra.api.LoginInformation;
import com.beltatra.api.MessageManager;
import com.beltatra.api.OnlineUserManager;
import com.beltatra.api.TeamManager;
import com.beltatra.db.MessageDao;
import com.beltatra.host.Peer;
import com.beltatra.message.Message2;
import com.beltatra.message.User;
import com.beltatra.message.Message2.ChatType;
import com.beltatra.standin.StandInServer;
import com.beltatra.standin.StandInState;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The core service as the app runs it: sign-in through its binder, the managers it wires, the
 * push link it hands the session to, and what it does when the server refuses the token.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {

    private static Message2 latest(ChatType type, long id) {
        return MessageDao.getInstance().getLatestMessage(type, id);
    }

    private static String content(ChatType type, long id) {
        Message2 m = latest(type, id);
        return m == null ? null : m.content;
    }

    @Test
    public void signingInFillsTheSessionContactsTeamsAndApps() {
        Signed s = Signed.in("zhangsan");
        try {
            LoginInformation info = LoginInformation.getInstance();
            assertEquals(1, info.userId);
            assertEquals(StandInServer.PUSH_PORT, info.notifyServerPort);
            assertTrue(info.canCreateDiscussion());
            ContactManager contacts = ContactManager.getInstance();
            assertTrue(s.until(() -> contacts.friends.hasUser(OnlineUserManager.getContactById(3L, true, true))));
            assertTrue(s.until(() -> "王经理".equals(OnlineUserManager.getContactById(3L, true, true).remark)));
            assertTrue(contacts.getJoinedTeams().getTeams().contains(10L));
            assertTrue(contacts.getUngroupedTeams().getTeams().contains(20L));
            assertTrue(s.until(() -> TeamManager.getTeam(10, false).getMemberList().size() == 3));
            AppRegistry apps = AppRegistry.getInstance();
            assertTrue(s.until(() -> apps.findApp(301) != null && apps.findApp(302) != null && apps.isSubscribed(apps.findApp(401))));
            assertTrue(s.until(() -> "2".equals(apps.getBadge(apps.findApp(301)))));
            assertTrue(s.until(() -> latest(ChatType.APP_MESSAGE, 301) != null));
        } finally {
            s.close();
        }
    }

    @Test
    public void aMessageGoesToTheOtherAccountAndTheAnswerComesBackByPush() throws Exception {
        Signed s = Signed.in("zhangsan");
        try {
            Peer lisi = new Peer("lisi");
            String text = "周五一起吃饭 " + System.nanoTime();
            MessageManager.getInstance().sendTextMessage(ChatType.USER_MESSAGE, lisi.uid, text, null);
            assertTrue(s.until(() -> text.equals(content(ChatType.USER_MESSAGE, lisi.uid)) && latest(ChatType.USER_MESSAGE, lisi.uid).callUserId > 0));
            JSONObject unread = lisi.call("/api/Message/GetUnreadMessages", "MaxID", 0);
            assertTrue(unread.getJSONArray("Messages").toJSONString().contains(text));

            String answer = "好的 " + System.nanoTime();
            long id = lisi.call("/api/Message/SendMessage", "Receiver", 1, "Type", 1, "Content", answer).getLongValue("ID");
            assertTrue(s.until(() -> answer.equals(content(ChatType.USER_MESSAGE, lisi.uid))));
            assertFalse(latest(ChatType.USER_MESSAGE, lisi.uid).read);
            AppPreferenceManager recent = AppPreferenceManager.getInstance();
            assertTrue(recent.hasUnread(ChatType.USER_MESSAGE, lisi.uid));
            assertTrue(recent.getUnreadCount(false) > 0);

            MessageManager.getInstance().clearUnreadMessages(ChatType.USER_MESSAGE, lisi.uid);
            StandInState state = StandInServer.start().state;
            assertTrue(s.until(() -> !recent.hasUnread(ChatType.USER_MESSAGE, lisi.uid) && state.readMark("u:1:2") >= id));
        } finally {
            s.close();
        }
    }

    @Test
    public void aTeamMessageIsFetchedWhenThePushNamesTheTeam() throws Exception {
        Signed s = Signed.in("zhangsan");
        try {
            String text = "周六几点集合 " + System.nanoTime();
            new Peer("lisi").call("/api/Message/SendTeamMessage", "TeamID", 20, "Type", 1, "Content", text, "At", "[]");
            assertTrue(s.until(() -> text.equals(content(ChatType.TEAM_MESSAGE, 20))));
            assertTrue(AppPreferenceManager.getInstance().hasUnread(ChatType.TEAM_MESSAGE, 20));
            assertTrue(s.until(() -> s.binder.coreService.teamPushTimes.isEmpty()));
        } finally {
            s.close();
        }
    }

    @Test
    public void aRestartedServiceResumesTheSavedSession() {
        Signed s = Signed.in("zhangsan");
        s.close();
        // the next process starts with empty managers
        ContactManager contacts = ContactManager.getInstance();
        contacts.friends.clear();
        Signed again = Signed.in(null);
        try {
            assertTrue(again.binder.isLoggedIn());
            assertEquals(1, LoginInformation.getInstance().userId);
            assertTrue(contacts.friends.hasUser(OnlineUserManager.getContactById(3L, true, true)));
            User[] found = new User[1];
            contacts.fetchBaseShowInfo("13800000003", (ok, user) -> found[0] = user);
            assertTrue(again.until(() -> found[0] != null));
            assertEquals("王五", found[0].getName());
            assertEquals("王经理", found[0].remark);
        } finally {
            again.close();
        }
    }

    @Test
    public void aRefusedTokenSignsInAgainAndTheRequestGoesThrough() {
        Signed s = Signed.in("zhangsan");
        try {
            CoreService core = s.binder.coreService;
            String oldToken = core.loginSession.tokenId;
            StandInState state = StandInServer.start().state;
            synchronized (state) {
                state.sessions.clear();
            }
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("UID", "lisi");
            JSONObject[] answer = new JSONObject[1];
            ApiHelper.getInstance().addRequest("/api/User/GetBaseShowInfo", params, false, false, (ok, code, json) -> {
                answer[0] = ok ? json : new JSONObject();
                return true;
            });
            assertTrue(s.until(() -> answer[0] != null));
            assertEquals(2, answer[0].getJSONArray("Infos").getJSONObject(0).getLongValue("UID"));
            assertNotEquals(oldToken, core.loginSession.tokenId);
            assertTrue(s.binder.isLoggedIn());
        } finally {
            s.close();
        }
    }

    @Test
    public void aPasswordChangedElsewhereEndsTheSession() {
        Signed s = Signed.in("zhangsan");
        StandInState state = StandInServer.start().state;
        JSONObject user = state.users.get(1L);
        String password = user.getString("PasswordMd5");
        try {
            synchronized (state) {
                user.put("PasswordMd5", "0");
                state.sessions.clear();
            }
            ContactManager.getInstance().fetchFriends(true);
            assertTrue(s.until(() -> !s.binder.isLoggedIn()));
            assertEquals("", s.binder.coreService.password);
            assertTrue(ApiHelper.getInstance().pendingRequests.isEmpty());
        } finally {
            synchronized (state) {
                user.put("PasswordMd5", password);
            }
            s.close();
        }
    }
}

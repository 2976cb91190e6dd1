package com.beltatra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.aidl.PushServiceProxy;
import com.beltatra.api.ApiHelper;
import com.beltatra.api.AppPreferenceManager;
import com.beltatra.api.AppRegistry;
import com.beltatra.api.ContactManager;
import com.beltatra.api.LoginInformation;
import com.beltatra.api.MessageManager;
import com.beltatra.api.OnlineUserManager;
import com.beltatra.api.TeamManager;
import com.beltatra.db.MessageDao;
import com.beltatra.db.UserRepository;
import com.beltatra.host.Peer;
import com.beltatra.message.EventNames;
import com.beltatra.message.Message2;
import com.beltatra.message.User;
import com.beltatra.message.Message2.ChatType;
import com.beltatra.standin.StandInServer;
import com.beltatra.standin.StandInState;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import vos.hs.R;

/**
 * The core service as the app runs it: sign-in through its binder, the managers it wires, the
 * push link it hands the session to, and what it does when the server refuses the token.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {

    /**
     * Reads the newest stored message of one chat from the MessageDao singleton, or null if there
     * is none. content maps that null to null, so it can be polled before a message arrives.
     */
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
    public void statusesNamingATeamMemberWhoIsNoContactSaveTheKnownOnesWithoutFault() throws Exception {
        // 赵六 joins 研发部, no contact of zhangsan; 王五, a friend online, leaves it (a member list sets statuses anew)
        StandInState state = StandInServer.start().state;
        StandInState.Team team = state.teams.get(10L);
        // Under the state's lock, user 4 is added and replaces user 3 as a member of team 10. The
        // finally block undoes both changes.
        synchronized (state) {
            state.users.put(4L, com.alibaba.fastjson.JSON.parseObject("{\"UID\": 4, \"Account\": \"zhaoliu\", \"Number\": 1004, \"DisplayName\": \"赵六\"}"));
            team.members.remove(3L);
            team.members.add(4L);
        }
        List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();
        // Every uncaught exception from any thread is recorded in a thread-safe list. The previous
        // default handler is kept so it can be restored in finally.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        // wangwu (user 3) is put online as a push peer before zhangsan signs in. The socket stays
        // open until finally, so user 3 stays online.
        java.net.Socket wangwuOnline = new Peer("wangwu").online();
        Signed s = Signed.in("zhangsan");
        try {
            assertTrue(s.until(() -> OnlineUserManager.getContactById(3L, false, true).isOnline()));
            // the store holds the status too
            UserRepository.getInstance().executor.submit(() -> { }).get();
            OnlineUserManager.clearCaches();
            assertTrue(OnlineUserManager.getContactById(3L, false, true).isOnline());
            // a background thread's exception reaches the handler as its thread ends
            s.host.runUntil(() -> !uncaught.isEmpty(), 1);
            // Comparing with an empty list makes a failure print the recorded exceptions
            // themselves.
            assertEquals(new ArrayList<Throwable>(), uncaught);
        } finally {
            s.close();
            wangwuOnline.close();
            Thread.setDefaultUncaughtExceptionHandler(before);
            synchronized (state) {
                team.members.remove(4L);
                team.members.add(3L);
                state.users.remove(4L);
            }
        }
    }

    @Test
    public void aMessageGoesToTheOtherAccountAndTheAnswerComesBackByPush() throws Exception {
        Signed s = Signed.in("zhangsan");
        try {
            Peer lisi = new Peer("lisi");
            // The nanoTime suffix makes the text unique, so a message from another run cannot
            // satisfy the check.
            String text = "周五一起吃饭 " + System.nanoTime();
            MessageManager.getInstance().sendTextMessage(ChatType.USER_MESSAGE, lisi.uid, text, null);
            // The stored message must carry the text and a callUserId above zero.
            assertTrue(s.until(() -> text.equals(content(ChatType.USER_MESSAGE, lisi.uid)) && latest(ChatType.USER_MESSAGE, lisi.uid).callUserId > 0));
            // lisi reads its unread messages from the server to confirm that the text was
            // delivered there.
            JSONObject unread = lisi.call("/api/Message/GetUnreadMessages", "MaxID", 0);
            assertTrue(unread.getJSONArray("Messages").toJSONString().contains(text));

            String answer = "好的 " + System.nanoTime();
            // lisi answers user 1 through the server, and the answer must reach zhangsan by push.
            // It is stored unread and marked unread in the recent list. Its id is kept for the
            // read-mark check.
            long id = lisi.call("/api/Message/SendMessage", "Receiver", 1, "Type", 1, "Content", answer).getLongValue("ID");
            assertTrue(s.until(() -> answer.equals(content(ChatType.USER_MESSAGE, lisi.uid))));
            assertFalse(latest(ChatType.USER_MESSAGE, lisi.uid).read);
            AppPreferenceManager recent = AppPreferenceManager.getInstance();
            assertTrue(recent.hasUnread(ChatType.USER_MESSAGE, lisi.uid));
            assertTrue(recent.getUnreadCount(false) > 0);

            // Clearing the unread messages is expected to clear the local mark and also move the
            // server's read mark for the chat key "u:1:2" to at least the answer's id.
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
            // lisi posts to team 20 with an empty At list. The push naming team 20 must lead to
            // the message being fetched and marked unread, and teamPushTimes is expected to drain
            // once that is done.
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
        AppPreferenceManager recent = AppPreferenceManager.getInstance();
        recent.recentMessages.clear();
        // Passing null signs no account in, so being logged in afterwards can only come from the
        // session saved by the first sign-in. That session is expected to restore user 1, friend 3
        // and the unread chat with user 2.
        Signed again = Signed.in(null);
        try {
            assertTrue(again.binder.isLoggedIn());
            assertEquals(1, LoginInformation.getInstance().userId);
            assertTrue(contacts.friends.hasUser(OnlineUserManager.getContactById(3L, true, true)));
            assertTrue(recent.hasUnread(ChatType.USER_MESSAGE, 2));
            assertTrue(recent.getUnreadCount(false) > 0);
            User[] found = new User[1];
            // A lookup by phone number must return 王五 together with the remark zhangsan gave that
            // contact.
            contacts.fetchBaseShowInfo("13800000003", (ok, user) -> found[0] = user);
            assertTrue(again.until(() -> found[0] != null));
            assertEquals("王五", found[0].getName());
            assertEquals("王经理", found[0].remark);
        } finally {
            again.close();
        }
    }

    @Test
    public void aFriendWhoEndsTheFriendshipLeavesTheContactsWhenThePushTellsOfIt() throws Exception {
        Signed s = Signed.in("zhangsan");
        StandInState state = StandInServer.start().state;
        List<JSONObject> friends;
        // The server's friend list is copied under the lock and written back in finally, because
        // lisi's unfriend call removes the friendship on the server.
        synchronized (state) {
            friends = new ArrayList<JSONObject>(state.friends);
        }
        try {
            ContactManager contacts = ContactManager.getInstance();
            User lisi = OnlineUserManager.getContactById(2L, true, true);
            assertTrue(contacts.isContact(lisi));
            // After lisi ends the friendship, the push must drop lisi from the contacts while
            // wangwu (3) stays.
            new Peer("lisi").call("/api/Friendships/RemoveFriend", "Friend", 1, "Unfriend", 1);
            assertTrue(s.until(() -> !contacts.isContact(lisi)));
            assertTrue(contacts.isContact(OnlineUserManager.getContactById(3L, true, true)));
        } finally {
            synchronized (state) {
                state.friends.clear();
                state.friends.addAll(friends);
            }
            s.close();
        }
    }

    @Test
    public void aRefusedTokenSignsInAgainAndTheRequestGoesThrough() {
        Signed s = Signed.in("zhangsan");
        try {
            CoreService core = s.binder.coreService;
            String oldToken = core.loginSession.tokenId;
            StandInState state = StandInServer.start().state;
            // Clearing the server's sessions makes zhangsan's token invalid. The next request is
            // expected to sign in again with a new token, still deliver lisi's info with UID 2,
            // and leave the binder logged in.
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

    /**
     * Registers a receiver on the host app for one action and collects every intent it hears in a
     * thread-safe list.
     */
    private static List<Intent> heard(Signed s, String action) {
        List<Intent> heard = new CopyOnWriteArrayList<Intent>();
        s.host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(action));
        return heard;
    }

    @Test
    public void aSignInWhoseLoginInfoCannotBeFetchedFailsWithTheServersCode() throws Exception {
        // A local server on a free port answers /api/Authorize with success and a ServerUrl
        // pointing back to itself. Every other path gets 500 with no body, so only the login info
        // fetch fails.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", ex -> {
            byte[] body = ("{\"Result\":1,\"UID\":1,\"TokenID\":\"t1\",\"TokenKey\":90,\"ServerUrl\":\"" + base + "\"}").getBytes("UTF-8");
            if (ex.getRequestURI().getPath().equals("/api/Authorize")) {
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            } else {
                ex.sendResponseHeaders(500, -1);
            }
            ex.close();
        });
        server.start();
        Signed s = Signed.in(null);
        try {
            CoreService core = s.binder.coreService;
            // debugMode and debugServer are set on the bound service before login, so that login
            // goes to this local server.
            core.loginSession.debugMode = true;
            core.loginSession.debugServer = base;
            List<Intent> results = heard(s, EventNames.getLoginResultAction());
            s.binder.login("zhangsan", "x");
            assertTrue(s.until(() -> !results.isEmpty()));
            // The login result broadcast must report failure, with the login_fail_server text
            // followed by the HTTP code (500). The binder must not be logged in, and signing must
            // be back to false.
            assertFalse(results.get(0).getBooleanExtra(EventNames.getResultAction(), true));
            assertEquals(core.getString(R.string.login_fail_server) + " (500)", results.get(0).getStringExtra(CoreService.getReasonKey()));
            assertFalse(s.binder.isLoggedIn());
            assertFalse(core.signing);
        } finally {
            s.close();
            server.stop(0);
        }
    }

    @Test
    public void aTokenThePushServerRefusesIsRenewedAndThePushLinkSignsInAgain() throws Exception {
        Signed s = Signed.in("zhangsan");
        try {
            CoreService core = s.binder.coreService;
            String oldToken = core.loginSession.tokenId;
            PushServiceProxy[] push = new PushServiceProxy[1];
            // Binds CorePushService directly to get its proxy, which shows the push service is
            // running alongside the core service.
            s.host.app.bindService(new Intent(s.host.app, CorePushService.class), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    push[0] = PushServiceProxy.PushServiceStub.asInterface(service);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
            assertTrue(s.until(() -> push[0] != null));
            List<Intent> states = heard(s, EventNames.getNotifyClientStateChangedAction());
            // Waiting for the pending requests to drain leaves nothing in flight when the sessions
            // are dropped.
            assertTrue(s.until(() -> ApiHelper.getInstance().pendingRequests.isEmpty()));
            StandInServer.start().dropSessions(1);
            // Only the last broadcast state counts, and after the drop it must be ON_DISCONNECT.
            assertTrue(s.until(() -> !states.isEmpty() && CorePushService.ON_DISCONNECT.equals(states.get(states.size() - 1).getStringExtra(EventNames.getStateCodeAction()))));
            // the heartbeat alarm, a minute on the looper's clock, brings the link back
            ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
            // Coming back must bring a new token, an ended sign-in, and ON_SIGN_SUCCESS as the
            // latest push state. A message sent by lisi that then arrives shows the renewed push
            // link delivers.
            assertTrue(s.until(() -> !oldToken.equals(core.loginSession.tokenId) && !core.signing
                    && !states.isEmpty() && CorePushService.ON_SIGN_SUCCESS.equals(states.get(states.size() - 1).getStringExtra(EventNames.getStateCodeAction()))));
            String text = "新的令牌 " + System.nanoTime();
            new Peer("lisi").call("/api/Message/SendMessage", "Receiver", 1, "Type", 1, "Content", text);
            assertTrue(s.until(() -> text.equals(content(ChatType.USER_MESSAGE, 2))));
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
                // Changing the stored password hash and clearing the sessions means a silent
                // re-sign-in cannot succeed. fetchFriends then forces a request that meets the
                // refused token. The session is expected to end, with the kept password cleared to
                // "" and no requests left pending. The hash is restored in finally.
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

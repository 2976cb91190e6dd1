package com.beltatra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.beltatra.host.AppHost;
import com.beltatra.host.Peer;
import com.beltatra.standin.StandInServer;
import com.beltatra.standin.StandInState;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import vos.hs.R;

/** The settings of a discussion lisi starts with zhangsan and wangwu: rename, then quit. */
@RunWith(RobolectricTestRunner.class)
public class ChatInfoTest {

    @Test
    public void aDiscussionIsRenamedAndLeft() throws Exception {
        StandInServer.start();
        Peer lisi = new Peer("lisi");
        String name = "爬山" + UUID.randomUUID().toString().substring(0, 4);
        // The team gets users 1, 2 and 3; user 1 is the signed-in account whose membership is
        // removed and checked later.
        long teamId = lisi.call("/api/Team/CreateDiscussion", "Name", name, "Users", "1,2,3").getLongValue("ID");
        String hello = "周六去爬山吗 " + UUID.randomUUID();
        lisi.call("/api/Message/SendTeamMessage", "UUID", UUID.randomUUID(), "TeamID", teamId, "Type", 0, "Content", hello, "At", "[]");
        AppHost host = AppHost.signIn("zhangsan");

        ChatTest.tap(host, name);
        assertTrue(host.runUntilFront(ChatActivity.class, 10));
        assertTrue(host.runUntil(() -> ChatTest.shows(host.front(), hello), 10));
        host.front().findViewById(R.id.image_view_more).performClick();
        assertTrue(host.runUntilFront(ChatInfoActivity.class, 10));
        // The settings screen loads the team name asynchronously, so the test waits for it to
        // show.
        assertTrue(host.runUntil(() -> ChatTest.shows(host.front(), name), 10));

        // rename through the text editor
        host.front().findViewById(R.id.layout_team_name).performClick();
        assertTrue(host.runUntilFront(ChangeInformationActivity.class, 10));
        String renamed = "郊游" + UUID.randomUUID().toString().substring(0, 4);
        ((EditText) host.front().findViewById(R.id.edit_text_value)).setText(renamed);
        host.front().findViewById(R.id.button_action).performClick();
        assertTrue(host.runUntilFront(ChatInfoActivity.class, 10));
        assertTrue(host.runUntil(() -> ChatTest.shows(host.front(), renamed), 10));
        StandInState state = StandInServer.start().state;
        synchronized (state) {
            // The rename must have reached the server's team record, not just the screen.
            assertEquals(renamed, state.teams.get(teamId).name);
        }

        // a text the server refuses (zhangsan is out of the team for a moment) is marked failed;
        // resent once he is invited back, it arrives
        host.front().onBackPressed();
        assertTrue(host.runUntilFront(ChatActivity.class, 10));
        // Removing user 1 under the lock makes the server refuse his next team message.
        synchronized (state) {
            state.teams.get(teamId).members.remove(1L);
        }
        String text = "等等我 " + UUID.randomUUID();
        ChatTest.send(host, text);
        assertTrue(host.runUntil(() -> ChatTest.shows(host.front(), text)
                && ChatTest.bubble(host, text).findViewById(R.id.chat_message_send_fail).isShown(), 15));
        // Only once he is back in the team can the resend triggered by the failure marker succeed.
        lisi.call("/api/Team/InviteJoin", "TeamID", teamId, "Users", "1");
        ChatTest.bubble(host, text).findViewById(R.id.chat_message_send_fail).performClick();
        assertTrue(host.runUntil(() -> TeamChatTest.teamMessage(lisi, teamId, text) != null, 15));
        assertTrue(host.runUntil(() -> ChatTest.shows(host.front(), text)
                && !ChatTest.bubble(host, text).findViewById(R.id.chat_message_send_fail).isShown(), 10));

        // quit after confirming: the server drops zhangsan and the chat closes
        host.front().findViewById(R.id.image_view_more).performClick();
        assertTrue(host.runUntilFront(ChatInfoActivity.class, 10));
        // The quit button is waited for because it only shows once the settings screen has loaded.
        assertTrue(host.runUntil(() -> host.front().findViewById(R.id.button_quit_team).isShown(), 10));
        host.front().findViewById(R.id.button_quit_team).performClick();
        // The quit tap opens a confirm dialog, the latest one shown; its positive button performs
        // the quit.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntilFront(MainActivity.class, 10));
        synchronized (state) {
            assertFalse(state.teams.get(teamId).members.contains(1L));
        }
        host.close();
    }
}

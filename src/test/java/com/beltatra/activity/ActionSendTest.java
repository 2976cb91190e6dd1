/*
 * Drives the share-in screen under Robolectric with a freshly signed-in host for each test. Plain
 * text goes through the user picker into the chat box; a shared link is read from its page in a
 * WebView and sent as a link; and leaving while the page still loads must leave the earlier screen
 * in front.
 */
package com.beltatra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.beltatra.host.AppHost;
import com.beltatra.standin.StandInServer;
import com.beltatra.view.UserPickerToolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import vos.hs.R;

@RunWith(RobolectricTestRunner.class)
public class ActionSendTest {
    private AppHost host;

    @Before
    public void signIn() {
        host = AppHost.signIn("zhangsan");
    }

    @After
    public void close() {
        host.close();
    }

    /** Another app shares text into this one, and the user picks 李四. */
    private void shareToLisi(String text) {
        // NEW_TASK is required because the intent is started from the application context rather
        // than from an activity.
        host.app.startActivity(new Intent(Intent.ACTION_SEND).setClass(host.app, ActionSendActivity.class)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Lets the queued main-thread work run so the share screen is actually created.
        host.pump();
    }

    private void pickLisi() {
        assertTrue(host.runUntilFront(UserPickerActivity.class, 10));
        // User id 2 is the one the link test later finds as the message Receiver.
        UserPickerToolbar.addUser(2L);
        host.front().findViewById(R.id.button_confirm_pick).performClick();
        assertTrue(host.runUntilFront(ChatActivity.class, 10));
    }

    @Test
    public void sharedTextLandsInTheChatInput() {
        shareToLisi("明天的会议改到十点");
        pickLisi();
        assertTrue(AppHost.texts(host.front()).contains("李四"));
        assertEquals("明天的会议改到十点", ((EditText) host.front().findViewById(R.id.editText_chat_input)).getText().toString());
    }

    @Test
    public void aSharedLinkIsReadFromItsPageAndSentAsALink() {
        String page = "http://127.0.0.1:18080/apps/301/news.html";
        shareToLisi("好文推荐 " + page);
        assertTrue(host.front() instanceof ActionSendActivity);
        WebView web = (WebView) host.front().findViewById(R.id.webView);
        assertTrue(host.runUntil(() -> page.equals(shadowOf(web).getLastLoadedUrl()), 5));
        // Robolectric's WebView loads nothing, so the test calls the page-finished hook itself and
        // then hands the evaluated script's callback a JSON string as the page's answer.
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        host.pump();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(
                "{\"title\":\"季度总结\",\"desc\":\"全文\",\"img\":\"http://127.0.0.1:18080/a.png\",\"link\":\"" + page + "\"}");
        pickLisi();
        StandInServer server = StandInServer.start();
        assertTrue(host.runUntil(() -> {
            // server.state is locked while its message list is read.
            synchronized (server.state) {
                return server.state.messages.stream().anyMatch(m -> m.getLongValue("Receiver") == 2
                        && m.getString("Content").contains("季度总结") && m.getString("Content").contains(page));
            }
        }, 10));
    }

    @Test
    public void aShareLeftWhileItsPageLoadsOpensNoPickerLater() {
        Activity before = host.front();
        shareToLisi("好文推荐 http://127.0.0.1:18080/apps/301/news.html");
        assertTrue(host.front() instanceof ActionSendActivity);
        host.front().onBackPressed();
        host.pump();
        // Moves the main looper 9 seconds on, so any delayed step left by the abandoned load would
        // have run; the front activity must still be the one from before the share.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        host.pump();
        assertSame(before, host.front());
    }
}

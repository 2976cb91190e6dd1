/*
 * Drives the signed-in app through two profile flows and checks both the screens and the server's
 * state. One flow opens lisi's profile from the avatar on one of his chat bubbles, sets and then
 * clears a remark, and opens the chat from the profile. The other deletes wangwu from the contacts
 * tab and adds him back through a web verify page. http and pressVerifyButton are public static,
 * so other tests can drive the verify page the same way: pressVerifyButton first waits for the
 * page in the WebView, then gets a token through the JavaScript bridge, then posts the form with
 * http.
 */
package com.beltatra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.fragment.XWalkViewFragment;
import com.beltatra.host.AppHost;
import com.beltatra.standin.StandInServer;
import com.beltatra.standin.StandInState;
import com.beltatra.view.ListChatBubbleMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import vos.hs.R;

/**
 * lisi's profile, opened from his picture in the chat: remark, then a message from the profile;
 * wangwu's, from the contacts tab: unfriended, then added back through the verify page.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Precondition: an ObjectInfoActivity is in front. The helper returns once that profile is
     * back in front, so callers can check its text straight away.
     */
    private static void setRemark(AppHost host, String remark) {
        ChatTest.tap(host, "备注");
        // The remark is edited on its own screen. Its action button saves the value and returns to
        // the profile.
        assertTrue(host.runUntilFront(ChangeInformationActivity.class, 10));
        ((EditText) host.front().findViewById(R.id.edit_text_value)).setText(remark);
        host.front().findViewById(R.id.button_action).performClick();
        assertTrue(host.runUntilFront(ObjectInfoActivity.class, 10));
    }

    /**
     * The 10 passed to each runUntil call is the limit that host method is given for the condition
     * to hold.
     */
    @Test
    public void aProfileTakesARemarkAndOpensTheChat() throws Exception {
        AppHost host = AppHost.signIn("zhangsan");
        ChatTest.tap(host, "李四");
        assertTrue(host.runUntilFront(ChatActivity.class, 10));
        // The chat history loads asynchronously, so the test waits for the known message before it
        // searches the view tree for it.
        assertTrue(host.runUntil(() -> ChatTest.shows(host.front(), "张三，下午三点开会"), 10));
        View bubble = ChatTest.find(host.front(), "张三，下午三点开会");
        // The found view is the text inside the bubble, so the loop climbs to the enclosing
        // bubble. That keeps the head image that is clicked the one for this message's sender. If
        // no ancestor is a ListChatBubbleMessage, getParent ends at a non-View parent and the cast
        // throws.
        while (!(bubble instanceof ListChatBubbleMessage)) {
            bubble = (View) bubble.getParent();
        }
        bubble.findViewById(R.id.chat_message_headimage).performClick();
        assertTrue(host.runUntilFront(ObjectInfoActivity.class, 10));
        // Waits for the profile's details to load before the remark is edited.
        assertTrue(host.runUntil(() -> ChatTest.shows(host.front(), "13800000002"), 10));

        // Uids follow the checks in this document: zhangsan is 1, lisi 2, wangwu 3.
        StandInState state = StandInServer.start().state;
        setRemark(host, "小李");
        assertTrue(host.runUntil(() -> ChatTest.shows(host.front(), "小李"), 10));
        // The shared state is read while holding its monitor, so the read does not interleave with
        // other code that synchronizes on it.
        synchronized (state) {
            assertEquals("小李", state.remark(1, 0, 2));
        }

        // the send button goes back to the chat, titled with the remark
        host.front().findViewById(R.id.button_send_message).performClick();
        // The chat is back in front with its title showing the remark instead of the name.
        assertTrue(host.runUntilFront(ChatActivity.class, 10));
        assertTrue(ChatTest.shows(host.front(), "小李"));

        // an empty remark clears it
        assertTrue(host.runUntil(() -> ChatTest.shows(host.front(), "张三，下午三点开会"), 10));
        bubble = ChatTest.find(host.front(), "张三，下午三点开会");
        while (!(bubble instanceof ListChatBubbleMessage)) {
            bubble = (View) bubble.getParent();
        }
        bubble.findViewById(R.id.chat_message_headimage).performClick();
        assertTrue(host.runUntilFront(ObjectInfoActivity.class, 10));
        setRemark(host, "");
        // With no remark, the profile shows the 未设置 placeholder, and the server stores an empty
        // string rather than dropping the entry.
        assertTrue(host.runUntil(() -> ChatTest.shows(host.front(), "未设置"), 10));
        synchronized (state) {
            assertEquals("", state.remark(1, 0, 2));
        }
        host.close();
    }

    /** What the web engine gets for an address: the page (GET, or POST of a form), or where a redirect sends it. */
    public static String http(String url, String form) throws IOException {
        // For a form, setDoOutput switches the connection to POST. Otherwise a plain GET is sent.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // With redirects left unfollowed, a 302 comes back to the caller as its Location value,
        // for example the address a verify POST sends the engine to.
        c.setInstanceFollowRedirects(false);
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // For any status other than 302 the body is read as UTF-8. A 4xx or 5xx status makes
        // getInputStream throw IOException.
        return c.getResponseCode() == 302 ? c.getHeaderField("Location") : new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * The verify page in front, as its script runs it: the page names whom it is about; its button
     * asks the bridge's tryLogin for the app's token and posts its form (the id and the token).
     * Returns the answer page.
     */
    public static String pressVerifyButton(AppHost host, String field, String name) throws IOException {
        WebView web = (WebView) host.front().findViewById(R.id.webView);
        // Waits for the verify page whose query carries the given field, for example
        // /verify.html?openid=….
        assertTrue(host.runUntil(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("/verify.html?" + field + "="), 10));
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(http(page, null).contains("<h1>" + name + "</h1>"));
        ((XWalkViewFragment.JavascriptBridge) shadowOf(web).getJavascriptInterface("WebViewJavascriptBridge"))
                .send("{\"name\":\"tryLogin\",\"data\":{}}", 1);
        assertTrue(host.runUntil(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith("_Bridge.sendBack(1,"), 10));
        String script = shadowOf(web).getLastEvaluatedJavascript();
        // The JSON is cut out between the 19-character prefix "_Bridge.sendBack(1," and the
        // closing parenthesis. The body's result field must be 1 before its Token is used.
        JSONObject result = JSON.parseObject(script.substring("_Bridge.sendBack(1,".length(), script.length() - 1)).getJSONObject("result");
        assertEquals(1, result.getIntValue("result"));
        // The form reuses the id from the page's own query and the token from the bridge. For
        // example, openid=<id>&Token=<token> is posted to /verify.
        return http(StandInServer.URL + "/verify", field + "=" + Uri.parse(page).getQueryParameter(field) + "&Token=" + result.getString("Token"));
    }

    private static boolean isFriend(long uid) {
        return IMClientApplication.getContactManager().isContact(com.beltatra.api.OnlineUserManager.getContactById(uid, false, true));
    }

    private static void openWangwu(AppHost host, MainActivity main) {
        assertTrue(Ui.tap(main.findViewById(R.id.tabs), "通讯录"));
        // The contacts list is the view of fragment 1 in MainActivity, which is the one the 通讯录
        // tab shows.
        View contacts = main.fragments.get(1).getView();
        // The tap is retried until the contact row has loaded and the tap succeeds.
        assertTrue(host.runUntil(() -> Ui.tap(contacts, "王经理(王五)"), 10));
        assertTrue(host.runUntilFront(ObjectInfoActivity.class, 10));
    }

    @Test
    public void aRemovedFriendIsAddedBackFromHisProfile() throws Exception {
        AppHost host = AppHost.signIn("zhangsan");
        MainActivity main = (MainActivity) host.front();
        openWangwu(host, main);
        // The more menu's first item leads to a confirmation dialog, and its positive button
        // carries out the deletion.
        host.front().findViewById(R.id.image_view_more).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The deletion is complete when the profile has closed back to the main screen and the
        // contact manager no longer lists uid 3.
        assertTrue(host.runUntil(() -> host.front() == main && !isFriend(3), 10));

        openWangwu(host, main);
        View add = host.front().findViewById(R.id.button_add_friend);
        // The add button shows only once the profile has learned that wangwu is no longer a
        // friend.
        assertTrue(host.runUntil(() -> add.getVisibility() == View.VISIBLE, 10));
        add.performClick();
        assertTrue(host.runUntilFront(XWalkViewActivity.class, 10));
        assertTrue(pressVerifyButton(host, "openid", "王五").contains("王五"));
        StandInState state = StandInServer.start().state;
        synchronized (state) {
            // The server records the friendship as an entry with Owner 1 and Friend 3 before the
            // client shows it.
            assertTrue(state.friends.stream().anyMatch(f -> f.getLongValue("Owner") == 1 && f.getLongValue("Friend") == 3));
        }
        assertTrue(host.runUntil(() -> isFriend(3), 10));
        host.close();
    }
}

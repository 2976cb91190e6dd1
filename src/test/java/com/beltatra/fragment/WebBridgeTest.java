package com.beltatra.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.KeyEvent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.MainActivity;
import com.beltatra.activity.UserPickerActivity;
import com.beltatra.activity.XWalkLauncher;
import com.beltatra.activity.XWalkViewActivity;
import com.beltatra.api.AppRegistry;
import com.beltatra.host.AppHost;
import com.beltatra.standin.StandInServer;
import com.beltatra.util.BitmapUtil;
import com.beltatra.utils.photo.ImagePickerActivity;
import com.beltatra.view.UserPickerToolbar;
import com.beltatra.zxing.QrDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import vos.hs.R;

@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {
    private static final String PAGE = "http://127.0.0.1:18080/apps/301/index.html";
    private AppHost host;

    @Before
    public void signIn() {
        host = AppHost.signIn("zhangsan");
    }

    @After
    public void close() {
        host.close();
    }

    /** Opens the app's page as the app list does and lets it load. */
    private WebView openApp(long appId) {
        // Looks the app up in AppRegistry, launches it from the current front activity, and waits
        // for its page to load.
        XWalkLauncher.open(host.front(), AppRegistry.getInstance().findApp(appId), null, null, null, true, false);
        return loaded();
    }

    private WebView loaded() {
        return loaded(host.front());
    }

    /**
     * Waits for a front activity that is a new XWalkViewActivity, not the one passed in. A child
     * window opens over a parent of the same class, so the class check alone would match the
     * parent.
     */
    private WebView loaded(Activity before) {
        assertTrue(host.runUntil(() -> host.front() != before && host.front() instanceof XWalkViewActivity, 10));
        WebView web = (WebView) host.front().findViewById(R.id.webView);
        // A non-null last loaded URL shows that the fragment has called loadUrl.
        assertTrue(host.runUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 10));
        // the engine's part: the page finishes loading
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // Pumping the host runs whatever the web client posts in response to the finished page.
        host.pump();
        return web;
    }

    /** Calls the bridge as a page does and returns the script the app runs back. */
    private String send(WebView web, String name, String data, int callbackId) {
        // The message is {"name":...,"data":...} with data spliced in as raw JSON, so string data
        // has to carry its own quotes ("\"\"") and null sends JSON null. The returned script is
        // the last one evaluated, which can be an older one if the call has not been answered yet.
        ShadowWebView shadow = shadowOf(web);
        ((XWalkViewFragment.JavascriptBridge) shadow.getJavascriptInterface("WebViewJavascriptBridge"))
                .send("{\"name\":\"" + name + "\",\"data\":" + data + "}", callbackId);
        host.pump();
        return shadow.getLastEvaluatedJavascript();
    }

    private static String answer(int id, String result) {
        // answer(7, "\"1.3\"") gives _Bridge.sendBack(7,{"result":"1.3"}).
        return "_Bridge.sendBack(" + id + ",{\"result\":" + result + "})";
    }

    @Test
    public void anAppPageIsAnsweredThroughTheBridgeAndClosesItself() {
        WebView web = openApp(301);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertEquals(answer(7, "\"1.3\""), send(web, "getWebViewVersion", "null", 7));
        // The regex captures the object that follows "result": up to the closing "})", and parses
        // it as JSON.
        JSONObject version = JSON.parseObject(send(web, "getVersion", "null", 8).replaceAll("^.*\"result\":(\\{.*\\})\\}\\)$", "$1"));
        assertEquals("Android", version.getString("os"));
        assertEquals("1.0.0", version.getString("appVersion"));
        send(web, "setMobileWindowTitle", "{\"title\":\"审批单\"}", 9);
        assertTrue(AppHost.texts(host.front()).contains("审批单"));
        send(web, "closeMobileWindow", "\"\"", 10);
        // closeMobileWindow finishes the page activity, and AppHost brings MainActivity back to
        // the front.
        assertTrue(host.runUntilFront(MainActivity.class, 5));
    }

    @Test
    public void theAppsPageGetsItsLoginButALinkFromAChatDoesNot() {
        WebView web = openApp(301);
        send(web, "tryLogin", "{}", 2);
        // tryLogin is answered later, so the test polls. String.valueOf guards against no script
        // having been evaluated yet.
        assertTrue(host.runUntil(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith("_Bridge.sendBack(2,"), 10));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\"Token\""));
        host.front().finish();
        assertTrue(host.runUntilFront(MainActivity.class, 5));
        // A page opened from a plain address rather than from an app gets a "fail" answer without
        // a token, even when it names app 301.
        XWalkLauncher.open(host.front(), null, "http://example.com/promo.html", null, null, true);
        WebView link = loaded();
        String script = send(link, "tryLogin", "{\"appId\":301}", 3);
        assertTrue(script.startsWith("_Bridge.sendBack(3,") && script.contains("\"fail\"") && !script.contains("\"Token\""));
    }

    @Test
    public void appAddressesResolveInTheirAppAndUnknownAppsFail() {
        XWalkLauncher.open(host.front(), null, "app://301/detail.html", "approve", null, true);
        WebView web = loaded();
        assertEquals("http://127.0.0.1:18080/apps/301/detail.html?event=approve", shadowOf(web).getLastLoadedUrl());
        host.front().finish();
        assertTrue(host.runUntilFront(MainActivity.class, 5));
        XWalkLauncher.open(host.front(), null, "app://999/x.html", null, null, true);
        // An unknown app still opens a page activity, but only its status view comes up.
        assertTrue(host.runUntilFront(XWalkViewActivity.class, 5));
        View status = host.front().findViewById(R.id.view_status);
        assertTrue(host.runUntil(() -> status.getVisibility() == View.VISIBLE, 5));
    }

    @Test
    public void theShareButtonFollowsWhatThePageAllows() {
        WebView web = openApp(301);
        View more = host.front().findViewById(R.id.image_view_more);
        // The condition never holds, so this pumps the host for one real second to let delayed
        // work run before the button is checked.
        host.runUntil(() -> false, 1);
        assertTrue(more.getVisibility() != View.VISIBLE);
        send(web, "supportShare", "{\"allowShare\":true,\"title\":\"公告\"}", 1);
        assertEquals(View.VISIBLE, more.getVisibility());
        send(web, "supportShare", "{\"allowShare\":false}", 2);
        assertTrue(more.getVisibility() != View.VISIBLE);
    }

    @Test
    public void aPickedPhotoIsUploadedAndAnswered() throws Exception {
        WebView web = openApp(301);
        send(web, "addPhoto", "{}", 12);
        // Item 0 of the chooser dialog opens ImagePickerActivity.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertTrue(host.runUntilFront(ImagePickerActivity.class, 5));
        File photo = new File(host.app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The encoded QR bitmap serves only as a readable 300-pixel PNG to upload.
            BitmapUtil.encodeQrCode("photo", 300).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity picker = host.front();
        // The picker hands back its file paths under "photoPickerList". Once it finishes, AppHost
        // delivers this result to the page activity.
        picker.setResult(Activity.RESULT_OK, new Intent().putExtra("photoPickerList", new ArrayList<>(Collections.singletonList(photo.getPath()))));
        picker.finish();
        assertTrue(host.runUntil(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith("_Bridge.sendBack(12,"), 15));
        String script = shadowOf(web).getLastEvaluatedJavascript();
        // Cuts off the "_Bridge.sendBack(12," prefix and the closing ")" to leave
        // {"result":{...}}, then takes the inner result object.
        JSONObject result = JSON.parseObject(script.substring("_Bridge.sendBack(12,".length(), script.length() - 1)).getJSONObject("result");
        assertEquals(1, result.getIntValue("result"));
        JSONObject image = result.getJSONArray("images").getJSONObject(0);
        // The thumbnail key is the image key with ".square_small" appended.
        assertEquals(image.getString("image") + ".square_small", image.getString("thumbnail"));
        StandInServer server = StandInServer.start();
        // Holds the lock on server.state while the files map is read.
        synchronized (server.state) {
            assertTrue(server.state.files.containsKey(image.getString("image")));
        }
    }

    @Test
    public void aPickedPhotoThatCannotBeReadIsStillAnswered() throws Exception {
        WebView web = openApp(301);
        send(web, "addPhoto", "{}", 14);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertTrue(host.runUntilFront(ImagePickerActivity.class, 5));
        File broken = new File(host.app.getCacheDir(), "broken.jpg");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("不是图片".getBytes("UTF-8"));
        }
        Activity picker = host.front();
        picker.setResult(Activity.RESULT_OK, new Intent().putExtra("photoPickerList", new ArrayList<>(Collections.singletonList(broken.getPath()))));
        picker.finish();
        // the page is told that no photo came, instead of waiting for ever
        assertTrue(host.runUntil(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith("_Bridge.sendBack(14,"), 15));
        String script = shadowOf(web).getLastEvaluatedJavascript();
        JSONObject result = JSON.parseObject(script.substring("_Bridge.sendBack(14,".length(), script.length() - 1)).getJSONObject("result");
        // A file that cannot be read as an image is answered with result 0 and an empty images
        // array.
        assertEquals(0, result.getIntValue("result"));
        assertEquals(0, result.getJSONArray("images").size());
    }

    @Test
    public void aChosenFileIsConfirmedUploadedAndAnsweredButAnEmptyOneIsRefused() throws Exception {
        WebView web = openApp(301);
        Activity page = host.front();
        File empty = new File(host.app.getCacheDir(), "empty.txt");
        empty.createNewFile();
        send(web, "addFile", "null", 13);
        // Delivers the file chooser's answer to the page activity under request code 1005. An
        // empty file gets a toast instead of an upload.
        shadowOf(page).callOnActivityResult(1005, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(empty)));
        assertEquals(host.app.getString(R.string.cannot_upload_file_with_empty), ShadowToast.getTextOfLatestToast());

        File report = new File(host.app.getCacheDir(), "周报.txt");
        try (FileOutputStream out = new FileOutputStream(report)) {
            out.write("本周完成审批功能".getBytes("UTF-8"));
        }
        shadowOf(page).callOnActivityResult(1005, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(report)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith("_Bridge.sendBack(13,"), 15));
        String script = shadowOf(web).getLastEvaluatedJavascript();
        JSONObject file = JSON.parseObject(script.substring("_Bridge.sendBack(13,".length(), script.length() - 1))
                .getJSONObject("result").getJSONArray("files").getJSONObject(0);
        assertEquals("周报.txt", file.getString("file"));
        assertEquals(report.length(), file.getLongValue("size"));
        StandInServer server = StandInServer.start();
        synchronized (server.state) {
            assertTrue(server.state.files.containsKey(file.getString("md5")));
        }
    }

    @Test
    public void aBadgeSetByThePageIsKeptForItsApp() {
        WebView web = openApp(302);
        send(web, "setBadge", "{\"badge\":\"3\"}", 1);
        assertEquals("3", AppRegistry.getInstance().getBadge(AppRegistry.getInstance().findApp(302)));
        // An empty badge value replaces the badge of "3" with "".
        send(web, "setBadge", "{\"badge\":\"\"}", 2);
        assertEquals("", AppRegistry.getInstance().getBadge(AppRegistry.getInstance().findApp(302)));
    }

    /**
     * Reads the background color of the first view on the pager's first page, taken here as the
     * title bar, as ARGB.
     */
    private int titleBarColor() {
        ViewGroup page = (ViewGroup) ((ViewGroup) host.front().findViewById(R.id.pager)).getChildAt(0);
        return ((ColorDrawable) page.getChildAt(0).getBackground()).getColor();
    }

    @Test
    public void theTitleBarFadesInAsThePageScrollsAndKeepsThePageSetting() {
        WebView web = openApp(301);
        send(web, "openTransparentNavigation", "{\"color\":\"#336699\",\"startAlpha\":0.2,\"stopAlpha\":1.0,\"height\":200}", 1);
        // Start alpha 0.2 gives alpha 0x33 (51 of 255) over #336699.
        assertEquals(0x33336699, titleBarColor());
        web.scrollTo(0, 100);
        // The scroll makes the page evaluate document.body.scrollTop, and each value handed to its
        // callback sets the alpha.
        assertTrue(host.runUntil(() -> "document.body.scrollTop".equals(shadowOf(web).getLastEvaluatedJavascript()), 3));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("100");
        // A scroll of 100 out of a height of 200 gives 0.2 + 0.8 * 100 / 200 = 0.6, and 0.6 * 255
        // = 153 = 0x99. At 500, past the height, the alpha stops at 1.0, which is 0xFF.
        assertEquals(0x99336699, titleBarColor());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("500");
        assertEquals(0xFF336699, titleBarColor());

        host.front().finish();
        assertTrue(host.runUntilFront(MainActivity.class, 5));
        openApp(301);
        // Reopening app 301 gives the start color again without another openTransparentNavigation
        // call.
        assertEquals(0x33336699, titleBarColor());
        host.front().finish();
        assertTrue(host.runUntilFront(MainActivity.class, 5));
        XWalkLauncher.open(host.front(), null, PAGE + "?navigationColor=ff0000&navigationStartAlpha=0.5&navigationChangeAlphaHeight=80", null, null, true);
        loaded();
        // The same settings can come from the query string. navigationStartAlpha 0.5 gives 127.5,
        // which lands on 0x7F over red.
        assertEquals(0x7FFF0000, titleBarColor());
    }

    @Test
    public void storageIsKeptPerAppAndUnknownKeysAnswerEmpty() {
        WebView web = openApp(301);
        send(web, "setStorage", "{\"key\":\"draft\",\"value\":\"v1\"}", 1);
        assertEquals(answer(2, "\"v1\""), send(web, "getStorage", "{\"key\":\"draft\"}", 2));
        assertEquals(answer(3, "\"\""), send(web, "getStorage", "{\"key\":\"other\"}", 3));
        host.front().finish();
        assertTrue(host.runUntilFront(MainActivity.class, 5));
        WebView other = openApp(302);
        // App 302 does not see the "draft" key that app 301 stored.
        assertEquals(answer(4, "\"\""), send(other, "getStorage", "{\"key\":\"draft\"}", 4));
    }

    @Test
    public void aPushedWindowAnswersItsOpenerAndCloseAllClosesTheChain() {
        WebView web = openApp(301);
        Activity parent = host.front();
        send(web, "openMobileWindow", "{\"url\":\"detail.html?id=3\",\"title\":\"详情\"}", 5);
        WebView child = loaded(parent);
        // A relative window URL resolves under the opener's app folder.
        assertEquals("http://127.0.0.1:18080/apps/301/detail.html?id=3", shadowOf(child).getLastLoadedUrl());
        assertTrue(AppHost.texts(host.front()).contains("详情"));
        send(child, "closeMobileWindow", "\"done\"", 1);
        // Closing the child with "done" answers the opener's callback 5 with "done".
        assertTrue(host.runUntil(() -> answer(5, "\"done\"").equals(shadowOf(web).getLastEvaluatedJavascript()), 5));

        send(web, "openMobileWindow", "{\"url\":\"http://127.0.0.1:18080/apps/301/step.html\"}", 6);
        WebView step = loaded(parent);
        assertEquals("http://127.0.0.1:18080/apps/301/step.html", shadowOf(step).getLastLoadedUrl());
        // closeAllMobileWindow closes the child and its opener together, back to the main screen.
        send(step, "closeAllMobileWindow", "null", 2);
        assertTrue(host.runUntilFront(MainActivity.class, 5));
    }

    @Test
    public void aRelativeWindowOpenedFromAFolderAddressGetsOneSlash() {
        XWalkLauncher.open(host.front(), null, "http://127.0.0.1:18080/apps/301/", null, null, true);
        WebView web = loaded();
        Activity parent = host.front();
        send(web, "openMobileWindow", "{\"url\":\"detail.html\"}", 5);
        WebView child = loaded(parent);
        // The folder address already ends in "/", and detail.html is joined to it without doubling
        // the slash.
        assertEquals("http://127.0.0.1:18080/apps/301/detail.html", shadowOf(child).getLastLoadedUrl());
    }

    @Test
    public void backLeavesThePageUnlessThePageTakesIt() {
        WebView web = openApp(301);
        send(web, "customGoBack", "null", 4);
        Activity page = host.front();
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.pump();
        // After customGoBack, the back key answers callback 4 with {} and leaves the page open.
        assertEquals(answer(4, "{}"), shadowOf(web).getLastEvaluatedJavascript());
        assertTrue(host.front() == page && !page.isFinishing());

        host.front().finish();
        assertTrue(host.runUntilFront(MainActivity.class, 5));
        openApp(302);
        Activity second = host.front();
        second.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(second.isFinishing());
        // Without customGoBack, back finishes the page with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
    }

    @Test
    public void aFailedLoadIsRetriedOnceThenShowsTheRetryButton() {
        WebView web = openApp(301);
        View status = host.front().findViewById(R.id.view_status);
        // Loading about:blank first means that a reload of PAGE shows up as the last loaded URL.
        web.loadUrl("about:blank");
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "down", PAGE);
        host.pump();
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        // The first error is retried silently. The second one shows the status view with the retry
        // button.
        assertTrue(status.getVisibility() != View.VISIBLE);
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "down", PAGE);
        assertTrue(host.runUntil(() -> status.getVisibility() == View.VISIBLE, 5));
        assertTrue(AppHost.texts(host.front()).contains(host.app.getString(R.string.button_web_retry)));
    }

    @Test
    public void createQrAnswersAnImageOfTheText() {
        WebView web = openApp(301);
        String script = send(web, "createQR", "{\"url\":\"http://127.0.0.1:18080/t/9\",\"size\":240}", 3);
        String prefix = "_Bridge.sendBack(3,{\"result\":\"data:image/png;base64,";
        assertTrue(script.startsWith(prefix));
        // Drops the prefix and the three closing characters "\"})", decodes the Base64 PNG, and
        // reads the QR code back to the original text.
        byte[] png = Base64.decode(script.substring(prefix.length(), script.length() - 3), Base64.DEFAULT);
        assertEquals("http://127.0.0.1:18080/t/9", QrDecoder.decode(BitmapFactory.decodeByteArray(png, 0, png.length)));
        // An empty url is answered with an empty string instead of an image.
        assertEquals(answer(4, "\"\""), send(web, "createQR", "{\"url\":\"\",\"size\":240}", 4));
    }

    @Test
    public void selectUsersAnswersThePickedUsers() {
        WebView web = openApp(301);
        send(web, "selectUsers", "{\"limit\":1,\"title\":\"选择审批人\"}", 11);
        assertTrue(host.runUntilFront(UserPickerActivity.class, 5));
        // Picks user 2, who per the assertions below is 李四.
        UserPickerToolbar.addUser(2L);
        host.front().findViewById(R.id.button_confirm_pick).performClick();
        assertTrue(host.runUntil(() -> shadowOf(web).getLastEvaluatedJavascript().startsWith("_Bridge.sendBack(11,"), 10));
        String script = shadowOf(web).getLastEvaluatedJavascript();
        // Takes the text between the first "[" and the last "]", which parses as one object only
        // when one user was picked.
        JSONObject user = JSON.parseObject(script.substring(script.indexOf("[") + 1, script.lastIndexOf("]")));
        assertEquals("李四", user.getString("name"));
        assertEquals(2L, user.getLongValue("uid"));
    }

    @Test
    public void aSharedPageGoesToAFriendAsALinkWithTheNote() {
        XWalkLauncher.open(host.front(), null, PAGE, null, "通知", true);
        WebView web = loaded();
        View more = host.front().findViewById(R.id.image_view_more);
        assertTrue(host.runUntil(() -> more.getVisibility() == View.VISIBLE, 5));
        more.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_share_friend).performClick();
        // a page without share data: its images, then its text, as JavaScript strings
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"\"");
        // The newline in this text shows up as a space in the summary of the sent message.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"本周通知\\n请查收\"");
        assertTrue(host.runUntilFront(UserPickerActivity.class, 5));
        UserPickerToolbar.addUser(2L);
        host.front().findViewById(R.id.button_confirm_pick).performClick();
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.button_action_confirm) != null, 5));
        Dialog action = ShadowDialog.getLatestDialog();
        ((EditText) action.findViewById(R.id.edit_text_action_note)).setText("看一下");
        action.findViewById(R.id.button_action_confirm).performClick();
        assertTrue(host.runUntilFront(ChatActivity.class, 10));
        StandInServer server = StandInServer.start();
        // The message to user 2 has to carry the typed note, the page address and the summary.
        assertTrue(host.runUntil(() -> sentToLisi(server, "看一下") && sentToLisi(server, PAGE)
                && sentToLisi(server, "\"summary\":\"本周通知 请查收\""), 10));
    }


    private static boolean sentToLisi(StandInServer server, String text) {
        synchronized (server.state) {
            return server.state.messages.stream().anyMatch(m -> m.getLongValue("Sender") == 1
                    && m.getLongValue("Receiver") == 2 && m.getString("Content").contains(text));
        }
    }
}

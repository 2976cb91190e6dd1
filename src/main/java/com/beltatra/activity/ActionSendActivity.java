/*
 * Turns a share or view intent from another app into a message for a contact or team. Once the
 * core service connects and the user is signed in, handleSendAction reads the intent into
 * shareData. If the text holds a link, a web view fragment loads the page to fill in title,
 * summary and image while a loading dialog waits. The recipient picker opens after that data
 * arrives or after an 8-second timeout. onActivityResult then hands shareData to ChatActivity for
 * the picked contact or team, or opens the moment editor, and finishes.
 */
package com.beltatra.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.beltatra.api.OnlineUserManager;
import com.beltatra.app.IMClientApplication;
import com.beltatra.fragment.WebViewBaseFragment;
import com.beltatra.fragment.XWalkViewFragment;
import com.beltatra.message.ShareData;
import com.beltatra.message.TeamInfo;
import com.beltatra.service.CoreService;
import com.beltatra.utils.DelayedTrigger;
import com.beltatra.utils.Logger2;
import com.beltatra.view.LoadingDialog;
import com.beltatra.view.UserPickerToolbar;
import com.dalvinor.momentslibrary.moments.view_presenter.momentAdd.MomentAddActivity;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import vos.hs.R;

public class ActionSendActivity extends BaseFragmentActivity {

    /**
     * Request code for the recipient picker; onActivityResult treats every OK result whose code is
     * not REQUEST_CODE_SHARE_TO_MOMENTS as a picker result.
     */
    private static final int ACTIVITY_REQUEST_CODE_SEND = 100;

    /**
     * 分享给动态中的好友的时候，用来接收发送结果
     */
    private static final int REQUEST_CODE_SHARE_TO_MOMENTS = 1006;

    /**
     * Filled in stages: first from the intent extras, then overwritten by the web view callback,
     * and finally read in onActivityResult, so it must outlive the picker round trip.
     */
    private ShareData shareData = new ShareData();
    private FrameLayout webViewContainer;
    private ProgressBar progressBar;
    /**
     * Set on the first pass through handleSendAction that gets past the sign-in check and never
     * cleared, so each instance processes at most one share even though onCreate, onNewIntent and
     * onServiceConnected all call it.
     */
    private boolean started = false;
    /**
     * 0. 初始状态 1. 第一个消息完成 2. 第二次消息完成，尝试显示选择对话框
     **/
    private int contentLoadCount = 0;
    /**
     * if already show the picker dialog
     */
    private boolean pickerShown = false;
    /**
     * 显示选择界面之前，显示 loadingDialog
     */
    private LoadingDialog loadingDialog;
    /**
     * associate with loadingDialog, 如果有多个 webview 同时请求页面内容，需要都返回后，才停止现实 loadingDialog。
     * 本变量在每个 webview request 发起后+1，在调用 webview Active 后-1，再根据最终的结果决定是否关闭 loadingDialog
     */
    private int pendingRequests;
    /**
     * The page's timeout, cancelled when the share screen is left before it fires.
     */
    private DelayedTrigger mDateTrigger;

    @Override
    protected final void configureFilter(IntentFilter filter) {
    }

    @Override
    protected final void onIntentReceived(Intent intent) {

    }

    @Override
    protected final void onDelayedAction() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate; with it false the base onStart skips building and registering
        // a broadcast receiver, matching the empty configureFilter and onIntentReceived here.
        registerReceiverEnabled = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_send);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webViewContainer = (FrameLayout) findViewById(R.id.frame_layout_webview);
        // Stays visible until handleSendAction gets past its service and sign-in check and hides
        // it.
        progressBar.setVisibility(View.VISIBLE);

        handleSendAction();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Replaces getIntent so handleSendAction reads the new extras; handleSendAction still
        // returns early if a share was already started.
        setIntent(intent);

        handleSendAction();
    }

    /**
     * Returns the first http, https or ftp link in body, matched case-insensitively: a dotted host
     * name with a 2 to 6 letter suffix or a dotted IPv4 address, then an optional port and an
     * optional path. Any later links are ignored.
     */
    private static String extractUrl(String body) {
        String source = body;
        String regex = "((http|ftp|https)://)(([a-zA-Z0-9\\._-]+\\.[a-zA-Z]{2,6})|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}))(:[0-9]{1,5})*(/[a-zA-Z0-9\\&%_\\./-~-]*)?";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(source);
        // 文本中没有链接时返回空字符串
        if (!matcher.find()) {
            return "";
        }
        return matcher.group();

    }

    /**
     * Blank means null or zero length only; a string of spaces counts as not blank.
     */
    private static boolean isBlank(String value) {
        return !(value != null && value.length() != 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger2.logDebug(this.getClass().getName(), "onActivityResult data：" + data);
        // Any result other than RESULT_OK, such as the user backing out of the picker, skips
        // straight to finish.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_SHARE_TO_MOMENTS) {
                Toast.makeText(this, getString(R.string.share_success), Toast.LENGTH_LONG).show();
            } else {
                // The picker can ask to post to moments instead; this returns without finishing,
                // so this activity is left running under MomentAddActivity.
                if (data.getBooleanExtra("pickMoments", false)) {
                    MomentAddActivity.start(this, shareData.title, shareData.imageUrl, shareData.url);
                    return;
                }
                // Only the first picked entry is used, so data must be non-null and the static
                // picker list non-empty here. A Long entry is looked up as a contact id and a
                // TeamInfo entry is used as a team; any other type sends nothing.
                List<Object> contacts = UserPickerToolbar.getObjects();
                Object obj = contacts.get(0);
                if (obj instanceof Long) {
                    getApplication();
                    IMClientApplication.getOnlineUserManager();
                    ChatActivity.shareToUser(this, OnlineUserManager.getContactById((Long) obj, true, true), shareData.uri, shareData.title, shareData.url, shareData.content, shareData.imageUrl, shareData.type);
                } else if (obj instanceof TeamInfo) {
                    ChatActivity.shareToTeam(this, (TeamInfo) obj, shareData.uri, shareData.title, shareData.url, shareData.content, shareData.imageUrl, shareData.type);
                }
            }
        }
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resetting the timer here keeps onTimeout from dismissing a dialog or launching the
        // picker once the activity is destroyed.
        if (mDateTrigger != null) {
            mDateTrigger.reset();
        }
    }

    @Override
    public final void onServiceConnected() {
        super.onServiceConnected();

        // Acts only when there is no binder or the service reports itself loaded. A loaded but
        // signed-out session is sent to SplashActivity and the share is dropped; with a null
        // binder, handleSendAction returns early on its own.
        if (coreService == null || CoreService.isLoaded(coreService.outerService)) {
            if (coreService != null && !coreService.isSignedIn()) {
                startActivity(new Intent(this, SplashActivity.class));
                finish();
            } else {
                handleSendAction();
            }
        }
    }

    @Override
    public final void onServiceDisconnected() {
        super.onServiceDisconnected();
    }

    private void handleSendAction() {
        // Does nothing until a signed-in service binder is present, and nothing after the first
        // accepted pass.
        if (coreService == null || !coreService.isSignedIn()) {
        }else if (started) {
        }else {
            started = true;

            progressBar.setVisibility(View.INVISIBLE);

            Intent intent = getIntent();
            String action = intent.getAction();
            shareData.type = intent.getType();
            // An intent without a MIME type is treated as having nothing to share, and the
            // activity closes.
            if (shareData.type == null) {
                finish();
            } else {
                shareData.uri = null;
                // ACTION_SEND carries its file in EXTRA_STREAM and ACTION_VIEW in the data URI;
                // any other action leaves uri null.
                if (Intent.ACTION_SEND.equals(action)) {
                     shareData.uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                }else {
                    if (Intent.ACTION_VIEW.equals(action)) {
                        shareData.uri = intent.getData();
                    }
                }

                String body = intent.getStringExtra(Intent.EXTRA_TEXT);
                String title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                if (!isBlank(body) && !isBlank(title)) {
                    shareData.url = extractUrl(body);
                    shareData.title = title;
                }else {
                    if (!isBlank(body) && isBlank(title)) {
                        shareData.url = extractUrl(body);
                        shareData.title = body.replace(shareData.url, "");
                    }else {
                        if (title == null) {
                            title = body;
                        }
                        shareData.title = title;
                    }
                }
                Logger2.logDebug(this.getClass().getName(),
                        "start send action = " + action + ", type = " +
                                shareData.type + ", uri = " + (shareData.uri == null ? "" : shareData.uri.toString()) + ", text = " + (body == null ? "" : body));

                // A link triggers a page load whose ShareInfoCallback overwrites title, content,
                // image and url with what the page reports.
                if (!isBlank(shareData.url)) {
                    XWalkViewFragment fragment = new XWalkViewFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("homepageUrl", shareData.url);
                    bundle.putBoolean("getLinkInfo", true);
                    fragment.setArguments(bundle);
                    fragment.shareCallback = new WebViewBaseFragment.ShareInfoCallback() {
                        @Override
                        public final void onShareInfo(String title, String content, String img, String url) {

                            Logger2.logDebug(this.getClass().getName(), "start send action\n" + title + "\n" + content + "\n" + img + "\n" + url);

                            shareData.imageUrl = img;
                            shareData.content = content;
                            shareData.title = title;
                            shareData.url = url;
                            // The picker waits for the second callback, unless an earlier callback
                            // already brings an image URL longer than five characters; a first
                            // callback with a full image URL opens the picker at once.
                            contentLoadCount++;
                            if (contentLoadCount >= 2 || shareData.imageUrl != null && shareData.imageUrl.length() > 5) {
                                // Each qualifying callback releases one pending request, and the
                                // dialog closes only when the count reaches zero. The timer is not
                                // reset here, so it can still fire later and decrement again;
                                // pickerShown keeps the picker from opening twice.
                                pendingRequests--;
                                if (pendingRequests == 0) {
                                    if (loadingDialog != null) {
                                        loadingDialog.dismiss();
                                    }
                                    loadingDialog = null;
                                }
                                if (!pickerShown) {
                                    pickerShown = true;
                                    UserPickerActivity.pick(ActionSendActivity.this, ACTIVITY_REQUEST_CODE_SEND, getString(R.string.action_send_to_user), false, true, true, true, 1, 1, null);
                                }
                            }
                        }
                    };
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.add(R.id.frame_layout_webview, fragment);
                    ft.commit();
                }
                if (!isBlank(shareData.url)) {
                    // pendingRequests counts outstanding page loads that share one dialog. A
                    // dialog that is not showing means earlier loads are done, so the count
                    // restarts at zero before this load adds one.
                    if (loadingDialog == null) {
                        loadingDialog = LoadingDialog.create(this, getString(R.string.please_waiting_get_web_content));
                    }
                    if (!loadingDialog.isShowing()) {
                        pendingRequests = 0;
                    }
                    if (pendingRequests == 0) {
                        loadingDialog.show();
                    }
                    pendingRequests++;
                    // Fallback for a page that never reports usable data: after 8000 ms it
                    // releases this request the same way the callback does, and opens the picker
                    // if it is not open yet.
                    mDateTrigger = new DelayedTrigger() {
                        @Override
                        protected final void onTimeout() {
                            pendingRequests--;
                            if (pendingRequests == 0) {
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                }
                                loadingDialog = null;
                            }
                            if (!pickerShown) {
                                pickerShown = true;
                                UserPickerActivity.pick(ActionSendActivity.this, ACTIVITY_REQUEST_CODE_SEND, getString(R.string.action_send_to_user), false, true, true, true, 1, 1, null);
                            }
                        }
                    };
                    mDateTrigger.scheduleTimeout(8000);
                }else {
                    // Without a link there is nothing to fetch, so the picker opens at once and
                    // receives shareData directly.
                    UserPickerActivity.pickWithShareData(this, ACTIVITY_REQUEST_CODE_SEND, getString(R.string.action_send_to_user), false, true, true, false, 1, 1, null, shareData);
                }
            }
        }
    }
}

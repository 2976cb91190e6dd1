package com.beltatra.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.baoyz.actionsheet.ActionSheet;
import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.FileActivity;
import com.beltatra.activity.ObjectInfoActivity;
import com.beltatra.activity.UserPickerActivity;
import com.beltatra.activity.WebViewActivity;
import com.beltatra.activity.XWalkViewActivity;
import com.beltatra.api.ApiHelper;
import com.beltatra.api.AppPreferenceManager;
import com.beltatra.api.AppRegistry;
import com.beltatra.api.LoginInformation;
import com.beltatra.api.OnlineUserManager;
import com.beltatra.api.VoicePlayer;
import com.beltatra.app.IMClientApplication;
import com.beltatra.db.MessageDao;
import com.beltatra.message.AppInfo;
import com.beltatra.message.ChatSetting;
import com.beltatra.message.EventNames;
import com.beltatra.message.ManifestMeta;
import com.beltatra.message.Message2;
import com.beltatra.message.TeamInfo;
import com.beltatra.message.User;
import com.beltatra.util.AppUtil;
import com.beltatra.util.BitmapUtil;
import com.beltatra.util.ColorUtil;
import com.beltatra.util.NetworkUtil;
import com.beltatra.util.UrlUtil;
import com.beltatra.utils.BitmapUtils;
import com.beltatra.utils.DelayedTrigger;
import com.beltatra.utils.DownloadManager;
import com.beltatra.utils.FileUtils;
import com.beltatra.utils.Logger2;
import com.beltatra.view.ActionDialog;
import com.beltatra.view.AudioDialog;
import com.beltatra.view.BlankStatusActionView;
import com.beltatra.view.LoadingDialog;
import com.beltatra.view.UserPickerToolbar;
import com.beltatra.view.ViewUtil;
import com.beltatra.webrtckit.WebRTCAudioDevice;
import com.beltatra.webrtckit.WebRTCAudioManager;
import com.beltatra.zxing.activity.ScanQrActivityCapture;
import com.loopj.android.http.Base64;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import vos.hs.R;

/**
 * Abstract the web view so we can change it's implementation without affect the activity's structure.
 */
public abstract class WebViewBaseFragment extends BaseFragment {
    /**
     * Keys of the launching activity's intent extras, read in processExtraData and
     * setTitleFragment; an event value starting with APP_PARAM_PREFIX is stored as appParam, and
     * any other value becomes appEvent.
     */
    public static final String WEB_VIEW_SHARE_ABLE = "webViewShareAble", WEB_VIEW_PUSHING = "webViewPushing",
            WEB_VIEW_APP_ID = "webViewAppId", WEB_VIEW_TITLE = "webViewTitle",
            WEB_VIEW_APP_EVENT = "webViewAppEvent", WEB_VIEW_URL = "webViewUrl", APP_PARAM_PREFIX = "\nAPP_PARAM\n";
    /* webViewAppEvent 如果是\nAPP_PARAM\n 开头，则后面的是js的param，否则作为 event 参数附加到网址上 */

    public static final String HOMEPAGE_URL = "homepageUrl", GET_LINK_INFO = "getLinkInfo";

    /**
     * Request codes told apart in onActivityResult; a child window opened by openMobileWindow uses
     * REQUEST_CODE_PUSHING_CHILD, and its RESULT_FIRST_USER result makes this window close as
     * well.
     */
    private final static int REQUEST_CODE_SELECT_USERS = 1000;
    private final static int REQUEST_CODE_PUSHING_CHILD = 1001;
    public final static int ACTIVITY_REQUEST_CODE_SEND_MESSAGE_TO = 1002;
    private final static int REQUEST_CODE_SHARE_TO_MOMENTS = 1006;

    /**
     * Extra under which a pushed child window returns the data given to closeMobileWindow; the
     * parent passes it to pushCallbackId untranslated.
     */
    private static final String RESULT_DATA = "webViewResultData";
    /**
     * Declared without private so that other classes in this package can start activities with
     * these codes.
     */
    final static int ACTIVITY_REQUEST_CODE_PHOTO = 1003;
    final static int ACTIVITY_REQUEST_CODE_CAMERA = 1004;
    /**
     * File chooser result; started by the addFile bridge message and checked for existence and
     * size before upload.
     */
    private final static int ACTIVITY_REQUEST_CODE_FILE = 1005;
    final static int ACTIVITY_REQUEST_CODE_SEND_SUBSCRIPTION_TO = 1007;

    /**
     * Its background takes the app's configured colour in loadCurrentPage, or white when that
     * colour cannot be parsed.
     */
    protected RelativeLayout contentLayout;
    protected BlankStatusActionView statusView;
    protected ProgressBar webProgress, titleProgress;
    /**
     * Kept as a plain View because each subclass picks the implementation; openMobileWindow only
     * snapshots it when it is an android.webkit.WebView.
     */
    protected View webView;
    /**
     * Last touch-down point in density-independent units, used by the long-click script to find
     * the element under the finger.
     */
    private float touchX, touchY;
    /**
     * Shows a bitmap of the page taken just before a child window opens; onStart lays it over the
     * page and hides it again after 100 ms.
     */
    protected ImageView snapshotView;

    String logTag = getClass().getSimpleName();

    /**
     * When the app from the intent is a subscription, processExtraData moves it into sourceApp and
     * clears currentApp, so currentApp is only set for apps that are not subscriptions.
     */
    protected AppInfo currentApp, sourceApp;
    /**
     * appEvent is added to app URLs as an event query parameter; appParam is returned to the page
     * by getParam.
     */
    protected String appEvent, appParam;
    protected String currentUrl;
    protected JsBridge jsBridge;
    /**
     * Makes sure share information is fetched automatically only once per fragment, the first time
     * progress reaches 50.
     */
    private boolean autoShareDone;
    private boolean hasAppId;
    /**
     * Loading dialog that the page opens and closes through showLoading and hideLoading; it is
     * separate from the counted waitingDialog.
     */
    protected Dialog loadingDialog;
    /**
     * pushing is true when this activity was opened as a child window; shareAllowed defaults to
     * true but is turned off for a homepage.
     */
    private boolean pushing, shareAllowed;

    private boolean titleBarHidden;

    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container);

    /**
     * Set by goBack just before the window is closed.
     */
    boolean closing = false;
    /**
     * True from processExtraData until the page finishes or fails; once the failure view is
     * visible and this is false, progress updates are ignored.
     */
    private boolean loading = false;
    /**
     * Read from the GET_LINK_INFO argument; when true, share information is fetched without user
     * action and passed to shareCallback, and isOpenedByPush reports true.
     */
    private Boolean linkInfoRequested = false;

    /**
     * True from openMobileWindow until the next activity result arrives.
     */
    private boolean windowOpening = false;

    public final ProgressBar getWebProgress() {
        return webProgress;
    }

    public final ProgressBar getTitleProgress() {
        return titleProgress;
    }

    /**
     * Set from the HOMEPAGE_URL argument; a non-null value replaces the intent URL, turns off
     * sharing, hides the back button and stops closeWindow from finishing the activity.
     */
    private String homepageUrl = null;

    protected abstract void loadUrl(String url);

    /**
     * Falls back from the loaded URL to the subscription's default URL, then to the app's default
     * URL, then to an empty string; with no URL and only currentApp set, the app's default URL is
     * returned.
     */
    public final String getUrl() {
        return currentUrl != null ? currentUrl : sourceApp != null ? sourceApp.getDefaultURL() : currentApp != null ? currentApp.getDefaultURL() : "";
    }

    /**
     * Message codes posted from ProgressThread to progressHandler: NEXT redraws the bar, STOP
     * hides and resets it.
     */
    private final static int NEXT = 0x00010001, STOP = 0x00010000;

    /**
     * Registers the broadcasts that onReceive handles: badge and recent-message changes, the end
     * of voice playback, and upload progress.
     */
    @Override
    protected void addActions(IntentFilter filter) {
        filter.addAction(EventNames.getAppBadgeChangeAction());
        filter.addAction(EventNames.getRecentMessagesChangedAction());
        filter.addAction(EventNames.getVoicePlayStoppedAction());
        filter.addAction(EventNames.getFileUploadProgressChangedAction());
    }

    @Override
    protected void refreshData() {
    }

    /**
     * A badge or message change notifies the page; a voice stop for the clip this page started
     * sends result 1 to the audio callback; upload progress for the current mission updates the
     * waiting dialog text.
     */
    @Override
    protected void onReceive(Context context, Intent intent) {
        Logger2.logDebug("WebViewBaseActivity", "onBroadcastReceiver intent = " + intent);
        if (intent.getAction().equals(EventNames.getAppBadgeChangeAction()) || intent.getAction().equals(EventNames.getRecentMessagesChangedAction()))
            checkAppMessageChanged();
        if (intent.getAction().equals(EventNames.getVoicePlayStoppedAction())) {
            final String uuid = intent.getStringExtra(EventNames.getVoicePlayUuidAction());
            // Only the clip started by playAudio is matched, by the uuid of the Message2 kept in
            // audioPlayer; both references are cleared so a later playAudio starts fresh.
            if (audioPlayer != null && uuid.equalsIgnoreCase(audioPlayer.uuid)) {
                sendAudioResult(1);
                audioPlayer = null;
                playingFile = null;
            }
        } else if (intent.getAction().equals(EventNames.getFileUploadProgressChangedAction())) {
            final String mission = intent.getStringExtra(EventNames.getFileUploadMissionIdAction());
            if (mission.equals(uploadingFileId) && waitingDialog != null) {
                final ApiHelper api = ((IMClientApplication) getActivity().getApplication()).getApiHelper();
                float p = api.getUploadProgress(mission);
                // Below one percent the plain uploading text is shown; above that the value is
                // turned into a whole percentage and capped, so a progress of 1.05 gives 105 and
                // is shown as 100.
                if (p >= 0.01) {
                    final int percent = (int) (p * 100.0f);
                    waitingDialog.setMessage(String.format(getString(R.string.file_uploading_percent), percent <= 100 ? percent : 100));
                } else
                    waitingDialog.setMessage(getResources().getString(R.string.file_uploading));
            }
        }
    }

    /**
     * The audio callback is answered once and then set to -1; playAudio sends 0 when it stops a
     * clip itself, onReceive sends 1 when playback ends.
     */
    private void sendAudioResult(int result) {
        if (audioCallbackId >= 0) {
            JSONObject json = new JSONObject();
            try {
                json.put("result", result);
                jsBridge.sendBack(audioCallbackId, json.toString(), true);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            audioCallbackId = -1;
        }
    }

    /**
     * Static access for other classes in the package, which cannot call the private instance
     * method.
     */
    static void sendAudioResult(WebViewBaseFragment fragment, int result) {
        fragment.sendAudioResult(result);
    }

    /**
     * Compares the app's badge digest and latest app message with the values captured in
     * loadCurrentPage, and sends callback id -100 with empty data to the page when either changed;
     * appDigest has to have been set by loadCurrentPage before this runs.
     */
    private void checkAppMessageChanged() {
        if (currentApp != null) {
            final MessageDao dao = MessageDao.getInstance();
            Message2 m2 = dao.getLatestMessage(Message2.ChatType.APP_MESSAGE, currentApp.getId());
            String digest = ((IMClientApplication) getActivity().getApplication()).getAppRegistry().getBadge(currentApp);
            // A change is a different digest, a first message appearing, or a latest message whose
            // callUserId differs from the stored one.
            if (!appDigest.equals(digest) || (appMessage == null && m2 != null) || (appMessage != null && m2 != null && appMessage.callUserId != m2.callUserId)) {
                appDigest = digest;
                appMessage = m2;
                jsBridge.sendBack(-100, "", false);
            }
        }
    }

    /**
     * Reads the homepage URL and the link-info flag from the fragment arguments, which exist only
     * when the host supplied them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        if (b != null) {
            homepageUrl = b.getString(WebViewBaseFragment.HOMEPAGE_URL);
            linkInfoRequested = b.getBoolean(WebViewBaseFragment.GET_LINK_INFO, false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    abstract protected void resetWebView();

    /**
     * processExtraData runs before the title fragment is attached so the title can use the intent
     * title or the app name, and jsBridge exists before initWebView is called.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        processExtraData();

        final View rootView = createContentView(inflater, container);

        contentLayout = (RelativeLayout) rootView.findViewById(R.id.content);

        setTitleFragment((PublicTitleFragment) getChildFragmentManager().findFragmentById(R.id.fragment_title));

        statusView = (BlankStatusActionView) rootView.findViewById(R.id.view_status);
        webProgress = (ProgressBar) rootView.findViewById(R.id.progress_web_loading);
        webView = rootView.findViewById(R.id.webView);
        snapshotView = (ImageView) rootView.findViewById(R.id.image_user);
        webView.setOnLongClickListener(longClickListener);
        statusView.setVisibility(View.INVISIBLE);
        statusView.setActionButtonVisible(false);
        statusView.setActionButtonText(getString(R.string.button_web_retry));
        statusView.setAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loading) {
                    processExtraData();
                    loadCurrentPage(true);
                }
            }
        });

        jsBridge = new JsBridge();
        // The QQ and WeChat share clients are created with app ids read from the application's
        // manifest metadata.
        tencent = Tencent.createInstance(AppUtil.getMetaData(getActivity().getApplicationContext(), "TENCENT_OPEN_APP_ID"),
                getActivity().getApplicationContext());

        wxApi = WXAPIFactory.createWXAPI(getActivity().getApplicationContext(), AppUtil.getMetaData(getActivity()
                .getApplicationContext(), "WX_API_APP_ID"));
        wxApi.registerApp(AppUtil.getMetaData(getActivity().getApplicationContext(), "WX_API_APP_ID"));

        initWebView();
        return rootView;
    }

    /**
     * Stores the touch-down point in CSS pixels for the long-click script: y is made relative to
     * the web view's top on screen, so with y 500, view top 200 and density 2 touchY is 150, while
     * x is only divided by the density.
     */
    public final void recordTouchPosition(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int location[] = new int[2];
            webView.getLocationOnScreen(location);
            final int contentY = location[1];
            touchX = event.getX() / getResources().getDisplayMetrics().density;
            touchY = (event.getY() - contentY) / getResources().getDisplayMetrics().density;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Reference-counted dialog: each call adds one and only the first shows the dialog, so two
     * uploads show it once and need two hide calls; a dialog that is no longer showing resets the
     * count to zero first.
     */
    final void showWaitingDialog() {
        if (waitingDialog == null) {
            waitingDialog = LoadingDialog.create(getActivity(), getString(R.string.please_waiting_process));
            waitingDialog.setOnKeyListener(new Dialog.OnKeyListener() { // Detect back key
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                        // Back during an upload drops the file and photo callbacks so no late
                        // result reaches the page, and cancels all pending API requests.
                        if (uploadingFileId != null) {
                            fileCallbackId = photoCallbackId = -1;
                            ApiHelper.getInstance().cancelAll();
                        }
                        hideWaitingDialog();
                    }
                    // Returning false leaves the back key to the dialog's normal handling.
                    return false;
                }
            });
        }
        if (!waitingDialog.isShowing())
            loadingCount = 0;
        if (loadingCount == 0)
            waitingDialog.show();
        loadingCount++;
    }

    /**
     * Dismisses only when the count drops to zero, and clears the reference so the next
     * showWaitingDialog builds a new dialog.
     */
    private void hideWaitingDialog() {
        loadingCount--;
        if (loadingCount == 0) {
            waitingDialog.dismiss();
            waitingDialog = null;
        }
    }

    final void dismissWaitingDialog() {
        hideWaitingDialog();
    }

    /**
     * Static access so that the upload tasks in this package can release the waiting dialog.
     */
    static void hideWaitingDialog(WebViewBaseFragment fragment) {
        fragment.hideWaitingDialog();
    }

    /**
     * Entry point for share actions; the result reaches the callback asynchronously through the
     * page scripts.
     */
    final void shareToChannel(ShareInfoCallback callback) {
        fetchShareInfo(callback);
    }

    // 如果是一个微信青年文章，则使用这个微信文章自带的url和图片和内容
    private void fetchShareInfo(final ShareInfoCallback callback) {
        // On pages from the article host named below, the share fields come from that page's own
        // globals; on other pages they come from a global shareData object; when either lacks a
        // title or link, or cannot be parsed, the page's images are collected instead.
        currentDomain = UrlUtil.getHost(getCurrentUrl());

        if (currentDomain.equalsIgnoreCase("mp.weixin.qq.com"))
            evaluateScript("(function() { return {title:msg_title,desc:msg_desc,image:msg_cdn_url,link:msg_link}; })();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {

                    try {
                        final JSONObject json = JSON.parseObject(value);
                        if (json != null && json.containsKey("title") && json.containsKey("link")) {
                            // Html.fromHtml turns HTML entities in the page values into plain
                            // text.
                            callback.onShareInfo(
                                    Html.fromHtml(json.getString("title")).toString(),
                                    Html.fromHtml(json.getString("desc")).toString(),
                                    Html.fromHtml(json.getString("image")).toString(),
                                    getCurrentUrl());
                        } else {
                            fetchPageImages(callback);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        fetchPageImages(callback);
                    }

                }

            });
        else {
            // shareData is expected to carry title, desc, img and link; desc and img are passed as
            // empty strings when absent.
            evaluateScript("(function() { return shareData; })();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {

                    try {
                        final JSONObject json = JSON.parseObject(value);
                        if (json != null && json.containsKey("title") && json.containsKey("link"))
                            callback.onShareInfo(
                                    Html.fromHtml(json.containsKey("title") ? json.getString("title") : "").toString(),
                                    Html.fromHtml(json.containsKey("desc") ? json.getString("desc") : "").toString(),
                                    Html.fromHtml(json.containsKey("img") ? json.getString("img") : "").toString(),
                                    Html.fromHtml(json.containsKey("link") ? json.getString("link") : "").toString());
                        else {
                            fetchPageImages(callback);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        fetchPageImages(callback);
                    }
                }
            });
        }
    }

    // Collects the page's larger images, the biggest one first
    private void fetchPageImages(final ShareInfoCallback callback) {
        // Skips any image whose natural, layout or offset area is at most 50 by 50 pixels; an
        // image larger than every earlier one is put in front of the string and others are
        // appended, so with areas 10000, 5000 and 20000 the order is third, first, second: the
        // biggest comes first but the rest are not sorted.
        final String script = "(function(){var imgs=document.getElementsByTagName(\"img\");var html=\"\";var size=0;for(var i=0;i<imgs.length;i++){var img=imgs[i];if(img.naturalWidth*img.naturalHeight<=50*50)continue;if(img.width*img.height<=50*50)continue;if(img.offsetWidth*img.offsetHeight<=50*50)continue;var _size=img.naturalWidth*img.naturalHeight;if(_size==0)_size=img.width*img.height;if(_size>size){html=img.outerHTML+html;size=_size}else html=html+img.outerHTML}return html})();";
        // The concatenated img tags are handed to ShareImageCallback together with the caller's
        // callback.
        evaluateScript(script, new ShareImageCallback(this, callback));
    }

    /**
     * Runs the script in the page and delivers its result as a string, which this class parses as
     * JSON or compares with "true".
     */
    protected abstract void evaluateScript(String script, ValueCallback<String> callback);

    /**
     * Runs the script without a result; sendBack uses it to call _Bridge.sendBack in the page.
     */
    protected abstract void runScript(String script);

    /**
     * Shared between the UI thread, which sets the target, and ProgressThread, which advances the
     * current value, hence atomic integers.
     */
    private AtomicInteger targetProgress = new AtomicInteger(0);
    private AtomicInteger currentProgress = new AtomicInteger(0);

    /**
     * Resets both counters and shows an empty bar before each load, so the progress guard in
     * updateLoadProgress opens again.
     */
    protected final void startLoadingProgress() {
        targetProgress.set(0);
        currentProgress.set(0);
        webProgress.setProgress(0);
        webProgress.setMax(100);
        webProgress.setVisibility(View.VISIBLE);
        Logger2.logDebug(logTag, "webViewLoadStart");
    }

    /**
     * Completes the progress bar only if the load was still running, then re-evaluates the more
     * button after 500 ms, checking first that the fragment is still attached.
     */
    protected final void onWebLoadFinish() {
        if (titleProgress != null)
            titleProgress.setVisibility(View.GONE);
        jsBridge.hideLoading();
        webView.setVisibility(View.VISIBLE);
        statusView.setVisibility(View.INVISIBLE);
        Logger2.logDebug(logTag, "webViewLoadFinish");
        if (loading)
            updateLoadProgress(100);
        loading = false;

        new DelayedTrigger() {
            @Override
            protected void onTimeout() {
                if (getActivity() != null)
                    updateMoreVisible();
            }
        }.scheduleTimeout(500);

        // Share information is fetched again on finish when link info was requested, even if the
        // 50 percent point already fetched it.
        if (linkInfoRequested && shareCallback != null)
            fetchShareInfo(shareCallback);
    }

    /**
     * The failure view appears after 300 ms, loads about:blank to clear the broken page and turns
     * on the retry button; the more button is hidden at once.
     */
    protected final void showLoadFailure() {

        final DelayedTrigger trigger = new DelayedTrigger() {
            @Override
            protected void onTimeout() {
                if (getActivity() != null) {
                    if (titleProgress != null)
                        titleProgress.setVisibility(View.GONE);
                    webProgress.setVisibility(View.GONE);
                    jsBridge.hideLoading();
                    statusView.setStatusText(getString(R.string.web_view_load_fail));
                    statusView.setActionButtonVisible(true);
                    statusView.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.INVISIBLE);
                    loadUrl("about:blank");
                    Logger2.logDebug(logTag, "showLoadFail");
                    if (loading)
                        updateLoadProgress(100);
                    loading = false;
                }
            }
        };
        titleFragment.setMoreVisible(false);

        trigger.scheduleTimeout(300);
    }

    /**
     * Ignored once the failure view is shown and loading has ended; after either counter has
     * reached 100 further values are only logged until startLoadingProgress resets them.
     */
    protected final void updateLoadProgress(int newProgress) {
        if (!loading && statusView.getVisibility() == View.VISIBLE)
            return;
        if (homepageUrl != null) {
            // On a homepage the back button appears only while the side menu is open and the close
            // button stays hidden; elsewhere the close button follows the menu state.
            titleFragment.setBackVisible(isMobileMenuOpen());
            titleFragment.setCloseVisible(false);
        } else
            titleFragment.setCloseVisible(isMobileMenuOpen());
        Logger2.logDebug(logTag, "loadingProgressChanged:" + newProgress);
        if (targetProgress.get() < 100 && currentProgress.get() < 100) {
            // A new thread is started when none is running; otherwise only the target moves, and
            // the running thread picks it up on its next step.
            if (progressThread == null || progressThread.isInterrupted()) {
                progressThread = new ProgressThread();
                progressThread.setPriority(Thread.NORM_PRIORITY);
                targetProgress.set(newProgress);
                progressThread.start();
            } else
                targetProgress.set(newProgress);
            // The first progress of 50 or more triggers the automatic share lookup when link info
            // was requested.
            if (newProgress >= 50 && linkInfoRequested && !autoShareDone) {
                autoShareDone = true;
                if (shareCallback != null)
                    fetchShareInfo(shareCallback);
            }
        } else
            Logger2.logDebug(logTag, "targetProgress = " + targetProgress.get() + ", currentProgress = " + currentProgress.get());
    }

    /**
     * Steps the bar towards the target: one point every 30 ms while the target is at most 10, one
     * point every 20 ms below 100, and two points every 10 ms once it is 100, so from 60 to the
     * end takes about 20 steps in 200 ms.
     */
    private final class ProgressThread extends Thread {
        @Override
        public void run() {
            // Stops when the current value passes the target, which can overshoot it by one step;
            // the next updateLoadProgress call then starts a new thread.
            while (currentProgress.get() <= targetProgress.get()) {
                try {
                    Thread.sleep(targetProgress.get() <= 10 ? 30 : (targetProgress.get() < 100 ? 20 : 10));
                    if (currentProgress.addAndGet(targetProgress.get() < 100 ? 1 : 2) < 100) {
                        Message msg = new Message();
                        msg.what = NEXT;
                        progressHandler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = STOP;
                        progressHandler.sendMessage(msg);
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Clearing the reference lets updateLoadProgress start a fresh thread for the next
            // progress report.
            progressThread = null;
        }
    }

    ProgressThread progressThread;
    @SuppressLint("HandlerLeak")
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Resets both counters so the next load starts from zero.
                case STOP: {
                    webProgress.setVisibility(View.GONE);
                    targetProgress.set(0);
                    currentProgress.set(0);
                    webProgress.setProgress(0);
                    progressThread = null;
                    break;
                }
                case NEXT: {
                    webProgress.setVisibility(View.VISIBLE);
                    webProgress.bringToFront();
                    webProgress.setProgress(currentProgress.get());
                    break;
                }
            }
        }
    };
    /**
     * Share clients created in onCreateView; the four share fields are filled by the supportShare
     * message and used by the send-to-chat confirmation dialog.
     */
    IWXAPI wxApi;
    Tencent tencent;
    String shareTitle, shareSummary, shareImage, shareUrl;

    /**
     * The OK button has no handler of its own; the caller's dismiss listener runs when the dialog
     * closes.
     */
    protected final void showMessageDialog(String message, DialogInterface.OnDismissListener listener) {
        Dialog dialog = new AlertDialog.Builder(getActivity()).setPositiveButton(getString(R.string.button_ok), null)
                .setTitle(getString(R.string.title_hint)).setMessage(message).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(listener);
        dialog.show();
    }

    PublicTitleFragment titleFragment;
    SlideMenuFragment slideMenu;

    /**
     * Skips the title while the failure view is shown, and skips titles that are part of the
     * decoded current URL, raw or URL-encoded, or that start with a web or ftp scheme; with a URL
     * ending in /index.html, a page title "index.html" is not shown.
     */
    protected final void updateTitle(String title) {
        if (statusView.getVisibility() == View.VISIBLE)
            return;
        if (title == null)
            return;
        final String currentUrl = URLDecoder.decode(getCurrentUrl());

        Logger2.logDebug(logTag, "setTitle:" + title + " currentUrl:" + currentUrl);

        if (currentUrl == null || (!currentUrl.contains(title) && !currentUrl.contains(URLEncoder.encode(title))))
            if (!title.startsWith("http://") && !title.startsWith("https://") && !title.startsWith("ftp://"))
                titleFragment.setTitle(title);
    }

    protected abstract void initWebView();

    protected abstract String getWebTitle();

    protected abstract String getCurrentUrl();

    /**
     * Only KEYCODE_BACK is handled: it tries the page history first, and if the page is hidden or
     * has no history it cancels the activity result and leaves through goBack; true means the key
     * was used.
     */
    public final boolean onBackKeyPressed(int action) {
        boolean result = false;
        if (KeyEvent.KEYCODE_BACK == action) {
            if (webView.getVisibility() != View.VISIBLE || !goBackInHistory()) {
                getActivity().setResult(Activity.RESULT_CANCELED, getActivity().getIntent());
                goBack(false);
            }
            result = true;
        }
        return result;
    }

    protected abstract boolean goBackInHistory();

    final void finishWindow() {
        closeWindow();
    }

    /**
     * Reloading is left to the subclass's resetWebView.
     */
    final void reloadPage() {
        resetWebView();
    }

    public boolean shouldHideTitle() {
        return false;
    }

    /**
     * Wires the title bar: the intent title wins over the app name, subscriptions get the more
     * button, and a homepage hides the back button; a null fragment leaves everything unchanged.
     */
    public final void setTitleFragment(PublicTitleFragment fragment) {
        if (fragment != null) {
            titleFragment = fragment;
            titleFragment.setProgressVisible(false);
            titleFragment.setActionVisible(false);
            titleFragment.clickListener = titleListener;
            if (getActivity().getIntent().hasExtra(WEB_VIEW_TITLE))
                fragment.setTitle(getActivity().getIntent().getStringExtra(WEB_VIEW_TITLE));
            else if (currentApp != null)
                fragment.setTitle(currentApp.getName());
            // The title bar's own spinner, which load finish, failure and the bridge's button and
            // menu messages hide.
            titleProgress = (ProgressBar) titleFragment.getView().findViewById(R.id.progressBar);
            if (sourceApp != null)
                titleFragment.setMoreVisible(true);
            if (homepageUrl != null)
                fragment.setBackVisible(false);
        }
    }

    private void processExtraData() {
        Intent it = getActivity().getIntent();

        Logger2.logDebug(logTag, "processExtraData " + it);
        pushing = it.getBooleanExtra(WEB_VIEW_PUSHING, false);
        shareAllowed = it.getBooleanExtra(WEB_VIEW_SHARE_ABLE, true);

        if (it.hasExtra(WEB_VIEW_APP_ID)) {
            currentApp = ((IMClientApplication) getActivity().getApplication()).getAppRegistry().findApp(it.getLongExtra(WEB_VIEW_APP_ID, -1));
            hasAppId = (currentApp != null);
            // Subscription apps are kept in sourceApp, which selects the subscription behaviour of
            // the more button and of sharing to chats.
            if (((IMClientApplication) getActivity().getApplication()).getAppRegistry().isSubscribed(currentApp)) {
                sourceApp = currentApp;
                currentApp = null;
            }
        } else
            hasAppId = true;
        if (it.hasExtra(WEB_VIEW_URL))
            currentUrl = it.getStringExtra(WEB_VIEW_URL);
        if (it.hasExtra(WEB_VIEW_APP_EVENT)) {
            String event = it.getStringExtra(WEB_VIEW_APP_EVENT);
            // An event extra starting with APP_PARAM_PREFIX loses the prefix and becomes appParam;
            // any other value is kept as appEvent for the URL.
            if (event.startsWith(APP_PARAM_PREFIX))
                appParam = event.substring(APP_PARAM_PREFIX.length());
            else
                appEvent = event;
        }
        // A homepage URL from the arguments replaces the intent URL and turns sharing off.
        if (homepageUrl != null) {
            currentUrl = homepageUrl;
            shareAllowed = false;
        }
        loading = true;
    }

    // The "more" button is shown for subscriptions, or for shareable web pages of a signed-in user
    private void updateMoreVisible() {
        // For pages that are not subscriptions the button also needs sharing allowed, a signed-in
        // service, a visible web view and a URL starting with http.
        final String url = getCurrentUrl();
        if (titleFragment != null && webView != null) {
            boolean visible = true;
            if (sourceApp == null) {
                if (!shareAllowed || service == null || !service.isSignedIn()
                        || webView.getVisibility() != View.VISIBLE || url == null
                        || !url.toLowerCase().startsWith("http") && !url.toLowerCase().startsWith("https"))
                    visible = false;
            }
            titleFragment.setMoreVisible(visible);
        }
    }

    /**
     * Sends the JSON stored by addMobileWindowButton; the callback id is kept, so every press
     * sends the same data again.
     */
    private void sendTitleButtonResult() {
        if (titleButtonCallbackId >= 0)
            jsBridge.sendBack(titleButtonCallbackId, pendingResult.toString(), true);
    }

    /**
     * Acts only on a real change, hiding or showing the title fragment's view and telling
     * layoutListener with the web view as the content view.
     */
    public final void setTitleBarHidden(boolean hide) {
        if (titleBarHidden != hide) {
            titleBarHidden = hide;
            if (titleFragment != null)
                titleFragment.getView().setVisibility(titleBarHidden ? View.GONE : View.VISIBLE);
            if (layoutListener != null)
                layoutListener.onBarVisibilityChanged(webView, hide);
        }
    }

    /**
     * Implemented by the host to adjust its layout when the title bar is hidden or shown.
     */
    public interface ToolbarVisibilityListener {
        void onBarVisibilityChanged(View contentView, boolean isStatusBarHidden);
    }

    public ToolbarVisibilityListener layoutListener;

    protected final void loadCurrentPage(boolean fetchNew) {

        // A detached fragment has no application to resolve apps from, so nothing is loaded.
        if (getActivity() == null)
            return;
        jsBridge.hideLoading();

        if (titleProgress != null)
            titleProgress.setVisibility(View.VISIBLE);

        String url = currentUrl;
        if (currentUrl != null && currentUrl.toLowerCase().startsWith("app://")) {
            String uri = currentUrl.substring(6);
            int start = uri.indexOf("/");
            if (start > 0) {
                start += 7;
                String t = uri.substring(0, start - 7);
                long id = Long.parseLong(t.lastIndexOf(".") > 0 ? t.substring(t.lastIndexOf(".") + 1) : t);

                currentApp = ((IMClientApplication) getActivity().getApplication()).getAppRegistry().findApp(id);
                // An unknown app id makes both app lists refresh and shows the failure view, so a
                // retry can find the app once the registry has it.
                if (currentApp == null) {
                    ((IMClientApplication) getActivity().getApplication()).getAppRegistry().refreshApps(true);
                    ((IMClientApplication) getActivity().getApplication()).getAppRegistry().refreshSubscriptions(true);

                    showLoadFailure();

                    return;
                }

                currentUrl = currentUrl.substring(start);
            }
        }

        if (currentApp != null) {
            if (getActivity() == null)
                return;

            // Captures the badge and latest app message that checkAppMessageChanged later compares
            // against.
            appDigest = ((IMClientApplication) getActivity().getApplication()).getAppRegistry().getBadge(currentApp);

            appMessage = MessageDao.getInstance()
                    .getLatestMessage(Message2.ChatType.APP_MESSAGE, currentApp.getId());
            try {
                // The configured colour has its hash removed and is forced opaque, so "#FF8800"
                // becomes 0xFFFF8800; a missing config or a bad value gives white.
                contentLayout.setBackgroundColor(0xFF000000 | Integer.parseInt(currentApp.getAppConfig().backgroundColor.replace("#", "").toLowerCase(),
                        16));
            } catch (Exception ignored) {
                contentLayout.setBackgroundColor(0xFFFFFFFF);
            }

            // Absolute http, https and file URLs are loaded as given, with only the event
            // parameter added.
            if (currentUrl != null
                    && (currentUrl.toLowerCase().startsWith("http://")
                    || currentUrl.toLowerCase().startsWith("https://") || currentUrl.toLowerCase().startsWith(
                    "file://")))
                url = appendEventParam(url);
            else {
                // Means that we still in loading, we should wait
                if (!currentApp.isReady()) {
                    // While downloading, the status view shows the updating text without a retry
                    // button and the page is hidden.
                    if (fetchNew) {
                        statusView.setStatusText(getString(R.string.web_view_updating));
                        statusView.setActionButtonVisible(false);
                        statusView.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.INVISIBLE);
                        currentApp.downloadZip(new DownloadManager.DownloadCallback() {

                            @Override
                            public boolean onError(int times) {
                                // Returns true from the second error on, which is also when the
                                // failure view is shown.
                                if (times >= 2)
                                    showLoadFailure();
                                return times >= 2;
                            }

                            @Override
                            public void onProgress(long bytesRead) {
                            }

                            @Override
                            public String getUrl() {
                                return currentApp.getZipUrl();
                            }

                            @Override
                            public void onSuccess() {
                                // Reloads with fetchNew false, so a package that is still not
                                // ready after the download shows the failure view instead of
                                // downloading again.
                                loadCurrentPage(false);
                            }
                        });
                        return;
                    } else {
                        showLoadFailure();
                        return;
                    }
                }

                // A relative path is joined to the app's root URL, so root ".../app1" and path
                // "index.html" with event "x" give ".../app1/index.html?event=x"; an empty path
                // loads the app's default URL.
                url = currentUrl != null && currentUrl.length() > 0 ? appendEventParam(currentApp.getRootURL() + "/"
                        + currentUrl) : currentApp.getDefaultURL();
            }
        } else {
            // Without an app there is no badge or message to watch.
            appDigest = "";
            appMessage = null;
            // URLs under the login QR prefix, compared case-insensitively, are signed through
            // signUrlWithMd5, and a loading dialog stays up until onWebLoadFinish hides it.
            if (url != null && (url.toLowerCase().startsWith(((IMClientApplication)getActivity().getApplication()).getLoginInformation().getQrUrl().toLowerCase()))) {
               final LoginInformation info = ((IMClientApplication)getActivity().getApplication()).getLoginInformation();
               url = info.signUrlWithMd5(url);
               jsBridge.showLoading(null);
            }
        }

        // The more button stays hidden until onWebLoadFinish decides again.
        startLoadingProgress();
        titleFragment.setMoreVisible(false);
        webView.setVisibility(View.VISIBLE);
        statusView.setVisibility(View.INVISIBLE);
        Logger2.logDebug(logTag, "loadUrl " + url);
        // Any exception from the subclass's loadUrl is turned into the failure view.
        try {
            loadUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
            showLoadFailure();
        }
    }

    /**
     * Adds the event only when an app is loaded and the event is non-empty, choosing "&" when the
     * URL already has a query: "a.html?x=1" with event "e" becomes "a.html?x=1&event=e".
     */
    private String appendEventParam(String url) {
        if (currentApp != null && appEvent != null && appEvent.length() > 0) {
            if (url.indexOf("?") > 0)
                url += "&event=" + appEvent;
            else
                url += "?event=" + appEvent;
        }
        return url;
    }

    /**
     * The first onStart skips the message check; later starts, when returning from another
     * activity, let the page learn of badge or message changes.
     */
    private boolean started = false;

    /**
     * Reports QQ share failures with a toast carrying the SDK's error message; completion and
     * cancel are ignored.
     */
    final class QqShareListener implements IUiListener {

        QqShareListener(byte unused) {
        }

        @Override
        public void onComplete(Object response) {
        }

        @Override
        public void onError(UiError e) {
            Toast.makeText(
                    getActivity(),
                    getString(R.string.share_web_url_to_qq_fail) + e.errorMessage, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
        }

    }

    /**
     * When returning from a child window, the snapshot taken before it opened covers the page for
     * 100 ms, after which the web view is brought forward and the snapshot bitmap is recycled and
     * released.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (started)
            checkAppMessageChanged();
        started = true;

        if (snapshotView != null) {
            snapshotView.setVisibility(View.VISIBLE);
            snapshotView.bringToFront();

            new DelayedTrigger() {
                @Override
                protected void onTimeout() {
                    if (getActivity() != null) {
                        webView.bringToFront();
                        Drawable drawable = snapshotView.getDrawable();
                        if (drawable != null && drawable instanceof BitmapDrawable) {
                            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                            if (bitmap != null)
                                bitmap.recycle();
                        }
                        snapshotView.setImageBitmap(null);
                        if (drawable != null)
                            drawable.setCallback(null);
                        snapshotView.setVisibility(View.INVISIBLE);
                    }
                }
            }.scheduleTimeout(100);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Closes the page's loading dialog and stops the shared voice player, which would otherwise
     * keep playing after the page is gone.
     */
    @Override
    public void onDestroy() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        VoicePlayer.getInstance().stop();

        super.onDestroy();
    }

    /**
     * Every activity result clears windowOpening; a child closing with RESULT_FIRST_USER makes
     * this window close too, so the whole chain of pushed windows unwinds; only RESULT_OK results
     * reach the branches below.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        windowOpening = false;
        if (requestCode == REQUEST_CODE_PUSHING_CHILD && resultCode == Activity.RESULT_FIRST_USER)
            jsBridge.closeAllMobileWindow();
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_SHARE_TO_MOMENTS)
               Toast.makeText(getActivity(), getString(R.string.share_success), Toast.LENGTH_LONG).show();
            if (requestCode == REQUEST_CODE_PUSHING_CHILD && pushCallbackId >= 0) {
                // The child's close data goes to the page's openMobileWindow callback, which is
                // then cleared so it is answered once.
                jsBridge.sendBack(pushCallbackId, data.getStringExtra(RESULT_DATA), false);
                pushCallbackId = -1;
            }
            // Only the first picked object is used: a Long is treated as a user id and a TeamInfo
            // as a team; the subscription card for sourceApp is sent and the chat is opened.
            if (requestCode == ACTIVITY_REQUEST_CODE_SEND_SUBSCRIPTION_TO) {
                final List<?> oj = UserPickerToolbar.getObjects();
                if(oj.get(0) instanceof Long) {
                    IMClientApplication.getOnlineUserManager();
                    User user = OnlineUserManager.getContactById((Long) oj.get(0), true, true);
                    // send subscription
                    ((IMClientApplication) getActivity().getApplication()).getMessageManager()
                            .sendSubscriptionMessage(Message2.ChatType.USER_MESSAGE, user.id, sourceApp);
                    ChatActivity.startChat(getActivity(), user);
                }else if(oj.get(0) instanceof TeamInfo) {
                    ((IMClientApplication) getActivity().getApplication()).getMessageManager()
                            .sendSubscriptionMessage(Message2.ChatType.TEAM_MESSAGE, ((TeamInfo) oj.get(0)).getId(), sourceApp);
                    ChatActivity.startChat(getActivity(), ((TeamInfo) oj.get(0)));
                }
                // A homepage stays open after sharing; other windows close.
                if (homepageUrl == null)
                    closeWindow();
            }
            // A confirmation dialog shows the share fields; confirming sends the link, then the
            // trimmed note as a text message when it is not blank, and opens the chat.
            if (requestCode == ACTIVITY_REQUEST_CODE_SEND_MESSAGE_TO) {
                final ActionDialog dlg = new ActionDialog(getActivity(), shareTitle, shareSummary, shareImage,
                        new ActionDialog.ActionDialogListener() {
                            @Override
                            public void onConfirm(String value) {
                                final List<?> oj = UserPickerToolbar.getObjects();
                                if(oj.get(0) instanceof Long) {
                                    IMClientApplication.getOnlineUserManager();
                                    User user = OnlineUserManager.getContactById((Long) oj.get(0), true, true);
                                    ((IMClientApplication) getActivity().getApplication()).getMessageManager()
                                            .sendLinkMessage(Message2.ChatType.USER_MESSAGE, user.id, shareTitle, shareUrl, shareSummary, shareImage);
                                    if (value != null && value.trim().length() > 0) {
                                        ((IMClientApplication) getActivity().getApplication()).getMessageManager()
                                                .sendTextMessage(Message2.ChatType.USER_MESSAGE, user.id, value.trim(), null);
                                    }
                                    ChatActivity.startChat(getActivity(), user);
                                }else if(oj.get(0) instanceof TeamInfo) {
                                    ((IMClientApplication) getActivity().getApplication()).getMessageManager()
                                            .sendLinkMessage(Message2.ChatType.TEAM_MESSAGE, ((TeamInfo) oj.get(0)).getId(),
                                                    shareTitle, shareUrl, shareSummary, shareImage);
                                    if (value != null && value.trim().length() > 0) {
                                        ((IMClientApplication) getActivity().getApplication()).getMessageManager()
                                                .sendTextMessage(Message2.ChatType.TEAM_MESSAGE, ((TeamInfo) oj.get(0)).getId(),
                                                        value.trim(), null);
                                    }
                                    ChatActivity.startChat(getActivity(), ((TeamInfo) oj.get(0)));
                                }
                                if (homepageUrl == null)
                                    closeWindow();
                            }
                        });
                dlg.setCanceledOnTouchOutside(false);
                dlg.show();
            }

            if (requestCode == ACTIVITY_REQUEST_CODE_PHOTO) {
                // Paths from the photo picker; the use-source flag turns compression off, and each
                // path is uploaded with its EXIF rotation.
                List<String> list = (List<String>) data.getSerializableExtra("photoPickerList");
                boolean origin = data.getBooleanExtra("photoPickerUseSource", false);
                // sendPhotoResults only answers once photoDone reaches photoTotal, so both
                // counters and the image list are reset before the uploads start.
                photoTotal = list.size();
                photoDone = 0;
                selectedImages.clear();
                for (int i = 0; i < list.size(); i++)
                    uploadFile(list.get(i), BitmapUtils.getExifRotation(list.get(i)), !origin);
            }
            if (requestCode == ACTIVITY_REQUEST_CODE_CAMERA) {
                photoTotal = 1;
                photoDone = 0;
                selectedImages.clear();

                // The camera may return a URI in the result; otherwise the URI saved in cameraUri
                // before the capture is used and then cleared.
                if (data != null && data.getData() != null) {
                    final Uri uri = data.getData();
                    if (uri != null)
                        handleSelectedImage(uri);
                } else {
                    handleSelectedImage(cameraUri);
                    cameraUri = null;
                }
            }
            if (requestCode == ACTIVITY_REQUEST_CODE_FILE) // For file chooser
            {
                // The chosen content URI must resolve to an existing, non-empty local file within
                // the manifest's size limit; a limit of 20 MB allows up to 20,971,520 bytes.
                Uri uri = data.getData();
                final String path = FileUtils.getPathFromUri(getActivity(), uri);
                if (path != null) {
                    File f = new File(path);
                    if (!(f.exists() && f.isFile())) {
                        Toast.makeText(getActivity(), getString(R.string.cannot_send_file_without_exists), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    long size = new File(path).length();
                    if (size <= 0) {
                        Toast.makeText(getActivity(), getString(R.string.cannot_upload_file_with_empty), Toast.LENGTH_SHORT)
                                .show();
                    } else if(size > (1024 * 1024 * ManifestMeta.getMaxUploadSizeMb(getActivity().getApplicationContext()))){
                        String message = String.format(getString(R.string.cannot_upload_file_with_size),
                                ManifestMeta.getMaxUploadSizeMb(getActivity().getApplicationContext()));
                        Toast.makeText(getActivity(),message, Toast.LENGTH_LONG).show();
                    }else {
                        Logger2.logDebug("file chooser", path);
                        // The confirmation shows path, formatted size and whether the network is
                        // WiFi, so the user can decline an upload on mobile data.
                        String fileSize = path + "\n\n" + getResources().getString(R.string.file_size) + ":  "
                                + FileUtils.formatSize(size);
                        String messageStr = fileSize
                                + "\n"
                                + getResources().getString(R.string.wifi_type)
                                + ":  "
                                + (NetworkUtil.getNetworkType(getActivity().getApplicationContext()) == ConnectivityManager.TYPE_WIFI ? getResources().getString(R.string.wifi_is_connected) : getResources()
                                .getString(R.string.wifi_is_disconnected));
                        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();

                        dialog.setTitle(getResources().getString(R.string.dialog_confirm_upload_file_title));
                        dialog.setMessage(messageStr);
                        dialog.setCancelable(false);

                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.button_upload),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        uploadSelectedFile(path);
                                    }
                                });
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        dialog.setIcon(android.R.drawable.ic_dialog_info);
                        dialog.show();
                    }
                } else
                    Toast.makeText(getActivity(), getString(R.string.choose_file_fail), Toast.LENGTH_SHORT).show();
            }

            // The waiting dialog stays up while SelectedUsersTask is given the application and an
            // empty array.
            if (requestCode == REQUEST_CODE_SELECT_USERS) {
                showWaitingDialog();
                final IMClientApplication ma = (IMClientApplication) getActivity().getApplication();
                final JSONArray array = new JSONArray();
                new SelectedUsersTask(this, ma, array).execute();
            }
        }
    }

    /**
     * Each upload adds to the waiting count, which the upload task is expected to release.
     */
    private void uploadSelectedFile(final String path) {
        showWaitingDialog();
        new FileUploadTask(this, path).execute();
    }

    /**
     * Waits until every selected photo is accounted for; result is 1 when at least one image was
     * uploaded, and each entry gives the path, size and a thumbnail path with ".square_small"
     * appended; with photoDone 1 of 2 nothing is sent.
     */
    final void sendPhotoResults() {
        if (photoCallbackId >= 0 && photoDone >= photoTotal) {
            JSONObject json = new JSONObject();
            JSONArray images = new JSONArray();
            try {
                json.put("result", selectedImages.size() > 0 ? 1 : 0);
                for (ImageItem item : selectedImages) {
                    JSONObject image = new JSONObject();
                    image.put("image", item.path);
                    image.put("size", item.size);
                    image.put("thumbnail", item.path + ".square_small");
                    images.add(image);
                }
                json.put("images", images);
                jsBridge.sendBack(photoCallbackId, json.toString(), true);
                selectedImages.clear();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            photoCallbackId = -1;
        }
    }

    /**
     * Set by the host to receive title, summary, image and link from fetchShareInfo.
     */
    public ShareInfoCallback shareCallback;

    public interface ShareInfoCallback {
        public void onShareInfo(String title, String summary, String image, String link);
    }

    /**
     * Opened for recording by the addAudio message and closed when that dialog is confirmed or
     * cancelled.
     */
    WebRTCAudioManager audioManager;

    /**
     * Callback ids issued by the page; -1 means no callback is waiting.
     */
    private int pushCallbackId = -1, goBackCallbackId = -1;
    int titleButtonCallbackId = -1, selectUsersCallbackId = -1;
    private int photoCallbackId = -1;
    int fileCallbackId = -1;
    private int audioCallbackId = -1;

    /**
     * Does nothing if a manager already exists; otherwise routes audio to the speakerphone on the
     * music stream.
     */
    private void initAudioManager() {
        if (audioManager == null) {
            audioManager = WebRTCAudioManager.create(getActivity(),
                    new WebRTCAudioManager.WebRTCAudioManagerEvents() {
                        @Override
                        public void onAudioDeviceChanged(
                                WebRTCAudioDevice webRTCAudioDevice, Set<WebRTCAudioDevice> set) {

                        }
                    }, null);
            audioManager.init(false, WebRTCAudioDevice.SPEAKER_PHONE, AudioManager.STREAM_MUSIC, 0, 0, 2, true);
        }
    }

    /**
     * Drops the manager so the next addAudio creates a new one.
     */
    private void closeAudioManager() {
        if (audioManager != null) {
            audioManager.close();
            audioManager = null;
        }
    }

    /**
     * True while a child window is being opened or when link info was requested.
     */
    public final boolean isOpenedByPush() {
        return windowOpening || linkInfoRequested;
    }

    /**
     * An open action sheet is closed instead of the window; a page that registered customGoBack
     * gets "{}" instead; only then the window closes, sliding back when it was pushed; a
     * goBackCallbackId of 0 counts as not registered here.
     */
    private void goBack(boolean closeAll) {
        if (actionSheet != null) {
            actionSheet.dismiss();
        } else {
            if (goBackCallbackId > 0) //Custom go back
                jsBridge.sendBack(goBackCallbackId, "{}", true);
            else {
                closing = true;
                closeWindow();
                if (closeAll) {
                    if (pushing)
                        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                } else if (pushing)
                    getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        }
    }

    /**
     * Hook for transparent-navigation messages; the base version does nothing.
     */
    protected void onTitleBarSlide(int color, float startAlpha, float stopAlpha, int distance) {


    }

    /**
     * A homepage never closes; otherwise the bridge is marked destroyed, so messages still queued
     * for the UI thread are dropped, and the activity finishes.
     */
    public final void closeWindow() {
        if (homepageUrl == null) {
            if (jsBridge != null)
                jsBridge.destroyed.set(true);
            getActivity().finish();
        }
    }

    public abstract boolean isMobileMenuOpen();

    /**
     * In this class the mobile menu methods do nothing and closeMobileMenu reports false.
     */
    public static void showMobileMenuButton() {
    }

    public static boolean closeMobileMenu() {
        return false;
    }

    private static void openMobileMenu() {
    }

    /**
     * JSON stored by addMobileWindowButton and sent back when the title action is pressed.
     */
    JSONObject pendingResult;
    /**
     * While not null, the back path closes this sheet instead of the window.
     */
    ActionSheet actionSheet;
    AlertDialog alertDialog = null;
    /**
     * Badge digest and latest app message captured by loadCurrentPage for checkAppMessageChanged.
     */
    private String appDigest;
    private Message2 appMessage;

    /**
     * Native side of the page bridge: requests come in through dispatchMessage and answers go out
     * through sendBack.
     */
    public final class JsBridge {

        /**
         * Callback the page registers for menu events with addMobileMenu or
         * bindMobileMenuCallback.
         */
        int menuCallbackId;

        final WebViewBaseFragment fragment = WebViewBaseFragment.this;

        /**
         * Set by closeWindow; dispatchMessage drops messages once it is true.
         */
        AtomicBoolean destroyed = new AtomicBoolean(false);

        /**
         * Moves each request to the UI thread and checks the destroyed flag again there, since the
         * window may close in between; the request is JSON with a name and optional data, and any
         * exception inside a handler is printed and swallowed.
         */
        public final void dispatchMessage(final String json, final int callbackId) {
            Logger2.logDebug("send", json + " " + callbackId);
            if (!destroyed.get())
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!destroyed.get()) {
                            try {
                                final JSONObject j = JSON.parseObject(json);
                                if (j != null) {
                                    final String name = j.getString("name");
                                    final Object data = j.get("data");

                                    if (name.equals("tryLogin"))
                                        tryLogin(data, callbackId);
                                    if (name.equals("showLoading"))
                                        showLoading(data);
                                    if (name.equals("hideLoading"))
                                        hideLoading();
                                    if (name.equals("openMobileWindow"))
                                        openMobileWindow(data, callbackId);
                                    // A pushed window returns the data string to its parent in the
                                    // activity result; the custom back callback is cleared so
                                    // goBack really closes.
                                    if (name.equals("closeMobileWindow")) {
                                        if (outerFragment().homepageUrl == null) {
                                            if (outerFragment().pushing) {
                                                Intent it = outerFragment().getActivity().getIntent();
                                                it.putExtra(RESULT_DATA, (String) data);
                                                outerFragment().getActivity().setResult(Activity.RESULT_OK, it);
                                            }
                                            goBackCallbackId = -1;
                                            goBack(false);
                                        }
                                    }
                                    if (name.equals("addMobileWindowButton"))
                                        addMobileWindowButton(data, callbackId);
                                    if (name.equals("setMobileWindowTitle")) {
                                        try {
                                            JSONObject json = (JSONObject) data;
                                            outerFragment().titleFragment.setTitle(json.getString("title"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (name.equals("showUserInfo"))
                                        showUserInfo(data, callbackId);
                                    if (name.equals("getStorage"))
                                        getStorage(data, callbackId);
                                    if (name.equals("setStorage"))
                                        setStorage(data, callbackId);
                                    // Only a page from the API server or the app's root gets to
                                    // set the IM login id and password as the activity result,
                                    // after which the window closes.
                                    if (name.equals("loginIM") && isOwnPage(currentApp)) {
                                        try {
                                            JSONObject json = (JSONObject) data;
                                            Intent it = outerFragment().getActivity().getIntent();
                                            it.putExtra(EventNames.getLoginImIdAction(), json.getString("id"));
                                            it.putExtra(EventNames.getLoginImPassAction(), json.getString("pass"));
                                            outerFragment().getActivity().setResult(Activity.RESULT_OK, it);
                                            closeWindow();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (name.equals("createQR"))
                                        createQR(data, callbackId);
                                    if (name.equals("addMobileMenu"))
                                        addMobileMenu(callbackId);
                                    if (name.equals("openMobileMenu")) {
                                        closeMobileMenu();
                                        openMobileMenu();
                                    }
                                    if (name.equals("closeMobileMenu"))
                                        closeMobileMenu();
                                    // Sets a badge on a side-menu item: the number defaults to 0
                                    // and the colour to the menu badge colour, and the list is
                                    // refreshed when an adapter exists.
                                    if (name.equals("setMobileMenuNumber")) {
                                        JSONObject json = (JSONObject) data;
                                        try {
                                            String menu = json.getString("id");
                                            int n = json.containsKey("number") ? json.getIntValue("number") : 0;
                                            int c = json.containsKey("color") ? Color.parseColor(json.getString("color"))
                                                    : getResources().getColor(R.color.sliding_menu_badge_color);
                                            if (slideMenu != null && slideMenu.menuManager != null) {
                                                SlideMenuFragment.MenuItem mm = slideMenu.menuManager.getMenu(slideMenu.menuManager, menu);
                                                if (mm != null) {
                                                    mm.setBadge(n);
                                                    mm.setBadgeColor(c);
                                                    if (slideMenu.adapter != null)
                                                        slideMenu.adapter.notifyDataSetChanged();
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (name.equals("bindMobileMenuCallback"))
                                        menuCallbackId = callbackId;
                                    if (name.equals("selectUsers"))
                                        selectUsers(data, callbackId);
                                    if (name.equals("closeAllMobileWindow"))
                                        closeAllMobileWindow();
                                    // Opens the QR scanner without waiting for a result.
                                    if (name.equals("scanQR")) {
                                        Intent intent = new Intent();
                                        intent.setClass(outerFragment().getActivity(), ScanQrActivityCapture.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        outerFragment().startActivity(intent);
                                    }
                                    if (name.equals("getFontSize"))
                                        getFontSize(callbackId);
                                    if (name.equals("setBadge"))
                                        setBadge(data);
                                    if (name.equals("getWebViewVersion"))
                                        getWebViewVersion(callbackId);
                                    if (name.equals("getVersion"))
                                        getVersion(callbackId);
                                    // Toggle behaviour: with a clip playing, the old clip is
                                    // stopped and its callback gets 0; if the same file was
                                    // requested, playback just stops, otherwise the new file plays
                                    // under this callback.
                                    if (name.equals("playAudio")) {
                                        if (data != null) {
                                            try {
                                                String file = ((JSONObject) data).getString("file");
                                                boolean playNew = true;
                                                if (audioPlayer != null && playingFile != null) {
                                                    playNew = !playingFile.equalsIgnoreCase(file);
                                                    sendAudioResult(0);
                                                    audioPlayer.toggleVoice(getActivity(), true, AudioManager.STREAM_MUSIC);
                                                    audioPlayer = null;
                                                    playingFile = null;
                                                }
                                                if (!playNew)
                                                    return;
                                                audioCallbackId = callbackId;

                                                final Message2 sendMessage = new Message2();
                                                audioPlayer = sendMessage;
                                                playingFile = file;
                                                // A voice file already present is played directly;
                                                // otherwise the shared VoicePlayer is stopped and
                                                // playVoice runs with a BridgeVoicePlayListener.
                                                sendMessage.voiceInfo = sendMessage.new VoiceInfo(file);
                                                if (sendMessage.hasVoiceFile())
                                                    sendMessage.toggleVoice(outerFragment().getActivity(), true, AudioManager.STREAM_MUSIC);
                                                else {
                                                    VoicePlayer.getInstance().stop();
                                                    sendMessage.playVoice(new BridgeVoicePlayListener(JsBridge.this, sendMessage));
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    if (name.equals("addAudio")) {

                                        // The audio manager is closed on both confirm and cancel;
                                        // confirm also raises the waiting dialog.
                                        initAudioManager();
                                        final AudioDialog dialog = new AudioDialog(getActivity());
                                        dialog.setCanceledOnTouchOutside(true);
                                        dialog.getWindow().setGravity(Gravity.BOTTOM);

                                        dialog.listener = new AudioDialog.AudioDialogListener() {
                                            @Override
                                            public void onConfirm(String value) {
                                                closeAudioManager();
                                                showWaitingDialog();
                                            }

                                            @Override
                                            public void onCancel() {
                                                closeAudioManager();
                                            }
                                        };
                                        dialog.recordCallback = new BridgeRecordCallback(JsBridge.this, callbackId);
                                        dialog.show();
                                    }
                                    // Keeps the photo callback and offers library or camera;
                                    // BridgePhotoSourceListener handles the choice with the
                                    // request's JSON.
                                    if (name.equals("addPhoto")) {
                                        // 获取图片的任务参数
                                        photoCallbackId = callbackId;
                                        final JSONObject json = (JSONObject) data;
                                        String[] operations = new String[]{getString(R.string.change_image_from_lib),
                                                getString(R.string.change_image_from_camera)};
                                        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                                .setTitle(getResources().getString(R.string.add_photo_title))
                                                .setItems(operations, new BridgePhotoSourceListener(JsBridge.this, json)).create();
                                        dialog.getWindow().setGravity(Gravity.BOTTOM);
                                        dialog.show();
                                    }
                                    // The chooser is started through the activity with request
                                    // code ACTIVITY_REQUEST_CODE_FILE, so the result arrives at
                                    // the activity's onActivityResult.
                                    if (name.equals("addFile")) {
                                        fileCallbackId = callbackId;
                                        final Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
                                        chooseFile.setType("*/*");
                                        chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
                                        try {
                                            getActivity().startActivityForResult(
                                                    Intent.createChooser(chooseFile,
                                                            getString(R.string.choose_file_to_send)), ACTIVITY_REQUEST_CODE_FILE);
                                        } catch (ActivityNotFoundException ex) {
                                            Toast.makeText(getActivity().getBaseContext(),
                                                    getString(R.string.choose_file_fail), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    if (name.equals("getCloudFileUrl"))
                                        getCloudFileUrl(data, callbackId);
                                    // Opens FileActivity for a cloud file identified by name, size
                                    // and MD5.
                                    if (name.equals("showCloudFile")) {
                                        if (data instanceof JSONObject) {
                                            final JSONObject json = (JSONObject) data;
                                            try {
                                                final Intent i = new Intent(getActivity(), FileActivity.class);
                                                Bundle bundle = new Bundle();
                                                bundle.putString("fileName", json.getString("file"));
                                                bundle.putLong("fileSize", json.getLong("size"));
                                                bundle.putString("fileMD5", json.getString("md5"));
                                                i.putExtras(bundle);
                                                startActivity(i);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // Requests without a url are ignored; the size defaults to 0.
                                    if (name.equals("showDownloadFile")) {
                                        if (data instanceof JSONObject) {
                                            final JSONObject json = (JSONObject) data;
                                            if (json.containsKey("url")) {
                                                try {
                                                    final Intent i = new Intent(getActivity(), FileActivity.class);
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("fileName", json.getString("name"));
                                                    // Empty file size 0B
                                                    bundle.putLong("fileSize", json.containsKey("size") ? json.getLong("size") : 0);
                                                    bundle.putString("fileUrl", json.getString("url"));
                                                    i.putExtras(bundle);
                                                    startActivity(i);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                    // Registers the page's own back handler, which goBack then
                                    // calls instead of closing.
                                    if (name.equals("customGoBack"))
                                        goBackCallbackId = callbackId;
                                    if (name.equals("getParam"))
                                        getParam();
                                    if (name.equals("openShare"))
                                        openShare(callbackId);
                                    // The page decides whether sharing is allowed and supplies the
                                    // share fields, each defaulting to an empty string; the more
                                    // button is updated right away.
                                    if (name.equals("supportShare")) {
                                        if (data instanceof JSONObject) {
                                            final JSONObject json = (JSONObject) data;
                                            try {
                                                outerFragment().shareAllowed = json.getBoolean("allowShare");

                                                updateMoreVisible();

                                                outerFragment().shareImage = json.containsKey("image") ? json.getString("image") : "";
                                                outerFragment().shareUrl = json.containsKey("url") ? json.getString("url") : "";
                                                outerFragment().shareTitle = json.containsKey("title") ? json.getString("title") : "";
                                                outerFragment().shareSummary = json.containsKey("summary") ? json.getString("summary") : "";
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    if (name.equals("getSubscriptionConfig"))
                                        getSubscriptionConfig(data, callbackId);
                                    if (name.equals("setSubscriptionConfig"))
                                        setSubscriptionConfig(data, callbackId);
                                    if (name.equals("openSubscription"))
                                        openSubscription(data);
                                    if (name.equals("openTransparentNavigation"))
                                        openTransparentNavigation(data);
                                    if (name.equals("closeTransparentNavigation"))
                                        closeTransparentNavigation();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
        }

        /**
         * With translate true the data is parsed as a JSON array when it starts with "[", else as
         * an object; otherwise it is sent as a string, so sendBack(5, "{\"a\":1}", true) runs
         * _Bridge.sendBack(5,{"result":{"a":1}}). If parsing fails the result key is left out.
         */
        public final void sendBack(int callbackId, String data, boolean translate) {
            final JSONObject json = new JSONObject();
            try {
                if (translate) {
                    if (data.startsWith("["))
                        json.put("result", JSON.parseArray(data));
                    else
                        json.put("result", JSON.parseObject(data));
                } else
                    json.put("result", data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            WebViewBaseFragment.this.runScript("_Bridge.sendBack(" + callbackId + "," + json.toString() + ")");
        }

        final void invokeCallback(int callbackId, String data, boolean translate) {
            sendBack(callbackId, data, translate);
        }

        final WebViewBaseFragment outerFragment() {
            return WebViewBaseFragment.this;
        }

        /**
         * Picker options: limit defaults to 0, teams and device groups are off unless asked for,
         * and the structure view also needs a company id above 0; the choice comes back under
         * REQUEST_CODE_SELECT_USERS.
         */
        public final void selectUsers(Object jsonobj, int callbackId) {
            try {
                WebViewBaseFragment.this.selectUsersCallbackId = callbackId;
                final JSONObject json = (JSONObject) jsonobj;

                final int max = json.containsKey("limit") ? json.getIntValue("limit") : 0;
                final boolean includeTeams = json.containsKey("allowPickTeam") ? json.getBoolean("allowPickTeam") : false;
                final boolean includesStructure = json.containsKey("structure") &&
                        ((IMClientApplication) outerFragment().getActivity().getApplication()).getLoginInformation().companyId > 0 ? json.getBoolean("structure") : false;
                final boolean includeDeviceGroup = json.containsKey("includeDeviceGroup") ? json.getBoolean("includeDeviceGroup") : false;
                final String title = json.containsKey("title") ? json.getString("title") : "";
                UserPickerActivity.startPicker(outerFragment().getActivity(),
                        REQUEST_CODE_SELECT_USERS, title, includesStructure, includeTeams, includeDeviceGroup, false, 0, max, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * RESULT_FIRST_USER tells the parent's onActivityResult to close as well, so the chain of
         * pushed windows closes; a homepage ignores the request.
         */
        protected void closeAllMobileWindow() {
            if (homepageUrl == null) {
                getActivity().setResult(Activity.RESULT_FIRST_USER, getActivity().getIntent());
                goBackCallbackId = -1;
                goBack(true);
            }
        }

        /**
         * Shows a text button in the title bar; pressing it sends this same JSON to the given
         * callback.
         */
        protected void addMobileWindowButton(Object data, int callbackId) {
            try {
                final JSONObject json = (JSONObject) data;
                titleProgress.setVisibility(View.GONE);
                titleFragment.setActionText(json.getString("text"));
                titleFragment.setActionVisible(true);
                titleButtonCallbackId = callbackId;
                pendingResult = json;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * The bitmap from BitmapUtil.loadBitmap for the given url and size is PNG-encoded into a
         * base64 data URI with line breaks removed; a null bitmap answers with an empty string.
         */
        protected void createQR(Object data, int callbackId) {
            try {
                final JSONObject json = (JSONObject) data;
                Bitmap bitmap = BitmapUtil.loadBitmap(json.getString("url"), json.getIntValue("size"));
                if (bitmap == null)
                    sendBack(callbackId, "", false);
                else {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    sendBack(callbackId, "data:image/png;base64," + Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT).replaceAll("\\n", "").replaceAll("\\r", ""), false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        protected void setBadge(Object data) {
            // Only pages loaded for an app can set its badge.
            if (currentApp != null) {
                IMClientApplication ma = (IMClientApplication) getActivity().getApplication();
                final JSONObject json = (JSONObject) data;
                if (json != null)
                    try {
                        // The badge is shown with either a user (open_id) or a photo
                        String badgeSource = "";
                        boolean hasPhoto;
                        if (json.containsKey("photo")) {
                            badgeSource = json.getString("photo");
                            hasPhoto = true;
                        } else
                            hasPhoto = false;

                        // usePhoto is true only when a photo is given and no open_id: with both,
                        // the open_id is the source and usePhoto is false.
                        boolean usePhoto = false;
                        if (json.containsKey("open_id"))
                            badgeSource = json.getString("open_id");
                        else
                            usePhoto = hasPhoto;

                        ma.getAppRegistry().setBadge(currentApp, json.getString("badge"), badgeSource, usePhoto);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }
        }

        /**
         * Fixed bridge version string reported to the page.
         */
        protected void getWebViewVersion(int callbackId) {
            sendBack(callbackId, "1.3", false);
        }

        /**
         * The parameter goes to the fixed callback id -101, so the page's id for this request is
         * not used.
         */
        protected void getParam() {
            sendBack(-101, appParam != null ? appParam : "", false);

        }

        /**
         * An unknown app id triggers a subscription refresh but still answers from whatever chat
         * setting is found, with 1 or 0 for top and no_disturb.
         */
        protected void getSubscriptionConfig(Object data, int callbackId) {
            IMClientApplication ma = (IMClientApplication) getActivity().getApplication();
            final JSONObject json = (JSONObject) data;
            if (json != null) {
                long id = json.getLong("app_id");
                AppInfo subscription = ma.getAppRegistry().findApp(id);
                if (subscription == null)
                    ma.getAppRegistry().refreshSubscriptions(true);
                final ChatSetting chatSetting = ma.getAppPreferenceManager().getChatSetting(subscription);
                final JSONObject j = new JSONObject();
                j.put("top", chatSetting != null && chatSetting.isAlwaysOnTop() ? 1 : 0);
                j.put("no_disturb", chatSetting != null && chatSetting.isDoNotAlert() ? 1 : 0);
                sendBack(callbackId, j.toString(), true);
            }
        }

        /**
         * Unknown apps are stored under "app_" plus the id, so id 42 uses the key "app_42"; the
         * reply is an empty string.
         */
        protected void setSubscriptionConfig(Object data, int callbackId) {
            IMClientApplication ma = (IMClientApplication) getActivity().getApplication();
            final JSONObject json = (JSONObject) data;
            if (json != null) {
                long id = json.getLong("app_id");
                AppInfo subscription = ma.getAppRegistry().findApp(id);
                if (subscription == null)
                    ma.getAppRegistry().refreshSubscriptions(true);
                AppPreferenceManager pm = ma.getAppPreferenceManager();
                boolean top = json.getBoolean("top");
                boolean doNotAlert = json.getBoolean("no_disturb");
                pm.saveSetting(subscription != null ? AppPreferenceManager.appKey(subscription) : "app_" + id, top, doNotAlert);
                sendBack(callbackId, "", false);
            }
        }

        /**
         * Optional app info from the page is added to the registry's subscriptions and its
         * listener told, so the following lookup can find the app and open its chat.
         */
        protected void openSubscription(Object data) {
            IMClientApplication ma = (IMClientApplication) getActivity().getApplication();
            final JSONObject json = (JSONObject) data;
            if (json != null) {
                if (json.containsKey("info")) {
                    AppRegistry appRegistry = ma.getAppRegistry();
                    AppInfo appInfo = AppRegistry.fromJson(json.getJSONObject("info"));
                    if (appInfo != null)
                        appRegistry.subscriptions.add(appInfo);

                    if (appRegistry.listener != null)
                        appRegistry.listener.onAppsChanged();
                }

                long id = json.getLong("app_id");

                AppInfo subscription = ma.getAppRegistry().findApp(id);
                if (subscription != null)
                    ChatActivity.startChat(getActivity(), subscription);
            }
        }

        /**
         * Passes the page's colour, start and stop alpha and height to onTitleBarSlide.
         */
        protected void openTransparentNavigation(Object data) {
            if (data instanceof JSONObject) {
                final JSONObject json = (JSONObject) data;
                onTitleBarSlide(ColorUtil.parseColor(json.getString("color")), json.getFloat("startAlpha"),
                        json.getFloat("stopAlpha"),
                        json.getInteger("height"));
            }
        }

        /**
         * Restores the tint colour, fully opaque, with a distance of 0.
         */
        protected void closeTransparentNavigation() {
            onTitleBarSlide(getResources().getColor(R.color.tin_color), 1.0f, 1.0F, 0);
        }

        /**
         * Acts as a press of the title bar's right action, then answers at once without waiting
         * for the share.
         */
        protected void openShare(int callbackId) {
            titleListener.onRightActionPressed();
            sendBack(callbackId, "", false);
        }

        /**
         * Sends the user's text-size setting as a string.
         */
        protected void getFontSize(int callbackId) {
            IMClientApplication ma = (IMClientApplication) getActivity().getApplication();
            sendBack(callbackId, "" + ma.getAppSettings().textSize.value(), false);
        }

        // 版本号信息
        protected void getVersion(int callbackId) {
            // Reports OS, app name and version name, using "0" when the package cannot be looked
            // up.
            final JSONObject result = new JSONObject();
            try {
                result.put("os", "Android");
                result.put("appName", AppUtil.getAppName(getActivity().getApplicationContext()));
                try {
                    result.put("appVersion", getActivity().getPackageManager().getPackageInfo(
                            getActivity().getPackageName(), 0).versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    result.put("appVersion", "0");
                    e.printStackTrace();
                }
                sendBack(callbackId, result.toString(), true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Registers the menu callback and asks for the menu button, which does nothing in this
         * class.
         */
        protected void addMobileMenu(int callbackId) {
            titleProgress.setVisibility(View.GONE);
            showMobileMenuButton();
            menuCallbackId = callbackId;
        }

        /**
         * Answers with the upload URL that the login information builds for the given file.
         */
        protected void getCloudFileUrl(Object data, int callbackId) {
            final IMClientApplication ma = (IMClientApplication) getActivity().getApplication();
            final JSONObject json = (JSONObject) data;
            if (json != null) {
                final JSONObject result = new JSONObject();
                try {
                    result.put("result", ma.getLoginInformation().buildPhotoUploadUrl(json.getString("file")));
                    jsBridge.sendBack(callbackId, result.toString(), true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Values are stored per user and app under key_userId_appId, with 0 when no app is loaded,
         * so key "theme" for user 77 in app 12 is "theme_77_12"; the request data is echoed back.
         */
        protected void setStorage(Object data, int callbackId) {
            try {

                final IMClientApplication ma = (IMClientApplication) getActivity().getApplication();
                final JSONObject json = (JSONObject) data;
                String key = json.getString("key") + "_" + ma.getLoginInformation().userId + "_" + (currentApp != null ? currentApp.getId() : "0");
                SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(key, json.getString("value"));
                editor.commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendBack(callbackId, data.toString(), true);
        }

        /**
         * Uses the same key scheme as setStorage and answers with an empty string when the key is
         * missing or the request cannot be read.
         */
        protected void getStorage(Object data, int callbackId) {
            try {
                final IMClientApplication ma = (IMClientApplication) getActivity().getApplication();
                final JSONObject json = (JSONObject) data;
                String key = json.getString("key") + "_" + ma.getLoginInformation().userId + "_" + (currentApp != null ? currentApp.getId() : "0");
                SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(getActivity());
                if (preferences.contains(key)) {
                    String value = preferences.getString(key, "");
                    sendBack(callbackId, value, false);
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendBack(callbackId, "", false);
        }

        /**
         * Answers "true" after opening the profile for the open id, or "false" when no contact
         * comes back.
         */
        protected void showUserInfo(Object data, int callbackId) {
            try {
                final JSONObject json = (JSONObject) data;
                getActivity().getApplication();
                IMClientApplication.getOnlineUserManager();
                User user = OnlineUserManager.loadOrCreateContact(json.getString("openid"));
                if (user != null) {
                    ObjectInfoActivity.openUserInfo(getActivity(), user, false);
                    sendBack(callbackId, "true", false);
                } else
                    sendBack(callbackId, "false", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * A URL without a known scheme is resolved against the current page's directory, so
         * "detail.html" on a page ending in /a/b/page.html?x=1 becomes /a/b/detail.html; the child
         * window opens as a pushed window under REQUEST_CODE_PUSHING_CHILD.
         */
        protected void openMobileWindow(Object data, int callbackId) {
            try {
                final JSONObject json = (JSONObject) data;
                pushCallbackId = callbackId;
                String title = json.containsKey("title") ? json.getString("title") : null;
                String url = json.getString("url");

                if (!(url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://") || url.toLowerCase().startsWith("file://") || url
                        .toLowerCase().startsWith("app://"))) {
                    final String currentUrl = getCurrentUrl();
                    final int p = currentUrl.indexOf("?");
                    final String r = p > 0 ? currentUrl.substring(0, p) : currentUrl;
                    int slash = r.lastIndexOf("/");
                    final String base = slash > 0 ? r.substring(0, slash) : r;
                    url = base + "/" + url;
                }
                windowOpening = true;
                // On hardware-accelerated web views the page is captured to snapshotView before
                // the child opens, so onStart can cover the page while it is redrawn.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                        && snapshotView != null && webView instanceof WebView && webView.isHardwareAccelerated()) {

                    long now = SystemClock.elapsedRealtime();
                    Bitmap bmp = Bitmap.createBitmap(ViewUtil.captureView(webView));
                    snapshotView.setImageBitmap(bmp);
                    Logger2.logInfo(logTag,
                            "copy screen use time: " + (SystemClock.elapsedRealtime() - now));

                }
                WebViewActivity.startWebView(XWalkViewActivity.class, getActivity(), currentApp, url, null,
                        title, true, shareAllowed, REQUEST_CODE_PUSHING_CHILD);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Closes the page's loading dialog if one is open.
         */
        protected void hideLoading() {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }

        /**
         * Replaces any open loading dialog; the text is optional, and the dialog can be cancelled
         * with back but not by touching outside.
         */
        protected void showLoading(Object data) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }

            try {
                loadingDialog = LoadingDialog.create(WebViewBaseFragment.this.getActivity(),
                        data != null ? ((JSONObject) data).getString("text") : null);
                loadingDialog.setCancelable(true);
                loadingDialog.setCanceledOnTouchOutside(false);
                loadingDialog.show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Refuses when the server is not ready or the user signed out, or when no app id comes
         * from the data or the current app, or when the page does not belong to that app; success
         * adds result 1, the user's name and the server URL to the login response.
         */
        protected void tryLogin(Object data, final int callbackId) {
            IMClientApplication ma = (IMClientApplication) getActivity().getApplication();

            if (!ma.getLoginInformation().notifyServerReady
                    || (service != null && !service.isSignedIn())) {
                sendBack(callbackId, "{\"result\":0, \"message\":\"need singed\"}", true);
                return;
            }
            long appId = -1;
            try {
                final JSONObject json = (JSONObject) data;
                if(json.containsKey("appId"))
                    appId = json.getLong("appId");
            } catch (Exception ignored) { }
            if (currentApp != null && appId < 0)
                appId = currentApp.getId();
            if(appId < 0)
                sendBack(callbackId, "{\"result\":0, \"message\":\"need app id\"}", true);
            else if (!isOwnPage(ma.getAppRegistry().findApp(appId)))
                sendBack(callbackId, "{\"result\":0, \"message\":\"fail\"}", true);
            else
                ma.getLoginInformation().tryLogin(appId, new ApiHelper.ResponseCallback() {

                    @Override
                    public boolean onResult(final boolean result, int errno, final JSONObject json) {
                        if (result)
                            try {
                                json.put("result", 1);
                                json.put("name", IMClientApplication.getLoginInformation().getUser().getName());
                                final JSONObject system = new JSONObject();
                                system.put("server", IMClientApplication.getApiHelper().serverUrl);
                                json.put("system", system);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        if (result)
                            sendBack(callbackId, json.toString(), true);
                        else
                            sendBack(callbackId, "{\"result\":0, \"message\":\"fail\"}", true);
                        return false;
                    }
                });
        }

        /**
         * Whether the page in view is this server's or the given app's own: only those pages get
         * the user's login or set the IM account, not a link opened from a chat.
         */
        private boolean isOwnPage(AppInfo app) {
            // A page counts when its host matches the API server's host, ignoring case, or when it
            // starts with the app's root URL.
            String page = getCurrentUrl();
            return UrlUtil.getHost(page).equalsIgnoreCase(UrlUtil.getHost(IMClientApplication.getApiHelper().serverUrl))
                    || app != null && page.startsWith(app.getRootURL());
        }
    }

    /**
     * A photo uploaded for the page, listed in selectedImages and reported by sendPhotoResults.
     */
    final class ImageItem {
        String path;
        long size;

        ImageItem() {
        }

        ImageItem(byte unused) {
        }
    }

    /**
     * Photo upload state: the uploaded images, plus done and total counters that sendPhotoResults
     * compares.
     */
    List<ImageItem> selectedImages = new ArrayList<ImageItem>();
    /**
     * loadingCount is the number of pending showWaitingDialog calls.
     */
    int loadingCount, photoDone = 0;
    private int photoTotal = 0;
    LoadingDialog waitingDialog;

    /**
     * Each upload raises the waiting dialog and runs in PhotoUploadTask with the compression flag
     * and rotation.
     */
    private void uploadFile(final String path, final int rotation, final boolean compress) {
        showWaitingDialog();
        new PhotoUploadTask(this, path, compress, rotation).execute();
    }

    Uri cameraUri = null;

    /**
     * A missing or unresolvable URI lowers the expected total so sendPhotoResults can still
     * answer: with total 1 and none done, the page gets result 0 and no images.
     */
    private void handleSelectedImage(Uri uri) {
        if (uri == null) {
            photoTotal--;
            sendPhotoResults();
        } else {
            final Context context = getActivity().getApplicationContext();
            final String path = FileUtils.getPathFromUri(context, uri);
            if (path != null) {
                final int rotation = BitmapUtils.getExifRotation(path);
                uploadFile(path, rotation, true);
            } else {
                photoTotal--;
                sendPhotoResults();
            }
        }
    }

    /**
     * uploadingFileId is the upload mission matched in onReceive; playingFile is the file
     * playAudio is playing.
     */
    String uploadingFileId, playingFile = null;

    /**
     * Host of the current URL, set on each share lookup.
     */
    String currentDomain = "";
    /**
     * Message2 playing the page's audio, matched by uuid when playback stops.
     */
    Message2 audioPlayer = null;

    /**
     * Looks up the src of the element under the last touch-down point and starts ImageActionsTask
     * for http values; returning false lets the view's default long-press handling run as well.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            String script = "document.elementFromPoint(" + touchX + ", " + touchY + ").src";
            evaluateScript(script, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    if (value != null)
                        value = value.replace("\"", "");
                    if (value != null && value.toLowerCase().startsWith("http"))
                        new ImageActionsTask(WebViewBaseFragment.this, value).execute();
                }
            });
            return false;
        }
    };
    /**
     * Title bar actions, wired in setTitleFragment.
     */
    private PublicTitleFragment.TitleClickListener titleListener = new PublicTitleFragment.TitleClickListener() {

        @Override
        public void onMoreClick() {
            new TitleClickHandler(WebViewBaseFragment.this).onMoreClick();
        }

        // A page-defined title button takes priority over sharing.
        @Override
        public void onRightActionPressed() {
            if (titleButtonCallbackId >= 0)
                sendTitleButtonResult();
            else if (shareCallback != null)
                fetchShareInfo(shareCallback);
        }

        // Tries page history first unless the page is hidden or the side menu is open, then falls
        // back to the back-key path, which checks history again.
        @Override
        public void onBackPressed() {
            if (webView.getVisibility() != View.VISIBLE || isMobileMenuOpen() || !goBackInHistory())
                onBackKeyPressed(KeyEvent.KEYCODE_BACK);
        }

        @Override
        public void onCloseIfCatched() {
            // The script calls the page's _backHandler only when _Bridge.topMost is set; the
            // activity finishes unless the handler returned true.
            if (webView.getVisibility() == View.VISIBLE) {
                final String checkBackScript = "(function() { var _triggered = false; if(_Bridge.topMost) if(typeof(_backHandler) == 'function') _triggered = _backHandler(); return _triggered; })()";
                evaluateScript(checkBackScript, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        if (value == null || !value.equalsIgnoreCase("true"))
                            getActivity().finish();
                    }

                });
            }
        }
    };

}

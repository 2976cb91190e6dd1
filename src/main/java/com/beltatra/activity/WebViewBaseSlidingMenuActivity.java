package com.beltatra.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.api.LoginInformation;
import com.beltatra.app.IMClientApplication;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.message.AppInfo;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.DownloadManager;
import com.beltatra.utils.Logger2;
import com.beltatra.view.LoadingDialog;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import vos.hs.R;

public abstract class WebViewBaseSlidingMenuActivity extends BaseFragmentActivity {
    /**
     * Intent extra keys read by processIntentExtras.
     */
    private static final String WEB_VIEW_APP_ID = "webViewAppId";
    private static final String WEB_VIEW_TITLE = "webViewTitle";
    private static final String WEB_VIEW_URL = "webViewUrl";
    private static final String WEB_VIEW_APP_EVENT = "webViewAppEvent";
    private static final String WEB_VIEW_PUSHING = "webViewPushing";

    /**
     * Extra key for the string a pushed child activity returns to onActivityResult.
     */
    private static final String RESULT_DATA = "webViewResultData";

    protected LinearLayout topLayout;

    protected RelativeLayout contentLayout;
    /**
     * Layout params of contentLayout. leftMargin is the slide offset: 0 when the menu is closed,
     * negative while it shows.
     */
    private LinearLayout.LayoutParams contentParams;

    protected LinearLayout menuLayout;

    protected View webView;
    protected ViewGroup stateLayout;
    protected TextView statusText;
    protected TextView retryText;

    protected ProgressBar webLoadingBar;
    protected ProgressBar loadingProgressBar;

    private PublicTitleFragment titleFragment;

    protected AppInfo app;
    protected String appEvent;
    protected String url;
    protected WebBridge bridge;
    protected Dialog dialog;
    /**
     * True when no app id extra is present; otherwise true only if the app was found.
     */
    private boolean hasAppInfo;
    /**
     * Chooses the slide-out animation in exitActivity.
     */
    private boolean isPushing;
    private String tag = getClass().getSimpleName();

    private static final int REQUEST_CODE_PUSHING_CHILD = 1;
    /**
     * A value of -1 means no pending callback; sendBack ignores any negative id.
     */
    private int resultCallbackId = -1;
    private int callbackId = -1;
    private JSONObject resultData;

    private boolean closing = false;
    private boolean waitingResult = false;

    public final class WebBridge {
        Context context;

        WebBridge(Context context) {
            this.context = context;
        }

        /**
         * Wraps result under the key "result", parsing it as a JSON object when isJson is true and
         * keeping the raw string otherwise. A parse error is caught, leaving the object without
         * that key. For id 3 and non-JSON "ok", the script text is
         * _Bridge.sendBack(3,{"result":"ok"}).
         */
        public static void sendBack(int callbackId, String result, boolean isJson) {
            if (callbackId >= 0) {
                JSONObject json = new JSONObject();
                try {
                    if (isJson) {
                        json.put("result", JSON.parseObject(result));
                    } else {
                        json.put("result", result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String script = "_Bridge.sendBack(" + callbackId + "," + json.toString() + ")";
            }
        }

        /**
         * Any existing dialog is dismissed first, so at most one is shown. The new one can be
         * cancelled with back but not by touching outside it.
         */
        public final void showLoading() {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            try {
                dialog = LoadingDialog.create(WebViewBaseSlidingMenuActivity.this, null);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Also called at the start of every loadUrl, so a new load clears a leftover dialog.
         */
        public final void hideLoading() {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }

    /**
     * The what codes that uiHandler dispatches on.
     */
    private static final int STOP = 65536;
    private static final int NEXT = 65537;
    private static final int MSG_LEFT_MARGIN = 65538;
    private static final int MSG_SLIDING_MENU_END = 65539;

    /**
     * In dp: the width of the right-edge strip where a closed-menu drag may start, also subtracted
     * from the screen width to get the full slide range.
     */
    private static final int SLIDE_MENU_MARGIN = 20;

    /**
     * Shared between ProgressThread and the UI thread, hence atomic; currentProgress climbs toward
     * targetProgress.
     */
    private AtomicInteger targetProgress = new AtomicInteger(0);
    private AtomicInteger currentProgress = new AtomicInteger(0);
    /**
     * Created without a looper while the activity is constructed, so it runs on the main thread
     * and is where worker threads' updates reach the views.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NEXT:
                    webLoadingBar.setProgress(currentProgress.get());
                    Logger2.logDebug(tag, "setProgress " + currentProgress.get());
                    break;
                case STOP:
                    webLoadingBar.setVisibility(View.GONE);
                    progressThread = null;
                    break;
                case MSG_LEFT_MARGIN:
                    // Skips a layout pass when the margin hasn't changed, since MenuSlideThread
                    // posts roughly every millisecond.
                    if (contentParams.leftMargin != msg.arg1) {
                        contentParams.leftMargin = msg.arg1;
                        contentLayout.setLayoutParams(contentParams);
                    }
                    break;
                case MSG_SLIDING_MENU_END:
                    break;
            }
        }
    };

    ProgressThread progressThread;

    /**
     * Each pass sleeps 50 ms while the target is below 10, 30 ms below 100, else 10 ms. It then
     * adds 1 to the progress (2 once the target is 100) and posts NEXT below 100 or STOP on
     * reaching 100. With target 100 and current 98, adding 2 gives 100, so STOP is posted and the
     * loop ends.
     */
    private final class ProgressThread extends Thread {
        WebViewBaseSlidingMenuActivity activity;

        @Override
        public void run() {
            while (activity.currentProgress.get() <= activity.targetProgress.get()) {
                try {
                    if (activity.targetProgress.get() < 10) {
                        sleep(50);
                    } else if (activity.targetProgress.get() < 100) {
                        sleep(30);
                    } else {
                        sleep(10);
                    }
                    if (activity.currentProgress.addAndGet(activity.targetProgress.get() < 100 ? 1 : 2) < 100) {
                        Message msg = new Message();
                        msg.what = NEXT;
                        activity.uiHandler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = STOP;
                        activity.uiHandler.sendMessage(msg);
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Cleared on every exit path, including when the loop ends because current passed a
            // target below 100.
            activity.progressThread = null;

        }
    }

    /**
     * Animates contentLayout's left margin from its current value to target with a decelerating
     * curve. The time is scaled so a full slide takes 220 ms.
     */
    private final class MenuSlideThread extends Thread {
        private int target;
        private long duration;

        public MenuSlideThread(int target) {
            this.target = target;
            this.duration = 220;
        }

        public void run() {
            animating.set(true);
            int source = contentParams.leftMargin;
            int dist = target - source;
            // With screenWidth 1080 and 20 dp equal to 60 px, the range is 1020. A slide of 510 px
            // then lasts 510 / 1020 × 220 = 110 ms.
            float range = screenWidth - DisplayUtils.dpToPx(WebViewBaseSlidingMenuActivity.this, SLIDE_MENU_MARGIN);
            // scale the animation time by the share of the full slide distance
            duration = (long) (Math.abs(dist) / range * duration);
            long startTime = Calendar.getInstance().getTimeInMillis();
            Interpolator interpolator = new DecelerateInterpolator();
            // The fraction stays below 1 inside the loop, so the last posted offset can fall short
            // of target.
            while (Calendar.getInstance().getTimeInMillis() - startTime < duration) {
                float timePercent = (Calendar.getInstance().getTimeInMillis() - startTime) * 1f / duration;
                int offset = (int) (dist * 1f * interpolator.getInterpolation(timePercent));
                uiHandler.obtainMessage(MSG_LEFT_MARGIN, source + offset, source + offset).sendToTarget();
                try {
                    sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Posts the exact target after the loop so the menu always ends fully open or closed.
            uiHandler.obtainMessage(MSG_LEFT_MARGIN, target, target).sendToTarget();
            uiHandler.obtainMessage(MSG_SLIDING_MENU_END, target, target).sendToTarget();
            animating.set(false);
        }
    }

    /**
     * In dp: the strip of content left visible when the menu is open. The menu gets the rest of
     * the screen width.
     */
    protected int slideMenuWidth = 100;

    private int screenWidth;
    private boolean slidingEnabled = false;
    private boolean touchActive = false;
    private float downX;
    private float downY;
    private float upX;
    private float upY;
    private float lastX;
    private boolean firstMove = false;
    private boolean movingLeft;
    private boolean menuOpen;
    private VelocityTracker velocityTracker;
    /**
     * Read in ACTION_UP so that a release during an animation keeps an open menu open.
     */
    private AtomicBoolean animating = new AtomicBoolean(false);
    /**
     * Pixels per second, since getSwipeVelocity computes over 1000 ms.
     */
    private static final int SNAP_VELOCITY = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        topLayout = (LinearLayout) findViewById(R.id.top_layout);

        contentLayout = (RelativeLayout) findViewById(R.id.content);
        menuLayout = (LinearLayout) findViewById(R.id.menu);

        // The cast requires contentLayout's parent to be a LinearLayout; any other parent throws
        // here.
        contentParams = (android.widget.LinearLayout.LayoutParams) contentLayout.getLayoutParams();

        titleFragment = (PublicTitleFragment) getSupportFragmentManager().findFragmentById(
                R.id.fragment_title);
        titleFragment.setProgressVisible(false);
        titleFragment.setActionVisible(false);
        titleFragment.clickListener = titleListener;

        stateLayout = (ViewGroup) findViewById(R.id.layout_web_state);
        statusText = (TextView) findViewById(R.id.text_view_state);
        retryText = (TextView) findViewById(R.id.text_view_retry);

        webLoadingBar = (ProgressBar) findViewById(R.id.progress_web_loading);
        loadingProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);

        stateLayout.setVisibility(View.GONE);

        retryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry re-runs the whole intent processing, which calls loadUrl(true) and so may
                // start a download again.
                processIntentExtras();
            }
        });

        // Must exist before processIntentExtras, because loadUrl calls bridge.hideLoading.
        bridge = new WebBridge(this);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;

        // Content takes the full width and the menu the rest. At 1080 px and density 3, the 100 dp
        // strip is 300 px, so the menu is 780 px.
        contentLayout.getLayoutParams().width = screenWidth;
        menuLayout.getLayoutParams().width = screenWidth - DisplayUtils.dpToPx(this, slideMenuWidth);

        // Runs last because it needs the title fragment, bridge and views set up above.
        processIntentExtras();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open menu first. If the web view is visible and canGoBack returns true,
        // the key is consumed without exiting. Otherwise the activity finishes with
        // RESULT_CANCELED. Back is never passed on.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (menuOpen) {
                closeMenuIfOpen();
            } else if (!(webView.getVisibility() == View.VISIBLE && canGoBack())) {
                setResult(RESULT_CANCELED, getIntent());
                exitActivity();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so processIntentExtras reads the new extras.
        setIntent(intent);
        processIntentExtras();
    }

    private void processIntentExtras() {
        Intent intent = getIntent();
        Logger2.logDebug(tag, "processExtraData " + intent);
        isPushing = intent.getBooleanExtra(WEB_VIEW_PUSHING, false);
        if (intent.hasExtra(WEB_VIEW_APP_ID)) {
            // An id that isn't found leaves app null and hasAppInfo false.
            long appId = intent.getLongExtra(WEB_VIEW_APP_ID, -1);
            app = IMClientApplication.getAppManager().findApp(appId);
            hasAppInfo = app != null;
        } else {
            hasAppInfo = true;
        }

        // An explicit title extra takes priority over the app's name.
        if (intent.hasExtra(WEB_VIEW_TITLE)) {
            titleFragment.setTitle(intent.getStringExtra(WEB_VIEW_TITLE));
        } else if (app != null) {
            titleFragment.setTitle(app.getName());
        }

        // URL and event are only overwritten when present, so values from an earlier intent
        // survive a new one without them.
        if (intent.hasExtra(WEB_VIEW_URL))
            url = intent.getStringExtra(WEB_VIEW_URL);
        if (intent.hasExtra(WEB_VIEW_APP_EVENT))
            appEvent = intent.getStringExtra(WEB_VIEW_APP_EVENT);

        loadUrl(true);
    }

    protected abstract boolean canGoBack();

    protected final void loadUrl(final boolean allowDownload) {
        bridge.hideLoading();

        String location = url;
        // "app://<prefix>.<appId>/<path>": resolve the app and keep only the path
        if (url != null && url.toLowerCase().startsWith("app://")) {
            String pendingUrl = url.substring("app://".length());
            int indexOfSlash = pendingUrl.indexOf("/");
            if (indexOfSlash > 0) {
                String packagePrefix = pendingUrl.substring(0, indexOfSlash);
                long appId = Long.parseLong(packagePrefix.lastIndexOf(".") > 0 ?
                        packagePrefix.substring(packagePrefix.lastIndexOf(".") + 1) : packagePrefix);
                app = IMClientApplication.getAppManager().findApp(appId);
                if (app != null) {
                    url = url.substring("app://".length() + indexOfSlash + 1);
                }
            }
        }
        if (app != null) {
            try {
                // A config color "#336699" parses to 0x336699, and OR-ing in 0xff000000 makes it
                // opaque. Any failure falls back to white.
                int color = Integer.parseInt(app.getAppConfig().backgroundColor.
                        replace("#", "").toLowerCase(), 16);
                color = 0xff000000 | color;
                contentLayout.setBackgroundColor(color);
            } catch (Exception e) {
                contentLayout.setBackgroundColor(0xffffffff);
            }
            // Anything that isn't an absolute http, https or file URL, including null, is treated
            // as a path inside the app package.
            if (url == null ||
                    !(url.toLowerCase().startsWith("http://") ||
                            url.toLowerCase().startsWith("https://") ||
                            url.toLowerCase().startsWith("file://"))) {
                if (app.isReady()) {
                    if (url != null && url.length() > 0) {
                        // For example root + "/" + "index.html", then the event query is appended
                        // if one is set.
                        location = app.getRootURL() + "/" + url;
                        location = appendEvent(location);
                    } else {
                        location = app.getDefaultURL();
                    }
                } else if (allowDownload) {
                    statusText.setText(getString(R.string.web_view_updating));
                    retryText.setVisibility(View.GONE);
                    stateLayout.setVisibility(View.VISIBLE);
                    // Shows the updating panel and stops here. On success loadUrl runs again with
                    // allowDownload false, so a package still not ready shows the failure panel
                    // instead of downloading again.
                    app.downloadZip(new DownloadManager.DownloadCallback() {
                        @Override
                        public void onProgress(long total) {

                        }

                        @Override
                        public String getUrl() {
                            return app.getZipUrl();
                        }

                        @Override
                        public void onSuccess() {
                            loadUrl(false);
                        }

                        @Override
                        public boolean onError(int tryCount) {
                            // Returns true once the try count reaches 2.
                            return tryCount >= 2;
                        }
                    });
                    return;
                } else {
                    // Reached after a download attempt; the retry text re-runs
                    // processIntentExtras.
                    statusText.setText(getString(R.string.web_view_load_fail));
                    retryText.setVisibility(View.VISIBLE);
                    stateLayout.setVisibility(View.VISIBLE);
                    return;
                }
            } else {
                location = appendEvent(location);
            }
        } else {
            // Without an app, only URLs under the API server address are signed, and a loading
            // dialog is shown for them.
            if (location != null && location.toLowerCase().startsWith(
                    IMClientApplication.getApiHelper().serverUrl.toLowerCase())) {
                location = LoginInformation.signUrlWithMd5(location);
                bridge.showLoading();
            }
        }
        // Resets the bar to 0 of 100 and shows the web view in place of the status panel.
        webLoadingBar.setProgress(0);
        webLoadingBar.setMax(100);
        webLoadingBar.setVisibility(View.VISIBLE);
        webView.setVisibility(View.VISIBLE);
        stateLayout.setVisibility(View.GONE);
        Logger2.logDebug(tag, "loadUrl " + location);
    }

    /**
     * Adds the event only when an app is set and the event is non-empty. "x/a.html" with event
     * "open" becomes "x/a.html?event=open", and "x/a.html?p=1" gets "&event=open". The event is
     * not encoded.
     */
    private String appendEvent(String location) {
        if (this.app != null && this.appEvent != null && this.appEvent.length() > 0) {
            if (location.indexOf("?") > 0) {
                location = location + "&event=" + this.appEvent;
            } else {
                location = location + "?event=" + this.appEvent;
            }
        }
        return location;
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
        // Dismissed before the window goes away so the dialog doesn't outlive the activity.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        waitingResult = false;
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_PUSHING_CHILD && resultCallbackId >= 0) {
            WebBridge.sendBack(resultCallbackId, data.getStringExtra(RESULT_DATA), false);
            resultCallbackId = -1;
        }
    }


    private PublicTitleFragment.OnTitleClickListener titleListener = new PublicTitleFragment.OnTitleClickListener() {
        @Override
        public void onSearchClick() {

        }

        @Override
        public void onBackClick() {
            // Same exit as the back key when no menu is open.
            setResult(RESULT_CANCELED, getIntent());
            exitActivity();
        }

        @Override
        public void onActionClick() {
            // Sends resultData as JSON to the page's registered action callback.
            if (callbackId >= 0) {
                WebBridge.sendBack(callbackId, resultData.toString(), true);
            }
        }

        @Override
        public void onCloseClick() {

        }

        @Override
        public void onSlidingMenuClick() {
            if (menuOpen) {
                closeMenuIfOpen();
            } else {
                if (!menuOpen) {
                    openMenu();
                }
            }
        }

        @Override
        public void onMoreClick() {

        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // With sliding off, every event goes straight to the normal dispatch.
        if (!slidingEnabled) {
            return super.dispatchTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                lastX = downX;
                // only start dragging from the right edge, or on the visible content while the menu is open
                if ((menuOpen || screenWidth - downX <= DisplayUtils.dpToPx(this, SLIDE_MENU_MARGIN))
                        && (!menuOpen || downX <= DisplayUtils.dpToPx(this, slideMenuWidth))) {
                    touchActive = true;
                    firstMove = true;
                    trackVelocity(event);
                    return true;
                } else {
                    touchActive = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchActive) {
                    // Direction is taken from the last move only, so the final movement decides
                    // the outcome on release.
                    if (event.getRawX() < lastX) {
                        movingLeft = true;
                    } else {
                        movingLeft = false;
                    }
                    if (event.getRawX() != downX) {
                        lastX = event.getRawX();
                        if (firstMove) {
                            float deltaX = Math.abs(downX - event.getRawX());
                            float deltaY = Math.abs(downY - event.getRawY());
                        }
                        firstMove = false;
                        if (touchActive) {
                            trackVelocity(event);
                            int leftMargin;
                            // With the menu open, the drag starts from the open margin. The result
                            // is clamped to between -(width − strip) and 0. With width 1080 and a
                            // 300 px strip, the range is −780 to 0. A closed-menu drag from 1050
                            // to 650 gives −400.
                            if (!menuOpen) {
                                leftMargin = (int) (event.getRawX() - downX);
                            } else {
                                leftMargin = (int) (event.getRawX() - downX) - (contentParams.width - DisplayUtils.dpToPx(this, slideMenuWidth));
                            }
                            if (leftMargin > 0) {
                                leftMargin = 0;
                            }
                            if (leftMargin < -(contentParams.width - DisplayUtils.dpToPx(this, slideMenuWidth))) {
                                leftMargin = -(contentParams.width - DisplayUtils.dpToPx(this, slideMenuWidth));
                            }
                            contentParams.leftMargin = leftMargin;
                            contentLayout.setLayoutParams(contentParams);
                            return true;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                upX = event.getRawX();
                upY = event.getRawY();
                firstMove = false;
                if (touchActive) {
                    boolean openMenu;
                    // A left swipe on a closed menu opens it if it covered over half the screen or
                    // exceeded 200 px/s; otherwise it springs back.
                    if (movingLeft && !menuOpen) {
                        openMenu = (downX - upX > screenWidth / 2) || (getSwipeVelocity() > SNAP_VELOCITY);
                        if (openMenu) {
                            openMenu();
                        } else {
                            closeMenu();
                        }
                    } else if (!movingLeft && menuOpen) {
                        // a long or fast swipe to the right closes the menu
                        openMenu = ((upX - downX + DisplayUtils.dpToPx(this, slideMenuWidth)) > screenWidth / 2) || (getSwipeVelocity() > SNAP_VELOCITY);
                        // A long or fast right swipe closes the menu. A shorter drag over 3 dp, or
                        // a release mid-animation, snaps it back open. A tap of 3 dp or less
                        // closes it.
                        if (!openMenu && (animating.get() || (DisplayUtils.pxToDp(this,
                                Math.abs(upX - downX)) > 3 || DisplayUtils.pxToDp(this,
                                Math.abs(upY - downY)) > 3))) {
                            openMenu();
                        } else {
                            closeMenu();
                        }
                    } else if (menuOpen && (animating.get() || (DisplayUtils.pxToDp(this,
                            Math.abs(upX - downX)) > 3 || DisplayUtils.pxToDp(this,
                            Math.abs(upY - downY)) > 3))) {
                        openMenu();
                    } else {
                        closeMenu();
                    }
                }
                if (touchActive) {
                    // Safe to recycle because every accepted gesture created the tracker on
                    // ACTION_DOWN.
                    velocityTracker.recycle();
                    velocityTracker = null;
                    touchActive = false;
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    private void closeMenuIfOpen() {
        if (menuOpen) {
            closeMenu();
        }
    }

    private void openMenu() {
        // The flag flips immediately, before the animation finishes, so touch logic already treats
        // the menu as open.
        menuOpen = true;
        new MenuSlideThread(-(contentParams.width - DisplayUtils.dpToPx(this, slideMenuWidth))).start();
    }

    private void closeMenu() {
        menuOpen = false;
        new MenuSlideThread(0).start();
    }

    private void trackVelocity(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    private int getSwipeVelocity() {
        // Units of 1000 give pixels per second; the absolute value ignores direction.
        velocityTracker.computeCurrentVelocity(1000);
        return Math.abs((int) velocityTracker.getXVelocity());
    }

    private void exitActivity() {
        closing = true;
        finish();
        // A pushed page leaves with a left-to-right slide instead of the default transition.
        if (isPushing) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

}

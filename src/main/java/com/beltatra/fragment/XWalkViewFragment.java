/*
 * Hosts a Crosswalk web view in a fragment and adds a title bar whose background alpha follows the
 * page's scroll position. The fragment implements the base class's web operations (load, run
 * script, history, title) on that view. The title bar is the single page of a pager; when the page
 * is first instantiated, its colour and alpha range are read from shared preferences keyed by the
 * MD5 of the page URL and then overridden by URL query parameters. goBack then lays out the bar
 * and the web view. Scrolling starts a polling thread that posts messages to a handler, which
 * reads document.body.scrollTop through script and recolours the bar. goBack uses xWalkView
 * without a null check, so initWebView or setXWalkView must have set it first.
 */
package com.beltatra.fragment;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.UrlQuerySanitizer;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;

import com.beltatra.util.ColorUtil;
import com.beltatra.util.FragmentViewPagerAdapter;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.Logger2;
import com.beltatra.utils.Md5;
import com.beltatra.view.IndexViewPager;
import com.beltatra.view.ObservableXWalkView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkJavascriptResult;
import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

import vos.hs.R;

public class XWalkViewFragment extends WebViewBaseFragment {
    protected ObservableXWalkView xWalkView;
    /**
     * Set only by setXWalkView. While true, onTitleBarSlide does nothing, instantiateItem skips
     * the window and margin setup, and onDestroy leaves the view alive.
     */
    private boolean viewAttached = false;
    private String tag = getClass().getSimpleName();
    /**
     * Each key prefix gets the MD5 of the page URL appended, so every URL keeps its own title bar
     * settings.
     */
    private static final String STATE_NAVIGATION_COLOR = "navigationColor_";
    private static final String STATE_NAVIGATION_START_ALPHA = "navigationStartAlpha_";
    private static final String STATE_NAVIGATION_STOP_ALPHA = "navigationStopAlpha_";
    private static final String STATE_NAVIGATION_ALPHA_HEIGHT = "navigationAlphaHeight_";
    /**
     * The bar alpha moves linearly from navigationStartAlpha to navigationStopAlpha over the first
     * navigationAlphaHeight pixels of scroll; a height of 0 keeps it at the start alpha. Only the
     * RGB part of navigationColor is used.
     */
    private int navigationColor;
    private float navigationStartAlpha;
    private float navigationStopAlpha;
    private int navigationAlphaHeight;
    private PublicTitleFragment titleFragment2;
    private IndexViewPager pager;

    /**
     * Reloads while bypassing the cache; does nothing before the view exists.
     */
    @Override
    protected void resetWebView() {
        if (xWalkView != null) {
            xWalkView.reload(XWalkView.RELOAD_IGNORING_CACHE);
        }
    }

    /**
     * Fires the script and drops its result; evaluateScript is the variant that passes the result
     * back.
     */
    @Override
    protected void runScript(final String js) {
        if (xWalkView != null) {
            xWalkView.evaluateJavascript(js, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                }
            });
        }
    }

    @Override
    protected String getCurrentUrl() {
        return xWalkView != null ? xWalkView.getUrl() : "";
    }

    @Override
    protected String getWebTitle() {
        if (xWalkView != null) {
            return xWalkView.getTitle();
        }
        return "";
    }

    @Override
    protected void evaluateScript(final String js, final ValueCallback<String> callback) {
        if (xWalkView != null) {
            xWalkView.evaluateJavascript(js, callback);
        }
    }

    /**
     * The title bar is shown first, even when there is no history; returns true only when a back
     * step was actually taken.
     */
    @Override
    protected boolean goBackInHistory() {
        boolean result = false;
        setTitleBarHidden(false);
        if (xWalkView != null && xWalkView.getNavigationHistory() != null && xWalkView.getNavigationHistory().canGoBack()) {
            xWalkView.getNavigationHistory().navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
            result = true;
        }

        return result;
    }

    /**
     * Uses the same history test as goBackInHistory.
     */
    @Override
    public boolean shouldHideTitle() {
        return xWalkView != null && xWalkView.getNavigationHistory() != null && xWalkView.getNavigationHistory().canGoBack();
    }

    // True while the page has history to go back to
    @Override
    public boolean isMobileMenuOpen() {
        return shouldHideTitle();
    }

    private String getPageUrl() {
        return getUrl();
    }

    @Override
    protected void addActions(IntentFilter filterActions) {
        super.addActions(filterActions);
    }

    @Override
    protected void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    protected void refreshData() {
        super.refreshData();
    }

    /**
     * titleFragment2 is the pager's only page; the bar's colour and the layout are configured once
     * that page is instantiated in SetupPagerAdapter.instantiateItem.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        Logger2.logDebug(getClass().getName(), "setContentView start");
        View view = inflater.inflate(R.layout.fragment_xwalk_view, container, false);
        Logger2.logDebug(getClass().getName(), "setContentView stop");

        pager = (IndexViewPager) view.findViewById(R.id.pager);

        List<Fragment> fragments = new ArrayList<Fragment>();
        titleFragment2 = new PublicTitleFragment();
        fragments.add(titleFragment2);
        new SetupPagerAdapter(getChildFragmentManager(), pager, fragments);
        return view;
    }

    /**
     * Applies only to a fragment that owns its view. It stores the new settings in the fields and
     * in default shared preferences, where instantiateItem reads them back the next time this URL
     * opens. commit writes synchronously. It then re-lays out the bar with an animated margin
     * change.
     */
    @Override
    protected void onTitleBarSlide(int navigationBarColor, float navigationStartAlpha, float navigationStopAlpha, int navigationAlphaHeight) {
        if (!viewAttached) {
            navigationColor = navigationBarColor;
            this.navigationStartAlpha = navigationStartAlpha;
            this.navigationStopAlpha = navigationStopAlpha;
            this.navigationAlphaHeight = navigationAlphaHeight;

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplication());
            String url = getPageUrl();
            url = Md5.encode(url);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(STATE_NAVIGATION_COLOR + url, navigationColor);
            editor.putFloat(STATE_NAVIGATION_START_ALPHA + url, this.navigationStartAlpha);
            editor.putFloat(STATE_NAVIGATION_STOP_ALPHA + url, this.navigationStopAlpha);
            editor.putInt(STATE_NAVIGATION_ALPHA_HEIGHT + url, this.navigationAlphaHeight);
            editor.commit();
            goBack(true);
        }
    }

    /**
     * Adapter whose instantiateItem does the one-time title bar and window setup before the first
     * page load.
     */
    final class SetupPagerAdapter extends FragmentViewPagerAdapter {

        public SetupPagerAdapter(FragmentManager fm, ViewPager vp, List<Fragment> fragments) {
            super(fm, vp, fragments);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View obj = (View) super.instantiateItem(container, position);
            // Runs only while the base class's titleFragment is null.
            if (titleFragment == null) {
                setTitleFragment(titleFragment2);

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplication());
                String url = getPageUrl();
                url = Md5.encode(url);

                // Stored values come first. The defaults are tin_color, fully opaque start and
                // stop alpha (1.0), and height 0, which means no fade.
                navigationColor = sharedPref.getInt(STATE_NAVIGATION_COLOR + url, getResources().getColor(R.color.tin_color));
                navigationStartAlpha = sharedPref.getFloat(STATE_NAVIGATION_START_ALPHA + url, 1.0f);
                navigationStopAlpha = sharedPref.getFloat(STATE_NAVIGATION_STOP_ALPHA + url, 1.0f);
                navigationAlphaHeight = sharedPref.getInt(STATE_NAVIGATION_ALPHA_HEIGHT + url, 0);

                // Query parameters override the stored values. For example,
                // "?navigationStartAlpha=0.2&navigationChangeAlphaHeight=150" gives start alpha
                // 0.2 and height 150. A parse exception ends the block, so with
                // navigationStartAlpha=abc the stop alpha and height keep their stored values.
                try {
                    String colorStr = "", alphaStartStr = "", alphaStopStr = "", hideHeightStr = "";
                    UrlQuerySanitizer uqs = new UrlQuerySanitizer(getPageUrl());
                    Map<String, String> map = new HashMap<String, String>();
                    List<UrlQuerySanitizer.ParameterValuePair> valuePairList = uqs.getParameterList();
                    for (UrlQuerySanitizer.ParameterValuePair pair : valuePairList) {
                        map.put(pair.mParameter, pair.mValue);
                    }
                    if (map.containsKey("navigationColor"))
                        colorStr = map.get("navigationColor");
                    // A colour string is parsed only when it has at least six characters; shorter
                    // values keep the stored colour.
                    if (colorStr != null && colorStr.length() >= 6) {
                        navigationColor = ColorUtil.parseColor(colorStr);
                    }
                    if (map.containsKey("navigationStartAlpha"))
                        alphaStartStr = map.get("navigationStartAlpha");
                    if (alphaStartStr != null && alphaStartStr.length() > 0) {
                        navigationStartAlpha = Float.parseFloat(alphaStartStr);
                    }

                    if (map.containsKey("navigationStopAlpha"))
                        alphaStopStr = map.get("navigationStopAlpha");
                    if (alphaStopStr != null && alphaStopStr.length() > 0) {
                        navigationStopAlpha = Float.parseFloat(alphaStopStr);
                    }
                    if (map.containsKey("navigationChangeAlphaHeight"))
                        hideHeightStr = map.get("navigationChangeAlphaHeight");
                    if (hideHeightStr != null && hideHeightStr.length() > 0) {
                        navigationAlphaHeight = Integer.parseInt(hideHeightStr);
                    }
                } catch (Exception exp) {
                    // don't call exp.printstack
                }

                if (!viewAttached) {
                    // Lets the content and the pager draw behind a transparent status bar; goBack
                    // pads the bar by the status bar height to match.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//Android 5.0以上全屏加上这一句可实现沉浸式
                        Window window = getActivity().getWindow();
                        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                        window.getDecorView().setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.setStatusBarColor(Color.TRANSPARENT);
                    }

                    // On first show the margin is set at once, without animation.
                    goBack(false);
                }

                // Keeps the bar above the web view, which it overlaps when the top margin is 0.
                pager.bringToFront();
                // The page load starts only after the bar settings are in place, so the first
                // alpha update uses them.
                loadCurrentPage(true);
            }

            return obj;
        }
    }

    private String pendingUrl = null;
    /**
     * A Handler built this way runs on the looper of the thread that creates the fragment. Script
     * evaluation and view changes therefore happen there, not on the polling thread.
     */
    private Handler scrollHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                // Reads the page's scroll offset through script. A result that isn't an integer,
                // such as "12.5" or "null", is dropped and the previous offset stays.
                case NEXT:
                    evaluateScript("document.body.scrollTop", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String document_body) {
                            try {
                                scrollOffset = Integer.parseInt(document_body);
                                updateAlphaOnScroll(scrollOffset);
                            } catch (NumberFormatException ex) {
                            }
                        }
                    });
                    break;
                // The poll thread has finished. If a scroll moved the deadline past now in the
                // meantime, a new poller starts; otherwise scrollThread stays null so the next
                // scroll starts one.
                case STOP:
                    scrollThread = null;
                    if (System.currentTimeMillis() < scrollDeadlineMillis.get()) {
                        scrollThread = new ScrollPollThread();
                        scrollThread.start();
                    }
                    break;
            }
        }
    };

    private float scrollOffset = 0, currentAlpha = 0f;
    /**
     * Message codes for the scroll handler: NEXT asks for one offset read, STOP reports that the
     * poll thread ended.
     */
    private static final int STOP = 0x00010000;
    private static final int NEXT = STOP + 1;

    /**
     * Written by the scroll listener and read by the poll thread, hence atomic.
     */
    private AtomicLong scrollDeadlineMillis = new AtomicLong(0);
    /**
     * With no fade height, the start alpha is applied directly. Otherwise the deadline is pushed
     * to one second after the latest scroll, and a poller starts if none is running.
     */
    ObservableXWalkView.OnScrollChangedListener scrollListener = new ObservableXWalkView.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            if (navigationAlphaHeight == 0) {
                updateAlphaOnScroll(0);
            } else {
                scrollDeadlineMillis.set(System.currentTimeMillis() + 1000);
                if (scrollThread == null) {
                    scrollThread = new ScrollPollThread();
                    scrollThread.start();
                }
            }
        }
    };

    // Keeps asking for the page's scroll offset until the deadline has passed
    final class ScrollPollThread extends Thread {
        @Override
        public final void run() {
            // Sends NEXT about every 20 ms, roughly 50 offset reads per second of scrolling. An
            // interrupt is logged and the loop goes on.
            while (System.currentTimeMillis() < scrollDeadlineMillis.get()) {
                try {
                    scrollHandler.sendEmptyMessage(NEXT);
                    sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            scrollHandler.sendEmptyMessage(STOP);
        }
    }

    ScrollPollThread scrollThread;

    /**
     * Counts load errors. Only the first error in the fragment's life triggers a retry; every
     * later one shows the failure view.
     */
    int loadErrorCount = 0;
    /**
     * With start 0.0, stop 1.0, height 200 and y 50, alpha = 1.0 * 50 / 200 + 0 = 0.25, giving an
     * alpha byte of (int)(63.75) = 63. A y of 300 is clamped to 200, giving alpha 1.0 and byte
     * 255.
     */
    private void updateAlphaOnScroll(float y_pos) {
        float alpha = navigationStartAlpha;
        int baseColor = navigationColor & 0x00FFFFFF;

        // Requires titleFragment2's view to exist, with the bar as its first child.
        ViewGroup pagerTop = (ViewGroup)titleFragment2.getView();
        View titleBar = pagerTop.getChildAt(0);

        if (navigationAlphaHeight > 0) {
            // per pixel alpha
            if (y_pos > navigationAlphaHeight)
                y_pos = navigationAlphaHeight;
            alpha = (navigationStopAlpha - navigationStartAlpha) * y_pos / navigationAlphaHeight + navigationStartAlpha;
        }

        Logger2.logDebug(getClass().getName(), "document.body.ScrollTop = " + y_pos);
        Logger2.logDebug(getClass().getName(), "onScroll alpha = " + alpha);
        // Puts the computed alpha byte into the top eight bits over the RGB from navigationColor.
        titleBar.setBackgroundColor((int)(255 * alpha) << 24 | baseColor);
        currentAlpha = alpha;
    }

    /**
     * Attaches the scroll listener, sizes the bar and moves the web view's top margin, animated or
     * at once.
     */
    private void goBack(boolean animated) {
        xWalkView.setOnScrollChangedCallback(scrollListener);

        ViewGroup v = pager;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, the pager grows by the status bar height, and the bar gets
            // the same top padding. Its background then fills behind the status bar while its
            // content sits below it.
            v.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.title_height) + DisplayUtils.getStatusBarHeight(getActivity());

            getTitleProgress().setAlpha(navigationStartAlpha);
            getWebProgress().setAlpha(navigationStartAlpha);

            ((ViewGroup) titleFragment2.getView()).getChildAt(0).setPadding(0, DisplayUtils.getStatusBarHeight(getActivity()), 0, 0);
        }

        // Recolours the bar for the last known scroll offset so it matches the current scroll
        // position.
        updateAlphaOnScroll(scrollOffset);

        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) xWalkView.getLayoutParams();
        int destMarginTop;
        // A fading bar that starts translucent overlays the page, so the margin is 0 and the page
        // shows through. Otherwise the web view starts below the bar, at the pager height.
        if (navigationAlphaHeight != 0 && navigationStartAlpha != 1.0) {
            destMarginTop = 0;
        } else {
            destMarginTop = pager.getLayoutParams().height;
        }

        // The margin animates over 250 ms from its current value, and each frame writes it back to
        // the layout params.
        if (animated) {
            ValueAnimator valueAnimator = ValueAnimator.ofInt(params.topMargin, destMarginTop).setDuration(250);
            valueAnimator.start();
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    params.topMargin = (Integer) valueAnimator.getAnimatedValue();
                    xWalkView.setLayoutParams(params);
                }
            });
        } else {
            params.topMargin = destMarginTop;
            xWalkView.setLayoutParams(params);
        }
    }

    /**
     * Uses the base class's webView unless setXWalkView already supplied one, then installs the
     * bridge and the UI and resource clients.
     */
    @Override
    protected void initWebView() {
        if (xWalkView == null) {
            xWalkView = (ObservableXWalkView) webView;
        }
        Logger2.logDebug(getClass().getName(), "initXWalkView");
        jsBridge2 = new JavascriptBridge();
        // Page script reaches JavascriptBridge.send under the name WebViewJavascriptBridge.
        xWalkView.addJavascriptInterface(jsBridge2, "WebViewJavascriptBridge");
        xWalkView.setUIClient(new XWalkUIClient(xWalkView) {

                                  @Override
                                  public void onReceivedTitle(XWalkView view, String title) {
                                      super.onReceivedTitle(view, title);
                                      updateTitle(title);
                                  }

                                  @Override
                                  public boolean onJavascriptModalDialog(XWalkView view, JavascriptMessageType type, String url, String message, String defaultValue, final XWalkJavascriptResult result) {
                                      // Alerts are shown as a plain message and confirmed when
                                      // dismissed; other types use the default dialogs. Returning
                                      // true tells the view the dialog was handled.
                                      if (type != JavascriptMessageType.JAVASCRIPT_ALERT) {
                                          return super.onJavascriptModalDialog(view, type, url, message, defaultValue, result);
                                      }
                                      showMessageDialog(message, new DialogInterface.OnDismissListener() {
                                          @Override
                                          public void onDismiss(DialogInterface dialogInterface) {
                                              result.confirm();
                                          }
                                      });
                                      return true;
                                  }

                                  @Override
                                  public void onFullscreenToggled(XWalkView view, boolean enterFullscreen) {
                                      super.onFullscreenToggled(view, enterFullscreen);
                                      setTitleBarHidden(enterFullscreen);
                                  }
                              }
        );
        xWalkView.setResourceClient(new XWalkResourceClient(xWalkView) {
            @Override
            public void onReceivedSslError(XWalkView xWalkView, ValueCallback<Boolean> callback, SslError error) {
                callback.onReceiveValue(false);
            }

            @Override
            public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
                Logger2.logWarning(getClass().getName(), "onReceivedLoadError errorCode = " + errorCode + ", description = " + description + " url = " + failingUrl);

                if (loadErrorCount == 0) {
                    loadErrorCount++;
                    loadCurrentPage(true);
                } else {
                    showLoadFailure();
                }
            }

            @Override
            public void onLoadFinished(XWalkView view, String url) {
                super.onLoadFinished(view, url);
                updateTitle(xWalkView.getTitle());
                if (statusView.getVisibility() != View.VISIBLE) {
                    onWebLoadFinish();
                }
            }

            @Override
            public void onLoadStarted(XWalkView view, String url) {
                super.onLoadStarted(view, url);
            }

            @Override
            public void onProgressChanged(XWalkView view, int progressInPercent) {
                super.onProgressChanged(view, progressInPercent);
                updateLoadProgress(progressInPercent);
            }

            @Override
            public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
                boolean result = false;
                if (url.toLowerCase().startsWith("app://")) {
                    currentApp = null;
                    currentUrl = url;
                    loadCurrentPage(true);
                    result = true;
                }

                return result;
            }
        });
    }

    /**
     * Loads with null content, so the view fetches the URL itself.
     */
    @Override
    protected void loadUrl(String url) {
        if (xWalkView != null) {
            Logger2.logDebug(getClass().getName(), "XWalkView start load url " + url);
            xWalkView.load(url, null);
        }
    }

    private JavascriptBridge jsBridge2;

    /**
     * The method carries both the Crosswalk and the android.webkit annotation, so send is exposed
     * under either check. The callbackId is passed through to jsBridge.dispatchMessage.
     */
    public final class JavascriptBridge {
        JavascriptBridge() {
        }

        @JavascriptInterface
        @android.webkit.JavascriptInterface
        public final void send(String message, int callbackId) {
            jsBridge.dispatchMessage(message, callbackId);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger2.logDebug(tag, "onStart");
        if (xWalkView != null) {
            xWalkView.onShow();
        }
    }

    /**
     * Hiding is skipped while the fragment is closing or was opened by a push, so the view keeps
     * running in those cases.
     */
    @Override
    public void onStop() {
        super.onStop();
        Logger2.logDebug(tag, "onStop");
        if (xWalkView != null && !closing && !isOpenedByPush()) {
            xWalkView.onHide();
        }
    }

    /**
     * Timers stay running under the same two conditions as in onStop.
     */
    @Override
    public void onPause() {
        super.onPause();
        Logger2.logDebug(tag, "onPause");
        if (xWalkView != null && !closing && !isOpenedByPush()) {
            xWalkView.pauseTimers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger2.logDebug(tag, "onResume");
        if (xWalkView != null) {
            xWalkView.resumeTimers();
        }
    }

    /**
     * The loading dialog is dismissed before teardown. A view supplied through setXWalkView is
     * left alive.
     */
    @Override
    public void onDestroy() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        super.onDestroy();
        if (xWalkView != null) {
            if (!viewAttached) {
                xWalkView.onDestroy();
            }
            jsBridge2 = null;
        }
    }

    /**
     * Resumes and shows the view before forwarding the result, so a view paused while the other
     * activity was in front is active again when the result arrives.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (xWalkView != null) {
            xWalkView.resumeTimers();
            xWalkView.onShow();
        }

        super.onActivityResult(requestCode, resultCode, data);
        if (xWalkView != null) {
            xWalkView.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns the current view, or null before initWebView or setXWalkView has set it.
     */
    public XWalkView checkAppMessageChanged() {
        return xWalkView;
    }

    /**
     * The view must be an ObservableXWalkView, or the cast throws.
     */
    public void setXWalkView(XWalkView v) {
        xWalkView = (ObservableXWalkView) v;
        viewAttached = true;
    }
}

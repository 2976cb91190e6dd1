/*
 * Hosts the main tabbed screen: a pager of fragments under a slide tab bar, a title fragment, a
 * pop-up menu behind the add button, tab badges and an ad dialog. loadTabs builds the tabs from
 * the login's tab JSON, using either the default four tabs or up to five configured ones. It runs
 * when the core service connects, and again on a tabs-ready broadcast if the tabs version has
 * changed. Broadcasts handled in onIntentReceived drive badge updates, update checks and delayed
 * refreshes, while onDelayedAction recomputes the unread badge, may play a new-message sound and
 * loads a pending ad. The fragments list, tabConfigs and the per-type tab index fields must stay
 * in step, because pager positions, titles, icons and badges all index into them.
 */
package com.beltatra.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.beltatra.api.AppPreferenceManager;
import com.beltatra.api.LoginInformation;
import com.beltatra.api.MessageManager;
import com.beltatra.api.NotificationHelper;
import com.beltatra.app.IMClientApplication;
import com.beltatra.db.MessageDao;
import com.beltatra.message.AppInfo;
import com.beltatra.message.EventNames;
import com.beltatra.message.ManifestMeta;
import com.beltatra.message.Message2;
import com.beltatra.message.TabConfig;
import com.beltatra.message.TeamInfo;
import com.beltatra.message.User;
import com.beltatra.fragment.AddressBookFragment;
import com.beltatra.fragment.AppListFragment;
import com.beltatra.fragment.BaseFragment;
import com.beltatra.fragment.MineFragment;
import com.beltatra.fragment.RecentFragment;
import com.beltatra.fragment.StructureFragment;
import com.beltatra.fragment.TitleFragment;
import com.beltatra.fragment.WebViewBaseFragment;
import com.beltatra.fragment.WebViewFragment;
import com.beltatra.fragment.XWalkViewFragment;
import com.beltatra.util.FragmentViewPagerAdapter;
import com.beltatra.utils.BitmapUtils;
import com.beltatra.utils.DelayedTrigger;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.FileCache;
import com.beltatra.utils.ImageDownloader;
import com.beltatra.utils.Logger2;
import com.beltatra.utils.views.PopupMenu;
import com.beltatra.view.AdDialog;
import com.beltatra.view.IndexViewPager;
import com.beltatra.view.LoadingDialog;
import com.beltatra.view.PageSlideTab;
import com.beltatra.view.UserPickerToolbar;
import com.beltatra.zxing.activity.ScanQrActivityCapture;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xwalk.core.XWalkView;

import vos.hs.R;

public class MainActivity extends BaseFragmentActivity {

    /**
     * Title bar fragment taken from the layout. updatePageTitle hides it while the current page is
     * a WebViewBaseFragment and shows it otherwise.
     */
    private TitleFragment titleFragment;
    /**
     * Cached tab fragments. Each getter below creates its instance on first use, and loadTabs sets
     * them all back to null so that a rebuild gets fresh instances.
     */
    RecentFragment recentFragment;
    private StructureFragment structureFragment;
    private AddressBookFragment addressBookFragment;
    private AppListFragment appListFragment;
    private MineFragment mineFragment;
    private PageSlideTab pageSlideTab;
    // 下面的几个都是和 pageSlideTab 有关的, 不用分的这么细!!!
    private int appTabIndex = -1, contactsTabIndex = -1, mineTabIndex = -1, recentTabIndex = -1;

    /// 代替tabs的标题, 由 pageSlideTab 之上 提供.
    private TextView tabTitle;
    /**
     * Opens the menu built by addButtonClickListener, and is also the anchor that popup is shown
     * against.
     */
    private ImageView addButton;
    /// 如果没有自定义tab( tabConfigs.size()==0 )则显示默认的4个tab.
    /// 否则将从tabConfigs(虽然是最多5个但其中会去掉那些和默认tab冲突的菜單)决定
    private static final String TAG = "MainActivity";
    /**
     * Pager whose positions match the fragments list one to one.
     */
    private IndexViewPager viewPager;
    /**
     * Drawee used to load the ad image through Fresco. The ad dialog is only built once this load
     * reports a final image.
     */
    SimpleDraweeView webpImageView;
    /**
     * Ad message that is pending or being shown. While it is non-null, onDelayedAction does not
     * ask for another one, and dismissing the ad dialog clears it.
     */
    Message2 adConfig;
    /**
     * Custom web tabs keyed by their config. loadTabs empties this map before each rebuild.
     */
    private Map<TabConfig, WebViewFragment> customFragments = new HashMap<TabConfig, WebViewFragment>();
    /**
     * Pager pages in tab order. When tabs are configured, entry i matches tabConfigs entry i, and
     * the *TabIndex fields hold positions in this list. The service callbacks cast every entry to
     * BaseFragment.
     */
    public List<Fragment> fragments = new ArrayList<Fragment>();
    /**
     * XWalkView instances ready for custom tabs. It is filled only in onCreate with the one view
     * from the layout, so once that view is popped, any later custom tab gets a WebViewFragment.
     */
    private Stack<XWalkView> xwalkViewPool = new Stack<>();


    /**
     * Unread count seen by the previous onDelayedAction, used to tell whether the count has gone
     * up since then.
     */
    private int lastUnreadCount = 0;
    /**
     * Set by the recent-messages broadcast and cleared after each delayed action, so the
     * new-message sound needs both a broadcast and a higher count.
     */
    boolean hasNewMessage = false;
    /**
     * False until the first successful service connection, which forces a full tab rebuild even if
     * the tabs version is unchanged.
     */
    private boolean bindDone = false;

    /**
     * Adds the six actions that onIntentReceived tests for.
     */
    @Override
    protected final void configureFilter(IntentFilter intentFilter) {
        intentFilter.addAction(EventNames.getFoundNewVersionAction());
        intentFilter.addAction(EventNames.getRecentMessagesChangedAction());
        intentFilter.addAction(EventNames.getAppsBadgesReadyAction());
        intentFilter.addAction(EventNames.getCheckUpdateAction());
        intentFilter.addAction(EventNames.getTabsReadyAction());//Tabs已修改;
        intentFilter.addAction(EventNames.getAuthorizeSuccessAction());//授权通过


    }

    /**
     * tabsVersion used by the last rebuild, starting at -1. loadTabs(false) skips the rebuild
     * while the login's tabsVersion still equals it.
     */
    private long lastConfigVersion = -1;


    /**
     * Null until loadTabs first runs. getPageTitle and getTabIcon read it without a null check, so
     * they must only run after a rebuild.
     */
    List<TabConfig> tabConfigs = null;


    /**
     * Deferred refresh, started 500 ms after the apps-badges-ready broadcast, for work heavier
     * than the immediate badge update.
     */
    private DelayedTrigger delayedRefresh = new DelayedTrigger() {

        @Override
        protected final void onTimeout() {

            if (appListFragment != null) {
                appListFragment.scheduleRefresh();
            }

            AppInfo appInfo1 = IMClientApplication.getAppManager().getMomentsApp();
            // A single space marks that moments need syncing, and an empty string marks that they
            // don't. This value is passed as the moments app's badge message.
            String lastMsg = IMClientApplication.getMomentsManager().needsSync() ? " " : "";

            IMClientApplication.getAppManager().setBadgeAndNotify(appInfo1, lastMsg, "", false, false);

            // Runs after the moments badge is set, so the app tab dot sees the new state.
            updateAppBadge();

            updateContactsBadge();
        }

    };

    /**
     * Each action is tested with its own if rather than else-if, so every matching branch runs.
     */
    @Override
    protected final void onIntentReceived(Intent intent) {
        IMClientApplication context = (IMClientApplication) getApplication();

        // Moments messages are refetched after authorisation only when moments are enabled in the
        // manifest meta.
        if (intent.getAction().equals(EventNames.getAuthorizeSuccessAction()) && ManifestMeta.isMomentsEnabled(getApplicationContext())) {
            context.getMomentsManager().fetchMessages();
        }

        if (intent.getAction().equals(EventNames.getTabsReadyAction())) {

            //Tabs已修改;
            loadTabs(false);
        }

        if (intent.getAction().equals(EventNames.getFoundNewVersionAction())) {
            updateMineBadge();
        }

        if (intent.getAction().equals(EventNames.getRecentMessagesChangedAction())) {
            // The unread badge and sound are left to onDelayedAction, and this flag tells it that
            // a message change arrived.
            hasNewMessage = true;

            scheduleDefaultDelay();
        }

        //延迟0.5秒 做优化
        if (intent.getAction().equals(EventNames.getAppsBadgesReadyAction())) {
            // Badges are updated at once, and the app list refresh and moments badge follow 500 ms
            // later through delayedRefresh.
            updateAppBadge();
            updateContactsBadge();

            delayedRefresh.scheduleTimeout(500);

        }

        if (intent.getAction().equals(EventNames.getCheckUpdateAction())) {
            // Passes true here, whereas onStart passes false.
            IMClientApplication.getUpdateManager().checkUpdate(this, true);
        }


    }

    /**
     * Runs the work deferred by scheduleDefaultDelay: the unread badge on the recent tab, an
     * optional new-message sound, loading a pending ad and fetching moments.
     */
    @Override
    protected final void onDelayedAction() {
        IMClientApplication application = (IMClientApplication) getApplication();
        int unreadCount = application.getPreferenceManager().getUnreadCount(false);
        //提升未读有新讯息才推送通知栏
        if (hasNewMessage && unreadCount > lastUnreadCount) {
            NotificationHelper.getInstance().play(this, NotificationHelper.NotificationType.MESSAGE_NEW);
        }
        // A zero count shows an empty badge instead of "0". If no MESSAGE tab exists,
        // recentTabIndex is -1.
        pageSlideTab.setBadgeValue(recentTabIndex, unreadCount > 0 ? String.valueOf(unreadCount) : "");
        lastUnreadCount = unreadCount;
        hasNewMessage = false;


        // An ad is requested only when none is pending or on screen.
        if (adConfig == null) {
            AppPreferenceManager prefs = IMClientApplication.getPreferenceManager();

            AppPreferenceManager.AdLoadListener loadListener = new AppPreferenceManager.AdLoadListener() {
                @Override
                public void onAdLoaded(Message2 message) {
                    adConfig = message;
                    if (adConfig != null) {
                        // The same URL feeds both the Fresco load below and the AdDialog.
                        final String adUrl = adConfig.getSystemContent().pushImageUrl;
                        BaseControllerListener<ImageInfo> listener = new BaseControllerListener<ImageInfo>() {
                            @Override
                            public void onFinalImageSet(
                                    String id,
                                    ImageInfo imageInfo,
                                    Animatable animatable) {
                                Logger2.logDebug(getClass().getName(), "onFinalImageSet image received");
                                // A null ImageInfo means nothing usable was decoded, so no dialog
                                // is shown.
                                if (imageInfo != null) {
                                    IMClientApplication context = ((IMClientApplication) MainActivity.this.getApplication());
                                    // The message is marked read, flagged canceled and saved
                                    // before the dialog appears.
                                    MessageManager.markRead(adConfig.chatType, adConfig.targetId, adConfig.callUserId);
                                    adConfig.canceled = true;
                                    MessageDao.getInstance().saveMessage(adConfig, true, null);
                                    AdDialog dialog = new AdDialog(MainActivity.this, adUrl, new AdDialog.AdDialogListener() {

                                        @Override
                                        public void onAdClick() {
                                            // A click opens the push URL only when it is non-null
                                            // and non-empty. Otherwise it does nothing.
                                            if (adConfig.getSystemContent().pushUrl != null && adConfig.getSystemContent().pushUrl.length() != 0) {
                                                XWalkLauncher.open(MainActivity.this, null
                                                        , adConfig.getSystemContent().pushUrl, null, "", false);
                                            }
                                        }

                                        @Override
                                        public void onAdDismiss() {
                                            // Clearing the field lets a later onDelayedAction
                                            // request a new ad.
                                            adConfig = null;
                                        }
                                    });
                                    // The back key and taps outside the dialog do not close it, so
                                    // only the dialog's own controls end it.
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.setCancelable(false);
                                    dialog.getWindow().setWindowAnimations(R.style.fadeAnimation);
                                    dialog.show();

                                }
                            }

                            @Override
                            public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                                Logger2.logDebug(getClass().getName(), "Intermediate image received");
                            }

                            @Override
                            public void onFailure(String id, Throwable throwable) {
                                Logger2.logDebug(getClass().getName(), "Error loading " + id);
                            }
                        };
                        // Auto-play lets an animated image play as soon as it is loaded. The
                        // listener above reacts once the final image is set.
                        PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder()
                                .setUri(Uri.parse(adUrl))
                                .setAutoPlayAnimations(true);
                        controller.setControllerListener(listener);
                        AbstractDraweeController ctr = controller.build();
                        webpImageView.setController(ctr);

                        // The recent list is refreshed once an ad message has arrived.
                        if (recentFragment != null)
                            recentFragment.scheduleRefresh();
                    }
                }
            };
            prefs.loadSystemMessage(loadListener);
            loadListener.onAdLoaded(null);


        }


        // Moments are fetched on every delayed action, but only when they are enabled in the
        // manifest meta.
        if (ManifestMeta.isMomentsEnabled(getApplicationContext())) {
            ((IMClientApplication) MainActivity.this.getApplication()).getMomentsManager().fetchMessages();
        }
    }

    /**
     * Each time the screen comes to the front, the Mine badge is refreshed, all shown
     * notifications are cancelled, the audio mode is reset to normal and an update check is made.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Logger2.logDebug(getClass().getName(), "onStart");

        ((IMClientApplication) getApplication()).getMaximManager().activate();

        IMClientApplication.getUpdateManager().setUpdateCallback(null);

        updateMineBadge();

        NotificationHelper.getInstance();
        NotificationHelper.cancelAll(this);

        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Puts audio back into normal mode, the mode that AudioManager defines for ordinary
        // playback.
        audioManager.setMode(AudioManager.MODE_NORMAL);

        // Uses false here, while the check-update broadcast passes true.
        IMClientApplication.getUpdateManager().checkUpdate(this, false);

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * setIntent comes first because handleIntentExtras reads getIntent, which would otherwise
     * still return the launching intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntentExtras();
    }

    /**
     * Acts on extras of the current intent. It runs both from onCreate and from onNewIntent.
     */
    private void handleIntentExtras() {
        if (getIntent().hasExtra("chatCategory")) {
            // Moves to pager position 0 without animation. In the default layout that position is
            // the recent tab, and with configured tabs it is whatever tab comes first.
            viewPager.setCurrentItem(0, false);
        }
        // A link URL extra is opened in XWalkLauncher, with the final flag set to true, unlike the
        // ad and menu launches.
        if (getIntent().hasExtra(EXTRA_LINK_URL)) {
            //如果有连结URL
            XWalkLauncher.open(this, null, getIntent().getStringExtra(EXTRA_LINK_URL), null, null, true);
        }
    }

    /**
     * Only finds views and wires listeners. The fragments and tabs are created later by loadTabs
     * once the core service connects.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Logger2.logInfo(getClass().getName(), "onCreate start 1");
        super.onCreate(savedInstanceState);
        Logger2.logInfo(getClass().getName(), "onCreate start 2");
        setContentView(R.layout.activity_main);
        Logger2.logInfo(getClass().getName(), "onCreate start 3");

        titleFragment = (TitleFragment) getSupportFragmentManager().findFragmentById(R.id.title_fragment);

        viewPager = (IndexViewPager) findViewById(R.id.pager);

        pageSlideTab = (PageSlideTab) findViewById(R.id.tabs);
        tabTitle = (TextView) findViewById(R.id.tab_title);
        addButton = (ImageView) findViewById(R.id.imageButtonAdd);
        addButton.setOnClickListener(addButtonClickListener);

        // Puts the layout's single XWalkView into the pool, so at most one custom tab can use an
        // XWalkViewFragment.
        xwalkViewPool.push((XWalkView) findViewById(R.id.xwalk_view));
        webpImageView = (SimpleDraweeView) findViewById(R.id.image_view_webp);
        // Selecting a page refreshes the title text, the title bar visibility, the soft input mode
        // and the resumed state of web fragments.
        pageSlideTab.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public final void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public final void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public final void onPageSelected(int arg0) {
                updatePageTitle(arg0);
            }

        });

        Logger2.logInfo(getClass().getName(), "onCreate end");
        handleIntentExtras();
    }

    /**
     * A fragment created after the service has connected is connected at once, because it would
     * otherwise miss the connect callback. addressBookRows is set before that call.
     */
    private StructureFragment getStructureFragment() {
        if (structureFragment == null) {
            structureFragment = new StructureFragment();
            structureFragment.addressBookRows = true;

            if (coreService != null) {
                structureFragment.onServiceConnected(coreService);
            }
        }

        return structureFragment;
    }

    /**
     * The update listener re-applies the soft input mode, visibility and focus after the address
     * book changes.
     */
    private AddressBookFragment getAddressBookFragment() {
        if (addressBookFragment == null) {
            addressBookFragment = new AddressBookFragment();

            if (coreService != null) {
                addressBookFragment.onServiceConnected(coreService);
            }

            addressBookFragment.listener = new AddressBookFragment.OnUpdateListener() {

                @Override
                public final void onUpdate() {
                    updateSoftInputAndFocus();
                }

            };
        }

        return addressBookFragment;
    }

    /**
     * Same lazy pattern as the other getters: one instance per rebuild, connected at once if the
     * service is already up.
     */
    private RecentFragment getRecentFragment() {
        if (recentFragment == null) {
            recentFragment = new RecentFragment();

            if (coreService != null) {
                recentFragment.onServiceConnected(coreService);
            }
        }

        return recentFragment;
    }

    private AppListFragment getAppListFragment() {
        if (appListFragment == null) {
            appListFragment = new AppListFragment();

            if (coreService != null) {
                appListFragment.onServiceConnected(coreService);
            }
        }

        return appListFragment;
    }

    private MineFragment getMineFragment() {
        if (mineFragment == null) {
            mineFragment = new MineFragment();

            if (coreService != null) {
                mineFragment.onServiceConnected(coreService);
            }
        }

        return mineFragment;
    }

    /**
     * position must be below fragments.size(). Web tabs hide the title fragment and other tabs
     * show it.
     */
    private void updatePageTitle(int position) {
        tabTitle.setText(viewPager.getAdapter().getPageTitle(position));
        tabTitle.setVisibility(View.VISIBLE);
        updateSoftInputAndFocus();

        if (fragments.get(position) instanceof WebViewBaseFragment) {
            titleFragment.getView().setVisibility(View.GONE);
        } else {
            titleFragment.getView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the window's soft input mode and view stacking for the current page, hides the
     * keyboard, and resumes only the current web fragment.
     */
    private void updateSoftInputAndFocus() {
        if (fragments.get(viewPager.getCurrentItem()) instanceof WebViewBaseFragment) {
            // Web pages resize with the keyboard and the keyboard starts hidden. Other pages use
            // ADJUST_NOTHING further down.
            getWindow()
                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            // Only the current XWalk tab's pooled view is visible and in front; every other XWalk
            // tab's pooled view is set INVISIBLE. A WebViewFragment's view lies in the pager.
            if (fragments.get(viewPager.getCurrentItem()) instanceof XWalkViewFragment && !(fragments.get(viewPager.getCurrentItem()) instanceof WebViewFragment)) {
                XWalkViewFragment fragment = (XWalkViewFragment) fragments.get(viewPager.getCurrentItem());
                fragment.checkAppMessageChanged().setVisibility(View.VISIBLE);
                fragment.checkAppMessageChanged().bringToFront();

                for (Fragment f : fragments) {
                    if (f != fragments.get(viewPager.getCurrentItem()) && f instanceof XWalkViewFragment && !(f instanceof WebViewFragment)) {
                        ((XWalkViewFragment) f).checkAppMessageChanged().setVisibility(View.INVISIBLE);
                    }
                }

            } else {
                // A WebViewFragment sits inside the pager, so bringing the pager to the front is
                // enough.
                viewPager.bringToFront();
            }

        } else {
            getWindow()
                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            // Native tabs draw inside the pager, so it is raised above any pooled XWalkView.
            viewPager.bringToFront();
        }

        // peekDecorView returns null when the window has no decor yet, and in that case hiding the
        // keyboard is skipped.
        View decorView = getWindow().peekDecorView();

        if (decorView != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
            }
        }

        // Web fragments are resumed or paused by hand here. Example with three web tabs and the
        // second one current: the second is resumed if it wasn't, and the other two are paused if
        // they were resumed.
        for (Fragment f : fragments) {
            if (f instanceof WebViewBaseFragment) {
                WebViewBaseFragment webFragment = (WebViewBaseFragment) f;

                if (f == fragments.get(viewPager.getCurrentItem())) {
                    if (!webFragment.isResumed()) {
                        webFragment.onResume();
                    }
                } else {
                    if (webFragment.isResumed()) {
                        webFragment.onPause();
                    }
                }
            }
        }
    }


    /**
     * On connection, a logged-out session closes the screen. Otherwise the tabs are built and the
     * service is handed to every fragment before data is loaded.
     */
    @Override
    public final void onServiceConnected() {
        super.onServiceConnected();

        if (coreService != null) {
            Logger2.logDebug(getClass().getName(), "onBindCoreService start 1");

            // finish is called before logout, so the screen is already closing when the session
            // ends.
            if (!coreService.isLoggedIn()) {
                finish();
                coreService.logout();
            } else {
                // The first connection forces a rebuild. Later reconnects rebuild only when
                // tabsVersion has changed.
                loadTabs(!bindDone);

                if (!bindDone) {
                    bindDone = true;
                }

                updateSoftInputAndFocus();

                // customFragments was emptied by the rebuild above, so this loop only reaches
                // entries that are still present.
                for (BaseFragment baseFragment : customFragments.values()) {
                    baseFragment.onServiceConnected(coreService);
                }

                // Every page is cast to BaseFragment, so each fragment put into the list must be
                // one.
                for (Fragment f : fragments) {
                    ((BaseFragment) f).onServiceConnected(coreService);
                }

                if (titleFragment != null) {
                    titleFragment.onServiceConnected(coreService);
                }

                // Clearing the flag means the delayed action scheduled below only updates the
                // badge, unless a recent-messages broadcast sets the flag again first.
                hasNewMessage = false;
                coreService.loadData();

                scheduleDefaultDelay();
                updateMineBadge();
                updateAppBadge();
                updateContactsBadge();

                Logger2.logDebug(getClass().getName(), "onBindCoreService end");
            }
        }
    }

    /**
     * Passes the disconnect on to custom fragments, pages and the title fragment, in that order.
     */
    @Override
    public final void onServiceDisconnected() {
        super.onServiceDisconnected();

        for (BaseFragment baseFragment : customFragments.values()) {
            baseFragment.onServiceDisconnected();
        }

        for (Fragment f : fragments) {
            ((BaseFragment) f).onServiceDisconnected();
        }

        titleFragment.onServiceDisconnected();
    }

    //后面用来调多选联系人的页面使用
    private static final int REQUEST_CODE_CREATE_DISCUSSION = 100;
    /**
     * Shared wait dialog for discussion creation, created once and reused.
     */
    Dialog progressDialog;
    /**
     * Number of createDiscussion calls still waiting. The dialog is shown when the count goes from
     * 0 to 1 and dismissed when it drops back to 0.
     */
    int pendingDialogCount;

    /**
     * Any result code other than RESULT_OK is ignored completely, including the forwarding to web
     * fragments. For the discussion request, a unique name is picked, the discussion is created,
     * and its chat is opened.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_CREATE_DISCUSSION) {
                IMClientApplication context = (IMClientApplication) getApplication();
                String pre = getString(R.string.new_discussion);
                String now = pre;

                // the suffix counter is shared by all teams
                int i = 1;
                // Each team is checked once, against the name current when it is reached. Example:
                // with teams "X" then "X1" and pre = "X", the first makes now "X1" and i 2, then
                // the second makes now "X2".
                for (Long id : context.getLoginInformation().getTeams()) {
                    TeamInfo t = IMClientApplication.getTeamManager().getTeam(id, false);
                    if (t != null) {
                        while (t.getName().equals(now)) {
                            now = pre + i;
                            i++;
                        }

                    }
                }
                if (progressDialog == null)
                    progressDialog = LoadingDialog.create((this), getString(R.string.please_waiting_process));
                // A dialog that is not showing has no pending calls, so the count is reset before
                // deciding whether to show it.
                if (!progressDialog.isShowing())
                    pendingDialogCount = 0;
                if (pendingDialogCount == 0)
                    progressDialog.show();
                pendingDialogCount++;


                // UserPickerToolbar.getObjects() holds the picked contact ids as Long. Each one is
                // resolved to a User through the online user manager.
                List<User> users = new ArrayList<User>();
                for (int j = 0; j < UserPickerToolbar.getObjects().size(); ++j) {
                    users.add(((IMClientApplication) getApplication()).getOnlineUserManager()
                            .getContactById((Long) UserPickerToolbar.getObjects().get(j), true, true));
                }

                // Runs when creation finishes. It first balances the pending count, then reports
                // failure or opens the new chat.
                IMClientApplication.getTeamManager().createDiscussion(now, users, (success, statusCode, data1) -> {
                    pendingDialogCount--;
                    if (pendingDialogCount == 0)
                        progressDialog.dismiss();
                    if (!success) {
						// The server's resultTag text is shown if present. If it is missing or
						// can't be read, the generic failure string is shown.
						if((data1!=null) && data1.containsKey("resultTag"))
						{
							try {
								Toast.makeText(this, data1.getString("resultTag"), Toast.LENGTH_SHORT).show();
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(this, getString(R.string.create_discussion_fail), Toast.LENGTH_SHORT).show();
							}
						}else {
							Toast.makeText(this, getString(R.string.create_discussion_fail), Toast.LENGTH_SHORT).show();
						}
                    } else {
                        try {
                            // resultID is the new team's id. If no team is found for it, nothing
                            // is opened.
                            long id = data1.getLong("resultID");

                            TeamInfo teamInfo = IMClientApplication.getTeamManager().getTeam(id, false);
                            if (teamInfo != null) {
                                ChatActivity.start(this, teamInfo);
                                // unlock runs in finally so it always pairs with lock, even if
                                // addRecentTeam throws.
                                IMClientApplication.getPreferenceManager().lock();
                                try {
                                    IMClientApplication.getPreferenceManager().addRecentTeam(teamInfo);
                                } finally {
                                    IMClientApplication.getPreferenceManager().unlock();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return true;
                });
            }
            // Every web page gets the result, including the discussion request handled above.
            for (Fragment fragment : fragments) {
                if (fragment instanceof WebViewBaseFragment) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    /**
     * Web tabs that hide the title get each touch before normal dispatch. The size check covers
     * the time before any tabs exist.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (viewPager.getCurrentItem() < fragments.size()) {
            Fragment fragment = fragments.get(viewPager.getCurrentItem());

            if ((fragment instanceof WebViewBaseFragment) && ((WebViewBaseFragment) fragment).shouldHideTitle()) {
                ((WebViewBaseFragment) fragment).recordTouchPosition(ev);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Back goes first to a web tab that hides its title and returns that tab's answer. Otherwise
     * the task is moved to the back and this activity keeps running.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (viewPager.getCurrentItem() < fragments.size()) {
                Fragment fragment = fragments.get(viewPager.getCurrentItem());

                if ((fragment instanceof WebViewBaseFragment) && ((WebViewBaseFragment) fragment).shouldHideTitle()) {
                    return ((WebViewBaseFragment) fragment).onBackKeyPressed(keyCode);
                }
            }

            // false means the task moves back only if this activity is its root.
            moveTaskToBack(false);
            return true;

        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * Passed to custom web fragments as layoutListener, so a web page can switch the content
     * between the full screen and the normal layout with tabs.
     */
    private WebViewBaseFragment.ToolbarVisibilityListener fullscreenListener = new WebViewBaseFragment.ToolbarVisibilityListener() {
        @Override
        public final void onBarVisibilityChanged(View fullscreenContent, boolean isVisible) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fullscreenContent.getLayoutParams();
            // When isVisible is true, the content goes up to the top edge and the tab bar is
            // hidden. When it is false, the content sits one title_height below the top and the
            // tabs show.
            params.topMargin = isVisible ? 0 : getResources().getDimensionPixelSize(R.dimen.title_height);

            pageSlideTab.setVisibility(isVisible ? View.GONE : View.VISIBLE);

            // The sensor sets the orientation only while isVisible is true. Otherwise the
            // orientation ignores the sensor.
            MainActivity.this.setRequestedOrientation(isVisible ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
    };

    /**
     * Gives the pager its titles and the tab bar its icons, in both the normal and selected
     * colour.
     */
    public class SectionsPagerAdapter extends FragmentViewPagerAdapter implements PageSlideTab.TabIconProvider {

        public SectionsPagerAdapter(FragmentManager fm, IndexViewPager indexViewPager, List<Fragment> fragments) {
            super(fm, indexViewPager, fragments);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            MainActivity mainActivity = MainActivity.this;
            // With no configured tabs, positions 0 to 3 map to the default titles. Any other
            // position falls through to return null.
            if (mainActivity.tabConfigs.size() == 0) {
                switch (position) {
                    case 0:
                        return mainActivity.getString(R.string.section_recent);

                    case 1:
                        return mainActivity.getString(R.string.section_address_book);

                    case 2:
                        return mainActivity.getString(R.string.section_app);

                    case 3:
                        return mainActivity.getString(R.string.section_mine);

                }
            } else {
                // With configured tabs, a non-empty name wins, and an empty one falls back to the
                // default title for its type. The name is read with length(), so it must not be
                // null.
                TabConfig tc = mainActivity.tabConfigs.get(position);
                switch (tc.type) {
                    case MESSAGE:
                        return tc.name.length() > 0 ? tc.name : mainActivity.getString(R.string.section_recent);

                    case CONTACTS:
                        return tc.name.length() > 0 ? tc.name : mainActivity.getString(R.string.section_address_book);

                    case APP:
                        return tc.name.length() > 0 ? tc.name : mainActivity.getString(R.string.section_app);

                    case ME:
                        return tc.name.length() > 0 ? tc.name : mainActivity.getString(R.string.section_mine);

                    case CUSTOM:
                        return tc.name.length() > 0 ? tc.name : mainActivity.getString(R.string.section_homepage);
                }
            }
            return null;
        }

        /**
         * Both icon methods go through getTabIcon, and they differ only in the tint colour.
         */
        @Override
        public final Bitmap getNormalTabIcon(int index) {
            MainActivity mainActivity = MainActivity.this;
            return mainActivity.getTabIcon(index, mainActivity.getResources().getColor(R.color.tab_text_color));
        }

        @Override
        public final Bitmap getSelectedTabIcon(int index) {
            MainActivity mainActivity = MainActivity.this;
            return mainActivity.getTabIcon(index, mainActivity.getResources().getColor(R.color.tab_text_selected_color));
        }

    }

    /**
     * Rebuilds every tab from loginInformation.tabsJson when refresh is true or tabsVersion has
     * changed. The steps are: filter the configs, remove the old fragments, rebuild the pages and
     * index fields, then reattach the pager and tab bar.
     */
    private void loadTabs(boolean refresh) {
        if (refresh || lastConfigVersion != IMClientApplication.getLoginInformation().tabsVersion) {
            lastConfigVersion = IMClientApplication.getLoginInformation().tabsVersion;
            LoginInformation loginInformation = IMClientApplication.getLoginInformation();

            List<TabConfig> configs = new ArrayList<>(5);
            // A null result leaves configs empty, which gives the default four tabs.
            JSONArray tabs = JSON.parseArray(loginInformation.tabsJson);

            if (tabs != null) {
                for (int i = 0; i < tabs.size(); i++) {
                    JSONObject tabObj = tabs.getJSONObject(i);
                    TabConfig tabConfig = new TabConfig();
                    // Missing Name, Icon and Url become empty strings, and missing Hide and
                    // FirstOpen become false.
                    tabConfig.type = TabConfig.TabType.valueOfString(tabObj.getString("Type"));
                    tabConfig.name = tabObj.containsKey("Name") ? tabObj.getString("Name") : "";
                    tabConfig.icon = tabObj.containsKey("Icon") ? tabObj.getString("Icon") : "";
                    tabConfig.url = tabObj.containsKey("Url") ? tabObj.getString("Url") : "";
                    tabConfig.hide = tabObj.containsKey("Hide") ? tabObj.getBoolean("Hide") : false;
                    tabConfig.firstOpen = tabObj.containsKey("FirstOpen") ? tabObj.getBoolean("FirstOpen") : false;

                    if (configs.size() < 5 && !tabConfig.hide && tabConfig.type != TabConfig.TabType.MOMENTS
                            && (tabConfig.type != TabConfig.TabType.CUSTOM || tabConfig.url.length() > 5)) {
                        boolean shouldSkip = false;
                        Iterator<TabConfig> iterator = configs.iterator();

                        while (iterator.hasNext()) {
                            TabConfig fixedConfig = iterator.next();

                            // Only non-custom types must be unique. Several CUSTOM tabs can be
                            // kept.
                            if (fixedConfig.type != TabConfig.TabType.CUSTOM && fixedConfig.type == tabConfig.type) {
                                shouldSkip = true;
                                break;
                            }
                        }

                        if (!shouldSkip) {
                            configs.add(tabConfig);
                        }
                    }
                }
            }

            tabConfigs = configs;

            // commitAllowingStateLoss does not throw when state has already been saved, so this
            // removal can run from a broadcast while the screen is in the background.
            for (Fragment fragment : customFragments.values()) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.remove(fragment);
                fragmentTransaction.commitAllowingStateLoss();
            }

            for (Fragment fragment : fragments) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.remove(fragment);
                fragmentTransaction.commitAllowingStateLoss();
            }

            // Clearing the lists and cached fragments makes the getters below create new
            // instances. Index -1 marks a tab type with no page.
            customFragments.clear();
            fragments.clear();
            recentFragment = null;
            structureFragment = null;
            addressBookFragment = null;
            appListFragment = null;
            mineFragment = null;
            appTabIndex = -1;
            contactsTabIndex = -1;
            mineTabIndex = -1;
            recentTabIndex = -1;

            int defaultTab;
            // No usable configs give the four default tabs, with contacts as the structure page in
            // enterprise mode and the address book otherwise.
            if (tabConfigs.size() == 0) {
                fragments.add(getRecentFragment());
                fragments.add(ManifestMeta.isEnterpriseMode(getApplicationContext()) ? getStructureFragment() : getAddressBookFragment());
                fragments.add(getAppListFragment());
                fragments.add(getMineFragment());
                // The default layout always opens on its first tab.
                defaultTab = 0;
                recentTabIndex = 0;
                contactsTabIndex = 1;
                appTabIndex = 2;
                mineTabIndex = 3;
            } else {
                defaultTab = 0;
                WebViewBaseFragment fragment = null;
                for (TabConfig tabConfig : tabConfigs) {
                    // The last tab with firstOpen set decides the starting tab. Without one, the
                    // first tab is used.
                    if (tabConfig.firstOpen) {
                        defaultTab = tabConfigs.indexOf(tabConfig);
                    }

                    switch (tabConfig.type) {
                        case MESSAGE:
                            fragments.add(getRecentFragment());
                            // The index comes from the position in tabConfigs. This matches the
                            // page position because every kept type adds exactly one page.
                            recentTabIndex = tabConfigs.indexOf(tabConfig);
                            break;

                        case CONTACTS:
                            fragments.add(ManifestMeta.isEnterpriseMode(getApplicationContext()) ? getStructureFragment() : getAddressBookFragment());
                            contactsTabIndex = tabConfigs.indexOf(tabConfig);
                            break;

                        case APP:
                            fragments.add(getAppListFragment());
                            appTabIndex = tabConfigs.indexOf(tabConfig);
                            break;

                        case ME:
                            fragments.add(getMineFragment());
                            mineTabIndex = tabConfigs.indexOf(tabConfig);
                            break;

                        case MOMENTS:
                            break;

                        case CUSTOM:
                            if (customFragments.containsKey(tabConfig)) {
                                fragment = customFragments.get(tabConfig);
                            } else {
                                // Only the first custom tab of the activity's life gets the pooled
                                // XWalkView. Later custom tabs use WebViewFragment.
                                if (xwalkViewPool.empty()) {
                                    fragment = new WebViewFragment();
                                } else {
                                    fragment = new XWalkViewFragment();
                                    ((XWalkViewFragment) fragment).setXWalkView(xwalkViewPool.pop());
                                }

                                Bundle bundle = new Bundle();
                                // The homepage URL is handed to the fragment through its
                                // arguments.
                                bundle.putString("homepageUrl", tabConfig.url);
                                fragment.setArguments(bundle);

                                if (coreService != null) {
                                    fragment.onServiceConnected(coreService);
                                }
                            }

                            // Every custom page, new or reused, gets the fullscreen listener.
                            fragment.layoutListener = fullscreenListener;
                            fragments.add(fragment);
                            break;

                        default:
                            break;
                    }
                }
            }

            viewPager.setOffscreenPageLimit(0);
            // The adapter gets the pager in its constructor and no reference to it is kept here.
            // Later code reaches it through viewPager.getAdapter().
            new SectionsPagerAdapter(getSupportFragmentManager(), viewPager, fragments);
            pageSlideTab.setPager(viewPager);
            // The tab bar is reattached before the current item is set, and the title is updated
            // explicitly for the starting tab.
            viewPager.setCurrentItem(defaultTab);
            updatePageTitle(defaultTab);
        }
    }

    /////////////////   菜单相关

    private PopupMenu appMenu;
    /**
     * Apps shown in the current add menu, in menu order. It is offset by the one or two fixed
     * entries before them.
     */
    private List<AppInfo> appItems = new ArrayList<AppInfo>();

    /**
     * Builds the menu fresh on each tap. It holds the scan entry, the create-discussion entry when
     * allowed, then every visible app with a non-empty menu title.
     */
    private View.OnClickListener addButtonClickListener = new View.OnClickListener() {

        @Override
        public final void onClick(View v) {
            IMClientApplication context = (IMClientApplication) getApplication();

            ArrayList<String> list = new ArrayList<String>();
            list.add(getString(R.string.app_scan_qr_name));
            // When discussions may be created, this entry sits at position 1, and the app entries
            // start at 2 instead of 1.
            if (IMClientApplication.getLoginInformation().canCreateDiscussion())
                list.add(getString(R.string.create_discussion));

            appItems.clear();

            ArrayList<AppInfo> inners = IMClientApplication.getAppManager().getVisibleApps(true);

            for (int i = 0; i < inners.size(); i++) {
                AppInfo mountApp = inners.get(i);

                // App 197 is left out without the contacts app right, app 196 without the
                // create-discussion right, and any app whose menu or menu title is null or empty
                // is left out too.
                if (((mountApp.getId() == 197) && !IMClientApplication.getLoginInformation().canUseContactsApp())
                        || ((mountApp.getId() == 196) && !IMClientApplication.getLoginInformation().canCreateDiscussion())
                        || (mountApp.getAppConfig().menu == null)
                        || (mountApp.getAppConfig().menu.title == null)
                        || (mountApp.getAppConfig().menu.title.length() <= 0)) {
                    continue;
                }

                appItems.add(mountApp);
                list.add(mountApp.getAppConfig().menu.title);
            }

            // Only one menu exists at a time. The old one is dismissed before a new one is built.
            if (appMenu != null) {
                appMenu.dismiss();
                appMenu = null;
            }

            appMenu = new PopupMenu(MainActivity.this, true, false, list, -1, getResources().getColor(R.color.tin_color), 0xFF333333);

            // Closing the menu any way drops the reference, so the next tap starts clean.
            appMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public final void onDismiss() {
                    appMenu = null;
                }

            });

            appMenu.itemClickListener = new PopupMenu.MenuItemClickListener() {

                @Override
                public final void onItemClick(int position) {
                    appMenu.dismiss();
                    appMenu = null;


                    // Position 0 always starts the QR scanner.
                    if (position == 0) {
                        Intent intent = new Intent();
                        intent.setClass(MainActivity.this, ScanQrActivityCapture.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else if (IMClientApplication.getLoginInformation().canCreateDiscussion() && position == 1) {
                        UserPickerActivity.startForResult(MainActivity.this, REQUEST_CODE_CREATE_DISCUSSION, "", false, false, false, false,
                                0, 100, null);
                    } else try {
                        // Example: with discussion creation allowed, tapping position 3 opens
                        // appItems entry 1. Without it, position 3 opens entry 2. Any exception
                        // from this lookup or launch is caught and nothing happens.
                        AppInfo appConfig = appItems.get(position - (IMClientApplication.getLoginInformation().canCreateDiscussion() ? 2 : 1));
                        XWalkLauncher.open(MainActivity.this, appConfig, appConfig.getAppConfig().menu.url
                                , null, null, false);
                    } catch (Exception e) {

                    }
                }

            };

            appMenu.setAnimationStyle(R.style.popupMenuStyle);
            appMenu.setWidth(DisplayUtils.dipToPx(MainActivity.this, 158.0F));
            appMenu.setFocusable(true);

            // The menu is placed at the window's top right, 6 dp from the right edge and 62 dp
            // from the top, and is 158 dp wide.
            appMenu.showAtLocation(addButton, Gravity.TOP | Gravity.RIGHT, DisplayUtils.dipToPx(MainActivity.this, 6.0F),
                    DisplayUtils.dipToPx(MainActivity.this, 62.0F));
        }

    };


    //////////////////角标相关////////////////////

    private void updateMineBadge() {
        // A dot on the Mine tab means a new version is available. The badge is emptied otherwise.
        if (((IMClientApplication) MainActivity.this.getApplication()).getUpdateManager().hasNewVersion()) {
            pageSlideTab.setBadgeValue(mineTabIndex, ".");
        } else {
            pageSlideTab.setBadgeValue(mineTabIndex, "");
        }
    }

    /**
     * The contacts tab shows the badge of app 197, or an empty badge when that app isn't found.
     */
    private void updateContactsBadge() {
        IMClientApplication context = (IMClientApplication) getApplication();
        AppInfo ai = IMClientApplication.getAppManager().findApp(197);

        if (ai != null) {
            pageSlideTab.setBadgeValue(contactsTabIndex, IMClientApplication.getAppManager().getBadge(ai));
        } else {
            pageSlideTab.setBadgeValue(contactsTabIndex, "");
        }

    }

    /**
     * A dot on the app tab shows either pending moments or any visible app, other than 197 and
     * 196, that has a non-empty badge or photo.
     */
    private void updateAppBadge() {
        if (ManifestMeta.isMomentsEnabled(getApplicationContext())
                && ((IMClientApplication) MainActivity.this.getApplication()).getMomentsManager().needsSync()) {
            //新朋友圈
            pageSlideTab.setBadgeValue(appTabIndex, ".");
        } else {
            //count app's messages.
            IMClientApplication context = (IMClientApplication) getApplication();
            ArrayList<AppInfo> inners = IMClientApplication.getAppManager().getVisibleApps(true);
            int i = 0;
            // Stops at the first app with a badge or photo. Example: with three apps and a badge
            // on the second, the loop breaks with i at 1, so the final check (1 >= 3) does not
            // clear the dot. With no hits, i ends at 3 and the badge is cleared.
            for (; i < (inners.size()); i++) {
                AppInfo mountApp = inners.get(i);
                if (mountApp.getId() != 197 && mountApp.getId() != 196) {
                    if (IMClientApplication.getAppManager().getBadge(mountApp).length() > 0) {
                        pageSlideTab.setBadgeValue(appTabIndex, ".");
                        break;
                    }

                    if (IMClientApplication.getAppManager().getPhoto(mountApp).length() > 0) {
                        pageSlideTab.setBadgeValue(appTabIndex, ".");
                        break;
                    }

                }
            }

            if (i >= inners.size())//列举完毕，没有小点点
                pageSlideTab.setBadgeValue(appTabIndex, "");
        }
    }

    /////////////////   Tab相关

    private static void saveTabIcon(Bitmap bitmap, String path, int tint) {
        // Cache key is the icon path joined to the tint by "-", so each colour is cached
        // separately. Example: "recent" with tint 0xFF000000 gives "recent--16777216".
        FileCache.getInstance().saveBitmap(bitmap, path + "-" + tint, true, false);
    }

    /**
     * Scales the bitmap to a square of tab_icon_size pixels, then tints it with the given colour.
     */
    private Bitmap buildTabIcon(Bitmap bitmap, int tint) {
        Bitmap middleBitmap0 = BitmapUtils.scale(bitmap, MainActivity.this.getResources()
                .getDimensionPixelSize(R.dimen.tab_icon_size), MainActivity.this
                .getResources().getDimensionPixelSize(R.dimen.tab_icon_size));
        if (middleBitmap0 != middleBitmap0) {
            bitmap.recycle();
        }
        Bitmap middleBitmap1 = BitmapUtils.tint(middleBitmap0, tint);

        // If tint returned a new bitmap, the scaled intermediate is no longer needed and is
        // recycled.
        if (middleBitmap0 != middleBitmap1) {
            middleBitmap0.recycle();
        }

        return middleBitmap1;
    }

    /**
     * Returns the icon for a tab position in one colour. A cached file is used if present, then a
     * bundled drawable, and otherwise a remote icon is downloaded while a placeholder is returned.
     */
    public final Bitmap getTabIcon(int index, int tint) {
        String path = "";
        Bitmap tabBitmap = null;

        if (tabConfigs.size() == 0) {
            switch (index) {
                case 0:
                    path = "recent";
                    break;

                case 1:
                    path = "address";
                    break;

                case 2:
                    path = "app";
                    break;

                case 3:
                    path = "mine";
                    break;

                default:
                    break;
            }
        } else {
            TabConfig tabConfig = tabConfigs.get(index);

            // Built-in types always use their fixed names below. Only CUSTOM, or another type not
            // listed, keeps the configured icon or falls back to "custom".
            path = tabConfig.icon.length() > 0 ? tabConfig.icon : "custom";

            switch (tabConfig.type) {
                case MESSAGE:
                    path = "recent";
                    break;

                case CONTACTS:
                    path = "address";
                    break;

                case APP:
                    path = "app";
                    break;

                case ME:
                    path = "mine";
                    break;

                case MOMENTS:
                    path = "moments";
                    break;

                default:
                    break;
            }
        }

        // Looked up before any decoding, so an icon built before is reused without scaling or
        // tinting again.
        File file = FileCache.getInstance().getImageFile(path + "-" + tint);

        // Cached files are stored already scaled and tinted, so they are returned as decoded.
        if (file.exists()) {
            tabBitmap = BitmapUtils.decodeFile(file.getPath(), getApplicationContext());
        } else {
            // Known names map to bundled drawables. Any other name is treated as a remote icon
            // path.
            switch (path) {
                case "recent":
                    tabBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tab_recent_no);
                    break;

                case "address":
                    tabBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tab_address_book_no);
                    break;

                case "app":
                    tabBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tab_app_no);
                    break;

                case "mine":
                    tabBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tab_mine_no);
                    break;

                case "moments":
                    tabBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_moments_circle);
                    break;

                case "custom":
                    tabBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tab_homepage_no);
                    break;

                default:
                    // Copied into a final local because path is changed to "custom" below, and the
                    // callback must save under the remote path.
                    final String fallbackPath = path;

                    IMClientApplication context = (IMClientApplication) getApplication();
                    // The download runs asynchronously while the homepage drawable stands in for
                    // the icon.
                    ImageDownloader.getInstance().displayImage(IMClientApplication.getLoginInformation().buildPhotoUploadUrl(path), path,
                            null, true, new ImageDownloader.LoadCallback() {

                                @Override
                                public final Bitmap getFallbackBitmap(String path) {
                                    return null;
                                }

                                @Override
                                public final void onLoadComplete(boolean result,
                                                                 Bitmap bitmap) {
                                    if (result) { // 下载成功后立即创建对应的 normal 与
                                        // selected icon缓存
                                        saveTabIcon(buildTabIcon(bitmap, tint),
                                                fallbackPath, tint);
                                        // After the downloaded icon is saved, the tab bar reloads
                                        // its icons, and the next getTabIcon call finds the cached
                                        // file.
                                        pageSlideTab.refreshIcons();
                                    }
                                }
                            });

                    // The placeholder is cached under "custom", so it never takes the remote
                    // icon's cache key.
                    path = "custom";
                    tabBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tab_homepage_no);
                    break;
            }

            // Bundled drawables are scaled, tinted and cached once, so later calls hit the file
            // cache.
            if (tabBitmap != null) {
                tabBitmap = buildTabIcon(tabBitmap, tint);
                saveTabIcon(tabBitmap, path, tint);
            }
        }
        return tabBitmap;
    }

    /**
     * Intent extra whose string value handleIntentExtras opens through XWalkLauncher.
     */
    public static final String EXTRA_LINK_URL = "LINK_URL";


}

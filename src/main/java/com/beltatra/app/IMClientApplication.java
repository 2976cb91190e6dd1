/*
 * Sets up the process when it starts. It hands the application context to the app's singleton
 * managers and sizes the team and user caches from the heap limit. It also starts crash reporting
 * and the core services, and picks one push channel. Static getters return those same singletons,
 * several of them under extra alias names. Only the main process does the manager wiring, service
 * start and push setup. Crash reporting starts in every process. closeAllActivities finishes the
 * tracked activities, keeping splash and login screens.
 */
package com.beltatra.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.huawei.android.pushagent.PushBootReceiver;
import com.huawei.android.pushagent.PushEventReceiver;
import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.api.PushManager;
import com.beltatra.activity.LoginActivity;
import com.beltatra.activity.SplashActivity;
import com.beltatra.api.AppPreferenceManager;
import com.beltatra.api.AppRegistry;
import com.beltatra.api.AppSettings;
import com.beltatra.api.ApiHelper;
import com.beltatra.api.CallManager;
import com.beltatra.api.ContactManager;
import com.beltatra.api.LoginInformation;
import com.beltatra.api.MessageManager;
import com.beltatra.api.OnlineUserManager;
import com.beltatra.api.SessionInfo;
import com.beltatra.api.TeamManager;
import com.beltatra.api.UserCardCache;
import com.beltatra.api.VoicePlayer;
import com.beltatra.db.MessageDao;
import com.beltatra.db.TeamRepository;
import com.beltatra.db.UserRepository;
import com.beltatra.db.OpenIdCache;
import com.beltatra.db.UserIdCache;
import com.beltatra.message.EventNames;
import com.beltatra.message.FaceManager;
import com.beltatra.receiver.HuaWeiPushReceiver;
import com.beltatra.receiver.MiPushMessageReceiver;
import com.beltatra.service.CorePushService;
import com.beltatra.service.CoreService;
import com.beltatra.update.UpdateChecker;
import com.beltatra.util.AppUtil;
import com.beltatra.utils.ActivityTracker;
import com.beltatra.utils.DownloadManager;
import com.beltatra.utils.FileCache;
import com.beltatra.utils.ImageDownloader;
import com.beltatra.utils.Logger2;
import com.loopj.android.http.AsyncHttpClient;
import com.tencent.bugly.crashreport.CrashReport;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MessageHandleService;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.PushMessageHandler;
import com.xiaomi.push.service.XMPushService;
import com.xiaomi.push.service.receivers.NetworkStatusReceiver;
import com.xiaomi.push.service.receivers.PingReceiver;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;

import org.xwalk.core.XWalkPreferences;

import vos.hs.R;

public class IMClientApplication extends Application
{
    private final static String TAG = "IMClientApplication";
    
    /**
     * Assigned at the start of onCreate, so getInstance returns null if it is called before the
     * platform creates the application.
     */
    private static IMClientApplication instance;
    
    /**
     * Each getter only forwards to the singleton's getInstance. The context-bearing singletons get
     * their context in onCreate, and only in the main process.
     */
    public static MomentsSdk getMomentsManager() {
        return MomentsSdk.getInstance();
    }
    
    public static AppSettings getAppSettings() {
        return AppSettings.getInstance();
    }
    
    /**
     * Returns the SessionInfo singleton, whose preferences and maxims list onCreate loads.
     */
    public static SessionInfo getMaximManager() {
        return SessionInfo.getInstance();
    }
    
    public static ContactManager getContactManager() {
        return ContactManager.getInstance();
    }
    
    public static MessageManager getMessageManager() {
        return MessageManager.getInstance();
    }
    
    public static AppPreferenceManager getAppPreferenceManager() {
        return AppPreferenceManager.getInstance();
    }
    
    public static AppRegistry getAppRegistry() {
        return AppRegistry.getInstance();
    }
    
    public static ApiHelper getApiHelper() {
        return ApiHelper.getInstance();
    }
    
    public static OnlineUserManager getOnlineUserManager() {
        return OnlineUserManager.getInstance();
    }
    
    public static UpdateChecker getUpdateChecker() {
        return UpdateChecker.getInstance();
    }
    
    public static TeamManager getTeamManager() {
        return TeamManager.getInstance();
    }
    
    public static UserCardCache getUserCardCache() {
        return UserCardCache.getInstance();
    }
    
    public static LoginInformation getLoginInformation() {
        return LoginInformation.getInstance();
    }
    
    /**
     * Returns the CallManager singleton; getCallManager forwards here.
     */
    public static CallManager getCardManager() {
        return CallManager.getInstance();
    }
    
    /**
     * Returns the FileCache singleton.
     */
    public static FileCache getUtilsManager() {
        return FileCache.getInstance();
    }
    
    public static IMClientApplication getInstance() {
        return instance;
    }
    
    // The same managers under the other names the tree calls them by.
    public static LoginInformation getSession() {
        return getLoginInformation();
    }
    
    public static LoginInformation getAccountManager() {
        return getLoginInformation();
    }
    
    public static LoginInformation getAccount() {
        return getLoginInformation();
    }
    
    public static LoginInformation getClient() {
        return getLoginInformation();
    }
    
    public static LoginInformation getServerConfig() {
        return getLoginInformation();
    }
    
    public static LoginInformation getUrlProvider() {
        return getLoginInformation();
    }
    
    public static AppSettings getConfig() {
        return getAppSettings();
    }
    
    public static AppSettings getSettings() {
        return getAppSettings();
    }
    
    public static AppRegistry getAppManager() {
        return getAppRegistry();
    }
    
    public static AppPreferenceManager getPreferenceManager() {
        return getAppPreferenceManager();
    }
    
    public static AppPreferenceManager getChatSettingManager() {
        return getAppPreferenceManager();
    }
    
    public static UpdateChecker getUpdateManager() {
        return getUpdateChecker();
    }
    
    public static OnlineUserManager getUserManager() {
        return getOnlineUserManager();
    }
    
    /**
     * Like initUserCache and ensureUserCache, this does no setup of its own and only returns the
     * OnlineUserManager singleton.
     */
    public static OnlineUserManager prepareUserCache() {
        return getOnlineUserManager();
    }
    
    public static OnlineUserManager initUserCache() {
        return getOnlineUserManager();
    }
    
    public static OnlineUserManager ensureUserCache() {
        return getOnlineUserManager();
    }
    
    public static CallManager getCallManager() {
        return getCardManager();
    }
    
    public static ApiHelper getUploadManager() {
        return getApiHelper();
    }
    
    public static MessageManager getMessageService() {
        return getMessageManager();
    }
    
    /**
     * Walks the tracked list from the last index down to 0 and finishes every activity that is not
     * a SplashActivity or LoginActivity. For example, [Splash, Main, Chat] finishes Chat at i=2
     * and Main at i=1, keeps Splash at i=0, and returns at i=-1. An empty list returns at once.
     */
    public final void closeAllActivities() {
        final ArrayList<Activity> activityList = ActivityTracker.getInstance(this.getApplicationContext())
        		.activityList;
        int i = activityList.size() - 1;
    	while (true) {
    		if (i < 0) {
    			return;
    		}
    		final Activity obj = activityList.get(i);
    		if (!(obj instanceof SplashActivity) && !(obj instanceof LoginActivity)) {
    			obj.finish();
    		}
    		--i;
    	}
    }
    
    public void onTerminate() {
        super.onTerminate();
    }
    
    /**
     * A process counts as main when an entry in the running list has this pid and a process name
     * equal to the package name, which is the name Android gives the default process. A process
     * with a suffixed name, or one absent from the list, gets false.
     */
    private boolean isMainProcess() {
    	boolean b;
    	final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses 
    		= ((ActivityManager)this.getSystemService("activity")).getRunningAppProcesses();
    	final String packageName = this.getPackageName();
    	final int pid = android.os.Process.myPid();
    	
    	Iterator iterator = runningAppProcesses.iterator();
    	while (true){
    		if (!iterator.hasNext()) {
    			b = false;
    			return b;
    		}
    		final ActivityManager.RunningAppProcessInfo runningAppProcessInfo 
    			= (ActivityManager.RunningAppProcessInfo) iterator.next();
    		if (runningAppProcessInfo.pid == pid 
    				&& packageName.equals(runningAppProcessInfo.processName)) {
    			b = true;
    			return b;
    		}
    	} 
    }
    
    // Multidex support
    protected void attachBaseContext(final Context base) {
        // MultiDex.install runs here, before onCreate, so classes in secondary dex files can be
        // loaded by anything onCreate touches.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
    
    public void onCreate() {
        super.onCreate();
        // Set first so that code reached later in this method can already use getInstance.
        instance = this;
        
        // Fresco初始化
        Fresco.initialize(this);
        
        // Lets Crosswalk views be animated. It is set at startup so it applies to every XWalkView
        // created afterwards.
        XWalkPreferences.setValue("animatable-xwalk-view", true);
        
        Logger2.disableForceLog();
        
        //打印LOG
        Logger2.logDebug(TAG, "onCreate()");
        
        //腾讯BUGLY统计
        EventNames.prefix = AppUtil.getConfigValue(getApplicationContext(), "APP_ID");
        
        // The strategy is built on the calling thread and carries the channel read from the app
        // config.
        final CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(getApplicationContext());
        strategy.setAppChannel(AppUtil.getConfigValue(getApplicationContext(), "TENCENT_BUGLY_CHANNEL"));

        // Crash reporting starts on a background thread so it does not hold up onCreate. It sits
        // outside the main-process check, so it runs in every process of the app.
        new Thread(new Runnable() {
            public void run() {
            	CrashReport.initCrashReport(getApplicationContext(), 
            			AppUtil.getConfigValue(getApplicationContext(), "TENCENT_BUGLY_APP_ID"), false, strategy);
            }
        }).start();
        
        // Other processes skip everything below: manager contexts, cache sizing and service start.
        if (isMainProcess()) {
	        // Cache sizes scale with the heap limit in MB
	        final TeamRepository teamRepository = TeamRepository.getInstance();
	        teamRepository.context = getApplicationContext();
	        // The heap limit is turned into whole megabytes. For example, 268435456 bytes becomes
	        // 256, which falls in the <=256 band and gives 800 cached teams; 100 MB gives 400, and
	        // anything above 384 gives 1600.
	        final long teamMaxMemory = Runtime.getRuntime().maxMemory() / 1024L / 1024L;
	        teamRepository.cacheSize = teamMaxMemory <= 16L ? 50
	        		: teamMaxMemory <= 32L ? 100
	        		: teamMaxMemory <= 64L ? 200
	        		: teamMaxMemory <= 128L ? 400
	        		: teamMaxMemory <= 192L ? 600
	        		: teamMaxMemory <= 256L ? 800
	        		: teamMaxMemory <= 384L ? 1200 : 1600;
	        // cacheSize has to be set first, because the LRU cache is built with it.
	        teamRepository.memoryCache = new TeamRepository.TeamLruCache(teamRepository, teamRepository.cacheSize);
	        
	        final UserRepository userRepository = UserRepository.getInstance();
	        userRepository.context = getApplicationContext();
	        final long userMaxMemory = Runtime.getRuntime().maxMemory() / 1024L / 1024L;
	        // Uses the same bands as the team cache but with values twice as large. For example,
	        // 256 MB gives 3200 users and 16 MB or less gives 100.
	        userRepository.count = userMaxMemory <= 16L ? 100
	        		: userMaxMemory <= 32L ? 200
	        		: userMaxMemory <= 64L ? 400
	        		: userMaxMemory <= 128L ? 800
	        		: userMaxMemory <= 192L ? 1600
	        		: userMaxMemory <= 256L ? 3200
	        		: userMaxMemory <= 384L ? 6400 : 12800;
	        // The user-id cache and the open-id cache share the same capacity.
	        userRepository.userIdCache = new UserIdCache(userRepository, userRepository.count);
	        userRepository.openIdCache = new OpenIdCache(userRepository, userRepository.count);
	        
	        MessageDao.getInstance().context = getApplicationContext();
	        ContactManager.getInstance().context = getApplicationContext();
	        ApiHelper.getInstance().context = getApplicationContext();
	        // Adds socket timeouts to the exception types the async HTTP client will retry.
	        AsyncHttpClient.allowRetryExceptionClass(SocketTimeoutException.class);
	        final FileCache fileCache = FileCache.getInstance();
	        final Context applicationContext = getApplicationContext();
	        // An existing FileCache context is kept; only a null one is filled in.
	        if (fileCache.context == null) {
	        	fileCache.context = applicationContext;
	        }
	        ImageDownloader.getInstance().context = getApplicationContext();
	        DownloadManager.getInstance().context = getApplicationContext();
	        MessageManager.getInstance().context = getApplicationContext();
	        AppPreferenceManager.getInstance().context = getApplicationContext();
	        AppRegistry.getInstance().context = getApplicationContext();
	        FaceManager.getInstance().context = getApplicationContext();
	        VoicePlayer.getInstance().context = getApplicationContext();
	        final UserCardCache userCardCache = UserCardCache.getInstance();
	        // The chained assignment stores the context first, then opens the private
	        // "userCardInfo" preferences from it.
	        userCardCache.prefs = (userCardCache.context = getApplicationContext()).getSharedPreferences("userCardInfo", Context.MODE_PRIVATE);
	        final TeamManager teamManager = TeamManager.getInstance();
	        // Same pattern as the user card cache, with the private "teamCardInfo" preferences.
	        teamManager.preferences = (teamManager.context = getApplicationContext()).getSharedPreferences("teamCardInfo", Context.MODE_PRIVATE);
	        OnlineUserManager.getInstance().context = getApplicationContext();
	        LoginInformation.getInstance().context = getApplicationContext();
	        // Stores the context, then reads the update_url string resource into the static
	        // updateUrl.
	        UpdateChecker.updateUrl = (UpdateChecker.getInstance().context = getApplicationContext()).getString(R.string.update_url);
	        // Loads update state from the default shared preferences; this needs the context set
	        // just above.
	        UpdateChecker.getInstance().loadState(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
	        final CallManager callManager = CallManager.getInstance();
	        // The application context here is this Application, so the cast to IMClientApplication
	        // holds.
	        callManager.app = (IMClientApplication) (callManager.context = getApplicationContext()).getApplicationContext();
	        final SessionInfo sessionInfo = SessionInfo.getInstance();
	        final Context sessionContext = getApplicationContext();
	        // SessionInfo is filled in only while its context is still null, so a second call
	        // leaves its state alone. lastShowIndex defaults to 0 and lastShowDate starts at the
	        // epoch.
	        if (sessionInfo.context == null) {
	        	sessionInfo.context = sessionContext;
	        	sessionInfo.preferences = sessionContext.getSharedPreferences("maximStrings", Context.MODE_PRIVATE);
	        	sessionInfo.lastShowIndex = sessionInfo.preferences.getInt("lastShowIndex", 0);
	        	sessionInfo.lastShowDate = new Date(0L);
	        	try {
	        		// Reads the serialized maxims list from a private file. The stream is closed
	        		// in finally. Any failure, such as a missing file or unreadable data, is
	        		// printed, and maxims is not assigned.
	        		final FileInputStream stream = sessionInfo.context.openFileInput(sessionInfo.getFileName("maxims.bin"));
	        		try {
	        			sessionInfo.maxims = (List) new ObjectInputStream(stream).readObject();
	        		} finally {
	        			stream.close();
	        		}
	        	} catch (Exception ex) {
	        		ex.printStackTrace();
	        	}
	        }
	        AppSettings.getInstance().context = getApplicationContext();

	        // The core services start only after every manager above has its context.
	        this.startService(new Intent(this, CoreService.class));
	        Logger2.logDebug(TAG, "startService CoreService");
	        this.startService(new Intent(this, CorePushService.class));
	        Logger2.logDebug(TAG, "startService PushService");
	        
        }
        
        // Chooses one push channel. On a Huawei device it requests a Huawei token and turns off
        // the MiPush components. Otherwise, if MI_PUSH_APP_ID is configured, it registers MiPush
        // and turns off the Huawei components. If neither holds, no push channel is set up.
        if (isMainProcess()) {
            // Device identity fields are joined into one line for the debug log.
            String build_info = "Build.MANUFACTURER = " + android.os.Build.MANUFACTURER
	                + "  Build.MODEL = " + android.os.Build.MODEL
	                + "  Build.BRAND = " + android.os.Build.BRAND
	                + "  Build.FINGERPRINT = " + android.os.Build.FINGERPRINT
	                + "  Build.ID = " + android.os.Build.ID;
            Logger2.logDebug(IMClientApplication.TAG, build_info);
            if (AppUtil.isHuaweiDevice(this)) {
                PushManager.requestToken(this);
                // Turns off location-based push messages for the Huawei channel.
                PushManager.enableFeature(this, PushManager.PushFeature.LOCATION_BASED_MESSAGE, false);
                Logger2.logDebug(IMClientApplication.TAG, "使用华为推送 HuaWeiPush");
                // On a background thread, disables six MiPush components, namely its service,
                // handlers and receivers. Setting 2 is COMPONENT_ENABLED_STATE_DISABLED and flag 1
                // is DONT_KILL_APP. Any exception is only printed.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            final ComponentName componentName = new ComponentName(IMClientApplication.this, XMPushService.class);
                            final ComponentName componentName2 = new ComponentName(IMClientApplication.this, PushMessageHandler.class);
                            final ComponentName componentName3 = new ComponentName(IMClientApplication.this, MessageHandleService.class);
                            final ComponentName componentName4 = new ComponentName(IMClientApplication.this, MiPushMessageReceiver.class);
                            final ComponentName componentName5 = new ComponentName(IMClientApplication.this, NetworkStatusReceiver.class);
                            final ComponentName componentName6 = new ComponentName(IMClientApplication.this, PingReceiver.class);
                            final PackageManager packageManager = IMClientApplication.this.getPackageManager();
                            packageManager.setComponentEnabledSetting(componentName4, 2, 1);
                            packageManager.setComponentEnabledSetting(componentName5, 2, 1);
                            packageManager.setComponentEnabledSetting(componentName6, 2, 1);
                            packageManager.setComponentEnabledSetting(componentName, 2, 1);
                            packageManager.setComponentEnabledSetting(componentName2, 2, 1);
                            packageManager.setComponentEnabledSetting(componentName3, 2, 1);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }).start();
            }
            else if (AppUtil.getConfigValue(getApplicationContext(), "MI_PUSH_APP_ID").length() > 0) {
                // Registers with the app id and key read from the app config.
                MiPushClient.registerPush(this, AppUtil.getConfigValue(getApplicationContext(), "MI_PUSH_APP_ID"), AppUtil.getConfigValue(getApplicationContext(), "MI_PUSH_APP_KEY"));
                Logger2.logDebug(IMClientApplication.TAG, "使用小米推送 MiPush " + AppUtil.getConfigValue(getApplicationContext(), "MI_PUSH_APP_ID"));
                // Routes MiPush SDK logging to logcat under this class's TAG; setTag is ignored.
                Logger.setLogger(this, new LoggerInterface() {
                    public void setTag(final String s) {
                    }
                    
                    public void log(final String s, final Throwable t) {
                        Log.d(IMClientApplication.TAG, s, t);
                    }
                    
                    public void log(final String s) {
                        Log.d(IMClientApplication.TAG, s);
                    }
                });
                // On a background thread, disables the four Huawei push components, including the
                // app's own HuaWeiPushReceiver, with the same disabled state and DONT_KILL_APP
                // flag.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            final ComponentName componentName = new ComponentName(IMClientApplication.this, PushService.class);
                            final ComponentName componentName2 = new ComponentName(IMClientApplication.this, PushBootReceiver.class);
                            final ComponentName componentName3 = new ComponentName(IMClientApplication.this, PushEventReceiver.class);
                            final ComponentName componentName4 = new ComponentName(IMClientApplication.this, HuaWeiPushReceiver.class);
                            final PackageManager packageManager = IMClientApplication.this.getPackageManager();
                            packageManager.setComponentEnabledSetting(componentName, 2, 1);
                            packageManager.setComponentEnabledSetting(componentName2, 2, 1);
                            packageManager.setComponentEnabledSetting(componentName3, 2, 1);
                            packageManager.setComponentEnabledSetting(componentName4, 2, 1);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }
}

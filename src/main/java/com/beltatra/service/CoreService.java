package com.beltatra.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.CallActivity;
import com.beltatra.activity.LoginActivity;
import com.beltatra.activity.SplashActivity;
import com.beltatra.aidl.PushServiceProxy;
import com.beltatra.api.ApiHelper;
import com.beltatra.api.AppPreferenceManager;
import com.beltatra.api.AppRegistry;
import com.beltatra.api.AuthClient;
import com.beltatra.api.CallManager;
import com.beltatra.api.ContactManager;
import com.beltatra.api.IncomingCallListener;
import com.beltatra.api.LoginInformation;
import com.beltatra.api.MessageManager;
import com.beltatra.api.NotifyClient;
import com.beltatra.api.OnlineUserManager;
import com.beltatra.app.IMClientApplication;
import com.beltatra.message.BaiduLocation;
import com.beltatra.message.EventNames;
import com.beltatra.utils.ActivityTracker;
import com.beltatra.utils.Logger2;
import com.dalvinor.momentslibrary.moments.data.CommentManager;
import com.dalvinor.momentslibrary.moments.data.MessageDbManager;
import com.dalvinor.momentslibrary.moments.data.MomentsConfig;
import com.dalvinor.momentslibrary.moments.data.PraiseManager;
import com.dalvinor.momentslibrary.moments.model.GeoLocation;
import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import vos.hs.R;

/**
 * The core service: it owns the sign-in session, wires every manager to its Core* listener, loads
 * and saves the managers' state, binds CorePushService and acts on the push events it relays.
 * Activities reach it through ServiceBinder (see CoreServiceConnection).
 */
public class CoreService extends Service {
	private static final String TAG = "CoreService";

	private static final String PREFERENCES_NAME = "coreService";
	private static final String STATE_SIGNED = "CoreService_Signed";
	private static final String STATE_LOGIN_NAME = "CoreService_LoginName";
	private static final String STATE_PASSWORD = "CoreService_Password";

	/** Extra of the loginResult broadcast that carries the failure text. */
	public static String getReasonKey() {
		return EventNames.getPrefix() + "reason";
	}

	/** Child protocols of the push transfer messages (see NotifyClient). */
	public static final short TRANSFER_USER_MESSAGES = 1;
	public static final short TRANSFER_TEAM_MESSAGES = 2;
	public static final short TRANSFER_APP_MESSAGES = 3;
	public static final short TRANSFER_CONTACTS_CHANGED = 4;

	private static final int NOTIFICATION_UNREAD = 1001;
	private static final long TEAM_PUSH_TIMEOUT = 60 * 1000;

	ApiHelper apiHelper;
	AuthClient loginSession;
	LoginInformation sessionManager;
	ContactManager contactManager;
	AppPreferenceManager conversationListManager;
	AppRegistry groupManager;
	MessageManager messageManager;
	SharedPreferences preferences;

	boolean loaded = false;
	boolean signed = false;
	boolean signing = false;
	boolean logout = false;
	boolean notifyPending = false;
	// Debounce flag of CoreCallStateListener.onCallmeChecked.
	boolean unusedFlag = false;

	private long lastPushRelogin = 0;

	String loginName = "";
	String password = "";

	// Team id -> time its push arrived; an entry is dropped when the team sync ends.
	final Map<Long, Long> teamPushTimes = new HashMap<Long, Long>();

	MomentsSdk.OnMomentListener locationListener;
	final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			unregisterReceiver(this);
			MomentsSdk.OnMomentListener listener = locationListener;
			locationListener = null;
			Object extra = intent.getSerializableExtra("baiduMapLocation");
			if (listener != null && extra instanceof BaiduLocation) {
				BaiduLocation baiduLocation = (BaiduLocation) extra;
				GeoLocation location = new GeoLocation();
				location.lat = baiduLocation.getBaiduLat();
				location.lng = baiduLocation.getBaiduLng();
				location.address = baiduLocation.getAddress();
				location.city = baiduLocation.getCity();
				location.name = baiduLocation.getName();
				listener.onMoment(location);
			}
		}
	};

	final Handler handler = new Handler(Looper.getMainLooper());
	private final ServiceBinder binder = new ServiceBinder();
	private PowerManager.WakeLock wakeLock;

	private PushServiceProxy pushService;
	// The arguments last handed to the push service.
	private String pushArguments;
	private boolean pushBound = false;
	private final ServiceConnection pushConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			pushService = PushServiceProxy.PushServiceStub.asInterface(service);
			pushArguments = null;
			startPushService(false);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			pushService = null;
		}
	};

	private final Runnable unreadNotifier = new Runnable() {
		@Override
		public void run() {
			showUnreadNotification();
		}
	};

	public static boolean isLoaded(CoreService coreService) {
		return coreService != null && coreService.loaded;
	}

	public static String getLoginName(CoreService coreService) {
		return coreService == null ? "" : coreService.loginName;
	}

	/**
	 * The token is accepted and ApiHelper is set up: the moments library switches to this user
	 * and the screens learn that the session is authorized.
	 */
	static void onSessionReady(CoreService coreService) {
		Logger2.logInfo(TAG, "onSessionReady " + coreService.loginSession.uid);
		coreService.loginSession.saveState(coreService.preferences);
		coreService.loadMomentsUser();
		coreService.sendBroadcast(new Intent(EventNames.getAuthorizeSuccessAction()));
	}

	/** A signed session whose account or password is no longer accepted. */
	static void handleValidFailure(CoreService coreService) {
		coreService.forceSignOut(coreService.getString(R.string.login_fail_valid));
	}

	/** The account is signed in elsewhere. */
	static void handleSessionConflict(CoreService coreService) {
		if (coreService.signed) {
			coreService.forceSignOut(coreService.getString(R.string.login_fail_session_exists));
		} else {
			handleAuthFailure(coreService, AuthClient.AuthResult.SESSION_ALREADY_EXISTS, -1, "");
		}
	}

	/**
	 * A sign-in step failed. During the first sign-in the login screen gets the reason; a signed
	 * session keeps its saved state and tries again on the next request or push event.
	 */
	static void handleAuthFailure(CoreService coreService, AuthClient.AuthResult result, int code, String msg) {
		Logger2.logInfo(TAG, "handleAuthFailure " + result + " " + code + " " + msg);
		coreService.signing = false;
		if (coreService.signed) {
			return;
		}
		String reason = coreService.getString(getReasonId(result));
		if (code > 0) {
			reason = reason + " (" + code + ")";
		}
		Intent intent = new Intent(EventNames.getLoginResultAction());
		intent.putExtra(EventNames.getResultAction(), false);
		intent.putExtra(EventNames.getStateCodeAction(), result.ordinal());
		intent.putExtra(getReasonKey(), reason);
		coreService.sendBroadcast(intent);
	}

	private static int getReasonId(AuthClient.AuthResult result) {
		switch (result) {
			case NETWORK_ERROR:
				return R.string.login_fail_network;
			case SERVER_EXPIRED:
				return R.string.login_fail_expired;
			case SESSION_ALREADY_EXISTS:
				return R.string.login_fail_session_exists;
			case DISABLED:
				return R.string.login_fail_disabled;
			case VALID_FAIL:
				return R.string.login_fail_valid;
			default:
				return R.string.login_fail_server;
		}
	}

	/**
	 * The server refused the token (401/422). Queued requests are paused, the session signs in
	 * again with the saved account, and onLoginSuccess puts the paused requests back. Returns
	 * whether the failed request stays queued.
	 */
	static boolean handleSessionInvalid(CoreService coreService, boolean pause) {
		if (!coreService.signed || coreService.loginName.length() == 0) {
			return false;
		}
		ApiHelper apiHelper = coreService.apiHelper;
		if (pause) {
			synchronized (apiHelper.pendingRequests) {
				apiHelper.activeRequests.addAll(apiHelper.pendingRequests);
				apiHelper.pendingRequests.clear();
			}
			synchronized (apiHelper.uploadQueue) {
				apiHelper.pendingUploads.addAll(apiHelper.uploadQueue);
				apiHelper.uploadQueue.clear();
			}
		}
		if (!coreService.signing) {
			coreService.signing = true;
			coreService.loginSession.login(coreService.getApplicationContext(), coreService.loginName, coreService.password, false);
		}
		return pause;
	}

	/** Opens the incoming-call screen when a call is waiting and none is in progress. */
	static void notifyCallStateChanged(CoreService coreService) {
		CallManager callManager = CallManager.getInstance();
		if (coreService.signed && callManager.currentCall != null && !callManager.callInProgress) {
			Intent intent = new Intent(coreService.getApplicationContext(), CallActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("call_type", "callMe");
			coreService.startActivity(intent);
		}
	}

	/** A resumed session has its new token: save it and catch up with what changed meanwhile. */
	static void onResumeComplete(CoreService coreService) {
		Logger2.logInfo(TAG, "onResumeComplete");
		coreService.saveState();
		coreService.sessionManager.refreshUnreads(false);
		coreService.sendBroadcast(new Intent(EventNames.getCoreServiceReadyAction()));
	}

	static void refreshAfterUserSync(CoreService coreService) {
		coreService.notifyPending = false;
		coreService.sendBroadcast(new Intent(EventNames.getRecentMessagesChangedAction()));
	}

	static void refreshAfterAppSync(CoreService coreService) {
		coreService.groupManager.refreshBadges();
	}

	private IncomingCallListener incomingCallListener;

	@Override
	public void onCreate() {
		Logger2.logInfo(TAG, "onCreate");
		super.onCreate();
		Context context = getApplicationContext();
		preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		apiHelper = ApiHelper.getInstance();
		loginSession = new AuthClient();
		sessionManager = LoginInformation.getInstance();
		contactManager = ContactManager.getInstance();
		conversationListManager = AppPreferenceManager.getInstance();
		groupManager = AppRegistry.getInstance();
		messageManager = MessageManager.getInstance();

		loginSession.listener = new CoreAuthListener(this);
		apiHelper.retryPolicy = new CoreRetryPolicy(this);
		sessionManager.listener = new CoreLoginInformationListener(this);
		contactManager.listener = new CoreContactListener(this);
		groupManager.listener = new CoreAppsListener(this);
		messageManager.listener = new CoreMessageListener(this);
		conversationListManager.listener = new CoreRecentMessagesListener(this);
		CallManager.getInstance().authClient = new CoreCallStateListener(this);
		// the overlay naming a known user over the phone's own incoming calls
		incomingCallListener = new IncomingCallListener(context);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(incomingCallListener, PhoneStateListener.LISTEN_CALL_STATE);

		MomentsSdk momentsSdk = MomentsSdk.getInstance();
		momentsSdk.context = context;
		momentsSdk.callbacks = new CoreMomentActions(this);
		MomentsSdk.setReadyListener(new CoreOnReadyListener(this, (IMClientApplication) getApplication()));
		MomentsConfig.getInstance().context = context;
		PraiseManager.getInstance().context = context;
		CommentManager.getInstance().context = context;
		MessageDbManager.getInstance().context = context;
		com.dalvinor.momentslibrary.moments.data.ApiHelper.getInstance().context = context;
		registerReceiver(momentsSdk.alarmReceiver, new IntentFilter(MomentsSdk.alarmAction));

		loadState();
		loaded = true;
		sendBroadcast(new Intent(EventNames.getCoreServiceReadyAction()));

		bindService(new Intent(this, CorePushService.class), pushConnection, Context.BIND_AUTO_CREATE);
		pushBound = true;

		if (signed) {
			new StartupTask(false).execute();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (intent.getBooleanExtra(CorePushService.INTENT_EXTRA_FROM_PUSH_SERVICE, false) && signed) {
				// The push service (re)started: make sure it has the current session.
				startPushService(false);
			} else if (intent.hasExtra(CorePushService.ON_SIGN_SUCCESS)) {
				onPushStateChanged(CorePushService.ON_SIGN_SUCCESS);
				if (signed && !signing) {
					// Catch up with whatever arrived while the channel was down, and let the
					// moments library retry its unsent praises and comments.
					sessionManager.refreshUnreads(false);
					sendBroadcast(new Intent(MomentsSdk.alarmAction));
				}
			} else if (intent.hasExtra(CorePushService.ON_SIGN_FAIL)) {
				onPushStateChanged(CorePushService.ON_SIGN_FAIL);
				// The push server refused the token: sign in again, which also hands the push
				// service the new token. At most once a minute, so a refusing server does not
				// keep the session signing in.
				long now = System.currentTimeMillis();
				if (now - lastPushRelogin > 60 * 1000) {
					lastPushRelogin = now;
					handleSessionInvalid(this, false);
				}
			} else if (intent.hasExtra(CorePushService.ON_CONNECTING)) {
				onPushStateChanged(CorePushService.ON_CONNECTING);
			} else if (intent.hasExtra(CorePushService.ON_CONNECT_FAIL)) {
				onPushStateChanged(CorePushService.ON_CONNECT_FAIL);
			} else if (intent.hasExtra(CorePushService.ON_DISCONNECT)) {
				onPushStateChanged(CorePushService.ON_DISCONNECT);
			} else if (intent.hasExtra(CorePushService.ON_RECEIVE_TRANSFER_MESSAGE)) {
				short protocol = intent.getShortExtra(CorePushService.ON_RECEIVE_TRANSFER_MESSAGE_CHILD_PROTOCOL, (short) -1);
				JSONObject json = null;
				try {
					json = JSON.parseObject(intent.getStringExtra(CorePushService.ON_RECEIVE_TRANSFER_MESSAGE));
				} catch (Exception e) {
					e.printStackTrace();
				}
				onTransferMessage(protocol, json == null ? new JSONObject() : json);
			}
		}
		return START_STICKY;
	}

	private void onPushStateChanged(String state) {
		Logger2.logInfo(TAG, "push " + state);
		Intent intent = new Intent(EventNames.getNotifyClientStateChangedAction());
		intent.putExtra(EventNames.getStateCodeAction(), state);
		sendBroadcast(intent);
	}

	/** Something changed on the server: fetch it. */
	private void onTransferMessage(short protocol, JSONObject json) {
		Logger2.logInfo(TAG, "transfer " + protocol + " " + json);
		if (!signed) {
			return;
		}
		switch (protocol) {
			case TRANSFER_USER_MESSAGES:
			case TRANSFER_APP_MESSAGES:
				// The version check fetches whichever kind changed.
				sessionManager.refreshUnreads(false);
				break;
			case TRANSFER_TEAM_MESSAGES:
				long teamId = json.getLongValue("TeamID");
				teamPushTimes.put(teamId, System.currentTimeMillis());
				updateWakeLock();
				messageManager.getTeamMessages(teamId);
				break;
			case TRANSFER_CONTACTS_CHANGED:
				contactManager.fetchFriends(false);
				contactManager.fetchJoinTeams(false);
				contactManager.fetchStatus(false);
				break;
			default:
				break;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		Logger2.logInfo(TAG, "onDestroy");
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(incomingCallListener, PhoneStateListener.LISTEN_NONE);
		if (signed) {
			saveState();
		}
		if (pushBound) {
			unbindService(pushConnection);
			pushBound = false;
		}
		try {
			unregisterReceiver(MomentsSdk.getInstance().alarmReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (locationListener != null) {
			locationListener = null;
			try {
				unregisterReceiver(locationReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		handler.removeCallbacks(unreadNotifier);
		teamPushTimes.clear();
		updateWakeLock();
		super.onDestroy();
	}

	private void loadState() {
		signed = preferences.getBoolean(STATE_SIGNED, false);
		loginName = preferences.getString(STATE_LOGIN_NAME, "");
		password = preferences.getString(STATE_PASSWORD, "");
		if (!signed) {
			return;
		}
		Context context = getApplicationContext();
		loginSession.loadState(preferences, context);
		apiHelper.loadState(preferences, context);
		// The managers name their files after the user id, so it is set first.
		sessionManager.setUserId(loginSession.uid);
		sessionManager.loadState(preferences);
		contactManager.loadState(preferences, context);
		messageManager.restoreState(preferences, context);
		groupManager.loadState(preferences, context);
		conversationListManager.restoreState(preferences, context);
		OnlineUserManager.getInstance().loadOnlineUsers(context);
		loadMomentsUser();
	}

	/** Switches the moments library to the signed-in user; a failure there must not stop sign-in. */
	private void loadMomentsUser() {
		try {
			MomentsSdk.loadUserConfig(String.valueOf(loginSession.uid));
		} catch (Exception e) {
			Logger2.logError(TAG, "loadUserConfig " + e);
		}
	}

	/** Saves the session and every manager's state. */
	final void saveState() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(STATE_SIGNED, signed);
		editor.putString(STATE_LOGIN_NAME, loginName);
		editor.putString(STATE_PASSWORD, password);
		editor.commit();
		if (!signed) {
			return;
		}
		Context context = getApplicationContext();
		loginSession.saveState(preferences);
		apiHelper.saveState(preferences, context);
		sessionManager.saveState(preferences);
		contactManager.saveState(preferences, context);
		messageManager.saveState(preferences, context);
		groupManager.saveState(preferences, context);
		conversationListManager.saveState(preferences, context);
		OnlineUserManager.getInstance().saveOnlineUsers(preferences, context);
	}

	/**
	 * Hands the push service the current session through its binder. With reconnect set, the
	 * push service reconnects even when nothing changed.
	 */
	final void startPushService(boolean reconnect) {
		PushServiceProxy proxy = pushService;
		if (proxy == null) {
			if (!pushBound) {
				bindService(new Intent(this, CorePushService.class), pushConnection, Context.BIND_AUTO_CREATE);
				pushBound = true;
			}
			return;
		}
		try {
			String ip = sessionManager.notifyServerIp == null ? "" : sessionManager.notifyServerIp;
			String tokenId = loginSession.tokenId == null ? "" : loginSession.tokenId;
			boolean pushSigned = signed && ip.length() > 0;
			String arguments = pushSigned + " " + ip + " " + sessionManager.notifyServerPort + " " + loginSession.uid + " " + tokenId + " " + loginSession.tokenKey;
			// New arguments make the push service reconnect by themselves.
			if (!arguments.equals(pushArguments)) {
				pushArguments = arguments;
				proxy.updateArguments(pushSigned, ip, sessionManager.notifyServerPort, loginSession.uid, tokenId, loginSession.tokenKey);
			} else if (reconnect && pushSigned && !proxy.isConnected()) {
				proxy.reconnect();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/** Stops the push connection and forgets its session. */
	private void stopPushService() {
		pushArguments = null;
		Intent intent = new Intent(this, CorePushService.class);
		intent.putExtra(CorePushService.INTENT_EXTRA_STOP, true);
		startService(intent);
		PushServiceProxy proxy = pushService;
		if (proxy != null) {
			try {
				proxy.setSigned(false);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows the unread notification after a short delay, so a burst of synced messages gives one
	 * notification. With now set it is shown at once.
	 */
	final void notifyUnreadDelayed(boolean now) {
		handler.removeCallbacks(unreadNotifier);
		handler.postDelayed(unreadNotifier, now ? 0 : 1000);
	}

	private void showUnreadNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		int count = signed ? conversationListManager.getUnreadCount(false) : 0;
		if (count <= 0) {
			manager.cancel(NOTIFICATION_UNREAD);
			return;
		}
		Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.unread_notification, count))
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build();
		manager.notify(NOTIFICATION_UNREAD, notification);
	}

	/**
	 * Holds a partial wake lock while a pushed team sync is running; a push older than a minute
	 * no longer counts.
	 */
	final void updateWakeLock() {
		long now = System.currentTimeMillis();
		Iterator<Map.Entry<Long, Long>> iterator = teamPushTimes.entrySet().iterator();
		while (iterator.hasNext()) {
			if (now - iterator.next().getValue() > TEAM_PUSH_TIMEOUT) {
				iterator.remove();
			}
		}
		if (!teamPushTimes.isEmpty()) {
			if (wakeLock == null) {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				wakeLock.acquire(TEAM_PUSH_TIMEOUT);
			}
		} else if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
			wakeLock = null;
		}
	}

	/** Starts a first sign-in with the account and password the login screen gives. */
	final void login(String name, String pwd) {
		loginName = name;
		password = pwd;
		logout = false;
		signing = true;
		loginSession.login(getApplicationContext(), name, pwd, true);
	}

	/** Ends the session: no more push, no saved sign-in, no queued requests. */
	final void signOut() {
		Logger2.logInfo(TAG, "signOut");
		signed = false;
		signing = false;
		logout = true;
		password = "";
		apiHelper.cancelAll();
		stopPushService();
		saveState();
		ApiHelper.clearState(getApplicationContext());
		handler.removeCallbacks(unreadNotifier);
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_UNREAD);
	}

	/** Signs out because the server ended the session, and shows the login screen with why. */
	private void forceSignOut(String reason) {
		signOut();
		((IMClientApplication) getApplication()).closeAllActivities();
		showLogin(reason);
	}

	private void showLogin(String reason) {
		for (Activity activity : ActivityTracker.getInstance(getApplicationContext()).activityList) {
			if (activity instanceof LoginActivity && !activity.isFinishing()) {
				return;
			}
		}
		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (reason != null) {
			intent.putExtra(getReasonKey(), reason);
		}
		startActivity(intent);
	}

	/**
	 * Work that follows a sign-in. After the first sign-in it saves the new session and tells the
	 * screens; for a session restored at start it signs in again to renew the token.
	 */
	public class StartupTask implements Runnable {
		public boolean background = true;
		final boolean firstLogin;

		StartupTask(boolean firstLogin) {
			this.firstLogin = firstLogin;
		}

		public final void execute() {
			if (background) {
				new Thread(this, "StartupTask").start();
			} else {
				run();
			}
		}

		@Override
		public void run() {
			// Signed and loaded now: the structure lists, held back until then, are built.
			contactManager.notifyStructureChanged();
			if (firstLogin) {
				saveState();
				Intent intent = new Intent(EventNames.getLoginResultAction());
				intent.putExtra(EventNames.getResultAction(), true);
				intent.putExtra(EventNames.getStateCodeAction(), AuthClient.AuthResult.VALID_SUCCESS.ordinal());
				sendBroadcast(intent);
				sendBroadcast(new Intent(EventNames.getCoreServiceReadyAction()));
			} else {
				handler.post(new Runnable() {
					@Override
					public void run() {
						startPushService(false);
						if (!signing && loginName.length() > 0) {
							signing = true;
							loginSession.login(getApplicationContext(), loginName, password, false);
						}
					}
				});
			}
		}
	}

	/** What the activities hold while bound. */
	public class ServiceBinder extends Binder {
		public final CoreService coreService = CoreService.this;
		public final CoreService outerService = CoreService.this;

		public boolean isLoggedIn() {
			return signed;
		}

		public boolean isSignedIn() {
			return isLoggedIn();
		}

		public void login(String name, String pwd) {
			CoreService.this.login(name, pwd);
		}

		public void logout() {
			if (signed || signing) {
				CoreService.this.signOut();
			}
			showLogin(null);
		}

		public void signOut() {
			logout();
		}

		/** The main screen is up: bring the conversations, contacts and app badges up to date. */
		public void loadData() {
			if (signed && !signing) {
				sessionManager.refreshUnreads(false);
				groupManager.refreshBadges();
			}
		}

		/** Quit login from the settings screen. */
		public void unbindPushService() {
			logout();
		}
	}
}

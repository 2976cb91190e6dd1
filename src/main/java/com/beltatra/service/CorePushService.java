/*
 * Keeps one push connection open through a NotifyClient and feeds its events to CoreService. The
 * connection settings (signed flag, server ip and port, uid, token id and key) live in fields, are
 * saved to default shared preferences and are restored in onCreate. New settings arrive either as
 * extras on start intents or through the PushBinder; when they differ, the settings are saved, the
 * client is closed and it reconnects only if signed. A repeating alarm, app foreground/background
 * broadcasts and connectivity broadcasts drive heartbeat checks and the client's mode.
 * ServiceTokenProvider reads the uid and token fields, and ServiceClientCallback forwards client
 * events.
 */
package com.beltatra.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.beltatra.aidl.PushServiceProxy;
import com.beltatra.api.NotifyClient;
import com.beltatra.message.EventNames;
import com.beltatra.receiver.AlarmServiceReceiver;
import com.beltatra.util.NetworkUtil;
import com.beltatra.utils.Logger2;

import java.util.Calendar;

public class CorePushService extends Service
{
	private static final String TAG = "CorePushService";

	private NotifyClient notifyClient;
	/**
	 * Set during one onStartCommand pass when any extra differs from the stored value, and reset
	 * to false once the reconnect step has run.
	 */
	private boolean argumentsChanged = false;

	private boolean signed = false;
	private String ip = "";
	private int port = -1;
	/**
	 * Package-private so ServiceTokenProvider can read the current values each time the client
	 * asks; -1 and "" mean unset.
	 */
	long uid = -1;
	String tokenId = "";
	long tokenKey = -1;

	private PushBinder binder = new PushBinder();

	/**
	 * Message 0 saves the settings, closes the client and reconnects if signed; PushBinder posts
	 * it so this work runs on the thread that created the service rather than on a binder thread.
	 */
	Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg)
		{
			switch (msg.what) {
				case 0: {
					savePreferences();
					// Closing first means a changed ip or port never leaves the old connection
					// open beside the new one.
					notifyClient.close();

					if (signed) {
						Logger2.logInfo(TAG, "notifyClient.connect " + ip + " " + port);
						notifyClient.connect(ip, port);
					}
				} break;
			}
		}
	};

	/**
	 * Extra keys read by onStartCommand; the same strings are used as the shared preference keys.
	 */
	public final static String INTENT_EXTRA_FROM_PUSH_SERVICE = "push_service_from_push_service";
	public final static String INTENT_EXTRA_RECONNECT = "push_service_reconnect";
	public final static String INTENT_EXTRA_SIGNED = "push_service_signed";
	public final static String INTENT_EXTRA_IP = "push_service_ip";
	public final static String INTENT_EXTRA_PORT = "push_service_port";
	public final static String INTENT_EXTRA_UID = "push_service_uid";
	public final static String INTENT_EXTRA_TOKEN_ID = "push_service_tokenId";
	public final static String INTENT_EXTRA_TOKEN_KEY = "push_service_tokenKey";
	public final static String INTENT_EXTRA_FOREGROUND = "push_service_foreground";
	public final static String INTENT_EXTRA_STOP = "push_service_stop";

	/**
	 * Extra keys that ServiceClientCallback puts on intents to CoreService, one key per client
	 * event.
	 */
	public static final String ON_SIGN_SUCCESS = "ON_SIGN_SUCCESS";
	public static final String ON_SIGN_FAIL = "ON_SIGN_FAIL";
	public static final String ON_CONNECTING = "ON_CONNECTING";
	public static final String ON_CONNECT_FAIL = "ON_CONNECT_FAIL";
	public static final String ON_DISCONNECT = "ON_DISCONNECT";
	public static final String ON_RECEIVE_TRANSFER_MESSAGE = "ON_RECEIVE_TRANSFER_MESSAGE";
	public final static String ON_RECEIVE_TRANSFER_MESSAGE_CHILD_PROTOCOL = "ON_RECEIVE_TRANSFER_MESSAGE_CHILD_PROTOCOL";
	public static final String ON_DROP = "ON_DROP";

	/**
	 * A non-null value means the alarm is already set, which makes scheduleHeartbeat do nothing on
	 * later calls.
	 */
	private PendingIntent heartbeatIntent;

	private PowerManager.WakeLock wakeLock = null;
	private boolean wakeLockHeld = false;

	private SharedPreferences preferences = null;

	/**
	 * Registers a wakeup alarm that broadcasts the notify-client alarm action every 60000 ms of
	 * elapsed realtime; ServiceReceiver turns each broadcast into a heartbeat check.
	 */
	private void scheduleHeartbeat() {
		if (heartbeatIntent == null) {
			heartbeatIntent = PendingIntent.getBroadcast(this, 0, new Intent(EventNames.getNotifyClientAlarmAction()), 0);
			AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.add(Calendar.SECOND, 60 * 1000);
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 60 * 1000, 60 * 1000, heartbeatIntent);
		}
	}

	@Override
	public void onCreate()
	{
		Logger2.logInfo(TAG, "onCreate");
		super.onCreate();

		// The client is created before the heartbeat and the receiver are set up, because both act
		// on notifyClient.
		notifyClient = new NotifyClient(getApplicationContext());
		notifyClient.setForegroundMode(true);
		notifyClient.tokenProvider = new ServiceTokenProvider(this);
		notifyClient.clientCallback = new ServiceClientCallback(this);

		scheduleHeartbeat();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dalvinor.im.enterBackground");
		filter.addAction("com.dalvinor.im.enterForeground");
		filter.addAction(EventNames.getNotifyClientAlarmAction());
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		receiver = new ServiceReceiver();
		registerReceiver(receiver, filter);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		ip = preferences.getString("push_service_ip", "");
		port = preferences.getInt("push_service_port", -1);
		uid = preferences.getLong("push_service_uid", -1);
		tokenId = preferences.getString("push_service_tokenId", "");
		tokenKey = preferences.getLong("push_service_tokenKey", -1);
		signed = preferences.getBoolean("push_service_signed", false);

		// Auto-connects only with a complete saved set; for example, port -1 or tokenKey -1 skips
		// the connect even when signed is true.
		if (signed && !ip.isEmpty() && port > 0 && !tokenId.isEmpty() && tokenKey > 0) {
			notifyClient.connect(ip, port);
		}

		if (Build.VERSION.SDK_INT < 18) {
			startForeground(-1001, new Notification());
		}
	}

	@Override
	public void onDestroy()
	{
		Logger2.logInfo(TAG, "onDestroy");

		// The client is closed before saving, so the persisted signed flag decides whether the
		// service comes back.
		if (notifyClient != null) {
			notifyClient.close();
		}
		savePreferences();

		if (alarmReceiver != null) {
			unregisterReceiver(alarmReceiver);
		}
		if (receiver != null) {
			unregisterReceiver(receiver);
		}

		// if signed, restart
		if (signed) {
			// Starts CoreService, then this service again, then sends the service alarm broadcast;
			// after a stop extra has cleared signed, none of this runs and the service stays down.
			startCoreService();
			// restart again
			Intent myIntent = new Intent();
			myIntent.setClass(this, CorePushService.class);
			startService(myIntent);

			Intent i = new Intent(EventNames.getServiceAlarmAction());
			sendBroadcast(i);
			Logger2.logInfo(TAG, "restart PushService");
		}
		super.onDestroy();
	}

	private void startCoreService() {

		Intent myIntent = new Intent();
		// 在Intent对象当中添加一个键值对
		myIntent.setClass(this, CoreService.class);
		// Marks the start as coming from this service, so CoreService can tell it apart from other
		// starts.
		myIntent.putExtra(INTENT_EXTRA_FROM_PUSH_SERVICE, true);

		startService(myIntent);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		Logger2.logInfo(TAG, "onBind");
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		Logger2.logInfo(TAG, "onUnbind");
		// Returning true makes the system call onRebind for later binds instead of onBind.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Logger2.logInfo(TAG, "onStartCommand " + (intent != null ? intent : ""));

		// Without a client nothing can be applied, so the intent is ignored.
		if (notifyClient == null) return START_STICKY;
		if (intent != null) {
			// Only the presence of the stop extra counts, not its value; clearing and saving
			// signed stops both auto-connect in onCreate and the restart in onDestroy.
			if (intent.hasExtra(INTENT_EXTRA_STOP)) {
				signed = false;
				savePreferences();
				notifyClient.close();
			} else {
				// Each extra that is present replaces its field and flags a change if it differs,
				// and absent extras keep their values. Example: an intent carrying only port 9000
				// while port is 8000 sets the flag, so the settings are saved and the client
				// reconnects if signed.
				argumentsChanged = false;

				if (intent.getBooleanExtra(INTENT_EXTRA_RECONNECT, false)) {
					argumentsChanged = true;
				}
				if (intent.hasExtra(INTENT_EXTRA_SIGNED)) {
					boolean oldSigned = signed;
					signed = intent.getBooleanExtra(INTENT_EXTRA_SIGNED, false);
					if (oldSigned != signed) {
						argumentsChanged = true;
					}
					signed = intent.getBooleanExtra(INTENT_EXTRA_SIGNED, false);
				}
				if (intent.hasExtra(INTENT_EXTRA_IP)) {
					String oldIp = ip;
					ip = intent.getStringExtra(INTENT_EXTRA_IP);
					// A missing string value (null) also counts as a change.
					if (ip == null || !ip.equals(oldIp)) {
						argumentsChanged = true;
					}
				}
				if (intent.hasExtra(INTENT_EXTRA_PORT)) {
					int oldPort = port;
					port = intent.getIntExtra(INTENT_EXTRA_PORT, -1);
					if (port != oldPort) {
						argumentsChanged = true;
					}
				}
				if (intent.hasExtra(INTENT_EXTRA_UID)) {
					long oldUid = uid;
					uid = intent.getLongExtra(INTENT_EXTRA_UID, -1);
					if (uid != oldUid) {
						argumentsChanged = true;
					}
				}
				if (intent.hasExtra(INTENT_EXTRA_TOKEN_ID)) {
					String oldTokenId = tokenId;
					tokenId = intent.getStringExtra(INTENT_EXTRA_TOKEN_ID);
					if (tokenId == null || !tokenId.equals(oldTokenId)) {
						argumentsChanged = true;
					}
				}
				if (intent.hasExtra(INTENT_EXTRA_TOKEN_KEY)) {
					long oldTokenKey = tokenKey;
					tokenKey = intent.getLongExtra(INTENT_EXTRA_TOKEN_KEY, -1);
					if (tokenKey != oldTokenKey) {
						argumentsChanged = true;
					}
				}
				// Foreground mode is applied directly and never counts as a change, so it does not
				// cause a reconnect.
				if (intent.hasExtra(INTENT_EXTRA_FOREGROUND)) {
					notifyClient.setForegroundMode(intent.getBooleanExtra(INTENT_EXTRA_FOREGROUND, false));
				}
				// If a change leaves signed false, the client is only closed. With no change and
				// signed true, the client just checks for timeout and sends a heartbeat.
				if (argumentsChanged == true) {
					Logger2.logInfo(TAG, "argumentsChanged " + signed);
					savePreferences();
					notifyClient.close();

					if (signed) {
						Logger2.logInfo(TAG, "notifyClient.connect " + ip + " " + port);
						notifyClient.connect(ip, port);
					}
					argumentsChanged = false;
				} else if (signed) {
					notifyClient.checkTimeoutAndSendHeartBeat();
				}
			}
            // CoreService is started for every non-null intent, stop intents included.
            startCoreService();
		}
        // Sticky, so the system can recreate the service with a null intent, which only logs and
        // returns.
        return START_STICKY;
	}

	private AlarmServiceReceiver alarmReceiver = null;
	private ServiceReceiver receiver;

	/**
	 * Each action is tested separately, and a broadcast carries one action, so at most one branch
	 * runs.
	 */
	public class ServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger2.logInfo(TAG, "ServiceReceiver intent" + intent);

			if (intent.getAction().equals("com.dalvinor.im.enterBackground")) {
				notifyClient.setForegroundMode(false);
				Logger2.logDebug(TAG, "notifyClient.setForegroundMode " + notifyClient.foregroundMode);
				// Usually does nothing, because the alarm already exists; it only sets the alarm
				// if heartbeatIntent is still null.
				scheduleHeartbeat();
			}
			if (intent.getAction().equals("com.dalvinor.im.enterForeground")) {
				notifyClient.setForegroundMode(true);
				Logger2.logDebug(TAG, "notifyClient.setForegroundMode " + notifyClient.foregroundMode);
				scheduleHeartbeat();
			}
			if (intent.getAction().equals(EventNames.getNotifyClientAlarmAction())) {
				// Heartbeat alarms are ignored while not signed, so an unsigned service sends no
				// traffic.
				if (!signed) {
					return;
				}
				Logger2.logInfo(TAG, "notifyClient.checkTimeoutAndSendHeartBeat " + toString());
				notifyClient.checkTimeoutAndSendHeartBeat();
			}
			if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
				//如果当前网络可用，则执行init
				Logger2.logToFile(getApplicationContext(), "NetworkStatus", "isNetworkConnected " + NetworkUtil.isNetworkConnected(getApplicationContext()) + " ConnectedType is " + NetworkUtil.getConnectedType(getApplicationContext()));
				// The connection is told only when a network is actually connected, not when it
				// drops.
				if (NetworkUtil.isNetworkConnected(getApplicationContext()) == true) {
					notifyClient.connection.onNetworkAvailable();
				}
			}

		}
	}
	public final void savePreferences()
	{
		// commit writes synchronously. The keys match the ones read in onCreate, so whatever is
		// saved here is what a recreated service restores.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("push_service_ip", ip);
		editor.putInt("push_service_port", port);
		editor.putLong("push_service_uid", uid);
		editor.putString("push_service_tokenId", tokenId);
		editor.putLong("push_service_tokenKey", tokenKey);
		editor.putBoolean("push_service_signed", signed);
		editor.commit();
	}

	/**
	 * Remote interface for bound clients. setSigned only changes the flag, without saving or
	 * reconnecting, so the new value takes effect at the next reconnect or save.
	 */
	public final class PushBinder extends PushServiceProxy.PushServiceStub {
		@Override
		public final boolean isConnected() throws RemoteException
		{
			return notifyClient != null && notifyClient.connected;
		}

		@Override
		public final boolean isActive() throws RemoteException
		{
			// Reports the connection's active flag, or false when there is no client.
			return notifyClient != null && notifyClient.connection.active.get();
		}

		@Override
		public final void setSigned(boolean signed) throws RemoteException
		{
			CorePushService.this.signed = signed;
		}

		@Override
		public final void reconnect() throws RemoteException
		{
			Message.obtain(handler, 0).sendToTarget();
		}

		@Override
		public final void updateArguments(boolean signed, String ip, int port, long uid, String tokenId, long tokenKey) throws RemoteException
		{
			// Returns without doing anything when all six values equal the current ones. Otherwise
			// it copies them and posts message 0, so saving and reconnecting run on the handler's
			// thread.
			if (CorePushService.this.signed == signed && ip.equals(CorePushService.this.ip) && port == CorePushService.this.port
					&& uid == CorePushService.this.uid && tokenId.equals(CorePushService.this.tokenId)
					&& tokenKey == CorePushService.this.tokenKey) return;
			CorePushService.this.signed = signed;
			CorePushService.this.ip = ip;
			CorePushService.this.port = port;
			CorePushService.this.uid = uid;
			CorePushService.this.tokenId = tokenId;
			CorePushService.this.tokenKey = tokenKey;
			Message.obtain(handler, 0).sendToTarget();
			argumentsChanged = false;
		}
	}
}

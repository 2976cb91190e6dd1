/*
 * Shows a floating, draggable popup over other apps when a call rings from a number that
 * OnlineUserManager.findContact matches, and removes it when the call ends or, if settings say so,
 * is answered. onCallStateChanged drives everything: on ringing it clears any old popup, builds
 * layout params from the saved position, and after a 500 ms delay adds a ViewIncomingCall to the
 * WindowManager. The touch listener moves the window and saves its position on release.
 * dismissCallView is the shared teardown for the idle and off-hook states, the view's own buttons
 * and a 60-second timer, with the windowManager and incomingCallView fields carrying the popup
 * between these callbacks.
 */
package com.beltatra.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.beltatra.activity.SettingActivity;
import com.beltatra.app.IMClientApplication;
import com.beltatra.message.User;
import com.beltatra.utils.DelayedTrigger;
import com.beltatra.utils.Logger2;
import com.beltatra.view.ViewIncomingCall;

import vos.hs.R;

/**
 * 监听来电
 */
public final class IncomingCallListener extends PhoneStateListener {
	public static final String INCOMING_CALL_X = "incoming_call_x";
	public static final String INCOMING_CALL_Y = "incoming_call_y";
	private SharedPreferences prefs;
	private static final String TAG = "TelListener";

	public IncomingCallListener(Context context) {
		super();
		this.context = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Returns true only when the contacts hold a non-empty display name for the number, and a null
	 * or empty number returns false without querying. Index 2 is DISPLAY_NAME because of the
	 * projection order, and only the first matching row is read.
	 */
	private boolean hasContactName(String phoneNumber) {
		boolean hasName = false;
		if (phoneNumber == null || phoneNumber.length() == 0)
			return hasName;

		Cursor c = context.getContentResolver().query(
				Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
						phoneNumber),
				new String[] { PhoneLookup._ID, PhoneLookup.NUMBER,
						PhoneLookup.DISPLAY_NAME, PhoneLookup.TYPE,
						PhoneLookup.LABEL }, null, null, null);

		try {
			if (c != null) {
				if (c.getCount() > 0) {
					c.moveToFirst();
					String name = c.getString(2);
					hasName = name != null && name.length() > 0;
				}
			}
		} finally {
			// Closing in finally releases the cursor even if reading the row throws.
			if (c != null)
				c.close();
		}

		return hasName;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);

		context.getApplicationContext();
		// With no logged-in user the method returns before the switch, so neither showing nor
		// dismissing happens.
		if (IMClientApplication.getLoginInformation().getUser() == null)
			return;

		switch (state) {
		case TelephonyManager.CALL_STATE_RINGING:
		case -1:
			Logger2.logDebug(TAG, "TelephonyManager.CALL_STATE_RINGING");
			// A state of -1 sets ringing to true and CALL_STATE_RINGING sets it to false; the flag
			// picks the saved-position keys and gates the off-hook grace period.
			ringing = state == -1;
			ringStartTime = System.currentTimeMillis();

			windowManager = (WindowManager) this.context.getApplicationContext()
					.getSystemService(Context.WINDOW_SERVICE);
			if (incomingCallView != null) {
				this.windowManager.removeView(incomingCallView);
				this.incomingCallView = null;
			}

			if (IMClientApplication.getAppSettings().alertIncomingCalls) {
				context.getApplicationContext();
				IMClientApplication.getOnlineUserManager();

				// Only callers matched by findContact get a popup, and unknown numbers stop here.
				final User user = OnlineUserManager.findContact(incomingNumber);
				if (user == null)
					return;

				// 号码在手机通讯录中且设置为不显示时不显示
				if (!IMClientApplication.getAppSettings().isAlertIncomingCallsEvenInPhone()
						&& hasContactName(incomingNumber))
					return;

				// TYPE_TOAST floats the view above other windows, and NOT_FOCUSABLE with
				// NOT_TOUCH_MODAL lets touches outside it reach the windows behind.
				final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
				params.type = WindowManager.LayoutParams.TYPE_TOAST;
				params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
				params.width = WindowManager.LayoutParams.WRAP_CONTENT;
				params.height = WindowManager.LayoutParams.WRAP_CONTENT;
				params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				params.windowAnimations = R.style.fadeAnimation;
				// 恢复上次保存的位置
				params.x = this.prefs.getInt(INCOMING_CALL_X + ringing, 0);
				params.y = this.prefs.getInt(INCOMING_CALL_Y + ringing, 0);
				params.format = PixelFormat.RGBA_8888;

				// 延迟500毫秒显示
				new DelayedTrigger() {
					@Override
					protected void onTimeout() {
						// dismissCallView nulls windowManager, so if the call goes idle within the
						// 500 ms delay the popup is never added.
						if (windowManager != null) {
							final ViewIncomingCall shownView = new ViewIncomingCall(context
									.getApplicationContext(), user,
									incomingNumber);
							// The timer only dismisses if this same view is still current, so it
							// cannot remove a newer popup from a later ring.
							new DelayedTrigger() {
								@Override
								protected void onTimeout() {
									if (incomingCallView == shownView)
										dismissCallView();
								}
							}.scheduleTimeout(60000);

							incomingCallView = shownView;
							windowManager.addView(incomingCallView, params);
							incomingCallView
									.setOnEvent(new ViewIncomingCall.CallEventListener() {
										@Override
										public void onDismiss() {
											dismissCallView();
										}

										@Override
										public void onOpenSettings() {
											dismissCallView();

											Intent intent = new Intent(context,
													SettingActivity.class);
											intent
													.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											context.startActivity(intent);

										}
									});
							incomingCallView
									.setOnTouchListener(new View.OnTouchListener() {
										@Override
										public boolean onTouch(View v,
												MotionEvent event) {
											if (windowManager == null)
												return false;

											// Dragging adds the raw-pixel delta since the last
											// event to params. For example, a finger moving from
											// rawX 100 to 130 adds 30 to params.x, and 130 becomes
											// the new start. Returning false leaves the events to
											// the view's own handlers.
											if (event.getAction() == MotionEvent.ACTION_DOWN) {
												if (!dragging) {
													dragging = true;
													touchStartX = event.getRawX();
													touchStartY = event.getRawY();
												}
											} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
												params
														.x += (int) (event.getRawX() - touchStartX);
												params
														.y += (int) (event.getRawY() - touchStartY);

												touchStartX = event.getRawX();
												touchStartY = event.getRawY();

												windowManager.updateViewLayout(
														incomingCallView,
														params);
											} else if (event.getAction() == MotionEvent.ACTION_UP) {
												dragging = false;

												// The final position is saved under the same
												// ringing-suffixed keys that are read when the popup
												// is built.
												SharedPreferences.Editor editor = prefs.edit();
												editor.putInt(INCOMING_CALL_X
														+ ringing, params.x);
												editor.putInt(INCOMING_CALL_Y
														+ ringing, params.y);
												editor.commit();
											}

											return false;
										}

									});
						}
					}
				}.scheduleTimeout(500);
			}
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			Logger2.logDebug(TAG, "TelephonyManager.CALL_STATE_OFFHOOK");

			// ringing 后2秒内的 CALL_STATE_OFFHOOK 不处理
			if (System.currentTimeMillis() - ringStartTime < 2000 && ringing)
				break;

			// 按设置决定摘机时是否关闭
			if (!IMClientApplication.getAppSettings().hideIncomingCallWhenAnswering)
				break;
			// This is reached only outside the two-second grace period and when
			// hideIncomingCallWhenAnswering is set. Otherwise the popup stays until idle or until
			// the 60-second timer fires.
			dismissCallView();
			break;
		case TelephonyManager.CALL_STATE_IDLE:
			Logger2.logDebug(TAG, "TelephonyManager.CALL_STATE_IDLE");
			dismissCallView();
			break;
		default:
			break;
		}
	}

	private Context context;
	private WindowManager windowManager;
	private ViewIncomingCall incomingCallView;
	private boolean dragging = false;
	private float touchStartX = -1;
	private float touchStartY = -1;
	private boolean ringing = false;
	private long ringStartTime = 0;

	/**
	 * With nothing attached this only clears the fields, so repeated calls do nothing further.
	 */
	private void dismissCallView() {
		if (windowManager != null && incomingCallView != null)
			windowManager.removeView(incomingCallView);

		incomingCallView = null;
		windowManager = null;
	}
}

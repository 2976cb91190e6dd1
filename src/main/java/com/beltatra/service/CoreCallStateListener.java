/*
 * Turns call manager events into broadcasts through the core service. Call-state checks are
 * debounced: a positive check schedules one delayed notification and suppresses negative checks
 * until that notification fires.
 */
package com.beltatra.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.beltatra.api.CallManager;
import com.beltatra.message.EventNames;

import vos.hs.R;

final class CoreCallStateListener implements CallManager.CallStateListener {
	final CoreService coreService;

	CoreCallStateListener(CoreService coreService) {
		this.coreService = coreService;
	}

	@Override
	public void onCallmeChecked(boolean hasCall) {
		Log.i("OnCallsEvent:", "onCallingMes");
		if (hasCall) {
			// While this flag is set, later checks that report no call are dropped. A true check
			// at 0 ms and a false one at 500 ms therefore yield a single notification at 1500 ms.
			coreService.unusedFlag = true;

			// The handler binds to the calling thread's looper, so this callback must arrive on a
			// thread that has one.
			Handler handle = new Handler();
			handle.postDelayed(new Runnable() {

				@Override
				public void run() {
					Log.i("OnCallsEvent:", "postDelayed");
					CoreService.notifyCallStateChanged(coreService);
					coreService.unusedFlag = false;
				}
			}, 1500);

		} else if (!coreService.unusedFlag) {
			CoreService.notifyCallStateChanged(coreService);
		}
	}

	@Override
	public void onCallAccepted() {
		Intent intent = new Intent(EventNames.getCallCallingAction());
		coreService.sendBroadcast(intent);
		Log.i("OnCallsEvent:", "onCall");
	}

	@Override
	public void onRoomLeft() {
		Intent intent = new Intent(EventNames.getCallHangupAction());
		coreService.sendBroadcast(intent);
		Log.i("OnCallsEvent:", "onHangup");
	}

	@Override
	public void onCallError() {
		Intent intent = new Intent(EventNames.getCallErrorAction());
		Bundle bundle = new Bundle();
		// The extra holds a string resource id, not text, so receivers resolve the message
		// themselves.
		bundle.putInt(EventNames.getCallErrorIdAction(), R.string.call_error);
		intent.putExtras(bundle);
		coreService.sendBroadcast(intent);
		Log.i("OnCallsEvent:", "onError");
	}
}

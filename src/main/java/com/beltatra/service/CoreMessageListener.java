/*
 * Handles message manager callbacks. Finished or canceled sends are broadcast with the message
 * uuid, and sync results trigger the service's refresh helpers before the wake lock is
 * re-evaluated.
 */
package com.beltatra.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.beltatra.activity.ChatActivity;
import com.beltatra.activity.MainActivity;
import com.beltatra.api.MessageManager;
import com.beltatra.message.EventNames;
import com.beltatra.message.Message2;
import com.beltatra.utils.ActivityTracker;

final class CoreMessageListener implements MessageManager.MessageListener {
	final CoreService coreService;

	CoreMessageListener(CoreService coreService) {
		this.coreService = coreService;
	}

	@Override
	public void onSyncFinished() {
		Activity activity = ActivityTracker.getInstance(coreService.getApplicationContext()).getCurrentActivity();
		// The delayed unread notification is requested only when no activity is tracked, or when
		// the current one is neither the main screen nor the chat screen.
		if (activity == null || !(activity instanceof MainActivity) && !(activity instanceof ChatActivity)) {
			coreService.notifyUnreadDelayed(false);
		}
	}

	@Override
	public void onMessageCanceled(Message2 message) {
		Intent intent = new Intent(EventNames.getMessageCanceledAction());
		Bundle bundle = new Bundle();
		// Canceled and finished sends use the same uuid extra key and differ only by action.
		bundle.putString(EventNames.getMessageSendUuidAction(), message.uuid);
		intent.putExtras(bundle);
		coreService.sendBroadcast(intent);
	}

	@Override
	public void onMessageFinished(Message2 message) {
		Intent intent = new Intent(EventNames.getMessageSendAction());
		Bundle bundle = new Bundle();
		bundle.putString(EventNames.getMessageSendUuidAction(), message.uuid);
		intent.putExtras(bundle);
		coreService.sendBroadcast(intent);
	}

	@Override
	public void onUserSynced(boolean success) {
		if (success) {
			CoreService.refreshAfterUserSync(coreService);
		}

		// The wake lock is updated after every user, team or app sync, whether or not it
		// succeeded.
		coreService.updateWakeLock();
	}

	@Override
	public void onTeamSynced(boolean success, long teamId) {
		// A successful team sync drops that team's entry from teamPushTimes; a failed sync leaves
		// the entry in place.
		if (success && coreService.teamPushTimes.containsKey(teamId)) {
			coreService.teamPushTimes.remove(teamId);
		}

		coreService.updateWakeLock();
	}

	@Override
	public void onAppSynced(boolean success) {
		if (success) {
			CoreService.refreshAfterAppSync(coreService);
		}

		coreService.updateWakeLock();
	}
}

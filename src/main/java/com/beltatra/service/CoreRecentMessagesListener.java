/*
 * Persists message and conversation-list state, then broadcasts that recent messages changed.
 */
package com.beltatra.service;

import android.content.Intent;

import com.beltatra.api.AppPreferenceManager;
import com.beltatra.message.EventNames;
import com.beltatra.utils.Logger2;

final class CoreRecentMessagesListener implements AppPreferenceManager.RecentMessagesListener {
	final CoreService coreService;

	CoreRecentMessagesListener(CoreService coreService) {
		this.coreService = coreService;
	}

	@Override
	public void onRecentMessagesChanged() {
		Logger2.logInfo("BroadcastAction", "RECENT_MESSAGES_CHANGED");

		// Both stores are written before receivers are told, matching the save-then-broadcast
		// order the other listeners use.
		coreService.messageManager.saveState(coreService.preferences, coreService.getApplicationContext());
		coreService.conversationListManager.saveState(coreService.preferences, coreService.getApplicationContext());
		Intent intent = new Intent(EventNames.getRecentMessagesChangedAction());
		coreService.sendBroadcast(intent);
	}
}

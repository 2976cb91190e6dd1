/*
 * Reacts to contact manager changes by persisting contact state through the core service and
 * broadcasting a ready event for each kind of change. The signed flag decides what gets saved and
 * where status changes go. isReady reports that same signed flag, combined with the service's
 * loaded check, back to the contact manager.
 */
package com.beltatra.service;

import android.content.Intent;
import android.os.Bundle;

import com.beltatra.api.ContactManager;
import com.beltatra.message.EventNames;
import com.beltatra.message.Message2;
import com.beltatra.message.User;
import com.beltatra.utils.Logger2;

final class CoreContactListener implements ContactManager.Listener {
	final CoreService coreService;

	CoreContactListener(CoreService coreService) {
		this.coreService = coreService;
	}

	@Override
	public void onFriendsChanged() {
		Logger2.logInfo("BroadcastAction", "CONTACT_FRIEND_READY");
		coreService.contactManager.saveState(coreService.preferences, coreService.getApplicationContext());
		Intent intent = new Intent(EventNames.getFriendReadyAction());
		coreService.sendBroadcast(intent);
	}

	@Override
	public void onStructureChanged() {
		Logger2.logInfo("BroadcastAction", "CONTACT_STRUCTURE_READY");
		// Structure and team state are saved only once signed in; friend state is saved every
		// time.
		if (coreService.signed) {
			coreService.contactManager.saveState(coreService.preferences, coreService.getApplicationContext());
		}
		Intent intent = new Intent(EventNames.getStructureReadyAction());
		coreService.sendBroadcast(intent);
	}

	@Override
	public void onTeamsChanged() {
		Logger2.logInfo("BroadcastAction", "CONTACT_TEAM_READY");
		if (coreService.signed) {
			coreService.contactManager.saveState(coreService.preferences, coreService.getApplicationContext());
		}
		Intent intent = new Intent(EventNames.getTeamReadyAction());
		coreService.sendBroadcast(intent);
	}

	@Override
	public void onStatusChanged() {
		// Any status result ends the first-login phase, which makes
		// CoreLoginInformationListener.isBusy report true from then on.
		coreService.loginSession.firstLogin = false;
		// When the service is neither signed in nor logging out, no status broadcast is sent; the
		// session manager is asked to refresh unread counts instead.
		if (coreService.signed || coreService.logout) {
			Logger2.logInfo("BroadcastAction", "CONTACT_STATUS_READY");
			Intent intent = new Intent(EventNames.getStatusReadyAction());
			coreService.sendBroadcast(intent);
		} else {
			coreService.sessionManager.refreshUnreads(true);
		}
	}

	@Override
	public void onUserUpdated(User from) {
		// The recent-messages event is sent only when the conversation list holds unread user
		// messages from this user. The base-info event carrying the user id is sent either way.
		if (coreService.conversationListManager.hasUnread(Message2.ChatType.USER_MESSAGE, from.id)) {
			Intent intent = new Intent(EventNames.getRecentMessagesChangedAction());
			coreService.sendBroadcast(intent);
		}

		Intent intent = new Intent(EventNames.getUserBaseInfoReadyAction());
		Bundle bundle = new Bundle();
		bundle.putLong(EventNames.getUserIdAction(), from.id);
		intent.putExtras(bundle);
		coreService.sendBroadcast(intent);
	}

	@Override
	public boolean isReady() {
		// Both conditions must hold, so contacts are never reported ready before sign-in, even if
		// data is loaded.
		return coreService.signed && CoreService.isLoaded(coreService);
	}
}

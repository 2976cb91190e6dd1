/*
 * Drives the steps after login information arrives and keeps session settings persisted. Before
 * sign-in, onLoginSuccess restores conversations and starts the app, badge and contact fetches; a
 * successful onUnreadChecked then marks the service signed and runs the startup task. Once signed,
 * onLoginSuccess instead saves every session store and moves paused API requests and uploads back
 * into their live queues. The remaining callbacks save the session manager, and for menus, tabs
 * and system config they also broadcast a ready event.
 */
package com.beltatra.service;

import android.content.Intent;

import com.beltatra.api.ApiHelper;
import com.beltatra.api.AuthClient;
import com.beltatra.api.ContactCache;
import com.beltatra.api.ContactManager;
import com.beltatra.api.LoginInformation;
import com.beltatra.message.ContactGroup;
import com.beltatra.message.EventNames;
import com.beltatra.utils.Logger2;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.Iterator;

final class CoreLoginInformationListener implements LoginInformation.LoginInformationListener {
	final CoreService coreService;

	CoreLoginInformationListener(CoreService coreService) {
		this.coreService = coreService;
	}

	@Override
	public void onUnreadChecked(boolean success) {
		if (coreService.signed || coreService.logout) {
			// Once signed or logging out, a failed unread check only records that a notification
			// is still pending. Before sign-in, the same failure aborts login as a server error.
			coreService.notifyPending = !success;
		} else if (!success) {
			CoreService.handleAuthFailure(coreService, AuthClient.AuthResult.SERVER_ERROR, -1, "");
		} else {
			final CoreService.StartupTask startupTask;

			// A successful check before sign-in is the step that sets signed. The startup task
			// then runs with background set to false.
			coreService.signed = true;
			coreService.startPushService(success);
			startupTask = coreService.new StartupTask(true);
			startupTask.background = false;
			startupTask.execute();

		}

		// Push notifications are cleared after every unread check, whichever branch ran.
		MiPushClient.clearNotification(coreService.getApplicationContext());
	}

	@Override
	public void onLoginSuccess() {
		Logger2.logInfo("OnGetLoginInformation", "OnGetLoginInformation");
		coreService.signing = false;
		if (coreService.signed) {
			coreService.startPushService(true);
			coreService.loginSession.saveState(coreService.preferences);
			coreService.sessionManager.saveState(coreService.preferences);
			coreService.apiHelper.saveState(coreService.preferences, coreService.getApplicationContext());

			// Move the paused requests back into the active queues and restart the queues that were idle.
			ApiHelper apiHelper = coreService.apiHelper;
			Logger2.logInfo("APIHelper", "resumeRequests");
			int requestCount;
			// Both lists are changed under the pendingRequests lock. The size is read before the
			// merge, so sendNextRequest runs only if the queue was empty. With 0 pending and 3
			// active, the queue restarts holding 3; with 2 pending, it is left to continue on its
			// own.
			synchronized (apiHelper.pendingRequests) {
				requestCount = apiHelper.pendingRequests.size();
				Iterator iterator = apiHelper.activeRequests.iterator();
				while (iterator.hasNext()) {
					((ArrayList) apiHelper.pendingRequests).add(iterator.next());
				}
				apiHelper.activeRequests.clear();
			}
			if (requestCount == 0) {
				apiHelper.sendNextRequest();
			}
			int secondaryCount;
			// Uploads follow the same pattern under the uploadQueue lock: pendingUploads are
			// appended to uploadQueue, and processing restarts only when uploadQueue was empty
			// beforehand.
			synchronized (apiHelper.uploadQueue) {
				secondaryCount = apiHelper.uploadQueue.size();
				Iterator iterator = apiHelper.pendingUploads.iterator();
				while (iterator.hasNext()) {
					((ArrayList) apiHelper.uploadQueue).add(iterator.next());
				}
				apiHelper.pendingUploads.clear();
			}
			if (secondaryCount == 0) {
				apiHelper.processNextUpload();
			}

			CoreService.onResumeComplete(coreService);
		} else {
			coreService.conversationListManager.restoreState(coreService.preferences, coreService.getApplicationContext());
			coreService.sessionManager.loadClientTabs();
			coreService.groupManager.refreshApps(coreService.loginSession
							.firstLogin);
			coreService.groupManager.refreshSubscriptions(coreService.loginSession
							.firstLogin);
			coreService.groupManager.refreshBadges();

			// Without teams, friends, custom groups and every team group are emptied, and the
			// contact caches and indexes are cleared, so the fetches below start from empty
			// contact data.
			if (coreService.sessionManager.teamCount > 0) {
				coreService.contactManager.fetchRemarks(coreService.loginSession
								.firstLogin);
			} else {
				ContactManager contactManager = coreService.contactManager;
				contactManager.friends.clear();
				contactManager.customGroups.clear();
				for (ContactGroup group : contactManager.teamGroups) {
					group.clear();
				}
				contactManager.teamGroups.clear();
				ContactCache.clearAll();
				ContactCache.clearIndexes();
			}

			// Each fetch receives firstLogin, which the contact listener's status callback sets to
			// false.
			coreService.contactManager.fetchStructure(coreService.loginSession
							.firstLogin);
			coreService.contactManager.fetchJoinTeams(coreService.loginSession
							.firstLogin);
			coreService.contactManager.fetchFriends(coreService.loginSession
							.firstLogin);
			coreService.contactManager.fetchStatus(coreService.loginSession
							.firstLogin);
		}
	}

	@Override
	public void onPasswordChanged(String password) {
		// The new password is kept on the service and written out with the rest of its state.
		coreService.password = password;
		coreService.saveState();
	}

	@Override
	public void onSearchEnginesChanged() {
		coreService.sessionManager.saveState(coreService.preferences);
	}

	@Override
	public void onMeMenusChanged() {
		coreService.sessionManager.saveState(coreService.preferences);
		Intent intent = new Intent(EventNames.getMeMenusReadyAction());
		coreService.sendBroadcast(intent);
	}

	@Override
	public void onContactsMenusChanged() {
		coreService.sessionManager.saveState(coreService.preferences);
		Intent intent = new Intent(EventNames.getContactsMenusReadyAction());
		coreService.sendBroadcast(intent);
	}

	@Override
	public void onPhotoShowChanged() {
		coreService.sessionManager.saveState(coreService.preferences);
	}

	@Override
	public void onSystemConfigChanged() {
		coreService.sessionManager.saveState(coreService.preferences);

		Intent intent = new Intent(EventNames.getAppsReadyAction());
		coreService.sendBroadcast(intent);
	}

	@Override
	public void onTabsChanged() {
		coreService.sessionManager.saveState(coreService.preferences);

		Intent intent = new Intent(EventNames.getTabsReadyAction());
		coreService.sendBroadcast(intent);
	}

	@Override
	public void onThirdPushBound() {
		coreService.sessionManager.saveState(coreService.preferences);
	}

	/**
	 * Busy means the first-login phase is over, that is, firstLogin has been cleared.
	 */
	@Override
	public boolean isBusy() {
		return !coreService.loginSession.firstLogin;
	}
}

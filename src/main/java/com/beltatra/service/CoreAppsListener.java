/*
 * Relays app registry callbacks to the rest of the app as broadcasts sent through the core
 * service. List changes and badge changes become bare action intents, while a change to a single
 * app also carries that app's id.
 */
package com.beltatra.service;

import android.content.Intent;
import android.os.Bundle;

import com.beltatra.api.AppRegistry;
import com.beltatra.message.AppInfo;
import com.beltatra.message.EventNames;

final class CoreAppsListener implements AppRegistry.AppsListener {
	final CoreService coreService;

	CoreAppsListener(CoreService coreService) {
		this.coreService = coreService;
	}

	@Override
	public void onAppsChanged() {
		Intent intent = new Intent(EventNames.getAppsReadyAction());
		coreService.sendBroadcast(intent);
	}

	@Override
	public void onBadgesChanged() {
		Intent intent = new Intent(EventNames.getAppsBadgesReadyAction());
		coreService.sendBroadcast(intent);
	}

	@Override
	public void onAppChanged(AppInfo app) {
		Intent intent = new Intent(EventNames.getAppBadgeChangeAction());
		Bundle bundle = new Bundle();
		// The extra key is the shared event prefix followed by "appId", so receivers must build
		// the same key to read the long id.
		bundle.putLong(EventNames.getPrefix() + "appId", app.getId());
		intent.putExtras(bundle);
		coreService.sendBroadcast(intent);
	}
}

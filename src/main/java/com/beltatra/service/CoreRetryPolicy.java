/*
 * Decides whether a failed API call is retried, after logging it to file and clearing the signing
 * flag.
 */
package com.beltatra.service;

import android.content.Intent;

import com.beltatra.api.ApiHelper;
import com.beltatra.api.AuthClient;
import com.beltatra.message.EventNames;
import com.beltatra.utils.Logger2;

final class CoreRetryPolicy implements ApiHelper.RetryPolicy {
	final CoreService coreService;

	CoreRetryPolicy(CoreService coreService) {
		this.coreService = coreService;
	}

	@Override
	public boolean shouldRetry(String name, int code, String msg) {
		Logger2.logToFile(coreService.getApplicationContext(), "onCallAPIFail", name + " " + code + "  " + msg);
		coreService.signing = false;
		// Before sign-in, every failure aborts login as a server error, passing along the HTTP
		// code and message, and is never retried.
		if (!coreService.signed) {
			CoreService.handleAuthFailure(coreService, AuthClient.AuthResult.SERVER_ERROR, code, msg);
			return false;
		} else if (code == 422 || code == 401 || (code == 200 && msg == null)) {
			Intent intent = new Intent(EventNames.getHttp401Action());
			coreService.getApplicationContext().sendBroadcast(intent);
			return CoreService.handleSessionInvalid(coreService, true);
		} else {
			return false;
		}
	}
}

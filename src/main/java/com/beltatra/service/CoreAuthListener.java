/*
 * Completes or fails a sign-in attempt according to the auth result. On success it copies the
 * login session's server address, token id and token key into the shared API helper, derives the
 * cipher keys from the token key, records the user id, queues a login-info request and tells the
 * service the session is ready. Every other outcome clears the signing flag and hands off to one
 * of the service's failure handlers.
 */
package com.beltatra.service;

import com.beltatra.api.ApiHelper;
import com.beltatra.api.AuthClient;
import com.beltatra.api.LoginInfoRequest;
import com.beltatra.api.LoginInformation;
import com.beltatra.util.CryptoKeys;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class CoreAuthListener implements AuthClient.AuthListener {
	final CoreService coreService;

	CoreAuthListener(CoreService coreService) {
		this.coreService = coreService;
	}

	@Override
	public void onResult(AuthClient.AuthResult code) {
		if (code == AuthClient.AuthResult.VALID_SUCCESS) {
			coreService.apiHelper.serverUrl = coreService.loginSession.serverUrl;
			coreService.apiHelper.tokenId = coreService.loginSession.tokenId;
			ApiHelper apiHelper = coreService.apiHelper;
			long tokenKey = apiHelper.tokenKey = coreService.loginSession.tokenKey;
			// Call numbering restarts at zero for the new token.
			apiHelper.callNumber = 0;

			// The 64-bit token key is laid out little-endian, and each byte becomes an unsigned
			// 0-255 entry in both the send and receive keys. For example, a token key of 0x0102
			// gives 2, then 1, then six zeros.
			ByteBuffer buffer = ByteBuffer.allocate(8);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.putLong(tokenKey);
			byte[] key = buffer.array();

			apiHelper.cipher = new CryptoKeys();
			for (int i = 0; i < key.length; i++) {
				apiHelper.cipher.mSendKey[i] = (short) (key[i] & 0xFF);
				apiHelper.cipher.mRecvKey[i] = (short) (key[i] & 0xFF);
			}

			coreService.sessionManager.setUserId(coreService.loginSession.uid);
			LoginInformation sessionManager = coreService.sessionManager;
			ApiHelper.getInstance().addRequest("/api/user/GetLoginInfo", null, true, false, new LoginInfoRequest(sessionManager));
			CoreService.onSessionReady(coreService);
		} else if (coreService.signed && code == AuthClient.AuthResult.VALID_FAIL) {
			coreService.signing = false;
			CoreService.handleValidFailure(coreService);
		} else if (code == AuthClient.AuthResult.SESSION_ALREADY_EXISTS) {
			coreService.signing = false;
			CoreService.handleSessionConflict(coreService);
		} else {
			coreService.signing = false;
			CoreService.handleAuthFailure(coreService, code, -1, "");
		}
	}
}

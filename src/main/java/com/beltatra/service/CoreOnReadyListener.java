/*
 * Once the moments library is ready, requests a moments token for the current login and feeds a
 * successful response back into the library and the app registry.
 */
package com.beltatra.service;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.api.ApiHelper;
import com.beltatra.api.LoginInformation;
import com.beltatra.api.MomentsTokenRequest;
import com.beltatra.app.IMClientApplication;
import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;

final class CoreOnReadyListener implements MomentsSdk.OnReadyListener {
	final CoreService core;
	final IMClientApplication app;

	CoreOnReadyListener(CoreService coreService, IMClientApplication application) {
		core = coreService;
		app = application;
	}

	@Override
	public void onReady() {
		LoginInformation loginInfo = IMClientApplication.getLoginInformation();
		ApiHelper.ResponseCallback responseHandler = new ApiHelper.ResponseCallback() {
			@Override
			public boolean onResult(boolean aSuccess, int code, JSONObject response) {
				// The whole JSON response is passed to the library, and data.app_id is then stored
				// on the app registry. For example, {"data":{"app_id":42}} sets momentsPushAppId
				// to 42.
				if (aSuccess && response != null) {
					// Any failure here, such as a missing data object or app_id, is printed and
					// swallowed, and true is returned either way.
					try {
						IMClientApplication.getMomentsManager();
						MomentsSdk.applyLoginResponse(response.toJSONString());
						long moments_app_id = response.getJSONObject("data")
								.getLong("app_id");
						IMClientApplication.getAppRegistry().momentsPushAppId = moments_app_id;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return true;
			}
		};

		ApiHelper api = ApiHelper.getInstance();
		MomentsTokenRequest lireq = new MomentsTokenRequest(loginInfo,
				responseHandler);
		api.addRequest("/api/app/GetMomentsToken", null, true,
				false, lireq);
	}
}

package com.beltatra.api;

import com.alibaba.fastjson.JSONObject;

/**
 * The reply of /api/app/GetMomentsToken. It counts as a success only with "ret" 0 and a "data"
 * object (access_token, base_api_url, app_id); the caller's callback gets the whole reply.
 */
public final class MomentsTokenRequest implements ApiHelper.ResponseCallback {
    final LoginInformation loginInformation;
    final ApiHelper.ResponseCallback callback;

    public MomentsTokenRequest(LoginInformation loginInformation, ApiHelper.ResponseCallback callback) {
        this.loginInformation = loginInformation;
        this.callback = callback;
    }

    @Override
    public boolean onResult(boolean success, int statusCode, JSONObject json) {
        boolean ok = success && json != null && json.getIntValue("ret") == 0 && json.containsKey("data");
        return callback == null || callback.onResult(ok, statusCode, json);
    }
}

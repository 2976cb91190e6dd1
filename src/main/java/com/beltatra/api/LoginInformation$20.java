package com.beltatra.api;

import com.alibaba.fastjson.JSONObject;

/**
 * Reply of /api/user/ChangePassword. On success the new password (its MD5) goes to the listener,
 * which keeps it for the next sign-in; the caller's callback runs either way. A reply carrying
 * resultTag is the server's refusal: the callback gets false with the reply.
 */
public final class LoginInformation$20 implements ApiHelper.ResponseCallback {
    final LoginInformation loginInformation;
    final String newPasswordMd5;
    final ApiHelper.ResponseCallback callback;

    public LoginInformation$20(LoginInformation loginInformation, String newPasswordMd5, ApiHelper.ResponseCallback callback) {
        this.loginInformation = loginInformation;
        this.newPasswordMd5 = newPasswordMd5;
        this.callback = callback;
    }

    @Override
    public boolean onResult(boolean success, int statusCode, JSONObject json) {
        success = success && (json == null || !json.containsKey("resultTag"));
        if (success && loginInformation.listener != null) {
            loginInformation.listener.onPasswordChanged(newPasswordMd5);
        }
        if (callback != null) {
            callback.onResult(success, statusCode, json);
        }
        return true;
    }
}

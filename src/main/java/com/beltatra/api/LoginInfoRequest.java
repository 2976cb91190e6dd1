package com.beltatra.api;

import com.alibaba.fastjson.JSONObject;

/**
 * The reply of /api/user/GetLoginInfo: it goes into LoginInformation, and the listener then hears
 * onLoginSuccess. A failed request is reported as a failed unread check, which ends a first
 * sign-in with a server error.
 */
public final class LoginInfoRequest implements ApiHelper.ResponseCallback {
    final LoginInformation loginInformation;

    public LoginInfoRequest(LoginInformation loginInformation) {
        this.loginInformation = loginInformation;
    }

    @Override
    public boolean onResult(boolean success, int statusCode, JSONObject json) {
        LoginInformation.LoginInformationListener listener = loginInformation.listener;
        if (!success || json == null) {
            if (listener != null) {
                listener.onUnreadChecked(false);
            }
            return true;
        }
        loginInformation.apply(json, listener != null && listener.isBusy());
        if (listener != null) {
            listener.onLoginSuccess();
        }
        return true;
    }
}

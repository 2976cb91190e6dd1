package com.beltatra.api;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.message.User;

import java.util.HashMap;

/**
 * Second step of an avatar upload. After the file upload succeeds, Data and MD5 are added to the
 * params and sent to /api/user/UploadPhoto; on its success the user's photo becomes the uploaded
 * file name. The caller's callback gets the failing step's result or the second request's.
 */
public final class LoginInformation$21 implements ApiHelper.ResponseCallback {
    final LoginInformation loginInformation;
    final ApiHelper.ResponseCallback callback;
    final HashMap params;
    final String md5;
    final String fileName;

    public LoginInformation$21(LoginInformation loginInformation, ApiHelper.ResponseCallback callback, HashMap params, String md5, String fileName) {
        this.loginInformation = loginInformation;
        this.callback = callback;
        this.params = params;
        this.md5 = md5;
        this.fileName = fileName;
    }

    @Override
    public boolean onResult(boolean success, int statusCode, JSONObject json) {
        if (!success) {
            if (callback != null) {
                callback.onResult(false, statusCode, json);
            }
            return true;
        }
        params.put("Data", "{}");
        params.put("MD5", md5);
        params.put("Photo", fileName);
        ApiHelper.getInstance().addRequest("/api/user/UploadPhoto", params, true, false, new ApiHelper.ResponseCallback() {
            @Override
            public boolean onResult(boolean success, int statusCode, JSONObject json) {
                if (success) {
                    User user = loginInformation.getUser();
                    if (user != null) {
                        user.setPhoto(fileName);
                        OnlineUserManager.getInstance().saveUserAsync(user);
                    }
                }
                if (callback != null) {
                    callback.onResult(success, statusCode, json);
                }
                return true;
            }
        });
        return true;
    }
}

/*
 * Wraps a caller's callback: a successful reply sets the new remark on the user locally, then the
 * reply is always passed on unchanged to the wrapped callback, if any, and true is returned.
 */
package com.beltatra.api;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.message.User;

public final class RemarkCallback implements ApiHelper.ResponseCallback {
    final ContactManager manager;
    final User user;
    final String remark;
    final ApiHelper.ResponseCallback callback;

    public RemarkCallback(ContactManager manager, User user, String remark, ApiHelper.ResponseCallback callback) {
        this.manager = manager;
        this.user = user;
        this.remark = remark;
        this.callback = callback;
    }


    @Override
    public boolean onResult(boolean isSuccess, int code, JSONObject jsonObject) {
        if (isSuccess) {
            user.setRemark(remark);
        }
        if (callback != null)
            callback.onResult(isSuccess, code, jsonObject);
        return true;
    }
}

/*
 * On success removes the user id from the friends group, drops the user's chat session and tells
 * the listener the friends changed; the reply is then passed to the wrapped callback, if any, and
 * true is returned.
 */
package com.beltatra.api;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.message.Message2;
import com.beltatra.message.User;

public final class UserRemoveCallback implements ApiHelper.ResponseCallback {
    final ContactManager manager;
    final User user;
    final ApiHelper.ResponseCallback callback;

    public UserRemoveCallback(ContactManager manager, User user, ApiHelper.ResponseCallback callback) {
        this.manager = manager;
        this.user = user;
        this.callback = callback;
    }

    @Override
    public boolean onResult(boolean isSuccess, int code, JSONObject jsonObject) {
        if (isSuccess) {
            // the friends group holds user ids, not user objects
            manager.friends.getUsers().remove(Long.valueOf(user.id));
            AppPreferenceManager.getInstance().removeSession(Message2.ChatType.USER_MESSAGE, user.id);
            if (manager.listener != null) manager.listener.onFriendsChanged();
        }
        if (callback != null)
            callback.onResult(isSuccess, code, jsonObject);
        return true;
    }
}

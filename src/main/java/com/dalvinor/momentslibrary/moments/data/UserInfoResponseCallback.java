/*
 * Stores a user-info response in the shared config's usersByKey map under the user's openId, saves
 * the config and passes the new entry to the listener. The response's ver is compared with the
 * config's own version; an equal value stores nothing and does not call the listener, and failures
 * are ignored in the same way.
 */
package com.dalvinor.momentslibrary.moments.data;

import com.alibaba.fastjson.JSONObject;

public final class UserInfoResponseCallback implements ApiHelper.ResponseCallback {

    final MomentsConfig config;
    final MomentsConfig.UserInfoListener listener;

    public UserInfoResponseCallback(MomentsConfig config, MomentsConfig.UserInfoListener listener) {
        this.config = config;
        this.listener = listener;
    }

    @Override
    public final void onSuccess(JSONObject data, boolean saveCache) {
        if (data.getLong("ver").longValue() != this.config.version) {
            MomentsConfig.UserInfo userInfo = this.config.new UserInfo(data);
            // An entry for the same openId replaces the earlier one.
            this.config.usersByKey.put(MomentsConfig.UserInfo.userOf(userInfo).openId, userInfo);
            this.config.saveToPreferences();
            if (this.listener != null) {
                this.listener.onUserInfo(userInfo);
            }
        }
    }

    @Override
    public final void onFailure(boolean authError, String msg) {

    }
}

package com.beltatra.api;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.db.MessageDao;

import java.util.HashMap;

/**
 * callInProgress is cleared whatever ok is. The server is told only when a call is tracked: its extJson is
 * sent as status, and the reply is ignored.
 */
public final class HangupRequestCallback implements MessageDao.ResultCallback {
    final CallManager callManager;

    public HangupRequestCallback(CallManager callManager) {
        this.callManager = callManager;
    }

    @Override
    public void onResult(boolean ok) {
        callManager.callInProgress = false;
        if (callManager.currentCall != null) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("myMID", callManager.currentCall.callUserId);
            params.put("receiver", callManager.currentCall.targetId);
            params.put("receiverMID", callManager.remoteMid);
            params.put("status", callManager.currentCall.extJson);
            ApiHelper apiHelper = callManager.app.getApiHelper();
            apiHelper.addRequest("/api/webrtc/hangup", params, true, false, new ApiHelper.ResponseCallback() {
                @Override
                public boolean onResult(boolean ok, int responseCode, JSONObject json) {
                    return true;
                }
            });
        }
    }
}

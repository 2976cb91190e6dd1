/*
 * Applies the outcome of an outgoing call to CallManager: success records the remote id and the
 * sent message and reports acceptance, failure reports an error.
 */
package com.beltatra.api;

import android.util.Log;

import com.beltatra.message.Message2;

public final class CallResultHandler implements CallManager.CallResultListener {
    final CallManager callManager;

    public CallResultHandler(CallManager callManager) {
        this.callManager = callManager;
    }

    @Override
    public void onCallResult(boolean result, long targetMid, Message2 sentMessage) {
        // A result arriving after the call was reset or hung up is ignored.
        if (callManager.callInProgress) {
            if (result) {
                callManager.remoteMid = targetMid;
                callManager.currentCall = sentMessage;
                Log.i("Calls", " call:" + callManager.currentCall.callUserId);
                callManager.authClient.onCallAccepted();
            } else {
                Log.i("Calls", "sendCallMessage:false");
                callManager.authClient.onCallError();
            }
        }
    }
}

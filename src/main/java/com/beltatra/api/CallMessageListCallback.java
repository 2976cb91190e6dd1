/*
 * Handles a batch of call messages loaded from the database. The first entry becomes the candidate
 * incoming call: its id is saved as maxMessageId, and if it is a call with no status yet it is
 * marked and passed on to CallRoomCheckCallback. Every later entry is answered Busy.
 */
package com.beltatra.api;

import android.util.Log;

import com.beltatra.db.MessageDao;
import com.beltatra.message.Message2;
import com.beltatra.update.StringUtils;

import java.util.List;

final class CallMessageListCallback implements MessageDao.MessageListCallback {
    final CallManager callManager;

    CallMessageListCallback(CallManager callManager) {
        this.callManager = callManager;
    }

    @Override
    public void onMessagesLoaded(List<Message2> messageList) {
        for (int i = 0; i < messageList.size(); ++i) {
            Message2 callMe = messageList.get(i);
            Log.i("Calls", "checkCallMes:" + callMe.callUserId + " " + callMe.extJson);
            if (i == 0) {
                callManager.maxMessageId = callMe.callUserId;
                callManager.saveMaxMessageId();
                Log.i("Calls", "callMe:" + callMe);
                String extJson = callMe.extJson;
                // only call messages with no status yet ring (parsing marks every call read)
                if (callMe.type == Message2.MessageType.CALL && StringUtils.isEmpty(extJson)) {
                    // Setting the Show status makes extJson non-empty, so the same message fails
                    // the empty check on the next load and does not ring twice.
                    callMe.setExtJson(CallManager.buildMessage(CallManager.CallMessageType.Show, 0));
                    MessageDao.getInstance().updateStatus(callMe.callUserId, callMe.extJson, new CallRoomCheckCallback(callManager, callMe));
                }
            } else {
                Log.i("Calls", "对方正忙");
                CallManager.sendCallMessage(callMe, CallManager.CallMessageType.Busy, 0);
            }
        }
    }
}

/*
 * Runs once an incoming call message's status has been stored. It answers Busy when the user is
 * already busy, otherwise makes the message the current call and holds a partial wake lock. It
 * then asks a new signalling channel to check the room, whose result comes back through
 * CallManager.onCheck.
 */
package com.beltatra.api;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.beltatra.db.MessageDao;
import com.beltatra.message.Message2;
import com.beltatra.webrtckit.WebRTCRoomInformation;
import com.beltatra.webrtckit.WebRTCSignallingChannel;

final class CallRoomCheckCallback implements MessageDao.ResultCallback {
    final CallManager callManager;
    final Message2 message;

    CallRoomCheckCallback(CallManager callManager, Message2 message) {
        this.callManager = callManager;
        this.message = message;
    }

    @Override
    public void onResult(boolean result) {
        // The decision rests on CallManager's state; the result argument is not used.
        if (callManager.callInProgress) {//如果正在呼叫别人
            Log.i("Calls", "如果正在呼叫别人");
            CallManager.sendCallMessage(message, CallManager.CallMessageType.Busy, 0);
        } else {
            if (callManager.currentCall != null) {//如果不是同一个人，另外一个人呼叫中
                // A different sender is answered Busy; the same sender calling again has the
                // earlier call hung up and replaced.
                if (callManager.currentCall.senderId != message.senderId) {
                    Log.i("Calls", "对方正忙");
                    CallManager.sendCallMessage(message, CallManager.CallMessageType.Busy, 0);
                    return;
                } else {//挂断之前的电话
                    CallManager.sendCallMessage(callManager.currentCall, CallManager.CallMessageType.Hangup, 0);
                }
            }
            callManager.currentCall = message;
            callManager.maxMessageId = message.callUserId;
            callManager.saveMaxMessageId();
            Message2.CallInfo callInfo = callManager.currentCall.getCallInfo();
            callManager.roomInformation = new WebRTCRoomInformation(callInfo.roomInfo);

            // The old channel is closed so the check runs on a new one.
            if (callManager.signallingChannel != null) {
                callManager.signallingChannel.hangup();
                callManager.signallingChannel = null;
            }
            // Set before the lock is looked at, so a release still pending from releaseWakeLock
            // keeps the lock.
            callManager.wakeLockHeld = true;
            if (callManager.wakeLock == null) {
                PowerManager pm = (PowerManager) callManager.context.getSystemService(Context.POWER_SERVICE);
                callManager.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Calls");
                if (callManager.wakeLock != null) {
                    callManager.wakeLock.acquire();
                }
            }

            WebRTCSignallingChannel signallingChannel = callManager.getSignallingChannel();
            signallingChannel.check(callManager.roomInformation, callManager.currentCall, callManager);
        }
    }
}

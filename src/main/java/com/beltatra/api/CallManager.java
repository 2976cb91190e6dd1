/*
 * Single shared coordinator for WebRTC calls. It serves as the room client that the WebRTC kit
 * asks to create, join and leave rooms and to supply a signalling channel. It also receives
 * room-check results through onCheck. Per-call state (callInProgress, currentCall, remoteMid,
 * roomInformation, signallingChannel and the wake lock) is public or package-visible.
 * CallMessageListCallback, CallRoomCheckCallback, CallResultHandler and HangupRequestCallback read
 * and change that state. onCheck forwards each result to a Handler, which either sends a hangup
 * status and resets, or notifies the CallStateListener. The id of the last handled call message is
 * kept in a KvStore that belongs to the current server and user.
 */
package com.beltatra.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.db.KvStore;
import com.beltatra.db.MessageDao;
import com.beltatra.message.ManifestMeta;
import com.beltatra.message.Message2;
import com.beltatra.message.UserStatus;
import com.beltatra.utils.DelayedTrigger;
import com.beltatra.webrtckit.WebRTCCreateRoomResult;
import com.beltatra.webrtckit.WebRTCJoinRoomResult;
import com.beltatra.webrtckit.WebRTCOnSignallingChannelCheckEvents;
import com.beltatra.webrtckit.WebRTCRoomClient;
import com.beltatra.webrtckit.WebRTCRoomInformation;
import com.beltatra.webrtckit.WebRTCSignallingChannel;
import com.beltatra.webrtckit.WebRTCWebSocketClientSignallingChannel;

import java.util.HashMap;

public final class CallManager implements WebRTCOnSignallingChannelCheckEvents, WebRTCRoomClient {
    private static final String TAG = "Calls";

    public static final String CALL_MEDIA_TYPE = "call_media_type";
    public static final String CALL_TARGET = "call_target";
    public static final String Call_TYPE = "call_type";
    /**
     * Starts true; the first HANDLE_CALLME passes true to onCallmeChecked and every later one
     * passes false.
     */
    public boolean pendingCallme = true;

    /**
     * Built eagerly with no context; context must be assigned before getDatabase or an
     * incoming-call check runs, since both use it.
     */
    private static CallManager instance = new CallManager();

    public static CallManager getInstance() {
        return instance;
    }

    public Context context;
    public IMClientApplication app;
    /**
     * Receives call state callbacks; createRoom and CallResultHandler call it without a null
     * check, so it must be set before a call starts.
     */
    public CallStateListener authClient;
    /**
     * callUserId of the last handled call message, stored under CALLME_MESSAGE_MAX_ID by
     * saveMaxMessageId.
     */
    public long maxMessageId;
    private static final String CALLME_MESSAGE_MAX_ID = "callme_message_max_id";
    public KvStore db;
    private static final String KV_KEY = "callMe";

    public static final int HANDLE_CALLME = 0;
    public static final int HANDLE_HANGUP = 1;

    public boolean callInProgress;
    public boolean accepted;

    WebRTCRoomInformation roomInformation;

    public String roomInfo;
    public Message2 currentCall;
    long remoteMid;
    WebRTCWebSocketClientSignallingChannel signallingChannel;

    /**
     * Reopens the store when none is open, or when the login server URL or the logged-in user id
     * differs from the open store's owner, so each server and user pair uses its own store.
     */
    public final KvStore getDatabase() {
        long loginId = IMClientApplication.getLoginInformation().userId;
        if (db == null || !db.owner.equals(ManifestMeta.getLoginServerUrl(context)) || db.ownerId != loginId) {
            db = KvStore.open(context, ManifestMeta.getLoginServerUrl(context), loginId);
        }
        return db;
    }

    private CallManager() {

    }

    /**
     * Built with no looper argument, so messages are handled on the looper of the thread that
     * created the singleton, not on the thread that called onCheck.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Looks the call up again by uuid and sends a Hangup status. Only when it is the
                // same call as currentCall (matching callUserId) is the call state reset, so a
                // stale check cannot end a different active call.
                case HANDLE_HANGUP:
                    // 主动挂断，发送hangup消息
                    Log.i(TAG, "HANDLE_HANGUP");
                    String msgUuid = msg.getData().getString("msgUuid");
                    Message2 call = MessageDao.getInstance().getMessageByUuid(msgUuid);
                    if (call != null) {
                        sendCallMessage(call, CallMessageType.Hangup, 0);
                    }
                    if (currentCall != null && call != null && currentCall.callUserId == call.callUserId) {
                        reset();
                    }
                    Log.i(TAG, "HANDLE_HANGUP");
                    break;
                // Room still exists: the listener learns whether this is the first such check.
                case HANDLE_CALLME:
                    if (authClient != null) {
                        authClient.onCallmeChecked(pendingCallme);
                    }
                    pendingCallme = false;
                    break;
            }
        }
    };

    /**
     * Acquired by CallRoomCheckCallback, which also sets wakeLockHeld; released only through
     * releaseWakeLock.
     */
    PowerManager.WakeLock wakeLock = null;
    boolean wakeLockHeld = false;

    /**
     * Clears wakeLockHeld and schedules the release through a DelayedTrigger with a 2000 timeout.
     * If a new incoming call sets wakeLockHeld again before the timeout, the lock is kept and
     * reused instead of released.
     */
    private  void releaseWakeLock() {
        wakeLockHeld = false;
        if (wakeLock != null) {
            DelayedTrigger delayedTrigger = new DelayedTrigger() {
                @Override
                protected void onTimeout() {
                    if (wakeLock != null && !wakeLockHeld) {
                        wakeLock.release();
                        wakeLock = null;
                    }
                }
            };
            delayedTrigger.scheduleTimeout(2000);
        }
    }

    @Override
    public void onCheck(Object payload, String result) {
        Message2 call = (Message2) payload;
        Message message = new Message();

        if (result.equals("false")) {
            Log.i(TAG, "房间已不存在");
            message.what = HANDLE_HANGUP;

            Bundle data = new Bundle();
            data.putString("msgUuid", call.uuid);
            message.setData(data);
        } else {// 房间正常
            message.what = HANDLE_CALLME;
        }

        handler.sendMessage(message);

        // releaseWakeLock
        releaseWakeLock();
    }

    /**
     * msgId is compared with currentCall.callUserId, the same field the other call code uses as
     * the call message's id.
     */
    public final boolean isCurrentCall(long msgId) {
        return callInProgress && currentCall != null && currentCall.callUserId == msgId;
    }

    /**
     * The value strings become the type field of the JSON built by buildMessage.
     */
    public enum CallMessageType {
        Hangup("hangup"),        // 未接听|已接听后挂断
        Busy("busy"),        // 改线正忙
        Call("call"),        // 有点话要说
        Show("show");        // 来电秀

        private String value = "hangup";

        CallMessageType(String value) {    //    must    have    constructor
            this.value = value;
        }

        /**
         * Any other string, including "show", maps to Hangup.
         */
        public static CallMessageType valueOfString(String type) {    //    手写的从String到enum的转换函数
            switch (type) {
                case "hangup":
                    return Hangup;
                case "busy":
                    return Busy;
                case "call":
                    return Call;
                default:
                    return Hangup;
            }
        }

        public final String value() {
            return value;
        }
    }

    public enum MediaType {
        Video("video"),
        Audio("audio");

        private String value = "video";

        MediaType(String value) {    //    must    have    constructor
            this.value = value;
        }

        /**
         * Any unrecognised string maps to Video.
         */
        public static MediaType valueOfString(String type) {    //    手写的从String到enum的转换函数
            switch (type) {
                case "video":
                    return Video;
                case "audio":
                    return Audio;
                default:
                    return Video;
            }
        }

        public final String value() {
            return value;
        }
    }

    /**
     * replace on the fixed key keeps a single row for this value, and the database handle is
     * closed after each write.
     */
    final void saveMaxMessageId() {
        String value = String.valueOf(maxMessageId);
        KvStore db = getDatabase();
        ContentValues values = new ContentValues();
        values.put("key", CALLME_MESSAGE_MAX_ID);
        values.put("value", value);
        SQLiteDatabase writeDb = db.getWritableDatabase();
        try {
            writeDb.replace("kv", null, values);
        } finally {
            writeDb.close();
        }
    }

    /**
     * Builds the status JSON with the type string, the logged-in user id as sender, ts as time and
     * the mobile client type. For example, Busy with ts 0 gives an object whose type is "busy" and
     * whose time is 0.
     */
    public static String buildMessage(CallMessageType messageType, long ts) {
        JSONObject messageJson = new JSONObject();
        try {
            messageJson.put("type", messageType.value());
            messageJson.put("sender", IMClientApplication.getLoginInformation().userId);
            messageJson.put("time", ts);
            messageJson.put("client", UserStatus.ClientType.MOBILE.value());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return messageJson.toString();
    }

    /**
     * Stores the status JSON on the message through the message manager; any exception is printed
     * and swallowed, so callers continue.
     */
    public static void sendCallMessage(Message2 message, CallMessageType messageType, long ts) {
        try {
            String content = buildMessage(messageType, ts);
            IMClientApplication.getMessageManager().setMessageStatus(message, content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears every per-call field and closes the signalling channel, so the next
     * getSignallingChannel builds a new one; the wake lock is released after the delay.
     */
    public final void reset() {
        Log.i(TAG, "reset:");
        currentCall = null;
        callInProgress = false;
        remoteMid = 0;
        roomInfo = null;
        roomInformation = null;

        if (signallingChannel != null) {
            signallingChannel.hangup();
            signallingChannel = null;
        }

        // releaseWakeLock
        releaseWakeLock();
    }

    /**
     * Always returns true.
     */
    public final boolean saveCallmeState() {
        saveMaxMessageId();
        return true;
    }

    public static boolean isSupported() {
        return true;
    }

    @Override
    public void createRoom(final WebRTCCreateRoomResult result) {
        callInProgress = true;

        HashMap<String, Object> parameters = new HashMap<>();
        ApiHelper apiHelper = IMClientApplication.getApiHelper();
        apiHelper.addRequest("/api/webrtc/createroom", parameters, true, false, new ApiHelper.ResponseCallback() {

            @Override
            public boolean onResult(boolean ok, int statusCode, JSONObject json) {
                if (callInProgress) {
                    if (ok && json != null) {
                        Log.i("Calls", " createRoom:" + json);
                        try {
                            // Cleared first so that, if parsing throws, no earlier room is left in
                            // place.
                            roomInformation = null;
                            roomInfo = json.getString("RoomInfo");
                            roomInformation = new WebRTCRoomInformation(roomInfo);
                            result.onCreateRoom(roomInformation, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                            authClient.onCallError();
                            result.onCreateRoom(null, "create room error");
                        }
                    } else {
                        Log.i("Calls", " /api/webrtc/createroom:false");
                        authClient.onCallError();
                        result.onCreateRoom(null, "create room error");
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void joinRoom(String room, WebRTCJoinRoomResult result) {
        if (signallingChannel == null) {
            result.onJoinRoom(null, "join room error");
        } else {
            result.onJoinRoom(roomInformation, null);
        }
    }

    @Override
    public void leaveRoom() {
        if (signallingChannel != null) {
            signallingChannel.hangup();
            signallingChannel = null;
        }
        roomInformation = null;
        if (authClient != null) {
            authClient.onRoomLeft();
        }
    }

    @Override
    public WebRTCSignallingChannel getSignallingChannel() {
        if (signallingChannel == null) {
            signallingChannel = new WebRTCWebSocketClientSignallingChannel();
        }

        return signallingChannel;
    }

    public interface CallStateListener {
        void onRoomLeft();

        void onCallmeChecked(boolean checked);

        void onCallAccepted();

        void onCallError();
    }

    public interface CallResultListener {
        void onCallResult(boolean success, long targetMid, Message2 sentMessage);
    }
}

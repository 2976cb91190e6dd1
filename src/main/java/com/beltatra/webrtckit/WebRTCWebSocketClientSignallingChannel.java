/*
 * register replaces any earlier socket and opens a new one. Every library callback is posted to
 * the main thread. The socket field marks the current connection, so events from a replaced socket
 * are ignored. Frames sent before the open are buffered in pendingFrames and written right after
 * the register frame. The state then goes CONNECTING, CONNECTED on open, REGISTERED on the
 * registered frame, and CLOSED when the current socket closes. check uses a separate socket,
 * checkSocket, with the same rule for stale replies. hangup clears events before closing both
 * sockets, so nothing is reported after it.
 */
package com.beltatra.webrtckit;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Signalling over a websocket to the room's signallingServerAddress ("ws://host:port/path"; an
 * address without a scheme gets "ws://"). Every frame is one JSON text object with a "cmd" field
 * (stubs/SIGNALLING.md holds the same description):
 * <pre>
 * client -> server
 *   {"cmd":"register","roomId":R,"clientId":C}   join room R as client C (the first frame)
 *   {"cmd":"message","to":C,"msg":M}             relay signalling message M to client C
 *   {"cmd":"custom","to":C,"type":T}             relay custom message T ("preConnect", "accept")
 *   {"cmd":"drop","to":C}                        tell client C (own other session) it is dropped
 *   {"cmd":"hangup"}                             leave the room (the socket is closed after it)
 *   {"cmd":"check","roomId":R}                   on a socket of its own: does room R still live?
 * server -> client
 *   {"cmd":"registered","clients":[C...]}        ids of every client in the room, own id included
 *   {"cmd":"join","from":C}                      client C registered in the room
 *   {"cmd":"message","from":C,"msg":M}
 *   {"cmd":"custom","from":C,"type":T}
 *   {"cmd":"drop","from":C}
 *   {"cmd":"hangup","from":C}                    client C sent hangup
 *   {"cmd":"disconnect","from":C}                client C's socket closed without hangup
 *   {"cmd":"check","alive":true|false}           answer to check; the server then closes
 *   {"cmd":"error","error":TEXT}                 e.g. register to an unknown room; then closes
 * M = {"type":"offer"|"answer","sdp":SDP}
 *   | {"type":"candidate","sdpMid":MID,"sdpMLineIndex":N,"candidate":SDP_LINE}
 * </pre>
 * Events are delivered on the main thread, in the order the frames arrive. Frames written before
 * the socket is open wait and follow the register frame.
 */
public class WebRTCWebSocketClientSignallingChannel implements WebRTCSignallingChannel {
    private static final String TAG = "WebRTCSignalling";

    /**
     * The fields here are not synchronized; the code relies on callbacks and the public methods
     * both running on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebRTCRoomInformation roomInfo;
    private String clientId;
    private OnSignallingChannelEvents events;
    private SocketClient socket;
    /**
     * True only between the current socket's open and close; it decides whether sendFrame writes
     * now or buffers.
     */
    private boolean opened = false;
    /**
     * Frames queued before the open, in send order; cleared on open, close, replacement and
     * hangup.
     */
    private final List<String> pendingFrames = new ArrayList<>();
    /**
     * At most one check runs at a time; a newer check replaces this one.
     */
    private SocketClient checkSocket;

    public WebRTCWebSocketClientSignallingChannel() {
    }

    /**
     * A websocket whose callbacks are handed to the main thread.
     */
    private abstract class SocketClient extends WebSocketClient {
        SocketClient(URI uri) {
            super(uri);
        }

        abstract void opened();

        abstract void received(String text);

        abstract void closed(String reason);

        /**
         * The library calls this on its own thread, so the work is posted to the main thread.
         */
        @Override
        public void onOpen(ServerHandshake handshake) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    opened();
                }
            });
        }

        @Override
        public void onMessage(final String text) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    received(text);
                }
            });
        }

        @Override
        public void onClose(int code, final String reason, boolean remote) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    closed(reason);
                }
            });
        }

        @Override
        public void onError(Exception e) {
            Log.w(TAG, "websocket error: " + e);
        }
    }

    /**
     * A socket that the server closed meanwhile drops the frame; its close event follows.
     */
    private static void write(WebSocketClient client, String text) {
        try {
            // The socket may have closed since the last check; a failed send is logged and the
            // frame lost.
            client.send(text);
        } catch (WebsocketNotConnectedException e) {
            Log.w(TAG, "socket closed, frame dropped: " + text);
        }
    }

    private static URI serverUri(WebRTCRoomInformation roomInfo) throws Exception {
        String address = roomInfo.getSignallingServerAddress();
        if (address.indexOf("://") < 0) {
            address = "ws://" + address;
        }
        return new URI(address);
    }

    @Override
    public void register(WebRTCRoomInformation roomInfo, String clientId, OnSignallingChannelEvents events) {
        // Closing first makes the old socket stale, so its late events are dropped; if it was
        // open, it sends hangup first.
        closeSocket();
        this.roomInfo = roomInfo;
        this.clientId = clientId;
        this.events = events;
        final SocketClient client;
        try {
            client = new SocketClient(serverUri(roomInfo)) {
                @Override
                void opened() {
                    // A socket that register replaced before it opened closes itself without a
                    // word.
                    if (this != socket) {
                        close();
                        return;
                    }
                    opened = true;
                    changeState(WebRTCSignallingChannelState.CONNECTED);
                    JSONObject frame = new JSONObject();
                    try {
                        frame.put("cmd", "register");
                        frame.put("roomId", WebRTCWebSocketClientSignallingChannel.this.roomInfo.getRoomId());
                        frame.put("clientId", WebRTCWebSocketClientSignallingChannel.this.clientId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The register frame goes first so the server knows the client before any
                    // queued message reaches it.
                    write(this, frame.toString());
                    for (String pending : pendingFrames) {
                        write(this, pending);
                    }
                    pendingFrames.clear();
                }

                @Override
                void received(String text) {
                    if (this == socket) {
                        receive(text);
                    }
                }

                @Override
                void closed(String reason) {
                    // The close of a replaced socket is ignored. After hangup, events is null, so
                    // changeState reports nothing.
                    if (this == socket) {
                        Log.d(TAG, "closed: " + reason);
                        socket = null;
                        opened = false;
                        pendingFrames.clear();
                        changeState(WebRTCSignallingChannelState.CLOSED);
                    }
                }
            };
        } catch (Exception e) {
            Log.e(TAG, "bad signalling server address: " + e);
            // Posted rather than called, so CLOSED arrives after register returns, just as a
            // normal close would.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    changeState(WebRTCSignallingChannelState.CLOSED);
                }
            });
            return;
        }
        // Set before connect, so opened sees this == socket even if the open is quick.
        socket = client;
        // Reported synchronously, inside register.
        changeState(WebRTCSignallingChannelState.CONNECTING);
        client.connect();
    }

    private void changeState(WebRTCSignallingChannelState state) {
        if (events != null) {
            events.onChangeSignallingChannelState(state);
        }
    }

    /**
     * Handles one frame from the server.
     */
    private void receive(String text) {
        // After hangup no frame reaches a listener.
        if (events == null) {
            return;
        }
        try {
            JSONObject frame = new JSONObject(text);
            String cmd = frame.getString("cmd");
            // Empty when the frame has no from field, as in registered frames.
            String from = frame.optString("from");
            switch (cmd) {
                case "registered":
                    JSONArray array = frame.getJSONArray("clients");
                    ArrayList<String> clients = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        clients.add(array.getString(i));
                    }
                    events.onRegister(clients);
                    // onRegister runs before the REGISTERED state, so the client list is known
                    // when that state is seen.
                    changeState(WebRTCSignallingChannelState.REGISTERED);
                    break;
                case "join":
                    events.onClientJoin(from);
                    break;
                case "message":
                    // A msg that is missing or has no type is a JSON error and is only logged
                    // below.
                    events.onReceiveSignallingMessage(decodeMessage(frame.getJSONObject("msg")), from);
                    break;
                case "custom":
                    events.onReceiveCustomMessage(frame.getString("type"), from);
                    break;
                // The sender is not passed on; the listener only learns that it was dropped.
                case "drop":
                    events.onDrop();
                    break;
                case "hangup":
                    events.onClientHangup(from);
                    break;
                case "disconnect":
                    events.onClientDisconnect(from);
                    break;
                // Only logged; the server then closes the socket, and that is reported as CLOSED.
                case "error":
                    Log.e(TAG, "server error: " + frame.optString("error"));
                    break;
                default:
                    Log.w(TAG, "unknown frame: " + text);
                    break;
            }
        } catch (JSONException e) {
            // Covers a missing cmd or a missing required field: the frame is skipped and later
            // frames are still handled.
            Log.e(TAG, "bad frame: " + text);
        }
    }

    private static JSONObject encodeMessage(WebRTCSignallingMessage message) throws JSONException {
        JSONObject json = new JSONObject();
        // Anything that is not a candidate must be a session description message, or the cast
        // fails.
        if (message instanceof WebRTCSignallingMessageICECandidate) {
            IceCandidate candidate = ((WebRTCSignallingMessageICECandidate) message).getCandidate();
            json.put("type", "candidate");
            json.put("sdpMid", candidate.sdpMid);
            json.put("sdpMLineIndex", candidate.sdpMLineIndex);
            json.put("candidate", candidate.sdp);
        } else {
            SessionDescription sdp = ((WebRTCSignallingMessageSessionDescription) message).getSessionDescription();
            // The canonical form is the lowercase type name, such as offer or answer, which
            // decodeMessage turns back with fromCanonicalForm.
            json.put("type", sdp.type.canonicalForm());
            json.put("sdp", sdp.description);
        }
        return json;
    }

    private static WebRTCSignallingMessage decodeMessage(JSONObject json) throws JSONException {
        String type = json.getString("type");
        if (type.equals("candidate")) {
            // A candidate frame becomes an ICE candidate with no client id; the receiver sets it.
            return new WebRTCSignallingMessageICECandidate(new IceCandidate(json.getString("sdpMid"),
                    json.getInt("sdpMLineIndex"), json.getString("candidate")));
        }
        return new WebRTCSignallingMessageSessionDescription(
                new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), json.getString("sdp")));
    }

    /**
     * Sends a frame once registered; before the socket is open it waits. Without a socket it is
     * dropped.
     */
    private void sendFrame(JSONObject frame) {
        // No socket before register, after the current socket closed, or after hangup.
        if (socket == null) {
            Log.w(TAG, "not registered, frame dropped: " + frame);
            return;
        }
        if (opened) {
            write(socket, frame.toString());
        } else {
            // Sent later by opened, after the register frame.
            pendingFrames.add(frame.toString());
        }
    }

    private void sendTo(String cmd, String to, String key, Object value) {
        try {
            JSONObject frame = new JSONObject();
            frame.put("cmd", cmd);
            frame.put("to", to);
            // Example: drop passes a null key, giving just {"cmd":"drop","to":C}.
            if (key != null) {
                frame.put(key, value);
            }
            sendFrame(frame);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendSignallingMessage(WebRTCSignallingMessage message, String clientId) {
        try {
            sendTo("message", clientId, "msg", encodeMessage(message));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendCustomMessage(String messageType, String clientId) {
        sendTo("custom", clientId, "type", messageType);
    }

    @Override
    public void drop(String clientId) {
        sendTo("drop", clientId, null, null);
    }

    /**
     * Closes the register socket; an open one first says hangup.
     */
    private void closeSocket() {
        if (socket != null) {
            SocketClient client = socket;
            // The field is cleared before closing, so this client's own close callback finds
            // itself stale and reports no CLOSED.
            socket = null;
            if (opened) {
                // Only an open socket can say hangup; an unopened one is just closed and its
                // buffered frames are discarded.
                write(client, "{\"cmd\":\"hangup\"}");
            }
            client.close();
        }
        opened = false;
        pendingFrames.clear();
    }

    @Override
    public void hangup() {
        // Cleared first, so frames or state changes that are still posted reach no listener.
        events = null;
        closeSocket();
        if (checkSocket != null) {
            checkSocket.close();
            checkSocket = null;
        }
    }

    @Override
    public WebRTCRoomInformation getRoomInfo() {
        return roomInfo;
    }

    /**
     * Asks once over a socket of its own. No answer (the server can't be reached or closes first)
     * counts as "false". A hangup before the answer cancels the check.
     */
    @Override
    public void check(final WebRTCRoomInformation roomInfo, final Object payload, final WebRTCOnSignallingChannelCheckEvents checkEvents) {
        // An older check still in flight fails the this != checkSocket test below, so its answer
        // is never delivered.
        if (checkSocket != null) {
            checkSocket.close();
            checkSocket = null;
        }
        try {
            checkSocket = new SocketClient(serverUri(roomInfo)) {
                @Override
                void opened() {
                    // A check socket that was replaced before it opened closes itself without
                    // asking.
                    if (this != checkSocket) {
                        close();
                        return;
                    }
                    try {
                        JSONObject frame = new JSONObject();
                        frame.put("cmd", "check");
                        frame.put("roomId", roomInfo.getRoomId());
                        write(this, frame.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                void received(String text) {
                    // A reply that cannot be parsed, or is not a check reply, counts as false.
                    boolean alive = false;
                    try {
                        JSONObject frame = new JSONObject(text);
                        alive = frame.getString("cmd").equals("check") && frame.getBoolean("alive");
                    } catch (JSONException e) {
                        Log.e(TAG, "bad check answer: " + text);
                    }
                    // The first frame decides the answer; the socket is closed right after it.
                    answer(alive);
                }

                @Override
                void closed(String reason) {
                    // A close before any reply answers false, for example when the server cannot
                    // be reached.
                    answer(false);
                }

                private void answer(boolean alive) {
                    if (this != checkSocket) {
                        return;
                    }
                    // Clearing the field before close makes this socket's own close callback
                    // stale, so each check is answered at most once.
                    checkSocket = null;
                    close();
                    Log.d(TAG, "check " + roomInfo.getRoomId() + ": " + alive);
                    checkEvents.onCheck(payload, alive ? "true" : "false");
                }
            };
        } catch (Exception e) {
            Log.e(TAG, "bad signalling server address: " + e);
            // Posted so the callback never runs inside the check call itself.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    checkEvents.onCheck(payload, "false");
                }
            });
            return;
        }
        // Runs only once checkSocket holds the new client, so its callbacks pass the this ==
        // checkSocket test.
        checkSocket.connect();
    }
}

package com.beltatra.webrtckit;

import java.util.ArrayList;

/**
 * The room's relay between its clients. A client registers in a room under its client id, then
 * sends messages addressed to other client ids and hears what they send it, who joins, hangs up or
 * disconnects.
 */
public interface WebRTCSignallingChannel {
    enum WebRTCSignallingChannelState {
        CONNECTING,
        CONNECTED,
        REGISTERED,
        CLOSED
    }

    interface OnSignallingChannelEvents {
        void onChangeSignallingChannelState(WebRTCSignallingChannelState state);

        void onReceiveSignallingMessage(WebRTCSignallingMessage message, String clientId);

        /**
         * Another session of this user took the call and dropped this one.
         */
        void onDrop();

        void onClientJoin(String clientId);

        void onClientHangup(String clientId);

        void onClientDisconnect(String clientId);

        void onReceiveCustomMessage(String messageType, String clientId);

        /**
         * The ids of every client registered in the room, this one included.
         */
        void onRegister(ArrayList<String> clients);
    }

    void register(WebRTCRoomInformation roomInfo, String clientId, OnSignallingChannelEvents events);

    void sendSignallingMessage(WebRTCSignallingMessage message, String clientId);

    void sendCustomMessage(String messageType, String clientId);

    /**
     * Tells the client (another session of this user) that it is dropped.
     */
    void drop(String clientId);

    /**
     * Leaves the room and closes the channel; no events follow.
     */
    void hangup();

    WebRTCRoomInformation getRoomInfo();

    /**
     * Asks the room's signalling server whether the room still lives; the answer goes to events
     * with payload.
     */
    void check(WebRTCRoomInformation roomInfo, Object payload, WebRTCOnSignallingChannelCheckEvents events);
}

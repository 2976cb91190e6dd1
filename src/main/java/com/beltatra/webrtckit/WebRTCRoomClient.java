package com.beltatra.webrtckit;

/**
 * Where a WebRTCAppClient gets its room and its signalling channel from (the app's CallManager).
 */
public interface WebRTCRoomClient {
    void createRoom(WebRTCCreateRoomResult result);

    void joinRoom(String roomId, WebRTCJoinRoomResult result);

    void leaveRoom();

    WebRTCSignallingChannel getSignallingChannel();
}

package com.beltatra.webrtckit;

/**
 * Answer of WebRTCRoomClient.joinRoom: the room to register in, or null and an error text.
 */
public interface WebRTCJoinRoomResult {
    void onJoinRoom(WebRTCRoomInformation roomInfo, String error);
}

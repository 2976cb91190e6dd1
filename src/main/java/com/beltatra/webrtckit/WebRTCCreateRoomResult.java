package com.beltatra.webrtckit;

/**
 * Answer of WebRTCRoomClient.createRoom: the new room, or null and an error text.
 */
public interface WebRTCCreateRoomResult {
    void onCreateRoom(WebRTCRoomInformation roomInfo, String error);
}

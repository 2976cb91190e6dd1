package com.beltatra.webrtckit;

/**
 * Answer of WebRTCSignallingChannel.check: the payload handed to check, and "true" while the room
 * still lives or "false" when it is gone (or could not be asked).
 */
public interface WebRTCOnSignallingChannelCheckEvents {
    void onCheck(Object payload, String result);
}

package com.beltatra.webrtckit;

/**
 * A message that two clients of a room pass each other through the signalling channel: a
 * session description (offer or answer) or an ICE candidate.
 */
public abstract class WebRTCSignallingMessage {
    public enum WebRTCSignallingMessageType {
        OFFER,
        ANSWER,
        CANDIDATE
    }

    public abstract WebRTCSignallingMessageType getType();
}

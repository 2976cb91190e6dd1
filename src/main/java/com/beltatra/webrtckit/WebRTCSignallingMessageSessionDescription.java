/*
 * Wraps one SDP and derives the message type from the SDP's own type, so the channel can tell an
 * offer from an answer.
 */
package com.beltatra.webrtckit;

import org.webrtc.SessionDescription;

/**
 * An SDP offer or answer. A provisional answer counts as an answer.
 */
public class WebRTCSignallingMessageSessionDescription extends WebRTCSignallingMessage {
    private final SessionDescription sessionDescription;

    public WebRTCSignallingMessageSessionDescription(SessionDescription sessionDescription) {
        this.sessionDescription = sessionDescription;
    }

    public SessionDescription getSessionDescription() {
        return sessionDescription;
    }

    @Override
    public WebRTCSignallingMessageType getType() {
        // The session description must not be null, since its type is read here; every non-offer
        // type maps to ANSWER.
        return sessionDescription.type == SessionDescription.Type.OFFER
                ? WebRTCSignallingMessageType.OFFER : WebRTCSignallingMessageType.ANSWER;
    }
}

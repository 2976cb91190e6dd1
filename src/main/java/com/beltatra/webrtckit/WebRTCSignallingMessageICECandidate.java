package com.beltatra.webrtckit;

import org.webrtc.IceCandidate;

/**
 * An ICE candidate, with the id of the remote client whose connection it belongs to (set by the
 * receiver or by the side that queues it).
 */
public class WebRTCSignallingMessageICECandidate extends WebRTCSignallingMessage {
    private final IceCandidate candidate;
    private String clientId;

    public WebRTCSignallingMessageICECandidate(IceCandidate candidate) {
        this.candidate = candidate;
    }

    public IceCandidate getCandidate() {
        return candidate;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @Override
    public WebRTCSignallingMessageType getType() {
        return WebRTCSignallingMessageType.CANDIDATE;
    }
}

package com.beltatra.webrtckit;

/**
 * The steps of a WebRTCAppClient: DISCONNECTED until call or join, REGISTERING while the room is
 * fetched and the signalling channel registers, REGISTERED once it has, CALLING while the caller
 * waits for the invitee, CONNECTED while media flows.
 */
public enum WebRTCAppClientState {
    DISCONNECTED,
    REGISTERING,
    REGISTERED,
    CALLING,
    CONNECTED
}

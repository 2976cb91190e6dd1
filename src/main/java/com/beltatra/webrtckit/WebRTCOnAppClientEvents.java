package com.beltatra.webrtckit;

import org.webrtc.PeerConnection;
import org.webrtc.VideoTrack;

/**
 * What a WebRTCAppClient tells its screen. Called on the UI thread.
 */
public interface WebRTCOnAppClientEvents {
    void onChangeAppClientState(WebRTCAppClientState state);

    void onChangeIceConnectionState(PeerConnection.IceConnectionState iceConnectionState);

    void onReceiveLocalVideoTrack(VideoTrack videoTrack);

    void onReceiveRemoteVideoTrack(VideoTrack videoTrack);

    void onRemoveLocalVideoTrack(VideoTrack videoTrack);

    void onRemoveRemoteVideoTrack(VideoTrack videoTrack);

    /**
     * The invitee took the call (its "accept" custom message reached the caller).
     */
    void onAccept();

    /**
     * Another session of this user took the call, so this one was dropped.
     */
    void onDrop();

    void onError(String error);

    /**
     * The caller's room is registered: the invitee can now be asked to join it.
     */
    void onInviteSomebody(String userId, WebRTCRoomInformation roomInfo);
}

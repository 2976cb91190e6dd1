// Stand-in for the WebRTC media engine's org.webrtc.SdpObserver (2016 API; the served builds lack
// it): the answer to a PeerConnection's create or set of a session description.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}

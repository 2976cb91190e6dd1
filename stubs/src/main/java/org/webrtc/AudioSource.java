// Stand-in for the WebRTC media engine's org.webrtc.AudioSource (2016 API; the served builds lack
// it): the microphone behind an AudioTrack, with the constraints it was made with. No sound is
// captured.
package org.webrtc;

public class AudioSource {
    final MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    public void dispose() {
    }
}

// Stand-in for the WebRTC media engine's org.webrtc.AudioTrack (2016 API; the served builds lack
// it).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, "audio");
    }
}

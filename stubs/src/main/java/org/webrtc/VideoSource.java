// Stand-in for the WebRTC media engine's org.webrtc.VideoSource (2016 API; the served builds lack
// it): the camera capture behind a VideoTrack, which can be stopped and restarted.
package org.webrtc;

public class VideoSource {
    private final VideoCapturerAndroid capturer;

    VideoSource(VideoCapturerAndroid capturer) {
        this.capturer = capturer;
        capturer.setCapturing(true);
    }

    public void stop() {
        capturer.setCapturing(false);
    }

    public void restart() {
        capturer.setCapturing(true);
    }

    public void dispose() {
        stop();
    }
}

// Stand-in for the WebRTC media engine's org.webrtc.VideoRenderer (2016 API; the served builds
// lack it): joins a VideoTrack to the place on screen that shows it. There is no video decoding
// here, so no frame ever reaches it.
package org.webrtc;

public class VideoRenderer {
    /**
     * Where a renderer's frames go; made by VideoRendererGui.create.
     */
    public interface Callbacks {
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void dispose() {
    }
}

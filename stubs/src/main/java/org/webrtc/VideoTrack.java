// Stand-in for the WebRTC media engine's org.webrtc.VideoTrack (2016 API; the served builds lack
// it): a video track and the renderers that show it.
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoRenderer> renderers = new LinkedList<VideoRenderer>();

    VideoTrack(String id) {
        super(id, "video");
    }

    public synchronized void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    public synchronized void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    @Override
    public synchronized void dispose() {
        renderers.clear();
    }
}

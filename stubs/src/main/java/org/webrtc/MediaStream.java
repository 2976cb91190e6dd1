// Stand-in for the WebRTC media engine's org.webrtc.MediaStream (2016 API; the served builds lack
// it): a labelled group of audio and video tracks.
package org.webrtc;

import java.util.LinkedList;

public class MediaStream {
    public final LinkedList<AudioTrack> audioTracks = new LinkedList<AudioTrack>();
    public final LinkedList<VideoTrack> videoTracks = new LinkedList<VideoTrack>();
    private final String label;

    MediaStream(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public synchronized boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public synchronized boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }

    public synchronized boolean removeTrack(AudioTrack track) {
        return audioTracks.remove(track);
    }

    public synchronized boolean removeTrack(VideoTrack track) {
        return videoTracks.remove(track);
    }

    @Override
    public String toString() {
        return "[" + label + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
    }
}

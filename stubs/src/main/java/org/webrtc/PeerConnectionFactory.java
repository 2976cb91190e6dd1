// Stand-in for the WebRTC media engine's org.webrtc.PeerConnectionFactory (2016 API; the served
// builds lack it): makes peer connections, local streams, sources and tracks.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    private static String fieldTrials;
    private static Context applicationContext;

    public static class Options {
        public int networkIgnoreMask;
    }

    private Options options = new Options();

    public static synchronized void initializeFieldTrials(String trials) {
        fieldTrials = trials;
    }

    public static synchronized boolean initializeAndroidGlobals(Context context, boolean initializeAudio,
            boolean initializeVideo, boolean videoHwAcceleration) {
        applicationContext = context.getApplicationContext();
        return true;
    }

    public PeerConnectionFactory() {
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
            MediaConstraints constraints, PeerConnection.Observer observer) {
        // Constraints are dropped in this stub, unlike WebRTC, which applies them to the peer
        // connection.
        return new PeerConnection(rtcConfig, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        // The source is ignored here, unlike WebRTC, where the track carries that source's audio.
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(VideoCapturerAndroid capturer, MediaConstraints constraints) {
        return new VideoSource(capturer);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }

    public void dispose() {
    }
}

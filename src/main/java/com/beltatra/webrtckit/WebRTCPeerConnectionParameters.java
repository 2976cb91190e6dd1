/*
 * Holds the media settings of a call. The constructor copies each argument into a public final
 * field without checking it, so the object cannot change once built and can be shared freely.
 */
package com.beltatra.webrtckit;

/**
 * Media settings of a call. A size, frame rate or bitrate of 0 means the engine's default.
 */
public class WebRTCPeerConnectionParameters {
    public final boolean videoCallEnabled;
    public final int videoWidth;
    public final int videoHeight;
    public final int videoFps;
    public final int videoStartBitrate;
    /**
     * Stored exactly as given; nothing here checks that the engine knows this name.
     */
    public final String videoCodec;
    public final boolean videoCodecHwAcceleration;
    public final int audioStartBitrate;
    /**
     * Stored exactly as given, like videoCodec.
     */
    public final String audioCodec;
    public final boolean audioProcessing;

    public WebRTCPeerConnectionParameters(boolean videoCallEnabled, int videoWidth, int videoHeight, int videoFps,
                                          int videoStartBitrate, String videoCodec, boolean videoCodecHwAcceleration,
                                          int audioStartBitrate, String audioCodec, boolean audioProcessing) {
        this.videoCallEnabled = videoCallEnabled;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoFps = videoFps;
        this.videoStartBitrate = videoStartBitrate;
        this.videoCodec = videoCodec;
        this.videoCodecHwAcceleration = videoCodecHwAcceleration;
        this.audioStartBitrate = audioStartBitrate;
        this.audioCodec = audioCodec;
        this.audioProcessing = audioProcessing;
    }
}

package com.beltatra.webrtckit;

/**
 * Where call audio is played: the loudspeaker or the earpiece.
 */
public enum WebRTCAudioDevice {
    SPEAKER_PHONE,
    EARPIECE
}

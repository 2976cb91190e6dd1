// Stand-in for the WebRTC media engine's org.webrtc.MediaCodecVideoEncoder (2016 API; the served
// builds lack it): whether the device has a hardware VP8 encoder, as MediaCodecList tells.
package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

public class MediaCodecVideoEncoder {
    private static final String VP8_MIME_TYPE = "video/x-vnd.on2.vp8";

    public static boolean isVp8HwSupported() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder() || !info.isHardwareAccelerated()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(VP8_MIME_TYPE)) {
                    return true;
                }
            }
        }
        return false;
    }
}

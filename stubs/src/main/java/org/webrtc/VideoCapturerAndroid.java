// Stand-in for the WebRTC media engine's org.webrtc.VideoCapturerAndroid (2016 API; the served
// builds lack it): which camera a call captures from. The camera itself is a device and is not
// opened here; no frames are produced.
package org.webrtc;

public class VideoCapturerAndroid {
    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    private int cameraIndex;
    private boolean capturing;

    private VideoCapturerAndroid(int cameraIndex) {
        this.cameraIndex = cameraIndex;
    }

    /**
     * The capturer for the camera of that name (as CameraEnumerationAndroid names it; an empty
     * name is camera 0), or null when there is no such camera.
     */
    public static VideoCapturerAndroid create(String name) {
        int count = CameraEnumerationAndroid.getDeviceCount();
        if (name == null || name.length() == 0) {
            return count > 0 ? new VideoCapturerAndroid(0) : null;
        }
        for (int i = 0; i < count; i++) {
            if (name.equals(CameraEnumerationAndroid.getDeviceName(i))) {
                return new VideoCapturerAndroid(i);
            }
        }
        return null;
    }

    /**
     * Moves on to the next camera; handler, when not null, hears how it went.
     */
    public synchronized void switchCamera(CameraSwitchHandler handler) {
        int count = CameraEnumerationAndroid.getDeviceCount();
        if (count < 2) {
            if (handler != null) {
                handler.onCameraSwitchError("No camera to switch to.");
            }
            return;
        }
        cameraIndex = (cameraIndex + 1) % count;
        if (handler != null) {
            String name = CameraEnumerationAndroid.getDeviceName(cameraIndex);
            handler.onCameraSwitchDone(name != null && name.contains("Facing front"));
        }
    }

    synchronized void setCapturing(boolean capturing) {
        this.capturing = capturing;
    }
}

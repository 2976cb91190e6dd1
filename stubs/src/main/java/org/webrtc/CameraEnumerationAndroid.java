// Stand-in for the WebRTC media engine's org.webrtc.CameraEnumerationAndroid (2016 API; the served
// builds lack it): the device's cameras as android.hardware.Camera reports them, named as WebRTC
// names them.
package org.webrtc;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
public class CameraEnumerationAndroid {
    public static int getDeviceCount() {
        return Camera.getNumberOfCameras();
    }

    /**
     * "Camera <index>, Facing front|back, Orientation <degrees>", or null for a camera that can't
     * be asked.
     */
    public static String getDeviceName(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(index, info);
        } catch (Exception e) {
            return null;
        }
        String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
        return "Camera " + index + ", Facing " + facing + ", Orientation " + info.orientation;
    }

    public static String getNameOfFrontFacingDevice() {
        for (int i = 0; i < getDeviceCount(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            try {
                Camera.getCameraInfo(i, info);
            } catch (Exception e) {
                continue;
            }
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return getDeviceName(i);
            }
        }
        return null;
    }
}

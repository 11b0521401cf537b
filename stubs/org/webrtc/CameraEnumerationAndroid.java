// Stand-in for org.webrtc.CameraEnumerationAndroid (Android WebRTC): device names of the
// android.hardware.Camera devices ("Camera 1, Facing front, Orientation 270") and CaptureFormat.
package org.webrtc;

import android.hardware.Camera;

public class CameraEnumerationAndroid {
    /**
     * Holds only the size and frame-rate range; Android WebRTC's CaptureFormat also carries the
     * image format and frameSize().
     */
    public static class CaptureFormat {
        public static class FramerateRange {
            public int min;
            public int max;

            public FramerateRange(int min, int max) {
                this.min = min;
                this.max = max;
            }
        }

        public final int width;
        public final int height;
        public final FramerateRange framerate;

        public CaptureFormat(int width, int height, int minFramerate, int maxFramerate) {
            this.width = width;
            this.height = height;
            this.framerate = new FramerateRange(minFramerate, maxFramerate);
        }
    }

    public static String getNameOfFrontFacingDevice() {
        return nameOf(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public static String getNameOfBackFacingDevice() {
        return nameOf(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private static String nameOf(int facing) {
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return "Camera " + i + ", Facing " + (facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back")
                        + ", Orientation " + info.orientation;
            }
        }
        return null;
    }

    /** The camera index in a device name, 0 when there is none. */
    static int indexOf(String deviceName) {
        if (deviceName == null || !deviceName.startsWith("Camera ")) return 0;
        return Integer.parseInt(deviceName.substring(7, deviceName.indexOf(',')));
    }
}

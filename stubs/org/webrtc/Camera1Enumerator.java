// Stand-in for org.webrtc.Camera1Enumerator (Android WebRTC): android.hardware.Camera devices.
package org.webrtc;

public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator(boolean captureToTexture) {
    }

    /**
     * Reads the facing from the name text alone; Android WebRTC queries the camera's info instead.
     */
    @Override
    public boolean isFrontFacing(String deviceName) {
        return deviceName != null && deviceName.contains("Facing front");
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera1Capturer(deviceName, eventsHandler);
    }
}

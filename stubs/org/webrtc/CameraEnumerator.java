// Stand-in for org.webrtc.CameraEnumerator (Android WebRTC).
package org.webrtc;

/**
 * Lacks Android WebRTC's getDeviceNames, isBackFacing and getSupportedFormats.
 */
public interface CameraEnumerator {
    boolean isFrontFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}

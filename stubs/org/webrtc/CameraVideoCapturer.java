// Stand-in for org.webrtc.CameraVideoCapturer (Android WebRTC, with the app's patched getCamera and
// setNightVision).
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraDisconnected();

        void onCameraFreezed(String errorDescription);

        void onCameraOpening(String cameraName);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);

    /** The open android.hardware.Camera (patched WebRTC), null while not capturing. */
    android.hardware.Camera getCamera();

    /** Night-vision processing of the patched WebRTC (mode, level); the stand-in only changes the capture format. */
    void setNightVision(int mode, int level, int width, int height, int framerate);
}

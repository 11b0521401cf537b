// Stand-in for org.webrtc.Camera1Capturer (Android WebRTC): opens the android.hardware.Camera on
// the calling thread, takes its NV21 preview frames and pushes them into the VideoSource that
// PeerConnectionFactory.createVideoSource made for it. The frames are the camera stand-in's.
package org.webrtc;

import android.graphics.ImageFormat;
import android.hardware.Camera;

class Camera1Capturer implements CameraVideoCapturer, Camera.PreviewCallback {
    private final CameraEventsHandler events;
    private String deviceName;
    private VideoSource source;
    private Camera camera;
    private int width, height, framerate;
    private boolean firstFrame;

    Camera1Capturer(String deviceName, CameraEventsHandler events) {
        this.deviceName = deviceName;
        this.events = events;
    }

    synchronized void setSource(VideoSource source) {
        this.source = source;
    }

    /**
     * Opens and starts the camera synchronously on the calling thread, whereas Android WebRTC
     * opens it on its camera thread; a failure only reaches onCameraError and leaves camera null.
     */
    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        if (events != null) events.onCameraOpening(deviceName);
        try {
            camera = Camera.open(CameraEnumerationAndroid.indexOf(deviceName));
            Camera.Parameters p = camera.getParameters();
            p.setPreviewSize(width, height);
            p.setPreviewFormat(ImageFormat.NV21);
            p.setPreviewFrameRate(framerate);
            camera.setParameters(p);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (RuntimeException e) {
            camera = null;
            if (events != null) events.onCameraError(String.valueOf(e.getMessage()));
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        VideoSource s;
        synchronized (this) {
            if (cam != camera || data == null) return;
            s = source;
            if (!firstFrame && events != null) events.onFirstFrameAvailable();
            firstFrame = true;
        }
        Camera.Size size = cam.getParameters().getPreviewSize();
        if (s != null) s.pushNv21(data, size.width, size.height);
    }

    @Override
    public synchronized void stopCapture() {
        if (camera == null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        if (events != null) events.onCameraClosed();
    }

    @Override
    public synchronized void changeCaptureFormat(int width, int height, int framerate) {
        if (camera == null) return;
        stopCapture();
        startCapture(width, height, framerate);
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    @Override
    public synchronized void switchCamera(CameraSwitchHandler handler) {
        // Picks the first camera facing the other way, whereas Android WebRTC steps to the next
        // camera by index; the flag passed to onCameraSwitchDone is the new camera's facing.
        boolean front = !new Camera1Enumerator(false).isFrontFacing(deviceName);
        String other = front ? CameraEnumerationAndroid.getNameOfFrontFacingDevice()
                : CameraEnumerationAndroid.getNameOfBackFacingDevice();
        if (other == null) {
            if (handler != null) handler.onCameraSwitchError("No camera to switch to");
            return;
        }
        deviceName = other;
        if (camera != null) {
            stopCapture();
            startCapture(width, height, framerate);
        }
        if (handler != null) handler.onCameraSwitchDone(front);
    }

    @Override
    public synchronized Camera getCamera() {
        return camera;
    }

    @Override
    public void setNightVision(int mode, int level, int width, int height, int framerate) {
        changeCaptureFormat(width, height, framerate);
    }
}

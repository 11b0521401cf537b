/*
 * Passes camera capture events to an RtcEventListener. Only the first available frame is
 * forwarded, reporting the call as connected and then the camera_start status; every other event
 * is ignored.
 */
package com.code.bluegeny.myhomeview.ezRTC;

import org.webrtc.CameraVideoCapturer;

public class CameraEventsForwarder implements CameraVideoCapturer.CameraEventsHandler {
    private RtcEventListener eventListener;

    public CameraEventsForwarder(RtcEventListener listener) {
        this.eventListener = listener;
    }


    @Override
    public void onCameraError(String s) {

    }

    @Override
    public void onCameraDisconnected() {

    }

    @Override
    public void onCameraFreezed(String s) {

    }

    @Override
    public void onCameraOpening(String s) {

    }

    @Override
    public void onFirstFrameAvailable() {
        eventListener.onConnected();
        eventListener.onStatus(ConnectionEvent.camera_start);
    }

    @Override
    public void onCameraClosed() {

    }
}

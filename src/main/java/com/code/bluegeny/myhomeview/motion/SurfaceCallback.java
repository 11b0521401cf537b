package com.code.bluegeny.myhomeview.motion;

import android.view.SurfaceHolder;

/**
 * Preview surface callback of the motion test screen. The screen opens and releases the camera
 * itself, so nothing is done here.
 */
public class SurfaceCallback implements SurfaceHolder.Callback {
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}

// Stand-in for org.webrtc.EglBase14 (Android WebRTC): no GL here, so the surface is only sized.
package org.webrtc;

import android.view.Surface;

public class EglBase14 extends EglBase {
    public static class Context extends EglBase.Context {
    }

    private final Context context = new Context();
    private int width, height;

    public EglBase14(Context sharedContext, int[] configAttributes) {
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void createSurface(Surface surface) {
        width = 1;
        height = 1;
    }

    public void makeCurrent() {
    }

    public void swapBuffers() {
    }

    public int surfaceWidth() {
        return width;
    }

    public int surfaceHeight() {
        return height;
    }

    public void release() {
        width = height = 0;
    }
}

// Stand-in for org.webrtc.EglBase14 (Android WebRTC). There is no GL here: an EGL window surface is
// the Surface's canvas (Surface.lockCanvas), locked while the surface is current and drawn on by
// GlRectDrawer; swapBuffers posts it (Surface.unlockCanvasAndPost), so a MediaCodec input surface
// gets the frame drawn, as on a phone.
package org.webrtc;

import android.graphics.Canvas;
import android.view.Surface;

public class EglBase14 extends EglBase {
    public static class Context extends EglBase.Context {
    }

    private static final ThreadLocal<EglBase14> current = new ThreadLocal<>();

    private final Context context = new Context();
    private Surface surface;
    private Canvas canvas;
    private int width, height;

    public EglBase14(Context sharedContext, int[] configAttributes) {
    }

    public Context getEglBaseContext() {
        return context;
    }

    /** The back buffer of the EGL surface current on this thread, or null. */
    static Canvas currentCanvas() {
        EglBase14 egl = current.get();
        return egl == null ? null : egl.canvas;
    }

    public void createSurface(Surface surface) {
        this.surface = surface;
        lock();
    }

    private void lock() {
        if (surface == null || canvas != null) return;
        canvas = surface.lockCanvas(null);
        if (canvas == null) return;
        width = canvas.getWidth();
        height = canvas.getHeight();
    }

    public void makeCurrent() {
        current.set(this);
        lock();
    }

    public void swapBuffers() {
        if (surface == null || canvas == null) return;
        Canvas drawn = canvas;
        canvas = null;
        surface.unlockCanvasAndPost(drawn);
        lock();
    }

    public int surfaceWidth() {
        return width;
    }

    public int surfaceHeight() {
        return height;
    }

    public void release() {
        if (current.get() == this) current.remove();
        surface = null;
        canvas = null;
        width = height = 0;
    }
}

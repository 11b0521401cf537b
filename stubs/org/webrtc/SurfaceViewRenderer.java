// Stand-in for org.webrtc.SurfaceViewRenderer (Android WebRTC, with the app's patched members): a
// SurfaceView that draws nothing (no GL here) but takes each frame a VideoTrack hands it, reports
// first frame and size to its RendererEvents, and gives frame listeners a Bitmap of the frame.
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.SurfaceView;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {
    private RendererCommon.RendererEvents events;
    private final List<EglRenderer.FrameListener> frameListeners = new ArrayList<>();
    private final List<Float> frameScales = new ArrayList<>();
    private EglRenderer.DrawListener drawListener;
    private int frameRotation;
    private int width, height, rotation;
    private boolean firstFrameRendered;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        events = rendererEvents;
        firstFrameRendered = false;
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setMirror(boolean mirror) {
    }

    /** Rotates the picture by this many degrees on top of the frame's own rotation (patched). */
    public synchronized void setFrameRotation(int degrees) {
        frameRotation = degrees;
    }

    /** The next frame, as a Bitmap scaled by scale, goes to the listener once. */
    public synchronized void addFrameListener(EglRenderer.FrameListener listener, float scale) {
        frameListeners.add(listener);
        frameScales.add(scale);
    }

    /** Every frame goes to the listener until it is removed (patched). */
    public synchronized void addContinuousFrameListener(EglRenderer.DrawListener listener, float scale) {
        drawListener = listener;
    }

    public synchronized void removeContinuousFrameListener() {
        drawListener = null;
    }

    public synchronized void release() {
        events = null;
        drawListener = null;
        frameListeners.clear();
        frameScales.clear();
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        List<Runnable> calls = new ArrayList<>();
        synchronized (this) {
            RendererCommon.RendererEvents ev = events;
            int rot = (frame.rotationDegree + frameRotation) % 360;
            if (ev != null && !firstFrameRendered) {
                firstFrameRendered = true;
                calls.add(ev::onFirstFrameRendered);
            }
            if (ev != null && (frame.width != width || frame.height != height || rot != rotation)) {
                width = frame.width;
                height = frame.height;
                rotation = rot;
                calls.add(() -> ev.onFrameResolutionChanged(frame.width, frame.height, rot));
            }
            EglRenderer.DrawListener draw = drawListener;
            if (draw != null) {
                calls.add(() -> draw.onFrame(frame, null, frame.samplingMatrix, frame.rotatedWidth(), frame.rotatedHeight()));
            }
            for (int i = 0; i < frameListeners.size(); i++) {
                EglRenderer.FrameListener l = frameListeners.get(i);
                float scale = frameScales.get(i);
                calls.add(() -> l.onFrame(toBitmap(frame, scale)));
            }
            frameListeners.clear();
            frameScales.clear();
        }
        for (Runnable r : calls) r.run();
    }

    private static Bitmap toBitmap(VideoRenderer.I420Frame f, float scale) {
        int w = Math.max(1, (int) (f.width * scale)), h = Math.max(1, (int) (f.height * scale));
        int[] argb = new int[w * h];
        ByteBuffer y = f.yuvPlanes[0], u = f.yuvPlanes[1], v = f.yuvPlanes[2];
        for (int row = 0; row < h; row++) {
            int sy = row * f.height / h;
            for (int col = 0; col < w; col++) {
                int sx = col * f.width / w;
                int yy = (y.get(sy * f.yuvStrides[0] + sx) & 0xff) - 16;
                int uu = (u.get(sy / 2 * f.yuvStrides[1] + sx / 2) & 0xff) - 128;
                int vv = (v.get(sy / 2 * f.yuvStrides[2] + sx / 2) & 0xff) - 128;
                int r = clamp((298 * yy + 409 * vv + 128) >> 8);
                int g = clamp((298 * yy - 100 * uu - 208 * vv + 128) >> 8);
                int b = clamp((298 * yy + 516 * uu + 128) >> 8);
                argb[row * w + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : Math.min(255, c);
    }
}

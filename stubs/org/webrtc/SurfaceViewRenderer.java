// Stand-in for org.webrtc.SurfaceViewRenderer (Android WebRTC, with the app's patched members): a
// SurfaceView that draws nothing (no GL here) but takes each frame a VideoTrack hands it, reports
// first frame and size to its RendererEvents, and gives frame listeners a Bitmap of the frame. A
// continuous draw listener gets each frame with its YUV textures (RendererCommon.YuvUploader), which
// GlRectDrawer.drawYuv draws.
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.SurfaceView;
import java.util.ArrayList;
import java.util.List;

public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {
    private RendererCommon.RendererEvents events;
    private final List<EglRenderer.FrameListener> frameListeners = new ArrayList<>();
    private final List<Float> frameScales = new ArrayList<>();
    private EglRenderer.DrawListener drawListener;
    private final RendererCommon.YuvUploader yuvUploader = new RendererCommon.YuvUploader();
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
        yuvUploader.release();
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
                int[] yuvTextures = yuvUploader.uploadYuvData(frame.width, frame.height, frame.yuvStrides, frame.yuvPlanes);
                calls.add(() -> draw.onFrame(frame, yuvTextures, frame.samplingMatrix, frame.rotatedWidth(), frame.rotatedHeight()));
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
        return GlRectDrawer.toBitmap(f.width, f.height, f.yuvPlanes, f.yuvStrides, w, h);
    }
}

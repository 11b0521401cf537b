// Stand-in for org.webrtc.EglRenderer (Android WebRTC, with the app's patched DrawListener): only
// the listener types the app implements; SurfaceViewRenderer calls them.
package org.webrtc;

import android.graphics.Bitmap;

public class EglRenderer {
    public interface FrameListener {
        void onFrame(Bitmap frame);
    }

    /** Called for every frame drawn (patched WebRTC), with the frame's YUV textures (RendererCommon.YuvUploader). */
    public interface DrawListener {
        void onFrame(VideoRenderer.I420Frame frame, int[] yuvTextures, float[] texMatrix, int width, int height);
    }
}

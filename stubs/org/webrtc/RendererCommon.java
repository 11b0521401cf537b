// Stand-in for org.webrtc.RendererCommon (Android WebRTC): the renderer event and scaling types, and
// the YUV uploader that puts a frame's three I420 planes into textures for GlRectDrawer.drawYuv.
// There is no GL here: a texture is an id from GLES20.glGenTextures and a copy of its plane, kept
// by the uploader.
package org.webrtc;

import android.opengl.GLES20;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RendererCommon {
    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    /** Uploads I420 planes into three textures (Y, U, V), reused for every frame, as WebRTC's does. */
    public static class YuvUploader {
        /** A texture's content: a luminance plane of width x height bytes. */
        static final class Plane {
            final int width, height;
            final byte[] data;

            Plane(int width, int height, byte[] data) {
                this.width = width;
                this.height = height;
                this.data = data;
            }
        }

        static final Map<Integer, Plane> textures = new ConcurrentHashMap<>();
        private int[] yuvTextures;

        public int[] uploadYuvData(int width, int height, int[] strides, ByteBuffer[] planes) {
            if (yuvTextures == null) {
                yuvTextures = new int[3];
                GLES20.glGenTextures(3, yuvTextures, 0);
            }
            for (int i = 0; i < 3; i++) {
                int w = i == 0 ? width : (width + 1) / 2, h = i == 0 ? height : (height + 1) / 2;
                byte[] data = new byte[w * h];
                ByteBuffer plane = planes[i].duplicate();
                for (int row = 0; row < h; row++) {
                    plane.position(row * strides[i]);
                    plane.get(data, row * w, w);
                }
                textures.put(yuvTextures[i], new Plane(w, h, data));
            }
            return yuvTextures;
        }

        public void release() {
            if (yuvTextures != null) for (int id : yuvTextures) textures.remove(id);
            yuvTextures = null;
        }
    }
}

// Stand-in for org.webrtc.GlRectDrawer (Android WebRTC). There is no GL here: drawYuv draws the
// frame held by the YUV textures (RendererCommon.YuvUploader) into the viewport of the current EGL
// surface (EglBase14.makeCurrent), whose swapBuffers posts it to the surface. OES textures (camera
// textures) do not exist here: drawOes draws nothing.
package org.webrtc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import java.nio.ByteBuffer;

public class GlRectDrawer {
    public void drawOes(int oesTextureId, float[] texMatrix, int frameWidth, int frameHeight,
                        int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
    }

    public void drawYuv(int[] yuvTextures, float[] texMatrix, int frameWidth, int frameHeight,
                        int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        Canvas target = EglBase14.currentCanvas();
        if (target == null || yuvTextures == null || viewportWidth <= 0 || viewportHeight <= 0) return;
        RendererCommon.YuvUploader.Plane y = RendererCommon.YuvUploader.textures.get(yuvTextures[0]);
        RendererCommon.YuvUploader.Plane u = RendererCommon.YuvUploader.textures.get(yuvTextures[1]);
        RendererCommon.YuvUploader.Plane v = RendererCommon.YuvUploader.textures.get(yuvTextures[2]);
        if (y == null || u == null || v == null) return;
        Bitmap frame = toBitmap(y.width, y.height, new ByteBuffer[] {ByteBuffer.wrap(y.data),
                ByteBuffer.wrap(u.data), ByteBuffer.wrap(v.data)}, new int[] {y.width, u.width, v.width},
                viewportWidth, viewportHeight);
        target.drawBitmap(frame, null, new Rect(viewportX, viewportY, viewportX + viewportWidth,
                viewportY + viewportHeight), null);
    }

    public void release() {
    }

    /** An I420 image (planes with their row strides) as an ARGB Bitmap of outW x outH. */
    static Bitmap toBitmap(int width, int height, ByteBuffer[] planes, int[] strides, int outW, int outH) {
        ByteBuffer y = planes[0], u = planes[1], v = planes[2];
        int[] argb = new int[outW * outH];
        for (int row = 0; row < outH; row++) {
            int sy = row * height / outH;
            for (int col = 0; col < outW; col++) {
                int sx = col * width / outW;
                int yy = (y.get(sy * strides[0] + sx) & 0xff) - 16;
                int uu = (u.get(sy / 2 * strides[1] + sx / 2) & 0xff) - 128;
                int vv = (v.get(sy / 2 * strides[2] + sx / 2) & 0xff) - 128;
                int r = clamp((298 * yy + 409 * vv + 128) >> 8);
                int g = clamp((298 * yy - 100 * uu - 208 * vv + 128) >> 8);
                int b = clamp((298 * yy + 516 * uu + 128) >> 8);
                argb[row * outW + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, outW, outH, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : Math.min(255, c);
    }
}

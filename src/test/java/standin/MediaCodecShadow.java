package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-in for a phone encoder's input surface (android.media.MediaCodec, on Robolectric's
 * ShadowMediaCodec; registered in robolectric.properties, so the launcher and the tests have it).
 * {@code createInputSurface()} gives a Surface of the configured video size: what is drawn on its
 * canvas and posted ({@code unlockCanvasAndPost}, as the stand-in EGL's swapBuffers does) reaches
 * the encoder as one frame (YUV 4:2:0 semi-planar, stamped with the time of the post), as a phone's
 * encoder takes the frames swapped onto its surface. A frame posted while all the encoder's buffers
 * are in use is dropped.
 */
@Implements(MediaCodec.class)
public class MediaCodecShadow extends ShadowMediaCodec {

    @Implementation
    protected Surface createInputSurface() {
        MediaFormat format = getInputFormat();
        int width = format.getInteger(MediaFormat.KEY_WIDTH), height = format.getInteger(MediaFormat.KEY_HEIGHT);
        return new Surface() {
            private final Bitmap buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            @Override
            public Canvas lockCanvas(Rect inOutDirty) {
                return new Canvas(buffer);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                queueFrame(buffer, System.nanoTime() / 1000);
            }
        };
    }

    private synchronized void queueFrame(Bitmap frame, long presentationTimeUs) {
        int index = native_dequeueInputBuffer(0);
        if (index < 0) return;
        ByteBuffer in = getBuffer(true, index);
        byte[] nv12 = toNv12(frame);
        in.clear();
        in.put(nv12);
        native_queueInputBuffer(index, 0, nv12.length, presentationTimeUs, 0);
    }

    private static byte[] toNv12(Bitmap frame) {
        int w = frame.getWidth(), h = frame.getHeight();
        int[] argb = new int[w * h];
        frame.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] out = new byte[w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2)];
        int uv = w * h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x], r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                out[y * w + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    out[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    out[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }
}

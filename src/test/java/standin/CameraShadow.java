package standin;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.util.ArrayDeque;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the phone's camera device (android.hardware.Camera, on Robolectric's ShadowCamera;
 * registered in robolectric.properties). There are two cameras, 0 facing back and 1 facing front.
 * While it previews, a camera hands its preview callback one frame every 1/fps second of the device
 * clock, on the looper of the thread that opened it (the main looper if that thread has none), as
 * Android does. A frame is a plain NV21 image of one colour: the scene. The scene is
 * StandIn.cameraColor(), turned to its opposite colour every StandIn.cameraFlipSeconds(); a test makes
 * the scene change by setting standin.camera.color. With setPreviewCallbackWithBuffer a frame fills a
 * buffer given by addCallbackBuffer, and is dropped when there is none.
 */
@Implements(Camera.class)
public class CameraShadow extends ShadowCamera {
    private Handler handler;
    private boolean withBuffer;
    private final ArrayDeque<byte[]> buffers = new ArrayDeque<>();
    private final Runnable tick = this::frame;

    @Implementation
    protected static int getNumberOfCameras() {
        return 2;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = cameraId == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = cameraId == 1 ? 270 : 90;
    }

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        Camera camera = ShadowCamera.open(cameraId);
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        ((CameraShadow) Shadow.extract(camera)).handler = new Handler(looper);
        return camera;
    }

    @Implementation
    @Override
    protected void setPreviewCallback(Camera.PreviewCallback callback) {
        super.setPreviewCallback(callback);
        withBuffer = false;
    }

    @Implementation
    @Override
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
        super.setPreviewCallbackWithBuffer(callback);
        withBuffer = true;
    }

    @Implementation
    @Override
    protected void addCallbackBuffer(byte[] buffer) {
        synchronized (buffers) {
            if (buffers.size() < 8) buffers.add(buffer);
        }
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, interval());
    }

    @Implementation
    @Override
    protected void stopPreview() {
        super.stopPreview();
        handler.removeCallbacks(tick);
    }

    @Implementation
    @Override
    protected void release() {
        super.release();
        handler.removeCallbacks(tick);
    }

    private long interval() {
        int fps;
        try {
            fps = getParameters().getPreviewFrameRate();
        } catch (RuntimeException e) {
            fps = 15;
        }
        return 1000 / Math.max(1, Math.min(30, fps));
    }

    private void frame() {
        if (!isPreviewing() || isReleased()) return;
        Camera.Size size = getParameters().getPreviewSize();
        int length = size.width * size.height * 3 / 2;
        byte[] data = null;
        if (withBuffer) {
            synchronized (buffers) {
                byte[] b = buffers.poll();
                if (b != null && b.length >= length) data = b;
            }
        } else {
            data = new byte[length];
        }
        if (data != null) {
            fillNv21(data, size.width, size.height, scene());
            invokePreviewCallback(data);
        }
        if (isPreviewing() && !isReleased()) handler.postDelayed(tick, interval());
    }

    /** The colour (RRGGBB) the camera sees now. */
    private static int scene() {
        int color = StandIn.cameraColor();
        int flip = StandIn.cameraFlipSeconds();
        if (flip > 0 && SystemClock.uptimeMillis() / 1000 / flip % 2 == 1) color = ~color & 0xffffff;
        return color;
    }

    private static void fillNv21(byte[] data, int width, int height, int rgb) {
        int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
        byte y = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
        byte u = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
        byte v = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
        int ySize = width * height;
        java.util.Arrays.fill(data, 0, ySize, y);
        for (int i = ySize; i + 1 < ySize + ySize / 2; i += 2) {
            data[i] = v;
            data[i + 1] = u;
        }
    }
}

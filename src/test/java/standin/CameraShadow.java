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
 * Android does. A frame is a plain NV21 image of one colour: the scene, StandIn.cameraColor(). Every
 * other StandIn.cameraFlipSeconds() period something moves in it: a block of a contrasting colour
 * crosses the frame (a change of the whole frame's colour is no motion to a background subtractor);
 * a test can also change the scene by setting standin.camera.color. With setPreviewCallbackWithBuffer a frame fills a
 * buffer given by addCallbackBuffer, and is dropped when there is none.
 * The back camera's flash offers the modes off, auto, on and torch (Robolectric's camera lacks the
 * torch), and is off when the camera opens.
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
        if (cameraId != 1) { // the back camera's flash has the torch mode too, as a phone's has
            Camera.Parameters p = camera.getParameters();
            java.util.List<String> modes = p.getSupportedFlashModes();
            if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                p.set("flash-mode-values", "off,auto,on,torch");
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(p);
            }
        }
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
            fillNv21(data, size.width, size.height, StandIn.cameraColor(), 0, 0, size.width, size.height);
            int flip = StandIn.cameraFlipSeconds();
            long now = SystemClock.uptimeMillis();
            if (flip > 0 && now / 1000 / flip % 2 == 1) {
                // The block (a quarter of the width, half the height) crosses the frame once a second.
                int left = (int) (now % 1000 * size.width / 1000) & ~1;
                fillNv21(data, size.width, size.height, StandIn.cameraColor() ^ 0x808080,
                        left, size.height / 4, Math.min(size.width, left + size.width / 4), size.height * 3 / 4);
            }
            invokePreviewCallback(data);
        }
        if (isPreviewing() && !isReleased()) handler.postDelayed(tick, interval());
    }

    /** Paints the rectangle [left, right) x [top, bottom) of the NV21 frame in one colour (left and top even). */
    private static void fillNv21(byte[] data, int width, int height, int rgb, int left, int top, int right, int bottom) {
        int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
        byte y = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
        byte u = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
        byte v = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
        int ySize = width * height;
        for (int row = top; row < bottom; row++) java.util.Arrays.fill(data, row * width + left, row * width + right, y);
        for (int row = top / 2; row < bottom / 2; row++) {
            for (int i = ySize + row * width + left; i + 1 < ySize + row * width + right; i += 2) {
                data[i] = v;
                data[i + 1] = u;
            }
        }
    }
}

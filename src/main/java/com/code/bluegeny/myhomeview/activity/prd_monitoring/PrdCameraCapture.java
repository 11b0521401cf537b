package com.code.bluegeny.myhomeview.activity.prd_monitoring;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.activity.OrientationHelper;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;
import com.code.bluegeny.myhomeview.firebase.database.ViewerDeviceFetcher;
import com.code.bluegeny.myhomeview.drive.DriveImageHandler;
import com.code.bluegeny.myhomeview.gcm.GcmMessageSender;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveResourceClient;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Drives one capture cycle: open the camera, grab one preview frame, build a watermarked JPEG
 * (single or grid), upload it to Drive, then message each viewer device.
 */
public class PrdCameraCapture
        implements Camera.PreviewCallback, SurfaceHolder.Callback {

    public interface HolderListener {
        void onSurfaceDestroyed(SurfaceHolder holder);
    }

    public interface CaptureCallback {
        void onStart();
        void onProgress(int total);
        void onFrameCaptured(int current, int total);
        void onError(Exception e);
        void onPreUpload();
        void onUploadSuccess();
        void onUploadComplete();
        void onDispatched();
        void onNoTargets();
    }

    private Context context;
    private boolean previewing = false;
    private AtomicBoolean busy = new AtomicBoolean(false);
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    private boolean continuous = false;
    private List<Bitmap> bitmaps = new ArrayList<>();
    private DriveClient driveClient;
    private DriveResourceClient driveResourceClient;
    private SurfaceView surfaceView;
    private CaptureCallback callback;
    private HolderListener holderListener;

    public PrdCameraCapture(Context context, SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        this.context = context;
    }

    /**
     * Returns true only when a signed-in account exists, at least one camera is present and the
     * surface callback was registered. Drive clients are set before the camera check, so they stay
     * set even when this returns false.
     */
    public boolean startCapture(HolderListener listener) {
        this.holderListener = listener;
        GoogleSignInAccount account = DeviceUtils.getLastAccount(context);
        if (account != null) {
            this.driveClient = DeviceUtils.getDriveClient(context, account);
            this.driveResourceClient = DeviceUtils.getDriveResourceClient(context, account);
            if (Camera.getNumberOfCameras() <= 0) return false;
            try {
                busy.set(false);
                surfaceHolder = surfaceView.getHolder();
                surfaceHolder.addCallback(this);
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                return true;
            } catch (RuntimeException ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * Collected frames survive between calls so a grid can fill over several recordings. The list
     * is cleared only once it already holds the configured total.
     */
    public void startRecording(boolean continuous, CaptureCallback listener) {
        this.continuous = continuous;
        this.callback = listener;
        int total = getMaxImages(context);
        if (bitmaps.size() >= total) bitmaps.clear();
        if (callback != null) callback.onStart();
        startPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, final Camera camera) {
        // Only the first frame after the camera opens is processed. stopCapture releases the
        // camera and resets the flag, so each startPreview yields at most one frame.
        if (!busy.get()) {
            try {
                busy.set(true);
                Camera.Size size = camera.getParameters().getPreviewSize();
                YuvImage image = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The JPEG covers the full preview area at quality 100. With the 320x240 preview
                // set in startPreview, that is a 320x240 image.
                image.compressToJpeg(new Rect(0, 0, camera.getParameters().getPreviewSize().width, camera.getParameters().getPreviewSize().height), 100, out);
                byte[] uploadData = out.toByteArray();
                // The camera is released before the slower decode and upload work, so no further
                // frames arrive meanwhile.
                stopCapture();
                processAndUpload(uploadData, getMaxImages(context));
            } catch (Exception e) {
                stopCapture();
                if (callback != null) {
                    callback.onError(e);
                    // The callback is cleared after an error, so the listener hears of it only
                    // once and gets no later events.
                    callback = null;
                }
            }
        }
    }

    private void startPreview() {
        AppPrefs appPrefs = new AppPrefs(context);
        appPrefs.getBoolean("is_cctv_front_camera_use");
        context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        // Any camera still open is released first. The open below then runs only when no camera is
        // held.
        stopCapture();
        if (camera == null) {
            DeviceUtils.getCameraMode(context);
            try {
                camera = DeviceUtils.openCamera(context, "is_cctv_front_camera_use");
            } catch (Exception e) {
                stopCapture();
                if (callback != null) {
                    callback.onError(e);
                    callback = null;
                }
                return;
            }
            try {
                Camera.Parameters params = camera.getParameters();
                logSupportedFormats(params);
                params.setPreviewFormat(ImageFormat.NV21);
                params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                params.setPreviewSize(320, 240);
                camera.setParameters(params);
                camera.setPreviewCallback(this);
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
                previewing = true;
            } catch (Exception e) {
                stopCapture();
                if (callback != null) {
                    callback.onError(e);
                    callback = null;
                }
            }
        }
    }

    /**
     * Each supported-list getter can return null, and those lists are skipped. The logged strings
     * begin with a comma after "=".
     */
    private void logSupportedFormats(Camera.Parameters parameters) {
        {
            List<Integer> list = parameters.getSupportedPreviewFormats();
            if (list != null) {
                String fmt = "Supported PreviewFormats=";
                for (int i = 0; i < list.size(); i++) {
                    fmt += "," + list.get(i);
                }
                CrashReporter.logField("GN_Pr_TakePhoto", fmt);
            }
        }
        {
            List<Camera.Size> list = parameters.getSupportedPictureSizes();
            if (list != null) {
                String fmt = "Supported PictureSizes=";
                for (int i = 0; i < list.size(); i++) {
                    fmt += "," + list.get(i).width + "x" + list.get(i).height;
                }
                CrashReporter.logField("GN_Pr_TakePhoto", fmt);
            }
        }
        {
            List<Camera.Size> list = parameters.getSupportedPreviewSizes();
            if (list != null) {
                String fmt = "Supported PreviewSizes=";
                for (int i = 0; i < list.size(); i++) {
                    fmt += "," + list.get(i).width + "x" + list.get(i).height;
                }
                CrashReporter.logField("GN_Pr_TakePhoto", fmt);
            }
        }
        {
            List<String> list = parameters.getSupportedFlashModes();
            if (list != null) {
                String fmt = "Supported FlashModes=";
                for (int i = 0; i < list.size(); i++) {
                    fmt += "," + list.get(i);
                }
                CrashReporter.logField("GN_Pr_TakePhoto", fmt);
            }
        }
    }

    /**
     * Does nothing when no camera is held, so it is safe to call repeatedly. Exceptions are
     * reported, not thrown.
     */
    public void stopCapture() {
        try {
            if (camera != null) {
                if (previewing) camera.stopPreview();
                previewing = false;
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
                busy.set(false);
            }
        } catch (Exception e) {
            CrashReporter.recordException(e);
        }
    }

    /**
     * Uses "1" when the setting is absent. A non-numeric value throws NumberFormatException.
     */
    private int getMaxImages(Context context) {
        SettingsStore st = new SettingsStore(context);
        String v = st.getString(SettingsStore.SettingKeys.timelapsePhotocountKey, "1");
        return Integer.parseInt(v);
    }

    public void processAndUpload(byte[] data, final int total) {
        byte[] uploadData= null;
        // In continuous mode every frame is uploaded on its own, but it is still added to the
        // list, which is cleared before the upload.
        if (continuous) {
            String ts = DeviceUtils.getDateTimeDotted();
            Bitmap pic = BitmapFactory.decodeByteArray(data, 0, data.length);
            Bitmap rotated = rotate(pic, OrientationHelper.orientation);
            Bitmap wm = drawWatermark(context, rotated, ts, 12);
            bitmaps.add(wm);
            uploadData = encodeJpeg(wm);
            if (callback != null) callback.onFrameCaptured(bitmaps.size(), total);
        } else if (total > 1) {
            // Frames are scaled down and collected until enough exist to tile into one grid image
            double zss = Math.ceil(Math.sqrt(total));
            int scale = (int)zss;
            Bitmap pic = BitmapFactory.decodeByteArray(data, 0, data.length);
            Bitmap scaled = Bitmap.createScaledBitmap(pic, pic.getWidth() / scale, pic.getHeight() / scale, true);
            String ts = DeviceUtils.getDateTimeDotted();
            Bitmap rotated = rotate(scaled, OrientationHelper.orientation);
            // Smaller text is used when more than 10 tiles share one image.
            int fontSize = ((total > 10) ? 7 : 10);
            Bitmap wm = drawWatermark(context, rotated, ts, fontSize);
            bitmaps.add(wm);
            if (callback != null) callback.onFrameCaptured(bitmaps.size(), total);
            // Until the grid is full, this run ends here. The callback is dropped, so the next
            // startRecording must pass a new listener.
            if (bitmaps.size() < total) {
                if (callback != null) {
                    callback.onProgress(bitmaps.size());
                    callback = null;
                }
                return;
            }
            Bitmap gridImage = composeGrid(scale);
            uploadData = encodeJpeg(gridImage);
        } else {
            String ts = DeviceUtils.getDateTimeDotted();
            Bitmap pic = BitmapFactory.decodeByteArray(data, 0, data.length);
            Bitmap rotated = rotate(pic, OrientationHelper.orientation);
            Bitmap wm = drawWatermark(context, rotated, ts, 12);
            bitmaps.add(wm);
            uploadData = encodeJpeg(wm);
            if (callback != null) callback.onFrameCaptured(bitmaps.size(), total);
        }

        final byte[] finalUploadData = uploadData;
        // Upload and all later callbacks run on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String photoName = DeviceUtils.getTimestampFileName() + ".jpeg";
                if (callback != null) callback.onPreUpload();
                // The count is read before the list is cleared so that onProgress can still report
                // it.
                final int imagecnt = bitmaps.size();
                clearBitmaps();
                new DriveImageHandler(driveClient, driveResourceClient).setCallback(new DriveImageHandler.ImageCallback() {
                    @Override
                    public void onDriveId(final String driveId) {
                        CrashReporter.logJson("GN_Pr_TakePhoto", "Uploading()", "Success");
                        if (callback != null) callback.onUploadSuccess();
                        if (callback != null) callback.onUploadComplete();
                        AppPrefs appPrefs = new AppPrefs(context);
                        String user_id = appPrefs.getUserIdOrExit();
                        String dest_mac_address = DeviceUtils.getAndroidId(context);
                        ViewerDeviceFetcher fetcher = new ViewerDeviceFetcher();
                        fetcher.fetchViewerDevicesByMac(user_id, dest_mac_address, new ViewerDeviceFetcher.DeviceListCallback() {
                            @Override
                            public void onResult(String[] dest_android_ids) {
                                // A null result and an empty result are both reported as
                                // onNoTargets.
                                if (dest_android_ids != null) {
                                    if (dest_android_ids.length > 0) {
                                        AnalyticsLogger.logCustom("PRD_GCMSEND_COUNT");
                                        for(int i = 0;i < dest_android_ids.length;i++) {
                                            String dest = dest_android_ids[i];
                                            String src = DeviceUtils.getRegistrationId(context);
                                            String user = new AppPrefs(context).getString("device_name", DeviceUtils.getDeviceName());
                                            String src_mac = DeviceUtils.getAndroidId(context);
                                            // The message is comma-separated in this order:
                                            // header, device name, Drive id, source Android id.
                                            String msg = GcmMessageSender.GcmHeaders.headerPeriodicPic + "," + user + "," + driveId + "," + src_mac;
                                            GcmMessageSender gcmMessageSender = new GcmMessageSender(context);
                                            gcmMessageSender.sendMessageBack(context, dest, src, user_id, msg);
                                        }
                                        if (callback != null) callback.onDispatched();
                                        if (callback != null) {
                                            callback.onProgress(imagecnt);
                                            // The callback is cleared once the messages are sent,
                                            // ending this cycle's notifications.
                                            callback = null;
                                        }
                                    } else {
                                        if (callback != null) callback.onNoTargets();
                                    }
                                } else {
                                    if (callback != null) callback.onNoTargets();
                                }
                            }
                        });
                    }
                }).upload(finalUploadData, photoName);
            }
        });
    }

    public void clearBitmaps() {
        bitmaps.clear();
    }

    /**
     * Draws on a mutable copy, so the source bitmap is never changed. A null config falls back to
     * ARGB_8888.
     */
    private Bitmap drawWatermark(Context context, Bitmap src, String text, int sz) {
        Bitmap.Config config = src.getConfig();
        if (config == null) config = Bitmap.Config.ARGB_8888;
        Bitmap out = src.copy(config, true);
        Canvas cv = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        context.getResources().getDimensionPixelSize(R.dimen.font_size);
        paint.setTextSize(sz);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // The text is centred horizontally, and its baseline sits about one text height above the
        // bottom edge.
        int x = (out.getWidth() - bounds.width()) / 2;
        int y = out.getHeight() - bounds.height() + 5;
        cv.drawText(text, x, y, paint);
        return out;
    }

    private Bitmap rotate(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Tiles are placed row-major, sized from the first bitmap. With scale 2, index 3 lands at
     * column 1, row 1.
     */
    private Bitmap composeGrid(int scale) {
        Bitmap bmp = Bitmap.createBitmap(bitmaps.get(0).getWidth() * scale, bitmaps.get(0).getHeight() * scale, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        for (int i = 0; i < bitmaps.size(); i++)
            canvas.drawBitmap(bitmaps.get(i), (i % scale) * bitmaps.get(i).getWidth(), (i / scale) * bitmaps.get(i).getHeight(), paint);
        return bmp;
    }

    private byte[] encodeJpeg(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) { }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (holderListener != null) {
            holderListener.onSurfaceDestroyed(holder);
            holderListener = null;
        }
    }
}

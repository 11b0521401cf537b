/*
 * Runs a motion watch on the camera preview. After a five-second countdown, each NV21 frame goes
 * into a buffer, and one frame at a time passes through a Gaussian blur, an OpenCV MOG2 background
 * subtractor and a MotionDetector whose states drive recording. Detected motion turns the 31-frame
 * pre-roll into unbounded capture. A timeout releases the camera, encodes the buffer with
 * FrameWriteTask and VideoEncoder, uploads it to Google Drive, notifies viewer devices and
 * restarts the countdown. The first preview frame is also uploaded as a labelled snapshot. Static
 * MotionState flags and the recording and frameRequested atomics carry state between these paths.
 */
package com.code.bluegeny.myhomeview.activity.motion_detection;

import android.content.Context;
import android.content.Intent;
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
import android.media.MediaScannerConnection;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.code.bluegeny.myhomeview.MainReceiverRegistry;
import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.activity.OrientationHelper;
import com.code.bluegeny.myhomeview.activity.dimmer.ScreenDimmer;
import com.code.bluegeny.myhomeview.billing.IapManager;
import com.code.bluegeny.myhomeview.custom_class.MyChronometer;
import com.code.bluegeny.myhomeview.motion.FrameWriteTask;
import com.code.bluegeny.myhomeview.motion.MotionState;
import com.code.bluegeny.myhomeview.motion.OpenCvLoader;
import com.code.bluegeny.myhomeview.encoder.FrameAnalyzer;
import com.code.bluegeny.myhomeview.encoder.MotionDetector;
import com.code.bluegeny.myhomeview.encoder.VideoEncoder;
import com.code.bluegeny.myhomeview.drive.DriveImageHandler;
import com.code.bluegeny.myhomeview.drive.DriveVideoHandler;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.code.bluegeny.myhomeview.firebase.database.ViewerDeviceFetcher;
import com.code.bluegeny.myhomeview.firebase.message.DeviceMessenger;
import com.code.bluegeny.myhomeview.gcm.GcmMessageSender;
import com.code.bluegeny.myhomeview.imageview.custom_surfaceview;
import com.code.bluegeny.myhomeview.localization.LocaleText;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.opencv.video.BackgroundSubtractorMOG2;
import org.opencv.video.Video;

/**
 * Acts as its own preview callback and surface callback, so the camera's life follows the surface.
 * OpenCV loads when the surface is created, a size change restarts the camera, and losing the
 * surface finishes the activity.
 */
public class Mat_Motion_Detect_Video_Connect_Activity extends AppCompatActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * Run once from onDestroy through invokeFinishCallback, which clears the static slot after the
     * call so the listener is neither kept nor run twice.
     */
    public interface FinishCallback {
        void onFinished();
    }

    /**
     * Static, so it outlives the instance that set it; setFinishCallback overwrites any earlier
     * value without running it.
     */
    public static FinishCallback        finishCallback;

    private        custom_surfaceview    surfaceView    = null;
    private        SurfaceHolder         surfaceHolder  = null;
    /**
     * True between startPreview in startCamera and releaseCamera; releaseCamera calls stopPreview
     * only when it is set.
     */
    public boolean previewing;
    /**
     * Set while FrameWriteTask is encoding the buffered clip. The camera-switch and stop buttons
     * refuse to act while this or uploading is set. Clearing it before cancelling the task decides
     * how onCancelled closes the encoder.
     */
    public boolean processing;
    /**
     * Set from the start of uploadVideo until the Drive callback reports the new file id; it
     * blocks the camera-switch and stop buttons meanwhile.
     */
    public boolean uploading;
    /**
     * Becomes true only after OpenCV loads in surfaceCreated, which also builds the subtractor and
     * mask; surfaceChanged restarts the camera only when it is set.
     */
    public boolean surfaceReady;
    /**
     * Frames are buffered and analysed only while this is true. The countdown's end sets it, and
     * releaseCamera and stopRecording clear it. It is atomic because the detector callbacks and
     * the preview callback both touch the surrounding flags.
     */
    public AtomicBoolean recording;

    /**
     * Number of MOTION_DETECTED states in this session, shown in countText; nothing resets it
     * after onCreate.
     */
    private int    detectCount = 0;

    private Camera camera = null;
    /**
     * Lets onPreviewFrame start one analysis at a time. The frame that finds it true clears it,
     * and the detector's state callback sets it again, so frames arriving in between are only
     * buffered.
     */
    private AtomicBoolean      frameRequested;
    /**
     * Built anew by each startCamera call that opens a camera, sized 320x240 like the preview. It
     * is set to null once a finished clip is stopped and handed on.
     */
    private VideoEncoder       recorder = null;

    private FrameWriteTask      frameWriteTask;
    /**
     * Encodes and uploads the first-frame snapshot; it is created at most once, because started is
     * only reset in onCreate.
     */
    private Thread              uploadThread;

    private TextView connectingText;
    private TextView countText;
    private TextView stateText;
    private TextView batteryHealthText;
    private TextView batteryTempText;
    private ProgressBar progressBar;
    /**
     * Detector for the latest analysed frame. A new one is built per analysis, and releaseCamera
     * and stopRecording stop it.
     */
    private MotionDetector frameProcessor;

    /**
     * Shows the five-second start countdown; while tickListener is attached, the countdown's end
     * is what arms recording.
     */
    private MyChronometer motionTimer;
    private ImageButton  closeButton;
    private PowerManager.WakeLock wakeLock;

    /**
     * Time of the last dimmer button press, used to ignore presses less than 2000 ms apart.
     */
    private long          lastClickTime;
    private ScreenDimmer  overlayDialog;
    private FloatingActionButton stopButton;
    private ImageView            logoView;

    private String deviceName = null;
    /**
     * Marks that the first preview frame has been seen, so the snapshot upload runs once per
     * activity instance.
     */
    private boolean started;

    private DriveClient driveClient = null;
    private DriveResourceClient driveResourceClient;

    /**
     * Holds sensitivity, threshold and the parallel frameData and frameTimes lists. Both lists are
     * appended, trimmed and cleared together, so index i of one always pairs with index i of the
     * other.
     */
    private MotionState           detectionState;
    /**
     * Created once OpenCV loads. It keeps a background model across frames, so each apply both
     * tests a frame and updates that model.
     */
    private BackgroundSubtractorMOG2 backgroundSubtractor;
    /**
     * Output mask of apply, reused for every analysed frame and handed to each new MotionDetector.
     */
    private Mat                      foregroundMask;
    /**
     * Delivers battery temperature, level and health to temperatureListener between register in
     * onCreate and unregister in onDestroy.
     */
    private MotionDetectionController motionSensor;
    /**
     * Enabled in onResume and cleared in onDestroy; uploadFrame reads it from its worker thread to
     * rotate the snapshot.
     */
    private OrientationHelper         rotationHelper;

    private String waitingMessage, runningMessage, stoppedMessage, detectedMessage;
    private String stoppedRecordingMessage, keepRecordingMessage, stopSoonMessage;
    private String uploadingMessage, uploadCompleteMessage, encodingMessage;
    private String batteryHealthLabel, batteryTempLabel;

    private static String TAG = "GN_Motion_Conn_Act";

    /**
     * Intent extra that marks a start requested from another device; isRemoteRequest reads it and
     * then removes it.
     */
    public static class RemoteRequestExtras {
        public static String remoteRequestKey = "REMOTE_REQUEST_ON";
    }

    private Chronometer.OnChronometerTickListener tickListener;
    private MotionDetectionController.MotionListener temperatureListener;
    /**
     * Static state returned by isRunning: set in onCreate and onResume, cleared near the end of
     * onDestroy.
     */
    private static boolean running = false;
    /**
     * True while a ScreenDimmer started by showOverlay is showing; the dimmer's dismiss callback
     * clears it.
     */
    private static boolean transitionActive = false;
    private static int timeoutMs = 10000;

    public static void setFinishCallback(FinishCallback callback) {
        finishCallback = callback;
    }

    public static boolean isRunning() { return running; }

    /**
     * Clearing the slot after the call keeps a later onDestroy from calling the same listener
     * again.
     */
    private void invokeFinishCallback() {
        if (finishCallback != null) {
            finishCallback.onFinished();
            finishCallback = null;
        }
    }

    /**
     * Only sets field defaults and builds the two listeners. The listeners read views and
     * detectionState when they run, not here, because those are assigned in onCreate.
     */
    public Mat_Motion_Detect_Video_Connect_Activity() {
        this.previewing = false;
        this.processing = false;
        this.uploading = false;
        this.surfaceReady = false;
        this.recording = new AtomicBoolean(false);
        this.frameRequested = new AtomicBoolean(false);
        this.lastClickTime = 0;
        this.started = false;
        this.tickListener = new Chronometer.OnChronometerTickListener() {
            // Counts down from the base set in startRecording as secs = (5000 - elapsed + base) /
            // 1000, truncated. At 2300 ms this gives 2, and at 4100 ms it gives 900 / 1000 = 0, so
            // the countdown ends once more than 4000 ms have passed. At zero it resets buffers and
            // flags, arms recording and the first analysis, and detaches itself so later
            // chronometer restarts do not repeat this.
            @Override
            public void onChronometerTick(Chronometer arg0) {
                //Count down
                final int secs = (int) ((5000L - SystemClock.elapsedRealtime() + motionTimer.getBase()) / 1000);
                motionTimer.setText(secs + " sec");
                if (secs <= 0) {
                    motionTimer.stop();
                    if (stateText != null)
                        stateText.setText(runningMessage);
                    // Drops any frames left from the previous clip, so the pre-roll starts empty
                    // when detection is armed.
                    detectionState.frameTimes.clear();
                    detectionState.frameData.clear();
                    MotionState.cameraReady.set(false);
                    MotionState.motionEnabled.set(false);
                    MotionState.openCvReady.set(false);
                    // Both are set last, after the flags are cleared, so the first armed frame
                    // sees a clean state and is analysed at once.
                    frameRequested.set(true);
                    recording.set(true);
                    motionTimer.setVisibility(View.INVISIBLE);
                    motionTimer.setOnChronometerTickListener(null);
                }
            }
        };
        // Receives all three battery readings despite its name. The level and health cases that
        // end the session notify viewers first and then finish the activity.
        this.temperatureListener = new MotionDetectionController.MotionListener() {

            @Override
            public void onTemperatureChanged(int temperature10thDegree) {
                // The reading arrives in tenths of a degree, so 287 is shown as 28.7C.
                final String battStr = String.format("%.1f", (double) temperature10thDegree / 10.0);
                if (batteryTempText != null)
                    batteryTempText.setText(batteryTempLabel + battStr + "C");
            }

            // At 5 percent or lower, viewers get a low-battery message and the activity finishes;
            // onDestroy then releases the camera and clears the motion flag in the database.
            @Override
            public void onLevelChanged(int batteryPercent) {
                // 배터리 부족 경고 용
                if (batteryPercent <= 5) {
                    sendBatteryLowWarning();
                    finish();
                }
            }
            @Override
            public void onHealthChanged(int healthCode) {
                LocaleText.chooseByLanguage(Mat_Motion_Detect_Video_Connect_Activity.this,
                        "알수 없음", "Unspecified");
                // Only DEAD, OVERHEAT, OVER_VOLTAGE and UNSPECIFIED_FAILURE end the session
                // through sendBatteryWarning. COLD and GOOD just update the label, and UNKNOWN or
                // any other code changes nothing.
                switch (healthCode) {
                    case BatteryManager.BATTERY_HEALTH_COLD: {
                        //배터리의 온도가 낮습니다.
                        String health = batteryHealthLabel + LocaleText.chooseByLanguage(
                                Mat_Motion_Detect_Video_Connect_Activity.this, "좋음", "COLD");
                        if (batteryHealthText != null)
                            batteryHealthText.setText(health);
                        break;
                    }
                    case BatteryManager.BATTERY_HEALTH_DEAD: {
                        //배터리의 상태가 좋지 않습니다.
                        String health = batteryHealthLabel + LocaleText.chooseByLanguage(
                                Mat_Motion_Detect_Video_Connect_Activity.this, "상태 나쁨", "DEAD");
                        if (batteryHealthText != null)
                            batteryHealthText.setText(health);

                        sendBatteryWarning();
                        finish();
                        break;
                    }
                    case BatteryManager.BATTERY_HEALTH_GOOD: {
                        //배터리의 상태가 좋습니다.
                        String health = batteryHealthLabel + LocaleText.chooseByLanguage(
                                Mat_Motion_Detect_Video_Connect_Activity.this, "좋음", "GOOD");
                        if (batteryHealthText != null)
                            batteryHealthText.setText(health);
                        break;
                    }
                    case BatteryManager.BATTERY_HEALTH_OVERHEAT:{
                        //배터리의 온도가 높습니다.
                        String health = batteryHealthLabel + LocaleText.chooseByLanguage(
                                Mat_Motion_Detect_Video_Connect_Activity.this, "과열상태", "OVER-HEAT");
                        if (batteryHealthText != null)
                            batteryHealthText.setText(health);

                        sendBatteryWarning();
                        finish();
                        break;
                    }
                    case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE: {
                        //배터리의 과전압 상태입니다.
                        String health = batteryHealthLabel + LocaleText.chooseByLanguage(
                                Mat_Motion_Detect_Video_Connect_Activity.this, "과전압", "OVER-VOLTAGE");
                        if (batteryHealthText != null)
                            batteryHealthText.setText(health);

                        sendBatteryWarning();

                        finish();
                        break;
                    }
                    case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:{
                        //배터리의 이상이 발생하였습니다.
                        String health = batteryHealthLabel + LocaleText.chooseByLanguage(
                                Mat_Motion_Detect_Video_Connect_Activity.this, "알수 없는 오류 발생", "UNSPECIFIED-ERROR");
                        if (batteryHealthText != null)
                            batteryHealthText.setText(health);

                        sendBatteryWarning();

                        finish();
                        break;
                    }
                    case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                    default:
                        break;
                }
            }
        };

    }


    /**
     * requestWindowFeature has to run before setContentView. A missing sign-in finishes the
     * activity before any view or listener is set up, which is why onDestroy checks motionTimer
     * before releasing the camera.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CrashReporter.init(this);
        CrashReporter.logField(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_motion_detect_connect_layout);

        started = false;
        surfaceReady = false;

        detectionState = new MotionState();

        // Both the snapshot and the video uploads use the Drive clients built here from the last
        // signed-in account.
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (signInAccount == null) {
            Toast.makeText(this, LocaleText.chooseByLanguage(this,
                    "재로그인이 필요합니다.", "Please login again."), Toast.LENGTH_SHORT).show();
            CrashReporter.reportPairTrace(TAG, "onCreate()", "Google Signin account == NULL");
            finish();
            return;
        } else {
            driveClient = Drive.getDriveClient(getApplicationContext(), signInAccount);
            driveResourceClient = Drive.getDriveResourceClient(getApplicationContext(), signInAccount);
        }

        AnalyticsLogger.logCustomString("MOTION_DETECT", "USER_ID", new AppPrefs(this).getUserIdOrExit());

        // Lets the window show over the lock screen and dismiss the keyguard, so monitoring can
        // run on a locked device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        waitingMessage = LocaleText.chooseByLanguage(this,
                "잠시 후 시작합니다. 기다려주세요.",
                "Wait for starting motion detection.");
        runningMessage = LocaleText.chooseByLanguage(this,
                "침입자 감시를 시작합니다.",
                "Motion detection is running.");
        stoppedMessage = LocaleText.chooseByLanguage(this,
                "침입자 감시를 중지합니다.",
                "Motion detection is stopped.");
        detectedMessage = LocaleText.chooseByLanguage(this,
                "침입자가 감지되었습니다. 녹화를 시작합니다.",
                "Motion detected! Start Recording");
        stoppedRecordingMessage = LocaleText.chooseByLanguage(this,
                "녹화를 중지하였습니다.",
                "Stopped Recording.");
        keepRecordingMessage = LocaleText.chooseByLanguage(this,
                "녹화를 계속합니다.",
                "Motion detected! Keep Recording.");
        stopSoonMessage = LocaleText.chooseByLanguage(this,
                "잠시후 녹화를 중지합니다.",
                "Stop recording in few seconds.");
        uploadingMessage = LocaleText.chooseByLanguage(this,
                "구글 드라이브에 업로딩 중입니다..",
                "Uploading Video in Google Drive.");
        uploadCompleteMessage =  LocaleText.chooseByLanguage(this,
                "구글 드라이브에 업로딩 완료",
                "Uploading Complete.");
        encodingMessage = LocaleText.chooseByLanguage(this,
                "영상 인코딩 중... 잠시만 기다려주세요...",
                "Video is now encoding, please wait...");

        detectCount = 0;

        // The saved sensitivity and threshold are stored as strings. MotionState's current values
        // serve as defaults when a key is absent, and Integer.parseInt throws on a non-numeric
        // value.
        detectionState.sensitivity = Integer.parseInt(
                new AppPrefs(this).getString("motion_SENSITIVITY_VAL", "" + detectionState.sensitivity));

        detectionState.threshold = Integer.parseInt(
                new AppPrefs(this).getString("motion_THRESHOLD_VAL", "" + detectionState.threshold));

        connectingText = (TextView)findViewById(R.id.textView_motion_connecting);
        countText = (TextView)findViewById(R.id.textView_motion_detect_count);
        countText.setText("0");
        stateText = (TextView)findViewById(R.id.textView_motion_state);
        stateText.setText(waitingMessage);
        progressBar = (ProgressBar)findViewById(R.id.progressBar_prd_count);

        closeButton = (ImageButton)findViewById(R.id.imageButton_motion_detection_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashReporter.logField(TAG, "Motion_detection_close_bt:onClick()");
                handleCloseRequest();
            }
        });

        // The label names whichever camera the stored preference selects; the switch button later
        // flips the same preference.
        if (new AppPrefs(this).getBoolean("is_cctv_front_camera_use")) {
            if (connectingText != null)
                connectingText.setText(getString(R.string.Motion_Detect_Connect_Activity_2));
        } else {
            if (connectingText != null)
                connectingText.setText(getString(R.string.Motion_Detect_Connect_Activity_3));
        }
        // The stored setting, default 1, indexes the motion_sensitivity label array, so it must
        // stay within that array's length.
        int sensitivityValue = Integer.parseInt(new SettingsStore(this)
                .getString(SettingsStore.SettingKeys.motionSensKey, "1"));
        String[] motionSens = getResources().getStringArray(R.array.motion_sensitivity);
        String sensitivityLabel = motionSens[sensitivityValue];
        // sPct maps sensitivity 1..80 onto 100..0 percent, and tPct maps threshold 0..20 onto
        // 100..0 percent. For example, sensitivity 40 gives (80 - 40) / 79 * 100 = 50.6, truncated
        // to 50, and threshold 5 gives (20 - 5) / 20 * 100 = 75.
        int sPct = (int)((80.0 - (double) detectionState.sensitivity) / (80.0 - 1.0) * 100.0);
        int tPct = (int)((20.0 - (double) detectionState.threshold) / 20.0 * 100.0);
        String ratio = sensitivityLabel + ": S=" + sPct + "% T=" + tPct + "%";
        TextView savedSens = (TextView)findViewById(R.id.textView_saved_sentivity);
        savedSens.setText(ratio);
        motionTimer = (MyChronometer)findViewById(R.id.chronometer_motion_start);
        motionTimer.setVisibility(View.INVISIBLE);

        batteryHealthText = (TextView)findViewById(R.id.textView_motion_connect_bat_health);
        batteryTempText = (TextView)findViewById(R.id.textView_motion_connect_bat_temp);

        batteryHealthLabel = LocaleText.chooseByLanguage(this, "배터리 상태:", "Battery Health:");
        batteryTempLabel = LocaleText.chooseByLanguage(this, "배터리 온도:", "Battery Temperature:");

        deviceName = new AppPrefs(this).getString("device_name", DeviceUtils.getDeviceName());

        logoView = (ImageView)findViewById(R.id.imageView_logo_motion);

        // Opening the menu grows the preview to full screen and hides the logo; closing it shrinks
        // the preview to 1x1 pixels behind the logo while the camera keeps running. The size
        // change reaches surfaceChanged, which restarts the camera and countdown once surfaceReady
        // is set.
        final FloatingActionMenu floatingMenu = (FloatingActionMenu)findViewById(R.id.float_camera_menu);
        floatingMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(floatingMenu.isOpened()) {
                    logoView.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
                    params.width = 1;
                    params.height = 1;
                    surfaceView.setLayoutParams(params);
                    floatingMenu.toggle(false);
                } else {
                    logoView.setVisibility(View.INVISIBLE);
                    ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    surfaceView.setLayoutParams(params);
                    floatingMenu.toggle(true);
                }
            }
        });

        // Flips the stored camera choice; releaseCamera then frees the current camera and
        // startRecording reopens one from that preference with a fresh countdown. Refused while a
        // clip is encoding or uploading.
        FloatingActionButton reverseButton = (FloatingActionButton)findViewById(R.id.float_motion_cameraswitch);
        reverseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (processing || uploading) {
                    Toast.makeText(Mat_Motion_Detect_Video_Connect_Activity.this,
                            R.string.error_wait, Toast.LENGTH_SHORT).show();
                } else {
                    boolean isFrontCam = !new AppPrefs(Mat_Motion_Detect_Video_Connect_Activity.this)
                            .getBoolean("is_cctv_front_camera_use");
                    new AppPrefs(Mat_Motion_Detect_Video_Connect_Activity.this)
                            .putBoolean("is_cctv_front_camera_use", isFrontCam);
                    if (isFrontCam) {
                        if (connectingText != null)
                            connectingText.setText(getString(R.string.Motion_Detect_Connect_Activity_2));
                        Toast.makeText(Mat_Motion_Detect_Video_Connect_Activity.this,
                                R.string.motion_detect_dialog_2, Toast.LENGTH_SHORT).show();
                    }else {
                        if (connectingText != null)
                            connectingText.setText(getString(R.string.Motion_Detect_Connect_Activity_3));
                        Toast.makeText(Mat_Motion_Detect_Video_Connect_Activity.this,
                                R.string.motion_detect_dialog_3, Toast.LENGTH_SHORT).show();
                    }
                    releaseCamera();
                    startRecording();
                }
            }
        });

        stopButton = (FloatingActionButton)findViewById(R.id.float_motion_camera_stop);

        // Stops when recording is armed or the countdown is still running, otherwise starts a new
        // countdown. Like the switch button, it waits while a clip is encoding or uploading.
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (processing || uploading) {
                    Toast.makeText(Mat_Motion_Detect_Video_Connect_Activity.this,
                            R.string.error_wait, Toast.LENGTH_SHORT).show();
                } else {
                    if (recording.get() || motionTimer.isRunning()) {
                        stopRecording();
                    } else {
                        startRecording();
                    }
                }
            }
        });

        // The dimmer button appears only when the keep-screen-on setting is enabled, which
        // defaults to true.
        FloatingActionButton dimmerButton = (FloatingActionButton)findViewById(R.id.float_motion_dimmerOn);
        boolean dimEnabled = new SettingsStore(this).getBoolean(
                SettingsStore.SettingKeys.keepscreenOnKey, true);
        if (dimEnabled) {
            dimmerButton.setVisibility(View.VISIBLE);
        } else {
            dimmerButton.setVisibility(View.GONE);
        }
        dimmerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Presses within 2000 ms of the previous one are ignored, so a double tap does not
                // stack dimmers.
                if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                showOverlay(10000, true); // 10초
            }
        });

        // Battery callbacks start here, before the surface exists, so a bad battery can end the
        // session even while OpenCV is still loading.
        motionSensor = new MotionDetectionController(this);
        motionSensor.setListener(temperatureListener);
        motionSensor.register();
        // Recording timeout in milliseconds from the stored seconds value, so a stored 30 becomes
        // 30000. Non-premium users get SettingsStore.SettingDefaults.defaultFrameRate seconds
        // whatever is stored.
        MotionState.timeoutMillis = Integer.parseInt(
                new SettingsStore(this).getString(
                        SettingsStore.SettingKeys.motionRecordingTimeKey, SettingsStore.SettingDefaults.defaultFrameRate)) * 1000;
        if (!IapManager.isPremium()) {
            MotionState.timeoutMillis = Integer.parseInt(SettingsStore.SettingDefaults.defaultFrameRate) * 1000;
        }

        // The camera is not opened here: surfaceCreated loads OpenCV first and calls
        // startRecording only if that succeeds.
        surfaceView = (custom_surfaceview)findViewById(R.id.surfaceView_motion_detect_connect);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        running = true;
    }

    /**
     * Replaces any existing dimmer and adds flags so the screen turns on over the lock screen.
     * transitionActive stays set until the new dimmer reports its dismissal. duration is in
     * milliseconds, as the dimmer button's 10000 shows.
     */
    public void showOverlay(int duration, boolean autoMode) {
        if (overlayDialog != null) {
            overlayDialog.hide(false);
            overlayDialog = null;
        }

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        transitionActive = true;
        overlayDialog = new ScreenDimmer(this);
        overlayDialog.setDuration(duration).setAutoCountdown(autoMode).show(
                new ScreenDimmer.DimmerListener() {
                    @Override
                    public void onDismiss() {
                        transitionActive = false;
                    }
                });
    }

    /**
     * Called for every frame of the 320x240 NV21 preview, 115200 bytes each (320 * 240 * 1.5).
     * Until recording is armed, only the first-frame snapshot happens. After that, flags set by
     * the detector callbacks decide whether the frame is pre-roll or clip, whether the clip ends,
     * and whether this frame is analysed.
     */
    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        if (data == null)
            return;
        // The snapshot's encoding, rotation and upload run on uploadThread so the preview callback
        // is not held up. The preview size is read now, while the camera is surely open.
        if (!started) {
            started = true;
            if (!(isFinishing() || isDestroyed())) {
                final String userId = new AppPrefs(this).getUserId();
                final String deviceId = DeviceUtils.getAndroidId(this);
                final Camera.Size previewSize = camera.getParameters().getPreviewSize();
                if (uploadThread == null) {
                    uploadThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            uploadFrame(userId, deviceId, data, previewSize);
                        }
                    });
                    uploadThread.start();
                }
            }
        }
        if(recording.get()) {
            // cameraReady is the detector's MOTION_DETECTED signal. The next frame consumes it and
            // switches to motionEnabled, after which every frame is appended to the clip.
            if(MotionState.cameraReady.get()) {
                MotionState.cameraReady.set(false);
                MotionState.motionEnabled.set(true);
            }
            if(MotionState.motionEnabled.get()) {
                detectionState.frameData.add(data);
                detectionState.frameTimes.add(System.nanoTime());
            } else {
                // Before motion, the buffer is a pre-roll: it is trimmed to 30 and then appended,
                // so it holds at most 31 frames. At 31 frames, one old frame is dropped before the
                // new one is added. frameTimes is trimmed in step to keep pairs aligned.
                while(detectionState.frameData.size() > 30) {
                    detectionState.frameData.remove(0);
                    detectionState.frameTimes.remove(0);
                }
                detectionState.frameData.add(data);
                detectionState.frameTimes.add(System.nanoTime());
            }
            // openCvReady is the end-of-clip signal from TIMEOUT or RECONNECTING. The camera is
            // released first so no frame is added while FrameWriteTask reads the lists, and
            // releaseCamera also clears frameRequested, so the analysis below is skipped for this
            // frame. An empty buffer only starts a new countdown.
            if(MotionState.openCvReady.get()) {
                releaseCamera();
                if (detectionState.frameData.size() > 0) {
                    startMotionProcessing();
                } else {
                    startRecording();
                }
            }
            if(frameRequested.get()){
                frameRequested.set(false);
                // The NV21 buffer is viewed as a 360x320 single-channel Mat: 240 luma rows plus
                // 120 interleaved chroma rows of 320 bytes. COLOR_YUV2GRAY_NV21 keeps the 240x320
                // luma plane.
                Mat img = new Mat(360, 320, org.opencv.core.CvType.CV_8UC1);
                img.put(0, 0, data);
                Imgproc.cvtColor(img, img, Imgproc.COLOR_YUV2GRAY_NV21);
                // GaussianBlur needs an odd kernel, so 2 * sensitivity + 1 is used; sensitivity 10
                // gives 21x21. Larger sensitivity values blur away more small changes before
                // subtraction.
                int kernel_size = (int)(2.0 * detectionState.sensitivity + 1);
                Imgproc.GaussianBlur(img, img, new org.opencv.core.Size(kernel_size , kernel_size), 0.0);
                // A learning rate of 0.1 weights this frame at one tenth when updating the
                // background model, so the model follows slow scene changes.
                backgroundSubtractor.apply(img, foregroundMask, 0.1);
                img.release();
                // The grey image is freed once the mask exists; the detector works only from
                // foregroundMask and detectionState.
                frameProcessor = new MotionDetector(foregroundMask, detectionState);

                // The count is shown against the threshold that startRecording set as the bar's
                // maximum.
                frameProcessor.setMotionListener(new FrameAnalyzer.MotionListener() {
                    @Override
                    public void onMotionCount(int count) {
                        progressBar.setProgress(count);
                    }
                }).start(new MotionDetector.StateListener() {
                    // MOTION_DETECTED raises cameraReady for the buffer switch, TIMEOUT and
                    // RECONNECTING raise openCvReady to end the clip, and WAITING and
                    // MOTION_ONGOING only change the text. Every branch then falls through to set
                    // frameRequested, so the next frame is analysed.
                    @Override
                    public void onState(int state) {
                        if (state == MotionDetector.State.MOTION_DETECTED) {
                            // 녹화 시작
                            MotionState.cameraReady.set(true);
                            onMotionDetected();
                        } else if (state == MotionDetector.State.TIMEOUT) {
                            // 녹화 중단
                            MotionState.openCvReady.set(true);
                            onRecordingStopped();
                        } else if (state == MotionDetector.State.RECONNECTING) {
                            // 녹화 중단
                            MotionState.openCvReady.set(true);
                            onRecordingStopped();
                        } else if (state == MotionDetector.State.FRAME_DONE) {
                        } else if (state == MotionDetector.State.WAITING) {
                            // 녹화 대기, 잠시 후 중단
                            if (stateText != null)
                                stateText.setText(stopSoonMessage);
                        } else if (state == MotionDetector.State.MOTION_ONGOING) {
                            // 녹화 유지 메시지
                            if (stateText != null)
                                stateText.setText(keepRecordingMessage);
                        } else if (state == MotionDetector.State.ERROR) {
                            // On ERROR the buffer returns to pre-roll mode. If a clip is being
                            // encoded, its encoder is stopped, the file is given to the media
                            // scanner and the state is cleared, with no upload.
                            MotionState.motionEnabled.set(false);
                            if (processing) {
                                if (recorder != null) {
                                    try {
                                        recorder.stopRecording(new VideoEncoder.Listener() {
                                            @Override
                                            public void onFinished(String path) {
                                                scanFile(path);
                                            }
                                        });
                                        processing = false;
                                        recorder = null;
                                    } catch (Exception e1) {
                                        CrashReporter.recordException(e1);
                                    }
                                }
                            }
                        }
                        frameRequested.set(true);
                    }
                });
            }
        }
    }

    /**
     * Registers the finished file with the media scanner on its own thread; no scan-complete
     * callback is passed.
     */
    private void scanFile(final String path) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                MediaScannerConnection.scanFile(Mat_Motion_Detect_Video_Connect_Activity.this,
                        new String[] { path }, null, null);
            }
        }.start();
    }

    /**
     * Runs on uploadThread: NV21 to JPEG, decode to Bitmap, optional rotation, timestamp label,
     * JPEG again, then the Drive upload is posted to the main looper. On success, each viewer
     * device gets a message holding the header, device name, the returned Drive value and this
     * device's Android id.
     */
    private void uploadFrame(final String userId, final String deviceId, final byte[] frame, Camera.Size previewSize) {
        // 서버에 이미지 업로딩
        final YuvImage image = new YuvImage(frame, ImageFormat.NV21,
                320, 240, null);
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        // The crop rectangle is the preview size read when the frame arrived. It matches the
        // 320x240 frame only while startCamera's preview size holds.
        image.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 100, bs);

        // 영상 대표 프레임 시간
        byte[] jpegFrameData = bs.toByteArray();
        // The label is the time the snapshot is processed, drawn along the bottom edge by
        // drawLabel.
        final String frameTimeStr = DeviceUtils.getDateTimeDotted();

        // 방향 정보가 있으면 프레임 회전
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpegFrameData, 0, jpegFrameData.length);
        OrientationHelper helper = rotationHelper;   // onDestroy may clear the field meanwhile
        if (helper != null) {
            int rotation = helper.getRotation();
            bitmap = rotateBitmap(bitmap, rotation);
            bitmap = drawLabel(bitmap, frameTimeStr);
        } else {
            bitmap = drawLabel(bitmap, frameTimeStr);
        }
        final byte[] jpegDate = toJpegBytes(bitmap);

        // The Drive upload and its callbacks are started from the main thread; only the image work
        // stays on the worker.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 대표 프레임 드라이브에 업로드
                final String fileName = DeviceUtils.getTimestampFileName() + ".jpeg";
                DriveImageHandler driveHandler = new DriveImageHandler(driveClient, driveResourceClient);

                DriveImageHandler.ImageCallback callback = new DriveImageHandler.ImageCallback() {
                    @Override
                    public void onDriveId(final String msg) {
                        CrashReporter.logJson(TAG, "Uploading()", "Success");
                        new ViewerDeviceFetcher().fetchViewerDevicesByMac(
                                userId, deviceId, new ViewerDeviceFetcher.DeviceListCallback() {
                            @Override
                            public void onResult(String[] macs) {
                                // No viewers, or an activity already closing, means no toast and
                                // no messages.
                                if (macs == null || macs.length <= 0) {
                                    return;
                                }
                                if (isFinishing() || isDestroyed()) {
                                    return;
                                }
                                CrashReporter.logField(TAG, "Send_Detected_Notification_Msg()");
                                Toast.makeText(Mat_Motion_Detect_Video_Connect_Activity.this,
                                        R.string.motion_init_picture_send, Toast.LENGTH_SHORT).show();
                                for (int i = 0; i < macs.length; i++) {
                                    String andId = macs[i];
                                    String token = DeviceUtils.getRegistrationId(Mat_Motion_Detect_Video_Connect_Activity.this);
                                    String prefName = new AppPrefs(Mat_Motion_Detect_Video_Connect_Activity.this).getString("device_name", DeviceUtils.getDeviceName());
                                    String devId = DeviceUtils.getAndroidId(Mat_Motion_Detect_Video_Connect_Activity.this);
                                    String m = GcmMessageSender.GcmHeaders.headerMotionPic + "," + prefName + "," + msg + "," + devId;
                                    GcmMessageSender sender = new GcmMessageSender(Mat_Motion_Detect_Video_Connect_Activity.this);
                                    sender.sendMessageBack(Mat_Motion_Detect_Video_Connect_Activity.this, andId, token, userId, m);
                                }
                            }
                        });
                    }
                };
                driveHandler.setCallback(callback).upload(jpegDate, fileName);
            }
        });
    }

    /**
     * Clears every hand-off flag first, so a restart never inherits a pending motion or
     * end-of-clip signal. It opens a camera only when none is held, so callers release first. The
     * preview is fixed at 320x240 NV21, the size the Mat, YuvImage and VideoEncoder dimensions
     * depend on.
     */
    public void startCamera(boolean isFrontCam) {

        MotionState.cameraReady.set(false);
        MotionState.motionEnabled.set(false);
        MotionState.openCvReady.set(false);
        frameRequested.set(false);

        if (camera == null) {
            int camNum = Camera.getNumberOfCameras();
            // With no camera at all the activity finishes, and onDestroy does the cleanup.
            if(camNum == 0) {
                Toast.makeText(Mat_Motion_Detect_Video_Connect_Activity.this,
                        LocaleText.chooseByLanguage(this, "카메라가 없습니다.","There are no Camera available"),
                        Toast.LENGTH_SHORT).show();
                finish();
            } else {
                int displayOrientation = 0;
                try {
                    if (isFrontCam) {
                        camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
                        displayOrientation = computeDisplayOrientation(Camera.CameraInfo.CAMERA_FACING_FRONT);
                    } else {
                        camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
                        displayOrientation = computeDisplayOrientation(Camera.CameraInfo.CAMERA_FACING_BACK);
                    }
                } catch (Exception e) {
                    // Opening usually fails when another app holds the camera; the partial camera
                    // is freed, the error recorded, and the activity finishes.
                    if (camera != null) {
                        camera.release();
                        camera = null;
                    }
                    CrashReporter.recordException(e);
                    Toast.makeText(Mat_Motion_Detect_Video_Connect_Activity.this, R.string.camera_already_using_warning, Toast.LENGTH_SHORT).show();
                    finish();
                }
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    // The encoder gets the preview size, the display orientation computed above
                    // and the facing, so every reopen yields an encoder matching the current
                    // camera.
                    recorder = new VideoEncoder(
                            this,
                            320, 240,
                            displayOrientation, "SeeCiTV_MotionDetection_Test320x240", isFrontCam);
                    parameters.setPreviewFormat(ImageFormat.NV21);
                    parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                    parameters.setPreviewSize(320, 240);

                    camera.setParameters(parameters);
                    // Frames now reach onPreviewFrame, but they are buffered only once the
                    // countdown arms recording.
                    camera.setPreviewCallback(this);
                    camera.setPreviewDisplay(surfaceHolder);
                    camera.startPreview();
                    previewing = true;

                } catch (Exception e) {
                    CrashReporter.recordException(e);
                }
            }
        }
    }

    /**
     * Turns the display rotation into degrees and combines it with the sensor's mounting angle.
     * The result is also applied to the camera field, so a camera must already be open when this
     * is called.
     */
    public int computeDisplayOrientation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = Mat_Motion_Detect_Video_Connect_Activity.this.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break; // Natural orientation
            case Surface.ROTATION_90:
                degrees = 90;
                break; // Landscape left
            case Surface.ROTATION_180:
                degrees = 180;
                break;// Upside down
            case Surface.ROTATION_270:
                degrees = 270;
                break;// Landscape right
        }
        int displayOrientation = 0;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front example: sensor 270 with ROTATION_90 gives (270 + 90) % 360 = 0, then (360 -
            // 0) % 360 = 0 to undo the mirror.
            displayOrientation = (info.orientation + degrees) % 360;
            displayOrientation = (360 - displayOrientation) % 360;  // compensate the mirror
        } else {  // back-facing
            // Back example: sensor 90 with ROTATION_0 gives (90 - 0 + 360) % 360 = 90; adding 360
            // keeps the sum non-negative before the modulo.
            displayOrientation = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(displayOrientation);
        return displayOrientation;
    }

    private void startMotionProcessing() {
            // writer keeps this encoder because recorder may be set to null by the time
            // onCancelled runs.
            final VideoEncoder writer = recorder;
            // The task writes frameData and frameTimes into recorder; the lists are passed by
            // reference, so the camera must stay released while it runs.
            frameWriteTask = new FrameWriteTask(recorder, detectionState.frameData, detectionState.frameTimes) {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    if (stateText != null)
                        stateText.setText(encodingMessage);
                    processing = true;
                    // Progress counts frame indexes 0..size-1, so a 31-frame buffer gives a
                    // maximum of 30.
                    progressBar.setMax(detectionState.frameData.size() - 1);
                }

                @Override
                protected void reportProgress(Integer... progress) {
                    int count = (int)progress[0];
                    progressBar.setProgress(count);
                };

                @Override
                protected void finish(Void result) {
                    super.finish(result);
                    // The clip is stopped, scanned and uploaded only while processing is still
                    // set; uploadVideo's success callback later restarts detection.
                    if(processing) {
                        String path = recorder.stopRecording(new VideoEncoder.Listener() {
                            @Override
                            public void onFinished(String path) {
                                scanFile(path);
                            }
                        });
                        uploadVideo(path);
                        recorder = null;
                        processing = false;
                    }
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    // releaseCamera and stopRecording clear processing right after cancelling.
                    // The encoder is then only closed, here, after the last frame was written;
                    // it is stopped and uploaded only when processing is still set.
                    if(!processing) {
                        writer.stopRecording(new VideoEncoder.Listener() {
                            @Override
                            public void onFinished(String path) {
                                scanFile(path);
                            }
                        });
                    } else {
                        try {
                            String path = recorder.stopRecording(new VideoEncoder.Listener() {
                                @Override
                                public void onFinished(String path) {
                                    scanFile(path);
                                }
                            });
                            processing = false;
                            recorder = null;
                            uploadVideo(path);
                        } catch (Exception e1) {
                            CrashReporter.recordException(e1);
                        }
                    }
                }
            };
            frameWriteTask.execute();
    }

    /**
     * This is the only place detection resumes after a clip: startRecording runs from the Drive
     * success callback unless the activity is finishing. The camera stays released until then.
     */
    private void uploadVideo(final String path) {
        if (stateText != null)
            stateText.setText(uploadingMessage);
        final String fileName = DeviceUtils.getTimestampFileName() + ".mp4";
        uploading = true;

        DriveVideoHandler driveHandler = new DriveVideoHandler(driveClient, driveResourceClient);

        DriveVideoHandler.VideoCallback callback = new DriveVideoHandler.VideoCallback() {
            @Override
            public void onDriveId(String driveId) {
                if (stateText != null)
                    stateText.setText(uploadCompleteMessage);
                new UserDatabase().recordMotionAnalytics(Mat_Motion_Detect_Video_Connect_Activity.this);

                sendDetectedNotification(DeviceUtils.getDateTimeDotted());   // the viewer's notice: name, time
                Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                // Notification mode 0 plays a tone and mode 1 vibrates for 1000 ms; any other mode
                // gives neither.
                if(DeviceUtils.getNotificationMode(Mat_Motion_Detect_Video_Connect_Activity.this) == 0) {
                    DeviceUtils.playTone(27, 600);
                } else if (DeviceUtils.getNotificationMode(Mat_Motion_Detect_Video_Connect_Activity.this) == 1) {
                    v.vibrate(1000);
                }
                // uploading is cleared before the restart, so the buttons accept input again once
                // the new countdown begins.
                uploading = false;
                if (!isFinishing() && !isDestroyed()) {
                    startRecording();
                }
            }
        };
        driveHandler.setCallback(callback).upload(path, fileName);
    }

    /**
     * Starts the five-second countdown and opens the camera; frames are buffered only after the
     * tick listener arms recording. The listener is reattached only when missing, because the
     * countdown removes it when it ends. The bar's maximum becomes threshold, matching the
     * detector's count.
     */
    private void startRecording() {
        stopButton.setImageDrawable(ContextCompat.getDrawable(
                this, R.drawable.ic_pause_white_24px));
        if (stateText != null)
            stateText.setText(waitingMessage);
        progressBar.setProgress(0);
        progressBar.setMax(detectionState.threshold);
        motionTimer.setVisibility(View.VISIBLE);
        motionTimer.setBase(SystemClock.elapsedRealtime());
        if (motionTimer.getOnChronometerTickListener() == null)
            motionTimer.setOnChronometerTickListener(tickListener);
        motionTimer.start();

        // The camera choice is reread here, which is how the switch button's new preference takes
        // effect.
        boolean infrontCam = new AppPrefs(Mat_Motion_Detect_Video_Connect_Activity.this)
                .getBoolean("is_cctv_front_camera_use");
        startCamera(infrontCam);
    }

    /**
     * Full stop: ends the countdown and analysis, cancels any running encode, stops and frees the
     * camera and clears every hand-off flag. stopPreview runs only while previewing, and the
     * preview callback is removed before release.
     */
    private void releaseCamera() {
        motionTimer.setVisibility(View.INVISIBLE);
        motionTimer.stop();
        recording.set(false);
        if(frameProcessor != null) {
            frameProcessor.stop();
            frameProcessor = null;
        }
        // processing is cleared right after cancel, which makes onCancelled close the encoder
        // through writer without uploading.
        if(processing && frameWriteTask != null) {
            frameWriteTask.cancel(true);
            processing = false;
        }
        if(camera != null) {
            if (previewing)
                camera.stopPreview();
            camera.setPreviewCallback(null);
            previewing = false;
            camera.release();
            camera = null;
        }
        MotionState.busy.set(false);
        MotionState.cameraReady.set(false);
        MotionState.motionEnabled.set(false);
        MotionState.openCvReady.set(false);
        frameRequested.set(false);
    }

    /**
     * Does what releaseCamera does except free the camera: the preview keeps running, but with
     * recording false onPreviewFrame ignores the frames. A later startRecording finds the camera
     * open and keeps it along with its encoder.
     */
    private void stopRecording() {
        stopButton.setImageDrawable(ContextCompat.getDrawable(
                this, R.drawable.ic_play_arrow_white_24px));
        if (stateText != null)
            stateText.setText(stoppedMessage);
        progressBar.setProgress(0);
        progressBar.setMax(detectionState.threshold);
        motionTimer.setVisibility(View.INVISIBLE);
        motionTimer.stop();
        recording.set(false);
        if(frameProcessor != null) {
            frameProcessor.stop();
            frameProcessor = null;
        }
        if(processing && frameWriteTask != null) {
            frameWriteTask.cancel(true);
            processing = false;
        }
        MotionState.busy.set(false);
        MotionState.cameraReady.set(false);
        MotionState.motionEnabled.set(false);
        MotionState.openCvReady.set(false);
        frameRequested.set(false);
    }

    /**
     * Runs from the MOTION_DETECTED state. It counts the detection, notifies by the chosen mode
     * (mode 0 a tone, mode 1 a 200 ms vibration) and restarts motionTimer from zero. The countdown
     * listener was removed when the countdown ended, so this restart does not arm recording again.
     */
    private void onMotionDetected() {
        try {
            detectCount++;
            if (countText != null)
                countText.setText("" + detectCount);
            if (stateText != null)
                stateText.setText(detectedMessage);

            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (DeviceUtils.getNotificationMode(Mat_Motion_Detect_Video_Connect_Activity.this) == 0) {
                DeviceUtils.playDefaultTone();
            } else if (DeviceUtils.getNotificationMode(Mat_Motion_Detect_Video_Connect_Activity.this) == 1) {
                v.vibrate(200);
            }
            motionTimer.setVisibility(View.VISIBLE);
            motionTimer.setBase(SystemClock.elapsedRealtime());
            motionTimer.start();
        } catch (Exception e) {
            CrashReporter.recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Runs from TIMEOUT and RECONNECTING. The clip itself is ended by the openCvReady flag on the
     * next frame; this only updates the text and notifies (mode 1 vibrates 500 ms).
     */
    private void onRecordingStopped() {
        try {
            if (stateText != null)
                stateText.setText(stoppedRecordingMessage);
            motionTimer.stop();
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (DeviceUtils.getNotificationMode(Mat_Motion_Detect_Video_Connect_Activity.this) == 0) {
                DeviceUtils.playTone(28, 400);
            } else if (DeviceUtils.getNotificationMode(Mat_Motion_Detect_Video_Connect_Activity.this) == 1) {
                v.vibrate(500);
            }
        } catch (Exception e) {
            CrashReporter.recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * The orientation helper is created once and re-enabled on every resume; onDestroy disables
     * and drops it.
     */
    @Override
    protected void onResume() {
        CrashReporter.logField(TAG, "onResume()");
        super.onResume();
        running = true;
        if (rotationHelper == null) {
            rotationHelper = new OrientationHelper();
        }
        rotationHelper.enable(this, this);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        CrashReporter.logField(TAG, "onUserLeaveHint()");
    }

    @Override
    protected void onPause() {
        CrashReporter.logField(TAG, "onPause()");
        super.onPause();
    }

    /**
     * releaseCamera uses motionTimer, so it runs only if onCreate got far enough to set it. After
     * local cleanup, the motion flag in the user database is cleared; once that task completes,
     * devices are told to reload and the requesting device is told detection stopped.
     */
    @Override
    protected void onDestroy() {
        CrashReporter.logField(TAG, "onDestroy()");
        if (motionTimer != null)
            releaseCamera();
        if (overlayDialog != null) {
            if (overlayDialog.isDimmed())
                overlayDialog.hide(false);
            overlayDialog = null;
        }
        // Cancels an encode that releaseCamera skipped because processing was already clear.
        if (frameWriteTask != null) {
            frameWriteTask.cancel(true);
            frameWriteTask = null;
        }
        // Interrupting does not stop an upload already posted to the main looper; it only drops
        // this activity's reference.
        if (uploadThread != null) {
            uploadThread.interrupt();
            uploadThread = null;
        }
        if (rotationHelper != null) {
            rotationHelper.disable();
            rotationHelper = null;
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
        if (motionSensor != null) {
            motionSensor.unregister(); motionSensor = null;
        }
        if (motionTimer != null) {
            motionTimer.stop(); motionTimer = null;
        }

        Toast.makeText(this, LocaleText.chooseByLanguage(this,
                "침입자 감시를 종료합니다.",
                "Stop Motion Detection"), Toast.LENGTH_SHORT).show();

        final String userId = new AppPrefs(this).getUserIdOrExit();
        new UserDatabase().setMotionDetect(this, userId, false, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if(task.isComplete()) {
                    new DeviceMessenger().sendReload(Mat_Motion_Detect_Video_Connect_Activity.this);
                    String msgInstr = GcmMessageSender.GcmHeaders.returnMotionState + "," +
                            getString(R.string.MainActivity_Service_Broadcast_5);
                    GcmMessageSender sender = new GcmMessageSender(Mat_Motion_Detect_Video_Connect_Activity.this);
                    sender.sendMessageBackToSender(Mat_Motion_Detect_Video_Connect_Activity.this, msgInstr);
                }
            }
        });
        // Drops view and state references held by this instance; later callbacks already check
        // these views for null before use.
        logoView = null;
        batteryTempText = null;
        batteryHealthText = null;
        connectingText = null;
        countText = null;
        stateText = null;
        surfaceView = null;
        surfaceHolder = null;
        detectionState = null;

        running = false;

        // The finish callback runs before super.onDestroy, after running has been cleared, so
        // isRunning already reports false inside it.
        invokeFinishCallback();

        super.onDestroy();
    }

    /**
     * Consumes the extra: it is removed after reading, so a second surfaceCreated does not report
     * the remote start again.
     */
    private boolean isRemoteRequest() {
        Intent intent = getIntent();
        if (intent != null) {
            boolean req = intent.getBooleanExtra(RemoteRequestExtras.remoteRequestKey, false);
            CrashReporter.logField(TAG, "check_if_remote_request_on():flag=" + req);
            intent.removeExtra(RemoteRequestExtras.remoteRequestKey);
            return req;
        } else {
            return false;
        }
    }

    /**
     * fileName receives the time string passed by uploadVideo. Each viewer gets the header, device
     * name, that string and this device's Android id.
     */
    private void sendDetectedNotification(final String fileName) {
        final String ownerId = new AppPrefs(this).getUserIdOrExit();
        final String q_android_id = DeviceUtils.getAndroidId(this);

        new ViewerDeviceFetcher().fetchViewerDevicesByMac(ownerId, q_android_id,
                new ViewerDeviceFetcher.DeviceListCallback() {
            @Override
            public void onResult(String[] macs) {
                if(macs != null && macs.length > 0) {
                    CrashReporter.logField(TAG, "Send_Detected_Notification_Msg()");
                    String userId = new AppPrefs(Mat_Motion_Detect_Video_Connect_Activity.this).getUserIdOrExit();
                    String regId = DeviceUtils.getRegistrationId(Mat_Motion_Detect_Video_Connect_Activity.this);
                    String device_id = DeviceUtils.getAndroidId(Mat_Motion_Detect_Video_Connect_Activity.this);
                    for(int i = 0; i < macs.length; i++) {
                        String andId = macs[i];
                        String m = GcmMessageSender.GcmHeaders.returnMDetected + "," +
                                deviceName + "," + fileName + "," + device_id;
                        GcmMessageSender sender = new GcmMessageSender(Mat_Motion_Detect_Video_Connect_Activity.this);
                        sender.sendMessageBack(Mat_Motion_Detect_Video_Connect_Activity.this, andId, regId, userId, m);
                    }
                }
            }
        });
    }

    /**
     * Tells every viewer that detection stopped because of bad battery health; the caller finishes
     * right after, without waiting for the lookup.
     */
    private void sendBatteryWarning() {
        final String ownerId = new AppPrefs(this).getUserIdOrExit();
        final String q_android_id = DeviceUtils.getAndroidId(this);
        new ViewerDeviceFetcher().fetchViewerDevicesByMac(ownerId,q_android_id
                , new ViewerDeviceFetcher.DeviceListCallback() {
            @Override
            public void onResult(String[] macs) {
                if(macs != null && macs.length > 0) {
                    CrashReporter.logField(TAG, "Send_Battery_Notification_Msg()");
                    String userId = new AppPrefs(Mat_Motion_Detect_Video_Connect_Activity.this).getUserIdOrExit();
                    String regId = DeviceUtils.getRegistrationId(Mat_Motion_Detect_Video_Connect_Activity.this);
                    for(int i = 0; i < macs.length; i++) {
                        String andId = macs[i];
                        String m = GcmMessageSender.GcmHeaders.returnWarning + "," +
                                LocaleText.chooseByLanguage(Mat_Motion_Detect_Video_Connect_Activity.this,
                                        "침임자 감시 종료: 배터리 상태 나쁨",
                                        "Motion Detection Stopped (Battery Bad Warn)");
                        GcmMessageSender sender = new GcmMessageSender(Mat_Motion_Detect_Video_Connect_Activity.this);
                        sender.sendMessageBack(Mat_Motion_Detect_Video_Connect_Activity.this, andId, regId, userId, m);
                    }
                }
            }
        });
    }

    /**
     * Same flow as sendBatteryWarning with the low-battery text; it runs from the 5 percent check.
     */
    private void sendBatteryLowWarning() {
        final String ownerId = new AppPrefs(this).getUserIdOrExit();
        final String q_android_id = DeviceUtils.getAndroidId(this);
        new ViewerDeviceFetcher().fetchViewerDevicesByMac(ownerId,q_android_id
                , new ViewerDeviceFetcher.DeviceListCallback() {
            @Override
            public void onResult(String[] macs) {
                if(macs != null && macs.length > 0) {
                    CrashReporter.logField(TAG, "Send_Battery_level_Notification_Msg()");
                    String userId = new AppPrefs(Mat_Motion_Detect_Video_Connect_Activity.this).getUserIdOrExit();
                    String regId = DeviceUtils.getRegistrationId(Mat_Motion_Detect_Video_Connect_Activity.this);
                    for(int i = 0; i < macs.length; i++) {
                        String andId = macs[i];
                        String m = GcmMessageSender.GcmHeaders.returnWarning + "," +
                                LocaleText.chooseByLanguage(Mat_Motion_Detect_Video_Connect_Activity.this,
                                        "침임자 감시 종료: 배터리 부족",
                                        "Motion Detection Stopped (Battery Low)");
                        GcmMessageSender sender = new GcmMessageSender(
                                Mat_Motion_Detect_Video_Connect_Activity.this);
                        sender.sendMessageBack(Mat_Motion_Detect_Video_Connect_Activity.this, andId, regId, userId, m);
                    }
                }
            }
        });
    }

    /**
     * Time of the last accepted close request, for the 2000 ms debounce in handleCloseRequest.
     */
    private long lastCloseTime = 0;
    /**
     * Back is consumed on key down so the default finish does not run; onKeyUp handles it instead.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CrashReporter.logField(TAG, "onKeyDown()");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CrashReporter.logField(TAG, "onKeyUp() > keyPress_Close()");
            handleCloseRequest();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Requests within 2000 ms of the last one are ignored. The camera is released before finish so
     * the main activity can open it, and onDestroy then does the rest of the cleanup.
     */
    public void handleCloseRequest() {
        if (SystemClock.elapsedRealtime() - lastCloseTime < 2000) {
            return;
        }
        lastCloseTime = SystemClock.elapsedRealtime();
        CrashReporter.logField(TAG, "keyPress_Close()");
        releaseCamera();
        finish();
        MainReceiverRegistry.MainNavigator.openMainActivity(this);
    }

    /**
     * OpenCV must load before the subtractor and mask exist, so the camera is started only from
     * the load callback. A failed load leaves surfaceReady false, and no detection starts from
     * here.
     */
    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        OpenCvLoader loader = new OpenCvLoader(this);
        loader.load(new OpenCvLoader.Callback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    CrashReporter.logField(TAG, "OpenCV LoaderCallbackInterface: loaded successfully");
                    foregroundMask = new Mat();
                    backgroundSubtractor = Video.createBackgroundSubtractorMOG2();
                    // isPortait holds the front-camera preference and picks the state message sent
                    // back to the requesting device.
                    boolean isPortait = new AppPrefs(Mat_Motion_Detect_Video_Connect_Activity.this)
                            .getBoolean("is_cctv_front_camera_use");
                    surfaceReady = true;
                    startRecording();
                    // Only a remote start sends the state back and sets the motion flag in the
                    // user database; onDestroy clears that flag in every case.
                    if (isRemoteRequest()) {
                        String stateMessage;
                        if (isPortait) {
                            stateMessage = getString(R.string.MainActivity_Service_Broadcast_2);
                        } else {
                            stateMessage = getString(R.string.MainActivity_Service_Broadcast_3);
                        }
                        String msgInstr = GcmMessageSender.GcmHeaders.returnMotionState + "," + stateMessage;
                        GcmMessageSender sender = new GcmMessageSender(Mat_Motion_Detect_Video_Connect_Activity.this);
                        sender.sendMessageBackToSender(Mat_Motion_Detect_Video_Connect_Activity.this, msgInstr);

                        String userId = new AppPrefs(Mat_Motion_Detect_Video_Connect_Activity.this).getUserIdOrExit();
                        new UserDatabase().setMotionDetect(Mat_Motion_Detect_Video_Connect_Activity.this,
                                userId, true, new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if(task.isComplete()) {
                                    new DeviceMessenger().sendReload(Mat_Motion_Detect_Video_Connect_Activity.this);
                                }
                            }
                        });
                    }
                } else {
                    surfaceReady = false;
                }
            }
        });
    }

    /**
     * A size change restarts the camera and countdown, but only after OpenCV has loaded.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (surfaceReady) {
            releaseCamera();
            startRecording();
        }
    }

    /**
     * Losing the surface ends the activity, and onDestroy frees the camera and the rest.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        finish();
    }


    /**
     * Works on a mutable copy, falling back to ARGB_8888 when the config is unknown, and draws 12
     * px white text centred along the bottom.
     */
    private Bitmap drawLabel(Bitmap bitmap, String label){

        Bitmap.Config bitmapConfig = bitmap.getConfig();
        // set default bitmap config if none
        if(bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are immutable,
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bitmap);
        // new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // text color - white
        paint.setColor(Color.WHITE);
        // text size in pixels
        paint.setTextSize(12);

        Rect textBound = new Rect();
        paint.getTextBounds(label, 0, label.length(), textBound);

        // y is the text baseline: on a 240-pixel-high bitmap with 9-pixel-high text it is 240 - 9
        // + 5 = 236, just above the bottom edge.
        canvas.drawText(label, (bitmap.getWidth() - textBound.width()) / 2, bitmap.getHeight() - textBound.height() + 5, paint);

        return bitmap;
    }

    /**
     * createBitmap applies the matrix and sizes the output to fit the result, so 90 degrees turns
     * 320x240 into 240x320; filter true smooths the sampling.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Re-encodes at quality 100 into a new byte array for the Drive upload.
     */
    private byte[] toJpegBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }
}

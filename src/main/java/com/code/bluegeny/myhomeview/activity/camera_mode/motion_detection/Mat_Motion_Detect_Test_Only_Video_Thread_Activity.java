/*
 * Runs a camera motion-detection test screen. The user starts a countdown, and camera preview
 * frames are buffered and passed through a blur and an OpenCV background subtractor to a
 * MotionDetector, whose state reports start and end a recording. onCreate binds the seek bars,
 * switch and buttons to stored preferences, and the Play button opens the camera. onPreviewFrame
 * then drives each frame: it keeps a short rolling buffer until recording starts, then grows the
 * buffer until a finish is flagged. At that point the camera is released and a MotionRecordTask
 * encodes the frames through a VideoRecorder, which is saved to MediaStore or a file and shown as
 * a tappable thumbnail. Shared state lives in static MotionSettings flags and static camera and
 * surface fields, which releaseMotionDetection resets on stop, pause or finish.
 */
package com.code.bluegeny.myhomeview.activity.camera_mode.motion_detection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Size;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;
import androidx.appcompat.widget.Toolbar;

import com.code.bluegeny.myhomeview.ads.admob_2040.AdBanner;
import com.code.bluegeny.myhomeview.ads.admob_2040.AdLayoutUtil;

import resources.AnimIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import util.AppLog;
import util.AppUtils;
import util.ErrorLog;
import util.SettingsStore;
import util.UserPrefs;

import motion.MotionRecordTask;
import motion.MotionSensitivitySaver;
import motion.MotionSettings;
import motion.PreviewSurfaceCallback;

import detector.DetectorCallbacks;
import detector.MotionDetector;
import detector.VideoRecorder;

import state.NetworkState;

import ui.ViewAccessibility;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.opencv.video.BackgroundSubtractorMOG2;
import org.opencv.video.Video;

/**
 * Acts as its own Camera.PreviewCallback: startCameraPreview registers this instance, so each
 * preview frame of the opened camera arrives in onPreviewFrame until releaseMotionDetection
 * detaches it.
 */
public class Mat_Motion_Detect_Test_Only_Video_Thread_Activity extends AppCompatActivity implements Camera.PreviewCallback
{
    private static final String TAG = "GN_Motion_Test_Act";

    /**
     * Public static flags. Both are set true in onCreate and onResume; motionActive is cleared in
     * onPause, and both are cleared in onDestroy.
     */
    public static boolean motionActive = false;
    public static boolean activityCreated = false;
    private Toolbar toolbar;

    /**
     * Static, so the camera and surface references outlive a single instance. onDestroy clears the
     * view and holder only when they belong to this instance's layout, and releaseMotionDetection
     * releases and nulls the camera.
     */
    private static SurfaceHolder previewHolder = null;
    private static Camera camera = null;
    private static SurfaceView previewView;
    /**
     * Held statically and invoked at most once, from onDestroy, after which it is set back to
     * null.
     */
    public static ReleaseListener releaseListener = null;
    /**
     * True only after startPreview returned; releaseMotionDetection calls stopPreview only while
     * it is set.
     */
    public boolean previewRunning = false;
    /**
     * Set by the record task's onPreExecute and cleared once the video is saved. While it is true,
     * releaseMotionDetection cancels the task, and onCancelled then still saves what was encoded.
     */
    public boolean saveRequested = false;
    /**
     * One-shot gate for detection. The end of the countdown or any detector state report sets it,
     * and onPreviewFrame clears it and analyses just that frame. Volatile so that a write made on
     * another thread is seen by the next frame callback.
     */
    private volatile boolean detectionPending = false;

    private ImageView thumbnailView;
    private VideoRecorder videoRecorder = null;
    /**
     * Read back from the camera parameters after requesting 320x240; they size the NV21 Mat built
     * in onPreviewFrame.
     */
    private int previewWidth;
    private int previewHeight;
    private ImageButton playButton;
    private ImageButton stopButton;
    private SwitchCompat cameraSwitch;
    private TextView sensitivityLabel;
    private TextView cameraLabel;
    private SeekBar sensitivitySeekBar;
    private TextView zoomLabel;
    private SeekBar zoomSeekBar;
    private ImageView placeholderImage;
    private LinearLayout adContainer;
    private AdBanner adBanner;
    private Chronometer countdownChronometer;
    private TextView statusText;
    private Chronometer elapsedChronometer;
    private ProgressBar recordProgressBar;
    private RelativeLayout controlPanel;
    private SeekBar thresholdSeekBar;
    private TextView thresholdLabel;
    private ProgressBar detectProgressBar;
    /**
     * Receives the foreground mask written by backgroundSubtractor. Both are created only in the
     * OpenCV load callback, so they stay null until OpenCV initialisation in onResume succeeds.
     */
    private Mat frameMat;
    private MotionSettings motionSettings;
    private ViewSwitcher controlSwitcher;
    private PreviewSurfaceCallback surfaceCallback;
    private MotionDetector motionDetector;
    private BackgroundSubtractorMOG2 backgroundSubtractor;
    /**
     * On SUCCESS, allocates the mask Mat and a fresh MOG2 background subtractor, so each
     * successful load restarts the learned background; any other status goes to the base class
     * handling.
     */
    private final BaseLoaderCallback openCvLoaderCallback = new BaseLoaderCallback( this )
    {
        @Override
        public void onManagerConnected(int status)
        {
            switch (status)
            {
                case LoaderCallbackInterface.SUCCESS:
                    AppLog.info(TAG, "OpenCV LoaderCallbackInterface: loaded successfully");
                    frameMat = new Mat();
                    backgroundSubtractor = Video.createBackgroundSubtractorMOG2();
                    break;
                default:
                    super.onManagerConnected(status);
            }
        }
    };

    /**
     * Created when a recording finishes; releaseMotionDetection cancels it only while
     * saveRequested is set.
     */
    private MotionRecordTask recordTask;
    private Bitmap lastThumbnail = null;
    /**
     * The larger of the detected-frame count and the buffered-frame count, captured before the
     * task runs so its onPreExecute can size the save progress bar.
     */
    private int bufferCount = 0;

    /**
     * Used by the ad callback to skip layout work once the activity is finishing or destroyed.
     */
    private boolean isActivityAlive()
    {
        if(isDestroyed() || isFinishing())
            return false;
        return true;
    }

    /**
     * Returns true only when a zoom request reached the camera. It returns false when there is no
     * camera, zoom is unsupported, or zoom_val exceeds getMaxZoom. Smooth zoom is tried first, and
     * if startSmoothZoom throws, the zoom parameter is set directly instead. Any other exception
     * is logged and leaves the result false.
     */
    private boolean setCameraZoom(int zoom_val)
    {
        boolean result = false;

        try
        {
            if(camera != null)
            {
                Camera.Parameters cameraParam = camera.getParameters();
                if(cameraParam.isZoomSupported()) {
                    // zoom_val is a zoom step index, valid from 0 to getMaxZoom; larger values are
                    // refused rather than clamped.
                    if (zoom_val > cameraParam.getMaxZoom())
                        return false;

                    if (cameraParam.isSmoothZoomSupported()) {
                        try {
                            camera.startSmoothZoom(zoom_val);
                            result = true;
                        } catch (Exception e) {
                            AppLog.warn(TAG, "setCameraZoom(): startSmoothZoom failed", e.getMessage() );
                            try {
                                cameraParam.setZoom(zoom_val);
                                camera.setParameters(cameraParam);
                                result = true;
                            } catch (Exception e1) {
                                result = false;
                                AppLog.warn(TAG, "setCameraZoom(): setZoom failed", e1.getMessage() );
                            }
                        }

                    } else {
                        cameraParam.setZoom(zoom_val);
                        camera.setParameters(cameraParam);
                        result = true;
                    }
                }
            }
        }catch (Exception e){ AppLog.warn(TAG, "setCameraZoom(): setZoom Main failed", e.getMessage() );}


        return result;
    }

    /**
     * Static setter; the listener is called once from onDestroy and then dropped.
     */
    public static void setReleaseListener(ReleaseListener listener)
    {
        releaseListener = listener;
    }

    /**
     * Posts to the UI thread, so it can be called from whatever thread the detector's progress
     * listener runs on; the bar's maximum is 20, set in onCreate.
     */
    private void updateDetectProgress(final int value)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                detectProgressBar.setProgress(value);
            }
        });
    }

    /**
     * Returns the controls to idle, shows a micro thumbnail taken from the video file at path, and
     * makes the thumbnail open that file when tapped.
     */
    private void showVideoThumbnail(final String path)
    {
        setControlState(CONTROL_STATE_IDLE);
        final Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
        thumbnailView.setImageBitmap(bitmap);
        thumbnailView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A player gets the file as the app's FileProvider content Uri, with leave to read it.
                Uri uri = FileProvider.getUriForFile(v.getContext(), getPackageName() + ".fileprovider", new File(path));
                Intent videoPlay_intent = new Intent(Intent.ACTION_VIEW, uri);
                videoPlay_intent.setDataAndType(uri, "video/mp4");
                videoPlay_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(videoPlay_intent);
            }
        });
    }

    /**
     * Used when saving goes through MediaStore. loadThumbnail asks for a 96x96 bitmap; if it
     * throws, the error is reported and the previous image stays, but the tap still opens the new
     * uri.
     */
    private void showSavedVideo(final Uri uri)
    {
        setControlState(CONTROL_STATE_IDLE);
        Bitmap bitmap = null;

        try
        {
            bitmap = getContentResolver().loadThumbnail(uri, new Size(96, 96), null);
        }
        catch (Exception e) { ErrorLog.report(TAG,e); }

        if(bitmap != null)
            thumbnailView.setImageBitmap(bitmap);

        thumbnailView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent videoPlay_intent = new Intent(Intent.ACTION_VIEW, uri);
                videoPlay_intent.setDataAndType(uri, "video/mp4");
                startActivity(videoPlay_intent);
            }
        });
    }


    /**
     * Reads stored sensitivity, threshold, camera facing and recording time, and wires every
     * control. The camera itself is not opened here; that happens only when Play is pressed.
     */
    public void onCreate(Bundle bundle)
    {
        AppLog.trackActivity(this);

        AppLog.info(TAG, "onCreate()" );
        super.onCreate(bundle);
        requestWindowFeature(1);
        getWindow().setFlags(1024, 1024);
        setContentView(LayoutIds.activity_motion_detection_test);
//======================================
//  Initialize Main screen
//======================================
        toolbar= (Toolbar) findViewById(ViewIds.app_toolbar);
        toolbar.setTitle(getString(StringIds.motion_Detection));
        setSupportActionBar(toolbar);
        activityCreated = true;
        motionActive = true;
        //Show BackButton on toolbar
        if(F() != null) {
            F().r(true);
            F().s(true);
        }

        motionSettings = new MotionSettings();
        surfaceCallback = new PreviewSurfaceCallback();

        // The user's own values are the default choice. When SET_MOTION_SENS_KEY is anything other
        // than "3", the preset keys are read instead, falling back to MotionSettings defaults;
        // saveSettings writes "3", so after one visit the user values win.
        String sensitivity_sk = new UserPrefs(this).getString("motion_USER_SENSITIVITY_VAL", "30");
        String threshold_sk = new UserPrefs(this).getString("motion_USER_THRESHOLD_VAL", "10");

        String configure_sens_str = new SettingsStore(this).getString("SET_MOTION_SENS_KEY", "1");
        if(!configure_sens_str.equals("3"))
        {
            sensitivity_sk = new UserPrefs(this).getString("motion_SENSITIVITY_VAL", ""+motionSettings.sensitivity);
            threshold_sk = new UserPrefs(this).getString("motion_THRESHOLD_VAL", ""+motionSettings.threshold);
        }

        // parseInt throws NumberFormatException if a stored string is not a plain integer.
        motionSettings.sensitivity = Integer.parseInt(sensitivity_sk);
        motionSettings.threshold = Integer.parseInt(threshold_sk);

        recordProgressBar = (ProgressBar)findViewById(ViewIds.recprogressBar);
        recordProgressBar.setVisibility(View.GONE);
        thumbnailView = (ImageView)findViewById(ViewIds.thumbnail);
        elapsedChronometer = (Chronometer)findViewById(ViewIds.elapsedChronometer);
        elapsedChronometer.setBase(SystemClock.elapsedRealtime());
        statusText = (TextView)findViewById(ViewIds.statustext);
        String status = getString(StringIds.statustext_IDLE);
        statusText.setText(status);
        controlPanel = (RelativeLayout)findViewById(ViewIds.controlPanel);
        playButton = (ImageButton)findViewById(ViewIds.PlayBtn);
        ViewAccessibility.applyTo(playButton);
        // Starts a monitoring run. It locks the screen to its current landscape or portrait family
        // (releaseMotionDetection later restores SENSOR), syncs the switch with the stored facing,
        // opens the camera and starts the five-second countdown.
        playButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppLog.info(TAG, "Motion_Play_Button");
                if(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

                AppUtils.prepareMonitoring(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this);

                // The switch is checked for the back camera and unchecked for the front one, the
                // reverse of this flag.
                boolean isUseFrontCam = new UserPrefs(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this).getBoolean("is_cctv_front_camera_use", false);
                if (cameraSwitch != null)
                {
                    if(isUseFrontCam)
                        cameraSwitch.setChecked(false);
                    else
                        cameraSwitch.setChecked(true);
                }

                startCameraPreview( isUseFrontCam );
                setControlState(CONTROL_STATE_COUNTDOWN);
                countdownChronometer.setBase(SystemClock.elapsedRealtime());
                countdownChronometer.start();
            }
        });


        stopButton = (ImageButton)findViewById(ViewIds.StopBtn);
        ViewAccessibility.applyTo(stopButton);
        stopButton.setVisibility(View.GONE);
        // Releases the camera and detector, resets the shared flags and shows the idle controls
        // again.
        stopButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppLog.info(TAG, "Motion_Stop_Button");
                stopMotionMonitoring();
                setControlState(CONTROL_STATE_IDLE);
            }
        });

        countdownChronometer = (Chronometer)findViewById(ViewIds.remainChronometer);
        countdownChronometer.setBase(SystemClock.elapsedRealtime());
        countdownChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener()
        {
            @Override
            public void onChronometerTick(Chronometer chronometer)
            {
                // Five second countdown before detection starts
                int remain_time = (int)(5000L - SystemClock.elapsedRealtime() + countdownChronometer.getBase()) / 1000;
                String remain_time_str = getString(StringIds.remainChronometerString,""+remain_time);
                countdownChronometer.setText(remain_time_str);
                // The int cast happens before dividing. With 2300 ms elapsed, (5000 - 2300) / 1000
                // = 2; with 4200 ms elapsed, 800 / 1000 = 0, so zero is first shown on a tick
                // after 4 s.
                if(remain_time == 0)
                {
                    countdownChronometer.stop();
                    // Arms the first detection pass on the next preview frame and hides the
                    // control panel behind the Stop button.
                    detectionPending = true;
                    setControlState(CONTROL_STATE_MONITORING);
                }
            }
        });

        thresholdLabel = (TextView)findViewById(ViewIds.Thresholdsktext);
        sensitivityLabel = (TextView)findViewById(ViewIds.Sensitivitytext);
        cameraLabel = (TextView)findViewById(ViewIds.Changecamtext);
        zoomLabel = (TextView)findViewById(ViewIds.zoomValueText);
        zoomLabel.setVisibility(View.GONE);
        zoomSeekBar = (SeekBar)findViewById(ViewIds.Zoomseekbar);
        // Progress is a camera zoom step; its maximum is set from getMaxZoom in
        // startCameraPreview, and the label shows that step followed by "%".
        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if(camera!= null && camera.getParameters().isZoomSupported())
                {
                    String zoomText = progress+"%";
                    zoomLabel.setText(zoomText);
                    setCameraZoom(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                if(camera != null && camera.getParameters().isZoomSupported())
                    zoomLabel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                if(camera!=null)
                {
                    if(camera.getParameters().isZoomSupported())
                    {
                        int progress = seekBar.getProgress();

                        // The level is saved under the front or back key according to the stored
                        // facing preference, so each camera restores its own zoom.
                        if(new UserPrefs(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this ).getBoolean( "is_cctv_front_camera_use", false))
                            new UserPrefs(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this).putInt("motion_front_zoomlevel", progress);
                        else
                            new UserPrefs(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this).putInt("motion_back_zoomlevel", progress);

                        zoomLabel.setAnimation(AnimationUtils.loadAnimation(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this, AnimIds.fadeout));
                        zoomLabel.setVisibility(View.GONE);
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), StringIds.zoom_not_supported, Toast.LENGTH_SHORT ).show();
                    }
                }
                else
                {
                    if(!isDestroyed() && !isFinishing())
                        Toast.makeText(getApplicationContext(), StringIds.no_camera_message, Toast.LENGTH_SHORT).show();
                }
            }
        });


        controlSwitcher = (ViewSwitcher)findViewById(ViewIds.ControlSwitcher);
        controlSwitcher.setDisplayedChild(controlSwitcher.indexOfChild(findViewById(ViewIds.IdleFlipperPanel)));
        sensitivitySeekBar = (SeekBar)findViewById(ViewIds.SensitivitySeekBar);
        // The bar runs 0 to 80 and is reversed against sensitivity: progress 50 stores sensitivity
        // 30, which later gives a 61x61 blur.
        sensitivitySeekBar.setMax(80);



        sensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                int temp_progress = seekBar.getProgress();

                // The label shows progress as a share of 80, e.g. 50 / 80 * 100 = 62.5, shown as
                // 62%.
                String zoomText = (int) ((double) progress / 80 * 100.0f) + "%";
                zoomLabel.setText(zoomText);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                zoomLabel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                AppLog.info(TAG, "SENSITIVITY_sk:onStopTrackingTouch()");
                int temp_progress = seekBar.getProgress();

                // Stored reversed, so moving the bar right lowers sensitivity and therefore the
                // blur size.
                motionSettings.sensitivity = 80 - temp_progress;
                new UserPrefs(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this).putString("motion_USER_SENSITIVITY_VAL", ""+(80 - temp_progress));

                zoomLabel.setAnimation(AnimationUtils.loadAnimation(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this, AnimIds.fadeout));
                zoomLabel.setVisibility(View.GONE);
            }
        });
        // Restores the bar from the loaded value using the same reversal, e.g. sensitivity 30
        // gives progress 50.
        sensitivitySeekBar.setProgress(80 - motionSettings.sensitivity);

        thresholdSeekBar = (SeekBar)findViewById(ViewIds.ThresholdSeekBar);
        // Threshold range is 1 to 20; the lower bound is enforced in onProgressChanged.
        thresholdSeekBar.setMax(20);
        // Thumb bounds change with layout, so the floating label is repositioned after every
        // layout pass as well as on each move.
        thresholdSeekBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                positionThresholdLabel();
            }
        });
        thresholdSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                positionThresholdLabel();

                // Progress 0 is pushed back to 1; setProgress re-enters this listener with
                // progress 1, which then passes.
                if(progress < 1)
                    seekBar.setProgress(1);

                // The label is reversed: progress 10 shows (20 - 10) / 20 * 100 = 50%, and
                // progress 1 shows 95%.
                String zoomText = (int) ((double) (20 - seekBar.getProgress()) / 20 * 100.0f) + "%";
                zoomLabel.setText(zoomText);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                zoomLabel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                AppLog.info(TAG, "THRESHOLD_sk:onStopTrackingTouch()");
                int progress = seekBar.getProgress();
                // Unlike sensitivity, the threshold is stored as the raw progress.
                motionSettings.threshold = progress;
                new UserPrefs(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this).putString("motion_USER_THRESHOLD_VAL", ""+progress);


                zoomLabel.setAnimation(AnimationUtils.loadAnimation(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this, AnimIds.fadeout));
                zoomLabel.setVisibility(View.GONE);
            }
        });
        thresholdSeekBar.setProgress(motionSettings.threshold);
        detectProgressBar = (ProgressBar)findViewById(ViewIds.ThresholdStatusProgressBar);
        // Uses the same 0 to 20 range as the threshold seek bar.
        detectProgressBar.setMax(20);

        cameraSwitch = (SwitchCompat)findViewById(ViewIds.Cameraswitch);
        // Only writes the facing preference; the camera that is already open keeps running, and
        // the choice applies at the next Play.
        cameraSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(cameraSwitch.isChecked())
                {
                    //Back Camera
                    AppLog.info(TAG, "Camera_switch:onClick()=BackCam");
                    new UserPrefs(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this).putBoolean( "is_cctv_front_camera_use", false);
                }
                else
                {
                    AppLog.info(TAG, "Camera_switch:onClick()=FrontCam");

                    new UserPrefs(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this).putBoolean( "is_cctv_front_camera_use", true);
                    //Front Camera
                }

            }
        });

        // Sets the switch's initial state from the stored facing, checked meaning the back camera.
        if(new UserPrefs(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this).getBoolean( "is_cctv_front_camera_use", false))
            cameraSwitch.setChecked(false);
        else
            cameraSwitch.setChecked(true);

        placeholderImage = (ImageView)findViewById(ViewIds.iv_place_holder);
        placeholderImage.setVisibility(View.GONE);

        adContainer= (LinearLayout)findViewById(ViewIds.adView);
        previewView = (SurfaceView)findViewById(ViewIds.previewView);
        // The surface callback is registered before any camera is opened; startCameraPreview later
        // attaches the camera to this holder.
        previewHolder = previewView.getHolder();
        previewHolder.addCallback(surfaceCallback);
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Static and shared with MotionSettings users; the setting is in seconds, so "10" gives
        // 10000 ms. Without the ad-free state it is always 10000 ms.
        MotionSettings.recordingTimeMs = Integer.parseInt(new SettingsStore(this).getString("SET_MOTION_RECORDINGTIME_KEY", "10"))*1000;
        if(!NetworkState.isAdFree())
            MotionSettings.recordingTimeMs = Integer.parseInt("10")*1000;

        updateAdBanner();


    }

    /**
     * Posts to the UI thread because it is called from the detector's state listener.
     */
    private void setStatusText(final String text)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                statusText.setText(text);
            }
        });
    }

    /**
     * Shared by the Stop button and onPause: it halts both chronometers, then releases the camera
     * and detector.
     */
    private void stopMotionMonitoring()
    {
        countdownChronometer.stop();
        elapsedChronometer.stop();
        releaseMotionDetection();
    }

    /**
     * The ad is destroyed first, and the static view references are dropped only if they point at
     * this instance's views. Settings are then saved, which also shows a toast. The release
     * listener runs after super.onDestroy.
     */
    @Override
    protected void onDestroy()
    {
        AppLog.info(TAG, "onDestroy()" );


        if(adBanner != null)
        {
            adBanner.destroy();
            adBanner = null;
        }

        // A newer instance may already have replaced the static view, so it is cleared only when
        // it is still this layout's view.
        if(previewView != null && previewView == findViewById(ViewIds.previewView))
        {
            previewView = null;
            previewHolder = null;
        }

        saveSettings();
        super.onDestroy();

        if(releaseListener != null)
        {
            releaseListener.onRelease();
            releaseListener = null;
        }
        activityCreated = false;
        motionActive = false;


    }

    /**
     * Order matters. The detector goes first, then a pending save task is cancelled, then preview
     * frames are stopped and the callback removed before the camera is released. Clearing
     * detectionPending also stops the detection block when this runs from inside onPreviewFrame.
     */
    private void releaseMotionDetection()
    {
        AppLog.info(TAG, "Release_Motion_detection()");

        if(motionDetector != null)
        {
            motionDetector.release();
            motionDetector = null;
        }

        if(saveRequested && recordTask != null)
            recordTask.cancel(true);

        if(camera != null)
        {
            if(previewRunning)
                camera.stopPreview();
            camera.setPreviewCallback(null);
            previewRunning = false;
            camera.release();
            camera = null;
        }

        elapsedChronometer.stop();
        controlSwitcher.setDisplayedChild(controlSwitcher.indexOfChild(findViewById(ViewIds.IdleFlipperPanel)));
        // Resets every shared MotionSettings flag, so the next startCameraPreview begins from a
        // clean idle state.
        MotionSettings.detecting.set(false);
        MotionSettings.recordRequested.set(false);
        MotionSettings.recording.set(false);
        MotionSettings.recordFinished.set(false);
        detectionPending = false;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);


    }

    /**
     * Reads the seek bars rather than the fields, e.g. sensitivity progress 50 saves "30". It then
     * marks the source key "3", so onCreate prefers these user values next time.
     */
    private void saveSettings()
    {
        int sensitivity = 80 - sensitivitySeekBar.getProgress();
        motionSettings.sensitivity = sensitivity;
        new UserPrefs(this).putString("motion_USER_SENSITIVITY_VAL", ""+sensitivity);
        int threshold = thresholdSeekBar.getProgress();
        new UserPrefs(this).putString("motion_USER_THRESHOLD_VAL", ""+threshold);

        new SettingsStore(this).putString("SET_MOTION_SENS_KEY", "3");
        new MotionSensitivitySaver().save(this, "3");


        Toast.makeText(this, getString(StringIds.mag_settings_saved), Toast.LENGTH_SHORT ).show();
    }

    /**
     * Hands the saved path to the media scanner on a separate thread, with no MIME type and no
     * completion callback.
     */
    private void scanMediaFile(final String path)
    {
        final Activity activity = Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this;
        Thread runThread = new Thread("Scan_MediaFile"){
            @Override
            public void run()
            {
                super.run();
                MediaScannerConnection.scanFile(activity, new String[]{path}, null, null);
            }
        };
        runThread.start();
    }

    /**
     * Centres the label over the thumb. For example, padding 16, thumb centre 100, thumb width 32
     * and label width 40 give x = 16 + 100 - 16 - 20 = 80; labelWidth / 2 is integer division.
     */
    private void positionThresholdLabel()
    {
        int labelWidth = thresholdLabel.getWidth();
        float thumbWidth = thresholdSeekBar.getThumb().getBounds().width();
        float centerX = thresholdSeekBar.getThumb().getBounds().centerX();
        float offset = thresholdSeekBar.getPaddingLeft();

        thresholdLabel.setX(offset + centerX - thumbWidth/2 - labelWidth/2);
    }

    /**
     * Control panel layouts used by setControlState.
     */
    private static final int CONTROL_STATE_IDLE = 0;
    private static final int CONTROL_STATE_COUNTDOWN = 1;
    private static final int CONTROL_STATE_SAVING = 2;
    private static final int CONTROL_STATE_MONITORING = 3;

    /**
     * IDLE, COUNTDOWN and SAVING set all six views. MONITORING only hides the panel and shows
     * Stop, leaving the other views as the countdown left them.
     */
    private void setControlState(int state)
    {
        switch(state)
        {
            case CONTROL_STATE_IDLE:
                controlPanel.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
                cameraSwitch.setVisibility(View.VISIBLE);
                recordProgressBar.setVisibility(View.GONE);
                countdownChronometer.setVisibility(View.GONE);
                stopButton.setVisibility(View.GONE);
                break;
            case CONTROL_STATE_COUNTDOWN:
                controlPanel.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
                cameraSwitch.setVisibility(View.GONE);
                recordProgressBar.setVisibility(View.GONE);
                countdownChronometer.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);
                break;
            case CONTROL_STATE_SAVING:
                controlPanel.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
                cameraSwitch.setVisibility(View.GONE);
                recordProgressBar.setVisibility(View.VISIBLE);
                countdownChronometer.setVisibility(View.GONE);
                stopButton.setVisibility(View.GONE);
                break;
            case CONTROL_STATE_MONITORING:
                controlPanel.setVisibility(View.GONE);
                stopButton.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Notify mode 0 plays a sound and 1 vibrates; any other mode gives no signal. A start vibrates
     * for 200 ms and shows the record panel with a restarted elapsed timer, while a stop vibrates
     * for 500 ms and returns to the idle panel.
     */
    private void setRecordingState(final boolean started)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(started)
                {
                    Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                    if(AppUtils.getNotifyMode(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this) == 0)
                    {
                        AppUtils.playNotifySound();
                    }
                    else if(AppUtils.getNotifyMode(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this) == 1)
                    {
                        vibrator.vibrate(200);
                    }


                    controlSwitcher.setDisplayedChild(controlSwitcher.indexOfChild(findViewById(ViewIds.RecordFlipperPanel)));
                    elapsedChronometer.setBase(SystemClock.elapsedRealtime());
                    elapsedChronometer.start();
                }
                else
                {
                    Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                    if(AppUtils.getNotifyMode(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this) == 0)
                    {
                        AppUtils.playTone(28, 400);
                    }
                    else if(AppUtils.getNotifyMode(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this) == 1)
                    {
                        vibrator.vibrate(500);
                    }

                    elapsedChronometer.stop();
                    controlSwitcher.setDisplayedChild(controlSwitcher.indexOfChild(findViewById(ViewIds.IdleFlipperPanel)));
                }
            }
        });
    }

    /**
     * Resets the recording flags, opens the requested camera if none is open, configures it for
     * 320x240 NV21 preview, restores the saved zoom and starts frames flowing into onPreviewFrame.
     * It finally empties the frame buffers.
     */
    private void startCameraPreview(boolean front)
    {
        AppLog.info(TAG, "Start_Camera_Preview()");

        MotionSettings.recordRequested.set(false);
        MotionSettings.recording.set(false);
        MotionSettings.recordFinished.set(false);
        detectionPending = false;


        // Everything below runs only when no camera is open; with a camera already open, only the
        // flags and buffers are reset.
        if(camera == null)
        {
            int temp_cam_no;
            int dRotation;

            if( Camera.getNumberOfCameras() == 0 )
            {
                Toast.makeText(getApplicationContext(), StringIds.camera_not_found, Toast.LENGTH_SHORT ).show();
                return;
            }

            try
            {
                if( front )
                {
                    temp_cam_no = AppUtils.getCameraId(  Camera.CameraInfo.CAMERA_FACING_FRONT );
                    camera = Camera.open( temp_cam_no);
                    dRotation = setCameraDisplayOrientation(temp_cam_no);
                }
                else
                {
                    temp_cam_no = AppUtils.getCameraId(  Camera.CameraInfo.CAMERA_FACING_BACK );
                    camera = Camera.open( temp_cam_no );
                    dRotation = setCameraDisplayOrientation(temp_cam_no);
                }

            } //카메라 열기 실패.
            catch(Exception e)
            {
                if(camera != null)
                {
                    camera.release();
                    camera = null;
                }

                AppLog.error(TAG, "Start_Camera_Preview()", "Camera Open ERROR:" + e.getMessage());
                Toast.makeText(getApplicationContext(), StringIds.camera_open_error, Toast.LENGTH_SHORT).show();
                return;
            }

            try
            {
                Camera.Parameters param = camera.getParameters();
                String file_name ="TEST_"+AppUtils.getTimestamp();

                // The recorder is created with the same 320x240 size as the preview, the display
                // rotation just applied, a TEST_ name with a timestamp, and the facing flag.
                videoRecorder = new VideoRecorder(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this, 320, 240, dRotation, file_name, front);
                // NV21 is the layout that the COLOR_YUV2GRAY_NV21 conversion in onPreviewFrame
                // expects.
                param.setPreviewFormat(ImageFormat.NV21);
                List<String> whiteBalance = param.getSupportedWhiteBalance();
                if (whiteBalance != null && whiteBalance.contains("auto"))
                {
                    param.setWhiteBalance("auto");
                }

                if(param.isVideoStabilizationSupported())
                    param.setVideoStabilization(true);

                List<String> FocusModes = param.getSupportedFocusModes();
                if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                {
                    param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }


                // previewWidth and previewHeight are taken from the parameters after the request,
                // so they hold whatever size the parameters report.
                param.setPreviewSize(320, 240);
                previewWidth = param.getPreviewSize().width;
                previewHeight = param.getPreviewSize().height;
                camera.setParameters(param);

            }
            catch( Exception e )
            {
                AppLog.exception(e);
            }

            // The zoom level is restored per facing. The seek bar maximum follows this camera's
            // getMaxZoom, and its progress is restored only when the saved level fits that range.
            try
            {
                Camera.Parameters param = camera.getParameters();
                if(param!= null && param.isZoomSupported())
                {
                    int current_max_zoom_level = param.getMaxZoom();
                    int default_zoom_level = 0;
                    if(front)
                        default_zoom_level = new UserPrefs(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this ).getInt("motion_front_zoomlevel", 0);
                    else
                        default_zoom_level = new UserPrefs(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this ).getInt("motion_back_zoomlevel", 0);

                    if(zoomSeekBar != null)
                    {
                        zoomSeekBar.setMax(current_max_zoom_level);
                        if( default_zoom_level <= current_max_zoom_level)
                            zoomSeekBar.setProgress(default_zoom_level);
                    }
                    param.setZoom(default_zoom_level);
                }
                camera.setParameters(param);
            }catch (Exception e){ AppLog.warn(TAG, "Start_Camera_Preview()", e.getMessage() );}

            try
            {
                //미리보기 설정하는 부분임.

                camera.setPreviewCallback(this);
                camera.setPreviewDisplay(previewHolder);
                camera.startPreview(); //여기가 실제 시작 영역임.
                previewRunning = true; //카메라가 실행되면 true.

            }
            catch( IOException e )
            {
                AppLog.exception(e);
            } //PREVIEW ERROR
        }

        // Clears both parallel lists together so the frames and their timestamps stay
        // index-aligned.
        motionSettings.frames.clear();
        motionSettings.frameTimes.clear();



    }

    /**
     * Works from the static camera field, so it must run after Camera.open. Back camera with
     * orientation 90 and display rotation 0: (90 - 0 + 360) % 360 = 90. Front camera with
     * orientation 270 and rotation 90: (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0, which
     * undoes the mirror.
     */
    public int setCameraDisplayOrientation( int currentCamid )
    {
        Camera.CameraInfo info =	new Camera.CameraInfo();
        Camera.getCameraInfo ( currentCamid, info );
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        if (info.facing ==	Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees)%360;
            result = (360 - result) %360; // compensate	the	mirror
        } else {
            // back-facing
            result = (info.orientation - degrees + 360)	% 360;
        }
        camera.setDisplayOrientation(result);
        return result;
    }

    /**
     * Sets the flags again after a pause, shows idle controls and loads OpenCV. The camera stays
     * closed because onPause released it.
     */
    public void onResume(){
        AppLog.info(TAG, "onResume()" );
        super.onResume();
        activityCreated = true;
        motionActive = true;

        setControlState(CONTROL_STATE_IDLE);
        // initDebug loads the bundled native library; if that fails, initAsync loads through the
        // OpenCV Manager and reports to the same callback.
        if( !OpenCVLoader.initDebug() )
        {
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, this, openCvLoaderCallback);
        }
        else
        {
            openCvLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    /**
     * Every pause stops monitoring and releases the camera, so a run never continues in the
     * background.
     */
    public void onPause()
    {
        AppLog.info(TAG, "onPause()" );
        super.onPause();
        motionActive = false;
        stopMotionMonitoring();
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar Up button simply finishes the activity.
        if(item.getItemId() == android.R.id.home)
        {
            AppLog.info(TAG, "onOptionsItemSelected(): Home Button -> finish()");
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        AppLog.info(TAG, "onUserLeaveHint()" );
    }

    /**
     * When ad-free, hides the container and drops the banner. Otherwise it reuses or creates one
     * banner and loads it, and resizes the container only if the activity is still alive when
     * loading completes.
     */
    private void updateAdBanner()
    {
        boolean isAdGone = NetworkState.isAdFree();
        if(isAdGone)
        {
            adContainer.setVisibility(View.GONE);
            adBanner = null;
        }
        else
        {
            adContainer.setVisibility(View.VISIBLE);
            if(adBanner == null)
                adBanner = new AdBanner(TAG);
            adBanner.load(this, adContainer, getString(StringIds.AD_unitId_banner_1), new AdBanner.AdBannerListener()
            {
                @Override
                public void onLoaded( boolean didLoaded )
                {
                    if (!isActivityAlive())
                        return;

                    AdLayoutUtil.adjustContainer(adContainer);
                }
            });
        }
    }

    /**
     * Called per preview frame. It stores the frame, starts recording when requested, launches the
     * save when a finish is flagged, and runs one detection pass when detectionPending is set.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam)
    {
        // A null buffer carries no frame, so it is not stored.
        if(data == null )
            return;

        // The listener only requests recording; it actually begins here, so this frame is the
        // first one kept without a cap.
        if( MotionSettings.recordRequested.get() )
        {
            MotionSettings.recordRequested.set(false);
            MotionSettings.recording.set(true);
        }
        if(MotionSettings.recording.get() ) //녹화 중.
        {
            motionSettings.frames.add(data);
            motionSettings.frameTimes.add(System.nanoTime());
        }
        else
        {
            // Until recording starts, keep only the most recent frames
            if( motionSettings.frames.size() > 30 )
            {
                // Before recording the buffer holds at most 31 frames: at 31 entries one is
                // dropped and one added, keeping frames and frameTimes the same length.
                motionSettings.frames.remove(0);
                motionSettings.frameTimes.remove(0);
            }
            motionSettings.frames.add(data);
            motionSettings.frameTimes.add(System.nanoTime());
        }

        if(MotionSettings.recordFinished.get() )
        {
            // Save frames
            setRecordingState(false);
            // This stops further frames and clears detectionPending, so the detection block below
            // is skipped for this frame.
            releaseMotionDetection();
            setControlState(CONTROL_STATE_SAVING);


            int temp0 = motionSettings.detectedFrames.size();
            int temp = motionSettings.frames.size();
            // Takes the larger of the two counts, e.g. 40 detected and 120 buffered give 120, so
            // the progress bar maximum becomes 119.
            bufferCount = temp0 < temp?temp:temp0;

            // Encodes the buffered frames and their timestamps through videoRecorder. The
            // overrides only update the progress bar and save the result.
            recordTask = new MotionRecordTask(videoRecorder, motionSettings.frames, motionSettings.frameTimes)
            {
                @Override
                protected void onPreExecute()
                {
                    super.onPreExecute();
                    saveRequested = true;
                    recordProgressBar.setMax(bufferCount - 1);
                }

                @Override
                protected void onProgressUpdate(Integer... values)
                {
                    super.onProgressUpdate(values);
                    recordProgressBar.setProgress(values[0]);

                }

                @Override
                protected void onCancelled(Void v)
                {
                    super.onCancelled(v);
                }

                // Cancellation from releaseMotionDetection ends here. The video is still saved if
                // the task had started, and videoRecorder is dropped afterwards.
                @Override
                protected void onCancelled()
                {
                    super.onCancelled();
                    if(saveRequested)
                    {
                        if (AppUtils.useMediaStore())
                        {
                            Uri uri = videoRecorder.saveToMediaStore();
                            videoRecorder = null;
                            saveRequested = false;
                            showSavedVideo(uri);

                        }
                        else
                        {
                            String videoPath = videoRecorder.saveToFile(new VideoRecorder.SaveCallback()
                            {
                                @Override
                                public void onSaved(String path)
                                {
                                    scanMediaFile(path);
                                }
                            });
                            videoRecorder = null;
                            saveRequested = false;
                            showVideoThumbnail(videoPath);
                        }
                    }
                }

                @Override
                protected void onPostExecute(Void v)
                {
                    super.onPostExecute(v);
                    // saveRequested was set in onPreExecute, so a normal completion saves through
                    // MediaStore or to a file and then shows the result.
                    if(saveRequested)
                    {
                        if (AppUtils.useMediaStore())
                        {
                            Uri uri = videoRecorder.saveToMediaStore();
                            videoRecorder = null;
                            saveRequested = false;
                            showSavedVideo(uri);

                        } else
                        {
                            //1. FILE Path
                            String videoPath = videoRecorder.saveToFile(new VideoRecorder.SaveCallback()
                            {
                                @Override
                                public void onSaved(String path)
                                {
                                    scanMediaFile(path);
                                }
                            });
                            videoRecorder = null;
                            saveRequested = false;
                            showVideoThumbnail(videoPath);
                        }
                    }
                }
            };
            recordTask.execute();
        }

        // Runs at most once per arming: the flag is cleared first and set again only when the
        // detector reports a state.
        if( detectionPending )
        {
            detectionPending = false;


            // NV21 stores a full-size Y plane followed by interleaved chroma at half height, so
            // 320x240 gives 240 + 120 = 360 rows of 320 bytes, 115200 in all.
            Mat mat = new Mat(previewHeight + previewHeight / 2, previewWidth, CvType.CV_8UC1);
            mat.put(0,0,data);
            // Keeps only the luminance, giving a 240x320 grey image in the same Mat.
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_YUV2GRAY_NV21);
            // The kernel side is always odd, 2 * sensitivity + 1: sensitivity 30 gives 61x61, and
            // 0 gives 1x1, which leaves the image unchanged.
            int a = 2 *  motionSettings.sensitivity + 1;
            Imgproc.blur(mat, mat, new org.opencv.core.Size(a, a));
            // The learning rate 0.1 updates the background model with each analysed frame; the
            // foreground mask lands in frameMat, and the temporary Mat is freed right after.
            backgroundSubtractor.apply(mat, frameMat, 0.1);
            mat.release();

            // A new detector is built over the shared mask and settings for each detection pass.
            motionDetector = new MotionDetector(frameMat, motionSettings);
            motionDetector.setProgressListener(new DetectorCallbacks.ProgressListener()
            {
                @Override
                public void getValue( int progress)
                {
                    updateDetectProgress(progress);
                }
            });
            motionDetector.setStateListener(new MotionDetector.StateListener()
            {
                @Override
                public void onStateChanged(int state)
                {
                    // State 1 switches the UI to recording and requests recording, which the next
                    // preview frame turns into recording.
                    if(state == 1)
                    {
                        setRecordingState(true);
                        MotionSettings.recordRequested.set(true);
                        String status = getString(StringIds.statustext_REC);
                        setStatusText(status);

                    }
                    else if(state == 2)
                    {
                        // States 2 and 3 both flag a finish, which the next preview frame turns
                        // into saving the video.
                        MotionSettings.recordFinished.set(true);
                        String status = getString(StringIds.statustext_FINISHED);
                        setStatusText(status);

                    }
                    else if(state == 3)
                    {
                        MotionSettings.recordFinished.set(true);
                        String status = getString(StringIds.statustext_FINISHED);
                        setStatusText(status);

                    }
                    else if(state != 6)
                    {
                        // State 4 shows the warning text with 3 as its argument, and state 5 shows
                        // the detecting text.
                        if(state == 4)
                        {
                            String status = getString(StringIds.statustext_WARNING,String.valueOf(3));
                            setStatusText(status);
                        }
                        else if(state == 5)
                        {
                            String status = getString(StringIds.statustext_DETECTING);
                            setStatusText(status);
                        }
                        else if(state == 6)
                        {
                            MotionSettings.recording.set(false);
                            if(saveRequested && videoRecorder != null)
                            {
                                try {
                                    String path = videoRecorder.saveToFile(new VideoRecorder.SaveCallback() {
                                        @Override
                                        public void onSaved(String path) {
                                            scanMediaFile(path);
                                        }
                                    });
                                    saveRequested = false;
                                    videoRecorder = null;
                                } catch (Exception e) {
                                    AppLog.exception(e);
                                }
                            }
                        }
                    }
                    // Every reported state re-arms detection, so the next preview frame starts
                    // another pass.
                    detectionPending = true;

                }
            });
        }
    }

    /**
     * Callback run once from onDestroy after the activity has been torn down.
     */
    public interface ReleaseListener {
        void onRelease();
    }
}

/*
 * Runs a motion-detection test screen. The Play button locks the orientation, opens the front or
 * back camera with a 320x240 NV21 preview and starts a five-second countdown. After that, preview
 * frames are turned into blurred grayscale OpenCV Mats, passed through a MOG2 background
 * subtractor, and the foreground mask feeds a MotionDetector. Detector state callbacks set the
 * static atomic flags in MotionSettings, and onPreviewFrame reads them on the next frame to switch
 * from keeping a short rolling history to keeping every frame, and finally to releasing the camera
 * and handing the buffered frames to a VideoEncodeTask. When encoding ends, the clip's thumbnail
 * is shown and tapping it opens the video. Sensitivity, threshold, zoom and camera choice come
 * from seek bars and a switch and are persisted through AccountStore.
 */
package com.code.bluegeny.myhomeview.activity.motion_detection;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;
import androidx.appcompat.widget.Toolbar;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.ads.admob_2040.AdHelper;
import com.google.android.gms.ads.AdView;

import motion.MotionSettings;
import motion.MotionSettingsSaver;
import motion.MotionSurfaceCallback;
import motion.VideoEncodeTask;

import detector.DetectorBase;
import detector.MotionDetector;
import detector.VideoRecorder;

import util.AccountStore;
import util.AppLog;
import util.AppUtils;
import util.ConfigLoader;
import util.CrashReporter;

import ui.ButtonStyler;

import ads.AdsConsent;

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

public class Mat_Motion_Detect_Test_Only_Video_Thread_Activity extends f.d_2
                                         implements Camera.PreviewCallback {

    private static final String TAG = "GN_Motion_Test_Act";

    private Toolbar toolbar;
    private  ProgressBar encodeProgress;
    private ImageView thumbnailView;

    /**
     * Preview size read back from the camera parameters after asking for 320x240; onPreviewFrame
     * sizes its NV21 Mat from these, so they must match the byte layout of incoming frames.
     */
    private int previewWidth;
    private int previewHeight;

    /**
     * Countdown chronometer; its tick listener sets countdownDone and switches the controls to the
     * detecting state once the remaining whole seconds reach zero.
     */
    private  Chronometer startTimer;
    /**
     * Shows elapsed recording time; setRecordingIndicator(true) rebases it to zero and starts it,
     * and the off path and releaseMotionDetection stop it.
     */
    private  Chronometer recordTimer;
    private  TextView senseStateText;

    private TextView tooltipText;

    /**
     * Receives MotionDetector progress values through updateProgress; its max is set to 20 in
     * onCreate.
     */
    private ProgressBar sensitivityProgress;
    private  ViewSwitcher viewSwitcher;

    private SeekBar zoomSeekBar;
    private TextView settingValueText;

    /**
     * Sensitivity slider, stored inverted: settings.sensitivity = 80 - progress, so a higher bar
     * means a smaller blur kernel.
     */
    private SeekBar pixelDiffSeekBar;
    private SeekBar thresholdSeekBar;

    private  SwitchCompat cameraSwitch;
    private AdView adView;
    private AdHelper adManager;

    /**
     * Static, so it outlives this instance; onDestroy clears it only while previewView is still
     * the view from this activity's layout.
     */
    private static SurfaceHolder previewHolder;
    private MotionSurfaceCallback surfaceCallback;
    private static SurfaceView previewView;
    private ImageView grayView;

    /**
     * Foreground mask written by the subtractor on each analysed frame and handed to the
     * MotionDetector built for that frame; both are created only by openCvCallback.
     */
    private Mat foregroundMask;
    private BackgroundSubtractorMOG2 backgroundSubtractor;

    /**
     * Static and shared; null means no camera is open, which startCameraPreview uses to decide
     * whether to open one and the zoom controls use to ignore input.
     */
    private static Camera camera;
    private RelativeLayout playLayout;
    private ImageButton playButton;
    private ImageButton stopButton;
    private MotionSettings settings;
    /**
     * Replaced by a new detector on every analysed frame; releaseMotionDetection stops and drops
     * it.
     */
    private MotionDetector motionDetector;
    private VideoEncodeTask encodeTask;
    /**
     * True only after startPreview succeeds; releaseMotionDetection calls stopPreview only when it
     * is set.
     */
    public boolean previewing = false;
    /**
     * Set when the encode task starts; the post-execute and cancel handlers finish the recorder
     * only while it is still true and then clear it, and releaseMotionDetection cancels the task
     * only while it is true.
     */
    public  boolean recording = false;
    /**
     * Gate for analysing a frame: the countdown and each detector state callback set it, and
     * onPreviewFrame clears it as soon as it takes a frame, so each set lets one frame through.
     */
    private boolean countdownDone = false;

    /**
     * Created each time a camera is opened, consumed and set to null once encoding finishes or is
     * cancelled.
     */
    private VideoRecorder recorder = null;

     /**
      * Creates the mask and MOG2 subtractor when OpenCV reports success; any other status goes to
      * the base callback. onPreviewFrame dereferences both, so they must exist before the
      * countdown ends.
      */
     private final BaseLoaderCallback openCvCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            if (status == LoaderCallbackInterface.SUCCESS) {
                AppLog.d(TAG, "OpenCV LoaderCallbackInterface: loaded successfully");
                foregroundMask = new Mat();
                backgroundSubtractor = Video.createBackgroundSubtractorMOG2();

            } else {
                super.onManagerConnected(status);
            }
        }
    };



    /**
     * Shows the controls for one of four states: 0 idle (play and camera switch), 1 countdown
     * (timer only), 2 encoding (progress bar only), 3 detecting (play panel hidden, stop button
     * shown). Any other value changes nothing.
     */
    private void setControlState(int state) {

        switch(state) {
            case 1:
                playLayout.setVisibility(View.VISIBLE);
                cameraSwitch.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
                encodeProgress.setVisibility(View.GONE);
                startTimer.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);
                break;
            case 2:
                playLayout.setVisibility(View.VISIBLE);
                cameraSwitch.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
                encodeProgress.setVisibility(View.VISIBLE);
                startTimer.setVisibility(View.GONE);
                stopButton.setVisibility(View.GONE);
              break;

            case 3:
                playLayout.setVisibility(View.GONE);
                stopButton.setVisibility(View.VISIBLE);
                break;

            case 0:
                playLayout.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
                cameraSwitch.setVisibility(View.VISIBLE);
                encodeProgress.setVisibility(View.GONE);
                startTimer.setVisibility(View.GONE);
                stopButton.setVisibility(View.GONE);
        }

    }
    /**
     * Posts to the UI thread so detector callbacks can call it. Vibration mode 0 uses the AppUtils
     * patterns, mode 1 the system vibrator for a fixed time, any other mode none; then the
     * switcher shows the record-time panel or returns to the sensitivity buttons.
     */
    private void setRecordingIndicator(final boolean isRecording) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isRecording) {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if(AppUtils.getVibrationMode(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this) == 0) {
                        AppUtils.vibrateDefault();
                    } else if(AppUtils.getVibrationMode(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this) == 1) {
                        vibrator.vibrate(200);
                    }
                    // The record timer is rebased to now so it counts this recording from zero.
                    viewSwitcher.setDisplayedChild(viewSwitcher.indexOfChild(findViewById(R.id.linearlayout_record_time)));
                    recordTimer.setBase(SystemClock.elapsedRealtime());
                    recordTimer.start();


                } else {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if(AppUtils.getVibrationMode(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this) == 0) {
                        AppUtils.vibrateCustom(28, 400);
                    } else if(AppUtils.getVibrationMode(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this) == 1) {
                        vibrator.vibrate(500);
                    }

                    recordTimer.stop();
                    // Stopping the timer before switching back keeps the last recording's time
                    // frozen in the hidden panel.
                    viewSwitcher.setDisplayedChild(viewSwitcher.indexOfChild(findViewById(R.id.linearlayout_sens_button_group)));
                }
            }
        });

    }

    /**
     * Persists both sliders as the user's own values and stores "3" under SET_MOTION_SENS_KEY,
     * which is the value onCreate checks to read the motion_USER_* keys instead of the motion_*
     * ones. Example: sensitivity bar at 50 stores 30.
     */
    private void saveSensitivity() {
        int iSensitivity = 80 - pixelDiffSeekBar.getProgress();
        settings.sensitivity = iSensitivity;
        new AccountStore(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this).putString("motion_USER_SENSITIVITY_VAL", ""+ iSensitivity);

        // Threshold is saved as the raw bar position, unlike sensitivity.
        iSensitivity = thresholdSeekBar.getProgress();
        new AccountStore(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this).putString("motion_USER_THRESHOLD_VAL", ""+ iSensitivity);

        // The same "3" is written to ConfigLoader and passed to MotionSettingsSaver, so both see
        // the user preset as selected.
        new ConfigLoader(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this).putString("SET_MOTION_SENS_KEY", "3");
        new MotionSettingsSaver().save(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this, "3");

        Toast.makeText(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this, getString(R.string.motion_detect_test_activity_1), Toast.LENGTH_SHORT).show();

    }

    /**
     * Scans the saved file on a new thread so the scanner call never runs on the caller's thread;
     * no MIME types and no completion callback are given.
     */
    private void scanMediaFile(final String url) {
        // MediaScannerConnection
        //   - Scan the media files and add them to the media database.
        Thread mediaScanThread = new Thread() {
            public void run() {
                super.run();
                MediaScannerConnection.scanFile(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this,
                        new String[] { url }, null, null);
            }
        };

        mediaScanThread.start();
    }

    /**
     * Resets the shared recording flags and the countdown gate, then, only when no camera is open,
     * opens the chosen camera, configures it and starts the preview with this activity as the
     * frame callback. The early returns for no camera or open failure skip clearing the frame
     * buffers at the end.
     */
    private void startCameraPreview( boolean isFront) {
        AppLog.d(TAG, "Start_Camera_Preview()");

        // Clear the resampling recording flags
        MotionSettings.recordStartRequested.set(false);
        // Clear the recording flags
        MotionSettings.recordingInProgress.set(false);
        MotionSettings.recordStopRequested.set(false);
        countdownDone = false;

        // Camera index 0 is the default until AppUtils.findCameraIndex picks one for the requested
        // facing.
        int iCamera = 0;
        if (camera == null) {
            int iCameras =  Camera.getNumberOfCameras();
            if(iCameras == 0) {
                //u There's no camera device
                Toast.makeText(this, R.string.no_camera, Toast.LENGTH_SHORT).show();
                return;
            }

            // Orientation applied to the preview display; it is also passed to VideoRecorder so
            // the encoded clip uses the same rotation.
            int iOrientation = 0;
            //u try-catch to protect "can't open camera err" exception.
            try {
                if (isFront) {
                    iCamera = AppUtils.findCameraIndex(Camera.CameraInfo.CAMERA_FACING_FRONT);
                    camera = Camera.open(iCamera);
                    iOrientation = setCameraDisplayOrientation(iCamera);
                } else {
                    iCamera = AppUtils.findCameraIndex(Camera.CameraInfo.CAMERA_FACING_BACK);
                    camera = Camera.open(iCamera);
                    iOrientation = setCameraDisplayOrientation(iCamera);
                }
            } catch (Exception e) {
                //u Close the camera
                if (camera != null) {
                    camera.release();
                    camera = null;
                }

                AppLog.e(TAG, "Start_Camera_Preview()", "Camera Open ERROR:" + e.getMessage());
                Toast.makeText(this, R.string.camera_connect_issue, Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                Camera.Parameters parameters = camera.getParameters();
                // The recorder is built for 320x240, the same size requested for the preview
                // below, so the buffered frames fit it.
                recorder = new VideoRecorder(this, 320,240, iOrientation,"SeeCiTV_MotionDetection_Test320x240", isFront);

                // NV21 is required because onPreviewFrame converts frames with
                // COLOR_YUV2GRAY_NV21.
                parameters.setPreviewFormat(ImageFormat.NV21);

                // set white balance to auto
                List<String> modesWb = parameters.getSupportedWhiteBalance();
                if (modesWb != null && modesWb.contains(Camera.Parameters.WHITE_BALANCE_AUTO))
                {
                    parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                }

                // set video stability
                if (parameters.isVideoStabilizationSupported())
                    parameters.setVideoStabilization(true);

                if( parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }

                // previewWidth and previewHeight are read back from these parameters right after;
                // any failure in this block is only logged and the preview is still started below.
                parameters.setPreviewSize(320, 240);

                previewWidth = parameters.getPreviewSize().width;
                previewHeight = parameters.getPreviewSize().height;

                camera.setParameters(parameters);

            } catch (Exception e) {
                AppLog.logException(e);
            }


            //u try-catch to protect "can't zoom err" exception.
            try {
                Camera.Parameters parameters = camera.getParameters();
                if(parameters != null && parameters.isZoomSupported()) {

                    int maxZoom = parameters.getMaxZoom() ;
                    // Zoom is stored separately for each camera, defaulting to 0; the back-camera
                    // key replaces the front one when isFront is false.
                    int iZoomlevel = new AccountStore(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this).getInt("motion_front_zoomlevel", 0);
                    if(!isFront) {
                        iZoomlevel = new AccountStore(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this).getInt("motion_back_zoomlevel", 0);
                    }
                    //u update 'max' & 'progress' values for Zoom-SeekBar
                    if(zoomSeekBar != null) {
                        zoomSeekBar.setMax(maxZoom);
                        // A saved level above this camera's max leaves the bar where it is;
                        // setZoom still receives the saved level, and any failure from
                        // setParameters ends up in the warning log.
                        if(iZoomlevel <= maxZoom) {
                            zoomSeekBar.setProgress(iZoomlevel);
                        }
                    }
                    parameters.setZoom(iZoomlevel);
                }
                camera.setParameters(parameters);
            } catch (Exception e) {
                AppLog.w(TAG, "Start_Camera_Preview()", e.getMessage());
            }

            // Start preview with new settings
            try {
                // The frame callback is registered before startPreview, so the first frame already
                // reaches onPreviewFrame.
                camera.setPreviewCallback(this);
                camera.setPreviewDisplay(previewHolder);
                camera.startPreview();
                previewing = true;
            } catch (IOException e) {
                AppLog.logException(e);
            }
        }

        // Old frames from a previous run are dropped so encoding only sees frames from this
        // preview.
        settings.frames.clear();
        settings.frameTimes.clear();

    }
    /**
     * Called by the stop button and by onPause; stops both chronometers and frees the camera and
     * detector.
     */
    private void stopTesting() {
        startTimer.stop();
        recordTimer.stop();
        releaseMotionDetection();
    }
    /**
     * Returns false without a camera, without zoom support or for a level above the maximum.
     * Smooth zoom is tried first, falling back to a direct setZoom when it throws; true means one
     * of the two calls returned normally.
     */
    private boolean setCameraZoom(int iZoomlevel)
    {
        try {
            if(camera == null) {
                return false;
            }

            Camera.Parameters params = camera.getParameters();

            if(params.isZoomSupported() == false) {
                return false;
            }
            if(iZoomlevel > params.getMaxZoom()) {
                return false;
            }

            if (params.isSmoothZoomSupported()) {
                try {
                    camera.startSmoothZoom(iZoomlevel);
                    return true;
                } catch (Exception e) {
                    AppLog.w(TAG, "setCameraZoom(): startSmoothZoom failed", e.getMessage());
                }

                // fall back to a direct zoom
                try {
                    params.setZoom(iZoomlevel);
                    camera.setParameters(params);
                    return true;
                } catch (Exception e) {
                    AppLog.w(TAG, "setCameraZoom(): setZoom failed", e.getMessage());
                }

                return false;
            }
            else {
                params.setZoom(iZoomlevel);
                camera.setParameters(params);
            }

        } catch (Exception e) {
            AppLog.w(TAG, "setCameraZoom(): setZoom Main failed", e.getMessage());
            return false;
        }



        return true;
    }
    /**
     * Notified once from onDestroy after the base class is destroyed; the static field is cleared
     * after the call, so a listener fires at most once.
     */
    public interface DestroyListener
    {
        public void onDestroyed();
    }
    public static DestroyListener destroyListener;

    public static void setDestroyListener(DestroyListener listener)
    {
        destroyListener = listener;
    }
    /**
     * Number of frames the encoder is expected to report; the progress bar max is this minus one.
     */
    private int frameCount = 0;

    //u Buffers the camera frames for recording and runs motion detection on them
    @Override
    public void onPreviewFrame(byte[] data, final Camera cam)
    {
        // A null frame returns before any flag handling, so a pending start or stop request waits
        // for the next real frame.
        if (data == null)
            return;



        // A start request from the detector becomes recordingInProgress here, so this same frame
        // is the first one kept without trimming.
        if (MotionSettings.recordStartRequested.get()) {

            // It has been flagged to start recording
            MotionSettings.recordStartRequested.set(false);
            MotionSettings.recordingInProgress.set(true);
        }

        // While recording there is no cap; every frame and its nanoTime stamp is appended.
        if (MotionSettings.recordingInProgress.get()) {
            // We're in the record phase, so keep adding buffers
            settings.frames.add(data);
            settings.frameTimes.add(System.nanoTime());
        } else {
            // Buffer a max of 30 frames so we always have a history in case of motion
            if (settings.frames.size() > 30) {
                // drop the oldest frame
                settings.frames.remove(0);
                settings.frameTimes.remove(0);
            }
            // The size check runs before this add, so the history settles at 31 frames: 31 held,
            // one dropped to 30, then one added back to 31.
            settings.frames.add(data);
            settings.frameTimes.add(System.nanoTime());
        }

        // releaseMotionDetection resets recordStopRequested and clears the preview callback, so
        // this branch starts only one encode task per stop request.
        if (MotionSettings.recordStopRequested.get()) {
            // It has been flagged to stop recording
            setRecordingIndicator(false);

            releaseMotionDetection();
            setControlState(2);
            // frameCount takes the larger of the two counts. Example: 45 buffered frames and 0
            // motion frames give 45, so the bar runs from 0 to 44.
            int nMotionFrames = settings.motionFrames.size();
            int nFrames = settings.frames.size();
            frameCount = nMotionFrames;
            if (nMotionFrames < nFrames) {
                frameCount = nFrames;
            }
            encodeTask = new VideoEncodeTask(recorder,settings.frames, settings.frameTimes) {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Marking encoding as in progress lets releaseMotionDetection cancel the task
                    // and lets the handlers below know the recorder is not finished yet.
                    recording = true;
                    encodeProgress.setMax(frameCount - 1);
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    super.onProgressUpdate(values);
                    encodeProgress.setProgress(values[0]);
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    if (recording) {

                        // With MediaStore output the Uri is already known and shown directly;
                        // otherwise finishRecording returns the file path and the media scan runs
                        // from its saved callback.
                        if(AppUtils.usesMediaStore()) {
                            Uri outUri = recorder.getOutputUri();
                            recorder = null;
                            recording = false;
                            showVideoThumbnailUri(outUri);
                        } else {
                            String file = recorder.finishRecording(new VideoRecorder.FileSavedCallback() {
                                @Override
                                public void onSaved(String savedFile) {
                                    scanMediaFile(savedFile);
                                }
                            });
                            recorder = null;
                            recording = false;
                            showVideoThumbnail(file);
                        }
                    }
                }

                @Override
                protected void onCancelled(Void aVoid) {
                    super.onCancelled(aVoid);
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    // A cancelled encode finishes the recorder the same way as a completed one, so
                    // the partial clip is still saved and its thumbnail shown.
                    if (recording) {
                        if(AppUtils.usesMediaStore()) {
                            Uri outUri = recorder.getOutputUri();
                            recorder = null;
                            recording = false;
                            showVideoThumbnailUri(outUri);
                        } else {
                            String file = recorder.finishRecording(new VideoRecorder.FileSavedCallback() {
                                @Override
                                public void onSaved(String savedFile) {
                                    scanMediaFile(savedFile);
                                }
                            });
                            recorder = null;
                            recording = false;
                            showVideoThumbnail(file);
                        }
                    }
                }
            };
            encodeTask.execute();
        }

        // Only one frame is analysed per set of the gate; all other frames are just buffered.
        if (countdownDone)
        {
            countdownDone = false; // clear the flag

            // prepare frame for motion detection
            Mat frame = new Mat((previewHeight + previewHeight / 2), previewWidth, CvType.CV_8UC1);
            // The Mat has previewHeight * 3 / 2 rows: at 320x240 that is 360 rows of 320 bytes,
            // 115200 bytes, one full NV21 frame, and the gray conversion keeps the Y plane.
            frame.put(0, 0, data);
            Imgproc.cvtColor(frame, frame, Imgproc.COLOR_YUV2GRAY_NV21);
            // Kernel side is 2 * sensitivity + 1, always odd: sensitivity 30 gives a 61x61 box
            // blur and 0 gives 1x1, which leaves the frame unchanged.
            org.opencv.core.Size blurSize = new org.opencv.core.Size(settings.sensitivity * 2 + 1, settings.sensitivity * 2 + 1);
            Imgproc.blur(frame, frame, blurSize);

            // Learning rate 0.1 makes the background model adapt quickly to each analysed frame;
            // the frame is released right after, and only the mask lives on.
            backgroundSubtractor.apply(frame, foregroundMask, 0.1);
            frame.release();

            // A fresh detector reads the current mask and settings; its listeners report back to
            // the UI helpers and the shared flags.
            motionDetector = new MotionDetector(foregroundMask, settings);
            /*
             * A progress listener which receives updates about the progress of the motion detector
             */
            motionDetector.setProgressListener(new DetectorBase.ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    updateProgress(progress);
                }
            });

            /*
             *   A state listener which receives notification of state changes
             */
            motionDetector.setStateListener(new MotionDetector.StateListener() {
                @Override
                public void onStateChanged(int newState) {
                    // State 1 turns the indicator on and requests a start, which onPreviewFrame
                    // applies on the next frame.
                    if (newState == 1) {
                        setRecordingIndicator(true);
                        MotionSettings.recordStartRequested.set(true);
                        setStatusText(getString(R.string.md_record_start));

                    } else if (newState == 2) {
                        // States 2 and 3 both request a stop; onPreviewFrame then releases the
                        // camera and starts encoding.
                        MotionSettings.recordStopRequested.set(true);
                        setStatusText(getString(R.string.md_record_stop));

                    } else if (newState == 3) {
                        MotionSettings.recordStopRequested.set(true);
                        setStatusText(getString(R.string.md_record_stop));

                    } else if (newState != 6) {
                        // State 4 shows the stop-after message with the literal 3, and state 5
                        // shows the keep-recording message.
                        if (newState == 4) {
                            String sTickFormat = String.valueOf(3);
                            setStatusText(getString(R.string.stop_md_recording_after, sTickFormat));

                        } else if (newState == 5) {
                            setStatusText(getString(R.string.md_record_keep));

                        } else if (newState == 6) {
                            MotionSettings.recordingInProgress.set(false);

                            if (recording && recorder != null) {
                                try {
                                    recorder.finishRecording(new VideoRecorder.FileSavedCallback() {
                                        @Override
                                        public void onSaved(String savedFile) {
                                            scanMediaFile(savedFile);
                                        }
                                    });
                                    recording = false;
                                    recorder = null;
                                } catch (Exception e) {
                                    AppLog.logException(e);
                                }
                            }
                        }
                    }
                    // Every state callback re-arms the gate, so the next frame is analysed only
                    // after the detector has reported a state for this one.
                    countdownDone = true;

                }
            });
        }

    }  //u end of onPreviewFrame()

    /**
     * Returns the controls to idle, shows a micro thumbnail taken from the video file, and makes
     * the thumbnail open that file.
     */
    private void showVideoThumbnail(final String path) {

        setControlState(0);
        Bitmap thumb = ThumbnailUtils.
                createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
        thumbnailView.setImageBitmap(thumb);
        thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setDataAndType sets the same Uri again together with the video/mp4 type, so a
                // video player is chosen.
                // A player gets the file as the app's FileProvider content Uri, with leave to read it.
                Uri uri = FileProvider.getUriForFile(v.getContext(), getPackageName() + ".fileprovider", new File(path));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setDataAndType(uri, "video/mp4");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }
        });
    }

    /**
     * Used when output goes through MediaStore: the 96x96 thumbnail comes from the content
     * resolver, and a load failure is reported while the previous image stays in place. Tapping
     * opens the Uri with the video/mp4 type.
     */
    private void showVideoThumbnailUri(final Uri uri) {

        setControlState(0);
        Bitmap thumbUri = null;
        try {
            thumbUri = getContentResolver().loadThumbnail(uri,
                    new Size(96,96), null);
        } catch(Exception e) {
            CrashReporter.recordException(TAG, e);
        }
        if(thumbUri != null) {
            thumbnailView.setImageBitmap(thumbUri);
        }
        thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setDataAndType(uri, "video/mp4");
                startActivity(intent);
            }
        });
    }

    /**
     * Posts a status message update to the UI to keep the user informed
     * @param status message to publish to the status text label
     */
    private void setStatusText(final String status)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                senseStateText.setText(status);
            }
        });
    }

    /**
     * Releases the camera from motion detection to free it up for other tasks
     */
    private void releaseMotionDetection()
    {
        AppLog.d(TAG, "Release_Motion_detection()");

        // Order matters: the detector is stopped first, an encode still running is cancelled, then
        // the camera is stopped and released, and finally the shared flags are cleared so a later
        // Play starts from a clean state.
        if (motionDetector != null) {
            motionDetector.stop();
            motionDetector = null;
        }

        // The task is cancelled only while encoding is marked active; its onCancelled then
        // finishes the recorder.
        if (recording && encodeTask != null)
            encodeTask.cancel(true);

        if (camera != null) {
            // Stop the camera preview
            if (previewing)
                camera.stopPreview();
            // The callback is cleared before release so no frame is delivered to onPreviewFrame
            // for a released camera.
            camera.setPreviewCallback(null);
            previewing = false;
            camera.release(); // release the camera for other applications
            camera = null;
        }
        recordTimer.stop();
        viewSwitcher.setDisplayedChild(viewSwitcher.indexOfChild(findViewById(R.id.linearlayout_sens_button_group)));

        MotionSettings.resetRequested.set(false);
        MotionSettings.recordStartRequested.set(false);
        MotionSettings.recordingInProgress.set(false);
        MotionSettings.recordStopRequested.set(false);
        countdownDone = false;
        // Undoes the orientation lock the Play button applied.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }


    /**
     *  Rotates the camera preview to match the current display rotation.
     *  @param cameraId id of the opened camera
     *  @return the applied display orientation in degrees
     */
    public int setCameraDisplayOrientation( int cameraId) {
        int result = 0;

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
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

        // Example: a back camera with sensor orientation 90 on a display rotated 90 gives (90 - 90
        // + 360) % 360 = 0; a front camera with orientation 270 at rotation 0 gives 270, mirrored
        // to 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        // Uses the static camera field, so this must run after Camera.open has assigned it.
        camera.setDisplayOrientation(result);

        return result;
    }



    /**
     * Builds the UI, loads sensitivity and threshold, wires every control and reads the recording
     * length; the camera itself is opened only by the Play button.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Logging is initialised before the first log call.
        AppLog.init(this);
        AppLog.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_motion_test_video_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar_motion);
        toolbar.setTitle(getString(R.string.setting_motion_toolbar_title));
        v(toolbar);
        if(n() != null) {
            n().r(true);
            n().s(true);
        }

        adView = (AdView) findViewById(R.id.adView_motion_test_activity);
        adView.setVisibility(View.GONE);
        final boolean adsAllowed = AdsConsent.isAdsAllowed();

        if(adsAllowed)
        {
            adView.setVisibility(View.GONE);
            adManager = null;

        }
        else
        {
            adView.setVisibility(View.VISIBLE);
            if(adManager == null) {
                adManager = new com.code.bluegeny.myhomeview.ads.admob_2040.AdHelper("GN_Motion_Test_Act");
            }
            adManager.loadInto(adView, new com.code.bluegeny.myhomeview.ads.admob_2040.AdHelper.AdCallback()
            {
                @Override
                public void onResult(boolean loaded)
                {

                }
            });
        }

        // Settings exist before the saved values are parsed into them and before any slider
        // listener can write to them.
        settings = new MotionSettings();
        surfaceCallback = new MotionSurfaceCallback();


        // User values default to sensitivity 30 and threshold 10; they are used only when
        // SET_MOTION_SENS_KEY is "3".
        String sSensitivity = new AccountStore(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this).
                getString("motion_USER_SENSITIVITY_VAL", "30");
        String sThreshold = new AccountStore(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this).
                getString("motion_USER_THRESHOLD_VAL", "10");

        // For any other preset the motion_* keys are read instead, falling back to the
        // MotionSettings defaults.
        String sSetMotionSensorType = new ConfigLoader(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this) .getString("SET_MOTION_SENS_KEY", "1");
        if(sSetMotionSensorType.equals("3") == false) {
            sSensitivity = new AccountStore(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this).
                    getString("motion_SENSITIVITY_VAL", ""+settings.sensitivity);
            sThreshold = new AccountStore(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this).
                    getString("motion_THRESHOLD_VAL", ""+settings.threshold);
        }
        // Stored values must be decimal integer strings; parseInt throws on anything else.
        settings.sensitivity = Integer.parseInt(sSensitivity);
        settings.threshold = Integer.parseInt(sThreshold);




        encodeProgress = (ProgressBar) findViewById(R.id.progressBar_motion_test_encode);
        encodeProgress.setVisibility(View.GONE);

        thumbnailView = (ImageView) findViewById(R.id.imageView_motion_video_thumbnail);

        recordTimer = (Chronometer) findViewById(R.id.chronometer_record);
        recordTimer.setBase(SystemClock.elapsedRealtime());
        senseStateText = (TextView) findViewById(R.id.textView_motion_sensestate);
        String status = getString(R.string.start_motion_test);
        senseStateText.setText(status);

        playLayout = (RelativeLayout) findViewById(R.id.relativelayout_motion_play);
        playButton = (ImageButton) findViewById(R.id.imageButton_motion_play);
        ButtonStyler.apply(playButton);
        // Locks the current orientation, syncs the switch with the saved camera choice, opens the
        // preview and starts the five-second countdown.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLog.d(TAG, "Motion_Play_Button");
                int iOri = Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this.getResources().getConfiguration().orientation;
                if (iOri == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }

                AppUtils.prepareFullScreen(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this);
                boolean bFrontCameraUse = new AccountStore(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this).
                        getBoolean("is_cctv_front_camera_use", false);
                // The switch is checked for the back camera and unchecked for the front one,
                // matching its click handler.
                if(cameraSwitch != null) {
                    if(bFrontCameraUse) {
                        cameraSwitch.setChecked(false);
                    } else {
                        cameraSwitch.setChecked(true);
                    }
                }
                startCameraPreview(bFrontCameraUse);
                setControlState(1);
                startTimer.setBase(SystemClock.elapsedRealtime());
                startTimer.start();



            }
        });

        stopButton = (ImageButton) findViewById(R.id.imageButton_motion_stop);
        ButtonStyler.apply(stopButton);
        stopButton.setVisibility(View.GONE);
        // Releases the camera at once and returns the controls to idle, discarding any buffered
        // frames that were never encoded.
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLog.d(TAG, "Motion_Stop_Button");
                stopTesting();
                setControlState(0);
            }
        });

        startTimer = (Chronometer) findViewById(R.id.chronometer_start_timer);
        startTimer.setBase(SystemClock.elapsedRealtime());
        // Runs on each chronometer tick; the countdown length is fixed at 5000 ms measured from
        // the base set by the Play button.
        startTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                long iCountdowntime = 5000;
                // Integer division truncates: with 3200 ms elapsed it shows 1, and the first tick
                // with less than 1000 ms left shows 0 and ends the countdown.
                int iRemainingSeconds = (int) (iCountdowntime - SystemClock.elapsedRealtime() + startTimer.getBase()) / 1000;
                String sStartCount = getString(R.string.motion_setting_startcount, ""+iRemainingSeconds);
                startTimer.setText(sStartCount);
                // At zero the countdown stops, the first frame is allowed into detection and the
                // stop button appears.
                if(iRemainingSeconds == 0) {
                    startTimer.stop();
                    countdownDone = true;
                    setControlState(3);
                }

            }
        });




        tooltipText = (TextView) findViewById(R.id.textView_tooltip);

        TextView sensortitleText = (TextView) findViewById(R.id.textView_motion_sensorval_title);
        TextView sensitivitytitleText = (TextView) findViewById(R.id.textView_motion_sensitivity_title);

        settingValueText = (TextView) findViewById(R.id.textView_motion_setting_value);
        settingValueText.setVisibility(View.GONE);

//m-----------Zoom adjustment -------------------------------------------------------------------
        zoomSeekBar = (SeekBar) findViewById(R.id.seekBar_test_zoom);
        // The label shows the raw zoom index followed by %; every move zooms live, and releasing
        // the bar saves the level under the key of the currently selected camera.
        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if(camera == null) {
                    return ;
                }
                if(camera.getParameters().isZoomSupported() == false) {
                    return ;
                }

                String sValue = String.valueOf(progress) + "%";
                settingValueText.setText(sValue);

                setCameraZoom(progress);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if(camera == null) {
                    return ;
                }
                if(camera.getParameters().isZoomSupported() == false) {
                    return ;
                }

                settingValueText.setVisibility(View.VISIBLE);
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(camera == null) {
                    if(isDestroyed() || isFinishing()) {
                        return;
                    } else {
                        Toast.makeText(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this, R.string.warning_zoom_motion_test, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                if(camera.getParameters().isZoomSupported() == false) {
                    Toast.makeText(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this, R.string.zoom_not_support , Toast.LENGTH_SHORT).show();
                    return;
                }

                int iZoom = seekBar.getProgress();
                // The key follows the saved camera preference, the same one startCameraPreview
                // reads when restoring zoom.
                boolean bFrontCameraUse = new AccountStore(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this).
                        getBoolean("is_cctv_front_camera_use", false);
                if(bFrontCameraUse) {
                    new AccountStore(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this).
                            putInt("motion_front_zoomlevel", iZoom);
                } else {
                    new AccountStore(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this).
                            putInt("motion_back_zoomlevel", iZoom);
                }


                Animation fadeOut = AnimationUtils.loadAnimation(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this, R.anim.fade_out);
                settingValueText.setAnimation(fadeOut);
                settingValueText.setVisibility(View.GONE);
            }
        });
//m---end---------------------------------------------------------------------------------------


        viewSwitcher = (ViewSwitcher) findViewById(R.id.ViewSwitcher_motion);
        // Starts on the sensitivity button panel rather than the record-time panel.
        viewSwitcher.setDisplayedChild(viewSwitcher.indexOfChild(findViewById(R.id.linearlayout_sens_button_group)));

        pixelDiffSeekBar = (SeekBar) findViewById(R.id.seekBar_pixel_diff);
        // Max 80 pairs with the 80 - progress inversion used when saving.
        pixelDiffSeekBar.setMax(80);
        pixelDiffSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                String sValue = "";
                int iSensitivity = seekBar.getProgress();
                // The label shows the bar position as a percentage of 80: progress 40 shows 50%.
                int iPercentage = (int) ( (double)iSensitivity / 80 * 100 );
                sValue = String.valueOf(iPercentage) + "%";
                settingValueText.setText(sValue);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                settingValueText.setVisibility(View.VISIBLE);

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                AppLog.d(TAG, "SENSITIVITY_sk:onStopTrackingTouch()");

                // Example: progress 50 stores sensitivity 30, which gives the 61x61 blur on the
                // next analysed frame.
                int iSensitivity = 80 - seekBar.getProgress();
                settings.sensitivity = iSensitivity;
                new AccountStore(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this).putString("motion_USER_SENSITIVITY_VAL", ""+ iSensitivity);


                Animation fadeOut = AnimationUtils.loadAnimation(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this, R.anim.fade_out);
                settingValueText.setAnimation(fadeOut);
                settingValueText.setVisibility(View.GONE);
            }
        });
        // Set after the listener is attached, so the hidden label text is already filled; the
        // default sensitivity 30 puts the bar at 50.
        pixelDiffSeekBar.setProgress(80 - settings.sensitivity);


        thresholdSeekBar = (SeekBar) findViewById(R.id.seekBar_diff_threshold);
        thresholdSeekBar.setMax(20);

        // Thumb bounds are only valid after layout, so the tooltip is repositioned whenever the
        // bar is laid out.
        thresholdSeekBar.addOnLayoutChangeListener(
                new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top,
                                               int right, int bottom, int oldLeft, int oldTop,
                                               int oldRight, int oldBottom)
                    {
                        updateTooltipPosition();
                    }
                });

        thresholdSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {

                int iTooltipWidth =tooltipText.getWidth();
                float iWidth =seekBar.getThumb().getBounds().width();
                float ix = seekBar.getThumb().getBounds().centerX();
                float paddingLeft = seekBar.getPaddingLeft();

                // Centres the tooltip over the thumb: padding plus thumb centre, minus half the
                // thumb width, minus half the tooltip width.
                tooltipText.setX(paddingLeft + ix - iWidth / 2 - iTooltipWidth / 2);

                // Values below 1 are pushed back to 1; the setProgress call runs this listener
                // again with progress 1.
                if(progress < 1) {
                    seekBar.setProgress(1);
                }
                String sValue = "";
                // The label shows 20 - progress as a percentage: progress 5 shows 75%, while the
                // value stored is the raw 5.
                int sensitivityValue = 20 - seekBar.getProgress();
                int iPercentage = (int) ( (double)sensitivityValue / 20 * 100 );
                sValue = String.valueOf(iPercentage) + "%";
                settingValueText.setText(sValue);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                settingValueText.setVisibility(View.VISIBLE);

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                AppLog.d(TAG, "THRESHOLD_sk:onStopTrackingTouch()");

                int iThreshold = seekBar.getProgress();
                settings.threshold = iThreshold;
                new AccountStore(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this).putString("motion_USER_THRESHOLD_VAL", ""+ iThreshold);

                Animation fadeOut = AnimationUtils.loadAnimation(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this, R.anim.fade_out);
                settingValueText.setAnimation(fadeOut);
                settingValueText.setVisibility(View.GONE);
            }
        });
        // Restores the saved threshold; onCreate reads it with a default of 10 when the user
        // preset is active.
        thresholdSeekBar.setProgress(settings.threshold);


        sensitivityProgress = (ProgressBar) findViewById(R.id.progressBar_sensitivity);
        // Max 20 covers the values the detector reports through updateProgress.
        sensitivityProgress.setMax(20);



        cameraSwitch = (SwitchCompat) findViewById(R.id.switch_motion_test_camera_switch);
        // Only stores the choice; it takes effect at the next Play, and the switch is hidden while
        // a test runs.
        cameraSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean bFrontCam ;

                if (cameraSwitch.isChecked()) {
                    AppLog.d(TAG, "Camera_switch:onClick()=BackCam");

                    bFrontCam = false;
                    new AccountStore(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this).putBoolean("is_cctv_front_camera_use", bFrontCam);
                }
                else {
                    AppLog.d(TAG, "Camera_switch:onClick()=FrontCam");

                    bFrontCam = true;
                    new AccountStore(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this).putBoolean("is_cctv_front_camera_use", bFrontCam);
                }


            }
        });

//m..update by switch position
        boolean bFrontCameraUse = new AccountStore(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this).
                getBoolean("is_cctv_front_camera_use", false);
        // Initial switch position mirrors the stored preference: front camera means unchecked.
        if(bFrontCameraUse) {
            cameraSwitch.setChecked(false);
        } else {
            cameraSwitch.setChecked(true);
        }



        grayView = (ImageView) findViewById(R.id.imageView_gray);
        grayView.setVisibility(View.GONE);
        previewView = (SurfaceView) findViewById(R.id.motion_preview);
        // The surface callback is attached here; camera.setPreviewDisplay later uses this static
        // holder.
        previewHolder = previewView.getHolder();
        previewHolder.addCallback(surfaceCallback);
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // The setting is in seconds and stored in milliseconds: "10" becomes 10000.
        String sRecordingTime = new ConfigLoader(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this).getString("SET_MOTION_RECORDINGTIME_KEY", "10");
        MotionSettings.recordingTimeMs = (Integer.parseInt(sRecordingTime)) * 1000;
        // When isAdsAllowed returns false the length is forced to 10 seconds regardless of the
        // setting.
        if(AdsConsent.isAdsAllowed() == false)
        {
            sRecordingTime = "10";
            MotionSettings.recordingTimeMs = (Integer.parseInt(sRecordingTime)) * 1000;
        }

    }  // end of oncreate


    /**
     * Releases ads, clears the static view references, saves the sliders and finally notifies and
     * clears the destroy listener.
     */
    @Override
    protected void onDestroy() {
        AppLog.d(TAG, "onDestroy()");

        if(adManager != null)
        {
            adManager.destroy();
            adManager = null;
        }

        // Only this activity's own view is cleared, so references set by another instance are left
        // in place.
        if (previewView != null && previewView == findViewById(R.id.motion_preview)) {
            previewView = null;
            previewHolder = null;
        }

        // Saving here also marks the user preset as active, so the next onCreate reads the
        // motion_USER_* values.
        saveSensitivity();
        super.onDestroy();

        if(destroyListener !=null)
        {
            destroyListener.onDestroyed();
            destroyListener = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                AppLog.d(TAG, "onOptionsItemSelected(): Home Button -> finish()");
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaving the foreground always releases the camera and detector, so a resumed screen needs a
     * new Play.
     */
    @Override
    public void onPause() {
        AppLog.d(TAG, "onPause()");
        super.onPause();
        stopTesting();
    }


    @Override
    public void onResume() {
        AppLog.d(TAG, "onResume()");
        super.onResume();
        // Controls return to idle because onPause released the camera.
        setControlState(0);

        // initDebug tries the bundled library; if that fails the async loader is asked for version
        // 3.0.0, otherwise the callback runs at once to create the mask and subtractor.
        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync("3.0.0", this, openCvCallback);
        } else {
            openCvCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        AppLog.d(TAG, "onUserLeaveHint()");

    }

    /**
     * Posts to the UI thread because it is called from the detector's progress listener.
     */
    private void updateProgress(final int iProgress)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sensitivityProgress.setProgress(iProgress);
            }
        });
    }
    /**
     * Same centring formula as the threshold bar's progress handler, rerun on layout changes when
     * the thumb moves without user input.
     */
    private void updateTooltipPosition()
    {
        int iTooltipWidth =tooltipText.getWidth();
        float iWidth =thresholdSeekBar.getThumb().getBounds().width();
        float ix = thresholdSeekBar.getThumb().getBounds().centerX();
        float paddingLeft = thresholdSeekBar.getPaddingLeft();

        tooltipText.setX(paddingLeft + ix - iWidth / 2 - iTooltipWidth / 2);
    }

}

/*
 * Runs a motion-detection test screen. After the play button and a five-second countdown, camera
 * preview frames go into a rolling buffer. Sampled frames are converted to grayscale, blurred and
 * passed through an OpenCV MOG2 background subtractor, whose mask a MotionDetector judges. A
 * motion report makes the buffer keep every frame; a timeout or reconnect report makes the next
 * preview frame release the camera and hand the buffered frames to a FrameWriteTask, after which
 * the file is media-scanned and shown as a thumbnail. Detector callbacks hand these steps to the
 * next frame through static MotionState flags (cameraReady, motionEnabled, openCvReady), and the
 * OpenCV objects must be built by the loader callback in onResume before analysis runs.
 */
package com.code.bluegeny.myhomeview.activity;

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
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.code.bluegeny.myhomeview.ImageButtonTint;
import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.ads.BannerAd;
import com.code.bluegeny.myhomeview.billing.IapManager;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;
import com.code.bluegeny.myhomeview.localization.LocaleText;
import com.code.bluegeny.myhomeview.motion.FrameWriteTask;
import com.code.bluegeny.myhomeview.motion.MotionPresets;
import com.code.bluegeny.myhomeview.motion.MotionState;
import com.code.bluegeny.myhomeview.motion.SurfaceCallback;
import com.code.bluegeny.myhomeview.encoder.FrameAnalyzer;
import com.code.bluegeny.myhomeview.encoder.MotionDetector;
import com.code.bluegeny.myhomeview.encoder.VideoEncoder;

import java.io.File;
import java.io.IOException;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.opencv.video.BackgroundSubtractorMOG2;
import org.opencv.video.Video;

/**
 * This activity is itself the Camera.PreviewCallback registered in startCamera, so onPreviewFrame
 * is where buffering, encoding start and analysis meet.
 */
public class Mat_Motion_Detect_Test_Only_Video_Thread_Activity extends AppCompatActivity implements Camera.PreviewCallback {

		private static final String TAG = "GN_Motion_Test_Act";

		/**
		 * Holds the tuning values (sensitivity, threshold) and the frame buffers with their
		 * nanoTime stamps, shared between onPreviewFrame and the encoding task.
		 */
		private MotionState settings;
		private SurfaceCallback surfaceCallback;

	    /**
	     * True only between startPreview and releaseCamera; it decides whether stopPreview is
	     * called before the camera is released.
	     */
	    public boolean previewRunning = false;
	    /**
	     * True from the encode task's onPreExecute until stopRecording is called; releaseCamera
	     * cancels the task only while it is set.
	     */
	    public boolean encoding = false;
	    /**
	     * Gate for analysis: opened by the countdown and again after every detector state report,
	     * and closed as each frame is taken, so one frame is analyzed per detector report.
	     */
	    private boolean detectionEnabled = false;

		/**
		 * Static, so they outlive this instance; onDestroy clears the view and holder only while
		 * they still point at this instance's own view.
		 */
		private static SurfaceView previewView = null;
		private static SurfaceHolder previewHolder = null;
		private static Camera camera = null;


		/**
		 * Created in startCamera for the opened camera and set to null once stopRecording has been
		 * called on it.
		 */
		private VideoEncoder encoder = null;
		/**
		 * Preview size read back from the camera parameters; it sets the Mat shape used to wrap
		 * NV21 bytes in onPreviewFrame.
		 */
		private int previewWidth;
		private int previewHeight;

    	private FrameWriteTask encodeTask;
		/**
		 * True selects camera id 1, false id 0; the switch shows it inverted (checked means back
		 * camera), and it is persisted under is_cctv_front_camera_use.
		 */
		private boolean frontCamera = true;


	private BannerAd adBanner;
	/**
	 * Replaced by a new detector for every analyzed frame; releaseCamera stops and drops the
	 * current one.
	 */
	private MotionDetector motionDetector;

	/**
	 * Foreground mask written by the background subtractor and handed to MotionDetector; it and
	 * the subtractor exist only after the OpenCV loader reports success.
	 */
	private Mat grayMat;
	private BackgroundSubtractorMOG2 backgroundSubtractor;

		private TextView sensorValueTitle	;
		private TextView sensitivityTitle	;
	    private TextView settingValueText	;
		private ViewSwitcher viewSwitcher	;
		private TextView statusText			;
		private TextView tooltipText		;
	    private ImageView grayImageView		;
		private SeekBar thresholdSeekBar	;
		private SeekBar sensitivitySeekBar	;
		private ProgressBar sensitivityProgress;
		private Chronometer recordTimer		;

		private ImageButton playButton		;
		private ImageButton stopButton		;
		private RelativeLayout playLayout	;
		private ProgressBar encodeProgress	;
		private Chronometer startTimer		;
		private Toolbar toolbar				;
		private FrameLayout adContainer		;

		private Switch cameraSwitch;
		private ImageView thumbnailView;
	    private Bitmap thumbnailBitmap = null;

	    /**
	     * The larger of the two buffer sizes at encode time; the encode progress bar runs from 0
	     * to this value minus one.
	     */
	    private int maxFrameCount = 0;

	    /**
	     * Static hook run once from onDestroy and then cleared, letting another component learn
	     * that this screen has ended.
	     */
	    public static Mat_Motion_Detect_Test_Only_Video_Thread_Activity.StopCallback stopCallback   ;

	    public interface StopCallback {
	        void onStop		();
	    }

		@Override
		public void onCreate(Bundle savedInstanceState) {

			// Crash reporting is set up before super.onCreate, so the rest of creation already
			// runs with logging under this screen's tag.
			CrashReporter.init(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this);
			CrashReporter.logField(TAG, "onCreate()");

			///////////////////////////////////////////////////////////////////////////////////////
			/// Call super
			super.onCreate(savedInstanceState);

			///////////////////////////////////////////////////////////////////////////////////////
			/// Initialize UI
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


			setContentView(R.layout.activity_motion_test_video_layout);

			///////////////////////////////////////////////////////////////////////////////////////
		    /// Init members
			toolbar = (Toolbar) findViewById(R.id.toolbar_motion);
			toolbar.setTitle(getString(R.string.setting_motion_toolbar_title));
			setSupportActionBar(toolbar);
			if(getSupportActionBar() != null) {
				getSupportActionBar().setDisplayShowHomeEnabled(true);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}

			adContainer = (FrameLayout) findViewById(R.id.framelayout_motion_adscontrainer);
			adContainer.setVisibility(View.GONE);


			//Setup View
		    if (IapManager.isPremium()) {
				adContainer.setVisibility(View.GONE);
				adBanner = null;
			} else {
				adContainer.setVisibility(View.VISIBLE);
				adBanner = new BannerAd(this, adContainer,
						getString(R.string.facebook_ad_unit_id_banner),
						getString(R.string.admob_unit_id_main_banner));
				adBanner.load();
			}

			settings = new MotionState();
			surfaceCallback = new SurfaceCallback();

		    // Stored as strings, with defaults of sensitivity 40 and threshold 10; parseInt would
		    // throw on a non-numeric value, and this screen only ever writes integers to these
		    // keys.
		    String sensval = new AppPrefs(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this).getString("motion_USER_SENSITIVITY_VAL", "40");
		    String threshold = new AppPrefs(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this).getString("motion_USER_THRESHOLD_VAL", "10");

		    settings.sensitivity = Integer.parseInt(sensval);
		    settings.threshold = Integer.parseInt(threshold);

			//////////////////////////////////////////
			/// View Binding
		    this.encodeProgress       = (ProgressBar)   this.findViewById(R.id.progressBar_motion_test_encode    );
		    this.encodeProgress.setVisibility(View.GONE);

		    this.grayImageView        = (ImageView)     this.findViewById(R.id.imageView_gray           		);
			this.thumbnailView = (ImageView) this.findViewById(R.id.imageView_motion_video_thumbnail);
			this.recordTimer          = (Chronometer)   this.findViewById(R.id.chronometer_record         		);
			this.recordTimer.setBase(SystemClock.elapsedRealtime());
			this.statusText           = (TextView)      this.findViewById(R.id.textView_motion_sensestate       );

		    String readyTxt = LocaleText.chooseByLanguage(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this,
                    "침입자 감지 테스트를 시작합니다. 카메라 앞에서 움직여 보세요.",
                    "Start motion detection. Now try to move.");

		    this.statusText.setText(readyTxt);

			this.playLayout 		  = (RelativeLayout)this.findViewById(R.id.relativelayout_motion_play    		);

		    this.playButton           = (ImageButton)   this.findViewById(R.id.imageButton_motion_play        		);
		    ImageButtonTint.applyDefaultTint(playButton);
		    this.playButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CrashReporter.logField(TAG, "Motion_Play_Button");


					// Locks the current orientation family while capturing, so the display keeps
					// the rotation the camera orientation is computed from; releaseCamera sets it
					// back to SENSOR.
					if(getResources().getConfiguration().orientation ==
							Configuration.ORIENTATION_LANDSCAPE){
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					}
					else
					{
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					}

					// The camera opens first, then the UI shows the countdown; the countdown's
					// tick listener is what later enables detection.
					startCamera();
					setUiState(1);
					startTimer.setBase(SystemClock.elapsedRealtime());
					startTimer.start();
				}
			}
		);

		    this.stopButton           = (ImageButton)   this.findViewById(R.id.imageButton_motion_stop        		);
		    ImageButtonTint.applyDefaultTint(stopButton);
		    this.stopButton.setVisibility(View.GONE);
		    this.stopButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CrashReporter.logField(TAG, "Motion_Stop_Button");
					// stopCapture releases the camera, which also cancels any running encode.
					stopCapture();
					setUiState(0);
				}
			}
		);

			this.startTimer = (Chronometer)this.findViewById(R.id.chronometer_start_timer);
			this.startTimer.setBase(SystemClock.elapsedRealtime());

			this.startTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
			@Override
				public void onChronometerTick(Chronometer cArg) {

				// 5 second countdown before detection starts
				int time = (int) (5000 - (SystemClock.elapsedRealtime() - startTimer.getBase())) / 1000;

				String timeText = getString(R.string.motion_setting_startcount, "" + time);

				startTimer.setText(timeText);

				if (time == 0) {
					startTimer.stop();

					detectionEnabled = true;
			        setUiState(3);
				}
			}
			});


		    this.tooltipText          = (TextView)      this.findViewById(R.id.textView_tooltip             		);
		    this.sensorValueTitle     = (TextView)      this.findViewById(R.id.textView_motion_sensorval_title  );
		    this.sensitivityTitle     = (TextView)      this.findViewById(R.id.textView_motion_sensitivity_title);
		    this.settingValueText     = (TextView)      this.findViewById(R.id.textView_motion_setting_value    );
		    settingValueText.setVisibility(View.GONE);

		    this.viewSwitcher         = (ViewSwitcher)  this.findViewById(R.id.ViewSwitcher_motion             );


		    this.viewSwitcher.setDisplayedChild(
			this.viewSwitcher.indexOfChild(findViewById(R.id.linearlayout_sens_button_group)));

		    //////////////////////////////////////////
		    /// SeekBar
		    this.sensitivitySeekBar   = (SeekBar)       this.findViewById(R.id.seekBar_pixel_diff         );
		    // Max 79 with the inverse mapping sensitivity = 80 - progress gives sensitivities from
		    // 80 down to 1; the default 40 sits at progress 40, shown as 40/79 = 50%.
		    this.sensitivitySeekBar.setMax(79);
			this.sensitivitySeekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						    @Override
						    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


							    int sensitivityVal = (80- seekBar.getProgress());
							    String percent = (int)((double)progress / (double)79 * 100) + "%";      // here we calculate the progress in percent
							    settingValueText.setText(percent);
						    }

						    @Override
						    public void onStartTrackingTouch(SeekBar seekBar) {
							    settingValueText.setVisibility(View.VISIBLE);
						    }

						    @Override
						    public void onStopTrackingTouch(SeekBar seekBar) {
							    CrashReporter.logField(TAG, "SENSITIVITY_sk:onStopTrackingTouch()");
							    // Only the final position is applied and persisted, when the thumb
							    // is released.
							    int sensitivityVal = (80 - seekBar.getProgress());

							    settings.sensitivity = sensitivityVal;

							    AppPrefs appPref = new AppPrefs(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this);
							    appPref.putString("motion_USER_SENSITIVITY_VAL", ""+sensitivityVal);

							    settingValueText.setAnimation(AnimationUtils.loadAnimation(
									Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this,
									R.anim.fade_out));

							    settingValueText.setVisibility(View.GONE);
						    }
					    }
	    );

		// Setting the initial position fires onProgressChanged, which fills the still-hidden
		// percentage text.
		this.sensitivitySeekBar.setProgress(80-this.settings.sensitivity);


		    this.thresholdSeekBar     = (SeekBar)       this.findViewById(R.id.seekBar_diff_threshold     );
		    // Max 20, and progress 0 is pushed back to 1 below, so the threshold stays within
		    // 1..20.
		    this.thresholdSeekBar.setMax(20);

		    // Keeps the tooltip placed over the thumb whenever the seek bar is laid out, since
		    // thumb bounds are only known after layout.
		    this.thresholdSeekBar.addOnLayoutChangeListener(
			new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
				{
					updateThumbPosition();
				}
			}
		);

		    this.thresholdSeekBar.setOnSeekBarChangeListener (
			new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

					int width 		= tooltipText.getWidth();
					float seekWidth = seekBar.getThumb().getBounds().width();
					float centerX 	= seekBar.getThumb().getBounds().centerX();
					float paddingLeft   = seekBar.getPaddingLeft();

                    // Sets the tooltip x to thumb center plus left padding, less half the thumb
                    // width and half the tooltip width: center 100, padding 16, thumb 32 and
                    // tooltip 40 give 100 + 16 - 16 - 20 = 80.
                    tooltipText.setX(centerX + paddingLeft-seekWidth/2-width/2);

                    // Setting progress to 1 re-enters this listener with 1; the rest of this call
                    // reads getProgress(), so it also works with 1.
                    if(progress < 1)
                    {
                        seekBar.setProgress(1);
                    }

					// Shown as the inverse share of 20: progress 10 gives 50% and progress 1 gives
					// 95%, so a lower threshold reads as a higher percentage.
					int score = (int)((double) (20-seekBar.getProgress()) / (double)20 * 100);
					String percent = score + "%";      // here we calculate the progress in percent
					settingValueText.setText(percent);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				    settingValueText.setVisibility(View.VISIBLE);
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					CrashReporter.logField(TAG, "THRESHOLD_sk:onStopTrackingTouch()");
				    int seekVal = seekBar.getProgress();
				    // Stored as the raw progress 1..20, unlike sensitivity, which is stored
				    // inverted.
				    settings.threshold = seekVal;

				    AppPrefs appPref = new AppPrefs(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this);
				    appPref.putString("motion_USER_THRESHOLD_VAL", ""+seekVal);

				    settingValueText.setAnimation(AnimationUtils.loadAnimation(
					    Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this,
					    R.anim.fade_out));

				    settingValueText.setVisibility(View.GONE);

				}
			}
		);
		    this.thresholdSeekBar.setProgress(settings.threshold);

		    this.sensitivityProgress  = (ProgressBar)   this.findViewById(R.id.progressBar_sensitivity  		);
		    // Shows the detector's motion count on a 0..20 scale, the same range as the threshold
		    // bar.
		    this.sensitivityProgress.setMax(20);

			this.cameraSwitch = (Switch) this.findViewById(R.id.switch_motion_test_camera_switch);
			cameraSwitch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A checked switch means the back camera; the choice takes effect the next
					// time startCamera opens a camera.
					if (cameraSwitch.isChecked()) {
						CrashReporter.logField(TAG, "Camera_switch:onClick()=BackCam");
						frontCamera = false;
						AppPrefs appPref = new AppPrefs(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this);
						appPref.putBoolean("is_cctv_front_camera_use", frontCamera);
					} else {
						CrashReporter.logField(TAG, "Camera_switch:onClick()=FrontCam");
						frontCamera = true;
						AppPrefs appPref = new AppPrefs(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this);
						appPref.putBoolean("is_cctv_front_camera_use", frontCamera);
					}
				}
			});

			// Restores the saved choice, front by default; setChecked does not fire the click
			// listener, so nothing is written back here.
			frontCamera = new AppPrefs(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this).getBoolean("is_cctv_front_camera_use", true);

			if (frontCamera) {
				cameraSwitch.setChecked(false);
			} else {
				cameraSwitch.setChecked(true);
			}

			// The surface callback is attached here; startCamera later binds the same holder as
			// the preview display.
			previewView = (SurfaceView) this.findViewById(R.id.motion_preview);
			previewHolder = previewView.getHolder(); // 홀더를 얻음
			previewHolder.addCallback(surfaceCallback); // 서피스홀더가 변경되었을때 호출됨.
			previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);


			// Recording timeout in milliseconds, shared through MotionState: the stored setting in
			// seconds times 1000, so 10 becomes 10000. Non-premium users always get the default
			// value instead of their setting.
			MotionState.timeoutMillis = // seconds * 1000
					Integer.parseInt(
							new SettingsStore(this)
									.getString(
											SettingsStore.
													SettingKeys.motionRecordingTimeKey,
											SettingsStore.SettingDefaults.defaultFrameRate
									)

					) * 1000;

			if (!IapManager.isPremium()) {
				MotionState.timeoutMillis =	// seconds * 1000
						Integer.parseInt(SettingsStore.SettingDefaults.defaultFrameRate) * 1000;
			}

		}

	    /**
	     * Same placement formula as the threshold listener, for layout changes that come without a
	     * progress change.
	     */
	    private void updateThumbPosition(){

		    int width 		= tooltipText.getWidth();
		    float seekWidth 	= thresholdSeekBar.getThumb().getBounds().width();
		    float centerX 		= thresholdSeekBar.getThumb().getBounds().centerX();
		    float paddingLeft 	= thresholdSeekBar.getPaddingLeft();
			tooltipText.setX(centerX + paddingLeft-seekWidth/2-width/2);
	    }


	    /**
	     * Posts the value to the UI thread, so the detector's listener can call this from
	     * whichever thread it runs on.
	     */
	    private void updateProgress(final int progress) {
	    	runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						sensitivityProgress.setProgress(progress);
					}
				}
		);
	    }

	    /**
	     * Called from onDestroy. Re-reads sensitivity from the bar (80 - progress) and stores both
	     * slider values, then stores the literal "3" under the motion sensitivity key and applies
	     * preset "3" through MotionPresets before showing a toast.
	     */
	    private void saveSettings() {

		    int sensitivityVal = (80 - this.sensitivitySeekBar.getProgress());
		    settings.sensitivity = sensitivityVal;

		    new AppPrefs(this).putString("motion_USER_SENSITIVITY_VAL", ""+sensitivityVal);

		    int seekVal 		 = this.thresholdSeekBar.getProgress();
		    new AppPrefs(this).putString("motion_USER_THRESHOLD_VAL", ""+seekVal);

		    new SettingsStore(this).putString(SettingsStore.SettingKeys.motionSensKey, "3");
	    	new MotionPresets().applyPreset(this, "3");

	    	Toast.makeText(this,
                    this.getString(R.string.motion_detect_test_activity_1),
                    Toast.LENGTH_SHORT).show();

	    }

	@Override
	protected void onDestroy() {

		CrashReporter.logField(TAG, "onDestroy()");
		if (adBanner != null) {
			adBanner.destroy();
			adBanner = null;
		}

		// Runs before the views are torn down, since saveSettings reads both seek bars.
		saveSettings();
		// The fields are static: a newer instance may already hold its own view here.
		if (previewView != null && previewView == findViewById(R.id.motion_preview)) {
			previewHolder.removeCallback(surfaceCallback);
			previewView = null;
			previewHolder = null;
		}
		super.onDestroy();
		// Runs after super.onDestroy and clears the static reference, so the hook fires once and
		// the callback object is not held after this screen ends.
		if(stopCallback != null) {
			stopCallback.onStop     ();
			stopCallback = null;
		}
	}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// The up arrow finishes the screen; the call still falls through to super, whose
			// result is returned.
			if(item.getItemId() == android.R.id.home){
				CrashReporter.logField(TAG, "onOptionsItemSelected(): Home Button -> finish()");
				finish();

			}
			return super.onOptionsItemSelected(item);
		}


		@Override
		protected void onUserLeaveHint() {
			super.onUserLeaveHint();


			CrashReporter.logField(TAG, "onUserLeaveHint()");
		}

		@Override
		public void onPause(){
			//Release Camera immediately
			CrashReporter.logField(TAG, "onPause()");
			super.onPause();
			// Capture does not survive a pause: the camera is released and any running encode task
			// is cancelled, and onResume returns the UI to the ready state.
			stopCapture();
			if (adBanner != null) {
				adBanner.pause();
			}
		}

		private void stopCapture() {
			startTimer.stop();
			recordTimer.stop();
			releaseCamera();
		}

		@Override
		public void onResume(){
			CrashReporter.logField(TAG, "onResume()");
				super.onResume();
			// The UI always comes back in the ready state, so the user must press play again after
			// a pause.
			setUiState(0);

			if (adBanner != null) {
				adBanner.resume();
			}

			// initDebug loads OpenCV bundled with the app; if that fails, initAsync asks the
			// OpenCV Manager for version 3.0.0 and reports back through loaderCallback.
			if (!OpenCVLoader.initDebug()) {
				OpenCVLoader.initAsync("3.0.0", this, loaderCallback);
			} else {
				loaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
			}
		}

		private BaseLoaderCallback loaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                {
                    CrashReporter.logField(TAG, "OpenCV LoaderCallbackInterface: loaded successfully");

                    // New objects on every successful load, so each resume starts the background
                    // model from scratch.
                    grayMat = new Mat();
                    backgroundSubtractor = Video.createBackgroundSubtractorMOG2();

                } break;
                default:
                {
                    // Other statuses go to BaseLoaderCallback's default handling.
                    super.onManagerConnected(status);
                } break;
            }
        }
    };





		/**
		 * Each frame does up to three things in order: buffer the NV21 bytes, start encoding if a
		 * stop state was reported, and analyze the frame if the gate is open. The flags it reads
		 * are set by detector callbacks, so a reported state takes effect on the following frame.
		 */
		@Override
		public void onPreviewFrame(final byte[] data, final Camera previewCamera) {

			if(data == null) {
				return;
			}

			// One-shot hand-off: MOTION_DETECTED sets cameraReady, and the next frame consumes it
			// and switches buffering to keep every frame.
			if(MotionState.cameraReady.get()) {
				MotionState.cameraReady.set(false);
				MotionState.motionEnabled.set(true);
			}

			// While motion is on, every frame and its nanoTime stamp are kept; both lists are
			// always added to and trimmed together, so they stay the same length.
			if (MotionState.motionEnabled.get()) {
	            this.settings.frameData.add(data);
				this.settings.frameTimesBackup.add(System.nanoTime());
	        }
	        else
	        {
	        	//Max 30 frame backup
	        	while(settings.frameData.size() > 30)
	        	{
	        		this.settings.frameData.remove(0);
					this.settings.frameTimesBackup.remove(0);
	        	}

	            this.settings.frameData.add(data);
				this.settings.frameTimesBackup.add(System.nanoTime());
	        }

			// A TIMEOUT or RECONNECTING report set openCvReady. releaseCamera clears that flag,
			// unregisters this callback and closes the detection gate, so this block runs once and
			// the analysis below is skipped for this frame.
			if(MotionState.openCvReady.get()) {
				setRecordingUi(false);

				releaseCamera();
				//Show Progress Bar;
				setUiState(2);

				// Progress length is the larger of frameBackup and frameData: sizes 0 and 120 give
				// 120, so the bar runs 0..119.
				int decode_count = settings.frameBackup.size();
				int framedata_count = settings.frameData.size();
				this.maxFrameCount = decode_count;

				if(maxFrameCount < framedata_count) {
					maxFrameCount = framedata_count;
				}

				//encodeAndSave
				encodeTask = new FrameWriteTask(encoder, settings.frameData, settings.frameTimesBackup) {
					@Override
					protected void onCancelled() {
						super.onCancelled();
						if (encoding) {
							String fileName = encoder.stopRecording( new VideoEncoder.Listener() {
								@Override
								public void onFinished(final String fileName) {
									scanMediaFile(fileName);
								}

							});
							encoder = null;
							encoding = false;

							showThumbnail(fileName);
						}
					}

					protected void handleCancel(Void result) { super.onCancelled(result); }

					//Invoked on the UI thread before the task is executed. This step is normally used to setup the task, for instance by showing a progress bar in the user interface.
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						// Marks encoding so releaseCamera knows to cancel this task.
						encoding = true;
						encodeProgress.setMax(maxFrameCount-1);
					}

					@Override
					protected void reportProgress(Integer ... progresses) {
						super.reportProgress(progresses);
						encodeProgress.setProgress(progresses[0]);
					}

					@Override
					protected void finish(Void result) {
						super.finish(result);
						if (encoding) {
							String fileName = encoder.stopRecording( new VideoEncoder.Listener() {
								@Override
								public void onFinished(final String fileName) {
									scanMediaFile(fileName);
								}

							});
							encoder = null;
							encoding = false;

							showThumbnail(fileName);
						}
					}
				};

				encodeTask.execute();
			}

			//Analyze
			if (detectionEnabled) {
				// Closing the gate first means no second analysis starts until the detector
				// reports a state, which reopens it at the end of onState.
				detectionEnabled = false;
				// NV21 is a full-size Y plane followed by interleaved VU at half height, so the
				// bytes are wrapped as height*3/2 rows: at 320x240 that is a 360x320
				// single-channel Mat, and the conversion keeps only the 240x320 luma.
				Mat mat = new Mat((previewHeight + previewHeight / 2), previewWidth, org.opencv.core.CvType.CV_8UC1);

				mat.put(0, 0, data);
				Imgproc.cvtColor(mat, mat, Imgproc.COLOR_YUV2GRAY_NV21);

				// Kernel size 2*sensitivity+1 is always odd, as GaussianBlur requires: sensitivity
				// 40 gives 81 and sensitivity 1 gives 3, so a lower slider position means a larger
				// blur.
				int sensitivity = (int)(settings.sensitivity * 2.0) + 1;

				Imgproc.GaussianBlur(mat, mat, new org.opencv.core.Size(sensitivity, sensitivity), 0.0);
				// Learning rate 0.1 updates the MOG2 background model with this frame and writes
				// the foreground mask into grayMat; the input Mat is released right after.
				backgroundSubtractor.apply(mat, grayMat, 0.1);
				mat.release();


				// A fresh detector for each analyzed frame reads the shared mask and settings; its
				// motion count feeds the sensitivity progress bar.
				motionDetector = new MotionDetector(grayMat, settings);
				motionDetector.setMotionListener(
						new FrameAnalyzer.MotionListener() {
							@Override
							public void onMotionCount(int motionCount) {
								updateProgress(motionCount);
							}
					});

				motionDetector.start(
						new MotionDetector.StateListener() {
							@Override
							public void onState(int state) {
								String txt = "";
								// MOTION_DETECTED starts the recording UI and sets cameraReady, so
								// the next preview frame begins keeping all frames.
								if( state == MotionDetector.State.MOTION_DETECTED) {
									setRecordingUi(true);
									MotionState.cameraReady.set(true);

                                    txt = LocaleText.chooseByLanguage(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this,
                                                    "움직임이 감지되었습니다. 녹화를 시작합니다.",
                                                    "Motion Detected! Start recording.");
									showStatus(txt);
								}
								else if(state == MotionDetector.State.TIMEOUT){
									// TIMEOUT and RECONNECTING both set openCvReady, which makes
									// the next preview frame release the camera and start
									// encoding.
									MotionState.openCvReady.set(true);

                                    txt = LocaleText.chooseByLanguage(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this,
                                            "녹화를 멈춥니다..",
                                            "Stop recording.");
									showStatus(txt);
								}
								else if(state == MotionDetector.State.RECONNECTING){
									MotionState.openCvReady.set(true);

                                    txt = LocaleText.chooseByLanguage(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this,
                                            "녹화를 멈춥니다..",
                                            "Stop recording.");
									showStatus(txt);
								}
								else if(state == MotionDetector.State.FRAME_DONE) {

								}
								else if(state == MotionDetector.State.WAITING) {

                                    txt = LocaleText.chooseByLanguage(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this,
                                            "2초 뒤 녹화를 중단합니다.",
                                            "Stop recording in 2 sec.");
									showStatus(txt);
								}
								else if(state == MotionDetector.State.MOTION_ONGOING) {

                                    txt = LocaleText.chooseByLanguage(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this,
                                            "움직임이 감지되었습니다. 녹화를 계속합니다.",
                                            "Motion Detected! Keep recording.");
									showStatus(txt);
								}
								else if(state == MotionDetector.State.ERROR) {
									// ERROR drops back to the rolling buffer and, if an encode is
									// in progress, stops and drops the encoder; exceptions from
									// stopRecording are only reported.
									MotionState.motionEnabled.set(false);

									if(encoding) {
										if(encoder != null) {
											try {
												encoder.stopRecording(new VideoEncoder.Listener() {
													@Override
													public void onFinished(final String fileName) {
														scanMediaFile(fileName);
													}
												});

												encoding = false;
												encoder = null;
											} catch (Exception e1) {
												CrashReporter.recordException(e1);
											}
										}

									}
								}
								// Every state, including ERROR and FRAME_DONE, reopens the gate so
								// the next preview frame is analyzed.
								detectionEnabled = true;
							}
						});
			}
	    }

		/**
		 * Returns the UI to the ready state. Tapping the thumbnail opens the file as video/mp4.
		 */
		private void showThumbnail(final String fileName) {

			setUiState(0);
			// MICRO_KIND asks for the smallest thumbnail; if no frame can be extracted the result
			// is null and the view shows no image.
			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(fileName, MediaStore.Video.Thumbnails.MICRO_KIND);
			this.thumbnailView.setImageBitmap(bitmap);
			this.thumbnailView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A player gets the file as the app's FileProvider content Uri, with leave to read it.
					Uri uri = FileProvider.getUriForFile(v.getContext(), getPackageName() + ".fileprovider", new File(fileName));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.setDataAndType(uri, "video/mp4");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(intent);
				}
			});
		}

		/**
		 * Resets the hand-off flags and the gate, opens and configures a camera only when none is
		 * open, then empties the frame buffers. Ids 1 and 0 serve as front and back; no camera or
		 * a failed open shows a toast and returns before the buffers are cleared.
		 */
		private void startCamera() {

	        CrashReporter.logField(TAG, "Start_Camera_Preview()");
			MotionState.cameraReady.set(false);
	        MotionState.motionEnabled.set(false);
			MotionState.openCvReady.set(false);

			detectionEnabled = false;
			if (camera == null) {
				int numCam = Camera.getNumberOfCameras();

				if (numCam == 0) {
					Toast.makeText(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this,
							LocaleText.chooseByLanguage(
							Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this,
									"카메라가 없습니다.",
									"There are no Camera available"),
							Toast.LENGTH_SHORT).show();
					return;
				}

				int orientation = 0;
				try {
					if (frontCamera) {
						camera = Camera.open(1); // 카메라 장치를 얻음
						// setCameraOrientation sets the display orientation on the static camera,
						// so it must follow open; its result also becomes the encoder's
						// orientation.
						orientation = setCameraOrientation(1);
					} else {
						camera = Camera.open(0); // 카메라 장치를 얻음
						orientation = setCameraOrientation(0);
					}
				} catch (Exception e1) {
					// camera is non-null here only when open succeeded and the orientation setup
					// threw.
					if (camera != null) {
						camera.release(); // 오픈 실패시
						camera = null;
					}
					CrashReporter.reportPairTrace(TAG, "Start_Camera_Preview()", "Camera Open ERROR:" + e1.getMessage());
					Toast.makeText(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this,
							LocaleText.chooseByLanguage(
							Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this,
							"카메라에 연결할 수 없습니다. 카메라가 이미 실행중이면 종료후 다시 실행해주세요.",
							"Cannot connect to Camera. Camera may be using by another application."),
							Toast.LENGTH_SHORT).show();

					return;
				}
				try {
					Camera.Parameters param = camera.getParameters();

					// The encoder is fixed at 320x240, the same size requested for the preview
					// below.
					encoder = new VideoEncoder(
							this,
							320,
							240,
							orientation,
							"SeeCiTV_MotionDetection_Test320x240",
							frontCamera);

					param.setPreviewFormat(ImageFormat.NV21);
					param.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
					param.setPreviewSize(320, 240);
					previewWidth = param.getPreviewSize().width;
					previewHeight = param.getPreviewSize().height;
					camera.setParameters(param);
					// Registers this activity for onPreviewFrame; frames start arriving after
					// startPreview.
					camera.setPreviewCallback(this); // 카메라로 부터 새로운 프레임 수신
					camera.setPreviewDisplay(previewHolder);
					camera.startPreview();
					previewRunning = true;
				} catch (IOException e) {
					CrashReporter.recordException         (e);
				}
			}

	        this.settings.frameData.clear();
			this.settings.frameTimesBackup.clear();
	    }

		/**
		 * Tears down in order: detector, running encode task, then the camera, whose callback is
		 * removed before release so no frame arrives for a released camera. It then resets the
		 * record view, all four MotionState flags and the gate, and unlocks orientation; with
		 * nothing open it only resets the UI and flags.
		 */
		private void releaseCamera() {
	        CrashReporter.logField(TAG, "Release_Motion_detection()");
	        if (motionDetector != null) {
		motionDetector.stop();
		motionDetector = null;
	        }

			if(encoding && encodeTask != null) {
				encodeTask.cancel(true);
			}

			if (camera != null) {
				if(previewRunning) {
					camera.stopPreview();
				}

				camera.setPreviewCallback(null);
				previewRunning = false;

				camera.release();
				camera = null;
			}

	        this.recordTimer.stop();
			this.viewSwitcher.setDisplayedChild(this.viewSwitcher.indexOfChild(findViewById(R.id.linearlayout_sens_button_group)));

	    	MotionState.busy.set(false);
			MotionState.cameraReady.set(false);
	    	MotionState.motionEnabled.set(false);
	        MotionState.openCvReady.set(false);

			detectionEnabled = false;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

		/**
		 * Combines the sensor's mounting angle with the display rotation, e.g. a front sensor at
		 * 270 with rotation 0 gives (270 + 0) % 360 = 270, then (360 - 270) % 360 = 90 to undo the
		 * mirror. A back sensor at 90 with rotation 90 gives (90 - 90 + 360) % 360 = 0. The camera
		 * must already be open.
		 */
		public int setCameraOrientation(int cameraId) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			int rotate = 0;
			Camera.getCameraInfo(cameraId, info);

			int rotation = getWindowManager().getDefaultDisplay()
					.getRotation();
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

			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				rotate = (info.orientation + degrees) % 360;
				rotate = (360 - rotate) % 360; // compensate the mirror
			} else { // back-facing
				rotate = (info.orientation - degrees + 360) % 360;
			}
			camera.setDisplayOrientation(rotate);

			return rotate;
		}


	    //Ui Methods
	    private void showStatus(final String txt) {
	    	// Detector states can be reported off the UI thread, so the text is set through
	    	// runOnUiThread.
	    	runOnUiThread(
		new Runnable() {
			@Override
			public void run() {
				statusText.setText(txt);
			}
		}
	    );
	    }

        /**
         * These values are also passed as bare literals elsewhere: 0 ready, 1 countdown, 2
         * encoding, 3 detecting with the stop button.
         */
        private static final int STATE_READY   = 0;
	    private static final int STATE_STARTING = 1;

	    private static final int STATE_RECORD = 3;

	    private static final int STATE_ENCODE = 2;

	private void setUiState(int modeState) {

	    switch (modeState) {
	    	case STATE_READY:
                this.playLayout     .setVisibility(View.VISIBLE);
                this.playButton     .setVisibility(View.VISIBLE);
                this.cameraSwitch.setVisibility(View.VISIBLE);
                this.encodeProgress .setVisibility(View.GONE);
                this.startTimer     .setVisibility(View.GONE);
                this.stopButton     .setVisibility(View.GONE);
				break;

		    case STATE_STARTING:
                this.playLayout     .setVisibility(View.VISIBLE);
                this.cameraSwitch.setVisibility(View.GONE);
                this.playButton     .setVisibility(View.GONE);
                this.encodeProgress .setVisibility(View.GONE);
                this.startTimer     .setVisibility(View.VISIBLE);
                this.stopButton     .setVisibility(View.GONE);
			    break;

		    case STATE_ENCODE:
                this.playLayout     .setVisibility(View.VISIBLE);
                this.cameraSwitch.setVisibility(View.GONE);
                this.playButton     .setVisibility(View.GONE);
                this.encodeProgress .setVisibility(View.VISIBLE);
                this.startTimer     .setVisibility(View.GONE);
                this.stopButton     .setVisibility(View.GONE);
			    break;

		    // Only hides the play area and shows stop; every other view keeps whatever the
		    // previous state set.
		    case STATE_RECORD:
                this.playLayout     .setVisibility(View.GONE);
                this.stopButton     .setVisibility(View.VISIBLE);
			    break;
	    }
	}


	    /**
	     * Notification mode 0 plays a tone and mode 1 vibrates (200 ms at start, 500 ms at end);
	     * any other mode gives no cue. Start switches to the record-time panel and restarts its
	     * timer from zero, and end stops the timer and returns to the sensitivity controls.
	     */
	    private void setRecordingUi(final boolean isRecording){
	    	runOnUiThread(
		new Runnable() {
			@Override
			public void run() {
		    if (isRecording) {
				Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);

				if(DeviceUtils.getNotificationMode(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this) == 0) {
					DeviceUtils.playDefaultTone();
				}
				else if(DeviceUtils.getNotificationMode(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this) == 1){
					v.vibrate(200);
				}

			viewSwitcher.setDisplayedChild(viewSwitcher.indexOfChild(findViewById(R.id.linearlayout_record_time)));
			recordTimer.setBase(SystemClock.elapsedRealtime());
			recordTimer.start();
		    } else {
				Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);

				if(DeviceUtils.getNotificationMode(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this) == 0) {
					DeviceUtils.playTone(28, 400);
				}
				else if(DeviceUtils.getNotificationMode(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this) == 1){
					v.vibrate(500);
				}

			recordTimer.stop();
			viewSwitcher.setDisplayedChild(viewSwitcher.indexOfChild(findViewById(R.id.linearlayout_sens_button_group)));
		    }}});
	    }

	    private void scanMediaFile(final String fileName) {

			// scanFile runs on a plain background thread with no MIME types and no completion
			// callback, so the new file reaches the media store without blocking the caller.
			new Thread() {
				@Override
				public void run() {
					super.run();
					MediaScannerConnection
							.scanFile(Mat_Motion_Detect_Test_Only_Video_Thread_Activity.this, new String[] { fileName },
							null, null);
				}
			}.start();
		}

}

/*
 * Runs the viewer side of a live camera session: it shows the remote WebRTC video, turns button
 * taps into comma-separated text commands sent over the shared RtcConnection, and reacts to
 * broadcasts, stats samples and database callbacks coming back. onCreate binds the controls and
 * takes the connection from RtcManager, while onResume starts the call chronometer, the 2000 ms
 * stats polling and the battery listener, whose callbacks drive renewals, reward ads, the quality
 * text and premium credit. Leaving through onPause, the back key, the close button, a close
 * broadcast or a failed reward ad all end in finishWebRtcConnect, which the finishing flag lets
 * run once. Recording and screenshots choose a scoped-storage or legacy path from
 * AppUtils.useMediaStore(), and onDestroy releases views, dialogs, sensors, recorders and the EGL
 * base.
 */
package com.code.bluegeny.myhomeview.activity.cctv_view;

import dialog.AudioEffectDialog;
import dialog.BrightnessDialog;
import dialog.ImageInfoDialog;
import dialog.NightVisionDialog;
import dialog.ResolutionDialog;
import dialog.SoundEffectDialog;
import dialog.ViewerSettingDialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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
import android.widget.ViewFlipper;

import anim.BlinkAnimation;
import audio.AudioRouteManager;
import base.BaseActivity;
import battery.BatteryListener;
import compat.ContextHelper;
import credit.PremiumCreditHelper;
import db.DatabaseHelper;
import db.DatabaseReader;
import media.AudioFrame;
import model.PlaybackRenewal;
import premium.AdsConsent;
import proximity.ProximityWakeLock;
import query.DatabaseCallback;
import query.DatabaseError;
import receiver.ReceiverHelper;
import rtc.ConnectionStats;
import rtc.LegacyRecorder;
import rtc.RtcConnection;
import rtc.RtcLogger;
import rtc.RtcManager;
import rtc.RtcStatObserver;
import rtc.WebRtcRecorder;
import sound.SoundInfoDialog;
import stats.StatsHelper;
import storage.ScreenshotSaver;
import tts.TtsDialog;
import ui.ButtonStyler;
import ui.ConnectionState;
import util.AccountStore;
import util.Analytics;
import util.AppLog;
import util.AppUtils;
import util.ConfigLoader;
import util.ConnectionChecker;
import util.CrashReporter;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.ads.admob_2040.AdHelper;
import com.code.bluegeny.myhomeview.ads.admob_2040.RewardAd;
import com.code.bluegeny.myhomeview.ezRTC.percentLayout.PercentFrameLayout;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.EglBase;
import org.webrtc.EglBase14;
import org.webrtc.EglRenderer;
import org.webrtc.RendererCommon;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;
import org.webrtc.voiceengine.WebRtcAudioTrack;

/**
 * Activity that also receives proximity readings through SensorEventListener; the sensor is
 * registered only when audio goes to the earpiece, from the route callback in setupAudioRoute.
 */
public class CCTV_view_Activity extends BaseActivity implements SensorEventListener
{
    private static final String GN_LOG_TAG = "GN_CCTV_view_Act";

    /*Analytics*/
    private static boolean activityActive;

    /**
     * Size and rotation of the latest decoded frame, written by onFrameResolutionChanged;
     * recorders start with these values and the screenshot messages print them. The 320x240
     * defaults hold until the first frame arrives, and being static the values carry into the next
     * instance of this activity.
     */
    static int frameWidth = 320;
    static int frameHeight = 240;
    private static int frameRotation;
    /**
     * Static, single-use receiver of the session outcome: set through setRecordResultListener,
     * called once from the destroy callback in finishWebRtcConnect and then cleared in both
     * branches there.
     */
    private static RecordResultListener recordResultListener;

    private SeekBar micVolumeBar;
    private Chronometer playChronometer;
    private LinearLayout micLoadingLayout;
    private ViewFlipper viewFlipper;
    private ImageButton micPrevButton;
    private LinearLayout messageLayout;
    private AudioRouteManager audioRouteManager;
    private TextView micLevelText;
    private AdView adView;
    private TextView loadingText;
    private PercentFrameLayout remoteVideoLayout;
    private ReceiverHelper receiverHelper;
    private RendererCommon.ScalingType scalingType;
    private LinearLayout subButtonsTop;
    private LinearLayout subButtonsRight;
    private Vibrator vibrator;
    private StatsHelper statsHelper;
    private FloatingActionButton ecoButtonRight;
    /**
     * Timer that sends "snd_send_progress" once a second while a sound plays on the camera;
     * cancelled by the stop tap, the panel's back button, the Sound_Finish broadcast and
     * finishWebRtcConnect.
     */
    private Timer sendTimer;
    /**
     * Pending task that hides the eco notice; kept so the next eco tap can remove it before
     * posting a new one.
     */
    private Runnable noticeHideRunnable;
    private FloatingActionButton ecoButtonTop;
    private RelativeLayout dimLayer;
    private SensorManager sensorManager;
    private ImageButton nightModeButton;
    private Sensor proximitySensor;
    private ImageButton ttsButton;
    private ProximityWakeLock proximityWakeLock;
    private ImageButton cameraSwitchButton;
    private ImageButton cameraMirrorButton;
    private AdHelper adHelper;
    /**
     * Recorder for the legacy storage path, created by the first recording and fed frames and
     * audio buffers through the listeners attached in startLegacyRecording.
     */
    LegacyRecorder legacyRecorder;
    private ImageButton flashButton;
    /**
     * Recorder for the scoped-storage path, created by the first recording and fed through the
     * listeners attached in startWebRtcRecording.
     */
    WebRtcRecorder recorder;
    private ImageButton screenRotateButton;
    private SoundInfoDialog soundInfoDialog;
    private ImageButton nightVisionButton;
    private ImageButton nightVisionPrevButton;
    private SurfaceViewRenderer remoteSurfaceView;
    private BatteryListener batteryListener;
    private ImageButton nightSettingButton;
    private String deviceName;
    private ImageButton premiumPrevButton;
    private String cameraAppCode;
    private ImageButton amplifyButton;
    private ImageButton recordButton;
    /**
     * EGL base shared by the remote renderer and both recorders; released in onDestroy only after
     * any recording has been stopped.
     */
    private EglBase14 rootEglBase;
    private ImageButton recordPrevButton;
    /**
     * Stats source created once in onCreate; started with 2000 ms in onResume, paused in onPause
     * and destroyed in onDestroy.
     */
    private RtcStatObserver statObserver;
    private ImageButton soundButton;
    private ResolutionDialog cameraResolutionDialog;
    private MessageDismissListener messageDismissListener;
    private ImageButton soundPrevButton;
    private BrightnessDialog brightnessDialog;
    private ProgressBar cameraSwitchProgress;
    private NightVisionDialog nightVisionDialog;
    private ImageButton soundEffectButton;
    private AudioEffectDialog audioEffectDialog;
    private ImageView nightVisionIcon;
    private SoundEffectDialog ringDialog;
    private ImageView amplifyIcon;
    private ViewerSettingDialog viewerSettingDialog;
    private ImageView earpieceIcon;
    private TtsDialog ttsDialog;
    private boolean closeRequested;
    private ImageView bluetoothIcon;
    private ImageView headsetIcon;
    private RtcConnection rtcConnection;
    private ImageView mirrorIcon;
    private MediaActionSound mediaActionSound;
    private ImageView adjustCameraIcon;
    private ImageButton speakerModeButton;
    /**
     * Recording thumbnail and its close button; package-private, shown by toggleControls and
     * setControlsVisible when thumbnailEnabled is set.
     */
    ImageView thumbnailView;
    ImageButton thumbnailCloseButton;
    private ImageButton speakerButton;
    private LinearLayout batteryLayout;
    private ImageButton micButton;
    private ImageView batteryIcon;
    private ImageButton snapshotButton;
    private TextView batteryText;
    private ImageButton fullScreenButton;
    private LinearLayout stateGroupsLayout;
    private ImageButton soundStopButton;
    private SeekBar soundVolumeSeekBar;
    private ImageButton soundVolumeButton;
    private ProgressBar soundProgressBar;
    private String localAddress;
    private ImageButton zoomInButton;
    private ProgressBar smallProgressBar;
    private String remoteAddress;
    private ImageButton zoomOutButton;
    private TextView soundPlayTime;
    private String localConnType;
    private ImageButton resolutionButton;
    private TextView statusText;
    private String remoteConnType;
    private ImageButton brightnessButton;
    private TextView messageText;
    private ImageButton auxButton;
    private TextView receiveBytesText;
    /**
     * Start/stop toggle of the record panel, bound in setupRecordButton and disabled while a stop
     * is in progress.
     */
    ImageButton recordToggleButton;
    private TextView candidateTypeText;
    private ProgressBar recordProgressBar;
    private ImageButton premiumButton;
    private TextView noticeText;
    private ImageButton creditButton;
    private TextView deviceNameText;
    private ImageButton closeButton;
    private LinearLayout recordLayout;
    private LinearLayout micSeekBarLayout;
    private ImageButton soundInfoButton;
    private ImageButton micVolumeButton;
    /**
     * Chronometer of the current recording; for free users its tick enforces the 20-second limit
     * set up in setupRecordView.
     */
    Chronometer recordChronometer;
    private boolean shareMode = false;
    /**
     * False while the dim layer covers the screen during a manual snapshot; onBackPressed ignores
     * the key while it is false.
     */
    private boolean controlsEnabled = true;
    /**
     * When true, finishWebRtcConnect reports a failed outcome to recordResultListener whatever the
     * call length.
     */
    boolean rewardSkipped = false;
    /**
     * When true, showing the controls also shows the recording thumbnail and its close button.
     */
    boolean thumbnailEnabled = false;
    /**
     * False from the moment the automatic connection screenshot is scheduled until it is saved or
     * its 15-second timeout fires; onBackPressed refuses to leave meanwhile.
     */
    private boolean screenshotReady = false;
    /**
     * Set once the automatic screenshot has been scheduled, or preset in onCreate when auto-save
     * is off, so the screenshot is taken at most once per instance.
     */
    private boolean autoCaptureStarted = false;
    /**
     * True while a screenshot message sequence runs; onFrameResolutionChanged holds back its own
     * resolution message until the sequence's dismiss callback clears it.
     */
    private boolean captureInProgress = false;
    /**
     * Read from the launch intent; decides whether the adjust-camera state icon is shown.
     */
    private boolean adaptiveResolution = false;

    //eco mode
    private int videoWidth = 640;
    /**
     * First frame size seen, captured once; eco level 0 asks the camera to return to this size,
     * and its width decides how many eco levels toggleEcoMode offers. The 640x480 values apply
     * only until the first frame.
     */
    private int videoHeight = 480;
    /**
     * Guards the one-time size capture above; toggleEcoMode does nothing until it is set.
     */
    private boolean videoSizeCaptured = false;

    /**
     * Main-looper handler for the delayed automatic screenshot; non-null while that post is
     * pending, nulled when it runs, and cleared in onDestroy.
     */
    private Handler resolutionHandler = null;
    /**
     * Holds the 15-second timeout of a manual snapshot; the save callbacks cancel and null it, and
     * the next snapshot creates a new one.
     */
    private Handler screenshotTimeoutHandler = null;
    /**
     * Decides what the night mode button sends next: false sends the stored manual mode, true
     * sends "nightscene_send_auto"; the click handler flips it after sending.
     */
    private boolean nightAuto = false;
    /**
     * -1 marks that no stats sample has been seen yet; the stats callback then halves the whole
     * total instead of a difference.
     */
    private float lastTrafficMb = -1.0F;
    /**
     * Call second at which the last reward ad was triggered; the tick triggers again only at a
     * later second, so two ticks in the same second cannot open two ads.
     */
    private long lastRewardSec = 0L;
    /**
     * Set before a recorder starts and cleared before it stops; read by the audio listeners, the
     * chronometer tick, the snapshot button and the lifecycle methods.
     */
    private AtomicBoolean recording = new AtomicBoolean(false);
    /**
     * Set by the renderer's first-frame callback; decides success or failure in
     * sendConnectionAnalytics and is required before premium credit is applied.
     */
    private boolean firstFrameRendered = false;
    /**
     * True when both ICE candidates are local or stun; such sessions skip renewals, reward ads and
     * the low-resolution cap in the tick listener.
     */
    private boolean peerToPeer = false;
    /**
     * Rotation angles the rotate button cycles through; rotationIndex points into this array and
     * is resynced to the stream rotation on each frame-size change.
     */
    private final int[] rotationSteps = {0, 90, 180, 270};
    private int rotationIndex = 0;
    /**
     * Recordings started in this instance; free users are refused once it reaches 2.
     */
    private int recordCount = 0;
    /**
     * Time of the last accepted record click; the record toggle, the record panel's back button
     * and onBackPressed use it as a 1000 ms guard.
     */
    private long lastRecordClickTime = 0L;
    /**
     * Elapsed call time in whole seconds, written by the chronometer tick; onResume uses it to
     * continue the chronometer, and the analytics and result checks read it at the end.
     */
    private long callSeconds = 0L;
    /**
     * Chronometer base last set by onResume, in elapsedRealtime milliseconds.
     */
    private long chronoBase = 0L;
    /**
     * True while a reward ad is on screen; onPause then keeps the session alive and the tick opens
     * no second ad.
     */
    private boolean rewardShowing = false;
    /**
     * Makes the free-user cap to 320x240 a single message per instance.
     */
    private boolean lowResForced = false;
    /**
     * Starts true so finishWebRtcConnect is a no-op until onCreate clears it; set again by the
     * first finish so later calls return at once.
     */
    private boolean finishing = true;
    /**
     * Makes premium credit a one-time charge per instance.
     */
    private boolean creditApplied = false;
    /**
     * Lets the first usable stats sample choose renewalSeconds by connection type; sendRenewal may
     * later replace the value with the server's.
     */
    private boolean renewalConfigured = false;
    /**
     * Current eco level; toggleEcoMode advances it and wraps it to 0 after the last level for the
     * captured width.
     */
    private int ecoModeIndex = 0;
    /**
     * Prevents registering the proximity listener twice and tells unregisterProximitySensor
     * whether there is anything to unregister.
     */
    private boolean proximityRegistered = false;
    /**
     * Set when the user closes the recording thumbnail; toggleControls then keeps it hidden until
     * the next recording starts.
     */
    private boolean thumbnailClosed = false;
    /**
     * Interval between renewals in seconds; the first stats sample sets 300 for relayed and 1800
     * for peer-to-peer sessions, and sendRenewal replaces it with the server's renewal_sec.
     */
    private int renewalSeconds = 300;

    /**
     * Receiver registered through ReceiverHelper in onCreate and unregistered in onDestroy; the
     * action string selects one branch and unknown actions fall through untouched.
     */
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A close broadcast calls finish() directly; the reason extra defaults to "NA" and is
            // used only in the disconnect event below.
            if (action.equals("Activity_CLOSE")) {
				AppLog.info(GN_LOG_TAG, "CCTV_view_Activity_Broadcast: " + "ACTION_CLOSE");
                String str_close_reason;

                if (intent.hasExtra("ACTION_CLOSE_REASON"))
                    str_close_reason = intent.getStringExtra("ACTION_CLOSE_REASON");
                else
                    str_close_reason = "NA";

                if (!isFinishing() && !isDestroyed())
					CCTV_view_Activity.this.finish();

                //Analytics
                if (remoteConnType != null && localConnType != null && localAddress != null && remoteAddress != null) {
                    // Type reads remote then local, e.g. "R2P" for a relayed remote and a direct
                    // local candidate; relayed sides log their address and direct sides log
                    // "peer".
                    String str_conn_type = remoteConnType + "2" + localConnType;
                    String str_address = remoteConnType.equals("R") ? remoteAddress : "peer";
                    String str_local_addr = localConnType.equals("R") ? localAddress : "peer";
                    str_address += " : " + str_local_addr;
                    String user_id = new AccountStore(context).getUserId();
                    Analytics.logEvent("CCTV_DISCONNECT",
							new String[]{"CONN_TYPE", "ADDRESS", "FAIL_REASON", "USER_ID"},
							new String[]{str_conn_type, str_address, str_close_reason, user_id});
                }

            } else if (action.equals("ACTION_PIP_CLOSE")) {
				AppLog.info(GN_LOG_TAG, "CCTV_view_Activity_Broadcast: " + "ACTION_PIP_CLOSE");

			} else if (action.equals("Sound_Prg")) {
				AppLog.info(GN_LOG_TAG, "CCTV_view_Activity_Broadcast: " + "ACTION_PROGRESS");
                // Progress text and percent both arrive as string extras; the percent is parsed as
                // an int against the bar's max of 100 set in setupSoundView.
                String play_progress_time = intent.getStringExtra("play_prog_time");
                String play_progress_value = intent.getStringExtra("play_prog_value");
                soundPlayTime.setText(play_progress_time);
                soundProgressBar.setProgress(Integer.parseInt(play_progress_value));

            } else if (action.equals("Sound_Finish")) {
				AppLog.info(GN_LOG_TAG, "CCTV_view_Activity_Broadcast: " + "ACTION_FINISH");
                // End of playback stops the progress polling started by the play tap and resets
                // the button to its "play" tag and icon.
                if (sendTimer != null) {
                    sendTimer.cancel();
                    soundStopButton.setImageResource(com.code.bluegeny.myhomeview.R.drawable.ic_play_arrow_white_24px);
                    soundStopButton.setTag("play");
                }

            } else if (action.equals("ACTION_NIGHTMODE_ON")) {
				AppLog.info(GN_LOG_TAG, "CCTV_view_Activity_Broadcast: " + "ACTION_NIGHTVISION_ON");
                if (nightVisionIcon != null)
					nightVisionIcon.setVisibility(View.VISIBLE);

            } else if (action.equals("ACTION_NIGHTVISION_OFF")) {
				AppLog.info(GN_LOG_TAG, "CCTV_view_Activity_Broadcast: " + "ACTION_NIGHTVISION_OFF");
                if (nightVisionIcon != null)
					nightVisionIcon.setVisibility(View.GONE);

            } else if (action.equals("ACTION_CAMERASWITCH_DONE")) {
				AppLog.info(GN_LOG_TAG, "CCTV_view_Activity_Broadcast: " + "ACTION_NIGHTVISION_OFF");
                // The camera switch is done: the spinner shown by the switch tap is swapped back
                // for the button.
                if (cameraSwitchProgress != null)
					cameraSwitchProgress.setVisibility(View.GONE);
                if (cameraSwitchButton != null)
					cameraSwitchButton.setVisibility(View.VISIBLE);
            }
        }
	};

    /**
     * Handles updates of call timer
     */
	private Chronometer.OnChronometerTickListener chronoTickListener = new Chronometer.OnChronometerTickListener() {
		// Runs as playChronometer ticks, about once a second once onResume attaches it. The
		// elapsed seconds drive three timed duties that apply to relayed sessions: renewals,
		// reward ads for free users, and a single resolution cap.
		@Override
		public void onChronometerTick(Chronometer chronometer) {
            // don't bother if this activity does not exist any more
            if (isDestroyed() || isFinishing()) {
				return;
            }
            // Whole seconds since the chronometer base; because onResume moves the base back by
            // callSeconds, the count continues across a pause.
            callSeconds = (SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000;

            // Both thresholds are read from AccountStore on each tick, with defaults of 1800 and
            // 300 seconds.
            int freeReward = new AccountStore(CCTV_view_Activity.this).getInt("global_ads_cctv_reward_sec", 1800);
            int lowRes = new AccountStore(CCTV_view_Activity.this).getInt("global_cctv_low_res_sec", 300);

            // Second 0 is excluded; e.g. with renewalSeconds 300 the ticks at 300, 600 and 900
            // seconds each send a renewal.
            if (!peerToPeer && callSeconds != 0 && (callSeconds % renewalSeconds) == 0) {
                sendRenewal(callSeconds);
            }
            // Free-user duties are skipped for premium users and while a recording runs.
            if (!peerToPeer && !AdsConsent.isPremium() && !recording.get()) {
                // Example with the default 1800: at callSeconds 1800 the ad opens and
                // lastRewardSec becomes 1800, so the next chance comes at 3600.
                if (callSeconds > lastRewardSec && !rewardShowing && (callSeconds % freeReward) == 0) {
                    lastRewardSec = callSeconds;
                    rewardShowing = true;

                    // DISABLE
                    if (rtcConnection.getRemoteAudioTrack() != null) {
                        rtcConnection.getRemoteAudioTrack().setEnabled(false);
                    }

                    if (rtcConnection.getRemoteVideoTrack() != null) {
                        rtcConnection.getRemoteVideoTrack().setEnabled(false);
                    }

                    // onPause runs with rewardShowing already true, so it stops the battery
                    // listener, chronometer and stats without finishing; onResume restarts them
                    // after a completed ad.
                    onPause();
                    new RewardAd(CCTV_view_Activity.this).show(flag -> {
						rewardShowing = false;
						if (flag) {
							//ENABLE
							if (rtcConnection.getRemoteAudioTrack() != null) rtcConnection.getRemoteAudioTrack().setEnabled(true);
							if (rtcConnection.getRemoteVideoTrack() != null) rtcConnection.getRemoteVideoTrack().setEnabled(true);

							onResume();
						} else {
							// A declined or failed ad ends the session through the same teardown
							// as the close button.
							finishWithReason("Reward Video Dialog");
						}
					});
				}
                // Once the call passes lowRes seconds (default 300), the camera is asked once for
                // 320x240 through a forced frame request.
                if (callSeconds > lowRes && !lowResForced) {
                    lowResForced = true;
					if (rtcConnection != null && !isFinishing()) {
						rtcConnection.sendMessage("video_send_force_frame,320,240,30");
					}
                }
            }
        }
	};

    /**
     * Receives samples from RtcStatObserver; onStats hops to the UI thread, classifies the ICE
     * candidates, computes traffic, updates the quality text and feeds StatsHelper.
     */
    private RtcStatObserver.RtcStatListener connectionStatsCallback = new RtcStatObserver.RtcStatListener()
    {
		@Override
		public void onStats(final ConnectionStats info) {
			// don't bother if this activity does not exist any more
			if (isFinishing() || isDestroyed()) {
				return;
			}

            // The sample is handled on the UI thread because the views below are changed.
            CCTV_view_Activity.this.runOnUiThread(new Runnable()
            {
				@Override
				public void run()
				{
					int curr_rtt = info.getRtt().getCurrent();
					float avg_rtt = info.getRtt().getAverage();

					int curr_vf = info.getVideoFreeze().getCurrent();
					float avg_vf = info.getVideoFreeze().getAverage();

					info.getFps().getCurrent();
                    String loc_type = info.getLocalCandidateType();
                    String remote_type = info.getRemoteCandidateType();
                    boolean f_bad = false;

					// Addresses arrive as host:port; only the part before the first colon is kept
					// for the disconnect and connect events.
					localAddress = info.getLocalAddress().split(":")[0];
					remoteAddress = info.getRemoteAddress().split(":")[0];

					String str_recv_bytes	= info.getReceivedBytes();
					String str_sent_bytes	= info.getSentBytes();

					// A sample without byte counts stops here, after the addresses were stored but
					// before candidate types and traffic change.
					if (str_recv_bytes == null || str_recv_bytes.isEmpty())
						return;
					if (str_sent_bytes == null || str_sent_bytes.isEmpty())
						return;

                    // Candidate types "stun" and "local" count as direct ("P"); any other type
                    // counts as relayed ("R").
                    remoteConnType = remote_type.equals("stun") || remote_type.equals("local") ? "P" : "R";
                    localConnType = loc_type.equals("stun") || loc_type.equals("local") ? "P" : "R";

                    // peerToPeer needs both sides direct and is re-evaluated on each usable
                    // sample, while renewalSeconds is chosen from the first one only.
                    peerToPeer = (remoteConnType.equals("P") && localConnType.equals("P"));
                    if (!renewalConfigured) {
                        if (peerToPeer) {
                            renewalSeconds = 1800;
                        } else {
                            renewalSeconds = 300;
                        }
                        renewalConfigured = true;
                    }

                    // Premium credit is charged once, only for direct sessions that have shown a
                    // frame and only for non-premium users.
                    if (remoteConnType.equals("P") && localConnType.equals("P") && !creditApplied
                            && firstFrameRendered && !AdsConsent.isPremium()) {
                        creditApplied = true;
                        applyPremiumCredit();
                    }

                    // The on-screen label reads local first, e.g. "P2R" for a direct local and a
                    // relayed remote candidate, the reverse order of the analytics labels.
                    String str_conn_type = localConnType + "2" + remoteConnType;
                    if (candidateTypeText != null)
						candidateTypeText.setText(str_conn_type);
                    // Received plus sent bytes in megabytes of 1,000,000 bytes; e.g. 3,000,000
                    // received and 1,000,000 sent give 4.0.
                    float mb_sent_bytes = ((float) Long.parseLong(str_recv_bytes) + Long.parseLong(str_sent_bytes)) / 1000000F;

                    // Traffic since the previous sample, halved. Example: samples of 4.0 then 5.0
                    // MB give 0.5; the first sample has no predecessor, so 4.0 gives 2.0.
                    float delta_mbytes;
                    if (lastTrafficMb == -1.0F) {
                        delta_mbytes = mb_sent_bytes / 2;
                        lastTrafficMb = mb_sent_bytes;
                    } else {
                        delta_mbytes = (mb_sent_bytes - lastTrafficMb) / 2;
                        lastTrafficMb = mb_sent_bytes;
                    }

                    // Round-trip and video-freeze levels, current and average, go to StatsHelper
                    // as a debug string with each sample.
                    String str_debug = "RTT[" + curr_rtt + "," + avg_rtt + "],VF[" + curr_vf + "," + avg_vf + "]";

                    String str_mb_bytes = String.format(Locale.US, "%.2f", mb_sent_bytes);
                    String str_byte = String.format(Locale.US, "%.2f", delta_mbytes);
                    // Shown as, e.g., "0.50mb/5.00mb": the halved delta, then the running total,
                    // both with two decimals.
                    str_byte += "mb" + "/" + str_mb_bytes + "mb";
                    if (receiveBytesText != null)
						receiveBytesText.setText(str_byte);

                    String network = getString(com.code.bluegeny.myhomeview.R.string.network_status);
                    // The quality level is the larger of the round-trip and video-freeze levels,
                    // e.g. rtt 2 and freeze 4 give 4.
                    int rtt_level = curr_rtt < curr_vf ? curr_vf : curr_rtt;

                    if (statsHelper != null) {
                        statsHelper.addSample(delta_mbytes, rtt_level, str_debug);
                    }
                    // Levels 1 to 5 append a rating string and 4 or 5 also mark the status bad so
                    // it blinks red; any other level leaves only the network prefix.
                    switch (rtt_level) {
						case 1:
							network += getString(com.code.bluegeny.myhomeview.R.string.rating_1);
							break;
						case 2:
							network += getString(com.code.bluegeny.myhomeview.R.string.rating_2);
							break;
						case 3:
							network += getString(com.code.bluegeny.myhomeview.R.string.rating_3);
							break;
						case 4:
							network += getString(com.code.bluegeny.myhomeview.R.string.rating_4);
							f_bad = true;
							break;
						case 5:
							network += getString(com.code.bluegeny.myhomeview.R.string.rating_5);
							f_bad = true;
							break;
						default:
							break;
					}

                    setStatusText(f_bad, network);
				}
			});
		}

		@Override
		public void onReports(StatsReport[] reports) {
		}
	};

    /**
     * Time of the last accepted back press; onBackPressed ignores presses within 2000 ms of it.
     */
    private long lastBackPressTime = 0L;

	/**
	 * Copies the launch extras into fields and removes each from the intent once read. A missing
	 * key leaves its field unchanged, except the device name, which falls back to an empty name.
	 * Runs from onCreate after deviceNameText is bound and again from onNewIntent; share mode
	 * hides the battery layout.
	 */
	private void applyIntentExtras(Intent intent) {
		if (intent == null) {
			return;
		}
		String device_name = "";
		if (intent.hasExtra("CCTV_VIEW_DEVICE_NAME")) {
			device_name = intent.getStringExtra("CCTV_VIEW_DEVICE_NAME");
			intent.removeExtra("CCTV_VIEW_DEVICE_NAME");
		}

		if (intent.hasExtra("CCTV_VIEW_CAMERA_APPCODE")) {
			cameraAppCode = intent.getStringExtra("CCTV_VIEW_CAMERA_APPCODE");
			intent.removeExtra("CCTV_VIEW_CAMERA_APPCODE");
		}

		if (intent.hasExtra("CCTV_VIEW_ISSHARE")) {
			shareMode = intent.getBooleanExtra("CCTV_VIEW_ISSHARE", false);
			intent.removeExtra("CCTV_VIEW_ISSHARE");
		}

		if (intent.hasExtra("CCTV_ISADAPTIVECAMRESOL")) {
			adaptiveResolution = intent.getBooleanExtra("CCTV_ISADAPTIVECAMRESOL", false);
			intent.removeExtra("CCTV_ISADAPTIVECAMRESOL");
		}

		if (shareMode) {
			if (batteryLayout != null) {
				batteryLayout.setVisibility(View.GONE);
			}
		}

		deviceName = device_name;
		deviceNameText.setText(device_name);
	}

	/**
	 * Parses the camera's "current/max" volume string, e.g. "7/15" sets the bar's max to 15 and
	 * its progress to 7. A null or malformed string throws inside the try, is only logged, and
	 * leaves the bar unchanged.
	 */
	private void setMicVolumeFromRange(String curr_max_vol) {
		AppLog.info(GN_LOG_TAG, "setVolandMaxToVolSeekbar");
		try {
			// format: current/max
			String[] strings_curr_max = curr_max_vol.split("/");
			int curr_vol = Integer.parseInt(strings_curr_max[0]);
			int max_vol = Integer.parseInt(strings_curr_max[1]);

			if (micVolumeBar != null) {
				micVolumeBar.setMax(max_vol);
				micVolumeBar.setProgress(curr_vol);
			}
		} catch (Exception e) {
			AppLog.exception(e);
		}
	}

    /**
     * Applies the premium or free layout; onCreate calls it after binding every view it touches.
     * Premium hides the banner, drops adHelper, shows the extra controls and the close button, and
     * allows zoom from 1x to 12x. Free loads a banner, shows the close button after the load
     * callback, hides the extra controls, shows the recording progress bar and caps zoom at 1.5x.
     */
    private void updateAdLayout() {
        if (AdsConsent.isPremium()) {
			adView.setVisibility(View.GONE);
			// With adHelper null, onConfigurationChanged leaves the hidden banner alone on
			// rotation.
			adHelper = null;
			premiumButton.setVisibility(View.VISIBLE);
			brightnessButton.setVisibility(View.VISIBLE);
			resolutionButton.setVisibility(View.VISIBLE);
			soundEffectButton.setVisibility(View.VISIBLE);
			zoomInButton.setVisibility(View.VISIBLE);
			zoomOutButton.setVisibility(View.VISIBLE);
			closeButton.setVisibility(View.VISIBLE);
            recordProgressBar.setVisibility(View.GONE);
            remoteVideoLayout.setZoomRange(1.0F, 12.0F);
        } else {
			if (adHelper == null) {
				adHelper = new AdHelper(GN_LOG_TAG);
			}

			adHelper.load(adView, new AdHelper.AdLoadListener() {
				@Override
				public void onAdLoaded(boolean loaded) {
					if (!isFinishing() && !isDestroyed() && closeButton != null) {
						closeButton.setVisibility(View.VISIBLE);
					}
				}
			});
			// The banner is hidden in landscape; onConfigurationChanged keeps this in step after
			// later rotations.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				adView.setVisibility(View.GONE);
			} else {
				adView.setVisibility(View.VISIBLE);
			}
			premiumButton.setVisibility(View.GONE);
			brightnessButton.setVisibility(View.GONE);
			resolutionButton.setVisibility(View.GONE);
			soundEffectButton.setVisibility(View.GONE);
			zoomInButton.setVisibility(View.GONE);
			zoomOutButton.setVisibility(View.GONE);
            recordProgressBar.setVisibility(View.VISIBLE);
            remoteVideoLayout.setZoomRange(1.0F, 1.5F);
        }
    }

	/**
     * Registers the mic button handlers; the volume panel needs a camera app with data channel support
     */
    private void setupMicControls() {
	    // The listeners are cleared first because this runs again after the viewer settings are
	    // saved; each branch binds only its own handlers, so switching modes leaves no stale
	    // handler behind.
	    micButton.setOnClickListener(null);
	    micButton.setOnLongClickListener(null);
	    micPrevButton.setOnClickListener(null);
	    micVolumeButton.setOnClickListener(null);
	    micVolumeBar.setOnSeekBarChangeListener(null);
		// The full volume panel needs firmware support (camera app code 153 or later), the
		// "show_camera_speaker_vol" setting and a session that is not shared; otherwise a tap just
		// toggles mute.
		boolean allow_speaker_vol = new AccountStore(this).getBoolean("show_camera_speaker_vol", true);
		if (isFirmwareSupported() && allow_speaker_vol && !shareMode) {
	        micButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without local audio the panel does not open; a toast explains why.
					if (!rtcConnection.isLocalAudioEnabled()) {
						if (!isDestroyed() && !isFinishing())
							Toast.makeText(CCTV_view_Activity.this, com.code.bluegeny.myhomeview.R.string
							.audio_stream_disabled, Toast.LENGTH_SHORT).show();
                        return; // cannot set volume if no audio in cam -> stream
                    }
					AppLog.info(GN_LOG_TAG, "Button:Mic Volume");
					viewFlipper.setOutAnimation(CCTV_view_Activity.this, com.code.bluegeny.myhomeview.R.anim.slide_out_to_left);
					viewFlipper.setInAnimation(CCTV_view_Activity.this, com.code.bluegeny.myhomeview.R.anim.slide_in_from_right);
					viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(com.code.bluegeny.myhomeview.R.id.cctv_mic_viewflipper_linearlayout)));
	                // The panel opens in its loading state and requestMicVolume fills the bar once
	                // the database replies.
	                requestMicVolume();
	            }
	        });

	        // Long press toggles the persisted mute flag, applies it and vibrates for 100 ms.
	        micButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					boolean is_mic_off = new AccountStore(CCTV_view_Activity.this).getBoolean("is_CCTV_View_mic_off", false);
					new AccountStore(CCTV_view_Activity.this).putBoolean("is_CCTV_View_mic_off", !is_mic_off);
					setMicMuted(!is_mic_off);
                    if (vibrator != null) {
						vibrator.vibrate(100);
                    }
					return true;
                }
            });

            // Applies the stored mute state now so the icon and track match the flag on entry.
            setMicMuted(new AccountStore(this).getBoolean("is_CCTV_View_mic_off", false));
            micPrevButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppLog.info(GN_LOG_TAG, "Button: mic_vol_viewflip_bt");
					viewFlipper.setInAnimation(CCTV_view_Activity.this, com.code.bluegeny.myhomeview.R.anim.slide_in_from_left);
					viewFlipper.setOutAnimation(CCTV_view_Activity.this, com.code.bluegeny.myhomeview.R.anim.slide_out_to_right);
					viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(com.code.bluegeny.myhomeview.R.id.cctv_buttongroup_linearlayout)));
				}
			});

            micVolumeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean is_mic_off = new AccountStore(CCTV_view_Activity.this).getBoolean("is_CCTV_View_mic_off", false);
					new AccountStore(CCTV_view_Activity.this).putBoolean("is_CCTV_View_mic_off", !is_mic_off);
					setMicMuted(!is_mic_off);
				}
			});

            micVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					int vol_val = seekBar.getProgress();
					// The volume is sent once, when the finger lifts, as
					// "micvol_send_volcontrol,<progress>"; dragging only updates the label.
					rtcConnection.sendMessage("micvol_send_volcontrol," + vol_val);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (micLevelText != null) {
						micLevelText.setText("Vol " + seekBar.getProgress());
					}
				}
			});
        } else {
	        micButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same audio check as the panel branch; here the tap flips the stored mute
					// flag instead of opening the panel.
					if (!rtcConnection.isLocalAudioEnabled()) {
						if (!isDestroyed() && !isFinishing())
							Toast.makeText(CCTV_view_Activity.this, com.code.bluegeny.myhomeview.R.string
							.audio_stream_disabled, Toast.LENGTH_SHORT).show();
                        return;
                    }
					boolean is_mic_off = new AccountStore(CCTV_view_Activity.this).getBoolean("is_CCTV_View_mic_off", false);
					new AccountStore(CCTV_view_Activity.this).putBoolean("is_CCTV_View_mic_off", !is_mic_off);
					setMicMuted(!is_mic_off);
	            }
	        });
		    setMicMuted(new AccountStore(this).getBoolean("is_CCTV_View_mic_off", false));
        }
    }

    /**
     * Ends the session with notification of recordResultListener; the argument is only a log
     * label.
     */
    private void finishWithReason(String location) {
		finishWebRtcConnect(location, true);
	}

	/**
     * Shows the loading or the failure text of the mic volume panel
     */
	private void setMicLoadingState(boolean failed) {
		// On failure the failure text is set and both the loading row and the seek bar are hidden.
		if (failed) {
			if (loadingText != null) {
				loadingText.setText(com.code.bluegeny.myhomeview.R.string.loading_failed);
            }
			if (micLoadingLayout != null) {
				micLoadingLayout.setVisibility(View.GONE);
            }
			if (micSeekBarLayout != null) {
				micSeekBarLayout.setVisibility(View.GONE);
            }
        } else {
			if (loadingText != null) {
				loadingText.setText(com.code.bluegeny.myhomeview.R.string.loading_data);
            }
        }
    }

	/**
	 * Teardown that runs once: repeat calls from onPause, back, close and the database callbacks
	 * return at the finishing check. It hides the controls, stops sound polling, records success
	 * or failure, closes the live-session record, then destroys the connection asynchronously.
	 * finish() is called only in the destroy callback, so with no connection the method stops
	 * after the database work.
	 */
	private void finishWebRtcConnect(String location, final boolean notify) {
        if (finishing) {
			return;
		}
        finishing = true;
        AppLog.info(GN_LOG_TAG, "1. Finish_WebRTC_Connect(): Location=" + location);
        setControlsVisible(false);
        if (sendTimer != null) {
			sendTimer.cancel();
        }

        AppLog.info(GN_LOG_TAG, "1. Finish_WebRTC_Connect(): ShowScreen=" + firstFrameRendered);
        sendConnectionAnalytics();

        String user_id = new AccountStore(this).getUserIdFor(GN_LOG_TAG);
        new DatabaseHelper().closeLiveSession(user_id, AdsConsent.isPremium(), peerToPeer);

        if (rtcConnection != null) {
			String room_id 		= rtcConnection.getRoomId();
            String device_name  = rtcConnection.getDeviceName();

			if (room_id != null) {
				RtcLogger.logDisconnect(GN_LOG_TAG, "Finish_WebRTC_Connect()", user_id, device_name);
            }
            AppLog.info(GN_LOG_TAG, "2. Finish_WebRTC_Connect(): EzRTC_Global onDestroyListner() call");
            // The callback releases the shared RtcManager and sets result code 4002 before
            // finish(), so the caller receives that code.
            rtcConnection.destroy(new RtcConnection.RtcConnectionCallback() {
				@Override
				public void onDestroyed() {
					AppLog.info(GN_LOG_TAG, "2. Finish_WebRTC_Connect(): EzRTC_onDestroy(): Completed() --> finish activity");
					rtcConnection = null;
					RtcManager.getInstance(GN_LOG_TAG + ":Finish_WebRTC_Connect()").release();
					setResult(4002);
					finish();
					// finishWithReason passes true; the listener is cleared in both branches, so
					// it fires at most once.
					if (notify) {
						if (recordResultListener != null) {
							int min_call_connect_time = (int) new ConnectionChecker().getMinConnectSeconds();
							// The session counts as failed when it was shorter than
							// ConnectionChecker's minimum or a reward was skipped; e.g. with a
							// minimum of 60, a 45-second call reports false.
							boolean f_cancel = (callSeconds < min_call_connect_time) || rewardSkipped;

							if (!f_cancel) { //connect 성공
								// A successful session reports the review flag for share mode or
								// normal mode rather than a plain true.
								boolean result = shareMode ? new ConnectionChecker().isShareReviewEnabled() : new ConnectionChecker().isReviewEnabled();
								recordResultListener.onResult(result);
							} else { //실패
								recordResultListener.onResult(false);
							}
							recordResultListener = null;
						}
					} else {
						recordResultListener = null;
					}
                }
            });
        }
    }

	/**
	 * Switches between the loading row and the seek bar; exactly one of the two is visible
	 * afterwards, when both views exist.
	 */
	private void setMicSeekBarVisible(boolean visible) {
		if (visible) {
			if (micLoadingLayout != null) {
				micLoadingLayout.setVisibility(View.GONE);
            }
			if (micSeekBarLayout != null) {
				micSeekBarLayout.setVisibility(View.VISIBLE);
            }
		} else {
			if (micLoadingLayout != null) {
				micLoadingLayout.setVisibility(View.VISIBLE);
            }
			if (micSeekBarLayout != null) {
				micSeekBarLayout.setVisibility(View.GONE);
            }
        }
    }

	/**
     * Get currently saved volume from settings and default to 0 if not set
     * @return current volume set by user
     */
	private int getSavedVolume()
	{
		// The volume is stored as a string, so a non-numeric stored value throws
		// NumberFormatException here.
		return Integer.parseInt(new AccountStore(this).getString("volume", "0"));
	}

	/**
	 * Sets recording before starting so the audio listener accepts buffers at once, plays the
	 * start cue, names the file after the current timestamp and starts the scoped or legacy
	 * recorder; audio is recorded only when the remote audio stream is enabled.
	 */
	private void startVideoRecording() {
        recording.set(true);
        playRecordStartSound();

		boolean f_audio = rtcConnection.isRemoteAudioEnabled();

		AppLog.info(GN_LOG_TAG, "Video Record: Start recording, Audio Enabled=" + f_audio);
        String file_name = AppUtils.getTimeStamp();

		if (AppUtils.useMediaStore())
			startWebRtcRecording(f_audio, file_name);
		else
			startLegacyRecording(f_audio, file_name);
    }

    /**
     * Static view of activityActive, which stays true from onCreate until the end of onDestroy.
     */
    public static boolean isActivityActive() {
		return activityActive;
    }

    /**
     * Follows SET_VIDEO_RECORD_SOUND_KEY (default on) for both the start sound and a 100 ms
     * vibration; the MediaActionSound is created on first use and released in onDestroy.
     */
    private void playRecordStartSound() {
        if (new ConfigLoader(this).getSetting("SET_VIDEO_RECORD_SOUND_KEY", true)) {
			if (mediaActionSound == null) {
				mediaActionSound = new MediaActionSound();
            }
			mediaActionSound.play(MediaActionSound.START_VIDEO_RECORDING);

            if (vibrator != null) {
				vibrator.vibrate(100);
            }
        }
    }

    /**
     * Called after a credit was spent; returns when the activity is finishing, destroyed or
     * inactive. The credit count is logged in ranges, e.g. 42 days goes to "10-50", or as a plain
     * event without a user id. The premium controls and credit button appear and zoom widens to
     * 4x, between the free 1.5x and premium 12x.
     */
    private void showCreditPremium(int creditDays) {
	    if (isFinishing() || !activityActive || isDestroyed())
			return;
        Toast.makeText(this, com.code.bluegeny.myhomeview.R.string.credit_premium_cctvview, Toast.LENGTH_SHORT).show();

        //ANALYTICS
	    String user_id = new AccountStore(this).getUserId();
        if (user_id != null) {
			if (creditDays <= 10)
				Analytics.logParam("PREMIUM_BY_CREDIT", "0-10", user_id);
	        else if (10 < creditDays && creditDays <= 50)
				Analytics.logParam("PREMIUM_BY_CREDIT", "10-50", user_id);
	        else if (50 < creditDays && creditDays <= 100)
				Analytics.logParam("PREMIUM_BY_CREDIT", "50-100", user_id);
	        else if (100 < creditDays && creditDays <= 300)
				Analytics.logParam("PREMIUM_BY_CREDIT", "100-300", user_id);
	        else if (300 < creditDays && creditDays <= 500)
				Analytics.logParam("PREMIUM_BY_CREDIT", "300-500", user_id);
	        else if (500 < creditDays && creditDays <= 1000)
				Analytics.logParam("PREMIUM_BY_CREDIT", "500-1000", user_id);
	        else if (1000 < creditDays)
				Analytics.logParam("PREMIUM_BY_CREDIT", "1000~", user_id);
        } else {
			Analytics.logSimpleEvent("PREMIUM_BY_CREDIT");
        }

        creditButton.setVisibility(View.VISIBLE);
        premiumButton.setVisibility(View.VISIBLE);
        brightnessButton.setVisibility(View.VISIBLE);
        resolutionButton.setVisibility(View.VISIBLE);
        soundEffectButton.setVisibility(View.VISIBLE);
        zoomInButton.setVisibility(View.VISIBLE);
        zoomOutButton.setVisibility(View.VISIBLE);
        remoteVideoLayout.setZoomRange(1.0F, 4.0F);
    }

    /**
     * Uses the same storage path as startVideoRecording; f_close goes to the recorder's stop, and
     * the closing paths (back, close button, onPause, onDestroy) pass true.
     */
    private void stopVideoRecording(boolean f_close) {
        if (AppUtils.useMediaStore())
			stopWebRtcRecording(f_close);
        else
			stopLegacyRecording(f_close);
    }

	/**
     * Mutes / unmutes current microphone
     *
     * @param mute true if microphone should be muted
     */
    private void setMicMuted(boolean mute) {
		AppLog.info(GN_LOG_TAG, "MIC_MUTE(): " + mute);
		// With no connection or no local audio track nothing changes, not even the icons, while
		// the caller has already flipped the stored flag.
		if (rtcConnection == null || rtcConnection.getLocalAudioTrack() == null)
			return;
		if (mute) {
			AppLog.info(GN_LOG_TAG, "Button:mic_bt = MUTE ON");
			if (micButton != null) {
				micButton.setImageResource(com.code.bluegeny.myhomeview.R.drawable.ic_mic_off_white_24dp);
				ButtonStyler.apply(micButton);
			}
			if (micVolumeButton != null) {
				micVolumeButton.setImageResource(com.code.bluegeny.myhomeview.R.drawable.ic_mic_off_white_24dp);
				ButtonStyler.apply(micVolumeButton);
			}
			rtcConnection.setMicEnabled(false);
        } else {
			AppLog.info(GN_LOG_TAG, "Button:mic_bt = MUTE OFF");
			if (micButton != null) {
				micButton.setImageResource(com.code.bluegeny.myhomeview.R.drawable.ic_mic_white_24dp);
				ButtonStyler.apply(micButton);
			}
			if (micVolumeButton != null) {
				micVolumeButton.setImageResource(com.code.bluegeny.myhomeview.R.drawable.ic_mic_white_24dp);
				ButtonStyler.apply(micVolumeButton);
            }
			rtcConnection.setMicEnabled(true);
		}
    }

	/**
     * Stops the legacy recorder; if no recorder exists, nothing happens
     */
    private void stopLegacyRecording(boolean f_close) {
        // Does nothing without a recorder. recording is cleared first so audio callbacks stop
        // queueing buffers, and the frame and audio listeners are removed before the recorder
        // stops.
        if (legacyRecorder != null) {
            AppLog.info(GN_LOG_TAG, "Video Record:  Stop recording START");
            recording.set(false);
            remoteSurfaceView.removeContinuousFrameListener();

            WebRtcAudioTrack.removeAudioTrackListener();
            playRecordStopSound();
            legacyRecorder.stop(f_close);
            AppLog.info(GN_LOG_TAG, "Video Record:  Stop recording END");
        }
    }

    /**
     * Reads the credit balance and, if it is positive, writes back one less; the premium controls
     * appear only when that write reports success. Example: 5 credits stored → useCredit with 4 →
     * showCreditPremium(5). Exceptions thrown while starting the calls are logged and swallowed.
     */
    private void applyPremiumCredit() {
	    try {
			if (new ConnectionChecker().isCreditEnabled()) {
				new PremiumCreditHelper().readCredit(CCTV_view_Activity.this, credit_days -> {
					if (credit_days > 0) {
						new PremiumCreditHelper().useCredit(CCTV_view_Activity.this, credit_days - 1, flag -> {
							if (flag) {
								showCreditPremium(credit_days);
							}
						});
					}
				});
			}
        } catch (Exception e) {
			AppLog.error(GN_LOG_TAG, "Premium_Credit_Apply", "Error");
			AppLog.exception(e);
        }
    }

    /**
     * Stops the scoped storage recorder; if no recorder exists, nothing happens
     */
    private void stopWebRtcRecording(boolean f_close) {
        // Does nothing without a recorder; same order as the legacy stop: flag cleared, listeners
        // removed, cue played, then the recorder stopped.
        if (recorder != null) {
			AppLog.info(GN_LOG_TAG, "Video Record:  Stop recording START");
            recording.set(false);
            remoteSurfaceView.removeContinuousFrameListener();

            WebRtcAudioTrack.removeAudioTrackListener();
            playRecordStopSound();
            recorder.stop(f_close);
            AppLog.info(GN_LOG_TAG, "Video Record:  Stop recording END");
        }
    }

	/**
     * Registers the proximity sensor used in earpiece mode
     */
    private void registerProximitySensor() {
        // Registers once; the earpiece icon appears and readings then arrive in onSensorChanged
        // until unregisterProximitySensor runs.
        if (!proximityRegistered) {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

            if (earpieceIcon != null) {
				earpieceIcon.setVisibility(View.VISIBLE);
            }
            proximityRegistered = true;
        }
    }

    /**
     * Same setting as the start cue; the sound plays only if the start cue created the
     * MediaActionSound, and the vibration lasts 300 ms.
     */
    private void playRecordStopSound() {
        if (new ConfigLoader(this).getSetting("SET_VIDEO_RECORD_SOUND_KEY", true)) {
			if (mediaActionSound != null) {
				mediaActionSound.play(MediaActionSound.STOP_VIDEO_RECORDING);
			}
			if (vibrator != null) {
				vibrator.vibrate(300);
            }
        }
    }

	/**
	 * Reports whether the first frame was shown, for connection success statistics.
	 */
	private void sendConnectionAnalytics()
	{
		try {
			// Success: the global failure flag is cleared, the camera is told, and view history is
			// saved. A connection log is added for calls over 2 seconds that have a room id and
			// are not shared, typed P2P or R2R by peerToPeer and tagged with the last frame
			// height.
			if (firstFrameRendered) {
				ConnectionState.lastConnectFailed = false;

				if (rtcConnection != null)
					rtcConnection.sendMessage("analytics_send_success");

				new DatabaseHelper().updateSuccessFlag(false);
				String server_time_info = AppUtils.getDeviceInfo();
				String device_name = deviceName;
				String user_id = new AccountStore(this).getUserId();

				if (deviceName != null && user_id != null) {
					new DatabaseHelper().saveViewHistory(user_id, String.valueOf(callSeconds), server_time_info, device_name, shareMode);

					if (rtcConnection != null && callSeconds > 2) {
						String room_id = rtcConnection.getRoomId();
						if (room_id != null) {
							String conn_type = "P2P";

							if (!peerToPeer)
								conn_type = "R2R";

							if (!shareMode) {
								new DatabaseHelper().saveConnectionLog(user_id, room_id, device_name, String.valueOf(callSeconds),
										conn_type, "" + frameHeight, statsHelper);
							}
						}
					}
				}
            } else {
				// Failure means no frame was ever rendered: the global flag is set, the camera is
				// told, and a BLACK_SCREEN event records the device mode and network type.
				ConnectionState.lastConnectFailed = true;

				if (rtcConnection != null)
					rtcConnection.sendMessage("analytics_send_fail");

				new DatabaseHelper().updateFailFlag(this, false);
				String user_id = new AccountStore(this).getUserIdFor(GN_LOG_TAG);
				String device_mode = AppUtils.getDeviceMode();
				String network_type = AppUtils.getNetworkType(this);

				Analytics.logEvent("BLACK_SCREEN",
						new String[]{"USER_ID", "DEVICE_MODE", "NETWORK_TYPE"},
						new String[]{user_id, device_mode, network_type});
            }
		} catch (Exception e) {
			// Exceptions are logged so the teardown in finishWebRtcConnect continues after the
			// analytics.
			AppLog.error(GN_LOG_TAG, "Finish_WebRTC_Connect()", "Check Connection Success or Failure");
			AppLog.exception(e);
        }
	}

	/**
	 * Fills the whole layout (percent 0 to 100 on both axes), applies scalingType and the stored
	 * mirror setting, and requests a layout so the change shows at once; called after scaling,
	 * mirror and rotation changes.
	 */
	private void updateScalingAndMirror() {
		remoteVideoLayout.setPosition(0, 0, 100, 100);
		remoteSurfaceView.setScalingType(scalingType);
		boolean f_mirror = new AccountStore(this).getBoolean("mirror_image", false);
		if (mirrorIcon != null) {
			if (f_mirror)
				mirrorIcon.setVisibility(View.VISIBLE);
			else
				mirrorIcon.setVisibility(View.GONE);
		}
		remoteSurfaceView.setMirror(f_mirror);
		remoteSurfaceView.requestLayout();
	}

	/**
	 * Must be set before the activity finishes; it is called once and then cleared.
	 */
	public static void setRecordResultListener(RecordResultListener listener) {
        recordResultListener = listener;
    }

	/**
	 * Automatic connection screenshot for the legacy storage path. It shows a progress message,
	 * arms a 15-second timeout that reports failure, and asks the renderer for one frame at scale
	 * 1.0. Both outcomes set screenshotReady; a saved file cancels the timeout and, after a 1000
	 * ms message, shows the resolution. captureInProgress clears only when that follow-up message
	 * is dismissed.
	 */
	private void captureLegacyScreenshot(final String file_name) {
		captureInProgress = true;
		showMessage(getString(com.code.bluegeny.myhomeview.R.string.cctv_view_msg_screen_capture), true, 0, true);
		final Handler handler = new Handler();
		handler.postDelayed(() -> {
			screenshotReady = true;
			showMessageWithCallback(getString(com.code.bluegeny.myhomeview.R.string.cctv_view_msg_screen_capture_fail), false, 1000,
					true, () -> {
						String size = getString(com.code.bluegeny.myhomeview.R.string.size) + " "
								+ frameWidth + "x" + frameHeight;
						showMessage(size, true, 0, false);
						captureInProgress = false;
					});
		}, 15000);
		// The listener gets one frame as a bitmap; a frame arriving after the activity started
		// finishing is dropped unsaved.
		remoteSurfaceView.addFrameListener(bitmap -> {
			if (isFinishing() || isDestroyed()) return;
			// Passes 50 here where the manual snapshot passes 100.
			new ScreenshotSaver().saveImage("SeeCiTV", file_name + ".jpeg", 50, bitmap, new ScreenshotSaver.FileSavedListener() {
				@Override
				public void onFileSaved(File file) {
					handler.removeCallbacksAndMessages(null);
					if (file != null && file.exists()) AppUtils.scanFile(CCTV_view_Activity.this, file);
					screenshotReady = true;
					String msg = getString(com.code.bluegeny.myhomeview.R.string.complete_screenshot);
					showMessageWithCallback(msg, false, 1000, true, () -> {
						String resolution = getString(com.code.bluegeny.myhomeview.R.string.cctv_view_msg_resolution) + " "
								+ frameWidth + "x" + frameHeight;
						showMessage(resolution, true, 0, false);
						captureInProgress = false;
					});
				}
			});
		}, 1.0F);
	}

	/**
	 * Same sequence as captureLegacyScreenshot, but saved through the scoped-storage call that
	 * takes the activity as context.
	 */
	private void captureScreenshot(final String file_name) {
		captureInProgress = true;
		showMessage(getString(com.code.bluegeny.myhomeview.R.string.cctv_view_msg_screen_capture), true, 0, true);
        final Handler handler = new Handler();
		handler.postDelayed(() -> {
			screenshotReady = true;
            showMessageWithCallback(getString(com.code.bluegeny.myhomeview.R.string.cctv_view_msg_screen_capture_fail), false, 1000,
					true, () -> {
						String size = getString(com.code.bluegeny.myhomeview.R.string.size) + " "
								+ frameWidth + "x" + frameHeight;
						showMessage(size, true, 0, false);
						captureInProgress = false;
					});
		}, 15000);
		remoteSurfaceView.addFrameListener(bitmap -> {
			if (isFinishing() || isDestroyed()) return;
			new ScreenshotSaver().saveImageScoped(CCTV_view_Activity.this, "SeeCiTV", file_name + ".jpeg", 50, bitmap,
					new ScreenshotSaver.FileSavedListener() {
				@Override
				public void onFileSaved(File file) {
					handler.removeCallbacksAndMessages(null);
					if (file != null && file.exists()) AppUtils.scanFile(CCTV_view_Activity.this, file);
					screenshotReady = true;
					String msg = getString(com.code.bluegeny.myhomeview.R.string.complete_screenshot);
					showMessageWithCallback(msg, false, 1000, true, () -> {
						String resolution = getString(com.code.bluegeny.myhomeview.R.string.cctv_view_msg_resolution) + " "
								+ frameWidth + "x" + frameHeight;
						showMessage(resolution, true, 0, false);
						captureInProgress = false;
					});
				}
			});
		}, 1.0F);
	}

	/**
	 * Saves a manual snapshot on the legacy path and ends its wait: cancels and drops the
	 * 15-second timeout, lifts the dim layer, shows the image info dialog and a toast while the
	 * activity is active, and re-enables the snapshot button.
	 */
	private void saveScreenshotLegacy(String file_name, Bitmap bitmap) {
		new ScreenshotSaver().saveImage("SeeCiTV_Screenshot", file_name + ".jpeg", 100, bitmap, new ScreenshotSaver.FileSavedListener() {
			@Override
			public void onFileSaved(File file) {
				if (screenshotTimeoutHandler != null) {
					screenshotTimeoutHandler.removeCallbacksAndMessages(null);
					screenshotTimeoutHandler = null;
				}
				if (file != null && file.exists()) {
					AppUtils.scanFile(CCTV_view_Activity.this, file);
				}
				setDimLayer(false);
				if (!isDestroyed() && !isFinishing() && activityActive) {
					ImageInfoDialog imageInfoDialog = new ImageInfoDialog(CCTV_view_Activity.this, file);
					imageInfoDialog.setTitle("Image Info");
					imageInfoDialog.show();
					Toast.makeText(CCTV_view_Activity.this, getString(com.code.bluegeny.myhomeview.R.string.cctv_view_1),
							Toast.LENGTH_SHORT).show();
				}
				if (snapshotButton != null && !isDestroyed() && !isFinishing()) {
					snapshotButton.setEnabled(true);
				}
			}
		});
	}

	/**
	 * Scoped-storage twin of saveScreenshotLegacy; the saver returns a Uri instead of a File, and
	 * that Uri is given to the info dialog.
	 */
	private void saveScreenshotMediaStore(String file_name, Bitmap bitmap) {
		new ScreenshotSaver().saveToMediaStore(this, "SeeCiTV_Screenshot", file_name + ".jpeg", 100, bitmap,
				new ScreenshotSaver.UriSavedListener() {
			@Override
			public void onUriSaved(Uri uri) {
				if (screenshotTimeoutHandler != null) {
					screenshotTimeoutHandler.removeCallbacksAndMessages(null);
					screenshotTimeoutHandler = null;
				}
				setDimLayer(false);
				if (!isDestroyed() && !isFinishing() && activityActive) {
					ImageInfoDialog imageInfoDialog = new ImageInfoDialog(CCTV_view_Activity.this, uri);
					imageInfoDialog.setTitle("Image Info");
					imageInfoDialog.show();
					Toast.makeText(CCTV_view_Activity.this, getString(com.code.bluegeny.myhomeview.R.string.cctv_view_1),
							Toast.LENGTH_SHORT).show();
				}
				if (snapshotButton != null && !isDestroyed() && !isFinishing()) {
					snapshotButton.setEnabled(true);
				}
			}
		});
	}

	/**
	 * Mutes or unmutes remote playback and swaps the speaker icon; returns early when finishing or
	 * without a remote audio track, in which case the stored flag can differ from the track.
	 */
	private void setSpeakerMuted(boolean mute) {
		if (isDestroyed() || isFinishing()) return;
		if (rtcConnection.getRemoteAudioTrack() == null) return;
        if (mute) {
			AppLog.info(GN_LOG_TAG, "Button:Speaker_bt = Speaker ON");
			speakerButton.setImageResource(com.code.bluegeny.myhomeview.R.drawable.ic_volume_off_white_24dp);
			ButtonStyler.apply(speakerButton);
			rtcConnection.setSpeakerEnabled(false);
        } else {
			AppLog.info(GN_LOG_TAG, "Button:Speaker_bt = Speaker OFF");
			speakerButton.setImageResource(com.code.bluegeny.myhomeview.R.drawable.ic_volume_up_white_24dp);
			ButtonStyler.apply(speakerButton);
			rtcConnection.setSpeakerEnabled(true);
        }
    }

	/**
	 * Starts the route manager once. Bluetooth and wired headsets lock the speaker mode button and
	 * drop the proximity sensor; otherwise the stored preference (default speaker) picks speaker
	 * with no sensor, or earpiece with the sensor registered, and the button is enabled again.
	 */
	private void setupAudioRoute() {
		if (audioRouteManager == null) {
			audioRouteManager = new AudioRouteManager(false);
            audioRouteManager.start(this, new AudioRouteManager.AudioRouteListener() {
				@Override
				public void onAudioRouteChanged(AudioRouteManager.AudioRoute route) {
					if (route == AudioRouteManager.AudioRoute.BLUETOOTH) {
						speakerModeButton.setImageResource(com.code.bluegeny.myhomeview.R.drawable
								.ic_bluetooth_text_white_24px);
						speakerModeButton.setEnabled(false);
						if (bluetoothIcon != null) bluetoothIcon.setVisibility(View.VISIBLE);
						if (headsetIcon != null) headsetIcon.setVisibility(View.GONE);
						unregisterProximitySensor();
					} else if (route == AudioRouteManager.AudioRoute.WIRED_HEADSET) {
						speakerModeButton.setImageResource(com.code.bluegeny.myhomeview.R.drawable
								.ic_headset_text_white_24px);
						speakerModeButton.setEnabled(false);
						if (bluetoothIcon != null) bluetoothIcon.setVisibility(View.GONE);
						if (headsetIcon != null) headsetIcon.setVisibility(View.VISIBLE);
						unregisterProximitySensor();
					} else {
						if (bluetoothIcon != null) bluetoothIcon.setVisibility(View.GONE);
						if (headsetIcon != null) headsetIcon.setVisibility(View.GONE);
						if (new AccountStore(CCTV_view_Activity.this).getBoolean("is_speaker_mode", true)) {
							speakerModeButton.setImageResource(com.code.bluegeny.myhomeview.R.drawable
									.ic_hearing_text_white_24px);
							unregisterProximitySensor();
						} else {
							speakerModeButton.setImageResource(com.code.bluegeny.myhomeview.R.drawable
									.ic_speaker_phone_text_white_24px);
							registerProximitySensor();
						}
						speakerModeButton.setEnabled(true);
					}
				}
			});
        }
    }

	/**
	 * Follows the camera's battery level from the database for this user and room; skipped in
	 * share mode. onResume starts it and onPause stops it, and a listener that already exists is
	 * kept.
	 */
	private void startBatteryListener() {
		if (shareMode) {
			batteryListener = null;
			return;
		}
		if (batteryListener == null) {
			batteryListener = new BatteryListener();
			String user_id = new AccountStore(this).getUserIdFor(GN_LOG_TAG);
            String room_id = rtcConnection.getRoomId();
			batteryListener.start(user_id, room_id, new BatteryListener.BatteryCallback() {
				@Override
				public void onBatteryChanged(DataSnapshot snapshot) {
					if (!isFinishing() && !isDestroyed() && snapshot.c() && batteryIcon != null && batteryText != null) {
						// The value is parsed as an int and shown as a percent; icons step at 5,
						// 25, 50, 75 and 100, e.g. 30 shows the 50 icon, while 0 or values above
						// 100 keep the previous icon.
						int battery_level = Integer.parseInt(snapshot.h().toString());

						String battery_level_string = battery_level + "%";
						batteryText.setText(battery_level_string);

						if (battery_level > 0 && battery_level <= 5) {
							batteryIcon.setImageResource(com.code.bluegeny.myhomeview.R.drawable
									.ic_battery_5_white_48dp);
						} else if (5 < battery_level && battery_level <= 25) {
							batteryIcon.setImageResource(com.code.bluegeny.myhomeview.R.drawable
									.ic_battery_25_white_48dp);
						} else if (25 < battery_level && battery_level <= 50) {
							batteryIcon.setImageResource(com.code.bluegeny.myhomeview.R.drawable
									.ic_battery_50_white_48dp);
						} else if (50 < battery_level && battery_level <= 75) {
							batteryIcon.setImageResource(com.code.bluegeny.myhomeview.R.drawable
									.ic_battery_75_white_48dp);
						} else if (75 < battery_level && battery_level <= 100) {
							batteryIcon.setImageResource(com.code.bluegeny.myhomeview.R.drawable
									.ic_battery_100_white_48dp);
						}
					}
				}
			});
        }
    }

	/**
	 * Creates and starts the legacy recorder with the current frame size and rotation and the
	 * shared EGL context, only when no recorder object exists yet. A continuous frame listener
	 * then hands each rendered frame to it, and with audio each remote playback buffer is queued
	 * while recording is set.
	 */
	private void startLegacyRecording(boolean f_audio, final String file_name) {
        if (legacyRecorder == null) {
			legacyRecorder = new LegacyRecorder(this, f_audio);
			legacyRecorder.start(frameWidth, frameHeight, frameRotation, file_name, rootEglBase.getEglBaseContext(),
					new LegacyRecorderCallback(this));
		}
		remoteSurfaceView.addContinuousFrameListener(new EglRenderer.DrawListener() {
			@Override
			public void onFrame(VideoRenderer.I420Frame frame, int[] i, float[] j, int k, int l) {
				if (legacyRecorder != null) legacyRecorder.addVideoFrame(frame, i, j, k, l);
            }
        }, 1.0F);

        if (f_audio) {
	        WebRtcAudioTrack.addAudioTrackListener(new WebRtcAudioTrack.AudioTrackListener() {
				@Override
				public void onByteBufferReceived(ByteBuffer clonedBuffer) {
					// flip() makes the written bytes readable; the cast calls the Buffer method,
					// which ByteBuffer overrides on newer JDKs. duplicate() gives the frame its
					// own position and limit, and System.nanoTime() stamps it on arrival.
					if (recording.get()) {
						((Buffer) clonedBuffer).flip();
						AudioFrame frame = new AudioFrame();
						frame.data = clonedBuffer.duplicate();
						frame.timestampNs = System.nanoTime();
						AppUtils.logDebug("GN_CCTV_Rec", "WebRtcAudioTrack.addAudioTrackListener()");

						if (legacyRecorder != null) legacyRecorder.addAudioFrame(frame);
					}
				}
	        });
        }
	}

	/**
	 * Scoped-storage twin of startLegacyRecording; the recorder's start also receives the
	 * activity, and the listeners are attached the same way.
	 */
	private void startWebRtcRecording(boolean f_audio, final String file_name) {
		if (recorder == null) {
			recorder = new WebRtcRecorder(this, f_audio);
			recorder.start(this, frameWidth, frameHeight, frameRotation, file_name, rootEglBase.getEglBaseContext(),
					new WebRtcRecorderCallback(this));
        }

        remoteSurfaceView.addContinuousFrameListener(new EglRenderer.DrawListener() {
			@Override
			public void onFrame(VideoRenderer.I420Frame frame, int[] i2, float[] fArr, int i3, int i4) {
                if (recorder != null) recorder.addVideoFrame(frame, i2, fArr, i3, i4);
            }
        }, 1.0F);

        if (f_audio) {
			WebRtcAudioTrack.addAudioTrackListener(new WebRtcAudioTrack.AudioTrackListener() {
                @Override
				public void onByteBufferReceived(ByteBuffer clonedBuffer) {
                    if (recording.get()) {
						((Buffer) clonedBuffer).flip();
                        AudioFrame newFrame = new AudioFrame();
                        newFrame.data = clonedBuffer.duplicate();
                        newFrame.timestampNs = System.nanoTime();

                        AppUtils.logDebug("GN_CCTV_Rec", "WebRtcAudioTrack.addAudioTrackListener()");

                        if (recorder != null) recorder.addAudioFrame(newFrame);
                    }
                }
            });
        }
    }

	/**
	 * Stops and drops the listener so the next onResume creates a fresh one.
	 */
	private void stopBatteryListener() {
		if (batteryListener != null) batteryListener.stop();
		batteryListener = null;
	}

	/**
	 * Releases the wake lock if held and restores touch input; the object is dropped either way,
	 * so the next near reading creates a new one.
	 */
	private void releaseProximityWakeLock() {
		if (proximityWakeLock != null) {
			if (proximityWakeLock.isHeld()) {
				proximityWakeLock.release(this);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
			proximityWakeLock = null;
        }
    }

	/**
     * Shows or hides the control overlay
     */
    private void toggleControls() {
	    // Any state other than gone or invisible counts as shown. Showing again keeps a thumbnail
	    // the user closed hidden, unlike setControlsVisible.
	    int cur_vis = viewFlipper.getVisibility();
	    if (cur_vis != View.GONE && cur_vis != View.INVISIBLE) {
			viewFlipper.setVisibility(View.INVISIBLE);
			closeButton.setVisibility(View.GONE);
			subButtonsTop.setVisibility(View.GONE);
			subButtonsRight.setVisibility(View.GONE);
			stateGroupsLayout.setVisibility(View.GONE);
			thumbnailView.setVisibility(View.GONE);
			thumbnailCloseButton.setVisibility(View.GONE);
	    } else {
			viewFlipper.setVisibility(View.VISIBLE);
			closeButton.setVisibility(View.VISIBLE);
			updateEcoVisibility();
			stateGroupsLayout.setVisibility(View.VISIBLE);
			if (thumbnailEnabled && !thumbnailClosed) {
				thumbnailView.setVisibility(View.VISIBLE);
				thumbnailCloseButton.setVisibility(View.VISIBLE);
			}
	    }
	}

	/**
     * Unregister proximity sensor when speaker phone mode is enabled by user
     */
    private void unregisterProximitySensor() {
        // Also called from route changes and onDestroy; the wake lock is released even when the
        // sensor was not registered.
        if (proximityRegistered) {
			if (sensorManager != null) {
				sensorManager.unregisterListener(this);
				sensorManager = null;
            }

			proximitySensor = null;
			if (earpieceIcon != null) {
				earpieceIcon.setVisibility(View.GONE);
			}
			proximityRegistered = false;
        }

		releaseProximityWakeLock();
    }

	/**
     * Shows the network quality text; bad ratings blink in red
     */
	private void setStatusText(boolean f_bad, String text) {
		if (isDestroyed() || isFinishing() || statusText == null) {
			return;
		}
		statusText.setText(text);
		if (f_bad) {
			statusText.setTextColor(getResources().getColor(com.code.bluegeny.myhomeview.R.color.Red_warn));
			// A new blink starts only when none is running, so the stats updates every 2 seconds
			// do not restart it.
			if ((statusText.getAnimation() == null) || (statusText.getAnimation().hasEnded())) {
				statusText.startAnimation(new BlinkAnimation().create());
			}
		} else {
			statusText.setTextColor(getResources().getColor(com.code.bluegeny.myhomeview.R.color.grey_500));
			statusText.clearAnimation();
		}
    }

	/**
	 * Reads this user's live-session record. An existing record sets renewalSeconds to its
	 * renewal_sec, and force_close ends the session; otherwise the play time is written back. When
	 * c() reports false, a new record with language, play time and the current interval is
	 * written. Database errors are only reported.
	 */
	private void sendRenewal(final long playTime) {
        String user_id = new AccountStore(this).getUserIdFor(GN_LOG_TAG);

        new DatabaseHelper().readLiveSession(user_id, AdsConsent.isPremium(), peerToPeer, new DatabaseCallback() {
            @Override
			public void onError(DatabaseError err) {
				CrashReporter.report(GN_LOG_TAG, err.getMessage());
            }

            @Override
			public void onData(DataSnapshot snapshot) {
				if (snapshot.c()) {
                    PlaybackRenewal renewal = snapshot.getValue(PlaybackRenewal.class);
					if (renewal != null) {
						renewalSeconds = renewal.renewal_sec;
						if (renewal.force_close) {
							finishWithReason("onlive");
						} else {
							renewal.playtime = playTime;
							snapshot.g().B(renewal.toMap());
						}
					}
                } else {
                    PlaybackRenewal renewal = new PlaybackRenewal();
					renewal.language = AppUtils.getLanguage();
					renewal.playtime = playTime;
                    renewal.force_close = false;
					renewal.renewal_sec = renewalSeconds;
                    snapshot.g().B(renewal.toMap());
                }
            }
        });
    }

	/**
	 * Fetches the camera's current and maximum volume: first its audio mode, then the volume for
	 * "VOICE CALL" or "MEDIA". The loading row stays up until the volume arrives; errors or a
	 * missing record switch to the failure text, and another mode leaves the loading row up.
	 * Returns at once without a user id.
	 */
	private void requestMicVolume() {
		final String user_id = new AccountStore(this).getUserId();
        final String room_id = rtcConnection.getRoomId();

        if (user_id == null) {
			return;
		}

        setMicSeekBarVisible(false);
        setMicLoadingState(false);
        new DatabaseReader().readAudioMode(user_id, room_id, new DatabaseCallback() {
			@Override
			public void onError(DatabaseError err) {
				CrashReporter.report(GN_LOG_TAG, err.getMessage());
				setMicLoadingState(true);
			}

			@Override
			public void onData(DataSnapshot snapshot) {
				if (snapshot.c()) {
					String audio_mode = snapshot.h().toString();

					if (audio_mode.equals("VOICE CALL")) {
						new DatabaseReader().readVoiceCallVolume(user_id, room_id, new DatabaseCallback() {
							@Override
							public void onError(DatabaseError err) {
								CrashReporter.report(GN_LOG_TAG, err.getMessage());
								setMicLoadingState(true);
							}

							@Override
							public void onData(DataSnapshot volumeSnapshot) {
								if (volumeSnapshot.c()) {
									String curr_max_vol = volumeSnapshot.getValue(String.class);
									setMicVolumeFromRange(curr_max_vol);
									setMicSeekBarVisible(true);
								} else {
									setMicLoadingState(true);
								}
							}
						});
					} else if (audio_mode.equals("MEDIA")) {
						new DatabaseReader().readMediaVolume(user_id, room_id, new DatabaseCallback() {
							@Override
							public void onError(DatabaseError err) {
								CrashReporter.report(GN_LOG_TAG, err.getMessage());
								setMicLoadingState(true);
							}

							@Override
							public void onData(DataSnapshot volumeSnapshot) {
								if (volumeSnapshot.c()) {
									String curr_max_vol = volumeSnapshot.getValue(String.class);
									setMicVolumeFromRange(curr_max_vol);
									setMicSeekBarVisible(true);
								} else {
									setMicLoadingState(true);
								}
							}
						});
					}
				} else {
					setMicLoadingState(true);
				}
			}
		});
    }

	/**
	 * Keeps nightAuto in step with the icon, so the next tap of the night mode button matches what
	 * is shown.
	 */
	private void setNightModeIcon(boolean autoIcon) {
		if (autoIcon) {
			nightModeButton.setImageResource(com.code.bluegeny.myhomeview.R.drawable.ic_portrait_auto);
            nightAuto = true;
		} else {
			nightModeButton.setImageResource(com.code.bluegeny.myhomeview.R.drawable.ic_portrait_night);
            nightAuto = false;
		}
	}

	/**
	 * True when the camera app code parses to 153 or more, e.g. "160" passes and "152" fails; a
	 * null or non-numeric code throws, is logged and counts as unsupported.
	 */
	private boolean isFirmwareSupported() {
        try {
			int Data_Channel_Applied_Version = 153;
			int Cam_Version = Integer.parseInt(cameraAppCode);
			return Cam_Version >= Data_Channel_Applied_Version;
		} catch (Exception e) {
			AppLog.exception(e);
			return false;
        }
    }

	/**
	 * Binds the start/stop toggle; taps within 1000 ms of the last accepted one are ignored.
	 */
	private void setupRecordButton() {
        recordToggleButton = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id.imageButton_record_viewflipper_new_start_record);
        recordToggleButton.setVisibility(View.VISIBLE);
        ButtonStyler.apply(recordToggleButton);
		recordToggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SystemClock.elapsedRealtime() - lastRecordClickTime < 1000) {
					return;
				}
				lastRecordClickTime = SystemClock.elapsedRealtime();

				if (!recording.get()) {
					// Free users get two recordings per instance; the third start shows a toast
					// and returns.
					if (!AdsConsent.isPremium() && recordCount >= 2) {
						String msg = getString(com.code.bluegeny.myhomeview.R.string.max_recording_time,
								String.valueOf(2));
						if (!isDestroyed() && !isFinishing()) {
							Toast.makeText(CCTV_view_Activity.this, msg, Toast.LENGTH_SHORT).show();
						}
						return;
					}
					recordToggleButton.setImageResource(com.code.bluegeny.myhomeview.R.drawable.ic_record_stop_white_55px);
					Analytics.logSimpleEvent("VIDEO_RECORD");
					// Starting shows the recording layout, resets thumbnailClosed and starts the
					// record chronometer, whose tick enforces the 20-second free limit.
					setRecordingLayout(true);

					recordChronometer.setBase(SystemClock.elapsedRealtime());
					recordChronometer.start();
					thumbnailClosed = false;
					startVideoRecording();
					recordCount++;
				} else {
					// Stopping disables the toggle so a second tap cannot start a new recording
					// while this one stops.
					recordToggleButton.setEnabled(false);
					stopVideoRecording(false);
				}
			}
		});
	}

	/**
     * Cycles through the data saving levels; the number of levels depends on the captured video width
     */
	private void toggleEcoMode()
	{
		// Needs the first frame size; the number of levels grows with it: under 640 wide gives 2,
		// under 1280 gives 3, otherwise 4.
		if (isDestroyed() || isFinishing())
			return;

		if (!videoSizeCaptured)
			return;

		// Example for a 1280x720 stream: taps go to 1 (640x480), 2 (320x240), 3 (160x120), then
		// back to 0, which asks for the captured 1280x720 again.
		ecoModeIndex++;

		if (videoWidth < 640) {
			if (ecoModeIndex > 1)
				ecoModeIndex = 0;

			switch (ecoModeIndex) {
				case 0:
					ecoButtonRight.setImageDrawable(ContextHelper.getDrawable(this, com.code.bluegeny.myhomeview.R.drawable.ic_eco_normal));
					ecoButtonTop.setImageDrawable(ContextHelper.getDrawable(this, com.code.bluegeny.myhomeview.R.drawable.ic_eco_normal));
					rtcConnection.sendMessage("video_send_change_frame," + videoWidth + "," + videoHeight + ",30");
					noticeText.setText(com.code.bluegeny.myhomeview.R.string.data_saving_mode_start_off);
					break;
				case 1:
					ecoButtonRight.setImageDrawable(ContextHelper.getDrawable(this, com.code.bluegeny.myhomeview.R.drawable.ic_eco_first));
					ecoButtonTop.setImageDrawable(ContextHelper.getDrawable(this, com.code.bluegeny.myhomeview.R.drawable.ic_eco_first));
					rtcConnection.sendMessage("video_send_change_frame,160,120,7");
					noticeText.setText(getString(com.code.bluegeny.myhomeview.R.string.data_saving_mode_start_on, "1"));
					break;
				default:
					break;
			}
		} else if (videoWidth < 1280) {
			if (ecoModeIndex > 2)
				ecoModeIndex = 0;

			switch (ecoModeIndex) {
				case 0:
					ecoButtonRight.setImageDrawable(ContextHelper.getDrawable(this, com.code.bluegeny.myhomeview.R.drawable.ic_eco_normal));
					ecoButtonTop.setImageDrawable(ContextHelper.getDrawable(this, com.code.bluegeny.myhomeview.R.drawable.ic_eco_normal));
					rtcConnection.sendMessage("video_send_change_frame," + videoWidth + "," + videoHeight + ",30");
					if (noticeText != null) {
						noticeText.setText(com.code.bluegeny.myhomeview.R.string.data_saving_mode_start_off);
					}
					break;
				case 1:
					ecoButtonRight.setImageDrawable(ContextHelper.getDrawable(this, com.code.bluegeny.myhomeview.R.drawable.ic_eco_first));
					ecoButtonTop.setImageDrawable(ContextHelper.getDrawable(this, com.code.bluegeny.myhomeview.R.drawable.ic_eco_first));
					rtcConnection.sendMessage("video_send_change_frame,320,240,15");
					if (noticeText != null) {
						noticeText.setText(getString(com.code.bluegeny.myhomeview.R.string.data_saving_mode_start_on, "1"));
					}
					break;
				case 2:
					ecoButtonRight.setImageDrawable(ContextHelper.getDrawable(this, com.code.bluegeny.myhomeview.R.drawable.ic_eco_second));
					ecoButtonTop.setImageDrawable(ContextHelper.getDrawable(this, com.code.bluegeny.myhomeview.R.drawable.ic_eco_second));
					rtcConnection.sendMessage("video_send_change_frame,160,120,7");
					if (noticeText != null) {
						noticeText.setText(getString(com.code.bluegeny.myhomeview.R.string.data_saving_mode_start_on, "2"));
					}
					break;
				default:
					break;
			}
		} else {
			if (ecoModeIndex > 3)
				ecoModeIndex = 0;

			switch (ecoModeIndex) {
				case 0:
					ecoButtonRight.setImageDrawable(ContextHelper.getDrawable(this, com.code.bluegeny.myhomeview.R.drawable.ic_eco_normal));
					ecoButtonTop.setImageDrawable(ContextHelper.getDrawable(this, com.code.bluegeny.myhomeview.R.drawable.ic_eco_normal));
					rtcConnection.sendMessage("video_send_change_frame," + videoWidth + "," + videoHeight + ",30");
					noticeText.setText(com.code.bluegeny.myhomeview.R.string.data_saving_mode_start_off);
					break;
				case 1:
					ecoButtonRight.setImageDrawable(ContextHelper.getDrawable(this, com.code.bluegeny.myhomeview.R.drawable.ic_eco_first));
					ecoButtonTop.setImageDrawable(ContextHelper.getDrawable(this, com.code.bluegeny.myhomeview.R.drawable.ic_eco_first));
					rtcConnection.sendMessage("video_send_change_frame,640,480,30");
					noticeText.setText(getString(com.code.bluegeny.myhomeview.R.string.data_saving_mode_start_on, "1"));
					break;
				case 2:
					ecoButtonRight.setImageDrawable(ContextHelper.getDrawable(this, com.code.bluegeny.myhomeview.R.drawable.ic_eco_second));
					ecoButtonTop.setImageDrawable(ContextHelper.getDrawable(this, com.code.bluegeny.myhomeview.R.drawable.ic_eco_second));
					rtcConnection.sendMessage("video_send_change_frame,320,240,15");
					noticeText.setText(getString(com.code.bluegeny.myhomeview.R.string.data_saving_mode_start_on, "2"));
					break;
				case 3:
					ecoButtonRight.setImageDrawable(ContextHelper.getDrawable(this, com.code.bluegeny.myhomeview.R.drawable.ic_eco_third));
					ecoButtonTop.setImageDrawable(ContextHelper.getDrawable(this, com.code.bluegeny.myhomeview.R.drawable.ic_eco_third));
					rtcConnection.sendMessage("video_send_change_frame,160,120,7");
					noticeText.setText(getString(com.code.bluegeny.myhomeview.R.string.data_saving_mode_start_on, "3"));
					break;
				default:
					break;
			}
		}

		// The notice shows for 500 ms and then fades out; the previous hide task is removed first
		// so rapid taps do not hide a newer notice early.
		noticeText.setVisibility(View.VISIBLE);
        noticeText.removeCallbacks(noticeHideRunnable);
		noticeHideRunnable = new TimerTask() {
			@Override
			public void run() {
				if (noticeText != null && !isDestroyed() && !isFinishing()) {
					noticeText.setAnimation(AnimationUtils.loadAnimation(CCTV_view_Activity.this, com.code.bluegeny.myhomeview.R.anim
							.fade_out));
					noticeText.setVisibility(View.GONE);
				}
			}
        };
		noticeText.postDelayed(noticeHideRunnable, 500);
    }

	/**
     * Reports the call duration and connection type to analytics
     */
	private void reportCallDuration()
	{
		Analytics.logLongParam("CCTV_CONNECT", "DURATION", callSeconds);
		String user_id = new AccountStore(this).getUserIdFor(GN_LOG_TAG);

		String type = "Free_Version";
	    if (AdsConsent.isPremium())
			type = "Premium_Version";

	    if (remoteConnType != null && localConnType != null && localAddress != null && remoteAddress != null) {
			String str_conn_type = remoteConnType + "2" + localConnType;
			Analytics.logEvent("CCTV_CONNECT_TYPE",
					new String[]{"CONN_TYPE", "USER_ID"},
					new String[]{str_conn_type, user_id});
        }

		// Buckets: a day or more; whole hours from 1 to 24; tens of minutes from 10 to 50; whole
		// minutes below 10.
		if (86400 <= callSeconds) {
            if (peerToPeer) {
				Analytics.logParam("CCTV_CONNECT", type, "More_24_hour_P2P");
            } else {
				Analytics.logParam("CCTV_CONNECT", type, "More_24_hour_R2R");
            }
			Analytics.logParam("CCTV_CONNECT", "More_24_hour", user_id);
		} else if (3600 <= callSeconds && callSeconds < 86400) {
	        // Takes the largest hour not above the call length, e.g. 7300 s matches i = 2
	        // ("More_2_hour"); calls of 5 or 10 hours and more also log a per-user event.
	        for (int i = 24; i > 0; i--) {
				if (callSeconds >= i * 60 * 60) {
					if (peerToPeer)
						Analytics.logParam("CCTV_CONNECT", type, "More_" + i + "_hour_P2P");
					else
						Analytics.logParam("CCTV_CONNECT", type, "More_" + i + "_hour_R2R");

					if (callSeconds >= 10 * 60 * 60) {
						Analytics.logParam("CCTV_CONNECT", "More_10_hour", user_id);
					} else if (callSeconds >= 5 * 60 * 60) {
						Analytics.logParam("CCTV_CONNECT", "More_5_hour", user_id);
					}
					break;
				}
			}
		} else if (600 <= callSeconds && callSeconds < 3600) {
	        // e.g. 1500 s matches i = 20; i = 60 cannot match because this range ends below 3600.
	        for (int i = 60; i >= 10; i -= 10) {
				if (callSeconds >= i * 60) {
                    if (peerToPeer) {
						Analytics.logParam("CCTV_CONNECT", type, "More_" + i + "_min_P2P");
                    } else {
						Analytics.logParam("CCTV_CONNECT", type, "More_" + i + "_min_R2R");
                    }
					break;
				}
			}
		} else if (callSeconds < 600) {
	        // e.g. 45 s matches only i = 0, giving "More_0_min".
	        for (int i = 10; i >= 0; --i) {
				if (callSeconds >= i * 60) {
	                if (peerToPeer)
						Analytics.logParam("CCTV_CONNECT", type, "More_" + i + "_min_P2P");
					else
						Analytics.logParam("CCTV_CONNECT", type, "More_" + i + "_min_R2R");
					break;
				}
			}
		}
    }

	/**
	 * finishWebRtcConnect calls it with false; showing ignores thumbnailClosed, unlike
	 * toggleControls.
	 */
	private void setControlsVisible(boolean visible) {
        if (visible) {
			viewFlipper.setVisibility(View.VISIBLE);
			closeButton.setVisibility(View.VISIBLE);

			updateEcoVisibility();
			stateGroupsLayout.setVisibility(View.VISIBLE);
			if (thumbnailEnabled) {
				thumbnailView.setVisibility(View.VISIBLE);
				thumbnailCloseButton.setVisibility(View.VISIBLE);
            }
        } else {
			viewFlipper.setVisibility(View.INVISIBLE);
			closeButton.setVisibility(View.GONE);
			stateGroupsLayout.setVisibility(View.GONE);
			thumbnailView.setVisibility(View.GONE);
			thumbnailCloseButton.setVisibility(View.GONE);
			subButtonsRight.setVisibility(View.GONE);
			subButtonsTop.setVisibility(View.GONE);
        }
    }

	/**
	 * Binds the mic panel views, then setupMicControls. Without a local audio stream the mute flag
	 * is stored as on and the button is dimmed to half alpha.
	 */
	private void setupMicView() {
	    micButton = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id.imageButton_mic);
	    ButtonStyler.apply(micButton);

	    LinearLayout mic_layout = (LinearLayout) findViewById(com.code.bluegeny.myhomeview.R.id.cctv_mic_viewflipper_linearlayout);
	    micLoadingLayout = (LinearLayout) findViewById(com.code.bluegeny.myhomeview.R.id.linearlayout_mic_loading);
		micLoadingLayout.setVisibility(View.VISIBLE);
	    micSeekBarLayout = (LinearLayout) findViewById(com.code.bluegeny.myhomeview.R.id.linearlayout_mic_seekbar);
	    micSeekBarLayout.setVisibility(View.GONE);

	    micVolumeButton = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id.imageButton_mic_volume);
	    ButtonStyler.apply(micVolumeButton);
	    micVolumeBar = (SeekBar) findViewById(com.code.bluegeny.myhomeview.R.id.seekBar_mic_volume);
        micPrevButton = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id.ImageButton_mic_Prev);
        micLevelText = (TextView) findViewById(com.code.bluegeny.myhomeview.R.id.textView_mic_level);
        loadingText = (TextView) findViewById(com.code.bluegeny.myhomeview.R.id.textview_mic_dataload);

	    if (!rtcConnection.isLocalAudioEnabled()) {
	        new AccountStore(this).putBoolean("is_CCTV_View_mic_off", true);
	        setMicMuted(true);
			micButton.setImageResource(com.code.bluegeny.myhomeview.R.drawable.ic_mic_off_black_24dp);
			micButton.setAlpha(0.5F);
        }
		setupMicControls();
    }

	/**
	 * Binds the panel that plays a sound on the camera. The play/stop state lives in the stop
	 * button's tag; play sends "snd_send_play,<saved volume>" and polls for progress, whose
	 * replies come back as Sound_Prg broadcasts. Leaving the panel stops playback and the polling.
	 */
	private void setupSoundView() {
        soundButton = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id.imageButton_dog);
        ButtonStyler.apply(soundButton);
		soundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLog.info(GN_LOG_TAG, "Button:music_bt");
				viewFlipper.setOutAnimation(CCTV_view_Activity.this, com.code.bluegeny.myhomeview.R.anim.slide_out_to_left);
				viewFlipper.setInAnimation(CCTV_view_Activity.this, com.code.bluegeny.myhomeview.R.anim.slide_in_from_right);
				viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(com.code.bluegeny.myhomeview.R.id.cctv_sound_linearlayout)));
			}
		});

        soundPrevButton = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id.ImageButton_sound_Prev);
        ButtonStyler.apply(soundPrevButton);
        soundPrevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLog.info(GN_LOG_TAG, "Button: music_prev_bt");

				//Operation
				if (sendTimer != null) {
					sendTimer.cancel();
				}
				soundStopButton.setImageResource(com.code.bluegeny.myhomeview.R.drawable.ic_play_arrow_white_24px);
				soundStopButton.setTag("play");

				//Connection
				if (rtcConnection != null) {
					rtcConnection.sendMessage("snd_send_stop");
				}

				//View
				viewFlipper.setInAnimation(CCTV_view_Activity.this, com.code.bluegeny.myhomeview.R.anim.slide_in_from_left);
				viewFlipper.setOutAnimation(CCTV_view_Activity.this, com.code.bluegeny.myhomeview.R.anim.slide_out_to_right);
				viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(com.code.bluegeny.myhomeview.R.id
						.cctv_buttongroup_linearlayout)));
			}
		});

        soundStopButton = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id.imageButton_sound_stop);
        ButtonStyler.apply(soundStopButton);
        soundStopButton.setTag("play");
		soundStopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLog.info(GN_LOG_TAG, "Button:sound_stop_bt");

				if (soundStopButton.getTag().toString().equals("play")) {
					soundStopButton.setImageResource(com.code.bluegeny.myhomeview.R.drawable.ic_stop_white_24px);
                    soundStopButton.setTag("stop");

					int vol = getSavedVolume();

					if (rtcConnection != null) {
						rtcConnection.sendMessage("snd_send_play," + vol);
					}

					// A new Timer replaces the field on each play and polls every 1000 ms,
					// starting at once.
					sendTimer = new Timer();
					sendTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							if (rtcConnection != null) {
								rtcConnection.sendMessage("snd_send_progress");
							}
						}
					}, 0, 1000);

				} else {
					if (sendTimer != null) {
						sendTimer.cancel();
					}

					soundStopButton.setImageResource(com.code.bluegeny.myhomeview.R.drawable.ic_play_arrow_white_24px);
                    soundStopButton.setTag("play");
					if (rtcConnection != null) {
						rtcConnection.sendMessage("snd_send_stop");
					}
				}
			}
		});

		final TextView volume_text = (TextView) findViewById(com.code.bluegeny.myhomeview.R.id.textView_sound_volume);
		soundVolumeButton = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id.imageButton_sound_volume);
		soundVolumeButton.setTag("true");
		ButtonStyler.apply(soundVolumeButton);
		soundVolumeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLog.info(GN_LOG_TAG, "Button:sound_volume_bt");

				// The volume button's tag tracks mute: muting sets the slider to 0, stores "0" and
				// sends volume 0; unmuting sends the stored volume.
				if (soundVolumeButton.getTag().toString().equals("true")) {
					soundVolumeButton.setImageResource(com.code.bluegeny.myhomeview.R.drawable.ic_volume_off_white_24dp);
					soundVolumeButton.setTag("false");
					soundVolumeSeekBar.setProgress(0);
					new AccountStore(CCTV_view_Activity.this).putString("volume", "0");

					if (rtcConnection != null) {
						rtcConnection.sendMessage("snd_send_vlm,0");
					}
				} else {
					soundVolumeButton.setImageResource(com.code.bluegeny.myhomeview.R.drawable.ic_volume_up_white_24dp);
					soundVolumeButton.setTag("true");
					int vol = getSavedVolume();
					soundVolumeSeekBar.setProgress(vol);

					if (rtcConnection != null) {
						rtcConnection.sendMessage("snd_send_vlm," + vol);
					}
				}
			}
		});

		soundVolumeSeekBar = (SeekBar) findViewById(com.code.bluegeny.myhomeview.R.id.seekBar_sound_volume);
		soundVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				AppLog.info(GN_LOG_TAG, "Button:volume_skb > onStopTrackingTouch()");

				// The value is stored and sent when the finger lifts; progress changes only update
				// the label and the mute icon.
				int vol = arg0.getProgress();
				new AccountStore(CCTV_view_Activity.this).putString("volume", "" + vol);

				if (rtcConnection != null) {
					rtcConnection.sendMessage("snd_send_vlm," + vol);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				volume_text.setText("Volume " + progress);

				if (progress == 0) {
					soundVolumeButton.setImageResource(com.code.bluegeny.myhomeview.R.drawable.ic_volume_off_white_24dp);
					soundVolumeButton.setTag("false");
				} else {
					soundVolumeButton.setImageResource(com.code.bluegeny.myhomeview.R.drawable.ic_volume_up_white_24dp);
					soundVolumeButton.setTag("true");
				}
			}
		});

		// The starting position comes from the stored volume; setting it fires onProgressChanged,
		// which sets the label and icon.
		int vol = getSavedVolume();
		soundVolumeSeekBar.setProgress(vol);

		soundProgressBar = (ProgressBar) findViewById(com.code.bluegeny.myhomeview.R.id.progressBar_sound_play);
		soundProgressBar.setMax(100);
		soundPlayTime = (TextView) findViewById(com.code.bluegeny.myhomeview.R.id.textView_sound_play_progress);

        soundInfoButton = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id.ImageButton_sound_info);
        soundInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An open info dialog is dismissed and replaced by a new one.
				if (soundInfoDialog != null && soundInfoDialog.isShowing()) {
					soundInfoDialog.dismiss();
					soundInfoDialog = null;
				}

				if (soundInfoDialog == null)
					soundInfoDialog = new SoundInfoDialog(CCTV_view_Activity.this);

				soundInfoDialog.setConfirmListener(new SweetDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetDialog sweetAlertDialog) {
						sweetAlertDialog.dismiss();
					}
				});

				soundInfoDialog.show();
				soundInfoDialog.setTitleText(com.code.bluegeny.myhomeview.R.string.soundinfo_dlg_title);
				soundInfoDialog.setContentText(com.code.bluegeny.myhomeview.R.string.soundinfo_dlg_content);
			}
		});
	}

	/**
	 * Binds the night vision panel: the request button alternates between the stored manual mode
	 * and auto mode, and the settings button opens a fresh dialog whose choice is sent at once.
	 */
	private void setupNightView() {
		/**
		 * FOR Night Vision
		 */
        nightVisionButton = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id.imageButton_night);
        ButtonStyler.apply(nightVisionButton);
		nightVisionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLog.info(GN_LOG_TAG, "Button:Night Vision");

				viewFlipper.setOutAnimation(CCTV_view_Activity.this, com.code.bluegeny.myhomeview.R.anim.slide_out_to_left);
				viewFlipper.setInAnimation(CCTV_view_Activity.this, com.code.bluegeny.myhomeview.R.anim.slide_in_from_right);
				viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(com.code.bluegeny.myhomeview.R.id
						.cctv_nightvision_viewflipper_linearlayout)));
			}
		});

        nightVisionPrevButton = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id
				.ImageButton_nightvision_viewflipper_Prev);
        ButtonStyler.apply(nightVisionPrevButton);
		nightVisionPrevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLog.info(GN_LOG_TAG, "Button: night_viewflip_bt");

				viewFlipper.setInAnimation(CCTV_view_Activity.this, com.code.bluegeny.myhomeview.R.anim.slide_in_from_left);
				viewFlipper.setOutAnimation(CCTV_view_Activity.this, com.code.bluegeny.myhomeview.R.anim.slide_out_to_right);
				viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(com.code.bluegeny.myhomeview.R.id
						.cctv_buttongroup_linearlayout)));
			}
		});

        nightModeButton = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id
				.imageButton_nightvision_request);
        ButtonStyler.apply(nightModeButton);
		nightModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLog.info(GN_LOG_TAG, "Button: nightvision_request_bt");

				if (!nightAuto) {
					AccountStore store = new AccountStore(CCTV_view_Activity.this);

					int level = 0;
					// The stored option is an ordinal of NightVisionMode and picks which level key
					// is read; e.g. a Clahe_Mode option with level 3 sends
					// "nightscene_send_clahemode,320x240,3" for a free user.
					int option = store.getInt("nv_option", 0);

					if (option == NightVisionDialog.NightVisionMode.Clahe_Mode.ordinal()) {
						level = new AccountStore(CCTV_view_Activity.this).getInt("nv_clahelevel", 0);
					} else if (option == NightVisionDialog.NightVisionMode.Gamma_Control.ordinal()) {
						level = new AccountStore(CCTV_view_Activity.this).getInt("nv_gammalevel", 0);
					}

					String video_resol = "320x240";

					// Free users are fixed at 320x240; premium users use their stored resolution.
					if (AdsConsent.isPremium()) {
						video_resol = new AccountStore(CCTV_view_Activity.this).getString("nv_video_resol", "320x240");
					}

					NightVisionDialog.NightVisionMode key = NightVisionDialog.NightVisionMode.values()[option];
					if (key == NightVisionDialog.NightVisionMode.Equalhist_Mode) {
						rtcConnection.sendMessage("nightscene_send_equalhistmode," + video_resol);
					} else if (key == NightVisionDialog.NightVisionMode.Clahe_Mode) {
						rtcConnection.sendMessage("nightscene_send_clahemode," + video_resol + "," + level);
					} else if (key == NightVisionDialog.NightVisionMode.Gamma_Control) {
						rtcConnection.sendMessage("nightscene_send_gammamode," + video_resol + "," + level);
					} else if (key == NightVisionDialog.NightVisionMode.Night_Scene) {
						rtcConnection.sendMessage("nightscene_send_night");
					}

					nightModeButton.setImageResource(com.code.bluegeny.myhomeview.R.drawable.ic_portrait_auto);

				} else {
					rtcConnection.sendMessage("nightscene_send_auto");
					nightModeButton.setImageResource(com.code.bluegeny.myhomeview.R.drawable.ic_portrait_night);
				}

				nightAuto = !nightAuto;
			}
		});

        //Night Mode
        nightSettingButton = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id
				.imageButton_night_setting);
        ButtonStyler.apply(nightSettingButton);
		nightSettingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLog.info(GN_LOG_TAG, "Button: nightvision_setting_bt");

				// The dialog is recreated on each tap; its choice is sent and marks the button as
				// being in manual mode.
				if (nightVisionDialog != null && nightVisionDialog.isShowing()) {
					nightVisionDialog.dismiss();
				}
				nightVisionDialog = null;

				nightVisionDialog = new NightVisionDialog(CCTV_view_Activity.this);
				nightVisionDialog.setOnModeSelectedListener(new NightVisionDialog.NightVisionListener() {
					@Override
					public void onModeSelected(NightVisionDialog.NightVisionMode mode, String resolution, int level) {
						if (isFinishing() || isDestroyed()) return;
						if (rtcConnection == null) return;

						if (mode == NightVisionDialog.NightVisionMode.Equalhist_Mode) {
							rtcConnection.sendMessage("nightscene_send_equalhistmode," + resolution);
						} else if (mode == NightVisionDialog.NightVisionMode.Clahe_Mode) {
							rtcConnection.sendMessage("nightscene_send_clahemode," + resolution + "," + level);
						} else if (mode == NightVisionDialog.NightVisionMode.Gamma_Control) {
							rtcConnection.sendMessage("nightscene_send_gammamode," + resolution + "," + level);
						} else if (mode == NightVisionDialog.NightVisionMode.Night_Scene) {
							rtcConnection.sendMessage("nightscene_send_night");
						}

						setNightModeIcon(true);
						if (!isDestroyed() && !isFinishing()) {
							Toast.makeText(CCTV_view_Activity.this,
									com.code.bluegeny.myhomeview.R.string.nightvision_setting_save_msg,
									Toast.LENGTH_SHORT).show();
						}
					}
				});
				nightVisionDialog.show();
			}
		});
	}

	/**
	 * Binds the premium panel; its buttons start hidden or are hidden by updateAdLayout for free
	 * users. Zoom taps become commands, and the resolution, brightness and sound effect dialogs
	 * are created on first use and reused.
	 */
	private void setupPremiumView() {
	    premiumButton = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id.imageButton_premium);
	    premiumButton.setVisibility(View.GONE);

		ButtonStyler.apply(premiumButton);
		premiumButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            AppLog.info(GN_LOG_TAG, "Button: premium_viewflip_bt");
				viewFlipper.setOutAnimation(CCTV_view_Activity.this, com.code.bluegeny.myhomeview.R.anim.slide_out_to_left);
				viewFlipper.setInAnimation(CCTV_view_Activity.this, com.code.bluegeny.myhomeview.R.anim.slide_in_from_right);
				viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(com.code.bluegeny.myhomeview.R.id
						.cctv_premium_viewflipper_linearlayout)));
            }
        });

	    premiumPrevButton = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id
				.ImageButton_premium_viewflipper_Prev);
        ButtonStyler.apply(premiumPrevButton);
		premiumPrevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLog.info(GN_LOG_TAG, "Button: premium_viewflip_prev_bt");
				viewFlipper.setInAnimation(CCTV_view_Activity.this, com.code.bluegeny.myhomeview.R.anim.slide_in_from_left);
				viewFlipper.setOutAnimation(CCTV_view_Activity.this, com.code.bluegeny.myhomeview.R.anim.slide_out_to_right);
				viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(com.code.bluegeny.myhomeview.R.id
						.cctv_buttongroup_linearlayout)));
			}
		});

	    creditButton = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id.imageButton_cctv_credit);
	    creditButton.setVisibility(View.GONE);
		ButtonStyler.apply(creditButton);
	    creditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLog.info(GN_LOG_TAG, "Button: imageButton_cctv_credit_bt");
				if (isDestroyed() || isFinishing())
					return;
	            Toast.makeText(CCTV_view_Activity.this, com.code.bluegeny.myhomeview.R.string
						.credit_premium_cctvview, Toast.LENGTH_SHORT).show();
	        }
	    });

		amplifyButton = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id.imageButton_amplify_audio);
		// The amplify button needs API 19 or later, remote audio, and a loudness enhancer on the
		// device.
		if (Build.VERSION.SDK_INT >= 19) {
			boolean f_loudness_val = WebRtcAudioTrack.isLoudnessEnhancerAvailable();
			if (rtcConnection != null && rtcConnection.isRemoteAudioEnabled() && f_loudness_val) {
				amplifyButton.setVisibility(View.VISIBLE);
			} else {
				amplifyButton.setVisibility(View.GONE);
			}
		} else {
			amplifyButton.setVisibility(View.GONE);
		}
		ButtonStyler.apply(amplifyButton);
		amplifyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (audioEffectDialog == null) {
					audioEffectDialog = new AudioEffectDialog(CCTV_view_Activity.this);
				}

				audioEffectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						// When the dialog closes, the amplify state icon follows the dialog's
						// switch.
						if (!isFinishing() && !isDestroyed() && amplifyIcon != null && audioEffectDialog != null) {
							if (audioEffectDialog.getAmplifySwitch().isChecked())
								amplifyIcon.setVisibility(View.VISIBLE);
							else
								amplifyIcon.setVisibility(View.GONE);
						}
	                }
	            });

				audioEffectDialog.show();
			}
		});

		zoomInButton = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id.imageButton_zoom_in);
		ButtonStyler.apply(zoomInButton);
		zoomInButton.setOnClickListener(new View.OnClickListener() {
	        @Override
			public void onClick(View v) {
				AppLog.info(GN_LOG_TAG, "Button:Zoom In");
				rtcConnection.sendMessage("camzoom_send_zoomin");
			}
		});

	    zoomOutButton = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id.imageButton_zoom_out);
	    ButtonStyler.apply(zoomOutButton);
		zoomOutButton.setOnClickListener(new View.OnClickListener() {
	        @Override
			public void onClick(View v) {
				AppLog.info(GN_LOG_TAG, "Button:Zoom Out");
				rtcConnection.sendMessage("camzoom_send_zoomout");
			}
		});

	    resolutionButton = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id.imageButton_camrea_resol_setting);
	    ButtonStyler.apply(resolutionButton);
		resolutionButton.setOnClickListener(new View.OnClickListener() {
	        @Override
			public void onClick(View v) {
				if (cameraResolutionDialog == null) {
					cameraResolutionDialog = new ResolutionDialog(CCTV_view_Activity.this,
							new ResolutionDialog.ResolutionListener() {
						@Override
						public void onFullHd() {
							if (rtcConnection != null) {
								rtcConnection.sendMessage("video_send_force_frame,1920,1080,30");
							}
						}

						@Override
						public void onVga() {
							if (rtcConnection != null) {
								rtcConnection.sendMessage("video_send_force_frame,640,480,30");
							}
						}

						@Override
						public void onHd() {
							if (rtcConnection != null) {
								rtcConnection.sendMessage("video_send_force_frame,1280,720,30");
							}
						}

						@Override
						public void onQvga() {
							if (rtcConnection != null) {
								rtcConnection.sendMessage("video_send_force_frame,320,240,30");
							}
						}
					});
				}
				cameraResolutionDialog.show();
			}
		});

		brightnessButton = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id.imageButton_brightness_setting);
	    ButtonStyler.apply(brightnessButton);
		brightnessButton.setOnClickListener(new View.OnClickListener() {
	        @Override
			public void onClick(View v) {
				if (brightnessDialog == null) {
					brightnessDialog = new BrightnessDialog(CCTV_view_Activity.this, new BrightnessDialog.BrightnessListener() {
						@Override
						public void onExposure(int level) {
							String cmd = "camexposure_send_exposure," + level;
							if (rtcConnection != null) {
								rtcConnection.sendMessage(cmd);
							}
						}
					});
				}
				brightnessDialog.show();
			}
		});

		soundEffectButton = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id.imageButton_soundeffect);
		ButtonStyler.apply(soundEffectButton);

		soundEffectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (ringDialog == null) {
					ringDialog = new SoundEffectDialog(CCTV_view_Activity.this,
							new SoundEffectDialog.SoundEffectListener() {
						@Override
						public void onStop() {
							if (rtcConnection != null) {
								rtcConnection.sendMessage("phonering_send_stop");
							}
						}

						@Override
						public void onMediaVolume(int media_volume) {
							if (rtcConnection != null) {
								rtcConnection.sendMessage("phonering_send_media_vol," + media_volume);
							}
						}

						@Override
						public void onVolumes(int call_volume, int media_volume) {
							// Zero volumes are left out of the messages.
							if (rtcConnection != null) {
								if (call_volume > 0)
									rtcConnection.sendMessage("phonering_send_device_vol," + call_volume);
								if (media_volume > 0)
									rtcConnection.sendMessage("phonering_send_media_vol," + media_volume);
							}
						}

						@Override
						public void onVibrate() {
							if (rtcConnection != null) {
								rtcConnection.sendMessage("phonering_send_vibe_on");
							}
						}

						@Override
						public void onAlarm() {
							if (rtcConnection != null) {
								rtcConnection.sendMessage("phonering_send_alarm_on");
							}
						}

						@Override
						public void onRing() {
							if (rtcConnection != null) {
								rtcConnection.sendMessage("phonering_send_ring_on");
							}
						}

						@Override
						public void onBell() {
							if (rtcConnection != null) {
								rtcConnection.sendMessage("phonering_send_bell_on");
							}
						}

						@Override
						public void onDeviceVolume(int call_volume) {
							if (rtcConnection != null) {
								rtcConnection.sendMessage("phonering_send_device_vol," + call_volume);
							}
						}

						@Override
						public void onClose() {
							if (rtcConnection != null) {
								rtcConnection.sendMessage("phonering_send_stop");
							}
						}

						@Override
						public void onProgress() {
							if (rtcConnection != null) {
								rtcConnection.sendMessage("phonering_send_progress");
							}
						}
					});
				}

				if (!ringDialog.isShowing())
					ringDialog.show();
			}
		});
	}

	/**
	 * Two eco buttons exist, top and right; updateEcoVisibility shows at most one of their groups,
	 * and both call toggleEcoMode.
	 */
	private void setupEcoButtons() {
		subButtonsTop = (LinearLayout) findViewById(com.code.bluegeny.myhomeview.R.id.linearlayout_sub_buttons_top);
		subButtonsRight = (LinearLayout) findViewById(com.code.bluegeny.myhomeview.R.id.linearlayout_sub_buttons_right);
		ecoButtonTop = (FloatingActionButton) findViewById(com.code.bluegeny.myhomeview.R.id.float_cctv_eco_data_top);
		ecoButtonRight = (FloatingActionButton) findViewById(com.code.bluegeny.myhomeview.R.id.float_cctv_eco_data_right);

		updateEcoVisibility();
		ecoButtonTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleEcoMode();
            }
		});

		ecoButtonRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleEcoMode();
            }
		});
	}

	/**
	 * Binds the record panel. The progress bar counts 20,000 ms, and for free users the
	 * chronometer tick stops recording once 20 seconds have passed.
	 */
	private void setupRecordView() {
        recordProgressBar = (ProgressBar) findViewById(com.code.bluegeny.myhomeview.R.id.progressBar_video_recording);
        recordProgressBar.setMax(20 * 1000);
        recordProgressBar.setProgress(0);
		recordProgressBar.setVisibility(View.GONE);
        recordLayout = (LinearLayout) findViewById(com.code.bluegeny.myhomeview.R.id.linearlayout_recordtime);
        recordLayout.setVisibility(View.GONE);
	    recordChronometer = (Chronometer) findViewById(com.code.bluegeny.myhomeview.R.id.chronometer_videorecord);
	    recordChronometer.setBase(SystemClock.elapsedRealtime());
	    if (!AdsConsent.isPremium()) {
			// free version: recording stops after 20 seconds
			recordChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
				@Override
				public void onChronometerTick(Chronometer chronometer) {
					// Milliseconds since recording started; e.g. 20,400 ms passes the limit, the
					// bar shows full, recording stops and the chronometer halts.
					int time = (int) (SystemClock.elapsedRealtime() - chronometer.getBase());
					if (time < 20 * 1000) {
						recordProgressBar.setProgress(time);
					} else {
						recordProgressBar.setProgress(time);
						if (recording.get())
							stopVideoRecording(false);
						chronometer.stop();
					}
				}
			});
		}

	    //record button
	    recordButton = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id.imageButton_record);
	    ButtonStyler.apply(recordButton);
	    recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLog.info(GN_LOG_TAG, "Button: recording_viewflip_bt");
				viewFlipper.setOutAnimation(CCTV_view_Activity.this, com.code.bluegeny.myhomeview.R.anim.slide_out_to_left);
				viewFlipper.setInAnimation(CCTV_view_Activity.this, com.code.bluegeny.myhomeview.R.anim.slide_in_from_right);
				viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(com.code.bluegeny.myhomeview.R.id.cctv_record_viewflipper_linearlayout)));
            }
        });

	    recordPrevButton = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id.ImageButton_record_viewflipper_Prev);
	    ButtonStyler.apply(recordPrevButton);
	    recordPrevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLog.info(GN_LOG_TAG, "Button: recording_viewflip_prev_bt");
				// Leaving the panel stops a running recording, but not within 1000 ms of the last
				// record click.
				if (recording.get()) {
					if (SystemClock.elapsedRealtime() - lastRecordClickTime <= 1000) {
						if (!isFinishing() && !isDestroyed())
							Toast.makeText(CCTV_view_Activity.this, com.code.bluegeny.myhomeview.R.string
									.wait_videorecording, Toast.LENGTH_SHORT).show();
	                    return;
	                }

					stopVideoRecording(false);
				}
				viewFlipper.setInAnimation(CCTV_view_Activity.this, com.code.bluegeny.myhomeview.R.anim.slide_in_from_left);
				viewFlipper.setOutAnimation(CCTV_view_Activity.this, com.code.bluegeny.myhomeview.R.anim.slide_out_to_right);
				viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(com.code.bluegeny.myhomeview.R.id.cctv_buttongroup_linearlayout)));
            }
        });

	    setupRecordButton();
	}

	/**
	 * The settings dialog is recreated on each tap; saving refreshes the eco buttons and rebinds
	 * the mic controls, as both depend on stored settings.
	 */
	private void setupViewerSettings() {
		ImageButton settings = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id.imageButton_viewer_setting);
	    settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (viewerSettingDialog != null && viewerSettingDialog.isShowing()) {
					viewerSettingDialog.dismiss();
				}
				viewerSettingDialog = null;

				boolean solution = isFirmwareSupported();

				viewerSettingDialog = new ViewerSettingDialog(CCTV_view_Activity.this, solution);
				viewerSettingDialog.setOnSavedListener(new ViewerSettingDialog.ViewerSettingListener() {
					@Override
					public void onSaved() {
						if (!isAlive()) return;

						Toast.makeText(CCTV_view_Activity.this,
								com.code.bluegeny.myhomeview.R.string.motion_detect_test_activity_1, Toast.LENGTH_SHORT).show();

						updateEcoVisibility();
						setupMicControls();
					}
				});
				viewerSettingDialog.show();
			}
		});
	}

	/**
	 * During recording the thumbnail of the previous recording is hidden.
	 */
	final void setRecordingLayout(boolean shown) {
		if (shown) {
			recordLayout.setVisibility(View.VISIBLE);
			thumbnailView.setVisibility(View.GONE);
			thumbnailCloseButton.setVisibility(View.GONE);
		} else {
			recordLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Stores the preference before switching; with no route manager it returns without storing.
	 * Earpiece mode needs a device earpiece, and without one only the preference changes.
	 */
	private void setSpeakerMode(boolean speaker) {
		if (audioRouteManager == null) {
			return;
		}
		new AccountStore(this).putBoolean("is_speaker_mode", speaker);
		if (speaker) {
			if (audioRouteManager != null) {
				audioRouteManager.setAudioRoute(AudioRouteManager.AudioRoute.SPEAKER_PHONE);
				speakerModeButton.setImageResource(com.code.bluegeny.myhomeview.R.drawable.ic_hearing_text_white_24px);
				if (!isDestroyed() && !isFinishing()) {
					Toast.makeText(this, getString(com.code.bluegeny.myhomeview.R.string.speaker_mode_msg), Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			if (audioRouteManager != null && audioRouteManager.hasEarpiece()) {
				audioRouteManager.setAudioRoute(AudioRouteManager.AudioRoute.EARPIECE);
				speakerModeButton.setImageResource(com.code.bluegeny.myhomeview.R.drawable.ic_speaker_phone_text_white_24px);
				if (!isDestroyed() && !isFinishing()) {
					Toast.makeText(this, getString(com.code.bluegeny.myhomeview.R.string.headphone_mode_msg), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * show keeps the message up; otherwise a positive hideDelay hides it after that many
	 * milliseconds and zero hides it now. showProgress toggles the small spinner; calls are
	 * ignored while finishing.
	 */
	private void showMessage(String msg, boolean show, int hideDelay, boolean showProgress) {
		if (isFinishing() || isDestroyed()) {
			return;
		}
		synchronized (this) {
			if (msg != null && messageText != null) {
				messageText.setText(msg);
			}
			if (show) {
				if (messageLayout != null) {
					messageLayout.setVisibility(View.VISIBLE);
				}
			} else if (hideDelay > 0) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (messageLayout != null) {
							messageLayout.setVisibility(View.GONE);
						}
					}
				}, hideDelay);
			} else {
				if (messageLayout != null) {
					messageLayout.setVisibility(View.GONE);
				}
			}
			if (showProgress) {
				if (smallProgressBar != null) {
					smallProgressBar.setVisibility(View.VISIBLE);
				}
			} else {
				if (smallProgressBar != null) {
					smallProgressBar.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * show_eco_button (default on) hides both groups when off; show_top_eco_button (default off)
	 * picks the top group, otherwise the right group shows.
	 */
	private void updateEcoVisibility() {
		if (!new AccountStore(this).getBoolean("show_eco_button", true)) {
			if (subButtonsTop != null) {
				subButtonsTop.setVisibility(View.GONE);
			}
			if (subButtonsRight != null) {
				subButtonsRight.setVisibility(View.GONE);
			}
		} else if (new AccountStore(this).getBoolean("show_top_eco_button", false)) {
			if (subButtonsTop != null) {
				subButtonsTop.setVisibility(View.VISIBLE);
			}
			if (subButtonsRight != null) {
				subButtonsRight.setVisibility(View.GONE);
			}
		} else {
			if (subButtonsTop != null) {
				subButtonsRight.setVisibility(View.VISIBLE);
			}
			if (subButtonsTop != null) {
				subButtonsTop.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Like showMessage, but keeps listener in a single field and runs it once when the delayed
	 * hide fires; a newer call replaces a pending listener, and only the delayed-hide branch calls
	 * it.
	 */
	private void showMessageWithCallback(String msg, boolean show, int hideDelay, boolean showProgress, MessageDismissListener listener) {
		messageDismissListener = listener;
		synchronized (this) {
			if (msg != null && messageText != null) {
				messageText.setText(msg);
			}
			if (show) {
				if (messageLayout != null) {
					messageLayout.setVisibility(View.VISIBLE);
				}
			} else if (hideDelay > 0) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (messageLayout != null) {
							messageLayout.setVisibility(View.GONE);
						}
						if (messageDismissListener != null) {
							messageDismissListener.onDismissed();
							messageDismissListener = null;
						}
					}
				}, hideDelay);
			} else {
				if (messageLayout != null) {
					messageLayout.setVisibility(View.GONE);
				}
			}
			if (showProgress) {
				if (smallProgressBar != null) {
					smallProgressBar.setVisibility(View.VISIBLE);
				}
			} else {
				if (smallProgressBar != null) {
					smallProgressBar.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Looks up the dim layer on demand; dimming also sets controlsEnabled false, which makes
	 * onBackPressed ignore the key.
	 */
	private void setDimLayer(boolean dim) {
		if (dimLayer == null) {
			dimLayer = (RelativeLayout) findViewById(com.code.bluegeny.myhomeview.R.id.RelativeLayout_CCTV_dim);
		}
		if (dim) {
			dimLayer.setVisibility(View.VISIBLE);
			controlsEnabled = false;
		} else {
			dimLayer.setVisibility(View.GONE);
			controlsEnabled = true;
		}
	}

	/**
	 * Shows the howling warning as an indefinite snackbar until OK is tapped, which stores
	 * isHowlingEffDialogShown so it does not return; onResume calls it.
	 */
	public void showHowlingWarning() {
		if (new AccountStore(this).getBoolean("isHowlingEffDialogShown", false) || isFinishing() || isDestroyed())
			return;
		final Snackbar snackbar = Snackbar.make(remoteVideoLayout, getString(com.code.bluegeny.myhomeview.R.string
				.howling_effect_warning_content), Snackbar.LENGTH_INDEFINITE);
		// The text is allowed 10 lines in white so the long warning fits in the snackbar.
		TextView textView = (TextView) snackbar.F().findViewById(com.code.bluegeny.myhomeview.R.id.snackbar_text);
		textView.setMaxLines(10);
		textView.setTextColor(getResources().getColor(com.code.bluegeny.myhomeview.R.color.White));
		snackbar.setAction(getString(com.code.bluegeny.myhomeview.R.string.alert_ok), v -> {
			snackbar.v();
			new AccountStore(CCTV_view_Activity.this).putBoolean("isHowlingEffDialogShown", true);
		});
		snackbar.S();
	}

	/**
     * Acquires the proximity wake lock and blocks touches while the phone is near the ear
     */
    public void startProximityWakeLock() {
		if (proximityWakeLock == null) {
			proximityWakeLock = new ProximityWakeLock();
        }

		// FLAG_NOT_TOUCHABLE stops the window from taking touches while the lock is held;
		// releaseProximityWakeLock clears it again.
		if (!proximityWakeLock.isHeld()) {
			proximityWakeLock.acquire(this);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

	/**
	 * True until the activity starts finishing or is destroyed; the settings callback uses it
	 * before touching the UI.
	 */
	public boolean isAlive() {
		return !isFinishing() && !isDestroyed();
	}

	/**
	 * Ignored within 2000 ms of the last accepted press or while the dim layer is up, and refused
	 * with a toast while the automatic screenshot is pending. While recording, a press within 1000
	 * ms of the last record click is refused; otherwise recording is closed before the session
	 * ends.
	 */
	@Override
	public void onBackPressed() {
		if (SystemClock.elapsedRealtime() - lastBackPressTime < 2000 || !controlsEnabled) {
			return;
		}
		if (screenshotReady) {
			if (recording.get()) {
				if (SystemClock.elapsedRealtime() - lastRecordClickTime >= 1000) {
					super.onBackPressed();
					AppLog.info(GN_LOG_TAG, "onBackPressed()");
					lastBackPressTime = SystemClock.elapsedRealtime();
					stopVideoRecording(true);
					finishWithReason("onBackPressed(): after stop video recording");
				} else {
					String msg = getString(com.code.bluegeny.myhomeview.R.string.wait_videorecording);
					if (!isDestroyed() && !isFinishing()) {
						Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				super.onBackPressed();
				AppLog.info(GN_LOG_TAG, "onBackPressed()");
				lastBackPressTime = SystemClock.elapsedRealtime();
				finishWithReason("onBackPressed()");
			}
		} else {
			String msg = getString(com.code.bluegeny.myhomeview.R.string.wait_screenshot);
			if (!isDestroyed() && !isFinishing()) {
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		int orientation = configuration.orientation;
		// The banner follows orientation only for free users, who still hold adHelper.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			AppLog.info(GN_LOG_TAG, "onConfigurationChanged(): ORIENTATION_PORTRAIT");
			if (adHelper != null && adView != null) {
				adView.setVisibility(View.VISIBLE);
			}
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			AppLog.info(GN_LOG_TAG, "onConfigurationChanged(): ORIENTATION_LANDSCAPE");
			if (adHelper != null && adView != null) {
				adView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Resets the per-session flags (finishing false so teardown can run), binds views and takes
	 * the connection from RtcManager. The renderer is initialized on a new EGL base, which the
	 * recorders also use, and attached to the connection; a failure there finishes the activity
	 * early. Controls and panels are then set up, the ad layout applied, and the stats observer
	 * created for onResume to start.
	 */
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		AppLog.attach(this);
		AppLog.info(GN_LOG_TAG, "onCreate()");
		rewardShowing = false;
		lowResForced = false;
		screenshotReady = true;
		finishing = false;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(com.code.bluegeny.myhomeview.R.layout.activity_cctv_view_layout);
		callSeconds = 0;
		activityActive = true;
		autoCaptureStarted = false;
		firstFrameRendered = false;
		recordCount = 0;
		statsHelper = new StatsHelper(this);
		dimLayer = (RelativeLayout) findViewById(com.code.bluegeny.myhomeview.R.id.RelativeLayout_CCTV_dim);
		stateGroupsLayout = (LinearLayout) findViewById(com.code.bluegeny.myhomeview.R.id.linearlayout_cctv_state_groups);
		amplifyIcon = (ImageView) findViewById(com.code.bluegeny.myhomeview.R.id.imageView_amplify_state);
		amplifyIcon.setVisibility(View.GONE);
		bluetoothIcon = (ImageView) findViewById(com.code.bluegeny.myhomeview.R.id.imageView_bluetooth_state);
		bluetoothIcon.setVisibility(View.GONE);
		earpieceIcon = (ImageView) findViewById(com.code.bluegeny.myhomeview.R.id.imageView_earpiece_state);
		earpieceIcon.setVisibility(View.GONE);
		nightVisionIcon = (ImageView) findViewById(com.code.bluegeny.myhomeview.R.id.imageView_nightvision_state);
		nightVisionIcon.setVisibility(View.GONE);
		headsetIcon = (ImageView) findViewById(com.code.bluegeny.myhomeview.R.id.imageView_headset_state);
		headsetIcon.setVisibility(View.GONE);
		mirrorIcon = (ImageView) findViewById(com.code.bluegeny.myhomeview.R.id.imageView_mirror_state);
		mirrorIcon.setVisibility(View.GONE);
		adjustCameraIcon = (ImageView) findViewById(com.code.bluegeny.myhomeview.R.id.imageView_adj_camera);
		adjustCameraIcon.setVisibility(View.GONE);
		thumbnailView = (ImageView) findViewById(com.code.bluegeny.myhomeview.R.id.imageView_videofile_thumbnail);
		thumbnailView.setVisibility(View.GONE);
		thumbnailCloseButton = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id.imagebutton_videofile_thumbnail_close);
		thumbnailCloseButton.setVisibility(View.GONE);
		thumbnailCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (thumbnailView != null) {
					thumbnailView.setVisibility(View.GONE);
				}
				view.setVisibility(View.GONE);
				thumbnailClosed = true;
			}
		});
		adView = (AdView) findViewById(com.code.bluegeny.myhomeview.R.id.adView_cctv_view_activity);
		if (AdsConsent.isPremium()) {
			adView.setVisibility(View.GONE);
		} else {
			adView.setVisibility(View.VISIBLE);
		}
		batteryLayout = (LinearLayout) findViewById(com.code.bluegeny.myhomeview.R.id.linearlayout_battery_state);
		batteryIcon = (ImageView) findViewById(com.code.bluegeny.myhomeview.R.id.imageView_battery_state);
		batteryText = (TextView) findViewById(com.code.bluegeny.myhomeview.R.id.textview_battery_state);
		remoteVideoLayout = (PercentFrameLayout) findViewById(com.code.bluegeny.myhomeview.R.id.remote_video_layout);
		rtcConnection = RtcManager.getInstance("GN_CCTV_view_Act:onCreate()").getConnection();
		rootEglBase = new EglBase14(null, EglBase.CONFIG_PLAIN);
		remoteSurfaceView = (SurfaceViewRenderer) findViewById(com.code.bluegeny.myhomeview.R.id.remote_surface_view);
		remoteSurfaceView.setVisibility(View.VISIBLE);
		// With auto-save off, autoCaptureStarted is preset so onFrameResolutionChanged schedules
		// no automatic screenshot.
		if (!new ConfigLoader(this).getSetting("SET_AUTOSCREENSAVE_KEY", true)) {
			autoCaptureStarted = true;
		}
		remoteSurfaceView.init(rootEglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {
			@Override
			public void onFirstFrameRendered() {
				AppLog.info(GN_LOG_TAG, "onFirstFrameRendered()");
				firstFrameRendered = true;
				String user_id = new AccountStore(CCTV_view_Activity.this).getUserIdFor(GN_LOG_TAG);
				String device_mode = AppUtils.getDeviceInfo();
				Analytics.logEvent("CCTV_CONNECT_COUNT", new String[]{"USER_ID", "DEVICE_MODE"}, new String[]{user_id, device_mode});
			}

			@Override
			public void onFrameResolutionChanged(final int width, final int height, int rotation) {
				AppLog.info(GN_LOG_TAG, "onFrameResolutionChanged() Width=" + width + " Height=" + height + " rotation=" + rotation);
				// Frame size is recorded on each change; the first size also becomes the eco base,
				// and rotationIndex follows the stream rotation, e.g. 90 sets index 1 so the next
				// rotate tap gives 180.
				frameWidth = width;
				frameHeight = height;
				frameRotation = rotation;
				if (!videoSizeCaptured) {
					videoSizeCaptured = true;
					videoHeight = height;
					videoWidth = width;
				}
				for (int i = 0; i < rotationSteps.length; i++) {
					if (frameRotation == rotationSteps[i]) {
						rotationIndex = i;
						break;
					}
				}
				if (isFinishing()) {
					return;
				}
				// first resolution: save an automatic screenshot of the connection
				if (!autoCaptureStarted) {
					autoCaptureStarted = true;
					captureInProgress = true;
					if (resolutionHandler == null) {
						resolutionHandler = new Handler(Looper.getMainLooper());
						screenshotReady = false;
						resolutionHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (rtcConnection != null) {
									String file_name;
									if (rtcConnection.getRoomId() != null && rtcConnection.getRoomId() != ""
											&& !rtcConnection.getRoomId().isEmpty()) {
										file_name = rtcConnection.getRoomId();
									} else {
										file_name = "SeeCiTV_Conn";
									}
									if (AppUtils.useMediaStore()) {
										captureScreenshot(file_name);
									} else {
										captureLegacyScreenshot(file_name);
									}
									resolutionHandler = null;
								}
							}
						}, 500);
					}
				}
				// Once the automatic capture has finished or was skipped, later size changes show
				// the new resolution.
				if (autoCaptureStarted && !captureInProgress) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String resolution = getString(com.code.bluegeny.myhomeview.R.string.cctv_view_msg_resolution)
									+ " " + width + "x" + height;
							showMessage(resolution, true, 0, false);
						}
					});
				}
			}
		});
		boolean hardware_scaler = new ConfigLoader(this).getSetting("SET_HARDWARESCALAR_KEY", true);
		remoteSurfaceView.setEnableHardwareScaler(hardware_scaler);
		try {
			if (remoteSurfaceView == null) {
				FirebaseCrashlytics.getInstance()
						.recordException(new Exception("GN_CCTV_view_Act: remoteSurfaceview==null"));
				finish();
				return;
			}
			rtcConnection.setRemoteView(remoteSurfaceView);
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			finish();
			return;
		}
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if (receiverHelper == null) {
			receiverHelper = new ReceiverHelper();
		}
		receiverHelper.register(this, closeReceiver);
		messageLayout = (LinearLayout) findViewById(com.code.bluegeny.myhomeview.R.id.linearlayout_cctvview_message);
		messageText = (TextView) findViewById(com.code.bluegeny.myhomeview.R.id.textview_cctvview_msg);
		messageLayout.setVisibility(View.GONE);
		smallProgressBar = (ProgressBar) findViewById(com.code.bluegeny.myhomeview.R.id.progressBar_CCTV_View_small);
		viewFlipper = (ViewFlipper) findViewById(com.code.bluegeny.myhomeview.R.id.ViewFlipper_cctv);
		statusText = (TextView) findViewById(com.code.bluegeny.myhomeview.R.id.textView_cctv_status);
		deviceNameText = (TextView) findViewById(com.code.bluegeny.myhomeview.R.id.textView_cctv_devicename);
		receiveBytesText = (TextView) findViewById(com.code.bluegeny.myhomeview.R.id.textView_receive_byte);
		candidateTypeText = (TextView) findViewById(com.code.bluegeny.myhomeview.R.id.textView_candidate_type);
		applyIntentExtras(getIntent());
		if (adjustCameraIcon != null) {
			if (adaptiveResolution) {
				adjustCameraIcon.setVisibility(View.VISIBLE);
			} else {
				adjustCameraIcon.setVisibility(View.GONE);
			}
		}
		// With pinch zoom, a single tap toggles the controls and scaling shows the factor with one
		// decimal, e.g. 1.46 as "x1.5"; otherwise a plain click toggles the controls.
		if (AppUtils.isPinchZoomEnabled()) {
			remoteVideoLayout.setOnSingleClickListener(new PercentFrameLayout.OnSingleClickListener() {
				@Override
				public void onSingleClick() {
					toggleControls();
				}
			});
			remoteVideoLayout.setOnScaleValueListener(new PercentFrameLayout.OnScaleValueListener() {
				@Override
				public void onScaleBegin() {
					if (noticeText != null) {
						noticeText.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onScaleEnd() {
					if (noticeText != null) {
						noticeText.setAnimation(AnimationUtils.loadAnimation(CCTV_view_Activity.this,
								com.code.bluegeny.myhomeview.R.anim.fade_out));
						noticeText.setVisibility(View.GONE);
					}
				}

				@Override
				public void onScale(float scale) {
					if (noticeText != null) {
						String scale_text = "x" + new DecimalFormat("0.0").format(scale);
						noticeText.setText(scale_text);
					}
				}
			});
		} else {
			remoteVideoLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					toggleControls();
				}
			});
		}
		speakerModeButton = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id.imageButton_speaker_mode);
		ButtonStyler.apply(speakerModeButton);
		speakerModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Speaker and earpiece switching needs call audio mode; in media mode a toast
				// explains.
				if (!new ConfigLoader(CCTV_view_Activity.this).isCallAudioMode()) {
					if (!isDestroyed() && !isFinishing()) {
						Toast.makeText(CCTV_view_Activity.this,
								com.code.bluegeny.myhomeview.R.string.earphone_mode_warning_mediatype, Toast.LENGTH_SHORT).show();
					}
					return;
				}
				// The preference defaults to speaker, so the first tap asks for the earpiece.
				boolean speaker = !new AccountStore(CCTV_view_Activity.this).getBoolean("is_speaker_mode", true);
				setSpeakerMode(speaker);
			}
		});
		setupAudioRoute();
		fullScreenButton = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id.imageButton_full_screen);
		ButtonStyler.apply(fullScreenButton);
		fullScreenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Toggles between aspect fill and aspect fit, stores the choice, and reapplies
				// scaling through updateScalingAndMirror.
				if (scalingType == RendererCommon.ScalingType.SCALE_ASPECT_FILL) {
					fullScreenButton.setImageResource(com.code.bluegeny.myhomeview.R.drawable.ic_fullscreen_white_24px);
					scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
					new AccountStore(CCTV_view_Activity.this).putBoolean("is_CCTV_View_Aspect_Fill", false);
					if (!isDestroyed() && !isFinishing()) {
						Toast.makeText(CCTV_view_Activity.this,
								com.code.bluegeny.myhomeview.R.string.aspect_fit_mode_msg, Toast.LENGTH_SHORT).show();
					}
				} else {
					fullScreenButton.setImageResource(com.code.bluegeny.myhomeview.R.drawable.ic_fullscreen_exit_white_24px);
					scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
					new AccountStore(CCTV_view_Activity.this).putBoolean("is_CCTV_View_Aspect_Fill", true);
					if (!isDestroyed() && !isFinishing()) {
						Toast.makeText(CCTV_view_Activity.this,
								com.code.bluegeny.myhomeview.R.string.aspect_fill_mode_msg, Toast.LENGTH_SHORT).show();
					}
				}
				updateScalingAndMirror();
			}
		});
		// Restores the stored scaling choice and its icon before the first layout.
		if (new AccountStore(this).getBoolean("is_CCTV_View_Aspect_Fill", false)) {
			scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
			fullScreenButton.setImageResource(com.code.bluegeny.myhomeview.R.drawable.ic_fullscreen_exit_white_24px);
		} else {
			scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
			fullScreenButton.setImageResource(com.code.bluegeny.myhomeview.R.drawable.ic_fullscreen_white_24px);
		}
		updateScalingAndMirror();
		speakerButton = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id.imageButton_speaker);
		ButtonStyler.apply(speakerButton);
		// Without remote audio the speaker button is dimmed and taps only show a toast.
		if (!rtcConnection.isRemoteAudioEnabled()) {
			speakerButton.setImageResource(com.code.bluegeny.myhomeview.R.drawable.ic_volume_off_black_24dp);
			speakerButton.setAlpha(0.5F);
		}
		speakerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!rtcConnection.isRemoteAudioEnabled()) {
					if (!isDestroyed() && !isFinishing()) {
						Toast.makeText(CCTV_view_Activity.this,
								com.code.bluegeny.myhomeview.R.string.audio_stream_disabled_camera, Toast.LENGTH_SHORT).show();
					}
					return;
				}
				boolean is_speaker_off = new AccountStore(CCTV_view_Activity.this).getBoolean("is_CCTV_View_speaker_off", false);
				new AccountStore(CCTV_view_Activity.this).putBoolean("is_CCTV_View_speaker_off", !is_speaker_off);
				setSpeakerMuted(!is_speaker_off);
			}
		});
		// Applies the stored speaker mute on entry.
		setSpeakerMuted(new AccountStore(this).getBoolean("is_CCTV_View_speaker_off", false));
		ttsButton = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id.imageButton_tts);
		ButtonStyler.apply(ttsButton);
		ttsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppLog.info(GN_LOG_TAG, "Button: tts_bt");
				// A new TTS dialog is created for each tap; its text is sent as
				// "tts_send_speak_tts,<text>".
				if (ttsDialog != null && ttsDialog.isOpen()) {
					ttsDialog.close();
				}
				ttsDialog = null;
				ttsDialog = new TtsDialog(CCTV_view_Activity.this, new TtsDialog.TtsListener() {
					@Override
					public void onSpeak(String text) {
						if (rtcConnection != null) {
							rtcConnection.sendMessage("tts_send_speak_tts," + text);
						}
					}
				});
				ttsDialog.show();
			}
		});
		cameraSwitchProgress = (ProgressBar) findViewById(com.code.bluegeny.myhomeview.R.id.progressBar_camera_switch);
		cameraSwitchButton = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id.imageButton_camera_switch);
		ButtonStyler.apply(cameraSwitchButton);
		cameraSwitchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppLog.info(GN_LOG_TAG, "Button:camera_switch");
				// The button hides behind a spinner until the ACTION_CAMERASWITCH_DONE broadcast;
				// the night mode icon resets to manual.
				cameraSwitchProgress.setVisibility(View.VISIBLE);
				view.setVisibility(View.GONE);
				if (rtcConnection != null) {
					rtcConnection.sendMessage("swc_send_SwitchCam");
				}
				setNightModeIcon(false);
			}
		});
		cameraMirrorButton = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id.imageButton_camera_mirror);
		ButtonStyler.apply(cameraMirrorButton);
		cameraMirrorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppLog.info(GN_LOG_TAG, "Button:camera_mirror_view");
				boolean f_mirror = new AccountStore(CCTV_view_Activity.this).getBoolean("mirror_image", false);
				new AccountStore(CCTV_view_Activity.this).putBoolean("mirror_image", !f_mirror);
				updateScalingAndMirror();
			}
		});
		flashButton = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id.imageButton_flash);
		ButtonStyler.apply(flashButton);
		flashButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppLog.info(GN_LOG_TAG, "Button:flash_on_bt");
				if (rtcConnection != null) {
					rtcConnection.sendMessage("flash_send_flash_on");
				}
			}
		});
		snapshotButton = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id.imageButton_snapshot);
		ButtonStyler.apply(snapshotButton);
		// Manual snapshot, refused while recording. The button is disabled and the screen dimmed;
		// a 15-second timeout restores both with a failure toast unless a save callback cancels it
		// first. The next rendered frame is saved as <deviceName>_<timestamp>.jpeg through the
		// scoped or legacy path.
		snapshotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppLog.info(GN_LOG_TAG, "Button:snapshot_bt");
				if (recording.get()) {
					Toast.makeText(CCTV_view_Activity.this,
							com.code.bluegeny.myhomeview.R.string.please_wait_video_recording, Toast.LENGTH_SHORT).show();
					return;
				}
				snapshotButton.setEnabled(false);
				if (screenshotTimeoutHandler == null) {
					screenshotTimeoutHandler = new Handler();
				}
				screenshotTimeoutHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing() && !isDestroyed()) {
							snapshotButton.setEnabled(true);
							setDimLayer(false);
							Toast.makeText(CCTV_view_Activity.this,
									getString(com.code.bluegeny.myhomeview.R.string.cctv_view_2), Toast.LENGTH_SHORT).show();
						}
					}
				}, 15000);
				setDimLayer(true);
				final String file_name = deviceName + "_" + AppUtils.getTimeStamp();
				remoteSurfaceView.addFrameListener(new EglRenderer.FrameListener() {
					@Override
					public void onFrame(Bitmap bitmap) {
						if (AppUtils.useMediaStore()) {
							saveScreenshotMediaStore(file_name, bitmap);
						} else {
							saveScreenshotLegacy(file_name, bitmap);
						}
					}
				}, 1.0F);
			}
		});
		screenRotateButton = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id.imageButton_screen_rotate);
		ButtonStyler.apply(screenRotateButton);
		screenRotateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppLog.info(GN_LOG_TAG, "Button:screen_rotate");
				// Cycles 0, 90, 180, 270, e.g. from index 3 (270) back to 0.
				rotationIndex++;
				if (rotationIndex >= rotationSteps.length) {
					rotationIndex = 0;
				}
				remoteSurfaceView.setFrameRotation(rotationSteps[rotationIndex]);
				updateScalingAndMirror();
			}
		});
		closeButton = (ImageButton) findViewById(com.code.bluegeny.myhomeview.R.id.imageButton_cctv_close);
		// Hidden until updateAdLayout: premium shows it at once, free shows it after the banner
		// load callback.
		closeButton.setVisibility(View.GONE);
		ButtonStyler.apply(closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A running recording is closed before the session ends.
				closeRequested = true;
				if (recording.get()) {
					stopVideoRecording(true);
				}
				finishWithReason("close button");
			}
		});
		noticeText = (TextView) findViewById(com.code.bluegeny.myhomeview.R.id.textView_notice_value);
		noticeText.setVisibility(View.GONE);
		playChronometer = (Chronometer) findViewById(com.code.bluegeny.myhomeview.R.id.chronometer_cctv_play);
		setupMicView();
		setupPremiumView();
		setupRecordView();
		setupSoundView();
		setupNightView();
		setupEcoButtons();
		setupViewerSettings();
		updateAdLayout();
		// Resets the traffic baseline so the first stats sample is treated as having no
		// predecessor.
		lastTrafficMb = -1.0F;
		if (statObserver == null) {
			statObserver = new RtcStatObserver(rtcConnection);
			statObserver.setListener(connectionStatsCallback);
		}
	}

	/**
	 * Calls onPause first, which may start finishWebRtcConnect; the finishing flag keeps that to
	 * one run. It then logs the call duration, dismisses dialogs, unregisters the receiver and
	 * sensor, and stops any recording before releasing the renderer and the EGL base it was
	 * started with. Last it stops audio routing, cancels pending handlers and the stats observer,
	 * and drops view and listener references.
	 */
	@Override
	protected void onDestroy() {
		AppLog.info(GN_LOG_TAG, "4. onDestroy()");
		onPause();

		reportCallDuration();

		if (viewerSettingDialog != null && viewerSettingDialog.isShowing()) {
			viewerSettingDialog.dismiss();
			viewerSettingDialog = null;
		}

		if (ttsDialog != null && ttsDialog.isOpen()) {
			ttsDialog.close();
		}
		ttsDialog = null;

		if (soundInfoDialog != null && soundInfoDialog.isShowing()) {
			soundInfoDialog.dismiss();
			soundInfoDialog = null;
		}
		if (mediaActionSound != null) {
			AppLog.info(GN_LOG_TAG, "onDestroyListner():  mediaActionSound.release()");
			mediaActionSound.release();
			mediaActionSound = null;
		}

		if (receiverHelper != null) {
			receiverHelper.unregister(this, closeReceiver);
			receiverHelper = null;
		}

		unregisterProximitySensor();
		if (recording.get()) {
			AppLog.info(GN_LOG_TAG, "onDestroy(): Stop Video Recording");
			stopVideoRecording(true);
        }

		if (remoteSurfaceView != null) {
			AppLog.info(GN_LOG_TAG, "onDestroy(): remoteSurfaceview.release()");
			remoteSurfaceView.release();
			remoteSurfaceView = null;
		}
	    if (remoteVideoLayout != null) {
			remoteVideoLayout.setOnClickListener(null);
			remoteVideoLayout = null;
	    }

		if (rootEglBase != null) {
			AppLog.info(GN_LOG_TAG, "onDestroy(): rootEglBase.release()");
			rootEglBase.release();
			rootEglBase = null;
		}

		if (audioRouteManager != null) {
			AppLog.info(GN_LOG_TAG, "onDestroy(): audioManager.stop()");
			audioRouteManager.stop(this);
			audioRouteManager = null;
	    }

		brightnessDialog = null;
		cameraResolutionDialog = null;

		if (resolutionHandler != null) {
			resolutionHandler.removeCallbacksAndMessages(null);
			resolutionHandler = null;
		}

		if (statObserver != null) {
			AppLog.info(GN_LOG_TAG, "onDestroy(): statObserver.onDestroyListner()");
			statObserver.destroy();
			statObserver = null;
		}

	    if (nightVisionDialog != null) {
			if (nightVisionDialog.isShowing()) {
				nightVisionDialog.dismiss();
			}
			nightVisionDialog = null;
	    }

	    if (audioEffectDialog != null) {
			audioEffectDialog.setOnDismissListener(null);
			if (audioEffectDialog.isShowing()) {
				audioEffectDialog.dismiss();
			}
			audioEffectDialog = null;
	    }

	    if (ringDialog != null) {
			if (ringDialog.isShowing()) {
				ringDialog.dismiss();
			}
			ringDialog = null;
	    }

		if (playChronometer != null) {
			playChronometer.stop();
			playChronometer.setOnChronometerTickListener(null);
			playChronometer = null;
		}

		if (recordChronometer != null) {
			recordChronometer.stop();
			recordChronometer.setOnChronometerTickListener(null);
			recordChronometer = null;
		}

	    if (soundVolumeSeekBar != null) {
			soundVolumeSeekBar.setOnSeekBarChangeListener(null);
			soundVolumeSeekBar = null;
	    }
		if (screenshotTimeoutHandler != null) {
			screenshotTimeoutHandler.removeCallbacksAndMessages(null);
			screenshotTimeoutHandler = null;
		}

		releaseProximityWakeLock();

        vibrator = null;
        deviceName = null;
        scalingType = null;
        statsHelper = null;
        connectionStatsCallback = null;
        chronoTickListener = null;
        recording = null;
        recordLayout = null;
        noticeText = null;
        messageLayout = null;
        messageText = null;
        statusText = null;
        candidateTypeText = null;
        soundPlayTime = null;

        if (nightModeButton != null) nightModeButton.setOnClickListener(null);
        nightModeButton = null;
        if (micButton != null) micButton.setOnClickListener(null);
        micButton = null;
        if (fullScreenButton != null) fullScreenButton.setOnClickListener(null);
        fullScreenButton = null;
        if (auxButton != null) auxButton.setOnClickListener(null);
        auxButton = null;
        if (closeButton != null) closeButton.setOnClickListener(null);
        closeButton = null;
        if (zoomInButton != null) zoomInButton.setOnClickListener(null);
        zoomInButton = null;
        if (zoomOutButton != null) zoomOutButton.setOnClickListener(null);
        zoomOutButton = null;
        if (snapshotButton != null) snapshotButton.setOnClickListener(null);
        snapshotButton = null;
        if (soundVolumeButton != null) soundVolumeButton.setOnClickListener(null);
        soundVolumeButton = null;
        if (soundStopButton != null) soundStopButton.setOnClickListener(null);
        soundStopButton = null;
        if (resolutionButton != null) resolutionButton.setOnClickListener(null);
        resolutionButton = null;
        if (brightnessButton != null) brightnessButton.setOnClickListener(null);
        brightnessButton = null;
        if (creditButton != null) creditButton.setOnClickListener(null);
        creditButton = null;

		if (ecoButtonRight != null) {
			ecoButtonRight.setOnClickListener(null);
			ecoButtonRight = null;
	    }
		if (ecoButtonTop != null) {
			ecoButtonTop.setOnClickListener(null);
			ecoButtonTop = null;
		}
		if (speakerModeButton != null) {
			speakerModeButton.setOnClickListener(null);
			speakerModeButton = null;
		}
		if (speakerButton != null) {
			speakerButton.setOnClickListener(null);
			speakerButton = null;
		}
		if (premiumButton != null) {
			premiumButton.setOnClickListener(null);
		}
		premiumButton = null;
		if (recordToggleButton != null) {
			recordToggleButton.setOnClickListener(null);
		}
		recordToggleButton = null;
		if (ttsButton != null) ttsButton.setOnClickListener(null);
	    if (cameraSwitchButton != null) cameraSwitchButton.setOnClickListener(null);
	    if (flashButton != null) flashButton.setOnClickListener(null);
		if (screenRotateButton != null) screenRotateButton.setOnClickListener(null);
	    if (nightVisionButton != null) nightVisionButton.setOnClickListener(null);
	    if (nightVisionPrevButton != null) nightVisionPrevButton.setOnClickListener(null);
	    if (nightSettingButton != null) nightSettingButton.setOnClickListener(null);
	    if (premiumPrevButton != null) premiumPrevButton.setOnClickListener(null);
		premiumPrevButton = null;
	    if (amplifyButton != null) amplifyButton.setOnClickListener(null);
		if (recordButton != null) recordButton.setOnClickListener(null);
		if (recordPrevButton != null) recordPrevButton.setOnClickListener(null);
		if (soundButton != null) soundButton.setOnClickListener(null);
		if (soundPrevButton != null) soundPrevButton.setOnClickListener(null);
		ttsButton = null;
	    cameraSwitchButton = null;
	    flashButton = null;
		screenRotateButton = null;
	    nightVisionButton = null;
		nightVisionPrevButton = null;
		nightSettingButton = null;
		amplifyButton = null;
		recordButton = null;
		recordPrevButton = null;
		soundButton = null;
		soundPrevButton = null;
		dimLayer = null;
		viewFlipper = null;
		nightVisionIcon = null;
		amplifyIcon = null;
		receiveBytesText = null;
		recordProgressBar = null;
		soundProgressBar = null;
		smallProgressBar = null;
	    soundVolumeSeekBar = null;
	    activityActive = false;
		AppLog.info(GN_LOG_TAG, "onDestroy(): completed!");
		super.onDestroy();
    }

    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A later launch intent updates the device name and flags through the same path as
		// onCreate.
		applyIntentExtras(intent);
	}

	/**
	 * Pauses battery updates, the call chronometer and stats polling. Unless a reward ad is
	 * showing or the activity is in multi-window mode (API 24 and later), leaving the screen
	 * closes any recording and ends the session.
	 */
	@Override
	protected void onPause() {
		AppLog.info(GN_LOG_TAG, "onPause");
		super.onPause();

		stopBatteryListener();
		if (playChronometer != null) {
			playChronometer.stop();
		}
		if (statObserver != null) {
			statObserver.pause();
		}

		boolean f_multi_window_mode = false;
		if (Build.VERSION.SDK_INT >= 24) {
			f_multi_window_mode = isInMultiWindowMode();
		}

		if (!rewardShowing && !f_multi_window_mode) {
			if (recording.get()) {
				stopVideoRecording(true);
			}
			finishWithReason("onPause()");

			if (!isDestroyed() && !isFinishing()) {
				Toast.makeText(this, com.code.bluegeny.myhomeview.R.string.close_cctv_view, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	/**
	 * Restarts what onPause stopped: battery updates, the chronometer continued from callSeconds
	 * (e.g. 125 s sets the base 125,000 ms in the past, so it shows 2:05), stats every 2000 ms,
	 * and the one-time howling warning.
	 */
	@Override
	protected void onResume() {
		activityActive = true;
		AppLog.info(GN_LOG_TAG, "onResume");
		super.onResume();

		startBatteryListener();

		if (playChronometer != null) {
			if (callSeconds == 0) {
				chronoBase = SystemClock.elapsedRealtime();
			} else {
				chronoBase = SystemClock.elapsedRealtime() - callSeconds * 1000;
			}
			playChronometer.setBase(chronoBase);
			playChronometer.setOnChronometerTickListener(chronoTickListener);
			playChronometer.start();
		}

		if (statObserver != null) {
			statObserver.start(2000L);
		}
		showHowlingWarning();
	}

	/**
	 * A reading at or above the sensor's maximum range counts as far and releases the lock;
	 * anything nearer acquires it. E.g. with a 5.0 range, 0.0 locks and 5.0 releases.
	 */
	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		float proximity = sensorEvent.values[0];

		if (proximitySensor != null) {
			if (proximity >= proximitySensor.getMaximumRange()) {
				releaseProximityWakeLock();
			} else {
				startProximityWakeLock();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		AppLog.info(GN_LOG_TAG, "onUserLeaveHint()");
	}

	/**
	 * When focus returns and the single remote video track has no renderer attached, a renderer is
	 * added again; exceptions are logged.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    AppLog.info(GN_LOG_TAG, "onWindowFocusChanged(): isFinishing=" + isFinishing() + " isDestroyed=" + isDestroyed() + " " +
				"hasfocus=" + hasFocus);
		super.onWindowFocusChanged(hasFocus);

    	try {
			if (!isFinishing() && !isDestroyed() && hasFocus) {
				if (rtcConnection != null && rtcConnection.getRemoteStream() != null
						&& rtcConnection.getRemoteStream().videoTracks.size() == 1
						&& rtcConnection.getRemoteVideoTrack().getRedenere_size() == 0) {
					// ENABLE RENDER
					rtcConnection.getRemoteVideoTrack().addRenderer(new VideoRenderer(rtcConnection.getRemoteRenderer()));
					AppLog.info(GN_LOG_TAG, "onWindowFocusChanged(): addRenderer()");
				}
			}
		} catch (Exception e) {
			AppLog.info(GN_LOG_TAG, "onWindowFocusChanged() exception=" + e.getMessage());
			AppLog.exception(e);
        }
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Receives the session outcome once, from the destroy callback in finishWebRtcConnect.
	 */
	public interface RecordResultListener {
        void onResult(boolean result);
    }

	/**
	 * Runs once when a message shown through showMessageWithCallback is hidden after its delay.
	 */
	private interface MessageDismissListener {
		void onDismissed();
	}
}

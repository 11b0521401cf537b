/*
 * Shows a live camera stream from the RTC session held by EzRtcManager2 and turns button taps into
 * text commands sent over that session for camera switch, flash, zoom, night modes, sound playback
 * and frame size. onCreate binds views, attaches the renderer and starts audio routing. onResume
 * and onPause run a play-time chronometer whose ticks drive reward ads, play-time reports and a
 * one-time low frame size. Snapshots, an automatic first-frame capture and video recording all
 * read frames from the renderer. closeConnection is the one-time exit that reports the result,
 * disposes the session and finishes; onDestroy logs the duration and releases everything.
 */
package com.code.bluegeny.myhomeview.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.code.bluegeny.myhomeview.ImageButtonTint;
import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.WifiLockState;
import com.code.bluegeny.myhomeview.activity.camera.BrightnessDialog;
import com.code.bluegeny.myhomeview.activity.camera.CameraResolutionDialog;
import com.code.bluegeny.myhomeview.activity.camera.LoudnessEnhancerDialog;
import com.code.bluegeny.myhomeview.activity.camera.NightVisionDialog;
import com.code.bluegeny.myhomeview.activity.camera.ScreenshotDialog;
import com.code.bluegeny.myhomeview.activity.camera.VideoPlayDialog;
import com.code.bluegeny.myhomeview.activity.stats.FrameStatistics;
import com.code.bluegeny.myhomeview.ads.BannerAd;
import com.code.bluegeny.myhomeview.ads.ProgressCallback;
import com.code.bluegeny.myhomeview.billing.IapManager;
import com.code.bluegeny.myhomeview.dialog.RtcInfoDialog;
import com.code.bluegeny.myhomeview.dialog.TtsInputDialog;
import com.code.bluegeny.myhomeview.dialog2.RewardAdDialog2;
import com.code.bluegeny.myhomeview.ezRTC.ConnectionGate;
import com.code.bluegeny.myhomeview.ezRTC.ConnectionInfo;
import com.code.bluegeny.myhomeview.ezRTC.EzRtcManager2;
import com.code.bluegeny.myhomeview.ezRTC.PercentLayout.PercentFrameLayout;
import com.code.bluegeny.myhomeview.ezRTC.RtcSession;
import com.code.bluegeny.myhomeview.ezRTC.RtcStatsMonitor;
import com.code.bluegeny.myhomeview.ezRTC.VideoRecorder;
import com.code.bluegeny.myhomeview.ezRTC.audio.AudioRouter;
import com.code.bluegeny.myhomeview.ezRTC.frame.FrameBuffer;
import com.code.bluegeny.myhomeview.ezRTC.frame.FrameInfo;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.RemoteConfigManager;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.code.bluegeny.myhomeview.firebase.model.AppSettings;
import com.code.bluegeny.myhomeview.localization.LocaleText;
import com.code.bluegeny.myhomeview.share.CreditManager;
import com.code.bluegeny.myhomeview.snapshot.SaveCallbackHolder;
import com.code.bluegeny.myhomeview.snapshot.SnapshotSaver;
import com.code.bluegeny.myhomeview.audio.AudioPlayer;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.EglBase14;
import org.webrtc.EglRenderer;
import org.webrtc.RendererCommon;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;
import org.webrtc.voiceengine.WebRtcAudioTrack;

public class CCTV_view_Activity extends AppCompatActivity
{

    ////////////////////////////////////////////////////////////////////////////
    //현재 activity가 작동하고 있는지 외부 activity에서 확인하기 위한 flag
    private static boolean isActive = false;
    /**
     * Reads the static flag. onCreate and onResume set it to true and only onDestroy clears it, so
     * it stays true while this screen is paused or hidden but not yet destroyed.
     */
    public static boolean isActivityActive(){return isActive;}


    ////////////////////////////////////////////////////////////////////////////
    /**
     * 화면 종료 시 호출되는 Listener
     */
    private static AdCloseListener closeListener;
    /**
     * isOver60sec is true when elapsedSec has reached the global_ads_cctv_close_sec preference
     * (default 60) at the moment the session finishes disposing.
     */
    public interface AdCloseListener {
        void onAdClosed(boolean isOver60sec);
    }

    /**
     * Stores the listener in a static field. closeConnection invokes it at most once and then sets
     * the field back to null, so it must be set again for each new session.
     */
    public static void setCloseListener(AdCloseListener listener) {
        closeListener = listener;
    }


    ////////////////////////////////////////////////////////////////////////////
    /**
     * private Broadcast receiver
     */
    private class CctvBroadcastReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the intent action string and logs first in each branch. Activity_CLOSE and
         * CV_RESTART_CAMMODE call finish() directly; that leads to onPause, which runs
         * closeConnection unless an ad pause or multi-window mode is active. CV_RESTART_CAMMODE
         * sets result code 4001 before finishing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("Activity_CLOSE")) {
            CrashReporter.logField("GN_CCTV_view_Act", "CCTV_view_Activity_Broadcast: ACTION_CLOSE");
            CCTV_view_Activity.this.finish();
        }else if(intent.getAction().equals("CV_RESTART_CAMMODE")) {
            CrashReporter.logField("GN_CCTV_view_Act", "CCTV_view_Activity_Broadcast: ACTION_RESTART_CAMMODE");
            CCTV_view_Activity.this.setResult(4001);
            CCTV_view_Activity.this.finish();
        }else if(intent.getAction().equals("Sound_Prg")) {
            CrashReporter.logField("GN_CCTV_view_Act", "CCTV_view_Activity_Broadcast: ACTION_PROGRESS");
            // Both progress extras arrive as strings. The time text is shown as-is, and the value
            // is parsed as a decimal integer into soundProgress, whose max is 100.
            String progress_time = intent.getStringExtra(AudioPlayer.PlayerKeys.progressTimeKey);
            String progress_value = intent.getStringExtra(AudioPlayer.PlayerKeys.progressValueKey);
            soundProgressText.setText(progress_time);
            soundProgress.setProgress(Integer.parseInt(progress_value));
        } else if(intent.getAction().equals("Sound_Finish")){
            CrashReporter.logField("GN_CCTV_view_Act", "CCTV_view_Activity_Broadcast: ACTION_FINISH");
            // Cancels the progress-polling Timer started by the play button, then returns the
            // button to its play icon and tag. The reset happens only if a timer was created at
            // some point.
            if (soundTimer != null) {
                soundTimer.cancel();
                soundStopButton.setImageResource(R.drawable.ic_play_arrow_white_24px);
                soundStopButton.setTag("play");
            }
        }else if(intent.getAction().equals("ACTION_NIGHTMODE_ON")) {
            CrashReporter.logField("GN_CCTV_view_Act", "CCTV_view_Activity_Broadcast: ACTION_NIGHTVISION_ON");
            // nightStateIcon is null until setupNightVision runs and again after onDestroy, so a
            // broadcast arriving outside that window is ignored.
            if (nightStateIcon != null) {
                nightStateIcon.setVisibility(View.VISIBLE);
            }
        } else if(intent.getAction().equals("ACTION_NIGHTVISION_OFF")) {
            CrashReporter.logField("GN_CCTV_view_Act", "CCTV_view_Activity_Broadcast: ACTION_NIGHTVISION_OFF");
            if (nightStateIcon != null) {
                nightStateIcon.setVisibility(View.GONE);
            }
        }
        }
    }


    ////////////////////////////////////////////////////////////////////////////
    /**
     * Basic Activity Objects
     */
    private BroadcastRegistry adHelper;
    /**
     * setDimVisible clears this while the dim overlay is shown, which makes onBackPressed ignore
     * presses during a manual snapshot.
     */
    private boolean backEnabled = true;
    /**
     * Created while the activity is constructed, so it is bound to the main looper. The record
     * button posts RecordPressTask on it, and onDestroy removes all of its callbacks.
     */
    private Handler uiHandler = new Handler();


    ////////////////////////////////////////////////////////////////////////////
    /**
     * Native Video Objects
     */
    private boolean screenshotDone = false;
    /**
     * Guards the single automatic capture. It is set on the first resolution event, or up front in
     * onCreate when the auto screen save setting is off, which skips the capture entirely.
     */
    private boolean firstFrameSeen = false;
    /**
     * True while an automatic capture or a manual snapshot is in progress. While it is set,
     * resolution-change messages are suppressed so they do not overwrite the capture's progress
     * text.
     */
    private boolean snapshotBusy = false;
    private String deviceName;
    private EglBase14 eglBase;
    /**
     * These are static, so the last reported size and rotation carry over across instances until
     * the next onFrameResolutionChanged. startRecording, reportConnectionResult and the size
     * messages read them; the 320x240 default applies only before any event arrives.
     */
    private static int frameWidth = 320;
    private static int frameHeight = 240;
    private static int frameRotation = 0;
    private PercentFrameLayout remoteVideoLayout;
    private SurfaceViewRenderer remoteView;
    /**
     * Set from the is_CCTV_View_Aspect_Fill preference in onCreate and toggled by the full-screen
     * button. updateVideoLayout applies it to the renderer.
     */
    private RendererCommon.ScalingType scalingType;

    /**
     * The session is obtained from EzRtcManager2 in onCreate. closeConnection's dispose callback
     * sets this field to null once disposal finishes.
     */
    private RtcSession rtcClient;
    private AudioRouter audioRouter;
    private RtcStatsMonitor rtcStats;

    private VideoRecorder videoRecorder;
    public static class Keys {
        /**
         * Intent extra key. onCreate reads it once and then removes it from the intent.
         */
        public static String DEVICE_NAME_EXTRA = "CCTV_VIEW_DEVICE_NAME";
    }

    /**
     * Non-null only while the automatic first-frame capture is pending. The posted task nulls it
     * after it runs, and onDestroy cancels it if it is still pending.
     */
    private Handler connectHandler = null;
    /**
     * Holds the 15 second timeout for a manual snapshot. The save callback and onDestroy remove
     * its callbacks and null it, so the timeout does not fire after a save.
     */
    private Handler snapshotHandler = null;


    /**
     * True after a night-mode command was sent, so the next tap on the request button sends the
     * auto command instead. Switching camera resets it to false.
     */
    private boolean nightAuto = false;

    /**
     * -1 marks that no stats sample has arrived yet. The first sample only seeds this value; later
     * samples compute their change from it. onCreate resets it to -1.
     */
    private float lastBandwidthMb =-1;
    /**
     * Second at which the last reward ad started. Requiring elapsedSec to be greater than this
     * keeps two chronometer ticks in the same second from opening two ads.
     */
    private long lastAdCheckSec =0;
    /**
     * Atomic because it is read inside the renderer frame listener and the audio-track listener,
     * as well as by the touch handlers and chronometer ticks.
     */
    private AtomicBoolean recordingActive = new AtomicBoolean(false);
    /**
     * Set by onFirstFrameRendered. reportConnectionResult uses it to choose between the success
     * report and the black-screen failure report.
     */
    private boolean firstFrameRendered = false;
    /**
     * Recomputed on each connection-info report. It is true only when both the local and remote
     * candidate types are stun or local. It selects the play-time and ad rules, the credit-based
     * premium, and the analytics labels.
     */
    private boolean isP2P = false;

    ////////////////////////////////////////////////////////////////////////////
    /**
     * 화면 회전 관련 Objects
     */
    private final int[] rotationSteps = {0, 90, 180, 270};
    private int rotationIndex = 0;

    ////////////////////////////////////////////////////////////////////////////
    /**
     * 녹화 관련 Objects
     */
    private int recordCount = 0;
    /**
     * elapsedRealtime when the current recording started. The touch handler and the finish
     * callback compare against it and treat recordings of 1000 ms or less as too short.
     * recordCount above is reset in onCreate.
     */
    private long recordStartTime = 0;

    ////////////////////////////////////////////////////////////////////////////
    /**
     * 녹화버튼 터치 타스크 관련
     */
    private long pressStartTime = 0;
    /**
     * Runs 500 ms after the record button goes down, so only a held press starts recording. It
     * refuses while a recording is active and, for non-premium users, once recordCount reaches 2.
     * Otherwise it starts the record timer, stores the start time, calls startRecording and counts
     * the attempt.
     */
    private class RecordPressTask implements Runnable {
        @Override
        public void run() {
            if (recordingActive.get()) {
                Toast.makeText(CCTV_view_Activity.this,
                        R.string.wait_recording,
                        Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            // recordCount is reset only in onCreate, so the two-recording limit applies per screen
            // instance, which is one connection.
            if (!IapManager.isPremium() && recordCount >= 2) {
                String msg = LocaleText.chooseByLanguage(
                        CCTV_view_Activity.this,
                        "무료버전은 접속당 최대 2번 녹화 가능합니다.",
                        "Free version can record maximum 2 times per connect");
                Toast.makeText(CCTV_view_Activity.this, msg, Toast.LENGTH_SHORT).show();
                return;
            }

            // recordingActive is set before startRecording, so the frame and audio listeners that
            // startRecording installs forward data from their very first callback.
            if (!recordingActive.get()) {
                AnalyticsLogger.logCustom("VIDEO_RECORD");       // 비디오 녹화 통계
                recordStartTime = SystemClock.elapsedRealtime();
                recordingActive.set(true);
                setRecordTimeVisible(true);
                recordButton.setImageResource(R.drawable.ic_record2);
                recordChronometer.setBase(SystemClock.elapsedRealtime());
                recordChronometer.start();
                pressStartTime = SystemClock.elapsedRealtime();
                startRecording();
                recordCount++;
            }
        }

    }
    /**
     * Created on the first press and nulled on release or cancel, so each press posts a fresh
     * instance. onDestroy also removes it from uiHandler.
     */
    private CCTV_view_Activity.RecordPressTask recordTask;

    ////////////////////////////////////////////////////////////////////////////
    /**
     * 상태정보 Timer
     */
    private long resumeBase;
    /**
     * True from the moment a reward ad is shown until its callback runs. onPause checks it so the
     * direct onPause() call made for the ad does not close the connection, and the tick listener
     * does not start a second ad.
     */
    private boolean pausedForAd = false;
    /**
     * Whole seconds of play time, written on every chronometer tick. onResume continues counting
     * from this value, closeConnection uses it for the close-ad decision, and onDestroy uses it
     * for the duration analytics.
     */
    private long elapsedSec = 0;
    /**
     * Makes the forced 320x240 frame command go out at most once per screen instance.
     */
    private boolean lowResForced = false;
    /**
     * Starts true, so closeConnection does nothing until onCreate clears it. closeConnection sets
     * it again on entry, which makes the teardown run once even when back, onPause, the close
     * button and the ad path all call it.
     */
    private boolean finishing = true;       //finish initialization
    /**
     * Limits the credit check to the first report where both candidate types are P.
     */
    private boolean premiumChecked = false;
    /**
     * Lets only the first complete connection-info report choose adRenewalSec: 1800 for P2P, 300
     * otherwise. Later values come from the server reply in reportPlayTime.
     */
    private boolean limitInitialized = false;
    private boolean wasStopped = false;

    /**
     * Runs on each play chronometer tick, roughly once a second. For non-P2P sessions it reports
     * play time every adRenewalSec seconds. For free, non-P2P sessions that are not recording, it
     * triggers a reward ad every global_ads_cctv_reward_sec seconds (default 1800). It also forces
     * 320x240 at 30 fps once play time passes global_cctv_low_res_sec (default 300).
     */
    private Chronometer.OnChronometerTickListener tickListener =
            new Chronometer.OnChronometerTickListener() {

                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    long elapsed = SystemClock.elapsedRealtime() - chronometer.getBase();
                    // The local elapsedSec shadows the field, and the next line writes the field.
                    // Both hold the same whole seconds; for example, 1,834,500 ms gives 1834.
                    long elapsedSec = elapsed / 1000;

                    CCTV_view_Activity.this.elapsedSec = elapsed / 1000;

                    // Both limits are re-read from preferences on every tick, so a changed
                    // preference takes effect on the next tick.
                    int adsCctviewRewardSec = new AppPrefs(CCTV_view_Activity.this)
                            .getInt("global_ads_cctv_reward_sec", 1800);
                    int lowResAfterSec =
                            new AppPrefs(CCTV_view_Activity.this)
                                    .getInt("global_cctv_low_res_sec", 300);

                    // With adRenewalSec 300, reports go out at 300, 600 and 900 seconds, and so
                    // on. Second 0 is skipped, so no report fires when playback starts.
                    if (!isP2P && elapsedSec != 0 && elapsedSec % adRenewalSec == 0) {
                        reportPlayTime(elapsedSec);
                    }

                    // The reward ad and the low-resolution switch below are skipped for P2P,
                    // premium, or while recording. If a recording spans an ad second, that
                    // multiple is missed and the next ad waits for the following multiple.
                    if (isP2P || IapManager.isPremium() || recordingActive.get()) {
                        return;
                    }

                    /**
                     * 주기적 보상형광고
                     */
                    if (elapsedSec > lastAdCheckSec && !pausedForAd) {
                        // With the default 1800, elapsedSec 1800, 3600 and so on each trigger one
                        // ad, because lastAdCheckSec then equals that second.
                        if ((elapsedSec % adsCctviewRewardSec) == 0) {
                            lastAdCheckSec = elapsedSec;
                            pausedForAd = true;

                            // Remote audio and video are disabled while the ad shows. They are
                            // re-enabled only if the ad reports success; otherwise the session is
                            // closed.
                            if (rtcClient.getRemoteAudioTrack() != null) {
                                rtcClient.getRemoteAudioTrack().setEnabled(false);
                            }
                            rtcClient.getRemoteVideoTrack().setEnabled(false);

                            // Calling onPause directly stops the play chronometer, stats polling
                            // and banner. pausedForAd is already true, so the close path inside
                            // onPause is skipped. The onResume call in the callback restarts them
                            // from elapsedSec.
                            onPause();
                            new RewardAdDialog2(CCTV_view_Activity.this)
                                    .show(new RewardAdDialog2.RewardCallback() {
                                        @Override
                                        public void onFinished(boolean success) {
                                            pausedForAd = false;
                                            if (success) {
                                                if (rtcClient.getRemoteAudioTrack() != null) {
                                                    rtcClient.getRemoteAudioTrack().setEnabled(true);
                                                }
                                                rtcClient.getRemoteVideoTrack().setEnabled(true);
                                                onResume();
                                            } else {
                                                closeConnection();
                                            }
                                        }
                                    });
                        }
                    }

                    // With the default 300, at elapsedSec 301 the device is told to send 320x240
                    // at 30 fps. lowResForced limits this to one command.
                    if (elapsedSec > lowResAfterSec && !lowResForced) {
                        lowResForced = true;
                        if (rtcClient != null && !isFinishing()) {
                            rtcClient.sendData("video_send_force_frame,320,240,30");
                        }
                    }
                }

    };


    /**
     * Receives stats from RtcStatsMonitor, which onResume starts with 2000 and onPause pauses. Raw
     * reports go to the info dialog only while it is showing. Connection info updates the status
     * texts, the P2P flag, the bandwidth samples and the one-time credit check.
     */
    private RtcStatsMonitor.StatsListener statsListener = new RtcStatsMonitor.StatsListener() {
        @Override
        public void onStatsReport(final StatsReport[] reports) {
            if (rtcInfoDialog != null && rtcInfoDialog.isShowing()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rtcInfoDialog.updateStats(reports);
                    }
                });
            }
        }

        @Override
    public void onConnectionInfo(final ConnectionInfo info) {
        // runOnUiThread runs the block immediately when already on the UI thread and posts it
        // otherwise, so the views below are touched only on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String bytesSent, bytesReceived, candidateLocal, candidateRemote;
                int rtt_level, frame_level, summary_level, max_level;
                float frame_avg, rtt_avg;

                rtt_level = info.getRttStats().getLevel();
                rtt_avg = info.getRttStats().getAverage();
                frame_level = info.getFrameStats().getLevel();
                frame_avg = info.getFrameStats().getAverage();
                summary_level = info.getSummaryStats().getLevel();

                candidateLocal = info.getLocalCandidateType();
                candidateRemote = info.getRemoteCandidateType();

                bytesReceived = info.getBytesReceived();
                bytesSent = info.getBytesSent();

                // Reports without both byte counters are dropped before any state changes. The P2P
                // flag, the credit check and bandwidth tracking all wait for a complete report.
                if (bytesReceived == null || bytesReceived.isEmpty() || bytesSent == null || bytesSent.isEmpty()) {
                    return;
                }

                String remoteConnectType;
                // Candidate types stun and local count as P; any other value counts as R.
                if (candidateRemote.equals("stun") || candidateRemote.equals("local")) {
                    remoteConnectType = "P";
                } else {
                    remoteConnectType = "R";
                }

                String localConnectType;
                if (candidateLocal.equals("stun") || candidateLocal.equals("local")) {
                    localConnectType = "P";
                } else {
                    localConnectType = "R";
                }

                if (remoteConnectType.equals("P") && localConnectType.equals("P")) {
                    isP2P = true;
                } else {
                    isP2P = false;
                }

                // The first complete report fixes adRenewalSec once. The tick listener only sends
                // play-time reports for non-P2P sessions, where the value is 300 until the server
                // replies.
                if (!limitInitialized) {
                    if (isP2P) {
                        adRenewalSec = 1800;
                    } else {
                        adRenewalSec = 300;
                    }
                    limitInitialized = true;
                }

                /**
                 * 크레딧으로 프리미엄 활성화
                 */
                if (remoteConnectType.equals("P") && localConnectType.equals("P")) {
                    if (!premiumChecked && !IapManager.isPremium()) {
                        premiumChecked = true;
                        applyPremiumCredit();
                    }
                }

                // The label reads local first, then remote; for example, P2R means local P and
                // remote R.
                String connectType = localConnectType + "2" + remoteConnectType;
                candidateTypeText.setText(connectType);

                // The received and sent byte counters are parsed and summed, then scaled to
                // megabytes by dividing by 1,000,000.
                float lastByte = (float) Long.parseLong(bytesReceived) + Long.parseLong(bytesSent);
                float currentByte = lastByte / 1000000;
                float byteDifference=0.0f;

                // Example: the first report totals 10,000,000 bytes, which gives 10.0 MB and a
                // change of 0. The next totals 12,000,000, so the change is 12.0 − 10.0 = 2.0,
                // halved to 1.0.
                if (lastBandwidthMb == -1) {
                    lastBandwidthMb = currentByte;
                } else {
                    byteDifference = currentByte - lastBandwidthMb;
                    byteDifference = byteDifference / 2.0f;
                    lastBandwidthMb = currentByte;
                }

                // The RTT and frame level/average text is stored with each bandwidth sample in
                // statsHelper. reportConnectionResult later uploads its summary.
                String str = "RTT[" + rtt_level + "," + rtt_avg + "],VF["+frame_level+","+frame_avg+"]";
                statsHelper.addSample(byteDifference,str);

                String sentData = String.format(Locale.US,"%.2f", currentByte);
                String receivedData = String.format(Locale.US,"%.2f", byteDifference);

                // Shows the change first and then the running total, for example 1.00mb/12.00mb.
                // Locale.US keeps a dot as the decimal mark.
                String totalData = receivedData + "mb"+"/"+sentData + "mb";

                receiveBytesText.setText(totalData);

                // Replaces the report's summary level with the higher of the RTT and frame levels;
                // for example, RTT 2 and frame 4 give 4. Levels outside 1 to 5 show the prefix
                // alone.
                summary_level = rtt_level<frame_level ? frame_level : rtt_level;
                String status_msg = getString(R.string.network_status);
                switch (summary_level) {
                    case 1:
                        status_msg = status_msg + getString(R.string.rating_1);
                        break;
                    case 2:
                        status_msg = status_msg + getString(R.string.rating_2);
                        break;
                    case 3:
                        status_msg = status_msg + getString(R.string.rating_3);
                        break;
                    case 4:
                        status_msg = status_msg + getString(R.string.rating_4);
                        break;
                    case 5:
                        status_msg = status_msg + getString(R.string.rating_5);


                }
                statusText.setText(status_msg);
            }
        });
    }
};

    /**
     * Called once after showMessageThen's delayed hide.
     */
    private interface MessageCallback {
        void onDone();
    }
    private CCTV_view_Activity.MessageCallback pendingCallback;

    /**
     * Same display rules as showMessage, plus a callback run after the delayed hide.
     * pendingCallback holds only one callback, so a later call replaces an earlier one. The
     * callback runs only through the delay branch (showProgress false and delay above 0) and is
     * then cleared. Unlike showMessage, this method does not check isFinishing.
     */
    private void showMessageThen(final String msg,
                                 final boolean showProgress, final int delay,
                                 final boolean keepProgress,
                                 CCTV_view_Activity.MessageCallback cb) {

        pendingCallback = cb;

        // The text is set first. Then showProgress shows the panel, a positive delay schedules
        // hiding it, and otherwise it is hidden at once. keepProgress separately shows or hides
        // the small spinner.
        synchronized(this){
            if (msg != null && messageText != null) messageText.setText(msg);
            if (showProgress)  {
                if (messageLayout != null) messageLayout.setVisibility(View.VISIBLE);
            }
            else if (delay > 0){
                // new Handler() binds to the calling thread's looper, so this branch needs a
                // thread that has a looper, such as the UI thread.
                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (messageLayout != null)
                                    messageLayout.setVisibility(View.GONE);
                                if (pendingCallback != null) {
                                    pendingCallback.onDone();
                                    pendingCallback = null;
                                }
                            }
                        },
                        delay
                );
            }
            else if (messageLayout != null) messageLayout.setVisibility(View.GONE);
            if (keepProgress) {
                if (smallProgress != null)
                    smallProgress.setVisibility(View.VISIBLE);
            }
            else if (smallProgress != null) smallProgress.setVisibility(View.GONE);
            return;
        }

    }


    private Vibrator vibrator;
    /**
     * A new Timer is created for each playback, because a cancelled java.util.Timer cannot
     * schedule again. The stop button, the Sound_Finish broadcast, closeConnection and onDestroy
     * cancel it.
     */
    private Timer soundTimer;
    /**
     * Pending hide task for the eco-mode notice. It is kept so the next tap can remove it before
     * posting a new one.
     */
    private Runnable noticeHideTask;
    private RelativeLayout dimLayout;
    /**
     * Collects bandwidth samples from the stats listener. reportConnectionResult tags it and
     * uploads its summary.
     */
    private FrameStatistics statsHelper;
    private CameraResolutionDialog resolutionDialog;
    private BrightnessDialog brightnessDialog;
    private NightVisionDialog nightDialog;
    private LoudnessEnhancerDialog audioDialog;

    private BannerAd bannerAd;

    ////////////////////////////////////////////////////////////////////////////
    /**
     * Layout Views
     */

    private RtcInfoDialog rtcInfoDialog;

    /**
     * Current eco step. 0 means the original frame size, and higher steps lower it; the number of
     * steps depends on remoteWidth.
     */
    private int ecoModeIndex = 0;

    private ViewFlipper viewFlipper;
    private Chronometer recordChronometer, playChronometer;

    private TextView messageText;
    private LinearLayout messageLayout, recordTimeLayout;
    private FrameLayout adContainer;
    private TextView statusText, candidateTypeText, receiveBytesText, soundProgressText, noticeText;
    private ProgressBar smallProgress, recordProgress, soundProgress;
    private SeekBar volumeSeekBar;
    private ImageView nightStateIcon, amplifyStateIcon;

    /**
     * Play-time report period in seconds. It is 300 until the first connection info arrives, and
     * each server reply in reportPlayTime then replaces it.
     */
    private int adRenewalSec = 300;



    ////////////////////////////////////////////////////////////////////////////
    /** Tab Buttons*/
    private ImageButton ttsButton, nightRequestButton, cameraSwitchButton, flashButton, rotateButton, nightTabButton
            , premiumTabButton, recordTabButton, soundTabButton, creditButton, closeButton, ecoButton, nightSettingButton, amplifyButton;
    /** Tab Buttons: ViewFlipper Prev Buttons*/
    private ImageButton nightPrevButton, premiumPrevButton, soundPrevButton, recordPrevButton;
    /** Tab Sound*/
    private ImageButton soundStopButton, soundVolumeButton;
    /** Tab Recording*/
    private ImageButton recordButton;
    /** Tab Premium*/
    private ImageButton brightnessButton, resolutionButton, zoomInButton, zoomOutButton;
    /** Top Tab Buttons*/
    private ImageButton speakerModeButton, micButton, speakerButton, fullScreenButton;
    /** Bottom Control Buttons*/
    private ImageButton rtcInfoButton, snapshotButton;

    /**
     * Frame size from the first resolution event only, tracked by resolutionKnown. The eco button
     * uses it to pick its step table and to restore the original size at step 0, and does nothing
     * before it is known.
     */
    private int remoteWidth = 640;
    private int remoteHeight = 480;
    private boolean resolutionKnown = false;
////////////////////////////////////////////////////////////////////////////
    /**Activity Lifecycle*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /**
         * 전면 Activity 상태정보 설정
         */
        CrashReporter.init(this);
        CrashReporter.logField("GN_CCTV_view_Act", "onCreate()");

        // Resets per-instance state. screenshotDone starts true so back works unless an automatic
        // capture gets scheduled, and finishing set to false enables closeConnection.
        pausedForAd = false;
        lowResForced = false;
        screenshotDone = true;
        finishing = false;

        // requestWindowFeature must run before setContentView; the framework throws if a feature
        // is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_cctv_view_layout);

        elapsedSec = 0;
        isActive = true;
        firstFrameSeen = false;
        firstFrameRendered = false;
        recordCount = 0;

        statsHelper = new FrameStatistics(this);

        /**
         * Remote Video Initialization
         */

        dimLayout = (RelativeLayout) findViewById(R.id.RelativeLayout_login_dim);
        // The ad container stays hidden until applyPremiumLayout shows it for non-premium users.
        adContainer = (FrameLayout) findViewById(R.id.framelayout_cctview_adscontrainer);
        adContainer.setVisibility(View.GONE);

        remoteVideoLayout = (PercentFrameLayout) findViewById(R.id.remote_video_layout);
        // The session comes from EzRtcManager2; closeConnection later disposes it and releases the
        // manager.
        rtcClient = EzRtcManager2.getInstance().getSession();

        // The renderer init below and VideoRecorder in startRecording share this EGL context.
        // onDestroy releases the renderer before this context.
        eglBase = new EglBase14(null, EglBase14.CONFIG_PLAIN);
        remoteView = (SurfaceViewRenderer) findViewById(R.id.remote_surface_view);
        remoteView.setVisibility(View.VISIBLE);

        // With auto screen save turned off, firstFrameSeen starts true. No automatic capture is
        // scheduled, and resolution messages show from the first event.
        if(!new SettingsStore(this).getBoolean(SettingsStore.SettingKeys.autoscreensaveKey,true)) {
            firstFrameSeen= true;
        }

        // Renderer events drive the connection-success flag, the first-frame analytics, frame-size
        // tracking and the automatic capture.
        remoteView.init(eglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {
                CrashReporter.logField("GN_CCTV_view_Act", "onFirstFrameRendered()");
                // This flag decides whether reportConnectionResult records success or failure.
                firstFrameRendered = true;

                // Logs a connect count with the user id and device name on the first rendered
                // frame.
                String USER_ID = new AppPrefs(CCTV_view_Activity.this).getUserIdOrExit();
                String DEVICE_MODE = DeviceUtils.getDeviceName();
                AnalyticsLogger.logCustomAttributes("CCTV_CONNECT_COUNT",
                        new String[]{
                                "USER_ID",
                                "DEVICE_MODE"
                        },
                        new String[]{
                                USER_ID,
                                DEVICE_MODE
                        });

            }

            // Called on each change of incoming frame size or rotation. It updates the static
            // frame fields, captures the first size into remoteWidth and remoteHeight, syncs
            // rotationIndex, schedules the one automatic capture, and otherwise shows the new
            // size.
            @Override
            public void onFrameResolutionChanged(final int videoWidth, final int videoHeight, int rotation) {
                frameWidth = videoWidth;
                frameHeight = videoHeight;
                frameRotation = rotation;

                if (!resolutionKnown) {
                    resolutionKnown = true;
                    remoteHeight = videoHeight;
                    remoteWidth = videoWidth;
                }
                // Matches the reported rotation to a step so the rotate button continues from the
                // current angle. A value other than 0, 90, 180 or 270 leaves rotationIndex
                // unchanged.
                for (int i = 0; i < rotationSteps.length; i++) {
                    if (frameRotation == rotationSteps[i]) {
                        rotationIndex = i;
                        break;
                    }
                }

                // Nothing is scheduled or shown once the activity is finishing.
                if(isFinishing()) return;
                if(!firstFrameSeen) {
                    firstFrameSeen=true;
                    // snapshotBusy is set before scheduling, so the resolution message below is
                    // skipped until the capture's completion callback clears it.
                    snapshotBusy = true;
                    if (connectHandler == null) {
                        connectHandler = new Handler(Looper.getMainLooper());
                        // screenshotDone false makes the back button show a wait toast until
                        // captureScreenshot finishes or its 15 s fallback fires.
                        screenshotDone = false;
                        // The capture runs 500 ms after the first size event on the main looper.
                        // It is named with the session tag, or SeeCiTV_Conn when the tag is null
                        // or empty.
                        connectHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        String fileNamePrefix = "SeeCiTV_Conn";
                                        if (rtcClient != null) {
                                            fileNamePrefix = rtcClient.getSessionTag() != null
                                                    && rtcClient.getSessionTag() != ""
                                                    && !rtcClient.getSessionTag().isEmpty() ?
                                                    rtcClient.getSessionTag() : fileNamePrefix;
                                            captureScreenshot(fileNamePrefix);
                                            connectHandler = null;
                                        }
                                    }
                                },
                                500);
                    }
                }
                // When no capture is in progress, each size change shows the new size with the
                // progress panel. After a capture, captureScreenshot shows the size itself.
                if(firstFrameSeen && !snapshotBusy){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String msg = getString(R.string.cctv_view_msg_resolution) + " " + videoWidth + "x" + videoHeight;
                            showMessage(msg, true, 0, false);
                        }
                    });
                }
            }
        });


        // The hardware scaler follows the hardwarescalarKey setting, which defaults to on.
        boolean hwScaler = new SettingsStore(this).getBoolean(SettingsStore.SettingKeys.hardwarescalarKey,true);
        remoteView.setEnableHardwareScaler(hwScaler);

        // If the renderer cannot be attached to the session, the failure is logged to Crashlytics
        // when Fabric is initialised, and the screen finishes before any controls are set up.
        try {
            if(remoteView!=null) {
                rtcClient.setRemoteRenderer(remoteView);

            }
            else {
                if (Fabric.isInitialized()) {
                    Crashlytics.logException(new Exception("GN_CCTV_view_Act: remoteSurfaceview==null"));
                }
                finish();
                return;
            }
        } catch (Exception e) {
            if (Fabric.isInitialized()) {
                Crashlytics.logException(e);
            }
            finish();
            return;
        }

        //로컬 진동 초기화
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Registers CctvBroadcastReceiver through BroadcastRegistry. onDestroy unregisters it at
        // the start of its release steps.
        if(adHelper == null) {
            adHelper= new BroadcastRegistry();
        }
        adHelper.register(this, new CctvBroadcastReceiver());
        // 버튼 Listener 할당
        messageLayout = (LinearLayout) findViewById(R.id.linearlayout_cctvview_message);
        messageText = (TextView) findViewById(R.id.textview_cctvview_msg);
        messageLayout.setVisibility(View.GONE);

        smallProgress = (ProgressBar) findViewById(R.id.progressBar_CCTV_View_small);
        viewFlipper = (ViewFlipper) findViewById(R.id.ViewFlipper_cctv);
        statusText = (TextView) findViewById(R.id.textView_cctv_status);
        TextView deviceNameText = (TextView) findViewById(R.id.textView_cctv_devicename);
        receiveBytesText = (TextView) findViewById(R.id.textView_receive_byte);
        candidateTypeText = (TextView)findViewById(R.id.textView_candidate_type);

        //Extra Data(String deviceName) Get
        Intent intent = getIntent();
        // The device name is shown here and later used as the file prefix for manual snapshots.
        // The extra is removed after being read.
        if (intent != null){
            deviceName = intent.getStringExtra(Keys.DEVICE_NAME_EXTRA);
            deviceNameText.setText(deviceName);
            intent.removeExtra(Keys.DEVICE_NAME_EXTRA);
        }

        // 화면 touch시 viewFilpper Show/Hide
        if (DeviceUtils.isNougatOrLater()) {
            remoteVideoLayout.setOnSingleClickListener(new PercentFrameLayout.TapListener() {
                @Override
                public void onSingleClick() {
                    toggleViewFlipper();
                }
            });
            remoteVideoLayout.setOnScaleValueListener(new PercentFrameLayout.ScaleListener() {
                @Override
                public void onScaleStart() {
                    if (noticeText != null) {
                        noticeText.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onScaleFinish() {
                    if (noticeText != null) {
                        noticeText.setAnimation(AnimationUtils.loadAnimation(CCTV_view_Activity.this, R.anim.fade_out));
                        noticeText.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onScaleUpdate(float scale) {
                    if (noticeText != null) {
                        // DecimalFormat 0.0 keeps one decimal in the default locale's format; for
                        // example, scale 2.36 shows as x2.4.
                        String text = "x" + new DecimalFormat("0.0").format(scale);
                        noticeText.setText(text);
                    }
                }
            });
        } else {
            remoteVideoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleViewFlipper();
                }
            });
        }



        speakerModeButton = (ImageButton) findViewById(R.id.imageButton_speaker_mode);
        ImageButtonTint.applyDefaultTint(speakerModeButton);
        // The initial icon comes from is_speaker_mode, which defaults to true. The AudioRouter
        // listener below may replace it when a headset or Bluetooth route is active.
        boolean isSpeakerModeOn = new AppPrefs(this).getBoolean("is_speaker_mode", true);
        if (isSpeakerModeOn) {
            speakerModeButton.setImageResource(R.drawable.ic_hearing_text_white_24px);
        } else {
            speakerModeButton.setImageResource(R.drawable.ic_speaker_phone_text_white_24px);
        }

        speakerModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsStore settings = new SettingsStore(CCTV_view_Activity.this);
                int streamType = settings.getAudioStreamType(
                        SettingsStore.SettingKeys.audioStreamTypeKey,
                        1
                );
                // A stream type of 0 from getAudioStreamType (default 1) blocks the toggle with a
                // warning and leaves the preference unchanged.
                if (streamType == 0) {
                    Toast.makeText(CCTV_view_Activity.this,
                            R.string.earphone_mode_warning_mediatype,
                            Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                boolean isSpeakerModeOn = new AppPrefs(CCTV_view_Activity.this)
                        .getBoolean("is_speaker_mode", true);

                // The preference is flipped and the new value passed to applySpeakerMode, so the
                // stored choice follows each tap even when the route does not change.
                new AppPrefs(CCTV_view_Activity.this).putBoolean("is_speaker_mode", !isSpeakerModeOn);

                applySpeakerMode(!isSpeakerModeOn);
            }
        });

        // On Bluetooth or wired-headset routes, the speaker-mode button shows that route and is
        // disabled. On any other route it is re-enabled with the icon from is_speaker_mode.
        if (audioRouter == null) {
            audioRouter = new AudioRouter(this);
            audioRouter.start(CCTV_view_Activity.this, new AudioRouter.RouteListener() {
                @Override
                public void onRouteChanged(AudioRouter.Route current, Set<AudioRouter.Route> available) {
                    if (current == AudioRouter.Route.BLUETOOTH) {
                        speakerModeButton.setImageResource(R.drawable.ic_bluetooth_text_white_24px);
                        speakerModeButton.setEnabled(false);
                    } else if (current == AudioRouter.Route.WIRED_HEADSET) {
                        speakerModeButton.setImageResource(R.drawable.ic_headset_text_white_24px);
                        speakerModeButton.setEnabled(false);
                    } else {
                        boolean isSpeakerModeOn = new AppPrefs(CCTV_view_Activity.this)
                                .getBoolean("is_speaker_mode", true);
                        if (isSpeakerModeOn) {
                            speakerModeButton.setImageResource(R.drawable.ic_hearing_text_white_24px);
                        } else {
                            speakerModeButton.setImageResource(R.drawable.ic_speaker_phone_text_white_24px);
                        }
                        speakerModeButton.setEnabled(true);

                    }
                }
            });
        }

        fullScreenButton = (ImageButton) findViewById(R.id.imageButton_full_screen);
        ImageButtonTint.applyDefaultTint(fullScreenButton);
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between aspect fill and aspect fit, saves the choice, shows a toast and
                // reapplies the layout.
                if (scalingType == RendererCommon.ScalingType.SCALE_ASPECT_FILL) {
                    fullScreenButton.setImageResource(R.drawable.ic_fullscreen_white_24px);
                    scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
                    new AppPrefs(CCTV_view_Activity.this).putBoolean("is_CCTV_View_Aspect_Fill", false);
                    Toast.makeText(CCTV_view_Activity.this, R.string.aspect_fit_mode_msg, Toast.LENGTH_SHORT).show();
                } else {
                    fullScreenButton.setImageResource(R.drawable.ic_fullscreen_exit_white_24px);
                    scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
                    new AppPrefs(CCTV_view_Activity.this).putBoolean("is_CCTV_View_Aspect_Fill", true);
                    Toast.makeText(CCTV_view_Activity.this, R.string.aspect_fill_mode_msg, Toast.LENGTH_SHORT).show();
                }
                updateVideoLayout();
            }
        });

        // 풀스크린모드
        boolean isFullScreen = new AppPrefs(this).getBoolean("is_CCTV_View_Aspect_Fill", false);
        // Restores the saved scaling mode before the first updateVideoLayout; the default is fit.
        if (isFullScreen) {
            scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
            fullScreenButton.setImageResource(R.drawable.ic_fullscreen_exit_white_24px);
        } else {
            scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
            fullScreenButton.setImageResource(R.drawable.ic_fullscreen_white_24px);
        }

        updateVideoLayout();

        // 마이크
        micButton = (ImageButton) findViewById(R.id.imageButton_mic);
        ImageButtonTint.applyDefaultTint(micButton);
        // Without local audio, the mic button is hidden and muted is stored, so the preference
        // read below resolves to muted.
        if (!rtcClient.hasLocalAudio()) {
            ImageButtonTint.hide(micButton);
            new AppPrefs(this).putBoolean("is_CCTV_View_mic_off", true);
            setMicMuted(true);
        }

        // The mic and speaker toggles each flip their stored preference and apply the new value,
        // so the state carries over to the next session.
        micButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isMicOFF = new AppPrefs(CCTV_view_Activity.this).getBoolean("is_CCTV_View_mic_off", false);
                new AppPrefs(CCTV_view_Activity.this).putBoolean("is_CCTV_View_mic_off", !isMicOFF);
                setMicMuted(!isMicOFF);
            }
        });

        // Applies the stored state at start. setMicMuted changes nothing when there is no local
        // audio track.
        boolean isMicMuted = new AppPrefs(this).getBoolean("is_CCTV_View_mic_off", false);
        setMicMuted(isMicMuted);

        // 스피커
        speakerButton = (ImageButton) findViewById(R.id.imageButton_speaker);
        ImageButtonTint.applyDefaultTint(speakerButton);
        // Hidden without remote audio. setSpeakerMuted only acts when a remote audio track exists.
        if (!rtcClient.hasRemoteAudio()) {
            ImageButtonTint.hide(speakerButton);
        }

        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isSpeakerMuted = new AppPrefs(CCTV_view_Activity.this).getBoolean("is_CCTV_View_speaker_off", false);
                new AppPrefs(CCTV_view_Activity.this).putBoolean("is_CCTV_View_speaker_off", !isSpeakerMuted);
                setSpeakerMuted(!isSpeakerMuted);
            }
        });

        boolean isSpeakerMuted = new AppPrefs(this).getBoolean("is_CCTV_View_speaker_off", false);
        setSpeakerMuted(isSpeakerMuted);

        // TTS
        ttsButton =(ImageButton) findViewById(R.id.imageButton_tts);
        ImageButtonTint.applyDefaultTint(ttsButton);
        ttsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashReporter.logField("GN_CCTV_view_Act", "Button: tts_bt");
                new TtsInputDialog(CCTV_view_Activity.this, rtcClient).show();
            }
        });

        // 카메라 전후면 전환
        cameraSwitchButton = (ImageButton) findViewById(R.id.imageButton_camera_switch);
        ImageButtonTint.applyDefaultTint(cameraSwitchButton);
        cameraSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashReporter.logField("GN_CCTV_view_Act", "Button:camera_switch");
                // Switching camera also resets the night-mode toggle, so its next tap sends the
                // mode command again.
                if (rtcClient != null) {
                    rtcClient.sendData("swc_send_SwitchCam");
                }
                setNightAuto(false);
            }
        });

        // 플래쉬
        flashButton = (ImageButton) findViewById(R.id.imageButton_flash);
        ImageButtonTint.applyDefaultTint(flashButton);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashReporter.logField("GN_CCTV_view_Act", "Button:flash_on_bt");
                if (rtcClient != null) {
                    rtcClient.sendData("flash_send_flash_on");
                }
            }
        });

        // 스냅샷버튼
        snapshotButton = (ImageButton) findViewById(R.id.imageButton_snapshot);
        ImageButtonTint.applyDefaultTint(snapshotButton);
        // Manual snapshot: disables the button, dims the screen (which blocks back), arms a 15 s
        // timeout, and saves the next rendered frame as deviceName_timestamp.png. The save
        // callback cancels the timeout, restores the UI, and opens ScreenshotDialog if the screen
        // is still active.
        snapshotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashReporter.logField("GN_CCTV_view_Act", "Button:snapshot_bt");

                snapshotButton.setEnabled(false);
                if (snapshotHandler == null )
                    snapshotHandler = new Handler();

                // Fallback: if no save callback arrives within 15000 ms, this hides the message,
                // clears snapshotBusy, re-enables the button, removes the dim and shows the
                // cctv_view_2 toast.
                snapshotHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || isDestroyed()) return;
                        showMessage(null, false, 0, false);
                        snapshotBusy = false;
                        snapshotButton.setEnabled(true);
                        setDimVisible(false);
                        Toast.makeText(CCTV_view_Activity.this,
                                getString(R.string.cctv_view_2),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                },15000);
                setDimVisible(true);
                // The progress message is shown only if no other capture holds snapshotBusy, so an
                // automatic capture's text is not replaced.
                if(!snapshotBusy) {
                    snapshotBusy = true;
                    String screenshot = LocaleText.chooseByLanguage(
                            CCTV_view_Activity.this, "사진 캡쳐중입니다...", "Saving snapshot...");
                    showMessage(screenshot, true, 0, false);
                }

                final String fileBase = deviceName + "_" + DeviceUtils.getTimestampFileName();

                // A scale of 1f requests the frame as a full-size Bitmap.
                remoteView.addFrameListener(new EglRenderer.FrameListener() {
                    @Override
                    public void onFrame(Bitmap bitmap) {
                        new SnapshotSaver(CCTV_view_Activity.this)
                                .setFileName(fileBase + ".png")
                                .saveImageWithListener(
                                        bitmap,
                                        new SnapshotSaver.SaveListener() {
                                            @Override
                                            public void onSaved(File savedFile) {
                                                // Clearing snapshotHandler here stops the 15 s
                                                // fallback from running after a successful save.
                                                if(snapshotHandler!=null)
                                                {
                                                    snapshotHandler.removeCallbacksAndMessages(null);
                                                    snapshotHandler = null;
                                                }
                                                setDimVisible(false);
                                                showMessage(null, false, 0, false);
                                                snapshotBusy = false;
                                                // The dialog opens only while the screen is live;
                                                // the toast and the button re-enable happen either
                                                // way.
                                                if (!isFinishing() && isActive) {
                                                    ScreenshotDialog dialog = new ScreenshotDialog(CCTV_view_Activity.this, savedFile);
                                                    dialog.setTitle("Image Info");  //다이얼로그 제목
                                                    dialog.show();  //다이얼로그 호출
                                                }
                                                Toast.makeText(CCTV_view_Activity.this,
                                                        getString(R.string.cctv_view_1),
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                                snapshotButton.setEnabled(true);
                                            }
                                        }
                                );
                    }
                }, 1f);
            }
        });

        // 화면 회전
        rotateButton = (ImageButton)findViewById(R.id.imageButton_screen_rotate);
        ImageButtonTint.applyDefaultTint(rotateButton);
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashReporter.logField("GN_CCTV_view_Act", "Button:screen_rotate");
                // Cycles 0, 90, 180, 270 and back to 0. The renderer rotation is set directly, and
                // then the layout is refreshed.
                rotationIndex += 1;  // Rotation Index
                if (rotationIndex >= rotationSteps.length) {
                    rotationIndex = 0;
                }
                int nextRotation = rotationSteps[rotationIndex];  //Rotation Value
                remoteView.setFrameRotation(nextRotation);
                updateVideoLayout();
            }
        });

        // RTC Info
        rtcInfoButton = (ImageButton) findViewById(R.id.imageButton_rtcInfo);
        // The RTC info and close buttons start hidden. toggleViewFlipper shows close, and
        // applyPremiumLayout shows it for premium users or once the banner reports.
        rtcInfoButton.setVisibility(View.GONE);
        ImageButtonTint.applyDefaultTint(rtcInfoButton);
        rtcInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashReporter.logField("GN_CCTV_view_Act", "Button:RTC Info");
                // The dialog is created once and reused. The stats listener pushes reports to it
                // only while it is showing.
                if (rtcInfoDialog == null) {
                    rtcInfoDialog = new RtcInfoDialog(CCTV_view_Activity.this);
                }
                if (!rtcInfoDialog.isShowing()) {
                    rtcInfoDialog.show();
                }
            }
        });
        // Close
        closeButton = (ImageButton) findViewById(R.id.imageButton_cctv_close);
        closeButton.setVisibility(View.GONE);
        ImageButtonTint.applyDefaultTint(closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the same one-time teardown as back and onPause.
                closeConnection();
            }
        });
        noticeText = (TextView) findViewById(R.id.textView_notice_value);
        noticeText.setVisibility(View.GONE);
        // 플레이시간
        playChronometer = (Chronometer) findViewById(R.id.chronometer_cctv_play);

        // 프리미엄 viewflipper
        setupPremiumButtons();
        // 녹화 viewflipper
        setupRecordControls();
        // 사운드 viewflipper
        setupSoundControls();
        // 야간모드 viewflipper
        setupNightVision();

        // Runs after the setup methods because it changes the visibility of buttons they bind.
        applyPremiumLayout();

        lastBandwidthMb = -1;
        // The stats monitor is created once per instance. Polling starts in onResume with 2000 and
        // pauses in onPause.
        if (rtcStats == null) {
            rtcStats = new RtcStatsMonitor(rtcClient);
            rtcStats.setListener(statsListener);
        }

    }



    //야간모드 viewflipper
    private void setupNightVision() {
        // Binds the night tab, its back button, the request toggle and the settings dialog.
        // nightStateIcon starts hidden and is then shown or hidden by the night-mode broadcasts.
        final ImageView nightVideoView = (ImageView) findViewById(R.id.imageView_nightvision_video);

        nightStateIcon = (ImageView)findViewById(R.id.imageView_nightvision_state);
        nightStateIcon.setVisibility(View.GONE);

        nightTabButton = (ImageButton)findViewById(R.id.imageButton_night);
        ImageButtonTint.applyDefaultTint(nightTabButton);
        nightTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashReporter.logField("GN_CCTV_view_Act", "Button:Night Vision");
                viewFlipper.setOutAnimation(CCTV_view_Activity.this, R.anim.slide_out_to_left);
                viewFlipper.setInAnimation(CCTV_view_Activity.this, R.anim.slide_in_from_right);
                // Each tab button slides its panel in from the right, and each prev button slides
                // back to the main button group. Panels are found by view id, so their order in
                // the flipper does not matter.
                viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(R.id.cctv_nightvision_viewflipper_linearlayout)));
            }
        });

        nightPrevButton = (ImageButton)findViewById(R.id.ImageButton_nightvision_viewflipper_Prev);
        ImageButtonTint.applyDefaultTint(nightPrevButton);
        nightPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashReporter.logField("GN_CCTV_view_Act", "Button: recording_viewflip_bt");
                viewFlipper.setInAnimation(CCTV_view_Activity.this, R.anim.slide_in_from_left);
                viewFlipper.setOutAnimation(CCTV_view_Activity.this, R.anim.slide_out_to_right);
                viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(R.id.cctv_buttongroup_linearlayout)));
            }
        });

        nightRequestButton = (ImageButton)findViewById(R.id.imageButton_nightvision_request);
        ImageButtonTint.applyDefaultTint(nightRequestButton);
        nightRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashReporter.logField("GN_CCTV_view_Act", "Button: nightvision_request_bt");

                // When nightAuto is false, the mode stored in nv_option is sent; when it is true,
                // the auto command is sent. The flag flips after either.
                if (!nightAuto) {
                    int mode = new AppPrefs(CCTV_view_Activity.this)
                            .getInt("nv_option",0);
                    int factor;
                    // Only CLAHE and gamma carry a level, read from nv_clahelevel or
                    // nv_gammalevel. Other modes use 0.
                    if (mode == NightVisionDialog.NightVisionMode.Clahe_Mode.ordinal()) {
                        factor = new AppPrefs(CCTV_view_Activity.this)
                                .getInt("nv_clahelevel", 0);
                    } else if (mode == NightVisionDialog.NightVisionMode.Gamma_Control.ordinal()) {
                        factor = new AppPrefs(CCTV_view_Activity.this)
                                .getInt("nv_gammalevel", 0);
                    } else {
                        factor = 0;
                    }

                    String nightsize;
                    // Free users are held to 320x240. Premium users get nv_video_resol, which
                    // defaults to 320x240.
                    if (!IapManager.isPremium()) {
                        nightsize = "320x240";
                    } else {
                        nightsize = new AppPrefs(CCTV_view_Activity.this).getString("nv_video_resol", "320x240");
                    }

                    // nv_option holds the enum ordinal. For example, Clahe_Mode with size 640x480
                    // and level 3 sends nightscene_send_clahemode,640x480,3, while Night_Scene
                    // sends a fixed command without size or level.
                    NightVisionDialog.NightVisionMode nightVisionMode = NightVisionDialog.NightVisionMode.values()[mode];
                    if (nightVisionMode == NightVisionDialog.NightVisionMode.Equalhist_Mode) {
                        String command = "nightscene_send_equalhistmode," + nightsize;
                        rtcClient.sendData(command);
                    } else if (nightVisionMode == NightVisionDialog.NightVisionMode.Clahe_Mode) {
                        String command = "nightscene_send_clahemode," + nightsize + "," + factor;
                        rtcClient.sendData(command);
                    } else if (nightVisionMode == NightVisionDialog.NightVisionMode.Gamma_Control) {
                        String command = "nightscene_send_gammamode," + nightsize + "," + factor;
                        rtcClient.sendData(command);
                    } else if (nightVisionMode == NightVisionDialog.NightVisionMode.Night_Scene) {
                        rtcClient.sendData("nightscene_send_night");
                    }
                    nightRequestButton.setImageResource(R.drawable.ic_portrait_auto);
                } else {
                    rtcClient.sendData("nightscene_send_auto");
                    nightRequestButton.setImageResource(R.drawable.ic_portrait_night);
                }
                nightAuto = nightAuto ? false : true;
            }
        });

        nightSettingButton = (ImageButton)findViewById(R.id.imageButton_night_setting);
        ImageButtonTint.applyDefaultTint(nightSettingButton);
        nightSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashReporter.logField("GN_CCTV_view_Act", "Button: nightvision_setting_bt");
                if (nightDialog == null) {
                    nightDialog = new NightVisionDialog(CCTV_view_Activity.this);
                }
                // The listener is set again each time the dialog opens. Saving sends the chosen
                // mode with its size and level and sets nightAuto to true, so the next request tap
                // sends auto.
                nightDialog.setListener(new NightVisionDialog.SettingsListener() {
                    @Override
                    public void onSettingsSaved(NightVisionDialog.NightVisionMode mode, String size, int level) {
                        if (mode == NightVisionDialog.NightVisionMode.Equalhist_Mode) {
                            String command = "nightscene_send_equalhistmode," + size;
                            rtcClient.sendData(command);
                        } else if (mode == NightVisionDialog.NightVisionMode.Clahe_Mode) {
                            String command = "nightscene_send_clahemode," + size + "," + level;
                            rtcClient.sendData(command);
                        } else if (mode == NightVisionDialog.NightVisionMode.Gamma_Control) {
                            String command = "nightscene_send_gammamode," + size + "," + level;
                            rtcClient.sendData(command);
                        } else if (mode == NightVisionDialog.NightVisionMode.Night_Scene) {
                            rtcClient.sendData("nightscene_send_night");
                        }
                        setNightAuto(true);
                    }
                });
                nightDialog.show();
            }
        });
    }

    /**
     * Keeps the request button's icon in step with nightAuto: the auto icon when true, the night
     * icon when false.
     */
    private void setNightAuto(boolean on) {

        if (on) {
            nightRequestButton.setImageResource(R.drawable.ic_portrait_auto);
            nightAuto= true;
        } else {
            nightRequestButton.setImageResource(R.drawable.ic_portrait_night);
            nightAuto = false;
        }
    }
    //프리미엄 viewflipper
    private void setupPremiumButtons() {
        // Binds the premium-panel controls. applyPremiumLayout and activatePremiumCredit decide
        // which of them are visible.
        premiumTabButton =(ImageButton)findViewById(R.id.imageButton_premium);
        ImageButtonTint.applyDefaultTint(premiumTabButton);
        premiumTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashReporter.logField("GN_CCTV_view_Act", "Button: recording_viewflip_bt");
                viewFlipper.setOutAnimation(CCTV_view_Activity.this, R.anim.slide_out_to_left);
                viewFlipper.setInAnimation(CCTV_view_Activity.this, R.anim.slide_in_from_right);
                viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(R.id.cctv_premium_viewflipper_linearlayout)));
            }
        });

        premiumPrevButton = (ImageButton)findViewById(R.id.ImageButton_premium_viewflipper_Prev);
        ImageButtonTint.applyDefaultTint(premiumPrevButton);
        premiumPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashReporter.logField("GN_CCTV_view_Act", "Button: recording_viewflip_bt");
                viewFlipper.setInAnimation(CCTV_view_Activity.this, R.anim.slide_in_from_left);
                viewFlipper.setOutAnimation(CCTV_view_Activity.this, R.anim.slide_out_to_right);
                viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(R.id.cctv_buttongroup_linearlayout)));
            }
        });

        // Hidden until activatePremiumCredit shows it. Tapping it only repeats the credit-premium
        // toast.
        creditButton = (ImageButton)findViewById(R.id.imageButton_cctv_credit);
        creditButton.setVisibility(View.GONE);
        ImageButtonTint.applyDefaultTint(creditButton);
        creditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashReporter.logField("GN_CCTV_view_Act", "Button: imageButton_cctv_credit_bt");
                Toast.makeText(
                        CCTV_view_Activity.this,
                        R.string.credit_premium_cctvview,
                        Toast.LENGTH_SHORT)
                        .show();
            }
        });

        ecoButton = (ImageButton)findViewById(R.id.imageButton_cctv_eco_data);
        ecoButton.setVisibility(View.GONE);
        ImageButtonTint.applyDefaultTint(ecoButton);
        ecoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until the first frame size is known, because the steps are chosen
                // from remoteWidth and step 0 restores that size.
                if (!resolutionKnown) {
                    return;
                }
                ecoModeIndex += 1;
                // Below 640 wide there are two steps, below 1280 three, otherwise four. For
                // example, with remoteWidth 1280, taps go to 640x480 at 30, 320x240 at 15, 160x120
                // at 7, and then back to 1280 by the original height at 30.
                if (remoteWidth < 640) {
                    if (ecoModeIndex > 1) {
                        ecoModeIndex = 0;
                    }
                    switch (ecoModeIndex) {
                        case 0:
                            ecoButton.setImageDrawable(
                                    ContextCompat.getDrawable(CCTV_view_Activity.this, R.drawable.ic_echo_mode)
                            );
                            rtcClient.sendData("video_send_change_frame," + remoteWidth + "," + remoteHeight + ",30");
                            noticeText.setText(R.string.data_saving_mode_start_off);
                            break;
                        case 1:
                            ecoButton.setImageDrawable(
                                    ContextCompat.getDrawable(CCTV_view_Activity.this, R.drawable.ic_echo_mode_first)
                            );
                            rtcClient.sendData("video_send_change_frame,160,120,7");
                            noticeText.setText(getString(R.string.data_saving_mode_start_on, "1"));
                            break;
                        default:
                            break;
                    }
                } else if (remoteWidth < 1280) {
                    // For widths from 640 to 1279, taps go to 320x240 at 15, then 160x120 at 7,
                    // then back to the original size at 30.
                    if (ecoModeIndex > 2) {
                        ecoModeIndex = 0;
                    }
                    switch (ecoModeIndex) {
                        case 0:
                            ecoButton.setImageDrawable(
                                    ContextCompat.getDrawable(CCTV_view_Activity.this, R.drawable.ic_echo_mode)
                            );
                            rtcClient.sendData("video_send_change_frame," + remoteWidth + "," + remoteHeight + ",30");
                            noticeText.setText(R.string.data_saving_mode_start_off);
                            break;
                        case 1:
                            ecoButton.setImageDrawable(
                                    ContextCompat.getDrawable(CCTV_view_Activity.this, R.drawable.ic_echo_mode_first)
                            );
                            rtcClient.sendData("video_send_change_frame,320,240,15");
                            noticeText.setText(getString(R.string.data_saving_mode_start_on, "1"));
                            break;
                        case 2:
                            ecoButton.setImageDrawable(
                                    ContextCompat.getDrawable(CCTV_view_Activity.this, R.drawable.ic_echo_mode_second)
                            );
                            rtcClient.sendData("video_send_change_frame,160,120,7");
                            noticeText.setText(getString(R.string.data_saving_mode_start_on, "2"));
                            break;
                        default:
                            break;
                    }
                } else {
                    if (ecoModeIndex > 3) {
                        ecoModeIndex = 0;
                    }
                    switch (ecoModeIndex) {
                        case 0:
                            ecoButton.setImageDrawable(
                                    ContextCompat.getDrawable(CCTV_view_Activity.this, R.drawable.ic_echo_mode)
                            );
                            rtcClient.sendData("video_send_change_frame," + remoteWidth + "," + remoteHeight + ",30");
                            noticeText.setText(R.string.data_saving_mode_start_off);
                            break;
                        case 1:
                            ecoButton.setImageDrawable(
                                    ContextCompat.getDrawable(CCTV_view_Activity.this, R.drawable.ic_echo_mode_first)
                            );
                            rtcClient.sendData("video_send_change_frame,640,480,30");
                            noticeText.setText(getString(R.string.data_saving_mode_start_on, "1"));
                            break;
                        case 2:
                            ecoButton.setImageDrawable(
                                    ContextCompat.getDrawable(CCTV_view_Activity.this, R.drawable.ic_echo_mode_second)
                            );
                            rtcClient.sendData("video_send_change_frame,320,240,15");
                            noticeText.setText(getString(R.string.data_saving_mode_start_on, "2"));
                            break;
                        case 3:
                            ecoButton.setImageDrawable(
                                    ContextCompat.getDrawable(CCTV_view_Activity.this, R.drawable.ic_echo_mode_third)
                            );
                            rtcClient.sendData("video_send_change_frame,160,120,7");
                            noticeText.setText(getString(R.string.data_saving_mode_start_on, "3"));
                            break;
                        default:
                            break;
                    }
                }
                noticeText.setVisibility(View.VISIBLE);
                // Removing the earlier hide before posting a new one restarts the 500 ms window on
                // every tap.
                noticeText.removeCallbacks(noticeHideTask);
                // The TimerTask is used only as a Runnable posted to the view, so it runs on the
                // UI thread; no Timer schedules it.
                noticeHideTask = new TimerTask() {
                    @Override
                    public void run() {
                        noticeText.setAnimation(AnimationUtils.loadAnimation(CCTV_view_Activity.this, R.anim.fade_out));
                        noticeText.setVisibility(View.GONE);
                    }
                };
                noticeText.postDelayed(noticeHideTask, 500);
            }
        });

        amplifyStateIcon = (ImageView) findViewById(R.id.imageView_amplify_state);
        amplifyButton = (ImageButton) findViewById(R.id.imageButton_amplify_audio);
        // The amplifier is offered only on API 19 or later, when remote audio exists and
        // WebRtcAudioTrack reports a loudness enhancer.
        if (Build.VERSION.SDK_INT >= 19) {
            boolean loudnessEnhancerSupported = WebRtcAudioTrack.isLoudnessEnhancerAvailable();
            if (rtcClient != null && rtcClient.hasRemoteAudio() && loudnessEnhancerSupported) {
                amplifyButton.setVisibility(View.VISIBLE);
            } else {
                amplifyButton.setVisibility(View.GONE);
            }
        } else {
            amplifyButton.setVisibility(View.GONE);
        }
        ImageButtonTint.applyDefaultTint(amplifyButton);
        amplifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (audioDialog == null) {
                    audioDialog = new LoudnessEnhancerDialog(CCTV_view_Activity.this);
                }
                // On dismiss, the amplify icon mirrors the dialog's enable switch, unless the
                // screen is closing or gone.
                audioDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (!isFinishing() && !isDestroyed() && amplifyStateIcon != null && audioDialog != null) {
                            if (audioDialog.getEnableSwitch().isChecked()) {
                                amplifyStateIcon.setVisibility(View.VISIBLE);
                            } else {
                                amplifyStateIcon.setVisibility(View.GONE);
                            }
                        }
                    }
                });
                audioDialog.show();
            }
        });

        zoomInButton = (ImageButton)findViewById(R.id.imageButton_zoom_in);
        ImageButtonTint.applyDefaultTint(zoomInButton);
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashReporter.logField("GN_CCTV_view_Act", "Button:Zoom In");
                // Zoom in and zoom out each send a fixed command with no value.
                rtcClient.sendData("camzoom_send_zoomin");
            }
        });

        zoomOutButton = (ImageButton)findViewById(R.id.imageButton_zoom_out);
        ImageButtonTint.applyDefaultTint(zoomOutButton);
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashReporter.logField("GN_CCTV_view_Act", "Button:Zoom Out");
                rtcClient.sendData("camzoom_send_zoomout");
            }
        });

        resolutionButton = (ImageButton)findViewById(R.id.imageButton_camrea_resol_setting);
        ImageButtonTint.applyDefaultTint(resolutionButton);
        resolutionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The resolution and brightness dialogs are created once with the session and then
                // reused.
                if (resolutionDialog == null) {
                    resolutionDialog = new CameraResolutionDialog(CCTV_view_Activity.this, rtcClient);
                }
                resolutionDialog.show();
            }
        });

        brightnessButton = (ImageButton)findViewById(R.id.imageButton_brightness_setting);
        ImageButtonTint.applyDefaultTint(brightnessButton);
        brightnessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (brightnessDialog == null) {
                    brightnessDialog = new BrightnessDialog(CCTV_view_Activity.this, rtcClient);
                }
                brightnessDialog.show();
            }
        });
    }

    //사운드 viewflipper
    private void setupSoundControls() {
        // Binds the sound panel: play/stop, mute, and a volume bar whose saved value is kept as a
        // string in the volume preference.
        soundTabButton = (ImageButton)findViewById(R.id.imageButton_dog);
        ImageButtonTint.applyDefaultTint(soundTabButton);
        soundTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashReporter.logField("GN_CCTV_view_Act", "Button:dog_bt");
                viewFlipper.setOutAnimation(CCTV_view_Activity.this, R.anim.slide_out_to_left);
                viewFlipper.setInAnimation(CCTV_view_Activity.this, R.anim.slide_in_from_right);
                viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(R.id.cctv_sound_linearlayout)));
            }
        });

        soundPrevButton = (ImageButton)findViewById(R.id.ImageButton_sound_Prev);
        ImageButtonTint.applyDefaultTint(soundPrevButton);
        soundPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashReporter.logField("GN_CCTV_view_Act", "Button: dog_prev_bt");
                viewFlipper.setInAnimation(CCTV_view_Activity.this, R.anim.slide_in_from_left);
                viewFlipper.setOutAnimation(CCTV_view_Activity.this, R.anim.slide_out_to_right);
                viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(R.id.cctv_buttongroup_linearlayout)));
            }
        });


        soundStopButton = (ImageButton)findViewById(R.id.imageButton_sound_stop);
        ImageButtonTint.applyDefaultTint(soundStopButton);
        soundStopButton.setTag("play");
        soundStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashReporter.logField("GN_CCTV_view_Act", "Button:sound_stop_bt");
                // The view tag holds the state, play or stop. Play sends snd_send_play with the
                // saved volume and starts a Timer that sends snd_send_progress at once and then
                // every 1000 ms. Stop cancels the timer and sends snd_send_stop.
                if (soundStopButton.getTag().toString().equals("play")) {

                    soundStopButton.setImageResource(R.drawable.ic_stop_white_24px);
                    soundStopButton.setTag("stop");

                    int volume = getSavedVolume();
                    if (rtcClient != null) {
                        rtcClient.sendData("snd_send_play," + volume);
                    }

                    soundTimer = new Timer();
                    soundTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Timer tasks run on the Timer's own thread, so sendData is called off
                            // the UI thread here.
                            if (rtcClient != null) {
                                rtcClient.sendData("snd_send_progress");
                            }
                        }
                    }, 0, 1000);
                } else {
                    if (soundTimer != null) soundTimer.cancel();
                    soundStopButton.setImageResource(R.drawable.ic_play_arrow_white_24px);
                    soundStopButton.setTag("play");
                    if (rtcClient != null) {
                        rtcClient.sendData("snd_send_stop");
                    }
                }
            }
        });


        final TextView volumeText = (TextView) findViewById(R.id.textView_sound_volume);
        soundVolumeButton = (ImageButton) findViewById(R.id.imageButton_sound_volume);
        soundVolumeButton.setTag("true");
        ImageButtonTint.applyDefaultTint(soundVolumeButton);
        soundVolumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashReporter.logField("GN_CCTV_view_Act", "Button:sound_volume_bt");
                // Mute sets the bar to 0, stores 0 and sends volume 0. Unmute moves the bar to
                // getSavedVolume's value and sends that value.
                if(soundVolumeButton.getTag().toString().equals("true")){
                    soundVolumeButton.setImageResource(R.drawable.ic_volume_off_white_24dp);
                    soundVolumeButton.setTag("false");
                    volumeSeekBar.setProgress(0);
                    new AppPrefs(CCTV_view_Activity.this).putString("volume", "0");
                    if (rtcClient != null) {
                        rtcClient.sendData("snd_send_vlm,0");
                    }
                } else {
                    soundVolumeButton.setImageResource(R.drawable.ic_volume_up_white_24dp);
                    soundVolumeButton.setTag("true");
                    int volume = getSavedVolume();
                    volumeSeekBar.setProgress(volume);
                    if (rtcClient != null) {
                        rtcClient.sendData("snd_send_vlm," + volume);
                    }
                }
            }
        });


        volumeSeekBar = (SeekBar)findViewById(R.id.seekBar_sound_volume);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for user drags and for programmatic setProgress calls, keeping the label
                // and mute icon in step. Nothing is stored or sent here.
                volumeText.setText("Volume " + progress);

                if (progress == 0) {
                    soundVolumeButton.setImageResource(R.drawable.ic_volume_off_white_24dp);
                    soundVolumeButton.setTag("false");
                } else {
                    soundVolumeButton.setImageResource(R.drawable.ic_volume_up_white_24dp);
                    soundVolumeButton.setTag("true");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                CrashReporter.logField("GN_CCTV_view_Act", "Button:volume_skb > onStopTrackingTouch()");
                // The volume is stored and sent only when a drag ends, so each drag sends one
                // command.
                int volume = seekBar.getProgress();
                new AppPrefs(CCTV_view_Activity.this).putString("volume", "" + volume);
                if (rtcClient != null) {
                    rtcClient.sendData("snd_send_vlm," + volume);
                }
            }
        });

        // The initial bar position comes from the saved preference, which getSavedVolume parses
        // with Integer.parseInt.
        int volume = getSavedVolume();
        volumeSeekBar.setProgress(volume);

        soundProgress = (ProgressBar)findViewById(R.id.progressBar_sound_play);
        // A max of 100 matches the integer progress values from the Sound_Prg broadcast.
        soundProgress.setMax(100);
        soundProgressText = (TextView)findViewById(R.id.textView_sound_play_progress);
    }


    //녹화 viewflipper
    private void setupRecordControls() {
        recordProgress = (ProgressBar) findViewById(R.id.progressBar_video_recording);
        // The max of 10000 is in milliseconds, matching the free recording limit checked by the
        // tick listener below.
        recordProgress.setMax(10000);
        recordProgress.setProgress(0);
        recordProgress.setVisibility(View.GONE);

        recordTimeLayout = (LinearLayout) findViewById(R.id.linearlayout_recordtime);
        recordTimeLayout.setVisibility(View.GONE);

        recordChronometer = (Chronometer) findViewById(R.id.chronometer_videorecord);
        recordChronometer.setBase(SystemClock.elapsedRealtime());

        // Only non-premium users get the 10 s cap. The chronometer ticks about once a second, so
        // recording stops at the first tick with elapsed time at or above 10000 ms, somewhere
        // around 10 to 11 s. stopRecording(false) keeps the playback dialog.
        if (!IapManager.isPremium()) {
            recordChronometer.setOnChronometerTickListener(
                    new Chronometer.OnChronometerTickListener() {
                        @Override
                        public void onChronometerTick(Chronometer chronometer) {
                            int elapsed = (int) (SystemClock.elapsedRealtime() - chronometer.getBase());
                            if (elapsed < 10000) {
                                recordProgress.setProgress(elapsed);
                            } else {
                                recordProgress.setProgress(elapsed);
                                if (recordingActive.get()) {
                                    stopRecording(false);
                                    recordingActive.set(false);
                                }
                                chronometer.stop();
                            }
                        }
                    }
            );
        }

        recordTabButton = (ImageButton)findViewById(R.id.imageButton_record);
        ImageButtonTint.applyDefaultTint(recordTabButton);
        recordTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashReporter.logField("GN_CCTV_view_Act", "Button: recording_viewflip_bt");
                viewFlipper.setOutAnimation(CCTV_view_Activity.this, R.anim.slide_out_to_left);
                viewFlipper.setInAnimation(CCTV_view_Activity.this, R.anim.slide_in_from_right);
                viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(R.id.cctv_record_viewflipper_linearlayout)));
            }
        });
        recordPrevButton = (ImageButton)findViewById(R.id.ImageButton_record_viewflipper_Prev);
        ImageButtonTint.applyDefaultTint(recordPrevButton);
        recordPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashReporter.logField("GN_CCTV_view_Act", "Button: recording_viewflip_bt");
                viewFlipper.setInAnimation(CCTV_view_Activity.this, R.anim.slide_in_from_left);
                viewFlipper.setOutAnimation(CCTV_view_Activity.this, R.anim.slide_out_to_right);
                viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(R.id.cctv_buttongroup_linearlayout)));
            }
        });

        recordButton = (ImageButton)findViewById(R.id.imageButton_record_viewflipper_start_record);
        recordButton.setVisibility(View.VISIBLE);
        ImageButtonTint.applyDefaultTint(recordButton);
        // Press-and-hold: ACTION_DOWN plays a bounce and posts RecordPressTask after 500 ms.
        // Releasing before the task runs cancels it and shows too-short. Once recording has
        // started, a release within 1000 ms of the start shows too-short and stops 1000 ms later;
        // a later release stops at once. ACTION_CANCEL is handled the same way.
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    CrashReporter.logField("GN_CCTV_view_Act", "Button:Video Recording (ACTION_DOWN)");
                    Animation myAnim = AnimationUtils.loadAnimation(CCTV_view_Activity.this, R.anim.bounce);
                    // setFillAfter on the next line keeps the bounce's end state until
                    // clearAnimation runs on release or cancel.
                    recordButton.startAnimation(myAnim);
                    // Set Animation Persistant
                    myAnim.setFillAfter(true);
                    pressStartTime = SystemClock.elapsedRealtime();
                    if (recordTask == null){
                        recordTask = new CCTV_view_Activity.RecordPressTask();
                    }
                    uiHandler.postDelayed(recordTask, 500);
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // stop recording
                    if (recordTask != null) {
                        uiHandler.removeCallbacks(recordTask);
                        recordTask = null;
                    }
                    recordButton.clearAnimation();
                    if (!recordingActive.get()) {
                        Toast.makeText(CCTV_view_Activity.this,
                                getString(R.string.recording_tooshort_msg),
                                Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    CrashReporter.logField("GN_CCTV_view_Act", "Button:Video Recording (ACTION_UP)");
                    if(SystemClock.elapsedRealtime() - recordStartTime <= 1000){
                        Toast.makeText(CCTV_view_Activity.this,
                                getString(R.string.recording_tooshort_msg),
                                Toast.LENGTH_SHORT).show();
                        // Example: recording starts at 5000 ms and the release comes at 5600. 600
                        // ≤ 1000, so the stop is posted to run at about 6600 ms.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                stopRecording(false);
                            }
                        },1000);
                    } else {
                        stopRecording(false);
                    }
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    CrashReporter.logField("GN_CCTV_view_Act", "Button:Video Recording (ACTION_CANCEL)");

                    if (recordTask != null) {
                        uiHandler.removeCallbacks(recordTask);
                        recordTask = null;
                    }
                    recordButton.clearAnimation();
                    if (!recordingActive.get()) {
                        Toast.makeText(CCTV_view_Activity.this,
                                getString(R.string.recording_tooshort_msg),
                                Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    if(SystemClock.elapsedRealtime() - recordStartTime <= 1000){
                        Toast.makeText(CCTV_view_Activity.this,
                                getString(R.string.recording_tooshort_msg),
                                Toast.LENGTH_SHORT).show();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                stopRecording(false);
                            }
                        },1000);
                    } else {
                        stopRecording(false);
                    }
                    return true;
                }
                // Other actions, such as ACTION_MOVE, return false.
                return false;
            }
        });
    }



    private void toggleViewFlipper() /** ScreenTouch */ {
        // Shows or hides the control strip together with the close and eco buttons, using the
        // flipper's visibility as the state.
        if (viewFlipper.getVisibility() == View.GONE) {
            viewFlipper.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
            ecoButton.setVisibility(View.VISIBLE);
        } else {
            viewFlipper.setVisibility(View.GONE);
            closeButton.setVisibility(View.GONE);
            ecoButton.setVisibility(View.GONE);
        }
    }


    private void updateVideoLayout() {
        // Fills the whole layout (0 to 100 percent), applies the scaling mode, turns off mirroring
        // and requests a layout. Called at start and after full-screen or rotation changes.
        remoteVideoLayout.setPercentBounds(0, 0, 100, 100);
        remoteView.setScalingType(scalingType);
        remoteView.setMirror(false);
        remoteView.requestLayout();
    }


    private void applySpeakerMode(boolean enabled) /** SpeakerMode */ {
        // True routes audio to the speakerphone. False routes to the earpiece only when the
        // speakerphone is currently on. The icon and toast change only when a route is set.
        if (enabled) {
            if (audioRouter != null){
                audioRouter.setRoute(AudioRouter.Route.SPEAKER_PHONE);
                speakerModeButton.setImageResource(R.drawable.ic_hearing_text_white_24px);
                Toast.makeText(this, getString(R.string.speaker_mode_msg), Toast.LENGTH_SHORT).show();
            }
        } else {
            boolean isSpeakerPhoneOn = audioRouter.isSpeakerPhoneOn();
            if (audioRouter != null && isSpeakerPhoneOn) {
                audioRouter.setRoute(AudioRouter.Route.EARPIECE);
                speakerModeButton.setImageResource(R.drawable.ic_speaker_phone_text_white_24px);
                Toast.makeText(this, getString(R.string.headphone_mode_msg), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setRecordTimeVisible(boolean visible) {
        if (visible) {
            recordTimeLayout.setVisibility(View.VISIBLE);
        } else {
            recordTimeLayout.setVisibility(View.GONE);
        }
    }


    private void applyPremiumLayout() {
        // Premium: no banner; premium controls, close and eco are visible; the recording bar is
        // hidden; zoom scale is 1 to 12. Free: a banner loads into the ad container, premium
        // controls are hidden, the 10 s recording bar is shown, and scale is 1 to 1.5.
        if (IapManager.isPremium()) {
            adContainer.setVisibility(View.GONE);
            bannerAd = null;
            premiumTabButton.setVisibility(View.VISIBLE);
            brightnessButton.setVisibility(View.VISIBLE);
            resolutionButton.setVisibility(View.VISIBLE);
            zoomInButton.setVisibility(View.VISIBLE);
            zoomOutButton.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
            ecoButton.setVisibility(View.VISIBLE);
            recordProgress.setVisibility(View.GONE);
            remoteVideoLayout.setScaleRange(1.0f, 12.0f);
        } else {
            adContainer.setVisibility(View.VISIBLE);
            if (bannerAd == null) {
                bannerAd = new BannerAd(
                        CCTV_view_Activity.this,
                        adContainer,
                        getString(R.string.facebook_ad_unit_id_banner),
                        getString(R.string.admob_unit_cctv_view_banner));
            }
            // Close and eco become visible once the banner reports a message or a status,
            // whichever comes first.
            bannerAd.load(new ProgressCallback() {
                @Override
                public void onCount(int count) {

                }

                @Override
                public void onMessage(String msg) {
                    closeButton.setVisibility(View.VISIBLE);
                    ecoButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onStatus(int status) {
                    closeButton.setVisibility(View.VISIBLE);
                    ecoButton.setVisibility(View.VISIBLE);
                }
            });
            premiumTabButton.setVisibility(View.GONE);
            brightnessButton.setVisibility(View.GONE);
            resolutionButton.setVisibility(View.GONE);
            zoomInButton.setVisibility(View.GONE);
            zoomOutButton.setVisibility(View.GONE);
            recordProgress.setVisibility(View.VISIBLE);
            remoteVideoLayout.setScaleRange(1.0f, 1.5f);
        }
    }


    private void applyPremiumCredit() {
        // Spends one credit for premium in this session, only when remote config enables the
        // reward and the fetched credit is above 0. For example, a credit of 3 is written back as
        // 2, and only a successful write activates the premium features.
        try {
            RemoteConfigManager manager1 = new RemoteConfigManager();
            boolean rewardCredit = manager1.isRewardEnabled();
            if (!rewardCredit) {
                return;
            }
            CreditManager manager = new CreditManager();
            manager.getCredit(this, new CreditManager.GetCreditCallback() {
                @Override
                public void onCredit(int credit) {
                    if (credit > 0) {
                        CreditManager manager = new CreditManager();
                        manager.setCredit(CCTV_view_Activity.this, credit-1, new CreditManager.SetCreditCallback() {
                            @Override
                            public void onSet(boolean state) {
                                if (state) {
                                    activatePremiumCredit();
                                }
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            // Catches exceptions thrown while starting the check; the callbacks run later, outside
            // this try.
            CrashReporter.logJson("GN_CCTV_view_Act", "Premium_Credit_Apply", "Error");
            CrashReporter.recordException(e);
        }
    }


    private void activatePremiumCredit() {
        // Skipped if the screen is finishing, inactive or destroyed, since the credit callbacks
        // can arrive after close.
        if (isFinishing() || !isActive || isDestroyed()) return;

        Toast.makeText(CCTV_view_Activity.this, R.string.credit_premium_cctvview, Toast.LENGTH_SHORT).show();
        AnalyticsLogger.logCustom("PREMIUM_BY_CREDIT");

        creditButton.setVisibility(View.VISIBLE);
        premiumTabButton.setVisibility(View.VISIBLE);
        brightnessButton.setVisibility(View.VISIBLE);
        resolutionButton.setVisibility(View.VISIBLE);
        zoomInButton.setVisibility(View.VISIBLE);
        zoomOutButton.setVisibility(View.VISIBLE);
        // Credit premium allows scale up to 4 instead of 12, leaves the banner in place, and does
        // not change the recording limits, which still check IapManager.isPremium.
        remoteVideoLayout.setScaleRange(1.0f, 4.0f);
    }


    private void setMicMuted(boolean isMuted) { /** MicMute */
        // Acts only when a local audio track exists, setting the icon and the track state
        // together.
        if (rtcClient.getLocalAudioTrack() != null) {
            if (isMuted) {
                CrashReporter.logField("GN_CCTV_view_Act", "Button:mic_bt = MUTE ON");
                micButton.setImageResource(R.drawable.ic_mic_off_white_24dp);
                rtcClient.setLocalAudioEnabled(false);
            } else {
                CrashReporter.logField("GN_CCTV_view_Act", "Button:mic_bt = MUTE OFF");
                micButton.setImageResource(R.drawable.ic_mic_white_24dp);
                rtcClient.setLocalAudioEnabled(true);
            }
        }
    }


    private void setSpeakerMuted(boolean isMuted) /** SpeakerMute */ {
        // Acts only when a remote audio track exists, setting the icon and the remote audio state
        // together.
        if (rtcClient.getRemoteAudioTrack() != null) {
            if (isMuted) {
                CrashReporter.logField("GN_CCTV_view_Act", "Button:Speaker_bt = Speaker ON");
                speakerButton.setImageResource(R.drawable.ic_volume_off_white_24dp);
                rtcClient.setRemoteAudioEnabled(false);
            } else {
                CrashReporter.logField("GN_CCTV_view_Act", "Button:Speaker_bt = Speaker OFF");
                speakerButton.setImageResource(R.drawable.ic_volume_up_white_24dp);
                rtcClient.setRemoteAudioEnabled(true);
            }
        }
    }


    private void setDimVisible(boolean show) {
        // Looks up RelativeLayout_CCTV_dim only when the field is null; onCreate has already
        // assigned RelativeLayout_login_dim. Showing the dim disables back until it is hidden.
        if (dimLayout == null) {
            dimLayout = (RelativeLayout) findViewById(R.id.RelativeLayout_CCTV_dim);
        }
        if (show) {
            dimLayout.setVisibility(View.VISIBLE);
            backEnabled = false;
        } else {
            dimLayout.setVisibility(View.GONE);
            backEnabled = true;
        }
    }


    private void showMessage(final String msg,
                             final boolean showProgress, final int delay,
                             final boolean keepProgress) {

        // Same display rules as showMessageThen but without a callback. It does nothing once the
        // activity is finishing or destroyed.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        synchronized(this){
            if (msg != null && messageText != null) messageText.setText(msg);
            if (showProgress)  {
                if (messageLayout != null) messageLayout.setVisibility(View.VISIBLE);
            }
            else if (delay > 0){
                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (messageLayout != null)
                                    messageLayout.setVisibility(View.GONE);
                            }
                        },
                        delay
                );
            }
            else if (messageLayout != null) messageLayout.setVisibility(View.GONE);
            if (keepProgress) {
                if (smallProgress != null) smallProgress.setVisibility(View.VISIBLE);
            }
            else if (smallProgress != null) smallProgress.setVisibility(View.GONE);
            return;
        }

    }

    private int getSavedVolume() {
        // Parses the volume preference string. Mute stores 0, and the seek bar stores the value
        // from its last drag.
        return Integer.parseInt(new AppPrefs(this).getString("volume"));
    }


    /**
     * Stops play-time counting, stats polling and the banner. Unless the pause is for a reward ad
     * or the app is in multi-window mode, leaving the screen ends the session: the live record is
     * removed and closeConnection runs.
     */
    @Override
    protected void onPause() {
        CrashReporter.logField("GN_CCTV_view_Act", "onPause");
        super.onPause();
        if (playChronometer != null) {
            playChronometer.stop();
        }
        if (rtcStats != null) {
            rtcStats.pause();
        }
        if (bannerAd != null) {
            bannerAd.pause();
        }
        // isInMultiWindowMode exists from API 24, so older versions always count as not in
        // multi-window mode.
        boolean inMultiWindow = false;
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.N)
        {
            inMultiWindow = isInMultiWindowMode();
        }

        if (!pausedForAd && !inMultiWindow) {

            String USER_ID = new AppPrefs(this).getUserIdOrExit();
            new UserDatabase().removeOnlive(USER_ID, IapManager.isPremium(), isP2P);

            closeConnection();
            Toast.makeText(this, R.string.close_cctv_view, Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        CrashReporter.logField("GN_CCTV_view_Act", "onUserLeaveHint()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        }
    }

    /**
     * Sets isActive, restarts play time from elapsedSec, starts stats polling with 2000, and
     * resumes the banner.
     */
    @Override
    protected void onResume() {
        isActive = true;
        CrashReporter.logField("GN_CCTV_view_Act", "onResume");
        super.onResume();

        if (playChronometer != null) {
            if (elapsedSec == 0) {
                resumeBase = SystemClock.elapsedRealtime();
            } else {
                // Example: elapsedSec 125 gives a base 125000 ms before now, so the chronometer
                // reads 2:05 and the tick listener continues from 125.
                resumeBase = SystemClock.elapsedRealtime() - elapsedSec * 1000;
            }
            playChronometer.setBase(resumeBase);
            playChronometer.setOnChronometerTickListener(tickListener);
            playChronometer.start();
        }
        if (rtcStats != null) {
            rtcStats.start(2000);
        }
        if (bannerAd != null) {
            bannerAd.resume();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    public void onBackPressed() {
        // Presses within 2000 ms of the last accepted back are ignored, as are presses while the
        // dim overlay is up. Before the automatic capture completes, a toast asks the user to
        // wait.
        if (SystemClock.elapsedRealtime() - lastBackTime < 2000 ) return;
        if (backEnabled) {
            if (screenshotDone) {
                // super.onBackPressed finishes the activity, which later leads to onPause. The
                // finishing flag makes closeConnection run only once across both paths.
                super.onBackPressed();
                CrashReporter.logField("GN_CCTV_view_Act", "onBackPressed()");
                lastBackTime = SystemClock.elapsedRealtime();
                closeConnection();
            } else {
                Toast.makeText(this, getString(R.string.wait_screenshot),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private long lastBackTime=0;
    /**
     * 연결 결과를 보고하고 세션을 정리한 뒤 화면을 종료
     */
    private void closeConnection() {

        // One-shot guard: every exit path calls this method, and only the first call proceeds.
        if(finishing) return;
        finishing = true;

        CrashReporter.logField("GN_CCTV_view_Act", "Finish_WebRTC_Connect()");
        if (soundTimer != null) {
            soundTimer.cancel();
        }

        // The report runs before disposal because it sends analytics messages over the still-open
        // session.
        reportConnectionResult();

        String USER_ID = new AppPrefs(this).getUserIdOrExit();

        if (rtcClient != null) {
            String tag = rtcClient.getSessionTag();
            String client = rtcClient.getClientId();
            // Signals for the client id and the session tag are cleared only when a tag exists.
            if (tag != null) {
                ConnectionGate.clearSignal(USER_ID, client);
                ConnectionGate.clearSignal(USER_ID, tag);
            }

            // Finishing happens in the dispose callback: rtcClient is nulled, the manager is
            // released, result 4002 is set, and the static closeListener is told whether
            // elapsedSec reached global_ads_cctv_close_sec (default 60). For example, 45 seconds
            // gives false.
            rtcClient.dispose(new RtcSession.DestroyCallback() {
                @Override
                public void onDestroy() {

                    rtcClient = null;
                    EzRtcManager2.getInstance().release();

                    setResult(4002);
                    finish();
                    if (closeListener != null) {
                        int adsCctviewCloseSec = new AppPrefs(CCTV_view_Activity.this)
                                .getInt("global_ads_cctv_close_sec", 60);
                        if (elapsedSec >= adsCctviewCloseSec) {
                            closeListener.onAdClosed(true);
                        } else {
                            closeListener.onAdClosed(false);
                        }
                        closeListener = null;
                    }
                }
            });
        }
    }

    private void reportConnectionResult() {
        // Success means the first frame was rendered. On success it clears the WifiLockState flag,
        // sends and records success, and uploads bandwidth stats. On failure it sets the flag,
        // sends and records failure, and logs a BLACK_SCREEN event.
        try {
            if(firstFrameRendered) {
                // wifiLockHeld is a shared static flag: cleared after a session that rendered
                // video, set after one that did not.
                WifiLockState.wifiLockHeld = false;
                if (rtcClient != null) {
                    rtcClient.sendData("analytics_send_success");
                }
                new UserDatabase().recordAnalyticsSuccess(false);
                try {
                    if(statsHelper!=null) {
                        if (isP2P) {
                            statsHelper.setCameraType("P2P");
                        } else {
                            statsHelper.setCameraType("R2R");
                        }
                        // setVersion receives the frame height as text.
                        statsHelper.setVersion(""+frameHeight);
                        String summary = statsHelper.summary();
                        UserDatabase database = new UserDatabase();
                        database.setBandwidthStat(this, summary);

                        // Average bandwidth is multiplied by 1000 and truncated, so 0.3527 becomes
                        // 352. Event keys carry frameWidth, as in KOR_AVG_BANDWIDTH640.
                        float average_bandwidth = statsHelper.getAverage();
                        average_bandwidth = average_bandwidth * 1000;
                        long long_average = (long) average_bandwidth;
                        if (DeviceUtils.isKorean(this)) {
                            AnalyticsLogger.logCustomLong(
                                    "ESTIMATED_BANDWIDTH",
                                    "KOR_AVG_BANDWIDTH"+frameWidth,
                                    long_average
                            );
                        } else {
                            AnalyticsLogger.logCustomLong(
                                    "ESTIMATED_BANDWIDTH",
                                    "ENG_AVG_BANDWIDTH"+frameWidth,
                                    long_average
                            );
                        }

                        String code = new AppPrefs(this).getString("netloc_countrycode", null);
                        String net_loc_region = new AppPrefs(this).getString("netloc_regionname", null);
                        String net_loc_isp = new AppPrefs(this).getString("netloc_isp", null);
                        // Spaces are removed from the ISP name before it goes into an event key.
                        if (net_loc_isp != null) {
                            net_loc_isp = net_loc_isp.replace(" ","");
                        }
                        String networkType = DeviceUtils.getNetworkType(this);

                        if (code != null && net_loc_region != null) {
                            // KR and US get per-region events; other countries are grouped by
                            // country code. WIFI logs region or country alone. Other network types
                            // need an ISP and add the ISP and network type, as in
                            // region_isp_type_640. Nothing is logged without both a country code
                            // and a region.
                            if (code.equals("KR") || code.equals("US")) {
                                if (networkType.equals("WIFI")) {
                                    AnalyticsLogger.logCustomLong(
                                            "BANDWIDTH_WIFI_" + code,
                                            net_loc_region+"_"+frameWidth,
                                            long_average
                                    );
                                } else if (net_loc_isp != null) {
                                    AnalyticsLogger.logCustomLong(
                                            "BANDWIDTH_MOBILE_" + code,
                                            net_loc_region + "_" + net_loc_isp+"_"+networkType+"_"+frameWidth,
                                            long_average
                                    );
                                }
                            } else {
                                if (networkType.equals("WIFI")) {
                                    AnalyticsLogger.logCustomLong("BANDWIDTH_WIFI_OTHERS",
                                            code+"_"+frameWidth,
                                            long_average
                                    );
                                } else if (net_loc_isp != null) {
                                    AnalyticsLogger.logCustomLong(
                                            "BANDWIDTH_MOBILE_OTHERS",
                                            code+"_"+net_loc_isp+"_"+networkType+"_"+frameWidth,
                                            long_average
                                    );
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    CrashReporter.recordException(ex);

                }
            } else {
                WifiLockState.wifiLockHeld = true;
                if (rtcClient != null) {
                    rtcClient.sendData("analytics_send_fail");
                }
                new UserDatabase().recordAnalyticsFail(this, false);

                String USER_ID = new AppPrefs(this).getUserIdOrExit();
                String DEVICE_NAME = DeviceUtils.getSanitizedModel();
                String NETWORK_TYPE = DeviceUtils.getNetworkType(this);
                // When remote config supplies a process list, the name of a matching running app
                // is added as OTHER_CCTV_APP. Otherwise the event has three fields.
                String[] arr = new RemoteConfigManager().getAppRunCheck();
                if ( arr != null) {
                    String value = DeviceUtils.findRunningProcess(this, arr);
                    if (value == null) {
                        AnalyticsLogger.logCustomAttributes("BLACK_SCREEN",
                                new String[]{
                                        "USER_ID",
                                        "DEVICE_MODE",
                                        "NETWORK_TYPE"
                                },
                                new String[]{
                                        USER_ID,
                                        DEVICE_NAME,
                                        NETWORK_TYPE
                                });
                    } else {
                        AnalyticsLogger.logCustomAttributes("BLACK_SCREEN",
                                new String[]{
                                        "USER_ID",
                                        "DEVICE_MODE",
                                        "NETWORK_TYPE",
                                        "OTHER_CCTV_APP"
                                },
                                new String[]{
                                        USER_ID,
                                        DEVICE_NAME,
                                        NETWORK_TYPE,
                                        value
                                });
                    }
                } else {
                    AnalyticsLogger.logCustomAttributes("BLACK_SCREEN",
                            new String[]{
                                    "USER_ID",
                                    "DEVICE_MODE",
                                    "NETWORK_TYPE"
                            },
                            new String[]{
                                    USER_ID,
                                    DEVICE_NAME,
                                    NETWORK_TYPE
                            });
                }
            }
        } catch (Exception e) {
            CrashReporter.logJson(
                    "GN_CCTV_view_Act",
                    "Finish_WebRTC_Connect()",
                    "Check Connection Success or Failure");
            CrashReporter.recordException(e);
        }
    }

    /**
     * 화면 캡쳐
     */
    private void captureScreenshot(final String fileNamePrefix) {

        // Automatic capture after the first frame. It marks snapshotBusy, shows the capture
        // message with the small spinner, arms a 15 s fallback and saves the next frame as
        // prefix.png. On either path it sets screenshotDone, shows its message for 1000 ms, then
        // shows the frame size and clears snapshotBusy.
        snapshotBusy = true;

        showMessage(getString(R.string.cctv_view_msg_screen_capture), true, 0, true);
        // Only the save callback below cancels this local fallback handler.
        final Handler handler = new Handler();
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {

                        screenshotDone = true;
                        String msg = getString(R.string.cctv_view_msg_screen_capture_fail);
                        showMessageThen(
                                msg, false, 1000, true,
                                new CCTV_view_Activity.MessageCallback() {
                                    @Override
                                    public void onDone() {
                                        String tmp = LocaleText.chooseByLanguage(
                                                                CCTV_view_Activity.this, "해상도:", "Size:")
                                                        +" "+frameWidth+"x"+frameHeight;


                                        showMessage(tmp, true, 0, false);
                                        snapshotBusy = false;
                                    }
                                }
                        );

                    }
                },
                15000
        );
        remoteView.addFrameListener(new EglRenderer.FrameListener() {
            @Override
            public void onFrame(Bitmap bitmap) {
                // No file is written if the screen is already closing when the frame arrives.
                if(isFinishing() || isDestroyed()) return;
                SnapshotSaver saver = new SnapshotSaver(CCTV_view_Activity.this);
                saver.setFileName(fileNamePrefix+".png")
                        .saveImage(
                                bitmap,
                                new SaveCallbackHolder.ResultCallback(){

                                    @Override
                                    public void onResult(boolean result) {
                                        // Cancels the 15 s fallback so the failure message is not
                                        // shown after a save.
                                        handler.removeCallbacksAndMessages(null);
                                        screenshotDone = true;
                                        String msg = getString(R.string.complete_screenshot);
                                        showMessageThen(
                                                msg, false, 1000, true,
                                                new CCTV_view_Activity.MessageCallback() {
                                                    @Override
                                                    public void onDone() {
                                                        String tmp = getString(R.string.cctv_view_msg_resolution)
                                                                +" "+frameWidth+"x"+frameHeight;
                                                        showMessage(tmp, true, 0, false);
                                                        snapshotBusy = false;
                                                    }
                                                }
                                        );
                                    }
                                }
                        );

            }

        }, 1);
    }


    /////////////////////////////////////////////////////
    // Clean up
    @Override
    protected void onDestroy() {
        // Logs the session length, then releases listeners, views and native objects, and clears
        // isActive just before super.onDestroy.
        CrashReporter.logField("GN_CCTV_view_Act", "onDestroy()");

        String duration = "DURATION";
        long local = elapsedSec;
        AnalyticsLogger.logCustomLong("CCTV_CONNECT", duration, local);
        String USER_ID = new AppPrefs(this).getUserIdOrExit();
        String version = "Free_Version";
        if (IapManager.isPremium()) {
            version = "Premium_Version";
        }

        // Duration buckets: 24 h or more logs More_24_hour. From 1 h it logs the largest whole
        // hour, so 7400 s gives More_2_hour. From 10 min it logs the largest multiple of 10 min,
        // so 1500 s gives More_20_min. Below that it logs whole minutes, so 250 s gives
        // More_4_min. Each label ends in _P2P or _R2R.
        if (86400 <= local) {
            if (isP2P) {
                AnalyticsLogger.logCustomString("CCTV_CONNECT", version, "More_24_hour_P2P");
            } else {
                AnalyticsLogger.logCustomString("CCTV_CONNECT", version, "More_24_hour_R2R");
            }
            AnalyticsLogger.logCustomString("CCTV_CONNECT", "More_24_hour", USER_ID);
        } else if (3600 <= local && local < 86400) {
            // Counts down from 24 and stops at the first hour the session reached. Example: 19000
            // s gives i = 5, because 18000 ≤ 19000 < 21600. That logs More_5_hour plus a per-user
            // More_5_hour event; 36000 s or more adds a per-user More_10_hour event instead.
            for (int i = 24; i > 0; i--) {
                if (local >= i*60*60) {
                    if (isP2P) {
                        AnalyticsLogger.logCustomString("CCTV_CONNECT", version, "More_"+ i +"_hour_P2P");
                    } else {
                        AnalyticsLogger.logCustomString("CCTV_CONNECT", version, "More_"+ i +"_hour_R2R");
                    }
                    if (local >= 10*60*60) {
                        AnalyticsLogger.logCustomString("CCTV_CONNECT", "More_10_hour", USER_ID);
                        break;
                    } else if (local < 10*60*60) {
                        if (5*60*60 <= local) {
                            AnalyticsLogger.logCustomString("CCTV_CONNECT", "More_5_hour", USER_ID);
                        }
                    }
                    break;
                }
            }
        } else if (600 <= local && local < 3600) {
            for (int i = 60; i >= 10; i = i - 10) {
                if (local >= i*60) {
                    if (isP2P) {
                        AnalyticsLogger.logCustomString("CCTV_CONNECT", version, "More_"+ i +"_min_P2P");
                    } else {
                        AnalyticsLogger.logCustomString("CCTV_CONNECT", version, "More_"+ i +"_min_R2R");
                    }
                    break;
                }
            }
        } else if (local < 600) {
            for (int i = 10; i >= 0; i--) {
                if (local >= i*60) {
                    if (isP2P) {
                        AnalyticsLogger.logCustomString("CCTV_CONNECT", version, "More_"+i+"_min_P2P");
                    } else {
                        AnalyticsLogger.logCustomString("CCTV_CONNECT", version, "More_"+i+"_min_R2R");
                    }
                    break;
                }
            }
        }
        /**
         * Activity Brodcast Runtime Receiver 해제
         */
        if (adHelper != null) {
            // The receiver is unregistered first, so no broadcast reaches views that are cleared
            // below.
            adHelper.unregister(this);
            adHelper = null;
        }

        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }

        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer = null;
        }

        // An active recording is stopped with automatic true, which suppresses the playback
        // dialog. This must run before recordingActive and recordButton are nulled below.
        if (recordingActive.get()) {
            CrashReporter.reportPairFailure("GN_CCTV_view_Act","onDestroy()","Video Recording Still doing");
            stopRecording(true);
        }
        // The renderer was initialised with eglBase's context, so it is released before eglBase
        // itself.
        if (remoteView != null) {
            remoteView.release();
            remoteView = null;
        }
        if (remoteVideoLayout != null) {
            remoteVideoLayout.setOnClickListener(null);
            remoteVideoLayout = null;
        }
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
        if (rtcInfoDialog != null) {
            if (rtcInfoDialog.isShowing()) {
                rtcInfoDialog.dismiss();
            }
            rtcInfoDialog = null;

        }
        if (audioRouter != null) {
            audioRouter.stop(this);
            audioRouter = null;
        }
        brightnessDialog = null;
        resolutionDialog = null;

        if (connectHandler != null) {
            connectHandler.removeCallbacksAndMessages(null);
            connectHandler = null;
        }
        if (rtcStats != null) {
            rtcStats.release();
            rtcStats = null;
        }
        if (nightDialog != null) {
            if (nightDialog.isShowing()) {
                nightDialog.dismiss();
            }
            nightDialog = null;
        }

        if (audioDialog != null) {
            audioDialog.setOnDismissListener(null);
            if (audioDialog.isShowing()) {
                audioDialog.dismiss();
            }
            audioDialog = null;
        }

        // Removes the pending record press task and any other callbacks before dropping the
        // handler.
        if (uiHandler != null) {
            if (recordTask != null) {
                uiHandler.removeCallbacks(recordTask);
                recordTask = null;
            }
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
        if(playChronometer != null) {
            playChronometer.stop();
            playChronometer.setOnChronometerTickListener(null);
            playChronometer = null;
        }
        if(recordChronometer != null) {
            recordChronometer.stop();
            recordChronometer.setOnChronometerTickListener(null);
            recordChronometer = null;
        }
        if(volumeSeekBar != null) {
            volumeSeekBar.setOnSeekBarChangeListener(null);
            volumeSeekBar = null;
        }
        if (snapshotHandler != null) {
            snapshotHandler.removeCallbacksAndMessages(null);
            snapshotHandler = null;
        }
        if (soundTimer != null) {
            soundTimer.cancel();
            soundTimer = null;
        }

        vibrator = null;
        deviceName = null;
        scalingType = null;
        statsHelper = null;
        statsListener = null;
        tickListener = null;
        recordingActive = null;
        recordTimeLayout = null;
        noticeText = null;

        messageLayout = null;
        messageText = null;

        statusText = null;
        candidateTypeText = null;
        soundProgressText = null;

        if (nightRequestButton != null) {
            nightRequestButton.setOnClickListener(null);
        }
        nightRequestButton = null;
        if (micButton != null) {
            micButton.setOnClickListener(null);
        }
        micButton = null;

        if (fullScreenButton != null) {
            fullScreenButton.setOnClickListener(null);
        }
        fullScreenButton = null;
        if (rtcInfoButton != null) {
            rtcInfoButton.setOnClickListener(null);
        }
        rtcInfoButton = null;
        if (closeButton != null) {
            closeButton.setOnClickListener(null);
        }
        closeButton = null;
        if (zoomInButton != null) {
            zoomInButton.setOnClickListener(null);
        }
        zoomInButton = null;

        if (zoomOutButton != null) {
            zoomOutButton.setOnClickListener(null);
        }
        zoomOutButton = null;

        if (snapshotButton != null) {
            snapshotButton.setOnClickListener(null);
        }
        snapshotButton = null;

        if (recordButton != null) {
            recordButton.setOnTouchListener(null);
        }
        recordButton = null;
        if (soundVolumeButton != null) {
            soundVolumeButton.setOnClickListener(null);
        }
        soundVolumeButton = null;

        if (soundStopButton != null) {
            soundStopButton.setOnClickListener(null);
        }
        soundStopButton = null;

        if (resolutionButton != null) {
            resolutionButton.setOnClickListener(null);
        }
        resolutionButton = null;

        if (brightnessButton != null) {
            brightnessButton.setOnClickListener(null);
        }
        brightnessButton = null;

        if (creditButton != null) {
            creditButton.setOnClickListener(null);
        }
        creditButton = null;

        if (ecoButton != null) {
            ecoButton.setOnClickListener(null);
        }
        ecoButton = null;

        if (speakerModeButton != null) {
            speakerModeButton.setOnClickListener(null);
        }
        speakerModeButton = null;

        if (speakerButton != null) {
            speakerButton.setOnClickListener(null);
        }
        speakerButton = null;

        if (premiumTabButton != null) {
            premiumTabButton.setOnClickListener(null);
        }
        premiumTabButton = null;
        if (ttsButton != null) {
            ttsButton.setOnClickListener(null);
        }
        if (cameraSwitchButton != null) {
            cameraSwitchButton.setOnClickListener(null);
        }
        if (flashButton != null) {
            flashButton.setOnClickListener(null);
        }
        if (rotateButton != null) {
            rotateButton.setOnClickListener(null);
        }
        if (nightTabButton != null) {
            nightTabButton.setOnClickListener(null);
        }


        if (nightPrevButton != null) {
            nightPrevButton.setOnClickListener(null);
        }

        if (nightSettingButton != null) {
            nightSettingButton.setOnClickListener(null);
        }

        if (premiumPrevButton != null) {
            premiumPrevButton.setOnClickListener(null);
        }
        premiumPrevButton = null;

        if (amplifyButton != null) {
            amplifyButton.setOnClickListener(null);
        }
        if (recordTabButton != null) {
            recordTabButton.setOnClickListener(null);
        }

        if (recordPrevButton != null) {
            recordPrevButton.setOnClickListener(null);
        }

        if (soundTabButton != null) {
            soundTabButton.setOnClickListener(null);
        }

        if (soundPrevButton != null) {
            soundPrevButton.setOnClickListener(null);
        }


        ttsButton = null;
        cameraSwitchButton = null;
        flashButton = null;
        rotateButton = null;
        nightTabButton = null;
        nightPrevButton = null;
        nightSettingButton = null;
        amplifyButton = null;

        recordTabButton = null;
        recordPrevButton = null;
        soundTabButton = null;
        soundPrevButton = null;


        dimLayout = null;

        viewFlipper = null;

        nightStateIcon = null;

        amplifyStateIcon = null;

        receiveBytesText = null;

        ////////////////////////////////////////////////////////////////////////////
        /**
         * 영상기록 Progress
         */
        recordProgress = null;

        ////////////////////////////////////////////////////////////////////////////
        /**
         * 사운드 재생 Progress
         */
        soundProgress = null;

        ////////////////////////////////////////////////////////////////////////////
        /**
         * 스몰 Progress
         */
        smallProgress = null;

        ////////////////////////////////////////////////////////////////////////////
        /**
         * 볼륨조절 SeekBar
         */
        volumeSeekBar = null;


        ////////////////////////////////////////////////////////////////////////////
        /**
         * 현재 activity가 작동하고 있는지 외부 activity에서 확인하기 위한 flag
         */
        isActive = false;

        super.onDestroy();
    }

    /**
     * When focus returns, the renderer is re-attached if the remote stream has exactly one video
     * track and that track reports getRedenere_size of 0. Any exception is logged and swallowed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        CrashReporter.logField("GN_CCTV_view_Act", "onWindowFocusChanged()");
        super.onWindowFocusChanged(hasFocus);
        try {
            if (!isFinishing() && hasFocus) {
                if(rtcClient!=null) {
                    if (rtcClient.getRemoteStream() != null) {
                        if (rtcClient.getRemoteStream().videoTracks.size() == 1) {
                            if (rtcClient.getRemoteVideoTrack().getRedenere_size() == 0) {
                                rtcClient.getRemoteVideoTrack().addRenderer(new VideoRenderer(rtcClient.getRemoteRenderer()));
                                CrashReporter.logField("GN_CCTV_view_Act", "onWindowFocusChanged(): addRenderer()");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            CrashReporter.logField(
                    "GN_CCTV_view_Act",
                    "onWindowFocusChanged() exception=" + e.getMessage());
            CrashReporter.recordException(e);
        }

    }


    private void startRecording() {
        // A VideoRecorder is created only when none exists. It gets the static frame size and
        // rotation, a timestamp name and the shared EGL context, and includes audio when the
        // session has remote audio.
        if (videoRecorder == null) {
            boolean hasAudio = rtcClient.hasRemoteAudio();
            videoRecorder = new VideoRecorder(hasAudio);
            String timeStamp2 = DeviceUtils.getTimestampFileName();
            videoRecorder.startRecording(
                    this,
                    frameWidth,
                    frameHeight,
                    frameRotation,
                    timeStamp2,
                    eglBase.getEglBaseContext(),
                    new VideoRecorder.RecordingCallback() {
                        @Override
                        public void onRecordingFinished(
                                final boolean stopRequested,
                                final File savedMp4File) {
                            // The recorder reference is cleared first, so the next recording
                            // creates a new one.
                            videoRecorder = null;
                            // The path handed to the media scanner is the saved file's path with
                            // .mp4 appended.
                            final String url = savedMp4File.getPath() + ".mp4";

                            if(isFinishing() || isDestroyed()) return;

                            // Tell the media scanner about the new file so that it is
                            // immediately available to the user.
                            MediaScannerConnection.scanFile(
                                    CCTV_view_Activity.this,
                                    new String[]{
                                            url
                                    },
                                    null,
                                    null
                            );

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    recordChronometer.stop();
                                    setRecordTimeVisible(false);

                                    // The finish toast is skipped for recordings of 1000 ms or
                                    // less. The playback dialog opens only when the stop was not
                                    // flagged as automatic.
                                    if (SystemClock.elapsedRealtime() - recordStartTime > 1000) {
                                        Toast.makeText(CCTV_view_Activity.this,
                                                getString(R.string.recording_finish_msg),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                    if (!stopRequested && savedMp4File != null) {
                                        if(isFinishing() || isDestroyed()) return;
                                        VideoPlayDialog dlg =
                                                new VideoPlayDialog(CCTV_view_Activity.this, savedMp4File);
                                        dlg.show();
                                    }
                                }
                            });
                        }
                    }
            );
        }
        /**
         * video Listener
         */
        remoteView.addContinuousFrameListener(new EglRenderer.DrawListener() {
            @Override
            public void onFrame(
                    VideoRenderer.I420Frame i420Frame,
                    int[] samplingViewportWidth,
                    float[] samplingViewportHeight,
                    int w, int h) {

                // Frames are forwarded only while a recorder exists and recording is on.
                // stopRecording removes this listener.
                if (videoRecorder != null && recordingActive.get()) {

                    FrameInfo videoData = new FrameInfo();

                    videoData.frame = i420Frame;

                    if (videoData.frame.yuvPlanes == null) {
                        CrashReporter.logField("GN_CCTV_view_Act",
                                "start_recording_with_videoaudio(): videoData.frame.yuvPlanes == null"
                        );
                    }

                    // The listener's two arrays are stored as offsets and scales, with w and h as
                    // the frame size.
                    videoData.offsets = samplingViewportWidth;
                    videoData.scales = samplingViewportHeight;
                    videoData.width = w;
                    videoData.height = h;
                    videoRecorder.addVideoFrame(videoData);
                }
            }
        }, 1f);

        /**
         * Audio Listener
         */
        WebRtcAudioTrack.addAudioTrackListener(new WebRtcAudioTrack.AudioTrackListener() {
            @Override
            public void onByteBufferReceived(ByteBuffer byteBuffer){

                // flip() puts the filled buffer into read mode, and duplicate() gives the recorder
                // its own position and limit over the same bytes. Each sample is stamped with
                // System.nanoTime on arrival.
                if (videoRecorder != null && recordingActive.get()) {
                    byteBuffer.flip();
                    FrameBuffer audioData = new FrameBuffer();
                    audioData.buffer = byteBuffer.duplicate();
                    audioData.timestamp = System.nanoTime();
                    videoRecorder.addAudioSample(audioData);
                }
            }
        });
    }



    private void stopRecording(boolean automatic) {
        // Resets the button and timer, flags the recorder to stop with automatic passed through as
        // stop-requested (which decides the playback dialog), and removes both listeners.
        // recordingActive is cleared even when no recorder exists.
        recordButton.setImageResource(R.drawable.ic_record2_white);
        recordChronometer.stop();
        if (videoRecorder != null) {
            CrashReporter.logField("GN_CCTV_view_Act", "Video Record:  Stop recording");
            videoRecorder.setStopRequested(automatic);
            remoteView.removeContinuousFrameListener();
            WebRtcAudioTrack.removeAudioTrackListener();
        }
        recordingActive.set(false);
    }



    private void reportPlayTime(final long elapsedTime) {
        // Reads this user's live record through listenOnlive. An existing record supplies
        // renewal_sec for adRenewalSec, and its force_close flag closes the session; otherwise the
        // current play time is written back. With no record, a new one is created with the
        // language, play time, force_close false and the current adRenewalSec. Database errors are
        // ignored.
        final String USER_ID = new AppPrefs(this).getUserIdOrExit();
        new UserDatabase().listenOnlive(
                USER_ID,
                IapManager.isPremium(),
                isP2P,
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            AppSettings settings = snapshot.getValue(AppSettings.class);
                            if (settings != null) {
                                adRenewalSec = settings.renewal_sec;
                                if (settings.force_close) {
                                    closeConnection();
                                } else {
                                    settings.playtime = elapsedTime;
                                    snapshot.getRef().setValue(settings.toMap());
                                }
                            }
                        } else {
                            AppSettings settings = new AppSettings();
                            settings.language = DeviceUtils.getSystemLanguageName();
                            settings.playtime = elapsedTime;
                            settings.force_close = false;
                            settings.renewal_sec = adRenewalSec;
                            snapshot.getRef().setValue(settings.toMap());
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {

                    }
                }
        );
    }

}

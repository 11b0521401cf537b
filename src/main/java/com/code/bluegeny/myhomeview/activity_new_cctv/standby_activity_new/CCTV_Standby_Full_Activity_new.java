/*
 * Runs a full-screen standby screen that can appear over the lock screen and swaps one of three
 * fragments (camera standby, motion detection, periodic monitoring) into a single container. The
 * chosen mode's ordinal is saved in preferences so that start() can reopen the same page. Intents
 * received at creation and through onNewIntent pick the page and can also start a dimmer. Two
 * registered receivers handle screen-off and user-present, plus "STB_" command actions sent from
 * elsewhere in the app. A CountDownTimer auto-dimmer restarts on resume, touch release, screen
 * lock and dimmer dismissal, and is cancelled on pause, touch down and destroy. Static alive and
 * foreground flags let other code ask whether standby exists or is visible.
 */
package com.code.bluegeny.myhomeview.activity_new_cctv.standby_activity_new;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.MainReceiverRegistry;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.File;

import androidx.appcompat.app.AppCompatActivity;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import fragments.CameraFragment;
import fragments.MotionDetectFragment;
import fragments.PrdMonitoringFragment;
import upload.UploadItem;
import upload.Uploader;
import receiver.ReceiverRegistrar;
import com.code.bluegeny.myhomeview.activity.dimmer.ScreenDimmer;
import com.code.bluegeny.myhomeview.gcm.GcmMessageSender;
import permission.PermissionChecker;

public class CCTV_Standby_Full_Activity_new extends AppCompatActivity {
    private final String TAG = "GN_CCTV_Std_Full_Act_New";

    /** The three pages; the ordinal is what is stored as "Prev_CCTVStanbyMode" and sent as CSFAS_STANDBY_TYPE. */
    public enum StandbyMode { CCTV_STANDBY_MODE, MOTION_DETECT_MODE, PRD_MONITORING_MODE }

    /**
     * Callback held in a single static slot. onDestroy calls it once and then clears it, so each
     * registration serves one destruction, and a later setDestroyListener replaces an earlier one.
     */
    public interface DestroyListener {
        void onDestroy();
    }
    private static DestroyListener destroyListener;
    public static void setDestroyListener(DestroyListener listener) { destroyListener = listener; }

    /**
     * Set true in onCreate and onResume, and false in onPause and onDestroy.
     */
    private static boolean foreground = false;
    public static boolean isForeground() { return foreground; }
    /**
     * Set true in onCreate and onResume, and false only in onDestroy, so it stays true while the
     * screen is paused under a lock or dark screen.
     */
    private static boolean alive = false;
    public static boolean isAlive() { return alive; }

    // Names the keep-alive receiver and the recovery service call (they were written against the
    // other copy of this screen).
    public static boolean isVisible() { return isForeground(); }
    /** Standby exists (shown, or under a locked or dark screen), so the app may open screens. */
    public static boolean isScreenOverlayShown() { return isAlive(); }

    /** Opens standby again in the mode it was last in. */
    public static void start(Context context) {
        // NEW_TASK lets a service or receiver context start the activity. SINGLE_TOP sends the
        // intent to onNewIntent when this screen is already on top, and handleIntent reads the
        // extra either way.
        Intent intent = new Intent(context, CCTV_Standby_Full_Activity_new.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("CSFAS_START_PREV_MODE", true);
        context.startActivity(intent);
    }

    private CameraFragment cameraFragment;
    private MotionDetectFragment motionDetectFragment;
    private PrdMonitoringFragment prdMonitoringFragment;

    private Uploader uploader;

    /**
     * Set by onUserLeaveHint so the next onPause skips its "Pause" report, since "onUserLeaveHint"
     * was already reported. It is reset in onCreate and onResume.
     */
    private boolean leftByUser = false;
    /**
     * Elapsed-realtime timestamp of the last accepted close; onCloseKeyPressed uses it for a 2000
     * ms debounce.
     */
    private long lastCloseClickTime = 0;

    private long getDimTimeout() {
        // If reading the setting throws, the exception is reported and a 30000 ms timeout is used
        // instead.
        try { return DeviceUtils.getDimTimeoutMs(this); } catch (Exception e) { CrashReporter.logException(e); return 30000L; }
    }

    private CountDownTimer autoDimmerTimer;
    private ScreenDimmer dimmer;

    private ReceiverRegistrar receiverRegistrar;

    /**
     * Fragment transactions and dimmer restarts check this first, so work arriving after finish()
     * or destroy is dropped and a warning is logged.
     */
    private boolean isActivityAlive() {
        if (isFinishing() || isDestroyed()) {
            CrashReporter.logWarning(TAG, "IsActivityAlive(): false");
            return false;
        }
        return true;
    }

    private void registerReceivers() {
        // The registrar is created lazily, and both receivers are registered together through it.
        if (receiverRegistrar == null) receiverRegistrar = new ReceiverRegistrar();
        receiverRegistrar.register(this, commandReceiver, screenReceiver);
    }

    private void unregisterReceivers() {
        if (receiverRegistrar != null) receiverRegistrar.unregister(this, commandReceiver, screenReceiver);
        // The field is nulled after unregistering, so a second call does nothing.
        receiverRegistrar = null;
    }

    public static void saveDefaultStandbyMode(Context context) {
        // Resets the stored mode to the camera page's ordinal, so the next start() opens camera
        // standby.
        new AppPrefs(context).putInt("Prev_CCTVStanbyMode", StandbyMode.CCTV_STANDBY_MODE.ordinal());
    }

    /**
     * Stores the mode's ordinal under "Prev_CCTVStanbyMode". For example, MOTION_DETECT_MODE
     * stores 1 and PRD_MONITORING_MODE stores 2; startPrevMode reads the value back.
     */
    private void saveStandbyMode(StandbyMode mode)
    {
        int val = mode.ordinal();
        switch (mode)
        {
            case CCTV_STANDBY_MODE:
                new AppPrefs(this).putInt("Prev_CCTVStanbyMode", val);
                break;
            case MOTION_DETECT_MODE:
                new AppPrefs(this).putInt("Prev_CCTVStanbyMode", val);
                break;
            case PRD_MONITORING_MODE:
                new AppPrefs(this).putInt("Prev_CCTVStanbyMode", val);
                break;
            default:
                new AppPrefs(this).putInt("Prev_CCTVStanbyMode", StandbyMode.CCTV_STANDBY_MODE.ordinal());
                break;
        }
    }

    /**
     * Does nothing when auto-dim is off. Otherwise any running timer is cancelled before a new one
     * starts, so only one countdown is active. With a 30000 ms timeout it ticks about every second
     * and then calls onFinish.
     */
    private void startAutoDimmer()
    {
        boolean autoDimmer = DeviceUtils.isAutoDimEnabled(this);
        long timeOutSec = getDimTimeout();
        if(autoDimmer)
        {
            if(autoDimmerTimer != null)
                autoDimmerTimer.cancel();
            autoDimmerTimer = null;
            autoDimmerTimer = new CountDownTimer(timeOutSec, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    DeviceUtils.logDebug(TAG, "Start_Auto_Dimmer() remain_sec = " + (int)millisUntilFinished / 1000);
                    // If a dimmer is already showing, for example one started by a command, the
                    // countdown is stopped so no second dimmer is stacked on it.
                    boolean dimmerRunning = (dimmer != null) && dimmer.isDimmed();
                    if(dimmerRunning) {
                        cancelAutoDimmer();
                    }
                }
                @Override
                public void onFinish() {
                    DeviceUtils.logDebug(TAG, "Start_Auto_Dimmer(): Start_Dimmer_Activity");
                    // Auto mode uses duration 0, and its dismiss listener calls startAutoDimmer
                    // again, which makes the dim cycle repeat.
                    showDimmer(0, false, true);
                }
            }.start();
        }
    }

    private void startPrevMode()
    {
        // Ordinal 1 opens motion detection and 2 opens periodic monitoring. Any other value,
        // including 0, falls through to camera standby.
        int ordinalMode = getPrevMode();
        if(ordinalMode == StandbyMode.MOTION_DETECT_MODE.ordinal())
        {
            showMotionDetect();
        }
        else if(ordinalMode == StandbyMode.PRD_MONITORING_MODE.ordinal())
        {
            showPrdMonitoring();
        }
        else { showCctvStandby(); }
    }

    private void cancelAutoDimmer()
    {
        // The cancel is posted to the current thread's looper rather than run directly, so it can
        // be called from inside onTick. The runnable reads the field only when it runs, so it
        // cancels whichever timer is current at that moment.
        Handler mHandler = new Handler();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(autoDimmerTimer != null)
                    autoDimmerTimer.cancel();
            }
        });
    }

    /**
     * When nothing has been saved yet, this returns the CCTV standby ordinal, which startPrevMode
     * compares against the StandbyMode ordinals.
     */
    private int getPrevMode() { return new AppPrefs(this).getInt("Prev_CCTVStanbyMode", StandbyMode.CCTV_STANDBY_MODE.ordinal()); }

    /**
     * Called by screenReceiver on both screen-off and user-present. It hides the close button only
     * on fragments whose static isActive flag is set, then restarts the auto-dimmer.
     */
    public void onLockScreen(Context context)
    {
        CrashReporter.logInfo(TAG, "Hide_CloseButton_When_LockScreen()");
        if(!isActivityAlive()) { return; }
        if(cameraFragment!= null && CameraFragment.isActive)
            cameraFragment.hideCloseButton(context);
        if(motionDetectFragment != null && MotionDetectFragment.isActive) { motionDetectFragment.hideCloseButton(context);}
        if(prdMonitoringFragment != null && PrdMonitoringFragment.isActive)
            prdMonitoringFragment.hideCloseButton(context);

        startAutoDimmer();
    }

    public void uploadVideoFailed(String appendFileNameSuffix, String localAbsoluteFilePath)
    {
        // Failure callbacks may arrive off the main thread, so the Toast and the retry run through
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // The activity can finish between the post and the run, so the retry is dropped in
                // that case.
                if(isFinishing() || isDestroyed()) { return; }
                Toast.makeText(CCTV_Standby_Full_Activity_new.this, R.string.upload_gd_failed, Toast.LENGTH_SHORT).show();
                if(uploader != null)
                {
                    // The file is queued again by path into the "SeeCiTV_Motion" folder as
                    // video/mp4.
                    UploadItem uploadItem = new UploadItem();
                    uploadItem.fileName = appendFileNameSuffix;
                    uploadItem.filePath = localAbsoluteFilePath;
                    uploadItem.folder = "SeeCiTV_Motion";
                    uploadItem.mimeType = "video/mp4";
                    uploader.uploadVideo(CCTV_Standby_Full_Activity_new.this, uploadItem);
                }
            }
        });
    }

    public void uploadVideoUriFailed(String appendFileNameSuffix, Uri localAbsoluteFileUri)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if(isFinishing() || isDestroyed()) { return; }
                Toast.makeText(CCTV_Standby_Full_Activity_new.this, R.string.upload_gd_failed, Toast.LENGTH_SHORT).show();
                if(uploader != null)
                {
                    // Same as the path variant, except the item carries a Uri instead of a file
                    // path.
                    UploadItem uploadItem = new UploadItem();
                    uploadItem.fileName = appendFileNameSuffix;
                    uploadItem.uri = localAbsoluteFileUri;
                    uploadItem.folder = "SeeCiTV_Motion";
                    uploadItem.mimeType = "video/mp4";
                    uploader.uploadVideo(CCTV_Standby_Full_Activity_new.this, uploadItem);
                }
            }
        });
    }

    public void uploadPictureFailed(String appendFileNameSuffix, File tempJpgFile)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if(isFinishing() || isDestroyed()) { return; }
                Toast.makeText(CCTV_Standby_Full_Activity_new.this, R.string.upload_gd_failed, Toast.LENGTH_SHORT).show();
                if(uploader != null)
                {
                    // The File is turned into a path, and the item goes to "SeeCiTV_Picture" as
                    // image/jpeg through uploadPicture.
                    String localAbsoluteFilePath = tempJpgFile.getPath();
                    UploadItem uploadItem = new UploadItem();
                    uploadItem.fileName = appendFileNameSuffix;
                    uploadItem.filePath = localAbsoluteFilePath;
                    uploadItem.folder = "SeeCiTV_Picture";
                    uploadItem.mimeType = "image/jpeg";
                    uploader.uploadPicture(CCTV_Standby_Full_Activity_new.this, uploadItem);
                }
            }
        });
    }

    public void uploadPictureUriFailed(String appendFileNameSuffix, Uri localAbsoluteFileUri)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if(isFinishing() || isDestroyed()) { return; }
                Toast.makeText(CCTV_Standby_Full_Activity_new.this, R.string.upload_gd_failed, Toast.LENGTH_SHORT).show();
                if(uploader != null)
                {
                    // Picture retry by Uri, using the same folder and MIME type as the File
                    // variant.
                    UploadItem uploadItem = new UploadItem();
                    uploadItem.fileName = appendFileNameSuffix;
                    uploadItem.uri = localAbsoluteFileUri;
                    uploadItem.folder = "SeeCiTV_Picture";
                    uploadItem.mimeType = "image/jpeg";
                    uploader.uploadPicture(CCTV_Standby_Full_Activity_new.this, uploadItem);
                }
            }
        });
    }


    /**
     * The reply is "RETURN_MOTION_STATE," plus a localized string. When starting, the string
     * depends on the stored front-camera setting. The device name falls back to
     * DeviceUtils.getDeviceName() when none is stored.
     */
    public void sendMotionState(boolean startMd)
    {
        String push = "";
        if(startMd)
        {
            // The front-camera flag only chooses which of two localized "started" strings is sent.
            AppPrefs softwareSettings = new AppPrefs(this);
            boolean useFrontCam = softwareSettings.getBoolean("is_cctv_front_camera_use");
            if(useFrontCam) { push = getString(R.string.MainActivity_Service_Broadcast_2); }
            else { push = getString(R.string.MainActivity_Service_Broadcast_3); }
            push = "RETURN_MOTION_STATE," + push;
        }
        else
        {
            push = "RETURN_MOTION_STATE," + getString(R.string.MainActivity_Service_Broadcast_5);
        }
        String deviceName = new AppPrefs(this).getString("device_name", DeviceUtils.getDeviceName());
        (new GcmMessageSender(this)).sendMessage(this, "0000", deviceName, push);
    }

    /**
     * Builds "RETURN_PERIOD_STATE," followed by the localized on or off string, and sends it
     * through GcmMessageSender the same way sendMotionState does. commandReceiver calls it with
     * false after a remote turn-off.
     */
    public void sendPeriodState(boolean startPrd)
    {
        String push = "";
        String deviceName = new AppPrefs(this).getString("device_name", DeviceUtils.getDeviceName());
        if(startPrd)
        {
            push = "RETURN_PERIOD_STATE," + getString(R.string.periodic_monitoring_remote_return_on);
        }
        else
        {
            push = "RETURN_PERIOD_STATE," + getString(R.string.periodic_monitoring_remote_return_off);
        }
        (new GcmMessageSender(this)).sendMessage(this, "0000", deviceName, push);
    }


    /**
     * Manual dimmer entry: autoDimmerState is false, so dimCount and the keep-light flag are
     * applied.
     */
    public void startDimmer(int dimCount, boolean dimScreenKeepLight) { showDimmer(dimCount, dimScreenKeepLight, false); }

    public void showDimmer(int dimCount, boolean dimScreenKeepLight, boolean autoDimmerState)
    {
        // Any existing dimmer is hidden and dropped first, so at most one dimmer overlay is held
        // at a time.
        if(dimmer != null) {
            dimmer.hide(false);
            dimmer = null;
        }
        dimmer = new ScreenDimmer(this);
        if(autoDimmerState)
        {
            // The auto path ignores dimCount and dimScreenKeepLight and always uses duration 0.
            dimmer.setDuration(0).show(new ScreenDimmer.DimmerListener() {
                @Override
                public void onDismiss() {
                    // Dismissal can come after the activity has finished, so the dimmer is
                    // restarted only while it is still alive.
                    if(isActivityAlive()) { startAutoDimmer(); }
                }
            });
        }
        else
        {
            dimmer.setDuration(dimCount).setAutoCountdown(dimScreenKeepLight).show(new ScreenDimmer.DimmerListener() {
                @Override
                public void onDismiss() {
                    if(isActivityAlive()) { startAutoDimmer(); }
                }
            });
        }

    }

    public void stopMotionDetect(boolean mdRemoteOff)
    {
        // The Toast appears only for a local stop; a remote turn-off passes true and stays silent.
        if(!mdRemoteOff) { Toast.makeText(this, R.string.stop_md, Toast.LENGTH_SHORT).show(); }
        String fileKey = new AppPrefs(this).getUserKey(TAG);
        String userId = DeviceUtils.getAndroidId(this);
        // First writes motion detection off for this user key. When that task completes,
        // successfully or not, the signaling entry for this device is removed, but only if both
        // ids are non-null.
        new UserDatabase().setMotionDetect(CCTV_Standby_Full_Activity_new.this, fileKey, false, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isComplete() && fileKey != null && userId != null) {
                    new UserDatabase().removeSignaling(fileKey, userId);
                }
            }
        });
    }

    public void stopPrdMonitor(boolean prdRemoteOff)
    {
        if(!prdRemoteOff) { Toast.makeText(this, R.string.close_prd_monitor, Toast.LENGTH_SHORT).show(); }
        String fileKey = new AppPrefs(this).getUserKey(TAG);
        String userId = DeviceUtils.getAndroidId(this);
        // Same sequence as stopMotionDetect, except the write that is awaited turns off the
        // periodic picture report for this key and device.
        new UserDatabase().setReportPicEnable(fileKey, userId, false, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isComplete() && fileKey != null && userId != null) {
                    new UserDatabase().removeSignaling(fileKey, userId);
                }
            }
        });
    }

    public void reportLifecycleState(String state)
    {
        String fileKey = new AppPrefs(this).getUserKey(TAG);
        String userId = DeviceUtils.getAndroidId(this);
        // Without a user key or a device id there is nothing to write against, so the report is
        // skipped. The states sent are "Pause", "Resume" and "onUserLeaveHint".
        if(fileKey == null || userId == null) { return; }

        new UserDatabase().setUserTracking(fileKey, userId, state);
    }

    public void exitActivity()
    {
        // finish() does not destroy the activity right away, so this context can still start the
        // main screen afterwards.
        finish();
        MainReceiverRegistry.MainNavigator.openMainActivity(this);
    }

    public void onCloseKeyPressed()
    {
        // elapsedRealtime is monotonic, so clock changes do not affect the debounce. A second
        // press 1500 ms after the first returns here; one at 2100 ms goes through.
        if (SystemClock.elapsedRealtime() - lastCloseClickTime < 2000L) { return; }

        lastCloseClickTime = SystemClock.elapsedRealtime();

        CrashReporter.logInfo(TAG, "keyPress_Close()");
        finish();
        MainReceiverRegistry.MainNavigator.openMainActivity(this);
    }

    @Override
    public void onBackPressed() {
        // With auto-dim on, the back key is consumed and nothing happens. Otherwise the default
        // back handling runs, followed by the debounced close path.
        boolean autoDimmer = DeviceUtils.isAutoDimEnabled(this);
        if(!autoDimmer)
        {
            super.onBackPressed();
            onCloseKeyPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        CrashReporter.init(this);
        CrashReporter.logInfo(TAG, "onCreate()");

        // The static flags are set before window setup, so callers see standby as existing as soon
        // as creation starts.
        alive = true;
        foreground = true;
        leftByUser = false;

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 안드로이드 OREO 이상에서 잠금화면위에 액티비티 실행할때 방법
        setContentView(R.layout.activity_standby_full_activity_new_layout);
        // API 27 and above use the activity methods. Both paths add FLAG_KEEP_SCREEN_ON.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
        {
            setTurnScreenOn(true);
            setShowWhenLocked(true);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        registerReceivers();

        // The fragments and uploader are created before handleIntent, because the show methods
        // return early while their fragment is null.
        if(cameraFragment == null)
            cameraFragment = new CameraFragment();
        if(motionDetectFragment == null)
            motionDetectFragment = new MotionDetectFragment();
        if(prdMonitoringFragment == null)
            prdMonitoringFragment = new PrdMonitoringFragment();
        if(uploader == null)
            uploader = new Uploader(this);

        Intent intent = getIntent();
        // Handled last, once the receivers, fragments and uploader exist.
        handleIntent(intent);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        CrashReporter.logInfo(TAG, "onDestroy()");

        // The fragment fields are nulled first, so a show call arriving during teardown returns
        // early.
        cameraFragment = null;
        motionDetectFragment = null;
        prdMonitoringFragment = null;

        unregisterReceivers();
        cancelAutoDimmer();
        if(uploader != null) { uploader.release(this); uploader = null; }
        if(dimmer != null) {
            if(dimmer.isDimmed()) { dimmer.hide(false); }
            dimmer = null;
        }

        // The flags are cleared before the destroy listener runs, so the listener already sees
        // isAlive() as false.
        alive = false;
        foreground = false;
        if(destroyListener != null) { destroyListener.onDestroy(); destroyListener = null; }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // With SINGLE_TOP the instance is reused, and getIntent() still returns the first intent,
        // so the new intent is passed on explicitly.
        super.onNewIntent(intent);
        CrashReporter.logInfo(TAG, "onNewIntent()");
        handleIntent(intent);
    }

    private void handleIntent(Intent intent)
    {
        // Priority is the prev-mode extra, then the standby type, then the camera page. A null
        // intent also opens the camera page.
        if(intent != null)
        {
            if (intent.hasExtra("CSFAS_START_PREV_MODE")) {
                // If the extra is present but false, no page is shown for this intent.
                boolean startReviousState = intent.getBooleanExtra("CSFAS_START_PREV_MODE", false);
                if (startReviousState) { startPrevMode(); } // 이전 상태로 시작
                // Extras are removed once used, so the same intent object does not repeat its
                // action if it is handled again.
                intent.removeExtra("CSFAS_START_PREV_MODE");
            }
            else if (intent.hasExtra("CSFAS_STANDBY_TYPE")) {
                // A type that matches no ordinal, for example 5, changes no page but its extras
                // are still removed.
                int standbyType = intent.getIntExtra("CSFAS_STANDBY_TYPE", 0);

                boolean remoteOnRequest = intent.getBooleanExtra("CSFAS_REMOTE_REQUEST_ON", false);
                boolean resumeFromNoti = intent.getBooleanExtra("CSFAS_RESUME_FROM_NOTI", false);

                if (standbyType == StandbyMode.CCTV_STANDBY_MODE.ordinal()) {
                    showCctvStandby();
                } else if (standbyType == StandbyMode.MOTION_DETECT_MODE.ordinal()) {
                    showMotionDetectWithOptions(remoteOnRequest, resumeFromNoti);
                } else if (standbyType == StandbyMode.PRD_MONITORING_MODE.ordinal()) {
                    showPrdMonitoringWithOptions(remoteOnRequest, resumeFromNoti);
                }
                intent.removeExtra("CSFAS_STANDBY_TYPE");

                if(intent.hasExtra("CSFAS_REMOTE_REQUEST_ON")) { intent.removeExtra("CSFAS_REMOTE_REQUEST_ON"); }
                if(intent.hasExtra("CSFAS_RESUME_FROM_NOTI")) { intent.removeExtra("CSFAS_RESUME_FROM_NOTI"); }
            }
            else {
                showCctvStandby();
            }

            if (intent.hasExtra("CSFAS_SHOW_DIM_COUNT")) {
                int dimWindowCount = intent.getIntExtra("CSFAS_SHOW_DIM_COUNT", 0);
                // The dimmer is independent of the page choice. 0 gives a plain dimmer, a positive
                // count gives a keep-light countdown of that length, and a negative value is
                // ignored.
                if (dimWindowCount == 0) { startDimmer(dimWindowCount, false); }
                else if (dimWindowCount > 0) { startDimmer(dimWindowCount, true); }
                intent.removeExtra("CSFAS_SHOW_DIM_COUNT");
            }
        }
        else { showCctvStandby(); }
    }

    @Override
    protected void onPause() {
        super.onPause();
        CrashReporter.logInfo(TAG, "onPause()");
        foreground = false;
        cancelAutoDimmer();
        // This is skipped right after onUserLeaveHint, which has already reported the leave.
        if(!leftByUser) { reportLifecycleState("Pause"); }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CrashReporter.logInfo(TAG, "onResume()");

        foreground = true;
        alive = true;
        leftByUser = false;
        // Foreground resumes restart the idle countdown from the full timeout.
        startAutoDimmer();

        reportLifecycleState("Resume");

        // Checked after the resume report. If permissions are missing, the last stored error is
        // logged when present and the screen closes.
        if(!new PermissionChecker().hasPermissions(this))
        {
            String permissionLastError = new AppPrefs(this).getLastError();
            if(permissionLastError != null)
            {
                AnalyticsLogger.logEvent("PERMISSION_DENIED", TAG, permissionLastError);
            }
            finish();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Touch down stops the countdown and touch up restarts it, so the timeout measures idle
        // time after the last touch. Only touches that child views do not consume reach this
        // method.
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                cancelAutoDimmer();
                break;
            case MotionEvent.ACTION_UP:
                startAutoDimmer();
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Runs when the user leaves by Home or recents. It shows a notice, reports the leave, marks
     * leftByUser for onPause and pauses the camera.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        CrashReporter.logInfo(TAG, "onUserLeaveHint()");

        if(!isDestroyed() && !isFinishing())
            Toast.makeText(this, R.string.foreground_cameramode_close_msg, Toast.LENGTH_SHORT).show();

        leftByUser = true;
        reportLifecycleState("onUserLeaveHint");
        if(cameraFragment != null) { cameraFragment.pauseCamera(); }
    }

    public void showCctvStandby()
    {
        if(!isActivityAlive()) { return; }
        if(cameraFragment == null) { return; }
        // replace() removes whichever page is in the container; commit() is applied
        // asynchronously. The mode is saved right after the commit is queued.
        getSupportFragmentManager().beginTransaction().replace(R.id.framelayout_standbyfull, cameraFragment, "cctv_standby_fr_TAG").commit();
        saveStandbyMode(StandbyMode.CCTV_STANDBY_MODE);
    }

    public void showMotionDetect() { showMotionDetectWithOptions(false, false); }
    public void showMotionDetectWithOptions(boolean markRemoteOn, boolean markResumeFromNoti)
    {
        if(!isActivityAlive()) { return; }
        if(motionDetectFragment == null) { return; }

        // Arguments are set only when a flag is true; otherwise any arguments the fragment already
        // has stay as they are.
        if (markRemoteOn || markResumeFromNoti ) {
            Bundle args = new Bundle();
            if (markRemoteOn) { args.putBoolean("REMOTE_TURN_ON", true); }
            if (markResumeFromNoti) { args.putBoolean("RESUME_FROM_NOTI", true); }
            motionDetectFragment.setArguments(args);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.framelayout_standbyfull, motionDetectFragment, "motion_detect_fr_TAG").commit();
        saveStandbyMode(StandbyMode.MOTION_DETECT_MODE);
    }

    public void showPrdMonitoring() { showPrdMonitoringWithOptions(false, false); }
    public void showPrdMonitoringWithOptions(boolean markRemoteOn, boolean markResumeFromNoti)
    {
        if(!isActivityAlive()) { return; }
        if(prdMonitoringFragment == null) { return; }

        if (markRemoteOn || markResumeFromNoti ) {
            Bundle args = new Bundle();
            if (markRemoteOn) { args.putBoolean("REMOTE_TURN_ON", true); }
            if (markResumeFromNoti) { args.putBoolean("RESUME_FROM_NOTI", true); }
            prdMonitoringFragment.setArguments(args);
        }
        // Same container and flow as the other pages, under its own fragment tag.
        getSupportFragmentManager().beginTransaction().replace(R.id.framelayout_standbyfull, prdMonitoringFragment, "prd_monitoring_fr_TAG").commit();
        saveStandbyMode(StandbyMode.PRD_MONITORING_MODE);
    }

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Screen-off and user-present both go to onLockScreen.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
            {
                CrashReporter.logInfo(TAG, "ACTION_SCREEN_OFF START");
                onLockScreen(context);
            }
            else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT))
            {
                CrashReporter.logInfo(TAG, "ACTION_USER_PRESENT START");
                onLockScreen(context);
            }
        }
    };

    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(!isActivityAlive()) { return; }
            // The keep-screen setting defaults to true. It decides whether turn-off commands fall
            // back to the camera page or close standby.
            boolean isKeepForeground = new SettingsStore(context).getBoolean("SET_KEEPSCREEN_ON_KEY", true);

            if(intent.getAction().equals("STB_CLOSE"))
            {
                finish();
            }
            else if(intent.getAction().equals("STB_REMOTE_TURNOFF_MOTION"))
            {
                // A remote turn-off also sends the stopped state back; the connection turn-off
                // below does not.
                if(isKeepForeground) { showCctvStandby(); }
                else { finish(); }
                sendMotionState(false);
            }
            else if(intent.getAction().equals("STB_REMOTE_TURNON_MOTION"))
            {
                // Turn-on and resume commands both open the page marked with REMOTE_TURN_ON.
                showMotionDetectWithOptions(true, false);
            }
            else if(intent.getAction().equals("STB_CONN_TURN_OFF_MOTION"))
            {
                if(isKeepForeground) { showCctvStandby(); }
                else { finish(); }
            }
            else if(intent.getAction().equals("STB_RESUME_MOTION"))
            {
                showMotionDetectWithOptions(true, false);
            }
            else if(intent.getAction().equals("STB_REMOTE_TURNOFF_PRD"))
            {
                if(isKeepForeground) { showCctvStandby(); }
                else { finish(); }
                sendPeriodState(false);
            }
            else if(intent.getAction().equals("STB_REMOTE_TURNON_PRD"))
            {
                showPrdMonitoringWithOptions(true, false);
            }
            else if(intent.getAction().equals("STB_CONN_TURN_OFF_PRD"))
            {
                if(isKeepForeground) { showCctvStandby(); }
                else { finish(); }
            }
            else if(intent.getAction().equals("STB_RESUME_PRD"))
            {
                showPrdMonitoringWithOptions(true, false);
            }
            else if(intent.getAction().equals("STB_START_DIMSCREEN_ON"))
            {
                if(intent.hasExtra("CSFA_DIM_SCREEN_COUNT_SEC"))
                {
                    // The 10000 default is not used, because the extra was checked just before.
                    int dimWindowCount = intent.getIntExtra("CSFA_DIM_SCREEN_COUNT_SEC", 10000);
                    intent.removeExtra("CSFA_DIM_SCREEN_COUNT_SEC");
                    startDimmer(dimWindowCount, true);
                }
                else { startDimmer(0, false); }
            }
            else if(intent.getAction().equals("STB_CHANGE_CAM"))
            {
                // The camera switch is passed on only while the camera page is active.
                if (intent.hasExtra("CSFA_IS_FRONT_CAM")) {
                    boolean isFrontCam = intent.getBooleanExtra("CSFA_IS_FRONT_CAM", true);
                    if (CameraFragment.isActive && cameraFragment != null) {
                        cameraFragment.switchCamera(isFrontCam);
                    }
                }
            }
            else if(intent.getAction().equals("STB_MOTION_FAIL_FILE_UPDATE"))
            {
                if (intent.hasExtra("CSFA_TOTAL_FAIL_FILE_COUNT")) {
                    // Fail counts are forwarded only when the fragment's static check allows it
                    // and the fragment field still exists.
                    if (MotionDetectFragment.hasFailedFiles()) {
                        if (motionDetectFragment != null) {
                            int failedFileCount = intent.getIntExtra("CSFA_TOTAL_FAIL_FILE_COUNT", 0);
                            motionDetectFragment.updateFailCount(failedFileCount);
                        }
                    }
                }
            }
            else if(intent.getAction().equals("STB_PRD_FAIL_FILE_UPDATE"))
            {
                if(intent.hasExtra("CSFA_TOTAL_FAIL_FILE_COUNT")) {
                    // Same gating as the motion update, using the periodic page's availability
                    // check.
                    if (PrdMonitoringFragment.isAvailable()) {
                        if (prdMonitoringFragment != null) {
                            int failedFileCount = intent.getIntExtra("CSFA_TOTAL_FAIL_FILE_COUNT", 0);
                            prdMonitoringFragment.updateFailCount(failedFileCount);
                        }
                    }
                }
            }
        }
    };

}

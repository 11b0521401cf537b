/*
 * Runs a full-screen standby screen that shows one of three fragments (CCTV standby, motion
 * detection, PRD monitoring) in a single content frame. The fragment is chosen from launch Intent
 * extras or from the mode last saved in preferences. onCreate builds the fragments and the media
 * uploader and then routes the Intent. Each onResume attaches the standby controller, starts the
 * auto-dim countdown and starts the motion monitor, and onPause tears all three down again.
 * Fragments hand captured media and on/off states back through the public methods, which upload
 * files or send notifications. Static flags and a one-shot destroy listener let outside code
 * follow this screen's lifecycle.
 */
package com.code.bluegeny.myhomeview.activity.camera_mode.standby_mode.standby_activity_new;

import android.app.KeyguardManager;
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

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import util.AppLog;
import util.AppUtils;
import util.Analytics;
import util.SettingsStore;
import util.UserPrefs;

import media.MediaMessage;
import media.MediaUploader;

import motion.MotionMonitor;
import notification.NotificationSender;
import database.CameraDataRepo;
import devicedata.DeviceDataRemover;
import navigation.ActivityNavigator;
import standby.StandbyController;
import standby.StandbyMode;
import standby.StandbyReceiver;
import fragments.CctvStandbyFragment;
import fragments.MotionDetectFragment;
import fragments.PrdMonitoringFragment;
import dimmer.AutoDimmerView;
import permission.PermissionChecker;

import java.io.File;

public class CCTV_Standby_Full_Activity_new extends AppCompatActivity {
    private static final String LOG_TAG = "GN_CCTV_Std_Full_Act";

    /**
     * Static, so other code can ask whether a standby screen exists without holding a reference;
     * set in onCreate and onResume, cleared at the end of onDestroy.
     */
    private static boolean created = false;
    public static boolean resumed = false;

    /**
     * Set by onUserLeaveHint so the following onPause skips its own "Pause" log entry, which would
     * duplicate the "onUserLeaveHint" entry; reset on create and resume.
     */
    private boolean leftApp = false;

    // Fragments
    private CctvStandbyFragment cctvFragment;
    private MotionDetectFragment motionFragment;
    private PrdMonitoringFragment prdFragment;

    // Managers
    private StandbyController standbyController;
    private StandbyReceiver standbyReceiver;
    private MediaUploader mediaUploader;

    // Handle dim state
    private AutoDimmerView dimmerView;
    /**
     * Countdown to the next auto-dim; recreated by each startAutoDimmer call and cancelled on
     * touch-down, pause and destroy.
     */
    private CountDownTimer dimTimer;

    // Handle dim state
    private static boolean dimmerActive = false;
    /**
     * One-shot callback: onDestroy invokes it once and then clears it, so a caller must register
     * again for each new instance.
     */
    private static DestroyListener destroyListener;

    // 모션 모니터
    private MotionMonitor motionMonitor;

    // 종료method가 연달아 여러번 호출되는것을 방지하기 위함
    private long lastCloseTime = 0;

    private int counter = 0;
    private String userKey = null;
    private String deviceId = null;


    /**
     * Replaces any listener set earlier; only one is kept at a time.
     */
    public static void setDestroyListener(DestroyListener listener){
        destroyListener = listener;
    }

    /**
     * Guards UI work that may arrive from callbacks or other threads after finish() or
     * destruction; both cases return false and log a warning.
     */
    private boolean isActivityAlive() {
        if (isFinishing()) {
            AppLog.logWarning(LOG_TAG, "IsActivityAlive(): false");
            return false;
        }

        if (isDestroyed()) {
            AppLog.logWarning(LOG_TAG, "IsActivityAlive(): false");
            return false;
        }

        return true;
    }

    public static boolean isCreated(){
        return created;
    }

    public static boolean isResumed(){
        return resumed;
    }

    /**
     * Creates the controller and receiver only when absent, then attaches them on every call;
     * releaseStandby nulls both in onPause, so each resume attaches a fresh pair.
     */
    private void initStandby() {
        if (standbyController == null) {
            standbyController = new StandbyController();
        }

        if (standbyReceiver == null) {
            standbyReceiver = new StandbyReceiver(this);
        }

        standbyController.attach(this, standbyReceiver);
    }

    /**
     * Static so code without this activity can reset the remembered mode to CCTV before a later
     * restorePrevMode reads it.
     */
    public static void setPrevModeCctv(Context context) {
        new UserPrefs(context).putInt(
                "Prev_CCTVStanbyMode",
                StandbyMode.CCTV_STANDBY_MODE.ordinal());
    }

    /**
     * Every branch writes the same preference key; the named modes store their own ordinal, and
     * any other mode falls back to the CCTV ordinal, so restorePrevMode only ever reads back a
     * value it handles.
     */
    private void savePrevMode(StandbyMode mode) {
        int ordinal = mode.ordinal();

        switch (mode) {
            case CCTV_STANDBY_MODE:
                new UserPrefs(this).putInt(
                        "Prev_CCTVStanbyMode",
                        ordinal);
                break;

            case MOTION_DETECT_MODE:
                new UserPrefs(this).putInt(
                        "Prev_CCTVStanbyMode",
                        ordinal);
                break;

            case PRD_MONITORING_MODE:
                new UserPrefs(this).putInt(
                        "Prev_CCTVStanbyMode",
                        ordinal);
                break;

            default:
                new UserPrefs(this).putInt(
                        "Prev_CCTVStanbyMode",
                        StandbyMode.CCTV_STANDBY_MODE.ordinal());
                break;
        }
    }

    /**
     * Restarts the idle countdown that shows the auto-dim overlay when it runs out; with the
     * keyguard setting off, no timer is created and the dim state is marked inactive.
     */
    private void startAutoDimmer(final String reason) {
        final SettingsStore settings = new SettingsStore(this);
        if (!settings.getBoolean("SET_REMOTE_KEYGUARD_ON_KEY", true)) {
            dimmerActive = false;
            return;
        }

        long timeout = getDimTimeout();

        // Start to timer
        if (dimTimer != null) {
            dimTimer.cancel();
        }
        dimTimer = null;

        // Ticks once per second for logging; for a 30000 ms timeout, the first tick reports about
        // 29 or 30 seconds and onFinish fires after roughly 30 seconds.
        dimTimer = new CountDownTimer(timeout, 1000) {

            @Override
            public void onTick(long msec) {
                // The cast applies to msec before the division, so 29500 ms gives 29 whole
                // seconds.
                int remain_sec = (int) msec / 1000;
                AppUtils.logInfo(LOG_TAG, "Start_Auto_Dimmer() remain_sec = " + remain_sec);
                // If an overlay is already showing, the countdown is cancelled so onFinish cannot
                // stack a second dim view on top of it.
                if (dimmerView != null && dimmerView.isShowing()) {
                    cancelDimTimer("CountDownTimer.onTick()");
                }
            }

            @Override
            public void onFinish() {
                AppUtils.logInfo(LOG_TAG, "Start_Auto_Dimmer(): Start_Dimmer_Activity");
                // Show auto dim
                showCctvDim(reason, 0, false, true);
            }
        }.start();
    }

    /**
     * Starts a monitor only when none exists; stopMotionMonitor nulls the field in onPause, so the
     * next resume starts a new one.
     */
    private void startMotionMonitor() {
        if (motionMonitor == null) {
            motionMonitor = new MotionMonitor();
            motionMonitor.start(LOG_TAG, this);
        }
    }

    /**
     * Falls back to 30000 ms (30 s) if reading the configured timeout throws, so the dim timer
     * always gets a usable duration.
     */
    private long getDimTimeout() {
        long timeout;
        try {
            timeout = AppUtils.getDimTimeout(this);

        } catch (Exception e) {
            AppLog.logException(e);
            timeout = (long) 30000;
        }

        return timeout;
    }

    /**
     * Returns null while the activity is paused, because the monitor is stopped and cleared in
     * onPause.
     */
    public MotionMonitor getMotionMonitor(){
        return motionMonitor;
    }

    private void stopMotionMonitor() {
        if (motionMonitor != null) {
            motionMonitor.stop(this);
            motionMonitor = null;
        }
    }

    /**
     * Extras are checked in priority order: the restore-previous flag, then an explicit standby
     * type, otherwise the CCTV fragment. The dim extras are read afterwards regardless of which
     * branch ran. Each extra is removed after use, so handling the same Intent object again does
     * not repeat the mode switch or the dim.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            if (intent.hasExtra("CSFAS_START_PREV_MODE")) {
                boolean prevModeOn = intent.getBooleanExtra("CSFAS_START_PREV_MODE", false);
                // When the flag is present but false, this branch shows no fragment; the current
                // one stays on screen.
                if (prevModeOn) {
                    // 이전 핸드폰모드 재시작
                    restorePrevMode();
                }

                // Need to remove intent extra
                intent.removeExtra("CSFAS_START_PREV_MODE");

            } else if (intent.hasExtra("CSFAS_STANDBY_TYPE")) {
                // intent extra로부터 CCTV mode 획득
                final int standby_type = intent.getIntExtra("CSFAS_STANDBY_TYPE", 0);
                boolean remote_turn_on = intent.getBooleanExtra("CSFAS_REMOTE_REQUEST_ON", false);
                boolean resume_from_noti = intent.getBooleanExtra("CSFAS_RESUME_FROM_NOTI", false);
                // 획득된 모드에 따라 적절한 Fragment 디스플레이
                if (standby_type == StandbyMode.CCTV_STANDBY_MODE.ordinal()) {
                    showCctvFragment();
                } else if (standby_type == StandbyMode.MOTION_DETECT_MODE.ordinal()) {
                    showMotionFragment(remote_turn_on, resume_from_noti);
                } else if (standby_type == StandbyMode.PRD_MONITORING_MODE.ordinal()) {
                    showPrdFragment(remote_turn_on, resume_from_noti);
                }

                // Need to remove intent extra
                intent.removeExtra("CSFAS_STANDBY_TYPE");
                if (intent.hasExtra("CSFAS_REMOTE_REQUEST_ON")) {
                    intent.removeExtra("CSFAS_REMOTE_REQUEST_ON");
                }
                if (intent.hasExtra("CSFAS_RESUME_FROM_NOTI")) {
                    intent.removeExtra("CSFAS_RESUME_FROM_NOTI");
                }
            } else {
                showCctvFragment();
            }

            // The half-dim flag is consumed here but only takes effect when a dim count extra is
            // also present.
            boolean halfDim = false;
            if (intent.hasExtra("CSFAS_SHOW_HALFDIM_FLAG")) {
                halfDim = intent.getBooleanExtra("CSFAS_SHOW_HALFDIM_FLAG", false);
                intent.removeExtra("CSFAS_SHOW_HALFDIM_FLAG");
            }

            if (intent.hasExtra("CSFAS_SHOW_DIM_COUNT")) {
                int countdownSec =
                        intent.getIntExtra("CSFAS_SHOW_DIM_COUNT", 0);
                // A count of 0 shows the dim with no countdown and a positive count shows it with
                // that many seconds; negative counts are dropped without showing a dim.
                if (countdownSec == 0) {
                    showCctvDim("", 0, halfDim, false);
                } else if (countdownSec > 0) {
                    showCctvDim("", countdownSec, halfDim, false);
                }
                intent.removeExtra("CSFAS_SHOW_DIM_COUNT");
            }
        }
        else{
            showCctvFragment();
        }
    }

    /**
     * Reads the mode saved by savePrevMode; when nothing has been stored, the CCTV ordinal is the
     * default, so CCTV standby is shown.
     */
    private void restorePrevMode() {
        int prevMode = new UserPrefs(this).getInt("Prev_CCTVStanbyMode", StandbyMode.CCTV_STANDBY_MODE.ordinal());
        if (prevMode == StandbyMode.MOTION_DETECT_MODE.ordinal()) {
            // 모션 감지 시작 수행
            showMotionFragment();
        } else if (prevMode == StandbyMode.PRD_MONITORING_MODE.ordinal()) {
            // PRD 감지 시작 수행
            showPrdFragment();
        } else {
            // Default Mode
            showCctvFragment();
        }
    }

    /**
     * The cancel is posted to the Handler of the calling thread's Looper rather than run inline,
     * so it runs after the current message, for example after the onTick callback that requested
     * it has returned.
     */
    private void cancelDimTimer(final String reason) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (dimTimer != null) {
                    dimTimer.cancel();
                }
            }
        });
    }

    /**
     * Detaches the controller and drops both references, so nothing stays attached while the
     * activity is paused.
     */
    private void releaseStandby() {
        if (standbyController != null) {
            standbyController.detach(this, standbyReceiver);
        }
        standbyController = null;
        standbyReceiver = null;
    }

    public PrdMonitoringFragment getPrdFragment(){
        return prdFragment;
    }


    /**
     * Finishes this screen and then asks the navigator to go to the home screen; unlike
     * keyPress_Close, it applies no time guard.
     */
    public void closeActivity() {
        finish();
        ActivityNavigator.instance.navigateHome(this);
    }

    public void keyPress_Close() {
        // 빠르게 여러번 연속 호출되는 경우 방지
        if (SystemClock.elapsedRealtime() - lastCloseTime < 2000) {
            return;
        }
        lastCloseTime = SystemClock.elapsedRealtime();

        AppLog.logDebug(LOG_TAG, "keyPress_Close()");

        finish();
        ActivityNavigator.instance.navigateHome(this);
    }

    /**
     * Does nothing after the activity is finishing or destroyed, or after onDestroy has nulled the
     * fragment; otherwise it swaps the frame's content and saves CCTV as the mode to restore.
     */
    public void showCctvFragment(){
        if (!isActivityAlive()) {
            return;
        }

        if(cctvFragment==null) return;

        getSupportFragmentManager().beginTransaction()
                .replace(ViewIds.frame_content, cctvFragment, "cctv_standby_fr_TAG")
                .commit();
        savePrevMode(StandbyMode.CCTV_STANDBY_MODE);
    }
    public void showMotionFragment(){
        showMotionFragment(false, false);
    }
    /**
     * Arguments are attached only when at least one flag is true, and each key is set only for its
     * true flag, so the fragment can test the keys' presence.
     */
    public void showMotionFragment(boolean remote_turn_on, boolean resume_from_noti){
        if (!isActivityAlive()) {
            return;
        }

        if(motionFragment==null) return;

        if(remote_turn_on || resume_from_noti){

            Bundle args = new Bundle();
            if(remote_turn_on){
                args.putBoolean("REMOTE_TURN_ON", true);
            }
            if(resume_from_noti){
                args.putBoolean("RESUME_FROM_NOTI", true);
            }
            motionFragment.setArguments(args);
        }
        // replace() removes whichever fragment currently occupies the frame, so exactly one
        // standby mode is displayed; the saved mode is written after the commit request.
        getSupportFragmentManager().beginTransaction()
                .replace(ViewIds.frame_content, motionFragment, "motion_detect_fr_TAG")
                .commit();
        savePrevMode(StandbyMode.MOTION_DETECT_MODE);
    }
    public void showPrdFragment(){
        showPrdFragment(false, false);
    }
    /**
     * Same flow as the motion variant: flags become Bundle arguments, the PRD fragment replaces
     * the frame content, and PRD is saved as the mode to restore.
     */
    public void showPrdFragment(boolean remote_turn_on, boolean resume_from_noti){
        if (!isActivityAlive()) {
            return;
        }

        if(prdFragment==null) return;

        if(remote_turn_on || resume_from_noti){
            Bundle args = new Bundle();
            if(remote_turn_on){
                args.putBoolean("REMOTE_TURN_ON", true);
            }
            if(resume_from_noti){
                args.putBoolean("RESUME_FROM_NOTI", true);
            }
            prdFragment.setArguments(args);
        }

        getSupportFragmentManager().beginTransaction()
                .replace(ViewIds.frame_content, prdFragment, "prd_monitoring_fr_TAG")
                .commit();
        savePrevMode(StandbyMode.PRD_MONITORING_MODE);
    }


    /**
     * May be called from a background thread, so the toast and upload are moved onto the UI thread
     * and skipped if the activity has gone by then; this variant passes a file path, and the Uri
     * variant below passes a content Uri.
     */
    public void showMotionVideo(final String _deivceId, final String videoPath) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isActivityAlive()) {
                    return;
                }

                Toast.makeText(getApplicationContext(), StringIds.Send_Noti_Ok,
                        Toast.LENGTH_SHORT).show();

                // Without an uploader, which is only the case after onDestroy has released it, the
                // toast still shows but nothing is sent.
                if (mediaUploader != null) {
                    MediaMessage message = new MediaMessage();
                    message.deviceId = _deivceId;
                    message.mediaPath = videoPath;
                    message.category = "SeeCiTV_Motion";
                    message.mimeType = "video/mp4";
                    mediaUploader.upload(CCTV_Standby_Full_Activity_new.this, message);
                }
            }
        });
    }

    /**
     * Uri variant of the video upload: it fills message.uri instead of mediaPath and otherwise
     * sends the same motion category and MIME type.
     */
    public void showMotionVideo(final String _deivceId, final Uri videouri) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isActivityAlive()) {
                    return;
                }

                Toast.makeText(getApplicationContext(), StringIds.Send_Noti_Ok,
                        Toast.LENGTH_SHORT).show();

                if (mediaUploader != null) {
                    MediaMessage message = new MediaMessage();
                    message.deviceId = _deivceId;
                    message.uri = videouri;
                    message.category = "SeeCiTV_Motion";
                    message.mimeType = "video/mp4";
                    mediaUploader.upload(CCTV_Standby_Full_Activity_new.this, message);
                }
            }
        });

    }

    /**
     * Photo counterpart of showMotionVideo: it sends a JPEG under the picture category through
     * uploadPicture rather than upload; photoFile is dereferenced only inside the runnable, after
     * the alive check.
     */
    public void showPicture(final String _deviceId, final File photoFile) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isActivityAlive()) {
                    return;
                }
                Toast.makeText(getApplicationContext(), StringIds.Send_Noti_Ok,
                        Toast.LENGTH_SHORT).show();

                if (mediaUploader != null) {
                    String photoPath = photoFile.getPath();
                    MediaMessage message = new MediaMessage();
                    message.deviceId = _deviceId;
                    message.mediaPath = photoPath;
                    message.category = "SeeCiTV_Picture";
                    message.mimeType = "image/jpeg";
                    mediaUploader.uploadPicture(CCTV_Standby_Full_Activity_new.this, message);
                }
            }
        });
    }

    /**
     * The parameter is copied into a final local so the anonymous runnable can capture it.
     */
    public void showPicture(final String _deviceId, Uri photoUri) {
        final Uri uri = photoUri;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isActivityAlive()) {
                    return;
                }

                Toast.makeText(getApplicationContext(), StringIds.Send_Noti_Ok,
                        Toast.LENGTH_SHORT).show();

                if (mediaUploader != null) {
                    MediaMessage message = new MediaMessage();
                    message.deviceId = _deviceId;
                    message.uri = uri;
                    message.category = "SeeCiTV_Picture";
                    message.mimeType = "image/jpeg";
                    mediaUploader.uploadPicture(CCTV_Standby_Full_Activity_new.this, message);
                }
            }
        });
    }



    /**
     * Reports the motion mode state as a notification whose body is "RETURN_MOTION_STATE,"
     * followed by a localized text; when on, the text names the front or rear camera according to
     * the saved camera preference.
     */
    public void sendMotionState(boolean bTurnOn){
        if(bTurnOn) {
            boolean useFrontCamera = new UserPrefs(this).getBoolean("is_cctv_front_camera_use");
            String state = getString(StringIds.Stanby_Mode_Turn_On_Front);
            if (!useFrontCamera)
                state = getString(StringIds.Stanby_Mode_Turn_On_Rear);

            String body = "RETURN_MOTION_STATE,"
                    + state;

            // The saved device name is used if present, otherwise the system device name.
            String deviceName = new UserPrefs(this).getString(
                    "device_name", AppUtils.getDeviceName());

            new NotificationSender(CCTV_Standby_Full_Activity_new.this)
                    .send(CCTV_Standby_Full_Activity_new.this, "0000", deviceName, body);
        }
        else{
            String state = getString(StringIds.Stanby_Mode_Turn_Off);
            String body = "RETURN_MOTION_STATE,"
                    + state;

            String deviceName = new UserPrefs(this).getString(
                    "device_name", AppUtils.getDeviceName());

            new NotificationSender(CCTV_Standby_Full_Activity_new.this)
                    .send(CCTV_Standby_Full_Activity_new.this, "0000", deviceName, body);
        }

    }

    /**
     * Same notification format as sendMotionState, with the "RETURN_PERIOD_STATE," prefix and
     * on/off texts for period mode; the device name is looked up before branching.
     */
    public void sendPeriodState(boolean bTurnOn){
        String deviceName = new UserPrefs(this).getString(
                "device_name", AppUtils.getDeviceName());

        String body;

        if(bTurnOn) {
            body = "RETURN_PERIOD_STATE,"
                    + getString(StringIds.Stanby_Period_Mode_Turn_On);
        }
        else{
            body = "RETURN_PERIOD_STATE,"
                    + getString(StringIds.Stanby_Period_Mode_Turn_Off);

        }
        new NotificationSender(CCTV_Standby_Full_Activity_new.this)
                .send(CCTV_Standby_Full_Activity_new.this, "0000", deviceName, body);
    }

    /**
     * Any existing overlay is dismissed and released before a new one is built, so only one dimmer
     * view exists. With the keyguard setting off, it stops after that cleanup, leaving no overlay.
     * Either dismiss listener restarts the auto-dim countdown, giving the cycle timer, then
     * overlay, then dismiss, then timer, which ends once the activity is finishing or destroyed.
     */
    public void showCctvDim(String reason, int countDownSec, boolean showCountDown, boolean showAutoDim){

        // Dismiss first
        if (dimmerView != null) {
            dimmerView.dismiss("Start_Dimmer_Activity()", false);
            dimmerView.release("Start_Dimmer_Activity()");
            dimmerView = null;
        }

        SettingsStore settings = new SettingsStore(this);
        if (!settings.getBoolean("SET_REMOTE_KEYGUARD_ON_KEY", true)) {
            dimmerActive = false;
            return;
        }

        // New instance
        dimmerActive = true;
        dimmerView = new AutoDimmerView(this);

        // Auto mode is the timer-driven dim from startAutoDimmer; the other path comes from Intent
        // extras and applies the countdown seconds and the half-dim flag.
        if (showAutoDim) {
            // Show auto dim
            dimmerView.showAuto(reason, new AutoDimmerView.DismissListener() {
                @Override
                public void onDismissed() {
                    dimmerActive = false;
                    if (!isActivityAlive()) {
                        return;
                    }
                    startAutoDimmer("DimmerView.onDismissed(): show_auto_when_timeout");
                }
            });
        } else {
            dimmerView
                    .setCountDown(countDownSec)
                    .setHalfDim(showCountDown)
                    .show(reason, new AutoDimmerView.DismissListener() {
                        @Override
                        public void onDismissed () {
                            dimmerActive = false;
                            if (!isActivityAlive()) {
                                return;
                            }
                            startAutoDimmer("DimmerView.onDismissed(): showCountDown");
                        }
                    });
        }
    }


    /**
     * A false status shows a wait-for-reset toast when the activity is alive. The status is then
     * written through the repository, and once the task completes, device data is removed for the
     * user and this device ID, provided both are non-null.
     */
    public void updateCameraStatus(final boolean status){

        if(!status) {
            if (isActivityAlive()) {
                Toast.makeText(getApplicationContext(), StringIds.Wait_Reset_Cctv,
                        Toast.LENGTH_SHORT).show();
            }
        }

        final String userId = new UserPrefs(this).getString(LOG_TAG);
        final String id = AppUtils.getDeviceId(this);
        CameraDataRepo repo = new CameraDataRepo();
        repo.updateCameraStatus(userId, deviceId, status, new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if (task.isComplete()) {
                    if (userId != null && id != null) {
                        new DeviceDataRemover().removeDevice(userId, id);
                    }
                }
            }
        });
    }
    // ---------------------------------------------  ( Starter / Stopper )  ---------------------------------------------
    @Override
    public void onBackPressed() {

        // While the screen is locked, Back never leaves this screen: on API 26 and above it asks
        // the system to dismiss the keyguard, and on older versions it only shows a warning toast.
        if (AppUtils.isScreenLocked(this)) {
            if (isActivityAlive()) {
                if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                    KeyguardManager keyguardManager =
                            (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                    keyguardManager.requestDismissKeyguard(this, null);
                } else {
                    Toast.makeText(this, StringIds.Motion_Detect_Warning,
                            Toast.LENGTH_SHORT).show();
                }
            }
            return;
        }

        // Otherwise the default Back handling runs, followed by the guarded close-and-go-home
        // path.
        super.onBackPressed();
        keyPress_Close();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // LOG
        AppLog.init(this);
        AppLog.logDebug(LOG_TAG, "onCreate()");

        // Set before any setup, so the static flags report the screen as active from creation
        // onward.
        created = true;
        resumed = true;
        leftApp = false;

        // No title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Content view
        setContentView(LayoutIds.cctv_standby_full_activity);

        // Full & Keep screen uppermost
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true);
            setShowWhenLocked(true);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON     // 포그라운드 액티비티 켜짐 상태 지속
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }


        userKey = new UserPrefs(this).getString(LOG_TAG);
        deviceId = AppUtils.getDeviceId(this);


        // Inflate fragments
        if (cctvFragment == null) {
            cctvFragment = new CctvStandbyFragment();
        }

        if (motionFragment == null) {
            motionFragment = new MotionDetectFragment();
        }

        if(prdFragment == null){
            prdFragment = new PrdMonitoringFragment();
        }

        // Media message uploader
        if (mediaUploader == null) {
            mediaUploader = new MediaUploader(this);
        }

        // handle intent for starting specific mode
        handleIntent(getIntent());
    }

    /**
     * Releases everything in roughly reverse order of setup. After super.onDestroy, it clears the
     * static flags and fires the destroy listener once, so a listener observes the flags already
     * cleared.
     */
    @Override
    protected void onDestroy() {
        // LOG
        AppLog.logDebug(LOG_TAG, "onDestroy()");

        // De-ref fragments
        cctvFragment = null;
        motionFragment = null;
        prdFragment = null;

        // Release standby
        releaseStandby();

        // Release dim views
        cancelDimTimer("onDestroy()");
        if (dimmerView != null) {
            if (dimmerView.isShowing()) {
                dimmerView.dismiss("onDestroy()", false);
            }
            dimmerView.release("onDestroy()");
            dimmerView = null;
        }

        // Media message uploader
        if (mediaUploader != null) {
            mediaUploader.release(this);
            mediaUploader = null;
        }

        // Release full & keep screen
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(false);
            setShowWhenLocked(false);
        } else {
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON     // 포그라운드 액티비티 켜짐 상태 지속
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }

        super.onDestroy();

        created = false;
        resumed = false;

        if(destroyListener!=null) {
            destroyListener.onDestroy();
            destroyListener = null;
        }

    }

    /**
     * A new launch of the already-running screen switches mode through the same extras handling as
     * onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // LOG
        AppLog.logDebug(LOG_TAG, "onNewIntent()");

        // Handle new intent
        handleIntent(intent);
    }

    /**
     * Stops the dim countdown, the motion monitor and the standby controller; onResume starts all
     * three again, so they only run while the activity is in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // LOG
        AppLog.logDebug(LOG_TAG, "onPause()");

        // Not resumed
        resumed = false;

        // Cancel dim timer
        cancelDimTimer("onPause()");

        if(!leftApp) {
            logCameraStatus("Pause");
        }

        // Stop motion detect
        stopMotionMonitor();

        //Standby Stop
        releaseStandby();
    }

    /**
     * Restarts the foreground-only components stopped in onPause and logs the resume each time.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // LOG
        AppLog.logDebug(LOG_TAG, "onResume()");

        // Resumed
        resumed = true;
        created = true;
        leftApp = false;


        // Init standby
        initStandby();

        // Start timer to show dimmer
        startAutoDimmer("onResume()");


        logCameraStatus("Resume");

        // Permission check
        PermissionChecker checker = new PermissionChecker();
        // A failed permission check logs the stored permission error, if any, to analytics and
        // finishes the activity.
        if (!checker.check(this)) {

            UserPrefs userPrefs = new UserPrefs(this);
            String permissionError = userPrefs.getPermissionError();
            if (permissionError != null) {
                Analytics.logEvent(
                        "PERMISSION_DENIED", LOG_TAG,
                        permissionError);
            }

            finish();
        }

        // Start motion detect
        startMotionMonitor();
    }



    /**
     * Only touches no child view consumed reach this method: a press cancels the dim countdown,
     * and a release restarts it from the full timeout, so the screen never dims while being
     * touched.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                startAutoDimmer("ACTION_UP");
                break;

            case MotionEvent.ACTION_DOWN:
                // Cancel timer for dim
                cancelDimTimer("ACTION_DOWN");
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Called when the user leaves by their own action, for example with the Home key. It warns
     * that standby is being left, logs the event, flags leftApp so the following onPause does not
     * log again, and notifies the CCTV fragment.
     */
    @Override
    protected void onUserLeaveHint() {
        // LOG
        super.onUserLeaveHint();
        AppLog.logDebug(LOG_TAG, "onUserLeaveHint()");

        if (isActivityAlive()) {
            Toast.makeText(getApplicationContext(),
                    StringIds.Execute_Other_Mode_Warning,
                    Toast.LENGTH_SHORT).show();
        }

        leftApp = true;
        logCameraStatus("onUserLeaveHint");

        if (cctvFragment != null) {
            cctvFragment.onUserLeave();
        }
    }



    /**
     * Period-mode counterpart of updateCameraStatus: a false status shows a connection-error
     * toast, and after the repository update completes, device data is removed for the user and
     * this device ID when both are non-null.
     */
    public void updateCameraPeriod(final boolean status){

        if(!status) {
            if (isActivityAlive()) {
                Toast.makeText(getApplicationContext(), StringIds.Error_Device_Connection,
                        Toast.LENGTH_SHORT).show();
            }
        }

        final String userKey = new UserPrefs(this).getString(LOG_TAG);
        final String id = AppUtils.getDeviceId(this);
        CameraDataRepo repo = new CameraDataRepo();
        repo.updateCameraPeriod(userKey, id, status, new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if (task.isComplete()) {
                    if (userKey != null && id != null) {
                        new DeviceDataRemover().removeDevice(userKey, id);
                    }
                }
            }
        });
    }
    /**
     * Writes a state log entry titled with the lifecycle event; nothing is written when the user
     * key or the device ID is missing.
     */
    public void logCameraStatus(String title){
        //상태 기록

        final String userKey = new UserPrefs(this).getString(LOG_TAG);
        final String id = AppUtils.getDeviceId(this);
        if(userKey!=null && id!=null) {
            new CameraDataRepo().insertLog(userKey, id, title);
        }

    }

    public CctvStandbyFragment getCctvFragment(){return cctvFragment;}
    public MotionDetectFragment getMotionFragment(){return motionFragment;}

    /**
     * Implemented by code that needs to know when the standby screen is gone; it is invoked at
     * most once per registration.
     */
    public static interface DestroyListener {
        public void onDestroy();
    }
}

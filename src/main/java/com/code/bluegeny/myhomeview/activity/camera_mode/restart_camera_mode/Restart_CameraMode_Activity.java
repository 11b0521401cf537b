/*
 * Restarts camera mode on this device. onCreate checks for a signed-in Firebase user, arms a
 * 50-second timeout and calls startCameraMode. startCameraMode stops a running camera service and
 * clears the camera-mode flags if needed, then calls loadGlobalData. loadGlobalData reads the
 * camera record and global data, sends ICE settings after a premium check, and calls switchCamera.
 * switchCamera writes the camera-mode fields, sends a restart or recover notice and finishes.
 * Intent extras carry share or recover context, which shapes the notices; if the timeout fires
 * first, the failure is logged and reported before finishing.
 */
package com.code.bluegeny.myhomeview.activity.camera_mode.restart_camera_mode;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.code.bluegeny.myhomeview.activity.camera_mode.standby_mode.standby_activity_new.CCTV_Standby_Full_Activity_new;
import com.code.bluegeny.myhomeview.cameramode_service.CameraServiceHelpers;
import com.code.bluegeny.myhomeview.cameramode_service.MainActivity_Service;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import callback.ApiResponse;
import callback.ResultCallback;

import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import util.AppLog;
import util.AppUtils;
import util.Analytics;
import util.ErrorLog;
import util.NetworkChecker;
import util.SettingsStore;
import util.UserPrefs;

import model.PremiumState;

import data.CameraDataRepo;
import data.GlobalDataLoader;
import data.IceConfigSender;

import sync.DeviceDataRemover;
import sync.ShareSender;

import notifier.CameraModeNotifier;

import push.NotificationSender;

import dimmer.AutoDimmerView;

import premium.PremiumChecker;

import helper.KeepAliveHelper;
import helper.NotificationHelper;
import helper.RecoveryHelper;
import helper.WakeHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Restart_CameraMode_Activity extends AppCompatActivity {
    /**
     * Static flag set true in onCreate and onResume and false at the very end of onDestroy, so
     * other code can read whether an instance currently exists; it is shared by every instance.
     */
    public static boolean alive = false;
    private TextView statusText;

    private PowerManager.WakeLock wakeLock;

    /**
     * Created lazily by startRestartTimer and nulled by stopRestartTimer; the same instance is
     * what removeCallbacks matches against when the timeout is cancelled.
     */
    private RestartTimeoutTask restartTimeoutTask;
    private Handler handler;
    private FirebaseAuth auth;

    /**
     * Share context from the launch intent; isShare is reset in onCreate before readShareIntent
     * runs, and the uid and MAC stay null unless their extras were supplied.
     */
    private boolean isShare = false;
    private String fromUid = null;
    private String fromMacAddress = null;

    /**
     * Holds the one outstanding premium callback; every result path calls it once and clears it,
     * so a second checkPremium before the first answers replaces the earlier callback.
     */
    private PremiumCallback pendingCallback;
    private interface PremiumCallback {
        void onPremiumResult(boolean isPremium);
        void onPremiumError(ApiResponse error);
    }

    /**
     * True only when launched with START_BY_RECOVER set to true; after the database write it
     * selects the recover notice over the restart notice.
     */
    private boolean startByRecover = false;

    /* --------------------------------------------------------
     * SECTION 1) 진입/외부 의도 / Intent 처리
     * -------------------------------------------------------- */
    private void readShareIntent() {
        // Each extra is removed right after it is read, so a later read of the same intent does
        // not apply the share context again.
        if (getIntent() != null) {
            if (getIntent().hasExtra("IS_SHARE")) {
                isShare = getIntent().getBooleanExtra("IS_SHARE", false);
                getIntent().removeExtra("IS_SHARE");
            }

            if (getIntent().hasExtra("FROM_UID")) {
                fromUid = getIntent().getStringExtra("FROM_UID");
                getIntent().removeExtra("FROM_UID");
            }

            if (getIntent().hasExtra("FROM_MACADDRESS")) {
                fromMacAddress = getIntent().getStringExtra("FROM_MACADDRESS");
                getIntent().removeExtra("FROM_MACADDRESS");
            }
        }
    }

    private void readRecoverExtra() {
        // Saved camera state is restored only when the flag is true, but the extra is removed
        // either way, so it is handled once per launch.
        if (getIntent() != null && getIntent().hasExtra("START_BY_RECOVER")) {
            startByRecover = getIntent().getBooleanExtra("START_BY_RECOVER", false);
            if (startByRecover) {
                new CameraDataRepo().restoreState(this, true, true);
            }
            getIntent().removeExtra("START_BY_RECOVER");
        }
    }

    /**
     * All three launchers use the same flags: NEW_TASK lets a service or other non-activity
     * context start it, CLEAR_TASK with NEW_TASK replaces any existing task, NO_HISTORY drops it
     * once the user leaves, and EXCLUDE_FROM_RECENTS hides it from recents.
     */
    public static abstract class CameraModeLauncher {
        /**
         * Recover 복귀 시 사용
         */
        public static void startForRecover(@NonNull Context context) {
            Intent i = new Intent(context, Restart_CameraMode_Activity.class);
            i.putExtra("START_BY_RECOVER", true);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(i);
        }

        /**
         * Share 기능으로 재시작할 때 사용
         */
        public static void startForShare(@NonNull Context context,
                                         @NonNull String fromUid,
                                         @NonNull String fromMac) {
            Intent i = new Intent(context, Restart_CameraMode_Activity.class);
            // These extra keys must match the ones readShareIntent looks for, or the share context
            // is silently lost and the non-share paths are taken.
            i.putExtra("IS_SHARE", true);
            i.putExtra("FROM_UID", fromUid);
            i.putExtra("FROM_MACADDRESS", fromMac);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(i);
        }

        /** 일반 재시작 */
        public static void start(@NonNull Context context) {
            Intent i = new Intent(context, Restart_CameraMode_Activity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(i);
        }
    }

    /* --------------------------------------------------------
     * SECTION : 프리미엄 / 초기화 공통 루틴
     * -------------------------------------------------------- */
    private void checkPremium(@NonNull PremiumCallback callback) {
        // The callback goes into a field instead of being captured, so the listener answers
        // whatever is pending when the check returns; a null state counts as non-premium.
        pendingCallback = callback;

        PremiumChecker checker = new PremiumChecker();
        checker.check(this,
                new PremiumChecker.PremiumListener() {

                    @Override
                    public void onResult(PremiumState state) {
                        if (state == null || !state.premium_state) {
                            if (pendingCallback != null) {
                                pendingCallback.onPremiumResult(false);
                                pendingCallback = null;
                            }
                        } else {
                            if (pendingCallback != null) {
                                pendingCallback.onPremiumResult(true);
                                pendingCallback = null;
                            }
                        }
                    }

                    @Override
                    public void onError(ApiResponse err) {
                        if (pendingCallback != null) {
                            pendingCallback.onPremiumError(err);
                            pendingCallback = null;
                        }
                    }
                });
    }

    private void initAppState() {
        // The checker instance is not kept, so nothing here can stop it later.
        NetworkChecker cb = new NetworkChecker();
        cb.start();
    }

    private void loadGlobalData() {
        // Reached from asynchronous database callbacks, so it stops early if the activity is
        // already finishing or destroyed.
        if (isFinishing() || isDestroyed()) return;

        if (statusText != null) {
            statusText.setText(StringIds.status_loading_data);
        }

        String ssid = AppUtils.getDeviceKey(this);

        String userKey = new UserPrefs(this).getUserKey();
        // Without a user key the camera record cannot be addressed, so the activity ends;
        // onDestroy then cancels the timeout.
        if (userKey == null) {
            finish();
            return;
        }

        new CameraDataRepo().readCamera(
                userKey,
                ssid,
                new ResultCallback() {
                    @Override
                    public void onSuccess(DataSnapshot dataSnapshot) {
                        // The camera record must exist under this user key and device key; if it
                        // is missing, the activity ends without switching.
                        if (dataSnapshot.exists()) {
                            new GlobalDataLoader(Restart_CameraMode_Activity.this)
                                    .load(new GlobalDataLoader.GlobalDataCallback() {
                                        @Override
                                        public void onLoaded(boolean result, List ipList) {
                                            if (result == true) {
                                                // 3. Premium 상태 확인 후 ICE 전송
                                                checkPremium(new PremiumCallback() {
                                                    @Override
                                                    public void onPremiumResult(boolean isPremium) {
                                                        boolean isShare = new UserPrefs(Restart_CameraMode_Activity.this).getBoolean("global_ice_share", false);

                                                        new IceConfigSender(Restart_CameraMode_Activity.this).send(
                                                                "Google Login AGAIN, Get Personal ICE",
                                                                isShare,
                                                                isPremium,
                                                                true,
                                                                ipList);
                                                    }

                                                    @Override
                                                    public void onPremiumError(ApiResponse err) {
                                                        // On a premium error only the message is logged and
                                                        // no ICE settings are sent; the switch still goes
                                                        // ahead.
                                                        ErrorLog.log("GN_Restart_Cam_Act", err.getMessage());
                                                    }
                                                });

                                                switchCamera();
                                            } else {
                                                AppLog.warning("GN_Restart_Cam_Act", "Get Global Data", "Not Success");
                                                finish();
                                            }
                                        }
                                    });
                        } else {
                            finish();
                        }
                    }

                    @Override
                    public void onError(ApiResponse err) {
                        ErrorLog.log("GN_Restart_Cam_Act", err.getMessage());
                        finish();
                    }
                }
        );
    }

    private void startCameraMode() {
        AppLog.info("GN_Restart_Cam_Act","START_CAMERA_MODE()");
        // 1. 서비스 동작 여부 확인
        boolean wasRunning = MainActivity_Service.isRunning;
        if (wasRunning) {
            // 2. 서비스 종료 시도
            if(CCTV_Standby_Full_Activity_new.isAlive() == true) {
                // The listener is registered before stopService is called, so a destroy that
                // happens during the stop still reaches it; only then are the flags cleared and
                // data loaded.
                CCTV_Standby_Full_Activity_new.setDestroyListener(new CCTV_Standby_Full_Activity_new.DestroyListener() {
                    @Override
                    public void onDestroy() {
                        disableCameraModeSettings(new OnCompleteListener() {
                            @Override
                            public void onComplete(Task task) {
                                // If clearing the flags fails, nothing more happens here and the
                                // 50-second timeout is what ends the activity.
                                if (task.isSuccessful()) {
                                    if (statusText != null) {
                                        statusText.setText(StringIds.status_camera_mode_stopped);
                                    }
                                    loadGlobalData();
                                }
                            }
                        });
                    }
                });
                stopService(new Intent(this, MainActivity_Service.class));
            } else {
                boolean stopResult = stopService(new Intent(this, MainActivity_Service.class));

                // stopService returns true only if a running service was found and stopped; on
                // false no further step is taken, so the timeout ends the activity.
                if (stopResult) {
                    // 3. 서비스 종료 성공 → 카메라 모드 해제
                    disableCameraModeSettings(new OnCompleteListener() {
                        @Override
                        public void onComplete(Task task) {
                            // The same success rule as the standby path: on failure the activity
                            // waits for the timeout.
                            if (task.isSuccessful()) {
                                if (statusText != null) {
                                    statusText.setText(StringIds.status_camera_mode_stopped);
                                }
                                loadGlobalData();
                            }
                        }
                    });
                }
            }
        } else {
            loadGlobalData();
        }

    }

    /* --------------------------------------------------------
     * SECTION 3) Handler(타임아웃) 관련
     * -------------------------------------------------------- */
    private class RestartTimeoutTask implements Runnable {
        @Override
        public void run() {
            // Runs only if no successful switch or onDestroy cancelled it within 50 seconds. It
            // records a non-fatal exception, logs which network checks failed, reports the failure
            // to this user or to the share sender, and then finishes.
            FirebaseCrashlytics.getInstance().recordException(
                    new Exception("Restart Camera Mode: Failed due to too long process!") );

            String userKey = new UserPrefs(Restart_CameraMode_Activity.this).getUserKey();
            if(userKey != null) {
                boolean isValidInternet = AppUtils.isNetworkValidated("GN_Restart_Cam_Act", Restart_CameraMode_Activity.this);
                boolean isRestrictData = AppUtils.isNetworkSuspended("GN_Restart_Cam_Act", Restart_CameraMode_Activity.this);
                boolean isNetworkCap = hasInternetCapability();

                // Each failed check logs its own event, so one timeout can log from zero to three
                // events; for example, a validated but suspended network logs only SUSPENDED.
                if(!isValidInternet) Analytics.logEvent("RESTART_CAMERA_FAILED","NOT VALIDATED", userKey);
                if(isRestrictData == true) Analytics.logEvent("RESTART_CAMERA_FAILED","SUSPENDED", userKey);
                if(!isNetworkCap) Analytics.logEvent("RESTART_CAMERA_FAILED","NOT CAPABILITY_INTERNET", userKey);
            }

            // The notice is a RETURN_ONLY_NOTI prefix and the localized failure text, joined by a
            // comma.
            final String notifyMsg = "RETURN_ONLY_NOTI,"+getString(StringIds.restart_camera_failed);
            // Without share context the notice goes through the notification sender; with it, both
            // the uid and the MAC must be present, or no notice is sent.
            if (!isShare) {
                new NotificationSender(Restart_CameraMode_Activity.this)
                        .send(Restart_CameraMode_Activity.this,"0000","NONE",notifyMsg);
            } else {
                if(fromUid!=null && fromMacAddress!=null) {
                    new ShareSender().send(Restart_CameraMode_Activity.this, fromUid, fromMacAddress, notifyMsg);
                }
            }

            // Called even when userKey is null, so it must accept a null key.
            AppUtils.onRestartFailed("GN_Restart_Cam_Act", userKey);

            finish();
        }
    }

    private boolean hasInternetCapability() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Below API 23 getActiveNetwork does not exist, so the check reports true and no NOT
        // CAPABILITY_INTERNET event is logged; no active network or no capabilities reports false.
        if (cm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        Network network = cm.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private void startRestartTimer() {
        AppLog.info("GN_Restart_Cam_Act","START_RESTARTCAMERA_HANDLER()");

        if (handler == null) {
            // A Handler made with no Looper argument binds to the calling thread's looper, which
            // is the main thread here because onCreate calls this.
            handler = new Handler();
        }

        if (restartTimeoutTask == null) {
            restartTimeoutTask = new RestartTimeoutTask();
        }

        // 50_000 ms is 50 seconds. Each call posts the same Runnable again, and removeCallbacks
        // removes every pending post of it.
        handler.postDelayed(restartTimeoutTask, 50_000);
    }

    private void stopRestartTimer() {
        AppLog.info("GN_Restart_Cam_Act","STOP_RESTARTCAMERA_HANDLER()");
        // A second call, such as onDestroy after switchCamera's success path, finds handler null
        // and does nothing.
        if (handler != null) {
            if (restartTimeoutTask != null) {
                handler.removeCallbacks(restartTimeoutTask);
                restartTimeoutTask = null;
            }
            // Clears any other posts on this handler before it is dropped.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /* --------------------------------------------------------
     * SECTION 4) 카메라 모드 전환 관련 (switchCamera)
     * -------------------------------------------------------- */
    private void switchCamera() {
        AppLog.info("GN_Restart_Cam_Act","Switch_Camera()");

        // The record here is addressed by getUserId, while loadGlobalData read getUserKey; both
        // switchCamera writes and DeviceDataRemover use this value.
        final String userKey = new UserPrefs(this).getUserId("GN_Restart_Cam_Act");
        final String ssidKey = AppUtils.getDeviceKey(this);

        Map<String, Object> cameraData = new HashMap<>();
        final String networkType = AppUtils.getNetworkType("GN_Restart_Cam_Act", Restart_CameraMode_Activity.this);
        final String appCode = AppUtils.getVersionCode(Restart_CameraMode_Activity.this)+"";
        final String appVersion = AppUtils.getVersionName(Restart_CameraMode_Activity.this);

        // The device is marked online and in camera mode, and photo reporting and motion detection
        // start off.
        cameraData.put("OnConnect", true);
        cameraData.put("Camera_mode", true);

        cameraData.put("Report_PIC_Enable", false);
        cameraData.put("Motion_Detect", false);

        // 현재 네트워크 저장
        cameraData.put("NetworkType", networkType);
        // 유저의 앱버전
        cameraData.put("AppVersion", appVersion);
        // 유저의 실제 앱키 저장
        cameraData.put("AppCode", appCode);
        
        // When send_ReCCTVMode_msg is false, this restart skips the Last_connectDate stamp and the
        // public notice, and the flag is set back to true. For example, false then true means the
        // first restart is silent and the second stamps "RE:" with the date and notifies.
        boolean enableSendMsg = new UserPrefs(Restart_CameraMode_Activity.this).getBoolean("send_ReCCTVMode_msg",true);
        if(enableSendMsg == true) {
            cameraData.put("Last_connectDate", "RE:" + AppUtils.getCurrentDate());
        } else {
            new UserPrefs(Restart_CameraMode_Activity.this).putBoolean("send_ReCCTVMode_msg",true);
        }

        if (statusText != null) {
            statusText.setText(StringIds.status_switching_camera);
        }
        // prepareCamera is called with the same user and device keys before the update below.
        new CameraDataRepo().prepareCamera(userKey, ssidKey);

        new CameraDataRepo().updateCamera(
                Restart_CameraMode_Activity.this,
                userKey,
                cameraData,
                new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        if(task.isSuccessful()) {
                            // Screen mode is applied only when the camera service is not running;
                            // keep-screen-on needs both SET_KEEPSCREEN_ON_KEY (default true) and
                            // charging, so the setting on but the device on battery gives the
                            // default mode.
                            if(MainActivity_Service.isRunning == false) {
                                SettingsStore prefs = new SettingsStore(Restart_CameraMode_Activity.this);
                                boolean isCCTVLight = prefs.getBoolean("SET_KEEPSCREEN_ON_KEY", true);
                                boolean isCharge = AppUtils.isCharging(Restart_CameraMode_Activity.this);
                                
                                if(isCCTVLight && isCharge) {
                                    CameraServiceHelpers.CameraModeStopper.applyKeepScreenOn(Restart_CameraMode_Activity.this);
                                } else {
                                    CameraServiceHelpers.CameraModeStopper.applyDefault(Restart_CameraMode_Activity.this);
                                }
                            }

                            // Camera Array 안에 있는 데이터 지우기
                            if (userKey != null && ssidKey != null) {
                                new DeviceDataRemover().remove(userKey, ssidKey);
                            }

                            if(enableSendMsg == true) {
                                UserPrefs pref = new UserPrefs(Restart_CameraMode_Activity.this);
                                String deviceName = pref.getString("device_name", AppUtils.getDefaultDeviceName());
                                // SEND PUBLIC MSG
                                if (startByRecover == false) {
                                    CameraModeNotifier.notifyRestart("GN_Restart_Cam_Act",
                                            Restart_CameraMode_Activity.this,
                                            "0000",
                                            deviceName,
                                            isShare);
                                } else {
                                    CameraModeNotifier.notifyRecover("GN_Restart_Cam_Act",
                                            Restart_CameraMode_Activity.this,
                                            "0000",
                                            deviceName,
                                            isShare);

                                }
                            } else {
                                new UserPrefs(Restart_CameraMode_Activity.this)
                                        .putBoolean("send_ReCCTVMode_msg",true);
                            }

                            // The timeout is cancelled only on success; on failure it stays armed
                            // here, but the finish below leads to onDestroy, which stops it.
                            stopRestartTimer();
                        } else {
                            AppLog.warning("GN_Restart_Cam_Act", "Save Array Data", "Not Success");
                        }

                        // The activity finishes whether or not the write succeeded.
                        finish();
                    }
                });
    }

    private void disableCameraModeSettings(@NonNull OnCompleteListener listener) {
        // user_id is read straight from preferences; if none is stored, the listener is never
        // called and the timeout ends the activity.
        String userId = new UserPrefs(this).getString("user_id", null);
        if (userId != null) {
            Map<String, Object> update = new HashMap<>();
            update.put("Camera_mode", false);
            update.put("Motion_Detect", false);
            update.put("Report_PIC_Enable", false);
            new CameraDataRepo().updateCamera(this, userId, update, listener);
        }
    }

    /* =======================
       원격 키가드 영역
       ======================= */

    private AutoDimmerView remoteKeyguard;
    public void showRemoteKeyguard(int alpha255, boolean showQuickClock) {
        // 안전하게 기존 세션 정리
        if (remoteKeyguard != null) {
            // Any earlier overlay is dismissed and released first, so at most one exists; alpha255
            // is passed to setDimLevel as it is, and onCreate passes 0.
            remoteKeyguard.dismiss(null,false);
            remoteKeyguard.release();
            remoteKeyguard = null;
        }

        // 잠금 화면 위 표시, 화면 켜기/유지
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // 새 가드 생성
        (remoteKeyguard = new AutoDimmerView(this))
                .setDimLevel(alpha255)
                .setShowClock(showQuickClock)
                .show(null, new AutoDimmerView.UnlockListener() {
                    @Override public void onUnlock() {
                    }
                });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        AppLog.init(this);
        AppLog.info("GN_Restart_Cam_Act","onCreate()");
        // AppLog is set up before super.onCreate so that lifecycle logging works from the first
        // call.
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_restart_camera_mode);

        alive = true;
        // reset flag
        isShare = false;

        AppLog.info("GN_Restart_Cam_Act", "Firebase goOnline");
        // Reconnects the Firebase Realtime Database in case it was put offline, since every later
        // step reads or writes through it.
        FirebaseDatabase.getInstance().goOnline();

        // When the helpers should stop, the notification is cancelled, the keep-alive, wake and
        // recovery helpers are stopped, and the remote countdown service is stopped.
        if(AppUtils.shouldStopRemoteHelpers()==true) {
            NotificationHelper.cancel(this);
            KeepAliveHelper.stop(this);
            WakeHelper.stop(this);
            RecoveryHelper.stop(this);

            stopService(new Intent(this, Remote_CameraMode_CountDown_Service.class));
        }

        SettingsStore pref = new SettingsStore(Restart_CameraMode_Activity.this);
        // Remote Mode를 위해서 KeyGuard
        boolean isRemoteGuard = pref.getBoolean("SET_REMOTE_KEYGUARD_ON_KEY", true);
        // The remote keyguard setting defaults to true, so the overlay is shown unless it was
        // turned off.
        if(isRemoteGuard == true) {
            showRemoteKeyguard(0, false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

            // The wake lock is taken only when the device is in Doze idle mode; FULL_WAKE_LOCK
            // with ACQUIRE_CAUSES_WAKEUP turns the screen on, and the 10-second timeout releases
            // it by itself.
            if (pm.isDeviceIdleMode()) {
                wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "SeeCiTV:restart_wakelock");
                wakeLock.acquire(10000L);
            }
        }

        // Extras are read before any work starts so that the share and recover fields are set
        // before any callback reads them.
        readShareIntent();
        readRecoverExtra();

        statusText = findViewById(ViewIds.restart_status_text);

        auth = FirebaseAuth.getInstance();
        if (auth != null && auth.getCurrentUser() != null) {
            initAppState();
            // The timer is armed before startCameraMode, so every path, including ones that stall
            // waiting for a callback, ends within 50 seconds.
            startRestartTimer();
            startCameraMode();
        } else {
            AppLog.error("GN_Restart_Cam_Act", "onCreate()","mAuth==null");
            AppLog.recordError("GN_Restart_Cam_Act", "onCreate()","mAuth==null");
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        AppLog.info("GN_Restart_Cam_Act","onDestroy()");
        // Cancels the timeout so it cannot fire, notify and finish after the activity is gone.
        stopRestartTimer();

        // A timed wake lock may already have expired; releasing a lock that is not held throws, so
        // release happens only if isHeld is true.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }

        if(remoteKeyguard != null) {
            if(remoteKeyguard.isShowing()==true) {
                remoteKeyguard.dismiss(null,false);
            }
            remoteKeyguard.release();
            remoteKeyguard = null;
        }

        auth = null;
        statusText = null;
        super.onDestroy();

        // Cleared last, after super.onDestroy, so other code sees the instance as alive until
        // teardown is done.
        alive = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and never reaches super, so it does not close this activity while the
        // restart runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppLog.info("GN_Restart_Cam_Act","onKeyBack()");
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLog.info("GN_Restart_Cam_Act","onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on resume, so alive is true whenever the activity is in the foreground.
        alive = true;
        AppLog.info("GN_Restart_Cam_Act","onResume()");
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLog.info("GN_Restart_Cam_Act","onStart()");
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        AppLog.info("GN_Restart_Cam_Act","onUserLeaveHint()");
    }
}

package com.code.bluegeny.myhomeview.activity.restart_camera_mode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import screen.StreamController;

import helper.AlarmHelper;
import helper.ChannelHelper;
import helper.NotificationHelper;
import helper.ServiceHelper;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.activity.CCTV_Standby_Full_Activity;
import com.code.bluegeny.myhomeview.activity_new_cctv.standby_activity_new.CCTV_Standby_Full_Activity_new;
import com.code.bluegeny.myhomeview.mainactivity_service.MainActivity_Service;
import com.code.bluegeny.myhomeview.mainactivity_service.ServiceStarter;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import i8.h_2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.AccountStore;
import util.AnalyticsLogger;
import util.AppLog;
import util.AppUtils;
import util.ConfigLoader;
import util.ConnectionChecker;
import util.CrashReporter;

import database.DatabaseHelper;
import database.IceSaver;
import database.IceServerFetcher;

import remote.FirebaseLogout;
import remote.ShareMessageSender;

import push.MessageSender;

import message.NotificationUpdater;

import premium.PremiumChecker;

import model.PremiumInfo;

import org.webrtc.PeerConnection;

import f.d_2;

public class Restart_CameraMode_Activity extends d_2
{
    private static final String TAG = "GN_Restart_Cam_Act";
    /**
     * This is true from onCreate or onResume until onDestroy.
     */
    public static boolean active = false;
    private FirebaseAuth auth;
    private Handler timeoutHandler;
    private RestartTimeoutTask timeoutTask;
    private TextView statusText;
    private PowerManager.WakeLock wakeLock;
    private StreamController streamController;
    private PremiumCallback pendingPremiumCallback;

    private boolean isShare = false;
    private String fromUid = null;
    private String fromMacAddress = null;
    private boolean startByRecover = false;
    /*================================================================================*/
    public static class RestartLauncher {
        public static void start(Context context) {
            Intent intent = new Intent(context, Restart_CameraMode_Activity.class);
            // NEW_TASK lets this start from a non-activity context, and CLEAR_TASK, which needs
            // NEW_TASK, clears the existing task. NO_HISTORY and EXCLUDE_FROM_RECENTS keep the
            // activity out of the back stack and the recents list.
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
            );
            context.startActivity(intent);
        }

        public static void startRecover(Context context) {
            Intent intent = new Intent(context, Restart_CameraMode_Activity.class);
            intent.putExtra("START_BY_RECOVER",true);
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
            );
            context.startActivity(intent);
        }

        public static void startShare(Context context, String uid, String mac) {
            Intent intent = new Intent(context, Restart_CameraMode_Activity.class);
            intent.putExtra("IS_SHARE", true);
            intent.putExtra("FROM_UID", uid);
            intent.putExtra("FROM_MACADDRESS", mac);
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
            );
            context.startActivity(intent);
        }
    }
    /*================================================================================*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.init(this);
        AppLog.log(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restartcamera_layout);

        active = true;

        // This is reset before readIntentExtras, so a missing IS_SHARE extra means a normal,
        // non-share restart.
        isShare = false;

        AppLog.log(TAG, "Firebase goOnline");

        com.google.firebase.database.c_2.b().i();

        if (AppUtils.shouldStopRemoteServices()) {
            killOtherAppUnits();
        }

        //keyguard 처리
        boolean disalbe_keyguard = new ConfigLoader(this).getBoolean("SET_REMOTE_KEYGUARD_ON_KEY", true);
        if (disalbe_keyguard) {
            // The window flags added in showStandby let this activity turn the screen on and show
            // over the lock screen. The setting defaults to true.
            showStandby(0,false);
        }

        // wake lock.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // The wake lock is taken only on API 23+ and only while the device is in idle mode.
            // acquire(10000) releases itself after 10 s even if onDestroy never runs.
            if ( pm.isDeviceIdleMode() ) {

                wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "SeeCiTV:restart_wakelock");
                wakeLock.acquire(10000);
            }
        }

        readIntentExtras();
        readRecoverFlag();

        statusText = findViewById(R.id.textView_restart_process);

        // 로그인 중인지 확인한다.
        auth = FirebaseAuth.getInstance();
        // This check runs before startRestartHandler, so a signed-out start finishes without the
        // timeout being posted and without any failure report.
        if ((auth == null) || (auth.e() == null)) {
            AppLog.logMethod(TAG,"onCreate()","mAuth==null");
            AppLog.reportMethod(TAG,"onCreate()","mAuth==null");
            finish();
            return ;
        }

        // remote config 확인
        fetchRemoteConfig();

        // 50초 안에 끝나지 않으면 실패로 처리한다.
        startRestartHandler();

        ConnectionChecker connectionChecker = new ConnectionChecker();
        // Both paths run the same steps and differ only in which standby activity they wait for.
        if (connectionChecker.isLegacyMode()) {
            startCameraMode();
        }
        else {
            startCameraModeNew();
        }
    }



    private void startRestartHandler() {
        AppLog.log(TAG, "START_RESTARTCAMERA_HANDLER()");

        if (timeoutHandler == null) {
            timeoutHandler = new Handler();
        }

        if (timeoutTask == null) {
            timeoutTask = new RestartTimeoutTask();
        }

        // The 50 s limit (50000 ms) covers the whole chain of account load, ICE fetch and
        // user-data update. On success it is cancelled in switchCamera, and in every case by
        // onDestroy.
        timeoutHandler.postDelayed(timeoutTask, 50000);
    }


    private void stopRestartHandler() {
        AppLog.log(TAG, "STOP_RESTARTCAMERA_HANDLER()");

        if (timeoutHandler != null) {
            if (timeoutTask != null) {
                timeoutHandler.removeCallbacks(timeoutTask);
                timeoutTask = null;
            }

            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
    }

    /**
     * This runs only if neither success nor onDestroy removed it first. The owner is notified
     * directly, or, for a share start, the sender is notified, but only when both fromUid and
     * fromMacAddress were supplied.
     */
    private class RestartTimeoutTask implements Runnable {
        @Override
        public void run() {
            // 실패
            FirebaseCrashlytics.getInstance().recordException(new Exception("Restart Camera Mode: Failed due to too long process!"));

            String user_id = new AccountStore(Restart_CameraMode_Activity.this).getUid();
            if (user_id != null) {
                boolean validated = AppUtils.isNetworkValidated(Restart_CameraMode_Activity.this);
                boolean suspended = AppUtils.isNetworkSuspended(Restart_CameraMode_Activity.this);
                boolean capable = AppUtils.isNetworkValidated(Restart_CameraMode_Activity.this);
                // The checks are independent, so one timeout can log several RESTART_CAMERA_FAILED
                // events.
                if (!validated) {
                    AnalyticsLogger.logEvent("RESTART_CAMERA_FAILED", "NOT VALIDATED", user_id);
                }
                if (suspended) {
                    AnalyticsLogger.logEvent("RESTART_CAMERA_FAILED", "SUSPENDED", user_id);
                }
                if (!capable) {
                    AnalyticsLogger.logEvent("RESTART_CAMERA_FAILED", "NOT CAPABILITY_INTERNET", user_id);
                }
            }

            String message = "RETURN_ONLY_NOTI," + getString(R.string.not_stable_internet);
            if (!isShare) {
                new MessageSender(Restart_CameraMode_Activity.this).send(Restart_CameraMode_Activity.this, "0000", "NONE", message);
            }
            else if (fromUid != null && fromMacAddress != null) {
                new ShareMessageSender().send(Restart_CameraMode_Activity.this, fromUid, fromMacAddress, message);
            }

            // user_id may be null here if no account is stored.
            AppUtils.recordFailure(TAG, user_id);
            finish();
        }
    }

    private void fetchRemoteConfig() {

        ConnectionChecker checker = new ConnectionChecker();
        checker.fetchRemoteConfig(new ConnectionChecker.FetchListener() {
            @Override
            public void onFetched(boolean success, com.google.firebase.remoteconfig.a_2 firebaseRemoteConfig) {
                // A failed fetch leaves the stored adaptive setting unchanged. The fetch is
                // asynchronous and does not hold up the restart.
                if (success) {

                    AppLog.log(TAG, "Fetch Success!!");
                    final boolean adaptive = firebaseRemoteConfig.k("adaptive_camera_default");

                    final String key = "isAdaptCamChanged";

                    AccountStore accountStore = new AccountStore(Restart_CameraMode_Activity.this);
                    boolean toggled = accountStore.getBoolean(key, false);

                    // The remote default is applied only while the user has never changed the
                    // adaptive camera setting.
                    if (!toggled) {
                        ConfigLoader loader = new ConfigLoader(Restart_CameraMode_Activity.this);
                        loader.putBoolean("SET_ADAPTIVE_CAMERA_RESOL_KEY", adaptive);
                    }
                }
            }
        });
    }

    /**
     * The standby destroy listener is registered before stopService, so the standby's teardown
     * cannot be missed. Flags are reset and the account is checked only after it reports
     * destruction.
     */
    private void startCameraModeNew() {
        AppLog.log(TAG, "START_CAMERA_MODE()");

        //백그라운드 동작중인 경우, 종료하고 정상적으로 시작
        if (MainActivity_Service.isRunning) {

            //standby 종료한 후 백그라운드 종료
            if (CCTV_Standby_Full_Activity_new.isAlive()) {
                // standby 종료
                CCTV_Standby_Full_Activity_new.setDestroyListener(new CCTV_Standby_Full_Activity_new.DestroyListener() {
                    @Override
                    public void onDestroy() {
                        //standby 종료 후, db 초기화
                        resetCameraFlags(new OnCompleteListener<Void>()
                        {
                            @Override
                            public void onComplete(@NonNull Task<Void> task)
                            {
                                // If the reset fails, checkAccount is not called. The activity
                                // stays up until the timeout task reports failure and finishes it.
                                if (task.isSuccessful()) {
                                    if (statusText != null) {
                                        statusText.setText(R.string.close_camera_mode);
                                    }
                                    checkAccount();
                                }
                            }
                        });
                    }
                });

                //백그라운드 종료
                Intent app_stop_intent = new Intent(this, MainActivity_Service.class);
                stopService(app_stop_intent);
            }
            else {

                // stopService returns false when no such service is running. In that case nothing
                // continues the restart, and it ends only through the timeout task.
                if (stopService(new Intent(this, MainActivity_Service.class))) {
                    resetCameraFlags(new OnCompleteListener<Void>()
                    {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                if (statusText != null) {
                                    statusText.setText(R.string.close_camera_mode);
                                }
                                checkAccount();
                            }
                        }
                    });
                }
            }
        }
        else {
            // 백그라운드가 동작중이지 않은 경우, 그래도 계정정보를 확인하고, 시작시켜야 정상적 동작 가능
            checkAccount();
        }
    }

    /**
     * This is the same flow as startCameraModeNew, but it checks the CCTV_Standby_Full_Activity
     * class used by the legacy connection mode.
     */
    private void startCameraMode() {

        AppLog.log(TAG, "START_CAMERA_MODE()");

        //백그라운드 동작중인 경우, 종료하고 정상적으로 시작
        if (MainActivity_Service.isRunning) {

            //standby 종료한 후 백그라운드 종료
            if (com.code.bluegeny.myhomeview.activity.CCTV_Standby_Full_Activity.isAlive()) {
                // standby 종료
                com.code.bluegeny.myhomeview.activity.CCTV_Standby_Full_Activity.setFinishListener(new com.code.bluegeny.myhomeview.activity.CCTV_Standby_Full_Activity.StandbyFinishListener()
                {
                    @Override
                    public void onDestroy()
                    {
                        //standby 종료 후, db 초기화
                        resetCameraFlags(new OnCompleteListener<Void>()
                        {
                            @Override
                            public void onComplete(@NonNull Task<Void> task)
                            {
                                if (task.isSuccessful()) {
                                    if (statusText != null) {
                                        statusText.setText(R.string.close_camera_mode);
                                    }
                                    checkAccount();
                                }
                            }
                        });
                    }
                });

                //백그라운드 종료
                Intent app_stop_intent = new Intent(this,MainActivity_Service.class);
                stopService(app_stop_intent);

            }
            else
            {
                if (stopService(new Intent(this,MainActivity_Service.class)))
                {
                    resetCameraFlags(new OnCompleteListener<Void>()
                    {
                        @Override
                        public void onComplete(@NonNull Task<Void> task)
                        {
                            if (task.isSuccessful())
                            {
                                if (statusText != null) {
                                    statusText.setText(R.string.close_camera_mode);
                                }
                                checkAccount();
                            }
                        }
                    });
                }
            }
        }
        else
        {
            // 백그라운드가 동작중이지 않은 경우, 그래도 계정정보를 확인하고, 시작시켜야 정상적 동작 가능
            checkAccount();
        }
    }




    public void showStandby(int state_to_show, boolean autoDraw) {


        // Any previous controller is released first, so at most one StreamController exists per
        // activity.
        if (streamController != null) {
            streamController.setShowing(false);
            streamController.release();
            streamController = null;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        streamController = new StreamController(this);
        streamController.setState(state_to_show)
                .setAutoDraw(autoDraw)
                .start(new StreamController.Listener() {
                    @Override
                    public void onFinished() {
                    }
                });
    }

    private void checkAccount() {
        // This is reached from asynchronous callbacks that can arrive after the timeout task or an
        // earlier failure has already called finish().
        if ( isFinishing() || isDestroyed()) {
            return;
        }

        if (statusText != null) {
            statusText.setText(R.string.check_account);
        }

        final String network_type = AppUtils.getNetworkType(this);
        String user_id = new AccountStore(Restart_CameraMode_Activity.this).getUid();
        if (user_id == null) {
            finish();
            return;
        }

        new DatabaseHelper().loadAccount(user_id, network_type, new h_2()
        {
            @Override
            public void a(@NonNull i8.a_2 databaseError)
            {
                CrashReporter.report(TAG, databaseError.h());
                finish();
            }

            @Override
            public void b(com.google.firebase.database.a_2 snapshot)
            {
                if (snapshot.c()) {
                    new IceServerFetcher(Restart_CameraMode_Activity.this).fetch(new IceServerFetcher.Listener()
                    {
                        @Override
                        public void onFetched(boolean success, List<PeerConnection.IceServer> servers) {
                            if (success) {

                                checkPremium(new PremiumCallback()  {
                                    @Override
                                    public void onPremiumResult(boolean premium) {
                                        boolean ice_server_share = new AccountStore(Restart_CameraMode_Activity.this).getBoolean("global_ice_share", false);
                                        new IceSaver(Restart_CameraMode_Activity.this).save("Google Login AGAIN, Get Personal ICE", ice_server_share,premium, true, servers);
                                    }

                                    @Override
                                    public void onPremiumError(i8.a_2 databaseError) {
                                        CrashReporter.report(TAG, databaseError.h());
                                    }
                                });

                                // switchCamera does not wait for the premium check. The ICE
                                // servers are saved whenever that check returns, independently of
                                // the camera switch.
                                switchCamera();
                            }
                            else {
                                AppLog.logFailure(TAG, "Get Global Data", "Not Success");
                                finish();
                            }
                        }
                    });
                } else {
                    finish();
                }
            }
        });
    }

    private void checkPremium(PremiumCallback callback) {

        // Only one callback is pending at a time. A second checkPremium before the first result
        // replaces it, and the earlier callback then never fires.
        pendingPremiumCallback = callback;

        PremiumChecker premiumChecker = new PremiumChecker();

        premiumChecker.check(this, new PremiumChecker.Listener() {
            @Override
            public void onError(i8.a_2 databaseError) {
                if (pendingPremiumCallback != null) {
                    pendingPremiumCallback.onPremiumError(databaseError);
                    pendingPremiumCallback = null;
                }
            }

            @Override
            public void onResult(PremiumInfo premiumInfo) {

                // A null PremiumInfo is treated as not premium. The callback is nulled after
                // delivery, so it runs at most once.
                if (premiumInfo != null && premiumInfo.premium_state) {
                    if (pendingPremiumCallback != null) {
                        pendingPremiumCallback.onPremiumResult(true);
                        pendingPremiumCallback = null;
                    }
                } else {
                    if (pendingPremiumCallback != null) {
                        pendingPremiumCallback.onPremiumResult(false);
                        pendingPremiumCallback = null;
                    }
                }
            }
        });
    }



    private interface PremiumCallback {
        void onPremiumResult(boolean premium);
        void onPremiumError(i8.a_2 databaseError);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.log(TAG, "onDestroy()");
        // Stopping the handler here ensures the timeout task cannot run after the activity is
        // destroyed.
        stopRestartHandler();

        if (wakeLock != null) {
            // The lock is released and nulled only while still held. After the 10 s auto-release
            // it is left as is.
            if ( wakeLock.isHeld() ) {
                wakeLock.release();
                wakeLock = null;
            }
        }

        if (streamController != null) {
            if (streamController.isShowing()) {
                streamController.setShowing(false);
            }
            streamController.release();
            streamController = null;
        }

        auth = null;
        statusText = null;
        active = false;
    }

    @Override
    public boolean onKeyDown(final int key_code, final KeyEvent event) {
        switch(key_code) {
            // Back is consumed so the user cannot leave during the restart. Other keys keep their
            // default handling.
            case KeyEvent.KEYCODE_BACK:
            {
                AppLog.log(TAG, "onKeyBack()");
                return true;
            }
        }

        return super.onKeyDown(key_code,event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLog.log(TAG, "onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        AppLog.log(TAG, "onResume()");
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppLog.log(TAG, "onStart()");
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        AppLog.log(TAG, "onUserLeaveHint()");
    }

    //이하 PrivateMethods
    /*================================================================================*/
    private void switchCamera()
    {
        AppLog.log(TAG, "Switch_Camera()");

        final String user_id = new AccountStore(this).getUserId(TAG);
        final String network_type = AppUtils.getNetworkType(Restart_CameraMode_Activity.this);

        Map<String, Object> childUpdates = new HashMap<>();
        String network_info = AppUtils.getNetworkInfo(this);
        // Converts the integer version code to a String for the map.
        String app_code = "" + AppUtils.getVersionCode(this);
        String app_version = AppUtils.getVersionName(this);
        childUpdates.put("OnConnect", true);
        childUpdates.put("Camera_mode", true);
        childUpdates.put("Report_PIC_Enable", false);
        childUpdates.put("Motion_Detect", false);
        childUpdates.put("NetworkType", network_info);
        childUpdates.put("AppVersion", app_version);
        childUpdates.put("AppCode", app_code);

        // A false flag suppresses the restart message for this run only. It is set back to true
        // here and again after the update, so the next restart sends again.
        final boolean send_msg = new AccountStore(this).getBoolean("send_ReCCTVMode_msg", true);
        if (send_msg) {

            // Last_connectDate is written only when a message will be sent. Its value is "RE:"
            // followed by the current date.
            final String recloudTitle = "RE:" + AppUtils.getCurrentDate();
            childUpdates.put("Last_connectDate", recloudTitle);

        }else{

            final String key = "send_ReCCTVMode_msg";
            new AccountStore(this).putBoolean(key,true);
        }

        if (statusText != null) {
            statusText.setText(R.string.start_camera_mode);
        }

        // Runs before updateUserData, and its result is not awaited.
        new DatabaseHelper().setDevice(user_id, network_type);
        new DatabaseHelper().updateUserData(this, user_id, childUpdates, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task task) {
                if (task.isSuccessful()) {

                    // 여기서 keepScreenOn등 적용한다.
                    if (!MainActivity_Service.isRunning) {
                        boolean keepOn = new ConfigLoader(Restart_CameraMode_Activity.this).getBoolean("SET_KEEPSCREEN_ON_KEY", true);

                        boolean is_alive = AppUtils.isAlive(Restart_CameraMode_Activity.this);
                        if (keepOn && is_alive) {
                            ServiceStarter.Launcher.startKeepScreenOn(Restart_CameraMode_Activity.this);
                        }else {
                            ServiceStarter.Launcher.start(Restart_CameraMode_Activity.this);
                        }
                    }

                    if (user_id != null && network_type != null) {
                        new FirebaseLogout().logout(user_id, network_type);
                    }

                    //재시작하라고 문자를 보낸다.
                    if (send_msg) {

                        String device_name = new AccountStore(Restart_CameraMode_Activity.this).getString("device_name", AppUtils.getDefaultDeviceName());

                        // A start through startRecover sends the recover message, and any other
                        // start sends the restart message.
                        if (!startByRecover) {
                            NotificationUpdater.sendRestart(TAG, Restart_CameraMode_Activity.this, "0000", device_name, isShare);
                        }else{

                            NotificationUpdater.sendRecover(TAG, Restart_CameraMode_Activity.this, "0000", device_name, isShare);
                        }
                    }else {
                        final String key = "send_ReCCTVMode_msg";
                        new AccountStore(Restart_CameraMode_Activity.this).putBoolean(key, true);
                    }

                    // The timeout is cancelled only on success. On failure it stays posted until
                    // the finish() below leads to onDestroy, which removes it.
                    stopRestartHandler();
                }
                else {
                    AppLog.logFailure(TAG, "Save Array Data", "Not Success");
                }

                // The activity finishes whether or not the update succeeded.
                finish();
            }
        });
    }


    private void resetCameraFlags(final OnCompleteListener<Void> listener)
    {
        String user_id = new AccountStore(this).getString("user_id", null);
        // With no stored "user_id", the listener is never called, so the caller's checkAccount
        // does not run and the restart ends at the timeout.
        if (user_id == null) {
            return ;
        }

        Map<String, Object> initMap = new HashMap<>();
        // These flags are cleared before switchCamera sets Camera_mode back to true in its own
        // update.
        initMap.put("Camera_mode", false);
        initMap.put("Motion_Detect", false);
        initMap.put("Report_PIC_Enable", false);

        new DatabaseHelper().updateUserData(Restart_CameraMode_Activity.this, user_id, initMap, listener);


    }

    private void readIntentExtras() {
        Intent local = getIntent();
        if (local != null) {
            // Each extra is removed after it is read, so a later read of this same Intent does not
            // see it again.
            if ( local.hasExtra("IS_SHARE") ) {
                isShare = local.getBooleanExtra("IS_SHARE", false);
                local.removeExtra("IS_SHARE");
            }

            if ( local.hasExtra("FROM_UID") ) {
                fromUid = local.getStringExtra("FROM_UID");
                local.removeExtra("FROM_UID");
            }

            if ( local.hasExtra("FROM_MACADDRESS") ) {
                fromMacAddress = local.getStringExtra("FROM_MACADDRESS");
                local.removeExtra("FROM_MACADDRESS");
            }
        }
    }

    private void readRecoverFlag() {

        Intent local = getIntent();
        if (local != null) {
            if ( local.hasExtra("START_BY_RECOVER") ) {
                startByRecover = local.getBooleanExtra("START_BY_RECOVER",false);
                // The previous state is updated only when the recover flag is true, not merely
                // present.
                if (startByRecover) {
                    // Update Previous State
                    new DatabaseHelper().updatePreviousState(this,true,true);
                }
                local.removeExtra("START_BY_RECOVER");
            }
        }
    }

    /**
     * This stops the helper units and the countdown service. It runs before the restart flow, and
     * only when AppUtils.shouldStopRemoteServices() is true.
     */
    private void killOtherAppUnits() {
        NotificationHelper.stop(this);
        ChannelHelper.stop(this);
        AlarmHelper.stop(this);
        ServiceHelper.stop(this);

        stopService(new Intent(this, Remote_CameraMode_CountDown_Service.class));
    }

}

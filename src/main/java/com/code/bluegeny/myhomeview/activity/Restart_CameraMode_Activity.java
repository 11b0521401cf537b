/*
 * Brings this device back into camera mode after a restart, recovery or share request, showing
 * progress text while it works. onCreate lights the screen, checks sign-in, starts a remote config
 * fetch and arms a 50-second timeout, then startCameraMode stops any running background service
 * and resets the device's camera flags. checkAccount confirms the device record exists, loads
 * startup config and starts an ICE server fetch that depends on premium state. switchCamera then
 * writes the camera-mode flags, starts the service again, notifies the requesting viewer and
 * finishes. If that success path has not stopped the timer within 50 seconds, RestartTimeoutTask
 * sends a failure message to the requester or sharer and finishes.
 */
package com.code.bluegeny.myhomeview.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.activity.dimmer.ScreenDimmer;
import com.code.bluegeny.myhomeview.billing.PremiumChecker;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.RemoteConfigManager;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;
import com.code.bluegeny.myhomeview.firebase.database.IceServerRepository;
import com.code.bluegeny.myhomeview.firebase.database.StartupConfigLoader;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.code.bluegeny.myhomeview.firebase.model.PurchaseInfo;
import com.code.bluegeny.myhomeview.gcm.GcmMessageSender;
import com.code.bluegeny.myhomeview.mainactivity_service.MainActivity_Service;
import com.code.bluegeny.myhomeview.mainactivity_service.ServiceStarter;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.PeerConnection;

public class Restart_CameraMode_Activity extends AppCompatActivity
{
    private static final String TAG = "GN_Restart_Cam_Act";
    /**
     * Static flag other code can read: set true in onCreate and again in onResume, cleared only in
     * onDestroy.
     */
    public static boolean active = false;
    private FirebaseAuth auth;
    private Handler timeoutHandler;
    private RestartTimeoutTask timeoutTask;
    private TextView statusText;
    private PowerManager.WakeLock wakeLock;
    private ScreenDimmer streamController;
    /**
     * Holds the callback of the premium check in flight; it is cleared after its first answer, so
     * a later answer from the same check is dropped.
     */
    private PremiumCallback pendingPremiumCallback;

    /**
     * Share mode and the sharer's account and device id come from startShare extras; the timeout
     * uses them to route its failure message to the sharer instead of the last sender.
     */
    private boolean isShare = false;
    private String fromUid = null;
    private String fromMacAddress = null;
    /**
     * True only when started through startRecover; switchCamera then sends the recover notice text
     * instead of the restart text.
     */
    private boolean startByRecover = false;
    /*================================================================================*/
    public static class Launcher {
        /**
         * Plain restart entry. NEW_TASK with CLEAR_TASK puts the activity in a fresh task, and
         * NO_HISTORY with EXCLUDE_FROM_RECENTS keeps it out of the back stack and the recents
         * list.
         */
        public static void start(Context context) {
            Intent intent = new Intent(context, Restart_CameraMode_Activity.class);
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

        /**
         * Same flags as start, plus START_BY_RECOVER, which readRecoverFlag turns into
         * startByRecover.
         */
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

        /**
         * Adds the sharer's uid and mac so a timeout can reach the sharer's device through
         * sendToSharer.
         */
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
        // Crash reporting is set up before super.onCreate so the lifecycle log lines that follow
        // are captured.
        CrashReporter.init(this);
        CrashReporter.logField(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restartcamera_layout);

        active = true;

        // Cleared before readIntentExtras, so share mode holds only when this launch carried
        // IS_SHARE=true.
        isShare = false;

        CrashReporter.logField(TAG, "Firebase goOnline");

        // Reconnects the Realtime Database, as every later step reads or writes it.
        FirebaseDatabase.getInstance().goOnline();

        //keyguard 처리
        boolean disalbe_keyguard = new SettingsStore(this).getBoolean("SET_REMOTE_KEYGUARD_ON_KEY", true);
        // The setting defaults to true; showStandby(0, false) adds the window flags that turn the
        // screen on and show this activity over the lock screen.
        if (disalbe_keyguard) {
            showStandby(0,false);
        }

        // wake lock.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // The wake lock is taken only while the device is in Doze idle mode.
            if ( pm.isDeviceIdleMode() ) {

                wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "SeeCiTV:restart_wakelock");
                // Timed acquire: the lock releases itself after 10000 ms even if onDestroy never
                // runs.
                wakeLock.acquire(10000);
            }
        }

        // Both readers remove each extra once read, so a second read of the same intent finds only
        // the defaults.
        readIntentExtras();
        readRecoverFlag();

        statusText = findViewById(R.id.textView_restart_process);

        // 로그인 중인지 확인한다.
        auth = FirebaseAuth.getInstance();
        // Returning here comes before the timeout is armed, so no failure message is sent when
        // nobody is signed in.
        if ((auth == null) || (auth.getCurrentUser() == null)) {
            CrashReporter.logJson(TAG,"onCreate()","mAuth==null");
            CrashReporter.reportPairTrace(TAG,"onCreate()","mAuth==null");
            finish();
            return ;
        }

        // remote config 확인
        fetchRemoteConfig();

        // 50초 안에 끝나지 않으면 실패로 처리한다.
        startRestartHandler();

        // The main version's standby screen is CCTV_Standby_Full_Activity (the legacy path).
        startCameraMode();
    }



    private void startRestartHandler() {
        CrashReporter.logField(TAG, "START_RESTARTCAMERA_HANDLER()");

        // Handler and task are created only when missing, so a second call reuses them and just
        // posts again.
        if (timeoutHandler == null) {
            timeoutHandler = new Handler();
        }

        if (timeoutTask == null) {
            timeoutTask = new RestartTimeoutTask();
        }

        // 50000 ms, the 50-second limit; switchCamera's success path and onDestroy both cancel it.
        timeoutHandler.postDelayed(timeoutTask, 50000);
    }


    private void stopRestartHandler() {
        CrashReporter.logField(TAG, "STOP_RESTARTCAMERA_HANDLER()");

        if (timeoutHandler != null) {
            if (timeoutTask != null) {
                timeoutHandler.removeCallbacks(timeoutTask);
                timeoutTask = null;
            }

            // Clears every pending message as well as the task, then drops the handler so the next
            // startRestartHandler builds a new one.
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
    }

    /**
     * Runs on the main thread when the 50-second limit passes before switchCamera succeeded.
     */
    private class RestartTimeoutTask implements Runnable {
        @Override
        public void run() {
            // 실패
            CrashReporter.recordException(new Exception("Restart Camera Mode: Failed due to too long process!"));

            String user_id = new AppPrefs(Restart_CameraMode_Activity.this).getUserId();
            if (user_id != null) {
                // The three checks are independent, so one timeout can log up to three events;
                // with no active network all three are logged.
                boolean validated = hasNetworkCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                boolean suspended = !hasNetworkCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
                boolean capable = hasNetworkCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                if (!validated) {
                    AnalyticsLogger.logCustomString("RESTART_CAMERA_FAILED", "NOT VALIDATED", user_id);
                }
                if (suspended) {
                    AnalyticsLogger.logCustomString("RESTART_CAMERA_FAILED", "SUSPENDED", user_id);
                }
                if (!capable) {
                    AnalyticsLogger.logCustomString("RESTART_CAMERA_FAILED", "NOT CAPABILITY_INTERNET", user_id);
                }
            }

            // Comma-separated message: sleep header, this device's name, then the
            // unstable-internet text.
            String message = GcmMessageSender.GcmHeaders.headerSleepUser + "," + getDeviceName() + "," + getString(R.string.not_stable_internet);
            // Outside share mode the reply goes to the last sender; in share mode it goes out only
            // when both sharer uid and mac are known, otherwise nothing is sent.
            if (!isShare) {
                new GcmMessageSender(Restart_CameraMode_Activity.this).sendMessageBackToSender(Restart_CameraMode_Activity.this, message);
            }
            else if (fromUid != null && fromMacAddress != null) {
                sendToSharer(fromUid, fromMacAddress, message);
            }

            CrashReporter.reportPairFailure(TAG, "RESTART_CAMERA_FAILED", user_id);
            // finish leads to onDestroy, which cancels the handler and releases the wake lock and
            // dimmer.
            finish();
        }
    }

    private void fetchRemoteConfig() {

        // Runs in parallel with startCameraMode; nothing below waits for this result.
        new RemoteConfigManager().fetch(new RemoteConfigManager.FetchCallback() {
            @Override
            public void onFetchComplete(boolean success, FirebaseRemoteConfig firebaseRemoteConfig) {
                if (success) {

                    CrashReporter.logField(TAG, "Fetch Success!!");
                    final boolean adaptive = firebaseRemoteConfig.getBoolean("adaptive_camera_default");

                    final String key = "isAdaptCamChanged";

                    AppPrefs accountStore = new AppPrefs(Restart_CameraMode_Activity.this);
                    boolean toggled = accountStore.getBoolean(key, false);

                    // The remote default is written only while isAdaptCamChanged is false, so a
                    // value the user changed is never overwritten.
                    if (!toggled) {
                        SettingsStore loader = new SettingsStore(Restart_CameraMode_Activity.this);
                        loader.putBoolean("SET_ADAPTIVE_CAMERA_RESOL_KEY", adaptive);
                    }
                }
            }
        });
    }

    /**
     * The standby finish listener is registered before stopService, so the standby's teardown
     * cannot be missed. Flags are reset and the account is checked only after it reports
     * destruction.
     */
    private void startCameraMode() {

        CrashReporter.logField(TAG, "START_CAMERA_MODE()");

        //백그라운드 동작중인 경우, 종료하고 정상적으로 시작
        if (MainActivity_Service.isRunning) {

            //standby 종료한 후 백그라운드 종료
            if (CCTV_Standby_Full_Activity.isRunning()) {
                // standby 종료
                CCTV_Standby_Full_Activity.setFinishListener(new CCTV_Standby_Full_Activity.StandbyFinishListener()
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
                                    // Runs only when the flag reset succeeded; a failed reset
                                    // leaves the activity waiting for the timeout.
                                    checkAccount();
                                }
                            }
                        });
                    }
                });

                //백그라운드 종료
                Intent app_stop_intent = new Intent(this,MainActivity_Service.class);
                // Stopping the service is what leads to the standby screen's teardown, which fires
                // the listener registered above.
                stopService(app_stop_intent);

            }
            else
            {
                // stopService returns false when no such service was running; then nothing more
                // happens and the timeout ends the activity.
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




    /**
     * Takes the dimmer's duration and whether it counts down by itself; onCreate passes 0 and
     * false.
     */
    public void showStandby(int state_to_show, boolean autoDraw) {


        // Any previous dimmer is hidden first, so at most one exists per activity.
        if (streamController != null) {
            streamController.hide(false);
            streamController = null;
        }

        // These flags turn the screen on, keep it on and show the window over the lock screen
        // until the activity ends.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        streamController = new ScreenDimmer(this);
        streamController.setDuration(state_to_show)
                .setAutoCountdown(autoDraw)
                .show(new ScreenDimmer.DimmerListener() {
                    @Override
                    public void onDismiss() {
                    }
                });
    }

    private void checkAccount() {
        // Entered from async callbacks, so it returns without work once the activity is already
        // closing.
        if ( isFinishing() || isDestroyed()) {
            return;
        }

        if (statusText != null) {
            statusText.setText(R.string.check_account);
        }

        // The Android ID serves as the device key under the user's record.
        final String network_type = DeviceUtils.getAndroidId(this);
        String user_id = new AppPrefs(Restart_CameraMode_Activity.this).getUserId();
        if (user_id == null) {
            // With no stored user id there is no device record to check, so the activity just
            // closes.
            finish();
            return;
        }

        new UserDatabase().listenDeviceRef(user_id, network_type, new ValueEventListener()
        {
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError)
            {
                CrashReporter.recordException(databaseError.toException());
                finish();
            }

            @Override
            public void onDataChange(DataSnapshot snapshot)
            {
                // A missing device node ends the activity without touching camera mode.
                if (snapshot.exists()) {
                    new StartupConfigLoader(Restart_CameraMode_Activity.this).loadConfig(new StartupConfigLoader.ConfigCallback()
                    {
                        @Override
                        public void onConfigLoaded(boolean success, List<PeerConnection.IceServer> servers) {
                            if (success) {

                                // The premium check is started but not awaited; switchCamera runs
                                // right away, and the ICE fetch runs whenever the premium answer
                                // arrives.
                                checkPremium(new PremiumCallback()  {
                                    @Override
                                    public void onPremiumResult(boolean premium) {
                                        boolean ice_server_share = new AppPrefs(Restart_CameraMode_Activity.this).getBoolean("global_ice_share", false);
                                        // Passes the global ICE share preference (default false),
                                        // the premium state and the servers from the startup
                                        // config.
                                        new IceServerRepository(Restart_CameraMode_Activity.this).fetchIceServers("Google Login AGAIN, Get Personal ICE", ice_server_share,premium, true, servers);
                                    }

                                    @Override
                                    public void onPremiumError(DatabaseError databaseError) {
                                        CrashReporter.recordException(databaseError.toException());
                                    }
                                });

                                switchCamera();
                            }
                            else {
                                // A failed config load finishes the activity, and onDestroy
                                // cancels the timeout, so no failure message goes out.
                                CrashReporter.reportPairFailure(TAG, "Get Global Data", "Not Success");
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

        // Calling again before an answer replaces the stored callback, so only the latest caller
        // hears the result.
        pendingPremiumCallback = callback;

        PremiumChecker premiumChecker = new PremiumChecker();

        premiumChecker.check(this, new PremiumChecker.PremiumListener() {
            @Override
            public void onError(DatabaseError databaseError) {
                if (pendingPremiumCallback != null) {
                    pendingPremiumCallback.onPremiumError(databaseError);
                    pendingPremiumCallback = null;
                }
            }

            @Override
            public void onReceipt(PurchaseInfo premiumInfo) {

                // A missing receipt counts as not premium, so onPremiumResult(false) is sent.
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



    /**
     * Only one of the two methods is called per check, after which the field holding the callback
     * is cleared.
     */
    private interface PremiumCallback {
        void onPremiumResult(boolean premium);
        void onPremiumError(DatabaseError databaseError);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        CrashReporter.logField(TAG, "onDestroy()");
        // Cancels the timeout first so it cannot fire after the activity is gone, whichever path
        // ended it.
        stopRestartHandler();

        if (wakeLock != null) {
            // The lock may already have timed out after its 10 seconds, so it is released only
            // while still held.
            if ( wakeLock.isHeld() ) {
                wakeLock.release();
                wakeLock = null;
            }
        }

        if (streamController != null) {
            // The dimmer is hidden only while dimmed; the reference is dropped either way.
            if (streamController.isDimmed()) {
                streamController.hide();
            }
            streamController = null;
        }

        auth = null;
        statusText = null;
        // Cleared last, so other code sees the activity as inactive only once teardown is done.
        active = false;
    }

    @Override
    public boolean onKeyDown(final int key_code, final KeyEvent event) {
        switch(key_code) {
            // Back is consumed, so the user cannot close the activity with it mid-restart; other
            // keys go to the default handling.
            case KeyEvent.KEYCODE_BACK:
            {
                CrashReporter.logField(TAG, "onKeyBack()");
                return true;
            }
        }

        return super.onKeyDown(key_code,event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CrashReporter.logField(TAG, "onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again here as well as in onCreate, since onDestroy is the only place that clears it.
        active = true;
        CrashReporter.logField(TAG, "onResume()");
    }

    @Override
    protected void onStart() {
        super.onStart();
        CrashReporter.logField(TAG, "onStart()");
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        CrashReporter.logField(TAG, "onUserLeaveHint()");
    }

    //이하 PrivateMethods
    /*================================================================================*/
    private void switchCamera()
    {
        CrashReporter.logField(TAG, "Switch_Camera()");

        final String user_id = new AppPrefs(this).getUserId();
        final String network_type = DeviceUtils.getAndroidId(Restart_CameraMode_Activity.this);

        // Device fields written in one update: connected, camera mode on, picture report and
        // motion detection off, plus network type and app version.
        Map<String, Object> childUpdates = new HashMap<>();
        String network_info = DeviceUtils.getNetworkType(this);
        // Concatenation turns the numeric version code into a string for the database.
        String app_code = "" + DeviceUtils.getVersionCode(this);
        String app_version = DeviceUtils.getAppVersionName(this);
        childUpdates.put("OnConnect", true);
        childUpdates.put("Camera_mode", true);
        childUpdates.put("Report_PIC_Enable", false);
        childUpdates.put("Motion_Detect", false);
        childUpdates.put("NetworkType", network_info);
        childUpdates.put("AppVersion", app_version);
        childUpdates.put("AppCode", app_code);

        // Defaults to true; a false value marks one silent restart and is reset to true right
        // away.
        final boolean send_msg = new AppPrefs(this).getBoolean("send_ReCCTVMode_msg", true);
        if (send_msg) {

            // The RE: prefix on the connect date is written only when a restart message is sent.
            final String recloudTitle = "RE:" + DeviceUtils.getCurrentDate();
            childUpdates.put("Last_connectDate", recloudTitle);

        }else{

            final String key = "send_ReCCTVMode_msg";
            new AppPrefs(this).putBoolean(key,true);
        }

        if (statusText != null) {
            statusText.setText(R.string.start_camera_mode);
        }

        // Runs before the device update, and its result is not awaited: old signaling of this
        // device is cleared before camera mode starts again.
        new UserDatabase().removeSignaling(user_id, network_type);
        new UserDatabase().updateDeviceAndNotify(this, user_id, childUpdates, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task task) {
                // Every branch ends in finish, but only success cancels the timeout first; on
                // failure onDestroy cancels it, so no failure message is sent.
                if (task.isSuccessful()) {

                    // 여기서 keepScreenOn등 적용한다.
                    if (!MainActivity_Service.isRunning) {
                        boolean keepOn = new SettingsStore(Restart_CameraMode_Activity.this).getBoolean("SET_KEEPSCREEN_ON_KEY", true);

                        boolean is_alive = DeviceUtils.isCharging(Restart_CameraMode_Activity.this);
                        // The keep-screen-on launch needs both the setting (default true) and
                        // charging; for example, setting on but unplugged gives the plain start.
                        if (keepOn && is_alive) {
                            ServiceStarter.Launcher.startKeepScreenOn(Restart_CameraMode_Activity.this);
                        }else {
                            ServiceStarter.Launcher.start(Restart_CameraMode_Activity.this);
                        }
                    }

                    //재시작하라고 문자를 보낸다.
                    if (send_msg) {

                        String device_name = getDeviceName();

                        // Recover launches get the recover text; plain and share launches get the
                        // restart text.
                        if (!startByRecover) {
                            sendViewerNotice(device_name, R.string.noti_restart_cameramode);
                        }else{

                            sendViewerNotice(device_name, R.string.noti_recover_cameramode);
                        }
                    }else {
                        final String key = "send_ReCCTVMode_msg";
                        // Resets the flag so only this restart skips the viewer notice.
                        new AppPrefs(Restart_CameraMode_Activity.this).putBoolean(key, true);
                    }

                    stopRestartHandler();
                }
                else {
                    CrashReporter.reportPairFailure(TAG, "Save Array Data", "Not Success");
                }

                finish();
            }
        });
    }


    private void resetCameraFlags(final OnCompleteListener<Void> listener)
    {
        // Without a stored user id it returns without calling the listener, and the caller's flow
        // waits until the timeout fires.
        String user_id = new AppPrefs(this).getString("user_id", null);
        if (user_id == null) {
            return ;
        }

        Map<String, Object> initMap = new HashMap<>();
        // Camera mode, motion detection and picture report are switched off; switchCamera turns
        // camera mode on again later.
        initMap.put("Camera_mode", false);
        initMap.put("Motion_Detect", false);
        initMap.put("Report_PIC_Enable", false);

        new UserDatabase().updateDeviceAndNotify(Restart_CameraMode_Activity.this, user_id, initMap, listener);


    }

    private void readIntentExtras() {
        Intent local = getIntent();
        // Fields keep their defaults when an extra is absent: false and null.
        if (local != null) {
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
                local.removeExtra("START_BY_RECOVER");
            }
        }
    }

    private String getDeviceName() {
        // A stored device name wins; otherwise the device's own name from DeviceUtils is used.
        return new AppPrefs(this).getString("device_name", DeviceUtils.getDeviceName());
    }

    /**
     * Tells the device that sent the last command that camera mode came back:
     * RETURN_RESTARTED_CAM,text, the reply that closes its remote-request progress.
     */
    private void sendViewerNotice(String deviceName, int textId) {
        // For example a header H gives H,name: text, with the name and the text joined by a colon
        // into one field after the comma.
        String message = GcmMessageSender.GcmHeaders.returnRestartedCam + "," + deviceName + ": " + getString(textId);
        new GcmMessageSender(this).sendMessageBackToSender(this, message);
    }

    /** Sends the message to the sharer's device, looked up by its account and device id. */
    private void sendToSharer(final String uid, String macAddress, final String message) {
        // Reads the sharer device's registration id; when no record exists nothing is sent.
        new UserDatabase().listenGcmRegId(uid, macAddress, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    // The target is the stored registration id, and this device's own registration
                    // id goes along with the sharer's uid.
                    new GcmMessageSender(Restart_CameraMode_Activity.this).sendMessageBack(Restart_CameraMode_Activity.this,
                            snapshot.getValue().toString(), new AppPrefs(Restart_CameraMode_Activity.this).getRegistrationId(), uid, message);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Read errors are only recorded; the message is not retried.
                CrashReporter.recordException(databaseError.toException());
            }
        });
    }

    /**
     * Checks the active network only; returns false when there is no active network or its
     * capabilities are unavailable.
     */
    private boolean hasNetworkCapability(int capability) {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(capability);
    }
}

package com.code.bluegeny.myhomeview.activity.restart_camera_mode;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;

import c5.NotificationHelper;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.mainactivity_service.MainActivity_Service;
import com.code.bluegeny.myhomeview.mainactivity_service.MainServiceHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import i8.DatabaseCallback;
import i8.DatabaseError;

import m3.NotificationBuilder;
import m3.NotificationUpdater;

import m4.AppLog;
import m4.ConnectionChecker;
import m4.CrashReporter;
import m4.AppUtils;
import m4.ConfigLoader;
import m4.AccountStore;

import n4.UserInfo;

import o4.DatabaseHelper;
import o4.IceSaver;
import o4.IceServerFetcher;

import org.webrtc.PeerConnection;

import p4.FirebaseLogout;

import t4.PremiumChecker;

/**
 * Foreground service that either resumes camera mode right away or polls for up to an hour until
 * it can. Async callbacks check isRunning so that results arriving after stop do nothing.
 */
public class Remote_CameraMode_CountDown_Service extends Service {

    /**
     * Static, so it is shared across instances. It is set in onStartCommand and cleared in
     * onDestroy, and isServiceRunning and every async callback read it.
     */
    private static boolean isRunning = false;
    private boolean isShare = false;
    private String fromUid = null;
    private String fromMacAddress = null;
    private CountDownTimer countDownTimer = null;
    private StartListener startListener = null;
    private PremiumListener premiumListener = null;

    public Remote_CameraMode_CountDown_Service() {
    }

    /**
     * On O and later a service started with startForegroundService must call startForeground soon
     * after. onStartCommand does this before any other work.
     */
    public static class ServiceStarter {
        public static void startService(Context context) {
            Intent intent = new Intent(context, Remote_CameraMode_CountDown_Service.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
        public static void startShareService(Context context, String UID, String mac) {
            Intent intent = new Intent(context, Remote_CameraMode_CountDown_Service.class);
            intent.putExtra("IS_SHARE", true);
            intent.putExtra("FROM_UID", UID);
            intent.putExtra("FROM_MACADDRESS", mac);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }

    }

    /**
     * A null intent, as on a START_STICKY restart, or a missing extra leaves the field unchanged.
     * Each extra is removed once read.
     */
    private void readShareExtras(Intent intent) {
        if (intent != null) {
            if (intent.hasExtra("IS_SHARE")) {
                isShare = intent.getBooleanExtra("IS_SHARE", false);
                intent.removeExtra("IS_SHARE");
            }

            if (intent.hasExtra("FROM_UID")) {
                fromUid = intent.getStringExtra("FROM_UID");
                intent.removeExtra("FROM_UID");
            }

            if (intent.hasExtra("FROM_MACADDRESS")) {
                fromMacAddress = intent.getStringExtra("FROM_MACADDRESS");
                intent.removeExtra("FROM_MACADDRESS");
            }
        }
    }

    /**
     * The listener is kept in a field and nulled after its first delivery, so it fires at most
     * once. A second call replaces any listener still pending.
     */
    private void checkPremium(PremiumListener listener) {
        this.premiumListener = listener;
        PremiumChecker checker = new PremiumChecker();
        checker.check(this, new PremiumChecker.PremiumCallback() {
            @Override
            public void onError(DatabaseError error) {
                if (premiumListener != null) {
                    premiumListener.onError(error);
                    premiumListener = null;
                }
            }

            @Override
            public void onResult(UserInfo info) {
                // A null info is treated the same as not premium.
                if (info != null && info.premium_state) {
                    if (premiumListener != null) {
                        premiumListener.onResult(true);
                        premiumListener = null;
                    }
                } else {
                    if (premiumListener != null) {
                        premiumListener.onResult(false);
                        premiumListener = null;
                    }
                }
            }
        });
    }

    private interface PremiumListener {
        void onResult(boolean isPremium);
        void onError(DatabaseError error);
    }

    /**
     * Fire-and-forget: a failed fetch changes nothing and is not reported.
     */
    private void fetchRemoteConfig() {
        ConnectionChecker checker = new ConnectionChecker();
        checker.fetch(new ConnectionChecker.ConnectionCallback() {
            @Override
            public void onFetched(boolean success, FirebaseRemoteConfig remoteConfig) {
                if (success) {
                    AppLog.log("GN_Remote_Cam_Serv", "Fetch Success!!");
                    final boolean adaptive_cam = remoteConfig.k("adaptive_camera_default");

                    AccountStore prefs = new AccountStore(Remote_CameraMode_CountDown_Service.this);
                    boolean isChanged = prefs.getBoolean("isAdaptCamChanged", false);

                    // Only apply the remote default while the user has not changed the setting
                    if (!isChanged) {
                        ConfigLoader local = new ConfigLoader(Remote_CameraMode_CountDown_Service.this);
                        local.putBoolean("SET_ADAPTIVE_CAMERA_RESOL_KEY", adaptive_cam);
                    }
                }
            }
        });
    }

    /**
     * The chain is: device record, then ICE servers, then premium check and onReady. A null uid
     * reports and stops the service before any lookup.
     */
    private void loadDeviceAndIce(StartListener listener) {
        final String macAddress = AppUtils.getMacAddress(this);
        final String userId = FirebaseAuth.getInstance().g();
        if (userId == null) {
            CrashReporter.report("GN_Remote_Cam_Serv", new NullPointerException("uid is Null"));
            finishService();
            return;
        }

        this.startListener = listener;
        DatabaseHelper dbHelper = new DatabaseHelper();
        dbHelper.loadDevice(userId, macAddress, new DatabaseCallback() {
            @Override
            public void onError(DatabaseError error) {
                CrashReporter.reportMessage("GN_Remote_Cam_Serv", error.getMessage());
                if (isRunning) {
                    finishService();
                }
            }

            @Override
            public void onData(DataSnapshot snapShot) {
                if (!isRunning) {
                    return;
                }

                if (snapShot.c()) {
                    IceServerFetcher fetcher = new IceServerFetcher(Remote_CameraMode_CountDown_Service.this);
                    // If the service stopped while the device lookup was pending, the ICE result
                    // is dropped.
                    fetcher.fetch(new IceServerFetcher.IceCallback() {
                        @Override
                        public void onResult(boolean success, List<PeerConnection.IceServer> iceServers) {
                            if (!isRunning) {
                                return;
                            }

                            if (success) {
                                // The premium result only affects how the ICE list is saved.
                                // onReady below does not wait for it.
                                checkPremium(new PremiumListener() {
                                    @Override
                                    public void onResult(boolean isPremium) {
                                        AccountStore prefs = new AccountStore(Remote_CameraMode_CountDown_Service.this);
                                        boolean global_ice_share = prefs.getBoolean("global_ice_share", false);
                                        IceSaver iceSaver = new IceSaver(Remote_CameraMode_CountDown_Service.this);
                                        iceSaver.save("Google Login AGAIN, Get Personal ICE", global_ice_share, isPremium, true, iceServers);
                                    }

                                    @Override
                                    public void onError(DatabaseError error) {
                                        CrashReporter.reportMessage("GN_Remote_Cam_Serv", error.getMessage());
                                    }
                                });

                                // startListener is nulled after the call, so startMainService runs
                                // at most once per load.
                                if (startListener != null) {
                                    startListener.onReady();
                                    startListener = null;
                                }
                            } else {
                                AppLog.logFailure("GN_Remote_Cam_Serv", "Get Global Data", "Not Success");
                            }
                        }
                    });

                } else {
                    AppLog.logException(new NullPointerException("Device data not exists."));
                    if (isRunning) {
                        finishService();
                    }
                }
            }
        });
    }

    private interface StartListener {
        void onReady();
    }

    public static boolean isServiceRunning() {
        return isRunning;
    }

    private void sendDeviceName() {
        final AccountStore prefs = new AccountStore(this);
        // Falls back to the default device name when none is stored.
        String model_name = prefs.getString("device_name", AppUtils.getDefaultDeviceName());
        NotificationUpdater.send("GN_Remote_Cam_Serv", Remote_CameraMode_CountDown_Service.this, "0000", model_name, isShare);
    }

    /**
     * Order matters: the running main service is stopped and its flags cleared first, and it is
     * restarted only after the device and ICE data load.
     */
    private void startCameraModeQ() {
        AppLog.log("GN_Remote_Cam_Serv", "Start_CameraMode_Q()");
        if (AppUtils.canRunCameraMode(this)) {
            stopMainService();

            fetchRemoteConfig();

            loadDeviceAndIce(new StartListener() {
                @Override
                public void onReady() {
                    startMainService();
                }
            });

        } else {
            NotificationHelper.show(this, "SeeCiTV", getString(R.string.noti_remote_cameramode));
        }
    }

    /**
     * Writes the camera-mode flags for this device. The main service is relaunched only after that
     * write succeeds while this service is still running.
     */
    private void startMainService() {
        AppLog.log("GN_Remote_Cam_Serv", "Start_MainService()");
        final String userId = new AccountStore(this).getUserId("GN_Remote_Cam_Serv");
        final String mac_address = AppUtils.getMacAddress(this);
        Map<String, Object> dataMap = new HashMap<>();

        String net_type = AppUtils.getNetworkType(Remote_CameraMode_CountDown_Service.this);
        String ver_code = "" + AppUtils.getVersionCode(this);
        String app_version = AppUtils.getVersionName(this);

        dataMap.put("OnConnect", true);
        dataMap.put("Camera_mode", true);
        dataMap.put("Report_PIC_Enable", false);
        dataMap.put("Motion_Detect", false);
        dataMap.put("NetworkType", net_type);
        dataMap.put("AppVersion", app_version);
        dataMap.put("AppCode", ver_code);

        // Defaults to true. When it is false, this run skips the date stamp and the device-name
        // message, and the flag is reset so only one run is silenced.
        boolean send_ReCCTVMode_msg = new AccountStore(this).getBoolean("send_ReCCTVMode_msg", true);
        if (send_ReCCTVMode_msg) {
            // The "RE:" prefix marks the connect date as set by this restart path.
            dataMap.put("Last_connectDate", "RE:" + AppUtils.getCurrentDate());
        } else {
            new AccountStore(this).putBoolean("send_ReCCTVMode_msg", true);
        }

        new DatabaseHelper().registerDevice(userId, AppUtils.getMacAddress(this));
        new DatabaseHelper().updateDevice(this, userId, dataMap, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (!isRunning) {
                    return;
                }

                if (task.isSuccessful()) {

                    // Avoids launching a second main service when one is already alive.
                    if (!MainActivity_Service.isAlive) {
                        MainServiceHelper.Launcher.start(Remote_CameraMode_CountDown_Service.this);
                    }

                    // Logout is skipped for a shared start, which concerns another user's device.
                    if (userId != null && mac_address != null && !isShare) {
                        new FirebaseLogout().logout(userId, mac_address);
                    }

                    if (send_ReCCTVMode_msg) {
                        sendDeviceName();
                    }

                    // This service stops only on success. On failure it logs and keeps running.
                    finishService();
                } else {
                    AppLog.logFailure("GN_Remote_Cam_Serv", "Save Array Data", "Not Success");
                }
            }
        });

    }

    /**
     * A timer that already exists is reused rather than recreated.
     */
    private void startCountDown() {
        AppLog.log("GN_Remote_Cam_Serv", "start_count_down_R()");
        if (countDownTimer == null) {
            // Checks once a second for up to an hour whether camera mode can be resumed
            countDownTimer = new CountDownTimer(1000 * 60 * 60, 1000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    AppLog.log("GN_Remote_Cam_Serv", "start_count_down_R(): onTick()=" + millisUntilFinished / 1000);

                    // Stops early when camera mode cannot run but the network is up. The user is
                    // notified first: shared starts name the sender uid and MAC.
                    if (!AppUtils.canRunCameraMode(Remote_CameraMode_CountDown_Service.this)
                            && AppUtils.isNetworkAvailable(Remote_CameraMode_CountDown_Service.this)) {
                        if (!isShare) {
                            NotificationHelper.show(Remote_CameraMode_CountDown_Service.this,
                                    "SeeCiTV", getString(R.string.noti_remote_cameramode));
                        } else {
                            NotificationHelper.showShare(Remote_CameraMode_CountDown_Service.this,
                                    "SeeCiTV", fromUid, fromMacAddress, true);
                        }

                        finishService();
                    }
                }

                @Override
                public void onFinish() {
                    AppLog.log("GN_Remote_Cam_Serv", "start_count_down_R(): onFinish()");
                    finishService();
                }
            };
        }

        // start() on an existing timer restarts the full hour.
        countDownTimer.start();
    }

    /**
     * The flag update and logout happen only if stopService reports that a running main service
     * was actually stopped.
     */
    private void stopMainService() {
        final String userId = new AccountStore(this).getUserId("GN_Remote_Cam_Serv");
        final String mac_address = AppUtils.getMacAddress(this);

        Intent main_i = new Intent(this, MainActivity_Service.class);
        if (stopService(main_i)) {
            updateMainServiceFlags(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        if (userId != null && mac_address != null) {
                            new FirebaseLogout().logout(userId, mac_address);
                        }
                    }
                }
            });
        }
    }

    /**
     * onDestroy follows and clears isRunning and the timer.
     */
    private void finishService() {
        AppLog.log("GN_Remote_Cam_Serv", "finish_service()");
        stopForeground(true);
        stopSelf();
    }

    private void updateMainServiceFlags(OnCompleteListener<Void> listener) {
        AccountStore prefs = new AccountStore(this);
        String userId = prefs.getString("user_id", null);
        // With no stored user_id nothing is written and the listener is never called.
        if (userId != null) {
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("Camera_mode", false);
            dataMap.put("Motion_Detect", false);
            dataMap.put("Report_PIC_Enable", false);
            new DatabaseHelper().updateDevice(Remote_CameraMode_CountDown_Service.this, userId, dataMap, listener);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * isRunning is cleared first so that callbacks still in flight return without acting.
     */
    @Override
    public void onDestroy() {
        isRunning = false;
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        stopForeground(true);
        stopSelf();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set before any async work starts, because every callback checks it.
        isRunning = true;

        AppLog.init(this);
        AppLog.log("GN_Remote_Cam_Serv", "onStartCommand()");
        readShareExtras(intent);

        // Called before the network and auth check so the foreground requirement is met even when
        // the service finishes immediately. The notification variant follows canRunCameraMode.
        startForeground(5585, AppUtils.canRunCameraMode(this) ? NotificationBuilder.build(this, true) : NotificationBuilder.build(this, false));

        // Without a network or an auth result, the service stops at once.
        if (AppUtils.isNetworkAvailable(this) && FirebaseAuth.getInstance().e() != null) {
            try {
                if (AppUtils.useCountDown()) {
                    startCountDown();
                } else {
                    startCameraModeQ();
                }

            } catch (Exception e) {
                CrashReporter.report("GN_Remote_Cam_Serv", e);
                finishService();
            }
        } else {
            AppLog.logEvent("GN_Remote_Cam_Serv", "onStartCommand()", "mAuth==null");
            AppLog.logError("GN_Remote_Cam_Serv", "onStartCommand()", "mAuth==null");
            finishService();
        }

        // The system may recreate the service with a null intent. readShareExtras then keeps the
        // current share fields.
        return START_STICKY;
    }

}

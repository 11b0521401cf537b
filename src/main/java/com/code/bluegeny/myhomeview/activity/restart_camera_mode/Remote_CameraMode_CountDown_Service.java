/*
 * Brings the device back into camera mode from a foreground service, either at once or after
 * polling for up to an hour. onStartCommand reads optional share extras, goes foreground, and then
 * starts a once-a-second CountDownTimer or calls startCameraModeQ directly. startCameraModeQ stops
 * MainActivity_Service, fetches remote config, and waits for the device record and ICE servers. It
 * then writes camera-mode flags to the user database, relaunches MainActivity_Service and stops
 * itself. The static isRunning flag is set on start and cleared in onDestroy, and each async
 * callback checks it so results arriving after shutdown are dropped.
 */
package com.code.bluegeny.myhomeview.activity.restart_camera_mode;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;

import com.code.bluegeny.myhomeview.notification.SimpleNotifier;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.mainactivity_service.MainActivity_Service;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;

import com.code.bluegeny.myhomeview.notification.CameraModeNotifier;
import com.code.bluegeny.myhomeview.gcm.GcmMessageSender;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.RemoteConfigManager;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;

import com.code.bluegeny.myhomeview.firebase.model.PurchaseInfo;

import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.code.bluegeny.myhomeview.firebase.database.IceServerRepository;
import com.code.bluegeny.myhomeview.ezRTC.IceServerFetcher;

import org.webrtc.PeerConnection;


import com.code.bluegeny.myhomeview.billing.PremiumChecker;

public class Remote_CameraMode_CountDown_Service extends Service {

    /**
     * Static, so it is shared with other classes through isServiceRunning; it is true from
     * onStartCommand until onDestroy.
     */
    private static boolean isRunning = false;
    /**
     * Set only from intent extras; a later start without extras keeps the previous values. It
     * chooses the notice text in onTick and decides whether signaling data is removed after a
     * restart.
     */
    private boolean isShare = false;
    private String fromUid = null;
    private String fromMacAddress = null;
    /**
     * Created once in startCountDown and reused on later starts; onDestroy cancels it and sets it
     * back to null.
     */
    private CountDownTimer countDownTimer = null;
    /**
     * One-shot: cleared right after onReady so the device callback can start the main service at
     * most once per stored listener.
     */
    private StartListener startListener = null;
    /**
     * Holds the current premium callback so each PremiumChecker result is delivered once; a second
     * checkPremium call before the first answers replaces it.
     */
    private PremiumListener premiumListener = null;

    public Remote_CameraMode_CountDown_Service() {
    }

    public static class ServiceStarter {
        public static void startService(Context context) {
            Intent intent = new Intent(context, Remote_CameraMode_CountDown_Service.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // On O and later, startForegroundService obliges the service to call startForeground
            // soon, which onStartCommand does before any other work.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
        /**
         * Same as startService but adds the share extras, so the service knows it restarts camera
         * mode for another user's share.
         */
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
     * A null intent, as on a sticky restart, leaves all three fields as they were. Each extra is
     * removed after it is read, so a later read of the same Intent object finds nothing.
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
     * Null info, or info with premium_state false, is reported as not premium. A database error
     * goes to onError instead, and no result is sent.
     */
    private void checkPremium(PremiumListener listener) {
        this.premiumListener = listener;
        PremiumChecker checker = new PremiumChecker();
        checker.check(this, new PremiumChecker.PremiumListener() {
            @Override
            public void onError(DatabaseError error) {
                if (premiumListener != null) {
                    premiumListener.onError(error);
                    premiumListener = null;
                }
            }

            @Override
            public void onReceipt(PurchaseInfo info) {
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
     * Fire-and-forget: startCameraModeQ does not wait for it, so the setting may change after the
     * main service has started. A failed fetch changes nothing.
     */
    private void fetchRemoteConfig() {
        RemoteConfigManager checker = new RemoteConfigManager();
        checker.fetch(new RemoteConfigManager.FetchCallback() {
            @Override
            public void onFetchComplete(boolean success, FirebaseRemoteConfig remoteConfig) {
                if (success) {
                    CrashReporter.log("GN_Remote_Cam_Serv", "Fetch Success!!");
                    // Example: with a remote value of true and isAdaptCamChanged still false,
                    // SET_ADAPTIVE_CAMERA_RESOL_KEY becomes true; once the user has changed it,
                    // the remote value is ignored.
                    final boolean adaptive_cam = remoteConfig.getBoolean("adaptive_camera_default");

                    AppPrefs prefs = new AppPrefs(Remote_CameraMode_CountDown_Service.this);
                    boolean isChanged = prefs.getBoolean("isAdaptCamChanged", false);

                    // Only apply the remote default while the user has not changed the setting
                    if (!isChanged) {
                        SettingsStore local = new SettingsStore(Remote_CameraMode_CountDown_Service.this);
                        local.putBoolean("SET_ADAPTIVE_CAMERA_RESOL_KEY", adaptive_cam);
                    }
                }
            }
        });
    }

    /**
     * Chain: device record, then ICE servers, then premium check and ICE save, with onReady firing
     * as soon as the ICE fetch succeeds. Any failure along the chain stops the service instead of
     * calling the listener.
     */
    private void loadDeviceAndIce(StartListener listener) {
        final String macAddress = DeviceUtils.getMacAddress(this);
        final String userId = FirebaseAuth.getInstance().getUid();
        // Without a signed-in uid the listener is never stored or called, so the main service is
        // not started.
        if (userId == null) {
            CrashReporter.report("GN_Remote_Cam_Serv", new NullPointerException("uid is Null"));
            finishService();
            return;
        }

        this.startListener = listener;
        UserDatabase dbHelper = new UserDatabase();
        dbHelper.listenDeviceById(userId, macAddress, new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError error) {
                CrashReporter.reportMessage("GN_Remote_Cam_Serv", error.getMessage());
                if (isRunning) {
                    finishService();
                }
            }

            @Override
            public void onDataChange(DataSnapshot snapShot) {
                // The service may have been destroyed while the read was pending; acting then
                // would start work for a dead service.
                if (!isRunning) {
                    return;
                }

                if (snapShot.exists()) {
                    IceServerFetcher fetcher = new IceServerFetcher();
                    fetcher.fetchCombinedIceServers(userId, new IceServerFetcher.IceServerCallback() {
                        @Override
                        public void onIceServers(boolean success, String responseData, List<PeerConnection.IceServer> iceServers) {
                            if (!isRunning) {
                                return;
                            }

                            // The premium check runs alongside the rest: onReady below is called
                            // without waiting for the premium result or the ICE save.
                            if (success) {
                                checkPremium(new PremiumListener() {
                                    @Override
                                    public void onResult(boolean isPremium) {
                                        AppPrefs prefs = new AppPrefs(Remote_CameraMode_CountDown_Service.this);
                                        boolean global_ice_share = prefs.getBoolean("global_ice_share", false);
                                        IceServerRepository iceSaver = new IceServerRepository(Remote_CameraMode_CountDown_Service.this);
                                        // Premium state and the global_ice_share preference decide
                                        // how the fetched servers are stored. A premium error only
                                        // logs, and the servers are not saved on that path.
                                        iceSaver.fetchIceServers("Google Login AGAIN, Get Personal ICE", global_ice_share, isPremium, true, iceServers);
                                    }

                                    @Override
                                    public void onError(DatabaseError error) {
                                        CrashReporter.reportMessage("GN_Remote_Cam_Serv", error.getMessage());
                                    }
                                });

                                if (startListener != null) {
                                    startListener.onReady();
                                    startListener = null;
                                }
                            } else {
                                CrashReporter.logFailure("GN_Remote_Cam_Serv", "Get Global Data", "Not Success");
                                finishService();
                            }
                        }
                    });

                } else {
                    // A missing device record means the device cannot be restored, so the service
                    // ends instead of waiting.
                    CrashReporter.logException(new NullPointerException("Device data not exists."));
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

    /**
     * The message body joins the restart header, a comma and "name: text". Example: a saved name
     * Den gives header + ",Den: " + the localized recovery text; without a saved name, the default
     * device name is used.
     */
    private void sendDeviceName() {
        final AppPrefs prefs = new AppPrefs(this);
        String model_name = prefs.getString("device_name", DeviceUtils.getDefaultDeviceName());
        new GcmMessageSender(this).sendMessage(this, "0000", model_name, GcmMessageSender.GcmHeaders.returnRestartedCam + "," + model_name + ": " + getString(R.string.noti_recover_cameramode));
    }

    /**
     * If camera mode is not allowed now, only a notice with id 5586 is shown and the service keeps
     * running in the foreground.
     */
    private void startCameraModeQ() {
        CrashReporter.log("GN_Remote_Cam_Serv", "Start_CameraMode_Q()");
        if (DeviceUtils.canRunCameraMode(this)) {
            // The running main service is stopped first so its flags are reset before it is
            // relaunched with camera mode on.
            stopMainService();

            fetchRemoteConfig();

            loadDeviceAndIce(new StartListener() {
                @Override
                public void onReady() {
                    startMainService();
                }
            });

        } else {
            new SimpleNotifier().showNotice(this, "SeeCiTV", getString(R.string.noti_remote_cameramode), 5586);
        }
    }

    /**
     * Marks the device connected and in camera mode with picture reports and motion detection off.
     * It also records network type and app version before relaunching the main service.
     */
    private void startMainService() {
        CrashReporter.log("GN_Remote_Cam_Serv", "Start_MainService()");
        final String userId = new AppPrefs(this).getUserId("GN_Remote_Cam_Serv");
        final String mac_address = DeviceUtils.getMacAddress(this);
        Map<String, Object> dataMap = new HashMap<>();

        String net_type = DeviceUtils.getNetworkType(Remote_CameraMode_CountDown_Service.this);
        String ver_code = "" + DeviceUtils.getVersionCode(this);
        String app_version = DeviceUtils.getVersionName(this);

        dataMap.put("OnConnect", true);
        dataMap.put("Camera_mode", true);
        dataMap.put("Report_PIC_Enable", false);
        dataMap.put("Motion_Detect", false);
        dataMap.put("NetworkType", net_type);
        dataMap.put("AppVersion", app_version);
        dataMap.put("AppCode", ver_code);

        // Defaults to true. When false, this restart skips the RE: date stamp and the device-name
        // message, and the flag is reset to true so the next restart sends both.
        boolean send_ReCCTVMode_msg = new AppPrefs(this).getBoolean("send_ReCCTVMode_msg", true);
        if (send_ReCCTVMode_msg) {
            dataMap.put("Last_connectDate", "RE:" + DeviceUtils.getCurrentDate());
        } else {
            new AppPrefs(this).putBoolean("send_ReCCTVMode_msg", true);
        }

        // The device is registered under the uid before its fields are updated, so the update
        // targets an existing entry.
        new UserDatabase().registerDevice(userId, DeviceUtils.getMacAddress(this));
        new UserDatabase().updateDeviceAndNotify(this, userId, dataMap, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (!isRunning) {
                    return;
                }

                if (task.isSuccessful()) {

                    // Launching only when not running avoids a second start of a main service that
                    // is already active.
                    if (!MainActivity_Service.isRunning) {
                        com.code.bluegeny.myhomeview.mainactivity_service.ServiceStarter.Launcher.start(Remote_CameraMode_CountDown_Service.this);
                    }

                    // In share mode the signaling data belongs to a shared session, so it is left
                    // in place.
                    if (userId != null && mac_address != null && !isShare) {
                        new UserDatabase().removeSignaling(userId, mac_address);
                    }

                    if (send_ReCCTVMode_msg) {
                        sendDeviceName();
                    }

                    // The service stops only after a successful write; a failed write is logged
                    // and the service keeps running.
                    finishService();
                } else {
                    CrashReporter.logFailure("GN_Remote_Cam_Serv", "Save Array Data", "Not Success");
                }
            }
        });

    }

    private void startCountDown() {
        CrashReporter.log("GN_Remote_Cam_Serv", "start_count_down_R()");
        if (countDownTimer == null) {
            // Checks once a second for up to an hour whether camera mode can be resumed
            countDownTimer = new CountDownTimer(1000 * 60 * 60, 1000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Logs whole seconds left; for example 3,599,000 ms left logs 3599.
                    CrashReporter.log("GN_Remote_Cam_Serv", "start_count_down_R(): onTick()=" + millisUntilFinished / 1000);

                    // Three cases per tick: network up but camera mode not allowed, so notify and
                    // stop; both up, so start; network down, so keep waiting for the next tick.
                    if (!DeviceUtils.canRunCameraMode(Remote_CameraMode_CountDown_Service.this)
                            && DeviceUtils.isNetworkAvailable(Remote_CameraMode_CountDown_Service.this)) {
                        if (!isShare) {
                            new SimpleNotifier().showNotice(Remote_CameraMode_CountDown_Service.this,
                                    "SeeCiTV", getString(R.string.noti_remote_cameramode), 5586);
                        } else {
                            new SimpleNotifier().showNotice(Remote_CameraMode_CountDown_Service.this,
                                    "SeeCiTV", getString(R.string.noti_remote_share_cameramode, fromUid, fromMacAddress), 5586);
                        }

                        finishService();
                    } else if (DeviceUtils.canRunCameraMode(Remote_CameraMode_CountDown_Service.this)
                            && DeviceUtils.isNetworkAvailable(Remote_CameraMode_CountDown_Service.this)) {
                        // Cancelling first stops later ticks, which would otherwise call
                        // startCameraModeQ again each second.
                        cancel();
                        startCameraModeQ();
                    }
                }

                @Override
                public void onFinish() {
                    CrashReporter.log("GN_Remote_Cam_Serv", "start_count_down_R(): onFinish()");
                    finishService();
                }
            };
        }

        // start() on an existing timer restarts the full hour; cancel() first keeps one tick chain.
        countDownTimer.cancel();
        countDownTimer.start();
    }

    /**
     * stopService returns true only if the main service was running. Only then are its flags reset
     * and, after a successful update, the signaling data removed.
     */
    private void stopMainService() {
        final String userId = new AppPrefs(this).getUserId("GN_Remote_Cam_Serv");
        final String mac_address = DeviceUtils.getMacAddress(this);

        Intent main_i = new Intent(this, MainActivity_Service.class);
        if (stopService(main_i)) {
            updateMainServiceFlags(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        if (userId != null && mac_address != null) {
                            new UserDatabase().removeSignaling(userId, mac_address);
                        }
                    }
                }
            });
        }
    }

    /**
     * Passing true to stopForeground also removes the foreground notification; cleanup of the
     * timer and flag happens in onDestroy.
     */
    private void finishService() {
        CrashReporter.log("GN_Remote_Cam_Serv", "finish_service()");
        stopForeground(true);
        stopSelf();
    }

    /**
     * Reads user_id straight from preferences; when it is null nothing is written and the listener
     * is never called.
     */
    private void updateMainServiceFlags(OnCompleteListener<Void> listener) {
        AppPrefs prefs = new AppPrefs(this);
        String userId = prefs.getString("user_id", null);
        if (userId != null) {
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("Camera_mode", false);
            dataMap.put("Motion_Detect", false);
            dataMap.put("Report_PIC_Enable", false);
            new UserDatabase().updateDeviceAndNotify(Remote_CameraMode_CountDown_Service.this, userId, dataMap, listener);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * isRunning is cleared first so pending database and ICE callbacks see the service as gone and
     * return early.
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

    /**
     * Runs on each start, including sticky restarts with a null intent, which readShareExtras
     * tolerates.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        isRunning = true;

        CrashReporter.init(this);
        CrashReporter.log("GN_Remote_Cam_Serv", "onStartCommand()");
        readShareExtras(intent);

        // Id 5585 differs from the notice id 5586, so the notices shown later do not replace this
        // foreground notification.
        startForeground(5585, CameraModeNotifier.buildCameraModeNotification(this, getString(R.string.noti_remote_cameramode), DeviceUtils.canRunCameraMode(this)));

        // Both network and a signed-in user are required, since every later step reads or writes
        // the user's database entries.
        if (DeviceUtils.isNetworkAvailable(this) && FirebaseAuth.getInstance().getCurrentUser() != null) {
            try {
                if (DeviceUtils.useCountDown()) {
                    startCountDown();
                } else {
                    startCameraModeQ();
                }

            } catch (Exception e) {
                CrashReporter.report("GN_Remote_Cam_Serv", e);
                finishService();
            }
        } else {
            CrashReporter.logEvent("GN_Remote_Cam_Serv", "onStartCommand()", "mAuth==null");
            CrashReporter.logError("GN_Remote_Cam_Serv", "onStartCommand()", "mAuth==null");
            finishService();
        }

        // START_STICKY lets the system recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

}

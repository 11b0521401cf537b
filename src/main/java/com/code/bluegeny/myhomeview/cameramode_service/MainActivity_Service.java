/*
 * Runs camera mode as a foreground service. Each start posts a notification and checks support,
 * stop conditions, permissions and readiness. It then either wires up listeners, locks and
 * keep-alive schedules and returns START_STICKY, or marks camera mode off and stops itself. Two
 * Firebase-backed listeners deliver remote input: one takes JSON connect requests, gated by
 * permission and PIN or share checks, plus plain-text control words; the other handles ICE
 * renewal, device deletion and restart requests. Members are created lazily and guarded by null or
 * static flags so repeated start calls reuse them, and onDestroy tears everything down and closes
 * related screens.
 */
package com.code.bluegeny.myhomeview.cameramode_service;

import shared.SharedLists;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.Toast;

import com.code.bluegeny.myhomeview.activity.camera_mode.helper.keep_connect_manager.Firebase_KeepAlive_AlarmManager_Receiver;
import com.code.bluegeny.myhomeview.activity.camera_mode.restart_camera_mode.Remote_CameraMode_CountDown_Service;
import com.code.bluegeny.myhomeview.activity.camera_mode.standby_mode.CCTV_Connect_Dialog_Activity;
import com.code.bluegeny.myhomeview.activity.camera_mode.standby_mode.standby_activity_new.CCTV_Standby_Full_Activity_new;
import com.code.bluegeny.myhomeview.activity.viewer_mode.camera_health.Camera_Health_Analysis_Activity;
import com.code.bluegeny.myhomeview.networkerror_service.NetworkError_Service;
import com.code.bluegeny.myhomeview.reboot_upgrade_cameramode.Recover_CameraMode_CountDown_Service_for_Q;

import resources.StringIds;

import util.Analytics;
import util.AppLog;
import util.AppUtils;
import util.ErrorLog;
import util.NoticeChecker;
import util.SettingsStore;
import util.UserPrefs;

import callback.DataChangeListener;
import callback.DataError;

import java.util.List;

import listeners.CommandListener;
import listeners.ConnectionMonitor;
import listeners.DeviceDataRemover;
import listeners.MessageListener;

import connect.ConnectDialogReceiver;
import connect.RtcConnector;

import org.json.JSONException;
import org.json.JSONObject;

import rtc.CctvController;
import rtc.RtcController;
import rtc.ShareRtcController;

import notification.ForegroundNotification;
import notification.NotificationHelper;
import notification.ReconnectNotification;
import notification.RecoverNotification;
import notification.RestartNotification;

import network.NetworkCallbackRegistrar;
import network.NetworkChangeReceiver;

import permission.PermissionHelper;

import repository.CameraDataRepo;
import repository.GlobalDataLoader;
import repository.IceConfigSender;
import repository.SettingsRepository;

import screen.ScreenLock;
import screen.StandbyController;

import netstate.NetworkState;

import messaging.NotificationSender;
import messaging.TokenRenewer;

import access.AccessChecker;
import access.ShareAccessChecker;

import cleanup.CameraModeCleaner;

import keepalive.KeepAliveAlarm;
import keepalive.KeepAliveJob;

import health.HealthReceiver;

import trace.TraceLog;

public class MainActivity_Service extends Service {
    /**
     * Static, so other components can read it. It is set true at the top of every onStartCommand
     * and false first thing in onDestroy, and the asynchronous device-check and restart callbacks
     * test it to skip work once the service is gone.
     */
    public static boolean isRunning = false;
    /**
     * Counts onStartCommand calls across instances, because it is static; only onDestroy resets it
     * to zero, so the next start counts from 1 again.
     */
    private static int instanceCount = 0;

    /**
     * Stays "Unknown" unless a start passes both the permission and readiness checks, which assign
     * it from AppUtils.getDeviceId.
     */
    public String deviceId = "Unknown";

    /**
     * Ensures the repeated-start analytics event is logged at most once per service instance;
     * onCreate clears it.
     */
    private boolean warningShown = false;
    /**
     * Elapsed-realtime milliseconds of the last accepted message. It is only advanced for accepted
     * messages, so the 2-second drop window is measured from the last message actually handled.
     */
    private long lastMessageTime = 0;
    /**
     * Elapsed-realtime milliseconds of the last reconnect notice. It is zeroed on each successful
     * start so the 60-second throttle begins fresh.
     */
    private long lastReconnectTime = 0;

    private ConnectionMonitor connectionMonitor;
    private RtcConnector rtcConnector;
    private CameraServiceHelpers helpers;
    private CommandListener commandListener;
    private MessageListener messageListener;
    /**
     * Non-null from the moment a delayed network-error launch is scheduled until a connected event
     * or onDestroy clears it. While it is non-null, no second launch can be scheduled, even after
     * the first has already run.
     */
    private Handler handler;
    private NetworkChangeReceiver networkReceiver;
    private NetworkCallbackRegistrar networkCallback;
    /**
     * Public, so other code may read it; acquireWifiLock replaces it and releaseWifiLock nulls it.
     */
    public WifiManager.WifiLock wifiLock = null;
    private PowerManager.WakeLock wakeLock;

    /**
     * Returns false when PermissionHelper reports missing permissions. Before returning it logs an
     * analytics event (only if a user id is stored), shows a toast and writes an error log. A
     * false result sends onStartCommand down its stop path.
     */
    private boolean checkPermission() {
        if (!new PermissionHelper().hasPermissions(this)) {
            String uid = new UserPrefs(this).getUid();
            if (uid != null)
                Analytics.logEvent("PERMISSION_DENIED",
                        "GN_MainAct_Service", uid);
            Toast.makeText(getApplicationContext(), StringIds.permission_required, Toast.LENGTH_SHORT).show();
            AppLog.error("GN_MainAct_Service", "onStartCommand()",
                    "Permission is not granted. Close MainService.");
            return false;
        }
        return true;
    }

    private void loadSettings() {
        new SettingsRepository().load(this);
    }

    /**
     * Bumps the static start counter. From the second call onward it logs one analytics event per
     * instance, tagged with the user id, and then sets warningShown to silence further ones.
     */
    private void countStartCall() {
        instanceCount++;
        AppLog.debug("GN_MainAct_Service", "MainActivity_Service Count=" + instanceCount);
        if (instanceCount > 1 && !warningShown) {
            AppLog.warn("GN_MainAct_Service", "MainAct_Serv", "onStartCommand Called More than 1");
            Analytics.logEvent("CAMERA_MODE_STICKY_CALL", "USER_ID",
                    new UserPrefs(this).getUidWithTag("GN_MainAct_Service"));
            warningShown = true;
        }
    }

    /**
     * The recover countdown service is stopped on every OS version. On newer OS versions the four
     * pending notifications are also cancelled and the remote countdown service is stopped.
     */
    private void stopLegacyServices() {
        stopService(new Intent(this, Recover_CameraMode_CountDown_Service_for_Q.class));
        if (AppUtils.isNewerOs()) {
            NotificationHelper.cancel(this);
            ReconnectNotification.cancel(this);
            RestartNotification.cancel(this);
            RecoverNotification.cancel(this);
            stopService(new Intent(this, Remote_CameraMode_CountDown_Service.class));
        }
    }

    /**
     * On newer OS versions the camera-mode flag is written as true under the user id first.
     * Streaming is always reset to false, since a fresh start has no active stream.
     */
    private void updateCameraData() {
        if (AppUtils.isNewerOs()) {
            String uid = new UserPrefs(this).getUidWithTag("GN_MainAct_Service");
            new CameraDataRepo().setCameraMode(this, uid, true);
        }
        new CameraDataRepo().setStreaming(this, false);
    }

    /**
     * Expects a "message" extra of the form "HEADER_RTC_CONNECT,<sender>", the same format the
     * message listener builds into its bundle. For example, "HEADER_RTC_CONNECT,ab12" splits into
     * cmd "HEADER_RTC_CONNECT" and sender "ab12". Any other first token is ignored.
     */
    private void handleRtcConnect(Context context, android.content.Intent intent) {
        AppLog.debug("GN_MainAct_Service", "RTC_CONNECT_START()");
        String message = intent.getStringExtra("message");
        String word_Instance[] = message.split(",");
        String cmd = word_Instance[0];
        if (cmd.equals("HEADER_RTC_CONNECT")) {
            AppLog.debug("GN_MainAct_Service", "Recieve_GCM_MSG TO Connect to RTC");
            String sender = word_Instance[1];
            Bundle bundle = intent.getExtras();
            // On newer OS versions the connection always starts directly, without a dialog.
            if (AppUtils.isNewerOs()) {
                bundle.getString("uid");
                Boolean.parseBoolean(bundle.getString("is_share", "false"));
                // The connector is created once and reused for later requests on this service
                // instance.
                if (rtcConnector == null) {
                    rtcConnector = new RtcConnector(context);
                }
                rtcConnector.connect(sender, bundle);
            } else {
                // Older OS versions: with keep-screen-on enabled, the connection starts directly.
                // Otherwise the confirmation dialog is shown only when battery optimization is
                // off, the screen is on and the dialog setting is enabled. For example, with the
                // screen off, the else branch connects directly.
                boolean keepScreenOn = new SettingsStore(context)
                        .getBoolean("SET_KEEPSCREEN_ON_KEY", true);
                boolean batteryOptimized = AppUtils.isBatteryOptimized(context);
                boolean isScreenOn = AppUtils.isScreenOn(context);
                if (keepScreenOn) {
                    if (rtcConnector == null) {
                        rtcConnector = new RtcConnector(context);
                    }
                    rtcConnector.connect(sender, bundle);
                } else {
                    boolean dialogPopup = new SettingsStore(context)
                            .getBoolean("SET_CAMERA_DIALOG_SHOW_KEY", true);
                    if (!batteryOptimized && isScreenOn && dialogPopup) {
                        Intent dialog = new Intent(context, CCTV_Connect_Dialog_Activity.class);
                        dialog.putExtras(bundle);
                        dialog.putExtra("CONN_MACADDRESS", sender);
                        // NEW_TASK is required to start an activity from a service context.
                        // CLEAR_TOP reuses an existing dialog instance instead of stacking
                        // another.
                        dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(dialog);
                    } else {
                        if (rtcConnector == null) {
                            rtcConnector = new RtcConnector(context);
                        }
                        rtcConnector.connect(sender, bundle);
                    }
                }
            }
        }
    }

    /**
     * Registers the helper receivers once per instance and routes every intent they deliver into
     * handleRtcConnect.
     */
    private void registerHelpers() {
        if (helpers == null) {
            helpers = new CameraServiceHelpers();
            helpers.register(this, new CameraModeStopper.Listener() {
                @Override
                public void onReceive(Context context, android.content.Intent intent) {
                    handleRtcConnect(context, intent);
                }
            });
        }
    }

    /**
     * Picks one mechanism by OS version: a network-callback registrar on newer versions, or a
     * CONNECTIVITY_ACTION broadcast receiver on older ones. The null checks stop repeated starts
     * from registering twice, and unregisterNetworkListener mirrors the same branch.
     */
    private void registerNetworkListener() {
        if (AppUtils.isNewerOs()) {
            if (networkCallback == null) {
                networkCallback = new NetworkCallbackRegistrar();
                networkCallback.register(this);
            }
        } else {
            if (networkReceiver == null) {
                networkReceiver = new NetworkChangeReceiver(this);
                registerReceiver(networkReceiver,
                        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
    }

    /**
     * Only records an analytics event when auto-rotate is off and a user id exists. Any exception
     * is logged and swallowed, so the start continues.
     */
    private void checkAutoRotate() {
        try {
            String uid = new UserPrefs(this).getUidWithTag("GN_MainAct_Service");
            if (!AppUtils.isAutoRotateOn(this)) {
                if (uid != null)
                    Analytics.logEvent("AUTO_ROTATE_OFF", "USER_ID", uid);
            }
        } catch (Exception e) {
            AppLog.exception(e);
        }
    }

    /**
     * Acts only when keep-screen-on is enabled and the start intent carries REMOTE_REQUEST set to
     * true. The intent is null when the system recreates this sticky service, which the null check
     * covers. The remote-keyguard setting selects 0 or -1 as the ScreenLock argument.
     */
    private void applyKeepScreen(android.content.Intent intent) {
        boolean keepScreenOn = new SettingsStore(this)
                .getBoolean("SET_KEEPSCREEN_ON_KEY", true);
        boolean enableRemoteKeyguard = new SettingsStore(this)
                .getBoolean("SET_REMOTE_KEYGUARD_ON_KEY", true);
        if (keepScreenOn && intent != null && intent.hasExtra("REMOTE_REQUEST")
                && intent.getExtras().getBoolean("REMOTE_REQUEST")) {
            if (enableRemoteKeyguard) {
                ScreenLock.apply(this, 0, true);
            } else {
                ScreenLock.apply(this, -1, true);
            }
        }
    }

    /**
     * Created once per instance. The uid and MAC address are captured at creation and reused by
     * every later callback.
     */
    private void startConnectionMonitor() {
        if (connectionMonitor == null) {
            String uid = new UserPrefs(this).getUidWithTag("GN_MainAct_Service");
            String did = AppUtils.getMacAddress(this);
            connectionMonitor = new ConnectionMonitor();
            connectionMonitor.start(uid, did, new ConnectionMonitor.Listener() {
                @Override
                public void onConnectionChanged(boolean connected) {
                    // On reconnect, any pending delayed launch of the network-error service is
                    // cancelled first. The rest of this branch runs only if that service is
                    // already up: it increments the reconnect counter, sends a throttled reconnect
                    // notice, closes the error service and logs analytics.
                    if (connected) {
                        if (handler != null) {
                            handler.removeCallbacksAndMessages(null);
                            handler = null;
                        }
                        if (NetworkError_Service.isRunning()) {
                            int count = new UserPrefs(MainActivity_Service.this)
                                    .getInt("wifi_reconnect_count", 0);
                            new UserPrefs(MainActivity_Service.this)
                                    .putInt("wifi_reconnect_count", count + 1);

                            // At most one reconnect notice per minute
                            long now = SystemClock.elapsedRealtime();
                            // For example, with now = 125000 and lastReconnectTime = 100000 the
                            // gap is 25000, so the device removal and notice are skipped. The
                            // close broadcast below is still sent.
                            if (now - lastReconnectTime > 60 * 1000) {
                                if (uid != null && did != null) {
                                    new DeviceDataRemover().removeDevice(uid, did);
                                }
                                lastReconnectTime = SystemClock.elapsedRealtime();
                                CameraServiceHelpers.Sender.sendReconnect(MainActivity_Service.this);
                            }
                            NetworkError_Service.ServiceLauncher.sendCloseBroadcast(MainActivity_Service.this);

                            if (uid != null) {
                                Analytics.logEvent("WIFI_RECONNECTED", "USER_ID", uid);
                            } else {
                                Analytics.log("WIFI_RECONNECTED");
                            }
                        }
                    } else {
                        // On disconnect, the network state is refreshed and logged. The error
                        // service is scheduled only if a network is still reported as available
                        // and the network-notice setting is on.
                        AppUtils.updateNetworkState(MainActivity_Service.this);
                        boolean networkAvailable = AppUtils.isNetworkAvailable(MainActivity_Service.this);
                        AppUtils.logNetworkState("GN_MainAct_Service", MainActivity_Service.this);
                        if (networkAvailable && new SettingsStore(MainActivity_Service.this)
                                .getBoolean("SET_NETWORK_NOTICE_KEY", true)) {
                            // The handler guard allows at most one pending 3-second launch. The
                            // handler is not cleared after the runnable runs, so later disconnects
                            // schedule nothing until a reconnect or onDestroy resets it.
                            if (handler == null) {
                                handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        NetworkError_Service.ServiceLauncher
                                                .startServiceCompat(MainActivity_Service.this);
                                    }
                                }, 3000L);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * A partial wake lock is taken only when keep-screen-on is disabled, which keeps the CPU
     * running while the screen may turn off. Any lock from an earlier start is released first. The
     * new lock is acquired without a timeout and is held until releaseWakeLock in onDestroy or the
     * next start replaces it.
     */
    private void acquireWakeLock() {
        boolean keepScreenOn = new SettingsStore(this)
                .getBoolean("SET_KEEPSCREEN_ON_KEY", true);
        if (!keepScreenOn) {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
            }
            try {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                String tag = "SeeCiTV:Main_Service";
                // On API 23 and above, a device whose manufacturer string exactly equals this
                // literal (case-sensitive) gets a different wake-lock tag.
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    if (Build.MANUFACTURER.equals("Huawei")) {
                        tag = "LocationManagerService";
                    }
                }
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
                if (wakeLock != null) {
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    wakeLock.acquire();
                }
            } catch (Exception e) {
                // Failures are logged and the service runs on without a wake lock.
                ErrorLog.logException("GN_MainAct_Service", e);
            }
        }
    }

    /**
     * Any lock from a previous start is released and dropped before a new one is created, so
     * repeated starts do not pile up locks.
     */
    private void acquireWifiLock() {
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
        try {
            // The high-performance mode is tried first, with full mode as the fallback if creation
            // returns null.
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "TAG_WIFI_LOCK");
            if (wifiLock == null) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "TAG_WIFI_LOCK");
            }
            // With reference counting off, the single release in releaseWifiLock frees the lock
            // however many times it was acquired.
            wifiLock.setReferenceCounted(false);
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        } catch (Exception e) {
            // A failure, including a missing WifiManager, is logged and leaves the service running
            // without a Wi-Fi lock.
            AppLog.exception(e);
        }
    }

    /**
     * The field is nulled even when the lock was not held, so a later acquire always starts clean.
     * Release errors are logged rather than thrown, so onDestroy keeps going.
     */
    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        } catch (Exception e) {
            AppLog.exception(e);
        }
    }

    /**
     * Same pattern as the wake-lock release: the field is always nulled, and exceptions are logged
     * so the teardown in onDestroy is not interrupted.
     */
    private void releaseWifiLock() {
        try {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
            wifiLock = null;
        } catch (Exception e) {
            AppLog.exception(e);
        }
    }

    /**
     * Safe to call when nothing was registered. Nulling the field lets a later registerHelpers
     * register again.
     */
    private void unregisterHelpers() {
        if (helpers != null) {
            helpers.unregister(this);
            helpers = null;
        }
    }

    private void unregisterNetworkListener() {
        if (AppUtils.isNewerOs()) {
            if (networkCallback != null) {
                networkCallback.unregister(this);
                networkCallback = null;
            }
        } else {
            if (networkReceiver != null) {
                unregisterReceiver(networkReceiver);
                networkReceiver = null;
            }
        }
    }

    /**
     * Runs the notice check only when helpers are registered and the shared list exists but is
     * empty. A null list skips it. The completion callback is intentionally empty, and exceptions
     * are logged.
     */
    private void checkEmptyList() {
        try {
            if (helpers != null) {
                if (SharedLists.items != null && SharedLists.items.size() == 0) {
                    new NoticeChecker().check(this, new NoticeChecker.Listener() {
                        @Override
                        public void onFinished() {

                        }
                    });
                }
            }
        } catch (Exception e) {
            AppLog.exception(e);
        }
    }

    /**
     * Started-only service; returning null refuses binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Resets the one-shot repeated-start warning for this new instance; the static counter is
        // not touched here.
        warningShown = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Trace and debug logs run before AppLog.init, so only the trace call precedes
        // initialization.
        TraceLog.log("GN_MainAct_Service", "onStartCommand()");
        super.onStartCommand(intent, flags, startId);
        AppLog.init(this);
        AppLog.debug("GN_MainAct_Service", "onStartCommand()");
        isRunning = true;
        // The notification sound setting defaults to true. Separately, device silent mode picks
        // the last build argument: false when silent, true otherwise.
        boolean notiSoundOff = new SettingsStore(this)
                .getBoolean("SET_CAMMODE_SWITCH_NOTISOUND_KEY", true);
        if (AppUtils.isSilentMode(this)) {
            if (AppUtils.isNewerOs()) {
                // Notification id 1212 is used in all four branches. On newer OS versions the
                // camera and microphone foreground types are declared. The notification is posted
                // before any early exit, which is why every stop path below calls stopForeground.
                startForeground(1212, ForegroundNotification.build(this, null, notiSoundOff, false),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                                | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(1212, ForegroundNotification.build(this, null, notiSoundOff, false));
            }
        } else {
            if (AppUtils.isNewerOs()) {
                startForeground(1212, ForegroundNotification.build(this, null, notiSoundOff, true),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                                | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(1212, ForegroundNotification.build(this, null, notiSoundOff, true));
            }
        }
        // An unsupported device or a stop condition ends the service with START_NOT_STICKY, so the
        // system does not recreate it.
        if (!AppUtils.isSupported()) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        if (AppUtils.shouldStop("GN_MainAct_Service", this)) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        String uid = new UserPrefs(this).getUid();
        String did = AppUtils.getMacAddress(this);
        if (uid != null)
            AppLog.setUser("GN_MainAct_Service", this, uid);

        // The Wi-Fi reconnect counter restarts at zero on each start; the connection monitor's
        // reconnect branch increments it.
        new UserPrefs(this).putInt("wifi_reconnect_count", 0);

        new SettingsStore(this).sync("GN_MainAct_Service");
        // Legacy countdown services and notifications are cleared before the start is counted.
        stopLegacyServices();
        countStartCall();

        AppLog.debug("GN_MainAct_Service", "Firebase goOnline");
        // Reconnects the Firebase Realtime Database client before any listener below attaches.
        com.google.firebase.database.FirebaseDatabase.getInstance().goOnline();

        boolean isForeground = AppUtils.isCameraModeReady("GN_MainAct_Service", this, true);
        // Readiness is computed first, but checkPermission is evaluated first in the condition.
        // Its toast and log therefore appear whenever permissions are missing, even if camera mode
        // is also not ready.
        if (checkPermission() && isForeground) {
            deviceId = AppUtils.getDeviceId("GN_MainAct_Service", this);
            lastReconnectTime = 0;
            new UserPrefs(this).putBoolean("is_camera_mode", true);
            // If the device node exists and has a MACaddress child, the device is re-registered,
            // but only while the service is still running. If it exists without that child, the
            // node is deleted and camera mode closes. A missing node is ignored.
            new CameraDataRepo().checkDevice(uid, did, new DataChangeListener() {
                @Override
                public void onError(DataError r) {
                    ErrorLog.logMessage("GN_MainAct_Service", r.getMessage());
                }

                @Override
                public void onData(com.google.firebase.database.DataSnapshot s) {
                    if (s.exists()) {
                        if (s.hasChild("MACaddress")) {
                            if (isRunning) {
                                new CameraDataRepo().registerDevice(MainActivity_Service.this);
                            }
                        } else {
                            s.getRef().removeValue();
                            AppUtils.closeCameraMode(MainActivity_Service.this);
                        }
                    }
                }
            });
            checkAutoRotate();
            registerHelpers();
            checkEmptyList();
            acquireWakeLock();
            acquireWifiLock();
            registerNetworkListener();
            // The static flags stop repeated starts from registering duplicate alarms or jobs. The
            // receiver's updating flag is reset just before the job is registered.
            if (!KeepAliveAlarm.registered) {
                KeepAliveAlarm.register(this);
            }
            if (!KeepAliveJob.registered) {
                Firebase_KeepAlive_AlarmManager_Receiver.resetFbUpdating();
                KeepAliveJob.register(this);
            }
            // Both listeners are started only when their static state shows they are not already
            // active.
            if (!MessageListener.isRunning()) {
                startMessageListener(uid, did);
            }
            if (!CommandListener.active) {
                startCommandListener(uid);
            }
            // Runs after the listeners are attached, so the screen handling, connection monitor,
            // camera data, settings and device refresh all see an active service.
            applyKeepScreen(intent);
            startConnectionMonitor();
            updateCameraData();
            loadSettings();
            new DeviceDataRemover().refresh(this);
            return START_STICKY;
        } else {
            // Failed permission or readiness: camera mode is marked false for this user and the
            // service stops without sticky restart.
            new CameraDataRepo().setCameraMode(this, uid, false);
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        AppLog.debug("GN_MainAct_Service", "onDestroy()");
        // The running flag is cleared first so that in-flight device-check and restart callbacks
        // stop acting. The static counter is zeroed so the next start counts from 1.
        isRunning = false;
        instanceCount = 0;
        CameraModeCleaner.clean(this);
        new UserPrefs(this).putBoolean("is_camera_mode", false);
        KeepAliveAlarm.unregister(this);
        KeepAliveJob.unregister(this);
        // Each listener is stopped and nulled so a later instance can create a fresh one through
        // the null guards.
        if (connectionMonitor != null) {
            connectionMonitor.stop();
            connectionMonitor = null;
        }
        if (messageListener != null) {
            messageListener.stop(this);
            messageListener = null;
        }
        if (commandListener != null) {
            commandListener.stop(this);
            commandListener = null;
        }
        unregisterHelpers();
        unregisterNetworkListener();
        // Cancels any pending delayed launch of the network-error service before that service is
        // itself stopped below.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (NetworkError_Service.isRunning()) {
            stopService(new Intent(this, NetworkError_Service.class));
        }
        // Open standby, connect-dialog, connection-in-progress and health screens are told to
        // close through their senders.
        if (CCTV_Standby_Full_Activity_new.isActive()) {
            StandbyController.Sender.sendClose(this);
        }
        if (CCTV_Connect_Dialog_Activity.isActive() || RtcConnector.isConnecting()) {
            AppLog.debug("GN_MainAct_Service", "onDestroy(): Close Conn Dialog & Conn_trans_class");
            ConnectDialogReceiver.Sender.sendClose(this);
        }
        if (Camera_Health_Analysis_Activity.isActive()) {
            HealthReceiver.Sender.sendClose(this);
        }
        // When the flag is false, the "camera mode off" toast is skipped and the flag is set back
        // to true, so the suppression covers only this one destroy. Otherwise the toast appears
        // only if keep-screen-on is enabled and the screen is on.
        if (new UserPrefs(this).getBoolean("show_CCTVMode_Off_msg", true)) {
            boolean keepScreenOn = new SettingsStore(this)
                    .getBoolean("SET_KEEPSCREEN_ON_KEY", true);
            boolean isForeground = AppUtils.isScreenOn(this);
            if (keepScreenOn && isForeground) {
                Toast.makeText(getApplicationContext(),
                        StringIds.camera_mode_off,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            new UserPrefs(this).putBoolean("show_CCTVMode_Off_msg", true);
        }
        new DeviceDataRemover().refresh(this);
        // The Wi-Fi and wake locks are released near the end, after listeners and receivers are
        // stopped.
        releaseWifiLock();
        releaseWakeLock();
        stopForeground(true);
        stopSelf();
        super.onDestroy();
    }

    /**
     * Attached once per instance. It reacts to three commands: exactly "RENEW_ICE", exactly
     * "DELETED_DEVICE_CLOSE", and any message containing "RESTART_CAMERA". Other values are
     * ignored.
     */
    public void startCommandListener(String uid) {
        if (commandListener == null) {
            commandListener = new CommandListener();
            commandListener.start(uid, new CommandListener.Callback() {
                @Override
                public void onData(com.google.firebase.database.DataSnapshot data) {
                    if (data.exists()) {
                        try {
                            String message = data.getValue().toString();
                            // Loads the global ICE list, then fetches the personal list using the
                            // global-share preference. On success both lists are saved. On failure
                            // it reports, and only when global sharing is off fetches a default
                            // list and saves it alongside the global one, whatever that fetch's
                            // success flag. With sharing on and a failed fetch, nothing is saved.
                            if (message.equals("RENEW_ICE")) {
                                new GlobalDataLoader(MainActivity_Service.this)
                                        .load(new GlobalDataLoader.GlobalDataCallback() {
                                            @Override
                                            public void onLoaded(boolean success, List globalIceList) {
                                                boolean global_ice_share = new UserPrefs(MainActivity_Service.this)
                                                        .getBoolean("global_ice_share", false);
                                                new IceConfigSender(MainActivity_Service.this)
                                                        .fetchPersonal("VE_CameraMessage, Renew ICE, Get Persnonal Ice",
                                                                global_ice_share, NetworkState.current(),
                                                                new IceConfigSender.PersonalCallback() {
                                                                    @Override
                                                                    public void onResult(boolean success, List personalIceList) {
                                                                        if (success) {
                                                                            new IceConfigSender(MainActivity_Service.this)
                                                                                    .save(globalIceList, personalIceList);
                                                                        } else {
                                                                            AppLog.report("GN_MainAct_Service",
                                                                                    "Renew Ice in Camera Mode", "Failed to get Ice");
                                                                            if (global_ice_share == false) {
                                                                                new IceConfigSender(MainActivity_Service.this)
                                                                                        .fetchDefault(NetworkState.current(), new IceConfigSender.DefaultCallback() {
                                                                                            @Override
                                                                                            public void onResult(boolean success, List personalIceList) {
                                                                                                new IceConfigSender(MainActivity_Service.this)
                                                                                                        .save(globalIceList, personalIceList);
                                                                                            }
                                                                                        });
                                                                            }
                                                                        }
                                                                    }
                                                                });
                                            }
                                        });
                            } else if (message.equals("DELETED_DEVICE_CLOSE")) {
                                // The connection monitor is cancelled before the deletion check.
                                // Camera mode closes only when the check returns a non-existent
                                // snapshot.
                                String uid = new UserPrefs(MainActivity_Service.this).getUidWithTag("GN_MainAct_Service");
                                if (connectionMonitor != null) {
                                    connectionMonitor.cancel();
                                }
                                new CameraDataRepo().checkDeleted(MainActivity_Service.this, uid, new DataChangeListener() {
                                    @Override
                                    public void onError(DataError r) {
                                        ErrorLog.logMessage("GN_MainAct_Service", r.getMessage());
                                    }

                                    @Override
                                    public void onData(com.google.firebase.database.DataSnapshot s) {
                                        if (!s.exists()) {
                                            AppUtils.closeCameraMode(MainActivity_Service.this);
                                        }
                                    }
                                });
                            } else if (message.contains("RESTART_CAMERA")) {
                                // For example, "RESTART_CAMERA,ab12" yields device_name "ab12".
                                // Camera mode is turned off only if that equals this device's MAC
                                // address and the service is still running. A message with no
                                // comma does nothing.
                                String word_instance[] = message.split(",");
                                if (word_instance.length > 1) {
                                    String device_name = word_instance[1];
                                    String this_device = AppUtils.getMacAddress(MainActivity_Service.this);
                                    if (this_device.equals(device_name)) {
                                        if (isRunning) {
                                            CCTVModeOffReceiver.Sender.send(MainActivity_Service.this);
                                        }
                                    }
                                }
                            }
                        } catch (NullPointerException e) {
                            AppLog.exception(e);
                        }
                    }
                }
            });
        }
    }

    /**
     * Attached once per instance. Each value is throttled, deleted from the database once read,
     * then parsed as JSON. Anything that is not valid JSON, or lacks a required key, falls through
     * to the plain-text commands in the JSONException handler.
     */
    public void startMessageListener(final String uid, final String did) {
        if (messageListener == null) {
            messageListener = new MessageListener();
            messageListener.start(uid, did, new MessageListener.Callback() {
                @Override
                public void onData(com.google.firebase.database.DataSnapshot data) {
                    if (data.exists()) {
                        // Drop messages arriving within 2 seconds of the previous one
                        long now = SystemClock.elapsedRealtime();
                        // For example, with the previous accepted message at 10000 and now =
                        // 11500, the 1500 ms gap is under 2000. The entry is deleted and dropped
                        // without processing, and lastMessageTime stays at 10000.
                        if (now - lastMessageTime < 2000L) {
                            AppLog.debug("GN_MainAct_Service", "ValueEventListener(): interval time is less than limit");
                            data.getRef().removeValue();
                            return;
                        }
                        lastMessageTime = now;
                        String message = null;
                        try {
                            Object obj = data.getValue();
                            // Removing the value after reading it means each message is handled
                            // only once. A null value returns without a delete.
                            if (obj != null) {
                                message = obj.toString();
                                data.getRef().removeValue();
                            } else {
                                AppLog.debug("GN_MainAct_Service", "ValueEventListener(): message=NULL");
                                return;
                            }
                            // COMMAND and GCMREG_ID are required, since a missing key throws
                            // JSONException. The sender's registration id is stored before the
                            // command is examined.
                            JSONObject jsonObject = new JSONObject(message);
                            String cmd_message = jsonObject.getString("COMMAND");
                            String cmd_GCM_ID = jsonObject.getString("GCMREG_ID");
                            new UserPrefs(MainActivity_Service.this).putString("sender_GCM_reg_id", cmd_GCM_ID);

                            if (cmd_message.equals("CCTV_CONNECT")) {
                                // Without permissions, a "RETURN_WARNNING,<text>" reply goes back
                                // to the sender's registration id with "0000" and this device's
                                // name, and no connection opens.
                                if (!new PermissionHelper().hasPermissions(MainActivity_Service.this)) {
                                    String uid = new UserPrefs(MainActivity_Service.this).getUid();
                                    if (uid != null)
                                        Analytics.logEvent("PERMISSION_DENIED",
                                                "GN_MainAct_Service", uid);

                                    String my_device_name = new UserPrefs(MainActivity_Service.this)
                                            .getString("device_name", AppUtils.getDefaultDeviceName());
                                    String warning_message = "RETURN_WARNNING," + getString(StringIds.permission_required);
                                    new NotificationSender(MainActivity_Service.this)
                                            .setMessage(warning_message)
                                            .send(cmd_GCM_ID, "0000", my_device_name);
                                    return;
                                }

                                String cmd_connectPIN = jsonObject.getString("DEVICE_PIN");
                                String cmd_device_name = jsonObject.getString("DEVICE_NAME");
                                String sender = jsonObject.getString("FROM");
                                String isShare = jsonObject.getString("IS_SHARE");

                                // The "message" entry uses the same "HEADER_RTC_CONNECT,<sender>"
                                // format that handleRtcConnect splits.
                                Bundle bundle = new Bundle();
                                bundle.putString("DEVICE_Name", cmd_device_name);
                                bundle.putString("DEVICE_PIN", cmd_connectPIN);
                                bundle.putString("is_share", isShare);
                                bundle.putString("message", "HEADER_RTC_CONNECT," + sender);

                                // The RTC session opens only if the supplied PIN passes
                                // AccessChecker; a rejected PIN is silently ignored.
                                boolean isPasseed = new AccessChecker().checkPin(MainActivity_Service.this, cmd_connectPIN);
                                if (isPasseed) {
                                    RtcController opener = new RtcController(MainActivity_Service.this);
                                    opener.open(MainActivity_Service.this, bundle);
                                }
                            } else if (cmd_message.equals("CCTV_SHARE_CONNECT")) {
                                // The share variant mirrors the plain connect, but the permission
                                // warning goes through sendShare.
                                if (!new PermissionHelper().hasPermissions(MainActivity_Service.this)) {
                                    String uid = new UserPrefs(MainActivity_Service.this).getUid();
                                    if (uid != null)
                                        Analytics.logEvent("PERMISSION_DENIED",
                                                "GN_MainAct_Service", uid);

                                    String my_device_name = new UserPrefs(MainActivity_Service.this)
                                            .getString("device_name", AppUtils.getDefaultDeviceName());
                                    String warning_message = "RETURN_WARNNING," + getString(StringIds.permission_required);
                                    new NotificationSender(MainActivity_Service.this)
                                            .setMessage(warning_message)
                                            .sendShare(cmd_GCM_ID, "0000", my_device_name);
                                    return;
                                }

                                String cmd_connectPIN = jsonObject.getString("DEVICE_PIN");
                                String cmd_device_name = jsonObject.getString("DEVICE_NAME");
                                String sender_gcm_reg = jsonObject.getString("FROM");
                                // FROM_UID is also required here; if it is missing, the whole
                                // message drops into the JSONException path.
                                String sender_uid = jsonObject.getString("FROM_UID");
                                String isShare = jsonObject.getString("IS_SHARE");

                                Bundle bundle = new Bundle();
                                bundle.putString("DEVICE_Name", cmd_device_name);
                                bundle.putString("DEVICE_PIN", cmd_connectPIN);
                                bundle.putString("is_share", isShare);
                                bundle.putString("message", "HEADER_RTC_CONNECT," + sender_gcm_reg);

                                String my_uid = new UserPrefs(MainActivity_Service.this).getUid();
                                // A share connection needs this device's own uid. It opens only
                                // when ShareAccessChecker accepts the sender uid, registration id
                                // and PIN together.
                                if (my_uid != null) {
                                    boolean isPasseed = new ShareAccessChecker().checkShare(
                                            MainActivity_Service.this, sender_uid, sender_gcm_reg, cmd_connectPIN);
                                    if (isPasseed) {
                                        ShareRtcController opener = new ShareRtcController();
                                        opener.open(MainActivity_Service.this, bundle, sender_uid, sender_gcm_reg);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // Plain-text commands are not JSON and end up here
                            if (message != null) {
                                // Plain-text words are matched exactly: "restart" restarts the
                                // camera with a localized message, and "ping" sends a liveness
                                // reply when a uid is stored.
                                if (message.equals("restart")) {
                                    CctvController cctv_controller = new CctvController();
                                    cctv_controller.restart(MainActivity_Service.this,
                                            MainActivity_Service.this.getString(StringIds.camera_restart));
                                } else if (message.equals("ping")) {
                                    String uid = new UserPrefs(MainActivity_Service.this).getUid();
                                    if (uid != null) {
                                        String did = AppUtils.getMacAddress(MainActivity_Service.this);
                                        new CameraDataRepo()
                                                .sendReply(uid, did, "Ping Return Alived");
                                    }
                                } else if (message.equals("gcm_renew")) {
                                    // The token is renewed first, then the reply is written;
                                    // without a stored uid neither happens.
                                    String uid = new UserPrefs(MainActivity_Service.this).getUid();
                                    if (uid != null) {
                                        TokenRenewer.renew(MainActivity_Service.this, "main serv");
                                        String did = AppUtils.getMacAddress(MainActivity_Service.this);
                                        new CameraDataRepo()
                                                .sendReply(uid, did, "GCM Renewed");
                                    }
                                } else if (message.equals("kill")) {
                                    // nothing to do
                                } else if (message.equals("crash")) {
                                    // With a stored uid, this logs a critical entry and then
                                    // throws a RuntimeException out of the listener callback.
                                    String uid = new UserPrefs(MainActivity_Service.this).getUid();
                                    if (uid != null) {
                                        AppLog.critical("GN_MainAct_Service",
                                                "Firebase_Premium_Connect()",
                                                "Force Crash Reset is tested: " + uid);
                                        throw new RuntimeException("REMOTE_CRASH_RESET");
                                    }
                                }
                            }
                            // Runs for every JSONException, including recognized plain-text
                            // commands, so these log lines are expected on normal control words.
                            AppLog.debug("GN_MainAct_Service", "Start_Firebase_Premium_Connect():JSONException");
                            AppLog.exception(e);
                        }
                    } else {
                        // A non-existent snapshot, for example after the previous message was
                        // deleted, only produces a debug log.
                        AppLog.debug("GN_MainAct_Service", "ValueEventListener(): Data not exist");
                    }
                }
            });
        }
    }
}

/*
 * Keeps the device in camera mode as a sticky foreground service. Each start command brings
 * Firebase online, marks camera mode in preferences, holds a partial wake lock and a Wi‑Fi lock,
 * and arms the ICE-server, keep-alive and scheduler alarms. It also registers a connectivity
 * receiver and a local receiver helper, and starts three Firebase listeners: a connection tracker,
 * a premium-connect listener and a renew listener. The premium listener turns JSON "CCTV_CONNECT"
 * messages into a WebRTC connect and treats plain strings as restart, ping or renew commands; the
 * renew listener handles ICE renewal, deleted-device cleanup and camera restarts. Null checks and
 * static flags keep repeated sticky restarts from duplicating these members, and onDestroy
 * releases them, stops the alarms and sends close broadcasts to any open screens.
 */
package com.code.bluegeny.myhomeview.mainactivity_service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.WifiLockState;
import com.code.bluegeny.myhomeview.activity.BroadcastRegistrar;
import com.code.bluegeny.myhomeview.activity.CCTV_Connect_Dialog_Activity;
import com.code.bluegeny.myhomeview.activity.CCTV_Standby_Full_Activity;
import com.code.bluegeny.myhomeview.activity.RtcTransportManager;
import com.code.bluegeny.myhomeview.activity.motion_detection.Mat_Motion_Detect_Video_Connect_Activity;
import com.code.bluegeny.myhomeview.activity.motion_detection.MotionDetectionController;
import com.code.bluegeny.myhomeview.activity.network_error.Network_Error_Dialog;
import com.code.bluegeny.myhomeview.activity.network_error.NetworkErrorReceivers;
import com.code.bluegeny.myhomeview.activity.prd_monitoring.Prd_Monitoring_Activity;
import com.code.bluegeny.myhomeview.activity.prd_monitoring.ReceiverManager;
import com.code.bluegeny.myhomeview.alarm_manager.AlarmScheduler;
import com.code.bluegeny.myhomeview.broadcast_receiver.CCTVModeOffReceiver;
import com.code.bluegeny.myhomeview.broadcast_receiver.NetworkChangeReceiver;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;
import com.code.bluegeny.myhomeview.firebase.database.IceServerRepository;
import com.code.bluegeny.myhomeview.firebase.database.StartupConfigLoader;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.code.bluegeny.myhomeview.firebase.keep_connect_manager.IceServerAlarm;
import com.code.bluegeny.myhomeview.firebase.keep_connect_manager.KeepAliveAlarm;
import com.code.bluegeny.myhomeview.firebase.message.DeviceMessenger;
import com.code.bluegeny.myhomeview.firebase.message.OnConnectTracker;
import com.code.bluegeny.myhomeview.firebase.message.PremiumConnection;
import com.code.bluegeny.myhomeview.firebase.message.RenewMessenger;
import com.code.bluegeny.myhomeview.billing.IapManager;
import com.code.bluegeny.myhomeview.gcm.GcmAction;
import com.code.bluegeny.myhomeview.gcm.GcmMessageSender;
import com.code.bluegeny.myhomeview.gcm.GcmRenewTask;
import com.code.bluegeny.myhomeview.gcm.GcmSendTask;
import com.code.bluegeny.myhomeview.notification.CameraModeNotifier;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

public class MainActivity_Service extends Service {

    /**
     * Set true on every start command and false in onDestroy. The RESTART_CAMERA handler reads it
     * before sending a keep-alive broadcast.
     */
    public static boolean isRunning = false;
    /**
     * Counts onStartCommand calls since the last onDestroy, which resets it to zero. Being static,
     * it is shared by every instance in the process.
     */
    private static int startCount = 0;
    /**
     * Replaced with DeviceUtils.getNetworkType on each start command, so "Unknown" only holds
     * before the first start.
     */
    public static String cameraId = "Unknown";

    private ReceiverRegistrar serviceHelper;
    public WifiManager.WifiLock wifiLock = null;
    private PowerManager.WakeLock wakeLock;
    private NetworkChangeReceiver connectivityReceiver;
    private OnConnectTracker connectionKeeper;
    private PremiumConnection premiumConnectListener;
    private RenewMessenger commandListener;
    /**
     * Makes the repeated-start report fire at most once per service instance. onCreate resets it.
     */
    private boolean startWarned;

    /**
     * Intent extra names; onStartCommand reads remoteRequestAction as a boolean extra.
     */
    public static class CommandKeys {
        public static String remoteRequestAction = "REMOTE_REQUEST";
        public static String turnOffDimScreenAction = "TURNOFF_DIMSCREEN";

    }

    /**
     * Only records the event before normal handling.
     */
    public void onLowMemory(){
        CrashReporter.logJson(
                "GN_MainAct_Service",
                "Camera Mode",
                "onLowMemory()"
        );
        super.onLowMemory();
    }
    /**
     * Records the trim level, then defers to the framework.
     */
    public void onTrimMemory(int level){
        CrashReporter.logField(
                "GN_MainAct_Service",
                "onTrimMemory():Level="+ level
        );
        super.onTrimMemory(level);
    }

    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args){
        CrashReporter.logField(
                "GN_MainAct_Service",
                "dump()"
        );
        super.dump(fd,writer,args);
    }

    @Override
    public void onTaskRemoved (Intent rootIntent){
        CrashReporter.logField(
                "GN_MainAct_Service",
                "dump()"
        );
        super.onTaskRemoved(rootIntent);

    }


    @Override
    public void onCreate() {
        super.onCreate();
        // A new instance may report repeated starts again, although startCount itself is static
        // and only cleared in onDestroy.
        startWarned = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        CrashReporter.init(this);
        CrashReporter.logField("GN_MainAct_Service", "onStartCommand()");
        CrashReporter.logField("GN_MainAct_Service", "Firebase goOnline");
        FirebaseDatabase.getInstance().goOnline();
        cameraId = DeviceUtils.getNetworkType(this);
        AppPrefs prefs = new AppPrefs(this);
        // userId and deviceId are passed to the premium listener, the renew listener and the
        // connection tracker further down.
        String userId = prefs.getUserIdOrExit();
        String deviceId = DeviceUtils.getAndroidId(this);
        startCount++;
        // Worked example: on the first call startCount is 1, so nothing is reported. On the second
        // call it is 2 and startWarned is false, so the trace and analytics event are sent once.
        // The third call is skipped because startWarned is already true.
        if (startCount > 1 && !startWarned) {
            CrashReporter.reportPairTrace(
                    "GN_MainAct_Service",
                    "MainAct_Serv",
                    "onStartCommand Called More than 1"
            );
            AnalyticsLogger.logCustom("CAMERA_MODE_STICKY_CALL");
            startWarned = true;
        }
        isRunning = true;
        // Notification id 1212 is the same id QuickConnect_Service uses for its foreground
        // notification.
        startForeground(1212, CameraModeNotifier.buildCameraModeNotification(this, null, false));
        new AppPrefs(this).putBoolean("is_camera_mode", true);
        new UserDatabase().uploadDeviceStatus(this);
        //Local Broadcasting Receiver
        if (serviceHelper == null) {
            serviceHelper = new ReceiverRegistrar();
            serviceHelper.register(this);
        }
        // WakeLock Check, if wake Lock is not active, Acquire WakeLock
        // WakeLock will be acquired when camera mode starts, and if it is still on, it should be released and reacquired again.
        PowerManager pMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The wake lock is replaced on every start: the old one is released if held and dropped,
        // so repeated starts never leave more than one lock held by this field.
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
        wakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Main_Service");
        if (!wakeLock.isHeld()) {
            // Acquired with no timeout. It stays held until onDestroy releases it.
            wakeLock.acquire();
        }
        // WifiLock Acquire
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Any previous Wi‑Fi lock is released before a new one is made. Because locks here are not
        // reference counted, one release frees it.
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
        try {
            // Tries the high-performance mode first and falls back to full mode if createWifiLock
            // returns null. Any exception is recorded, and the service keeps running without a
            // Wi‑Fi lock.
            wifiLock = (wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, WifiLockState.wifiLockTag));
            if (wifiLock == null) {
                wifiLock = (wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, WifiLockState.wifiLockTag));
            }
            // With reference counting off, a single release undoes any number of acquire calls.
            wifiLock.setReferenceCounted(false);
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        } catch (Exception e) {
            CrashReporter.recordException(e);
        }
        // Each alarm is started only when its static flag shows it is not already set, so repeated
        // start commands don't schedule duplicates.
        if (!IceServerAlarm.alarmSet) {
            IceServerAlarm.startAlarm(this);
        }
        if (!KeepAliveAlarm.alarmSet) {
            KeepAliveAlarm.startAlarm(this);
        }
        if (!AlarmScheduler.enabled) {
            AlarmScheduler.reschedule(this);
        }
        // Registered once per instance. The disconnect count is reset together with registration,
        // so counting starts fresh for this receiver.
        if (connectivityReceiver == null) {
            connectivityReceiver = new NetworkChangeReceiver();
            NetworkChangeReceiver.resetDisconnectCount();
            registerReceiver(
                    connectivityReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // startPremiumConnect has its own null guard; this static check also skips it when a
        // PremiumConnection is already started.
        if (!PremiumConnection.isStarted())
            startPremiumConnect(userId, deviceId);
        if (!RenewMessenger.renewing)
            startIceListener(userId);
        // Opens the standby screen only when the keep-screen-on setting (default true) is enabled
        // and the start intent carries REMOTE_REQUEST set to true.
        if (new SettingsStore(this).getBoolean(SettingsStore.SettingKeys.keepscreenOnKey, true)) {
            if (intent != null && intent.hasExtra(CommandKeys.remoteRequestAction) && intent.getExtras().getBoolean(CommandKeys.remoteRequestAction))
                CCTV_Standby_Full_Activity.StandbyLauncher.start(this);
        }
        // Started once per instance. Every state change, whether connected is true or false, sends
        // a reload through a new DeviceMessenger.
        if (connectionKeeper == null) {
            connectionKeeper = new OnConnectTracker();
            connectionKeeper.start(userId, deviceId, new OnConnectTracker.OnConnectStateCallback() {
                @Override
                public void onState(boolean connected) {
                    DeviceMessenger cameraOn = new DeviceMessenger();
                    cameraOn.sendReload(MainActivity_Service.this);
                }
            });
        }
        // 기기의 shutdown은 초기화 한다.
        new UserDatabase().setShutdown(this, false);
        DeviceMessenger cameraOn = new DeviceMessenger();
        // A reload is sent on every start command, in addition to the ones the tracker callback
        // sends.
        cameraOn.sendReload(this);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients can only start and stop the service.
        return null;
    }

    @Override
    public void onDestroy() {
        CrashReporter.logField("GN_MainAct_Service", "onDestroy()");
        isRunning = false;
        // Reset so the next run counts from one again and the repeated-start check starts over.
        startCount = 0;

        // The camera-mode flag is cleared first, before any teardown that may throw.
        new AppPrefs(this).putBoolean("is_camera_mode", false);

        // Release Camera Mode WakeLock
        try {
            // Each lock field is nulled only when the lock was still held. Exceptions from release
            // are recorded so the rest of the teardown still runs.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
            }
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
                wifiLock = null;
            }
        } catch (Exception e) {
            CrashReporter.recordException(e);
        }


        // Each listener is stopped and nulled, so a later start command on this instance creates a
        // fresh one instead of skipping it.
        if (connectionKeeper != null) {
            connectionKeeper.stop();
            connectionKeeper = null;
        }


        if (premiumConnectListener != null) {
            premiumConnectListener.stop(this);
            premiumConnectListener = null;
        }


        if (commandListener != null) {
            commandListener.stop(this);
            commandListener = null;
        }

        if (serviceHelper != null) {
            serviceHelper.unregister(this);
            serviceHelper = null;
        }

        // Only the ICE alarm is stopped here. The keep-alive alarm and scheduler are stopped after
        // the close broadcasts below.
        IceServerAlarm.stopAlarm(this);
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }

        // Each open screen gets its own close broadcast, sent only when that screen reports it is
        // running.
        if (CCTV_Standby_Full_Activity.isRunning()) {
            CCTV_Standby_Full_Activity.StandbyLauncher.sendClose(this);
        }
        // Send Close Broadcast to Viewwer Mat in Motion Detection
        if (Mat_Motion_Detect_Video_Connect_Activity.isRunning() ) {
            MotionDetectionController.sendKeypressClose(this);
        }
        // Send Close Broadcast to Viewwer PRD
        if (Prd_Monitoring_Activity.isRunning() ) {
            ReceiverManager.sendStopBroadcast(this);
        }

        if(Network_Error_Dialog.isDialogVisible())
            NetworkErrorReceivers.NetworkErrorBroadcasts.sendCloseAction(this);
        KeepAliveAlarm.stopAlarm(this);
        AlarmScheduler.stop(this);
        // 둘 중 하나라도 살아있으면, Finish Connect
        if (CCTV_Connect_Dialog_Activity.isRunning() || RtcTransportManager.isRunning()) {
            CrashReporter.logField(
                    "GN_MainAct_Service",
                    "onDestroy(): Close Conn Dialog"
            );
            BroadcastRegistrar.BroadcastSender.sendFinishConnect(this);
        }

        // The preference defaults to true, which shows the toast. A stored false suppresses one
        // toast and is then set back to true.
        if(new AppPrefs(this).getBoolean("show_CCTVMode_Off_msg", true)) {
            Toast.makeText(this, R.string.turnoff_cctv_mode_msg, Toast.LENGTH_SHORT).show();
        } else {
            // next invoking of onDestroy will show message
            new AppPrefs(this).putBoolean("show_CCTVMode_Off_msg", true);
        }

        DeviceMessenger cameraOff = new DeviceMessenger();
        // Sends a reload after the mode flag was cleared, so receivers can see that camera mode is
        // off.
        cameraOff.sendReload(this);

        // Passing true also removes the foreground notification posted in onStartCommand.
        stopForeground(true);
        stopSelf();

        super.onDestroy();
    }

    /**
     * Does nothing when a listener already exists. The callback's result depends on whether the
     * snapshot value parses as JSON: parsed objects are connect commands, and text that fails
     * parsing is matched against known plain-text commands.
     */
    public void startPremiumConnect(String userId, String deviceID) {
        if (premiumConnectListener == null) {
            premiumConnectListener = new PremiumConnection();
            premiumConnectListener.start(userId, deviceID, new PremiumConnection.PremiumCallback() {
                @Override
                public void onPremiumChange(DataSnapshot dataSnapshot) {
                    JSONObject receivedMessage;
                    String message = null;
                    if (dataSnapshot.exists()) {
                        try {
                            String commandMessage = null;
                            Object o = dataSnapshot.getValue();
                            if (o == null) {
                                CrashReporter.logField("GN_MainAct_Service",
                                        "ValueEventListener(): message=NULL");
                            } else {
                                message = o.toString();
                                // The value is removed from the database once read, so the same
                                // command is not handled again on the next change.
                                dataSnapshot.getRef().removeValue();
                                // A plain-text value such as "ping" is not a JSON object, so
                                // parsing throws and the catch block handles it as a text command.
                                // A JSON object missing any required key also lands there, but
                                // then its text matches no command and is only recorded.
                                receivedMessage = new JSONObject(message);
                                commandMessage = receivedMessage.getString("COMMAND");
                                String senderGCMId = receivedMessage.getString("GCMREG_ID");
                                // The sender's registration id is stored for every parsed command,
                                // before the command type is checked.
                                new AppPrefs(MainActivity_Service.this).putString("sender_GCM_reg_id", senderGCMId);
                                if (commandMessage.equals("CCTV_CONNECT")) {
                                    String devicePIN = receivedMessage.getString("DEVICE_PIN");
                                    String deviceName = receivedMessage.getString("DEVICE_NAME");
                                    String senderId = receivedMessage.getString("FROM");
                                    String isShare = receivedMessage.getString("IS_SHARE");
                                    Bundle newData = new Bundle();
                                    newData.putString(GcmSendTask.PayloadKeys.deviceNameKey, deviceName);
                                    newData.putString(GcmSendTask.PayloadKeys.devicePinKey, devicePIN);
                                    newData.putString(GcmSendTask.PayloadKeys.isShareKey, isShare);
                                    // The message field is built as header plus "," plus sender
                                    // id, the same comma-separated shape QuickConnect_Service
                                    // splits into request and sender.
                                    newData.putString(GcmSendTask.PayloadKeys.messageKey, GcmMessageSender.GcmHeaders.headerRtcConnect + "," + senderId);
                                    // The WebRTC connect only starts when checkSameDevicePin
                                    // accepts the PIN from the message.
                                    if (new GcmAction(MainActivity_Service.this).checkSameDevicePin(devicePIN)) {
                                        new GcmAction(MainActivity_Service.this).connectWebrtc(newData);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            //Camera Command Message
                            if (message != null) {
                                // Worked example: a value of "gcm_renew" fails JSON parsing,
                                // matches here and, when a user id is stored, runs GcmRenewTask
                                // and writes a tracking entry.
                                if (message.equals("restart")) {
                                    new GcmAction(MainActivity_Service.this).restartCameraMode();
                                } else if (message.equals("ping")) {
                                    String userId = new AppPrefs(MainActivity_Service.this).getUserId();
                                    if (userId != null) {
                                        String deviceId = DeviceUtils.getAndroidId(MainActivity_Service.this);
                                        UserDatabase mDatabase = new UserDatabase();
                                        mDatabase.setUserTracking(userId, deviceId, "Ping Return Alived");
                                    }
                                } else if (message.equals("gcm_renew")) {
                                    String userId = new AppPrefs(MainActivity_Service.this).getUserId();
                                    if (userId != null) {
                                        new GcmRenewTask(MainActivity_Service.this).execute();
                                        String deviceId = DeviceUtils.getAndroidId(MainActivity_Service.this);
                                        UserDatabase mDatabase = new UserDatabase();
                                        mDatabase.setUserTracking(userId, deviceId, "GCM Renewed");
                                    }
                                }
                            }
                            // Logged and recorded for every JSONException, including text commands
                            // that were handled normally.
                            CrashReporter.logField("GN_MainAct_Service",
                                    "Start_Firebase_Premium_Connect():JSONException");
                            CrashReporter.recordException(e);
                        }
                    } else {
                        CrashReporter.logField("GN_MainAct_Service",
                                "Start_Firebase_Premium_Connect(): Data not exist");
                    }
                }
            });
        }
    }

    /**
     * Does nothing when a listener already exists. Each incoming value is read as text and matched
     * as RENEW_ICE, DELETED_DEVICE_CLOSE or a string containing RESTART_CAMERA; other values are
     * ignored.
     */
    public void startIceListener(String userId) {
        if (commandListener == null) {
            commandListener = new RenewMessenger();
            commandListener.start(userId, new RenewMessenger.RenewCallback() {
                @Override
                public void onMessage(DataSnapshot dataSnapshot) {
                    String message;
                    if (dataSnapshot.exists()) {
                        try {
                            Object o = dataSnapshot.getValue();
                            // A null value makes toString throw a NullPointerException, which the
                            // catch at the end records.
                            message = o.toString();
                            if (message.equals("RENEW_ICE")) {
                                AppPrefs prefs = new AppPrefs(MainActivity_Service.this);
                                StartupConfigLoader loader = new StartupConfigLoader(MainActivity_Service.this);
                                // ICE renewal is chained: the startup config list is loaded first,
                                // then the personal or global list, and both lists are merged.
                                loader.loadConfig(new StartupConfigLoader.ConfigCallback() {
                                    @Override
                                    public void onConfigLoaded(boolean start, final List<PeerConnection.IceServer> iceServerList) {
                                        // isShare selects which ICE list is requested and whether
                                        // a retry from the shared list is attempted after a
                                        // failure.
                                        boolean isShare = prefs.getBoolean("global_ice_share", false);
                                        IceServerRepository repo = new IceServerRepository(MainActivity_Service.this);
                                        repo.loadIceServers("VE_CameraMessage, Renew ICE, Get Persnonal Ice", isShare, IapManager.isPremium(), new IceServerRepository.IceResultCallback() {
                                            @Override
                                            public void onIceResult(boolean retry, List<PeerConnection.IceServer> nIceServers) {
                                                if (retry) { //Get Global Ice Server Success
                                                    IceServerRepository repo2 = new IceServerRepository(MainActivity_Service.this);
                                                    // The config list from the outer callback is merged
                                                    // with the newly loaded servers.
                                                    repo2.mergeIceServers(iceServerList, nIceServers);
                                                } else { //Failed to Get Ice. Try to Get Global Ice
                                                    CrashReporter.reportPairProblem("GN_MainAct_Service", "Renew Ice in Camera Mode", "Failed to get Ice");
                                                    if (!isShare) { //If ice was not Global Ice, try to get Global Ice List
                                                        IceServerRepository repo2 = new IceServerRepository(MainActivity_Service.this);
                                                        repo2.retryFromShare(IapManager.isPremium(), new IceServerRepository.IceCallback() {
                                                            @Override
                                                            public void onIceResult(boolean complete, List<PeerConnection.IceServer> nIceServers2) {
                                                                IceServerRepository repo = new IceServerRepository(MainActivity_Service.this);
                                                                // The config list is merged with the servers from
                                                                // the shared-list retry, whatever the complete flag
                                                                // says.
                                                                repo.mergeIceServers(iceServerList, nIceServers2);
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        });
                                    }
                                });
                            } else if (message.equals("DELETED_DEVICE_CLOSE")) {
                                AppPrefs prefs3 = new AppPrefs(MainActivity_Service.this);
                                // Read before the listener on the device state is attached, since
                                // the lookup is keyed by this user id.
                                String userId3 = prefs3.getUserIdOrExit();
                                if (connectionKeeper != null) {
                                    connectionKeeper.cancelOnDisconnect();
                                }
                                new UserDatabase().listenDeviceState(MainActivity_Service.this, userId3, new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // When the device record no longer exists, the app data on
                                        // this device is cleared.
                                        if (!dataSnapshot.exists()) {
                                            DeviceUtils.clearAppData(MainActivity_Service.this);
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError firebaseError) {
                                        CrashReporter.recordException(firebaseError.toException());
                                    }
                                });
                            } else if (message.contains("RESTART_CAMERA")) {
                                // Matched with contains, then split on commas. For example,
                                // "RESTART_CAMERA,abc" gives ["RESTART_CAMERA", "abc"], and the
                                // keep-alive is sent only if "abc" equals this device's Android id
                                // and the service is running. A value with no comma has length 1
                                // and is ignored.
                                String[] splitMessages = message.split(",");
                                if (splitMessages.length > 1) {
                                    String deviceId2 = splitMessages[1];
                                    String myDeviceId = DeviceUtils.getAndroidId(MainActivity_Service.this);
                                    if (myDeviceId.equals(deviceId2)) {
                                        if (isRunning) {
                                            CCTVModeOffReceiver.CameraModeBroadcaster.sendKeepAlive(MainActivity_Service.this);
                                        }
                                    }
                                }
                            }
                        } catch (NullPointerException e) {
                            // Records the exception; the message is dropped without further
                            // handling.
                            CrashReporter.recordException(e);
                        }
                    }
                }
            });
        }
    }


}

/*
 * Receives Firebase Cloud Messaging pushes, throttles them, checks that a user is signed in, and
 * routes each one by substring tokens in its "message" field. The routes lead to notification
 * display, control of this device, or web and admin actions. onMessageReceived is the single entry
 * point: messages without a sender uid go to handleWebCommand, own-account ones go straight to
 * handleCommand, and shared ones go through handleShareCommand. That method's asynchronous sharee
 * or sharer lookup later calls handleSharedCommand or handleShareReturn. A static timestamp drives
 * the 3-second throttle for every instance, and two per-instance AtomicBoolean flags allow one
 * pending sharee and one pending sharer lookup at a time. onNewToken feeds saveFcmToken, which
 * stores the token locally and, when a user is signed in, in that user's database record.
 */
package com.code.bluegeny.myhomeview.fcm;

import remote.DataListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

import android.os.Bundle;
import android.os.SystemClock;

import com.code.bluegeny.myhomeview.broadcast_receiver.CCTVModeOffReceiver;
import com.code.bluegeny.myhomeview.mainactivity_service.MainActivity_Service;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import com.code.bluegeny.myhomeview.R;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;

import model.ShareConfirm;

import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;

import com.code.bluegeny.myhomeview.gcm.AdRestarter;
import com.code.bluegeny.myhomeview.gcm.GcmAction;
import com.code.bluegeny.myhomeview.gcm.GcmPingTest;
import com.code.bluegeny.myhomeview.gcm.PrdGcmActionHandler;
import com.code.bluegeny.myhomeview.gcm.WebGcmActionHandler;


import share.CameraApi;

import com.code.bluegeny.myhomeview.notification.SimpleNotifier;


import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Uptime in milliseconds from SystemClock.elapsedRealtime of the last accepted message. It is
     * static, so the throttle in onMessageReceived spans every instance of this service in the
     * process. It starts at 0, so a message arriving within the first 3000 ms after boot is
     * dropped.
     */
    private static long lastMessageTime = 0;

    /**
     * Set while a checkSharee lookup is pending. A second sharee-gated command that arrives
     * meanwhile is only logged and dropped, not queued. Both onResult and onError clear it.
     */
    private AtomicBoolean isCheckingSharee = new AtomicBoolean(false);
    /**
     * Same role as isCheckingSharee, but for the checkSharer lookup that gates status returns from
     * shared devices.
     */
    private AtomicBoolean isCheckingSharer = new AtomicBoolean(false);

    /**
     * Stores a refreshed token locally first. Then, only if a Firebase user is signed in, it
     * writes the token to that user's database record under their uid. With no signed-in user the
     * token stays local only. A null token is ignored entirely.
     */
    private void saveFcmToken(String pFCMToken)
    {
        if(pFCMToken != null)
        {
            DeviceUtils.setFcmToken(MyFirebaseMessagingService.this, pFCMToken);

            FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
            if (currentUser != null)
            {
                String deviceID = DeviceUtils.getDeviceId(MyFirebaseMessagingService.this);
                String uid = currentUser.getUid();
                UserDatabase cameraData = new UserDatabase();
                cameraData.setGcmRegId(this, uid, pFCMToken);
            }
        }
    }

    /**
     * Gates a message from a shared device. The four control tokens need a confirmed sharee
     * record, and every other message needs an existing sharer record. Both lookups are
     * asynchronous, so the actual dispatch runs later in the DataListener callback, after this
     * method has returned.
     */
    private void handleShareCommand(String curUid, String message, String uid, String macAddress, String devicePin, String deviceName, Bundle bundle)
    {
        // Each flag tests the token written in its call, whatever its name: MDETECT_ON is RTC
        // connect, MDETECT_OFF is restart, RTC_CONN is turn-off and RESTART is doze wake-up.
        // Matching is by substring, so the token may sit anywhere in the message.
        boolean MDETECT_ON = message.contains("HEADER_RTC_CONNECT");
        boolean MDETECT_OFF = message.contains("HEADER_RESTART");
        boolean RTC_CONN = message.contains("HEADER_TURNOFF");
        boolean RESTART = message.contains("HEADER_DOZEWAKEUP");

        // RTC_CONNECT, RESTART, TURNOFF, DOZEWAKEUP 명령은 Sharee 확인 후 수행
        // 나머지 알림성 메시지는 Sharer 확인 후 수행
        if(MDETECT_ON || MDETECT_OFF || RTC_CONN || RESTART )
        {
            // While a sharee lookup is pending, this whole group of commands is refused. For
            // example, a restart that arrives during the lookup for an RTC connect falls to the
            // else branch, is logged and is lost.
            if( !isCheckingSharee.get() )
            {
                isCheckingSharee.set(true);
                String deviceID = DeviceUtils.getDeviceId(MyFirebaseMessagingService.this);
                CameraApi cameraApi = new CameraApi();
                // Looks up this device's sharee entry for the sender uid under the current stored
                // uid. The result arrives as a DataSnapshot in onResult.
                cameraApi.checkSharee(curUid, deviceID, uid, new DataListener() {
                    @Override
                    public void onResult(final DataSnapshot snapshot) {
                        // The command runs only when the snapshot exists and deserialises to a
                        // ShareConfirm whose confirmed field is true. An existing but unconfirmed
                        // record does nothing without a log; only a missing record is logged.
                        if (snapshot.exists()) {
                            ShareConfirm shareConfirm = snapshot.getValue(ShareConfirm.class);
                            if (shareConfirm != null && shareConfirm.confirmed)
                            {
                                handleSharedCommand(message, uid, macAddress, devicePin, deviceName, bundle);
                            }
                        } else {
                            CrashReporter.v("GN_FirebaseMessaging", "Check Sharee()", "There's no exist sharee, do nothing");
                        }
                        // Cleared only after handleSharedCommand has returned, so the dispatch
                        // itself still counts as part of the pending check.
                        isCheckingSharee.set(false);
                    }

                    @Override
                    public void onError(DatabaseError response) {
                        // Clearing on error lets the next sharee-gated command start a fresh
                        // lookup; the database error text is logged.
                        isCheckingSharee.set(false);
                        CrashReporter.logMessage("GN_FirebaseMessaging", response.getMessage());
                    }
                });
            }
            else
            {
                CrashReporter.info("GN_FirebaseMessaging", "Check Sharee Do Share Command()", "isCheckingSharee = true, Please wait for checking sharee");
            }
        }
        else
        {
            // Sharer path for every message that carries none of the four control tokens, mostly
            // RETURN_* status messages.
            if( !isCheckingSharer.get() )
            {
                isCheckingSharer.set(true);
                CameraApi cameraApi = new CameraApi();
                // Unlike the sharee path, a snapshot that merely exists is enough here; its
                // content is never read.
                cameraApi.checkSharer(curUid, uid, new DataListener() {
                    @Override
                    public void onResult(final DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            handleShareReturn(message, deviceName);
                        }

                        isCheckingSharer.set(false);
                    }

                    @Override
                    public void onError(DatabaseError response) {
                        isCheckingSharer.set(false);
                        CrashReporter.logMessage("GN_FirebaseMessaging", response.getMessage());
                    }
                });
            }
            else
            {
                CrashReporter.info("GN_FirebaseMessaging", "Check Sharee Do Share Command()", "isCheckingSharer = true");
            }
        }
    }

    /**
     * Dispatches a message from the signed-in user's own account by testing substring tokens in a
     * fixed order. The first token found wins and the method returns, and a message with none of
     * them does nothing. RETURN_* status messages only show notifications, while the
     * device-control headers act only after checkPin accepts the pin sent in DEVICE_PIN.
     */
    private void handleCommand(String message, String devicePin, String deviceName, Bundle bundle)
    {
        boolean RETURN_MDETECTED = message.contains("RETURN_MDETECTED");
        if ( RETURN_MDETECTED )
        {
            CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: RETURN_MDETECTED");
            SettingsStore settingsStore = new SettingsStore(this);
            // The viewer motion-alert setting counts as true when it was never set. When switched
            // off, it suppresses this alert and every picture alert further down; the message is
            // then only logged.
            boolean motHistFCML = settingsStore.getBoolean("SET_VIEWER_MOTION_ALERT_KEY", true);
            if ( motHistFCML )
            {
                GcmAction messageHandler = new GcmAction(this);
                messageHandler.showMotionDetected(MyFirebaseMessagingService.this, message);
            }
            return;
        }

        boolean RETURN_ONLY_NOTI = message.contains("RETURN_ONLY_NOTI");
        if ( RETURN_ONLY_NOTI )
        {
            CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: RETURN_ONLY_NOTI");
            GcmAction messageHandler = new GcmAction(this);
            messageHandler.showOnlyNotification(MyFirebaseMessagingService.this, deviceName, message);
            return;
        }

        boolean RETURN_BAD_CON = message.contains("RETURN_BAD_CON");
        if ( RETURN_BAD_CON )
        {
            CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: RETURN_BAD_CON");
            // Existing alerts are cleared first, so the bad-connection notice replaces whatever
            // was showing. The warning and camera-state branches below do the same.
            SimpleNotifier.clearAlerts(this);
            GcmAction messageHandler = new GcmAction(this);
            messageHandler.showBadConnection(MyFirebaseMessagingService.this, message);
            return;
        }

        boolean RETURN_WARNNING = message.contains("RETURN_WARNNING");
        if ( RETURN_WARNNING )
        {
            CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: RETURN_WARNNING");
            SimpleNotifier.clearAlerts(this);
            GcmAction messageHandler = new GcmAction(this);
            messageHandler.showWarning(MyFirebaseMessagingService.this, message);
            return;
        }

        boolean RETURN_BUTTON_WARNNING = message.contains("RETURN_BUTTON_WARNNING");
        if ( RETURN_BUTTON_WARNNING )
        {
            CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: RETURN_WARNNING");
            SimpleNotifier.clearAlerts(this);
            GcmAction messageHandler = new GcmAction(this);
            messageHandler.showButtonWarning(MyFirebaseMessagingService.this, message, true);
            return;
        }

        // Restarted, motion-state, period-state and turned-off returns all make the same
        // showCameraState call; they differ only in the token logged.
        boolean RETURN_RESTARTED_CAM = message.contains("RETURN_RESTARTED_CAM");
        if ( RETURN_RESTARTED_CAM )
        {
            CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: RETURN_RESTARTED_CAM");
            SimpleNotifier.clearAlerts(this);
            GcmAction messageHandler = new GcmAction(this);
            messageHandler.showCameraState(MyFirebaseMessagingService.this, deviceName, message);
            return;
        }

        boolean RETURN_MOTION_STATE = message.contains("RETURN_MOTION_STATE");
        if ( RETURN_MOTION_STATE )
        {
            CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: RETURN_MOTION_STATE");
            SimpleNotifier.clearAlerts(this);
            GcmAction messageHandler = new GcmAction(this);
            messageHandler.showCameraState(MyFirebaseMessagingService.this, deviceName, message);
            return;
        }

        boolean RETURN_PERIOD_STATE = message.contains("RETURN_PERIOD_STATE");
        if ( RETURN_PERIOD_STATE )
        {
            CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: RETURN_PERIOD_STATE");
            SimpleNotifier.clearAlerts(this);
            GcmAction messageHandler = new GcmAction(this);
            messageHandler.showCameraState(MyFirebaseMessagingService.this, deviceName, message);
            return;
        }

        boolean RETURN_TURNOFF_CAM = message.contains("RETURN_TURNOFF_CAM");
        if ( RETURN_TURNOFF_CAM )
        {
            CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: RETURN_TURNOFF_CAM");
            SimpleNotifier.clearAlerts(this);
            GcmAction messageHandler = new GcmAction(this);
            messageHandler.showCameraState(MyFirebaseMessagingService.this, deviceName, message);
            return;
        }

        // From here on the headers act on this device. Each one checks the pin first, and a
        // rejected pin ends the branch with nothing further done here.
        boolean MDETECT_ON = message.contains("HEADER_RTC_CONNECT");
        if( MDETECT_ON )
        {
            CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_RTC_CONNECT");
            GcmAction accessChecker = new GcmAction(this);
            if( accessChecker.checkPin(MyFirebaseMessagingService.this, devicePin) )
            {
                GcmAction rtcController = new GcmAction(this);
                // The whole data bundle is handed on, so connect can read any field of the
                // original push, not just the parsed ones.
                rtcController.connect(MyFirebaseMessagingService.this, bundle);
            }
            return;
        }

        boolean MDETECT_ON_MOT = message.contains("HEADER_MOTIONDETECT_ON");
        if( MDETECT_ON_MOT )
        {
            CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_MOTIONDETECT_ON");
            // The analytics event is logged before the pin check, so rejected attempts are counted
            // as well.
            AnalyticsLogger.logEvent("REMOT_MOTI_ON");
            GcmAction accessChecker = new GcmAction(this);
            if( accessChecker.checkPin(MyFirebaseMessagingService.this, devicePin) )
            {
                GcmAction motionController = new GcmAction(this);
                motionController.start(MyFirebaseMessagingService.this, message, deviceName);
            }
            return;
        }

        boolean MDETECT_OFF_MOT = message.contains("HEADER_MOTIONDETECT_OFF");
        if( MDETECT_OFF_MOT )
        {
            CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_MOTIONDETECT_OFF");
            AnalyticsLogger.logEvent("REMOT_MOTI_OFF");
            GcmAction accessChecker = new GcmAction(this);
            if( accessChecker.checkPin(MyFirebaseMessagingService.this, devicePin) )
            {
                GcmAction motionController = new GcmAction(this);
                motionController.stop(MyFirebaseMessagingService.this);
            }
            return;
        }

        boolean RTC_CONN = message.contains("HEADER_RESTART");
        if( RTC_CONN )
        {
            CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_RESTART");
            AnalyticsLogger.logEvent("REMOT_CCTV_ON");
            GcmAction accessChecker = new GcmAction(this);
            if( accessChecker.checkPin(MyFirebaseMessagingService.this, devicePin) )
            {
                GcmAction cctvController = new GcmAction(this);
                cctvController.restart(MyFirebaseMessagingService.this, deviceName);
            }
            return;
        }

        boolean RESTART = message.contains("HEADER_TURNOFF");
        if( RESTART )
        {
            CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_TURNOFF");
            AnalyticsLogger.logEvent("REMOT_CCTV_OFF");
            GcmAction accessChecker = new GcmAction(this);
            if( accessChecker.checkPin(MyFirebaseMessagingService.this, devicePin) )
            {
                GcmAction cctvController = new GcmAction(this);
                cctvController.turnOff(MyFirebaseMessagingService.this);
            }
            return;
        }

        boolean SLEEPUSER= message.contains("HEADER_SLEEPUSER");
        if( SLEEPUSER )
        {
            // The sleep-user notice needs no pin, since it only displays the message.
            CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_SLEEPUSER");
            GcmAction messageHandler = new GcmAction(this);
            messageHandler.showSleepUser(MyFirebaseMessagingService.this, message);
            return;
        }

        boolean PERIODIC_PIC= message.contains("HEADER_PERIODIC_PIC");
        if ( PERIODIC_PIC )
        {
            CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_PERIODIC_PIC");
            SettingsStore settingsStore = new SettingsStore(this);
            boolean motHistFCML = settingsStore.getBoolean("SET_VIEWER_MOTION_ALERT_KEY", true);
            if ( motHistFCML )
            {
                GcmAction messageHandler = new GcmAction(this);
                messageHandler.showPeriodicPicture(MyFirebaseMessagingService.this, message);
            }
            return;
        }

        boolean PERIODIC_MPIC= message.contains("HEADER_PERIODIC_MPIC");
        if ( PERIODIC_MPIC )
        {
            CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_PERIODIC_PIC");
            SettingsStore settingsStore = new SettingsStore(this);
            boolean motHistFCML = settingsStore.getBoolean("SET_VIEWER_MOTION_ALERT_KEY", true);
            if ( motHistFCML )
            {
                GcmAction messageHandler = new GcmAction(this);
                messageHandler.showPeriodicMpic(MyFirebaseMessagingService.this, message);
            }
            return;
        }

        boolean REST_PERIODIC_PIC= message.contains("HEADER_PERIODIC_REST_PIC");
        if ( REST_PERIODIC_PIC )
        {
            CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_PERIODIC_REST_PIC");
            SettingsStore settingsStore = new SettingsStore(this);
            boolean motHistFCML = settingsStore.getBoolean("SET_VIEWER_MOTION_ALERT_KEY", true);
            if ( motHistFCML )
            {
                // When canShowNotification is false, a generic notice built from two string
                // resources replaces the picture alert. The other two rest variants below use the
                // same fallback.
                if( DeviceUtils.canShowNotification() )
                {
                    GcmAction messageHandler = new GcmAction(this);
                    messageHandler.showRestPeriodicPicture(MyFirebaseMessagingService.this, message);
                }
                else
                {
                    SimpleNotifier dialog = new SimpleNotifier();
                    dialog.showNotice(MyFirebaseMessagingService.this,
                            getString( R.string.viewer_alarm_fallen ),
                            getString( R.string.view_adet ), 140);
                }
            }
            return;
        }

        boolean REST_PERIODIC_MPIC= message.contains("HEADER_PERIODIC_REST_MPIC");
        if ( REST_PERIODIC_MPIC )
        {
            CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_PERIODIC_REST_MPIC");
            SettingsStore settingsStore = new SettingsStore(this);
            boolean motHistFCML = settingsStore.getBoolean("SET_VIEWER_MOTION_ALERT_KEY", true);
            if ( motHistFCML )
            {
                if( DeviceUtils.canShowNotification() ) {
                    GcmAction messageHandler = new GcmAction(this);
                    messageHandler.showRestPeriodicMpic(MyFirebaseMessagingService.this, message);
                }
                else
                {
                    SimpleNotifier dialog = new SimpleNotifier();
                    dialog.showNotice(MyFirebaseMessagingService.this,
                            getString( R.string.viewer_alarm_fallen ),
                            getString( R.string.view_adet ), 140);

                }
            }
            return;
        }

        boolean MOTION_PIC= message.contains("HEADER_MOTION_PIC");
        if ( MOTION_PIC )
        {
            CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_MOTION_PIC");
            SettingsStore settingsStore = new SettingsStore(this);
            boolean motHistFCML = settingsStore.getBoolean("SET_VIEWER_MOTION_ALERT_KEY", true);
            if ( motHistFCML )
            {
                GcmAction messageHandler = new GcmAction(this);
                messageHandler.showMotionPicture(MyFirebaseMessagingService.this, message);
            }
            return;
        }

        boolean REST_MOT_PIC= message.contains("HEADER_REST_MOTION_PIC");
        if ( REST_MOT_PIC )
        {
            CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_REST_MOTION_PIC");
            SettingsStore settingsStore = new SettingsStore(this);
            boolean motHistFCML = settingsStore.getBoolean("SET_VIEWER_MOTION_ALERT_KEY", true);
            if ( motHistFCML )
            {
                if(DeviceUtils.canShowNotification()) {
                    GcmAction messageHandler = new GcmAction(this);
                    messageHandler.showRestMotionPicture(MyFirebaseMessagingService.this, message);
                }
                else
                {
                    SimpleNotifier dialog = new SimpleNotifier();
                    dialog.showNotice(MyFirebaseMessagingService.this,
                            getString( R.string.viewer_alarm_fallen ),
                            getString( R.string.view_adet ), 140);
                }
            }
            return;
        }

        boolean PERIODIC_ON= message.contains("HEADER_PERIODIC_ON");
        if( PERIODIC_ON )
        {
            CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_PERIODIC_ON");
            // Periodic-picture start and stop go to PrdGcmActionHandler rather than GcmAction, but
            // use the same pin check.
            AnalyticsLogger.logEvent("REMOT_PRD_ON");
            GcmAction accessChecker = new GcmAction(this);
            if( accessChecker.checkPin(MyFirebaseMessagingService.this, devicePin) )
            {
                PrdGcmActionHandler periodicController = new PrdGcmActionHandler(this);
                periodicController.start(MyFirebaseMessagingService.this, message, deviceName);
            }
            return;
        }

        boolean PERIODIC_OFF= message.contains("HEADER_PERIODIC_OFF");
        if( PERIODIC_OFF )
        {
            CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_PERIODIC_ON");
            AnalyticsLogger.logEvent("REMOT_PRD_OFF");
            GcmAction accessChecker = new GcmAction(this);
            if( accessChecker.checkPin(MyFirebaseMessagingService.this, devicePin) )
            {
                PrdGcmActionHandler periodicController = new PrdGcmActionHandler(this);
                periodicController.stop(MyFirebaseMessagingService.this);
            }
            return;
        }

        boolean DOZEWAKEUP= message.contains("HEADER_DOZEWAKEUP");
        if( DOZEWAKEUP )
        {
            CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_DOZEWAKEUP");
            // Doze wake-up runs with no pin check here and in the shared path.
            PrdGcmActionHandler dozeHandler = new PrdGcmActionHandler(this);
            dozeHandler.wakeUp(MyFirebaseMessagingService.this);
            return;
        }

        boolean THUNDERCONN = message.contains("HEADER_THUNDERCONN");
        if( THUNDERCONN )
        {
            // Recognised and logged only, which also keeps it from reaching the later checks.
            CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_THUNDERCONN");
            return;
        }

        boolean RETURN_REST_MDETECT = message.contains("RETURN_REST_MDETECTED");
        if ( RETURN_REST_MDETECT )
        {
            // Same motion-alert gate as RETURN_MDETECTED, but the message is shown through
            // showRestMotionDetected.
            CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: RETURN_MDETECTED");
            SettingsStore settingsStore = new SettingsStore(this);
            boolean motHistFCML = settingsStore.getBoolean("SET_VIEWER_MOTION_ALERT_KEY", true);
            if ( motHistFCML )
            {
                GcmAction messageHandler = new GcmAction(this);
                messageHandler.showRestMotionDetected(MyFirebaseMessagingService.this, message);
            }
            return;
        }
    }

    /**
     * Runs a control command from a confirmed sharee. Access is checked with the sender uid, MAC
     * address and pin rather than the pin alone, and the uid and MAC are passed on to the
     * controller calls. Only four tokens are acted on: RTC connect takes the outer if, the other
     * three sit in the else, and a message with none of them does nothing.
     */
    private void handleSharedCommand(String message, String uid, String macAddress, String devicePin, String deviceName, Bundle bundle)
    {
        boolean MDETECT_ON = message.contains("HEADER_RTC_CONNECT");
        if( MDETECT_ON )
        {
            CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_RTC_CONNECT");
            AnalyticsLogger.logEvent("FCM_RTC_CONN_SHARE");
            GcmAction accessChecker = new GcmAction(this);
            if( accessChecker.checkRtcAccess(MyFirebaseMessagingService.this, uid, macAddress, devicePin ) )
            {
                GcmAction rtcController = new GcmAction(this);
                // This overload of connect also receives the sharee's uid and MAC address, unlike
                // the own-account call in handleCommand.
                rtcController.connect(MyFirebaseMessagingService.this, bundle, uid, macAddress);
            }
        }
        else {
            boolean RTC_CONN = message.contains("HEADER_RESTART");
            if (RTC_CONN) {
                CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_RESTART");
                AnalyticsLogger.logEvent("REMOT_CCTV_ON_SHARE");
                GcmAction accessChecker = new GcmAction(this);
                // Restart and turn-off share checkCctvAccess, while RTC connect uses
                // checkRtcAccess.
                if (accessChecker.checkCctvAccess(MyFirebaseMessagingService.this, uid, macAddress, devicePin)) {
                    GcmAction cctvController = new GcmAction(this);
                    cctvController.restart(MyFirebaseMessagingService.this, uid, macAddress, deviceName);
                }
                return;
            }

            boolean RESTART = message.contains("HEADER_TURNOFF");
            if (RESTART) {
                CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_TURNOFF");
                AnalyticsLogger.logEvent("REMOT_CCTV_OFF_SHARE");
                GcmAction accessChecker = new GcmAction(this);
                if( accessChecker.checkCctvAccess(MyFirebaseMessagingService.this, uid, macAddress, devicePin ) )
                {
                    GcmAction cctvController = new GcmAction(this);
                    cctvController.turnOff(MyFirebaseMessagingService.this, uid, macAddress);
                }
                return;
            }

            boolean DOZEWAKEUP= message.contains("HEADER_DOZEWAKEUP");
            if( DOZEWAKEUP )
            {
                CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_DOZEWAKEUP");
                PrdGcmActionHandler dozeHandler = new PrdGcmActionHandler(this);
                dozeHandler.wakeUp(MyFirebaseMessagingService.this);
                return;
            }

        }

    }

    /**
     * Shows status returns from a shared camera once the sharer lookup has found a record. It
     * covers only some of handleCommand's returns. Restarted and turned-off states go through show
     * instead of showCameraState, and motion, period-state and picture messages from a sharer
     * match no branch here.
     */
    private void handleShareReturn(String message, String deviceName)
    {
        boolean RETURN_BAD_CON = message.contains("RETURN_BAD_CON");
        if ( RETURN_BAD_CON )
        {
            CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: RETURN_BAD_CON");
            SimpleNotifier.clearAlerts(this);
            GcmAction messageHandler = new GcmAction(this);
            messageHandler.showBadConnection(MyFirebaseMessagingService.this, message);
            return;
        }

        boolean RETURN_NOTI_ONLY = message.contains("RETURN_ONLY_NOTI");
        if ( RETURN_NOTI_ONLY )
        {
            CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: RETURN_ONLY_NOTI");
            GcmAction messageHandler = new GcmAction(this);
            messageHandler.showOnlyNotification(MyFirebaseMessagingService.this, deviceName, message);
            return;
        }

        boolean RETURN_WARNNING = message.contains("RETURN_WARNNING");
        if ( RETURN_WARNNING )
        {
            // Logs the bad-connection label although this branch handles the warning token.
            CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: RETURN_BAD_CON");
            SimpleNotifier.clearAlerts(this);
            GcmAction messageHandler = new GcmAction(this);
            messageHandler.showWarning(MyFirebaseMessagingService.this, message);
            return;
        }

        boolean RETURN_BUTTON_WARNNING = message.contains("RETURN_BUTTON_WARNNING");
        if ( RETURN_BUTTON_WARNNING )
        {
            CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: RETURN_WARNNING");
            SimpleNotifier.clearAlerts(this);
            GcmAction messageHandler = new GcmAction(this);
            messageHandler.showButtonWarning(MyFirebaseMessagingService.this, message, true);
            return;
        }

        boolean RETURN_RESTARTED_CAM = message.contains("RETURN_RESTARTED_CAM");
        if ( RETURN_RESTARTED_CAM )
        {
            CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: RETURN_RESTARTED_CAM");
            SimpleNotifier.clearAlerts(this);
            GcmAction restartNotifier = new GcmAction(this);
            restartNotifier.show(MyFirebaseMessagingService.this, deviceName, message);
            return;
        }

        boolean RETURN_TURNOFF_CAM = message.contains("RETURN_TURNOFF_CAM");
        if ( RETURN_TURNOFF_CAM )
        {
            CrashReporter.log("GN_FirebaseMessaging", "Recieve_MSG: RETURN_TURNOFF_CAM");
            SimpleNotifier.clearAlerts(this);
            GcmAction restartNotifier = new GcmAction(this);
            restartNotifier.show(MyFirebaseMessagingService.this, deviceName, message);
            return;
        }
    }

    /**
     * Handles messages whose sender uid is missing: web, ping test, go-offline, setting-info and
     * admin headers, tested in order with the first match returning. Any exception from a handler
     * is reported quietly and swallowed. Control therefore returns normally to onMessageReceived,
     * which may go on to reset the crash state.
     */
    private void handleWebCommand(String message)
    {
        try {
            boolean WEB = message.contains("HEADER_WEB");
            if (WEB) {
                WebGcmActionHandler webHandler = new WebGcmActionHandler(this);
                webHandler.handle(MyFirebaseMessagingService.this, message);
                return;
            }

            boolean PINGTEST = message.contains("HEADER_PINGTEST");
            if (PINGTEST) {
                GcmPingTest pingHandler = new GcmPingTest(this);
                pingHandler.sendPingStatus(message);
                return;
            }

            boolean PLAYEROFFLINE = message.contains("HEADER_GOOFFLINE");
            if (PLAYEROFFLINE) {
                GcmPingTest pingHandler = new GcmPingTest(this);
                pingHandler.goOffline(MyFirebaseMessagingService.this);
                return;
            }

            boolean SETTINGINFO = message.contains("HEADER_SETTINGINFO");
            if (SETTINGINFO) {
                GcmPingTest pingHandler = new GcmPingTest(this);
                pingHandler.sendSettingInfo(MyFirebaseMessagingService.this, message);
                return;
            }

            boolean ADMRESTART = message.contains("HEADER_ADMRESTART");
            if (ADMRESTART) {
                AdRestarter adminRestartHandler = new AdRestarter();
                adminRestartHandler.restart(MyFirebaseMessagingService.this);
                return;
            }

            // Clear the CCTV mode message flags, then restart CCTV mode
            boolean ADMALLREST = message.contains("HEADER_ADMALLREST");
            if (ADMALLREST) {
                AppPrefs userPrefs = new AppPrefs(this);
                userPrefs.putBoolean("send_ReCCTVMode_msg", false);
                userPrefs.putBoolean("show_CCTVMode_Off_msg", false);

                GcmAction cctvController = new GcmAction(this);

                // The retry string resource is passed where the other restart calls pass a device
                // name.
                cctvController.restart(MyFirebaseMessagingService.this, getString( R.string.retry ));
                return;
            }

            //STANDBYACT_ON
            boolean STANDBYACT_ON = message.contains("HEADER_STANDBYACT_ON");
            if (STANDBYACT_ON) {
                // The close broadcast is sent only while the main service reports it is running;
                // otherwise the header is consumed with no effect.
                if (MainActivity_Service.isRunning)
                {
                    CCTVModeOffReceiver.CameraModeBroadcaster.sendCloseCameraMode(this);
                }
                return;
            }
        }
        catch (Exception e)
        {
            CrashReporter.reportQuietly("GN_FirebaseMessaging", e);
        }
    }

    /**
     * Returns true only when both a stored uid and a Firebase signed-in user exist; if either is
     * missing the result is false. The data map is read only to add the message text to the
     * verbose logs. A null, empty or message-less map changes what is logged, never the result.
     */
    public boolean checkLogin(Map data)
    {
        CrashReporter.log("GN_FirebaseMessaging", "Check_Login()");

        AppPrefs userPref = new AppPrefs(this);
        // This is the same AppPrefs uid that onMessageReceived later reads as curUid, so a true
        // result means curUid is non-null there.
        String curr_uid = userPref.getUid( "GN_FirebaseMessaging", "onMessageReceived()" );
        FirebaseUser currentUser = null;
        if( FirebaseAuth.getInstance() != null )
            currentUser = FirebaseAuth.getInstance().getCurrentUser();

        if( curr_uid == null || currentUser == null )
        {
            CrashReporter.log("GN_FirebaseMessaging", "Curr_UID = NULL or CurrentUser = null, Not Login");

            if( data != null && data.size() > 0) {
                String message = (String)data.get("message");
                if( message != null )
                {
                    if( curr_uid == null )
                        CrashReporter.v("GN_FirebaseMessaging", "onFCMMessageReceived()", "curr_uid=null, " + "message = " + message);

                    if( currentUser == null )
                        CrashReporter.v("GN_FirebaseMessaging", "onFCMMessageReceived()", "currentUser==NULL, " + "message = " + message);
                }
                else
                {
                    if( curr_uid == null )
                        CrashReporter.v("GN_FirebaseMessaging", "onFCMMessageReceived()", "curr_uid=null " + "message = " + "Null");

                    if( currentUser == null )
                        CrashReporter.v("GN_FirebaseMessaging", "onFCMMessageReceived()", "currentUser==NULL, " + "message = " + "Null");
                }
            }
            else
            {
                if( curr_uid == null )
                    CrashReporter.v("GN_FirebaseMessaging", "onFCMMessageReceived()", "curr_uid=null " + "data = " + "Null");

                if( currentUser == null )
                    CrashReporter.v("GN_FirebaseMessaging", "onFCMMessageReceived()", "currentUser==NULL, " + "data = " + "Null");
            }

            return false;
        }

        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs when the service is created, which Android does before any onMessageReceived or
        // onNewToken call, so the reporter is set up before any of the logging below.
        CrashReporter.init(this);
    }

    /**
     * Entry point for each push. It throttles, checks login, then takes one of three paths: web
     * and admin handling when the uid or message is missing, the share gate when is_share is
     * "true", or direct dispatch when the sender uid equals the stored uid. Every path returns
     * inside the try, except a HEADER_CRASH_RESET message without a uid, which falls through to
     * resetCrash at the end.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        try
        {
            //Ignore messages arriving within 3 seconds of the previous one
            if( (SystemClock.elapsedRealtime() - lastMessageTime) < 3000 )
                return;

            // Updated only for accepted messages, so the window counts from the last message
            // processed. With one accepted at 10000 ms, a message at 12500 is dropped and one at
            // 13100 is accepted, since 13100 - 10000 = 3100.
            lastMessageTime = SystemClock.elapsedRealtime();

            // A missing or empty data map is reported as an error and nothing else runs.
            if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0)
            {
                Map<String, String> params = remoteMessage.getData();

                String uid = params.get("uid");
                String message = params.get("message");

                // Login is checked before the uid and message, so web and admin commands are also
                // ignored when no user is signed in.
                if( checkLogin(params) == false )
                {
                    if( uid != null )
                        CrashReporter.report("GN_FirebaseMessaging", new Exception("Not Login!, Return: " + uid));
                    else
                        CrashReporter.report("GN_FirebaseMessaging", new Exception("Not Login!, Return"));
                    return;
                }

                // A missing field leads to the web path. handleWebCommand runs only when the
                // message is non-empty, that is, when the uid is what is missing.
                if( uid == null || uid.isEmpty() ||
                    message == null || message.isEmpty())
                {
                    if( uid == null || uid.isEmpty() )
                        CrashReporter.v("GN_FirebaseMessaging", "onFCMMessageReceived()", "sender_uid==null or empty");

                    if( message == null || message.isEmpty() )
                        CrashReporter.v("GN_FirebaseMessaging", "onFCMMessageReceived()", "message==null or empty, return");
                    else
                        handleWebCommand(message);

                    if (message == null)
                        return;

                    // Only a message carrying HEADER_CRASH_RESET leaves the try block normally and
                    // reaches resetCrash below. An empty message also stops here, since it
                    // contains no token.
                    if( message.contains("HEADER_CRASH_RESET") == false )
                        return;
                }
                else
                {
                    CrashReporter.log("GN_FirebaseMessaging", "onMessageReceived(): " + message);

                    String regId = params.get("senderid");
                    String pin = params.get("DEVICE_PIN");
                    String isShare = params.get("is_share");
                    String macAddress = null;
                    if( params.containsKey("macaddress"))
                        macAddress = params.get("macaddress");
                    // Any value other than the exact, case-sensitive string "true" is treated as
                    // an own-account message.
                    boolean isShared = isShare != null && isShare.equals("true");
                    String deviceName = params.get("DEVICE_Name");
                    // The literal "NONE" becomes null, so handlers see a single form for a missing
                    // device name.
                    if( deviceName != null && deviceName.equals("NONE"))
                        deviceName = null;

                    //Store the data bundle
                    Bundle bundle = new Bundle();
                    // Every data field is copied as a string so the RTC connect handlers receive
                    // the complete push.
                    for(String key: params.keySet())
                        bundle.putString(key,params.get(key));

                    String curUid = new AppPrefs(this).getUid( "GN_FirebaseMessaging", "onMessageReceived()" );
                    CrashReporter.log("GN_FirebaseMessaging", "Firebase goOnline");
                    // The database connection is brought online before dispatch, because the share
                    // path's sharee and sharer lookups deliver their results as DataSnapshots.
                    com.google.firebase.database.FirebaseDatabase.getInstance().goOnline();

                    if( isShared == true)
                    {
                        // A shared message without a macaddress field is dropped with no log. When
                        // it is present, the sender registration id is stored before the
                        // asynchronous check, whatever that check decides.
                        if( macAddress != null )
                        {
                            new AppPrefs(this).putString("sender_GCM_reg_id", regId);
                            handleShareCommand(curUid, message, uid, macAddress, pin, deviceName, bundle);
                        }
                    }
                    else
                    {
                        //Save User Pref
                        if (uid.equals(curUid) == false) {
                            // An unshared message from another account is logged with both uids
                            // and otherwise ignored, and the stored sender id is left unchanged.
                            CrashReporter.v("GN_FirebaseMessaging", "SEND FROM DIFF UID", "SD:" + uid + " CR:" + curUid);
                        } else {
                            //Save the sndrregid
                            new AppPrefs(this).putString("sender_GCM_reg_id", regId);
                            handleCommand(message, pin, deviceName, bundle);
                        }
                    }
                    return;
                }
            }
            else
            {
                CrashReporter.report("GN_FirebaseMessaging", new NullPointerException("remoteMessage.getData() is Null"));
                return;
            }
        }catch (Exception e)
        {
            // Any exception from the synchronous handling ends here and skips resetCrash.
            // Exceptions inside the asynchronous share callbacks happen later, outside this try.
            CrashReporter.report("GN_FirebaseMessaging", e);
            return;
        }

        // Reached only through the HEADER_CRASH_RESET case above, after handleWebCommand has
        // already seen the same message.
        WebGcmActionHandler webHandler = new WebGcmActionHandler(this);
        webHandler.resetCrash(MyFirebaseMessagingService.this);
    }

    @Override
    public void onNewToken(String token) {
        // Called with each new registration token. The token is always stored locally and pushed
        // to the database only if a user is already signed in.
        saveFcmToken(token);
    }

}

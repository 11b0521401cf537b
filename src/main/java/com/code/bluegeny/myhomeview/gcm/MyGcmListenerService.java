/*
 * Receives GCM data messages and routes each one to the handler whose header text it contains.
 * Topic messages are ignored once a wake lock is taken. Device messages are checked against the
 * logged-in user id unless flagged as shared, and a device that is not logged in only sends a
 * warning back. Otherwise the message passes through two independent if-else chains. The first
 * handles web, ping and admin headers whatever the uid; the second handles return and control
 * headers only when the payload carries a uid, and most control commands also need a PIN check.
 */
package com.code.bluegeny.myhomeview.gcm;

import android.os.Bundle;

import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.gcm.GcmMessageSender.GcmHeaders;
import com.code.bluegeny.myhomeview.localization.LocaleText;
import com.code.bluegeny.myhomeview.broadcast.BroadcastRegistrar.BroadcastSender;
import com.google.android.gms.gcm.GcmListenerService;
import com.google.firebase.database.FirebaseDatabase;

public class MyGcmListenerService extends GcmListenerService{
    public MyGcmListenerService() {
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
    }

    @Override
    public void onSendError(String s, String s1) {
        super.onSendError(s, s1);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // CrashReporter is initialised both here and at the start of onMessageReceived, so each
        // entry point sets it up before logging.
        CrashReporter.init(this);
    }

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {

        final String TAG = "GN_MyGcmListener";
        super.onMessageReceived(from, data);
        CrashReporter.init(this);

        // Any of these five fields is null if the sender left it out. isShare is compared with the
        // text "true" rather than parsed as a boolean.
        String uid = data.getString(GcmSendTask.PayloadKeys.uidKey);
        String message = data.getString(GcmSendTask.PayloadKeys.messageKey);
        String senderId = data.getString(GcmSendTask.PayloadKeys.senderIdKey);
        String devicePin = data.getString(GcmSendTask.PayloadKeys.devicePinKey);
        String isShareData = data.getString(GcmSendTask.PayloadKeys.isShareKey);

        // The wake lock is taken before any filtering, so it is acquired even for topic messages
        // and for messages rejected below.
        DeviceUtils.acquireWakeLock(this);

        // A topic broadcast, where from begins with /topics/, falls through with no further
        // handling.
        if (!from.startsWith("/topics/")) {
            // message received from some device.
            String currentLoginUid = new AppPrefs(this).getUserId();

            // A shared message skips both the uid comparison and the storing of the sender's
            // registration id.
            if (isShareData != null && isShareData.equals("true")) {
                // shared data skips the UID check
            } else {
                // A missing or empty uid passes this check. Because the test is
                // uid.equals(currentLoginUid), a message carrying a uid that reaches a device with
                // no stored user id also returns here, before the warning below. For example, uid
                // "u1" with currentLoginUid null gives equals false, so the method returns.
                if (uid != null && !uid.isEmpty() && !uid.equals(currentLoginUid)) {
                    // The message was sent for another user
                    CrashReporter.reportPairTrace("GN_MyGcmListener", "NOT SAME UID", "SEND FROM DIFF UID");
                    return;
                }

                // This is stored for each accepted non-shared message and overwritten by the next
                // one, so it holds the id of the most recent sender.
                new AppPrefs(this).putString("sender_GCM_reg_id", senderId);
            }

            // This is reached only when the uid was null or empty or the message was shared, as
            // traced above. If the user is logged in but message is null, nothing further runs.
            if (currentLoginUid == null) {
                CrashReporter.logField(TAG, "Curr_UID = NULL");
                String warnningMsg = LocaleText.chooseByLanguage(this, "로그인 상태가 아닙니다. 로그인을 해야 접속이 됩니다.", "Device is not logged in, please login the device.");
                // The reply is the warning header, a comma, then whichever language version
                // LocaleText picked.
                String returnMessage = GcmHeaders.returnWarning + "," + warnningMsg;
                new GcmMessageSender(this).sendMessageBackToSender(this, returnMessage);
            }
            else if (message != null) {
                /*
                * If this is an advanced GCM with control headers,
                * check message for headers
                * and direct to task per header case.
                * */
                CrashReporter.logField(TAG, "Firebase goOnline");
                // The database connection is put online before any handler below is called.
                FirebaseDatabase.getInstance().goOnline();

                // Matching is by substring, so within this chain the first header found wins. Each
                // branch catches and reports its own exceptions, so a failing handler does not
                // stop the uid chain below from running.
                if(message.contains(GcmHeaders.headerWeb)) {
                    try {
                        WebGcmActionHandler webGcmActionHandler = new WebGcmActionHandler(this);
                        webGcmActionHandler.handleWebMessage(message);
                    }catch (Exception e) {
                        CrashReporter.recordException(e);
                    }
                } else if(message.contains(GcmHeaders.headerPingTest)) {
                    try {
                        GcmPingTest gcmPingTest = new GcmPingTest(this);
                        gcmPingTest.sendPingStatus(message);
                    }catch (Exception e) {
                        CrashReporter.recordException(e);
                    }
                } else if(message.contains(GcmHeaders.headerAdmRestart)) {
                    try {
                        AdRestarter adRestarter = new AdRestarter();
                        adRestarter.restart(this);
                    }catch (Exception e) {
                        CrashReporter.recordException(e);
                    }
                } else if(message.contains(GcmHeaders.headerAdmAllRest)) {
                    try {
                        // Unlike the admin restart above, this path also clears
                        // send_ReCCTVMode_msg and restarts through GcmAction without checking
                        // whether the service is running.
                        new AppPrefs(this).putBoolean("send_ReCCTVMode_msg", false);
                        new AppPrefs(this).putBoolean("show_CCTVMode_Off_msg", false);
                        new GcmAction(this).restartCameraMode();
                    }catch (Exception e) {
                        CrashReporter.recordException(e);
                    }
                }

                // This chain is separate from the one above, so one message can trigger a handler
                // in both if it contains headers from each. It needs a non-empty uid, and for
                // non-shared messages that uid has already been matched to the logged-in user.
                if(uid != null && !uid.isEmpty()) {
                    /*
                    * Register device's return messages
                    * and check actions from other devices
                    * */
                    if (message.contains(GcmHeaders.returnMDetected)) {
                        CrashReporter.logField(TAG, "Recieve_MSG: RETURN_MDETECTED");
                        new GcmAction(this).showMotionDetectedNotification(message);
                    } else if (message.contains(GcmHeaders.returnBadCon)) {
                        CrashReporter.logField(TAG, "Recieve_MSG: RETURN_BAD_CON");
                        BroadcastSender.sendCloseRemoteProgbar(this);
                        new GcmAction(this).showWrongConnectNotification(message);
                    } else if (message.contains(GcmHeaders.returnWarning)) {
                        CrashReporter.logField(TAG, "Recieve_MSG: RETURN_WARNNING");
                        BroadcastSender.sendCloseRemoteProgbar(this);
                        new GcmAction(this).showWarningNotification(message);
                    } else if (message.contains(GcmHeaders.returnRestartedCam)) {
                        CrashReporter.logField(TAG, "Recieve_MSG: RETURN_RESTARTED_CAM");
                        BroadcastSender.sendCloseRemoteProgbar(this);
                        // The restarted, motion-state, period-state and turn-off replies all share
                        // this handler, which also updates the stored device data.
                        new GcmAction(this).showNotificationAndUpdateDeviceData(message);
                    } else if (message.contains(GcmHeaders.returnMotionState)) {
                        CrashReporter.logField(TAG, "Recieve_MSG: RETURN_MOTION_STATE");
                        BroadcastSender.sendCloseRemoteProgbar(this);
                        new GcmAction(this).showNotificationAndUpdateDeviceData(message);
                    } else if (message.contains(GcmHeaders.returnPeriodState)) {
                        CrashReporter.logField(TAG, "Recieve_MSG: RETURN_PERIOD_STATE");
                        BroadcastSender.sendCloseRemoteProgbar(this);
                        new GcmAction(this).showNotificationAndUpdateDeviceData(message);
                    } else if (message.contains(GcmHeaders.returnTurnOffCam)) {
                        CrashReporter.logField(TAG, "Recieve_MSG: RETURN_TURNOFF_CAM");
                        BroadcastSender.sendCloseRemoteProgbar(this);
                        new GcmAction(this).showNotificationAndUpdateDeviceData(message);
                    } else if (message.contains(GcmHeaders.headerRtcConnect)) {
                        CrashReporter.logField(TAG, "Recieve_MSG: HEADER_RTC_CONNECT");

                        // Commands that change this device's state run only when the payload's
                        // devicePin passes checkSameDevicePin; otherwise the message is dropped
                        // after logging.
                        if(new GcmAction(this).checkSameDevicePin(devicePin))
                            new GcmAction(this).connectWebrtc(data);
                    } else if(message.contains(GcmHeaders.headerMotionDetectOn)) {
                        CrashReporter.logField(TAG, "Recieve_MSG: HEADER_MOTIONDETECT_ON");
                        // Analytics events are logged before the PIN check, so commands that fail
                        // the check are counted too.
                        AnalyticsLogger.logCustom("REMOT_MOTI_ON");

                        if(new GcmAction(this).checkSameDevicePin(devicePin))
                            new GcmAction(this).turnMotionDetectionOn(message);
                    } else if(message.contains(GcmHeaders.headerMotionDetectOff)) {
                        CrashReporter.logField(TAG, "Recieve_MSG: HEADER_MOTIONDETECT_OFF");
                        AnalyticsLogger.logCustom("REMOT_MOTI_OFF");

                        if(new GcmAction(this).checkSameDevicePin(devicePin))
                            new GcmAction(this).turnMotionDetectionOff();
                    } else if(message.contains(GcmHeaders.headerRestart)) {
                        CrashReporter.logField(TAG, "Recieve_MSG: HEADER_RESTART");
                        AnalyticsLogger.logCustom("REMOT_CCTV_ON");

                        if(new GcmAction(this).checkSameDevicePin(devicePin))
                            new GcmAction(this).restartCameraMode();
                    } else if(message.contains(GcmHeaders.headerTurnOff)) {
                        CrashReporter.logField(TAG, "Recieve_MSG: HEADER_TURNOFF");
                        AnalyticsLogger.logCustom("REMOT_CCTV_OFF");
                        if(new GcmAction(this).checkSameDevicePin(devicePin))
                            new GcmAction(this).turnOffCameraMode();
                    } else if(message.contains(GcmHeaders.headerSleepUser)) {
                        CrashReporter.logField(TAG, "Recieve_MSG: HEADER_SLEEPUSER");
                        // The sleep-user, periodic-picture and motion-picture headers are handled
                        // without a PIN check.
                        new GcmAction(this).showSleepUserNotification(message);
                    } else if(message.contains(GcmHeaders.headerPeriodicPic)) {
                        CrashReporter.logField(TAG, "Recieve_MSG: HEADER_PERIODIC_PIC");
                        new PrdGcmActionHandler(this).handlePeriodicPicture(message);
                    } else if(message.contains(GcmHeaders.headerMotionPic)) {
                        CrashReporter.logField(TAG, "Recieve_MSG: HEADER_MOTION_PIC");
                        new PrdGcmActionHandler(this).handleMotionPicture(message);
                    } else if(message.contains(GcmHeaders.headerPeriodicOn)) {
                        CrashReporter.logField(TAG, "Recieve_MSG: HEADER_PERIODIC_ON");
                        AnalyticsLogger.logCustom("REMOT_PRD_ON");

                        if(new GcmAction(this).checkSameDevicePin(devicePin))
                            new PrdGcmActionHandler(this).turnPeriodicOn(message);
                    } else if(message.contains(GcmHeaders.headerPeriodicOff)) {
                        CrashReporter.logField(TAG, "Recieve_MSG: HEADER_PERIODIC_ON");
                        AnalyticsLogger.logCustom("REMOT_PRD_OFF");

                        if(new GcmAction(this).checkSameDevicePin(devicePin))
                            new PrdGcmActionHandler(this).turnPeriodicOff();
                    } else if(message.contains(GcmHeaders.headerDozeWakeUp)) {
                        CrashReporter.logField(TAG, "Recieve_MSG: HEADER_DOZEWAKEUP");
                        // Doze wake-up also runs without a PIN check.
                        new PrdGcmActionHandler(this).wakeUpFromDoze();
                    } else if(message.contains(GcmHeaders.headerThunderConn)) {
                        CrashReporter.logField(TAG, "Recieve_MSG: HEADER_THUNDERCONN");

                        if(new GcmAction(this).checkSameDevicePin(devicePin)) {
                            // Like connectWebrtc, this passes the whole Bundle rather than just
                            // the message text.
                            new GcmAction(this).startQuickConnectService(data);
                        }
                    }
                }
            }
        }
    }
}

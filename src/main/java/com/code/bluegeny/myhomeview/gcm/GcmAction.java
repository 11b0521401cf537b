/*
 * Turns parsed push commands into local effects: notifications, local broadcasts to running
 * screens, started activities or services, and replies to the sender through GcmMessageSender.
 * Most handlers split a comma-separated message whose field 0 is a header and whose later fields
 * carry data. They then branch on static running flags exposed by other screens and services.
 * Connect and motion-start requests chain through requestMotionClose and requestPhotoReportStop.
 * Each of these keeps one pending callback in an instance field and fires it either at once or
 * when the closed screen reports it has finished. The one-line methods at the end map the
 * listener's call names onto these handlers, mostly ignoring their extra context and identifier
 * arguments.
 */
package com.code.bluegeny.myhomeview.gcm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.code.bluegeny.myhomeview.MainActivity;
import com.code.bluegeny.myhomeview.activity.BroadcastRegistrar;
import com.code.bluegeny.myhomeview.activity.CCTV_Connect_Dialog_Activity;
import com.code.bluegeny.myhomeview.activity.CCTV_Standby_Full_Activity;
import com.code.bluegeny.myhomeview.activity.CCTV_view_Activity;
import com.code.bluegeny.myhomeview.activity.Restart_CameraMode_Activity;
import com.code.bluegeny.myhomeview.activity.RtcTransportManager;
import com.code.bluegeny.myhomeview.activity.motion_detection.Mat_Motion_Detect_Video_Connect_Activity;
import com.code.bluegeny.myhomeview.activity.prd_monitoring.Prd_Monitoring_Activity;
import com.code.bluegeny.myhomeview.activity.prd_monitoring.ReceiverManager;
import com.code.bluegeny.myhomeview.ezRTC.EzRtcManager;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;
import com.code.bluegeny.myhomeview.localization.LocaleText;
import com.code.bluegeny.myhomeview.mainactivity_service.MainActivity_Service;
import com.code.bluegeny.myhomeview.mainactivity_service.QuickConnect_Service;
import com.code.bluegeny.myhomeview.mainactivity_service.ReceiverRegistrar;
import com.code.bluegeny.myhomeview.motion.MotionPresets;
import com.code.bluegeny.myhomeview.notification.CameraModeNotifier;
import com.code.bluegeny.myhomeview.notification.ConnectNotifier;
import com.code.bluegeny.myhomeview.notification.SimpleNotifier;
import com.code.bluegeny.myhomeview.notification.VideoPlayNotifier;
import com.code.bluegeny.myhomeview.pin.PinStore;

/**
 * Carries out the actions requested by incoming GCM messages.
 */
public class GcmAction {
    /**
     * Tag passed as the first argument to every CrashReporter.logField call in this class.
     */
    private static String logTag = "GN_GCM_Action_Class";

    /**
     * Context given at construction and used for strings, preferences, broadcasts and starting
     * components. The delegate methods at the end use this context, not their own Context
     * argument, except the picture, plain-notice and shared-restart delegates.
     */
    private Context context;

    /** Callback for requestMotionClose, notifies caller when motion detection stopped. */
    public interface MotionCallback {
        void onResult(boolean motionWasClosed);
    }
    /**
     * Single pending slot for requestMotionClose. A second request made before the first one fires
     * replaces the stored callback, so only the newer caller gets a result.
     */
    private MotionCallback motionCallback = null;

    /** Callback for requestPhotoReportStop, notifies caller when photo report stopped. */
    public interface PhotoCallback {
        void onResult(boolean callbackStopped);
    }
    /**
     * Single pending slot for requestPhotoReportStop, with the same replace-on-second-request
     * behaviour as the motion slot.
     */
    private PhotoCallback photoCallback = null;

    /** Runs the pending motion callback with the given result, then clears it. */
    public void runMotionCallback(boolean result) {
        // Clearing after the call means a stored callback runs at most once. A later call with
        // nothing pending does nothing.
        if(motionCallback != null) {
            motionCallback.onResult(result);
            motionCallback = null;
        }
    }
    /** Runs the pending photo callback with the given result, then clears it. */
    public void runPhotoCallback(boolean result) {
        // Same run-once rule as runMotionCallback. Clearing happens after onResult returns, so a
        // callback that starts a motion close from here uses the other slot and is not cleared by
        // this line.
        if(photoCallback != null) {
            photoCallback.onResult(result);
            photoCallback = null;
        }
    }

    public GcmAction(Context ctx) {
        // CrashReporter is initialised with the context before any handler logs through it.
        CrashReporter.init(ctx);
        context = ctx;
    }

// ============================================================ common
// ========================================================================================================

    public void showMotionDetectedNotification(String message) {

        CrashReporter.logField(logTag, "SHOW_NOTIFICATION_MOTION_DETECTED()");

        // Expected shape is header,deviceName,time,deviceId. For example, "H,Cam1,T1,D1" shows
        // "Cam1" and "T1". A message with fewer than three comma fields throws
        // ArrayIndexOutOfBoundsException at the next two lines.
        String[] msg_parse = message.split(",");
        String devicename = msg_parse[1];
        String occuredtime = msg_parse[2];
        String imagePath = null;   // field 3 is the camera's device id: a clip's notice has no picture
        String notification_title = context.getString(com.code.bluegeny.myhomeview.R.string.MainActivity_Service_Broadcast_1);

        VideoPlayNotifier myVideoNoti = new VideoPlayNotifier();
        // 110 is the last argument, kept apart from the 120, 130 and 140 that the other notices in
        // this class pass.
        myVideoNoti.showVideoNotification(context, notification_title, devicename, occuredtime, imagePath, 110);
    }


    public void showWrongConnectNotification(String message){

        CrashReporter.logField(logTag, "SHOW_NOTIFICATION_WRONG_CONNECT() = " + message);
        String[] msg_parse = message.split(",");
        // Field 1 is the text shown to the user. Any later fields are ignored.
        String receivedMsg = msg_parse[1];

        //Show snackbar message in progressdialog closeit
        if(MainActivity.isResumed) {
            // With the main screen resumed, the text goes there as a snackbar broadcast, and
            // DISMISS_PROGRESS also asks it to close its progress dialog. Otherwise a status
            // notice with 120 is shown instead.
            Intent closeProgressDialogIntent = new Intent("MAIN_SNACKBAR_MESSAGE");
            closeProgressDialogIntent.putExtra("DISMISS_PROGRESS", true); //DISMISS PROGRESS_DIALOG
            closeProgressDialogIntent.putExtra("COMMAND", receivedMsg);
            LocalBroadcastManager.getInstance(context).sendBroadcast(closeProgressDialogIntent);
        }
        //Show status notification
        else {
            ConnectNotifier myConnect = new ConnectNotifier();
            myConnect.showConnectNotification(context, receivedMsg, 120);
        }

        // close rtc progress bar if an rtc connection is in progress
        if(EzRtcManager.isConnecting()) {
            // Runs after either branch, whenever EzRtcManager reports a connection attempt in
            // progress, so the RTC progress bar is closed as well.
            com.code.bluegeny.myhomeview.broadcast.BroadcastRegistrar.BroadcastSender.sendCloseRtcProgbar(context);
        }
    }

    public void showWarningNotification(String message) {

        /* Show warning */
        CrashReporter.logField(logTag, "SHOW_NOTIFICATION_WARNNING()");

        String[] msg_parse = message.split(",");
        // Handled like a bad connection but without the dismiss-progress flag, and with 140 for
        // the background notice.
        String receivedMsg = msg_parse[1];

        //Show snackbar message
        if(MainActivity.isResumed) {
            Intent snackbarMessageIntent = new Intent("MAIN_SNACKBAR_MESSAGE");
            snackbarMessageIntent.putExtra("COMMAND", receivedMsg);
            LocalBroadcastManager.getInstance(context).sendBroadcast(snackbarMessageIntent);
        }

        //Show status notification
        else {
            ConnectNotifier myConnect = new ConnectNotifier();
            myConnect.showConnectNotification(context, receivedMsg, 140);
        }
    }

    public void showSleepUserNotification(String message) {

        CrashReporter.logField(logTag, "SHOW_NOTIFICATION_SLEEPUSER()");
        // The analytics event is logged before the message is parsed, so it is recorded even if
        // the split below then throws.
        AnalyticsLogger.logCustomString("SLEEPUSER_RECEIVED", "USER_ID", new AppPrefs(context).getUserIdOrExit());

        String[] msg_parse = message.split(",");

        /* Show sleep user notification */
        String sleeptitle = msg_parse[1];
        // Field 1 is the title and field 2 the body, so the message needs at least three comma
        // fields.
        String sleepmessage = msg_parse[2];

        SimpleNotifier myNotifier = new SimpleNotifier();
        myNotifier.showNotice(context, sleeptitle, sleepmessage, 140);
    }

    public void showNotificationAndUpdateDeviceData(String message) {

        CrashReporter.logField(logTag, "SHOW_NOTIFICATION_AND_UPDATE_DEVICE_DATA()");

        String[] msg_parse = message.split(",");
        String receivedMsg = msg_parse[1];

        //Show snackbar message and update device data
        if(MainActivity.isResumed) {
            // When resumed, two broadcasts go out: the snackbar text, then DLF_UPDATE_DEVICE_DATA
            // with no extras to refresh device data. In the background, only a notice is shown and
            // no refresh is requested.
            Intent closeProgressDialogIntent = new Intent("MAIN_SNACKBAR_MESSAGE");
            closeProgressDialogIntent.putExtra("COMMAND", receivedMsg);
            LocalBroadcastManager.getInstance(context).sendBroadcast(closeProgressDialogIntent);

            Intent dloaderIntent = new Intent("DLF_UPDATE_DEVICE_DATA");
            LocalBroadcastManager.getInstance(context).sendBroadcast(dloaderIntent);
        }
        //Show status notification
        else {
            ConnectNotifier myConnect = new ConnectNotifier();
            myConnect.showConnectNotification(context, receivedMsg, 140);
        }
    }

// ============================================================ detection
// ========================================================================================================

    public void turnMotionDetectionOn(String message) {
        // Each refusal below replies with the returnBadCon header plus a localized reason. It
        // returns before any preference is written or screen is touched.
        if(!MainActivity_Service.isRunning){
            CrashReporter.logField(logTag, "TURN_MOTION_DETECTION_ON(): CAMERA MODE IS OFF sent Message");
            // Send BAD_CONNECT
            String sendMessage = GcmMessageSender.GcmHeaders.returnBadCon + "," + context.getString(com.code.bluegeny.myhomeview.R.string.MyGcmListenerService_4);
            GcmMessageSender myMessageSender = new GcmMessageSender(context);
            myMessageSender.sendMessageBackToSender(context, sendMessage);
            return;
        }

        // If the device is already in WebRTC connection state
        // send wrong connect request
        boolean isCurrentConnectRequest = (CCTV_Connect_Dialog_Activity.isRunning() || RtcTransportManager.isRunning());
        // Refused while a connect dialog or RTC transport is running, using the same busy test as
        // connectWebrtc.
        if (isCurrentConnectRequest) {
            CrashReporter.logField(logTag, "CONNECT_WEBRTC(): SEND ALREADY CONNECT MSG");
            // Send BAD_CONNECT
            String sendMessage = GcmMessageSender.GcmHeaders.returnBadCon + "," + context.getString(com.code.bluegeny.myhomeview.R.string.MyGcmListenerService_7);
            GcmMessageSender myMessageSender = new GcmMessageSender(context);
            myMessageSender.sendMessageBackToSender(context, sendMessage);
            return;
        }

        // Parse message data
        if(message.contains(",")) {
            // Expected shape is head,cameraId,sensitivity,videoQuality. For example, "H,1,3,2"
            // clears the front-camera flag, and "H,0,3,2" or any id other than "1" sets it. A
            // message without a comma skips this block and keeps the stored settings. A message
            // with a comma but fewer than four fields throws here.
            String[] msg_parse = message.split(",");
            String head = msg_parse[0];
            String camera_id = msg_parse[1];
            String motion_sens = msg_parse[2];
            String video_div = msg_parse[3];

            // set camera position front flag
            if (camera_id.equals("1"))
                new AppPrefs(context).putBoolean("is_cctv_front_camera_use", false);
            else
                new AppPrefs(context).putBoolean("is_cctv_front_camera_use", true);

            // set motion sensitivity and video quality preference
            new MotionPresets().applyPreset(context, motion_sens);
            // The sensitivity is both applied through MotionPresets and stored raw, alongside the
            // video-quality value, in SettingsStore.
            new SettingsStore(context)
                    .putString(SettingsStore.SettingKeys.motionSensKey , motion_sens)
                    .putString(SettingsStore.SettingKeys.motionVideoQualKey , video_div);
        }


        //Start : turn on motion detection
        if(! Mat_Motion_Detect_Video_Connect_Activity.isRunning()) {
            // Any photo report is stopped first, and the motion screen is started only inside the
            // callback. That happens immediately when no photo report runs, or once the photo
            // report screen reports it is done.
            requestPhotoReportStop(new PhotoCallback() {
                @Override
                public void onResult(boolean callbackStopped) {

                    CrashReporter.logField(logTag, "TURN_MOTION_DETECTION_ON(): START MOTION DETECTION");

                    if(CCTV_Standby_Full_Activity.isRunning()) {
                        // A visible standby screen is asked to close before the motion screen is
                        // launched over it.
                        CCTV_Standby_Full_Activity.StandbyLauncher.sendClose(context);
                    }

                    Intent motionIntent = new Intent(context, Mat_Motion_Detect_Video_Connect_Activity.class);
                    motionIntent.putExtra(Mat_Motion_Detect_Video_Connect_Activity.RemoteRequestExtras.remoteRequestKey, true);
                    // NEW_TASK is required when starting an activity from a non-activity context.
                    // CLEAR_TOP reuses an existing instance in the task and finishes the
                    // activities above it.
                    motionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(motionIntent);
                }
            });
        }

        ///Case. Already motion detection is ON
        else {
            // A duplicate start is answered with returnWarning rather than returnBadCon, and no
            // screen is launched.
            CrashReporter.logField(logTag, "TURN_MOTION_DETECTION_ON(): MOTION DETECTION IS ALREADY ON COMMAND");
            /* If motion detection is already on, send a warning back */
            String sendMessage = GcmMessageSender.GcmHeaders.returnWarning + "," + context.getString(com.code.bluegeny.myhomeview.R.string.MainActivity_Service_Broadcast_4);
            GcmMessageSender myMessageSender = new GcmMessageSender(context);
            myMessageSender.sendMessageBackToSender(context, sendMessage);
        }
    }

    public void turnMotionDetectionOff() {
        /* Send BroadCast, Turn off mode motionDetection*/
        if(Mat_Motion_Detect_Video_Connect_Activity.isRunning()) {
            // Only acts when the motion screen runs. The MOTION_CLOSE broadcast goes out before
            // the remote turn-on-foreground request.
            CrashReporter.logField(logTag, "TURN_MOTION_DETECTION_OFF(): SEND MOTION CLOSE BROADCAST");

            Intent motionCloseIntent = new Intent("MOTION_CLOSE");
            LocalBroadcastManager.getInstance(context).sendBroadcast(motionCloseIntent);
            ReceiverRegistrar.BroadcastSender.sendRemoteTurnOnForeground(context);
        }
        /* Send a warning back, If motion detection is already closed*/
        else {
            CrashReporter.logField(logTag, "TURN_MOTION_DETECTION_OFF(): ALREADY MOTION CLOSE SEND MSG");
            // Already stopped is answered with returnWarning, like a duplicate start.
            String sendMessage = GcmMessageSender.GcmHeaders.returnWarning + "," + context.getString(com.code.bluegeny.myhomeview.R.string.MainActivity_Service_Broadcast_6);
            GcmMessageSender myMessageSender = new GcmMessageSender(context);
            myMessageSender.sendMessageBackToSender(context, sendMessage);
        }
    }

// ============================================================ connect
// ========================================================================================================

    public void connectWebrtc(final Bundle bundle) {

        // Close motion detection first if it is on
        requestMotionClose(new MotionCallback() {
            // Steps run strictly in order: close motion, stop the photo report, check camera mode,
            // show notices, then broadcast FILTER_RTC_CONNECT. Each later step runs only from the
            // earlier callback, so the whole chain may finish synchronously or only after a closed
            // screen reports back.
            @Override
            public void onResult(boolean isMotionClosed) {
                // The autoresume setting defaults to true when unset. Both pending flags are set
                // together only when that setting is on and a motion screen was actually closed.
                // For example, with motion running and no stored setting, both become true; with
                // no motion screen, both become false.
                if(new SettingsStore(context).getBoolean(SettingsStore.SettingKeys.motionAutoresumeKey , true) && isMotionClosed) {
                    CCTV_Connect_Dialog_Activity.motionDetectionPending = true;
                    RtcTransportManager.motionDetectionActive = true;
                } else {
                    CCTV_Connect_Dialog_Activity.motionDetectionPending = false;
                    RtcTransportManager.motionDetectionActive = false;
                }

                //Stop photoreport if it is on
                requestPhotoReportStop(new PhotoCallback() {
                    @Override
                    public void onResult(boolean isPhotoReportClosed) {
                        // Same rule for the photo report. The flags tell the dialog and transport
                        // to resume photo reporting only when one was really stopped and its
                        // autoresume setting, default true, is on.
                        if (new SettingsStore(context).getBoolean(SettingsStore.SettingKeys.photoreportAutoresumeKey , true) && isPhotoReportClosed) {
                            CCTV_Connect_Dialog_Activity.prdMonitoringPending = true;
                            RtcTransportManager.prdMonitoringActive = true;
                        } else {
                            CCTV_Connect_Dialog_Activity.prdMonitoringPending = false;
                            RtcTransportManager.prdMonitoringActive = false;
                        }

                        // if camera mode service is not started, send message back
                        if(!MainActivity_Service.isRunning){
                            CrashReporter.logField(logTag, "CONNECT_WEBRTC(): CAMERA MODE OFF SEND MSG");
                            String sendMessage = GcmMessageSender.GcmHeaders.returnBadCon + "," + context.getString(com.code.bluegeny.myhomeview.R.string.MyGcmListenerService_4);
                            GcmMessageSender myMessageSender = new GcmMessageSender(context);
                            myMessageSender.sendMessageBackToSender(context, sendMessage);
                            return;
                        }

                        /* Notification to show someone is connecting */
                        String logUserName = bundle.getString(GcmSendTask.PayloadKeys.deviceNameKey, null);
                        if(logUserName != null) {
                            if(new SettingsStore(context).getBoolean(SettingsStore.SettingKeys.cammodeNotisoundKey , true)) {
                                ConnectNotifier myConnect = new ConnectNotifier();
                                myConnect.showConnectNotification(context, logUserName + " " + context.getString(com.code.bluegeny.myhomeview.R.string.MyGcmListenerService_5), 130);
                            }
                            CameraModeNotifier.showCameraModeNotification(context, LocaleText.chooseByLanguage(context, "마지막 연결: ", "Last Connect: ") + logUserName, false);
                        } else {
                            ConnectNotifier myConnect = new ConnectNotifier();
                            myConnect.showConnectNotification(context, context.getString(com.code.bluegeny.myhomeview.R.string.MyGcmListenerService_5), 130);
                        }

                        // before create dlg check previous connection is done.
                        boolean isCurrentConnectRequest = (CCTV_Connect_Dialog_Activity.isRunning() || RtcTransportManager.isRunning());

                        // if there is no previous connectin request then create the new request
                        if(!isCurrentConnectRequest) {
                            CrashReporter.logField(logTag, "CONNECT_WEBRTC(): SEND RTC_CONNECT BROADCAST");
                            Intent ConnectIntent = new Intent("FILTER_RTC_CONNECT");
                            // The whole incoming bundle is forwarded as extras, so the
                            // FILTER_RTC_CONNECT receiver sees every payload key.
                            ConnectIntent.putExtras(bundle);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(ConnectIntent);
                        }
                        // if there is Active request then send error message back
                        else {
                            CrashReporter.logField(logTag, "CONNECT_WEBRTC(): SEND ALREADY CONNECT MSG");
                            // Send BAD_CONNECT
                            String sendMessage = GcmMessageSender.GcmHeaders.returnBadCon + "," + context.getString(com.code.bluegeny.myhomeview.R.string.MyGcmListenerService_7);
                            GcmMessageSender myMessageSender = new GcmMessageSender(context);
                            myMessageSender.sendMessageBackToSender(context, sendMessage);
                        }
                    }
                });


            }
        });
    }

    /**
     * Two groups of refusals give different reasons. The _9 text is used while camera mode, a
     * photo report or motion recording runs. The _7 text is used while any connection, CCTV view
     * or quick connect is already running. Only when both tests pass is the service started.
     */
    public void startQuickConnectService(Bundle bundle) {
        /* Start QuickConnect Service */
        // Quick connect is refused while:
        // case1: Camera mode active
        // case2: Photoreport active
        // case3: Motion recording active
        if(MainActivity_Service.isRunning
                || Prd_Monitoring_Activity.isRunning()
                || Mat_Motion_Detect_Video_Connect_Activity.isRunning())
        {
            CrashReporter.logField(logTag, "CONNECT_WEBRTC(): SEND USE CAMERA MODE CONNECT INSTEAD");
            String sendMessage = GcmMessageSender.GcmHeaders.returnBadCon + "," + context.getString(com.code.bluegeny.myhomeview.R.string.MyGcmListenerService_9);
            GcmMessageSender myMessageSender = new GcmMessageSender(context);
            myMessageSender.sendMessageBackToSender(context, sendMessage);
            return;
        }

        // case4: webrtc connection active
        // case5: cctv connection or view active, or quick connect already running
        if(RtcTransportManager.isRunning()
                || CCTV_Connect_Dialog_Activity.isRunning()
                || CCTV_view_Activity.isActivityActive()
                || QuickConnect_Service.isRunning)
        {
            CrashReporter.logField(logTag, "CONNECT_WEBRTC(): SEND USE CAMERA MODE CONNECT INSTEAD");
            String sendMessage = GcmMessageSender.GcmHeaders.returnBadCon + "," + context.getString(com.code.bluegeny.myhomeview.R.string.MyGcmListenerService_7);
            GcmMessageSender myMessageSender = new GcmMessageSender(context);
            myMessageSender.sendMessageBackToSender(context, sendMessage);
            return;
        }

        Intent timerIntent = new Intent(context, QuickConnect_Service.class);

        // The bundle is passed unchanged to QuickConnect_Service through startService.
        timerIntent.putExtras(bundle);
        context.startService(timerIntent);
    }

    /**
     * Screens are checked in a fixed priority order: CCTV view, connect dialog or transport,
     * motion, then photo report. Only the first match gets a restart request. The restart activity
     * is launched only when none of them runs and it is not already active.
     */
    public void restartCameraMode() {
        /* Send Broadcast, Restart CamerMode Forcely */
        //Case1. CCTV is shown, Close CCTV first and request CCTV camera mode restart
        if(CCTV_view_Activity.isActivityActive()) {
            CrashReporter.logField(logTag, "RESTART_CAMERA_MODE(): CCTV_VIEW is shown, Send Broadcast ACTION_RESTART_CAMMODE");

            Intent restartIntent= new Intent("CV_RESTART_CAMMODE");
            LocalBroadcastManager.getInstance(context).sendBroadcast(restartIntent);
        }

        //Case2. Connect dialog is shown , Close dialog first and request CCTV camera mode restart
        else if(CCTV_Connect_Dialog_Activity.isRunning() || RtcTransportManager.isRunning()) {
            CrashReporter.logField(logTag, "RESTART_CAMERA_MODE(): CCTV_Connect_Dialog_Activity is shown, Send Broadcast ACTION_RESTART_CAMMODE");

            // The connect dialog and transport both receive this single restart request from
            // BroadcastRegistrar's sender.
            BroadcastRegistrar.BroadcastSender.sendDabRestart(context);
        }

        //Case3. Motion detection is shown, Close motion playing and request camera mode restart
        else if(Mat_Motion_Detect_Video_Connect_Activity.isRunning()) {
            CrashReporter.logField(logTag, "RESTART_CAMERA_MODE(): Motion_Detect_Video_Connect_Activity is shown, Send Broadcast MOTION_RESTART_CAM");

            Intent restartIntent= new Intent("MOTION_RESTART_CAM");
            LocalBroadcastManager.getInstance(context).sendBroadcast(restartIntent);
        }

        //Case4. PRD monitoring is shown, Close PRD monitoring and request camera mode restart
        else if(Prd_Monitoring_Activity.isRunning()) {
            CrashReporter.logField(logTag, "RESTART_CAMERA_MODE(): Prd_Monitoring_Activity is shown, Send Broadcast PRD_RESTART_CAM");

            // The photo report screen's restart request is sent through ReceiverManager rather
            // than a broadcast built here.
            ReceiverManager.sendRestartCamBroadcast(context);
        }

        //Case5. Otherwise start camera mode
        else {
            CrashReporter.logField(logTag, "RESTART_CAMERA_MODE(): RESTART_CAMERAMODE google_login_Activity");

            if(!Restart_CameraMode_Activity.active) {
                Restart_CameraMode_Activity.Launcher.start(context);
            }
        }
    }

    /**
     * Refused with returnBadCon when camera mode is off. Otherwise, at most one foreground screen
     * is asked to close, in the same priority as restartCameraMode except that the photo report
     * screen is skipped. Camera mode is then always turned off.
     */
    public void turnOffCameraMode() {

        /// If camera mode is not active, ignore TURNOFF_MODE command
        if(!MainActivity_Service.isRunning){
            CrashReporter.logField(logTag, "TURN_MOTION_DETECTION_ON(): CAMERA MODE IS OFF sent Message");
            // Send BAD_CONNECT
            String sendMessage = GcmMessageSender.GcmHeaders.returnBadCon + "," + context.getString(com.code.bluegeny.myhomeview.R.string.MyGcmListenerService_4);
            GcmMessageSender myMessageSender = new GcmMessageSender(context);
            myMessageSender.sendMessageBackToSender(context, sendMessage);
            return;
        }

        //Case1. CCTV is shown, send BroadCast Close CCTV, and Close Camera Mode
        if(CCTV_view_Activity.isActivityActive()) {
            CrashReporter.logField(logTag, "TURNOFF_CAMERA_MODE(): CCTV_VIEW: Send Broadcast ACTION_CLOSE");

            Intent restartIntent= new Intent("Activity_CLOSE");
            LocalBroadcastManager.getInstance(context).sendBroadcast(restartIntent);
        }

        //Case2. Connect dialog is shown , send BroadCast Close CCTV connect, and then Close Camera Mode
        else if(CCTV_Connect_Dialog_Activity.isRunning() || RtcTransportManager.isRunning()) {
            CrashReporter.logField(logTag, "TURNOFF_CAMERA_MODE(): CCTV_Connect_Dialog_Activity:, Send Broadcast ACTION_CLOSE");

            BroadcastRegistrar.BroadcastSender.sendFinishConnect(context);
        }

        //Case3. Motion detection is shown, send BroadCast to close motion recording mode
        else if(Mat_Motion_Detect_Video_Connect_Activity.isRunning()) {
            CrashReporter.logField(logTag, "TURNOFF_CAMERA_MODE(): Motion_Detect_Video_Connect_Activity: Send Broadcast MOTION_RESTART_CAM");

            // Motion recording is closed with the same MOTION_CLOSE action that
            // turnMotionDetectionOff sends.
            Intent restartIntent= new Intent("MOTION_CLOSE");
            LocalBroadcastManager.getInstance(context).sendBroadcast(restartIntent);
        }

        CrashReporter.logField(logTag, "TURNOFF_CAMERA_MODE(): Turn OFF CCTV MODE service");

        // anyway turn off camera mode.
        Intent cctvCloseIntent = new Intent("FILTER_TURNOFF_CCTV");
        // Sent after any of the branches above, or alone when no screen matched.
        LocalBroadcastManager.getInstance(context).sendBroadcast(cctvCloseIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels 130, the number connectWebrtc passes with its connect notices.
        notificationManager.cancel(130);
    }

    /* Checks the device PIN of the message; on mismatch sends BAD PIN back and returns false */
    public boolean checkSameDevicePin(String message) {

        boolean bRetval = true;
        PinStore dbMan = new PinStore(context);
        // The whole string given is handed to PinStore.checkPin. Callers pass either a full
        // message or a bare PIN, through the delegates below.
        boolean IsGoodPin = dbMan.checkPin(message);

        if(!IsGoodPin) { /* Send Message back to notify BAD PIN */

            CrashReporter.logField(logTag, "CHECK_IF_SAME_DEVICE_PIN(): PIN is NOT same");

            // Send BAD_PIN
            String sendMessage = GcmMessageSender.GcmHeaders.returnBadCon + "," + context.getString(com.code.bluegeny.myhomeview.R.string.MyGcmListenerService_6);
            GcmMessageSender myMessageSender = new GcmMessageSender(context);
            myMessageSender.sendMessageBackToSender(context, sendMessage);
            bRetval = false;
        } else {
            CrashReporter.logField(logTag, "CHECK_IF_SAME_DEVICE_PIN(): PIN is same");
            bRetval = true;
        }
        return bRetval;
    }

// ============================================================ utility
// ========================================================================================================

    /**
     * Checks if motion detection activity is active, if active request to stop Motion detection activity.
     * @param motionCalback receives the result of this method to report if motion was closed or not.
     */
    public void requestMotionClose(final MotionCallback motionCalback) {

        // The callback is stored before the check so runMotionCallback finds it in both branches.
        // Without this order, the not-running branch would report to nobody.
        this.motionCallback = motionCalback;

        // if motion detection is active, request to close motion detection.
        if(Mat_Motion_Detect_Video_Connect_Activity.isRunning()) {

            // The finish callback is registered before the close broadcast is sent, so the
            // screen's finish report cannot arrive before anything listens for it.
            Mat_Motion_Detect_Video_Connect_Activity.setFinishCallback(new Mat_Motion_Detect_Video_Connect_Activity.FinishCallback() {
                @Override
                public void onFinished() {
                    runMotionCallback(true);
                }
            });

            // CONNECT_MOTION_CLOSE is a different action from the MOTION_CLOSE that
            // turnMotionDetectionOff and turnOffCameraMode send.
            Intent motionIntent = new Intent("CONNECT_MOTION_CLOSE");
            LocalBroadcastManager.getInstance(context).sendBroadcast(motionIntent);
        }
        // process next step
        else {
            runMotionCallback(false);
        }
    }

    /**
     * Checks if photo report is active, if active request to stop photo report.
     * @param photoCallback receives the result of this method to report if photo report was stopped or not.
     */
    public void requestPhotoReportStop(final PhotoCallback photoCallback) {
        // The callback is stored before the check for the same reason as in requestMotionClose.
        this.photoCallback = photoCallback;

        //Check photo report is on
        if(Prd_Monitoring_Activity.isRunning() ) {
            //close prd monitoring. And check return is receive
            Prd_Monitoring_Activity.setFinishListener(new Prd_Monitoring_Activity.FinishListener() {
                @Override
                public void onDone() {
                    runPhotoCallback(true);
                }
            });

            Intent stopPrdIntent = new Intent("FILTER_STOP_PHOTOREPORT_NOTI");
            LocalBroadcastManager.getInstance(context).sendBroadcast(stopPrdIntent);
        } else {
            runPhotoCallback(false);
        }
    }

    // Names fcm/MyFirebaseMessagingService calls (its handler.MessageHandler, AccessChecker, ShareAccessChecker,
    // RestartNotifier and control.* controllers are this class): delegates onto the members above.
    public void showMotionDetected(Context c, String message) { showMotionDetectedNotification(message); }
    public void showRestMotionDetected(Context c, String message) { showMotionDetectedNotification(message); }
    /**
     * Shows everything after the first comma. For example, "H,Door open" gives "Door open". With
     * no comma, indexOf returns -1, so substring(0) shows the whole message.
     */
    public void showOnlyNotification(Context c, String deviceName, String message) { new SimpleNotifier().show(c, message.substring(message.indexOf(',') + 1), deviceName); }
    public void showBadConnection(Context c, String message) { showWrongConnectNotification(message); }
    public void showWarning(Context c, String message) { showWarningNotification(message); }
    public void showButtonWarning(Context c, String message, boolean button) { showWarningNotification(message); }
    public void showCameraState(Context c, String deviceName, String message) { showNotificationAndUpdateDeviceData(message); }
    public void show(Context c, String deviceName, String message) { showNotificationAndUpdateDeviceData(message); }
    public void showSleepUser(Context c, String message) { showSleepUserNotification(message); }
    /**
     * Picture messages go to a new PrdGcmActionHandler built with the passed Context c. Four names
     * map to handlePeriodicPicture and two to handleMotionPicture.
     */
    public void showPeriodicPicture(Context c, String message) { new PrdGcmActionHandler(c).handlePeriodicPicture(message); }
    public void showPeriodicMpic(Context c, String message) { new PrdGcmActionHandler(c).handlePeriodicPicture(message); }
    public void showRestPeriodicPicture(Context c, String message) { new PrdGcmActionHandler(c).handlePeriodicPicture(message); }
    public void showRestPeriodicMpic(Context c, String message) { new PrdGcmActionHandler(c).handlePeriodicPicture(message); }
    public void showMotionPicture(Context c, String message) { new PrdGcmActionHandler(c).handleMotionPicture(message); }
    public void showRestMotionPicture(Context c, String message) { new PrdGcmActionHandler(c).handleMotionPicture(message); }
    public boolean checkPin(Context c, String pin) { return checkSameDevicePin(pin); }
    /**
     * The uid and mac are not checked. Both access checks reduce to the same PIN comparison as
     * checkPin.
     */
    public boolean checkRtcAccess(Context c, String uid, String mac, String pin) { return checkSameDevicePin(pin); }
    public boolean checkCctvAccess(Context c, String uid, String mac, String pin) { return checkSameDevicePin(pin); }
    public void connect(Context c, Bundle bundle) { connectWebrtc(bundle); }
    /**
     * The uid and mac are ignored, so both connect overloads behave the same.
     */
    public void connect(Context c, Bundle bundle, String uid, String mac) { connectWebrtc(bundle); }
    /**
     * The message is passed whole, so its own comma fields supply the camera id, sensitivity and
     * quality; deviceName is ignored.
     */
    public void start(Context c, String message, String deviceName) { turnMotionDetectionOn(message); }
    public void stop(Context c) { turnMotionDetectionOff(); }
    public void restart(Context c, String deviceName) { restartCameraMode(); }
    /**
     * Unlike restart(c, deviceName), the shared overload skips the screen checks and launches the
     * restart screen directly with uid and mac.
     */
    public void restart(Context c, String uid, String mac, String deviceName) { Restart_CameraMode_Activity.Launcher.startShare(c, uid, mac); }
    public void turnOff(Context c) { turnOffCameraMode(); }
    /**
     * Both turnOff overloads run the same camera-mode shutdown, ignoring uid and mac.
     */
    public void turnOff(Context c, String uid, String mac) { turnOffCameraMode(); }
}

package com.code.bluegeny.myhomeview.fcm;

import callback.ApiResponse;
import callback.ResultCallback;

import android.os.Bundle;
import android.os.SystemClock;

import com.code.bluegeny.myhomeview.activity.viewer_mode.camera_share.ShareAlerts.ShareAlertClearer;
import com.code.bluegeny.myhomeview.cameramode_service.CameraServiceHelpers;
import com.code.bluegeny.myhomeview.cameramode_service.MainActivity_Service;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import res.R;

import util.AppLog;
import util.ErrorLog;
import util.AppUtils;
import util.SettingsStore;
import util.UserPrefs;
import util.Analytics;

import model.ShareConfirm;

import data.CameraDataRepo;

import handler.AdminRestartHandler;
import handler.DozeHandler;
import handler.MessageHandler;
import handler.PingHandler;
import handler.AccessChecker;
import handler.RestartNotifier;
import handler.ShareAccessChecker;
import handler.WebHandler;

import control.MotionController;
import control.PeriodicController;
import control.CctvController;
import control.RtcController;
import control.ShareRtcController;
import control.ShareCctvController;

import api.CameraApi;

import dialog.MessageDialog;

import alert.Alerts.AlertClearer;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static long lastMessageTime = 0;

    private AtomicBoolean isCheckingSharee = new AtomicBoolean(false);
    private AtomicBoolean isCheckingSharer = new AtomicBoolean(false);

    private void saveFcmToken(String pFCMToken)
    {
        if(pFCMToken != null)
        {
            AppUtils.setFcmToken(MyFirebaseMessagingService.this, pFCMToken);

            FirebaseUser currentUser = FirebaseAuth.getInstance().e();
            if (currentUser != null)
            {
                String deviceID = AppUtils.getDeviceId(MyFirebaseMessagingService.this);
                String uid = currentUser.t1();
                CameraDataRepo cameraData = new CameraDataRepo();
                cameraData.updateFcmToken(uid, deviceID, pFCMToken);
            }
        }
    }

    private void handleShareCommand(String curUid, String message, String uid, String macAddress, String devicePin, String deviceName, Bundle bundle)
    {
        boolean MDETECT_ON = message.contains("HEADER_RTC_CONNECT");
        boolean MDETECT_OFF = message.contains("HEADER_RESTART");
        boolean RTC_CONN = message.contains("HEADER_TURNOFF");
        boolean RESTART = message.contains("HEADER_DOZEWAKEUP");

        // RTC_CONNECT, RESTART, TURNOFF, DOZEWAKEUP 명령은 Sharee 확인 후 수행
        // 나머지 알림성 메시지는 Sharer 확인 후 수행
        if(MDETECT_ON || MDETECT_OFF || RTC_CONN || RESTART )
        {
            if( !isCheckingSharee.get() )
            {
                isCheckingSharee.set(true);
                String deviceID = AppUtils.getDeviceId(MyFirebaseMessagingService.this);
                CameraApi cameraApi = new CameraApi();
                cameraApi.checkSharee(curUid, deviceID, uid, new ResultCallback() {
                    @Override
                    public void onResult(final com.google.firebase.database.a_2 snapshot) {
                        if (snapshot.c()) {
                            ShareConfirm shareConfirm = snapshot.i(ShareConfirm.class);
                            if (shareConfirm != null && shareConfirm.confirmed)
                            {
                                handleSharedCommand(message, uid, macAddress, devicePin, deviceName, bundle);
                            }
                        } else {
                            AppLog.v("GN_FirebaseMessaging", "Check Sharee()", "There's no exist sharee, do nothing");
                        }
                        isCheckingSharee.set(false);
                    }

                    @Override
                    public void onError(ApiResponse response) {
                        isCheckingSharee.set(false);
                        ErrorLog.logMessage("GN_FirebaseMessaging", response.getMessage());
                    }
                });
            }
            else
            {
                AppLog.info("GN_FirebaseMessaging", "Check Sharee Do Share Command()", "isCheckingSharee = true, Please wait for checking sharee");
            }
        }
        else
        {
            if( !isCheckingSharer.get() )
            {
                CameraApi cameraApi = new CameraApi();
                cameraApi.checkSharer(curUid, uid, new ResultCallback() {
                    @Override
                    public void onResult(final com.google.firebase.database.a_2 snapshot) {
                        if (snapshot.c()) {
                            handleShareReturn(message, deviceName);
                        }

                        isCheckingSharer.set(false);
                    }

                    @Override
                    public void onError(ApiResponse response) {
                        isCheckingSharer.set(false);
                        ErrorLog.logMessage("GN_FirebaseMessaging", response.getMessage());
                    }
                });
            }
            else
            {
                AppLog.info("GN_FirebaseMessaging", "Check Sharee Do Share Command()", "isCheckingSharer = true");
            }
        }
    }

    private void handleCommand(String message, String devicePin, String deviceName, Bundle bundle)
    {
        boolean RETURN_MDETECTED = message.contains("RETURN_MDETECTED");
        if ( RETURN_MDETECTED )
        {
            AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: RETURN_MDETECTED");
            SettingsStore settingsStore = new SettingsStore(this);
            boolean motHistFCML = settingsStore.getBoolean("SET_VIEWER_MOTION_ALERT_KEY", true);
            if ( motHistFCML )
            {
                MessageHandler messageHandler = new MessageHandler();
                messageHandler.showMotionDetected(MyFirebaseMessagingService.this, message);
            }
            return;
        }

        boolean RETURN_ONLY_NOTI = message.contains("RETURN_ONLY_NOTI");
        if ( RETURN_ONLY_NOTI )
        {
            AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: RETURN_ONLY_NOTI");
            MessageHandler messageHandler = new MessageHandler();
            messageHandler.showOnlyNotification(MyFirebaseMessagingService.this, deviceName, message);
            return;
        }

        boolean RETURN_BAD_CON = message.contains("RETURN_BAD_CON");
        if ( RETURN_BAD_CON )
        {
            AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: RETURN_BAD_CON");
            AlertClearer.clearBadConnection(this);
            MessageHandler messageHandler = new MessageHandler();
            messageHandler.showBadConnection(MyFirebaseMessagingService.this, message);
            return;
        }

        boolean RETURN_WARNNING = message.contains("RETURN_WARNNING");
        if ( RETURN_WARNNING )
        {
            AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: RETURN_WARNNING");
            AlertClearer.clear(this);
            MessageHandler messageHandler = new MessageHandler();
            messageHandler.showWarning(MyFirebaseMessagingService.this, message);
            return;
        }

        boolean RETURN_BUTTON_WARNNING = message.contains("RETURN_BUTTON_WARNNING");
        if ( RETURN_BUTTON_WARNNING )
        {
            AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: RETURN_WARNNING");
            AlertClearer.clear(this);
            MessageHandler messageHandler = new MessageHandler();
            messageHandler.showButtonWarning(MyFirebaseMessagingService.this, message, true);
            return;
        }

        boolean RETURN_RESTARTED_CAM = message.contains("RETURN_RESTARTED_CAM");
        if ( RETURN_RESTARTED_CAM )
        {
            AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: RETURN_RESTARTED_CAM");
            AlertClearer.clear(this);
            MessageHandler messageHandler = new MessageHandler();
            messageHandler.showCameraState(MyFirebaseMessagingService.this, deviceName, message);
            return;
        }

        boolean RETURN_MOTION_STATE = message.contains("RETURN_MOTION_STATE");
        if ( RETURN_MOTION_STATE )
        {
            AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: RETURN_MOTION_STATE");
            AlertClearer.clear(this);
            MessageHandler messageHandler = new MessageHandler();
            messageHandler.showCameraState(MyFirebaseMessagingService.this, deviceName, message);
            return;
        }

        boolean RETURN_PERIOD_STATE = message.contains("RETURN_PERIOD_STATE");
        if ( RETURN_PERIOD_STATE )
        {
            AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: RETURN_PERIOD_STATE");
            AlertClearer.clear(this);
            MessageHandler messageHandler = new MessageHandler();
            messageHandler.showCameraState(MyFirebaseMessagingService.this, deviceName, message);
            return;
        }

        boolean RETURN_TURNOFF_CAM = message.contains("RETURN_TURNOFF_CAM");
        if ( RETURN_TURNOFF_CAM )
        {
            AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: RETURN_TURNOFF_CAM");
            AlertClearer.clear(this);
            MessageHandler messageHandler = new MessageHandler();
            messageHandler.showCameraState(MyFirebaseMessagingService.this, deviceName, message);
            return;
        }

        boolean MDETECT_ON = message.contains("HEADER_RTC_CONNECT");
        if( MDETECT_ON )
        {
            AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_RTC_CONNECT");
            AccessChecker accessChecker = new AccessChecker();
            if( accessChecker.checkPin(MyFirebaseMessagingService.this, devicePin) )
            {
                RtcController rtcController = new RtcController(this);
                rtcController.connect(MyFirebaseMessagingService.this, bundle);
            }
            return;
        }

        boolean MDETECT_ON_MOT = message.contains("HEADER_MOTIONDETECT_ON");
        if( MDETECT_ON_MOT )
        {
            AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_MOTIONDETECT_ON");
            Analytics.logEvent("REMOT_MOTI_ON");
            AccessChecker accessChecker = new AccessChecker();
            if( accessChecker.checkPin(MyFirebaseMessagingService.this, devicePin) )
            {
                MotionController motionController = new MotionController(MyFirebaseMessagingService.this);
                motionController.start(MyFirebaseMessagingService.this, message, deviceName);
            }
            return;
        }

        boolean MDETECT_OFF_MOT = message.contains("HEADER_MOTIONDETECT_OFF");
        if( MDETECT_OFF_MOT )
        {
            AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_MOTIONDETECT_OFF");
            Analytics.logEvent("REMOT_MOTI_OFF");
            AccessChecker accessChecker = new AccessChecker();
            if( accessChecker.checkPin(MyFirebaseMessagingService.this, devicePin) )
            {
                MotionController motionController = new MotionController(MyFirebaseMessagingService.this);
                motionController.stop(MyFirebaseMessagingService.this);
            }
            return;
        }

        boolean RTC_CONN = message.contains("HEADER_RESTART");
        if( RTC_CONN )
        {
            AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_RESTART");
            Analytics.logEvent("REMOT_CCTV_ON");
            AccessChecker accessChecker = new AccessChecker();
            if( accessChecker.checkPin(MyFirebaseMessagingService.this, devicePin) )
            {
                CctvController cctvController = new CctvController();
                cctvController.restart(MyFirebaseMessagingService.this, deviceName);
            }
            return;
        }

        boolean RESTART = message.contains("HEADER_TURNOFF");
        if( RESTART )
        {
            AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_TURNOFF");
            Analytics.logEvent("REMOT_CCTV_OFF");
            AccessChecker accessChecker = new AccessChecker();
            if( accessChecker.checkPin(MyFirebaseMessagingService.this, devicePin) )
            {
                CctvController cctvController = new CctvController();
                cctvController.turnOff(MyFirebaseMessagingService.this);
            }
            return;
        }

        boolean SLEEPUSER= message.contains("HEADER_SLEEPUSER");
        if( SLEEPUSER )
        {
            AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_SLEEPUSER");
            MessageHandler messageHandler = new MessageHandler();
            messageHandler.showSleepUser(MyFirebaseMessagingService.this, message);
            return;
        }

        boolean PERIODIC_PIC= message.contains("HEADER_PERIODIC_PIC");
        if ( PERIODIC_PIC )
        {
            AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_PERIODIC_PIC");
            SettingsStore settingsStore = new SettingsStore(this);
            boolean motHistFCML = settingsStore.getBoolean("SET_VIEWER_MOTION_ALERT_KEY", true);
            if ( motHistFCML )
            {
                MessageHandler messageHandler = new MessageHandler();
                messageHandler.showPeriodicPicture(MyFirebaseMessagingService.this, message);
            }
            return;
        }

        boolean PERIODIC_MPIC= message.contains("HEADER_PERIODIC_MPIC");
        if ( PERIODIC_MPIC )
        {
            AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_PERIODIC_PIC");
            SettingsStore settingsStore = new SettingsStore(this);
            boolean motHistFCML = settingsStore.getBoolean("SET_VIEWER_MOTION_ALERT_KEY", true);
            if ( motHistFCML )
            {
                MessageHandler messageHandler = new MessageHandler();
                messageHandler.showPeriodicMpic(MyFirebaseMessagingService.this, message);
            }
            return;
        }

        boolean REST_PERIODIC_PIC= message.contains("HEADER_PERIODIC_REST_PIC");
        if ( REST_PERIODIC_PIC )
        {
            AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_PERIODIC_REST_PIC");
            SettingsStore settingsStore = new SettingsStore(this);
            boolean motHistFCML = settingsStore.getBoolean("SET_VIEWER_MOTION_ALERT_KEY", true);
            if ( motHistFCML )
            {
                if( AppUtils.canShowNotification() )
                {
                    MessageHandler messageHandler = new MessageHandler();
                    messageHandler.showRestPeriodicPicture(MyFirebaseMessagingService.this, message);
                }
                else
                {
                    MessageDialog dialog = new MessageDialog();
                    dialog.show(MyFirebaseMessagingService.this,
                            getString( R.string.viewer_alarm_fallen ),
                            getString( R.string.view_adet ), 140);
                }
            }
            return;
        }

        boolean REST_PERIODIC_MPIC= message.contains("HEADER_PERIODIC_REST_MPIC");
        if ( REST_PERIODIC_MPIC )
        {
            AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_PERIODIC_REST_MPIC");
            SettingsStore settingsStore = new SettingsStore(this);
            boolean motHistFCML = settingsStore.getBoolean("SET_VIEWER_MOTION_ALERT_KEY", true);
            if ( motHistFCML )
            {
                if( AppUtils.canShowNotification() ) {
                    MessageHandler messageHandler = new MessageHandler();
                    messageHandler.showRestPeriodicMpic(MyFirebaseMessagingService.this, message);
                }
                else
                {
                    MessageDialog dialog = new MessageDialog();
                    dialog.show(MyFirebaseMessagingService.this,
                            getString( R.string.viewer_alarm_fallen ),
                            getString( R.string.view_adet ), 140);

                }
            }
            return;
        }

        boolean MOTION_PIC= message.contains("HEADER_MOTION_PIC");
        if ( MOTION_PIC )
        {
            AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_MOTION_PIC");
            SettingsStore settingsStore = new SettingsStore(this);
            boolean motHistFCML = settingsStore.getBoolean("SET_VIEWER_MOTION_ALERT_KEY", true);
            if ( motHistFCML )
            {
                MessageHandler messageHandler = new MessageHandler();
                messageHandler.showMotionPicture(MyFirebaseMessagingService.this, message);
            }
            return;
        }

        boolean REST_MOT_PIC= message.contains("HEADER_REST_MOTION_PIC");
        if ( REST_MOT_PIC )
        {
            AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_REST_MOTION_PIC");
            SettingsStore settingsStore = new SettingsStore(this);
            boolean motHistFCML = settingsStore.getBoolean("SET_VIEWER_MOTION_ALERT_KEY", true);
            if ( motHistFCML )
            {
                if(AppUtils.canShowNotification()) {
                    MessageHandler messageHandler = new MessageHandler();
                    messageHandler.showRestMotionPicture(MyFirebaseMessagingService.this, message);
                }
                else
                {
                    MessageDialog dialog = new MessageDialog();
                    dialog.show(MyFirebaseMessagingService.this,
                            getString( R.string.viewer_alarm_fallen ),
                            getString( R.string.view_adet ), 140);
                }
            }
            return;
        }

        boolean PERIODIC_ON= message.contains("HEADER_PERIODIC_ON");
        if( PERIODIC_ON )
        {
            AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_PERIODIC_ON");
            Analytics.logEvent("REMOT_PRD_ON");
            AccessChecker accessChecker = new AccessChecker();
            if( accessChecker.checkPin(MyFirebaseMessagingService.this, devicePin) )
            {
                PeriodicController periodicController = new PeriodicController();
                periodicController.start(MyFirebaseMessagingService.this, message, deviceName);
            }
            return;
        }

        boolean PERIODIC_OFF= message.contains("HEADER_PERIODIC_OFF");
        if( PERIODIC_OFF )
        {
            AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_PERIODIC_ON");
            Analytics.logEvent("REMOT_PRD_OFF");
            AccessChecker accessChecker = new AccessChecker();
            if( accessChecker.checkPin(MyFirebaseMessagingService.this, devicePin) )
            {
                PeriodicController periodicController = new PeriodicController();
                periodicController.stop(MyFirebaseMessagingService.this);
            }
            return;
        }

        boolean DOZEWAKEUP= message.contains("HEADER_DOZEWAKEUP");
        if( DOZEWAKEUP )
        {
            AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_DOZEWAKEUP");
            DozeHandler dozeHandler = new DozeHandler();
            dozeHandler.wakeUp(MyFirebaseMessagingService.this);
            return;
        }

        boolean THUNDERCONN = message.contains("HEADER_THUNDERCONN");
        if( THUNDERCONN )
        {
            AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_THUNDERCONN");
            return;
        }

        boolean RETURN_REST_MDETECT = message.contains("RETURN_REST_MDETECTED");
        if ( RETURN_REST_MDETECT )
        {
            AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: RETURN_MDETECTED");
            SettingsStore settingsStore = new SettingsStore(this);
            boolean motHistFCML = settingsStore.getBoolean("SET_VIEWER_MOTION_ALERT_KEY", true);
            if ( motHistFCML )
            {
                MessageHandler messageHandler = new MessageHandler();
                messageHandler.showRestMotionDetected(MyFirebaseMessagingService.this, message);
            }
            return;
        }
    }

    private void handleSharedCommand(String message, String uid, String macAddress, String devicePin, String deviceName, Bundle bundle)
    {
        boolean MDETECT_ON = message.contains("HEADER_RTC_CONNECT");
        if( MDETECT_ON )
        {
            AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_RTC_CONNECT");
            Analytics.logEvent("FCM_RTC_CONN_SHARE");
            ShareAccessChecker accessChecker = new ShareAccessChecker();
            if( accessChecker.checkRtcAccess(MyFirebaseMessagingService.this, uid, macAddress, devicePin ) )
            {
                ShareRtcController rtcController = new ShareRtcController();
                rtcController.connect(MyFirebaseMessagingService.this, bundle, uid, macAddress);
            }
        }
        else {
            boolean RTC_CONN = message.contains("HEADER_RESTART");
            if (RTC_CONN) {
                AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_RESTART");
                Analytics.logEvent("REMOT_CCTV_ON_SHARE");
                ShareAccessChecker accessChecker = new ShareAccessChecker();
                if (accessChecker.checkCctvAccess(MyFirebaseMessagingService.this, uid, macAddress, devicePin)) {
                    ShareCctvController cctvController = new ShareCctvController(MyFirebaseMessagingService.this);
                    cctvController.restart(MyFirebaseMessagingService.this, uid, macAddress, deviceName);
                }
                return;
            }

            boolean RESTART = message.contains("HEADER_TURNOFF");
            if (RESTART) {
                AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_TURNOFF");
                Analytics.logEvent("REMOT_CCTV_OFF_SHARE");
                ShareAccessChecker accessChecker = new ShareAccessChecker();
                if( accessChecker.checkCctvAccess(MyFirebaseMessagingService.this, uid, macAddress, devicePin ) )
                {
                    ShareCctvController cctvController = new ShareCctvController(MyFirebaseMessagingService.this);
                    cctvController.turnOff(MyFirebaseMessagingService.this, uid, macAddress);
                }
                return;
            }

            boolean DOZEWAKEUP= message.contains("HEADER_DOZEWAKEUP");
            if( DOZEWAKEUP )
            {
                AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: HEADER_DOZEWAKEUP");
                DozeHandler dozeHandler = new DozeHandler();
                dozeHandler.wakeUp(MyFirebaseMessagingService.this);
                return;
            }

        }

    }

    private void handleShareReturn(String message, String deviceName)
    {
        boolean RETURN_BAD_CON = message.contains("RETURN_BAD_CON");
        if ( RETURN_BAD_CON )
        {
            AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: RETURN_BAD_CON");
            ShareAlertClearer.clear(this);
            MessageHandler messageHandler = new MessageHandler();
            messageHandler.showBadConnection(MyFirebaseMessagingService.this, message);
            return;
        }

        boolean RETURN_NOTI_ONLY = message.contains("RETURN_ONLY_NOTI");
        if ( RETURN_NOTI_ONLY )
        {
            AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: RETURN_ONLY_NOTI");
            MessageHandler messageHandler = new MessageHandler();
            messageHandler.showOnlyNotification(MyFirebaseMessagingService.this, deviceName, message);
            return;
        }

        boolean RETURN_WARNNING = message.contains("RETURN_WARNNING");
        if ( RETURN_WARNNING )
        {
            AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: RETURN_BAD_CON");
            ShareAlertClearer.clear(this);
            MessageHandler messageHandler = new MessageHandler();
            messageHandler.showWarning(MyFirebaseMessagingService.this, message);
            return;
        }

        boolean RETURN_BUTTON_WARNNING = message.contains("RETURN_BUTTON_WARNNING");
        if ( RETURN_BUTTON_WARNNING )
        {
            AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: RETURN_WARNNING");
            ShareAlertClearer.clear(this);
            MessageHandler messageHandler = new MessageHandler();
            messageHandler.showButtonWarning(MyFirebaseMessagingService.this, message, true);
            return;
        }

        boolean RETURN_RESTARTED_CAM = message.contains("RETURN_RESTARTED_CAM");
        if ( RETURN_RESTARTED_CAM )
        {
            AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: RETURN_RESTARTED_CAM");
            ShareAlertClearer.clear(this);
            RestartNotifier restartNotifier = new RestartNotifier(this);
            restartNotifier.show(MyFirebaseMessagingService.this, deviceName, message);
            return;
        }

        boolean RETURN_TURNOFF_CAM = message.contains("RETURN_TURNOFF_CAM");
        if ( RETURN_TURNOFF_CAM )
        {
            AppLog.log("GN_FirebaseMessaging", "Recieve_MSG: RETURN_TURNOFF_CAM");
            ShareAlertClearer.clear(this);
            RestartNotifier restartNotifier = new RestartNotifier(this);
            restartNotifier.show(MyFirebaseMessagingService.this, deviceName, message);
            return;
        }
    }

    private void handleWebCommand(String message)
    {
        try {
            boolean WEB = message.contains("HEADER_WEB");
            if (WEB) {
                WebHandler webHandler = new WebHandler();
                webHandler.handle(MyFirebaseMessagingService.this, message);
                return;
            }

            boolean PINGTEST = message.contains("HEADER_PINGTEST");
            if (PINGTEST) {
                PingHandler pingHandler = new PingHandler();
                pingHandler.ping(MyFirebaseMessagingService.this);
                return;
            }

            boolean PLAYEROFFLINE = message.contains("HEADER_GOOFFLINE");
            if (PLAYEROFFLINE) {
                PingHandler pingHandler = new PingHandler();
                pingHandler.goOffline(MyFirebaseMessagingService.this);
                return;
            }

            boolean SETTINGINFO = message.contains("HEADER_SETTINGINFO");
            if (SETTINGINFO) {
                PingHandler pingHandler = new PingHandler();
                pingHandler.sendSettingInfo(MyFirebaseMessagingService.this, message);
                return;
            }

            boolean ADMRESTART = message.contains("HEADER_ADMRESTART");
            if (ADMRESTART) {
                AdminRestartHandler adminRestartHandler = new AdminRestartHandler();
                adminRestartHandler.restart(MyFirebaseMessagingService.this);
                return;
            }

            // Clear the CCTV mode message flags, then restart CCTV mode
            boolean ADMALLREST = message.contains("HEADER_ADMALLREST");
            if (ADMALLREST) {
                UserPrefs userPrefs = new UserPrefs(this);
                userPrefs.putBoolean("send_ReCCTVMode_msg", false);
                userPrefs.putBoolean("show_CCTVMode_Off_msg", false);

                CctvController cctvController = new CctvController();

                cctvController.restart(MyFirebaseMessagingService.this, getString( R.string.retry ));
                return;
            }

            //STANDBYACT_ON
            boolean STANDBYACT_ON = message.contains("HEADER_STANDBYACT_ON");
            if (STANDBYACT_ON) {
                if (MainActivity_Service.isRunning)
                {
                    CameraServiceHelpers.CameraModeStopper.stop(this);
                }
                return;
            }
        }
        catch (Exception e)
        {
            ErrorLog.reportQuietly("GN_FirebaseMessaging", e);
        }
    }

    public boolean checkLogin(Map data)
    {
        AppLog.log("GN_FirebaseMessaging", "Check_Login()");

        UserPrefs userPref = new UserPrefs(this);
        String curr_uid = userPref.getUid( "GN_FirebaseMessaging", "onMessageReceived()" );
        FirebaseUser currentUser = null;
        if( FirebaseAuth.getInstance() != null )
            currentUser = FirebaseAuth.getInstance().e();

        if( curr_uid == null || currentUser == null )
        {
            AppLog.log("GN_FirebaseMessaging", "Curr_UID = NULL or CurrentUser = null, Not Login");

            if( data != null && data.size() > 0) {
                String message = (String)data.get("message");
                if( message != null )
                {
                    if( curr_uid == null )
                        AppLog.v("GN_FirebaseMessaging", "onFCMMessageReceived()", "curr_uid=null, " + "message = " + message);

                    if( currentUser == null )
                        AppLog.v("GN_FirebaseMessaging", "onFCMMessageReceived()", "currentUser==NULL, " + "message = " + message);
                }
                else
                {
                    if( curr_uid == null )
                        AppLog.v("GN_FirebaseMessaging", "onFCMMessageReceived()", "curr_uid=null " + "message = " + "Null");

                    if( currentUser == null )
                        AppLog.v("GN_FirebaseMessaging", "onFCMMessageReceived()", "currentUser==NULL, " + "message = " + "Null");
                }
            }
            else
            {
                if( curr_uid == null )
                    AppLog.v("GN_FirebaseMessaging", "onFCMMessageReceived()", "curr_uid=null " + "data = " + "Null");

                if( currentUser == null )
                    AppLog.v("GN_FirebaseMessaging", "onFCMMessageReceived()", "currentUser==NULL, " + "data = " + "Null");
            }

            return false;
        }

        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppLog.init(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        try
        {
            //Ignore messages arriving within 3 seconds of the previous one
            if( (SystemClock.elapsedRealtime() - lastMessageTime) < 3000 )
                return;

            lastMessageTime = SystemClock.elapsedRealtime();

            if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0)
            {
                Map<String, String> params = remoteMessage.getData();

                String uid = params.get("uid");
                String message = params.get("message");

                if( checkLogin(params) == false )
                {
                    if( uid != null )
                        ErrorLog.report("GN_FirebaseMessaging", new Exception("Not Login!, Return: " + uid));
                    else
                        ErrorLog.report("GN_FirebaseMessaging", new Exception("Not Login!, Return"));
                    return;
                }

                if( uid == null || uid.isEmpty() ||
                    message == null || message.isEmpty())
                {
                    if( uid == null || uid.isEmpty() )
                        AppLog.v("GN_FirebaseMessaging", "onFCMMessageReceived()", "sender_uid==null or empty");

                    if( message == null || message.isEmpty() )
                        AppLog.v("GN_FirebaseMessaging", "onFCMMessageReceived()", "message==null or empty, return");
                    else
                        handleWebCommand(message);

                    if (message == null)
                        return;

                    if( message.contains("HEADER_CRASH_RESET") == false )
                        return;
                }
                else
                {
                    AppLog.log("GN_FirebaseMessaging", "onMessageReceived(): " + message);

                    String regId = params.get("senderid");
                    String pin = params.get("DEVICE_PIN");
                    String isShare = params.get("is_share");
                    String macAddress = null;
                    if( params.containsKey("macaddress"))
                        macAddress = params.get("macaddress");
                    boolean isShared = isShare != null && isShare.equals("true");
                    String deviceName = params.get("DEVICE_Name");
                    if( deviceName != null && deviceName.equals("NONE"))
                        deviceName = null;

                    //Store the data bundle
                    Bundle bundle = new Bundle();
                    for(String key: params.keySet())
                        bundle.putString(key,params.get(key));

                    String curUid = new UserPrefs(this).getUid( "GN_FirebaseMessaging", "onMessageReceived()" );
                    AppLog.log("GN_FirebaseMessaging", "Firebase goOnline");
                    com.google.firebase.database.c_2.b().i();

                    if( isShared == true)
                    {
                        if( macAddress != null )
                        {
                            new UserPrefs(this).putString("sender_GCM_reg_id", regId);
                            handleShareCommand(curUid, message, uid, macAddress, pin, deviceName, bundle);
                        }
                    }
                    else
                    {
                        //Save User Pref
                        if (uid.equals(curUid) == false) {
                            AppLog.v("GN_FirebaseMessaging", "SEND FROM DIFF UID", "SD:" + uid + " CR:" + curUid);
                        } else {
                            //Save the sndrregid
                            new UserPrefs(this).putString("sender_GCM_reg_id", regId);
                            handleCommand(message, pin, deviceName, bundle);
                        }
                    }
                    return;
                }
            }
            else
            {
                ErrorLog.report("GN_FirebaseMessaging", new NullPointerException("remoteMessage.getData() is Null"));
                return;
            }
        }catch (Exception e)
        {
            ErrorLog.report("GN_FirebaseMessaging", e);
            return;
        }

        WebHandler webHandler = new WebHandler();
        webHandler.resetCrash(MyFirebaseMessagingService.this);
    }

    @Override
    public void s(String token) {
        saveFcmToken(token);
    }

}

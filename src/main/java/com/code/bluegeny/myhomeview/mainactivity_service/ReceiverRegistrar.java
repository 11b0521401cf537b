/*
 * Listens for in-app commands, battery and doze changes, screen on/off and Wi-Fi signal changes,
 * and reacts by starting activities, writing device fields through UserDatabase and sending reply
 * messages through GcmMessageSender. register creates and registers the four receivers, and
 * unregister removes them; each receiver field is non-null only while it is registered. Battery
 * tracking is kept in instance fields, while the doze and RSSI timestamps are static, so they
 * outlive a single registrar and are shared by every instance in the process. BroadcastSender
 * posts three of the local actions that ActionReceiver handles, so those calls only have an effect
 * while register is in force.
 */
package com.code.bluegeny.myhomeview.mainactivity_service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.activity.CCTV_Connect_Dialog_Activity;
import com.code.bluegeny.myhomeview.activity.CCTV_Standby_Full_Activity;
import com.code.bluegeny.myhomeview.activity.RtcTransportManager;
import com.code.bluegeny.myhomeview.activity.motion_detection.Mat_Motion_Detect_Video_Connect_Activity;
import com.code.bluegeny.myhomeview.activity.motion_detection.MotionDetectionController;
import com.code.bluegeny.myhomeview.activity.prd_monitoring.Prd_Monitoring_Activity;
import com.code.bluegeny.myhomeview.activity.prd_monitoring.ReceiverManager;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;
import com.code.bluegeny.myhomeview.firebase.SettingsStore.SettingKeys;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.code.bluegeny.myhomeview.firebase.database.ViewerDeviceFetcher;
import com.code.bluegeny.myhomeview.gcm.GcmMessageSender;
import com.code.bluegeny.myhomeview.gcm.GcmMessageSender.GcmHeaders;
import com.code.bluegeny.myhomeview.gcm.GcmSendTask;
import com.code.bluegeny.myhomeview.localization.LocaleText;
import com.code.bluegeny.myhomeview.share.DeepLinkBuilder;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * 브로드캐스트 리시버 등록/해제 및 처리를 담당.
 */
public class ReceiverRegistrar {

    /**
     * A null field means that receiver is not registered. register creates it only when null, and
     * unregister sets it back to null, so calling register twice without unregister in between
     * registers nothing new.
     */
    private ActionReceiver actionReceiver;
    private BatteryReceiver batteryReceiver;
    private ScreenStateReceiver screenStateReceiver;
    private WifiRssiReceiver wifiRssiReceiver;

    // 배터리 레벨 추적 (5% 단위 변화 감지용)
    private int lastBatteryLevel = -1;
    // 20% 이하 저전력 알림 발송 여부 (20% 초과로 회복 전까지 1회만 발송)
    private boolean lowBatteryNotified = false;

    // Doze 이벤트 추적용
    private int dozeEventCount = 0;
    /**
     * Static, so the last doze entry time is shared by every instance and survives a new
     * registrar. Zero means no doze entry has been seen yet. It is measured on the elapsedRealtime
     * clock, which keeps counting while the device sleeps.
     */
    private static long dozeStartMillis = 0;

    // WiFi RSSI 보고 간격 추적 (5분마다 최대 1회)
    private static long lastRssiReportMillis = 0;

    /**
     * 모든 리시버를 등록합니다.
     */
    public void register(Context context) {
        // ActionReceiver 등록 (LocalBroadcast)
        if (actionReceiver == null) {
            // This receiver goes through LocalBroadcastManager, so it only sees intents sent
            // inside this app process, such as those from BroadcastSender. The action strings must
            // match the senders' strings exactly.
            actionReceiver = new ActionReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("FILTER_RTC_CONNECT");
            intentFilter.addAction("FILTER_SHARE_LINK");
            intentFilter.addAction("FILTER_MOTIONDETECT");
            intentFilter.addAction("FILTER_TURNOFF_CCTV");
            intentFilter.addAction("FILTER_START_PHOTOREPORT_NOTI");
            intentFilter.addAction("FILTER_STOP_PHOTOREPORT_NOTI");
            intentFilter.addAction("FILTER_POWER_SHUTDOWN");
            intentFilter.addAction("FILTER_REMOTE_TURNON_FOREGROUND_MODE");
            intentFilter.addAction("FILTER_WIFI_RECONNECT");
            LocalBroadcastManager.getInstance(context).registerReceiver(actionReceiver, intentFilter);
        }

        // BatteryReceiver 등록
        if (batteryReceiver == null) {
            batteryReceiver = new BatteryReceiver();
            IntentFilter battFilter = new IntentFilter();
            battFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            battFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            // ACTION_DEVICE_IDLE_MODE_CHANGED exists only from API 23 (M), so older devices
            // receive only the battery and power-save actions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                battFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            }
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering can deliver the current
            // battery state at once. BatteryReceiver treats that first reading as a baseline only.
            context.registerReceiver(batteryReceiver, battFilter);
        }

        // ScreenStateReceiver 등록
        if (screenStateReceiver == null) {
            screenStateReceiver = new ScreenStateReceiver();
            IntentFilter screenFilter = new IntentFilter();
            screenFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            // SCREEN_ON and SCREEN_OFF reach only receivers registered in code like this one, not
            // receivers declared in the manifest.
            context.registerReceiver(screenStateReceiver, screenFilter);
        }

        // WifiRssiReceiver 등록
        if (wifiRssiReceiver == null) {
            wifiRssiReceiver = new WifiRssiReceiver();
            IntentFilter rssiFilter = new IntentFilter();
            // RSSI changes can arrive often, so WifiRssiReceiver throttles its database writes
            // with a static timestamp.
            rssiFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
            context.registerReceiver(wifiRssiReceiver, rssiFilter);
        }
    }

    /**
     * 모든 리시버를 해제합니다.
     */
    public void unregister(Context context) {
        CrashReporter.logField("GN_MAINSERV_BRCST", "Unregister_Main_Service()");

        if (actionReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(actionReceiver);
            actionReceiver = null;
        }

        if (batteryReceiver != null) {
            // The same Context, or its application context, that register used must be passed
            // here, because unregisterReceiver throws for a receiver that context does not hold.
            context.unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }

        if (screenStateReceiver != null) {
            context.unregisterReceiver(screenStateReceiver);
            // Drops any screen-off task still queued, so no standby launch or dim broadcast fires
            // after the receivers are gone.
            screenStateReceiver.cancelPendingTask();
            screenStateReceiver = null;
        }

        if (wifiRssiReceiver != null) {
            context.unregisterReceiver(wifiRssiReceiver);
            wifiRssiReceiver = null;
        }
    }

    /**
     * 배터리 부족 알림(20% 이하) 서버로 전송
     */
    private void sendBatteryLowNotification(Context context) {
        // Builds "header,name:text", where the name falls back to DeviceUtils.getDeviceName() when
        // no "device_name" is stored. For example, "<returnWarning>,Kitchen:Battery Low" on an
        // English device.
        CrashReporter.logField("GN_MAINSERV_BRCST", "Send_Battery_level_Notification_Msg()");
        AppPrefs prefs = new AppPrefs(context);
        String myName = prefs.getString("device_name", DeviceUtils.getDeviceName());
        String message = GcmHeaders.returnWarning + "," + myName + ":"
                + LocaleText.chooseByLanguage(context, "배터리 부족", "Battery Low");
        new GcmMessageSender(context).sendMessageBackToSender(context, message);
    }

    /**
     * GCM Connect 메시지 처리 (백그라운드/포그라운드에서 RTC 연결 시작)
     */
    private void handleGcmConnect(Context context, Intent intent) {
        // The payload is a comma-separated string: index 0 is the header and index 1 is the MAC
        // address passed on to the connection.
        String[] data = intent.getStringExtra(GcmSendTask.PayloadKeys.messageKey).split(",");
        // Headers other than the RTC connect header are ignored.
        if (data[0].equals(GcmHeaders.headerRtcConnect)) {
            CrashReporter.logField("GN_MAINSERV_BRCST", "Recieve_GCM_MSG TO Connect to RTC");
            String macaddress = data[1];
            Bundle dataBundle = intent.getExtras();

            SettingsStore preference = new SettingsStore(context);
            boolean dialog_show = preference.getBoolean(SettingKeys.cameraDialogShowKey, true);
            boolean screenState = DeviceUtils.isScreenOn(context);

            // The dialog path is taken when the dialog setting is on (it defaults to true) or when
            // the screen is off. Only with the setting off and the screen on does the code connect
            // directly. For example, dialog_show=false with the screen on skips the dialog.
            if (dialog_show || !screenState) {
                // 연결 확인 다이얼로그 표시
                Intent connectIntent = new Intent(context, CCTV_Connect_Dialog_Activity.class);
                // All original extras are forwarded, so the dialog activity receives the same uid
                // and share keys that the direct path reads here.
                connectIntent.putExtras(dataBundle);
                connectIntent.putExtra("CONN_MACADDRESS", macaddress);
                connectIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(connectIntent);

                // The dialog path clears these two static flags on RtcTransportManager, while the
                // direct path clears the matching pending flags on CCTV_Connect_Dialog_Activity
                // instead.
                RtcTransportManager.prdMonitoringActive = false;
                RtcTransportManager.motionDetectionActive = false;
            } else {
                // 다이얼로그 없이 즉시 접속
                String uid = dataBundle.getString(GcmSendTask.PayloadKeys.uidKey);
                // The share flag arrives as a string that defaults to "false". parseBoolean
                // returns true only for "true", ignoring case, so a missing or any other value
                // gives false.
                boolean isShare = Boolean.parseBoolean(dataBundle.getString(GcmSendTask.PayloadKeys.isShareKey, "false"));

                RtcTransportManager.getInstance().start(context, uid, isShare, macaddress);

                CCTV_Connect_Dialog_Activity.prdMonitoringPending = false;
                CCTV_Connect_Dialog_Activity.motionDetectionPending = false;
            }
        }
    }

    /**
     * LocalBroadcast 수신 - GCM 이벤트, 원격 제어 명령 등 처리
     */
    private class ActionReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the action string. Each branch handles one of the actions added to the
         * filter in register.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("FILTER_RTC_CONNECT")) {
                handleGcmConnect(context, intent);
            } else if (intent.getAction().equals("FILTER_SHARE_LINK")) {
                // Reads the registration id from the default shared preferences, using a resource
                // string as the key. The value is null when nothing is stored, and it is passed on
                // unchanged.
                String regid = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.GCM_Register_ID), null);
                String device_id = DeviceUtils.getAndroidId(context);
                new DeepLinkBuilder().buildShareConnectLink(context, regid, device_id, "Test");
            } else if (intent.getAction().equals("FILTER_TURNOFF_CCTV")) {
                // stopService returns true only when the service was actually running. Only then
                // are the Camera_mode and Report_PIC_Enable flags cleared and a reply sent.
                boolean isStopped = context.stopService(new Intent(context, MainActivity_Service.class));
                if (isStopped) {
                    CrashReporter.logField("GN_MAINSERV_BRCST", "Firebase goOnline");
                    FirebaseDatabase database = FirebaseDatabase.getInstance();
                    // goOnline reconnects the Realtime Database client in case it was taken
                    // offline elsewhere. Each write path here calls it before writing.
                    database.goOnline();
                    AppPrefs prefs = new AppPrefs(context);
                    String uid = prefs.getUserIdOrExit();
                    Map<String, Object> updates = new HashMap<>();
                    updates.put("Camera_mode", false);
                    updates.put("Report_PIC_Enable", false);

                    // The turn-off reply goes back to the sender only if the database update task
                    // succeeded.
                    new UserDatabase().updateDeviceAndNotify(context, uid, updates,
                            new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        CrashReporter.logField("GN_MAINSERV_BRCST", "RETURN MESSAGE: CAMERA MODE IS TURNED OFF sent Message");
                                        String data2 = GcmHeaders.returnTurnOffCam + "," + context.getString(R.string.MyGcmListenerService_8);
                                        new GcmMessageSender(context).sendMessageBackToSender(context, data2);
                                    }
                                }
                            });
                }
            } else if (intent.getAction().equals("FILTER_STOP_PHOTOREPORT_NOTI")) {
                // A running monitoring activity is told to stop first. The Report_PIC_Enable flag
                // is then set to false, and the reply is sent when that write completes, whether
                // or not it succeeded.
                if (Prd_Monitoring_Activity.isRunning())
                    ReceiverManager.sendStopBroadcast(context);
                CrashReporter.logField("GN_MAINSERV_BRCST", "Firebase goOnline");
                FirebaseDatabase database = FirebaseDatabase.getInstance();
                database.goOnline();

                AppPrefs prefs = new AppPrefs(context);
                String uid = prefs.getUserIdOrExit();
                String device_id = DeviceUtils.getAndroidId(context);

                new UserDatabase().setReportPicEnable(uid, device_id, false, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        String msg = GcmHeaders.returnPeriodState + "," + context.getString(R.string.periodic_monitoring_remote_return_off);
                        new GcmMessageSender(context).sendMessageBackToSender(context, msg);
                    }
                });
            } else if (intent.getAction().equals("FILTER_START_PHOTOREPORT_NOTI")) {
                // The uid and device id are read before any activity is started, because the write
                // after the branch needs them.
                AppPrefs prefs = new AppPrefs(context);
                String uid = prefs.getUserIdOrExit();
                String device_id = DeviceUtils.getAndroidId(context);
                // A running monitoring activity is restarted through a broadcast. Otherwise the
                // standby screen is closed if it is up, and monitoring is launched fresh.
                if (Prd_Monitoring_Activity.isRunning()) {
                    ReceiverManager.sendRestartBroadcast(context);
                } else {
                    // 대기 화면이 실행 중이면 닫기
                    if (CCTV_Standby_Full_Activity.isRunning())
                        CCTV_Standby_Full_Activity.StandbyLauncher.sendClose(context);
                    // 주기 모니터링 시작
                    ReceiverManager.startActivity(context);
                }
                CrashReporter.logField("GN_MAINSERV_BRCST", "Firebase goOnline");
                FirebaseDatabase database = FirebaseDatabase.getInstance();
                database.goOnline();
                // Sets Report_PIC_Enable to true and replies with the "on" text once the write
                // completes, without checking whether it succeeded.
                new UserDatabase().setReportPicEnable(uid, device_id, true, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        String msg = GcmHeaders.returnPeriodState + "," + context.getString(R.string.periodic_monitoring_remote_return_on);
                        new GcmMessageSender(context).sendMessageBackToSender(context, msg);
                    }
                });
            } else if (intent.getAction().equals("FILTER_POWER_SHUTDOWN")) {
                // Uses getUserId with a null check, so when no user id is stored, nothing is sent
                // and nothing is written.
                String uid = new AppPrefs(context).getUserId();
                if (uid != null) {
                    AppPrefs prefs = new AppPrefs(context);
                    String myName = prefs.getString("device_name", DeviceUtils.getDeviceName());
                    // The message format is "header,name,text", with commas between all three
                    // fields, unlike the colon used in the battery warning.
                    String message = GcmHeaders.headerSleepUser + "," + myName + "," + context.getString(R.string.noti_power_shutdown);
                    new GcmMessageSender(context).sendMessageBackToSender(context, message);

                    // 전원 종료 세팅 기록
                    Map<String, Object> updates = new HashMap<>();
                    updates.put("Camera_mode", false);
                    updates.put("Motion_Detect", false);
                    updates.put("Report_PIC_Enable", false);
                    updates.put("Shutdown", true);
                    updates.put("OnConnect", false);
                    new UserDatabase().updateDevice(context, uid, updates);
                }
            } else if (intent.getAction().equals("FILTER_REMOTE_TURNON_FOREGROUND_MODE")) {
                SettingsStore pref = new SettingsStore(context);
                // The keep-screen-on setting defaults to true when it was never saved.
                boolean keepScreenOn = pref.getBoolean(SettingKeys.keepscreenOnKey, true);
                // 화면 유지가 설정된 단말인 경우에는 동작
                if (!CCTV_Standby_Full_Activity.isRunning() && keepScreenOn) {
                    CCTV_Standby_Full_Activity.StandbyLauncher.start(context);
                }
            } else if (intent.getAction().equals("FILTER_WIFI_RECONNECT")) {
                // Without a stored user id, no database write and no reconnect message happen.
                String uid = new AppPrefs(context).getUserId();
                if (uid != null) {
                    CrashReporter.logField("GN_MAINSERV_BRCST", "Firebase goOnline");
                    FirebaseDatabase database = FirebaseDatabase.getInstance();
                    database.goOnline();

                    // Wifi 재접속 횟수 기록
                    new UserDatabase().incrementWifiRecon(context, uid);
                    // 현재 네트워크 타입 최신화
                    new UserDatabase().setNetworkType(context, uid);

                    // The fetch is asynchronous, so the messages are sent later, from the
                    // callback, after this onReceive has returned.
                    new ViewerDeviceFetcher().fetchViewerDevices(context, uid, new ViewerDeviceFetcher.DeviceListCallback() {
                        @Override
                        public void onResult(String[] macAddresses) {
                            // A null or empty viewer list sends nothing.
                            if (macAddresses != null && macAddresses.length > 0) {
                                CrashReporter.logField("GN_MAINSERV_BRCST", "Send Network Reconnect Message");
                                String cam_id = DeviceUtils.getRegistrationId(context);
                                AppPrefs prefs = new AppPrefs(context);
                                String myName = prefs.getString("device_name", DeviceUtils.getDeviceName());

                                // Each viewer MAC address gets its own message, carrying this
                                // device's registration id and uid. The message text is the same
                                // for every viewer.
                                for (int i = 0; i < macAddresses.length; i++) {
                                    String message = GcmHeaders.headerSleepUser + "," + myName + "," + context.getString(R.string.noti_wifi_disconnect);
                                    new GcmMessageSender(context).sendMessageBack(context, macAddresses[i], cam_id, uid, message);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * 배터리 상태 변화 및 Doze 모드 변화 감지 수신자
     */
    private class BatteryReceiver extends BroadcastReceiver {
        /**
         * Handles three actions. Battery level changes update instance fields, while doze and
         * power-save changes are logged to analytics.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                // A level of -1 means the extra was missing, and that intent is ignored.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                if (level == -1) {
                    return;
                }

                // 20% 초과 시 알림 플래그 리셋
                if (level > 20) {
                    // The flag is reset whenever the level is above 20, even on the first reading,
                    // so a later drop to 20 or below can notify again.
                    lowBatteryNotified = false;
                }

                // The first reading only sets the baseline. For example, if the first reading is
                // 15, no warning is sent; the next intent at 15 sends one, because the flag is
                // still false.
                if (lastBatteryLevel < 0) {
                    // 최초 실행 시 현재 레벨만 저장
                    lastBatteryLevel = level;
                    return;
                }

                // 20% 이하 배터리 저전력 알림 (20% 초과로 회복 전까지 1회만)
                if (level <= 20 && !lowBatteryNotified) {
                    // The warning is sent once per dip. For example, 20 sends it, 19 sends
                    // nothing, 21 resets the flag, and 18 sends it again.
                    sendBatteryLowNotification(context);
                    lowBatteryNotified = true;
                }

                // 5% 이상 변화 감지
                if (lastBatteryLevel != level && Math.abs(lastBatteryLevel - level) >= 5) {
                    // The baseline moves only when the level has changed by 5 or more, so small
                    // steps add up. For example, from a baseline of 80, the readings 79 through 76
                    // write nothing; 75 writes and becomes the new baseline.
                    lastBatteryLevel = level;
                    // The level is stored in the database as a string, not as a number.
                    String battVal = String.valueOf(level);
                    //Firebase 반영
                    String uid = new AppPrefs(context).getUserId();
                    if (uid != null) {
                        // The completion listener does nothing, so a failed write is neither
                        // retried nor reported.
                        new UserDatabase().setBatteryLevel(uid, DeviceUtils.getAndroidId(context), battVal,
                                new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        // 결과와 무관하게 추가 작업 없음
                                    }
                                });
                    }
                }
            } else if (action.equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)) {
                // The uid is read before the API check, so this call runs even when the version
                // branch below is skipped.
                String uid6 = new AppPrefs(context).getUserIdOrExit();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PowerManager pwr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    // The idle state is read from PowerManager, because the broadcast itself
                    // carries no state extra.
                    boolean isIdle = pwr.isDeviceIdleMode();
                    CrashReporter.logField("GN_MAINSERV_BRCST", "Battery_BroadcastReceiver(): ACTION_DEVICE_IDLE_MODE_CHANGED, IDLE=" + isIdle);

                    if (isIdle) {
                        // Doze 진입 시 3초간 WakeLock 획득
                        PowerManager.WakeLock dozeWl = pwr.newWakeLock(
                                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                                "seecitv_wakelock");
                        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on. The timed
                        // acquire releases the lock by itself after 3000 ms.
                        dozeWl.acquire(3000);

                        // A zero start time marks the first doze entry in this process. Later
                        // entries log the interval since the previous entry.
                        if (dozeStartMillis == 0) {
                            // 최초 Doze 진입
                            dozeStartMillis = android.os.SystemClock.elapsedRealtime();
                            AnalyticsLogger.logCustomString(
                                    "DOZE_MODE",
                                    "DOZE_ON",
                                    uid6);
                        } else {
                            // 연속 Doze: 경과 시간 계산
                            try {
                                long now = android.os.SystemClock.elapsedRealtime();
                                // Integer division floors the interval to whole minutes, so 150000
                                // ms gives 2. The interval runs from the previous entry to this
                                // one, because the DOZE_OFF branch leaves dozeStartMillis
                                // untouched.
                                long intervalMin = (now - dozeStartMillis) / 60000;
                                // This entry becomes the baseline for the next interval.
                                dozeStartMillis = now;
                                AnalyticsLogger.logCustomTwoAttributes(
                                        "DOZE_MODE",
                                        "DOZE_ON",
                                        uid6,
                                        "INTERVAL_MIN", intervalMin);
                            } catch (Exception e) {
                                CrashReporter.recordException(e);
                            }
                        }
                        // recordDozeOn runs on every doze entry, after the analytics event,
                        // whichever of the two branches above ran.
                        new UserDatabase().recordDozeOn(context);
                    } else {
                        // Doze 해제: 비활성화 이벤트 기록
                        AnalyticsLogger.logCustomString(
                                "DOZE_MODE",
                                "DOZE_OFF",
                                uid6);
                        // Doze exit is logged and recorded, but the timestamp is kept, so the next
                        // entry measures from the last entry.
                        new UserDatabase().recordDozeOff(context);
                        // dozeStartMillis는 다음 Doze ON 시 시작값으로 사용
                    }
                }
            } else if (action.equals(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)) {
                // 절전 모드 변화 기록
                String uid7 = new AppPrefs(context).getUserIdOrExit();
                // Only the fact that power-save mode changed is logged. The new on/off state is
                // not read.
                AnalyticsLogger.logCustomString(
                        "DOZE_MODE",
                        "POWER_SAVE_CHANGED",
                        uid7);
            }
        }
    }

    /**
     * 화면 ON/OFF 감지 수신자 - 화면 꺼짐 시 대기 화면 표시
     */
    private class ScreenStateReceiver extends BroadcastReceiver {
        /**
         * A non-null handler means a screen-off task may be queued. The no-argument Handler binds
         * to the looper of the thread running onReceive, which is the main thread for receivers
         * registered without a handler.
         */
        private Handler pendingHandler;

        /**
         * Removes every queued callback and drops the handler. unregister calls this so the
         * delayed task cannot outlive the receiver.
         */
        public void cancelPendingTask() {
            if (pendingHandler != null) {
                pendingHandler.removeCallbacksAndMessages(null);
                pendingHandler = null;
            }
        }

        @Override
        public void onReceive(final Context context, Intent intent) {
            // If the screen comes back on within 3 seconds of turning off, the queued task is
            // cancelled. For example, off at t=0 and on at t=2s runs nothing.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                //화면 켜짐
                if (pendingHandler != null) {
                    pendingHandler.removeCallbacksAndMessages(null);
                    pendingHandler = null;
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                //화면 꺼짐
                SettingsStore preference = new SettingsStore(context);
                boolean keepscreenOn = preference.getBoolean(SettingKeys.keepscreenOnKey, true);

                // With keep-screen-on disabled, nothing is queued, so screen-off has no effect.
                if (keepscreenOn) {
                    // The handler is reused if one exists. Each SCREEN_OFF posts another runnable,
                    // and the first one to run clears all the others through
                    // removeCallbacksAndMessages.
                    if (pendingHandler == null)
                        pendingHandler = new Handler();
                    pendingHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The checks run in priority order: a running monitoring activity is
                            // dimmed first, then a running motion detection activity; otherwise
                            // the standby screen starts, unless the connect dialog is showing.
                            if (Prd_Monitoring_Activity.isRunning()) {
                                ReceiverManager.sendTurnOnDimBroadcast(context);
                                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "seecitv_wakelock");
                                // A one-second timed wake lock wakes the screen so the dim
                                // broadcast's activity can act. It releases itself.
                                wakeLock.acquire(1000);
                            } else if (Mat_Motion_Detect_Video_Connect_Activity.isRunning()) {
                                MotionDetectionController.sendTurnOnDim(context);
                                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "seecitv_wakelock");
                                wakeLock.acquire(1000);
                            } else {
                                if (CCTV_Connect_Dialog_Activity.isRunning()) {
                                    // The standby launch is skipped while the connect dialog is
                                    // showing, so standby does not cover that dialog.
                                    return;
                                }
                                CCTV_Standby_Full_Activity.StandbyLauncher.start(context);
                            }
                            // Clears any runnables still queued and drops the handler, so the next
                            // SCREEN_OFF starts with a fresh handler.
                            if (pendingHandler != null) {
                                pendingHandler.removeCallbacksAndMessages(null);
                            }
                            pendingHandler = null;
                        }
                    }, 3000);
                }
            }
        }
    };

    /**
     * WiFi 신호 강도(RSSI) 변화 감지 - 5분마다 최대 1회 Firebase 보고
     */
    private class WifiRssiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
                // The RSSI is read in dBm and defaults to 0 when the extra is missing.
                int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
                // calculateSignalLevel maps the RSSI onto 5 levels, returning a value from 0 to 4.
                int signalLevel = WifiManager.calculateSignalLevel(rssi, 5);

                String uid = new AppPrefs(context).getUserId();
                if (uid != null) {
                    long now = android.os.SystemClock.elapsedRealtime();
                    // The difference must be strictly greater than 300000 ms. Because the static
                    // baseline starts at 0 and elapsedRealtime counts from boot, no report happens
                    // in the first 5 minutes after boot. For example, now=420000 reports and
                    // stores 420000; 600000 skips; 720001 reports again.
                    if (now - lastRssiReportMillis > 300000) { // 5분 = 300,000ms
                        lastRssiReportMillis = now;
                        java.util.Map<String, Object> updates = new java.util.HashMap<>();
                        updates.put("isWifiRSSI", rssi);
                        updates.put("isWifiSignalValue", signalLevel);
                        // RSSI and signal level are written together in one updateDevice call.
                        new UserDatabase().updateDevice(context, uid, updates);
                    }
                }
            }
        }
    }

    /**
     * 브로드캐스트 전송 헬퍼
     */
    public static class BroadcastSender {
        /**
         * These intents go through LocalBroadcastManager and are only handled while ActionReceiver
         * is registered in the same process. If it is not registered, they are dropped.
         */
        public static void sendPowerShutdown(Context context) {
            Intent intent = new Intent("FILTER_POWER_SHUTDOWN");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        /**
         * ActionReceiver starts the standby screen for this only when it is not already running
         * and keep-screen-on is enabled.
         */
        public static void sendRemoteTurnOnForeground(Context context) {
            Intent intent = new Intent("FILTER_REMOTE_TURNON_FOREGROUND_MODE");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        /**
         * This triggers the reconnect counter, the network-type refresh and the viewer
         * notifications, but only when a user id is stored.
         */
        public static void sendWifiReconnect(Context context) {
            Intent intent = new Intent("FILTER_WIFI_RECONNECT");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}

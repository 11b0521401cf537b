package com.code.bluegeny.myhomeview.firebase;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveResourceClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * What the app asks of the device and the system: ids, model, version, battery, network, screen,
 * language, time stamps, camera, sounds.
 */
public class DeviceUtils {

    /** ANDROID_ID: the key of this device under users/{uid}/devices. */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The model as people know it, with the maker in front unless the model already names it. */
    public static String getDeviceName() {
        String maker = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase(Locale.US).startsWith(maker.toLowerCase(Locale.US))) {
            return model;
        }
        return maker + " " + model;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /** The model, usable as a database key: '.', '#', '$', '[', ']' and '/' become '_'. */
    public static String getSanitizedModel() {
        return Build.MODEL.replaceAll("[.#$\\[\\]/]", "_");
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static Intent getBatteryStatus(Context context) {
        return context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /** Battery charge in percent, as text ("85"). */
    public static String getBatteryLevel(Context context) {
        Intent status = getBatteryStatus(context);
        if (status == null) return "0";
        int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        return String.valueOf(scale > 0 ? level * 100 / scale : level);
    }

    /** True while a power source is plugged in. */
    public static boolean isCharging(Context context) {
        Intent status = getBatteryStatus(context);
        return status != null && status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /** "WIFI", "4G", "3G" or "2G" for the connected network, "N/A" without one. */
    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) return "N/A";
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return "WIFI";
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) return info.getTypeName();
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            default:
                return "3G";
        }
    }

    /** Wi-Fi or 4G: fast enough for the higher resolutions. */
    public static boolean isFastConnection(Context context) {
        String type = getNetworkType(context);
        return type.equals("WIFI") || type.equals("4G");
    }

    @SuppressWarnings("deprecation")
    public static int getWifiSleepPolicy(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY,
                Settings.Global.WIFI_SLEEP_POLICY_NEVER);
    }

    public static int getWifiRssi(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi == null || wifi.getConnectionInfo() == null ? -127 : wifi.getConnectionInfo().getRssi();
    }

    /** The Wi-Fi signal as a level from 0 to levels - 1. */
    public static int getWifiSignalLevel(Context context, int levels) {
        return WifiManager.calculateSignalLevel(getWifiRssi(context), levels);
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    /** "yyyy.MM.dd HH:mm:ss", the form the device list parses back. */
    public static String getDateTimeDotted() {
        return now("yyyy.MM.dd HH:mm:ss");
    }

    public static String getCurrentDate() {
        return now("yyyy.MM.dd");
    }

    /** A time stamp for file names: "yyyyMMdd_HHmmss". */
    public static String getTimestampFileName() {
        return now("yyyyMMdd_HHmmss");
    }

    /** The system language's name in English, such as "Korean". */
    public static String getSystemLanguageName() {
        return Locale.getDefault().getDisplayLanguage(Locale.ENGLISH);
    }

    /** The system language's code, such as "ko". */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** The language code of the app's configuration. */
    @SuppressWarnings("deprecation")
    public static String getLocaleLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public static boolean isKorean(Context context) {
        return getLocaleLanguage(context).equals("ko");
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isInteractive();
    }

    public static boolean isKeyguardLocked(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isKeyguardLocked();
    }

    /** Keeps the CPU awake for a while (one minute) so the work just started can run. */
    public static void acquireWakeLock(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myhomeview:work").acquire(60_000L);
        }
    }

    /** Erases all the app's data, which also ends the app: the state of a fresh install. */
    public static void clearAppData(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            am.clearApplicationUserData();
        }
    }

    /** This device's push registration token (null before registration). */
    public static String getRegistrationId(Context context) {
        return new AppPrefs(context).getRegistrationId();
    }

    /**
     * Which cameras there are: 2 for front and back (the saved choice applies), 1 for a back
     * camera only, 0 for a front camera only or none.
     */
    public static int getCameraMode(Context context) {
        int count = Camera.getNumberOfCameras();
        if (count >= 2) return 2;
        if (count == 1) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            return info.facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 1 : 0;
        }
        return 0;
    }

    /** Opens the front camera when the setting under frontKey is on, else the back one (or the only one). */
    public static Camera openCamera(Context context, String frontKey) {
        int facing = new AppPrefs(context).getBoolean(frontKey)
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) return Camera.open(id);
        }
        return Camera.open(0);
    }

    /** 0 when the phone rings aloud, 1 when it vibrates, 2 when it is silent. */
    public static int getNotificationMode(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int mode = am == null ? AudioManager.RINGER_MODE_NORMAL : am.getRingerMode();
        if (mode == AudioManager.RINGER_MODE_NORMAL) return 0;
        if (mode == AudioManager.RINGER_MODE_VIBRATE) return 1;
        return 2;
    }

    /** Plays a ToneGenerator tone on the notification stream for durationMs. */
    public static void playTone(int toneType, int durationMs) {
        try {
            ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            tone.startTone(toneType, durationMs);
        } catch (RuntimeException e) {
            CrashReporter.recordException(e);
        }
    }

    public static void playDefaultTone() {
        playTone(ToneGenerator.TONE_PROP_BEEP, 200);
    }

    /** Makes a saved picture or video show in the gallery. */
    public static void scanMediaFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /** The first of the given process names that is running, or null. */
    public static String findRunningProcess(Context context, String[] names) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> running = am == null ? null : am.getRunningAppProcesses();
        if (running == null) return null;
        for (String name : names) {
            for (ActivityManager.RunningAppProcessInfo process : running) {
                if (process.processName.equals(name.trim())) return name;
            }
        }
        return null;
    }

    /** Asks Google's push connection for a heartbeat, so it notices a network change at once. */
    public static void sendHeartbeats(Context context) {
        context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
        context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
    }

    /** The signed-in Google account, or null. */
    public static GoogleSignInAccount getLastAccount(Context context) {
        return GoogleSignIn.getLastSignedInAccount(context);
    }

    public static DriveClient getDriveClient(Context context, GoogleSignInAccount account) {
        return Drive.getDriveClient(context, account);
    }

    public static DriveResourceClient getDriveResourceClient(Context context, GoogleSignInAccount account) {
        return Drive.getDriveResourceClient(context, account);
    }

    // Names the newer version's AppUtils helper is called by.
    public static String getDeviceId(Context context) { return getAndroidId(context); }
    public static String getPushToken(Context context) { return getRegistrationId(context); }
    public static void debug(String tag, String message) { CrashReporter.logField(tag, message); }
    public static void registerDownloadedFile(Context context, String path) { scanMediaFile(context, path); }
    public static boolean isScopedStorage() { return isAndroidQOrAbove(); }

    public static boolean isSignedIn(String tag, Context context) { return isLoggedIn(tag, context); }

    public static void showToast(Context context, int messageResId) {
        android.widget.Toast.makeText(context, messageResId, android.widget.Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(android.app.Activity activity, int messageResId) { showToast(activity, messageResId); }

    public static void showMessageOnView(android.app.Activity activity, android.view.View view, String message) {
        com.google.android.material.snackbar.Snackbar.make(view, message, com.google.android.material.snackbar.Snackbar.LENGTH_SHORT).show();
    }

    // Delegates under the names the newer version's screens call (AppUtils, NetworkChecker).
    public boolean isConnected() { return isNetworkConnected(com.code.bluegeny.myhomeview.CustomBranchApp.getInstance()); }
    public boolean isBannerAllowed() { return isConnected(); }
    /* ---- names the strays call (AppUtils, NetworkChecker), onto the members above ---- */

    public static String currentDateString() {
        return getCurrentDate();
    }

    /** The camera setup (getCameraMode), or -1 when the device has no camera. */
    public static int getCameraState(Context context) {
        return Camera.getNumberOfCameras() > 0 ? getCameraMode(context) : -1;
    }


    public static int getAppVersionCode(Context context) {
        return getVersionCode(context);
    }



    private static String deviceInfo;

    /** Maker, model and Android version, for the comment mail; kept until refreshDeviceInfo. */
    public static String getDeviceInfo() {
        if (deviceInfo == null) deviceInfo = getManufacturer() + " " + getSanitizedModel() + ", Android " + getOsVersion();
        return deviceInfo;
    }

    public static void refreshDeviceInfo() {
        deviceInfo = null;
    }

    public static boolean isKoreanLocale(Context context) {
        return isKorean(context);
    }

    public static void log(String tag, String message) {
        CrashReporter.logField(tag, message);
    }

    /** Full screen: status and navigation bars hidden until swiped in; the drawer closed. */
    public static void applyImmersiveMode(android.app.Activity activity, androidx.drawerlayout.widget.DrawerLayout drawer) {
        if (drawer != null) drawer.closeDrawers();
        activity.getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    public static void applyNormalMode(android.app.Activity activity, androidx.drawerlayout.widget.DrawerLayout drawer) {
        activity.getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * A full-screen ad is due: free users only, every full_admob_interval-th call (the remote
     * setting stored by RemoteConfigManager, 5 without one).
     */
    public static boolean isAdAvailable(Context context) {
        if (com.code.bluegeny.myhomeview.billing.IapManager.isPremium()) return false;
        AppPrefs prefs = new AppPrefs(context);
        int interval = prefs.getInt("full_admob_interval", 5);
        int count = prefs.getInt("full_admob_count", 0) + 1;
        prefs.putInt("full_admob_count", count);
        return interval <= 1 || count % interval == 0;
    }

    /** This device was removed from the account: its stored name goes. */
    public static void clearDeviceSettings(Context context) {
        new AppPrefs(context).removePref("device_name");
    }

    /** Nobody signed in: the viewer cannot run. */
    public static boolean shouldFinishApp(String tag, Context context) {
        boolean finish = new AppPrefs(context).getUserId() == null;
        if (finish) CrashReporter.logField(tag, "no user id: finish");
        return finish;
    }

    public static String getAppName(Context context) {
        return context.getString(com.code.bluegeny.myhomeview.R.string.app_name);
    }

    public static boolean isRewardVideoAllowed() {
        return new RemoteConfigManager().isRewardEnabled();
    }

    private static boolean remoteFlag(String key) {
        return com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getBoolean(key);
    }

    private static String remoteText(String key) {
        return com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getString(key);
    }

    public static boolean isBackgroundFeatureOn() {
        return remoteFlag("background_warning_noti");
    }

    public static boolean isCameraHealthFeatureOn() {
        return remoteFlag("camera_health_noti");
    }

    public static boolean isCameraModeFeatureOn() {
        return remoteFlag("cameramode_off_noti");
    }

    /** No process of this app is in the foreground. */
    public static boolean isAppInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) return true;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName.equals(context.getPackageName())) return false;
        }
        return true;
    }

    /** The camera health check was run on this device. */
    public static boolean isCameraHealthRecommended(Context context) {
        return new AppPrefs(context).getBoolean("camera_health_checked", false);
    }

    public static boolean isCameraModeRunning(Context context) {
        return com.code.bluegeny.myhomeview.mainactivity_service.MainActivity_Service.isRunning;
    }

    public static boolean isLoggedIn(String tag, Context context) {
        return com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser() != null;
    }

    /** Camera mode's alarms need exact alarms, which Android 12 and later let the user turn off. */
    public static boolean hasRequiredSettings(String tag, Context context, boolean askUser) {
        if (Build.VERSION.SDK_INT < 31) return true;
        android.app.AlarmManager alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return alarmManager.canScheduleExactAlarms();
    }

    public static boolean hasDeviceAddress(Context context) {
        String id = getAndroidId(context);
        return id != null && !id.isEmpty();
    }

    /** The system's page of this app's settings (its permissions). */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                android.net.Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isCameraModeUnavailable() {
        return Camera.getNumberOfCameras() == 0;
    }

    /** From Android 10 on, camera mode needs the screen on to keep the camera. */
    public static boolean isScreenAlwaysOnNeeded() {
        return isAndroidQOrAbove();
    }

    public static String getSdkCodeName() {
        return getOsVersion();
    }

    /* the remote switches of the viewer's ads and pages (NetworkChecker) */

    public static boolean isBannerAdEnabled() {
        return remoteFlag("banner_ad_enable");
    }

    public static boolean isFullAdEnabled() {
        return remoteFlag("full_ad_enable");
    }

    public static String getSnsUrlKr() {
        return remoteText("sns_url_kr");
    }

    public static String getSnsUrlEn() {
        return remoteText("sns_url_en");
    }

    public static boolean isGoogleFormRequired() {
        return new RemoteConfigManager().isGoogleFormVisible();
    }

    public static boolean isNoticeEnabled() {
        return remoteFlag("notice_enable");
    }

    public static boolean isRewardVideoEnabled() {
        return isRewardVideoAllowed();
    }

    public static boolean isNativeAdEnabled() {
        return remoteFlag("native_ad_enable");
    }

    public static boolean isNativeBannerEnabled() {
        return remoteFlag("native_banner_enable");
    }

    public static boolean isTopBannerEnabled() {
        return remoteFlag("top_banner_admob");
    }

    public static boolean isBottomBannerEnabled() {
        return remoteFlag("bottom_banner_admob");
    }

    public static boolean isBranchEnabled() {
        return remoteFlag("full_ad_branch");
    }

    public static boolean isSecondFullAdEnabled() {
        return remoteFlag("full_ad_admob");
    }

    public static boolean isThirdFullAdEnabled() {
        return remoteFlag("full_ad_third");
    }

    /** Makes the fetched remote values (the ad switches above) the active ones. */
    public static void prepareFullAd() {
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().activateFetched();
    }

    /** Logs the app's network changes (type and connection) while it runs. */
    public static void startMonitor() {
        final Context context = com.code.bluegeny.myhomeview.CustomBranchApp.getInstance();
        if (context == null) return;
        context.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                CrashReporter.logField("GN_NetworkMonitor", getNetworkType(ctx) + " connected=" + isNetworkConnected(ctx));
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
    // Names the strays call (util/common AppUtils, NetworkChecker): delegates onto the members above.
    /** This device's key under users/{uid}/devices, which the app calls its MAC address. */
    public static String getMacAddress(Context context) { return getAndroidId(context); }
    public static int getAppCode(Context context) { return getVersionCode(context); }
    public static int getSdkVersion() { return Build.VERSION.SDK_INT; }
    public static String getDefaultDeviceName() { return getDeviceName(); }
    public static void logDebug(String tag, String message) { CrashReporter.logField(tag, message); }
    /** Auto-dim follows the auto screen-save setting (on by default). */
    public static boolean isAutoDimEnabled(Context context) { return new SettingsStore(context).getBoolean(SettingsStore.SettingKeys.autoscreensaveKey, true); }
    /** The system's screen-off timeout in ms; throws when the device has none set. */
    public static long getDimTimeoutMs(Context context) throws Settings.SettingNotFoundException { return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT); }
    public String getBandwidthThresholds() { return new RemoteConfigManager().getBandwidthThresholds(); }

    /** Removes a downloaded file and tells the media store it is gone. */
    public static void deleteFile(Context context, String path) {
        if (new java.io.File(path).delete()) scanMediaFile(context, path);
    }
    // Names h14's strays call (util/m4/utils AppUtils, NetworkChecker): delegates onto the members above and Build.
    public static boolean isAndroidQOrAbove() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q; }
    /** Q and later stop background activity starts: services are started in the foreground with a new task. */
    public static boolean requiresNewTaskFlag() { return isAndroidQOrAbove(); }
    public static boolean isForegroundServiceRequired() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O; }
    public static boolean canStartFromBackground() { return !isAndroidQOrAbove(); }
    /** Apps cannot turn Wi-Fi off and on from Q on (WifiManager.setWifiEnabled does nothing). */
    public static boolean isWifiReconnectDisabled() { return isAndroidQOrAbove(); }
    public static boolean hasInternet(String tag, Context context) { return isNetworkConnected(context); }
    public static boolean isNetworkAvailable(String tag, Context context) { return isNetworkConnected(context); }
    public static boolean hasNotificationPermission(Context context) { return androidx.core.app.NotificationManagerCompat.from(context).areNotificationsEnabled(); }
    public static boolean isScreenOverlay(Context context) { return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context); }
    /** The standby screen can be brought up from the background: before Q, or with the overlay permission. */
    public static boolean shouldShowStandby(Context context) { return canStartFromBackground() || isScreenOverlay(context); }
    public static boolean isInPictureInPictureMode(Context context) { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && context instanceof android.app.Activity && ((android.app.Activity) context).isInPictureInPictureMode(); }
    public static void resetFirebaseDatabase(String tag, String userId) { CrashReporter.logField(tag, "reset database connection: " + userId); com.google.firebase.database.FirebaseDatabase.getInstance().goOnline(); }
    public static boolean isNetworkAvailable(Context context) { return isNetworkConnected(context); }
    public static String getVersionName(Context context) { return getAppVersionName(context); }
    /** Camera mode can start from here: a background start is allowed, or the overlay permission lets it. */
    public static boolean canRunCameraMode(Context context) { return shouldShowStandby(context); }
    /** From Q on a remote start waits (counts down) for the user instead of starting camera mode from the background. */
    public static boolean useCountDown() { return isAndroidQOrAbove(); }
    /** Keeps the push token where the GCM registration keeps its registration id. */
    public static void setFcmToken(Context context, String token) { new AppPrefs(context).putString(context.getString(com.code.bluegeny.myhomeview.R.string.GCM_Register_ID), token); }
    /** Notices can be posted without the runtime notification permission (before Android 13). */
    public static boolean canShowNotification() { return Build.VERSION.SDK_INT < 33; }
}

/*
 * Runs the viewer's main screen: a navigation drawer swaps cached fragments into R.id.container,
 * and a ViewFlipper switches between the main page and the CCTV page as connections open and
 * close. A drawer tap only records navSelectedId; the drawer's close listener then acts on it,
 * sometimes after a full-screen ad. Toolbar actions write camera settings to the user database,
 * start MainActivity_Service and finish this activity. Ads and dialogs depend on
 * IapManager.isPremium and on remote flags read through DeviceUtils. onResume attaches the device
 * and viewer message listeners and onPause detaches them; the static isCctvVisible and
 * isAppRunning flags let callbacks check visibility and liveness.
 */
package com.code.bluegeny.myhomeview.activity.viewer_mode.main_activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import android.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pedant.SweetAlert.SweetDialog;

import com.android.billingclient.api.Purchase;
import com.bumptech.glide.Glide;
import com.code.bluegeny.myhomeview.CustomBranchApp;
import com.code.bluegeny.myhomeview.activity.restart_camera_mode.Remote_CameraMode_CountDown_Service;
import com.code.bluegeny.myhomeview.activity.CCTV_Connect_Dialog_Activity;
import com.code.bluegeny.myhomeview.activity.viewer_mode.camera_health.Camera_Health_Analysis_Activity;
import com.code.bluegeny.myhomeview.activity.viewer_mode.gdrive_list_fragment.GoogleDrive_FileList_Activity;
import com.code.bluegeny.myhomeview.google_login.GoogleSignInManager;
import com.code.bluegeny.myhomeview.google_login.google_login_Activity;
import com.code.bluegeny.myhomeview.activity.viewer_mode.login_activity.splash_login.Splash_Login_Activity;
import com.code.bluegeny.myhomeview.broadcast.IapFragment;
import com.code.bluegeny.myhomeview.ads.admob_2040.AdBanner;
import com.code.bluegeny.myhomeview.ads.admob_2040.AdLayoutUtil;
import com.code.bluegeny.myhomeview.ads.InterstitialAd2;
import com.code.bluegeny.myhomeview.ads.admob_2040.BannerAdManager;
import com.code.bluegeny.myhomeview.ads.admob_2040.NativeAdDialog;
import com.code.bluegeny.myhomeview.mainactivity_service.ServiceStarter;
import com.code.bluegeny.myhomeview.mainactivity_service.MainActivity_Service;
import com.code.bluegeny.myhomeview.networkerror_service.NetworkError_Service;
import com.code.bluegeny.myhomeview.reboot_upgrade_cameramode.Recover_CameraMode_CountDown_Service_for_Q;
import com.code.bluegeny.myhomeview.WebPOST.URLhelper;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import de.hdodenhof.circleimageview.CircleImageView;

import adlistener.AdCallback;
import alarm.AlarmHelper;
import banner.BannerAdHelper;
import com.code.bluegeny.myhomeview.R;
import billing.IapHelper;
import com.code.bluegeny.myhomeview.billing.IapManager;
import callback.ActivityNavigator;
import callback.CctvCallback;
import callback.CctvViewCallback;
import cctv.CctvConnectInfo;
import cctv.CctvViewFragment;
import cctv.CctvViewHelper;
import connection.ConnectionListeners;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.code.bluegeny.myhomeview.settings.CameraModeSettingsFragment;
import com.code.bluegeny.myhomeview.broadcast.DeviceListFragment;
import com.code.bluegeny.myhomeview.dialog2.BetaTesterDialog;
import com.code.bluegeny.myhomeview.dialog2.CustomAlertDialog;
import gdrive.DriveAccountInit;
import gdrive.DriveInitCallback;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.dialog.GoogleFormDialog;
import com.code.bluegeny.myhomeview.dialog.TermsDialog;
import com.code.bluegeny.myhomeview.firebase.message.DeviceMessenger;
import message.ShareSender;
import com.code.bluegeny.myhomeview.notification.SimpleNotifier;
import fragments.MotionDetectFragment;
import fragments.PrdMonitoringFragment;
import netinfo.NetworkInfo;
import netinfo.NetworkInfoFetcher;
import com.code.bluegeny.myhomeview.broadcast.NoticeFragment;
import com.code.bluegeny.myhomeview.notice.NoticeChecker;
import permission.PermissionChecker;
import com.code.bluegeny.myhomeview.custom_class.TimedProgressDialog;
import com.code.bluegeny.myhomeview.notification.CameraModeNotifier;
import com.code.bluegeny.myhomeview.dialog2.RewardAdDialog;
import com.code.bluegeny.myhomeview.MainActivity;
import com.code.bluegeny.myhomeview.broadcast.SettingsFragment;
import com.code.bluegeny.myhomeview.Splash_Activity;
import tutorial.TutorialOverlay;
import com.code.bluegeny.myhomeview.broadcast.WebViewFragment;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import core.AppConfig;


/**
 * Implements three callback roles: drawer item selection (onNavigationItemSelected), device
 * messages from the database (onMessage) and viewer messages (onViewerMessage). The two message
 * roles are wired up in onResume and released in onPause.
 */
public class MainActivity_Flipper extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, DeviceMessenger.DeviceMessageCallback, ShareSender.ViewerMessageCallback {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * -99999 means enterCctvMode has not yet saved the navigation bar color. exitCctvMode restores
     * the color only when the field holds something else, so leaving CCTV mode before ever
     * entering it keeps the current color.
     */
    private int savedNavBarColor = -99999;

    /**
     * Static so connection callbacks can read it. Set true in onCreate and onResume and false in
     * onPause and onDestroy. connectCctvWithCallback's onConnected uses it to choose between
     * entering CCTV mode and pausing the stream.
     */
    public static boolean isCctvVisible;
    /**
     * Written by onNavigationItemSelected, selectNavigationItem and restoreNavigationSelection,
     * and read by onNavigationSelected and showExitAdOrDialog. The initial 2 is replaced in
     * onCreate, when restoreNavigationSelection runs.
     */
    public int navSelectedId = 2;
    /**
     * Static liveness flag: true from onCreate and onResume until the end of onDestroy. onMessage
     * checks it before restarting the app on an UPDATE_PREMIUM message.
     */
    public static boolean isAppRunning;

    private Toolbar toolbar;
    private NavigationView navigationView;
    private LinearLayout topAdContainer;
    private LinearLayout bottomAdContainer;

    /**
     * Assigned in onCreateOptionsMenu. enterCctvMode hides these two items and exitCctvMode shows
     * them again; each use is null-checked because the options menu may not exist yet.
     */
    private MenuItem motionMenuItem;
    private MenuItem periodicMenuItem;
    private MenuItem proMenuItem;
    /**
     * Page fragments are created on first use and reused on later visits, so a page keeps the same
     * instance for the activity's lifetime. onDestroy drops the references.
     */
    private DeviceListFragment deviceListFragment;
    private CctvViewFragment cctvViewFragment;

    private WebViewFragment manualFragment;
    private NoticeFragment noticeFragment;
    private WebViewFragment faqFragment;
    private SettingsFragment settingsFragment;
    private DeviceListFragment cameraShareFragment;
    private CameraModeSettingsFragment cameraFragment;
    private IapFragment premiumUpgradeFragment;

    /**
     * Shared by the motion, periodic and switch-camera paths. Each path dismisses any showing
     * instance and builds a new one, so at most one exact-alarm prompt is on screen at a time.
     */
    private CustomAlertDialog cameraScheduleDialog;

    /**
     * SystemClock.elapsedRealtime stamps used for a 2000 ms debounce on the three toolbar actions.
     * Cancel buttons reset the motion, periodic and switch stamps to 0 so an immediate retry is
     * not blocked.
     */
    private long lastMotionClickTime = 0;
    private long lastPeriodicClickTime = 0;
    private long lastSwitchClickTime = 0;

    /**
     * Back presses within 1000 ms of the last accepted one are ignored, measured with
     * elapsedRealtime so wall-clock changes have no effect.
     */
    private long lastBackPressTime = 0;
    /**
     * Progress dialogs for the three camera-mode starts. Each is set to null after it is dismissed
     * on success or failure and is rebuilt on the next attempt.
     */
    private TimedProgressDialog switchCameraProgress = null;
    private TimedProgressDialog motionProgressDialog = null;
    private TimedProgressDialog periodicProgressDialog = null;
    private ViewFlipper viewFlipper;
    /**
     * Set when a full-screen ad shown after a CCTV session closes with completed = true. While
     * set, showExitAdOrDialog drops its session-interval reason for showing the native exit ad.
     */
    private boolean ratingDone = false;
    /**
     * True between enterCctvMode and exitCctvMode. It routes the back key to the CCTV fragment,
     * forwards resume, pause and stop to it, allows picture-in-picture and switches orientation
     * handling.
     */
    private boolean inCctvView = false;
    /**
     * Filled only by updateDeviceName from the database. onResume compares it with the locally
     * stored name and pushes the stored one to the header when they differ.
     */
    private String deviceName = null;
    /**
     * Header text showing the paid or free label, set in updateLoginState; it must be assigned
     * before that call in onCreate.
     */
    public TextView connectionStatusView;
    public RelativeLayout snackbarContainer;
    /**
     * The connection listeners read these fields when they fire rather than capturing the
     * argument, so they reach whichever listener was stored most recently.
     */
    private CctvCallback cctvCallback;
    private CctvViewCallback cctvViewCallback;
    private BetaTesterDialog betaTesterDialog;
    private CustomAlertDialog recommendDialog;
    private CustomAlertDialog purchaseFailDialog;
    private CustomAlertDialog permissionDialog;
    private CustomAlertDialog motionGdriveDialog;
    private CustomAlertDialog periodicGdriveDialog;
    private CustomAlertDialog driveAuthDialog;
    private RewardAdDialog adDialog;
    private CustomAlertDialog logoutDialog;
    private CustomAlertDialog simpleDialog;
    private RewardAdDialog rewardVideoDialog;
    private TutorialOverlay tutorialOverlay;

    /**
     * Each result callback is stored here and set back to null after its first onSuccess or
     * onFailed, so a late second completion reaches no one.
     */
    public SwitchCameraCallback switchCameraCallback;
    public MotionDetectCallback motionCallback;
    public PeriodicMonitorCallback periodicCallback;

    private SweetDialog sweetDialog;
    private Button logoutButton;
    private TextView appVersionView;
    private IapHelper iapHelper;
    private ActivityNavigator reportingTracker;
    /**
     * Created in onResume only when null and stopped and nulled in onPause, so exactly one pair is
     * live per resumed period.
     */
    DeviceMessenger deviceMessageListener;
    ShareSender viewerMessageListener;
    private NoticeChecker noticeLoader;
    private BannerAdHelper bannerAdHelper;
    private TermsDialog termsDialog;

    /**
     * Native banner loader and native exit-ad dialog. Both are created in loadNativeAds for free
     * users and released in destroyAllAds, in onDestroy and when loadNativeAds runs for a premium
     * user.
     */
    private BannerAdManager nativeAdLoader;
    private NativeAdDialog nativeAdDialog;
    /**
     * In the AdMob branch of the banner loaders, admobBannerTop fills bottomAdContainer and
     * admobBannerBottom fills topAdContainer. enterCctvMode and exitCctvMode hide and show only
     * admobBannerBottom.
     */
    private AdBanner admobBannerTop;
    private AdBanner admobBannerBottom;
    /**
     * Banner objects for the non-AdMob branch: interstitialAdMain fills bottomAdContainer and
     * interstitialAdSecondary fills topAdContainer. interstitialAdSecondary is also hidden and
     * shown with CCTV mode.
     */
    private AdBanner interstitialAdMain;
    private AdBanner interstitialAdSecondary;
    /**
     * Taken from the application's shared ad manager in refreshFullScreenAd. When it is null,
     * showFullScreenAd calls onAdClosed(false) at once, so callers continue their flow without an
     * ad.
     */
    private InterstitialAd2 fullScreenAd;

    /**
     * Created in onCreate and nulled in onDestroy. Click logging, camera-setting writes and name
     * loading are skipped while it is null.
     */
    UserDatabase databaseHelper;
    /**
     * The navigation drawer's menu, not the toolbar options menu; updateSnsMenuItem returns early
     * until it is assigned.
     */
    private Menu menu;
    private DeviceUtils networkHelper;
    private View tutorialAnchorView;
    private TextView deviceNameView;

    /**
     * One-shot result of switchCamera. onSuccess runs only after the database write succeeds;
     * onFailed runs only when the camera state reads as -1.
     */
    interface SwitchCameraCallback
    {
        void onFailed();
        void onSuccess();
    }

    /**
     * One-shot result of startMotionDetection; onFailed runs synchronously when camera mode is
     * reported unavailable.
     */
    interface MotionDetectCallback
    {
        void onFailed();
        void onSuccess();
    }

    /**
     * One-shot result of startPeriodicMonitoring, with the same contract as the motion callback.
     */
    interface PeriodicMonitorCallback
    {
        void onFailed();
        void onSuccess();
    }

    /**
     * Holds an intent action name and two extra keys as static strings.
     */
    public abstract static class MotionDetectConnect {
        public static String action = "MOTION_DETECT_CONNECT";

        public abstract static class Extras {
            public static String macAddress = "MOTION_MACADDRESS";
            public static String deviceName = "MOTION_DEVICENAME";
        }
    }


    /**
     * Connects to an owned camera through cctvViewFragment and routes its three events. Nothing
     * happens, and the callback hears nothing, when the activity is finishing or the fragment is
     * gone. On connect it logs the connection, marks the user free or premium, notifies the
     * callback and enters CCTV mode or pauses. On close it notifies, clears alerts, offers an ad
     * or rating prompt and returns to the main page.
     */
    final void connectCctvWithCallback(CctvConnectInfo connectInfo, final CctvCallback callback) {
        if (!isActivityAlive()) return;
        if (cctvViewFragment == null) return;

        cctvCallback = callback;
        // Values are captured at call time, so the later database write uses the MAC and uid that
        // were current when the connection started.
        final String macAddress = connectInfo.macAddress;
        final String userKey = new AppPrefs(this).getCurrentUid();

        cctvViewFragment.connect(connectInfo, new ConnectionListeners.ConnectedListener() {
            @Override
            public void onConnected() {
                CrashReporter.logDebug("GN_MainActivity_flip", "onSuccessConnected()");
                if (isActivityAlive()) {
                    // A null uid skips only the database writes; the callback and the mode change
                    // below still run.
                    if (userKey != null) {
                        new UserDatabase().recordConnection(MainActivity_Flipper.this, userKey, macAddress, DeviceUtils.currentDateString());
                        if (!IapManager.isPremium()) {
                            new UserDatabase().markFreeUser(userKey);
                        } else {
                            new UserDatabase().markPremiumUser(userKey);
                        }
                    }
                }
                if (cctvCallback != null) cctvCallback.onConnected();
                // isCctvVisible is false after onPause, so a connection that completes in the
                // background pauses the stream instead of flipping to the CCTV page.
                if (isCctvVisible) {
                    enterCctvMode();
                } else {
                    pauseCctvStream("GN_MainActivity_flip", "onSuccessConnected(): MainActivity is not visible");
                }
            }
        }, new ConnectionListeners.CloseChannelListener() {
            @Override
            public void onCloseChannel() {
                CrashReporter.logDebug("GN_MainActivity_flip", "onCloseChannel()");
                if (cctvCallback != null) cctvCallback.onClosed();
            }
        }, new CctvViewHelper.CctvCloseListener() {
            @Override
            public void onClose(boolean success) {
                DeviceUtils.log("GN_MainActivity_flip", "onCCTVFinishListener()");
                if (cctvCallback != null) cctvCallback.onFinished(success);
                CrashReporter.logDebug("GN_MainActivity_flip", "onCCTVFinishListener(): Call onDestroyed()");
                // Alerts are cleared only while the device list fragment reports itself visible.
                if (DeviceListFragment.isListVisible()) SimpleNotifier.clearAlerts(MainActivity_Flipper.this);
                // Runs before exitCctvMode, while the CCTV page is still displayed; the success
                // flag is passed on as one reason to show a full-screen ad.
                showAdOrRatingDialog(success);
                exitCctvMode();
            }
        });

        // onStarted is sent after connect returns, so the caller hears onStarted after the
        // listeners are registered.
        if (cctvCallback != null) cctvCallback.onStarted();
    }

    /**
     * Puts this device into plain camera mode. It stops a running MainActivity_Service, checks the
     * camera state, writes the camera-mode flags to the database and, once the write succeeds,
     * restarts the service and reports success. isShown = true is the path taken from
     * onActivityResult, where a re-entry message may be sent.
     */
    private void switchCamera(final boolean isShown, final SwitchCameraCallback callback) {
        switchCameraCallback = callback;
        // Reaching this with the service running is recorded as a non-fatal exception; the service
        // is then stopped before the settings are rewritten.
        if (MainActivity_Service.isRunning) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Switch_Camera() isShown=True, but executed."));
            Intent switchCameraModeIntent = new Intent(this, MainActivity_Service.class);
            stopService(switchCameraModeIntent);
        }

        // The default of 2 is kept when getCameraState throws, so only an explicit -1 aborts.
        // Example: getCameraState throws, the catch logs it, cameraState stays 2 and the switch
        // continues.
        int cameraState = 2;
        try {
            cameraState = DeviceUtils.getCameraState(this);
            CrashReporter.logDebug("GN_MainActivity_flip", "Switch_Camera(): camera_state = " + cameraState);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        // Failure is reported synchronously; no database write or service start follows.
        if (cameraState == -1) {
            if (!isDestroyed() && !isFinishing())
                Toast.makeText(getApplicationContext(), R.string.camera_mode_start_failed, Toast.LENGTH_SHORT).show();
            if (switchCameraCallback != null) {
                switchCameraCallback.onFailed();
                switchCameraCallback = null;
            }
            return;
        }

        CrashReporter.logDebug("GN_MainActivity_flip", "Switch_Camera()");
        String userKey = new AppPrefs(this).getUserKey("GN_MainActivity_flip");
        SettingsStore tempSettings = new SettingsStore(this);
        // The photo report interval is reset to "60" on every switch into camera mode.
        tempSettings.saveString("SET_PHOTOREPORT_TIME_KEY", "60");
        // One-shot suppression: when send_ReCCTVMode_msg is false, this switch skips the "RE:"
        // date and the notifier message, and the flag is set back to true so the next switch sends
        // them.
        final boolean sendMsg = new AppPrefs(this).getBoolean("send_ReCCTVMode_msg", true);
        Map<String, Object> cameraSettings = new HashMap<>();
        cameraSettings.put("OnConnect", true);
        cameraSettings.put("Camera_mode", true);
        cameraSettings.put("Motion_Detect", false);
        cameraSettings.put("Report_PIC_Enable", false);
        if (isShown) {
            if (sendMsg) {
                cameraSettings.put("Last_connectDate", "RE:" + DeviceUtils.currentDateString());
            } else {
                new AppPrefs(this).putBoolean("send_ReCCTVMode_msg", true);
            }
        }

        // With databaseHelper null nothing is written and the callback is never called, so callers
        // depend on their progress timeouts.
        if (databaseHelper != null) {
            databaseHelper.updateCameraSettings(this, userKey, cameraSettings, new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    // A failed write calls neither onSuccess nor onFailed; callers' 10000 ms
                    // progress timeouts are the only feedback.
                    if (task.isSuccessful()) {
                        if (isShown) {
                            if (sendMsg) {
                                // The notifier message goes out only on the isShown path with
                                // sendMsg still true.
                                CameraModeNotifier.send("GN_MainActivity_flip", MainActivity_Flipper.this, "0000", "NONE", false);
                            } else {
                                new AppPrefs(MainActivity_Flipper.this).putBoolean("send_ReCCTVMode_msg", true);
                            }
                        }
                        if (switchCameraCallback != null) {
                            switchCameraCallback.onSuccess();
                            switchCameraCallback = null;
                        }
                        // Starts the service only when its isRunning flag is not set.
                        if (!MainActivity_Service.isRunning)
                            ServiceStarter.Launcher.start(MainActivity_Flipper.this);
                    }
                }
            });
        }
    }


    /**
     * Only refreshes the user's settings from the database, and only while the activity is alive.
     */
    private void showRatingPrompt()
    {
        if ( !isActivityAlive() ) return;

        new UserDatabase().refreshSettings(this);
    }

    /**
     * Acts on navSelectedId, which must be set first by onNavigationItemSelected,
     * selectNavigationItem or restoreNavigationSelection. Page entries hand a fragment cached in a
     * field to a transaction on R.id.container, so returning to a page reuses the same
     * instance. Other entries open dialogs, activities or intents. Clicks are logged only when
     * databaseHelper exists.
     */
    private void onNavigationSelected()
    {
        FragmentTransaction transaction;
        String pageTitle = "";
        // Read once per selection for the click logs below; getUserKey takes a tag used for
        // logging.
        String userKey = new AppPrefs(this).getUserKey("GN_MainActivity_flip");
        String macAddress =DeviceUtils.getMacAddress(this);

        // Notice page: the bottom ad may show, the cached fragment is swapped in, and the notice
        // is marked read only when noticeLoader exists, which setupNoticeListener may leave null.
        if (navSelectedId == R.id.nav_notice)
        {
            CrashReporter.logDebug("GN_MainActivity_flip", " onNavigationItemSelected: Notice");
            if (databaseHelper != null) databaseHelper.logButtonClick(userKey, macAddress, "Info Navigation Menu Button Click");

            setBottomAdVisible(true);
            pageTitle = getString(R.string.Nav_Info);
            getSupportActionBar().setTitle(pageTitle);
            setTitle(R.string.Nav_Info);
            if (noticeFragment == null) noticeFragment = new NoticeFragment();
            transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.container, noticeFragment).commit();
            if (noticeLoader != null) {
                noticeLoader.markRead(MainActivity_Flipper.this, "0");
                setNoticeBadgeVisible(false);
            }
        }
        else if (navSelectedId == R.id.nav_shop)
        {
            CrashReporter.logDebug("GN_MainActivity_flip", "onNavigationItemSelected: Premium Upgrade Menu");
            if (databaseHelper != null) databaseHelper.logButtonClick(userKey, macAddress, "Shop Navigation Menu Button Click");

            // The shop entry returns early, since showPremiumUpgrade sets its own title and
            // fragment.
            showPremiumUpgrade();
            return;
        }
        else if (navSelectedId == R.id.nav_switch_camera)
        {
            // No click is logged here because showSwitchCameraDialog logs its own click.
            showSwitchCameraDialog();
        }
        else if (navSelectedId == R.id.nav_device_list) {
            if (databaseHelper != null) databaseHelper.logButtonClick(userKey, macAddress, "Device List Navigation Menu Button Click");
            CrashReporter.logDebug("GN_MainActivity_flip", " onNavigationItemSelected: Device List");
            showDeviceList();
        } else if (navSelectedId == R.id.nav_shared_cameras) {
            if (databaseHelper != null) databaseHelper.logButtonClick(userKey, macAddress, "Shared Camera List Menu Button Click");
            CrashReporter.logDebug("GN_MainActivity_flip", " onNavigationItemSelected: Device List");
            showSharedCameras();
        } else if (navSelectedId == R.id.nav_google_drive) {
            CrashReporter.logDebug("GN_MainActivity_flip", " onNavigationItemSelected: Google Drive");
            if (databaseHelper != null) databaseHelper.logButtonClick(userKey, macAddress, "Google Drive Navigation Menu Button Click");

            if (!isFinishing() && !isDestroyed()) GoogleDrive_FileList_Activity.Launcher.launch(this);
        } else if (navSelectedId == R.id.nav_camera_health) {
            // Version code and SDK level are passed as strings. The device name falls back to
            // DeviceUtils.getDefaultDeviceName() when none is stored.
            Camera_Health_Analysis_Activity.CameraHealthLauncher.start(this, DeviceUtils.getMacAddress(this), String.valueOf(DeviceUtils.getAppVersionCode(this)), String.valueOf(DeviceUtils.getSdkVersion()), new AppPrefs(this).getString("device_name", DeviceUtils.getDefaultDeviceName()));
        } else if (navSelectedId == R.id.nav_setting) {
            CrashReporter.logDebug("GN_MainActivity_flip", " onNavigationItemSelected: Setting");
            if (databaseHelper != null) databaseHelper.logButtonClick(userKey, macAddress, "Setting Navigation Menu Button Click");

            showSettings();
        } else if (navSelectedId == R.id.nav_recommend) {
            if (databaseHelper != null) databaseHelper.logButtonClick(userKey, macAddress, "Recommend & Credit Navigation Menu Button Click");
            CrashReporter.logDebug("GN_MainActivity_flip", " onNavigationItemSelected : Recommend App");
            getString(R.string.recommend_title);

            // Premium users get a plain recommendation dialog; free users get a reward-ad dialog.
            // Either way any showing instance is dismissed and replaced.
            if (IapManager.isPremium()) {
                if (recommendDialog != null && recommendDialog.isShowing()) recommendDialog.dismiss();
                recommendDialog = null;
                recommendDialog = new CustomAlertDialog(this);
                recommendDialog.setMessage(R.string.recommend_title);
                recommendDialog.show();
            } else {
                if (adDialog != null && adDialog.isShowing()) adDialog.dismiss();
                adDialog = null;
                adDialog = new RewardAdDialog(this);
                adDialog.show();
            }
        } else if (navSelectedId == R.id.nav_send_comment) {
            CrashReporter.logDebug("GN_MainActivity_flip", " onNavigationItemSelected : Send Comment");
            if (databaseHelper != null) databaseHelper.logButtonClick(userKey, macAddress, "Send Comment Navigation Menu Button Click");
            try {
                String userName = new AppPrefs(this).getUserName();
                String deviceInfo = DeviceUtils.getDeviceInfo();
                DeviceUtils.refreshDeviceInfo();
                String commentBody = getString(R.string.comment_body, userName, deviceInfo);
                String chooserTitle = getString(R.string.send_comment_chooser);

                // ACTION_SENDTO with a mailto: URI offers only email apps in the chooser; any
                // exception, including a missing handler, is caught and logged.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "To SeeCiTV");
                intent.putExtra(Intent.EXTRA_TEXT, commentBody);
                startActivity(Intent.createChooser(intent, chooserTitle));
            } catch (Exception e) {
                CrashReporter.logException("GN_MainActivity_flip", e);
            }
        } else if (navSelectedId == R.id.nav_rate) {
            CrashReporter.logDebug("GN_MainActivity_flip", " onNavigationItemSelected : Evaluation");
            if (databaseHelper != null) databaseHelper.logButtonClick(userKey, macAddress, "Rate Navigation Menu Button Click");
            AnalyticsLogger.logNavigation("Navigation Menu Rating");
            String packageName = getPackageName();
            // The market: scheme opens the store app; when no app handles it, the
            // ActivityNotFoundException falls back to the web page for the same package id.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        } else if (navSelectedId == R.id.nav_manual) {
            CrashReporter.logDebug("GN_MainActivity_flip", " onNavigationItemSelected : Manual");
            if (databaseHelper != null) databaseHelper.logButtonClick(userKey, macAddress, "Manual Navigation Menu Button Click");
            // The page address comes from a Base64 string in URLhelper decoded with
            // Base64.DEFAULT; the Korean locale picks the KR variant.
            String siteAddr = "";
            setBottomAdVisible(true);
            if (DeviceUtils.isKoreanLocale(this)) {
                siteAddr = new String(Base64.decode(URLhelper.FAQKR(), Base64.DEFAULT));
            } else {
                siteAddr = new String(Base64.decode(URLhelper.FAQEN(), Base64.DEFAULT));
            }
            pageTitle = getString(R.string.manual_title);
            getSupportActionBar().setTitle(pageTitle);
            // The cached fragment receives the URL each time, so a revisit loads the address
            // chosen by the current locale.
            if (manualFragment == null) manualFragment = new WebViewFragment();
            manualFragment.setUrl(siteAddr);
            transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.container, manualFragment).commit();
        } else if (navSelectedId == R.id.nav_faq) {
            if (databaseHelper != null) databaseHelper.logButtonClick(userKey, macAddress, "FAQ Navigation Menu Button Click");
            setBottomAdVisible(true);
            String siteAddr = "";
            if (DeviceUtils.isKoreanLocale(this)) {
                siteAddr = new String(Base64.decode(URLhelper.FAQKR(), Base64.DEFAULT));
            } else {
                siteAddr = new String(Base64.decode(URLhelper.FAQEN(), Base64.DEFAULT));
            }
            pageTitle = getString(R.string.faq_title);
            getSupportActionBar().setTitle(pageTitle);
            if (faqFragment == null) faqFragment = new WebViewFragment();
            faqFragment.setUrl(siteAddr);
            transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.container, faqFragment).commit();
        } else if (navSelectedId == R.id.nav_sns) {
            CrashReporter.logDebug("GN_MainActivity_flip", " onNavigationItemSelected : SNS");
            AnalyticsLogger.logSimpleEvent("FORUM_MENU_CLICK");
            String facebookUrl;
            Uri webpage;
            Intent viewIntent;
            if (databaseHelper != null) databaseHelper.logButtonClick(userKey, macAddress, "SNS Navigation Menu Button Click");
            // The SNS link is chosen by locale. A null or empty URL shows a toast, and a URL with
            // no resolving activity does nothing.
            if (DeviceUtils.isKoreanLocale(this)) {
                DeviceUtils urlChecker = new DeviceUtils();
                facebookUrl = urlChecker.getSnsUrlKr();
                if (facebookUrl == null || facebookUrl.isEmpty()) {
                    if (!isDestroyed() && !isFinishing())
                        Toast.makeText(getApplicationContext(), R.string.sns_unavailable, Toast.LENGTH_SHORT).show();
                } else {
                    webpage = Uri.parse(facebookUrl);
                    viewIntent = new Intent(Intent.ACTION_VIEW, webpage);
                    if (viewIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(viewIntent);
                    }
                }
            } else {
                DeviceUtils urlChecker = new DeviceUtils();
                facebookUrl = urlChecker.getSnsUrlEn();
                if (facebookUrl == null || facebookUrl.isEmpty()) {
                    if (!isDestroyed() && !isFinishing())
                        Toast.makeText(getApplicationContext(), R.string.sns_unavailable, Toast.LENGTH_SHORT).show();
                } else {
                    webpage = Uri.parse(facebookUrl);

                    viewIntent = new Intent(Intent.ACTION_VIEW, webpage);
                    if (viewIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(viewIntent);
                    }
                }
            }
        } else if (navSelectedId == R.id.nav_beta_tester) {
            CrashReporter.logDebug("GN_MainActivity_flip", " onNavigationItemSelected : Beta Tester");
            if (databaseHelper != null) databaseHelper.logButtonClick(userKey, macAddress, "Beta Tester Navigation Menu Button Click");
            // A new beta-tester dialog is built on every selection.
            betaTesterDialog = new BetaTesterDialog(this);
            betaTesterDialog.show();
        } else if (navSelectedId == R.id.nav_terms) {
            if (databaseHelper != null) databaseHelper.logButtonClick(userKey, macAddress, "Terms and Service Navigation Menu Button Click");
            // The terms dialog is built once and shown only when it is not already on screen.
            if (termsDialog == null) {
                termsDialog = new TermsDialog(this);
            }
            if (!termsDialog.isShowing()) termsDialog.show();
        }
    }

    /**
     * Needs a Firebase user; without one the image is left as is. Glide loads the Google account
     * photo into the header icon.
     */
    private void loadProfilePhoto(CircleImageView icon)
    {
        try {
            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
            if (firebaseUser == null) return;

            // getLastSignedInAccount can return null; the resulting exception lands in the catch
            // and the icon keeps its default image.
            Uri userPhoto = GoogleSignIn.getLastSignedInAccount(this).getPhotoUrl();
            if (userPhoto != null) {
                Glide.with(getApplicationContext()).load(userPhoto).into(icon);
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * Logs the click and replaces any showing logout dialog with a new one; confirming hands the
     * user key to LogoutClickListener and cancelling only dismisses.
     */
    private void logout()
    {
        CrashReporter.logDebug("GN_MainActivity_flip", "Logout()");
        String userKey = new AppPrefs(this).getUserKey("GN_MainActivity_flip");
        String macAddress = DeviceUtils.getMacAddress(this);
        if (databaseHelper != null) databaseHelper.logButtonClick(userKey, macAddress, "Logout Menu Button Click");
        if (logoutDialog != null && logoutDialog.isShowing()) logoutDialog.dismiss();
        logoutDialog = null;
        logoutDialog = new CustomAlertDialog(this);
        logoutDialog.setMessage(R.string.logout_notice);

        logoutDialog.setConfirmListener(new LogoutClickListener(this, userKey));
        logoutDialog.setCancelListener( new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetDialog sDialog) {
                CrashReporter.logDebug("GN_MainActivity_flip", "onOptionsItemSelected: logout Dialog CANCEL");
                sDialog.dismiss();
            }
        });
        logoutDialog.show();
    }

    /**
     * Shows the settings page; setBottomAdVisible(true) makes the ad visible only for free users.
     */
    private void showSettings()
    {
        setBottomAdVisible(true);
        String pageTitle = getString(R.string.settings_title);
        getSupportActionBar().setTitle(pageTitle);
        setTitle(R.string.settings_title);
        if (settingsFragment == null) settingsFragment = new SettingsFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container, settingsFragment).commit();
    }

    /**
     * The bottom ad is hidden when the banner-ad flag is on and requested otherwise.
     */
    private void showSharedCameras()
    {
        DeviceUtils networkChecker = new DeviceUtils();
        if (networkChecker.isBannerAdEnabled()) {
            setBottomAdVisible(false);
        } else {
            setBottomAdVisible(true);
        }

        String pageTitle = getString(R.string.shared_camera_title);
        getSupportActionBar().setTitle(pageTitle);
        setTitle(R.string.shared_camera_title);
        if (cameraShareFragment == null) cameraShareFragment = new DeviceListFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The tag "GN_CamShare_Main_frg" lets the fragment manager find this fragment by tag.
        transaction.replace(R.id.container, cameraShareFragment, "GN_CamShare_Main_frg").commit();
    }


    /**
     * Finishes first, then starts the login screen with flags that clear the task, so the login
     * activity becomes the root and back does not return here.
     */
    final void redirectToLogin()
    {
        CrashReporter.logDebug("GN_MainActivity_flip", "Redirect_LoginActivity()");
        finish();

        Intent redirectIntent = new Intent(this, google_login_Activity.class);
        redirectIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(redirectIntent);
    }

    /**
     * Requests an ID token for the web client ID, the email and the drive.file scope. The token is
     * what onActivityResult turns into a Firebase credential under request code 9008.
     */
    private void startGoogleSignIn() {
        String clientId = getString(R.string.web_client_id);
        Scope driveScope = new Scope("https://www.googleapis.com/auth/drive.file");
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(clientId)
                .requestEmail()
                .requestScopes(driveScope)
                .build();

        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, options);
        Intent signIn = googleSignInClient.getSignInIntent();
        startActivityForResult(signIn, 9008);
    }

    /**
     * navID must exist in the drawer menu, since findItem returns null otherwise. Unlike a drawer
     * tap, the action runs at once instead of waiting for the drawer to close.
     */
    public void selectNavigationItem(int navID)
    {
        MenuItem selectNavItem = navigationView.getMenu().findItem(navID);
        navSelectedId = selectNavItem.getItemId();
        onNavigationSelected();
    }

    /**
     * The stored value is a menu index from findMenuIndex, not an item id. -1 (nothing saved) and
     * 2 both select the device list; any other value goes through getItem. Example: a stored 5
     * selects the item at index 5, and an index outside the menu throws.
     */
    public void restoreNavigationSelection() {
        int navSelCode = new AppPrefs(this).getInt("nav_selc_id", -1);

        if (navSelCode == -1 || navSelCode == 2) navSelectedId = navigationView.getMenu().findItem(R.id.nav_device_list).getItemId();
        else {
            navSelectedId = navigationView.getMenu().getItem(navSelCode).getItemId();
        }
        onNavigationSelected();
    }

    /**
     * Called when a CCTV session closes. Premium users and finishing activities see nothing. The
     * first eligible session gets the reward-video or ad dialog once; later sessions may get a
     * full-screen ad.
     */
    public void showAdOrRatingDialog(final boolean success)
    {
        CrashReporter.logDebug("GN_MainActivity_flip", "Show_Admob_Full_OR_RecommendRatingDialog()");
        if ( isDestroyed() || isFinishing() ) return;
        if ( IapManager.isPremium() ) return;

        // show_ask_rating_noti starts true and is set false on first use, so this branch runs once
        // per install.
        boolean show_rating_msg = new AppPrefs(this).getBoolean("show_ask_rating_noti", true);
        // The rating branch runs only when launchCount is at least 1, rating is not disabled and
        // the preference is still true. Example: launchCount 0 falls to the ad branch.
        if (!(AppConfig.launchCount < 1 || AppConfig.ratingDisabled || !show_rating_msg)) {
            new AppPrefs(this).putBoolean("show_ask_rating_noti", false);
            showRewardVideoOrAd();

        } else {
            // A full-screen ad is requested when ads are available, when the remote full-ad flag
            // is on, or when the session ended successfully.
            boolean shouldShow = DeviceUtils.isAdAvailable(this);
            boolean clickedHalfTime = new DeviceUtils().isFullAdEnabled();

            if (shouldShow || clickedHalfTime || success) {
                showFullScreenAd(new AdCallback() {
                    @Override
                    public void onAdClosed(boolean completed) {
                        // ratingDone is set only for a completed ad and later suppresses the
                        // session-interval native exit ad.
                        if (completed) ratingDone = true;
                    }

                    @Override
                    public void onAdFailed() {
                        if (!isActivityAlive()) return;
                        refreshFullScreenAd();
                    }

                    @Override
                    public void onAdShown() {

                    }
                });
            }
        }
    }

    /**
     * Shows the container only when asked, the user is not premium and the container exists; every
     * other case with a container sets GONE, so premium users never see it.
     */
    public void setTopAdVisible(boolean visible)
    {
        if ( visible && !IapManager.isPremium() && topAdContainer != null ) topAdContainer.setVisibility(View.VISIBLE);
        else if ( topAdContainer != null ) topAdContainer.setVisibility(View.GONE);
    }

    public void setBottomAdVisible(boolean visible)
    {
        if ( visible && !IapManager.isPremium() && bottomAdContainer != null )bottomAdContainer.setVisibility(View.VISIBLE);
        else if ( bottomAdContainer != null ) bottomAdContainer.setVisibility(View.GONE);
    }

    /**
     * With isPreloaded, the full-screen ad runs first and AdShowListener receives the connection
     * info and listener; otherwise the connection starts at once.
     */
    public void connectCctv(boolean isPreloaded, final CctvConnectInfo cctvConnectInfo, final CctvCallback cctvListener) {
        if (isPreloaded) {
            showFullScreenAd(new AdShowListener(MainActivity_Flipper.this, cctvConnectInfo, cctvListener));
        } else {
            connectCctvWithCallback(cctvConnectInfo, cctvListener);
        }
    }

    /**
     * Shared-camera counterpart of connectCctv. After the ad closes, shown or not, the connection
     * starts; a shown ad also records an analytics event and the shown_ads_startpage flag.
     */
    public void connectCctvWithAd(boolean isPreloaded, final CctvConnectInfo cctvInfo, final CctvViewCallback cctvListener)
    {
        if ( isPreloaded )
        {
            showFullScreenAd(new AdCallback() {
                @Override
                public void onAdClosed(boolean displayed) {
                    if (!isActivityAlive()) return;
                    if (displayed) {
                        AnalyticsLogger.logEvent("ADS_SHOW_BEFORE_CCTV", "TYPE", "SHOWN_AGAIN");
                        new AppPrefs(MainActivity_Flipper.this).putBoolean("shown_ads_startpage", true);
                    }

                    connectCctvInternal(cctvInfo, cctvListener);
                }

                // onAdFailed only reloads the full-screen ad.
                @Override
                public void onAdFailed() {
                    if (!isActivityAlive()) return;
                    refreshFullScreenAd();
                }

                @Override
                public void onAdShown() {

                }
            });
        }
        else
        {
            connectCctvInternal(cctvInfo, cctvListener);
        }
    }

    /**
     * Connects to a camera shared by another user. The connection is recorded under the owner's
     * uid and MAC, while the free or premium mark goes on the viewer's own uid. Unlike
     * connectCctvWithCallback, it sends no onStarted and enters CCTV mode without checking
     * isCctvVisible.
     */
    public void connectCctvInternal(final CctvConnectInfo cctvInfo, final CctvViewCallback callback)
    {
        if (!isActivityAlive()) return;
        if (cctvViewFragment == null) return;

        cctvViewCallback = callback;
        final String macAddress = cctvInfo.macAddress;
        // Only this viewer's uid is null-checked before the database writes; cctvInfo.ownerUid is
        // used as given.
        final String userKey = new AppPrefs(MainActivity_Flipper.this).getCurrentUid();

        cctvViewFragment.connectShared(cctvInfo, new ConnectionListeners.ConnectedListener() {
                    @Override
                    public void onConnected() {
                        if (isActivityAlive() && userKey != null) {
                            new UserDatabase().recordConnection(MainActivity_Flipper.this, cctvInfo.ownerUid, cctvInfo.macAddress, DeviceUtils.currentDateString());
                            if (!IapManager.isPremium()) new UserDatabase().markFreeUser(userKey);
                            else new UserDatabase().markPremiumUser(userKey);
                        }
                        if (cctvViewCallback != null) cctvViewCallback.onConnected();
                        enterCctvMode();
                    }
                }, new ConnectionListeners.CloseChannelListener() {
                    @Override
                    public void onCloseChannel() {
                        if (cctvViewCallback != null) cctvViewCallback.onClosed();
                    }
                }, new CctvViewHelper.CctvCloseListener() {
                    @Override
                    public void onClose(boolean wasSuccessful) {
                        if (cctvViewCallback != null) cctvViewCallback.onFinished(wasSuccessful);
                        CrashReporter.logDebug("GN_MainActivity_flip", "cctv_view_new_class.onCCTVCloseListener(): Call onDestroyed()");
                        // Alerts are cleared here only while DeviceListFragment reports sharing as
                        // active.
                        if ( DeviceListFragment.isSharingActive()) SimpleNotifier.clearAlerts(MainActivity_Flipper.this);
                        showAdOrRatingDialog(wasSuccessful);
                        exitCctvMode();
                    }
                }
        );
    }


    /**
     * Pauses through the fragment when it exists; TAG and from are accepted but not used.
     */
    public void pauseCctvStream(String TAG, String from)
    {
        if (cctvViewFragment != null) cctvViewFragment.pauseStream();
    }


    /**
     * The drawer's SNS entry is visible only when the locale's URL is non-null and non-empty,
     * matching the check that onNavigationSelected makes before opening it.
     */
    public void updateSnsMenuItem()
    {
        if (menu == null) return;
        if (DeviceUtils.isKoreanLocale(this)) {
            DeviceUtils urlChecker = new DeviceUtils();
            String facebookUrl = urlChecker.getSnsUrlKr();
            if (facebookUrl != null && !facebookUrl.isEmpty()) {
                menu.findItem(R.id.nav_sns).setVisible(true);
            } else {
                menu.findItem(R.id.nav_sns).setVisible(false);
            }
        } else {
            DeviceUtils urlChecker = new DeviceUtils();
            String facebookUrl = urlChecker.getSnsUrlEn();
            if (facebookUrl != null && !facebookUrl.isEmpty()) {
                menu.findItem(R.id.nav_sns).setVisible(true);
            } else {
                menu.findItem(R.id.nav_sns).setVisible(false);
            }
        }
    }

    /**
     * Dismisses the simple dialog and the native ad dialog when showing; the references are kept
     * for reuse.
     */
    public void dismissDialogs() {
        if (simpleDialog != null && simpleDialog.isShowing()) simpleDialog.dismiss();
        if (nativeAdDialog != null && nativeAdDialog.isShowing()) nativeAdDialog.dismiss();
    }

    public BannerAdManager getNativeAdLoader() {
        return nativeAdLoader;
    }

    /**
     * Persists the name and updates the header; deviceNameView is assigned in onCreate and nulled
     * in onDestroy, so calls outside that window throw.
     */
    public void setDeviceName(String deviceName) {
        new AppPrefs(this).putString("device_name", deviceName);
        deviceNameView.setText(deviceName);
    }

    public SweetDialog getSweetDialog() {
        return sweetDialog;
    }

    public void enterImmersiveMode()
    {
        DeviceUtils.applyImmersiveMode(this, drawerLayout);
    }

    /**
     * Reports the static CCTV running state from CctvViewHelper, gated only on the fragment still
     * existing.
     */
    public boolean isCctvPlaying()
    {
        if (cctvViewFragment != null) return CctvViewHelper.isCctvRunning();
        else return false;
    }

    /**
     * Called by enterCctvMode so no exit or native ad dialog stays over the CCTV page.
     */
    public void closeAllDialogs()
    {
        CrashReporter.logDebug("GN_MainActivity_flip", "Close_All_Dialog()");
        if (nativeAdDialog != null && nativeAdDialog.isShowing()) nativeAdDialog.dismiss();
        if (simpleDialog != null && simpleDialog.isShowing()) simpleDialog.dismiss();
    }

    /**
     * The nav_notice item's action view must be a TextView; it serves as the new-notice badge.
     */
    public void setNoticeBadgeVisible(boolean visible)
    {
        MenuItem noticeItem = navigationView.getMenu().findItem(R.id.nav_notice);
        TextView iconView = (TextView) noticeItem.getActionView();
        if (visible) iconView.setVisibility(View.VISIBLE);
        else iconView.setVisibility(View.GONE);
    }

    /**
     * Handles a device message stored in the database as JSON with FROM and MESSAGE fields.
     * Messages whose FROM equals this device's MAC are ignored and left in place. Others are acted
     * on by type and then removed, so each is consumed once. A parse failure is logged and leaves
     * the node in place.
     */
    @Override
    public void onMessage(DataSnapshot snapshot) {
        CrashReporter.logDebug("GN_MainActivity_flip", "onDeviceMessageReceived()");
        if (!isActivityAlive()) return;

        try {
            if (snapshot.exists())
            {
                String appMsg = snapshot.getValue().toString();
                JSONObject jsonObject = new JSONObject(appMsg);
                String macAddress = DeviceUtils.getMacAddress(this);

                String msgFrom = jsonObject.getString("FROM");
                String msgType = jsonObject.getString("MESSAGE");
                // Skipping this device's own messages keeps a device from reacting to what it
                // sent.
                if (!msgFrom.equals(macAddress)) {
                    if (appMsg == null || appMsg.isEmpty()) {
                        snapshot.getRef().removeValue();
                        return;
                    }

                    // DEVICE_ITEM_UPDATE replaces the camera settings page with the device list,
                    // and a visible list gets a local broadcast carrying the sender MAC in
                    // EXTRA_TEXT.
                    if (msgType.equals("DEVICE_ITEM_UPDATE")) {
                        if (CameraModeSettingsFragment.isCameraPageShown()) showDeviceList();

                        if (DeviceListFragment.isListVisible()) {
                            Intent intent_mactext = new Intent("UPDATE_DEVICE_DATA_MAC");
                            intent_mactext.putExtra(Intent.EXTRA_TEXT, msgFrom);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent_mactext);
                        }
                    } else if (msgType.equals("DEVICE_RELOAD")) {
                        if (CameraModeSettingsFragment.isCameraPageShown()) {
                            showDeviceList();
                        }
                        if (DeviceListFragment.isListVisible()) {
                            SimpleNotifier.clearAlerts(this);
                        }

                    } else if (msgType.equals("DELETED_DEVICE_CLOSE")) {
                        String userKey = new AppPrefs(this).getUserKey("GN_MainActivity_flip");
                        new UserDatabase().checkDeviceExists(this, userKey, new ValueEventListener()
                        {
                            @Override
                            public void onDataChange(DataSnapshot snapshot)
                            {
                                if (snapshot.exists()) {
                                    if (DeviceListFragment.isListVisible()) {
                                        SimpleNotifier.clearAlerts(MainActivity_Flipper.this);
                                        return;
                                    }
                                } else {
                                    DeviceUtils.clearDeviceSettings(MainActivity_Flipper.this);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError response) {
                                CrashReporter.logErrorMessage("GN_MainActivity_flip", response.getMessage());
                            }
                        });
                    } else if (msgType.equals("UPDATE_PREMIUM")) {
                        if (isAppRunning) {
                            Intent intent_update = new Intent(this, Splash_Login_Activity.class);
                            intent_update.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|
                                    Intent.FLAG_ACTIVITY_NEW_TASK|
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP|
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent_update);
                        }
                    }
                    // Reached for every type that was not returned from early, including unknown
                    // ones, so unrecognized messages are deleted too.
                    snapshot.getRef().removeValue();
                }
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * Shows a notification for a viewer message only when it came from another device and another
     * uid. A message from this user on another device is only logged, and a missing local uid ends
     * handling silently.
     */
    @Override
    public void onViewerMessage(final String message) {
        CrashReporter.logDebug("GN_MainActivity_flip", "onViewerMessageReceived()");
        if (!isActivityAlive()) return;

        try {
            JSONObject jsonObject = new JSONObject(message);

            String currUserUid = new AppPrefs(this).getCurrentUid();
            if (currUserUid == null) return;
            String currMacAddress = DeviceUtils.getMacAddress(this);

            String msgUserUid = jsonObject.getString("FROM_UID");
            String msgMacAddress = jsonObject.getString("FROM_MACADDRESS");
            String msgDeviceName = jsonObject.getString("FROM_DEVICENAME");
            String msgContent = jsonObject.getString("MESSAGE");
            // Messages from this device's own MAC are dropped without a log.
            if (!msgMacAddress.equals(currMacAddress)) {
                if ( !currUserUid.equals(msgUserUid) )
                {
                    final SimpleNotifier viewerMessageChecker = new SimpleNotifier();
                    viewerMessageChecker.show(MainActivity_Flipper.this, msgContent, msgDeviceName);
                } else {
                    CrashReporter.logNotice("GN_MainActivity_flip", "onViewerMessageReceived()", "CurrUID == FromUID");
                }
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * Restores the normal system UI layout through DeviceUtils.applyNormalMode on the drawer
     * layout.
     */
    public void setupAdLayout()
    {
        DeviceUtils.applyNormalMode(this, drawerLayout);
    }

    /**
     * Without a loaded ad manager, the callback's onAdClosed(false) runs synchronously, so
     * callers' follow-up code such as connecting or opening a dialog still runs.
     */
    public void showFullScreenAd(AdCallback callback) {
        if ( fullScreenAd != null ) {
            CrashReporter.logDebug("GN_MainActivity_flip", "show_full_Admob()");
            fullScreenAd.show(MainActivity_Flipper.this, callback);
        }
        else if ( callback != null ) callback.onAdClosed(false);
    }

    /**
     * Anchors the tutorial on the toolbar's switch-camera item. It returns when that view is not
     * laid out yet or the activity is finishing; on finish the overlay is hidden and dropped so
     * the next call builds a new one.
     */
    public void showTutorialOverlay() {
            tutorialAnchorView = toolbar.findViewById(R.id.menu_switch_camera);

            if (tutorialAnchorView == null || isFinishing()) return;

            if ( tutorialOverlay == null) tutorialOverlay = new TutorialOverlay();

            if (!tutorialOverlay.isShowing()) {
                tutorialOverlay.show(this, tutorialAnchorView, new TutorialOverlay.TutorialListener() {
                    @Override
                    public void onFinished() {
                        if ( tutorialOverlay != null ) tutorialOverlay.hide();
                        tutorialOverlay = null;
                    }
                });
            }
    }

    /**
     * Releases every ad object and nulls the references; releaseBannerAds also hides both ad
     * containers.
     */
    public void destroyAllAds()
    {
        if (fullScreenAd != null) {
            fullScreenAd.destroy("GN_MainActivity_flip");
            fullScreenAd = null;
        }
        releaseBannerAds();
        if (nativeAdDialog != null) nativeAdDialog.release("Destroy_All_Ads()");
        nativeAdDialog = null;
        if (nativeAdLoader != null) {
            nativeAdLoader.release();
            nativeAdLoader = null;
        }
    }

    /**
     * In CCTV view the back key goes to the fragment. Otherwise it is debounced, logged, may show
     * a one-time feedback form, and then leads to the exit ad or exit dialog.
     */
    @Override
    public void onBackPressed() {
        if ( inCctvView )
        {
            if (cctvViewFragment != null) {
                cctvViewFragment.handleBack();
            }

        }
        else
        {
            // Example: a press 700 ms after the last accepted one returns here; one at 1200 ms
            // proceeds and restamps lastBackPressTime.
            if(SystemClock.elapsedRealtime() - lastBackPressTime <= 1000) return;
            if ( !isActivityAlive() ) return;
            lastBackPressTime = SystemClock.elapsedRealtime();
            CrashReporter.logDebug("GN_MainActivity_flip", "onKeyDown(): KeyBACK");
            final String userKey = new AppPrefs(this).getUserKey("GN_MainActivity_flip");
            String macAddress =DeviceUtils.getMacAddress(this);
            if (databaseHelper != null) databaseHelper.logButtonClick(userKey, macAddress, "MainActivity Back Key Pressed");


            DeviceUtils networkChecker = new DeviceUtils();
            boolean isFinished = new AppPrefs(this).getBoolean("is_gooform_finish", false);
            // The form appears only when the remote flag requires it, the user has not finished
            // it, and launchCount is at least 10. Dismissing it continues to the normal exit flow.
            if ( networkChecker.isGoogleFormRequired() && !isFinished && AppConfig.launchCount >= 10 )
            {
                GoogleFormDialog formDialog = new GoogleFormDialog(MainActivity_Flipper.this);
                formDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        showExitAdOrDialog();
                    }
                });
                formDialog.show();
            }
            else showExitAdOrDialog();
        }
    }

    /**
     * Compares items by identity and returns their position in the drawer menu, or -1 when absent.
     * The index is what onNavigationItemSelected saves and restoreNavigationSelection reads back.
     */
    public int findMenuIndex(MenuItem menuItem)
    {
        for (int index = 0; index < navigationView.getMenu().size(); index++) {
            if (menuItem == navigationView.getMenu().getItem(index)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Releases and drops nativeAdLoader only; fullScreenAd is not touched.
     */
    public void releaseFullScreenAd() {
        if (nativeAdLoader != null) nativeAdLoader.release();
        nativeAdLoader = null;
    }

    public void dismissTutorial()
    {
        if ( tutorialOverlay != null && tutorialOverlay.isShowing() ) tutorialOverlay.dismiss();
    }

    /**
     * Leaves the CCTV page: restores the primary status bar color and the saved navigation bar
     * color, shows the free-user banners and toolbar items again, flips back to main_page, clears
     * inCctvView and records not-viewing in the database. In picture-in-picture the activity then
     * finishes.
     */
    public void exitCctvMode()
    {
        int currentApiVersion = Build.VERSION.SDK_INT;
        final Window window = getWindow();
        // The system-bar background flag must be set and translucency cleared for
        // setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        if ( savedNavBarColor != -99999 ) window.setNavigationBarColor(savedNavBarColor);

        if (admobBannerBottom != null && !IapManager.isPremium() ) admobBannerBottom.show();
        if (interstitialAdSecondary != null && !IapManager.isPremium()) interstitialAdSecondary.show();
        if ( motionMenuItem != null ) motionMenuItem.setVisible(true);
        if ( periodicMenuItem != null ) periodicMenuItem.setVisible(true);
        DeviceUtils.applyNormalMode(this, drawerLayout);
        if ( viewFlipper != null )
        {
            viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(R.id.main_page)));
        }
        inCctvView = false;

        new UserDatabase().setCctvViewing(MainActivity_Flipper.this, false);
        // The API level check comes first because isInPictureInPictureMode exists only from N.
        if (currentApiVersion >= Build.VERSION_CODES.N && isInPictureInPictureMode()) {
            finish();
        }
    }

    /**
     * Mirror of exitCctvMode. It blackens both system bars, hides banners and the motion and
     * periodic items, closes dialogs, optionally goes immersive, flips to cctv_page and records
     * viewing in the database.
     */
    public void enterCctvMode()
    {
        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(getResources().getColor(R.color.Black));
        // The current navigation bar color is saved before it is overwritten with black, so
        // exitCctvMode can restore it.
        savedNavBarColor = window.getNavigationBarColor();
        window.setNavigationBarColor(getResources().getColor(R.color.Black));

        if (admobBannerBottom != null && !IapManager.isPremium())admobBannerBottom.hide();
        if (interstitialAdSecondary != null && !IapManager.isPremium()) interstitialAdSecondary.hide();
        if (motionMenuItem != null) motionMenuItem.setVisible(false);
        if (periodicMenuItem != null) periodicMenuItem.setVisible(false);

        closeAllDialogs();

        if (DeviceListFragment.isListVisible()) SimpleNotifier.clearAlerts(MainActivity_Flipper.this);
        // Immersive mode is applied automatically only when the showCCTVImmersiveMode preference
        // is true; the default is off.
        boolean display_immersive_auto = new AppPrefs(this).getBoolean("showCCTVImmersiveMode", false);
        if (display_immersive_auto) {
            DeviceUtils.applyImmersiveMode(this, drawerLayout);
        }
        if (viewFlipper != null) {
            viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(R.id.cctv_page)));
        }
        inCctvView = true;

        new UserDatabase().setCctvViewing(MainActivity_Flipper.this, true);
    }

    /**
     * Releases and nulls all four banner objects, then hides both containers.
     */
    private void releaseBannerAds()
    {
        if ( interstitialAdSecondary != null )
        {
            interstitialAdSecondary.release();
            interstitialAdSecondary = null;
        }

        if ( interstitialAdMain != null )
        {
            interstitialAdMain.release();
            interstitialAdMain = null;
        }

        if ( admobBannerTop != null )
        {
            admobBannerTop.release();
            admobBannerTop = null;
        }

        if ( admobBannerBottom != null )
        {
            admobBannerBottom.release();
            admobBannerBottom = null;
        }
        setBottomAdVisible(false);
        setTopAdVisible(false);
    }

    /**
     * The remote flag picks AdBanner or AdBanner. Objects are created once and reused. The
     * AdMob branch keeps its object in admobBannerBottom, the field that enterCctvMode and
     * exitCctvMode hide and show. The container is shown on any load callback while the activity
     * is alive, whatever the success flag.
     */
    public void loadTopBannerAd() {
        if (new DeviceUtils().isTopBannerEnabled()) {
            if (admobBannerBottom == null) {
                admobBannerBottom = new AdBanner("GN_MainActivity_flip");
            }
            admobBannerBottom.load(this, topAdContainer, getString(R.string.admob_unit_id_main_banner), new AdBanner.AdBannerListener() {
                @Override
                public void onComplete(boolean success) {
                    if (!isActivityAlive()) return;
                    AdLayoutUtil.showAdView(topAdContainer);
                }
            });
        } else {
            if (interstitialAdSecondary == null) {
                interstitialAdSecondary = new AdBanner("GN_MainActivity_flip");
            }
            interstitialAdSecondary.load(this, topAdContainer, getString(R.string.facebook_ad_unit_id_banner), new AdBanner.AdBannerListener() {
                @Override
                public void onComplete(boolean success) {
                    if (!isActivityAlive()) return;
                    AdLayoutUtil.showAdView(topAdContainer);
                }
            });
        }
    }

    /**
     * Fills bottomAdContainer: the AdMob branch uses admobBannerTop and the other branch
     * interstitialAdMain, each created once and reloaded on every call. The container is shown on
     * any completion while the activity is alive.
     */
    public void loadBottomBannerAd() {
        if (new DeviceUtils().isBottomBannerEnabled()) {
            if (admobBannerTop == null) {
                admobBannerTop = new AdBanner("GN_MainActivity_flip");
            }
            admobBannerTop.load(this, bottomAdContainer, getString(R.string.admob_unit_id_main_banner), new AdBanner.AdBannerListener() {
                @Override
                public void onComplete(boolean success) {
                    if (!isActivityAlive()) return;
                    AdLayoutUtil.showAdView(bottomAdContainer);
                }
            });
        } else {
            if (interstitialAdMain == null) {
                interstitialAdMain = new AdBanner("GN_MainActivity_flip");
            }
            interstitialAdMain.load(this, bottomAdContainer, getString(R.string.facebook_ad_unit_id_banner), new AdBanner.AdBannerListener() {
                @Override
                public void onComplete(boolean success) {
                    if (!isActivityAlive()) return;
                    AdLayoutUtil.showAdView(bottomAdContainer);
                }
            });
        }
    }

    /**
     * Free users load both banners. Premium users only drop three banner references without
     * releasing them.
     */
    public void loadAds() {
        if (!IapManager.isPremium()) {
            loadBottomBannerAd();
            loadTopBannerAd();
        } else {
            interstitialAdMain = null;
            interstitialAdSecondary = null;
            admobBannerTop = null;
        }
    }

    /**
     * Picks the full-screen ad for free users. If all three remote flags are off, or the user is
     * premium, the reference becomes null and showFullScreenAd skips ads. Otherwise the
     * application's shared manager is fetched once, after prepareFullAd, and a new load starts on
     * every call.
     */
    public void refreshFullScreenAd() {
        if (!IapManager.isPremium()) {
            boolean useBranch = new DeviceUtils().isBranchEnabled();
            boolean useAdmob = new DeviceUtils().isSecondFullAdEnabled();
            boolean useSoboro = new DeviceUtils().isThirdFullAdEnabled();
            if (!useBranch && !useAdmob && !useSoboro) fullScreenAd = null;
            else {
                if (fullScreenAd == null) {
                    new DeviceUtils().prepareFullAd();
                    fullScreenAd = ((CustomBranchApp) getApplication()).getAdManager();
                }

                fullScreenAd.load(getString(R.string.admob_unit_id_full_main));
            }
        } else {
            fullScreenAd = null;
        }
    }


    /**
     * Handles the Google sign-in result (9008) and the camera-mode result (4000). Only request
     * codes other than 4000 reach super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 9008: {
                if (RESULT_OK == resultCode)
                {
                    GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

                    if (result.isSuccess()) {
                        GoogleSignInAccount acct = result.getSignInAccount();
                        acct.getEmail();
                        acct.getIdToken();
                        // The ID token requested in startGoogleSignIn becomes a Firebase
                        // credential; email and token are read but only the token is used.
                        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);

                        FirebaseAuth.getInstance().signInWithCredential(credential).addOnSuccessListener(MainActivity_Flipper.this, new OnSuccessListener<Object>() {
                            @Override
                            public void onSuccess(Object authResult) {
                                // This is the only place the grant flag is set true; the motion
                                // and periodic menus check it before asking for Drive access.
                                new AppPrefs(MainActivity_Flipper.this).putBoolean("isGDriveGranted", true);
                                if (!isFinishing() && !isDestroyed()) Toast.makeText(getApplicationContext(), R.string.drive_granted, Toast.LENGTH_LONG).show();
                            }
                        }).addOnFailureListener(MainActivity_Flipper.this, new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                CrashReporter.logCriticalError("GN_MainActivity_flip", e);
                            }
                        });
                    }
                }
            break;
            }
        }

        // Result code 4001 for request 4000 switches into camera mode with isShown = true and
        // finishes on success; failure does nothing.
        if (requestCode == 4000) {
            if (resultCode == 4001) {
                switchCamera(true, new SwitchCameraCallback() {
                    @Override
                    public void onSuccess() {
                        MainActivity_Flipper.this.finish();
                    }

                    @Override
                    public void onFailed() {

                    }
                });
            }
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only records the choice, and for the device list, settings and shared cameras pages saves
     * its menu index for restoreNavigationSelection. The work runs in the drawer toggle's
     * onDrawerClosed. Returning true keeps the item shown as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        CrashReporter.logDebug("GN_MainActivity_flip", "onNavigationItemSelected()");
        navSelectedId = item.getItemId();
        if ( navSelectedId == R.id.nav_device_list || navSelectedId == R.id.nav_setting  || navSelectedId == R.id.nav_shared_cameras) {
            int code = findMenuIndex(item);
            new AppPrefs(this).putInt("nav_selc_id", code);
        }

        // Closing the drawer fires onDrawerClosed, which carries out the recorded selection.
        if ( drawerLayout != null ) drawerLayout.closeDrawer(8388611);

        return true;
    }

    /**
     * Builds the screen once per real start. Order matters: the CCTV fragment and databaseHelper
     * come before anything that uses them, the drawer menu is assigned before updateSnsMenuItem,
     * and the header views are found before updateLoginState and updateDeviceName write to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CrashReporter.logDebug("GN_MainActivity_flip", "onCreate()");
        CrashReporter.initLogging(this);
        super.onCreate(savedInstanceState);

        // A non-null saved state means the system is recreating the activity; instead of
        // restoring, the app restarts from Splash_Login_Activity in a fresh task.
        if ( savedInstanceState != null )
        {
            CrashReporter.logDebug("GN_MainActivity_flip", "onCreate(): savedInstanceState!=null");
            Intent intent = new Intent(this, Splash_Login_Activity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_main_flipper);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.options_flipper);
        setSupportActionBar(toolbar);


        AnalyticsLogger.initTracker(this);
        AnalyticsLogger.initLocalTracker(this);
        AnalyticsLogger.initFirebaseTracker(this);


        inCctvView = false;
        sweetDialog = null;

        ratingDone = false;
        isAppRunning = true;
        isCctvVisible = true;

        // When DeviceUtils reports that the app should finish, onCreate stops here and the views
        // are never bound.
        if (DeviceUtils.shouldFinishApp("GN_MainActivity_flip", this)) {
            finish();
            return;
        }

        if ( cctvViewFragment == null ) cctvViewFragment = new CctvViewFragment(this);
        if (databaseHelper == null) databaseHelper = new UserDatabase();

        // Marks the static camera-mode flag off, since this screen is the viewer side.
        MainActivity.cameraModeActive = false;
        databaseHelper.initCameraData(MainActivity_Flipper.this, false);
        startNetworkMonitor();
        initSdkLogging();

        // The flipper starts on main_page; enterCctvMode and exitCctvMode switch children by
        // looking up each page's index.
        viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
        viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(R.id.main_page)));
        viewFlipper.getChildCount();

        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);
        menu = navigationView.getMenu();

        topAdContainer = (LinearLayout) findViewById(R.id.top_ad_container);
        bottomAdContainer = (LinearLayout) findViewById(R.id.bottom_ad_container);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle's onDrawerClosed is the single place drawer selections run. Any close,
        // including one with no new selection or the logout button's closeDrawers, reruns
        // onNavigationSelected for the current navSelectedId.
        if ( drawerToggle == null ) {
            drawerToggle = new ActionBarDrawerToggle( this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close)
            {
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    // When ads are available and an ad is loaded, the page change waits until the
                    // ad closes; a failed ad only reloads and the selection does not run.
                    if (DeviceUtils.isAdAvailable(MainActivity_Flipper.this) && fullScreenAd != null) {
                        fullScreenAd.show(MainActivity_Flipper.this, new AdCallback() {
                            @Override
                            public void onAdClosed(boolean success) {
                                onNavigationSelected();
                            }

                            @Override
                            public void onAdFailed() {
                                if (!isActivityAlive()) return;
                                refreshFullScreenAd();
                            }

                            @Override
                            public void onAdShown() {

                            }
                        });
                    } else {
                        onNavigationSelected();
                    }
                }
            };
        }
        drawerLayout.addDrawerListener(drawerToggle);

        // Runs after menu is assigned above, so the SNS entry's visibility is set before the
        // drawer is first opened.
        updateSnsMenuItem();

        View header = navigationView.getHeaderView(0);
        CircleImageView userProfileImage = (CircleImageView) header.findViewById(R.id.profile_image);
        loadProfilePhoto(userProfileImage);
        logoutButton = (Button) header.findViewById(R.id.logout_button);
        // Closes the drawer before opening the logout dialog; that close also triggers
        // onDrawerClosed.
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (MainActivity_Flipper.this.drawerLayout != null) MainActivity_Flipper.this.drawerLayout.closeDrawers();
                logout();
            }
        });

        TextView tv = (TextView) header.findViewById(R.id.nickname_text);
        tv.setText(new AppPrefs(this).getUserNickname());

        tv = (TextView) header.findViewById(R.id.user_name_text);
        tv.setText(new AppPrefs(this).getUserName());

        deviceNameView = (TextView) header.findViewById(R.id.textView_device_name);
        connectionStatusView = (TextView) header.findViewById(R.id.textView_app_type);

        appVersionView = (TextView) header.findViewById(R.id.app_version_text);
        String appName = DeviceUtils.getAppName(this);
        // Example: app name "Viewer" and version code 123 give the header text "Viewer(123)".
        String appVer = "" + DeviceUtils.getAppVersionCode(this);

        String verString = appName + "(" + appVer + ")";
        appVersionView.setText(verString);

        snackbarContainer = (RelativeLayout) findViewById(R.id.snackbar_container);

        // These steps need the header views and navigationView bound above.
        // restoreNavigationSelection shows the first page, and initBannerAd comes last.
        setupNoticeListener();
        updateDeviceName();
        setupPurchaseListener();
        updateLoginState();
        restoreNavigationSelection();
        reportStartup();
        fetchDriveQuota();
        showRatingPrompt();
        uploadAccountData();
        initBannerAd();
    }

    /**
     * Returns early when the remote notice flag is on, leaving noticeLoader null. Otherwise it
     * sets the badge from the cached state, then lets the loader update it when notices change
     * while the activity is alive.
     */
    private void setupNoticeListener()
    {
        DeviceUtils networkChecker = new DeviceUtils();
        if ( networkChecker.isNoticeEnabled() ) return;
        if ( noticeLoader == null ) noticeLoader = new NoticeChecker(this);

        if ( noticeLoader.isNoticeReady(this)) {
            setNoticeBadgeVisible(true);
        }
        else setNoticeBadgeVisible(false);

        noticeLoader.load(this, new NoticeChecker.NoticeCallback() {
            @Override
            public void onNoticeChanged(boolean hasNewNotice) {

                if ( !isActivityAlive() ) return;

                setNoticeBadgeVisible(hasNewNotice);
            }
        });
    }

    /**
     * Runs from onResume when the remote notice flag is on. The notice check is skipped until the
     * switch-camera tutorial has been marked shown.
     */
    private void showNewNotice()
    {
        DeviceUtils networkChecker = new DeviceUtils();
        if ( !networkChecker.isNoticeEnabled() ) return;
        if ( !TutorialOverlay.isShown(MainActivity_Flipper.this) ) new NoticeChecker(this).checkNotice();
    }

    /**
     * Splits on premium state. Premium users get the paid label, dropped ad references, hidden
     * containers and an online update with true. Free users get the free label, visible
     * containers, banner, native and full-screen loads, and an online update with false.
     */
    private void updateLoginState()
    {
        String userKey = new AppPrefs(this).getCurrentUid();
        if ( IapManager.isPremium() )
        {
            connectionStatusView.setText(R.string.app_payed_type);
            fullScreenAd = null;
            nativeAdLoader = null;
            nativeAdDialog = null;
            interstitialAdMain = null;
            admobBannerTop = null;
            interstitialAdSecondary = null;
            setBottomAdVisible(false);
            setTopAdVisible(false);
            if ( databaseHelper != null && userKey != null ) databaseHelper.updateOnlineState(this, userKey, true);
        }
        else
        {
            connectionStatusView.setText(R.string.app_free_type);
            setBottomAdVisible(true);
            setTopAdVisible(true);
            loadAds();
            loadNativeAds();
            refreshFullScreenAd();
            if ( databaseHelper != null && userKey != null ) databaseHelper.updateOnlineState(this, userKey, false);
        }
    }

    /**
     * When the remote flag and DeviceUtils both allow reward video, a cached reward dialog is
     * shown. Otherwise a throwaway RewardAdDialog preloads, and adDialog, created once, is shown.
     */
    private void showRewardVideoOrAd()
    {
        CrashReporter.logDebug("GN_MainActivity_flip", "CCTV View Destroy Listener(): Show reward video dialog");
        DeviceUtils networkChecker = new DeviceUtils();

        if ( networkChecker.isRewardVideoEnabled() && DeviceUtils.isRewardVideoAllowed() )
        {
            if (rewardVideoDialog == null) rewardVideoDialog = new RewardAdDialog(this);
            rewardVideoDialog.show();
        }
        else {
            RewardAdDialog videoHelper = new RewardAdDialog(this);
            videoHelper.preload(this);

            if (adDialog == null) adDialog = new RewardAdDialog(this);
            adDialog.show();
        }
    }

    /**
     * After a switch into camera mode, warns when the remote feature is on, the app is judged to
     * be in the background and the user has not disabled the warning. The three notice helpers
     * pass distinct ids 3302, 3303 and 3304.
     */
    private void checkBackgroundWarning()
    {
        boolean needBgAlert = DeviceUtils.isBackgroundFeatureOn();

        if ( needBgAlert )
        {
            boolean isInBackground = DeviceUtils.isAppInBackground(this);
            boolean showBackgroundAlertSetting = new AppPrefs(this).getBoolean("showBackgroundWarningNoti", true);

            if ( isInBackground && showBackgroundAlertSetting )
            {
                new SimpleNotifier().showNotice(this, getString(R.string.background_warning_title), getString(R.string.background_warning_msg), 3302);
            }
        }
    }
    /**
     * Shows the camera health notice when the feature is on, DeviceUtils does not report the
     * device as recommended, and the user setting allows it.
     */
    private void checkCameraHealthNoti()
    {
        boolean isActive = DeviceUtils.isCameraHealthFeatureOn();
        if ( isActive )
        {
            boolean isRecommended = DeviceUtils.isCameraHealthRecommended(this) ;
            boolean isSettingOn = new AppPrefs(this).getBoolean("showCameraHealthRecommendNoti", true);

            if ( !isRecommended && isSettingOn )
            {
                new SimpleNotifier().showNotice(this, getString(R.string.camera_health_title), getString(R.string.camera_health_recommend_msg), 3303);
            }
        }
    }
    /**
     * Shows the camera-mode-off notice when the remote feature is on, camera mode is not running,
     * and the user setting allows it.
     */
    private void checkCameraModeOffNoti()
    {
        boolean cameraModeOff = DeviceUtils.isCameraModeFeatureOn();

        if ( cameraModeOff )
        {
            boolean isCameraModeRunning= DeviceUtils.isCameraModeRunning(this);
            if ( !isCameraModeRunning )
            {
                boolean isSettingOn = new AppPrefs(this).getBoolean("showCameraModeNotiOFFWarnningNoti", true);
                if ( isSettingOn ) new SimpleNotifier().showNotice(this, getString(R.string.switch_camera_title), getString(R.string.camera_mode_off_msg), 3304);
            }
        }
    }

    /**
     * Inflates the toolbar menu and hides every listed item, leaving the others, including the
     * switch-camera, motion and periodic actions, visible. The motion and periodic items are kept
     * in fields for CCTV mode.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        CrashReporter.logDebug("GN_MainActivity_flip", "onCreateOptionsMenu()");

        getMenuInflater().inflate(R.menu.options_flipper, menu);
        motionMenuItem = menu.findItem(R.id.menu_motion);
        periodicMenuItem = menu.findItem(R.id.menu_periodic);

        MenuItem shareCctvButton = menu.findItem(R.id.menu_share_cctv);
        MenuItem motionDetectButton = menu.findItem(R.id.menu_Motion_Detect);
        MenuItem sensorDataButton = menu.findItem(R.id.menu_sensor_data);
        MenuItem switchCameraButton = menu.findItem(R.id.menu_switch_cctv_camera);
        proMenuItem = menu.findItem(R.id.menu_pro);
        MenuItem refreshDeviceButton = menu.findItem(R.id.menu_refresh_device);
        MenuItem logOffButton = menu.findItem(R.id.menu_log_off);
        MenuItem reportPictureButton = menu.findItem(R.id.menu_report_picture);
        MenuItem disconnectDeviceButton = menu.findItem(R.id.menu_disconnect_device);
        MenuItem changeDeviceNameButton = menu.findItem(R.id.menu_Device_Name);
        MenuItem deleteDeviceButton = menu.findItem(R.id.menu_device_delete);
        MenuItem recordCCTVButton = menu.findItem(R.id.menu_record_cctv);
        MenuItem screenShotButton = menu.findItem(R.id.menu_screen_shot);
        MenuItem reloadSharedCctvButton = menu.findItem(R.id.menu_reload_shared_cctv);
        MenuItem invalidDeviceButton = menu.findItem(R.id.menu_invalid_device);
        MenuItem captureCropButton = menu.findItem(R.id.menu_capture_crop);
        MenuItem pipButton = menu.findItem(R.id.menu_pip);

        shareCctvButton.setVisible(false);
        switchCameraButton.setVisible(false);
        sensorDataButton.setVisible(false);
        motionDetectButton.setVisible(false);
        proMenuItem.setVisible(false);
        refreshDeviceButton.setVisible(false);
        reportPictureButton.setVisible(false);
        disconnectDeviceButton.setVisible(false);
        changeDeviceNameButton.setVisible(false);
        deleteDeviceButton.setVisible(false);
        recordCCTVButton.setVisible(false);
        screenShotButton.setVisible(false);
        reloadSharedCctvButton.setVisible(false);
        logOffButton.setVisible(false);
        invalidDeviceButton.setVisible(false);
        captureCropButton.setVisible(false);
        pipButton.setVisible(false);

        return true;
    }


    /**
     * Every branch ends by returning super. A logged-out user gets a toast and no action. Switch
     * camera, motion and periodic each pass a debounce, a permission check and an exact-alarm
     * settings check before their own flow.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        CrashReporter.logDebug("GN_MainActivity_flip", "onOptionsItemSelected()");
        int id = item.getItemId();

        boolean loggedIn = DeviceUtils.isLoggedIn("GN_MainActivity_flip", this);
        if (!loggedIn) {
            if (!isDestroyed() && !isFinishing())
                Toast.makeText(getApplicationContext(), R.string.not_logged_in, Toast.LENGTH_SHORT).show();
            return super.onOptionsItemSelected(item);
        }

        if ( id == R.id.menu_switch_camera ) {
            // Within 2000 ms of the last accepted tap a toast is shown. Example: taps at 0 ms and
            // 1500 ms give a toast on the second, while a tap at 2100 ms proceeds.
            if (SystemClock.elapsedRealtime() - lastSwitchClickTime < 2000) {
                Toast.makeText(getApplicationContext(), getString(R.string.too_many_clicks), Toast.LENGTH_SHORT).show();
            } else {
                lastSwitchClickTime = SystemClock.elapsedRealtime();
                PermissionChecker permissionChecker = new PermissionChecker();
                // Missing permissions are requested and the action stops; the result arrives in
                // onRequestPermissionsResult.
                if ( !permissionChecker.hasPermissions(this) )
                {
                    String userKey = new AppPrefs(this).getCurrentUid();
                    if ( userKey != null ) AnalyticsLogger.logEvent("PERMISSION_DENIED", "GN_MainActivity_flip", userKey);
                    permissionChecker.requestPermissions(MainActivity_Flipper.this);
                    return super.onOptionsItemSelected(item);
                }

                // A ready full-screen ad is shown first and the switch dialog opens after it
                // closes; a failed ad only reloads.
                if (DeviceUtils.isAdAvailable(this) && fullScreenAd != null) {
                    fullScreenAd.show(MainActivity_Flipper.this, new AdCallback() {
                        @Override
                        public void onAdClosed(boolean success) {
                            showSwitchCameraDialog();
                        }

                        @Override
                        public void onAdFailed() {
                            if (!isActivityAlive()) return;
                            refreshFullScreenAd();
                        }

                        @Override
                        public void onAdShown() {

                        }
                    });
                } else {
                    showSwitchCameraDialog();
                }
            }
        } else if ( id == R.id.menu_motion ) {
            // The motion debounce returns silently, unlike the switch-camera toast.
            if (SystemClock.elapsedRealtime() - lastMotionClickTime < 2000) {
                return super.onOptionsItemSelected(item);
            }
            lastMotionClickTime = SystemClock.elapsedRealtime();

            PermissionChecker permissionChecker = new PermissionChecker();
            if ( !permissionChecker.hasPermissions(this) )
            {
                String userKey = new AppPrefs(this).getCurrentUid();
                if ( userKey != null ) AnalyticsLogger.logEvent("PERMISSION_DENIED", "GN_MainActivity_flip", userKey);
                permissionChecker.requestPermissions(MainActivity_Flipper.this);
                return super.onOptionsItemSelected(item);
            }
            // When hasRequiredSettings is false, a dialog offers the system exact-alarm settings
            // screen and the action stops there.
            boolean isScheduleNeeded = DeviceUtils.hasRequiredSettings("GN_MainActivity_flip", this, false);
            if ( !isScheduleNeeded ) {
                if ( cameraScheduleDialog != null && cameraScheduleDialog.isShowing() )
                    cameraScheduleDialog.dismiss();
                cameraScheduleDialog = null;
                cameraScheduleDialog = new CustomAlertDialog(this);
                cameraScheduleDialog.setMessage(R.string.exact_alarm_permission_msg);

                cameraScheduleDialog.setCancelListener(new SweetDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetDialog sweetDialog) {
                        sweetDialog.dismiss();
                    }
                });
                cameraScheduleDialog.setConfirmListener(new SweetDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetDialog sweetDialog) {
                        sweetDialog.dismiss();
                        startActivity(new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM"));
                    }
                });
                cameraScheduleDialog.show();

                return super.onOptionsItemSelected(item);
            }

            SettingsStore tempSettings = new SettingsStore(this);

            boolean needGoogleDriveAuth = tempSettings.getBoolean("SET_MOTION_GOOGLEDRIVE_UPLOAD_KEY", true);

            // Proceeds when Drive access was granted or Drive upload is turned off; otherwise the
            // user is offered Google sign-in.
            if (isGDriveGranted() || !needGoogleDriveAuth) {
                // A second start while motion detection already runs only shows a toast.
                if (MotionDetectFragment.isMotionRunning()) {
                    Toast.makeText(getApplicationContext(), R.string.motion_already_running, Toast.LENGTH_SHORT).show();
                    return super.onOptionsItemSelected(item);
                }

                String userKey = new AppPrefs(this).getUserKey("GN_MainActivity_flip");
                String macAddr =DeviceUtils.getMacAddress(this);
                if (databaseHelper != null)
                    databaseHelper.logButtonClick(userKey, macAddr, "Motion Detect Option Menu Button Click");

                CrashReporter.logDebug("GN_MainActivity_flip", "onOptionsItemSelected: motion_menu");
                if ( motionProgressDialog == null ) motionProgressDialog = new TimedProgressDialog(this);
                motionProgressDialog.setCanceledOnTouchOutside(false);
                motionProgressDialog.setCancelable(false);
                motionProgressDialog.setMessage(getString(R.string.motion_progress));
                // After 10000 ms without a result, the dialog's timeout shows a toast.
                motionProgressDialog.setTimeout(10000, new TimedProgressDialog.TimeoutCallback()
                {
                    @Override
                    public void onTimeout() {
                        CrashReporter.logDebug("GN_MainActivity_flip", "onOptionsItemSelected():Motion Detection Mode, Cancel Progress handler called");
                        Toast.makeText(getApplicationContext(), getString(R.string.progress_timeout), Toast.LENGTH_SHORT).show();
                    }
                } );

                final SweetDialog mSettingDialog = new SweetDialog(MainActivity_Flipper.this, SweetDialog.NOMORESHOW_TYPE);
                mSettingDialog.setTitle(R.string.motion_title);
                mSettingDialog.setContentText(R.string.motion_content);
                String tipText = getString(R.string.motion_tip);
                mSettingDialog.setContentTipText(tipText);
                mSettingDialog.setCanceledOnTouchOutside(false);
                // The preference key stores the do-not-show-again choice for this dialog.
                mSettingDialog.Set_SharePref_Key("show_motion_start_dlg");
                mSettingDialog.setConfirmButton(R.string.MainActivity_14, new SweetDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetDialog sweetDialog) {
                        CrashReporter.logDebug("GN_MainActivity_flip", "onOptionsItemSelected: motion_menu Dialog OK");
                        motionProgressDialog.show();
                        startMotionDetection(new MotionDetectCallback() {
                            @Override
                            public void onSuccess() {
                                Toast.makeText(getApplicationContext(), getString(R.string.motion_started), Toast.LENGTH_LONG).show();
                                if (motionProgressDialog != null && motionProgressDialog.isShowing()) {
                                    motionProgressDialog.dismiss();
                                    motionProgressDialog = null;
                                }
                                // On success the activity finishes; the camera-mode service
                                // started by startMotionDetection keeps running.
                                MainActivity_Flipper.this.finish();
                            }

                            @Override
                            public void onFailed() {
                                if (motionProgressDialog != null && motionProgressDialog.isShowing()) {
                                    motionProgressDialog.dismiss();
                                    motionProgressDialog = null;
                                }
                                if (!isDestroyed() && !isFinishing())
                                    Toast.makeText(getApplicationContext(), R.string.camera_mode_start_failed, Toast.LENGTH_SHORT).show();
                            }
                        });
                        mSettingDialog.dismiss();
                    }
                });
                mSettingDialog.setCancelClickListener(new SweetDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetDialog sweetDialog) {
                        CrashReporter.logDebug("GN_MainActivity_flip", "onOptionsItemSelected: motion_menu Dialog CANCEL");
                        // Cancelling clears the debounce stamp so the next tap is accepted at
                        // once.
                        lastMotionClickTime = 0;
                        if (motionProgressDialog != null && motionProgressDialog.isShowing()) {
                            motionProgressDialog.dismiss();
                            motionProgressDialog = null;
                        }
                        mSettingDialog.dismiss();
                    }
                });
                // When NoMoreShow_Dialog returns false, the DIRECT path starts detection at once
                // under the progress dialog, with the same success and failure handling as the
                // confirm button.
                if (!mSettingDialog.NoMoreShow_Dialog(this)) {
                    motionProgressDialog.show();
                    CrashReporter.logDebug("GN_MainActivity_flip", "onOptionsItemSelected: motion_menu Dialog DIRECT");
                    startMotionDetection(new MotionDetectCallback() {
                        @Override
                        public void onSuccess() {
                            Toast.makeText(getApplicationContext(), getString(R.string.motion_started), Toast.LENGTH_LONG).show();
                            if (motionProgressDialog != null && motionProgressDialog.isShowing()) {
                                motionProgressDialog.dismiss();
                                motionProgressDialog = null;
                            }
                            MainActivity_Flipper.this.finish();
                        }

                        @Override
                        public void onFailed() {
                            if (motionProgressDialog != null && motionProgressDialog.isShowing()) {
                                motionProgressDialog.dismiss();
                                motionProgressDialog = null;
                            }
                            if (!isDestroyed() && !isFinishing())
                                Toast.makeText(getApplicationContext(), R.string.camera_mode_start_failed, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } else {
                if (motionGdriveDialog != null && motionGdriveDialog.isShowing()) {
                    motionGdriveDialog.dismiss();
                }

                motionGdriveDialog = null;
                motionGdriveDialog = new CustomAlertDialog(this);
                motionGdriveDialog.setMessage(R.string.nav_dialog_google_drive_content);

                motionGdriveDialog.setConfirmListener(new SweetDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetDialog sweetDialog) {
                        sweetDialog.dismiss();
                        // Google sign-in returns through onActivityResult, which sets the grant
                        // flag on success.
                        startGoogleSignIn();
                    }
                });
                motionGdriveDialog.setCancelListener(new SweetDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(final SweetDialog sDialog) {
                        sDialog.dismiss();
                    }
                });
                motionGdriveDialog.show();
            }
        } else if ( id == R.id.menu_periodic ) {

            // Same flow as motion, with its own stamp, the SET_PRD_GOOGLEDRIVE_UPLOAD_KEY setting
            // and startPeriodicMonitoring. Unlike motion, there is no already-running check.
            if (SystemClock.elapsedRealtime() - lastPeriodicClickTime < 2000) {
                return super.onOptionsItemSelected(item);
            }
            lastPeriodicClickTime = SystemClock.elapsedRealtime();

            PermissionChecker permissionChecker = new PermissionChecker();
            if ( !permissionChecker.hasPermissions(this) )
            {
                String userKey = new AppPrefs(this).getCurrentUid();
                if ( userKey != null ) AnalyticsLogger.logEvent("PERMISSION_DENIED", "GN_MainActivity_flip", userKey);
                permissionChecker.requestPermissions(MainActivity_Flipper.this);
                return super.onOptionsItemSelected(item);
            }
            boolean isScheduleNeeded = DeviceUtils.hasRequiredSettings("GN_MainActivity_flip", this, false);
            if ( !isScheduleNeeded ) {
                if ( cameraScheduleDialog != null && cameraScheduleDialog.isShowing() )
                    cameraScheduleDialog.dismiss();
                cameraScheduleDialog = null;
                cameraScheduleDialog = new CustomAlertDialog(this);
                cameraScheduleDialog.setMessage(R.string.exact_alarm_permission_msg);
                cameraScheduleDialog.setCancelListener(new SweetDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetDialog sweetDialog) {
                        sweetDialog.dismiss();
                    }
                });

                cameraScheduleDialog.setConfirmListener(new SweetDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetDialog sweetDialog) {
                        sweetDialog.dismiss();
                        startActivity(new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM"));
                    }
                });
                cameraScheduleDialog.show();

                return super.onOptionsItemSelected(item);
            }

            SettingsStore tempSettings = new SettingsStore(this);
            boolean needGoogleDriveAuth = tempSettings.getBoolean("SET_PRD_GOOGLEDRIVE_UPLOAD_KEY", true);

            // The condition is the negation of the motion branch's: Drive is required and not
            // granted, so the sign-in dialog appears.
            if ( !isGDriveGranted() && needGoogleDriveAuth )
            {
                if (periodicGdriveDialog != null && periodicGdriveDialog.isShowing()) {
                    periodicGdriveDialog.dismiss();
                }

                periodicGdriveDialog = null;
                periodicGdriveDialog = new CustomAlertDialog(this);
                periodicGdriveDialog.setMessage(R.string.nav_dialog_google_drive_content);

                periodicGdriveDialog.setConfirmListener(new SweetDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetDialog sweetDialog) {
                        sweetDialog.dismiss();
                        startGoogleSignIn();
                    }
                });
                periodicGdriveDialog.setCancelListener(new SweetDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(final SweetDialog sDialog) {
                        sDialog.dismiss();
                    }
                });
                periodicGdriveDialog.show();
            }
            else
            {
                String userKey = new AppPrefs(this).getUserKey("GN_MainActivity_flip");
                String macAddr =DeviceUtils.getMacAddress(this);
                if (databaseHelper != null)
                    databaseHelper.logButtonClick(userKey, macAddr, "Periodic Monitoring Option Menu Button Click");

                CrashReporter.logDebug("GN_MainActivity_flip", "onOptionsItemSelected: periodic_menu");

                if ( periodicProgressDialog == null ) periodicProgressDialog = new TimedProgressDialog(this);
                periodicProgressDialog.setCanceledOnTouchOutside(false);
                periodicProgressDialog.setCancelable(false);
                periodicProgressDialog.setMessage(getString(R.string.periodic_progress));
                periodicProgressDialog.setTimeout(10000, new TimedProgressDialog.TimeoutCallback() {
                    @Override
                    public void onTimeout() {
                        CrashReporter.logDebug("GN_MainActivity_flip", "onOptionsItemSelected():Periodic Monitoring Mode, Cancel Progress handler called");
                        Toast.makeText(getApplicationContext(), getString(R.string.progress_timeout), Toast.LENGTH_SHORT).show();
                    }
                });

                final SweetDialog mSettingDialog;
                mSettingDialog = new SweetDialog(MainActivity_Flipper.this, SweetDialog.NOMORESHOW_TYPE);
                mSettingDialog.setTitle(R.string.periodic_title);
                mSettingDialog.setContentText(R.string.periodic_content);
                String tipText = getString(R.string.periodic_tip);
                mSettingDialog.setContentTipText(tipText);
                mSettingDialog.setCanceledOnTouchOutside(false);
                mSettingDialog.Set_SharePref_Key("show_periodic_start_dlg");
                mSettingDialog.setConfirmButton(R.string.MainActivity_14, new SweetDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetDialog sweetDialog) {
                        CrashReporter.logDebug("GN_MainActivity_flip", "onOptionsItemSelected: periodic_menu Dialog OK");
                        periodicProgressDialog.show();
                        startPeriodicMonitoring(new PeriodicMonitorCallback() {
                            @Override
                            public void onSuccess() {
                                Toast.makeText(getApplicationContext(), getString(R.string.periodic_started), Toast.LENGTH_LONG).show();
                                if (periodicProgressDialog != null && periodicProgressDialog.isShowing()) {
                                    periodicProgressDialog.dismiss();
                                    periodicProgressDialog = null;
                                }
                                MainActivity_Flipper.this.finish();
                            }

                            @Override
                            public void onFailed() {
                                if (periodicProgressDialog != null && periodicProgressDialog.isShowing()) {
                                    periodicProgressDialog.dismiss();
                                    periodicProgressDialog = null;
                                }

                                if (!isDestroyed() && !isFinishing())
                                    Toast.makeText(getApplicationContext(), R.string.camera_mode_start_failed, Toast.LENGTH_SHORT).show();
                            }
                        });
                        mSettingDialog.dismiss();
                    }
                });
                mSettingDialog.setCancelClickListener(new SweetDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetDialog sweetDialog) {
                        CrashReporter.logDebug("GN_MainActivity_flip", "onOptionsItemSelected: periodic_menu Dialog CANCEL");
                        lastPeriodicClickTime = 0;
                        if (periodicProgressDialog != null && periodicProgressDialog.isShowing()) {
                            periodicProgressDialog.dismiss();
                            periodicProgressDialog = null;
                        }
                        mSettingDialog.dismiss();
                    }
                });
                // DIRECT path for periodic monitoring; its success toast is guarded by the
                // activity check, unlike the confirm-button path.
                if (!mSettingDialog.NoMoreShow_Dialog(this)) {
                    CrashReporter.logDebug("GN_MainActivity_flip", "onOptionsItemSelected: periodic_menu Dialog DIRECT");
                    periodicProgressDialog.show();
                    startPeriodicMonitoring(new PeriodicMonitorCallback() {
                        @Override
                        public void onSuccess() {
                            if (!isDestroyed() && !isFinishing())
                                Toast.makeText(getApplicationContext(), getString(R.string.periodic_started), Toast.LENGTH_LONG).show();
                            if (periodicProgressDialog != null && periodicProgressDialog.isShowing()) {
                                periodicProgressDialog.dismiss();
                                periodicProgressDialog = null;
                            }
                            MainActivity_Flipper.this.finish();
                        }

                        @Override
                        public void onFailed() {
                            if (periodicProgressDialog != null && periodicProgressDialog.isShowing()) {
                                periodicProgressDialog.dismiss();
                                periodicProgressDialog = null;
                            }
                            if (!isDestroyed() && !isFinishing())
                                Toast.makeText(getApplicationContext(), R.string.camera_mode_start_failed, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        } else if ( id == R.id.menu_share_cctv  || id == R.id.menu_switch_cctv_camera || id == R.id.menu_sensor_data || id == R.id.menu_Motion_Detect || id == R.id.menu_pro
                || id == R.id.menu_log_off  || id == R.id.menu_refresh_device || id == R.id.menu_report_picture  || id == R.id.menu_disconnect_device
                || id == R.id.menu_Device_Name  || id == R.id.menu_device_delete || id == R.id.menu_record_cctv || id == R.id.menu_screen_shot ) {
            // no action for these items here
        }

        // Listed items and unmatched ids all fall through to super.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        CrashReporter.logDebug("GN_MainActivity_flip", "Start()");
        super.onStart();
    }

    /**
     * Each resume re-arms the screen. It checks for a device address, starts the tracker, brings
     * Firebase online, attaches message listeners, stops camera-mode and background services, and
     * resumes the CCTV view when shown.
     */
    @Override
    protected void onResume()
    {
        CrashReporter.logDebug("GN_MainActivity_flip", "onResume(): Firebase goOnline");
        super.onResume();
        isAppRunning = true;
        isCctvVisible = true;

        // Without a device address the activity finishes, since the message listeners and logs are
        // keyed by that address.
        if ( !DeviceUtils.hasDeviceAddress(this) )
        {
            CrashReporter.logError("GN_MainActivity_flip", "Device does not have address. Finish App!");
            Toast.makeText(this.getApplicationContext(), R.string.no_device_address, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        showNewNotice();

        if (reportingTracker == null ) reportingTracker = new ActivityNavigator();
        reportingTracker.start(this);

        CrashReporter.logDebug("GN_MainActivity_flip", "Firebase goOnline");
        FirebaseDatabase.getInstance().goOnline();

        String userKey = new AppPrefs(this).getUserKey("GN_MainActivity_flip");
        String macAddr =DeviceUtils.getMacAddress(this);
        // Listeners start only when null; onPause stops and nulls them, so each resume creates a
        // fresh pair.
        if ( deviceMessageListener == null) {
            deviceMessageListener = new DeviceMessenger();
            deviceMessageListener.start(userKey, this);
        }
        if ( viewerMessageListener == null ) {
            viewerMessageListener = new ShareSender();
            viewerMessageListener.start(userKey, macAddr, this);
        }
        // Returning to the viewer stops camera mode and the countdown and error services.
        stopCameraModeService();
        stopBackgroundServices();
        if ( inCctvView )
        {
            if ( cctvViewFragment != null ) cctvViewFragment.onResumeView();
        }

        // The locally stored name wins over the one loaded from the database. Example: stored
        // "Kitchen" and loaded "Hall" set the header to "Kitchen". Nothing happens while either is
        // null.
        String prevDeviceName = new AppPrefs(this).getString("device_name", null);
        if ( prevDeviceName != null && deviceName != null )
        {
            if ( !deviceName.equals(prevDeviceName)) setDeviceName(prevDeviceName);
        }
    }


    /**
     * Forwards stop to the CCTV fragment only while its page is shown.
     */
    @Override
    protected void onStop() {
        CrashReporter.logDebug("GN_MainActivity_flip", "onStop()");
        super.onStop();
        if ( inCctvView )
        {
            if ( cctvViewFragment != null ) cctvViewFragment.onStopView();
        }
    }

    /**
     * Skipped once Splash_Activity.remoteConfigLoaded is set. The checker is created once.
     */
    private void startNetworkMonitor()
    {
        if (!Splash_Activity.remoteConfigLoaded) {
            if (networkHelper == null) networkHelper = new DeviceUtils();
            networkHelper.startMonitor();
        }
    }

    @Override
    protected void onPostResume() {
        CrashReporter.logDebug("GN_MainActivity_flip", "onPostResume()");
        super.onPostResume();

    }

    /**
     * Stops the three countdown and error services; stopping one that is not running has no
     * effect.
     */
    private void stopBackgroundServices() {
        stopService( new Intent(this, Recover_CameraMode_CountDown_Service_for_Q.class));
        stopService( new Intent(this, NetworkError_Service.class));
        stopService(new Intent(this, Remote_CameraMode_CountDown_Service.class));
    }

    /**
     * Clears isCctvVisible first, so a connection completing after this pauses instead of entering
     * CCTV mode. The tracker and both message listeners are stopped with the same user key and MAC
     * used to start them.
     */
    @Override
    protected void onPause() {
        CrashReporter.logDebug("GN_MainActivity_flip", "onPause()");
        super.onPause();
        isCctvVisible = false;
        if (reportingTracker != null) {
            reportingTracker.stop(this);
            reportingTracker=null;
        }

        String userKey = new AppPrefs(this).getUserKey("GN_MainActivity_flip");
        String macAddr =DeviceUtils.getMacAddress(this);

        if ( deviceMessageListener != null )
        {
            deviceMessageListener.stop(userKey);
            deviceMessageListener = null;
        }
        if ( viewerMessageListener != null )
        {
            viewerMessageListener.stop(userKey, macAddr);
            viewerMessageListener = null;
        }
        // Forwards pause to the CCTV fragment only while its page is shown.
        if ( cctvViewFragment != null && inCctvView ) cctvViewFragment.onPauseView();
    }


    /**
     * While the CCTV page is shown, tells the fragment about picture-in-picture changes and hides
     * the free-user top ad inside the small window.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode){
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        CrashReporter.logDebug("GN_MainActivity_flip", "onPictureInPictureModeChanged():" + isInPictureInPictureMode);

        if ( cctvViewFragment != null && inCctvView)
        {
            cctvViewFragment.onPictureInPicture(isInPictureInPictureMode);
            if (!IapManager.isPremium() && topAdContainer != null) {
                if (isInPictureInPictureMode)
                    setTopAdVisible(false);
                else
                    setTopAdVisible(true);
            }
        }
    }

    /**
     * On API 24+ devices with the picture-in-picture feature, leaving the app with the CCTV page
     * shown enters picture-in-picture instead of stopping.
     */
    @Override
    protected void onUserLeaveHint() {
        CrashReporter.logDebug("GN_MainActivity_flip", "onUserLeaveHint()");
        super.onUserLeaveHint();
        int currentApiVersion = Build.VERSION.SDK_INT;
        if (currentApiVersion >= Build.VERSION_CODES.N && getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            if ( cctvViewFragment != null && inCctvView)
            {
                enterPictureInPictureMode();
            }
        }
    }

    /**
     * drawerToggle is null when onCreate returned early, so the sync is skipped then.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        CrashReporter.logDebug("GN_MainActivity_flip", "onPostCreate()");
        super.onPostCreate(savedInstanceState);
        if ( drawerToggle != null ) drawerToggle.syncState();
    }

    /**
     * On the CCTV page, portrait shows and landscape hides the free-user top ad. Elsewhere a
     * showing native ad dialog is passed through showNativeAdDialog again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if ( inCctvView )
        {
            if ( cctvViewFragment != null )
            {
                switch (newConfig.orientation) {
                    case 1:
                        CrashReporter.logDebug("GN_MainActivity_flip", "onConfigurationChanged(): ORIENTATION_PORTRAIT");
                        if ( !IapManager.isPremium() ) setTopAdVisible(true);
                        break;
                    case 2:
                        CrashReporter.logDebug("GN_MainActivity_flip", "onConfigurationChanged(): ORIENTATION_LANDSCAPE");
                        if ( !IapManager.isPremium() ) setTopAdVisible(false);
                        break;
                }
            }
        }
        else
        {
            switch (newConfig.orientation) {
                case 1:
                    CrashReporter.logDebug("GN_MainActivity_flip", "onConfigurationChanged(): ORIENTATION_PORTRAIT");
                    if ( !isDestroyed() && !isFinishing() )
                    {
                        if ( nativeAdDialog != null && nativeAdDialog.isShowing() ) showNativeAdDialog(false);
                    }
                    break;
                case 2:
                    CrashReporter.logDebug("GN_MainActivity_flip", "onConfigurationChanged(): ORIENTATION_LANDSCAPE");
                    if ( !isDestroyed() && !isFinishing() )
                    {
                        if ( nativeAdDialog != null && nativeAdDialog.isShowing() ) showNativeAdDialog(false);
                    }
                    break;
            }
        }

    }

    @Override
    public void onLowMemory() {
        CrashReporter.logDebug("GN_MainActivity_flip", "onLowMemory()");
        super.onLowMemory();
    }

    /**
     * Releases everything the activity holds. The CCTV stream is paused before the fragment
     * reference is dropped, then ads, billing, dialogs, listeners and views are released,
     * isAppRunning is cleared, and super runs last.
     */
    @Override
    protected void onDestroy() {
        CrashReporter.logDebug("GN_MainActivity_flip", "onDestroy()");
        isCctvVisible = false;
        // The stream is paused only when the fragment says it needs it, before the reference is
        // dropped.
        if ( cctvViewFragment != null && cctvViewFragment.needsPause() )
        {
            pauseCctvStream("GN_MainActivity_flip", "onDestroy()");
        }

        cctvViewFragment = null;
        cctvCallback = null;

        // Clears Glide's memory cache, which holds the profile photo loaded in loadProfilePhoto.
        Glide.get(this).clearMemory();
        if ( bannerAdHelper != null )
        {
            bannerAdHelper.release();
            bannerAdHelper = null;
        }

        if ( interstitialAdMain != null )
        {
            interstitialAdMain.release();
            interstitialAdMain = null;
        }

        if ( interstitialAdSecondary != null )
        {
            interstitialAdSecondary.release();
            interstitialAdSecondary = null;
        }

        if ( admobBannerTop != null )
        {
            admobBannerTop.release();
            admobBannerTop = null;
        }

        if ( admobBannerBottom != null )
        {
            admobBannerBottom.release();
            admobBannerBottom = null;
        }

        if ( nativeAdLoader != null )
        {
            nativeAdLoader.release();
            nativeAdLoader = null;
        }

        if ( fullScreenAd != null )
        {
            fullScreenAd.destroy("GN_MainActivity_flip");
            fullScreenAd = null;
        }

        if ( nativeAdDialog != null )
        {
            if (nativeAdDialog.isShowing()) nativeAdDialog.dismiss();
            nativeAdDialog.release("onDestroy()");
            nativeAdDialog = null;
        }

        if ( iapHelper != null ) {
            iapHelper.release(MainActivity_Flipper.this);
            iapHelper = null;
        }
        if ( termsDialog != null ) {
            if ( termsDialog.isShowing() ) termsDialog.dismiss();
            termsDialog = null;
        }

        // Removing the flipper's children detaches the main and CCTV pages.
        if ( viewFlipper != null ) {
            viewFlipper.removeAllViews();
            viewFlipper.getChildCount();
            viewFlipper = null;
        }

        if ( motionGdriveDialog != null && motionGdriveDialog.isShowing() ) motionGdriveDialog.dismiss();
        motionGdriveDialog = null;

        if ( periodicGdriveDialog != null && periodicGdriveDialog.isShowing() ) periodicGdriveDialog.dismiss();
        periodicGdriveDialog = null;

        if ( driveAuthDialog != null && driveAuthDialog.isShowing() ) driveAuthDialog.dismiss();
        driveAuthDialog = null;

        if ( permissionDialog != null && permissionDialog.isShowing() ) permissionDialog.dismiss();
        permissionDialog = null;

        if ( cameraScheduleDialog != null && cameraScheduleDialog.isShowing() ) cameraScheduleDialog.dismiss();
        cameraScheduleDialog = null;


        if ( purchaseFailDialog != null && purchaseFailDialog.isShowing() ) purchaseFailDialog.dismiss();
        purchaseFailDialog = null;

        if ( betaTesterDialog != null )
        {
            if ( betaTesterDialog.isShowing() ) betaTesterDialog.dismiss();
            betaTesterDialog = null;
        }

        if ( adDialog != null )
        {
            adDialog.dismiss();
            adDialog = null;
        }

        if ( logoutDialog != null )
        {
            if ( logoutDialog.isShowing() ) logoutDialog.dismiss();
            logoutDialog = null;
        }

        if ( simpleDialog != null )
        {
            if ( simpleDialog.isShowing() ) simpleDialog.dismiss();
            simpleDialog = null;
        }

        if ( tutorialOverlay != null )
        {
            if ( tutorialOverlay.isShowing() ) tutorialOverlay.dismiss();
            tutorialOverlay = null;
        }

        if (switchCameraProgress != null) {
            if (switchCameraProgress.isShowing()) switchCameraProgress.dismiss();
            switchCameraProgress = null;
        }

        if (motionProgressDialog != null) {
            if (motionProgressDialog.isShowing()) motionProgressDialog.dismiss();
            motionProgressDialog = null;
        }

        if (periodicProgressDialog != null) {
            if (periodicProgressDialog.isShowing()) periodicProgressDialog.dismiss();
            periodicProgressDialog = null;
        }

        // The drawer listener is removed before the toggle is nulled below, so a late close cannot
        // run onNavigationSelected.
        if ( drawerLayout != null )
        {
            drawerLayout.removeDrawerListener(drawerToggle);
            drawerLayout = null;
        }

        if ( logoutButton != null )
        {
            logoutButton.setOnClickListener(null);
            logoutButton = null;
        }

        if ( drawerToggle != null )
        {
            drawerToggle.setToolbarNavigationClickListener(null);
            drawerToggle = null;
        }

        if ( toolbar != null )
        {
            toolbar.setNavigationOnClickListener(null);
            toolbar = null;
        }

        if ( navigationView != null ) {
            navigationView.setNavigationItemSelectedListener(null);
            navigationView = null;
        }

        if (switchCameraProgress != null) {
            if (switchCameraProgress.isShowing()) switchCameraProgress.dismiss();
            switchCameraProgress = null;
        }

        if (periodicProgressDialog != null) {
            if (periodicProgressDialog.isShowing()) periodicProgressDialog.dismiss();
            periodicProgressDialog = null;
        }

        if (switchCameraProgress != null) {
            if (switchCameraProgress.isShowing()) switchCameraProgress.dismiss();
            switchCameraProgress = null;
        }

        if (noticeLoader != null)
        {
            noticeLoader.release();
            noticeLoader = null;
        }

        databaseHelper = null;
        deviceListFragment = null;
        cameraShareFragment = null;
        cameraFragment = null;
        manualFragment = null;
        faqFragment = null;
        settingsFragment = null;
        noticeFragment = null;
        reportingTracker = null;
        deviceNameView = null;
        connectionStatusView = null;
        networkHelper = null;
        snackbarContainer = null;
        tutorialAnchorView = null;
        menu = null;
        // Cleared last so message callbacks arriving during teardown see the app as not running.
        isAppRunning = false;

        super.onDestroy();
    }

    /**
     * Shows an indefinite snackbar with up to 10 lines and a close action; it does nothing once
     * the activity is finishing.
     */
    private void showSnackbar(String text)
    {
        if ( !isActivityAlive() ) return;

        final Snackbar snackbar = Snackbar.make(snackbarContainer, text, Snackbar.LENGTH_INDEFINITE);
        View sv = snackbar.getView();
        TextView tv = sv.findViewById(com.google.android.material.R.id.snackbar_text);
        tv.setMaxLines(10);

        snackbar.setAction(R.string.close, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    /**
     * Handles request code 1134 only, on API 23+. Denied permissions with a rationale build a
     * combined explanation snackbar; a denial without rationale builds a settings dialog and
     * stops.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if ( !isActivityAlive() ) return;

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode){
            case 1134:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Counts granted results to tell whether anything was denied.
                    int PERMISSION_COUNT = 0;
                    int PERMISSION_NUM = grantResults.length;
                    String camera_msg = null;
                    String camera_tip = null;
                    String msgList = "";
                    for ( int i = 0; i < PERMISSION_NUM;  i++ )
                    {
                        if ( !isActivityAlive() ) return;
                        int result = grantResults[i];
                        if (result == PackageManager.PERMISSION_DENIED) {
                            // shouldShowRequestPermissionRationale is false after a denial when
                            // the system will not ask again, so the user is pointed to app
                            // settings.
                            if (!shouldShowRequestPermissionRationale(permissions[i])) {
                                CrashReporter.logError("GN_MainActivity_flip", "Show Permission Rationale is false!");
                                AnalyticsLogger.logEvent("PERMISSION_DENIED", "FALSE_RATIONALE", "GN_MainActivity_flip");
                                if (permissionDialog != null && permissionDialog.isShowing())
                                    permissionDialog.dismiss();
                                permissionDialog = null;
                                permissionDialog = new CustomAlertDialog(MainActivity_Flipper.this);

                                permissionDialog.setConfirmListener(new SweetDialog.OnSweetClickListener() {

                                    @Override
                                    public void onClick(SweetDialog sweetDialog) {
                                        sweetDialog.dismiss();
                                        DeviceUtils.openAppSettings(MainActivity_Flipper.this);
                                    }
                                });
                                permissionDialog.setMessage(R.string.permission_settings_msg);
                                return;
                            } else {

                                // Only camera, audio and external storage have texts; camera_msg
                                // and camera_tip keep their last values for other permissions.
                                if (permissions[i].equals(Manifest.permission.CAMERA)) {
                                    camera_msg = getString(R.string.permission_title_video);
                                    camera_tip = getString(R.string.permission_msg_video);
                                } else if (permissions[i].equals(Manifest.permission.RECORD_AUDIO) ) {
                                    camera_msg = getString(R.string.permission_title_audio);
                                    camera_tip = getString(R.string.permission_msg_audio);
                                } else if ( permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) )
                                {
                                    camera_msg = getString(R.string.permission_title_external_storage);
                                    camera_tip = getString(R.string.permission_msg_external_storage);
                                }


                                // Example: camera and audio denied with rationale give "Video
                                // title: \nvideo tip\n\nAudio title: \naudio tip".
                                if ( msgList.isEmpty()) {
                                    msgList = camera_msg + ": \n" + camera_tip;
                                } else {
                                    msgList += "\n\n" + camera_msg + ": \n" + camera_tip;
                                }
                            }
                        } else PERMISSION_COUNT++;
                    }

                    // The snackbar appears only when something was denied and a message was built.
                    if ( PERMISSION_COUNT < PERMISSION_NUM && camera_msg != null && camera_tip != null )
                    {
                        showSnackbar(msgList);
                    }
                }
                break;
        }
    }

    /**
     * The grant flag is set after a successful Google sign-in and cleared when the Drive quota
     * call needs re-authorization.
     */
    private boolean isGDriveGranted()
    {
        return new AppPrefs(this).getBoolean("isGDriveGranted", false);
    }

    /**
     * Same contract as switchCamera. The callback is stored in motionCallback and cleared after
     * one call. If the database write fails or databaseHelper is null, neither onFailed nor
     * onSuccess runs.
     */
    private void startMotionDetection(final MotionDetectCallback listener) {
        motionCallback = listener;

        // The failure is reported synchronously and no settings are written.
        if (DeviceUtils.isCameraModeUnavailable()) {
            if ( motionCallback != null )
            {
                motionCallback.onFailed();
                motionCallback = null;
            }
            return;
        }

        // Motion detection on and picture reports off; startPeriodicMonitoring writes the opposite
        // pair.
        Map<String, Object> cameraSettings = new HashMap<>();
        cameraSettings.put("OnConnect", true);
        cameraSettings.put("Camera_mode", true);
        cameraSettings.put("Motion_Detect", true);
        cameraSettings.put("Report_PIC_Enable", false);

        String userKey = new AppPrefs(this).getUserKey("GN_MainActivity_flip");

        if (databaseHelper != null) {
            databaseHelper.updateCameraSettings(this, userKey, cameraSettings, new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    if (task.isSuccessful()) {
                        Intent switchCameraModeIntent = new Intent(MainActivity_Flipper.this, MainActivity_Service.class);
                        // A running service is restarted only when stopService returns true. If
                        // isRunning is set but stopService returns false, no start happens, yet
                        // onSuccess still runs.
                        if (MainActivity_Service.isRunning) {
                            if (stopService(switchCameraModeIntent)) {
                                ServiceStarter.Launcher.start(MainActivity_Flipper.this);
                            }
                        } else {
                            ServiceStarter.Launcher.start(MainActivity_Flipper.this);
                        }
                        // When the motion fragment is not yet running, a check alarm is scheduled
                        // 10000 ms out.
                        if ( !MotionDetectFragment.isMotionRunning() ) AlarmHelper.scheduleCheck(MainActivity_Flipper.this, 10000, false);

                        if ( motionCallback != null )
                        {
                            motionCallback.onSuccess();
                            motionCallback = null;
                        }
                    }
                }
            });
        }
    }

    /**
     * Periodic counterpart of startMotionDetection with the same callback contract: onFailed only
     * when camera mode is unavailable, and onSuccess only after a successful write.
     */
    private void startPeriodicMonitoring(final PeriodicMonitorCallback listener) {
        periodicCallback = listener;

        if (DeviceUtils.isCameraModeUnavailable()) {
            if ( periodicCallback != null )
            {
                periodicCallback.onFailed();
                periodicCallback = null;
            }
            return;
        }

        // Picture reports on and motion detection off.
        Map<String, Object> cameraSettings = new HashMap<>();
        cameraSettings.put("OnConnect", true);
        cameraSettings.put("Camera_mode", true);
        cameraSettings.put("Report_PIC_Enable", true);
        cameraSettings.put("Motion_Detect", false);

        String userKey = new AppPrefs(this).getUserKey("GN_MainActivity_flip");

        if (databaseHelper != null) {
            databaseHelper.updateCameraSettings(this, userKey, cameraSettings, new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    if (task.isSuccessful()) {
                        Intent switchCameraModeIntent = new Intent(MainActivity_Flipper.this, MainActivity_Service.class);
                        if (MainActivity_Service.isRunning) {
                            if (stopService(switchCameraModeIntent)) {
                                ServiceStarter.Launcher.start(MainActivity_Flipper.this);
                            }
                        } else {
                            ServiceStarter.Launcher.start(MainActivity_Flipper.this);
                        }
                        // When periodic monitoring is not yet running, a recheck alarm is
                        // scheduled 10000 ms out.
                        if ( !PrdMonitoringFragment.isPrdRunning() ) AlarmHelper.scheduleRecheck(MainActivity_Flipper.this, 10000, false);

                        if ( periodicCallback != null )
                        {
                            periodicCallback.onSuccess();
                            periodicCallback = null;
                        }
                    }
                }
            });
        }
    }

    /**
     * Logs the click, marks the tutorial shown and checks exact-alarm settings. It then builds the
     * switch dialog or, on the DIRECT path, switches at once under switchCameraProgress. Success
     * finishes the activity and may schedule a wake-lock alarm.
     */
    private void showSwitchCameraDialog()
    {

        String userKey = new AppPrefs(this).getUserKey("GN_MainActivity_flip");
        String macAddr =DeviceUtils.getMacAddress(this);
        if (databaseHelper != null)
            databaseHelper.logButtonClick(userKey, macAddr, "Switch Camera Option Menu Button Click");
        // Marking the tutorial shown also lets showNewNotice run its notice check on later
        // resumes.
        TutorialOverlay.markShown(this);

        // Same exact-alarm gate as the motion and periodic menus; without the required setting the
        // switch does not start.
        boolean isScheduleNeeded = DeviceUtils.hasRequiredSettings("GN_MainActivity_flip", this, false);
        if ( !isScheduleNeeded ) {
            if ( cameraScheduleDialog != null && cameraScheduleDialog.isShowing() )
                cameraScheduleDialog.dismiss();
            cameraScheduleDialog = null;
            cameraScheduleDialog = new CustomAlertDialog(this);
                cameraScheduleDialog.setMessage(R.string.exact_alarm_permission_msg);
            cameraScheduleDialog.setCancelListener(new SweetDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetDialog sweetDialog) {
                    sweetDialog.dismiss();
                }
            });
            cameraScheduleDialog.setConfirmListener(new SweetDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetDialog sweetDialog) {
                    sweetDialog.dismiss();
                    startActivity(new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM"));
                }
            });
            cameraScheduleDialog.show();

            return;
        }

        // The progress dialog is prepared here but shown only on the DIRECT path; the confirm
        // button turns the sweet dialog itself into a progress view.
        if ( switchCameraProgress == null ) switchCameraProgress = new TimedProgressDialog(this);
        switchCameraProgress.setCanceledOnTouchOutside(false);
        switchCameraProgress.setCancelable(false);
        switchCameraProgress.setMessage(getString(R.string.switching_camera_progress));
        switchCameraProgress.setTimeout(10000, new TimedProgressDialog.TimeoutCallback()
        {
            @Override
            public void onTimeout() {
                CrashReporter.logDebug("GN_MainActivity_flip", "onOptionsItemSelected():Camera Mode, Cancel Progress handler called");
                Toast.makeText(getApplicationContext(), getString(R.string.progress_timeout), Toast.LENGTH_SHORT).show();
            }
        } );
        CrashReporter.logDebug("GN_MainActivity_flip", "onOptionsItemSelected: Switch Camera");

        // The illustration inside the dialog is chosen by locale.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_switch_camera, null);
        ImageView dialogImage = dialogView.findViewById(R.id.switch_camera_image);
        if (DeviceUtils.isKoreanLocale(this)) {
            dialogImage.setImageResource(R.drawable.switch_camera_image_kr);
        } else {
            dialogImage.setImageResource(R.drawable.switch_camera_image_en);
        }

        final SweetDialog mSettingDialog;
        mSettingDialog = new SweetDialog(MainActivity_Flipper.this, SweetDialog.NOMORESHOW_TYPE);
        mSettingDialog.setTitle(getString(R.string.switch_camera_title));
        mSettingDialog.setContentText(getString(R.string.switch_camera_content));
        mSettingDialog.setCustomView(dialogView);
        SettingsStore tempSettings = new SettingsStore(this);
        String tipText;
        // The keep-screen tip is used only when keep screen on is turned off and DeviceUtils reports
        // it as needed.
        if (!tempSettings.getBoolean("SET_KEEPSCREEN_ON_KEY", true) && DeviceUtils.isScreenAlwaysOnNeeded()) {
            tipText = getString(R.string.switch_camera_tip_keep_screen);
        } else {
            tipText = getString(R.string.switch_camera_tip);
        }

        mSettingDialog.setContentTipText(tipText);
        mSettingDialog.setCanceledOnTouchOutside(false);
        // Preference key for the do-not-show-again state of this dialog.
        mSettingDialog.Set_SharePref_Key("show_camera_switch_dlg");
        mSettingDialog.setConfirmButton(R.string.MainActivity_14, new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(final SweetDialog sweetDialog) {
                CrashReporter.logDebug("GN_MainActivity_flip", "onOptionsItemSelected: Switch Camera Dialog OK Button");

                // Switching to progress type with hidden buttons and no cancel keeps the user from
                // leaving while the database write is pending.
                sweetDialog.changeAlertType(SweetDialog.PROGRESS_TYPE);
                sweetDialog.setButtonsVisible(false);
                sweetDialog.setCancelable(false);
                // Fallback if no result arrives: after 10000 ms the dialog is dismissed (only
                // while still showing and the activity is alive) and a timeout toast appears.
                // Cancel_PostDismiss_Progress in onSuccess cancels it.
                sweetDialog.setPostDismissTime(10000, new SweetDialog.OnPostDismissListener() {
                    @Override
                    public void onDismiss(SweetDialog dialog) {
                        if (dialog.isShowing() && !isFinishing() && !isDestroyed())
                            dialog.dismiss();
                        CrashReporter.logDebug("GN_MainActivity_flip", "onOptionsItemSelected():Switch Camera Mode, Cancel Progress handler called");
                        Toast.makeText(getApplicationContext(), getString(R.string.progress_timeout), Toast.LENGTH_SHORT).show();
                    }
                });

                // isShown = false, so no "RE:" date or re-entry message is sent.
                MainActivity_Flipper.this.switchCamera(false, new SwitchCameraCallback() {
                    @Override
                    public void onSuccess() {
                        sweetDialog.changeAlertType(SweetDialog.SUCCESS_TYPE);
                        sweetDialog.setButtonsVisible(false);
                        sweetDialog.Cancel_PostDismiss_Progress();
                        // The finish listener runs after the success animation; it sets a dismiss
                        // listener and then dismisses, so the notices and finish come after the
                        // dialog is gone.
                        sweetDialog.setmOnSuccessTypeFinishListener(new SweetDialog.OnSuccessTypeFinishListener() {
                            @Override
                            public void onComplete(SweetDialog succSweetDialog) {
                                succSweetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        checkCameraHealthNoti();
                                        checkBackgroundWarning();
                                        checkCameraModeOffNoti();

                                        // The activity finishes before the alarm check; the check
                                        // reads settings, not activity state.
                                        MainActivity_Flipper.this.finish();
                                        SettingsStore tempSettings = new SettingsStore(MainActivity_Flipper.this);
                                        boolean keepScreenOn = tempSettings.getBoolean("SET_KEEPSCREEN_ON_KEY", true);
                                        boolean cameraModeRunning = DeviceUtils.isCameraModeRunning(MainActivity_Flipper.this);
                                        // A wake-lock alarm 10000 ms out is scheduled only when
                                        // keep-screen-on is enabled, camera mode reports running
                                        // and the connect dialog activity is not running.
                                        if (keepScreenOn && cameraModeRunning && !CCTV_Connect_Dialog_Activity.isRunning()) {
                                            AlarmHelper.scheduleWakeLock(MainActivity_Flipper.this, 10000, false);
                                        }
                                    }
                                });
                                succSweetDialog.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onFailed() {
                        // Failure only dismisses; switchCamera has already shown its toast.
                        sweetDialog.dismiss();
                    }
                });
            }
        });
        mSettingDialog.setCancelClickListener(new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetDialog sweetDialog) {
                CrashReporter.logDebug("GN_MainActivity_flip", "onOptionsItemSelected: Switch Camera Dialog CANCEL Button");

                if (switchCameraProgress != null) switchCameraProgress = null;
                // Clearing the stamp lets the next switch tap through the 2000 ms debounce.
                lastSwitchClickTime = 0;
                sweetDialog.dismiss();
            }
        });
        // DIRECT path when NoMoreShow_Dialog returns false: the switch runs at once under
        // switchCameraProgress, and success handling matches the dialog path except for the
        // notices.
        if (!mSettingDialog.NoMoreShow_Dialog(this)) {
            if (switchCameraProgress != null)
                switchCameraProgress.show();

            CrashReporter.logDebug("GN_MainActivity_flip", "onOptionsItemSelected: Switch Camera DIRECT");
            switchCamera(false, new SwitchCameraCallback() {
                @Override
                public void onSuccess() {
                    if (switchCameraProgress != null && switchCameraProgress.isShowing()) {
                        switchCameraProgress.dismiss();
                        switchCameraProgress = null;
                    }

                    MainActivity_Flipper.this.finish();
                    SettingsStore tempSettings = new SettingsStore(MainActivity_Flipper.this);
                    boolean keepScreenOn = tempSettings.getBoolean("SET_KEEPSCREEN_ON_KEY", true);
                    boolean cameraModeRunning = DeviceUtils.isCameraModeRunning(MainActivity_Flipper.this);
                    if (keepScreenOn && cameraModeRunning && !CCTV_Connect_Dialog_Activity.isRunning()) {
                        AlarmHelper.scheduleWakeLock(MainActivity_Flipper.this, 10000, false);
                    }
                }

                @Override
                public void onFailed() {
                    if (switchCameraProgress != null && switchCameraProgress.isShowing()) {
                        switchCameraProgress.dismiss();
                        switchCameraProgress = null;
                    }
                }
            });
        }
    }

    /**
     * Starts two independent Drive calls: a quota fetch whose percentage or error text goes to the
     * database display, and an account init whose errors become a toast or a log entry. Exceptions
     * thrown while starting are logged.
     */
    private void fetchDriveQuota() {
        try {
            new DriveAccountInit().fetchQuota(this).addOnSuccessListener(new OnSuccessListener<Double>() {
                @Override
                public void onSuccess(Double qouta) {
                    if ( !isFinishing() && !isDestroyed() ) {
                        // Example: a quota of 37.5 is shown as "37.5%".
                        String usedSpace = qouta + "%";
                        new UserDatabase().showDriveQuota(MainActivity_Flipper.this, usedSpace);
                    }
                }

            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(final Exception e) {
                    CrashReporter.logThrowable("GN_MainActivity_flip", e);
                    // A re-authorization error clears the grant flag, so motion and periodic
                    // monitoring ask for sign-in again, and a dialog explains the need for Drive
                    // access.
                    if (e instanceof UserRecoverableAuthIOException) {
                        new AppPrefs(MainActivity_Flipper.this).putBoolean("isGDriveGranted", false);
                        if ( !isFinishing() && !isDestroyed() ) new UserDatabase().showDriveQuota(MainActivity_Flipper.this, "UserRecoverableAuthIOException");
                        if (!isDestroyed() && !isFinishing()) {
                            if (driveAuthDialog != null && driveAuthDialog.isShowing())
                                driveAuthDialog.dismiss();
                            driveAuthDialog = null;
                            driveAuthDialog = new CustomAlertDialog(MainActivity_Flipper.this);
                            driveAuthDialog.setMessage(R.string.nav_dialog_google_drive_content);
                            // Confirming saves the dialog's do-not-show-again checkbox state
                            // before dismissing.
                            driveAuthDialog.setConfirmListener(new SweetDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetDialog sweetDialog) {
                                    sweetDialog.Save_NoMoreShowCheckBox_State(MainActivity_Flipper.this);
                                    sweetDialog.dismiss();
                                }
                            });

                            driveAuthDialog.show();
                        }
                    } else if ( !isFinishing() && !isDestroyed() && e.getMessage()!=null ) new UserDatabase().showDriveQuota(MainActivity_Flipper.this, e.getMessage());
                }
            });

            // The init result is used only for error reporting; onSuccess ignores the Drive
            // service.
            DriveAccountInit initTask = new DriveAccountInit();
            initTask.init(MainActivity_Flipper.this, new DriveInitCallback() {
                @Override
                public void onError(Exception e) {
                    if (e instanceof UserRecoverableAuthIOException) {
                        if (!isFinishing() && !isDestroyed())
                            Toast.makeText(getApplicationContext(), R.string.drive_auth_required, Toast.LENGTH_SHORT).show();
                    } else if (e instanceof IOException) {
                        CrashReporter.logException(e);
                    }
                }

                @Override
                public void onSuccess(Drive mService) {
                }
            });
        } catch (Exception e) {
            CrashReporter.logThrowable("GN_MainActivity_flip", e);
        }
    }

    /**
     * Uploads the locally kept account map for the signed-in Firebase user when AppPrefs says an
     * upload is due for this uid and email. Failures are logged.
     */
    private void uploadAccountData() {
        try {
            CrashReporter.logDebug("GN_MainActivity_flip", "Upload_AccountDB_data");
            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            final FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
            if (firebaseUser != null) {
                String CURRENT_MAIN_ID = firebaseUser.getEmail();
                String userKey = firebaseUser.getUid();
                AppPrefs tempSettings = new AppPrefs(this);
                if (tempSettings.shouldUploadAccount(userKey, CURRENT_MAIN_ID)) {
                    HashMap<String, Long> account_map = new AppPrefs(this).getAccountMap();
                    // Only a map with more than one entry is uploaded. Example: three entries
                    // upload and log the label "n3"; one entry is skipped.
                    if (account_map != null && account_map.size() > 1) {
                        new UserDatabase().uploadAccount(userKey, account_map);
                        AnalyticsLogger.logEvent("ACCOUNT_DB", "n" + account_map.size(), userKey);
                    }
                }
            }
        } catch (Exception e) {
            CrashReporter.logException("GN_MainActivity_flip", e);
        }
    }

    /**
     * Reloads the native banner for free users when the remote native-banner flag is on and the
     * loader exists.
     */
    public void refreshNativeAdLabel()
    {
        if ( !isActivityAlive() ) return;

        DeviceUtils networkChecker = new DeviceUtils();
        if ( !networkChecker.isNativeBannerEnabled() || IapManager.isPremium() ) return;

        if ( nativeAdLoader != null )
        {
            nativeAdLoader.loadBanner(getString(R.string.facebook_ad_unit_id_native));
        }
    }

    /**
     * True until finish is called or the activity is destroyed; callbacks check it before touching
     * views or dialogs.
     */
    final boolean isActivityAlive()
    {
        return !isDestroyed() && !isFinishing();
    }

    /**
     * Hides the bottom ad and shows the cached purchase fragment under the tag "GN_IAP_fragment".
     */
    public void showPremiumUpgrade()
    {
        setBottomAdVisible(false);

        String pageTitle = getString(R.string.app_payed_type);
        getSupportActionBar().setTitle(pageTitle);

        if ( premiumUpgradeFragment == null ) premiumUpgradeFragment = new IapFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container, premiumUpgradeFragment, "GN_IAP_fragment").commit();

    }

    /**
     * The bottom ad is hidden when the native-banner flag is on and requested otherwise. The
     * cached list fragment is swapped in under the tag "GN_Device_List_frag_new".
     */
    public void showDeviceList()
    {
        DeviceUtils networkChecker = new DeviceUtils();
        if ( networkChecker.isNativeBannerEnabled() )
        {
            setBottomAdVisible(false);
        }
        else setBottomAdVisible(true);


        String pageTitle = getString(R.string.device_list_title);
        getSupportActionBar().setTitle(pageTitle);
        setTitle(R.string.device_list_title);
        if (deviceListFragment == null) deviceListFragment = new DeviceListFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container, deviceListFragment, "GN_Device_List_frag_new").commit();
    }

    /**
     * Shows the camera-mode settings page from a cached fragment while the activity is alive.
     */
    public void showCameraFragment()
    {
        if (!isActivityAlive()) return;

        String pageTitle = getString(R.string.camera_title);
        getSupportActionBar().setTitle(pageTitle);
        if (cameraFragment == null) cameraFragment = new CameraModeSettingsFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container, cameraFragment).commit();
    }

    /**
     * For free users, creates the native exit dialog once when its flag is on, and creates the
     * banner loader once and reloads it on each call when either banner flag is on. For premium
     * users, releases and drops both.
     */
    public void loadNativeAds()
    {
        if (!IapManager.isPremium()) {

            DeviceUtils networkChecker = new DeviceUtils();
            if ( networkChecker.isNativeAdEnabled() && nativeAdDialog == null )
            {
                nativeAdDialog = new NativeAdDialog(this);
            }

            boolean nativeBannerAdEnabled = networkChecker.isNativeBannerEnabled();
            boolean bannerAdEnabled = networkChecker.isBannerAdEnabled();
            if ( nativeBannerAdEnabled || bannerAdEnabled )
            {
                if ( nativeAdLoader == null )
                {
                    nativeAdLoader = new BannerAdManager(MainActivity_Flipper.this);
                }

                nativeAdLoader.loadBanner(this.getString(R.string.facebook_ad_unit_id_native));
            }
        } else {
            if (nativeAdDialog != null) nativeAdDialog.release("Load_Native_MixAds()");
            nativeAdDialog = null;
            if (nativeAdLoader != null) nativeAdLoader.release();
            nativeAdLoader = null;
        }
    }

    /**
     * Runs only when databaseHelper exists and a name is already stored locally. A name found in
     * the database replaces the local one and the header; a missing value signs the user out and
     * returns to login.
     */
    private void updateDeviceName()
    {
        if ( databaseHelper != null )
        {
            String currDeviceName = new AppPrefs(this).getString("device_name", null);
            if ( currDeviceName == null ) return;
            String userKey = new AppPrefs(this).getUserKey("GN_MainActivity_flip");
            databaseHelper.loadDeviceName(this, userKey, new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot)
                {
                    if ( isActivityAlive() ) {
                        if (snapshot.exists() && snapshot.getValue() != null) {
                            String devicename = snapshot.getValue().toString();
                            deviceName = devicename;
                            new AppPrefs(MainActivity_Flipper.this).putString("device_name", devicename);
                            if (deviceNameView != null) deviceNameView.setText(devicename);
                        }
                        else
                        {
                            // A missing name in the database is treated as a removed device, so
                            // the user is signed out and redirected.
                            CrashReporter.logWarning("GN_MainActivity_flip", "Update_device_name_from_FirebaseDB()", "Device Name data = null -> signout");
                            GoogleSignInManager helper = GoogleSignInManager.getInstance();
                            helper.signOut(MainActivity_Flipper.this, "GN_MainActivity_flip", new GoogleSignInManager.SignOutCallback() {
                                @Override
                                public void onError(final Exception e) {
                                    CrashReporter.logException("GN_MainActivity_flip", e);
                                }

                                @Override
                                public void onComplete()
                                {
                                    redirectToLogin();
                                }
                            });
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError response) {
                    CrashReporter.logErrorMessage("GN_MainActivity_flip", response.getMessage());
                }
            });
        }
    }

    /**
     * Back-key exit: free users may get the native ad dialog instead of the exit dialog, otherwise
     * the exit dialog appears.
     */
    private void showExitAdOrDialog()
    {

        if ( !IapManager.isPremium() ) {
            boolean shouldShowNativeAd = false;
            DeviceUtils networkChecker = new DeviceUtils();
            // The native ad is considered only when its flag is on and the dialog has an ad
            // loaded.
            if (networkChecker.isNativeAdEnabled() && nativeAdDialog != null && nativeAdDialog.isLoaded()) {
                boolean isDeviceListPage = navSelectedId == R.id.nav_device_list;
                boolean isSharedCameraPage = navSelectedId == R.id.nav_shared_cameras;
                boolean isNativeAdsShown = new AppPrefs(this).getBoolean("is_now_nativeads_showing", false);
                // The interval reason fails once ratingDone is set, and on the device list or
                // shared cameras page while is_now_nativeads_showing is true. Example: device list
                // page, flag true, ratingDone false gives false, so only isAdAvailable can still
                // show the ad.
                boolean isEnoughSessionInterval = !ratingDone && ((!isDeviceListPage || !isNativeAdsShown) && (!isSharedCameraPage || !isNativeAdsShown));
                if ( DeviceUtils.isAdAvailable(this) || isEnoughSessionInterval ) shouldShowNativeAd = true;
            }

            if ( shouldShowNativeAd )
            {
                showNativeAdDialog(true);
                AnalyticsLogger.logEvent("ADMOB_SHOW", "ADS_DISPLAYED", "ADMOB_NATIVE");
                return;
            }
        }

        showExitDialog();
    }

    /**
     * Replaces any existing banner helper with a new one and shows it.
     */
    private void initBannerAd() {
        if ( bannerAdHelper != null ) bannerAdHelper.release();
        bannerAdHelper = null;
        bannerAdHelper = new BannerAdHelper();
        bannerAdHelper.show(this);
    }

    /**
     * Shows the native exit ad when its flag is on and it exists and is not already showing. Close
     * finishes the activity; the negative button dismisses, releases and reloads it while the
     * activity is alive.
     */
    private void showNativeAdDialog(boolean isRequested)
    {
        DeviceUtils networkChecker = new DeviceUtils();
        if ( !networkChecker.isNativeAdEnabled() ) return;
        if ( nativeAdDialog == null ) return;
        if ( nativeAdDialog != null && nativeAdDialog.isShowing() ) return;

        nativeAdDialog.setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashReporter.logDebug("GN_MainActivity_flip", "keydown = CLOSE");
                nativeAdDialog.dismiss();
                finish();
            }
        });

        nativeAdDialog.setNegativeListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                nativeAdDialog.dismiss();
                nativeAdDialog.release("Negative Button Clicked");

                if ( isActivityAlive() ) nativeAdDialog.reload();
            }
        });

        nativeAdDialog.show();
    }

    /**
     * Replaces any showing exit dialog. Exit finishes the activity; cancel dismisses and reloads a
     * native ad that is neither loaded nor loading, so a later back press can show it.
     */
    private void showExitDialog()
    {
        if ( !isActivityAlive() ) return;

        String message = getString(R.string.exit_title);
        String tip = getString(R.string.exit_content);

        if ( simpleDialog != null && simpleDialog.isShowing() ) simpleDialog.dismiss();
        simpleDialog = null;
        simpleDialog = new CustomAlertDialog(MainActivity_Flipper.this);
        simpleDialog.setMessage(message + "\n" + tip);
        simpleDialog.setPositive(R.string.exit, new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetDialog sweetDialog) {
                CrashReporter.logDebug("GN_MainActivity_flip", "keydown = CLOSE");
                sweetDialog.dismiss();
                finish();
            }
        });

        simpleDialog.setNegative(R.string.alert_cancle, new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetDialog sweetDialog) {
                sweetDialog.dismiss();
                if ( nativeAdDialog != null && !nativeAdDialog.isLoaded() && !nativeAdDialog.isLoading() )
                {
                    nativeAdDialog.release("Cancel Simple Dialog");
                    nativeAdDialog.reload();
                }
            }
        });

        simpleDialog.show();
    }

    /**
     * Creates the billing helper once with the user key and attaches listeners for purchase-check
     * failures. Each body is posted with runOnUiThread, so dialogs and preferences are touched on
     * the UI thread.
     */
    private void setupPurchaseListener()
    {
        String userKey = new AppPrefs(this).getUserKey("GN_MainActivity_flip");
        if ( iapHelper == null ) iapHelper = new IapHelper(this, userKey, null);
        iapHelper.setListener(new IapHelper.IapListener() {
            @Override
            public void onFailedDeveloperPayload(Purchase purchase) {
                DeviceUtils.log("GN_MainActivity_flip", "onFailedDeveloperPayload()");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String currUid = new AppPrefs(MainActivity_Flipper.this).getCurrentUid();
                        if ( currUid != null ) AnalyticsLogger.logEvent("FAIL_IAP_CHECK", "FAIL_DEVELOPERPAYLOAD", currUid);
                        if ( !isDestroyed() && !isFinishing() )
                        {
                            // A showing failure dialog is dismissed and rebuilt; a built but
                            // hidden one is reused.
                            if ( purchaseFailDialog != null && purchaseFailDialog.isShowing() )
                            {
                                purchaseFailDialog.dismiss();
                                purchaseFailDialog = null;
                            }
                            if ( purchaseFailDialog == null ) { purchaseFailDialog = new CustomAlertDialog(MainActivity_Flipper.this); purchaseFailDialog.setMessage(R.string.purchase_fail_msg); }
                            purchaseFailDialog.show();
                        }
                    }
                });
            }

            @Override
            public void onFailedPurchaseToken() {
                DeviceUtils.log("GN_MainActivity_flip", "onFailedGetPurchaseToken()");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String currUid = new AppPrefs(MainActivity_Flipper.this).getCurrentUid();
                        if ( currUid != null )
                        {
                            // A token failure is reported to the database and to analytics under
                            // the current uid.
                            new UserDatabase().reportTokenFailure(currUid, false);
                            AnalyticsLogger.logEvent("FAIL_IAP_CHECK", "FAIL_PURCHASE_TOKEN", currUid);
                        }
                        if ( !isDestroyed() && !isFinishing() )
                        {
                            if ( permissionDialog != null && permissionDialog.isShowing() ) permissionDialog.dismiss();
                            permissionDialog = null;
                            permissionDialog = new CustomAlertDialog(MainActivity_Flipper.this);
                            permissionDialog.setMessage(R.string.purchase_token_failed);
                        }
                    }
                });
            }

            @Override
            public void onFakeUserWithSubscription(String productId, String token) {
                DeviceUtils.log("GN_MainActivity_flip", "onFakeUser_hasSubscription()");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String currUid = new AppPrefs(MainActivity_Flipper.this).getCurrentUid();
                        if ( currUid != null ) AnalyticsLogger.logEvent("FAIL_IAP_CHECK", "FAKE_USER", currUid);
                    }
                });
            }

            @Override
            public void onFakeUserNoSubscription(String productId, String token) {
                DeviceUtils.log("GN_MainActivity_flip", "onFakeUser_NoSubscription()");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String currUid = new AppPrefs(MainActivity_Flipper.this).getCurrentUid();
                        if ( currUid != null ) AnalyticsLogger.logEvent("FAIL_IAP_CHECK", "FAKE_USER", currUid);
                    }
                });
            }

            @Override
            public void onFakeUserDetected() {
                DeviceUtils.log("GN_MainActivity_flip", "onFakeUserDetecte()");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // isDetFUS is stored before the uid check, so the mark is kept even
                        // without a signed-in uid.
                        new AppPrefs(MainActivity_Flipper.this).putBoolean("isDetFUS", true);
                        String currUid = new AppPrefs(MainActivity_Flipper.this).getCurrentUid();
                        if ( currUid != null )
                        {
                            AnalyticsLogger.logEvent("FAIL_IAP_CHECK", "FAKE_USER", currUid);
                            if ( !isFinishing() && !isDestroyed() )
                                new UserDatabase().reportFakeUser(currUid, DeviceUtils.getMacAddress(MainActivity_Flipper.this), true);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sets Firebase Analytics user properties for API level, SDK code name, version code and the
     * debug flag, then fetches network info. The info is uploaded, stored in six preferences and
     * copied into analytics properties for each non-null field.
     */
    private void initSdkLogging()
    {
        try {
            final String userKey = new AppPrefs(this).getUserKey("GN_MainActivity_flip");
            final String macAddress = DeviceUtils.getMacAddress(this);
            FirebaseAnalytics.getInstance(this).setUserProperty("API_LEVEL", String.valueOf(Build.VERSION.SDK_INT));
            FirebaseAnalytics.getInstance(this).setUserProperty("SDK_CODE", DeviceUtils.getSdkCodeName());
            FirebaseAnalytics.getInstance(this).setUserProperty("APP_VERSION_CODE", String.valueOf(DeviceUtils.getAppVersionCode(this)));
            FirebaseAnalytics.getInstance(this).setUserProperty("DEBUGG", String.valueOf(false));
            new NetworkInfoFetcher().fetch(new NetworkInfoFetcher.NetworkInfoCallback() {
                @Override
                public void onError(Exception e) {
                    CrashReporter.logException(e);
                }

                @Override
                public void onMessage(String message) {
                    if ( message != null ) CrashReporter.logInfo("GN_MainActivity_flip", "Network Info", message);
                    else CrashReporter.logInfo("GN_MainActivity_flip", "Network Info", "NULL Message Returned");
                }

                @Override
                public void onResult(NetworkInfoFetcher fetcher, NetworkInfo info) {
                    // The upload runs before the try block, so a failure while storing preferences
                    // does not block it.
                    fetcher.upload(userKey, macAddress, info);
                    try {
                        new AppPrefs(MainActivity_Flipper.this).putString("netloc_countrycode", info.countryCode);
                        new AppPrefs(MainActivity_Flipper.this).putString("netloc_isp", info.isp);
                        new AppPrefs(MainActivity_Flipper.this).putString("netloc_regionname", info.regionName);
                        new AppPrefs(MainActivity_Flipper.this).putString("netloc_regioncode", info.regionCode);
                        new AppPrefs(MainActivity_Flipper.this).putString("netloc_countryname", info.countryName);
                        new AppPrefs(MainActivity_Flipper.this).putString("netloc_cityname", info.cityName);
                        if ( info.isp != null ) FirebaseAnalytics.getInstance(MainActivity_Flipper.this).setUserProperty("NETISP", info.isp);
                        if ( info.regionName != null ) FirebaseAnalytics.getInstance(MainActivity_Flipper.this).setUserProperty("NETSTATE", info.regionName);
                        if ( info.cityName != null ) FirebaseAnalytics.getInstance(MainActivity_Flipper.this).setUserProperty("NETCITY", info.cityName);
                        if ( info.countryCode != null ) FirebaseAnalytics.getInstance(MainActivity_Flipper.this).setUserProperty("NETCOUNTCODE", info.countryCode);
                    } catch (Exception e) {
                        CrashReporter.logException(e);
                    }
                }
            });
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * Acts only when the service flag is set, stopService returns true and databaseHelper exists.
     * Camera mode is then marked off in the database, and on success the other devices are told
     * through DeviceMessenger.
     */
    private void stopCameraModeService()
    {
        if ( MainActivity_Service.isRunning && stopService(new Intent(this, MainActivity_Service.class)) && databaseHelper != null )
        {
            final String userKey = new AppPrefs(this).getUserKey("GN_MainActivity_flip");
            final String macAddress = DeviceUtils.getMacAddress(this);
            databaseHelper.setCameraModeOff(this, new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    // The notification needs a successful write and non-null user key and MAC.
                    if ( task.isSuccessful() && userKey != null && macAddress != null )
                        new DeviceMessenger().notifyCameraModeStopped(MainActivity_Flipper.this);
                }
            });
        }
    }

    /**
     * Writes the "main act" field to the crash log so reports show this screen was started.
     */
    private void reportStartup()
    {
        CrashReporter.logField("GN_MainActivity_flip", "main act");
    }
}

/*
 * Runs the app's start-up checks, then hands off to the login screen. onStart checks Play services
 * and the network, then waits through initBranch for a referral callback before starting the flow
 * once. A signed-in user goes straight to checkAppVersion; anyone else first fetches remote config
 * into AppPrefs. checkAppVersion either forces an update, stops on missing config, or moves on to
 * checkPermissions. Once every required permission is granted, goToLogin replaces this task with
 * the login activity, and flowStarted keeps the flow to one run per instance.
 */
package com.code.bluegeny.myhomeview;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.GET_ACCOUNTS;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import com.google.android.material.snackbar.Snackbar;
import androidx.core.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.code.bluegeny.myhomeview.dialog.AlertDialogHelper;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.RemoteConfigManager;
import com.code.bluegeny.myhomeview.google_login.google_login_Activity;
import com.code.bluegeny.myhomeview.billing.IapManager;
import com.code.bluegeny.myhomeview.billing.InventoryListener;
import com.code.bluegeny.myhomeview.localization.LocaleText;
import com.code.bluegeny.myhomeview.util.DeepLinkData;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import io.branch.referral.d;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash_Activity extends Activity {

    /**
     * Set by the purchase inventory callbacks in initDeepLink: the deep link of a verified or
     * expired purchase, or null when there is none. It stays null until a result arrives.
     */
    public String deepLink;
    /**
     * True from onCreate until onDestroy. Being static, it describes the latest instance, and
     * fetchRemoteConfig checks it before showing its error dialog.
     */
    public static boolean active = false;
    private static String TAG = "GN_Splash_Activity";

    private RemoteConfigManager configFetcher;
    /**
     * Created once by initDeepLink. onActivityResult forwards results to it, and onDestroy
     * disposes it.
     */
    private IapManager deepLinkHandler;
    private AppPrefs prefStore;

    private RelativeLayout rootLayout;
    private ImageView splashImage;

    /**
     * Set once initBranch has been registered, so later onStart calls do not register it again.
     */
    private boolean initiated = false;
    /**
     * Reset on each create, and set to true only after the fetched config values have been stored.
     */
    public static boolean remoteConfigLoaded = false;

    /**
     * Held until the listener registered in initBranch fires; runPendingCallback runs it once and
     * then clears it.
     */
    private Callback pendingCallback;

    /**
     * Set when the version check or fetch starts, so it runs at most once per instance.
     */
    private boolean flowStarted = false;

    /**
     * Checked by hasPermissions and requested through PermissionRequester.
     * onRequestPermissionsResult maps each denial to its own message.
     */
    private String[] requiredPermissions = {
            CAMERA,
            RECORD_AUDIO,
            WRITE_EXTERNAL_STORAGE
    };

    private long startTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CrashReporter.init(this);
        CrashReporter.logField(TAG, "onCreate()");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_layout);

        // These statics outlive an instance, so they are reset here before a new flow starts.
        remoteConfigLoaded = false;
        active = true;
        deepLinkHandler = null;
        initiated = false;

        CrashReporter.logField(TAG, "Firebase goOnline");
        FirebaseDatabase.getInstance().goOnline();

        getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.arduino_background));

        // Reset on every splash start.
        WifiLockState.timeoutCount = 0;
        startTime = System.currentTimeMillis();

        AnalyticsLogger.logCustom("START_SPLASH_ACTIVITY");

        rootLayout = findViewById(R.id.relativelayout_splash);

        // These calls never overwrite a value the user has already set.
        PreferenceManager.setDefaultValues(this, R.xml.preference_setting, false);
        // With readAgain set to true, these five files are re-read on every create;
        // preference_setting is read only the first time.
        PreferenceManager.setDefaultValues(this, R.xml.preference_audiofilter_setting, true);
        PreferenceManager.setDefaultValues(this, R.xml.preference_cameramode_setting, true);
        PreferenceManager.setDefaultValues(this, R.xml.preference_viewer_setting, true);
        PreferenceManager.setDefaultValues(this, R.xml.preference_motion_setting, true);
        PreferenceManager.setDefaultValues(this, R.xml.preference_periodic_setting, true);

        splashImage = findViewById(R.id.splash);
        configFetcher = new RemoteConfigManager();
        // Defaults are applied here, before onStart can reach fetchRemoteConfig or getIapKey.
        configFetcher.applyDefaults();
        prefStore = new AppPrefs(this);
        prefStore.initDefaults();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results reach the purchase handler only after initDeepLink has created it; otherwise
        // they go only to the superclass.
        if (deepLinkHandler != null) {
            deepLinkHandler.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        PlayServicesChecker playServicesChecker = new PlayServicesChecker();
        // When this check fails, nothing more happens here. The Play services dialog, if shown,
        // finishes the activity when it is cancelled.
        boolean servicesAvailable = playServicesChecker.checkPlayServices(this);
        if (servicesAvailable) {
            if (DeviceUtils.isNetworkConnected(this)) {
                // initBranch is registered only on the first start of this instance. Later starts
                // run the same check directly, unless it has already started.
                if (!initiated) {
                    initBranch(new Callback() {
                        @Override
                        public void run() {
                            // The guard matters when a later onStart has already started the flow
                            // in the else branch before this listener fired. The flow then still
                            // runs only once.
                            if (flowStarted) {
                                return;
                            }
                            flowStarted = true;
                            FirebaseAuth mAuth = FirebaseAuth.getInstance();
                            // A signed-in user skips the fetch and checks the installed version
                            // against the app_version stored by an earlier fetch.
                            if (mAuth != null && mAuth.getCurrentUser() != null) {
                                checkAppVersion();
                                RemoteConfigManager manager = new RemoteConfigManager();
                                String key = manager.getIapKey();
                                // Here an empty key is skipped, while fetchRemoteConfig requires
                                // only a non-null key.
                                if (key != null && !key.isEmpty()) {
                                    initDeepLink(key);
                                }
                            } else {
                                fetchRemoteConfig();
                            }
                        }
                    });
                    // Set right after registering, so a later start takes the else branch even if
                    // the listener has not fired yet.
                    initiated = true;
                } else if (!flowStarted) {
                    flowStarted = true;
                    FirebaseAuth mAuth = FirebaseAuth.getInstance();
                    if (mAuth != null && mAuth.getCurrentUser() != null) {
                        checkAppVersion();
                        RemoteConfigManager manager = new RemoteConfigManager();
                        String key = manager.getIapKey();
                        if (key != null && !key.isEmpty()) {
                            initDeepLink(key);
                        }
                    } else {
                        fetchRemoteConfig();
                    }
                }
            } else {
                // Without a network connection the flow never starts, and the dialog's only button
                // closes the splash screen.
                AlertDialogHelper helper = new AlertDialogHelper(this);
                helper.showAlert(getString(R.string.error_internet_msg), false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CrashReporter.logJson(Splash_Activity.TAG, "onCreate()", "Internet NOT connect Dialog");
                        finish();
                    }
                });
            }
        }
        super.onStart();
    }

    @Override
    public void onNewIntent(Intent intent) {
        CrashReporter.logField(TAG, "onNewIntent()");
        // Later getIntent() calls return this intent instead of the one the activity was created
        // with.
        this.setIntent(intent);
    }

    private void runPendingCallback() {
        if (pendingCallback != null) {
            // Cleared after running, so one registration runs its callback at most once even if
            // the listener fires again.
            pendingCallback.run();
            pendingCallback = null;
        }
    }

    private void initBranch(Callback callback) {
        // Stored before the listener is registered, so a listener that fires right away still
        // finds it.
        this.pendingCallback = callback;
        d.b().a(new d.e() {
            @Override
            public void a(JSONObject referringParams, io.branch.referral.f error) {
                if (error == null) {
                    try {
                        // Saved as JSON indented by two spaces under branch_data. A JSONException
                        // is reported, and the callback still runs.
                        String branchData = referringParams.toString(2);
                        AppPrefs prefs = new AppPrefs(Splash_Activity.this);
                        prefs.putString("branch_data", branchData);
                    } catch (JSONException e) {
                        CrashReporter.recordException(e);
                    }
                } else {
                    // On error, branch_data is cleared to null, so no data from an earlier start
                    // remains.
                    AppPrefs prefs = new AppPrefs(Splash_Activity.this);
                    prefs.putString("branch_data", null);
                }
                // Runs in both the success and the error case, so the start-up flow goes on
                // whatever the outcome.
                runPendingCallback();
            }
        }, getIntent().getData(), this);
        d.b().i();
        d.b().h();
    }

    @Override
    protected void onPause() {
        CrashReporter.logField(TAG, "onPause()");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        CrashReporter.logField(TAG, "onDestroy()");

        if (splashImage != null) {
            // Dropping the image and the views lets their memory go with the activity.
            splashImage.setImageDrawable(null);
            splashImage = null;
        }

        if (deepLinkHandler != null) {
            deepLinkHandler.dispose();
            deepLinkHandler = null;
        }

        // Fields are nulled so callbacks arriving later can detect it: checkAppVersion tests
        // prefStore and fetchRemoteConfig tests configFetcher before using them.
        rootLayout.removeAllViews();
        configFetcher = null;
        requiredPermissions = null;
        rootLayout = null;
        prefStore = null;
        splashImage = null;
        active = false;

        super.onDestroy();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Back is consumed and does nothing, so it never closes the splash screen. Other keys keep
        // their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CrashReporter.logField(TAG, "onKeyBack()");
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    private void fetchRemoteConfig() {
        // configFetcher is null after onDestroy, so a call made then does nothing.
        if (configFetcher != null) {
            configFetcher.fetch(new RemoteConfigManager.FetchCallback() {
                @Override
                public void onFetchComplete(boolean success, com.google.firebase.remoteconfig.FirebaseRemoteConfig mFirebaseRemoteConfig) {
                    if (success) {
                        try {
                            String appVersion = mFirebaseRemoteConfig.getString("app_version");
                            // Empty strings are skipped so a value stored earlier stays.
                            // full_admob_interval and fbalarmcount are always written.
                            if (appVersion != null && !appVersion.isEmpty()) {
                                prefStore.putString("app_version", appVersion);
                            }

                            String productId = mFirebaseRemoteConfig.getString("productid");
                            if (productId != null && !productId.isEmpty()) {
                                prefStore.putString("productid", productId);
                            }

                            long adInterval = mFirebaseRemoteConfig.getLong("full_admob_interval");
                            // The cast to int keeps only the low 32 bits for values beyond the int
                            // range.
                            prefStore.putInt("full_admob_interval", (int) adInterval);

                            String snsUrlEn = mFirebaseRemoteConfig.getString("sns_url_en");
                            if (snsUrlEn != null && !snsUrlEn.isEmpty()) {
                                prefStore.putString("sns_url_en", snsUrlEn);
                            }

                            String snsUrlKr = mFirebaseRemoteConfig.getString("sns_url_kr");
                            if (snsUrlKr != null && !snsUrlKr.isEmpty()) {
                                prefStore.putString("sns_url_kr", snsUrlKr);
                            }

                            boolean fbalarmcount = mFirebaseRemoteConfig.getBoolean("fbalarmcount");
                            prefStore.putBoolean("fbalarmcount", fbalarmcount);

                            RemoteConfigManager manager = new RemoteConfigManager();
                            String key = manager.getIapKey();
                            // Only null is ruled out here, and initDeepLink ignores the call when
                            // a handler already exists.
                            if (key != null) {
                                initDeepLink(key);
                            }

                            // checkAppVersion runs last, so it reads the app_version stored just
                            // above.
                            remoteConfigLoaded = true;
                            checkAppVersion();

                        } catch (Exception e) {
                            CrashReporter.logField(TAG, "Must_Get_Firebase_Fetch_Data(): SUCCESS BUT Exception");
                            CrashReporter.recordException(e);

                            // The dialog is shown only while this instance is alive and not
                            // closing, so no window is attached to a finished activity.
                            if (active && !isFinishing() && !isDestroyed()) {
                                String errorMsg = getString(R.string.error_call_data);
                                AlertDialogHelper helper = new AlertDialogHelper(Splash_Activity.this);
                                helper.showAlert(errorMsg, false, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The button closes the screen and then clears the app's
                                        // data through DeviceUtils.clearAppData.
                                        finish();
                                        DeviceUtils.clearAppData(Splash_Activity.this);
                                    }
                                });
                            }
                        }
                    } else {
                        String errorMsg = getString(R.string.error_call_data);
                        CrashReporter.reportPairTrace(TAG, "Must_Get_Firebase_Fetch_Data()", "FETCH_FAIL");

                        if (!isFinishing() && !isDestroyed()) {
                            AlertDialogHelper helper = new AlertDialogHelper(Splash_Activity.this);
                            helper.showAlert(errorMsg, false, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                    DeviceUtils.clearAppData(Splash_Activity.this);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    private void checkAppVersion() {
        try {
            // Skips all work once the activity is closing, or once onDestroy has nulled prefStore.
            if (!isFinishing() && !isDestroyed() && prefStore != null) {
                PackageManager pm = getPackageManager();
                PackageInfo pInfo = pm.getPackageInfo(getPackageName(), 0);
                String userAppVersionName = pInfo.versionName;
                // Stored by an earlier fetchRemoteConfig; null means no fetch has ever stored it.
                String appVersion = prefStore.getString("app_version", null);
                // The numeric build code, checked against the blocked list and separate from the
                // dotted versionName.
                int versionCode = DeviceUtils.getVersionCode(this);
                RemoteConfigManager manager = new RemoteConfigManager();
                int[] blockedCodes = manager.getAppCodeUpdate();
                boolean isBlocked = false;

                // Without a stored version the comparison cannot run, so the only button closes
                // the screen and clears the app data.
                if (appVersion == null) {
                    AlertDialogHelper helper = new AlertDialogHelper(this);
                    helper.showAlert(getString(R.string.error_msg), false, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CrashReporter.reportPairTrace(TAG, "new_version_check()", "new_version=NULL");
                            finish();
                            DeviceUtils.clearAppData(Splash_Activity.this);
                        }
                    });
                } else {
                    // A build in the blocked list must update even when its version name is
                    // current. A null list blocks nothing.
                    if (blockedCodes != null) {
                        for (int i = 0; i < blockedCodes.length; i++) {
                            if (blockedCodes[i] == versionCode) {
                                isBlocked = true;
                                break;
                            }
                        }
                    }

                    // Both versions are compared part by part as numbers, for example "1.9" < "1.10".
                    if (isOlderVersion(userAppVersionName, appVersion) || isBlocked) {
                        // Installed 1.9 against a stored 1.10 lands here, and so does any blocked
                        // build. The dialog is not cancelable, so only OK or Cancel leaves it.
                        showDialog(getString(R.string.new_version_avail_msg), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and
                                    // BUTTON_POSITIVE.
                                    case -2:
                                        CrashReporter.logJson(TAG, "new_version_check()", "CANCEL");
                                        finish();
                                        break;
                                    case -1:
                                        CrashReporter.logJson(TAG, "new_version_check()", "OK");
                                        final String appPackageName = getPackageName();
                                        try {
                                            // The market scheme opens the store app. When no app
                                            // handles it, the catch opens the store's web page
                                            // instead.
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                        } catch (ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                        }
                                        // The splash screen finishes on either button, so the app
                                        // does not continue on an outdated or blocked build.
                                        finish();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                    } else {
                        // Only a current, unblocked build goes on to the permission check.
                        checkPermissions();
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Only NameNotFoundException is caught here; the flow then stops without a dialog.
            CrashReporter.logJson(TAG, "new_version_check()", "NameNotFoundException");
            CrashReporter.recordException(e);
        }
    }

    /** True when the dotted version name is older than the other; a missing part counts as 0. */
    private static boolean isOlderVersion(String version, String other) {
        // split takes a regex, so the dot is escaped.
        String[] parts = version.split("\\.");
        String[] otherParts = other.split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            // Example: "2" against "2.0.1" compares 2=2, then 0=0, then 0<1, so the result is
            // true. Integer.parseInt throws NumberFormatException for a part such as "1a".
            int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
            int otherPart = i < otherParts.length ? Integer.parseInt(otherParts[i]) : 0;
            // The first differing part decides; equal versions fall through to false.
            if (part != otherPart) return part < otherPart;
        }
        return false;
    }

    private void checkPermissions() {
        PermissionRequester requester = new PermissionRequester(this);
        // When everything is granted, the flow goes straight to login. Otherwise
        // PermissionRequester asks, and the answer comes back through onRequestPermissionsResult.
        if (requester.hasPermissions(requiredPermissions)) {
            goToLogin();
        } else {
            requester.requestPermissions(requiredPermissions);
        }
    }

    private void goToLogin() {
        // Calling finish() first still lets the start below run, since the activity closes after
        // this method returns. NEW_TASK with CLEAR_TASK puts the login screen alone in a fresh
        // task.
        finish();
        Intent intent = new Intent(this, google_login_Activity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Replaces the default transition with a fade between the two screens.
        overridePendingTransition(R.anim.fade_in_splash, R.anim.fade_out_splash);
    }

    @Override
    protected void onResume() {
        CrashReporter.logField(TAG, "onResume()");
        super.onResume();
        // Reconnects the database each time the screen returns to the foreground, as onCreate does
        // on creation.
        FirebaseDatabase.getInstance().goOnline();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // 1134 is the code that PermissionRequester uses.
            case 1134:
                // Only the first denied result matters: a known permission shows its snackbar, any
                // other denial just returns, and login follows only when nothing was denied.
                for (int i = 0; i < grantResults.length; i++) {
                    // -1 is PackageManager.PERMISSION_DENIED.
                    if (grantResults[i] == -1) {
                        if (permissions[i].equals(GET_ACCOUNTS)) {
                            showSnackbar(getString(R.string.permission_title_get_account), getString(R.string.permission_msg_get_account));
                            return;
                        } else if (permissions[i].equals(CAMERA)) {
                            showSnackbar(getString(R.string.permission_title_video), getString(R.string.permission_msg_video));
                            return;
                        } else if (permissions[i].equals(RECORD_AUDIO)) {
                            showSnackbar(getString(R.string.permission_title_audio), getString(R.string.permission_msg_audio));
                            return;
                        } else if (permissions[i].equals(WRITE_EXTERNAL_STORAGE)) {
                            showSnackbar(getString(R.string.permission_title_external_storage), getString(R.string.permission_msg_external_storage));
                            return;
                        }
                        return;
                    }
                }
                // An empty grantResults, as when the request is interrupted, skips the loop and
                // also goes to login.
                goToLogin();
                break;
        }
    }

    private void showSnackbar(String title, String description) {
        String text = title + "\n\n" + description;
        // -2 is Snackbar.LENGTH_INDEFINITE, so the snackbar stays until closed. The text view is
        // allowed ten lines so the title and the description both fit.
        final Snackbar snackbar = Snackbar.make(rootLayout, text, -2);
        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(10);

        snackbar.setAction(LocaleText.chooseByLanguage(this, "닫기", "CLOSE"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
                // Closing re-runs the check, which asks again for whatever is still missing. The
                // loop ends when everything is granted or Cancel finishes the screen.
                checkPermissions();
            }
        });
        snackbar.show();
    }

    private void initDeepLink(String iapKey) {
        // Creates the handler once per instance; later calls do nothing, even with a different
        // key.
        if (deepLinkHandler == null) {
            deepLinkHandler = new IapManager();
            deepLinkHandler.queryInventory(this, iapKey, new InventoryListener.InventoryCallback() {
                @Override
                public void onPurchaseVerified(DeepLinkData deepLinkData) {
                    // Verified and expired purchases both keep a non-empty deep link. Unverified
                    // or cancelled ones leave deepLink as it was, and no purchase clears it.
                    if (deepLinkData.getDeepLink() != null && !deepLinkData.getDeepLink().isEmpty()) {
                        deepLink = deepLinkData.getDeepLink();
                    } else {
                        deepLink = null;
                    }
                }

                @Override
                public void onPurchaseUnverified(DeepLinkData deepLinkData) {
                }

                @Override
                public void onPurchaseCancelled(DeepLinkData deepLinkData) {
                }

                @Override
                public void onPurchaseExpired(DeepLinkData deepLinkData) {
                    if (deepLinkData.getDeepLink() != null && !deepLinkData.getDeepLink().isEmpty()) {
                        deepLink = deepLinkData.getDeepLink();
                    } else {
                        deepLink = null;
                    }
                }

                @Override
                public void onNoPurchase() {
                    deepLink = null;
                }
            });
        }
    }

    private void showDialog(String message, DialogInterface.OnClickListener listener) {
        // Not cancelable, with fixed English labels and one listener for both buttons, which tells
        // them apart by which.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", listener)
                .setNegativeButton("Cancel", listener)
                .create()
                .show();
    }

    /**
     * One-shot hook that initBranch holds and runPendingCallback runs.
     */
    private interface Callback {
        void run();
    }
}

/*
 * Runs the app's splash and login screen. onCreate sets up logging, analytics and the Firebase
 * user id, loads a full-screen ad, can close a leftover RTC connection, sets up the database,
 * widgets, preference defaults and config, and then shows the splash fragment. The login fragment
 * goes into the same container later, through the public showLoginFragment. The fragments are
 * found again by their tags, which is how activity results, permission results and the back key
 * reach them. The static alive and foreground flags let other classes check this screen's state
 * without a reference to it.
 */
package com.code.bluegeny.myhomeview.activity.login_activity.splash_login;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.activity.CCTV_Connect_Dialog_Activity;
import com.code.bluegeny.myhomeview.ads.admob_2040.FullScreenAd;
import com.code.bluegeny.myhomeview.mainactivity_service.MainActivity_Service;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import ads.AdsConsent;
import base.BaseActivity;
import connection.ConnectionState;
import fragments.LoginFragment;
import fragments.SplashFragment;
import remote.RtcDisconnector;
import rtc.RtcConnection;
import rtc.RtcLogger;
import rtc.RtcManager;
import session.SessionManager;
import storage.DatabaseHelper;
import util.AccountStore;
import util.Analytics;
import util.AppLog;
import util.ConfigLoader;
import util.ConnectionChecker;
import util.CrashReporter;
import widget.WidgetManager;

public class Splash_Login_Activity extends BaseActivity {
    /**
     * Both fragments are created once in onCreate and set to null in onDestroy. They share one
     * container, under the tags "Splash_fr_TAG" and "Login_fr_TAG".
     */
    private SplashFragment splashFragment;
    private LoginFragment loginFragment;


    /**
     * Created lazily by loadFullAd and handed out by getFullAd. It stays null when ads are removed
     * or there was no connection at load, and it is set back to null after onDestroy.
     */
    private FullScreenAd fullAd = null;

    /**
     * True from onCreate and onResume until onPause or onDestroy.
     */
    public static boolean foreground = false;
    /**
     * Set true in onCreate and onResume and false only in onDestroy, so it stays true while the
     * activity is paused. It is read through isAlive().
     */
    private static boolean alive = false;

    /**
     * Each guard returns early: the activity is closing, there is no signed-in user, the main
     * service, connect dialog or a session is active, or no RtcManager instance exists. Only when
     * all of them pass does it send a disconnect for the account and connection id and then close
     * the connection.
     */
    private void removeAliveRtcConnection() {
        if (!isActivityAlive()) return;

        try {
            if(FirebaseAuth.getInstance() ==null || FirebaseAuth.getInstance().getCurrentUser() == null) return;
            if(MainActivity_Service.isRunning || CCTV_Connect_Dialog_Activity.isActive() || SessionManager.isActive()) return;
            // This check comes before getInstance, so getInstance below is only reached when an
            // instance already exists.
            if(!RtcManager.hasInstance()) return;

            AppLog.log("GN_Splash_Login_Act", "Remove_alived_RTC_Connection()");
            String accountId = FirebaseAuth.getInstance().getCurrentUser().N1();

            RtcConnection rtcConnection = RtcManager.getInstance("GN_Splash_Login_Act:RemoveAliveRTCConn()").getConnection();

            RtcLogger.log("GN_Splash_Login_Act", "Remove_alived_RTC_Connection()", accountId, rtcConnection.getInfo());

            RtcDisconnector disconnector = new RtcDisconnector();
            disconnector.disconnect(accountId, rtcConnection.getId());

            // Release waits for onClosed, so the manager is released only after the close has
            // finished.
            rtcConnection.close(new RtcConnection.RtcConnectionCallback () {
                @Override
                public void onClosed() {
                    RtcManager.getInstance("GN_Splash_Login_Act:RemoveAliveRTCConn()").release();
                }
            });

        } catch (Exception e) {
            AppLog.log("GN_Splash_Login_Act", "Remove_alived_RTC_Connection() Exception="+ e.getMessage());
            CrashReporter.recordException("GN_Splash_Login_Act", e);
        }
    }

    /**
     * Values the user already has are kept. Only keys that have no value yet get their
     * defaults.
     */
    private void loadPreferenceDefaults() {
        // With readAgain false, the androidx PreferenceManager applies this file only if defaults
        // were never marked as set before. The other files pass true, so their XML is read on
        // every start, and keys added there later still get their defaults.
        PreferenceManager.setDefaultValues(this, R.xml.preference_setting_androidx, false);
        PreferenceManager.setDefaultValues(this, R.xml.preference_audiofilter_setting_androidx, true);
        PreferenceManager.setDefaultValues(this, R.xml.preference_cameramode_setting_androidx, true);
        PreferenceManager.setDefaultValues(this, R.xml.preference_viewer_setting_androidx, true);
        PreferenceManager.setDefaultValues(this, R.xml.preference_motion_setting_androidx, true);
        PreferenceManager.setDefaultValues(this, R.xml.preference_periodic_setting_androidx, true);
    } //// [End] Load Preference variable default Value;


    public static boolean isAlive() {
        return alive;
    }

    /**
     * Gives the current user's N1() value to Firebase Analytics and AppLog as the user id. If
     * there is no user, or that value is null, it logs "Null" and sets neither.
     */
    private void setFirebaseUserId() {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
         if(currentUser == null || currentUser.N1() == null) {
             AppLog.log("GN_Splash_Login_Act", "setFirebaseUserID(): Null");
             return;
         }

        AppLog.log("GN_Splash_Login_Act", "setFirebaseUserID()");
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setUserId(currentUser.N1());
        AppLog.setUserId(this, currentUser.N1());
    } // setFireaseUserId

    private void showSplashFragment() {
        if (!isActivityAlive()) return;

        getSupportFragmentManager().m().p(R.id.framelayout_splash_login, splashFragment, "Splash_fr_TAG").h();
    } //showSplashFragment

    /**
     * The ad is made and attached only the first time, and each later call reuses it and just
     * loads again. When ads are removed, the reference is dropped. With no connection, nothing
     * changes.
     */
    private void loadFullAd() {
        if (!AdsConsent.isAdsRemoved()) {
            ConnectionChecker connectionChecker = new ConnectionChecker();
            if (connectionChecker.isConnected()) {
                if (fullAd == null) {
                    fullAd = new FullScreenAd("GN_Splash_Login_Act", this);
                    fullAd.attach(this);
                }
                fullAd.load(getString(R.string.admob_unit_full_login));
            }
        } else {
            fullAd = null;
        }
    }    //// [END] LOAD Full Screen AD;

    /**
     * Guards the fragment changes and the RTC cleanup, so they do nothing once finish() has been
     * called or the activity is destroyed.
     */
    private boolean isActivityAlive() {
        return (!(this.isFinishing() || this.isDestroyed()));
    } //// [END] isActivityAlive


    public FullScreenAd getFullAd() {
        return fullAd;
    }

    /**
     * Uses the same container as showSplashFragment, so whichever fragment goes in under its tag
     * is the one that findFragmentByTag locates later.
     */
    public void showLoginFragment() {
        if (!isActivityAlive()) return;
        getSupportFragmentManager()
                .m()
                .p(R.id.framelayout_splash_login, loginFragment, "Login_fr_TAG")
                .h();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result goes to each fragment found by its tag. Either one may be missing, and then
        // it is skipped.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Splash_fr_TAG");
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }

        fragment = getSupportFragmentManager().findFragmentByTag("Login_fr_TAG");
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppLog is set up before the first log call and before super.onCreate, so every later
        // step can log.
        AppLog.init(this);
        AppLog.log("GN_Splash_Login_Act", "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView( R.layout.activity_splash_login_layout);

        alive = true;
        foreground = true;
        // The connection retry counter starts again from zero each time this screen is created.
        ConnectionState.retryCount = 0;

        Analytics.initialize(this);
        Analytics.updateUserProperties(this);
        Analytics.updateDeviceProperties(this);

        setFirebaseUserId();

        AppLog.log("GN_Splash_Login_Act", "Firebase goOnline");

        // The log line above names this step; it comes before the ad load and the RTC cleanup.
        com.google.firebase.database.c_2.b().i();

        loadFullAd();

        (new AccountStore(this)).putBoolean("isDetFUS", false);

        // The RTC cleanup runs only when ConnectionChecker.shouldRemoveRtc() allows it.
        if (new ConnectionChecker().shouldRemoveRtc()) {
            removeAliveRtcConnection();
        }

        new DatabaseHelper().initialize(this);

        WidgetManager.update(this);

        loadPreferenceDefaults();
        new ConfigLoader(this).load("GN_Splash_Login_Act");

        // The null checks keep the existing fragment objects if onCreate runs again on this same
        // instance.
        if(splashFragment == null) splashFragment = new SplashFragment();
        if(loginFragment == null) loginFragment = new LoginFragment();

        // The splash fragment is shown last, once all the setup above has run.
        showSplashFragment();
    }  /// end onCreate

    @Override
    protected void onDestroy() {

        AppLog.log("GN_Splash_Login_Act", "onDestroy()");
        super.onDestroy();
        foreground = false;

        // The ad is destroyed and both fragments are released. alive is cleared last.
        if (fullAd != null) {
            fullAd.destroy();
            fullAd = null;
        }
        loginFragment = null;
        splashFragment = null;

        alive = false;
    }    //// [End] onDestroy

    @Override
    public boolean onKeyDown(int code, KeyEvent event) {
        // The back key is always consumed. It finishes the activity only when the login fragment
        // exists and canFinish() agrees, so while the splash shows, back does nothing.
        if (code == KeyEvent.KEYCODE_BACK) {
            AppLog.log("GN_Splash_Login_Act", "onKeyDown(): Back Button finish()");
            LoginFragment fragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag("Login_fr_TAG");
            if (fragment != null && fragment.canFinish()) this.finish();
            return true;
        } else {
            return super.onKeyDown(code, event);
        }
    }   //// [End] onKeyDown

    @Override
    protected void onNewIntent(Intent newintent) {
        super.onNewIntent(newintent);
        // Stores the new intent, so later getIntent() calls return the newest one instead of the
        // one that started the activity.
        setIntent(newintent);
    } //// [End] onNewIntent


    @Override
    protected void onPause() {
        super.onPause();

        AppLog.log("GN_Splash_Login_Act", "onPause()");

        foreground = false;
    }    //// [End] onPause


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Permission results go only to the splash fragment, never to the login fragment.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Splash_fr_TAG");
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppLog.log("GN_Splash_Login_Act", "onResume()");

        foreground = true;
        alive = true;

    }    //// [End] onResume

    @Override
    protected void onStart() {
        super.onStart();
    }
}

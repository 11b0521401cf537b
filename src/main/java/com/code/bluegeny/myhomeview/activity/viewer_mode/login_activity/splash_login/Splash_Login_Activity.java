/*
 * Runs app startup and sign-in by hosting a splash fragment and a login fragment that take turns
 * in one frame layout. onCreate sets the shared lifecycle flags and analytics properties. It tags
 * analytics and crash reports with the signed-in Firebase UID, brings the Realtime Database online
 * and loads an interstitial ad when ads are enabled and the device is connected. It then prepares
 * the user database, startup config, preference defaults and settings before showing the splash
 * fragment. Fragments are found again by tag, so activity results, permission results and the back
 * key reach whichever fragment is attached.
 */
package com.code.bluegeny.myhomeview.activity.viewer_mode.login_activity.splash_login;

import fragments.LoginFragment;
import fragments.SplashFragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.code.bluegeny.myhomeview.CustomBranchApp;
import com.code.bluegeny.myhomeview.ads.InterstitialAd2;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import core.AppConfig;
import com.code.bluegeny.myhomeview.R;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;

import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;

import com.code.bluegeny.myhomeview.billing.IapManager;

import com.code.bluegeny.myhomeview.firebase.database.StartupConfigLoader;

public class Splash_Login_Activity extends AppCompatActivity {

	/**
	 * Both fragments are created in onCreate only if null and are reused by the show methods, so
	 * each tag always maps to the same instance until onDestroy nulls them.
	 */
	private SplashFragment splashFragment;
	private LoginFragment loginFragment;
	/**
	 * Stays null when ads are disabled or the device was offline in onCreate, so callers of
	 * getAdManager must handle null.
	 */
	private InterstitialAd2 adManager;

	/**
	 * Static, so it is shared by every instance: set true in onCreate and onResume and cleared
	 * only in onDestroy, so it stays true while the activity is paused or stopped.
	 */
	private static boolean active;

	/**
	 * Public and static: true after onCreate and onResume, false after onPause and onDestroy.
	 */
	public static boolean visible;


	// 스플래시 화면 표시
	private void showSplashFragment() {

		// Skips the transaction once the activity is finishing or destroyed, since there is no
		// screen left to show it on.
		if (!isAlive()) {
			return ;
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		// replace removes whatever fragment is in the frame, including one restored by the
		// fragment manager on recreation; the tag is what the result, permission and back-key
		// handlers search for.
		fragmentManager.beginTransaction()
				.replace(R.id.framelayout_splash_login, this.splashFragment, "Splash_fr_TAG")
				.commit();
	}


	/**
	 * Returns null when initAds skipped loading.
	 */
	public InterstitialAd2 getAdManager() {
		return adManager;
	}

	/**
	 * Public so the login screen can be swapped in from outside this class; after this, only the
	 * login tag resolves, which is what lets onKeyDown finish the activity.
	 */
	public void showLoginFragment() {

		if (!isAlive()) {
			return ;
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction()
				.replace(R.id.framelayout_splash_login, this.loginFragment, "Login_fr_TAG")
				.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		CrashReporter.debug("GN_Splash_Login_Act", "onActivityResult()");

		// Each fragment found under either tag gets the result; with replace and no back stack,
		// usually only the one on screen is found.
		Fragment f1 = getSupportFragmentManager().findFragmentByTag("Splash_fr_TAG");

		if (f1 != null) {
			f1.onActivityResult(requestCode, resultCode, data);
		}

		Fragment f2 = getSupportFragmentManager().findFragmentByTag("Login_fr_TAG");

		if (f2 != null) {
			f2.onActivityResult(requestCode, resultCode, data);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CrashReporter.initActivity(this);

		CrashReporter.debug("GN_Splash_Login_Act", "onCreate()");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_login_layout);

		active = true;
		visible = true;

		// Resets the shared counter each time this activity is created.
		AppConfig.count = 0;

		AnalyticsLogger.initUserProperties(this);
		AnalyticsLogger.initDeviceProperties(this);
		AnalyticsLogger.initAppProperties(this);

		setFirebaseUserId();

		CrashReporter.debug("GN_Splash_Login_Act", "Firebase goOnline");
		// goOnline reconnects the Realtime Database client in case an earlier screen put it
		// offline.
		FirebaseDatabase.getInstance().goOnline();

		// AD 초기화
		initAds();

		AppPrefs up = new AppPrefs(this);
		// The flag is cleared on every start of this activity.
		up.putBoolean("isDetFUS", false);

		new UserDatabase().init(this);

		StartupConfigLoader.init(this);

		resetPermissionFlags();

		(new SettingsStore(this)).update("GN_Splash_Login_Act");

		// On a fresh instance these fields are always null here, so new fragments are made each
		// time onCreate runs.
		if (splashFragment == null)
			splashFragment = new SplashFragment();
		if (loginFragment == null)
			loginFragment = new LoginFragment();

		showSplashFragment();
	}


	// See if destroyed or finished
	private boolean isAlive() {
		return ((!isFinishing()) && (!isDestroyed()));
	}

	private void initAds() {

		// With ads disabled, adManager is forced to null even if a previous call had set it.
		if( IapManager.isAdsDisabled() ) {
			adManager = null;
		} else {

			DeviceUtils netTest = new DeviceUtils();

			// Offline, no ad is loaded and adManager stays null; online, it is taken from the
			// application object rather than created here.
			if ( netTest.isConnected() ) {
				if (adManager == null)
					adManager = ((CustomBranchApp) getApplication()).getAdManager();
				adManager.loadAd(getString( R.string.admob_unit_id_full_main));
			}

		}
	}

	@Override
	protected void onDestroy() {

		CrashReporter.debug("GN_Splash_Login_Act", "onDestroy()");

		// Releases the ad manager under this activity's tag; the next onCreate fetches it from the
		// application again.
		if( adManager != null ) {
			adManager.destroy("GN_Splash_Login_Act");
			adManager = null;
		}

		loginFragment = null;
		splashFragment = null;

		super.onDestroy();

		// Flags are cleared only after super.onDestroy, so code checking them during teardown
		// still sees this activity as active.
		visible = false;
		active = false;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed: during the splash no login fragment is found and nothing
		// happens, and on the login screen the activity finishes only when canFinish allows it.
		if(keyCode == KeyEvent.KEYCODE_BACK) {

			CrashReporter.debug("GN_Splash_Login_Act", "onKeyDown(): Back Button finish()" );

			LoginFragment loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag("Login_fr_TAG");

			if( loginFragment != null && loginFragment.canFinish()) {
				finish();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		CrashReporter.debug("GN_Splash_Login_Act", "onNewIntent()");

		// Replaces the stored intent so later getIntent calls see the newest one rather than the
		// launch intent.
		setIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();

		CrashReporter.debug("GN_Splash_Login_Act", "onPause()");
		// Only visible is cleared; active stays true until onDestroy.
		visible = false;

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (!isAlive()) {
			return ;
		}

		CrashReporter.debug("GN_Splash_Login_Act", "onRequestPermissionsResult()");

		// Permission results go only to the splash fragment; the login fragment never receives
		// them.
		Fragment f = getSupportFragmentManager().findFragmentByTag("Splash_fr_TAG");

		if (f != null) {
			f.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		CrashReporter.debug("GN_Splash_Login_Act", "onResume()");

		visible = true;
		active = true;
	}

	@Override
	protected void onStart() {
		super.onStart();

		CrashReporter.debug("GN_Splash_Login_Act", "onStart()");

	}

	public static boolean isActive() {
		return active;
	}

	private void setFirebaseUserId() {

		FirebaseAuth auth = FirebaseAuth.getInstance();

		FirebaseUser user = auth.getCurrentUser();

		// Without a signed-in user, neither the analytics user ID nor the crash reporter user ID
		// is set.
		if (user != null && user.getUid() != null) {

			CrashReporter.debug("GN_Splash_Login_Act", "setFirebaseUserID()");

			FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
			mFirebaseAnalytics.setUserId(user.getUid());

			CrashReporter.setUserId("GN_Splash_Login_Act",this , user.getUid());
		} else {
			CrashReporter.debug("GN_Splash_Login_Act", "setFirebaseUserID(): Null");
		}
	}

	private void resetPermissionFlags() {

		// Values already saved are kept and only missing keys get their defaults from the six
		// preference files.
		PreferenceManager.setDefaultValues(this,R.xml.preference_setting, false);
		// The first file passes readAgain false, so PreferenceManager applies it only on the first
		// call ever and skips it afterward; the other five pass true and are read again on every
		// start.
		PreferenceManager.setDefaultValues(this,R.xml.preference_cameramode_setting, true);
		PreferenceManager.setDefaultValues(this,R.xml.preference_viewer_setting, true);
		PreferenceManager.setDefaultValues(this,R.xml.preference_motion_setting, true);
		PreferenceManager.setDefaultValues(this,R.xml.preference_periodic_setting, true);
		PreferenceManager.setDefaultValues(this,R.xml.preference_audiofilter_setting, true);

	}

}

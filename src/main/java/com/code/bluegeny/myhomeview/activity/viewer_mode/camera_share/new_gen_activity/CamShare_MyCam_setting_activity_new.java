/*
 * Shows the camera share settings for this device in a CamShareSettingFragment inside
 * setting_container. reloadSettings runs on every onResume and on pull-to-refresh: it removes the
 * old fragment, loads the camera share record through CameraApi, and builds an argument Bundle.
 * When the record has security/settings, the values come from SecuritySettings plus counts of the
 * sharee and allowed_friends children; in every other case a fixed disabled default bundle is
 * used. A load error or a missing account shows a toast and closes the screen. Back and home both
 * finish and then call CamShareNavigator.Holder.navigateBack.
 */
package com.code.bluegeny.myhomeview.activity.viewer_mode.camera_share.new_gen_activity;

import com.google.firebase.database.DatabaseError;
import remote.DataListener;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.database.DataSnapshot;

import fragment.CamShareSettingFragment;

import com.code.bluegeny.myhomeview.R;

import share.CameraApi;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;

import model.SecuritySettings;

public class CamShare_MyCam_setting_activity_new extends AppCompatActivity {
    private static final String TAG = "GN_MyCam_Setting_Act_new";

    /**
     * Static lifecycle flags shared across instances: set in onCreate and onResume, cleared in
     * onPause and onDestroy.
     */
    public static boolean isResumed = false;
    public static boolean isAlive = false;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Null whenever no fragment is attached; removeSettingsFragment resets it, so each reload
     * builds a new fragment.
     */
    private CamShareSettingFragment settingsFragment;
    private ProgressBar progressBar;

    /**
     * Removes the shown fragment and drops the reference, so the next showSettingsFragment creates
     * a fresh instance.
     */
    private void removeSettingsFragment() {
        if (settingsFragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(settingsFragment)
                    .commit();
            settingsFragment = null;
        }
    }

    /**
     * Changes the spinner only when its state differs, and does nothing if swipeRefresh is
     * unbound.
     */
    private void setRefreshing(boolean refreshing) {
        if (!refreshing) {
            if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
        } else {
            if (swipeRefresh != null && !swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(true);
            }
        }
    }

    /**
     * Arguments are set only for a non-null bundle; replace swaps whatever is in the container,
     * and commitAllowingStateLoss lets the swap go through even when the callback lands after the
     * activity state was saved.
     */
    private void showSettingsFragment(Bundle bundle) {
        if (settingsFragment == null) {
            settingsFragment = new CamShareSettingFragment();
        }
        if (bundle != null) {
            settingsFragment.setArguments(bundle);
        }
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.setting_container, settingsFragment, "camshare_setting")
                .commitAllowingStateLoss();
    }

    /**
     * Shows login_required on failure, so the caller only has to stop.
     */
    private boolean isLoggedIn() {
        if (DeviceUtils.isLoggedIn(TAG, this)) {
            return true;
        }
        DeviceUtils.showMessage(this, R.string.login_required);
        return false;
    }

    private boolean isScreenAlive() {
        return !isFinishing() && !isDestroyed();
    }

    /**
     * Runs from onResume and from pull-to-refresh, so coming back from another screen always shows
     * fresh values.
     */
    public void reloadSettings() {
        CrashReporter.debug(TAG, "Reload_setting_data()");
        setRefreshing(true);

        if (!isScreenAlive() || !(isLoggedIn())) {
            setRefreshing(false);
            return;
        }
        String account = (new AppPrefs(this)).getAccount();

        if (account != null) {
            // The old fragment is removed before the fetch, so the container stays empty until the
            // result builds a new one.
            removeSettingsFragment();
            String deviceId = DeviceUtils.getDeviceId(this);
            new CameraApi().loadCameraShare(account, deviceId, new DataListener() {
                @Override
                public void onResult(DataSnapshot result) {
                    if (!isScreenAlive()) {
                        setRefreshing(false);
                        return;
                    }

                    // Three outcomes: record with settings (enabled, real values), record without
                    // settings, or no record (both disabled defaults).
                    boolean shareEnabled = result.exists();
                    if (shareEnabled) {
                        // set value to enabled
                        if (result.child("security").hasChild("settings")) {
                            // load the values
                            SecuritySettings settings = result.child("security").child("settings").getValue(SecuritySettings.class);
                            // Defaults in case the settings node fails to map to a
                            // SecuritySettings object.
                            String password_code  = "0000";
                            boolean password_enabled = false;
                            boolean friend_limit_enabled = false;
                            if(settings != null) {
                                password_code = settings.password_code;
                                password_enabled = settings.password_enabled;
                                friend_limit_enabled = settings.friend_limit_enabled;
                            }
                            // Counts are the numbers of child entries; e.g. a sharee node with 3
                            // children gives total_sharee 3, and a missing node gives 0.
                            long total_sharees = 0;
                            if(result.hasChild("sharee")) {
                                DataSnapshot sharee = result.child("sharee");
                                total_sharees = sharee.getChildrenCount();
                            }
                            long total_allowed_friends = 0;
                            if(result.child("security").hasChild("allowed_friends")) {
                                DataSnapshot allowed_friends = result.child("security").child("allowed_friends");
                                total_allowed_friends = allowed_friends.getChildrenCount();
                            }
                            // These keys are the fragment's inputs; camerashare_enable is true
                            // only in this branch.
                            Bundle args = new Bundle();
                            args.putString("password", password_code);
                            args.putBoolean("password_enabled", password_enabled);
                            args.putBoolean("friend_limit_enabled", friend_limit_enabled);
                            args.putBoolean("camerashare_enable", true);
                            args.putLong("total_sharee", total_sharees);
                            args.putLong("total_allowed_friends", total_allowed_friends);
                            showSettingsFragment(args);
                        } else {
                            // A record without a settings node is treated the same as no record:
                            // disabled defaults.
                            if (!isScreenAlive()) {
                                setRefreshing(false);
                                return;
                            }
                            Bundle args = new Bundle();
                            args.putString("password", "0000");
                            args.putBoolean("password_enabled", false);
                            args.putBoolean("friend_limit_enabled", false);
                            args.putBoolean("camerashare_enable", false);
                            args.putLong("total_sharee", 0);
                            args.putLong("total_allowed_friends", 0);
                            showSettingsFragment(args);
                            // set value to disbaled
                        }
                        // Both record branches end the spinner here, after the fragment has been
                        // placed.
                        setRefreshing(false);
                    } else {
                        if (!isScreenAlive()) {
                            setRefreshing(false);
                            return;
                        }
                        Bundle args = new Bundle();
                        args.putString("password", "0000");
                        args.putBoolean("password_enabled", false);
                        args.putBoolean("friend_limit_enabled", false);
                        args.putBoolean("camerashare_enable", false);
                        args.putLong("total_sharee", 0);
                        args.putLong("total_allowed_friends", 0);
                        showSettingsFragment(args);
                        setRefreshing(false);
                    }
                }
                // Logs the error, shows a toast only while the screen is alive, and closes the
                // screen in every case.
                @Override
                public void onError(DatabaseError error) {
                    CrashReporter.error(TAG, error.getMessage());
                    if (isScreenAlive()) {
                        setRefreshing(false);
                        Toast.makeText(getApplicationContext(), R.string.error_call_data, Toast.LENGTH_SHORT).show();
                    }
                    finish();
                }
            });
        } else {
            // Without a saved account there is nothing to load, so the screen closes after the
            // toast.
            if (isScreenAlive()) {
                setRefreshing(false);
                Toast.makeText(getApplicationContext(), R.string.error_call_data, Toast.LENGTH_SHORT).show();
            }
            finish();
        }
    }

    /**
     * After the default back handling and finish, navigateBack is called with this activity.
     */
    @Override
    public void onBackPressed() {
        CrashReporter.debug(TAG, "onBackPressed()");
        super.onBackPressed();
        finish();
        CamShareNavigator.Holder.navigateBack(this);
    }

    /**
     * No load here; onResume, which follows onCreate, starts the first reloadSettings.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashReporter.init(this);
        CrashReporter.debug(TAG, "onCreate()");
        setContentView(R.layout.activity_camshare_mycam_setting);

        setTitle(R.string.title_camshare_setting);
        isAlive = true;
        isResumed = true;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setElevation(0);
        }
        swipeRefresh = findViewById(R.id.setting_swipe_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadSettings();
            }
        });
        progressBar = (ProgressBar)findViewById(R.id.setting_progress);
    }

    @Override
    protected void onDestroy() {
        CrashReporter.debug(TAG, "onDestroy()");
        super.onDestroy();
        isAlive = false;
        isResumed = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            CrashReporter.debug(TAG, "onOptionsItemSelected() : Home Button -> finish()");
            // The home arrow behaves like back: finish, then navigateBack.
            finish();
            CamShareNavigator.Holder.navigateBack(this);
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onPause() {
        CrashReporter.debug(TAG, "onPause()");
        super.onPause();
        isResumed = false;
    }

    /**
     * Reloads on each resume, including the first one after onCreate.
     */
    @Override
    protected void onResume() {
        CrashReporter.debug(TAG, "onResume()");
        super.onResume();
        isAlive = true;
        isResumed = true;
        reloadSettings();
    }
}

/*
 * Loads the account's camera-share node through CameraApi.loadCameraShare and turns it into a
 * Bundle of settings for CamShareSettingFragment. reloadSettings removes the current fragment
 * before the request, and showSettingsFragment adds a new one built from the result. A node
 * holding security/settings gives the stored password, the switches and the child counts, with
 * camerashare_enable true. Any other node gives fixed defaults with camerashare_enable false. A
 * missing account id or a database error shows a toast and finishes the screen, and onCreate
 * starts the QR button disabled through setQrButtonEnabled(false).
 */
package com.code.bluegeny.myhomeview.activity.camera_share;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.code.bluegeny.myhomeview.R;
import com.google.firebase.database.DataSnapshot;

import remote.DataListener;
import com.google.firebase.database.DatabaseError;

import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;

import model.SecuritySettings;

import share.CameraApi;
import fragment.CamShareSettingFragment;

/**
 * Settings screen for sharing this account's camera. It reloads the share settings on every
 * resume, shows them in CamShareSettingFragment, and offers a button that opens the QR code screen.
 */
public class CamShare_MyCam_setting_activity extends AppCompatActivity {
    private static final String TAG = "GN_MyCam_Setting_Act";

    /**
     * Opens CamShare_QRcode_Gen_activity when clicked; setQrButtonEnabled controls both whether it
     * is enabled and how it looks.
     */
    private Button qrCodeButton;
    private SwipeRefreshLayout refreshLayout = null;
    /**
     * Null after removeSettingsFragment, which makes showSettingsFragment create a new instance
     * for the next result.
     */
    private CamShareSettingFragment settingsFragment = null;

    /**
     * Changes the spinner only when its state differs from the request, and does nothing before
     * the layout is found.
     */
    private void setRefreshing(boolean enable) {
        if (!enable) {
            if (refreshLayout != null) {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        } else {
            if (refreshLayout != null) {
                if (!refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(true);
                }
            }
        }
    }

    /**
     * Reuses the held fragment or creates one, and a null bundle leaves its existing arguments.
     * commitAllowingStateLoss lets the replace run even if the result arrives after the activity
     * state was saved, at the cost that this change may be lost on restore.
     */
    private void showSettingsFragment(Bundle bundle) {
        if (settingsFragment == null) {
            settingsFragment = new CamShareSettingFragment();
        }

        if (bundle != null) {
            settingsFragment.setArguments(bundle);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.framelayout_camshare_setting, settingsFragment, "camshare_setting").commitAllowingStateLoss();
    }

    /**
     * Shows the no-internet toast itself, so reloadSettings only has to stop the spinner.
     */
    private boolean checkNetworkConnected() {
        if (DeviceUtils.isNetworkConnected(this)) {
            return true;
        }

        DeviceUtils.showToast(this, R.string.error_internet_msg);
        return false;
    }

    private boolean isActivityAlive() {
        return (!isFinishing() && !isDestroyed());
    }

    /**
     * Removes the fragment and clears the reference so the next showSettingsFragment creates a new
     * instance.
     */
    private void removeSettingsFragment() {
        if (settingsFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().remove(settingsFragment).commit();

            settingsFragment = null;
        }
    }

    /**
     * Enabled gives the light-gray selector background, the black QR icon and dark_gray_900 text.
     * Disabled gives a flat dark_gray_200 fill, the light-gray icon and dark_gray_400 text. Calls
     * made before onCreate has found the button are ignored.
     */
    public void setQrButtonEnabled(boolean enabled) {
        if (qrCodeButton == null) {
            return;
        }

        qrCodeButton.setEnabled(enabled);

        if (enabled) {
            qrCodeButton.setBackgroundResource(R.drawable.custom_button_selector_lightgray);

            Drawable icon = getResources().getDrawable(R.drawable.ic_qr_code_black_24dp);
            // The icon goes in the top slot, above the button text.
            qrCodeButton.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            qrCodeButton.setTextColor(getResources().getColor(R.color.dark_gray_900));
        }
        else {
            qrCodeButton.setBackgroundColor(ContextCompat.getColor(this, R.color.dark_gray_200));

            Drawable icon = getResources().getDrawable(R.drawable.ic_qr_code_lightgray_24dp);
            qrCodeButton.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            qrCodeButton.setTextColor(getResources().getColor(R.color.dark_gray_400));

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CrashReporter.install(this);
        CrashReporter.log(TAG, "onCreate()");

        setContentView(R.layout.activity_camshare_mycam_setting_layout);
        setTitle(R.string.title_camshare_setting);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setElevation(0F);
        }

        qrCodeButton = findViewById(R.id.button_qr_code);
        // Starts disabled.
        setQrButtonEnabled(false);

        qrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores clicks that arrive while the activity is closing.
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                Intent intent = new Intent(CamShare_MyCam_setting_activity.this, CamShare_QRcode_Gen_activity.class);
                startActivity(intent);
            }
        });

        refreshLayout = findViewById(R.id.swipeRefreshLayout_camshare_setting);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Swipe-to-refresh uses the same path as onResume.
                reloadSettings();
            }
        });

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar_camshare_loading);
    }

    @Override
    protected void onDestroy() {
        CrashReporter.log(TAG, "onDestroy()");

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            CrashReporter.log(TAG, "onOptionsItemSelected() : Home Button -> finish()");
            // The home arrow closes this screen.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        CrashReporter.log(TAG, "onPause()");
        super.onPause();
    }

    @Override
    protected void onResume() {
        CrashReporter.log(TAG, "onResume()");
        super.onResume();
        // Runs after super.onResume, so the first load happens here, not in onCreate.
        reloadSettings();
    }

    /**
     * The spinner turns on first; the method then stops when offline, finishes when no account id
     * is stored, and otherwise drops the fragment and requests the share node.
     */
    public void reloadSettings() {
        CrashReporter.log(TAG, "Reload_setting_data()");

        setRefreshing(true);

        // When offline the current fragment is kept, and checkNetworkConnected has already shown
        // its toast.
        if (!isActivityAlive() || !checkNetworkConnected()) {
            setRefreshing(false);
            return;
        }

        String user_token = new AppPrefs(this).getAccountId();
        if (user_token != null) {
        } else {
            // With no account id there is nothing to load, so the screen closes after the error
            // toast; finish runs even if the activity is already closing.
            if (isActivityAlive()) {
                setRefreshing(false);
                Toast.makeText(CamShare_MyCam_setting_activity.this, R.string.error_call_data, Toast.LENGTH_SHORT).show();
            }

            finish();
            return;
        }

        // Drop the current fragment reference so the result builds a fresh CamShareSettingFragment with
        // the new arguments.
        removeSettingsFragment();

        // The device id from DeviceUtils.getDeviceId is sent with the account id to select the
        // share node.
        String user_token_connected = DeviceUtils.getDeviceId(this);

        new CameraApi().loadCameraShare(user_token, user_token_connected, new DataListener() {
            @Override
            public void onResult(DataSnapshot dataSnapshot) {
                // A result that arrives after finish only stops the spinner, and no fragment is
                // added.
                if (!isActivityAlive()) {
                    setRefreshing(false);
                    return;
                }

                // Settings are read only when security/settings exists. A node that exists without
                // that child takes the else branch with camerashare_enable false.
                if (dataSnapshot.exists() == true && dataSnapshot.child("security").hasChild("settings")) {
                    // Defaults stay in place if security/settings cannot be mapped to
                    // SecuritySettings and getValue returns null.
                    String password_code = "0000";
                    boolean password_enabled = false;
                    boolean friend_limit_enabled = false;

                    SecuritySettings cameraShareSettings = dataSnapshot.child("security").child("settings").getValue(SecuritySettings.class);
                    if (cameraShareSettings != null) {
                        password_code = cameraShareSettings.password_code;
                        password_enabled = cameraShareSettings.password_enabled;
                        friend_limit_enabled = cameraShareSettings.friend_limit_enabled;
                    }

                    // Both totals are child counts; for example, a sharee node with three children
                    // gives total_sharee 3. A missing node leaves the count at 0.
                    long sharee = 0;
                    if (dataSnapshot.hasChild("sharee")) {
                        sharee = dataSnapshot.child("sharee").getChildrenCount();
                    }

                    long allowedFriends = 0;
                    if (dataSnapshot.child("security").hasChild("allowed_friends")) {
                        allowedFriends = dataSnapshot.child("security").child("allowed_friends").getChildrenCount();
                    }

                    // CamShareSettingFragment receives these keys as its arguments. Both branches fill
                    // the same key set.
                    Bundle bundle = new Bundle();
                    bundle.putString("password", password_code);
                    bundle.putBoolean("password_enabled", password_enabled);
                    bundle.putBoolean("friend_limit_enabled", friend_limit_enabled);

                    // camerashare_enable is true only in this branch.
                    bundle.putBoolean("camerashare_enable", true);
                    bundle.putLong("total_sharee", sharee);
                    bundle.putLong("total_allowed_friends", allowedFriends);

                    showSettingsFragment(bundle);
                } else {
                    if (!isActivityAlive()) {
                        setRefreshing(false);
                        return;
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("password", "0000");
                    bundle.putBoolean("password_enabled", false);
                    bundle.putBoolean("friend_limit_enabled", false);

                    bundle.putBoolean("camerashare_enable", false);
                    bundle.putLong("total_sharee", 0);
                    bundle.putLong("total_allowed_friends", 0);

                    showSettingsFragment(bundle);
                }

                // Runs after either branch has handed a bundle to the fragment.
                setRefreshing(false);
            }

            @Override
            public void onError(DatabaseError databaseError) {
                // The error is always recorded, and the toast appears only while the activity is
                // alive.
                CrashReporter.recordError(TAG, databaseError.toException());

                if (isActivityAlive()) {
                    setRefreshing(false);
                    Toast.makeText(CamShare_MyCam_setting_activity.this, R.string.error_call_data, Toast.LENGTH_SHORT).show();
                }

                // The screen closes after any load error, with no retry.
                finish();
            }
        });
    }
}

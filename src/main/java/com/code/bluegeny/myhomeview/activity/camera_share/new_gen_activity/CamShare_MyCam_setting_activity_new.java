/*
 * Loads the signed-in user's camera-share record for this device and shows it in a settings
 * fragment. Both onResume and pull-to-refresh call reloadSettingData. That method checks that the
 * activity is alive, that the network is up and that a uid exists. It then drops the current
 * fragment and queries CamShareApi. The callback turns the record, or defaults when no settings
 * exist, into a Bundle and attaches a new fragment. The swipe spinner is switched on at the start
 * of a reload and switched off on its exit paths. A failed query or a missing uid finishes the
 * activity.
 */
package com.code.bluegeny.myhomeview.activity.camera_share.new_gen_activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.code.bluegeny.myhomeview.R;
import com.google.firebase.database.DataSnapshot;

import i8.DatabaseCallback;
import i8.RequestError;

import m4.AppLog;
import m4.AppUtils;
import m4.AccountStore;
import m4.CrashReporter;

import n4.CamShareSettings;

import w2.CamShareApi;

import z2.CamShareSettingFragment;

public class CamShare_MyCam_setting_activity_new extends AppCompatActivity {

    private CamShareSettingFragment settingFragment;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Checks isRefreshing before changing state, so repeated calls with the same value do nothing.
     * The null check covers calls made before onCreate has assigned the layout.
     */
    private void setRefreshing(boolean refreshing) {
        if (refreshing == false) {
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        } else {
            if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(true);
            }
        }
    }

    /**
     * settingFragment is null after removeSettingFragment, so each reload creates a fresh fragment
     * with its own arguments. The instance is reused only when nothing has cleared the field.
     */
    private void showSettingFragment(Bundle args) {
        if (settingFragment == null) {
            settingFragment = new CamShareSettingFragment();
        }

        if (args != null) {
            settingFragment.setArguments(args);
        }

        // commitAllowingStateLoss lets the async callback attach the fragment without throwing if
        // the activity's state has already been saved. The tag "camshare_setting" identifies the
        // fragment in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.framelayout_camshare_setting, settingFragment, "camshare_setting").commitAllowingStateLoss();
    }

    private boolean checkInternetConnection() {
        if (!AppUtils.isNetworkConnected(this)) {
            AppUtils.showToast(this, R.string.internet_disconnected);
            return false;
        }

        return true;
    }

    private boolean isActivityAlive() {
        return (!isFinishing() && !isDestroyed());
    }

    /**
     * Clears the field after removal so the next showSettingFragment builds a new instance instead
     * of re-adding a detached one.
     */
    private void removeSettingFragment() {
        if (settingFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(settingFragment);
            transaction.commit();
            settingFragment = null;
        }
    }

    @Override
    public void onBackPressed() {
        AppLog.log("GN_MyCam_Setting_Act_new", "onBackPressed()");
        super.onBackPressed();
        finish();
        CamShareBroadcastHelper.ExitHelper.afterFinish(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logActivity(this);
        AppLog.log("GN_MyCam_Setting_Act_new", "onCreate()");
        setContentView(R.layout.activity_camshare_mycam_setting_layout_new);
        setTitle(R.string.camshare_setting_menu);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setElevation(0);
        }

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout_camshare_setting);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadSettingData();
            }
        });

        ProgressBar progressBar = findViewById(R.id.progressBar_camshare_loading);

    }

    @Override
    protected void onDestroy() {
        AppLog.log("GN_MyCam_Setting_Act_new", "onDestroy()");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            AppLog.log("GN_MyCam_Setting_Act_new", "onOptionsItemSelected() : Home Button -> finish()");
            finish();
            CamShareBroadcastHelper.ExitHelper.afterFinish(this);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        AppLog.log("GN_MyCam_Setting_Act_new", "onPause()");
        super.onPause();
    }

    @Override
    protected void onResume() {
        AppLog.log("GN_MyCam_Setting_Act_new", "onResume()");
        super.onResume();

        reloadSettingData();
    }

    /**
     * Runs on every onResume and on each swipe, so data is fetched again whenever the user returns
     * from another screen.
     */
    public void reloadSettingData() {
        AppLog.log("GN_MyCam_Setting_Act_new", "Reload_setting_data()");
        setRefreshing(true);

        // The spinner is switched on before these guards, so each early return has to switch it
        // off again.
        if (!isActivityAlive()) {
            setRefreshing(false);
            return;
        }

        if (!checkInternetConnection()) {
            setRefreshing(false);
            return;
        }

        AccountStore accountStore = new AccountStore(this);
        final String uid = accountStore.getUid();
        if (uid != null) {
            // The old fragment is removed before the query starts, so the container stays empty
            // until the callback attaches a new one.
            removeSettingFragment();
            final String devID = AppUtils.getDeviceId(CamShare_MyCam_setting_activity_new.this);
            CamShareApi camShareApi = new CamShareApi();
            camShareApi.loadCamShareInfo(uid, devID, new DatabaseCallback() {
                @Override
                public void onFailure(RequestError databaseError) {
                    CrashReporter.logError("GN_MyCam_Setting_Act_new", databaseError.getMessage());
                    // UI work runs only while the activity is alive, but finish() is called either
                    // way, so a load error always closes the screen.
                    if (isActivityAlive()) {
                        setRefreshing(false);
                        Toast.makeText(CamShare_MyCam_setting_activity_new.this, R.string.error_call_data, Toast.LENGTH_SHORT).show();
                    }

                    finish();
                }

                @Override
                public void onSuccess(DataSnapshot dataSnapshot) {
                    // The callback can arrive after the user has left; in that case it only stops
                    // the spinner and attaches no fragment.
                    if (!isActivityAlive()) {
                        setRefreshing(false);
                        return;
                    }
                    // Real values are used only when the record exists and has security/settings.
                    // Any other shape takes the default branch, where camerashare_enable is false.
                    if (dataSnapshot.exists() == true && dataSnapshot.child("security").hasChild("settings")) {
                        DataSnapshot securityItem = dataSnapshot.child("security");
                        CamShareSettings settings = securityItem.child("settings").getValue(CamShareSettings.class);
                        String passwordCode = "0000";
                        boolean password_enabled = false;
                        boolean friend_limit_enabled = false;

                        // If getValue cannot produce an object, the defaults declared above stay
                        // in place. camerashare_enable is still true, because the settings node
                        // exists.
                        if (settings != null) {
                            passwordCode = settings.password_code;
                            password_enabled = settings.password_enabled;
                            friend_limit_enabled = settings.friend_limit_enabled;
                        }

                        // The count is the number of direct children of "sharee". For example,
                        // three sharee entries give total_sharee 3, and a missing node gives 0.
                        long totalSharee = 0L;
                        if (dataSnapshot.hasChild("sharee")) {
                            totalSharee = dataSnapshot.child("sharee").getChildrenCount();
                        }

                        long tATP = 0L;
                        // allowed_friends is read under the security node, not at the top level of
                        // the record.
                        if (securityItem.hasChild("allowed_friends")) {
                            tATP = securityItem.child("allowed_friends").getChildrenCount();
                        }

                        // 설정 정보를 이용해서 Argument를 만들어서 설정 프래그먼트를 붙어야합니다.
                        Bundle args = new Bundle();
                        args.putString("password", passwordCode);
                        args.putBoolean("password_enabled", password_enabled);
                        args.putBoolean("friend_limit_enabled", friend_limit_enabled);
                        args.putBoolean("camerashare_enable", true);
                        args.putLong("total_sharee", totalSharee);
                        args.putLong("total_allowed_friends", tATP);

                        showSettingFragment(args);
                    } else {

                        if (!isActivityAlive()) {
                            setRefreshing(false);
                            return;
                        }

                        // 설정 값이 없으므로 설정을 보여줍니다.
                        Bundle args = new Bundle();
                        args.putString("password", "0000");
                        args.putBoolean("password_enabled", false);
                        args.putBoolean("friend_limit_enabled", false);
                        args.putBoolean("camerashare_enable", false);
                        args.putLong("total_sharee", 0L);
                        args.putLong("total_allowed_friends", 0L);

                        showSettingFragment(args);
                    }

                    setRefreshing(false);
                }
            });
        } else {
            if (isActivityAlive()) {
                setRefreshing(false);
                Toast.makeText(this, R.string.error_call_data, Toast.LENGTH_SHORT).show();
            }
            finish();
        }
    }
}

/*
 * Shows a full-screen standby screen over the lock screen, with a screen dimmer shown at start and
 * again from a button. A static counter tracks live instances. The first onCreate saves the
 * camera-dialog-show setting, and every onCreate sets that setting to false. When the last
 * instance is destroyed, the saved value is written back and alive is cleared. The screen finishes
 * on a pause while the screen is on, on an STB_CLOSE local broadcast, or when the user closes it
 * to return to the main activity. A one-shot static listener is told after onDestroy, and
 * StandbyLauncher starts the screen and sends its broadcasts.
 */
package com.code.bluegeny.myhomeview.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.code.bluegeny.myhomeview.MainReceiverRegistry;
import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.activity.dimmer.ScreenDimmer;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;
import com.github.clans.fab.FloatingActionButton;

public class CCTV_Standby_Full_Activity extends AppCompatActivity {
    private static String LOG_TAG = "GN_CCTV_Std_Full_Act";
    /**
     * True while at least one instance exists; it is cleared only when aliveCount returns to 0.
     */
    private static boolean alive = false;
    /**
     * Counts instances created but not yet destroyed. Example: A is created (0 → 1) and reads the
     * setting; B is created before A is destroyed (1 → 2) and does not. A is destroyed (2 → 1) and
     * nothing is restored; B is destroyed (1 → 0) and the setting is written back.
     */
    private static int aliveCount = 0;
    /**
     * Static so that every overlapping instance sees the value read by the first one.
     */
    private static boolean keptDialogShow;
    /**
     * Holds this instance's copy of keptDialogShow, which the last destroyed instance writes back
     * to cameraDialogShowKey.
     */
    private boolean wasScreenOn;

    private TextView cameraSelectText;

    private LinearLayout logoLayout;
    private ImageButton closeButton;
    private FloatingActionButton dimmerButton;

    private ScreenDimmer dimmerTimer;
    // Nullable receiver to allow safe unregister and avoid leaks
    private CloseReceiver closeReceiver;
    public static boolean isRunning()
    {
        return alive;
    }

    /** Told once, at the end of onDestroy, that the standby screen is gone. */
    public interface StandbyFinishListener {
        void onDestroy();
    }
    /**
     * Static and one-shot: onDestroy clears it before calling it.
     */
    private static StandbyFinishListener finishListener;

    public static void setFinishListener(StandbyFinishListener listener) {
        finishListener = listener;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CrashReporter.init(this);
        CrashReporter.logField(LOG_TAG, "onCreate()");
        alive = true;
        SettingsStore pref = new SettingsStore(CCTV_Standby_Full_Activity.this);
        if (aliveCount++ == 0) {
            keptDialogShow = pref.getBoolean(SettingsStore.SettingKeys.cameraDialogShowKey,true);
        }
        wasScreenOn = keptDialogShow;
        // Forced to false while any standby instance is alive; it is restored in onDestroy.
        new SettingsStore(CCTV_Standby_Full_Activity.this).putBoolean(SettingsStore.SettingKeys.cameraDialogShowKey, false);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_full_cameramode_layout);

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        registerCloseReceiver();

        cameraSelectText = (TextView) findViewById(R.id.textView_standby_camera_select);
        AppPrefs _pref = new AppPrefs(CCTV_Standby_Full_Activity.this);
        // Chooses which camera label to show, based on the stored front-camera choice.
        boolean frontuse = _pref.getBoolean("is_cctv_front_camera_use");
        if (frontuse) {
            cameraSelectText.setText(getString(R.string.prd_activity_camera_front));
        } else {
            cameraSelectText.setText(getString(R.string.prd_activity_camera_back));
        }

        logoLayout = (LinearLayout) findViewById(R.id.linearlayout_standby_logo);

        closeButton = (ImageButton) findViewById(R.id.imageButton_standy_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAndReturn();
            }
        });

        dimmerButton = (FloatingActionButton) findViewById(R.id.float_cctv_mode_dimmerOn);
        dimmerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDimmer(10 * 1000, true);
            }
        });

        // The initial dim uses a duration of 0 and no countdown; the button instead dims for 10000
        // ms with the countdown on.
        showDimmer(0, false);
    }

    /**
     * Hides any existing dimmer first so only one is active, and adds the wake and keyguard window
     * flags again before showing the new dimmer.
     */
    public void showDimmer(int duration, boolean UseTimer) {
        if (dimmerTimer != null) {
            dimmerTimer.hide(false);
            dimmerTimer = null;
        }
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        dimmerTimer = new ScreenDimmer(this);
        dimmerTimer.setDuration(duration)
                .setAutoCountdown(UseTimer)
                .show(new ScreenDimmer.DimmerListener() {
                    @Override
                    public void onDismiss() {

                    }
                });
    }

    @Override
    protected void onResume() {
        CrashReporter.logField(LOG_TAG, "onResume()");
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CrashReporter.logField(LOG_TAG, "onPause()");
        // The screen stays only while the screen is off: a pause with the screen on, such as the
        // user switching apps, finishes it.
        if (DeviceUtils.isScreenOn(this)) {
            finish();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        CrashReporter.logField(LOG_TAG, "onUserLeaveHint()");
        Toast.makeText(this, R.string.foreground_cameramode_close_msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity, and closeAndReturn then opens the main
        // activity.
        super.onBackPressed();
        closeAndReturn();
    }

    @Override
    protected void onDestroy() {
        CrashReporter.logField(LOG_TAG, "onDestroy()");
        unregisterCloseReceiver();

        if (dimmerTimer != null){
            // Hides the dimmer only while it is dimmed.
            if (dimmerTimer.isDimmed()) {
                dimmerTimer.hide();
            }
            dimmerTimer = null;
        }

        if (dimmerButton != null) {
            dimmerButton.setOnClickListener(null);
            dimmerButton = null;
        }
        if (closeButton != null) {
            closeButton.setOnClickListener(null);
            closeButton = null;
        }
        SettingsStore pref = new SettingsStore(CCTV_Standby_Full_Activity.this);
        // The pre-decrement means only the instance that brings the count to 0 restores the
        // setting.
        if (--aliveCount == 0) {
            pref.putBoolean(SettingsStore.SettingKeys.cameraDialogShowKey, wasScreenOn);
        }
        cameraSelectText = null;
        logoLayout=null;
        if (aliveCount == 0) {
            alive = false;
        }
        super.onDestroy();
        // The listener is copied and cleared before the call, so a listener that registers a new
        // one inside onDestroy keeps it. The call happens after super.onDestroy.
        if (finishListener != null) {
            StandbyFinishListener listener = finishListener;
            finishListener = null;
            listener.onDestroy();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!isLayoutVisible()) {
        }
    }

    private boolean isLayoutVisible() {
        return !(logoLayout.getVisibility() == View.INVISIBLE);
    }

    /**
     * Finishes this screen and opens the main activity.
     */
    private void closeAndReturn() {
        finish();
        MainReceiverRegistry.MainNavigator.openMainActivity(CCTV_Standby_Full_Activity.this);
    }

    // 액션정의 리시버
    public void registerCloseReceiver() {
        if (closeReceiver == null) {
            closeReceiver = new CloseReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("STB_CLOSE");
        intentFilter.addAction("STB_STOP_PREVIEW");
        // LocalBroadcastManager delivers only broadcasts sent within this app's process, such as
        // those from StandbyLauncher.
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, intentFilter);
    }

    public void unregisterCloseReceiver() {
        if (closeReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
    }

    private class CloseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            if (intent.getAction().equals("STB_CLOSE")) {
                CCTV_Standby_Full_Activity.this.finish();
            }else if(intent.getAction().equals("STB_STOP_PREVIEW")){
            }
        }
    }

    public static class StandbyLauncher {
        public static void start(Context context) {
            Intent intent = new Intent(context, CCTV_Standby_Full_Activity.class);
            // NEW_TASK lets a non-activity context start this screen; CLEAR_TASK removes the
            // activities already in that task first.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }

        public static void sendClose(Context context){
            // Picked up by CloseReceiver in any live instance, which then finishes.
            Intent intent = new Intent("STB_CLOSE");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        public static void sendStopPreview(Context context){
          Intent intent = new Intent("STB_STOP_PREVIEW");
          LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}

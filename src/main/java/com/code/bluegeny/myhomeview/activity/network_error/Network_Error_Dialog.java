/*
 * Activity shown over the lock screen while the network is down. It displays elapsed time, retries
 * Wi-Fi on its own timer and through the 30-second alarm, and closes itself when Wi-Fi reports a
 * connection, when ACTION_CLOSE arrives, or when the close text is tapped. The static visible
 * flag, which the alarm receiver reads, is set in onCreate and cleared in onDestroy. Receivers are
 * registered in onCreate and removed in onDestroy, while the chronometer is stopped in onPause and
 * restarted in onResume.
 */
package com.code.bluegeny.myhomeview.activity.network_error;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import androidx.appcompat.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.TextView;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.mainactivity_service.MainActivity_Service;

public class Network_Error_Dialog extends AppCompatActivity {
    private static String logTag = "GN_Network_Error_Dialog";

    private static boolean visible = false;

    /**
     * The most recently created instance. Only it clears the shared flags in onDestroy.
     */
    private static Network_Error_Dialog current = null;

    //views
    private Chronometer chronometer;
    private TextView connectingText,stateText, closeText;

    private NetworkErrorReceivers receivers;

    /**
     * Seconds between reconnect attempts driven by the chronometer tick; it must not be zero,
     * because the modulo in the tick listener would then throw.
     */
    private long checkIntervalSec = 20;

    public static boolean isDialogVisible() {
        return visible;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CrashReporter.init(this);
        CrashReporter.logField(logTag, "onCreate()");
        visible = true;
        current = this;

        //no title
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        //content
        setContentView(R.layout.activity_network_error_dialog_layoyt);
        // Touches outside the window do not finish it. Since the back key is also consumed in
        // onKeyDown, only the close text, a Wi-Fi connection or ACTION_CLOSE close the dialog.
        setFinishOnTouchOutside(false);

        //keep the screen on and show over the lock screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        //texts
        connectingText = (TextView) findViewById(R.id.textView_connecting);
        stateText = (TextView) findViewById(R.id.textView_ned_state);
        stateText.setVisibility(View.INVISIBLE);
        closeText = (TextView) findViewById(R.id.textView_ned_close);
        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        chronometer = (Chronometer) findViewById(R.id.chronometer_ned);
        // The base is set only here, so elapsed seconds are measured from creation and time spent
        // paused still advances the count.
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chrono) {
                // count is whole seconds since the base. With the 20-second interval,
                // reconnectWifi runs on the ticks where count is 20, 40, 60 and so on, and the
                // count != 0 check skips the tick at zero.
                long count = (SystemClock.elapsedRealtime() - chrono.getBase()) / 1000 ;
                if (count != 0 && count % checkIntervalSec == 0) {
                    reconnectWifi();
                }
            }
        });
        chronometer.start();

        receivers = new NetworkErrorReceivers(this);
        receivers.registerCloseReceiver(new CloseActionReceiver());
        receivers.registerWifiReceiver(new WifiStateReceiver());

        // The 30-second Wi-Fi retry runs while this screen is up (its receiver re-arms it).
        NetworkErrorAlarm.start(this);
    }

    @Override
    protected void onResume() {
        CrashReporter.logField(logTag, "onResume()");
        super.onResume();
        if (null != chronometer) {
            chronometer.start();
        }
    }
    @Override
    protected void onPause() {
        CrashReporter.logField(logTag, "onPause()");
        super.onPause();
        // Once the chronometer stops, the tick listener stops calling reconnectWifi. onResume
        // starts it again.
        if (null != chronometer) {
            chronometer.stop();
        }
    }
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        CrashReporter.logField(logTag, "onUserLeaveHint()");

    }
    @Override
    protected void onDestroy() {
        CrashReporter.logField(logTag, "onDestroy()");

        // Clearing scheduled means the alarm that is already pending still fires once, but its
        // receiver does not re-arm it, which ends the 30-second cycle.
        if (current == this) {
            current = null;
            visible = false;
            NetworkErrorAlarm.scheduled = false;   // the retry is not re-armed any more
        }
        if(null != receivers) {
            receivers.unregisterCloseReceiver();
            receivers.unregisterWifiReceiver();
        }
        super.onDestroy();
    }

    //used to disable the back button
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for the back key consumes it, so the default handling that would finish
        // the activity never runs; other keys get the default handling.
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CrashReporter.logField(logTag, "onKeyDown(): Backbutton" );
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    private void reconnectWifi() {
        try {
            // Acts only when the camera id is "WIFI" and Wi-Fi is enabled; any exception is
            // recorded rather than propagating out of the tick callback.
            if (!MainActivity_Service.cameraId.equals("WIFI")) {
                CrashReporter.logField(logTag,"Do nothing!");
            }
            else {
                WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

                if (wifiMgr.isWifiEnabled()) {

                    // Toggling Wi-Fi off and on restarts the radio; a SecurityException is
                    // recorded and the remaining disconnect, scan, reassociate and reconnect calls
                    // still run.
                    try {
                        wifiMgr.setWifiEnabled(false);
                        wifiMgr.setWifiEnabled(true);
                    } catch (SecurityException exc) {
                        CrashReporter.recordException(exc);
                    }
                    wifiMgr.disconnect();
                    wifiMgr.startScan();
                    wifiMgr.reassociate();
                    wifiMgr.reconnect();
                }
            }
        }
        catch (Exception e) {
            CrashReporter.recordException(e);
        }
    }

    class WifiStateReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {

            // Only a network-state broadcast whose NetworkInfo reports connected closes the
            // dialog; scan-result broadcasts are received but ignored.
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                if (info.isConnected()) {
                    AnalyticsLogger.logCustom("WIFI_RECONNECTED");
                    finish();
                }
            } else if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {

            }
        }
    }

    class CloseActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Triggered by NetworkErrorBroadcasts.sendCloseAction through the local registration
            // made in onCreate.
            if (intent.getAction().equals(NetworkErrorReceivers.NetworkErrorBroadcasts.ACTION_CLOSE)) {
                CrashReporter.logField(logTag,"BroadcastReceiver(): ACTION_CLOSE" );
                finish();
            }
        }
    }
}

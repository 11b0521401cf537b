/*
 * Connects a motion-detection activity to two broadcast sources: in-process commands that close,
 * restart or dim it, and system battery updates that are passed on to a listener. The constructor
 * only builds the receivers; register() attaches them and unregister() detaches them and drops the
 * listener, so the two calls must be paired. The stored context is cast to Activity, and for two
 * commands to Mat_Motion_Detect_Video_Connect_Activity, so it must be the hosting activity. The
 * static senders and Launcher let other components send these commands and open that activity.
 */
package com.code.bluegeny.myhomeview.activity.motion_detection;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.code.bluegeny.myhomeview.activity.Restart_CameraMode_Activity;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;

public class MotionDetectionController {
    public interface MotionListener{
        /**
         * Values arrive as raw extras: temperature in tenths of a degree Celsius, level as a count
         * against the battery's scale, and health as a BatteryManager.BATTERY_HEALTH_* constant.
         */
        void onTemperatureChanged(int temperature);
        void onLevelChanged(int level);
        void onHealthChanged(int health);
    }
    private String logTag = "GN_Motion_Detect_Broad";

    private Context context;
    private BroadcastReceiver motionReceiver;
    private BroadcastReceiver batteryReceiver;
    public MotionListener listener;
    public MotionDetectionController(Context context){
        this.context = context;
        batteryReceiver = new BroadcastReceiver() {
            // Last values read, kept on the receiver between broadcasts; -1 means the extra was
            // missing.
            int batteryLevel = -1;
            int batteryScale = -1;
            int batteryTemperature = -1;
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){

                    batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    batteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                    // Health falls back to BATTERY_HEALTH_UNKNOWN when the extra is missing.
                    int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);

                    // Level is passed raw, not divided by the scale, so with a scale of 100 a
                    // level of 57 means 57%.
                    notifyBattery(health, batteryTemperature, batteryLevel);
                }
            }
        };
        motionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // These action strings must match the filter built in register() and the intents
                // the static senders create.
                if(intent.getAction().equals("MOTION_CLOSE")){
                    CrashReporter.logField(logTag, "BroadcastReceiver():MOTION_CLOSE");
                    ((Activity)MotionDetectionController.this.context).finish();
                }
                else if(intent.getAction().equals("CONNECT_MOTION_CLOSE")){
                    CrashReporter.logField(logTag, "BroadcastReceiver():CONNECT_MOTION_CLOSE");
                    ((Activity)MotionDetectionController.this.context).finish();
                }
                else if(intent.getAction().equals("MOTION_RESTART_CAM")){
                    CrashReporter.logField(logTag, "BroadcastReceiver():MOTION_RESTART_CAM");
                    ((Activity)MotionDetectionController.this.context).finish();

                    // The current activity is finished first, then the restart activity is started
                    // from that same context.
                    Restart_CameraMode_Activity.Launcher.start(MotionDetectionController.this.context);

                }
                else if(intent.getAction().equals("MOTION_KEYPRESS_CLOSE")){
                    // Acted on only while the connect activity reports itself running; the stored
                    // context is then cast to that class.
                    if(Mat_Motion_Detect_Video_Connect_Activity.isRunning()){
                        ((Mat_Motion_Detect_Video_Connect_Activity)MotionDetectionController.this.context).handleCloseRequest();
                    }
                }
                else if(intent.getAction().equals("MOTION_TURNON_DIM")){
                    if(Mat_Motion_Detect_Video_Connect_Activity.isRunning()){
                        ((Mat_Motion_Detect_Video_Connect_Activity)MotionDetectionController.this.context).showOverlay(0, false);
                    }
                }
            }
        };
    }
    /**
     * Calls the listener in the order health, temperature, level, and does nothing when no
     * listener is set, e.g. after unregister().
     */
    private void notifyBattery(int health, int temperature, int level){
        if(listener!=null){
            listener.onHealthChanged(health);
            listener.onTemperatureChanged(temperature);
            listener.onLevelChanged(level);
        }
    }

    public void setListener(MotionListener listener){
        this.listener = listener;
    }
    public void register(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("MOTION_CLOSE");
        filter.addAction("MOTION_RESTART_CAM");
        filter.addAction("CONNECT_MOTION_CLOSE");
        filter.addAction("MOTION_KEYPRESS_CLOSE");
        filter.addAction("MOTION_TURNON_DIM");
        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app's
        // process reach motionReceiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(motionReceiver, filter);

        IntentFilter filter1 = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so the battery receiver gets the latest status right
        // after it is registered.
        context.registerReceiver(batteryReceiver, filter1);
    }

    public void unregister(){
        LocalBroadcastManager.getInstance(context).unregisterReceiver(motionReceiver);
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so call this only after register().
        context.unregisterReceiver(batteryReceiver);
        listener = null;
    }

    /**
     * Both senders use LocalBroadcastManager to match the filter in register(), so they reach a
     * controller only while it is registered.
     */
    static public void sendKeypressClose(Context context){
        Intent intent = new Intent("MOTION_KEYPRESS_CLOSE");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    static public void sendTurnOnDim(Context context){
        Intent intent = new Intent("MOTION_TURNON_DIM");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    static public class Launcher{
        static public void launch(Context context){
            Intent intent = new Intent(context, Mat_Motion_Detect_Video_Connect_Activity.class);
            intent.putExtra(Mat_Motion_Detect_Video_Connect_Activity.RemoteRequestExtras.remoteRequestKey, true);
            // NEW_TASK allows starting from a non-activity context; CLEAR_TOP reuses an existing
            // instance in the task and finishes the activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            context.startActivity(intent);
        }
    }
}

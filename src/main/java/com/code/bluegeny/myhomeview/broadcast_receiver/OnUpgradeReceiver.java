/*
 * Handles a package-replaced broadcast for this app and reads the stored is_camera_mode flag. If
 * the flag is set, it stops MainActivity_Service, clears two message flags, launches the
 * camera-mode restart activity and sends a message back to the sender. Either way, an analytics
 * event records YES or NO for whether camera mode was restarted.
 */
package com.code.bluegeny.myhomeview.broadcast_receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.activity.Restart_CameraMode_Activity;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.gcm.GcmMessageSender;
import com.code.bluegeny.myhomeview.mainactivity_service.MainActivity_Service;

public class OnUpgradeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // contains is a substring test on the data string, so any replaced package whose name
        // includes this one also passes.
        if(intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED) && intent.getDataString().contains("com.code.bluegeny.myhomeview")){
            CrashReporter.logField("GN_OnUpgradeReceiver", "OnUpgradeReceiver() Received");

            AppPrefs prefs = new AppPrefs(context);
            boolean mode = prefs.getBoolean("is_camera_mode", false);

            if(mode){
                CrashReporter.logField("GN_OnUpgradeReceiver", "ACTION_PACKAGE_REPLACED: Restart Camera Mode");
                AnalyticsLogger.logCustomString("APP_UPDATED", "CAMERA_RESTARTED", "YES");

                Intent i = new Intent(context, MainActivity_Service.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.stopService(i);

                prefs.putBoolean("send_ReCCTVMode_msg",false);
                prefs.putBoolean("show_CCTVMode_Off_msg", false);

                Restart_CameraMode_Activity.Launcher.start(context);

                // Uses DeviceUtils.getDeviceName() when no device_name is stored.
                String name = prefs.getString("device_name", DeviceUtils.getDeviceName());
                // The message is three comma-separated fields: header, device name and the
                // localized notice. The fields are joined without escaping.
                String msg = GcmMessageSender.GcmHeaders.headerSleepUser +"," + name+ ","+
                        context.getString(R.string.noti_reinstall_cam_restart);
                GcmMessageSender sender = new GcmMessageSender(context);
                sender.sendMessageBackToSender(context, msg);
            } else {
                AnalyticsLogger.logCustomString("APP_UPDATED", "CAMERA_RESTARTED", "NO");
            }
        }
    }
}

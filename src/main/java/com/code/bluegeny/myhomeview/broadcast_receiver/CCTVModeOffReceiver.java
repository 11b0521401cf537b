/*
 * Handles broadcasts addressed to itself and branches on the action string. Closing camera mode
 * stops MainActivity_Service, reconnects the Firebase database client and writes false to this
 * device's Camera_mode and Report_PIC_Enable entries under the stored user. When that write
 * completes, it sends a reload message through DeviceMessenger. The keep-alive action calls
 * AdRestarter, and the quick-close action forwards a stop request to QuickConnect_Service over a
 * local broadcast.
 */
package com.code.bluegeny.myhomeview.broadcast_receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.code.bluegeny.myhomeview.firebase.message.DeviceMessenger;
import com.code.bluegeny.myhomeview.gcm.AdRestarter;
import com.code.bluegeny.myhomeview.mainactivity_service.MainActivity_Service;
import com.code.bluegeny.myhomeview.mainactivity_service.QuickConnect_Service;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

public class CCTVModeOffReceiver extends BroadcastReceiver {
    private static String logTag = "GN_CCTVMode_Receiver";

    /**
     * Builds explicit intents aimed at this receiver, so these action strings must match the ones
     * onReceive compares against.
     */
    public static class CameraModeBroadcaster {
        public static void sendKeepAlive(Context context){
            Intent intent = new Intent(context, CCTVModeOffReceiver.class);
            intent.setAction("KEEPALIVE_CAMERAMODE");
            context.sendBroadcast(intent);
        }
        public static void sendCloseCameraMode(Context context){
            Intent intent = new Intent(context, CCTVModeOffReceiver.class);
            intent.setAction("CLOSE_CAMERA_MODE");
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Each branch matches its action string exactly; an action that matches none of the three
        // is ignored.
        if(intent.getAction().equals("CLOSE_CAMERA_MODE")){

            Intent MainActivity_Service = new Intent(context, MainActivity_Service.class);
            context.stopService(MainActivity_Service);


            CrashReporter.logField(logTag, "Firebase goOnline");
            // The database client is put back online before the write below is issued.
            FirebaseDatabase.getInstance().goOnline();

            String userId = new AppPrefs(context).getUserIdOrExit();
            Map<String, Object> childUpdates = new HashMap<>();
            // Both paths are keyed by this device's Android ID, so only this device's flags under
            // the user's record change.
            childUpdates.put("/devices/"+ DeviceUtils.getAndroidId(context) + "/Camera_mode", false);
            childUpdates.put("/devices/" + DeviceUtils.getAndroidId(context) + "/Report_PIC_Enable", false);
            new UserDatabase().updateUserAndNotify(userId, childUpdates, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    DeviceMessenger messanger = new DeviceMessenger();
                    messanger.sendReload(context);
                }
            });
        }
        else if( intent.getAction().equals("KEEPALIVE_CAMERAMODE")){
            new AdRestarter().restart(context);
        }
        else if( intent.getAction().equals("CLOSE_QUICK_CAMERAMODE")){
            // Forwards the stop only while QuickConnect_Service reports itself running. The local
            // broadcast reaches only receivers registered inside this process.
            if(QuickConnect_Service.isRunning){
                Intent i = new Intent(context, QuickConnect_Service.class);
                i.setAction("STOP_QUICK_CAMERAMODE");
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
            }
        }
    }
}

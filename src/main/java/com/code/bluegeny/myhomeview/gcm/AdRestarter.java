/*
 * Restarts the running camera service when an admin restart is requested. It stops
 * MainActivity_Service, brings the Firebase database connection back online, writes a fixed set of
 * device flags for the logged-in user, and starts the service again only after that write
 * succeeds. Nothing else happens when the service is not marked running or when stopService does
 * not report a stop.
 */
package com.code.bluegeny.myhomeview.gcm;

import android.content.Context;
import android.content.Intent;

import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.code.bluegeny.myhomeview.mainactivity_service.MainActivity_Service;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

public class AdRestarter {
    private static String TAG = "GN_GCM_AdRestart";
    public void restart(final Context context) {
        // This static flag on the service gates the whole restart; when it is false, even the
        // preference write below is skipped.
        if(MainActivity_Service.isRunning) {
            // This is written before the stop call, so the flag is cleared even if stopService
            // returns false and nothing else runs.
            new AppPrefs(context).putBoolean("show_CCTVMode_Off_msg", false);

            if (context.stopService(new Intent(context, MainActivity_Service.class))) {
                CrashReporter.logField(TAG, "Firebase goOnline");
                FirebaseDatabase.getInstance().goOnline();
                String uid = new AppPrefs(context).getUserIdOrExit();
                // These four values overwrite the device's fields: camera mode and connection are
                // set on, while picture reporting and motion detection are set off.
                Map<String, Object> value = new HashMap<>();
                value.put("Camera_mode", true);
                value.put("OnConnect", true);
                value.put("Report_PIC_Enable", false);
                value.put("Motion_Detect", false);

                new UserDatabase().updateDeviceAndNotify(context, uid, value, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // If the update fails, the service stays stopped, because nothing here
                        // retries or restarts it.
                        if (task.isSuccessful()) {
                            Intent intent = new Intent(context, MainActivity_Service.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startService(intent);
                        }
                    }
                });
            }
        }
    }
}

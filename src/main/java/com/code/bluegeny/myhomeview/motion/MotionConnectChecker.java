/*
 * Checks whether the hosting Activity was launched with a motion-connect bundle. If so, it reads
 * the signed-in user key and the bundle's device address, and registers a Realtime Database
 * listener on that device's registration id. The context must be an Activity, or the cast throws
 * ClassCastException. The extra is removed once the listener is registered, so later calls on the
 * same intent do nothing.
 */
package com.code.bluegeny.myhomeview.motion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.code.bluegeny.myhomeview.MainActivity;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class MotionConnectChecker {
    private static String logTag = "GN_Motion_N_Con";
    private Context context;

    public MotionConnectChecker(Context context) {
        this.context = context;
    }

    public void checkConnection() {
        Log.d(logTag, "CHECK_MOTION_CONNECT()");
        Activity activity = (Activity) context;

        Intent intent = activity.getIntent();
        if(intent != null) {
            Bundle bundle = intent.getBundleExtra(MainActivity.IntentKeys.motionDetectConnectKey);

            if(bundle != null) {
                String userKey = new AppPrefs(context).getUserIdOrExit();
                String device1MacAddress = bundle.getString(MainActivity.IntentKeys.MotionIntentKeys.motionMacAddressKey);
                String selfMacAddr = DeviceUtils.getAndroidId(context);
                String motionDeviceName = bundle.getString(MainActivity.IntentKeys.MotionIntentKeys.motionDeviceNameKey);
                UserDatabase userDatabase = new UserDatabase();

                // Registration returns at once; the callbacks run later, when the database
                // delivers the value or refuses the read.
                userDatabase.listenGcmRegId(userKey, device1MacAddress, new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The value is read only when the node exists, so getValue is not null
                        // when toString is called.
                        if(dataSnapshot.exists()) {
                            String gcmId = dataSnapshot.getValue().toString();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });

// Clear the extra so it is not handled again.
                intent.removeExtra(MainActivity.IntentKeys.motionDetectConnectKey);
            }

        }
    }
}

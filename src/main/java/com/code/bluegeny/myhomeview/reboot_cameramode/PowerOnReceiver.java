/*
 * Starts the reboot camera-mode service when the device finishes booting and the stored
 * REBOOT_CAMERA_MODE flag is true. It does this through the service's static control helper.
 */
package com.code.bluegeny.myhomeview.reboot_cameramode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;

public class PowerOnReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Logged before any action is checked, so every broadcast delivered here leaves a trace.
        CrashReporter.logField("GN_PowerOnReceiver","onReceive()");

        AppPrefs pref;

        if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) == true)
        {
            pref = new AppPrefs(context);
            // The flag defaults to false, so an unset preference leaves the service stopped.
            if(pref.getBoolean("REBOOT_CAMERA_MODE", false) == true )
            {
                //해당 서비스 동작
                RebootCameraMode_Service.RebootCameraControl.startService(context);
            }
        }

        if(intent.getAction().equals(Intent.ACTION_LOCKED_BOOT_COMPLETED) == true)
        {
        }
        if(intent.getAction().equals(Intent.ACTION_USER_PRESENT) == true)
        {
        }


    }


}

/*
 * Stops the reboot camera-mode service on the CLOSE_REBOOTCAMERAMODE_SRV action, which the service
 * sends after relaunching or giving up; other actions are ignored.
 */
package com.code.bluegeny.myhomeview.reboot_cameramode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RebootCameraModeSrvOffReceiver extends BroadcastReceiver {

    private static String logTag = "GN_RbtCameraOffRec";

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("CLOSE_REBOOTCAMERAMODE_SRV"))
        {
            context.stopService(new Intent(context, RebootCameraMode_Service.class));
            return;
        }

    }
}

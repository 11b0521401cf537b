/*
 * Stops one of the two countdown recovery services: CLOSE_REBOOTCAMERAMODE_SRV stops the pre-Q
 * service, CLOSE_REBOOTCAMERA_ANDQ_SRV stops the Q-and-later one, and any other action is ignored.
 */
package com.code.bluegeny.myhomeview.reboot_upgrade_cameramode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RebootCameraModeSrvOffReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("CLOSE_REBOOTCAMERAMODE_SRV")) {
            context.stopService(new Intent(context, Recover_CameraMode_CountDown_Service_below_Q.class));
        }else if(intent.getAction().equals("CLOSE_REBOOTCAMERA_ANDQ_SRV")){
            context.stopService(new Intent(context, Recover_CameraMode_CountDown_Service_for_Q.class));
        }
    }
}

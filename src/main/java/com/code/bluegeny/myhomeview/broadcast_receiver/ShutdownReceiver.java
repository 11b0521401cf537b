/*
 * Forwards every broadcast it receives as a power-shutdown broadcast through ReceiverRegistrar,
 * without checking the action. It does this only while MainActivity_Service reports itself
 * running.
 */
package com.code.bluegeny.myhomeview.broadcast_receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.code.bluegeny.myhomeview.mainactivity_service.MainActivity_Service;
import com.code.bluegeny.myhomeview.mainactivity_service.ReceiverRegistrar;

public class ShutdownReceiver extends BroadcastReceiver {
	
    public ShutdownReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if(MainActivity_Service.isRunning){
            ReceiverRegistrar.BroadcastSender.sendPowerShutdown(context);
        }
    }
}

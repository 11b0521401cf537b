/*
 * Broadcast receiver that stops the network-error service when it receives the close action sent
 * by ServiceLauncher.sendCloseBroadcast; any other action is ignored.
 */
package com.code.bluegeny.myhomeview.networkerror_service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkErrorOffReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("CLOSE_NETWORKERROR_SRV")) {
            Intent stopIntent = new Intent(context, NetworkError_Service.class);
            context.stopService(stopIntent);
        }
    }
}

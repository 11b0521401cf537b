/*
 * Registers and removes the two broadcast receivers the network error dialog listens with, and
 * holds the helpers that send its close signal and open it. The close receiver goes through
 * LocalBroadcastManager, so it only hears ACTION_CLOSE sent inside this process by
 * sendCloseAction. The Wi-Fi receiver is registered on the stored context for system Wi-Fi state
 * and scan-result broadcasts. Each register method keeps its receiver in a field that the matching
 * unregister method removes, so a register call must come before its unregister.
 */
package com.code.bluegeny.myhomeview.activity.network_error;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class NetworkErrorReceivers {
    private Context context;
    private BroadcastReceiver wifiReceiver;
    private BroadcastReceiver closeReceiver;

    public NetworkErrorReceivers(Context mContext) {
        this.context = mContext;
    }

    /**
     * Calling this again overwrites the stored receiver, so only the latest one can be removed by
     * unregisterCloseReceiver.
     */
    public void registerCloseReceiver(BroadcastReceiver receiver) {
        this.closeReceiver = receiver;
        IntentFilter filter = new IntentFilter();
        filter.addAction(NetworkErrorBroadcasts.ACTION_CLOSE);
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this.closeReceiver, filter);
    }

    public void registerWifiReceiver(BroadcastReceiver receiver) {
        this.wifiReceiver = receiver;
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        this.context.registerReceiver(this.wifiReceiver, filter);
    }

    public void unregisterCloseReceiver() {
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.closeReceiver);
    }
    /** NetworkError_Service's names: the Wi-Fi receiver (registered through this object's context). */
    public void register(Context context, BroadcastReceiver receiver) { registerWifiReceiver(receiver); }
    public void unregister(Context context, BroadcastReceiver receiver) { unregisterWifiReceiver(); }

    public void unregisterWifiReceiver() {
        this.context.unregisterReceiver(this.wifiReceiver);
    }


    public static class NetworkErrorBroadcasts {
        public static final String ACTION_CLOSE = "NED_ACTION_CLOSE";

        public static void sendCloseAction(Context context) {
            Intent intent = new Intent(ACTION_CLOSE);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }


        /**
         * FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start the dialog, and
         * CLEAR_TASK empties the task it launches into first.
         */
        public static void startDialog(Context context) {
            Intent in = new Intent(context, Network_Error_Dialog.class);
            // flags
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(in);
        }
    }

}

package common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/** Registers the camera health screen's close receiver for the local CAM_HEALTH_ACT_CLOSE broadcast. */
public class ReceiverRegistrar {
    public static final String ACTION_CLOSE = "CAM_HEALTH_ACT_CLOSE";

    public void register(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(ACTION_CLOSE));
    }

    public void unregister(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}

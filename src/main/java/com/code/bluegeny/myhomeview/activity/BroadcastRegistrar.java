/*
 * Wraps the process-wide LocalBroadcastManager so one receiver at a time listens for four in-app
 * action strings. A nested sender fires three of those actions as bare intents with no extras.
 * register stores the receiver so that unregister can remove it later.
 */
package com.code.bluegeny.myhomeview.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Registers the receiver of a camera-side connection (CCTV_Connect_Dialog_Activity or
 * RtcTransportManager) for the local connection commands, and sends those commands.
 */
public class BroadcastRegistrar {
    private BroadcastReceiver receiver;

    public BroadcastRegistrar() {
    }

    /**
     * Registered actions: Finish_Connect, ACTION_CAMERA_ROTATE, ACTION_TTS, DAB_RESTART_CAMMODE.
     */
    public void register(Context context, BroadcastReceiver listener) {
        // Only the latest receiver is kept here, and unregister removes just that one, so pair
        // each register with an unregister.
        this.receiver = listener;

        IntentFilter filter = new IntentFilter();
        filter.addAction("Finish_Connect");
        filter.addAction("ACTION_CAMERA_ROTATE");
        filter.addAction("ACTION_TTS");
        filter.addAction("DAB_RESTART_CAMMODE");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public void unregister(Context context) {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            // Clearing the field turns a second unregister into a no-op.
            receiver = null;
        }
    }

    /**
     * These broadcasts stay inside this app's process and reach receivers registered through
     * register above.
     */
    public static class BroadcastSender {
        public static void sendFinishConnect(Context context) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("Finish_Connect"));
        }

        public static void sendCameraRotate(Context context) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_CAMERA_ROTATE"));
        }

        public static void sendDabRestart(Context context) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("DAB_RESTART_CAMMODE"));
        }
    }
}

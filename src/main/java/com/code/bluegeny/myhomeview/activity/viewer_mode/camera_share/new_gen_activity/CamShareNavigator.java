package com.code.bluegeny.myhomeview.activity.viewer_mode.camera_share.new_gen_activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Links the QR code screen and the share settings screen: the QR screen listens for "CQG_RELOAD",
 * and leaving the settings screen sends it, so the QR screen shows the new settings.
 */
public class CamShareNavigator {
    static final String ACTION_RELOAD = "CQG_RELOAD";

    public void register(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(ACTION_RELOAD));
    }

    public void unregister(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public static class Holder {
        /** Called as the settings screen closes: the QR screen below reloads. */
        public static void navigateBack(Activity activity) {
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(ACTION_RELOAD));
        }
    }
}

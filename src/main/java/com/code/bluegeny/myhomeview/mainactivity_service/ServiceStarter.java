package com.code.bluegeny.myhomeview.mainactivity_service;

import android.content.Context;
import android.content.Intent;

/**
 * Starts camera mode (MainActivity_Service).
 */
public class ServiceStarter {

    /** Before a recovery start: the service just stopped no longer counts as running, so the start that follows is a fresh one. */
    public static void prepare(Context context) {
        MainActivity_Service.isRunning = false;
    }

    public static class Launcher {
        public static void start(Context context) {
            context.startService(new Intent(context, MainActivity_Service.class));
        }

        /** Camera mode that also opens the standby screen (when keep-screen-on is set). */
        public static void startKeepScreenOn(Context context) {
            Intent intent = new Intent(context, MainActivity_Service.class);
            intent.putExtra(MainActivity_Service.CommandKeys.remoteRequestAction, true);
            context.startService(intent);
        }
    }
}

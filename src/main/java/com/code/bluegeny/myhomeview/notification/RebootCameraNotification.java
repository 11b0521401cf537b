package com.code.bluegeny.myhomeview.notification;

import android.app.Notification;
import android.content.Context;

import com.code.bluegeny.myhomeview.R;

/**
 * The foreground notification of RebootCameraMode_Service while it waits for the network.
 */
public class RebootCameraNotification {

    /** retryCount is shown as the notification's number. */
    public static Notification create(Context context, String message, boolean ongoing, boolean silent, int retryCount) {
        return Notifications.builder(context)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setNumber(retryCount)
                .setOngoing(ongoing)
                .setSilent(silent)
                .build();
    }

    /** Without a retry count (NetworkError_Service's notification). */
    public static Notification create(Context context, String message, boolean ongoing, boolean silent) {
        return create(context, message, ongoing, silent, 0);
    }
}

package com.code.bluegeny.myhomeview.notification;

import android.app.Notification;
import android.content.Context;
import androidx.core.app.NotificationCompat;

import com.code.bluegeny.myhomeview.R;

/**
 * The ongoing notification of a quick connection (foreground notification of
 * QuickConnect_Service).
 */
public class QuickCameraNotifier {
    private final Context context;

    public QuickCameraNotifier(Context context) {
        this.context = context;
    }

    /** deviceName is the viewer that asked for the connection; with alert false it makes no sound. */
    public Notification buildQuickCameraNotification(String deviceName, boolean alert) {
        NotificationCompat.Builder builder = Notifications.builder(context)
                .setContentTitle(context.getString(R.string.noti_quickcamera_title))
                .setContentText(deviceName != null ? deviceName : "")
                .setOngoing(true)
                .setOnlyAlertOnce(!alert);
        if (alert) {
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        }
        return builder.build();
    }
}

package com.code.bluegeny.myhomeview.notification;

import android.app.Notification;
import android.content.Context;
import androidx.core.app.NotificationCompat;

import com.code.bluegeny.myhomeview.R;

/**
 * The ongoing notification of camera mode (id 1212, the foreground notification of
 * MainActivity_Service).
 */
public class CameraModeNotifier {

    /**
     * A null message shows the default camera-mode text. With alert false the notification makes
     * no sound.
     */
    public static Notification buildCameraModeNotification(Context context, String message, boolean alert) {
        NotificationCompat.Builder builder = Notifications.builder(context)
                .setContentTitle(context.getString(R.string.noti_cameramode_title))
                .setContentText(message != null ? message : context.getString(R.string.noti_cameramode_msg))
                .setOngoing(true)
                .setOnlyAlertOnce(!alert);
        if (alert) {
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        }
        return builder.build();
    }

    /** Replaces the text of the camera-mode notification. */
    public static void showCameraModeNotification(Context context, String message, boolean alert) {
        Notifications.notify(context, 1212, buildCameraModeNotification(context, message, alert));
    }

    /** The camera-mode notification for a switch to camera mode from the viewer. */
    public static void send(String tag, Context context, String code, String extra, boolean alert) {
        showCameraModeNotification(context, context.getString(R.string.switch_camera_content), alert);
    }
}

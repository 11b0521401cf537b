/*
 * Builds the progress notification of a Drive upload each time progress changes. On Android 8 and
 * later, the first call creates its low-importance channel. Every notification it returns is
 * posted on that one channel.
 */
package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.code.bluegeny.myhomeview.R;

/**
 * The ongoing notification of one Drive upload: the file's name, its progress in percent and a
 * cancel action that runs the given intent (the worker's cancel intent).
 */
public class UploadNotificationBuilder {
    private static final String CHANNEL_ID = "drive_upload";

    public Notification build(Context context, int progress, String fileName, PendingIntent cancel) {
        // Notification channels exist only from API 26, and below that the builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created once, and later calls find it and skip creation.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.nav_dialog_google_drive_title), NotificationManager.IMPORTANCE_LOW));
            }
        }
        // Clamps progress to 0..100, so 130 becomes 100 and -5 becomes 0.
        int percent = Math.max(0, Math.min(100, progress));
        // At 100 the notification is no longer ongoing, so it can be swiped away. setOnlyAlertOnce
        // keeps repeated progress updates from alerting again.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_logo_new)
                .setContentTitle(context.getString(R.string.prd_activity_state_start_uploading))
                .setContentText(fileName)
                .setProgress(100, percent, false)
                .setOngoing(percent < 100)
                .setOnlyAlertOnce(true)
                .addAction(0, context.getString(R.string.alert_cancle), cancel)
                .build();
    }
}

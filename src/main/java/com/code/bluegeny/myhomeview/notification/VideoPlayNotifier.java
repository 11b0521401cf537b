package com.code.bluegeny.myhomeview.notification;

import android.content.Context;
import androidx.core.app.NotificationCompat;

/**
 * The viewer's notice that a camera detected motion: device name, time and the snapshot.
 */
public class VideoPlayNotifier {

    public void showVideoNotification(Context context, String title, String deviceName, String time, String imagePath, int id) {
        NotificationCompat.Builder builder = Notifications.builder(context)
                .setContentTitle(title)
                .setContentText(deviceName + " " + time)
                .setAutoCancel(true);
        Notifications.setPicture(builder, imagePath);
        Notifications.notify(context, id, builder.build());
    }
}

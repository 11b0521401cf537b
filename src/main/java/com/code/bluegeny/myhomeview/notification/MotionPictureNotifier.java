package com.code.bluegeny.myhomeview.notification;

import android.content.Context;
import androidx.core.app.NotificationCompat;

import com.code.bluegeny.myhomeview.firebase.DeviceUtils;

/**
 * Shows a picture received from a camera (periodic picture) and adds the file to the media store.
 */
public class MotionPictureNotifier {

    public void showMotionPictureAndSync(Context context, String title, String imagePath, int id) {
        DeviceUtils.scanMediaFile(context, imagePath);
        NotificationCompat.Builder builder = Notifications.builder(context)
                .setContentTitle(title)
                .setAutoCancel(true);
        Notifications.setPicture(builder, imagePath);
        Notifications.notify(context, id, builder.build());
    }
}

/*
 * Builds an auto-cancelling notification on the shared channel with the title and, when the image
 * file decodes, its picture, then posts it.
 */
package com.code.bluegeny.myhomeview.notification;

import android.content.Context;
import androidx.core.app.NotificationCompat;

/**
 * Shows a picture received from a camera (motion picture).
 */
public class PictureNotifier {

    /**
     * Posting under an id already showing replaces that notice.
     */
    public void showMotionPicture(Context context, String title, String imagePath, int id) {
        NotificationCompat.Builder builder = Notifications.builder(context)
                .setContentTitle(title)
                .setAutoCancel(true);
        Notifications.setPicture(builder, imagePath);
        Notifications.notify(context, id, builder.build());
    }
}

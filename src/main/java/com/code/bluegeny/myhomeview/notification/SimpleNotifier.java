package com.code.bluegeny.myhomeview.notification;

import android.content.Context;

/**
 * A plain notice with a title and a text.
 */
public class SimpleNotifier {

    public void showNotice(Context context, String title, String message, int id) {
        Notifications.notify(context, id, Notifications.builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .build());
    }

    /** The same notice, with the count of repeats shown as its number. */
    public void showNoticeWithIcon(Context context, String title, String message, int id, int count) {
        Notifications.notify(context, id, Notifications.builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setNumber(count)
                .setAutoCancel(true)
                .build());
    }

    /** A message another viewer sent: the sending device's name over the text. */
    public void show(Context context, String message, String deviceName) {
        showNotice(context, deviceName, message, 3301);
    }

    /** Takes the app's notices off the status bar (the device and share alerts among them). */
    public static void clearAlerts(Context context) {
        ((android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}

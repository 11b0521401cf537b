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
}

package com.code.bluegeny.myhomeview.notification;

import android.content.Context;

import com.code.bluegeny.myhomeview.R;

/**
 * Notices about connections: someone is connecting, or a connect request failed.
 */
public class ConnectNotifier {

    public void showConnectNotification(Context context, String message, int id) {
        Notifications.notify(context, id, Notifications.builder(context)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .build());
    }
}

package com.code.bluegeny.myhomeview.gcm;

import android.content.Context;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.notification.SimpleNotifier;

/**
 * Handles pushes from the web side by showing a plain text notice.
 */
public class WebGcmActionHandler {

    private Context      context;
    private static String logTag = "GN_GCM_Action_Web";

    public WebGcmActionHandler (Context context){
        CrashReporter.init(context);

        this.context = context;
    }

    // <제목>, <메시지>
    public void handleWebMessage(String msg) {
        CrashReporter.logField(logTag,  "SHOW_NOTIFICATION_PERIOD_PIC()");

        // Field 0 is skipped, so the fields read are 1 title and 2 message. Fewer than three
        // fields throws, and a comma in the message cuts it short.
        String[] parser = msg.split(",");
        String title      = parser[1];
        String message    = parser[2];

        SimpleNotifier noti = new SimpleNotifier();
        noti.showNotice(context, title, message, 150);
    }




    // Names fcm/MyFirebaseMessagingService calls (its handler.WebHandler is this class).
    public void handle(Context c, String message) { handleWebMessage(message); }
    /** HEADER_CRASH_RESET: ends the process on purpose, so the app restarts camera mode as after a crash (as cameramode_service's copy does). */
    public void resetCrash(Context c) { throw new RuntimeException("REMOTE_CRASH_RESET"); }
}

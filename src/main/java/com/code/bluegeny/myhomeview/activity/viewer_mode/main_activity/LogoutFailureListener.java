package com.code.bluegeny.myhomeview.activity.viewer_mode.main_activity;

import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;

import core.StringIds;

import util.ErrorLog;

/**
 * Logs a failed logout as a warning. It toasts only while the activity is alive.
 * LogoutErrorListener runs on the same failure.
 */
class LogoutFailureListener implements OnFailureListener {

    final LogoutClickListener clickListener;

    LogoutFailureListener(LogoutClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onFailure(Exception e) {
        ErrorLog.warn("GN_MainActivity_flip", e);
        if( clickListener.flipper.isActivityAlive() ) {
            Toast.makeText(clickListener.flipper.getApplicationContext(), StringIds.logoutFailed, Toast.LENGTH_SHORT).show();
        }
    }
}

/*
 * Second failure handler for the same logout task, not tied to the activity's lifecycle. It logs a
 * warning and shows the failure toast only while the activity is alive. It runs alongside
 * LogoutErrorListener, so a failure can produce both the toast and the finish.
 */
package com.code.bluegeny.myhomeview.activity.viewer_mode.main_activity;

import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;

import com.code.bluegeny.myhomeview.R;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;

class LogoutFailureListener implements OnFailureListener {

    final LogoutClickListener clickListener;

    LogoutFailureListener(LogoutClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onFailure(Exception e) {
        CrashReporter.warn("GN_MainActivity_flip", e);
        if( clickListener.flipper.isActivityAlive() ) {
            Toast.makeText(clickListener.flipper.getApplicationContext(), R.string.logout_failed, Toast.LENGTH_SHORT).show();
        }
    }
}

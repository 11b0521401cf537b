/*
 * Handles the 30 second logout timeout that LogoutClickListener sets on the progress dialog.
 * Unless the timeout is cancelled, it closes the dialog, shows the timeout toast and finishes the
 * activity. Each step checks again whether the activity is finishing or destroyed, because the
 * activity may have ended during the wait.
 */
package com.code.bluegeny.myhomeview.activity.viewer_mode.main_activity;

import android.widget.Toast;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.R;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;

class LogoutDismissListener implements SweetDialog.OnPostDismissListener {

    final LogoutClickListener clickListener;

    LogoutDismissListener(LogoutClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onDismiss(SweetDialog sweetDialog) {

        CrashReporter.debug( "GN_MainActivity_flip", "Logout(): Cancel Progress handler called");
        if( sweetDialog != null) {
            if( sweetDialog.isShowing() == true) {
                if( (!clickListener.flipper.isFinishing()) && (!clickListener.flipper.isDestroyed()) ) {
                    sweetDialog.dismiss();
                }
            }
        }

        if( (!clickListener.flipper.isFinishing()) && (!clickListener.flipper.isDestroyed()) ) {
            Toast.makeText(clickListener.flipper.getApplicationContext(), clickListener.flipper.getString(R.string.logout_timeout), Toast.LENGTH_SHORT).show();
        }

        if( (!clickListener.flipper.isDestroyed()) && (!clickListener.flipper.isFinishing()) ) {
            clickListener.flipper.finish();
        }
    }
}

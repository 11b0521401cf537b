/*
 * Handles a failed server logout while the activity is started. It closes the progress dialog,
 * reports the exception and finishes the activity without redirecting to login.
 */
package com.code.bluegeny.myhomeview.activity.viewer_mode.main_activity;

import cn.pedant.SweetAlert.SweetDialog;

import com.google.android.gms.tasks.OnFailureListener;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;

class LogoutErrorListener implements OnFailureListener {

    final LogoutClickListener clickListener;
    final SweetDialog progressDialog;

    LogoutErrorListener(LogoutClickListener clickListener, SweetDialog progressDialog) {
        this.clickListener = clickListener;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onFailure(Exception e) {

        if( progressDialog != null) {
            if( progressDialog.isShowing() == true) {
                progressDialog.dismiss();
            }
        }

        CrashReporter.error( "GN_MainActivity_flip", e);
        clickListener.flipper.finish();
    }
}

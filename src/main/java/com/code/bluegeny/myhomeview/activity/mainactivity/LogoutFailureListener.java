/*
 * Handles a failed device unregister. It dismisses the progress dialog if it is showing, reports
 * the exception and finishes the activity. The chain stops here, so no sign-out is attempted.
 */
package com.code.bluegeny.myhomeview.activity.mainactivity;

import cn.pedant.SweetAlert.SweetDialog;

import com.google.android.gms.tasks.OnFailureListener;

import util.CrashReporter;

class LogoutFailureListener implements OnFailureListener {
    final LogoutClickListener clickListener;
    final SweetDialog progressDialog;

    LogoutFailureListener(LogoutClickListener clickListener, SweetDialog progressDialog) {
        this.clickListener = clickListener;
        this.progressDialog = progressDialog;
    }

    public void onFailure(Exception e) {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        CrashReporter.recordFailure("GN_MainActivity", e);
        this.clickListener.activity.finish();
    }
}

/*
 * Fallback run by the 30-second post-dismiss timer that LogoutClickListener sets. It dismisses the
 * progress dialog if it is still showing, shows the "error_datacall_wait" toast and finishes the
 * activity. Each step first checks that the activity is neither finishing nor destroyed, so a
 * timer that fires after the activity closed changes nothing.
 */
package com.code.bluegeny.myhomeview.activity.mainactivity;

import android.widget.Toast;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.R;

import util.AppLog;

class LogoutDismissListener implements SweetDialog.OnPostDismissListener {
    final LogoutClickListener clickListener;

    LogoutDismissListener(LogoutClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void onDismiss(SweetDialog sweetAlertDialog) {
        AppLog.log("GN_MainActivity", "Logout(): Cancel Progress handler called");

        if (sweetAlertDialog != null && sweetAlertDialog.isShowing() && !clickListener.activity.isFinishing() && !clickListener.activity.isDestroyed()) {
            sweetAlertDialog.dismiss();
        }
        if (!clickListener.activity.isFinishing() && !clickListener.activity.isDestroyed()) {
            Toast.makeText(clickListener.activity, clickListener.activity.getString(R.string.error_datacall_wait), Toast.LENGTH_SHORT).show();
        }
        if (!clickListener.activity.isDestroyed() && !clickListener.activity.isFinishing()) {
            clickListener.activity.finish();
        }
    }
}

/*
 * Handles the end of the logout progress dialog's post-dismiss time. It dismisses the dialog if it
 * is still showing, shows a wait toast and finishes the flipper. Each step first checks that the
 * flipper is neither finishing nor destroyed, so nothing runs against an activity that is already
 * closing.
 */
package com.code.bluegeny.myhomeview.activity_new_cctv;

import android.widget.Toast;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.R;

import m4.AppLog;

class LogoutDismissListener implements SweetDialog.OnPostDismissListener {
    final LogoutClickListener clickListener;

    LogoutDismissListener(LogoutClickListener clickListener){
        this.clickListener = clickListener;
    }

    @Override
    public void  onDismiss(final SweetDialog sweetDialog){
        AppLog.log("GN_MainActivity_flip", "Logout(): Cancel Progress handler called");

        if(sweetDialog!=null && sweetDialog.isShowing() && !clickListener.flipper.isFinishing() && !clickListener.flipper.isDestroyed()) {
            sweetDialog.dismiss();
        }

        if(!clickListener.flipper.isFinishing() && !clickListener.flipper.isDestroyed()) {
            Toast.makeText(clickListener.flipper, clickListener.flipper.getString(R.string.error_datacall_wait), Toast.LENGTH_SHORT).show();
        }

        if(!clickListener.flipper.isDestroyed() && !clickListener.flipper.isFinishing()) {
            clickListener.flipper.finish();
        }

    }
}

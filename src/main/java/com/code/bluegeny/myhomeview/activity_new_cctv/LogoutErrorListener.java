/*
 * Failure path of the remote logout that is tied to the flipper's lifecycle: it dismisses the
 * progress dialog if it is showing, reports the exception as an error and finishes the flipper.
 */
package com.code.bluegeny.myhomeview.activity_new_cctv;

import androidx.annotation.NonNull;

import cn.pedant.SweetAlert.SweetDialog;

import com.google.android.gms.tasks.OnFailureListener;

import m4.CrashReporter;

class LogoutErrorListener implements OnFailureListener {
    final LogoutClickListener clickListener;
    final SweetDialog dialog;

    LogoutErrorListener(LogoutClickListener clickListener, SweetDialog dialog){
        this.clickListener = clickListener;
        this.dialog = dialog;
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        if(dialog!=null && dialog.isShowing()){
            dialog.dismiss();
        }
        CrashReporter.logError("GN_MainActivity_flip",e);
        clickListener.flipper.finish();
    }
}

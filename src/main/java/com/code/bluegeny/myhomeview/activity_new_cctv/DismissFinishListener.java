/*
 * Calls the flipper's goToLogin when the success dialog is dismissed, reaching the flipper back
 * through the chain of listeners that led from the logout click to this dialog.
 */
package com.code.bluegeny.myhomeview.activity_new_cctv;

import android.content.DialogInterface;

class DismissFinishListener implements DialogInterface.OnDismissListener {
    final SuccessTypeFinishListener typeListener;

    DismissFinishListener(SuccessTypeFinishListener typeListener){
        this.typeListener = typeListener;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        typeListener.loginHandler.taskListener.successListener.clickListener.flipper.goToLogin();
    }
}

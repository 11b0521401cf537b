/*
 * When the dialog's success display finishes, attaches DismissFinishListener and then dismisses
 * the dialog, so the move to login waits until the dismissal has happened.
 */
package com.code.bluegeny.myhomeview.activity_new_cctv;

import cn.pedant.SweetAlert.SweetDialog;

class SuccessTypeFinishListener implements SweetDialog.OnSuccessTypeFinishListener{
    final LoginResultHandler loginHandler;

    SuccessTypeFinishListener(LoginResultHandler loginHandler){
        this.loginHandler = loginHandler;
    }

    @Override
    public void onComplete(final SweetDialog dialog) {
        dialog.setOnDismissListener(new DismissFinishListener(this));
        dialog.dismiss();
    }
}

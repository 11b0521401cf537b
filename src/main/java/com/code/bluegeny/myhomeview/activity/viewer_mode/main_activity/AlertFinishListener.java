/*
 * Runs when the logout success animation ends. It attaches ExitDismissListener before calling
 * dismiss, so the redirect to login fires once the dialog has closed. Setting the listener after
 * dismiss would let the dismissal pass without a redirect.
 */
package com.code.bluegeny.myhomeview.activity.viewer_mode.main_activity;

import cn.pedant.SweetAlert.SweetDialog;

class AlertFinishListener implements SweetDialog.OnSuccessTypeFinishListener {

    final ReauthListener reauthListener;

    AlertFinishListener(ReauthListener reauthListener) {
        this.reauthListener = reauthListener;
    }

    @Override
    public void onComplete(SweetDialog sweetDialog) {

        sweetDialog.setOnDismissListener(new ExitDismissListener(this));
        sweetDialog.dismiss();

    }

}

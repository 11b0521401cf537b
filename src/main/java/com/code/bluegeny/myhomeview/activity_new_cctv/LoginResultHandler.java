/*
 * Handles the result of the login started after logout. On error it dismisses the logout dialog if
 * it is showing, reports the exception and finishes the flipper unless it is already finishing or
 * destroyed. On completion, while the flipper is active, a still-showing dialog is switched to its
 * success state with its buttons hidden and given a SuccessTypeFinishListener that later opens
 * login. If the dialog is no longer showing, login opens right away.
 */
package com.code.bluegeny.myhomeview.activity_new_cctv;

import com.code.bluegeny.myhomeview.activity.login_activity.LoginManager;

import m4.CrashReporter;

class LoginResultHandler implements LoginManager.LoginCallback {

    final TaskCompleteListener taskListener;

    LoginResultHandler(TaskCompleteListener taskListener){
        this.taskListener = taskListener;
    }

    @Override
    public void onError(Exception e) {
        if(taskListener.successListener.dialog!= null && taskListener.successListener.dialog.isShowing()){
            taskListener.successListener.dialog.dismiss();
        }

        CrashReporter.logError("GN_MainActivity_flip",e);

        if(!taskListener.successListener.clickListener.flipper.isDestroyed() && !taskListener.successListener.clickListener.flipper.isFinishing() ) {
            taskListener.successListener.clickListener.flipper.finish();
        }
    }

    @Override
    public void onComplete() {
        if(!taskListener.successListener.clickListener.flipper.isActive()){
            return;
        }

        if(taskListener.successListener.dialog.isShowing()){
            // Switch the dialog to its success state
            taskListener.successListener.dialog.changeAlertType(SweetDialog.SUCCESS_TYPE);
            taskListener.successListener.dialog.setButtonsVisible(false);
            taskListener.successListener.dialog.Cancel_PostDismiss_Progress();
            taskListener.successListener.dialog.setmOnSuccessTypeFinishListener(new SuccessTypeFinishListener(this));
        }else{
            taskListener.successListener.clickListener.flipper.goToLogin();
        }
    }
}

/*
 * Shows a confirmation dialog before a Google Drive action and runs the caller's ConfirmListener,
 * either from the dialog's OK button or straight away. show() builds the SweetDialog on its first
 * call and reuses it afterwards, so the title, texts, tip line and preference key are set only
 * once. Each later call only replaces confirmCallback. The OK handler and the direct path both
 * clear confirmCallback after running it, so the listener given to one show() call runs at most
 * once.
 */
package com.code.bluegeny.myhomeview.drive;

import android.content.Context;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.dialog.NoMoreDialogBuilder;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;

public class DriveDialog {
    private Context context;
    private SweetDialog dialog;
    public interface ConfirmListener{
        void onConfirm();
    }
    /**
     * Shared between show() and the OK button handler. Null means no listener is waiting to run.
     */
    public ConfirmListener   confirmCallback;
    private NoMoreDialogBuilder dialogPrefs;


    public DriveDialog(Context context){
        this.context = context;

    }

    public void show(ConfirmListener cb){
        confirmCallback = cb;
        if(dialog ==  null) {
            AppPrefs pref = new AppPrefs(context);
            // Read only while the dialog is first built, so a later change of the stored email
            // does not reach the tip line of the reused dialog.
            String userMail = pref.getUserEmail();

            dialog = new SweetDialog(context, SweetDialog.NOMORESHOW_TYPE);
            dialog.setTitle(context.getString(R.string.nav_dialog_google_drive_title));
            dialog.setContentText(context.getString(R.string.nav_dialog_google_drive_content));

            // The tip line is added only when an email is stored. Otherwise the dialog has just
            // the title and content text.
            if(userMail!= null) {
                dialog.setContentTipText(context.getString(R.string.nav_dialog_google_drive_contexttip, userMail));
            }
            dialog.Set_SharePref_Key("show_google_drive_dlg");

            dialog.setCanceledOnTouchOutside(false);
            dialog.setConfirmButton(R.string.alert_ok, new SweetDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetDialog sweetDialog) {
                    sweetDialog.dismiss();
                    // Clearing after the call means a second OK press does nothing until show()
                    // stores a new listener.
                    if(confirmCallback!=null) {
                        confirmCallback.onConfirm();
                        confirmCallback = null;
                    }
                } });
            // Cancel dismisses without calling the listener. confirmCallback stays set until the
            // next show() call overwrites it.
            dialog.setCancelButton(R.string.alert_cancle, new SweetDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetDialog sweetDialog) {
                    dialogPrefs = null;
                    sweetDialog.dismiss();
                } });
        }
        // When NoMoreShow_Dialog() returns true, show() returns and keeps the listener for the OK
        // button. When it returns false and a listener was given, the listener runs here at once,
        // without any button press.
        if(dialog.NoMoreShow_Dialog() || confirmCallback == null){
            return;
        }

        confirmCallback.onConfirm();
        confirmCallback = null;
    }

}

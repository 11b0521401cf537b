/*
 * Shows a warning with a single OK button. Title and message default to resource strings, and
 * setMessage replaces the message if it is called before show.
 */
package com.code.bluegeny.myhomeview.dialog2;

import android.content.Context;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.R;

public class ShareWarningDialog {

    private String message = null;
    private String title = null;
    private Context context = null;
    private SweetDialog dialog = null;

    public ShareWarningDialog(Context context) {
        this.context = context;
        title = this.context.getString(R.string.shareconnect_warning_title);
        message = this.context.getString(R.string.shareconnect_warning_msg);
        dialog = new SweetDialog(this.context, SweetDialog.WARNING_TYPE);
    }

    /**
     * Takes effect only at the next show, because the text is applied there.
     */
    public void setMessage(String msg){
        message = msg;
    }

    public void show(){

        dialog.setTitleText(title);
        dialog.setContentText(message);

        dialog.setConfirmButton(R.string.alert_ok, new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
            }
        });
        dialog.show();
        // Called after show, and limits the visible buttons to the confirm button.
        dialog.Show_Only_ConfirmButton();
    }

}

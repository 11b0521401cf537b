/*
 * Builds a warning about a blocked user that closes only through its single confirm button,
 * because touching outside and cancelling are both disabled; the caller sets the confirm action
 * and then calls show().
 */
package com.code.bluegeny.myhomeview.dialog2;

import android.content.Context;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.R;

public class BlockUserDialog {

    private SweetDialog    dialog;
    private Context                context;

    public BlockUserDialog(Context context)
    {
        this.context  = context;
        this.dialog    = new SweetDialog(context , SweetDialog.WARNING_TYPE);
        this.dialog.setTitleText(R.string.block_user_title);
        this.dialog.setContentText(R.string.block_user_msg);
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.setCancelable(false);
    }

    public void setConfirmListener(SweetDialog.OnSweetClickListener listener)
    {
        this.dialog.setConfirmButton(R.string.alert_ok , listener);
    }

    public void show(){
        this.dialog.show();
        // This runs after show(), so only the confirm button is visible on the displayed dialog.
        this.dialog.Show_Only_ConfirmButton();
    }
}

/*
 * Shows a warning with confirm and cancel buttons whose actions the caller supplies. Only touching
 * outside is disabled; whether the dialog can be cancelled is left at the dialog's default.
 */
package com.code.bluegeny.myhomeview.dialog2;

import android.content.Context;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.R;

public class DeviceListWarningDialog {

    private SweetDialog    dialog;
    private Context                context;

    public DeviceListWarningDialog(Context context)
    {
        this.context  = context;
        this.dialog    = new SweetDialog(context , SweetDialog.WARNING_TYPE);
        this.dialog.setTitleText(R.string.device_list_4);
        this.dialog.setContentText(R.string.device_list_5);
        this.dialog.setCanceledOnTouchOutside(false);
    }

    public void setConfirmListener(SweetDialog.OnSweetClickListener listener)
    {
        this.dialog.setConfirmButton(R.string.alert_ok , listener);
    }

    public void setCancelListener(SweetDialog.OnSweetClickListener listener)
    {
        this.dialog.setCancelButton(R.string.alert_cancle, listener);
    }

    public void show(){
        this.dialog.show();
    }
}

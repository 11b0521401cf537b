/*
 * Wraps a warning-type SweetDialog that shows the remove-device title and message from string
 * resources. The caller attaches the confirm and cancel actions through the two setters, which
 * also supply the OK and Cancel labels, and then calls show.
 */
package com.code.bluegeny.myhomeview.dialog2;

import android.content.Context;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.R;

/**
 * Asks whether to remove a device from the account; the caller's listeners do the work.
 */
public class DeviceDeleteDialog {
    private SweetDialog dialog;

    public DeviceDeleteDialog(Context context) {
        this.dialog = new SweetDialog(context, SweetDialog.WARNING_TYPE);
        this.dialog.setTitleText(R.string.remove_device_dialog_title);
        this.dialog.setContentText(R.string.remove_device_dialog_msg);
    }

    public void setConfirmListener(SweetDialog.OnSweetClickListener listener) {
        this.dialog.setConfirmButton(R.string.alert_ok, listener);
    }

    public void setCancelListener(SweetDialog.OnSweetClickListener listener) {
        this.dialog.setCancelButton(R.string.alert_cancle, listener);
    }

    public void show() {
        this.dialog.show();
    }
}

/*
 * Asks the user to confirm a remote restart of a device. Confirming sends a restart message
 * through GcmMessageSender for the given id and name, shows a toast and closes the dialog. The
 * constructor builds one dialog, and showRestartDialog reuses it and binds its buttons again on
 * every call.
 */
package com.code.bluegeny.myhomeview.dialog2;

import android.content.Context;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.gcm.GcmMessageSender;

public class CctvModeConfirmDialog {
    private Context context;
    private SweetDialog dialog;

    public CctvModeConfirmDialog(Context context) {
        this.context = context;
        this.dialog = new SweetDialog(this.context, SweetDialog.NORMAL_TYPE);
    }

    /**
     * The buttons capture deviceId and deviceName, so each call targets the device it was last
     * given. Cancel only closes the dialog and sends nothing.
     */
    public void showRestartDialog(final String deviceId, final String deviceName) {
        dialog.setTitleText(R.string.notwell_connect_CCTV_Mode_dlg_title);
        dialog.setContentText(R.string.notwell_connect_Mode_dlg_msg);
        dialog.setConfirmButton(R.string.alert_run, new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetDialog sweetAlertDialog) {
                new GcmMessageSender(context).sendRestart(context, deviceId, deviceName);
                Toast.makeText(context, R.string.request_restart_remote, Toast.LENGTH_SHORT).show();
                sweetAlertDialog.dismiss();
            }
        });

        dialog.setCancelButton(R.string.alert_cancle, new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Null-guarded, so this returns false when no dialog exists.
     */
    public boolean isShowing() {
        return dialog != null ? dialog.isShowing() : false;
    }

    public void dismissDialog() {
        if (dialog != null)
            dialog.dismiss();
    }
}

/*
 * Builds a warning with an image layout saying that camera mode is off for the named device, and
 * displays it only while the dialog's do-not-show-again check allows it.
 */
package com.code.bluegeny.myhomeview.dialog2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.R;

public class CameraModeWarningDialog {

    private SweetDialog    dialog;
    private Context                context;

    public CameraModeWarningDialog(Context context, String deviceName)
    {
        this.context  = context;
        View view=  LayoutInflater.from(context).inflate(R.layout.custom_img_layout ,null);
        this.dialog = new SweetDialog(context , SweetDialog.NOMORESHOW_TYPE);
        this.dialog.setCustomView(view);
        this.dialog.setTitleText(R.string.gdialog_cameramode_off_warning_title);
        this.dialog.setContentText(context.getString(R.string.gdialog_cameramode_off_warning_content, deviceName));
        // This preference key is passed to the dialog for its do-not-show-again handling.
        this.dialog.Set_SharePref_Key("show_cameramodeoff_warning_dlg");
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.setCancelable(false);
    }

    public void setConfirmListener(SweetDialog.OnSweetClickListener listener)
    {
        this.dialog.setConfirmButton(R.string.alert_ok , listener);
    }

    /**
     * Returns whatever NoMoreShow_Dialog reports. Only when that is true is the dialog reduced to
     * its confirm button, so false tells the caller that nothing was set up for display.
     */
    public boolean showUnlessDismissed(){
        if(this.dialog.NoMoreShow_Dialog()==true) {
            this.dialog.Show_Only_ConfirmButton();
            return true;
        }
        return false;
    }
}

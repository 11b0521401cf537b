/*
 * Builds a non-cancelable warning with an image and the device name, tied to the preference key
 * "show_wellconnect_dlg". shouldShow returns the dialog's NoMoreShow_Dialog result and, when that
 * is true, limits the dialog to its confirm button.
 */
package com.code.bluegeny.myhomeview.dialog2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.R;

public class WellConnectWarningDialog {

    private SweetDialog dialog;
    private Context context;

    public WellConnectWarningDialog(Context context, String devicename) {

        this.context = context;
        final View v = LayoutInflater.from(context).inflate(R.layout.custom_img_layout, null);
        ((ImageView)v.findViewById(R.id.imageView_custom_img)).setImageResource(R.drawable.well_connect_warning);

        this.dialog = new SweetDialog(context, SweetDialog.NOMORESHOW_TYPE);
        this.dialog.setCustomView(v);
        this.dialog.setTitleText(R.string.gdialog_wellconnect_warning_title);
        // The device name fills the format argument of the content string.
        this.dialog.setContentText(context.getString(R.string.gdialog_wellconnect_warning_content, devicename));
        this.dialog.Set_SharePref_Key("show_wellconnect_dlg");

        this.dialog.setCanceledOnTouchOutside(false);
        // Together with the line above, only the dialog's own buttons can close it.
        this.dialog.setCancelable(false);
    }

    /**
     * The OK button's action comes entirely from the caller's listener.
     */
    public void setConfirmListener(SweetDialog.OnSweetClickListener listener){
        this.dialog.setConfirmButton(R.string.alert_ok, listener);
    }

    public boolean shouldShow(){
        if(dialog.NoMoreShow_Dialog() == false){
            return false;
        }
        else{
            dialog.Show_Only_ConfirmButton();
            return true;
        }
    }
}

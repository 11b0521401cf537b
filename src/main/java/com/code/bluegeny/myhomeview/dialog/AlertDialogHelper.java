/*
 * Shows one-button alerts for the Context given at construction in two ways. showAlert builds and
 * shows a platform AlertDialog in a single call. The other methods configure and show one
 * SweetDialog, which is created on first use and then reused, so a title, text or listener set
 * before an earlier show() still applies to a later one.
 */
package com.code.bluegeny.myhomeview.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.code.bluegeny.myhomeview.R;

public class AlertDialogHelper{

    private Context context;

    public AlertDialogHelper(Context context){
        this.context = context;
    }

    /**
     * finish is passed to setCancelable, so true lets the back key close the alert; the listener
     * runs when OK is pressed.
     */
    public void showAlert(String message, boolean finish, DialogInterface.OnClickListener listener){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message).setCancelable(finish)
                .setPositiveButton(context.getString(R.string.alert_ok),listener);
        AlertDialog alert = builder.create();
        alert.show();
    }


    // Members the strays call: a SweetDialog tip with a title, a text and one confirm button.
    private cn.pedant.SweetAlert.SweetDialog sweetDialog;

    private cn.pedant.SweetAlert.SweetDialog sweet() {
        if (sweetDialog == null) sweetDialog = new cn.pedant.SweetAlert.SweetDialog(context, cn.pedant.SweetAlert.SweetDialog.NORMAL_TYPE);
        return sweetDialog;
    }

    public void setTitleText(int resId) { sweet().setTitleText(resId); }
    public void setContentText(int resId) { sweet().setContentText(resId); }
    public void setConfirmListener(cn.pedant.SweetAlert.SweetDialog.OnSweetClickListener listener) { sweet().setConfirmClickListener(listener); }
    public void show() { sweet().show(); }
    /**
     * Returns false before any setter or show() has created the dialog, instead of creating one
     * just to ask.
     */
    public boolean isShowing() { return sweetDialog != null && sweetDialog.isShowing(); }
    public void dismiss() { if (sweetDialog != null) sweetDialog.dismiss(); }
}

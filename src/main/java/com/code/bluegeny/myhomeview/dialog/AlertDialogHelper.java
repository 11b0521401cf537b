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
     * "finish" only sets whether back press can dismiss the dialog. The listener runs when OK is
     * tapped and may be null.
     */
    public void showAlert(String message, boolean finish, DialogInterface.OnClickListener listener){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message).setCancelable(finish)
                .setPositiveButton(context.getString(R.string.alert_ok),listener);
        AlertDialog alert = builder.create();
        alert.show();
    }

}

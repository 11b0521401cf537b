/*
 * Wraps a dialog of type 10 whose content and buttons the caller supplies: a custom view or
 * message text, confirm, cancel and back-press handlers, and button labels. Callers configure it
 * through the setters and then call one of the show methods. show(int) first builds a padded text
 * view from a string resource and installs it as the custom view.
 */
package com.code.bluegeny.myhomeview.dialog2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.R;

public class CustomAlertDialog {

    private SweetDialog    dialog;
    private Context                context;

    public CustomAlertDialog(Context context)
    {
        this.context  = context;
        this.dialog    = new SweetDialog(context , 10 );
        this.dialog.setCanceledOnTouchOutside(false);
    }

    public void setCustomView(View view)
    {
        if(this.dialog != null)
            this.dialog.setCustomView(view);
    }

    public void setConfirmListener(SweetDialog.OnSweetClickListener listener)
    {
        this.dialog.setConfirmButton(R.string.MainActivity_14 , listener);
    }

    public void setCancelListener(SweetDialog.OnSweetClickListener listener)
    {
        this.dialog.setCancelButton(R.string.alert_cancle  , listener);
    }

    public void setBackPressListener(SweetDialog.onBackPressListener listener)
    {
        this.dialog.setBackPressButton(listener);
    }

    public void show(){
        try {
            // The fade-in runs on the first child of the window's decor view. Any exception here
            // is ignored, so the dialog is shown even when the animation cannot start.
            Animation anim = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
            ((ViewGroup) this.dialog.getWindow().getDecorView()).getChildAt(0).startAnimation(anim);
        } catch (Exception ex) { }
        this.dialog.show();
    }

    public boolean isShowing(){
        return (this.dialog != null ) ? this.dialog.isShowing() : false;
    }

    public void dismiss(){
        if (this.dialog != null)
            this.dialog.dismiss();
    }

    /** Shows the dialog with the given text as its message. */
    public void show(int messageResId) {
        // Each call creates a new text view that replaces any earlier custom view. setPadding
        // takes raw pixels, so the 32 is not scaled for screen density.
        android.widget.TextView message = new android.widget.TextView(context);
        message.setText(messageResId);
        message.setPadding(32, 32, 32, 32);
        setCustomView(message);
        show();
    }

    /* ---- what MainActivity_Flipper's dialogs call ---- */

    public void setMessage(int resId)
    {
        this.dialog.setContentText(resId);
    }

    public void setMessage(String text)
    {
        this.dialog.setContentText(text);
    }

    /**
     * Unlike setConfirmListener, this takes the button label from the caller.
     */
    public void setPositive(int strId, SweetDialog.OnSweetClickListener listener)
    {
        this.dialog.setConfirmButton(strId, listener);
    }

    public void setNegative(int strId, SweetDialog.OnSweetClickListener listener)
    {
        this.dialog.setCancelButton(strId, listener);
    }
}

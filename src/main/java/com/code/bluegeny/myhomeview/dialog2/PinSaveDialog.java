/*
 * Asks the user to save a connection PIN for a device and hands the saved PIN to a listener.
 * show(listener) prepares the layout and texts and prefills the stored PIN for the device id, or
 * 1234 when none is stored. On save it stores the entered text through PinStore, closes the dialog
 * and calls the listener once with that text. Save and cancel both stay open with a prompt while
 * the field is empty, and cancel never calls the listener.
 */
package com.code.bluegeny.myhomeview.dialog2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.pin.PinStore;

public class PinSaveDialog {

    private SweetDialog    dialog;
    private Context context;
    private EditText pinEditText;
    private String deviceId=null;
    private String passedInPin=null;
    private String deviceName = "n/a"; // Device Name
    private PinStore pinStore =null;
    /**
     * Held for one show call and cleared after it receives the saved PIN.
     */
    private PinSaveListener listener;

    public interface PinSaveListener{
        void onPinSaved(String savePin);
    }

    public PinSaveDialog(Context context, String deviceId, String deviceName)
    {
        this.context  = context;
        this.deviceName = deviceName;

        pinStore = new PinStore(context);
        this.deviceId = deviceId;
        this.dialog    = new SweetDialog(context , SweetDialog.NORMAL_TYPE);
    }

    public void show(PinSaveListener listener)
    {
        this.listener = listener;

        View view =  LayoutInflater.from(context).inflate(R.layout.dialog_pin_number_layout ,null);
        TextView content =  (TextView)view.findViewById(R.id.textView_pin_dialog_content);
        content.setVisibility(View.GONE);
        pinEditText =  (EditText)view.findViewById(R.id.editText_PIN_NUMER);
        this.dialog.setTitle(context.getString(R.string.init_ConnPin_save_title));
        this.dialog.setCustomView(view);
        this.dialog.setContentText(context.getString(R.string.init_ConnPin_save_msg, deviceName));
        this.dialog.setContentTipText(context.getString(R.string.init_ConnPin_save_msg_tip, deviceName));
        this.dialog.setCanceledOnTouchOutside(false);
        String defaultPin="1234";
        // Because the field is prefilled, pressing save without changes stores the current or
        // default PIN and still reports it to the listener.
        String pinValue = pinStore.getDevicePin(deviceId, defaultPin);
        pinEditText.setText(pinValue);

        this.dialog.setConfirmButton(R.string.alert_save, new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetDialog sweetDialog) {
                String temp = pinEditText.getText().toString();

                if( temp != null && !temp.isEmpty() && !temp.equals(""))
                {
                    pinStore.savePinForDevice(deviceId, temp);
                    // Unlike the input dialog, this closes without animation, and it does so
                    // before the listener runs.
                    sweetDialog.dismiss();
                    Toast.makeText(context , context.getString(R.string.pin_save_msg), Toast.LENGTH_SHORT).show();

                    if (PinSaveDialog.this.listener != null) {
                        PinSaveDialog.this.listener.onPinSaved(temp);
                        PinSaveDialog.this.listener = null;
                    }
                }
                else
                {
                    Toast.makeText(context , context.getString(R.string.please_insert_pin),Toast.LENGTH_SHORT).show();
                }
            }
        });

        this.dialog.setCancelButton(R.string.alert_cancle, new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetDialog sweetDialog) {
                String temp = pinEditText.getText().toString();

                // Cancelling leaves the stored PIN unchanged and the listener uncalled.
                if( temp != null && !temp.isEmpty() && !temp.equals(""))
                {
                    sweetDialog.dismiss();
                }
                else
                {
                    Toast.makeText(context , context.getString(R.string.please_insert_pin),Toast.LENGTH_SHORT).show();
                }
            }
        });
        this.dialog.show();
    }
}

/*
 * Lets the user enter and save the connection PIN for one device. show() fills the field with the
 * PIN stored for the device id, or 1234 when none is stored. On save it stores the entered text
 * through PinStore and closes with an animation. Both save and cancel stay open with a prompt
 * while the field is empty, and cancel closes without saving.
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

public class PinInputDialog {

    private SweetDialog    dialog;
    private Context context;
    private EditText pinEditText;
    private String deviceId=null;
    /**
     * Replaced by the constructor argument and used in the content and tip texts.
     */
    private String deviceLabel = "n/a"; // Device Name
    private PinStore pinStore =null;

    public PinInputDialog(Context context, String deviceId, String deviceLabel)
    {
        this.context  = context;
        this.deviceLabel = deviceLabel;
        pinStore = new PinStore(context);
        this.deviceId = deviceId;
        this.dialog    = new SweetDialog(context , SweetDialog.NORMAL_TYPE);
    }

    public void show()
    {
        View view =  LayoutInflater.from(context).inflate(R.layout.dialog_pin_number_layout ,null);
        TextView content =  (TextView)view.findViewById(R.id.textView_pin_dialog_content);
        // The layout's own content text is hidden because the dialog's content text set below
        // carries the description.
        content.setVisibility(View.GONE);
        pinEditText =  (EditText)view.findViewById(R.id.editText_PIN_NUMER);
        this.dialog.setTitle(context.getString(R.string.title_pin_alert));
        this.dialog.setCustomView(view);
        this.dialog.setContentText(context.getString(R.string.connect_pin_dialog_describe, deviceLabel));
        this.dialog.setContentTipText(context.getString(R.string.connect_pin_dialog_describe_tip, deviceLabel));
        this.dialog.setCanceledOnTouchOutside(false);
        // Used only when PinStore has no PIN for this device id.
        String defaultPin="1234";
        String pinValue = pinStore.getDevicePin(deviceId, defaultPin);
        pinEditText.setText(pinValue);
        this.dialog.setConfirmButton(R.string.alert_save, new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetDialog sweetDialog) {
                String temp = pinEditText.getText().toString();

                // Any non-empty text is accepted; no length or digit check is made here.
                if( temp != null && !temp.isEmpty() && !temp.equals(""))
                {
                    pinStore.savePinForDevice(deviceId, temp);
                    sweetDialog.dismissWithAnimation();
                    Toast.makeText(context , context.getString(R.string.pin_save_msg), Toast.LENGTH_SHORT).show();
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

                // Cancel is also blocked while the field is empty, and touching outside is
                // disabled above.
                if( temp != null && !temp.isEmpty() && !temp.equals(""))
                {
                    sweetDialog.dismissWithAnimation();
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

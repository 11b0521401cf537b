/*
 * Asks for a PIN to connect to a shared device, naming the device by its name and id, and hands
 * any non-empty PIN to the registered PinCallback. The dialog cannot be closed by touching outside
 * it or by pressing back, so it ends only through its buttons. The callback is cleared after one
 * delivery, so a PIN reaches the caller at most once per setListener call.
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

public class PinInputDialog2 {

    private Context context;
    private SweetDialog dialog;
    private EditText pinInput;
    private String deviceId;
    private String deviceName;

    /**
     * Public and may be null; in that case submitPin does nothing.
     */
    public PinCallback listener;

    public SweetDialog getDialog(){return dialog; }

    public interface PinCallback{
        void onPinEntered(String pin);
    }

    /**
     * Delivers the PIN once and then clears listener, so later calls are ignored until setListener
     * is called again.
     */
    public void submitPin(String pin){
        if (listener != null){
            listener.onPinEntered(pin);
            listener = null;
        }
    }

    public void setListener(PinCallback callback){
        this.listener = callback;
    }


    public PinInputDialog2(Context context, String deviceId, String deviceName) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.context = context;
        this.dialog = new SweetDialog(context, SweetDialog.NORMAL_TYPE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }


    public void show(){

        // For example, name "Kitchen" and id "A1" give "Kitchen(A1) " followed by the resource
        // text.
        String msg = deviceName + "(" + deviceId + ") "   + context.getString(R.string.Connect_Share_Device_2);
        String title =  context.getString(R.string.Connect_Share_Device_1);
        

        final View v = LayoutInflater.from(context).inflate(R.layout.dialog_connect_share_device_with_pin_ayout, null);
        this.pinInput =  (EditText)v.findViewById(R.id.editText_connect_PIN_NUMER);

        TextView textView_pin_dialog_content = (TextView)v.findViewById(R.id.textView_pin_dialog_content);
        // The layout's own content text is hidden, and the dialog's content text carries the
        // message instead.
        textView_pin_dialog_content.setVisibility(View.GONE);
        dialog.setTitleText(title);
        dialog.setContentText(msg);
        dialog.setCustomView(v);
        dialog.setConfirmButton(R.string.alert_ok, new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetDialog sweetAlertDialog) {
                String pin = pinInput.getText().toString();
                // An empty PIN shows a toast and keeps the dialog open.
                if(pin != null && !pin.isEmpty() && !pin.equals("")) {

                    sweetAlertDialog.dismiss();
                    submitPin(pin);
                }
                else {
                    Toast.makeText(context, R.string.Connect_Share_Device_3, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Cancel closes the dialog without calling the callback, so the caller receives no PIN.
        dialog.setCancelButton(R.string.alert_cancle, new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
            }
        });

        dialog.show();

    }
}

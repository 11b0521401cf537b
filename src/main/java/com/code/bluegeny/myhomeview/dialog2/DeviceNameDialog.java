/*
 * Lets the user rename a device. show() fills an edit field with the current name; on save, it
 * writes the new name to the user database under the device's MAC address, closes the dialog and
 * notifies the result listener once. An empty entry shows a wrong-input toast and keeps the dialog
 * open, while cancel just closes it. The listener is read when save is pressed, so it must be set
 * before then.
 */
package com.code.bluegeny.myhomeview.dialog2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.code.bluegeny.myhomeview.firebase.model.DeviceProfile;

public class DeviceNameDialog {

    private String TAG = "GN_Device_Name_Ch_Dlg";

    private SweetDialog    dialog;
    private Context context;
    private EditText nameEditText;
    private DeviceProfile device;
    /**
     * This is cleared after its first notification, so a later save gives no callback unless the
     * listener is set again.
     */
    public  DeviceNameListener resultListener;

    public interface DeviceNameListener
    {
        void onNameChanged(String newName);
    }

    public DeviceNameDialog(Context context, DeviceProfile device)
    {
        this.context  = context;
        this.device = device;
        this.dialog = new SweetDialog(context , SweetDialog.NORMAL_TYPE);
    }

    public void show()
    {
        // The layout is inflated on every call, so calling show again replaces the field held in
        // nameEditText.
        View view =  LayoutInflater.from(context).inflate(R.layout.dialog_device_name_change_layout ,null);
        nameEditText = (EditText)view.findViewById(R.id.editText_device_Name);
        nameEditText.setText(device.DeviceName);
        this.dialog.setTitle(context.getString(R.string.title_devicename_alert));
        this.dialog.setContentText(R.string.device_name_change);
        this.dialog.setCustomView(view);
        this.dialog.setCanceledOnTouchOutside(false);

        this.dialog.setConfirmButton(R.string.alert_save, new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetDialog sweetDialog) {
                String temp = nameEditText.getText().toString();
                // Only an empty entry is rejected; a name made only of spaces passes and is saved
                // as typed.
                if( temp != null && temp != "" && !temp.isEmpty()) {
                    String userId = new AppPrefs(context).getUserIdOrExit();
                    UserDatabase ud = new UserDatabase();
                    // The write is started and the dialog dismissed without waiting for any
                    // result, so the listener hears the new name right away.
                    ud.setDeviceNameById(userId, device.MACaddress, temp);
                    sweetDialog.dismiss();

                    if (resultListener != null) {
                        resultListener.onNameChanged(temp);
                        resultListener = null;
                    }

                }
                else{
                    Toast.makeText(context, R.string.wrong_input, Toast.LENGTH_SHORT).show();
                }
            }
        });

        this.dialog.setCancelButton(R.string.alert_cancle, new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetDialog sweetDialog) {
                sweetDialog.dismiss();
            }
        });

        this.dialog.show();
    }

    public void setResultListener(DeviceNameListener listener)
    {
        resultListener = listener;
    }
}

/*
 * Offers to turn a remote device's CCTV mode on or off. "On" sends a restart message and "off"
 * sends a turn-off message, both through GcmMessageSender for the given id and name. Each is
 * followed by a toast, a one-time listener callback and closing the dialog, while cancel only
 * closes it.
 */
package com.code.bluegeny.myhomeview.dialog2;

import android.content.Context;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.gcm.GcmMessageSender;

/**
 * 리모트 켜고 끄고 다이얼로그
 */
public class RemoteCctvModeDialog {
    private Context context;
    private SweetDialog dialog;
    /**
     * Cleared after the first callback, so each showing produces at most one onTurnOn or
     * onTurnOff. Cancel does not clear it, so a listener can remain from an earlier showing.
     */
    private RemoteModeListener listener;

    public interface RemoteModeListener{
        void onTurnOn();
        void onTurnOff();
    }

    public RemoteCctvModeDialog(Context context) {
        this.context = context;
        this.dialog = new SweetDialog(this.context, SweetDialog.TRIANGLE_BUTTON_TYPE);
    }

    public void showWithListener(String deviceId, String deviceName, RemoteModeListener listener){
        this.listener = listener;
        buildModeOptions(deviceId, deviceName);
    }

    /**
     * Reuses the dialog made in the constructor and binds all three buttons again, so the most
     * recent deviceId and deviceName are the ones sent.
     */
    public void buildModeOptions( final String deviceId, final String deviceName) {

        dialog.setTitle(R.string.remote_CCTV_Mode_dlg_title);
        dialog.setContentText(R.string.remote_CCTV_Mode_dlg_msg);
        // 원격으로 켜기...
        dialog.setNeutralButton(R.string.alert_on, new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetDialog sweetAlertDialog) {
                // Turning on uses the same restart message that CctvModeConfirmDialog sends.
                new GcmMessageSender(context).sendRestart(context, deviceId, deviceName);
                Toast.makeText(context, R.string.request_turnon_remote, Toast.LENGTH_SHORT).show();
                if (listener != null){
                    listener.onTurnOn();
                    listener = null;
                }
                sweetAlertDialog.dismiss();
            }
        });

        dialog.setCancelButton(R.string.alert_cancle, new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
            }
        });

        dialog.setConfirmButton(R.string.alert_off, new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetDialog sweetAlertDialog) {
                new GcmMessageSender(context).sendTurnOff(context, deviceId, deviceName);
                Toast.makeText(context, R.string.request_turnoff_remote, Toast.LENGTH_SHORT).show();
                if (listener != null){
                    listener.onTurnOff();
                    listener = null;
                }
                sweetAlertDialog.dismiss();
            }
        });

        dialog.show();
    }
}

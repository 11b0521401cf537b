/*
 * Lets the user turn periodic monitoring of a remote device on, with an interval in minutes, or
 * off. The interval field starts from the value stored under "user_setting_periodic_time", which
 * defaults to "60". A valid "on" stores the new value, sends it through GcmMessageSender and
 * notifies the optional listener. "Off" sends the off message and notifies the listener. The
 * listener is cleared after one callback, so each showWithListener call produces at most one
 * onEnabled or onDisabled.
 */
package com.code.bluegeny.myhomeview.dialog2;

import android.content.Context;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.gcm.GcmMessageSender;

public class PeriodicMonitorDialog {
    private Context context;
    private SweetDialog dialog;
    /**
     * Set by showWithListener. It stays null when buildPeriodicOptions is called directly, and
     * then no callback fires.
     */
    private PeriodicMonitorListener listener;

    public interface PeriodicMonitorListener{
        void onEnabled();
        void onDisabled();
    }

    public PeriodicMonitorDialog(Context context) {
        this.context = context;
        this.dialog = new SweetDialog(this.context, SweetDialog.TRIANGLE_BUTTON_TYPE);
    }

    public void showWithListener(String deviceId, String deviceName, PeriodicMonitorListener listener){
        this.listener = listener;
        buildPeriodicOptions(deviceId, deviceName);
    }

    /**
     * Inflates a fresh custom view on each call, so the field shows the saved preference rather
     * than text typed during an earlier showing.
     */
    public void buildPeriodicOptions( final String deviceId, final String deviceName) {
        final View v = LayoutInflater.from(context).inflate(R.layout.dialog_remote_periodic_monitoring_layout, null);

        // 저장된 값이 있으면 deploy 해둔다..
        String periodicTime = new AppPrefs(context).getString("user_setting_periodic_time", "60");

        final EditText editText_time = (EditText)v.findViewById(R.id.editText_periodic_time);
        editText_time.setText(periodicTime);
        // Caps input at four characters, so the largest value that can reach the range check is
        // 9999.
        editText_time.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});

        dialog.setTitle(R.string.device_list_menu_periodic_monitor);
        dialog.setCustomView(v);
        dialog.setContentText(R.string.periodic_monitoring_content);
        // 원격으로 켜기...
        dialog.setNeutralButton(R.string.alert_on, new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetDialog sweetAlertDialog) {
                String timeText = editText_time.getText().toString();
                // An empty field shows the range warning and keeps the dialog open; nothing is
                // sent.
                if(timeText == null || timeText.isEmpty() || timeText.equals("")) {
                    String warning = context.getString(R.string.periodic_monitoring_interval_time_warning
                            , "30"
                            , "1440");
                    Toast.makeText(context, warning, Toast.LENGTH_SHORT).show();
                }
                else {
                    // 시간 설정..
                    int time = Integer.parseInt(timeText);
                    // The range is 30 to 1440 inclusive. For example, "45" is stored before
                    // sending, so the next showing offers it again, and then it is sent and the
                    // dialog closes. "20" or "1500" shows the warning and the dialog stays open.
                    // The warning's arguments repeat these same bounds.
                    if (time >= 30
                            && time <= 1440) {

                        // 시간을 저장해 놓는다..
                        new AppPrefs(context).putString("user_setting_periodic_time", timeText);

                        new GcmMessageSender(context).sendPeriodicOn(context, timeText, deviceId, deviceName);
                        Toast.makeText(context, R.string.periodic_monitoring_remote_on, Toast.LENGTH_SHORT).show();
                        if (listener != null) {
                            listener.onEnabled();
                            listener = null;
                        }
                        sweetAlertDialog.dismiss();
                    } else {

                        String warning = context.getString(R.string.periodic_monitoring_interval_time_warning
                                , "30"
                                , "1440");

                        Toast.makeText(context, warning, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Cancel closes the dialog without sending anything or notifying the listener.
        dialog.setCancelButton(R.string.alert_cancle, new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
            }
        });

        dialog.setConfirmButton(R.string.alert_off, new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetDialog sweetAlertDialog) {
                new GcmMessageSender(context).sendPeriodicOff(context,deviceId, deviceName);
                Toast.makeText(context, R.string.periodic_monitoring_remote_off, Toast.LENGTH_SHORT).show();
                if (listener != null){
                    listener.onDisabled();
                    listener = null;
                }
                sweetAlertDialog.dismiss();
            }
        });

        dialog.show();
    }
}

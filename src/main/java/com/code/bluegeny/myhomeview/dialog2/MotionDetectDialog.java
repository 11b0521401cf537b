/*
 * Lets the user start or stop remote motion detection on another device and remembers the chosen
 * options. show() inflates the option layout, restores the camera, sensitivity and video quality
 * choices from app preferences, and sets up three buttons. The neutral button saves the options
 * and sends a motion-detect-on message with them, confirm sends a motion-detect-off message, and
 * cancel saves the options and closes. A listener passed to showWithListener hears run or stop at
 * most once, and every message goes to the device id and serial given to the constructor.
 */
package com.code.bluegeny.myhomeview.dialog2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.gcm.GcmMessageSender;

public class MotionDetectDialog {

    private SweetDialog    dialog;
    private Context context;
    private LinearLayout runLayout;

    private RadioButton frontCamRadio;
    private RadioButton backCamRadio;
    private Spinner sensitivitySpinner;
    private Spinner qualitySpinner;
    private TextView statusText;
    private String deviceId=null;
    private String deviceSerial=null;
    /**
     * Set only by showWithListener and cleared after the first run or stop callback.
     */
    private MotionDetectListener listener;

    public interface  MotionDetectListener{
        public void onRunSelected();
        public void onStopSelected();
    }

    public MotionDetectDialog(Context context, String deviceId, String serial)
    {
        this.context  = context;
        this.deviceId = deviceId;
        this.deviceSerial = serial;
        this.dialog    = new SweetDialog(context , SweetDialog.TRIANGLE_BUTTON_TYPE);
    }
    public void showWithListener(MotionDetectListener listener){
        this.listener = listener;
        show();
    }
    public void show()
    {
        View view =  LayoutInflater.from(context).inflate(R.layout.dialog_motion_detect_layout ,null);
        frontCamRadio =  (RadioButton)view.findViewById(R.id.radioButton_frontCam);
        backCamRadio = (RadioButton)view.findViewById(R.id.radioButton_backCam);

        sensitivitySpinner =  (Spinner)view.findViewById(R.id.spinner_motion_sensitivity);
        qualitySpinner =  (Spinner)view.findViewById(R.id.spinner_motion_video_quality);
        statusText = (TextView)view.findViewById(R.id.textView_pin_dialog_content);

        // The layout's shared content text is hidden, and the margins of the run section are reset
        // to zero below.
        statusText.setVisibility(View.GONE);
        runLayout = (LinearLayout)view.findViewById(R.id.linearlayout_motion_detect_run);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,0, 0, 0);
        runLayout.setLayoutParams(params);

        //앞카메라가 선택인지, 뒷카메라가 선택인지 여부
        String selCam = (new AppPrefs(context)).getString("rmt_motion_dlg_opt_camera", "0");
        // The stored values are spinner positions written as strings by saveSettings. The defaults
        // are the front camera and position 1 for both sensitivity and quality.
        final String selSens = (new AppPrefs(context)).getString("rmt_motion_dlg_opt_sens", "1");
        final String selVideoQuality = (new AppPrefs(context)).getString("rmt_motion_dlg_opt_video_quality", "1");
        if( selCam.equals("0"))
            frontCamRadio.setChecked(true);
        else
            backCamRadio.setChecked(true);

        // Only the values 0 to 3 pick a position; any other stored value leaves the spinner at its
        // layout default.
        if( selSens.equals("0"))      {  sensitivitySpinner.setSelection(0);   }
        else if (selSens.equals("1")) {  sensitivitySpinner.setSelection(1);   }
        else if (selSens.equals("2")) {  sensitivitySpinner.setSelection(2);   }
        else if ( selSens.equals("3")){  sensitivitySpinner.setSelection(3);   }

        // Video quality accepts 0 to 2 in the same way.
        if( selVideoQuality.equals("0"))
        {
            qualitySpinner.setSelection(0);
        }
        else if (selVideoQuality.equals("1"))
        {
            qualitySpinner.setSelection(1);
        }
        else if (selVideoQuality.equals("2"))
        {
            qualitySpinner.setSelection(2);
        }

        this.dialog.setTitleText(R.string.dialog_title_motiondetect);
        this.dialog.setContentText(R.string.motion_detect_dialog_1);
        this.dialog.setCustomView(view);
        this.dialog.setCanceledOnTouchOutside(false);

        this.dialog.setNeutralButton(R.string.device_list_11 , new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetDialog sweetDialog) {
                int senser = sensitivitySpinner.getSelectedItemPosition();
                int videoQuality = qualitySpinner.getSelectedItemPosition();

                // The quality position indexes the recording_resolution_value array, whose entries
                // must parse as integers, so position 1 sends the integer stored at index 1.
                // Sensitivity, by contrast, is sent as the raw position.
                String[] videoQualityStringArray = context.getResources().getStringArray(R.array.recording_resolution_value);
                int videoQualityValue = Integer.parseInt(videoQualityStringArray[videoQuality]);
                // The options are saved before sending, so the next show restores what was just
                // run.
                saveSettings();
                // true means the front camera, which matches the stored camera value "0".
                boolean opt = frontCamRadio.isChecked();

                GcmMessageSender gcmMsg = new GcmMessageSender(context);
                gcmMsg.sendMotionDetectOn(context, deviceId,  deviceSerial, senser, videoQualityValue, opt);

                Toast.makeText(context, context.getString(R.string.device_list_8), Toast.LENGTH_SHORT).show();
                // The listener is called and cleared before dismiss, so it fires at most once per
                // showWithListener.
                if (MotionDetectDialog.this.listener != null) {
                    MotionDetectDialog.this.listener.onRunSelected();
                    MotionDetectDialog.this.listener = null;
                }
                sweetDialog.dismiss();
            }
        });
        this.dialog.setCancelButton(R.string.alert_cancle  , new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetDialog sweetDialog) {
                saveSettings();
                sweetDialog.dismiss();
            }
        });
        // Stop sends the off message without calling saveSettings, so option changes made before
        // pressing it are not stored.
        this.dialog.setConfirmButton(R.string.device_list_12, new SweetDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetDialog sweetDialog) {
                GcmMessageSender gcmMsg = new GcmMessageSender(context);
                gcmMsg.sendMotionDetectOff(context, deviceId, deviceSerial);
                Toast.makeText(context, context.getString(R.string.device_list_9).toString(), Toast.LENGTH_SHORT).show();
                if (MotionDetectDialog.this.listener != null)
                {
                    MotionDetectDialog.this.listener.onStopSelected();
                    MotionDetectDialog.this.listener = null;
                }
                sweetDialog.dismiss();
            }
        });
        this.dialog.show();
    }

    /**
     * Each value is stored as the decimal string of the spinner position (position 2 becomes "2"),
     * which is the form show() compares against.
     */
    private void saveSettings(){
        int senser = sensitivitySpinner.getSelectedItemPosition();
        (new AppPrefs(context)).putString("rmt_motion_dlg_opt_sens", "" + senser);

        int videoQuality = qualitySpinner.getSelectedItemPosition();
        (new AppPrefs(context)).putString("rmt_motion_dlg_opt_video_quality", "" + videoQuality);

        // The front camera is stored as "0" and the back camera as "1"; show() treats any value
        // other than "0" as back.
        if( frontCamRadio.isChecked())
            (new AppPrefs(context)).putString("rmt_motion_dlg_opt_camera", "0");
        else
            (new AppPrefs(context)).putString("rmt_motion_dlg_opt_camera", "1");
    }
}

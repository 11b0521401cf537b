/*
 * Turns brightness bar movement into a signed percentage label. When a drag ends, it sends the raw
 * bar position to the remote peer as a text command and records it in
 * CameraSettingsDialog.savedExposure.
 */
package com.code.bluegeny.myhomeview.activity.camera;

import android.widget.SeekBar;
import android.widget.TextView;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.ezRTC.RtcSession;

public class ExposureSeekListener implements SeekBar.OnSeekBarChangeListener {
    private RtcSession rtcClient;
    private TextView infoText;

    public ExposureSeekListener(TextView textView, RtcSession rtcClient){
        this.infoText = textView;
        this.rtcClient = rtcClient;

    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Centres the position on zero. With a max of 100, a progress of 80 gives -50 + 80 = 30,
        // shown as "30%". The full range is -50..50.
        int max = seekBar.getMax() * -1 / 2 + progress;
        StringBuilder strb = new StringBuilder();
        strb.append(seekBar.getContext().getString(R.string.brightness_level));
        strb.append(max);
        strb.append("%");

        infoText.setText(strb.toString());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // This runs only when the drag ends, so each drag sends one command. The raw 0..max
        // position is sent, for example "camexposure_send_exposure,80", not the signed label
        // value.
        CameraSettingsDialog.savedExposure = seekBar.getProgress();
        StringBuilder strb = new StringBuilder();
        strb.append("camexposure_send_exposure,");
        strb.append(CameraSettingsDialog.savedExposure);

        rtcClient.sendData(strb.toString());
    }
}

/*
 * Shows a small undimmed dialog with a transparent background and a 0–100 slider that starts at
 * the shared static default level. Slider changes go to an ExposureSeekListener along with the RTC
 * session, and the OK button or an outside touch closes the dialog.
 */
package com.code.bluegeny.myhomeview.activity.camera;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.ezRTC.RtcSession;
import com.code.bluegeny.myhomeview.localization.LocaleText;

public class BrightnessDialog extends Dialog {
    private SeekBar seekBar;
    private TextView infoText;
    private Button okButton;
    private RtcSession client;

    /**
     * Static, so every instance shares one value. The constructor sets it back to 50, so any value
     * stored here lasts only until the next dialog is built.
     */
    public static int defaultBrightness = 50; /* 50 % */

    public BrightnessDialog(Context context, RtcSession rtc) {
        super(context);
        defaultBrightness = 50;
        client = rtc;
    }

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features cannot be requested once content
        // is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.dialog_cctv_brightness_setting);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setGravity(Gravity.CENTER);

        infoText = (TextView)findViewById(R.id.textview_Setting_Info);
        String desc = getContext().getString(R.string.brightness_level) + "0%";
        infoText.setText(desc);

        okButton = (Button)findViewById(R.id.button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        seekBar = (SeekBar)findViewById(R.id.seekBar_CAM_exposure);
        seekBar.setMax(100);
        seekBar.setProgress(defaultBrightness);
        // The listener gets both the label and the session, so label updates and anything sent to
        // the peer happen there, not in this class.
        seekBar.setOnSeekBarChangeListener(new ExposureSeekListener(infoText, client));

        setCanceledOnTouchOutside(true);

        setTitle(LocaleText.chooseByLanguage(getContext(), "밝기 조정", "Brightness Control"));
    }
}

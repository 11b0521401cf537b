/*
 * Lets the user switch the audio track's LoudnessEnhancer on or off and set its target gain in
 * whole decibels. It touches the effect only on API level 19 or higher, where that effect exists.
 * The switch and the slider share the effect: turning the switch on applies the slider's current
 * value, and releasing the slider applies its value only while the effect is enabled. The slider
 * reads the effect's current gain when the dialog is created, so it opens at the last applied
 * level.
 */
package com.code.bluegeny.myhomeview.activity.camera;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.code.bluegeny.myhomeview.R;

import org.webrtc.voiceengine.WebRtcAudioTrack;

public class LoudnessEnhancerDialog extends Dialog {
    /**
     * Receives the new switch state. After one call the dialog drops its reference, so later
     * toggles are not reported.
     */
    public interface EnabledListener {
        void onEnabledChanged(boolean isEnable);
    }

    private SeekBar seekBar;
    private TextView gainText;
    private Switch enableSwitch;
    private EnabledListener toggleListener;

    public LoudnessEnhancerDialog(Context context) {
        super(context);
    }

    /**
     * Exposes the switch, which stays null until onCreate has run.
     */
    public Switch getEnableSwitch() {
        return enableSwitch;
    }

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.dialog_loudness_enhancer_layout);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setGravity(Gravity.CENTER);

        gainText = (TextView)findViewById(R.id.textview_loudnessenhancer_setdb);

        // switch => enable/disable
        enableSwitch = (Switch)findViewById(R.id.switch_loudnessenhancer);
        if(Build.VERSION.SDK_INT >= 19) {
            // Read before the change listener is attached, so restoring the current state does not
            // fire it.
            enableSwitch.setChecked(WebRtcAudioTrack.getLoudnessEnhancer().getEnabled());
        }
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(Build.VERSION.SDK_INT >= 19) {
                    WebRtcAudioTrack.getLoudnessEnhancer().setEnabled(isChecked);
                    if(isChecked && null != seekBar) {
                        int gain = seekBar.getProgress();
                        // The slider holds decibels and the effect takes millibels, so a progress
                        // of 12 becomes a target gain of 1200, i.e. 12 dB.
                        gain = gain * 100;

                        LoudnessEnhancer le = WebRtcAudioTrack.getLoudnessEnhancer();
                        if(le.getEnabled()) {
                            le.setTargetGain(gain);
                        }
                    }

                    if(null != toggleListener) {
                        toggleListener.onEnabledChanged(isChecked);
                        toggleListener = null;
                    }
                }
            }
        });


        // ok
        Button okButton = (Button)findViewById(R.id.button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        int defaultGain = 0;
        if(Build.VERSION.SDK_INT >= 19) {
            defaultGain = (int)WebRtcAudioTrack.getLoudnessEnhancer().getTargetGain();
            // Integer division drops any fractional decibel: a stored gain of 1250 millibels shows
            // as 12. The slider's 0–50 range therefore covers 0 to 5000 millibels.
            defaultGain = defaultGain/100;
        }

        //gain db
        seekBar = (SeekBar)findViewById(R.id.seekBar_loudnessenhancer_gaindb);
        seekBar.setMax(50);
        seekBar.setProgress(defaultGain);
        gainText.setText(defaultGain + " dB");

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the label follows the drag. The gain is applied when the touch ends, so the
                // effect is not reset at every step.
                gainText.setText(progress + " dB");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(Build.VERSION.SDK_INT >= 19) {
                    int gain = seekBar.getProgress();
                    gain = gain * 100;

                    LoudnessEnhancer le = WebRtcAudioTrack.getLoudnessEnhancer();
                    if(le.getEnabled()) {
                        le.setTargetGain(gain);
                    }
                }
            }
        });

        setCanceledOnTouchOutside(true);

        setTitle(R.string.loudnessenhancer_title);
    }
}

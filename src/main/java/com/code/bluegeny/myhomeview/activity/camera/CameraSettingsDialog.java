/*
 * Shows a transparent, undimmed dialog pinned to the top of the screen that adjusts the remote
 * camera's video size and brightness by sending text commands over an RtcSession. Four preset
 * buttons send a frame command for a fixed size at 30 fps. Each picks the "force" or "change"
 * prefix from a switch whose state is kept in AppPrefs. The two seek bars hand their events to
 * FormatSeekListener and ExposureSeekListener, which share the same info label and session. The
 * session must be given to the constructor, because onCreate passes the field's current value into
 * those listeners. The exposure position outlives each dialog instance through a static field.
 */
package com.code.bluegeny.myhomeview.activity.camera;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.ImageButtonTint;
import com.code.bluegeny.myhomeview.ezRTC.RtcSession;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.localization.LocaleText;

public class CameraSettingsDialog  extends Dialog {

    private SeekBar videoFormatSeekBar;
    private ImageButton qvgaButton;
    private ImageButton vgaButton;
    private ImageButton hd720Button;
    private ImageButton fullHdButton;
    private Switch forceSwitch;

    private SeekBar exposureSeekBar;
    private Button exposureButton;
    private TextView infoText;

    private RtcSession rtcClient;


    /**
     * Shared across dialog instances: ExposureSeekListener writes it when a drag ends, and the
     * next onCreate restores the bar from it. The default of 50 on a 0..100 bar is the point the
     * listener shows as 0%.
     */
    public static int savedExposure = 50;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ColorDrawable d = new ColorDrawable(Color.TRANSPARENT);
        // 투명 처리를 하기 위해서 배경을 투명으로 세팅한다
        this.getWindow().setBackgroundDrawable(d);

        this.setContentView(R.layout.dialog_cctv_view_setting);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setGravity(Gravity.TOP);

        // The label starts with a fixed 0% text and is not computed from savedExposure. The
        // exposure listener rewrites it on each bar change.
        infoText = (TextView)findViewById(R.id.textview_Setting_Info);
        StringBuilder strb = new StringBuilder();
        strb.append(getContext().getString(R.string.brightness_level));
        strb.append("0%");
        infoText.setText(strb.toString());

        // This button does nothing but close the dialog.
        exposureButton = (Button)findViewById(R.id.button_cam_exposure);
        exposureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        videoFormatSeekBar = (SeekBar)findViewById(R.id.seekBar_VideoFormat);
        // The listener reads the stored camera resolution setting at this point to build its list
        // of candidate formats. Its state lasts as long as this dialog.
        videoFormatSeekBar.setOnSeekBarChangeListener(new FormatSeekListener(getContext(), infoText, rtcClient));


        exposureSeekBar	= (SeekBar)findViewById(R.id.seekBar_CAM_exposure);
        // The maximum is set before the progress so that savedExposure is checked against 100. The
        // progress is set before the listener is attached, so restoring the bar neither rewrites
        // the label nor sends a command.
        exposureSeekBar.setMax(100);
        exposureSeekBar.setProgress(savedExposure);
        exposureSeekBar.setOnSeekBarChangeListener(new ExposureSeekListener(infoText, rtcClient));



        AppPrefs appPrefs = new AppPrefs(getContext());
        // The switch is restored from AppPrefs and is off when the key is absent.
        boolean forceChange = appPrefs.getBoolean("is_Force_Change_VideoFormat", false);
        forceSwitch = (Switch)findViewById(R.id.switch_videoformat_force);
        forceSwitch.setChecked(forceChange);
        // A click on a Switch runs after the toggle, so isChecked() already holds the new state
        // that gets saved.
        forceSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppPrefs appPrefs = new AppPrefs(getContext());
                appPrefs.putBoolean("is_Force_Change_VideoFormat", forceSwitch.isChecked());
            }
        });


        qvgaButton = (ImageButton)findViewById(R.id.imageButton_qvga);
        ImageButtonTint.applyWhiteTint(qvgaButton);
        qvgaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The command is a comma-separated prefix, width, height and frame rate, for
                // example "video_send_change_frame,320,240,30". Only the prefix depends on the
                // force switch.
                if(forceSwitch.isChecked())
                    rtcClient.sendData("video_send_force_frame,320,240,30");
                else
                    rtcClient.sendData("video_send_change_frame,320,240,30");
            }
        });

        vgaButton = (ImageButton)findViewById(R.id.imageButton_vga);
        ImageButtonTint.applyWhiteTint(vgaButton);
        vgaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(forceSwitch.isChecked())
                    rtcClient.sendData("video_send_force_frame,640,480,30");
                else
                    rtcClient.sendData("video_send_change_frame,640,480,30");
            }
        });

        hd720Button = (ImageButton)findViewById(R.id.imageButton_720HD);
        ImageButtonTint.applyWhiteTint(hd720Button);
        hd720Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(forceSwitch.isChecked())
                    rtcClient.sendData("video_send_force_frame,1280,720,30");
                else
                    rtcClient.sendData("video_send_change_frame,1280,720,30");
            }
        });

        fullHdButton = (ImageButton)findViewById(R.id.imageButton_1080HD);
        ImageButtonTint.applyWhiteTint(fullHdButton);
        fullHdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(forceSwitch.isChecked())
                    rtcClient.sendData("video_send_force_frame,1920,1080,30");
                else
                    rtcClient.sendData("video_send_change_frame,1920,1080,30");
            }
        });


        // Touching outside the dialog closes it, the same as the exposure button.
        this.setCanceledOnTouchOutside(true);

        // title
        this.setTitle(LocaleText.chooseByLanguage(getContext(), "카메라 조정", "Camera Control"));

    }


    /**
     * Only stores the session. Layout and listeners wait for onCreate, which runs when the dialog
     * is first shown.
     */
    protected CameraSettingsDialog(Context context, RtcSession rtcClient){
        super(context);
        this.rtcClient = rtcClient;
    }




}

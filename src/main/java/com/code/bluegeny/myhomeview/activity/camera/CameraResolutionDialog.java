/*
 * Offers four preset buttons, and each sends one fixed comma-separated video_send_force_frame
 * command over the RTC session given to the constructor. The dialog stays open after a preset is
 * sent, so several presets can be tried in a row. Only OK or an outside touch closes it.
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
import android.widget.ImageButton;

import com.code.bluegeny.myhomeview.ImageButtonTint;
import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.ezRTC.RtcSession;
import com.code.bluegeny.myhomeview.localization.LocaleText;

public class CameraResolutionDialog extends Dialog {
    private ImageButton qvgaButton;
    private ImageButton vgaButton;
    private ImageButton hd720Button;
    private ImageButton hd1080Button;

    private Button okButton;
    /**
     * Kept from the constructor and used only by the preset clicks. It is not checked for null, so
     * a null session fails only when a preset is tapped.
     */
    private RtcSession client;

    public CameraResolutionDialog(Context context, RtcSession rtc) {
        super(context);
        client = rtc;
    }

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.dialog_cctv_camera_resol_setting);
        // Clearing the dim flag keeps the screen behind the dialog at full brightness while it is
        // open.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setGravity(Gravity.CENTER);

        okButton = (Button)findViewById(R.id.button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        qvgaButton = (ImageButton)findViewById(R.id.imageButton_qvga);
        ImageButtonTint.applyWhiteTint(qvgaButton);
        qvgaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each command is the fixed name followed by three numbers, here 320,240,30. The
                // other buttons change only the first two numbers (640x480, 1280x720, 1920x1080)
                // and keep the third.
                client.sendData("video_send_force_frame,320,240,30");
            }
        });

        vgaButton = (ImageButton)findViewById(R.id.imageButton_vga);
        ImageButtonTint.applyWhiteTint(vgaButton);
        vgaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                client.sendData("video_send_force_frame,640,480,30");
            }
        });

        hd720Button = (ImageButton)findViewById(R.id.imageButton_720HD);
        ImageButtonTint.applyWhiteTint(hd720Button);
        hd720Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                client.sendData("video_send_force_frame,1280,720,30");
            }
        });

        hd1080Button = (ImageButton)findViewById(R.id.imageButton_1080HD);
        ImageButtonTint.applyWhiteTint(hd1080Button);
        hd1080Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                client.sendData("video_send_force_frame,1920,1080,30");
            }
        });

        // A tap outside cancels the dialog just like OK, since the dialog holds no pending setting
        // that needs confirming.
        setCanceledOnTouchOutside(true);

        setTitle(LocaleText.chooseByLanguage(getContext(), "카메라 해상도 변경", "Camera Resolution Control"));
    }
}

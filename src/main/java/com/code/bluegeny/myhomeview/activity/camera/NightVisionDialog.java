package com.code.bluegeny.myhomeview.activity.camera;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.billing.IapManager;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;

/**
 * Settings for night vision mode, its level and video resolution. Values go to AppPrefs and, on
 * OK, to the listener. The saved state is restored in onShow, after all views have been found.
 */
public class NightVisionDialog extends Dialog implements DialogInterface.OnShowListener {

    // Callback interface for settings saved
    public interface SettingsListener {
        /**
         * level is the raw bar value: 0–100 for CLAHE, 0–50 for gamma, and 0 for the other modes.
         */
        void onSettingsSaved(NightVisionMode mode, String resolution, int level);
    }

    private RadioButton equalhistRadio;
    private RadioButton claheRadio;
    private RadioButton gammaRadio;
    private RadioButton nightSceneRadio;

    private Button okButton;
    private Button cancelButton;
    private SeekBar seekBar;
    private TextView levelText;

    private RadioButton qvgaRadio;
    private RadioButton vgaRadio;

    private LinearLayout brightnessLayout;
    private LinearLayout resolutionLayout;

    private SettingsListener listener;

    public void setListener(SettingsListener listener) {
        this.listener = listener;
    }

    // enumeration for night vision mode
    public enum NightVisionMode {
        /**
         * Ordinals are stored under "nv_option" and read back by index. Reordering or inserting
         * entries changes what saved values mean. This dialog never selects Auto_Mode.
         */
        Equalhist_Mode,
        Clahe_Mode,
        Gamma_Control,
        Night_Scene,
        Auto_Mode,
    }

    public static int defaultLevel = 50;

    public NightVisionDialog(Context context) {
        super(context);
        defaultLevel= 50;
    }

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.dialog_cctv_nightvision_setting);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setGravity(Gravity.CENTER);

        // title label for brightness
        levelText = (TextView)findViewById(R.id.textview_nv_brightness_level);
        levelText.setText("0%");

        // OK button
        okButton = (Button)findViewById(R.id.button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If no mode radio is checked, the defaults stand: Equalhist_Mode (ordinal 0),
                // level 0 and "320x240".
                int selOption = 0, progress = 0; String resolSetting = "320x240";

                // 1- read the selected night vision option
                if(equalhistRadio.isChecked()) {
                    selOption = NightVisionMode.Equalhist_Mode.ordinal();

                } else if(claheRadio.isChecked()) {
                    selOption = NightVisionMode.Clahe_Mode.ordinal();
                    // Only CLAHE and gamma carry a level. Each has its own key, so switching modes
                    // keeps the other mode's value.
                    progress = seekBar.getProgress();
                    AppPrefs appPrefs = new AppPrefs(getContext());
                    appPrefs.putInt("nv_clahelevel", progress);

                } else if(gammaRadio.isChecked()) {
                    selOption = NightVisionMode.Gamma_Control.ordinal();
                    progress = seekBar.getProgress();
                    AppPrefs appPrefs = new AppPrefs(getContext());
                    appPrefs.putInt("nv_gammalevel", progress);

                } else if(nightSceneRadio.isChecked()) {
                    selOption = NightVisionMode.Night_Scene.ordinal();
                }

                // define NightVisionMode enum value
                NightVisionMode mode = NightVisionMode.values()[selOption];

                // save night vision option
                AppPrefs appPrefs = new AppPrefs(getContext());
                appPrefs.putInt("nv_option", selOption);

                // Resolution selection - based on IAP status (free users forced to QVGA)
                if(!IapManager.isPremium()) {
                    // Free users: always save QVGA
                    resolSetting = "320x240";
                } else {
                    // Premium users: use radio selection
                    if(qvgaRadio.isChecked()) {
                        // Only "320x240" and "640x480" are ever stored, and loadSavedSettings
                        // recognises just these two. A premium user with neither radio checked
                        // keeps the "320x240" default.
                        resolSetting = "320x240";
                    } else if(vgaRadio.isChecked()) {
                        resolSetting = "640x480";
                    }
                }

                // save video resolution setting
                new AppPrefs(getContext()).putString("nv_video_resol", resolSetting);

                // Show save confirmation toast
                Toast.makeText(getContext(), R.string.nightvision_setting_save_msg, Toast.LENGTH_SHORT).show();

                // close dialog
                NightVisionDialog.this.dismiss();

                // notify listener to apply settings
                if (listener != null) {
                    // The dialog is already dismissed when this runs. The listener is cleared
                    // after one call, so a later OK notifies nobody unless setListener is called
                    // again.
                    listener.onSettingsSaved(mode, resolSetting, progress);
                    listener = null;
                }
            }
        });

        // Cancel button
        cancelButton = (Button)findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // nothing to do
                NightVisionDialog.this.dismiss();
            }
        });

        // brightness linear layout
        brightnessLayout = (LinearLayout)findViewById(R.id.linerlayout_brightness_control);

        // resolution linear layout
        resolutionLayout= (LinearLayout)findViewById(R.id.linerlayout_video_resol);
        // Hidden by default; updateResolutionVisibility shows it only for premium users.
        resolutionLayout.setVisibility(View.GONE);

        // radiobutton equalhist
        equalhistRadio = (RadioButton)findViewById(R.id.radioButton_equalhist_nightvision);
        equalhistRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each mode radio unchecks the other three itself, which keeps exactly one mode
                // selected.
                if(equalhistRadio.isChecked()) {
                    // close brightness control
                    setBrightnessEnabled(false);

                    // unselect other items
                    gammaRadio.setChecked(false);
                    claheRadio.setChecked(false);
                    nightSceneRadio.setChecked(false);
                }
            }
        });

        // radiobutton clahe
        claheRadio = (RadioButton)findViewById(R.id.radioButton_clahe_nightvision);
        claheRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(claheRadio.isChecked()) {

                    // open brightness control
                    setBrightnessEnabled(true);

                    // get last saved progress level
                    AppPrefs appPrefs = new AppPrefs(getContext());
                    int progress = appPrefs.getInt("nv_clahelevel", 0);

                    // title label
                    int percentage = (int)(progress / 100.0 * 100.0);
                    // The CLAHE bar runs 0–100, so the percentage equals the raw value: 40 shows
                    // as 40%.
                    String desc = percentage + "%";
                    levelText.setText(desc);

                    // change seekbar range and value
                    seekBar.setMax(100);
                    // Max is set before progress because setProgress clamps to the current max.
                    // After gamma's max of 50, a saved 80 would otherwise become 50.
                    seekBar.setProgress(progress);

                    // unselect other items
                    equalhistRadio.setChecked(false);
                    gammaRadio.setChecked(false);
                    nightSceneRadio.setChecked(false);
                }
            }
        });

        // radiobutton gamma correction
        gammaRadio = (RadioButton)findViewById(R.id.radioButton_gamma);
        gammaRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(gammaRadio.isChecked()) {

                    // open brightness control
                    setBrightnessEnabled(true);

                    // get last saved progress level
                    AppPrefs appPrefs = new AppPrefs(getContext());
                    int progress = appPrefs.getInt("nv_gammalevel", 0);

                    // title label
                    int percentage = (int)(progress / 50.0 * 100.0);
                    // The gamma bar runs 0–50, so the label doubles the raw value: 25 shows as
                    // 50%.
                    String desc = percentage + "%";
                    levelText.setText(desc);

                    // change seekbar range and value
                    seekBar.setMax(50);
                    // The same max-before-progress order applies. Lowering the max to 50 first
                    // keeps a saved gamma level within range.
                    seekBar.setProgress(progress);

                    // unselect other items
                    equalhistRadio.setChecked(false);
                    claheRadio.setChecked(false);
                    nightSceneRadio.setChecked(false);
                }
            }
        });

        // nightscene radio
        nightSceneRadio = (RadioButton)findViewById(R.id.radioButton_nightscene);
        nightSceneRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(nightSceneRadio.isChecked()) {

                    // close brightness control
                    setBrightnessEnabled(false);

                    // unselect other items
                    equalhistRadio.setChecked(false);
                    claheRadio.setChecked(false);
                    gammaRadio.setChecked(false);
                }
            }
        });


        // brightness control
        seekBar = (SeekBar)findViewById(R.id.seekBar_gamma);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // This also fires for programmatic setProgress, so restoring a saved level refreshes
            // the label too.
            @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {

                if(claheRadio.isChecked()) {

                    // title label
                    int percentage = (int)(progress / 100.0 * 100.0);
                    String desc = percentage + "%";
                    levelText.setText(desc);
                } else if(gammaRadio.isChecked()) {

                    // title label
                    int percentage = (int)(progress / 50.0 * 100.0);
                    String desc = percentage + "%";
                    levelText.setText(desc);
                }
            }

            @Override public void onStartTrackingTouch(SeekBar sb) {
                // no-op
            }

            // The level is saved under the active mode's key as soon as a drag ends, whether the
            // user later presses OK or Cancel. Cancel does not roll it back.
            @Override public void onStopTrackingTouch(SeekBar sb) {
                // apply on stop
                int progress = sb.getProgress();

                if(claheRadio.isChecked()) {
                    AppPrefs appPrefs = new AppPrefs(getContext());
                    appPrefs.putInt("nv_clahelevel", progress);
                } else if(gammaRadio.isChecked()) {
                    AppPrefs appPrefs = new AppPrefs(getContext());
                    appPrefs.putInt("nv_gammalevel", progress);
                }
            }
        });

        // radiobutton qvga
        qvgaRadio = (RadioButton)findViewById(R.id.radioButton_video_qvga);
        qvgaRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(qvgaRadio.isChecked()) {


                }
            }
        });

        // radiobutton vga
        vgaRadio = (RadioButton)findViewById(R.id.radioButton_video_vga);
        vgaRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(vgaRadio.isChecked()) {

                }
            }
        });

        // Update resolution visibility based on IAP status
        updateResolutionVisibility();

        // Add OnShowListener for proper initialization timing
        this.setOnShowListener(this);

        // prevent dialog dismiss by outside touch ( anywhere )
        setCanceledOnTouchOutside(false);
        // With outside touch and back both disabled, only OK and Cancel close the dialog.
        setCancelable(false);

        setTitle(R.string.nightvision_setting_title);
    }

    /**
     * Update resolution UI based on IAP status
     * - Free users: Hide resolution UI, save QVGA immediately
     * - Premium users: Show resolution UI for user selection
     */
    private void updateResolutionVisibility() {
        // Free users get "320x240" written at creation time, even if they then press Cancel.
        if(!IapManager.isPremium()) {
            // Free mode: hide resolution UI, force QVGA
            resolutionLayout.setVisibility(View.GONE);

            // Immediately save QVGA to AppPrefs
            AppPrefs appPrefs = new AppPrefs(getContext());
            appPrefs.putString("nv_video_resol", "320x240");
        } else {
            // Premium mode: show resolution UI for user selection
            resolutionLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 다이얼로그가 화면에 표시될 때 자동으로 호출됩니다.
     * DialogInterface.OnShowListener 인터페이스를 구현하여 다이얼로그 표시 타이밍에 초기화를 수행합니다.
     * 저장된 설정값을 불러와서 라디오 버튼 상태와 해상도 설정을 복원합니다.
     */
    @Override
    public void onShow(DialogInterface dialog) {
        // Load previously saved options from AppPrefs
        loadSavedSettings();
    }

    /**
     * 저장된 야간 설정값을 불러와서 UI에 적용합니다.
     * <p>
     * 다음 설정값들을 복원합니다:
     * <ul>
     *   <li>야간 모드 (등화, CLAHE, Gamma Correction, 야간 장면)</li>
     *   <li>CLAHE 레벨 (저장된 경우)</li>
     *   <li>Gamma 레벨 (저장된 경우)</li>
     *   <li>비디오 해상도 (QVGA 또는 VGA)</li>
     * </ul>
     * </p>
     */
    private void loadSavedSettings() {
        // Get previously saved night vision option
        int selOption = new AppPrefs(getContext()).getInt("nv_option",0);
        // A stored value matching no branch, such as Auto_Mode's ordinal 4, leaves every mode
        // radio as it was.
        if(selOption == NightVisionMode.Equalhist_Mode.ordinal()) { // equalhist
            equalhistRadio.setChecked(true);
            claheRadio.setChecked(false);
            gammaRadio.setChecked(false);
            nightSceneRadio.setChecked(false);
            // disable brightness control linear layout
            setBrightnessEnabled(false);

        } else if(selOption == NightVisionMode.Clahe_Mode.ordinal()){
            equalhistRadio.setChecked(false);
            claheRadio.setChecked(true);
            gammaRadio.setChecked(false);
            nightSceneRadio.setChecked(false);
            setBrightnessEnabled(true);

            // get last saved progress level
            AppPrefs appPrefs = new AppPrefs(getContext());

            int progress = appPrefs.getInt("nv_clahelevel", 0);

            // title label
            int percentage = (int)(progress / 100.0 * 100.0);
            String desc = percentage + "%";
            levelText.setText(desc);

            // Max is set before progress so a saved CLAHE level above 50 is not clamped by an
            // earlier gamma max.
            seekBar.setMax(100);
            seekBar.setProgress(progress);


        } else if(selOption == NightVisionMode.Gamma_Control.ordinal()) {
            equalhistRadio.setChecked(false);
            claheRadio.setChecked(false);
            gammaRadio.setChecked(true);
            nightSceneRadio.setChecked(false);
            setBrightnessEnabled(true);

            // get last saved progress level
            AppPrefs appPrefs = new AppPrefs(getContext());
            int progress = appPrefs.getInt("nv_gammalevel", 0);

            // title label
            int percentage = (int)(progress / 50.0 * 100.0);
            String desc = percentage + "%";
            levelText.setText(desc);

            seekBar.setMax(50);
            seekBar.setProgress(progress);

        } else if(selOption == NightVisionMode.Night_Scene.ordinal()) {
            equalhistRadio.setChecked(false);
            claheRadio.setChecked(false);
            gammaRadio.setChecked(false);
            nightSceneRadio.setChecked(true);
            // disable brightness control linear layout
            setBrightnessEnabled(false);
        }

        // load previously saved resolution setting for video
        String resolSetting = new AppPrefs(getContext()).getString("nv_video_resol", "320x240");
        // Any other stored string leaves both resolution radios untouched.
        if(resolSetting.equals("320x240")) {
            qvgaRadio.setChecked(true);
            vgaRadio.setChecked(false);
        } else if(resolSetting.equals("640x480")){
            qvgaRadio.setChecked(false);
            vgaRadio.setChecked(true);
        }
    }

    /** brightness 영역 활성/비활성 */
    private void setBrightnessEnabled(boolean enable) {
        // The disabled state dims the section to half opacity and blocks input. The bar keeps its
        // value.
        if (enable) {
            brightnessLayout.setAlpha(1.0f);
            seekBar.setAlpha(1.0f);
            seekBar.setEnabled(true);
        } else {
            brightnessLayout.setAlpha(0.5f);
            seekBar.setAlpha(0.5f);
            seekBar.setEnabled(false);
        }
    }
}

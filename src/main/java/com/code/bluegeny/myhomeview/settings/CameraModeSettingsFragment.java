/*
 * Builds the camera-mode settings screen from an XML preference resource. It then wires each
 * preference by loading its current value from PinStore, SettingsStore or AppPrefs, showing a
 * summary that matches, and attaching a change listener that refreshes the summary and sometimes
 * writes the value itself. Most switch listeners return true so the framework keeps the new state,
 * while the PIN and codec listeners return false and set the value by hand. The keep-screen-on
 * switch drives the enabled state of the camera keyguard and camera dialog switches, so those two
 * must be looked up before its block runs. A static flag records whether the page is between
 * onResume and onPause.
 */
package com.code.bluegeny.myhomeview.settings;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.billing.IapManager;
import com.code.bluegeny.myhomeview.customedittextpref.CustomEditTextPref;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.code.bluegeny.myhomeview.localization.LocaleText;
import com.code.bluegeny.myhomeview.pin.PinStore;

/**
 * All preference setup happens in onCreateView. Of the other overrides, only onDestroy and the
 * resume/pause pair do more than call super.
 */
public class CameraModeSettingsFragment extends PreferenceFragment {
    /**
     * Tag passed to every CrashReporter call in this class, so log entries from this screen share
     * one label.
     */
    private static String logTag = "GN_CameraMode_Setting";

    /**
     * The view returned by the base class in onCreateView. It is kept so the pre-Lollipop branch
     * can reach the list, and it is cleared again in onDestroy.
     */
    private View rootView = null;
    /**
     * These preferences are fields rather than locals so the anonymous listeners can reach them.
     * cameraDialogPref is also enabled, disabled and re-checked by the keep-screen-on block and
     * its listener.
     */
    private ListPreference resolutionPref = null;
    private ListPreference codecPref = null;
    private SwitchPreference cameraDialogPref = null;
    /**
     * Checked means the back camera is used, which is the inverse of the front-camera flag stored
     * in AppPrefs.
     */
    private SwitchPreference backCameraPref = null;

    /**
     * Custom EditText preference. Its getEditText and showPreferenceDialog methods are used by the
     * PIN block below.
     */
    private CustomEditTextPref devicePinPref = null;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super inflates the list layout first. The view it returns is what this method hands back
        // at the end.
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // When the fragment is not attached, this only reports a trace and carries on. Every
        // getActivity() call below still expects an attached activity.
        if(!isAdded()) {
            CrashReporter.reportPairTrace(logTag, "onCreateView():isAdded()=false", "Fragment Not Attached: Context=NULL");
        }
        // The preferences must be added before any findPreference lookup below. Each lookup result
        // is cast and used without a null check.
        addPreferencesFromResource(R.xml.preference_cameramode_setting);

        // Before Lollipop, the padding of the framework list is set to zero. The rootView check
        // guards the findViewById call.
        if (!DeviceUtils.isLollipopOrLater()) {
            if (rootView != null) {
                ListView list = (ListView)rootView.findViewById(android.R.id.list);
                list.setPadding(0, 0, 0, 0);
            }
        }

        // Device Pin EditText
        {
            // The PIN is read from PinStore rather than from the preference's own storage, and it
            // is shown both as the summary and as the dialog text.
            String PinString = new PinStore(getActivity()).getPin();
            String key = getActivity().getString(R.string.SET_DEVICE_PIN_KEY);
            devicePinPref = (CustomEditTextPref) getPreferenceManager().findPreference(key);
            devicePinPref.setSummary(PinString);
            devicePinPref.setText(PinString);
            // LengthFilter caps typed input at 10 characters, so an 11th digit is simply not
            // accepted by the EditText.
            devicePinPref.getEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
            devicePinPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
                    CrashReporter.logField(logTag, "Device_Pin_ET Change");
                    // Null or empty input reopens the dialog and returns false, so nothing is
                    // written and the previous PIN stays in PinStore.
                    if (newValue == null || newValue.toString() == "" || newValue.toString().isEmpty()) {
                      devicePinPref.showPreferenceDialog();
                      return false;
                    }
                    devicePinPref.setSummary(newValue.toString());
                    devicePinPref.setText(newValue.toString());
                    // The PIN is saved through PinStore. Returning false keeps the framework from
                    // also persisting the text, which is why summary and text are set by hand just
                    // above.
                    new PinStore(getActivity()).setPin(newValue.toString());
                    return false;
                }
            });
        }

        // Declared outside its block and final so the keep-screen-on block and its listener can
        // capture it later.
        final SwitchPreference cameraKeyguardPref;

        // Camera Keyguard
        {
            String key = getActivity().getString(R.string.SET_CAMERA_KEYGUARD_ON_KEY);
            cameraKeyguardPref = (SwitchPreference) getPreferenceManager().findPreference(key);

            // Unlike the other switches on this screen, camera keyguard defaults to off when
            // nothing is stored.
            boolean isOn = new SettingsStore(getActivity()).getBoolean(SettingsStore.SettingKeys.cameraKeyguardOnKey, false);
            cameraKeyguardPref.setChecked(isOn);
            if (isOn==true) {
                cameraKeyguardPref.setSummary(R.string.setting_startmode_keyguard_on_summary);
            } else {
                cameraKeyguardPref.setSummary(R.string.setting_startmode_keyguard_off_summary);
            }

            // The listener only refreshes the summary. Returning true lets the SwitchPreference
            // apply and persist the new checked state itself.
            cameraKeyguardPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isOn = ((Boolean) newValue).booleanValue();
                    if (isOn == true) {
                        cameraKeyguardPref.setSummary(R.string.setting_startmode_keyguard_on_summary);
                    } else {
                        cameraKeyguardPref.setSummary(R.string.setting_startmode_keyguard_off_summary);
                    }
                    return true;
                }
            });
        }

        // Remote Keyguard
        {
            String key = getActivity().getString(R.string.SET_REMOTE_KEYGUARD_ON_KEY);
            final SwitchPreference remoteKeyguardPref = (SwitchPreference) getPreferenceManager().findPreference(key);

            // Same pattern as camera keyguard, but the default is on when nothing is stored.
            boolean isOn = new SettingsStore(getActivity()).getBoolean(SettingsStore.SettingKeys.remoteKeyguardOnKey, true);
            remoteKeyguardPref.setChecked(isOn);
            if (isOn==true) {
                remoteKeyguardPref.setSummary(R.string.setting_remote_keyguard_on_summary);
            } else {
                remoteKeyguardPref.setSummary(R.string.setting_remote_keyguard_off_summary);
            }

            remoteKeyguardPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isOn = ((Boolean) newValue).booleanValue();
                    if (isOn == true) {
                        remoteKeyguardPref.setSummary(R.string.setting_remote_keyguard_on_summary);
                    } else {
                        remoteKeyguardPref.setSummary(R.string.setting_remote_keyguard_off_summary);
                    }
                    return true;
                }
            });
        }

        // Camera Dialog show
        {
            String key = getActivity().getString(R.string.SET_CAMERA_DIALOG_SHOW_KEY);
            cameraDialogPref = (SwitchPreference) getPreferenceManager().findPreference(key);

            // Defaults to on. Its enabled state is later overridden by the keep-screen-on block.
            boolean isOn = new SettingsStore(getActivity()).getBoolean(SettingsStore.SettingKeys.cameraDialogShowKey, true);
            cameraDialogPref.setChecked(isOn);
            if (isOn==true) {
                cameraDialogPref.setSummary(R.string.setting_camera_dialog_show_on_summary);
            } else {
                cameraDialogPref.setSummary(R.string.setting_camera_dialog_show_off_summary);
            }

            cameraDialogPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isOn = ((Boolean) newValue).booleanValue();
                    if (isOn == true) {
                        cameraDialogPref.setSummary(R.string.setting_camera_dialog_show_on_summary);
                    } else {
                        cameraDialogPref.setSummary(R.string.setting_camera_dialog_show_off_summary);
                    }

                    // Runs on every toggle in either direction, after the summary update and
                    // before returning true, passing the activity to setTpConnDialog.
                    UserDatabase userDatabase = new UserDatabase();
                    userDatabase.setTpConnDialog(getActivity());
                    return true;
                }
            });
        }

        // KeepScreen ON
        {
            // This block must stay after the camera keyguard and camera dialog blocks, because it
            // reads both cameraKeyguardPref and cameraDialogPref.
            String key = getActivity().getString(R.string.SET_KEEPSCREEN_ON_KEY);
            final SwitchPreference keepScreenPref = (SwitchPreference) getPreferenceManager().findPreference(key);

            // Keep-screen-on defaults to true, so with nothing stored both dependent switches
            // start disabled.
            boolean isOn = new SettingsStore(getActivity()).getBoolean(SettingsStore.SettingKeys.keepscreenOnKey, true);
            keepScreenPref.setChecked(isOn);

            // The initial enabled state mirrors the listener below, but here the checked values of
            // the two dependent switches are left as loaded.
            if (isOn==true) {
                cameraKeyguardPref.setEnabled(false);
                cameraDialogPref.setEnabled(false);
                keepScreenPref.setSummary(R.string.setting_keepscreenon_summary_on);
            } else {
                cameraKeyguardPref.setEnabled(true);
                cameraDialogPref.setEnabled(true);
                keepScreenPref.setSummary(R.string.setting_keepscreenon_summary_off);
            }

            keepScreenPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isOn = ((Boolean) newValue).booleanValue();

                    // Turning keep-screen-on on forces keyguard off and the camera dialog on, in
                    // both the UI and SettingsStore, so the disabled switches show the stored
                    // values. Example: keyguard on and dialog off become keyguard false and dialog
                    // true.
                    if (isOn==true) {
                        cameraKeyguardPref.setEnabled(false);
                        cameraKeyguardPref.setChecked(false);
                        new SettingsStore(getActivity()).putBoolean(SettingsStore.SettingKeys.cameraKeyguardOnKey, false);

                        cameraDialogPref.setEnabled(false);
                        cameraDialogPref.setChecked(true);
                        new SettingsStore(getActivity()).putBoolean(SettingsStore.SettingKeys.cameraDialogShowKey, true);

                        keepScreenPref.setSummary(R.string.setting_keepscreenon_summary_on);
                    } else {
                        // Turning it off only re-enables the two switches. They keep the values
                        // forced earlier until the user changes them.
                        cameraKeyguardPref.setEnabled(true);
                        cameraDialogPref.setEnabled(true);
                        keepScreenPref.setSummary(R.string.setting_keepscreenon_summary_off);
                    }
                    return true;
                }
            });
        }

        // Camera Resolution setting
        {
            String key = getActivity().getString(R.string.SET_CAMERA_RESOL_KEY);
            resolutionPref = (ListPreference) getPreferenceManager().findPreference(key);
            resolutionPref.getValue();

            // Uses the stored resolution, or "640x480" when none is stored. It becomes both value
            // and summary, so the summary shows the raw value string.
            String resolDefault = new SettingsStore(getActivity()).getString(SettingsStore.SettingKeys.cameraResolKey, "640x480");
            resolutionPref.setValue(resolDefault);
            resolutionPref.setSummary(resolDefault);

            // The video_resolution array is read so premium-only choices can be recognised by
            // position.
            final String resolValue[] = getActivity().getResources().getStringArray(R.array.video_resolution);

            resolutionPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean result = false;
                    String str = newValue.toString();

                    // A non-premium user who picks the first or second array entry gets a toast,
                    // and result stays false, so the previous resolution remains selected and
                    // stored.
                    if(IapManager.isPremium() == false && (str.equals(resolValue[0]) || str.equals(resolValue[1])) ) {
                        Toast.makeText(getActivity(), R.string.premium_warning2, Toast.LENGTH_SHORT).show();
                    } else {
                        CrashReporter.logField(logTag, "Camera_res_listpref Change:" + str);

                        // The accepted path sets summary and value itself and then returns true.
                        resolutionPref.setSummary(str);
                        resolutionPref.setValue(str);

                        // The toast only gives a hint based on connection speed. In both branches
                        // the new resolution is accepted.
                        if(DeviceUtils.isFastConnection(getActivity()) == false) {
                            String msg = LocaleText.chooseByLanguage(getActivity(), "320x240 해상도를 현재 네트워크에서 추천합니다.", "Please use 320x240 Resolution for your network.");
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        } else {
                            String msg = LocaleText.chooseByLanguage(getActivity(), "저해상도 일수록 딜레이가 줄어들며 데이터 소비가 적습니다.", "Lower resolution, lower delay and less data usage for streaming video.");
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        }

                        result = true;
                    }

                    return result;
                }
            });
        }


        // Camera Codec(Video Compression) Setting
        {
            String key = getActivity().getString(R.string.SET_VIDEO_CODEC_KEY);
            codecPref = (ListPreference) getPreferenceManager().findPreference(key);
            // The summary comes from the value the ListPreference already holds, with no
            // SettingsStore lookup, unlike the resolution block.
            String codecValueString = codecPref.getValue();
            codecPref.setSummary(codecValueString);

            codecPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String str = newValue.toString();
                    CrashReporter.logField(logTag, "VideoCodec_listpref Change:" + str);

                    codecPref.setSummary(str);
                    // setValue stores the choice. Returning false keeps the framework from
                    // applying the same change a second time.
                    codecPref.setValue(str);
                    return false;
                }
            });
        }

        //Select Back Camera
        {
            String key = getActivity().getString(R.string.SET_BACKCAMERA_ON_KEY);
            backCameraPref = (SwitchPreference) getPreferenceManager().findPreference(key);
            // The AppPrefs flag records front-camera use and defaults to true. The switch shows
            // its inverse, so a stored true gives an unchecked switch with the off summary.
            boolean isFront = new AppPrefs(getActivity()).getBoolean("is_cctv_front_camera_use", true);

            backCameraPref.setChecked(!isFront);

            if(isFront==false) {
                backCameraPref.setSummary(R.string.setting_CameraSelect_Summary);
            } else {
                backCameraPref.setSummary(R.string.setting_CameraSelect_Summary_off);
            }

            backCameraPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Checked means back camera, so the stored front flag is written as the
                    // negation. A toast then names the camera used when CCTV mode starts.
                    boolean isBack = ((Boolean) newValue).booleanValue();

                    if(isBack == true) {
                        new AppPrefs(getActivity()).putBoolean("is_cctv_front_camera_use", false);
                        String msg = LocaleText.chooseByLanguage(getActivity(), "CCTV 모드 실행시 후면 카메라를 사용합니다.", "Back Camera is used when staring CCTV Mode");
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        backCameraPref.setSummary(R.string.setting_CameraSelect_Summary);
                    } else {
                        new AppPrefs(getActivity()).putBoolean("is_cctv_front_camera_use", true);
                        String msg = LocaleText.chooseByLanguage(getActivity(), "CCTV 모드 실행시 전면 카메라를 사용합니다.", "Front Camera is used when staring CCTV Mode");
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        backCameraPref.setSummary(R.string.setting_CameraSelect_Summary_off);
                    }

                    // Returning true also lets the switch persist its own checked state,
                    // separately from the AppPrefs flag.
                    return true;
                }
            });
        }

        // Camera Notishow setting
        {
            String key = getActivity().getString(R.string.SET_CAMERA_NOTISHOW_ON_KEY);
            final SwitchPreference notishowPref = (SwitchPreference) getPreferenceManager().findPreference(key);

            // Like the switches after it, this one defaults to on, and its listener only swaps the
            // summary before returning true.
            boolean isOn = new SettingsStore(getActivity()).getBoolean(SettingsStore.SettingKeys.cameraNotishowOnKey, true);
            notishowPref.setChecked(isOn);
            if (isOn==true) {
                notishowPref.setSummary(R.string.setting_camera_notishow_on_summary);
            } else {
                notishowPref.setSummary(R.string.setting_camera_notishow_off_summary);
            }

            notishowPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isOn = ((Boolean) newValue).booleanValue();
                    if (isOn == true) {
                        notishowPref.setSummary(R.string.setting_camera_notishow_on_summary);
                    } else {
                        notishowPref.setSummary(R.string.setting_camera_notishow_off_summary);
                    }
                    return true;
                }
            });
        }

        // Camera Notisound setting
        {
            String key = getActivity().getString(R.string.SET_CAMMODE_NOTISOUND_KEY);
            final SwitchPreference notisoundPref = (SwitchPreference) getPreferenceManager().findPreference(key);

            // Notification sound follows the same load, summary and return-true pattern, with a
            // default of on.
            boolean isOn = new SettingsStore(getActivity()).getBoolean(SettingsStore.SettingKeys.cammodeNotisoundKey, true);
            notisoundPref.setChecked(isOn);
            if (isOn==true) {
                notisoundPref.setSummary(R.string.setting_camera_notisound_on_summary);
            } else {
                notisoundPref.setSummary(R.string.setting_camera_notisound_off_summary);
            }

            notisoundPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isOn = ((Boolean) newValue).booleanValue();
                    if (isOn == true) {
                        notisoundPref.setSummary(R.string.setting_camera_notisound_on_summary);
                    } else {
                        notisoundPref.setSummary(R.string.setting_camera_notisound_off_summary);
                    }
                    return true;
                }
            });
        }

        // enable/disable hardware codec
        {
            String key = getActivity().getString(R.string.SET_HARDWARECODEC_ON_KEY);
            final SwitchPreference hwCodecPref = (SwitchPreference) getPreferenceManager().findPreference(key);

            // Hardware codec follows the same pattern. The switch only records the choice here and
            // adds no other checks.
            boolean isOn = new SettingsStore(getActivity()).getBoolean(SettingsStore.SettingKeys.hardwarecodecOnKey, true);
            hwCodecPref.setChecked(isOn);
            if (isOn==true) {
                hwCodecPref.setSummary(R.string.setting_hardwarecodec_on_summary);
            } else {
                hwCodecPref.setSummary(R.string.setting_hardwarecodec_off_summary);
            }

            hwCodecPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isOn = ((Boolean) newValue).booleanValue();
                    if (isOn == true) {
                        hwCodecPref.setSummary(R.string.setting_hardwarecodec_on_summary);
                    } else {
                        hwCodecPref.setSummary(R.string.setting_hardwarecodec_off_summary);
                    }
                    return true;
                }
            });
        }

        // Enable/disable speaker
        {
            String key = getActivity().getString(R.string.SET_SPEAKER_ON_KEY);
            final SwitchPreference speakerPref = (SwitchPreference) getPreferenceManager().findPreference(key);

            // Speaker follows the same pattern with a default of on. Note the summary resource
            // names are spelled spearker.
            boolean isOn = new SettingsStore(getActivity()).getBoolean(SettingsStore.SettingKeys.speakerOnKey, true);
            speakerPref.setChecked(isOn);
            if (isOn==true) {
                speakerPref.setSummary(R.string.setting_spearker_on_summary);
            } else {
                speakerPref.setSummary(R.string.setting_spearker_off_summary);
            }

            speakerPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isOn = ((Boolean) newValue).booleanValue();
                    if (isOn == true) {
                        speakerPref.setSummary(R.string.setting_spearker_on_summary);
                    } else {
                        speakerPref.setSummary(R.string.setting_spearker_off_summary);
                    }
                    return true;
                }
            });
        }

        // Enable/disable network notice
        {
            String key = getActivity().getString(R.string.SET_NETWORK_NOTICE_KEY);
            final SwitchPreference networkNoticePref = (SwitchPreference) getPreferenceManager().findPreference(key);

            // The network notice switch also defaults to on and only updates its summary on
            // change.
            boolean isOn = new SettingsStore(getActivity()).getBoolean(SettingsStore.SettingKeys.networkNoticeKey, true);
            networkNoticePref.setChecked(isOn);
            if (isOn==true) {
                networkNoticePref.setSummary(R.string.setting_networknotice_on_summary);
            } else {
                networkNoticePref.setSummary(R.string.setting_networknotice_off_summary);
            }

            networkNoticePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isOn = ((Boolean) newValue).booleanValue();
                    if (isOn == true) {
                        networkNoticePref.setSummary(R.string.setting_networknotice_on_summary);
                    } else {
                        networkNoticePref.setSummary(R.string.setting_networknotice_off_summary);
                    }
                    return true;
                }
            });
        }

        // Returns the base-class view, with preferences added and every listener attached.
        return rootView;
    }

    // Fragment lifecycle
    @Override public void onCreate(Bundle savedInstanceState) {        super.onCreate(savedInstanceState); }

    @Override public void onDestroy() {
        super.onDestroy();
        // rootView is dropped so the fragment no longer holds the view hierarchy after
        // destruction.
        rootView = null;
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        return;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Static, so it is shared by every instance of this class and can be read through
     * isCameraPageShown without a fragment reference.
     */
    private static boolean shown = false;

    /** This page is on screen. */
    public static boolean isCameraPageShown() {
        return shown;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set only after super.onResume completes, so the flag turns true once the page is
        // resumed.
        shown = true;
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause, so callers see false as soon as the page starts to leave
        // the screen.
        shown = false;
        super.onPause();
    }
}

/*
 * Builds the motion-detection settings screen from an XML preference resource and attaches a
 * listener to each entry. The vibration and auto-resume switches are seeded from SettingsStore and
 * let the framework save their changes, only showing toasts or updating summaries. The quality and
 * sensitivity lists and the recording-time text field return false from their listeners and save
 * accepted values themselves; a sensitivity choice also applies a MotionPresets preset. Recording
 * time is accepted only from 5 to 30 and is enabled only for premium users. onDestroy detaches
 * some listeners and drops the references set up in onCreateView.
 */
package com.code.bluegeny.myhomeview.settings;

import android.content.Context;
import android.content.Intent;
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
import com.code.bluegeny.myhomeview.activity.Mat_Motion_Detect_Test_Only_Video_Thread_Activity;
import com.code.bluegeny.myhomeview.motion.MotionPresets;
import com.code.bluegeny.myhomeview.billing.IapManager;
import com.code.bluegeny.myhomeview.customedittextpref.CustomEditTextPref;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;
import com.code.bluegeny.myhomeview.localization.LocaleText;

public class MotionSettingsFragment extends PreferenceFragment {

    /**
     * Kept so the pre-Lollipop padding change can reach the list; cleared in onDestroy.
     */
    private View rootView;
    /**
     * Preference fields let onDestroy remove their listeners and let updateRecordingTimeEnabled
     * reach the recording-time entry after onCreateView has bound it.
     */
    private ListPreference sensPreference;
    private SwitchPreference autoResumePreference;
    private CustomEditTextPref recordingTimePreference;
    private ListPreference qualityPreference;

    private static String logTag = "GN_Motion_Setting";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Only reports a detached fragment; the setup below still runs.
        if ( !isAdded()) {
            CrashReporter.reportPairTrace(logTag, "onCreateView():isAdded()=false", "Fragment Not Attached: Context=NULL");
        }


        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preference_motion_setting);
        // On pre-Lollipop devices the default padding of the preference ListView is removed.
        if (!DeviceUtils.isLollipopOrLater() && rootView != null) {
            ListView preferenceList = (ListView) rootView.findViewById(android.R.id.list);
            preferenceList.setPadding(0, 0, 0, 0);
        }

        String vibration_key = getActivity().getString(R.string.SET_MOTION_VIBRATION_KEY);
        SwitchPreference vibrationPreference = (SwitchPreference)
                getPreferenceManager().findPreference(vibration_key);

        // The initial state comes from SettingsStore with default true. The listener returns true
        // so the framework saves the change, and it only shows a toast whose text LocaleText picks
        // in Korean or English.
        vibrationPreference.setChecked(new SettingsStore(getActivity()).getBoolean(SettingsStore.SettingKeys.motionVibrationKey, true));
        vibrationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean on = (boolean) newValue;
                if(on){

                    String msg = LocaleText.chooseByLanguage(getActivity(),
                            "본 디바이스의 침입자 감지 알림 사운드 ON",
                            "Motion Detected Sound ON from this device.");

                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                }else{
                    String msg = LocaleText.chooseByLanguage(getActivity(),
                            "본 디바이스의 침입자 감지 알림 사운드 OFF",
                            "Motion Detected Sound OFF this device.");

                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });


        final String auto_resume_key = getActivity().getString(R.string.SET_MOTION_AUTORESUME_KEY);
        autoResumePreference = (SwitchPreference)
                getPreferenceManager().findPreference(auto_resume_key);

        // Auto-resume is seeded from SettingsStore with default true, and the summary follows the
        // checked state both here and in the listener.
        boolean isAutoResumeOn = new SettingsStore(getActivity()).getBoolean(SettingsStore.SettingKeys.motionAutoresumeKey, true);
        autoResumePreference.setChecked(isAutoResumeOn);
        if(isAutoResumeOn){
            autoResumePreference.setSummary(R.string.setting_motion_autoresume_on);

        }else{
            autoResumePreference.setSummary(R.string.setting_motion_autoresume_off);
        }
        autoResumePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean on = (boolean) newValue;
                if(on) {
                    autoResumePreference.setSummary(R.string.setting_motion_autoresume_on);

                }else{

                    autoResumePreference.setSummary(R.string.setting_motion_autoresume_off);
                }
                return true;
            }
        });

        //Change on-motion video qulity
        final String on_motion_video_qual_key = getActivity().getString(R.string.SET_MOTION_VIDEO_QUAL_KEY);
        qualityPreference = (ListPreference)
                getPreferenceManager().findPreference(on_motion_video_qual_key);

        // The summary shows the display entry that matches the stored value, not the raw value.
        qualityPreference.setSummary(qualityPreference.getEntry());
        qualityPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                String res = newValue.toString();



                // index maps the chosen value to its display entry. display[index] becomes the
                // summary, and setValue saves the choice because the listener returns false.
                int index = ((ListPreference) preference).findIndexOfValue(res);

                CharSequence[] display = qualityPreference.getEntries();

                qualityPreference.setSummary(display[index]);
                qualityPreference.setValue(res);
                CrashReporter.logField(logTag, "MotionRecording_res_listpref Change:" + res + "," + display[index]);
                return false;
            }
        });


        String recording_time_key = getActivity().getString(R.string.SET_MOTION_RECORDINGTIME_KEY);
        recordingTimePreference = (CustomEditTextPref)
                getPreferenceManager().findPreference(recording_time_key);
        // With no stored text, the summary string resource is stored as the field's text;
        // otherwise the stored text is shown as the summary.
        if(recordingTimePreference.getText() == null) {
            recordingTimePreference.setText(getActivity().getString(R.string.setting_motion_recording_time_summary));
        }else{
            recordingTimePreference.setSummary(recordingTimePreference.getText());
        }

        // Non-premium users see a premium notice appended to the title, and
        // updateRecordingTimeEnabled also disables the entry for them.
        if( !IapManager.isPremium()) {
            recordingTimePreference.setTitle(getActivity().getString(R.string.setting_motion_recording_time_title) + " " + getActivity().getString(R.string.provide_only_premium_msg1));
        }else{
            recordingTimePreference.setTitle(getActivity().getString(R.string.setting_motion_recording_time_title));
        }

        // Input is capped at five characters.
        recordingTimePreference.getEditText().setFilters(new InputFilter[]
                {
                        new InputFilter.LengthFilter(5) //Filter to 5 characters.
                }
        );

        recordingTimePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                CrashReporter.logField(logTag, "Motion Recording Time");
                // Empty input reopens the dialog and saves nothing.
                if(newValue != null && newValue.toString() != "" && !newValue.toString().isEmpty()) {
                    int recordingTime = Integer.parseInt(newValue.toString());
                    // The accepted range is 5 to 30 inclusive. Entering 45 reopens the dialog with
                    // a toast and keeps the old text, while 10 becomes both the summary and the
                    // stored text. Because the listener returns false, setText is the only place a
                    // value is saved.
                    if (recordingTime < 5 || recordingTime > 30) {
                        recordingTimePreference.showPreferenceDialog();
                        Toast.makeText(getActivity(), LocaleText.chooseByLanguage(getActivity(),"5 ~ 30 초 범위만 입력이 가능합니다."
                                , "Insert from 5 to 30 seconds"), Toast.LENGTH_SHORT).show();
                    } else {
                        recordingTimePreference.setSummary(newValue.toString());
                        recordingTimePreference.setText(newValue.toString());
                    }
                }else{
                    recordingTimePreference.showPreferenceDialog();
                }
                return false;
            }
        });

        String sens_key = getActivity().getString(R.string.SET_MOTION_SENS_KEY);


        sensPreference = (ListPreference)
                getPreferenceManager().findPreference(sens_key);

        // The summary starts as the display entry of the stored sensitivity value.
        sensPreference.setSummary(sensPreference.getEntry());
        sensPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                String res = newValue.toString();

                ListPreference p = (ListPreference) preference;

                int index = p.findIndexOfValue(res);

                CharSequence[] display = p.getEntries();

                p.setSummary(display[index]);
                p.setValue(res);

                // After the list is updated, the raw sensitivity value is handed to MotionPresets
                // to apply the matching preset.
                new MotionPresets().applyPreset(getActivity(), res);
                CrashReporter.logField(logTag, "Motion_sens_listpref Change:" + display[index]);
                return false;
            }
        });

        // This entry is found by the literal key "Motion" rather than a string resource. Clicking
        // it opens the motion-detection test activity.
        Preference motion = getPreferenceManager().findPreference("Motion");

        motion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent in = new Intent(getActivity(), Mat_Motion_Detect_Test_Only_Video_Thread_Activity.class);
                startActivity(in);
                return false;
            }
        });


        // Must run after recordingTimePreference is bound, since it dereferences that field.
        updateRecordingTimeEnabled();

        return rootView;
    }

    /**
     * Enables the recording-time entry only when IapManager reports premium. It is evaluated once
     * for each onCreateView.
     */
    private void updateRecordingTimeEnabled() {
        if( ! IapManager.isPremium()) {
            recordingTimePreference.setEnabled(false);
        }else{
            recordingTimePreference.setEnabled(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Clears the listeners and field references of the sensitivity, auto-resume and
        // recording-time entries. The null checks cover a fragment destroyed before onCreateView
        // assigned them.
        super.onDestroy();
        rootView = null;
        if(sensPreference != null)
        {
            sensPreference.setOnPreferenceChangeListener(null);
            sensPreference = null;
        }

        if(autoResumePreference != null )
        {
            autoResumePreference.setOnPreferenceChangeListener(null);
            autoResumePreference = null;
        }

        if(recordingTimePreference != null)
        {
            recordingTimePreference.setOnPreferenceChangeListener(null);
            recordingTimePreference = null;
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}

/*
 * Builds the audio-processing settings screen from an XML preference resource and mirrors the four
 * filter checkboxes (AEC, AGC, NS, HPF) into SettingsStore. A master switch enables or disables
 * the filter category, and turning it off clears all four filters through resetFilters. After the
 * checkboxes are bound, updateSupportedFilters disables and clears echo cancellation and noise
 * suppression when WebRtcAudioUtils reports them unsupported. The stream-type list moves
 * WebRtcAudioTrack onto or off the media volume and warns the user when media is chosen.
 * onCreateView must assign the four checkbox fields before either helper runs, since both
 * dereference them.
 */
package com.code.bluegeny.myhomeview.settings;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;

import org.webrtc.voiceengine.WebRtcAudioTrack;
import org.webrtc.voiceengine.WebRtcAudioUtils;

public class AudioSettingsFragment extends PreferenceFragment {

    /**
     * Filter checkboxes are looked up in onCreateView and stay null until then, so resetFilters
     * and updateSupportedFilters may only run after that lookup.
     */
    private CheckBoxPreference aecPreference;
    private CheckBoxPreference agcPreference;
    private CheckBoxPreference nsPreference;
    private CheckBoxPreference hpfPreference;
    /**
     * View returned by the superclass, kept so the pre-Lollipop padding change can reach its list;
     * cleared in onDestroy.
     */
    private View rootView;
    private static String logTag = "GN_Audio_Setting";

    /**
     * Unchecks all four filter checkboxes and writes false for each matching SettingsStore key, so
     * the screen and the stored values agree. Called when the master switch is turned off, and at
     * the end of onCreateView when processing is already off. Turning the switch back on does not
     * bring back the earlier values; the filters stay false until the user checks them again.
     */
    private void resetFilters() {
        aecPreference.setChecked(false);
        agcPreference.setChecked(false);
        nsPreference.setChecked(false);
        hpfPreference.setChecked(false);
        new SettingsStore(getActivity()).putBoolean(SettingsStore.SettingKeys.aecFilterKey, false);
        new SettingsStore(getActivity()).putBoolean(SettingsStore.SettingKeys.agcFilterKey, false);
        new SettingsStore(getActivity()).putBoolean(SettingsStore.SettingKeys.nsFilterKey, false);
        new SettingsStore(getActivity()).putBoolean(SettingsStore.SettingKeys.hpfFilterKey, false);
    }

    private void updateSupportedFilters() {
        // Selects the non-WebRTC-based echo canceller before the support query below.
        WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(false);
        // When unsupported, the checkbox is disabled and unchecked, its stored value is forced to
        // false, and its summary is replaced. Because this runs after onCreateView set the normal
        // summary, the unsupported text is the one shown.
        if (! WebRtcAudioUtils.isAcousticEchoCancelerSupported()) {
            aecPreference.setSummary(R.string.setting_aec_disable_summary);
            aecPreference.setEnabled(false);
            aecPreference.setChecked(false);
            new SettingsStore(getActivity()).putBoolean(SettingsStore.SettingKeys.aecFilterKey, false);

        } else {
            aecPreference.setEnabled(true);
        }

        // Noise suppression gets the same handling. AGC and HPF get no support check here and keep
        // the state onCreateView gave them.
        WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(false);
        if (! WebRtcAudioUtils.isNoiseSuppressorSupported()) {
            nsPreference.setSummary(R.string.setting_ns_disable_summary);
            nsPreference.setEnabled(false);
            nsPreference.setChecked(false);
            new SettingsStore(getActivity()).putBoolean(SettingsStore.SettingKeys.nsFilterKey, false);
        } else {
            nsPreference.setEnabled(true);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The superclass builds the list view, and the padding step below checks it for null.
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Only reports a detached fragment and does not return early.
        if ( !isAdded()) {
            CrashReporter.reportPairTrace(logTag, "onCreateView():isAdded()=false", "Fragment Not Attached: Context=NULL");
        }


        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preference_audiofilter_setting);

        // On pre-Lollipop devices the default padding of the preference ListView is removed.
        if (!DeviceUtils.isLollipopOrLater() && rootView != null) {
            ListView preferenceList = (ListView) rootView.findViewById(android.R.id.list);
            preferenceList.setPadding(0, 0, 0, 0);
        }


        final String auido_processing_key = getActivity().getString(R.string.SET_AUDIOPROCESSING_KEY);
        final SwitchPreference audioprocessingPreference = (SwitchPreference)
                getPreferenceManager().findPreference(auido_processing_key);

        // The master state is read from SettingsStore with default true, then pushed into both the
        // switch and the enabled state of the filter category.
        final boolean isAudioprocessingOn = new SettingsStore(getActivity()).getBoolean(SettingsStore.SettingKeys.audioprocessingKey, true);
        final String auido_processing_category_key = getActivity().getString(R.string.SET_AUDIOPROCESSING_CATEGORY_KEY);
        final PreferenceCategory category = (PreferenceCategory)
                getPreferenceManager().findPreference(auido_processing_category_key);

        audioprocessingPreference.setChecked(isAudioprocessingOn);
        if(isAudioprocessingOn) {
            category.setEnabled(true);
            audioprocessingPreference.setSummary(R.string.setting_audioprocessing_on_summary);
        }else{
            category.setEnabled(false);
            audioprocessingPreference.setSummary(R.string.setting_audioprocessing_off_summary);
        }

        // Returning true lets the framework save the switch's new state. This listener only
        // updates the category, the summary and, when switched off, the filters.
        audioprocessingPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean on = (boolean) newValue;
                if(on) {
                    category.setEnabled(true);

                    audioprocessingPreference.setSummary(R.string.setting_audioprocessing_on_summary);
                }else{
                    category.setEnabled(false);
                    audioprocessingPreference.setSummary(R.string.setting_audioprocessing_off_summary);

                    resetFilters();
                }

                return true;
            }
        });

        final String auido_stream_type_key = getActivity().getString(R.string.SET_AUDIO_STREAM_TYPE_KEY);
        final ListPreference streamTypePreference = (ListPreference)
                getPreferenceManager().findPreference(auido_stream_type_key);

        // The summary shows the raw stored value, not the display entry.
        streamTypePreference.setSummary(streamTypePreference.getValue());
        streamTypePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // index is the position of the chosen value in the list's values array, or -1 if
                // it is not there.
                String res = newValue.toString();
                int index = streamTypePreference.findIndexOfValue(res);

                streamTypePreference.setSummary(res);
                // The value is saved here by setValue, because the return false below keeps the
                // framework from storing it.
                streamTypePreference.setValue(res);
                // The first entry plays audio through the media stream
                if (index == 0) {
                    WebRtcAudioTrack.setUseMediaVolume(true);
                    // The warning dialog offers only a confirm button, which just dismisses it.
                    // The media-volume setting above is already applied before the dialog appears.
                    final SweetDialog s = new SweetDialog(getActivity(), SweetDialog.NORMAL_TYPE);
                    s.setTitle(R.string.media_type_warning_title);
                    s.setContentText(R.string.media_type_warning);
                    s.setConfirmButton(R.string.alert_ok, new SweetDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                        }
                    });
                    s.show();
                    s.Show_Only_ConfirmButton();

                } else {
                    // Any other entry, for example index 1, moves playback off the media volume.
                    WebRtcAudioTrack.setUseMediaVolume(false);
                }

                return false;
            }
        });

        final String auido_aec_filter_key = getActivity().getString(R.string.SET_AEC_FILTER_KEY);
        aecPreference = (CheckBoxPreference)
                getPreferenceManager().findPreference(auido_aec_filter_key);

        // Each checkbox is seeded from SettingsStore with defaults AEC true, AGC false, NS true
        // and HPF true. Each listener writes the new state back under the same key before
        // returning true.
        final boolean isAecOnDefault = new SettingsStore(getActivity()).getBoolean(SettingsStore.SettingKeys.aecFilterKey, true);
        aecPreference.setSummary(R.string.setting_aec_summary);
        aecPreference.setChecked(isAecOnDefault);

        aecPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean on = (boolean) newValue;
                new SettingsStore(getActivity()).putBoolean(SettingsStore.SettingKeys.aecFilterKey, on);
                return true;
            }
        });

        final String auido_agc_filter_key = getActivity().getString(R.string.SET_AGC_FILTER_KEY);
        agcPreference = (CheckBoxPreference)
                getPreferenceManager().findPreference(auido_agc_filter_key);

        final boolean isAgcOnDefault = new SettingsStore(getActivity()).getBoolean(SettingsStore.SettingKeys.agcFilterKey, false);
        agcPreference.setSummary(R.string.setting_agc_summary);
        agcPreference.setChecked(isAgcOnDefault);

        agcPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean on = (boolean) newValue;
                new SettingsStore(getActivity()).putBoolean(SettingsStore.SettingKeys.agcFilterKey, on);
                return true;
            }
        });

        final String auido_ns_filter_key = getActivity().getString(R.string.SET_NS_FILTER_KEY);
        nsPreference = (CheckBoxPreference)
                getPreferenceManager().findPreference(auido_ns_filter_key);

        final boolean isNsOnDefault = new SettingsStore(getActivity()).getBoolean(SettingsStore.SettingKeys.nsFilterKey, true);
        nsPreference.setSummary(R.string.setting_ns_summary);
        nsPreference.setChecked(isNsOnDefault);


        nsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean on = (boolean) newValue;
                new SettingsStore(getActivity()).putBoolean(SettingsStore.SettingKeys.nsFilterKey, on);
                return true;
            }
        });

        final String auido_hpf_filter_key = getActivity().getString(R.string.SET_HPF_FILTER_KEY);
        hpfPreference = (CheckBoxPreference)
                getPreferenceManager().findPreference(auido_hpf_filter_key);

        final boolean isHpfOnDefault = new SettingsStore(getActivity()).getBoolean(SettingsStore.SettingKeys.hpfFilterKey, true);
        hpfPreference.setSummary(R.string.setting_hpf_summary);
        hpfPreference.setChecked(isHpfOnDefault);

        hpfPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean on = (boolean) newValue;
                new SettingsStore(getActivity()).putBoolean(SettingsStore.SettingKeys.hpfFilterKey, on);
                return true;
            }
        });


        // Must run after all four checkboxes are bound, because it may override the checked states
        // and summaries just set.
        updateSupportedFilters();

        // When processing is off, the filters are cleared again so the stored values match the
        // disabled category. For example, a stored AEC true becomes false on each visit while the
        // switch is off.
        if(!isAudioprocessingOn) {
            resetFilters();
        }

        return rootView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the view reference so the destroyed fragment no longer holds it.
        rootView = null;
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

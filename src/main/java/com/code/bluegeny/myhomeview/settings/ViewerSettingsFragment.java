/*
 * Shows the viewer settings screen from the preference_viewer_setting resource and keeps the
 * summaries of two switches, hardware scaler and automatic screen save, in step with their state.
 * onCreateView loads the preferences and sets each switch's checked state from SettingsStore, with
 * true as the default. It then picks the matching on or off summary and installs a change listener
 * that updates the summary. Each listener returns true, which lets the preference framework apply
 * the change.
 */
package com.code.bluegeny.myhomeview.settings;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;

/**
 * Viewer Setting Fragment
 */
public class ViewerSettingsFragment extends PreferenceFragment
{
    private View rootView;
    private static String TAG = "GN_ViewerMode_Setting";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // A detached fragment is only reported here; execution continues into the code below.
        if ( isAdded() == false ) {
            CrashReporter.reportPairTrace(TAG, "onCreateView():isAdded()=false",  "Fragment Not Attached: Context=NULL");
        }

        addPreferencesFromResource(R.xml.preference_viewer_setting);
        // Before Lollipop the list's default padding is cleared; rootView is checked first because
        // it may be null.
        if ( DeviceUtils.isLollipopOrLater() == false && rootView != null )
            ((ListView)rootView.findViewById(android.R.id.list)).setPadding(0, 0, 0, 0);


        //--- HardwareScalar 사용 설정
        final SwitchPreference hardwareScalarPref;
        {
            // This resource string must match a key in the XML; otherwise findPreference returns
            // null and setChecked below throws.
            String SET_KEY = getActivity().getString(R.string.SET_HARDWARESCALAR_KEY);
            hardwareScalarPref = (SwitchPreference) getPreferenceManager().findPreference(SET_KEY);
            // The checked state comes from SettingsStore rather than from the preference's own
            // saved value, and is true when nothing is stored.
            boolean value = (new SettingsStore(getActivity())).getBoolean(SettingsStore.SettingKeys.hardwarescalarKey, true);
            hardwareScalarPref.setChecked(value);
            if (value) {
                hardwareScalarPref.setSummary(R.string.summary_hardwarescalar_on);
            } else {
                hardwareScalarPref.setSummary(R.string.summary_hardwarescalar_off);
            }
            hardwareScalarPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // The new value arrives as a Boolean from the switch. The summary is set from
                    // it because the switch has not yet taken the new state when this callback
                    // runs.
                    boolean value = (Boolean) o;
                    if (value) {
                        hardwareScalarPref.setSummary(R.string.summary_hardwarescalar_on);
                    } else {
                        hardwareScalarPref.setSummary(R.string.summary_hardwarescalar_off);
                    }
                    return true;
                }
            });
        }


        //--- AutoScreenSave 사용 설정
        final SwitchPreference autoScreenSavePref;
        {
            String SET_KEY = getActivity().getString(R.string.SET_AUTOSCREENSAVE_KEY);
            autoScreenSavePref = (SwitchPreference) getPreferenceManager().findPreference(SET_KEY);
            // Same pattern as the hardware scaler switch, with its own SettingsStore key and
            // summaries.
            boolean value = (new SettingsStore(getActivity())).getBoolean(SettingsStore.SettingKeys.autoscreensaveKey, true);
            autoScreenSavePref.setChecked(value);
            if (value) {
                autoScreenSavePref.setSummary(R.string.summary_autoscreensave_on);
            } else {
                autoScreenSavePref.setSummary(R.string.summary_autoscreensave_off);
            }
            autoScreenSavePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    boolean value = (Boolean) o;
                    if (value) {
                        autoScreenSavePref.setSummary(R.string.summary_autoscreensave_on);
                    } else {
                        autoScreenSavePref.setSummary(R.string.summary_autoscreensave_off);
                    }
                    return true;
                }
            });
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the view reference when the fragment is destroyed.
        rootView = null;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
}

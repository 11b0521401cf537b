/*
 * Builds the periodic photo-report settings screen from an XML preference resource. The report
 * interval is a text field in minutes that defaults to 60 and is accepted only from 30 to 1440.
 * The photo count summary combines that interval with the chosen count, so the listeners of both
 * entries rebuild it. A non-premium user cannot pick the third photo count option. The auto-resume
 * switch is seeded from SettingsStore and lets the framework save its changes, updating only its
 * summary.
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
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;

public class PeriodicSettingsFragment extends PreferenceFragment {

    private static boolean photoReportingActive = false;
    /**
     * Both preferences are read across listeners: the interval listener rewrites the photo count
     * summary, and the photo count listener reads the interval text.
     */
    private CustomEditTextPref intervalPreference = null;
    private ListPreference photoCountPreference = null;
    private static String logTag = "GN_Prd_Setting";
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = super.onCreateView(inflater, container, savedInstanceState);

        if ( !isAdded()) {
            CrashReporter.reportPairTrace(logTag, "onCreateView():isAdded()=false", "Fragment Not Attached: Context=NULL");
        }


        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preference_periodic_setting);
        if (!DeviceUtils.isLollipopOrLater() && rootView != null) {
            ListView preferenceList = (ListView) rootView.findViewById(android.R.id.list);
            preferenceList.setPadding(0, 0, 0, 0);
        }


        String interval_key = getActivity().getString(R.string.SET_PHOTOREPORT_TIME_KEY);
        intervalPreference = (CustomEditTextPref)
                getPreferenceManager().findPreference(interval_key);

        // With no stored text the interval defaults to "60", which setText then stores, so later
        // getText() calls are not null.
        String min = intervalPreference.getText();
        if(min == null) min ="60";
        intervalPreference.setText(min);
        intervalPreference.setSummary(getActivity().getString(R.string.setting_photoreporting_summary, min));
        // Four characters allow values up to 9999, and the listener narrows the value to 30
        // through 1440.
        intervalPreference.getEditText().setFilters(new InputFilter[]
                {
                        new InputFilter.LengthFilter(4) //Filter to 4 characters.
                }
        );

        intervalPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                CrashReporter.logField(logTag, "Photo_Reporting_Time");
                // Empty input reopens the dialog and saves nothing.
                if(newValue != null && newValue.toString() != "" && !newValue.toString().isEmpty()) {
                    int min = Integer.parseInt(newValue.toString());
                    // For example, 20 or 2000 reopens the dialog with a warning that names the 30
                    // and 1440 bounds, while 120 updates the interval summary, the stored text and
                    // the photo count summary. Because the listener returns false, setText is the
                    // only place the value is saved.
                    if (min < 30 || min > 1440) {
                        intervalPreference.showPreferenceDialog();

                        String warning = getActivity().getString(R.string.periodic_monitoring_interval_time_warning,
                                "30",
                                "1440");

                        Toast.makeText(getActivity(), warning, Toast.LENGTH_SHORT).show();
                    } else {
                        intervalPreference.setSummary(getActivity().getString(R.string.setting_photoreporting_summary, newValue.toString()));
                        intervalPreference.setText(newValue.toString());
                        // photoCountPreference is assigned later in onCreateView, but this
                        // listener runs only on user input, which comes after that assignment.
                        photoCountPreference.setSummary(getActivity().getString(R.string.setting_timelapse_photocount_summary,
                                newValue.toString(),
                                photoCountPreference.getEntry()));
                    }
                }else{
                    intervalPreference.showPreferenceDialog();
                }
                return false;
            }
        });

        final String autoresume_key = getActivity().getString(R.string.SET_PHOTOREPORT_AUTORESUME_KEY);
        final SwitchPreference autoResumePreference = (SwitchPreference)
                getPreferenceManager().findPreference(autoresume_key);

        // Auto-resume is seeded from SettingsStore with default true, and the summary follows the
        // checked state.
        boolean isAutoResumeOn = new SettingsStore(getActivity()).getBoolean(SettingsStore.SettingKeys.photoreportAutoresumeKey, true);
        autoResumePreference.setChecked(isAutoResumeOn);
        if(isAutoResumeOn){
            autoResumePreference.setSummary(R.string.setting_photoreporting_autoresume_on);

        }else{
            autoResumePreference.setSummary(R.string.setting_photoreporting_autoresume_off);
        }

        autoResumePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean on = (boolean) newValue;
                if(on) {
                    autoResumePreference.setSummary(R.string.setting_photoreporting_autoresume_on);

                }else{

                    autoResumePreference.setSummary(R.string.setting_photoreporting_autoresume_off);
                }
                return true;
            }
        });

        String photocount_key = getActivity().getString(R.string.SET_TIMELAPSE_PHOTOCOUNT_KEY);
        photoCountPreference = (ListPreference)
                getPreferenceManager().findPreference(photocount_key);

        // The first summary uses the interval text set above, so it must come after the interval
        // setup.
        photoCountPreference.setSummary( getActivity().getString(R.string.setting_timelapse_photocount_summary,
                intervalPreference.getText(),
                photoCountPreference.getEntry()) );
        final String[] timelapsePhotoCounts = getActivity().getResources().getStringArray(R.array.timelapse_photo_count);

        photoCountPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String res = newValue.toString();

                // The third photo count option is reserved for premium users
                if( !IapManager.isPremium() && res.equals(timelapsePhotoCounts[2])) {
                    Toast.makeText(getActivity(), R.string.premium_warning2, Toast.LENGTH_SHORT).show();
                }else{
                    int index = ((ListPreference) preference).findIndexOfValue(res);
                    CharSequence[] display = photoCountPreference.getEntries();

                    photoCountPreference.setSummary(getActivity().getString(R.string.setting_timelapse_photocount_summary,
                            intervalPreference.getText(),
                            display[index]));
                    photoCountPreference.setValue(res);
                    CrashReporter.logField(logTag, "Timelapse_photocount_listpref Change:" + res + "," + display[index]);
                }
                return false;
            }
        });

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

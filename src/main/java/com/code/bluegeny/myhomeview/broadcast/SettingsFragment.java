/*
 * Builds the device settings screen from the preference_setting XML and wires each preference to
 * its behaviour. The device name is kept in step both ways: edits are written to the user
 * database, the preference and the hosting MainActivity, while a database listener pushes remote
 * changes back into the preference and AppPrefs. The audio switch only refreshes its summary, and
 * five entries open More_Setting_Activity with a mode string. The version entry shows name and
 * code and reveals the code after repeated taps. onDestroy clears the click and change listeners
 * set on the preferences and drops those fields.
 */
package com.code.bluegeny.myhomeview.broadcast;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.code.bluegeny.myhomeview.MainActivity;
import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.activity.More_Setting_Activity;
import com.code.bluegeny.myhomeview.customedittextpref.CustomEditTextPref;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class SettingsFragment extends PreferenceFragment {
    private CustomEditTextPref deviceNamePref;
    private SwitchPreference audioSwitchPref;
    private Preference audioFilterPref;
    private Preference viewerDetailPref;
    private Preference cameraModePref;
    private Preference motionDetectPref;
    private Preference periodicPref;
    private EditTextPreference versionPref;

    /**
     * Taps on the version entry since the last toast; reset to 0 when the toast is shown.
     */
    private int tapCount;
    private View rootView;
    private static String logTag = "GN_Dvice_seting_frag";
    private static boolean initialized = false;

    public static boolean isInitialized() {return initialized;}

    public SettingsFragment()
    {
        tapCount = 0;
    }

    // Create Preference fragment content
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView( inflater, container, savedInstanceState );
        // Loads the preference hierarchy first, because every findPreference below looks up a key
        // from this XML. The casts assume the XML declares each key with the matching preference
        // type; a missing key returns null and the listener setup that follows throws.
        addPreferencesFromResource( R.xml.preference_setting );

        String audio_on_key = getActivity().getString( R.string.SET_DEVICE_NAME_KEY );
        deviceNamePref = (CustomEditTextPref) getPreferenceManager().findPreference( audio_on_key );
        deviceNamePref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange( Preference preference, Object newValue ) {

                CrashReporter.logField(logTag,"Device_name_ET Change" );
                // Non-empty names are applied by hand. The code updates the summary and text,
                // writes the name to the user database under the stored user id, and passes it to
                // the host, which must be a MainActivity for the cast. A null or empty value
                // reopens the dialog instead.
                if( newValue != null && newValue.toString() != "" && !newValue.toString().isEmpty() ) {
                    deviceNamePref.setSummary( newValue.toString() );
                    deviceNamePref.setText( newValue.toString() );

                    new UserDatabase().setDeviceName( getActivity(), new AppPrefs( getActivity() ).getUserId(), newValue.toString() );
                    if( !getActivity().isFinishing() && !getActivity().isDestroyed() )
                        ((MainActivity)getActivity()).setDeviceName( newValue.toString() );
                } else {
                    deviceNamePref.showPreferenceDialog();
                }
                // Returning false stops the framework from storing newValue itself; setText above
                // has already stored accepted names, and rejected ones are never stored.
                return false;
            }
        } );

        // Remote updates to the device name flow back here: each existing value is saved under the
        // device_name key in AppPrefs and shown in the preference.
        new UserDatabase().listenDeviceName( getActivity(), new AppPrefs( getActivity() ).getUserId(), new ValueEventListener() {
            @Override
            public void onDataChange( DataSnapshot dataSnapshot ) {
                if( dataSnapshot.exists() ) {
                    // The callback can arrive after the fragment has left its activity, when
                    // getActivity returns null, so the update is skipped then.
                    if( getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed() ) {
                        String deviceName = dataSnapshot.getValue().toString();
                        AppPrefs appPrefs = new AppPrefs( getActivity() );
                        appPrefs.putString( "device_name", deviceName );
                        deviceNamePref.setSummary( deviceName );
                        deviceNamePref.setText( deviceName );
                    }
                }
            }

            @Override
            public void onCancelled (DatabaseError databaseError) {
                // Cancellation is only reported; the preference keeps its last value.
                CrashReporter.recordException( databaseError.toException() );
            }
        } );

        // AUDIO
        String audio_send_key = getActivity().getString( R.string.SET_AUDIO_ON_KEY );
        audioSwitchPref = (SwitchPreference) getPreferenceManager().findPreference( audio_send_key );
        audioSwitchPref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange( Preference preference, Object newValue ) {

                // SwitchPreference passes the new state as a Boolean; returning true lets the
                // framework store it after the summary is switched to the matching text.
                if( (boolean)newValue == true )
                    audioSwitchPref.setSummary( R.string.summary_audio_sending_on );
                else
                    audioSwitchPref.setSummary( R.string.summary_audio_sending_off );

                return true;
            }
        } );

        //AUDIO_FILTER_DETAIL_SETTING_
        String more_audio_key = getActivity().getString( R.string.SET_MOREAUDIO_SET_KEY );
        audioFilterPref = getPreferenceManager().findPreference( more_audio_key );
        audioFilterPref.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick( Preference preference ) {
                // Each detail entry opens the same More_Setting_Activity and tells it which
                // section to show through the MODE_SELECT extra: AUDIO_FILTER here, then
                // VIEWER_MODE, CAMERA_MODE, MOTION_MODE and PERIODIC_MODE below.
                Intent it = new Intent( getActivity(), More_Setting_Activity.class );
                it.putExtra( "MODE_SELECT", "AUDIO_FILTER" );
                getActivity().startActivity( it );
                return false;
            }
        });

        // VIEWER_DETAILED_SETTING_
        String more_viewer_key = getActivity().getString( R.string.SET_VIEWER_DETAILSET_KEY );
        viewerDetailPref = getPreferenceManager().findPreference( more_viewer_key );
        viewerDetailPref.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick( Preference preference ) {
                Intent it = new Intent( getActivity(), More_Setting_Activity.class );
                it.putExtra( "MODE_SELECT", "VIEWER_MODE" );
                getActivity().startActivity( it );
                return false;
            }
        });

        // CAMERA_DETAILED_SETTING_
        String more_camera_key = getActivity().getString( R.string.SET_CAMERAMODE_DETAILSET_KEY );
        cameraModePref = getPreferenceManager().findPreference( more_camera_key );
        cameraModePref.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick( Preference preference ) {
                Intent it = new Intent( getActivity(), More_Setting_Activity.class );
                it.putExtra( "MODE_SELECT", "CAMERA_MODE" );
                getActivity().startActivity( it );
                return false;
            }
        });

        //MOTION_DETAILED_SETTING_
        String more_motion_key = getActivity().getString( R.string.SET_MOTIONDETECT_DETAILSET_KEY );
        motionDetectPref = getPreferenceManager().findPreference( more_motion_key );
        motionDetectPref.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick( Preference preference ) {
                Intent it = new Intent( getActivity(), More_Setting_Activity.class );
                it.putExtra( "MODE_SELECT", "MOTION_MODE" );
                getActivity().startActivity( it );
                return false;
            }
        });

        //PERIODIC_DETAILED_SETTING_
        String more_periodic_key = getActivity().getString( R.string.SET_PERIODIC_DETAILSET_KEY );
        periodicPref = getPreferenceManager().findPreference( more_periodic_key );
        periodicPref.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick( Preference preference ) {
                Intent it = new Intent( getActivity(), More_Setting_Activity.class );
                it.putExtra( "MODE_SELECT", "PERIODIC_MODE" );
                getActivity().startActivity( it );
                return false;
            }
        });

        //VERSION_INFO_
        versionPref = (EditTextPreference) getPreferenceManager().findPreference( "Version" );
        try {
            String version_name = getActivity().getPackageManager().getPackageInfo( getActivity().getPackageName(), 0).versionName;
            String version_code = DeviceUtils.getVersionCode( getActivity() ) + "";

            // Summary reads versionName followed by the version code in parentheses, for example
            // name 1.2 and code 15 give 1.2(15).
            String version = version_name + "(" + version_code + ")";

            versionPref.setSummary( version );

        } catch ( PackageManager.NameNotFoundException e ) {
            // If the package lookup fails, the summary keeps whatever the XML gave it.
            CrashReporter.recordException( e );
        }
        versionPref.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick( Preference preference ) {
                CrashReporter.logField(logTag,"Version_ET click:" );
                versionPref.getDialog().dismiss();
                // Pre-increment means five taps only count up; the sixth makes tapCount 6, which
                // exceeds 5, so the toast with the version code appears and the count restarts
                // from 0.
                if( ++tapCount > 5 ) {
                    tapCount = 0;
                    String version_code = DeviceUtils.getVersionCode( getActivity() ) + "";
                    Toast.makeText( getActivity(), "Version Code="+version_code, Toast.LENGTH_SHORT ).show();
                }
                return false;
            }
        } );

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops only the view reference once the view is gone; the preference fields stay until
        // onDestroy.
        rootView = null;
    }

    @Override
    public void onDestroy() {
        // Clearing each listener before dropping the field leaves no preference holding an
        // anonymous listener that refers back to this fragment. The null checks cover fields never
        // assigned when onCreateView did not run.
        if( versionPref != null ) {
            versionPref.setOnPreferenceClickListener( null );
            versionPref = null;
        }
        if( deviceNamePref != null ) {
            deviceNamePref.setOnPreferenceChangeListener( null );
            deviceNamePref = null;
        }
        if( audioSwitchPref != null ) {
            audioSwitchPref.setOnPreferenceChangeListener( null );
            audioSwitchPref = null;
        }
        if( audioFilterPref != null ) {
            audioFilterPref.setOnPreferenceClickListener( null );
            audioFilterPref = null;
        }

        if( viewerDetailPref != null ) {
            viewerDetailPref.setOnPreferenceClickListener( null );
            viewerDetailPref = null;
        }
        if( cameraModePref != null ) {
            cameraModePref.setOnPreferenceClickListener( null );
            cameraModePref = null;
        }

        if( motionDetectPref != null ) {
            motionDetectPref.setOnPreferenceClickListener(null);
            motionDetectPref = null;
        }

        if( periodicPref != null ) {
            periodicPref.setOnPreferenceClickListener( null );
            periodicPref = null;
        }

        rootView = null;

        super.onDestroy();
    }
}

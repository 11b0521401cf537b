package com.code.bluegeny.myhomeview.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's settings, in the default SharedPreferences where the settings screens save them.
 * The screens save under the text of R.string.SET_*_KEY, the rest of the app reads SettingKeys,
 * so each SettingKeys value is the text of its string, which is the string's own name.
 */
public class SettingsStore {

    /** Preference keys; each equals the text of the R.string named in its value. */
    public static class SettingKeys {
        public static final String audioEnabledKey = "SET_AUDIO_ON_KEY";
        public static final String hardwarescalarKey = "SET_HARDWARESCALAR_KEY";
        public static final String autoscreensaveKey = "SET_AUTOSCREENSAVE_KEY";
        public static final String cameraKeyguardOnKey = "SET_CAMERA_KEYGUARD_ON_KEY";
        public static final String remoteKeyguardOnKey = "SET_REMOTE_KEYGUARD_ON_KEY";
        public static final String cameraDialogShowKey = "SET_CAMERA_DIALOG_SHOW_KEY";
        public static final String keepscreenOnKey = "SET_KEEPSCREEN_ON_KEY";
        public static final String cameraResolKey = "SET_CAMERA_RESOL_KEY";
        public static final String videoCodecKey = "SET_VIDEO_CODEC_KEY";
        public static final String cameraNotishowOnKey = "SET_CAMERA_NOTISHOW_ON_KEY";
        public static final String cammodeNotisoundKey = "SET_CAMMODE_NOTISOUND_KEY";
        public static final String hardwarecodecOnKey = "SET_HARDWARECODEC_ON_KEY";
        public static final String speakerOnKey = "SET_SPEAKER_ON_KEY";
        public static final String networkNoticeKey = "SET_NETWORK_NOTICE_KEY";
        public static final String motionVibrationKey = "SET_MOTION_VIBRATION_KEY";
        public static final String motionAutoresumeKey = "SET_MOTION_AUTORESUME_KEY";
        public static final String motionVideoQualKey = "SET_MOTION_VIDEO_QUAL_KEY";
        public static final String motionRecordingTimeKey = "SET_MOTION_RECORDINGTIME_KEY";
        public static final String motionSensKey = "SET_MOTION_SENS_KEY";
        public static final String photoreportTimeKey = "SET_PHOTOREPORT_TIME_KEY";
        public static final String photoreportAutoresumeKey = "SET_PHOTOREPORT_AUTORESUME_KEY";
        public static final String timelapsePhotocountKey = "SET_TIMELAPSE_PHOTOCOUNT_KEY";
        public static final String audioprocessingKey = "SET_AUDIOPROCESSING_KEY";
        public static final String audioStreamTypeKey = "SET_AUDIO_STREAM_TYPE_KEY";
        public static final String aecFilterKey = "SET_AEC_FILTER_KEY";
        public static final String agcFilterKey = "SET_AGC_FILTER_KEY";
        public static final String nsFilterKey = "SET_NS_FILTER_KEY";
        public static final String hpfFilterKey = "SET_HPF_FILTER_KEY";
        // No settings screen shows these two; they keep their defaults unless code sets them.
        public static final String levelcontrolKey = "SET_LEVELCONTROL_KEY";
        public static final String openslEsKey = "SET_OPENSL_ES_KEY";
    }

    /** Defaults of the string settings read with a fallback. */
    public static class SettingDefaults {
        public static final String defaultResolution = "640x480";
        /** Motion recording time in seconds (the free limit; premium may set 5 to 30). */
        public static final String defaultFrameRate = "10";
        public static final String defaultVideoCodec = "VP8";
    }

    private final SharedPreferences prefs;

    public SettingsStore(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    /** List settings are saved as text: the stream type is the number in that text. */
    public int getAudioStreamType(String key, int defValue) {
        return Integer.parseInt(getString(key, String.valueOf(defValue)));
    }

    public SettingsStore putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
        return this;
    }

    public SettingsStore putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
        return this;
    }

    // Delegate under the name the newer version's screens call: logs the stored settings.
    public void update(String tag) { CrashReporter.logJson(tag, "settings", String.valueOf(prefs.getAll())); }
    public SettingsStore saveString(String key, String value) {
        return putString(key, value);
    }
}

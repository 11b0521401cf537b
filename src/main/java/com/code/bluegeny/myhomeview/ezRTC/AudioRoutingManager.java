/*
 * Sets up and tears down the device audio route for a call. start, on the main thread, records the
 * current audio mode and requests transient audio focus. It then picks media or voice call routing
 * from the stored stream type, forces the microphone unmuted and sets the speakerphone. stop puts
 * the saved mode back and gives focus up. audioState guards both, so a second start or a second
 * stop does nothing. start must run before setSpeakerphoneEnabled, since that method reads the
 * AudioManager that start fetches.
 */
package com.code.bluegeny.myhomeview.ezRTC;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;

import org.webrtc.ThreadUtils;

public class AudioRoutingManager {
    /**
     * Null until the first start; only RUNNING is ever tested, so null and UNINITIALIZED both mean
     * idle.
     */
    private AudioState audioState;

    public enum AudioState {
        UNINITIALIZED,
        PREINITIALIZED,
        RUNNING,
    }

    private AudioManager audioManager;
    /**
     * Mode seen when start ran, put back by stopInternal; MODE_INVALID until then.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private AudioManager.OnAudioFocusChangeListener focusListener;

    /**
     * Takes audio focus and sets the audio mode, microphone and speakerphone for a call.
     * The stored audio stream type decides between media and voice call routing.
     */
    public void start(final Context context) {
        ThreadUtils.checkIsOnMainThread();

        audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        // The AudioManager is fetched before this check, so a repeated start only refreshes that
        // reference and changes nothing else.
        if (audioState == AudioState.RUNNING) {
            return;
        }
        audioState = AudioState.RUNNING;

        savedAudioMode = audioManager.getMode();

        // Request audio focus before making any device switch.
        this.focusListener =
                new AudioManager.OnAudioFocusChangeListener() {
                    @SuppressLint("SwitchIntDef")
                    @Override
                    public void onAudioFocusChange(int focusChange) {
                        switch (focusChange)
                        {
                            //No current functionality.
                        }
                    }
                };

        // Stored stream type, 1 when unset. A value of 0 selects media routing: music stream,
        // normal mode and speaker forced on. Any other value selects voice call routing: voice
        // call stream, communication mode, and the speaker taken from the stored preference, which
        // is on by default.
        int audiostreamtype = new SettingsStore(context).getAudioStreamType(SettingsStore.SettingKeys.audioStreamTypeKey, 1);

        int focusRequestResult;
        if(audiostreamtype == 0){
            focusRequestResult = audioManager.requestAudioFocus(
                    this.focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } else {
            focusRequestResult = audioManager.requestAudioFocus(
                    this.focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }

        if (focusRequestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        }

        if(audiostreamtype == 0){
            audioManager.setMode(AudioManager.MODE_NORMAL);
        } else {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }

        // Always disable microphone mute during a WebRTC call.
        setMicrophoneMuted(false);

        if(audiostreamtype == 0){
            // Media routing also writes speaker on back to settings, so a later voice call start
            // reads true.
            new SettingsStore(context).putBoolean(SettingsStore.SettingKeys.speakerOnKey, true);
            setSpeakerphoneEnabled(true);
        } else {
            if(new SettingsStore(context).getBoolean(SettingsStore.SettingKeys.speakerOnKey, true)) {
                setSpeakerphoneEnabled(true);
            } else {
                setSpeakerphoneEnabled(false);
            }
        }

    }

    @SuppressWarnings("deprecation")
    private void setMicrophoneMuted(boolean on) {
        // Touches the AudioManager only when the mute state actually differs.
        if (audioManager.isMicrophoneMute() == on) {
            return;
        }
        audioManager.setMicrophoneMute(on);
    }

    @SuppressWarnings("deprecation")
    public void setSpeakerphoneEnabled(boolean on) {
        if (audioManager.isSpeakerphoneOn() == on) {
            return;
        }

        audioManager.setSpeakerphoneOn(on);
    }

    public void stop() {
        try {
            // checkIsOnMainThread throws off the main thread; the catch records it and reposts the
            // same teardown to the main looper, so stop may be called from any thread.
            ThreadUtils.checkIsOnMainThread();
            stopInternal();
        }
        catch(Exception ex)
        {
            CrashReporter.recordException(ex);

            // Retry the teardown on the main thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    stopInternal();
                }
            });
        }
    }

    private void stopInternal() {
        ThreadUtils.checkIsOnMainThread();
        // State is reset first, so a second stop, direct or posted, finds it not RUNNING and
        // returns.
        if (audioState == AudioState.RUNNING) {
            audioState = AudioState.UNINITIALIZED;
            setSpeakerphoneEnabled(false);
            setMicrophoneMuted(false);
            audioManager.setMode(savedAudioMode);
            audioManager.abandonAudioFocus(focusListener);
            focusListener = null;
            onStopped();
        }
    }

    /**
     * Empty hook called once per teardown after audio is restored; a subclass can override it.
     */
    public void onStopped() {

    }
}

/*
 * Takes over the audio session for a viewer call and keeps the output route in step with connected
 * headsets. start saves the mode, speakerphone and mic-mute state, then requests transient focus
 * on the stream picked from the stored stream type. It also registers a headset-plug receiver.
 * Each plug event and each setRoute call reruns updateRoute, which picks Bluetooth first, then a
 * wired headset, then the chosen or default built-in route. The only routing action taken is
 * switching the speakerphone on or off. The running flag makes repeated start or stop calls do
 * nothing.
 */
package com.code.bluegeny.myhomeview.ezRTC.audio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Routes the viewer's call audio. A Bluetooth or wired headset takes the sound when one is
 * connected; otherwise it plays on the speakerphone or the earpiece, as chosen with setRoute or,
 * before that, as stored in the pref "is_speaker_mode" (speaker by default). Every change is
 * reported to the RouteListener. stop puts back the audio state that start found.
 */
public class AudioRouter {

    public enum Route {
        SPEAKER_PHONE,
        WIRED_HEADSET,
        EARPIECE,
        BLUETOOTH,
        /**
         * updateRoute never picks NONE and never lists it as available.
         */
        NONE
    }

    public interface RouteListener {
        void onRouteChanged(Route current, Set<Route> available);
    }

    private final AudioManager audioManager;
    private RouteListener listener;
    /**
     * Once stop has run, updateRoute returns at once, so a later setRoute leaves the speakerphone
     * alone.
     */
    private boolean running = false;

    /**
     * Saved by start and written back by stop; it holds MODE_INVALID only until the first start.
     */
    private int savedMode = AudioManager.MODE_INVALID;
    private boolean savedSpeakerphone = false;
    private boolean savedMicMute = false;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    private BroadcastReceiver headsetReceiver;

    private boolean wiredHeadset = false;
    /**
     * Null until setRoute is called; any value other than SPEAKER_PHONE or EARPIECE falls back to
     * defaultRoute in updateRoute.
     */
    private Route selectedRoute = null;
    private Route defaultRoute = Route.SPEAKER_PHONE;

    public AudioRouter(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start(Activity activity, RouteListener listener) {
        if (running) {
            return;
        }
        running = true;
        this.listener = listener;
        CrashReporter.logField("GN_AudioRouter", "start()");

        savedMode = audioManager.getMode();
        savedSpeakerphone = audioManager.isSpeakerphoneOn();
        savedMicMute = audioManager.isMicrophoneMute();

        // Stream type 0 plays the call as media, like AudioRoutingManager on the camera side.
        int streamType = new SettingsStore(activity).getAudioStreamType(SettingsStore.SettingKeys.audioStreamTypeKey, 1);
        // Example: a stored type of 0 gives STREAM_MUSIC with MODE_NORMAL, while the default 1, or
        // any other value, gives STREAM_VOICE_CALL with MODE_IN_COMMUNICATION.
        int stream = streamType == 0 ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL;
        focusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
            }
        };
        audioManager.requestAudioFocus(focusListener, stream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(streamType == 0 ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);
        activity.setVolumeControlStream(stream);

        defaultRoute = new AppPrefs(activity).getBoolean("is_speaker_mode", true) ? Route.SPEAKER_PHONE : Route.EARPIECE;
        wiredHeadset = audioManager.isWiredHeadsetOn();
        headsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The headset-plug intent carries state 1 when a headset is plugged in; 0 or a
                // missing extra reads as unplugged.
                wiredHeadset = intent.getIntExtra("state", 0) == 1;
                updateRoute();
            }
        };
        activity.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        // Applies a first route right away, even if no headset event ever arrives.
        updateRoute();
    }

    /** The route used while no headset is connected: SPEAKER_PHONE or EARPIECE. */
    public void setRoute(Route route) {
        selectedRoute = route;
        updateRoute();
    }

    public boolean isSpeakerPhoneOn() {
        return audioManager.isSpeakerphoneOn();
    }

    public void stop(Context context) {
        if (!running) {
            return;
        }
        running = false;
        CrashReporter.logField("GN_AudioRouter", "stop()");
        listener = null;
        if (headsetReceiver != null) {
            // The receiver was registered on the activity given to start, so this context must be
            // able to unregister it.
            context.unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
        // Puts back the three values start saved, then abandons focus with the same listener
        // object that made the request.
        audioManager.setSpeakerphoneOn(savedSpeakerphone);
        audioManager.setMicrophoneMute(savedMicMute);
        audioManager.setMode(savedMode);
        audioManager.abandonAudioFocus(focusListener);
        focusListener = null;
    }

    private void updateRoute() {
        if (!running) {
            return;
        }
        Set<Route> available = new HashSet<>();
        // Bluetooth is only detected here, not switched on, and it wins over both a wired headset
        // and the chosen route.
        boolean bluetooth = audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn();
        if (bluetooth) {
            available.add(Route.BLUETOOTH);
        }
        if (wiredHeadset) {
            available.add(Route.WIRED_HEADSET);
        } else {
            available.add(Route.SPEAKER_PHONE);
            available.add(Route.EARPIECE);
        }

        Route current;
        if (bluetooth) {
            current = Route.BLUETOOTH;
        } else if (wiredHeadset) {
            current = Route.WIRED_HEADSET;
        } else if (selectedRoute == Route.SPEAKER_PHONE || selectedRoute == Route.EARPIECE) {
            current = selectedRoute;
        } else {
            current = defaultRoute;
        }
        // Example: with Bluetooth on and selectedRoute SPEAKER_PHONE, current is BLUETOOTH, so the
        // speakerphone is switched off.
        audioManager.setSpeakerphoneOn(current == Route.SPEAKER_PHONE);
        CrashReporter.logField("GN_AudioRouter", "route=" + current + " available=" + available);

        if (listener != null) {
            // A fresh set is built on each call, and the listener receives a read-only view of it.
            listener.onRouteChanged(current, Collections.unmodifiableSet(available));
        }
    }
}

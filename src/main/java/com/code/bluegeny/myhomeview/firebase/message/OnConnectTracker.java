package com.code.bluegeny.myhomeview.firebase.message;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.google.firebase.database.n;
import com.google.firebase.database.q;

/**
 * OnConnectTracker
 * - Tracks this device's Firebase connection state (.info/connected).
 * - When connected: sets OnConnect = true at users/{uid}/devices/{deviceId}/OnConnect, registers onDisconnect(false)
 *   and writes the start time. On disconnect: OnConnect becomes false and the end time is written.
 */
public class OnConnectTracker {

    /**
     * Static and shared by all instances. It tracks only whether start() ran more recently than
     * stop().
     */
    public static boolean active = false;

    private OnConnectStateCallback stateCallback;
    private com.google.firebase.database.d connectedRef = null;
    private com.google.firebase.database.d onConnectRef = null;
    private com.google.firebase.database.d startTimeRef = null;
    private com.google.firebase.database.d endTimeRef = null;
    private ConnectedListener connectedListener;

    /**
     * The refs are reassigned on every call, but the .info/connected listener is attached only
     * once per instance.
     */
    public void start(String userId, String deviceId, OnConnectStateCallback stateCallback) {
        active = true;
        this.stateCallback = stateCallback;
        onConnectRef = com.google.firebase.database.f.a().b().a("users").a(userId).a("devices").a(deviceId).a("OnConnect");
        startTimeRef = com.google.firebase.database.f.a().b().a("users").a(userId).a("devices").a(deviceId).a("onConnect_StartTime");
        endTimeRef = com.google.firebase.database.f.a().b().a("users").a(userId).a("devices").a(deviceId).a("onConnect_EndTime");

        if (connectedListener == null) {
            connectedListener = new ConnectedListener();
            connectedRef = com.google.firebase.database.f.a().a(".info/connected");
            connectedRef.a(connectedListener);
        }
    }

    /**
     * Runs cancelOnDisconnect() first, while the refs are still set. The ref fields are nulled
     * afterwards, so late events skip every write.
     */
    public void stop() {
        cancelOnDisconnect();

        if (connectedRef != null) {
            if (connectedListener != null) {
                connectedRef.c(connectedListener);
                connectedListener = null;
            }
            connectedRef = null;
        }

        if (endTimeRef != null) {
            endTimeRef.a();
            endTimeRef = null;
        }

        if (startTimeRef != null) {
            startTimeRef.a();
            startTimeRef = null;
        }

        // OnConnect is written false directly, since the b() registrations were already undone
        // above.
        if (onConnectRef != null) {
            onConnectRef.a(false);
            onConnectRef = null;
        }

        // 상태 콜백 소멸
        stateCallback = null;
        active = false;
    }

    /**
     * Undoes the b() registrations made for OnConnect and onConnect_EndTime on each connect.
     */
    public void cancelOnDisconnect() {
        if (onConnectRef != null) {
            onConnectRef.b().a();
        }
        if (endTimeRef != null) {
            endTimeRef.b().a();
        }
    }

    private class ConnectedListener implements q {
        @Override
        public void onDataChange(com.google.firebase.database.b snapshot) {
            boolean connected = snapshot.a(Boolean.class);
            // Writes happen only on true. The false state goes to the callback alone.
            if (connected) {
                if (onConnectRef != null) {
                    onConnectRef.a(true);
                    onConnectRef.b().a(false);
                }
                // The start time is the device's local dotted date string.
                String now = DeviceUtils.getDateTimeDotted();
                if (startTimeRef != null) {
                    startTimeRef.a((Object) now);
                }
                if (endTimeRef != null) {
                    endTimeRef.b().a(n.a);
                }
            }
            // Reports both true and false, including the first value delivered after start().
            if (stateCallback != null) {
                stateCallback.onState(connected);
            }
        }

        @Override
        public void onCancelled(com.google.firebase.database.c error) {
            CrashReporter.recordException(error.c());
        }
    }

    public interface OnConnectStateCallback {
        void onState(boolean isConnected);
    }
}

/*
 * Ties a device's presence fields in the Realtime Database to this client's connection to the
 * server. start builds references for OnConnect and the two time fields under
 * users/{userId}/devices/{deviceId} and attaches one listener to .info/connected. Each report of a
 * live connection rewrites those fields, and every report, connected or not, is passed to the
 * state callback. stop undoes the setup: it cancels pending disconnect work, removes the listener,
 * deletes both time fields and leaves OnConnect false.
 */
package com.code.bluegeny.myhomeview.firebase.message;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.DataSnapshot;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

/**
 * OnConnectTracker
 * - Tracks this device's Firebase connection state (.info/connected).
 * - When connected: sets OnConnect = true at users/{uid}/devices/{deviceId}/OnConnect, registers onDisconnect(false)
 *   and writes the start time. On disconnect: OnConnect becomes false and the end time is written.
 */
public class OnConnectTracker {

    /**
     * Static, so it is shared by all instances; start sets it and stop clears it.
     */
    public static boolean active = false;

    private OnConnectStateCallback stateCallback;
    private DatabaseReference connectedRef = null;
    private DatabaseReference onConnectRef = null;
    private DatabaseReference startTimeRef = null;
    private DatabaseReference endTimeRef = null;
    private ConnectedListener connectedListener;

    /**
     * References are rebuilt on every call, so a second start with other ids redirects later
     * writes, while the .info/connected listener is attached only once.
     */
    public void start(String userId, String deviceId, OnConnectStateCallback stateCallback) {
        active = true;
        this.stateCallback = stateCallback;
        onConnectRef = FirebaseDatabase.getInstance().getReference().child("users").child(userId).child("devices").child(deviceId).child("OnConnect");
        startTimeRef = FirebaseDatabase.getInstance().getReference().child("users").child(userId).child("devices").child(deviceId).child("onConnect_StartTime");
        endTimeRef = FirebaseDatabase.getInstance().getReference().child("users").child(userId).child("devices").child(deviceId).child("onConnect_EndTime");

        if (connectedListener == null) {
            connectedListener = new ConnectedListener();
            connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
            connectedRef.addValueEventListener(connectedListener);
        }
    }

    public void stop() {
        // Runs first, while the references are still set, because they are nulled below.
        cancelOnDisconnect();

        if (connectedRef != null) {
            if (connectedListener != null) {
                connectedRef.removeEventListener(connectedListener);
                connectedListener = null;
            }
            connectedRef = null;
        }

        // Both time fields are deleted and OnConnect is written false, so a stopped device reads
        // as offline rather than missing.
        if (endTimeRef != null) {
            endTimeRef.removeValue();
            endTimeRef = null;
        }

        if (startTimeRef != null) {
            startTimeRef.removeValue();
            startTimeRef = null;
        }

        if (onConnectRef != null) {
            onConnectRef.setValue(false);
            onConnectRef = null;
        }

        // 상태 콜백 소멸
        stateCallback = null;
        active = false;
    }

    /**
     * Acts only on references that start has built; before start, or after stop, it does nothing.
     */
    public void cancelOnDisconnect() {
        if (onConnectRef != null) {
            onConnectRef.onDisconnect().a();
        }
        if (endTimeRef != null) {
            endTimeRef.onDisconnect().a();
        }
    }

    private class ConnectedListener implements ValueEventListener {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            // .info/connected reports true or false and changes each time the connection drops or
            // returns, so this method runs again on every reconnect.
            boolean connected = snapshot.getValue(Boolean.class);
            if (connected) {
                if (onConnectRef != null) {
                    onConnectRef.setValue(true);
                    onConnectRef.onDisconnect().a(false);
                }
                // The start time is a device-formatted string from DeviceUtils and is refreshed on
                // each reconnect.
                String now = DeviceUtils.getDateTimeDotted();
                if (startTimeRef != null) {
                    startTimeRef.setValue((Object) now);
                }
                if (endTimeRef != null) {
                    endTimeRef.onDisconnect().a(ServerValue.TIMESTAMP);
                }
            }
            // Called for every report, including false, after the writes above.
            if (stateCallback != null) {
                stateCallback.onState(connected);
            }
        }

        @Override
        public void onCancelled(DatabaseError error) {
            CrashReporter.recordException(error.toException());
        }
    }

    public interface OnConnectStateCallback {
        void onState(boolean isConnected);
    }
}

/*
 * Carries signaling messages through the Firebase Realtime Database, using one shared
 * SignalListener and static state. Each operation picks its node from sessionMode:
 * users/uid/devices/deviceId/signaling when false, and signaling/sessionId/deviceId when true. In
 * session mode each operation does nothing while sessionId is null. registerSignal attaches the
 * listener, sendSignal overwrites the node with a JSON string and clears ready, and clearSignal
 * deletes the node and, once the delete completes, sets ready back to true and pendingCount to 0.
 * Removal targets the node named by the current sessionMode and sessionId, so those must be set
 * before registerSignal and kept until dispose.
 */
package com.code.bluegeny.myhomeview.ezRTC;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionGate {
    /**
     * Recreated by registerSignal after removeListener has set it to null.
     */
    public static SignalListener signalListener;
    public static String sessionId = null;
    public static boolean sessionMode = false;
    /**
     * Cleared by sendSignal before its write and set back to true in clearSignal's completion
     * callback.
     */
    public static boolean ready = true;
    /**
     * Reset to 0 by clearSignal's completion callback.
     */
    public static int pendingCount = 0;

    public static void registerSignal(String uid, String deviceId) {
        CrashReporter.logField("GN_EzRTC_Signaling", "setValueEventListener()");

        // Detaching first keeps repeated calls for the same node from leaving more than one
        // listener attached.
        ConnectionGate.removeListener(uid,deviceId);

        // A new instance is made after each successful removal, since removeListener sets the
        // field to null.
        if (ConnectionGate.signalListener == null) {
            ConnectionGate.signalListener = new SignalListener();
        }
        if (ConnectionGate.sessionMode==false) {
            FirebaseDatabase.getInstance().getReference()
                    .child("users").child(uid).child("devices").child(deviceId).child("signaling")
                    .addValueEventListener(ConnectionGate.signalListener);

        } else {
            // With no session id, no listener is attached and nothing reports that.
            if (ConnectionGate.sessionId != null) {
                FirebaseDatabase.getInstance().getReference()
                        .child("signaling").child(ConnectionGate.sessionId).child(deviceId)
                        .addValueEventListener(ConnectionGate.signalListener);

            }
        }
    }

    /**
     * Any exception is logged and swallowed. In that case the field is not set to null, so
     * registerSignal reuses the same instance.
     */
    public static void removeListener(String uid, String deviceId) {
        try {
            if (ConnectionGate.sessionMode==false) {
                CrashReporter.logField("GN_EzRTC_Signaling", "RemoveValueEventListener(): Remove Device Signaling");
                FirebaseDatabase.getInstance().getReference()
                        .child("users").child(uid).child("devices").child(deviceId).child("signaling")
                        .removeEventListener(ConnectionGate.signalListener);

            } else {
                if (ConnectionGate.sessionId != null) {
                    FirebaseDatabase.getInstance().getReference()
                            .child("signaling").child(ConnectionGate.sessionId).child(deviceId)
                            .removeEventListener(ConnectionGate.signalListener);
                }
            }
            ConnectionGate.signalListener = null;
        }
        catch (Exception e) {
            CrashReporter.logField("GN_EzRTC_Signaling", "RemoveValueEventListener() Error: "+e.getMessage());
        }
    }


    /**
     * The delete is asynchronous, so ready and pendingCount change when Firebase reports
     * completion, not when this method returns.
     */
    public static void clearSignal(String uid, String deviceId) {

        if (ConnectionGate.sessionMode==false) {
            FirebaseDatabase.getInstance().getReference().child("users").child(uid)
                    .child("devices").child(deviceId).child("signaling").removeValue(
                    new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            // Runs whether or not databaseError is set, so a failed delete still
                            // sets ready back to true.
                            ConnectionGate.ready = true;
                            ConnectionGate.pendingCount =0;
                            CrashReporter.logField("GN_EzRTC_Signaling", "RemoveSignalValue()");
                        }
                    });
        }
        else {
            if (ConnectionGate.sessionId != null) {
                FirebaseDatabase.getInstance().getReference().child("signaling")
                        .child(ConnectionGate.sessionId).child(deviceId).removeValue(
                        new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                ConnectionGate.ready = true;
                                ConnectionGate.pendingCount =0;
                            }
                        });
            }
        }
    }


    /**
     * The listener is detached before the delete, so this device does not observe its own
     * clearing.
     */
    public static void dispose(String userId, String deviceId) {
        CrashReporter.logField("GN_EzRTC_Signaling", "Dispose(): Signaling State");
        ConnectionGate.removeListener(userId, deviceId);
        ConnectionGate.clearSignal(userId, deviceId);
    }

    /**
     * The node holds one string such as {"type":"offer","payload":{...}}. setValue replaces any
     * earlier message, so only the latest one is there for SignalListener to read. org.json leaves
     * a null payload out of the JSON.
     */
    public static void sendSignal(String uid, String deviceId, String type, JSONObject payload)
            throws JSONException {
        // Set even when session mode has no sessionId and nothing is written.
        ConnectionGate.ready = false;

        JSONObject obj = new JSONObject();
        obj.put("type", type);
        obj.put("payload", payload);
        String msg = obj.toString();
        CrashReporter.logField("GN_EzRTC_Signaling", "SendSignaling(): " +type);
        if (ConnectionGate.sessionMode == false) {
            // No completion listener is attached, so write failures are not seen here.
            FirebaseDatabase.getInstance().getReference()
                    .child("users").child(uid).child("devices").child(deviceId).child("signaling").setValue(msg);
        } else {
            if (ConnectionGate.sessionId != null) {
                FirebaseDatabase.getInstance().getReference()
                        .child("signaling").child(ConnectionGate.sessionId).child(deviceId).setValue(msg);
            }
        }
    }
}

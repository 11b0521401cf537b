/*
 * Sends a CCTV connect request to another device of the same user through
 * users/{userId}/devices/{deviceId}/premium_connect, and lets a device watch its own such node.
 * sendCctvConnect bumps a connect counter via UserDatabase, then overwrites the target's node with
 * a JSON payload containing the sender, PIN, registration id, name, share indicator and COMMAND
 * CCTV_CONNECT. start subscribes this device's node and forwards every snapshot to the callback.
 * The static started flag allows one start across all instances until stop clears it.
 * clearConnectState deletes a device's node.
 */
package com.code.bluegeny.myhomeview.firebase.message;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.DataSnapshot;
import android.content.Context;

import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONException;
import org.json.JSONObject;

public class PremiumConnection {

    /**
     * Static guard shared by all instances; setStarted lets outside code change it directly.
     */
    public static boolean started = false;

    private PremiumCallback callback;
    private PremiumListener listener;
    public static void setStarted(boolean isStarted) { started = isStarted; }
    public static boolean isStarted() { return started; }

    /**
     * A repeated start is reported and ignored, so the callback passed on that call is never used.
     */
    public void start(String userId, String deviceId, PremiumCallback callback) {
        if(!started) {
            String logTag = "GN_FBPremiumConn";
            CrashReporter.logField(logTag, "Start(): set valuelistener");
            started = true;
            this.callback = callback;
            subscribe(userId, deviceId);
        } else {
            CrashReporter.reportPairIssue("GN_FBPremiumConn", "Start()", "Already initialized but called again!");
        }
    }

    private void subscribe(String userId, String deviceId) {
        // The null check keeps one listener per instance, even if started is reset through
        // setStarted.
        if(listener==null) {
            listener = new PremiumListener();
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference ref = database.getReference().child("users").child(userId).child("devices").child(deviceId).child("premium_connect");
            ref.addValueEventListener(listener);
        }
    }

    /**
     * userId and deviceId are rebuilt from context; they must name the same node start used for
     * removeEventListener to detach the listener.
     */
    private void unsubscribe(Context context) {
        String userId = new AppPrefs(context).getUserIdOrExit();
        String deviceId = DeviceUtils.getAndroidId(context);
        if(listener!=null) {
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference ref = database.getReference().child("users").child(userId).child("devices").child(deviceId).child("premium_connect");
            ref.removeEventListener(listener);
            listener = null;
        }
    }
    /**
     * deviceId may be any of the user's devices; removing the value drops a command that has not
     * been acted on.
     */
    public void clearConnectState(Context context, String deviceId) {
        String userId = new AppPrefs(context).getUserIdOrExit();
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference().child("users").child(userId).child("devices").child(deviceId).child("premium_connect");
        ref.removeValue();
    }
    /**
     * started is cleared for every instance, since the flag is static.
     */
    public void stop(Context context) {
        unsubscribe(context);
        started = false;
        callback = null;
    }

    /**
     * Overwrites the node, so a newer command replaces one the target has not yet read.
     */
    private void sendMessage(String userId, String deviceId, String connectCommand) {
        String logTag = "GN_FBPremiumConn";
        CrashReporter.logField(logTag, "SendMessage()");
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference().child("users").child(userId).child("devices").child(deviceId).child("premium_connect");
        ref.setValue((Object) connectCommand);
    }
    public void sendCctvConnect(Context context,
                                String gcmRegId,
                                String targetDeviceId,
                                String cctvPin,
                                String cctvName,
                                String shareIndicator
    ) {
        try {
            String logTag = "GN_FBPremiumConn";
            CrashReporter.logField(logTag, "CCTV_CONNECT()");

            AppPrefs appPrefs = new AppPrefs(context);
            String userId = appPrefs.getUserIdOrExit();
            // The counter is incremented before the payload is built and sent, so it counts the
            // attempt even if JSON building then fails.
            new UserDatabase().incrementFbConnect(userId);
            String deviceId = DeviceUtils.getAndroidId(context);

            JSONObject rootPayload = new JSONObject();
            rootPayload.put("FROM", deviceId);
            rootPayload.put("DEVICE_PIN", cctvPin);
            rootPayload.put("GCMREG_ID", gcmRegId);
            rootPayload.put("DEVICE_NAME", cctvName);
            rootPayload.put("IS_SHARE", shareIndicator);
            rootPayload.put("COMMAND", "CCTV_CONNECT");

            // Written to the target device's node, not this device's, so it reaches the listener
            // that target started.
            sendMessage(userId, targetDeviceId, rootPayload.toString());
        } catch (JSONException e) {
            CrashReporter.recordException(e);
        }
    }

    private class PremiumListener implements ValueEventListener {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // There is no exists() check, so deleting the node, as clearConnectState does, also
            // reaches the callback as an empty snapshot.
            if(callback != null) {
                callback.onPremiumChange(dataSnapshot);
            }
        }

        @Override
        public void onCancelled(DatabaseError error) {
            String logTag = "GN_FBPremiumConn";
            CrashReporter.logField(logTag, "DeviceMessage_ValueEventListener(): onCancelled()" + error.getMessage());
            CrashReporter.recordException(error.toException());
        }
    }

    public interface PremiumCallback {
        void onPremiumChange(DataSnapshot dataSnapshot);
    }
}

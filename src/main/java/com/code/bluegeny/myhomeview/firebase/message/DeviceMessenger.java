/*
 * Passes device-to-device messages for one user through the single value
 * users/{userId}/device_message. Each send overwrites that value with a JSON string holding FROM
 * (this device's Android ID) and MESSAGE (DEVICE_RELOAD or DELETED_DEVICE_CLOSE), so only the
 * latest message is kept. start attaches a value listener that hands each non-empty value to the
 * callback, and stop detaches it and drops the callback. Because a value listener sees every write
 * to the node, the sending device's own listener also receives its message, and FROM identifies
 * the sender.
 */
package com.code.bluegeny.myhomeview.firebase.message;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.DataSnapshot;
import android.content.Context;

import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceMessenger {

    /**
     * Replaced by each start and cleared by stop; the listener checks it before every delivery.
     */
    private DeviceMessageCallback callback;
    private DeviceMessageListener listener;

    /**
     * Calling start again swaps the callback, but the listener is attached only once per instance.
     */
    public void start(String userId, DeviceMessageCallback callback) {
        this.callback = callback;
        subscribe(userId);
    }

    private void subscribe(String userId) {
        // The null check keeps one listener per instance, so a second start with another userId
        // keeps listening on the first user's node.
        if(listener==null) {
            listener = new DeviceMessageListener();
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference ref = database.getReference().child("users").child(userId).child("device_message");
            ref.addValueEventListener(listener);
        }
    }

    /**
     * userId must name the same node given to start, since the listener is removed from the
     * reference built here.
     */
    private void unsubscribe(String userId) {
        if(listener!=null) {
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference ref = database.getReference().child("users").child(userId).child("device_message");
            ref.removeEventListener(listener);
            listener = null;
        }
    }

    public void stop(String userId) {
        unsubscribe(userId);
        callback = null;
    }

    /**
     * Fire-and-forget overwrite; the JSON payload is stored as a plain string, not as child
     * fields.
     */
    private void sendRaw(String userId, String command) {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference().child("users").child(userId).child("device_message");
        ref.setValue((Object) command);
    }
    /**
     * Same write as sendRaw, but the caller learns when it finishes, whether it succeeded or
     * failed.
     */
    private void sendRawAndNotify(String userId, String command, OnCompleteListener<Void> onCompleteListener) {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference().child("users").child(userId).child("device_message");
        ref.setValue((Object) command).addOnCompleteListener(onCompleteListener);
    }

    public void sendReload(Context context) {
        try {
            AppPrefs appPrefs = new AppPrefs(context);
            String userId = appPrefs.getUserIdOrExit();
            String deviceId = DeviceUtils.getAndroidId(context);

            JSONObject rootPayload = new JSONObject();
            rootPayload.put("FROM", deviceId);
            rootPayload.put("MESSAGE", "DEVICE_RELOAD");
            sendRaw(userId, rootPayload.toString());
        } catch (JSONException e) {
            CrashReporter.recordException(e);
        }
    }

    public void sendReloadAndNotify(Context context, OnCompleteListener<Void> onCompleteListener) {
        try {
            AppPrefs appPrefs = new AppPrefs(context);
            String userId = appPrefs.getUserIdOrExit();
            String deviceId = DeviceUtils.getAndroidId(context);

            JSONObject rootPayload = new JSONObject();
            rootPayload.put("FROM", deviceId);
            rootPayload.put("MESSAGE", "DEVICE_RELOAD");
            sendRawAndNotify(userId, rootPayload.toString(), onCompleteListener);
        } catch (JSONException e) {
            CrashReporter.recordException(e);
        }
    }

    public void sendDeletedDeviceClose(Context context, OnCompleteListener<Void> onCompleteListener) {
        try {
            AppPrefs appPrefs = new AppPrefs(context);
            String userId = appPrefs.getUserIdOrExit();
            String deviceId = DeviceUtils.getAndroidId(context);

            JSONObject rootPayload = new JSONObject();
            rootPayload.put("FROM", deviceId);
            rootPayload.put("MESSAGE", "DELETED_DEVICE_CLOSE");
            sendRawAndNotify(userId, rootPayload.toString(), onCompleteListener);
        } catch (JSONException e) {
            CrashReporter.recordException(e);
        }
    }

    private class DeviceMessageListener implements ValueEventListener {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // exists() skips the empty snapshot a deleted node produces, and callback is checked
            // because stop may have cleared it.
            if (dataSnapshot.exists() && callback != null) {
                callback.onMessage(dataSnapshot);
            }
        }
        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    }

    public interface DeviceMessageCallback {
        void onMessage(DataSnapshot dataSnapshot);
    }

    /** Camera mode of this device was stopped: the other devices reload their lists. */
    public void notifyCameraModeStopped(Context context) {
        sendReload(context);
    }
    // Delegates under the names the newer version's screens call (DeviceDataRemover).
    public void fetch(Context context, OnCompleteListener<Void> onCompleteListener) { sendReloadAndNotify(context, onCompleteListener); }
    /**
     * Detaches the listener only; the last stored message stays in the database.
     */
    public void remove(String userId) { stop(userId); }
}

/*
 * Exchanges short command strings among one user's devices through the single value
 * users/{userId}/icerenew_msg: RENEW_ICE, RESTART_CAMERA followed by a comma and a camera id, or
 * DELETED_DEVICE_CLOSE. start attaches one listener that forwards each non-empty value to the
 * callback and sets the static renewing flag; stop detaches it, deletes the node and clears the
 * flag. Each send overwrites the previous value, and removeAll lets a sender clear the node once
 * its write completes.
 */
package com.code.bluegeny.myhomeview.firebase.message;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.DataSnapshot;
import android.content.Context;

import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class RenewMessenger {
    /**
     * Static, so it is shared by all instances; start sets it and stop clears it.
     */
    public static boolean renewing = false;
    private RenewCallback callback;
    private RenewValueListener listener;

    /**
     * Calling start again swaps the callback, but the listener is attached only once, on the first
     * userId.
     */
    public void start(String userId, RenewCallback callback) {
        renewing = true;
        this.callback = callback;
        subscribe(userId);
    }

    private void subscribe(String userId) {
        if (listener == null ) {
            listener = new RenewValueListener();
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference ref = database.getReference().child("users").child(userId).child("icerenew_msg");
            ref.addValueEventListener(listener);
        }
    }

    /**
     * Leaves the listener field set; stop nulls it afterwards, so a later start can attach a new
     * listener.
     */
    private void unsubscribe(String userId) {
        if(listener != null) {
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference ref = database.getReference().child("users").child(userId).child("icerenew_msg");
            ref.removeEventListener(listener);
        }
    }

    public void removeAll(String userId) {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference().child("users").child(userId).child("icerenew_msg");
        ref.removeValue();
    }

    /**
     * Detaches before deleting the node; the empty value the deletion produces would be skipped by
     * the exists() check anyway.
     */
    public void stop(Context context) {
        String userId = new AppPrefs(context).getUserIdOrExit();
        unsubscribe(userId);
        removeAll(userId);
        callback = null;
        listener = null;
        renewing = false;
    }

    /**
     * The listener fires whether the write succeeded or failed.
     */
    private void sendMessage(String userId, String message, OnCompleteListener<Void> onCompleteListener) {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference ref = database.getReference().child("users").child(userId).child("icerenew_msg");
        ref.setValue((Object) message).addOnCompleteListener(onCompleteListener);
    }

    public void sendRenewIce(String userId, OnCompleteListener<Void> onCompleteListener) {
        sendMessage(userId, "RENEW_ICE", onCompleteListener);
    }

    public void sendRestartCamera(String userId, String cameraId , OnCompleteListener<Void> onCompleteListener) {
        // Example: camera id cam1 gives the string RESTART_CAMERA,cam1.
        sendMessage(userId, ("RESTART_CAMERA,"+cameraId), onCompleteListener);
    }

    public void sendDeletedDeviceClose(String userId, OnCompleteListener<Void> onCompleteListener) {
        sendMessage(userId, "DELETED_DEVICE_CLOSE", onCompleteListener);
    }

    private class RenewValueListener implements ValueEventListener {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // exists() skips the empty snapshot that removeAll produces, so clearing the node is
            // not delivered as a message.
            if(dataSnapshot.exists() && callback!=null) {
                callback.onMessage(dataSnapshot);
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    }

    public interface RenewCallback {
        void onMessage(DataSnapshot dataSnapshot);
    }
}

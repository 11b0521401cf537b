package com.code.bluegeny.myhomeview.firebase.message;

import android.content.Context;

import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.database.f;
import com.google.firebase.database.q;

public class RenewMessenger {
    /**
     * Static, so the flag is shared across all RenewMessenger instances. start() sets it and
     * stop() clears it.
     */
    public static boolean renewing = false;
    private RenewCallback callback;
    private RenewValueListener listener;

    public void start(String userId, RenewCallback callback) {
        renewing = true;
        this.callback = callback;
        subscribe(userId);
    }

    /**
     * Subscribes at most once per instance. Calling start() again only replaces the callback.
     */
    private void subscribe(String userId) {
        if (listener == null ) {
            listener = new RenewValueListener();
            f database = f.a();
            com.google.firebase.database.d ref = database.b().a("users").a(userId).a("icerenew_msg");
            ref.a(listener);
        }
    }

    /**
     * Leaves listener set. stop() clears it afterwards so a later start() can subscribe again.
     */
    private void unsubscribe(String userId) {
        if(listener != null) {
            f database = f.a();
            com.google.firebase.database.d ref = database.b().a("users").a(userId).a("icerenew_msg");
            ref.c(listener);
        }
    }

    public void removeAll(String userId) {
        f database = f.a();
        com.google.firebase.database.d ref = database.b().a("users").a(userId).a("icerenew_msg");
        ref.a();
    }

    /**
     * Order matters: unsubscribing before removeAll keeps the removal from reaching this
     * instance's callback.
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
     * All messages go to the single users/{userId}/icerenew_msg node that subscribe() uses.
     */
    private void sendMessage(String userId, String message, OnCompleteListener<Void> onCompleteListener) {
        f database = f.a();
        com.google.firebase.database.d ref = database.b().a("users").a(userId).a("icerenew_msg");
        ref.a((Object) message).addOnCompleteListener(onCompleteListener);
    }

    public void sendRenewIce(String userId, OnCompleteListener<Void> onCompleteListener) {
        sendMessage(userId, "RENEW_ICE", onCompleteListener);
    }

    public void sendRestartCamera(String userId, String cameraId , OnCompleteListener<Void> onCompleteListener) {
        // The camera id follows the first comma, e.g. "RESTART_CAMERA,3".
        sendMessage(userId, ("RESTART_CAMERA,"+cameraId), onCompleteListener);
    }

    public void sendDeletedDeviceClose(String userId, OnCompleteListener<Void> onCompleteListener) {
        sendMessage(userId, "DELETED_DEVICE_CLOSE", onCompleteListener);
    }

    private class RenewValueListener implements q {
        @Override
        public void onDataChange(com.google.firebase.database.b dataSnapshot) {
            // Events after stop() are dropped because callback is null by then.
            if(dataSnapshot.a() && callback!=null) {
                callback.onMessage(dataSnapshot);
            }
        }

        @Override
        public void onCancelled(com.google.firebase.database.c databaseError) {
        }
    }

    public interface RenewCallback {
        void onMessage(com.google.firebase.database.b dataSnapshot);
    }
}

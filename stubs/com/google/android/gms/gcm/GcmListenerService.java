package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.GcmDelivery;

/**
 * Stand-in for play-services-gcm's GcmListenerService: the app's subclass, declared in the manifest
 * for the action {@link GcmDelivery#ACTION_RECEIVE}, is started with one Intent per message that
 * the push relay held for this device ({@link GcmDelivery}). As the real one, it calls
 * {@link #onMessageReceived} on a worker thread, with the sender and the message's data.
 */
public abstract class GcmListenerService extends Service {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && GcmDelivery.ACTION_RECEIVE.equals(intent.getAction())) {
            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            String from = data.getString(GcmDelivery.EXTRA_FROM);
            data.remove(GcmDelivery.EXTRA_FROM);
            worker.execute(() -> onMessageReceived(from, data));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    /** A message for this device: {@code from} is the sender id, {@code data} the message's data (string values). */
    public void onMessageReceived(String from, Bundle data) {
    }

    /** Never called here: the relay deletes no pending messages. */
    public void onDeletedMessages() {
    }

    /** Never called here: the app sends no upstream messages. */
    public void onMessageSent(String msgId) {
    }

    /** Never called here: the app sends no upstream messages. */
    public void onSendError(String msgId, String error) {
    }
}

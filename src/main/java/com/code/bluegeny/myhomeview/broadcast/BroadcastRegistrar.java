/*
 * Routes in-app events through LocalBroadcastManager: the nested sender's static methods each post
 * an Intent carrying one action string, and a registrar instance subscribes one receiver to a
 * fixed set of action strings and later removes it. Senders and receiver share only those strings,
 * so an action reaches the receiver only if it is spelled identically in both places. unregister
 * relies on the receiver stored by register, so register must come first.
 */
package com.code.bluegeny.myhomeview.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BroadcastRegistrar {
    /**
     * Receiver last passed to register; null before registration and after unregister, which is
     * how unregister tells whether there is anything to remove.
     */
    private BroadcastReceiver receiver;

    // Local broadcast senders
    public static class BroadcastSender {

        public static void sendReloadList( Context context ){
            // Each sender delivers only within this app's process, to receivers registered with
            // LocalBroadcastManager for the same action, such as the filter built in register.
            Intent intent = new Intent( "DLF_RELOAD_LIST" );
            LocalBroadcastManager.getInstance( context ).sendBroadcast( intent );

        }

        public static void sendUpdateCredit(Context context)
        {
            Intent intent = new Intent( "DLF_UPDATE_CREDIT" );
            LocalBroadcastManager.getInstance( context ).sendBroadcast( intent );
        }

        public static void sendCloseRtcProgbar(Context context)
        {
            Intent intent = new Intent( "DLF_CLOSE_RTC_PROGBAR" );
            LocalBroadcastManager.getInstance( context ).sendBroadcast( intent );
        }

        public static void sendCloseRemoteProgbar (Context context)
        {
            Intent intent = new Intent( "DLF_CLOSE_REMOTE_PROGBAR" );
            LocalBroadcastManager.getInstance( context ).sendBroadcast( intent );
        }
    }


    public BroadcastRegistrar() {

    }

    // Register the receiver for all local broadcast actions
    public void register( Context context, BroadcastReceiver receiver ){
        // Only the latest receiver is kept, so call unregister before registering another; an
        // earlier one would otherwise stay registered with no reference left here to remove it.
        this.receiver = receiver;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( "DLF_RELOAD_LIST" );
        intentFilter.addAction( "DLF_RELOAD_SNAPVIEW" );
        intentFilter.addAction( "DLF_UPDATE_ALL_COUNTINFO" );
        intentFilter.addAction( "DLF_UPDATE_DEVICE_DATA" );
        intentFilter.addAction( "DLF_CLOSE_RTC_PROGBAR" );
        intentFilter.addAction( "UPDATE_DEVICE_DATA_MAC" );
        intentFilter.addAction( "DLF_UPDATE_TODAYCONNECT" );
        intentFilter.addAction( "DLF_UPDATE_CREDIT" );
        intentFilter.addAction( "DLF_CLOSE_REMOTE_PROGBAR" );

        LocalBroadcastManager.getInstance(context).registerReceiver(this.receiver, intentFilter);

    }


    public void unregister(Context context ) {
        // With no stored receiver this does nothing, so a second call after a successful
        // unregister has no effect.
        if( receiver != null){
            LocalBroadcastManager.getInstance( context ).unregisterReceiver( receiver );
            this.receiver = null;
        }
    }

}

/*
 * Wraps LocalBroadcastManager for the periodic monitoring screen. register attaches a single
 * receiver to the four PrdFilters actions, unregister detaches it, and the static send methods
 * broadcast each action within the app process. startActivity opens the monitoring activity in a
 * fresh task. PhotoReportSender broadcasts an action outside PrdFilters, so the receiver
 * registered here does not get it.
 */
package com.code.bluegeny.myhomeview.activity.prd_monitoring;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ReceiverManager
{
    private String tag = "GN_MAINSERV_BRCST" ;
    private BroadcastReceiver receiver;

    /**
     * Only the first receiver is kept; later calls are ignored until unregister clears it, so no
     * receiver is registered twice.
     */
    public void register(Context context, BroadcastReceiver receiver)
    {
        if (this.receiver == null)
        {
            this.receiver = receiver;
            IntentFilter filter = new IntentFilter();
            filter.addAction(PrdFilters.stopFilter);
            filter.addAction(PrdFilters.restartFilter);
            filter.addAction(PrdFilters.restartCamFilter);
            filter.addAction(PrdFilters.dimmerStartFilter);
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        }
    }


    /**
     * Does nothing when no receiver is registered, so calling it twice is harmless.
     */
    public void unregister(Context context)
    {
        if (receiver != null)
        {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            receiver = null;
        }
    }

    //------------------------------------------------------
    // Filters
    //------------------------------------------------------
    public interface PrdFilters
    {
        /**
         * These action strings must match between the senders below and the filter built in
         * register.
         */
        String stopFilter = "FILTER_STOP_PRD";
        String restartFilter = "FILTER_RESTART_PRD";
        String restartCamFilter = "FILTER_RESTART_CAM_PRD";
        String dimmerStartFilter = "FILTER_TURN_ON_DIM";
    }

    //------------------------------------------------------
    // Message
    //------------------------------------------------------
    public static void startActivity(Context context)
    {
        Intent intent = new Intent(context, Prd_Monitoring_Activity.class);
        // NEW_TASK lets a non-activity context start the activity, and CLEAR_TASK first removes
        // any activities already in that task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void sendStopBroadcast(Context context)
    {
        Intent intent = new Intent(PrdFilters.stopFilter);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendRestartBroadcast(Context context)
    {
        Intent intent = new Intent(PrdFilters.restartFilter);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendRestartCamBroadcast(Context context)
    {
        Intent intent = new Intent(PrdFilters.restartCamFilter);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendTurnOnDimBroadcast(Context context){
        Intent intent = new Intent(PrdFilters.dimmerStartFilter);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static class PhotoReportSender {
        public static void sendPhotoReportNotification(Context context)
        {
            Intent intent = new Intent("FILTER_START_PHOTOREPORT_NOTI");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}

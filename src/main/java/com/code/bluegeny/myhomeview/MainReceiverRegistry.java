/*
 * Routes in-process messages to the main screen through LocalBroadcastManager. A caller registers
 * one receiver for the four MainNavigator action strings and later unregisters it through the same
 * registry. sendUpgradePremium and onPurchased broadcast the upgrade action. openMainActivity
 * restarts the main screen in a fresh task.
 */
package com.code.bluegeny.myhomeview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MainReceiverRegistry {
    private String tag = "GN_MainAct_Brcst";
    private BroadcastReceiver receiver;

    public void registerReceiver(Context context, BroadcastReceiver receiver) {
        // Only the latest receiver is kept. Registering twice without unregistering leaves the
        // first receiver registered with no reference left to remove it.
        this.receiver = receiver;

        IntentFilter filter = new IntentFilter();
        filter.addAction(MainNavigator.MainAct_BROADCAST_ID);
        filter.addAction(MainNavigator.MainAct_RestartCCTV);
        filter.addAction(MainNavigator.MainAct_UpgradePremium);
        filter.addAction(MainNavigator.MainAct_DeletePremium);

        LocalBroadcastManager.getInstance(context).registerReceiver(this.receiver, filter);
    }

    public void unregisterReceiver(Context context) {
        // The null check makes a second call, or a call made before registering, do nothing.
        if( this.receiver != null ) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            this.receiver = null;
        }
    }

    public static class MainNavigator{
        public static final String MainAct_UpgradePremium = "MAIN_UPGRADE_PREMIUM";
        public static final String MainAct_DeletePremium = "MAIN_DELETE_PREMIUM";


        public static final String MainAct_BROADCAST_ID = "MAIN_SNACKBAR_MESSAGE";
        public static final String MainAct_RestartCCTV = "MAIN_SHOW_RESTART_CCTV_DIALOG";

        public static void openMainActivity(Context context){
            Intent intent = new Intent(context, MainActivity.class);
            // CLEAR_TASK together with NEW_TASK removes every activity in the task before
            // MainActivity starts, so the back stack holds only the main screen.
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_NEW_TASK
            );
            context.startActivity(intent);

        }

        /** Under the name the newer version's screens call (ActivityNavigator.Tracker). */
        public static void onPurchased(Context context){ sendUpgradePremium(context); }

        /**
         * Because it is sent through LocalBroadcastManager, the action reaches only receivers
         * registered in this process, such as one added by registerReceiver.
         */
        public static void sendUpgradePremium(Context context){
            Intent intent = new Intent(MainAct_UpgradePremium);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}

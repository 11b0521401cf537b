/*
 * Reacts to connectivity-change broadcasts, sending heartbeats on every one. While
 * MainActivity_Service runs, a disconnect increments a static counter. If network notices are
 * enabled (they default to on), it also shows a notification that carries the counter and opens
 * the network-error dialog when that dialog is not already visible. A connect is acted on only
 * after at least one counted disconnect: it logs an analytics event, stores the network type,
 * closes the dialog and sends a throttled Wi-Fi reconnect broadcast. The static fields keep this
 * state across receiver instances in one process, and resetDisconnectCount clears the counter.
 */
package com.code.bluegeny.myhomeview.broadcast_receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.activity.network_error.Network_Error_Dialog;
import com.code.bluegeny.myhomeview.activity.network_error.NetworkErrorReceivers;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;
import com.code.bluegeny.myhomeview.mainactivity_service.MainActivity_Service;
import com.code.bluegeny.myhomeview.mainactivity_service.ReceiverRegistrar;
import com.code.bluegeny.myhomeview.notification.SimpleNotifier;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private static String logTag = "GN_NetworkConnect";
    /**
     * The same ID is passed for every disconnect notice, together with the running count.
     */
    private static int disconnectNotificationId = 5484;
    /**
     * Counts the disconnects seen while the service runs. A connect is handled only while this is
     * above zero, and nothing here resets it; only resetDisconnectCount does.
     */
    private static int disconnectCount = 0;
    private static boolean reconnectFlag = false;
    /**
     * elapsedRealtime of the last reconnect broadcast. Because it starts at 0, the first broadcast
     * passes only once the device has been up more than five minutes; at 200 s uptime, 200000 >
     * 300000 is false.
     */
    private static long lastReconnectTime = 0;

    public static void resetDisconnectCount(){
        disconnectCount=0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            DeviceUtils.sendHeartbeats(context);

            // Reads the networkInfo extra; when it is null, neither branch runs.
            NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");

            if(disconnectCount > 0 && networkInfo != null &&
                    networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED){
                if(MainActivity_Service.isRunning) {
                    CrashReporter.logField(logTag, "Network Connected: Connected");

                    String userId = new AppPrefs(context).getUserId();
                    // Without a stored user ID, the rest of the connect handling is skipped,
                    // including closing the dialog and the reconnect broadcast.
                    if(userId == null) return;

                    AnalyticsLogger.logCustomString("WIFI_DISONNECTED", "USER_ID", userId);

                    MainActivity_Service.cameraId = DeviceUtils.getNetworkType(context);

                    if(new SettingsStore(context).getBoolean(SettingsStore.SettingKeys.networkNoticeKey, true)) {


                        // Closes the error dialog that the disconnect branch may have opened.
                        if (Network_Error_Dialog.isDialogVisible())
                            NetworkErrorReceivers.NetworkErrorBroadcasts.sendCloseAction(context);

                        // Limits the reconnect broadcast to once every five minutes.
                        if(SystemClock.elapsedRealtime() - lastReconnectTime > 300*1000){
                            // The timestamp moves only when a broadcast is actually sent, so the
                            // window counts from the last sent broadcast. For example, reconnects
                            // at 600 s and 780 s of uptime give 180000 ms, and the second is
                            // suppressed.
                            lastReconnectTime = SystemClock.elapsedRealtime();
                            ReceiverRegistrar.BroadcastSender.sendWifiReconnect(context);
                        }
                    }
                }
            }
            else if(networkInfo != null && networkInfo.
                    getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED){
                if(MainActivity_Service.isRunning) {
                    CrashReporter.logField(logTag, "Network Connected: Disconnected");
                    // Incremented before the notice is built, so the first disconnect shows a
                    // count of 1.
                    disconnectCount++;

                    if(new SettingsStore(context).getBoolean(SettingsStore.SettingKeys.networkNoticeKey, true)){

                        String title = context.getString(R.string.notiwarn_wifi_title);
                        String message = context.getString(R.string.notiwarn_wifi_msg, DeviceUtils.getDateTimeDotted());

                        SimpleNotifier noti = new SimpleNotifier();
                        noti.showNoticeWithIcon(context, title, message, disconnectNotificationId, disconnectCount);

                        // Opened only when no dialog is showing, so repeated disconnects do not
                        // stack dialogs.
                        if(!Network_Error_Dialog.isDialogVisible())
                            NetworkErrorReceivers.NetworkErrorBroadcasts.startDialog(context);
                    }
                }
            }
        }
    }
}

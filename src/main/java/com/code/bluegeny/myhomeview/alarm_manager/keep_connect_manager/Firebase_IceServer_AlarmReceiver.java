/*
 * Runs on each alarm broadcast to refresh Ice Server information while camera mode is on. If
 * camera mode is off, it returns at once and does not schedule another alarm. Otherwise it calls
 * MainServiceHelper.iceRenewer.renew only when the network is available, the connect dialog
 * activity is not alive and SessionManager reports no connection in progress.
 */
package com.code.bluegeny.myhomeview.alarm_manager.keep_connect_manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.code.bluegeny.myhomeview.activity.CCTV_Connect_Dialog_Activity;
import com.code.bluegeny.myhomeview.mainactivity_service.MainActivity_Service;
import com.code.bluegeny.myhomeview.mainactivity_service.MainServiceHelper;

import util.AppLog;
import util.AppUtils;

import session.SessionManager;

import alarm.AlarmScheduler;

/*
카메라 모드에서 연결 중이 아닐 때 Ice Server 정보를 갱신하고
알람을 다시 등록한다.
*/

public class Firebase_IceServer_AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "GN_EzRTC_IceServ_AlmRec";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!MainActivity_Service.cameraMode) {
            AppLog.warn(TAG, "No Camera Mode, Stop!");
            return;
        }
        else if (!AppUtils.isNetworkAvailable(context)) {
            AppLog.info(TAG, "onReceived(): No Internet, " +
                    "Start Alarm again");
        }
        else if (!CCTV_Connect_Dialog_Activity.isActivityAlive() &&
                !SessionManager.isConnecting()) {
            AppLog.debug(TAG, "onReceived(): Renew Ice");
            if (MainActivity_Service.cameraMode) {
                MainServiceHelper.iceRenewer.renew(context);
            }
        }else {
            AppLog.info(TAG, "onReceived(): Now Connecting, Do Nothing");
        }

        // Every branch except the camera-mode-off return reaches this call, so the alarm repeats
        // even when this run skipped the renewal.
        AlarmScheduler.schedule(context);
    }
}

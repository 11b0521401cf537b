/*
 * On each alarm, refreshes the ICE servers only when camera mode is running, the network is up,
 * and no connection dialog or signaling session is active. It then schedules the alarm again, so
 * the check repeats.
 */
package com.code.bluegeny.myhomeview.activity.camera_mode.helper.keep_connect_manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.code.bluegeny.myhomeview.activity.camera_mode.standby_mode.CCTV_Connect_Dialog_Activity;
import com.code.bluegeny.myhomeview.cameramode_service.CameraServiceHelpers;
import com.code.bluegeny.myhomeview.cameramode_service.MainActivity_Service;

import alarm.IceServerAlarm;

import util.AppLog;
import util.AppUtils;

import signaling.SignalingSession;

// 연결 중이 아니면 Ice server를 갱신하고, Alarm을 다시 등록한다.
public class Firebase_IceServer_AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Returning here skips the re-arm at the end, so the alarm chain stops once camera mode is
        // off.
        if (!MainActivity_Service.isRunning) {
            AppLog.logWarn("GN_EzRTC_IceServ_AlmRec", "No Camera Mode, Stop!");
            return;
        }

        if (!AppUtils.isNetworkAvailable("GN_EzRTC_IceServ_AlmRec", context)) {
            AppLog.logInfo("GN_EzRTC_IceServ_AlmRec", "onReceived(): No Internet, Start Alarm again");
        }
        else if ( CCTV_Connect_Dialog_Activity.isConnecting() == false && SignalingSession.isActive() == false) {
            AppLog.logImportant("GN_EzRTC_IceServ_AlmRec", "onReceived(): Renew Ice");
            if( MainActivity_Service.isRunning ) {
                CameraServiceHelpers.CameraModeStopper.renewIceServers(context);
            }
        }else{
            AppLog.logInfo("GN_EzRTC_IceServ_AlmRec", "onReceived(): Now Connecting, Do Nothing");
        }

        // All three branches reach this call (no network, renewed, or busy connecting), so a
        // skipped renewal is tried again on the next alarm.
        IceServerAlarm.start(context);
    }

}

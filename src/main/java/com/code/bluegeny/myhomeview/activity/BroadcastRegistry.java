package com.code.bluegeny.myhomeview.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * BroadcastReceiver 등록/해제를 캡슐화하는 클래스.
 *
 * register(): 필터 생성 + LocalBroadcastManager에 등록
 * unregister(): LocalBroadcastManager에서 해제 + 수신기 참조 정리
 */
public class BroadcastRegistry {
    // 등록 중인 수신기 참조 (unregister 시 사용)
    private BroadcastReceiver receiver;

    public BroadcastRegistry() {
    }

    /**
     * BroadcastReceiver를 LocalBroadcastManager에 등록.
     *
     * 등록하는 Intent 액션:
     * - Activity_CLOSE
     * - Sound_Prg
     * - Sound_Finish
     * - CV_RESTART_CAMMODE
     * - ACTION_NIGHTVISION_OFF
     * - ACTION_NIGHTMODE_ON
     */
    public void register(Context context, BroadcastReceiver listener) {
        // Only one receiver is tracked. Registering again overwrites the reference, and
        // unregister() then releases only the latest one.
        this.receiver = listener;

        IntentFilter filter = new IntentFilter();
        filter.addAction("Activity_CLOSE");
        filter.addAction("Sound_Prg");
        filter.addAction("Sound_Finish");
        filter.addAction("CV_RESTART_CAMMODE");
        filter.addAction("ACTION_NIGHTVISION_OFF");
        filter.addAction("ACTION_NIGHTMODE_ON");

        // Local broadcasts reach only receivers in this app process that registered through the
        // same manager.
        LocalBroadcastManager.getInstance(context). registerReceiver(receiver, filter);
    }

    /**
     * 등록된 BroadcastReceiver 해제.
     */
    public void unregister(Context context) {
        // The reference is cleared after unregistering, so a second call does nothing.
        if (receiver != null) {
            LocalBroadcastManager. getInstance(context).unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * 야간 모드 관련 액션을 로컬 브로드캐스트로 전송.
     */
    public static class NightModeBroadcaster {
        public static void sendNightModeOn(Context context) {
            Intent intent = new Intent("ACTION_NIGHTMODE_ON");
            // Both actions sent here are in register()'s filter, so a receiver registered there
            // gets them.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        public static void sendNightVisionOff(Context context) {
            Intent intent = new Intent("ACTION_NIGHTVISION_OFF");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}

/*
 * Receives completion from VideoUriRecorder and clears the activity's recorder reference in every
 * case. It posts UriRecordFinishTask with the saved Uri only when the recording was not cancelled
 * and the activity is neither finishing nor destroyed.
 */
package com.code.bluegeny.myhomeview.activity.cctv_view;

import android.net.Uri;

import i4.VideoUriRecorder;

import m4.AppLog;
import m4.AppUtils;

class UriRecordListener implements VideoUriRecorder.Callback {
    final CCTV_view_Activity activity;
    UriRecordListener(CCTV_view_Activity activity){
        this.activity = activity;
    }

    @Override
    public void onError(String s) {}

    @Override
    public void onComplete(boolean isCancelled, Uri uri) {
        AppLog.info("GN_CCTV_view_Act", "Video Record: onComplete()");
        activity.recorder = null;

        if (!activity.isFinishing() && !activity.isDestroyed() && !isCancelled) {
            AppUtils.writeLog("GN_CCTV_Rec", "ezRTC_videoAudioRecording.onComplete()");
            activity.runOnUiThread(new UriRecordFinishTask(this, uri));
        }
    }
}

/*
 * Receives completion from VideoFileRecorder and clears the activity's legacyRecorder. It
 * registers the .mp4 path with the media scanner even for a cancelled recording, and posts
 * FileRecordFinishTask to the UI thread only when the recording was not cancelled and the activity
 * is still alive.
 */
package com.code.bluegeny.myhomeview.activity.cctv_view;

import android.media.MediaScannerConnection;

import i4.VideoFileRecorder;

import java.io.File;

import m4.AppLog;
import m4.AppUtils;

class FileRecordListener implements VideoFileRecorder.Callback {
    final CCTV_view_Activity activity;
    FileRecordListener(CCTV_view_Activity activity){
        this.activity = activity;
    }

    @Override
    public void onError(String errormsg) {
    }
    @Override
    public void onComplete(boolean isCancelled, File file) {
        AppLog.info("GN_CCTV_view_Act", "Video Record: onComplete()");
        activity.legacyRecorder = null;

        // The scanned and displayed path is the recorder's file path with .mp4 added, e.g. a path
        // ending in rec becomes rec.mp4.
        String filepath = file.getPath()+".mp4";
        MediaScannerConnection.scanFile(activity.getApplicationContext(), new String[]{filepath}, null, null);

        if (!activity.isFinishing() && !activity.isDestroyed() && !isCancelled) {
            AppUtils.writeLog("GN_CCTV_Rec", "ezRTC_videoAudioRecording.onComplete()");
            activity.runOnUiThread(new FileRecordFinishTask(this, filepath));
        }
    }
}

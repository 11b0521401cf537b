/*
 * Runs on the UI thread after a recording saved to a content Uri ends: it resets the record
 * controls, then asks the content resolver for a thumbnail of that Uri and takes a non-null result
 * as proof that the video was stored. On success it shows the animated preview, which opens
 * playback through UriThumbnailOpenListener, and toasts. A null thumbnail toasts failure and logs
 * analytics with device model, frame size and user id, without a file size. Separate try blocks
 * keep a preview failure from skipping the failure check.
 */
package com.code.bluegeny.myhomeview.activity.cctv_view;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Size;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.code.bluegeny.myhomeview.R;

import m4.Analytics;
import m4.AccountStore;
import m4.AppUtils;
import m4.CrashReporter;

class UriRecordFinishTask implements Runnable{
    /**
     * Listener that queued this task; its activity is the screen that every step updates.
     */
    final UriRecordListener parent;
    final Uri uri;
    UriRecordFinishTask(UriRecordListener parent, Uri uri){
        this.parent = parent;
        this.uri = uri;
    }


    @Override
    public void run() {
        AppUtils.writeLog("GN_CCTV_Rec", "ezRTC_videoAudioRecording.onComplete() runOnUiThread");
        parent.activity.recordButton.setEnabled(true);
        parent.activity.recordButton.setImageResource(R.drawable.ic_record_white_55px);

        // Stop Recording timer
        parent.activity.recordTimer.stop();

        parent.activity.setRecordingLayout(false);

        Bitmap thumb = null;

        try {
            // If loadThumbnail throws, thumb stays null and the next block reports a failed
            // recording; the 96x96 Size is the requested bound for the bitmap.
            thumb = parent.activity.getContentResolver().loadThumbnail(uri, new Size(96, 96), null);
            if (thumb != null) {
                // 썸네일이 있으면 저장된 것 (?)
                if (parent.activity.thumbnailView != null) {
                    parent.activity.thumbnailShown = true;
                    Animation slideUp = AnimationUtils.loadAnimation(parent.activity, R.anim.bounce);

                    parent.activity.thumbnailView.setImageBitmap(thumb);
                    parent.activity.thumbnailView.setVisibility(View.VISIBLE);
                    parent.activity.thumbnailFrame.setVisibility(View.VISIBLE);
                    parent.activity.thumbnailView.setOnClickListener(new UriThumbnailOpenListener(this));
                    parent.activity.thumbnailView.startAnimation(slideUp);
                    parent.activity.thumbnailFrame.startAnimation(slideUp);
                }

                // Toasts are skipped once the activity is finishing or destroyed.
                if (!parent.activity.isDestroyed() && !parent.activity.isFinishing()) {
                    Toast.makeText(parent.activity, parent.activity.getString(R.string.recording_finish_msg), Toast.LENGTH_SHORT).show();
                }
            }
        }catch (Exception e){
            CrashReporter.report("GN_CCTV_view_Act", e);
        }


        try {
            if (thumb == null) {  //Video Record Fail
                if (!parent.activity.isDestroyed() && !parent.activity.isFinishing()) {
                    Toast.makeText(parent.activity, parent.activity.getString(R.string.recording_fail_msg), Toast.LENGTH_SHORT).show();
                }
                // Resolution text joins CCTV_view_Activity's static frame fields, e.g. 1280 and
                // 720 give 1280x720.
                String videoRes = CCTV_view_Activity.frameWidth + "x" + CCTV_view_Activity.frameHeight;
                AccountStore accountStore = new AccountStore(parent.activity);
                String userId = accountStore.getUserId();
                Analytics.logEvent("VIDEO_RECORD_FAIL",
                        new String[]{"DEVICE_MODE","VIDEO_RESOL","USER_ID"},
                        new String[]{AppUtils.getDeviceModel(),videoRes,userId});
            }
        }catch (Exception e){
            CrashReporter.report("GN_CCTV_view_Act", e);
        }
    }
}

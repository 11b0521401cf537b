/*
 * Runs on the UI thread after a file recording ends: it resets the record controls, then treats a
 * micro thumbnail made from the saved file as proof that the file was stored. With a thumbnail it
 * shows the animated preview, which opens playback through ThumbnailOpenListener, and toasts
 * success. Without one it toasts failure and logs analytics that include the file size. The two
 * stages have separate try blocks, so a failure while showing the preview cannot skip the failure
 * check.
 */
package com.code.bluegeny.myhomeview.activity.cctv_view;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.code.bluegeny.myhomeview.R;

import java.io.File;

import m4.Analytics;
import m4.AccountStore;
import m4.AppUtils;
import m4.CrashReporter;

class FileRecordFinishTask implements Runnable{
    /**
     * Listener that queued this task; its activity is the screen that every step updates.
     */
    final FileRecordListener parent;
    /**
     * Video file path, already carrying the .mp4 suffix that FileRecordListener appends.
     */
    final String path;
    FileRecordFinishTask(FileRecordListener parent, String path){
        this.parent = parent;
        this.path = path;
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

        // An exception from createVideoThumbnail leaves thumb null, so the next block counts the
        // recording as failed; an exception later in this block keeps the thumbnail and skips the
        // failure report.
        try {
            thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);

            if (thumb != null) {
                // 썸네일이 있으면 저장된 것 (?)
                int h = thumb.getHeight();
                int w = thumb.getWidth();

                if (parent.activity.thumbnailView != null) {
                    parent.activity.thumbnailShown = true;
                    Animation slideUp = AnimationUtils.loadAnimation(parent.activity, R.anim.bounce);

                    parent.activity.thumbnailView.setImageBitmap(thumb);
                    parent.activity.thumbnailView.setVisibility(View.VISIBLE);
                    parent.activity.thumbnailFrame.setVisibility(View.VISIBLE);
                    parent.activity.thumbnailView.setOnClickListener(new ThumbnailOpenListener(this));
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
            File file = new File(path);
            boolean isEx = file.exists();
            // Size in whole KiB by integer division, e.g. 5,000,000 bytes gives 4882; length
            // reports 0 for a missing file, so the exists check replaces that with -1 to tell the
            // two cases apart.
            long fsize = file.length() / 1024;
            if(!isEx) fsize = -1;

            if (thumb == null) {  //Video Record Fail
                if (!parent.activity.isDestroyed() && !parent.activity.isFinishing()) {
                    Toast.makeText(parent.activity, parent.activity.getString(R.string.recording_fail_msg), Toast.LENGTH_SHORT).show();
                }
                String videoRes = CCTV_view_Activity.frameWidth + "x" + CCTV_view_Activity.frameHeight;
                AccountStore accountStore = new AccountStore(parent.activity);
                String userId = accountStore.getUserId();
                Analytics.logEvent("VIDEO_RECORD_FAIL",
                        new String[]{"DEVICE_MODE","VIDEO_RESOL","USER_ID"},
                        new String[]{AppUtils.getDeviceModel(),videoRes,userId});
                Analytics.logValue("VIDEO_RECORD_FAIL",
                        "FILE_SIZE",
                        fsize);
            }
        }catch (Exception e){
            CrashReporter.report("GN_CCTV_view_Act", e);
        }
    }
}

/*
 * Click handler on the recording preview: it sets the activity's openingVideo flag and launches
 * VideoPlay_CCTV_Activity with the path held by the owning FileRecordFinishTask.
 */
package com.code.bluegeny.myhomeview.activity.cctv_view;

import android.view.View;

import com.code.bluegeny.myhomeview.activity.VideoPlay_CCTV_Activity;

class ThumbnailOpenListener implements View.OnClickListener {
    final FileRecordFinishTask task;
    ThumbnailOpenListener(FileRecordFinishTask task){
        this.task = task;
    }
    @Override
    public void onClick(View view) {
        task.parent.activity.openingVideo = true;
        VideoPlay_CCTV_Activity.Launcher.launch(task.parent.activity, task.path);
    }
}

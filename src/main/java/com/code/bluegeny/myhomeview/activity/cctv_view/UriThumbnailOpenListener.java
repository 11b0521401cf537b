/*
 * Click handler on the recording preview: it sets the activity's openingVideo flag and launches
 * VideoPlay_CCTV_Activity_AndroidQ with the content Uri held by the owning UriRecordFinishTask.
 */
package com.code.bluegeny.myhomeview.activity.cctv_view;

import android.view.View;

import com.code.bluegeny.myhomeview.activity.VideoPlay_CCTV_Activity_AndroidQ;

class UriThumbnailOpenListener implements View.OnClickListener {
    final UriRecordFinishTask task;
    UriThumbnailOpenListener(UriRecordFinishTask task){
        this.task = task;
    }
    @Override
    public void onClick(View view) {
        task.parent.activity.openingVideo = true;
        VideoPlay_CCTV_Activity_AndroidQ.Launcher.launch(task.parent.activity, task.uri);
    }
}

/*
 * AsyncTask that passes buffered frames and their timestamps to a VideoEncoder, in order, on a
 * background thread. It publishes the index of each frame after writing it and stops early when
 * cancelled. The two lists are parallel: timestamps.get(i) belongs to frames.get(i). Subclasses
 * override reportProgress and finish, which AsyncTask calls on the UI thread.
 */
package com.code.bluegeny.myhomeview.motion;

import android.os.AsyncTask;

import com.code.bluegeny.myhomeview.encoder.VideoEncoder;

import java.util.ArrayList;

public class FrameWriteTask extends AsyncTask<Void, Integer, Void> {
    private VideoEncoder writer;
    private ArrayList<byte[]> frames;
    private ArrayList<Long> timestamps;

    /**
     * The lists are stored by reference, so they must not change while the task runs.
     */
    public FrameWriteTask(VideoEncoder writer, ArrayList<byte[]> frames, ArrayList<Long> timestamps) {
        this.writer = writer;
        this.frames = frames;
        this.timestamps = timestamps;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        for(int i = 0; i < frames.size(); i ++) {
            writer.encodeFrame(frames.get(i), timestamps.get(i));
            publishProgress(i);

            // Cancellation is checked after each write, so the current frame is always finished; a
            // cancelled task gets onCancelled instead of onPostExecute, so finish is not called.
            if(isCancelled())
                break;
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        reportProgress(values);
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        finish(result);
    }

    /** Progress on the UI thread, for the screens that show it. */
    protected void reportProgress(Integer... values) {
    }

    /** All frames are written, on the UI thread. */
    protected void finish(Void result) {
    }
}

/*
 * Writes bitmaps as PNG files into one of two folders under the shared pictures directory, and
 * reads one back scaled. saveImage and saveImageWithListener each run the write in an AsyncTask.
 * The directory is created and the file written and announced to the media scanner on a background
 * thread. The outcome then reaches the caller on the main thread, either as a boolean through the
 * inherited one-shot callback or as a File through a SaveListener. fileName is shared state: each
 * task captures it when created, while loadScaledBitmap reads the SeeCiTV file named by its
 * current value.
 */
package com.code.bluegeny.myhomeview.snapshot;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SnapshotSaver extends SaveCallbackHolder {
    private static String logTag = "ImageSaver";
    private Context context;
    /**
     * Default name, used until setFileName changes it; a change applies to saves started and loads
     * made afterwards.
     */
    private String fileName = "image.png";
    public SaveListener listener;

    /**
     * Receives the file a snapshot was saved to.
     */
    public interface SaveListener {
        void onSaved(File file);
    }

    public SnapshotSaver(Context context) {
        this.context = context;
    }

    /**
     * Returns this so that setting the name and starting a save can be chained.
     */
    public SnapshotSaver setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    /**
     * Saves the bitmap as PNG into the SeeCiTV pictures directory and reports completion to the callback.
     *
     * @param bitmap the bitmap
     * @param callback the callback
     */
    public void saveImage(Bitmap bitmap, ResultCallback callback) {
        // Replaces any callback still pending from an earlier save; it fires once, from
        // onPostExecute on the main thread.
        setCallback(callback);
        class SaveImage extends AsyncTask<Void, Void, Void> {
            private Bitmap bitmap;
            /**
             * Copied when the task is created, so a later setFileName does not change where this
             * task writes.
             */
            private final String name = fileName;
            /**
             * Starts true and becomes false on any failure opening, writing or closing the file.
             */
            private boolean saved = true;

            public SaveImage(Bitmap bitmap) {
                this.bitmap = bitmap;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Calling getSeeCiTVFile creates the SeeCiTV directory if it is missing; only its
                // parent is kept and joined with the captured name.
                File file = new File(getSeeCiTVFile().getParentFile(), name);

                FileOutputStream fos = null;
                try {
                    // If the stream cannot be opened, fos stays null, saved becomes false, and the
                    // finally block skips closing and scanning.
                    fos = new FileOutputStream(file);
                    Bitmap resizedBmp = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
                    resizedBmp.compress(Bitmap.CompressFormat.PNG, 50, fos);
                } catch (Exception e) {
                    saved = false;
                    CrashReporter.recordException(e);
                    e.printStackTrace();
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                            // The media scanner is told about the file only after close succeeds,
                            // so it sees the complete file.
                            scanFile(file);
                        } catch (IOException e) {
                            saved = false;
                            CrashReporter.recordException(e);
                            e.printStackTrace();
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                finishSave(result);
            }

            private void finishSave(Void result) {
                // Passes false if writing or closing the file failed in doInBackground.
                notifyResult(saved);
            }
        }
        SaveImage saveImage = new SaveImage(bitmap);
        // execute runs doInBackground on a background thread and onPostExecute on the main thread;
        // AsyncTask requires execute to be called from the main thread.
        saveImage.execute();
    }

    /**
     * Returns the target file in the public pictures directory under "SeeCiTV", creating the directory if needed.
     */
    private File getSeeCiTVFile() {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File now = new File(path, "SeeCiTV");
        // Creates SeeCiTV and any missing parent directories when it is absent or is not a
        // directory.
        if (!(now.exists() && now.isDirectory())) {
            if (!now.mkdirs()) {

            }
        }
        // Uses the current fileName, not a running task's captured name.
        File file = new File(now, fileName);
        return file;
    }


    /**
     * Saves the bitmap as PNG into the snapshot directory, recycles it and hands the file to the listener.
     *
     * @param bitmap the bitmap
     * @param listener the listener
     */
    public void saveImageWithListener(Bitmap bitmap, SaveListener listener) {
        // The field holds the latest listener; each task delivers to the listener it was
        // started with and clears the field if it still holds that listener.
        this.listener = listener;
        class SaveImage extends AsyncTask<Void, Void, File> {
            private Bitmap bitmap;
            private final String name = fileName;

            public SaveImage(Bitmap bitmap) {
                this.bitmap = bitmap;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected File doInBackground(Void... params) {
                // Calling getSnapshotFile creates the SeeCiTV_Snapshot directory if it is missing;
                // only its parent is joined with the captured name.
                File file = new File(getSnapshotFile().getParentFile(), name);

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } catch (Exception e) {
                    CrashReporter.recordException(e);
                    e.printStackTrace();
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                            scanFile(file);
                            // The bitmap is recycled only after a successful close, so callers
                            // must not draw it afterwards; if the stream never opened, it is left
                            // untouched.
                            bitmap.recycle();
                        } catch (IOException e) {
                            CrashReporter.recordException(e);
                            e.printStackTrace();
                        }
                    }
                }

                // The File is returned even when writing failed, so the listener receives it
                // whether or not the save succeeded.
                return file;
            }

            @Override
            protected void onPostExecute(File file) {
                deliverResult(file);
            }

            protected void deliverResult(File file) {
                super.onPostExecute(file);
                // Here listener is the method parameter captured by this local class, not the
                // field, so each task reports to its own listener.
                if (listener != null) {

                    listener.onSaved(file);
                }
                if (SnapshotSaver.this.listener == listener) {
                    SnapshotSaver.this.listener = null;
                }
            }
        }
        SaveImage saveImage = new SaveImage(bitmap);
        saveImage.execute();
    }

    /**
     * Returns the target file in the public pictures directory under "SeeCiTV_Snapshot", creating the directory if needed.
     */
    private File getSnapshotFile() {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File now = new File(path, "SeeCiTV_Snapshot");
        if (!(now.exists() && now.isDirectory())) {
            if (!now.mkdirs()) {

            }
        }
        File file = new File(now, fileName);
        return file;
    }


    /**
     * Loads the saved image scaled by the given rate; portrait images are rotated by 270 degrees.
     *
     * @return the bitmap, or null if it cannot be loaded
     */
    public Bitmap loadScaledBitmap(float scaleRate) {
        FileInputStream is = null;
        try {
            File file = getSeeCiTVFile();
            if (file != null) {
                is = new FileInputStream(file);
                Bitmap srcBitmap = BitmapFactory.decodeStream(is);
                if (srcBitmap != null) {
                    // Worked example: a 1080x1920 image at scaleRate 0.5 gives a 540x960 target.
                    int destWidht = (int) (srcBitmap.getWidth() * scaleRate);
                    int destHeight = (int) (srcBitmap.getHeight() * scaleRate);
                    float scale = (float) destWidht / destHeight;
                    // Portrait images are scaled first and then rotated by 270 degrees; the
                    // 540x960 example comes out as 960x540.
                    if (srcBitmap.getWidth() < srcBitmap.getHeight()) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(270);
                        Bitmap swapBitmap = Bitmap.createScaledBitmap(srcBitmap, destWidht, destHeight, true);
                        Bitmap resultBitmap = Bitmap.createBitmap(swapBitmap, 0, 0, swapBitmap.getWidth(), swapBitmap.getHeight(), matrix, true);
                        // Both intermediate bitmaps are freed, and only the rotated copy is
                        // returned.
                        srcBitmap.recycle();
                        swapBitmap.recycle();
                        return resultBitmap;
                    } else {
                        Bitmap resultBitmap = Bitmap.createScaledBitmap(srcBitmap, destWidht,destHeight, true );
                        int size = resultBitmap.getRowBytes() * resultBitmap.getHeight() / 1024;
                        // createScaledBitmap can return the source itself when the size is
                        // unchanged, for example at scaleRate 1, so the source is recycled only
                        // when a new bitmap was made.
                        if (resultBitmap != srcBitmap) {
                            srcBitmap.recycle();
                        }
                        return resultBitmap;
                    }
                }
                // Reached only when decoding returned null, for example when the file is not an
                // image, so the method returns null.
                return srcBitmap;
            }
        } catch (Exception e) {
            // Any failure yields null, including a missing file or a scaled size of 0 that
            // createScaledBitmap rejects; the finally block still closes the stream.
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    CrashReporter.recordException(e);
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    private void scanFile(File file) {
        // Asks the media scanner to index this file so gallery apps show it; it is called from a
        // task's background thread.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(file));
        context.sendBroadcast(mediaScanIntent);
    }
}

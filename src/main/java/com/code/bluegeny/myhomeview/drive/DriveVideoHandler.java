/*
 * Uploads a local video file as a starred video/mp4 file into a Drive folder, and downloads a
 * Drive file to public Pictures storage. upload() queries for a non-trashed item titled
 * VideoConstants.title and uses the first match, or creates that folder under the root. Either
 * path ends in uploadFile(), which reads the whole file into memory, writes it into new Drive
 * contents and creates the file. The new file's encoded DriveId reaches the VideoCallback, once,
 * on the first change event for it. download() stores its progress listener in a field shared by
 * the notify helpers, then reports the title, percentages and saved path from separate
 * asynchronous calls.
 */
package com.code.bluegeny.myhomeview.drive;

import android.content.Context;
import android.os.Environment;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.events.ChangeEvent;
import com.google.android.gms.drive.events.ListenerToken;
import com.google.android.gms.drive.events.OnChangeListener;
import com.google.android.gms.drive.events.OpenFileCallback;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveVideoHandler {


    /**
     * title is the folder name that upload() searches for and creates.
     */
    public static class VideoConstants{
        public static String title = "SeeCiTV_Motion";

    }

    /**
     * Receives the DriveId.encodeToString() form of the uploaded file. download() accepts that
     * string back.
     */
    public interface VideoCallback{
        void onDriveId(String driveId);
    }

    /**
     * Used only by download(). Its three calls come from independent asynchronous tasks.
     */
    public interface VideoProgressListener{
        void onProgress(int progress);
        void onTitle(String titile);
        void onSaved(String filePath);
    }


    /**
     * One-shot: cleared by notifyCallback() after the first delivery. Set it with setCallback()
     * before upload().
     */
    private VideoCallback callback;
    private VideoProgressListener progressListener;
    private DriveClient driveClient = null;
    private DriveResourceClient resourceClient;

    public DriveVideoHandler(DriveClient drive_client, DriveResourceClient resource_client){
        resourceClient = resource_client;
        driveClient = drive_client;
    }

    public DriveVideoHandler setCallback(VideoCallback cb){
        callback = cb;
        return this;
    }

    private void notifyCallback(String driveId){
        if(callback!=null){
            callback.onDriveId(driveId);
            callback = null;    // For use once
        }
    }


    /**
     * Returns at once. path is read later, inside the createContents continuation, so the file
     * must still exist when that runs.
     */
    public void upload(String path, String title){
        findOrCreateFolder(path, title);
    }

    /**
     * The query matches on title and trashed state only, so any non-trashed item with that title
     * counts as the folder.
     */
    private void findOrCreateFolder(String file_path, String title){
        Query query = new Query.Builder()
                .addFilter(Filters.and(
                        Filters.eq(SearchableField.TITLE, VideoConstants.title),
                        Filters.eq(SearchableField.TRASHED, false)))
                .build();
        Task<MetadataBuffer> queryTask = resourceClient.query(query)
                .addOnSuccessListener(new OnSuccessListener<MetadataBuffer>() {
                    @Override
                    public void onSuccess(MetadataBuffer metadataBuffer) {
                        boolean berror = false;
                        // Only the first entry whose title equals VideoConstants.title is used,
                        // and the break prevents a second upload.
                        for(Metadata metadata:metadataBuffer){
                            if(metadata.getTitle().equals(VideoConstants.title) ){
                                DriveFolder d = metadata.getDriveId().asDriveFolder();
                                uploadFile(d, file_path, title);
                                berror = true;
                                break;
                            }
                        }
                        // If there is no such folder, create one
                        if(berror == false){
                            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                    .setTitle(VideoConstants.title)
                                    .build();

                            // The root lookup is chained into createFolder, and the created folder
                            // is then passed to uploadFile().
                            resourceClient.getRootFolder()
                                    .continueWithTask(new Continuation<DriveFolder, Task<DriveFolder>>() {
                                        @Override
                                        public Task<DriveFolder> then(Task<DriveFolder> task)
                                                throws Exception {
                                            // If the root lookup failed, getResult() throws. The
                                            // chained task then fails and reaches the failure
                                            // listener below.
                                            DriveFolder parentFolder = task.getResult();
                                            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                                    .setTitle(VideoConstants.title)
                                                    .build();
                                            return resourceClient.createFolder(parentFolder, changeSet);
                                        }
                                    })
                                    .addOnSuccessListener(new OnSuccessListener<DriveFolder>() {
                                        @Override
                                        public void onSuccess(DriveFolder folder) {

                                            uploadFile(folder, file_path, title);
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        // Failure of the root lookup or folder creation is reported
                                        // and ends the upload. The query itself has no failure
                                        // listener either.
                                        @Override
                                        public void onFailure(Exception e) {
                                            CrashReporter.recordException(e);
                                        }
                                    });
                        }
                        // Released only after the folder was passed on or the creation chain was
                        // started. Both use values already taken from the buffer.
                        metadataBuffer.release();

                    }
                });
    }



    /**
     * Reads the whole file at path into memory and writes it into new contents. It then creates a
     * starred video/mp4 file titled fileTitle and registers a change listener on it that removes
     * itself with its own token.
     */
    private void uploadFile(DriveFolder folder, String path, String fileTitle){
        // The continuation runs after createContents() succeeds. An exception thrown inside fails
        // createContentsTask, so the success listener below is skipped.
        Task<DriveFile> createContentsTask = resourceClient.createContents()
            .continueWithTask(new Continuation<DriveContents, Task<DriveFile>>() {
                @Override
                public Task<DriveFile> then(Task<DriveContents> task)
                        throws Exception {
                    DriveContents contents = task.getResult();
                    // Write a file
                    OutputStream outputStream = contents.getOutputStream();

                    File myFile = new File(path);
                    // The buffer is sized from the file's length, so the whole video is held in
                    // memory. A 3,000,000-byte file needs a 3,000,000-byte array.
                    byte[] buffer = new byte[(int) myFile.length()];

                    // Read and write errors are logged and fail the task, so no Drive file is
                    // created for them.
                    try {
                        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(myFile));
                        bis.read(buffer, 0, buffer.length);
                        bis.close();
                        outputStream.write(buffer);
                    } catch (FileNotFoundException e) {
                        CrashReporter.recordException(e);
                        e.printStackTrace();
                        throw e;
                    } catch (IOException e) {
                        CrashReporter.recordException(e);
                        e.printStackTrace();
                        throw e;
                    }

                    // The title is the caller's fileTitle. The MIME type is always video/mp4.
                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle(fileTitle)
                            .setMimeType("video/mp4")
                            .setStarred(true)
                            .build();
                    return resourceClient.createFile(folder, changeSet, contents);
                }
            });

        createContentsTask.addOnSuccessListener(new OnSuccessListener<DriveFile>() {
            @Override
            public void onSuccess(DriveFile driveFile) {
                // The one-element array holds the listener token, which is known only once the
                // addChangeListener task succeeds, for use inside the anonymous listener.
                final ListenerToken[] fileToken = new ListenerToken[1];
                resourceClient.addChangeListener(driveFile, new OnChangeListener() {
                    @Override
                    public void onChange(ChangeEvent changeEvent) {
                        // A change that arrives before the token is stored skips removal. The
                        // callback is still cleared by notifyCallback(), so it fires at most once.
                        if(fileToken[0]!=null){
                            resourceClient.removeChangeListener(fileToken[0]);
                        }
                        notifyCallback(changeEvent.getDriveId().encodeToString());
                    }
                }).addOnSuccessListener(new OnSuccessListener<ListenerToken>() {
                    @Override
                    public void onSuccess(ListenerToken listenerToken) {
                        fileToken[0] = listenerToken;
                    }
                });
            }
        });
    }

    /**
     * Like the two helpers below, this is a no-op until download() sets progressListener.
     */
    private void notifyTitle(String title){
        if(progressListener!=null){
            progressListener.onTitle(title);
        }
    }

    private void notifyProgress(int progress){
        if(progressListener!=null){
            progressListener.onProgress(progress);
        }
    }

    private void notifyDownloaded(String path){
        if(progressListener!=null){
            progressListener.onSaved(path);
        }
    }

    /**
     * Every download is written to the same file, SeeCiTV_Download/test.mp4 under public Pictures,
     * so each call overwrites the previous one.
     */
    public void download(Context context, String driveId, VideoProgressListener progressListener){
        // Replaces the shared listener, so notifications of an earlier download still in progress
        // go to the newest listener.
        this.progressListener = progressListener;
        DriveId id = DriveId.decodeFromString(driveId);
        DriveFile file = id.asDriveFile();
        // Without a DriveFile, only a trace is reported, and the listener receives nothing.
        if(file == null){
            CrashReporter.reportPairTrace("GN_Google_Drive_Class", "Open_GoogleDrive_MP4_File", " DriveFile == null");
        }else{
            // The title request runs independently of openFile, so onTitle has no fixed order
            // relative to progress or onSaved.
            resourceClient.getMetadata(file)
                    .addOnSuccessListener(new OnSuccessListener<Metadata>() {
                        @Override
                        public void onSuccess(Metadata metadata) {
                            String title = metadata.getTitle();
                            notifyTitle(title);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            CrashReporter.recordException(e);
                        }
                    });

            Task<DriveContents> driveContentsTask = resourceClient.openFile(file, DriveFile.MODE_READ_ONLY, new OpenFileCallback() {
                @Override
                public void onProgress(long bytesDownloaded, long bytesExpected) {
                    // An unknown or zero expected size would divide by zero, so those updates are
                    // dropped.
                    if (bytesExpected <= 0) {
                        return;
                    }
                    // Computed in long before the cast. For example, 750 of 3000 bytes gives 75000
                    // / 3000 = 25.
                    int percent = (int)((bytesDownloaded*100)/bytesExpected);
                    notifyProgress(percent);
                }
                @Override
                public void onContents(DriveContents driveContents) {


                    InputStream is = driveContents.getInputStream();
                    try {
                        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"SeeCiTV_Download");
                        if (!dir.exists() || !dir.isDirectory()){
                            // The mkdirs result is not acted on. A directory that is still missing
                            // makes FileOutputStream throw FileNotFoundException, which is caught
                            // below.
                            if(!dir.mkdirs()){
                            }
                        }

                        File file = new File(dir, "test.mp4");

                        try {
                            // try-with-resources closes the output even when the copy throws. That
                            // IOException reaches the outer catch.
                            try (OutputStream os = new FileOutputStream(file.getPath())) {
                                org.apache.commons.io.IOUtils.copy(is, os);
                            }
                            // The media scan and onSaved happen only after the copy completed and
                            // the stream closed.
                            DeviceUtils.scanMediaFile(context, file.getPath());
                            // Runs only after the data was written.
                            notifyDownloaded(file.getPath());
                        } catch (FileNotFoundException e) {
                            CrashReporter.recordException(e);
                        }
                    } catch (IOException e) {
                        CrashReporter.recordException(e);
                    } finally {
                        // Runs on every path, so the Drive contents are discarded after both
                        // success and failure.
                        resourceClient.discardContents(driveContents);
                    }
                }
                @Override
                public void onError(Exception e) {
                    // Open failures are only recorded. The listener gets no onSaved or error
                    // notification.
                    CrashReporter.recordException(e);
                }
            });
        }


    }
}

/*
 * Uploads image bytes as a starred file into a Drive folder, and downloads a Drive file to the
 * public Pictures directory. upload() first queries for a non-trashed item titled
 * ImageConstants.title and uses the first match as the folder. If there is none, it creates that
 * folder under the root, and either path ends in uploadFile(). uploadFile() writes the bytes into
 * new contents and creates the file. The file's encoded DriveId reaches the ImageCallback, once,
 * on the first change event for it. download() stores the progress listener in a field shared by
 * the notify helpers, then reports the title, the percentage and the saved path as independent
 * asynchronous results.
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveImageHandler {


    /**
     * title is the folder name that upload() searches for and creates. mimeType is set on every
     * file uploadFile() creates.
     */
    public static class ImageConstants{
        public static String title = "SeeCiTV_Screen";
        public static String mimeType = "image/jpeg";
        public static String fileName = "seecitv_screen.jpeg";
    }

    /**
     * Receives the string from DriveId.encodeToString(), which download() accepts back through
     * DriveId.decodeFromString().
     */
    public interface ImageCallback{
        void onDriveId(String driveId);
    }

    /**
     * Used only by download(). onTitle, onProgress and onSaved come from separate asynchronous
     * calls.
     */
    public interface ImageProgressListener {
        void onProgress(int progress);
        void onTitle(String titile);
        void onSaved(String filePath);
    }
    /**
     * One-shot: notifyCallback() clears it after the first delivery. Set it with setCallback()
     * before upload(), since the chained return value allows setCallback(cb).upload(...).
     */
    private ImageCallback callback;
    private ImageProgressListener progressListener;

    private DriveClient driveClient = null;
    private DriveResourceClient resourceClient;

    public DriveImageHandler(DriveClient drive_client, DriveResourceClient resource_client){
        resourceClient = resource_client;
        driveClient = drive_client;
    }

    public DriveImageHandler setCallback(ImageCallback cb){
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
     * Returns at once. All Drive work runs asynchronously, and the only result reported to the
     * caller is the DriveId through the callback.
     */
    public void upload(final byte[] data, final String fileName){
        findOrCreateFolder(data, fileName);
    }

    /**
     * Matches on title and trashed state only, so any non-trashed item with that title is treated
     * as the folder.
     */
    private void findOrCreateFolder(final byte[] data, final String fileName){
        Query query = new Query.Builder()
                .addFilter(Filters.and(
                        Filters.eq(SearchableField.TITLE, ImageConstants.title),
                        Filters.eq(SearchableField.TRASHED, false)))
                .build();
        Task<MetadataBuffer> queryTask = resourceClient.query(query)
                .addOnSuccessListener(new OnSuccessListener<MetadataBuffer>() {
                    @Override
                    public void onSuccess(MetadataBuffer metadataBuffer) {
                        boolean berror = false;
                        // Only the first entry whose title equals ImageConstants.title is used.
                        // The break stops further uploads to other matches.
                        for(Metadata metadata:metadataBuffer){
                            if(metadata.getTitle().equals(ImageConstants.title) ){
                                DriveFolder d = metadata.getDriveId().asDriveFolder();
                                uploadFile(d, data, fileName);
                                berror = true;
                                break;
                            }
                        }
                        // Released after the loop. The DriveFolder and the byte array have already
                        // been passed to uploadFile() by then.
                        metadataBuffer.release();
                        // If there is no such folder, create one
                        if(berror == false){
                            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                    .setTitle(ImageConstants.title)
                                    .build();

                            resourceClient.getRootFolder();
                            resourceClient.createContents();
                            // Chains the root folder lookup into folder creation, so createFolder
                            // runs only after the root is known. The new folder then receives the
                            // upload.
                            resourceClient.getRootFolder()
                                    .continueWithTask(new Continuation<DriveFolder, Task<DriveFolder>>() {
                                        @Override
                                        public Task<DriveFolder> then(Task<DriveFolder> task)
                                                throws Exception {
                                            // getResult() throws if the root lookup failed. That
                                            // fails the chained task and leads to the failure
                                            // listener below.
                                            DriveFolder parentFolder = task.getResult();
                                            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                                    .setTitle(ImageConstants.title)
                                                    .build();
                                            return resourceClient.createFolder(parentFolder, changeSet);
                                        }
                                    })
                                    .addOnSuccessListener(new OnSuccessListener<DriveFolder>() {
                                        @Override
                                        public void onSuccess(DriveFolder folder) {

                                            uploadFile(folder, data, fileName);
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        // Failure of the root lookup or folder creation is logged
                                        // and ends the upload. The query has no failure listener
                                        // either.
                                        @Override
                                        public void onFailure(Exception e) {
                                            CrashReporter.recordException(e);
                                        }
                                    });
                        }

                    }
                });
    }



    /**
     * Writes data into new contents and creates a starred file titled fileName with
     * ImageConstants.mimeType in folder. It then registers a change listener on that file that
     * removes itself with its own token.
     */
    private void uploadFile(DriveFolder folder, byte[] data, String fileName){
        // The continuation runs after createContents() succeeds. Whatever it returns or throws
        // becomes the result of createContentsTask.
        Task<DriveFile> createContentsTask = resourceClient.createContents()
            .continueWithTask(new Continuation<DriveContents, Task<DriveFile>>() {
                @Override
                public Task<DriveFile> then(Task<DriveContents> task)
                        throws Exception {
                    DriveContents contents = task.getResult();
                    // Write a file
                    OutputStream outputStream = contents.getOutputStream();
                    // Write errors are logged and then execution continues, so createFile below
                    // still runs with whatever was written.
                    try {
                        outputStream.write(data);
                    } catch (FileNotFoundException e) {
                        CrashReporter.recordException(e);
                        e.printStackTrace();
                    } catch (IOException e) {
                        CrashReporter.recordException(e);
                        e.printStackTrace();
                    }

                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle(fileName)
                            .setMimeType(ImageConstants.mimeType)
                            .setStarred(true)
                            .build();
                    // The returned createFile task supplies the DriveFile that the success
                    // listener below receives.
                    return resourceClient.createFile(folder, changeSet, contents);
                }
            });

        createContentsTask.addOnSuccessListener(new OnSuccessListener<DriveFile>() {
            @Override
            public void onSuccess(DriveFile driveFile) {
                // A one-element array lets the anonymous listener read a token that exists only
                // after the addChangeListener task succeeds. A plain local would have to be final
                // before that.
                final ListenerToken[] fileToken = new ListenerToken[1];
                resourceClient.addChangeListener(driveFile, new OnChangeListener() {
                    @Override
                    public void onChange(ChangeEvent changeEvent) {
                        // If a change arrives before the token is stored, removal is skipped.
                        // notifyCallback() still clears the callback, so only the first event
                        // reaches it.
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
     * Like the two helpers below, this does nothing until download() has set progressListener.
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
     * The local file is named mp4FileName plus ".png" in the SeeCiTV directory under public
     * Pictures. A repeated name overwrites the earlier file.
     */
    public void download(Context context, final String mp4FileName,
                         String driveId, final ImageProgressListener progressListener){
        // Overwrites the shared field, so a second download() redirects the notifications of one
        // still in progress to the new listener.
        this.progressListener = progressListener;
        DriveId id = DriveId.decodeFromString(driveId);
        DriveFile file = id.asDriveFile();
        // With no DriveFile, a trace is reported and no Drive call is made, so the listener gets
        // nothing.
        if(file == null){
            CrashReporter.reportPairTrace("GN_Google_Drive_Png", "Open_GoogleDrive_Png_File", " DriveFile == null");
        }else {
            // Runs independently of openFile below, so onTitle may come before or after the
            // progress and saved notifications.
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
                    // The expected size can be unknown or zero. Skipping avoids a division by
                    // zero.
                    if (bytesExpected <= 0) {
                        return;
                    }
                    // The multiplication is done in long before the cast. For example, 512 of 2048
                    // bytes gives 51200 / 2048 = 25.
                    int percent = (int) ((bytesDownloaded * 100) / bytesExpected);
                    notifyProgress(percent);
                }

                @Override
                public void onContents(DriveContents driveContents) {


                    InputStream is = driveContents.getInputStream();
                    try {
                        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SeeCiTV");
                        if (!dir.exists() || !dir.isDirectory()) {
                            // The result of mkdirs is not acted on. If the directory is still
                            // missing, FileOutputStream below throws FileNotFoundException, which
                            // is caught and recorded.
                            if (!dir.mkdirs()) {
                            }
                        }

                        File file = new File(dir, mp4FileName + ".png");

                        try {
                            OutputStream os = new FileOutputStream(file.getPath());
                            try {
                                org.apache.commons.io.IOUtils.copy(is, os);
                            } finally {
                                // Closing in finally releases the file even when the copy throws.
                                // The IOException then goes to the outer catch.
                                os.close();
                            }
                            // The media scan and onSaved run only after a complete copy and close.
                            DeviceUtils.scanMediaFile(context, file.getPath());
                            // Runs only after the data was written to the reported path.
                            notifyDownloaded(file.getPath());
                        } catch (FileNotFoundException e) {
                            CrashReporter.recordException(e);
                        }
                    } catch (IOException e) {
                        CrashReporter.recordException(e);
                    } finally {
                        // Runs on every path, so the input stream is closed and the Drive contents
                        // are discarded even after a failed write.
                        org.apache.commons.io.IOUtils.closeQuietly(is);
                        resourceClient.discardContents(driveContents);
                    }
                }

                @Override
                public void onError(Exception e) {
                    // Open failures are only recorded. The listener receives neither onSaved nor
                    // any error call.
                    CrashReporter.recordException(e);
                }
            });
        }

    }
}

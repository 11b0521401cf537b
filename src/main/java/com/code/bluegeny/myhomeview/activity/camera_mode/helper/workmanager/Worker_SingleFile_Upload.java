/*
 * Runs as a WorkManager job that uploads one media file, described by its input data, into a named
 * Google Drive folder using the last signed-in Google account. doWork reads the input, builds a
 * Drive client, and finds or creates the folder. It then uploads from a content Uri on Android Q
 * and above, or from a file path below Q, while a foreground notification shows progress. When the
 * upload completes, the local copy is deleted or media-scanned depending on the save-locally
 * setting. Outcomes become success with result data, failure without retry, or retry, and
 * toFailureResult sorts exceptions between the last two.
 */
package com.code.bluegeny.myhomeview.activity.camera_mode.helper.workmanager;

import android.accounts.Account;
import android.accounts.NetworkErrorException;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;

import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;

import upload.UploadItem;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;

import javax.net.ssl.SSLException;

import upload.DriveUploader;
import upload.UploadListener;

import notification.UploadNotificationBuilder;

public class Worker_SingleFile_Upload extends Worker {

    /**
     * Network-type exceptions (UnknownHost, SocketTimeout, NetworkErrorException, SSLException)
     * return retry, so WorkManager reschedules the job with its backoff. Auth errors,
     * ApiException, NullPointerException and anything else return failure carrying the filename
     * and notification ID.
     */
    private ListenableWorker.Result toFailureResult(Exception e, Data workerData){
        if( e instanceof UserRecoverableAuthIOException){
            return ListenableWorker.Result.failure(workerData);       // result: 로그인 에러
        }else if( e instanceof ApiException ){
            return ListenableWorker.Result.failure(workerData);       // result: 로그인 에러
        }else if( e instanceof NullPointerException){
            return ListenableWorker.Result.failure(workerData);
        }else if (e instanceof UnknownHostException ||
                e instanceof SocketTimeoutException ||
                e instanceof NetworkErrorException){
            return ListenableWorker.Result.retry();                 // result: 네트워크 끊어짐. Retry
        }else if(e instanceof SSLException){
            return ListenableWorker.Result.retry();                 // result: 네트워크 끊어짐. Retry
        }else{
            return ListenableWorker.Result.failure(workerData);       // result: Skip
        }
    }




    /**
     * WorkManager's default factory creates workers through this (Context, WorkerParameters)
     * constructor.
     */
    public Worker_SingleFile_Upload(Context appContext, WorkerParameters  params) {
        super(appContext, params);
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }

    @Override
    public  ListenableWorker.Result doWork() {
        // Set into Mediametadata
        UploadItem mediaMetadata = new UploadItem();

        // The caller must supply mimetype, filename and foldername, plus fileUri on Q and above or
        // filepath below Q. Only the key matching the running version is read.
        Data d = getInputData();
        mediaMetadata.mimeType = d.getString("mimetype");
        mediaMetadata.fileName = d.getString("filename");

        mediaMetadata.folder = d.getString("foldername");

        // Build Q 이상은 content Uri, 미만은 file path를 사용한다.
        if (DeviceUtils.isAndroidQOrAbove()) {
            mediaMetadata.uri = Uri.parse(d.getString("fileUri"));
        } else {
            mediaMetadata.filePath = d.getString("filepath");
        }


        // Google Drive 업로드에는 Google 로그인 계정의 credential을 사용한다.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getApplicationContext());

        // The drive.file scope limits the credential to files this app creates or opens.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(),
                Collections.singletonList("https://www.googleapis.com/auth/drive.file"))
                .setBackOff(new ExponentialBackOff());


        String toattachEmail = account != null ? account.getEmail() : null;
        String pkg = getApplicationContext().getPackageName();


        // Without a signed-in account the job fails without result data and is not retried.
        if( toattachEmail == null){
            CrashReporter.recordError("GN_Wrker_Single_Upload",new NullPointerException("email is null"));

            return ListenableWorker.Result.failure();      // result: failure. Do not retry

        }

        // The account type is the app's package name.
        credential.setSelectedAccount(new Account(
                toattachEmail,
                pkg
        ));

        Drive mService = new Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                new GsonFactory(),
                credential)
                .build();

        String notificationFileName = mediaMetadata.fileName;
        // Carries the filename and the same notification ID that buildNotification uses, so
        // observers of the result can match it to the progress notification.
        Data resultData = new Data.Builder()
                .putString("resultFilename", notificationFileName )
                .putInt("resultNotiId", getNotificationId(notificationFileName))
                .build();

        try{
            // 업로드할 Drive 폴더를 가져온다.
            DriveUploader uploader = new DriveUploader();
            com.google.api.services.drive.model.File f = uploader.getOrCreateFolder(getApplicationContext(), mService, mediaMetadata.folder);

            // A null folder is treated as permanent failure rather than retry.
            if( f == null){
                return ListenableWorker.Result.failure(resultData);      // result: failure. Do not retry
            }else{
                String folderId = f.getId();
                // Enters foreground at 0% before the upload, so the transfer runs as foreground
                // work with a visible notification.
                setForegroundAsync(buildNotification(0, mediaMetadata.fileName));

                if (DeviceUtils.isAndroidQOrAbove()) {
                    // A false result from the uploader leads to retry, not failure.
                    if( uploadFile(mService, mediaMetadata.mimeType, folderId, notificationFileName, mediaMetadata.uri)){
                        // Skips the final notification update if the work was cancelled meanwhile.
                        if (!isStopped()) {
                            setForegroundAsync(buildNotification(100, notificationFileName));
                        }
                        return ListenableWorker.Result.success(resultData);      // result: 성공. 다음 파일
                    }else{
                        return ListenableWorker.Result.retry();                 // result: 업로딩 실패. Retry
                    }
                } else {
                    if( uploadFromPath(mService, mediaMetadata.mimeType, folderId, notificationFileName, mediaMetadata.filePath)){
                        if (!isStopped()) {
                            setForegroundAsync(buildNotification(100, notificationFileName));
                        }
                        return ListenableWorker.Result.success(resultData);      // result: 성공. 다음 파일
                    }else{
                        return ListenableWorker.Result.retry();                 // result: 업로딩 실패. Retry
                    }
                }
            }
        } catch (Exception e) {
            return toFailureResult(e, resultData);
        }
    }

    /**
     * Returns the uploader's result. On completion the listener sets 100% and may delete the Uri,
     * depending on the save setting. Progress is truncated to an int, so 42.7 shows as 42.
     */
    private boolean uploadFile( Drive drive, String mime, String folderId, final String filename, Uri contentUri) throws NetworkErrorException, IOException {
        DriveUploader uploader = new DriveUploader();

        // Upload new file to the folder
        return uploader.uploadFromUri(getApplicationContext(), drive, mime, folderId, filename, contentUri, new UploadListener() {

            @Override
            public void onComplete() {
                if (!isStopped()) {
                    setForegroundAsync(buildNotification(100, filename));
                }

                deleteContentUri(contentUri);
            }

            @Override
            public void onProgress(double progress) {
                int p = (int) progress;
                if (!isStopped()) {
                    setForegroundAsync(buildNotification(p, filename));
                }
            }

            @Override
            public void onInterrupted() {
            }
        });
    }

    /**
     * The filename argument is used only for the notification. The uploader receives the path
     * itself.
     */
    private boolean uploadFromPath( Drive drive, String mime, String folderId, final String filename, final String path) throws NetworkErrorException, IOException {
        DriveUploader uploader = new DriveUploader();

        // Upload new file to the folder
        return uploader.uploadFromPath(getApplicationContext(), drive, mime, folderId, path, new UploadListener() {
            @Override
            public void onComplete() {
                if (!isStopped()) {
                    setForegroundAsync(buildNotification(100, filename));
                }

                // build Q 미만 버전에서는 로컬 파일을 직접 정리한다.
                removeLocalFile(path);
            }

            @Override
            public void onProgress(double progress) {
                int p = (int) progress;
                if (!isStopped()) {
                    setForegroundAsync(buildNotification(p, filename));
                }
            }

            @Override
            public void onInterrupted() {
            }
        });
    }

    /**
     * Every update for a file uses the same ID from getNotificationId, so it replaces the previous
     * progress notification. The cancel PendingIntent lets the notification cancel this work. On
     * API 34 and above the foreground service types must be passed explicitly.
     */
    private ForegroundInfo buildNotification(int progress, String fileName) {
        // This PendingIntent can be used to cancel the worker
        PendingIntent intent = WorkManager.getInstance(getApplicationContext()).createCancelPendingIntent(getId());

        if( Build.VERSION.SDK_INT>=34 ){

            return new ForegroundInfo(getNotificationId(fileName), new UploadNotificationBuilder().build(getApplicationContext(), progress, fileName, intent),ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC|ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE|ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
        }else{
            return new ForegroundInfo(getNotificationId(fileName), new UploadNotificationBuilder().build(getApplicationContext(), progress, fileName, intent) );
        }

    }


    /**
     * Below Q, when save-locally is on (the default), the file is kept and scanned into the media
     * store. Otherwise it is deleted if it still exists.
     */
    private void removeLocalFile(String path) {
        boolean isSetSaveInternal = new SettingsStore(getApplicationContext())
                .getBoolean("SET_MOTION_SAVEFILE_LOCAL_KEY", true);
        if ( isSetSaveInternal) {
            String[] paths = new String[]{path};
            MediaScannerConnection.scanFile(getApplicationContext(),
                    paths, null, null);
        } else {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
    }



    /**
     * The Q-and-above counterpart deletes through the ContentResolver only when save-locally is
     * off, and does no media scan.
     */
    private void deleteContentUri(Uri uri){
        boolean isSetSaveInternal = new SettingsStore(getApplicationContext())
                .getBoolean("SET_MOTION_SAVEFILE_LOCAL_KEY", true);

        if(!isSetSaveInternal){
                      getApplicationContext().getContentResolver().delete(uri, null, null);
        }
    }

    /**
     * Removes the extensions and underscores anywhere in the name, then hashes the rest. For
     * example, "cam_01.mp4" becomes "cam01". Names differing only in those parts, such as
     * "a_b.jpg" and "ab.png", give the same ID.
     */
    private int getNotificationId(String fn){
        String id = fn.replace(".mp4","")
                .replace(".jpeg","")
                .replace(".jpg","")
                .replace(".png","")
                .replace("_","");

        CrashReporter.logValue("GN_Wrker_Single_Upload","getNotifictionID()",id);
        return id.hashCode();
    }

}

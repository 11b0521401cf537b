/*
 * Plays a video fetched from Drive by its file id. The launching intent gives the file id and a
 * device name. The screen then asks Firebase whether the user subscribes, to decide whether to
 * show a banner ad, and waits for a signed-in Firebase user. It builds a Drive client from the
 * last Google sign-in and downloads the file with a progress bar. When the download reports a file
 * path or a content Uri, that value is kept for the share menu and the video plays in a loop. The
 * loading flag covers the chain from the subscription check to the end of the download, and
 * onNewIntent refuses a new file while it is set.
 */
package com.code.bluegeny.myhomeview.activity.viewer_mode.video_play;

import com.google.firebase.database.DatabaseError;
import remote.DataListener;

import android.accounts.NetworkErrorException;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.code.bluegeny.myhomeview.ads.admob_2040.AdBanner;
import com.code.bluegeny.myhomeview.ads.admob_2040.AdLayoutUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.firebase.auth.FirebaseAuth;


import com.code.bluegeny.myhomeview.R;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;

import com.code.bluegeny.myhomeview.billing.FirebaseReceiptWriter;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import gdrive.DriveAccountInit;
import gdrive.DriveInitCallback;
import gdrive.DownloadListener;
import gdrive.DriveDownloader;

public class Motion_VideoPlay_REST_Activity extends androidx.appcompat.app.AppCompatActivity
        implements FirebaseAuth.AuthStateListener
{
    /**
     * Static, so every instance shares them and they can be read without an instance: both are set
     * true in onCreate and onResume, resumed is cleared in onPause, and both are cleared in
     * onDestroy.
     */
    public static boolean resumed = false;
    public static boolean active = false;
    private static final String LOG_TAG = "GN_VideoPlay_REST_Act";

    /**
     * Set when the subscription check starts and cleared when the download finishes or a step
     * reports an error; onNewIntent rejects a new request while it is true.
     */
    private boolean loading = false;
    private Snackbar snackbar;
    private RelativeLayout contentLayout;
    private LinearLayout adLayout;
    private ProgressBar loadingProgressBar;
    private AdBanner adLoader;

    private LinearLayout downloadLayout;
    private ProgressBar downloadProgressBar;
    private UniverseVideoView videoView;
    private TextView fileNameView;
    private TextView deviceNameView;
    /**
     * Filled from the VIDEO_FILEID extra; an intent without that extra leaves the earlier value in
     * place.
     */
    private String fileId;
    /**
     * A finished download sets one of localFilePath and localUri and clears the other: the path
     * comes from onFileComplete, the Uri from onUriComplete.
     */
    private String localFilePath;
    private Uri localUri;
    /**
     * Set only by the two completion callbacks and reset by handleIntent, so sharing is refused
     * while a newer download runs.
     */
    private boolean downloadComplete = false;

    /**
     * Shows message in an indefinite snackbar anchored to the video view, dismissing any snackbar
     * already visible so only one is on screen. Nothing appears once the activity is closing or
     * before the video view is bound. The Close action also finishes the activity, so each message
     * shown here ends the screen once the user taps it.
     */
    private void showMessage(String message)
    {
        if ( this.isDestroyed() || this.isFinishing())
        {
            return;
        }

        if ( this.videoView == null )
        {
            return;
        }

        if ( this.snackbar != null && this.snackbar.isShown())
        {
            this.snackbar.dismiss();
        }

        this.snackbar = null;
        this.snackbar = Snackbar.make(this.videoView, message, Snackbar.LENGTH_INDEFINITE);
        TextView textView = (TextView)  this.snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        // Allows up to ten lines, so long error texts stay readable.
        textView.setMaxLines(10);
        textView.setTextColor(getResources().getColor(R.color.custom_imgbutton_white));
        this.snackbar.setAction(getString(R.string.close), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();

                finish();
            }
        });

        this.snackbar.show();
    }

    /**
     * Starts a fresh request from an intent. readIntentExtras fails only for a null intent, which
     * shows an error. Otherwise the previous download result is cleared and the subscription check
     * begins the chain that ends in the download.
     */
    private void handleIntent(Intent intent)
    {
        this.downloadComplete = false;

        if ( !readIntentExtras(intent))
        {
            showMessage(getString(R.string.error_msg));
        }
        else
        {
            // Clearing both results keeps the share menu from offering the previous video while
            // the new one loads.
            this.downloadComplete = false;
            this.localFilePath = null;
            this.localUri = null;

            //Download the file from google drive
            this.checkAdStatus();
        }
    }

    /**
     * Logs e, then picks one message. Recoverable auth errors, and ApiException messages about a
     * missing sign-in or an invalid parent folder, get the sign-in text. Unknown host, socket
     * timeout and network errors get the internet text. Anything else gets the generic text.
     * Returns true only for the network case and the unclassified fallback. Example: an
     * ApiException with the message "Invalid parent folder" shows the sign-in text and returns
     * false.
     */
    private boolean handleError(Exception e)
    {
        CrashReporter.logException(LOG_TAG, e);

        //1. Google user login session time expired.
        if ( e instanceof UserRecoverableAuthIOException )
        {
            this.showMessage(getString(R.string.sign_in_error));
            return false;
        }
        else if ( e instanceof ApiException )
        {

            if ( e.getMessage() != null &&
                    ( e.getMessage().contains("The user must be signed in to make this API call") ||
                            e.getMessage().contains("Invalid parent folder")))
            {
                this.showMessage(getString(R.string.sign_in_error));
            }
            else
            {
                this.showMessage(getString(R.string.error_msg));
            }
            return false;
        }
        else if ( e instanceof NullPointerException )
        {
            this.showMessage(getString(R.string.error_msg));
            return false;
        }
        else if ( e instanceof UnknownHostException   ||
                e instanceof SocketTimeoutException ||
                e instanceof NetworkErrorException )
        {
            this.showMessage(getString(R.string.error_internet_msg));
            return true;
        }

        this.showMessage(getString(R.string.error_msg));
        return true;
    }


    /**
     * First step of the chain: it hides the content behind the loading spinner, reads the stored
     * user id and asks Firebase whether that user subscribes. The answer chooses ads or no ads.
     * Only after it does the content appear and the auth listener get registered, and that
     * listener starts the download. With no stored user id the chain stops with an error.
     */
    private void checkAdStatus()
    {
        this.loading = true;

        this.showLoading();
        this.hideAdContainer();

        AppPrefs prefs = new AppPrefs(this);

        String uid = prefs.getUserId();

        if ( uid != null )
        {
            FirebaseReceiptWriter checker = new FirebaseReceiptWriter();

            checker.checkSubscription(uid, new DataListener() {
                @Override
                public void onError(DatabaseError response)
                {
                    // An error answer ends the chain, so loading is cleared before the message
                    // appears.
                    loading = false;
                    CrashReporter.logError(LOG_TAG, response.getMessage());

                    if (!isAlive()) return;

                    showMessage(getString(R.string.error_msg));
                }

                @Override
                public void onResult(com.google.firebase.database.DataSnapshot dataSnapshot)
                {
                    // The answer can arrive after the user has left, and a closed activity must
                    // not touch its views.
                    if ( !isAlive()) return;

                    boolean bIsSubscribing = false;

                    if ( dataSnapshot.exists() )
                    {
                        // The value is compared as text, so a stored boolean true and the string
                        // "true" both count. Values such as "TRUE" or "yes" do not match, and ads
                        // are shown.
                        String subscribing = dataSnapshot.getValue().toString();

                        if ( subscribing != null && !subscribing.isEmpty() )
                        {
                            if ( subscribing.equals("true"))
                            {
                                bIsSubscribing = true;
                            }
                        }
                    }

                    if ( bIsSubscribing )
                    {
                        hideAds();
                    }
                    else
                    {
                        showAds();
                    }

                    // This is the only call of addAuthListener, so the download cannot start
                    // before the subscription check has answered.
                    showContent();
                    addAuthListener();
                }
            });
        }
        else
        {
            this.loading = false;
            showMessage(getString(R.string.error_msg));
        }
    }

    /**
     * downFolderName is passed unchanged to DriveDownloader. A null or empty fileId stops here
     * with a log entry and an error message.
     */
    private void downloadMp4File(final String downFolderName)
    {
        // Called from the auth callback, which can fire after the screen has started closing.
        if ( !isAlive())
        {
            return;
        }

        if ( this.fileId == null || this.fileId.isEmpty())
        {
            CrashReporter.error(LOG_TAG, "Download_MP4_File()", "FileId==null");
            this.loading = false;
            showMessage(getString(R.string.error_msg));
            return;
        }

        CrashReporter.info(LOG_TAG, "Download_MP4_File()");

        // The progress area appears before the Drive client is ready, so the user sees at once
        // that the download has begun.
        this.downloadLayout.setVisibility(View.VISIBLE);

        //Init_Google_Drive_Account
        this.initDriveAccount(new DriveInitCallback()
        {
            // Drive client setup failed: the chain ends here and handleError chooses the message.
            @Override
            public void onError(Exception e)
            {
                loading = false;

                if (!isAlive()) return;
                handleError(e);
            }

            @Override
            public void onSuccess(Drive driver) {
                // onSuccess hands over a ready Drive client, which the download below uses with
                // the file id and folder name.
                if (!isAlive()) return;

                DeviceUtils.debug(LOG_TAG, "Init_Google_Drive_Account.Success()");

                //Download MP4 File
                DriveDownloader driveAccount = new DriveDownloader();

                // Each callback below rechecks that the activity is alive and routes its view
                // changes through runOnUiThread. That call runs the change at once on the main
                // thread, or posts it there from any other thread.
                driveAccount.download(Motion_VideoPlay_REST_Activity.this, driver, fileId, downFolderName, new DownloadListener()
                {
                    @Override
                    public void onError(Exception e)
                    {
                        // Clearing loading on failure lets a later intent start a new request.
                        loading = false;

                        DeviceUtils.debug(LOG_TAG, "onError()");
                        if ( !isFinishing() && !isDestroyed())
                        {
                            handleError(e);
                        }
                    }

                    @Override
                    public void onProgress(double progress)
                    {
                        DeviceUtils.debug(LOG_TAG, "OnDownload_Progress()");
                        if ( !isFinishing() && !isDestroyed())
                        {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (downloadProgressBar != null)
                                    {
                                        // The progress value is truncated to an int; for example,
                                        // 42.7 becomes 42.
                                        downloadProgressBar.setProgress((int) progress);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onFileComplete(final String path)
                    {
                        DeviceUtils.debug(LOG_TAG, "onDownload_Complete()");
                        if ( !isFinishing() && !isDestroyed())
                        {
                            // Keeping the path and clearing any Uri makes shareVideo share this
                            // file when scoped storage is off.
                            downloadComplete = true;
                            localFilePath = path;
                            localUri = null;

                            //Set Progress Bar To 100%
                            runOnUiThread(new Runnable() {
                                // Runs on the main thread, so the Handler created inside binds to
                                // the main looper and the delayed playback runs there too.
                                public void run() {
                                    if ( downloadProgressBar != null)
                                    {
                                        downloadProgressBar.setProgress(100);
                                    }

                                    //Display video after 0.3 second
                                    new Handler().postDelayed(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // The activity can finish during the 300 ms delay, so
                                            // it is checked again before any view is touched.
                                            if ( isFinishing() || isDestroyed())
                                            {
                                                return;
                                            }

                                            //Hide progress bar
                                            downloadLayout.setVisibility(View.GONE);

                                            MediaController mediaController = new MediaController(Motion_VideoPlay_REST_Activity.this);
                                            // Plays straight from the downloaded file path.
                                            videoView.setVideoPath(path);

                                            // Once the player is prepared, the real frame size
                                            // goes to UniverseVideoView so it can re-measure to
                                            // the video's aspect ratio, and playback loops.
                                            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                                @Override
                                                public void onPrepared(MediaPlayer mp) {
                                                    if (mp != null && videoView != null) {
                                                        int width = mp.getVideoWidth();
                                                        int height = mp.getVideoHeight();
                                                        videoView.setVideoSize(width, height);
                                                    }
                                                    mp.setLooping(true);
                                                }
                                            });

                                            videoView.setMediaController(mediaController);
                                            videoView.requestFocus();
                                            videoView.start();

                                            AnalyticsLogger.logEvent("MOTION_PLAY_VIDEO", "TYPE", "GDRIVE_REST");
                                        }
                                    }, 300);
                                }
                            });

                            // The downloaded file is registered through DeviceUtils only when a
                            // path was given.
                            if ( path != null )
                            {
                                DeviceUtils.registerDownloadedFile(Motion_VideoPlay_REST_Activity.this, path);
                            }

                            // Cleared right after playback is posted, not after it starts, so a
                            // new intent during the 300 ms delay is already accepted.
                            loading = false;
                        }
                    }

                    @Override
                    public void onFileName(final String name)
                    {
                        DeviceUtils.debug(LOG_TAG, "OnDownload_GetFileName()");
                        if ( !isFinishing() && !isDestroyed())
                        {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    String fName = getString(R.string.file_name_prefix) + name;

                                    // The label shows the prefix string followed by the name sent
                                    // by the downloader.
                                    if (fileNameView != null) {
                                        fileNameView.setText(fName);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onMessage(String message)
                    {

                    }

                    @Override
                    public void onUriComplete(final Uri uri)
                    {
                        DeviceUtils.debug(LOG_TAG, "onDownload_Complete()");
                        if ( !isFinishing() && !isDestroyed())
                        {
                            // Same as onFileComplete, but it keeps the content Uri and clears the
                            // path; shareVideo uses this Uri under scoped storage.
                            downloadComplete = true;
                            localUri = uri;
                            localFilePath = null;

                            //Set Progress Bar To 100%
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if ( downloadProgressBar != null)
                                    {
                                        downloadProgressBar.setProgress(100);
                                    }

                                    //Display video after 0.3 second
                                    new Handler().postDelayed(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // Same recheck as in the path branch, because the
                                            // activity may have closed during the delay.
                                            if ( isFinishing() || isDestroyed())
                                            {
                                                return;
                                            }
                                            //Hide progress bar
                                            downloadLayout.setVisibility(View.GONE);

                                            MediaController mediaController = new MediaController(Motion_VideoPlay_REST_Activity.this);
                                            // Plays from the content Uri instead of a file path;
                                            // sizing and looping match the path branch.
                                            videoView.setVideoURI(uri);

                                            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                                @Override
                                                public void onPrepared(MediaPlayer mp) {
                                                    if (mp != null && videoView != null) {
                                                        int width = mp.getVideoWidth();
                                                        int height = mp.getVideoHeight();
                                                        videoView.setVideoSize(width, height);
                                                    }
                                                    mp.setLooping(true);
                                                }
                                            });

                                            videoView.setMediaController(mediaController);
                                            videoView.requestFocus();
                                            videoView.start();

                                            AnalyticsLogger.logEvent("MOTION_PLAY_VIDEO", "TYPE", "GDRIVE_REST");
                                        }
                                    }, 300);
                                }
                            });
                            // Same release point as the path branch: a new intent can be accepted
                            // while playback is still pending.
                            loading = false;

                        }
                    }

                });
            }
        });
    }

    /**
     * Last step before the download. It needs a network connection, brings the Realtime Database
     * connection back online and registers this activity for auth changes. Firebase calls a newly
     * added auth listener once with the current state, so onAuthStateChanged runs even when the
     * user is already signed in.
     */
    private void addAuthListener()
    {
        if ( !isAlive())
        {
            return;
        }
        /*
         * Check Network Connection
         */
        if (!DeviceUtils.isNetworkConnected(this))
        {
            showMessage(getString(R.string.connection_error));

            return;
        }

        CrashReporter.info(LOG_TAG, "Firebase goOnline" );
        com.google.firebase.database.FirebaseDatabase.getInstance().goOnline();

        FirebaseAuth mAuth = FirebaseAuth.getInstance();

        if ( mAuth != null )
        {
            mAuth.addAuthStateListener(this);
        }
        else
        {
            CrashReporter.warn(LOG_TAG, "onCreate()", "mAuth==null");
            CrashReporter.report(LOG_TAG, "onCreate()", "mAuth==null");

            showMessage(getString(R.string.connection_error));
        }
    }

    /**
     * Needs the last Google sign-in on this device. Without one, the screen shows a toast and
     * finishes, and driveInitCallback is not called. Otherwise DriveAccountInit builds the client
     * and answers through driveInitCallback.
     */
    private void initDriveAccount(final DriveInitCallback driveInitCallback)
    {
        //Init google drive account
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);

        if ( account == null )
        {
            if ( !isDestroyed() && !isFinishing() )
            {
                Toast.makeText(getApplicationContext(), R.string.google_sign_in_required, Toast.LENGTH_SHORT).show();
            }
            CrashReporter.error(LOG_TAG, "Init_Google_Drive_AccountF()", "Google Signin account == NULL");
            finish();
        }
        else
        {
            DriveAccountInit driveAccountInit = new DriveAccountInit();

            driveAccountInit.init(Motion_VideoPlay_REST_Activity.this, driveInitCallback);
        }
    }

    /**
     * Opens the Drive app when it is installed. For a missing package, getLaunchIntentForPackage
     * returns null and setFlags throws NullPointerException, which leads to the store listing. If
     * no app handles the market scheme, the store web page opens instead.
     */
    private void openDriveApp()
    {
        try
        {
            Intent driveIntent = getPackageManager().getLaunchIntentForPackage("com.google.android.apps.docs");
            // NEW_TASK starts the Drive app in its own task instead of on top of this screen.
            driveIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(driveIntent);

        }
        catch ( java.lang.NullPointerException e)
        {
            try
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.google.android.apps.docs")));
            }
            catch (ActivityNotFoundException anfe)
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "com.google.android.apps.docs")));
            }
        }
    }

    /**
     * Shows the prefix string followed by deviceName; a null name appends the text "null".
     */
    private void showDeviceName(String deviceName)
    {
        String intro = getString(R.string.device_name_prefix);
        String device_name = intro + deviceName;

        if ( this.deviceNameView != null )
        {
            this.deviceNameView.setText(device_name);
        }
    }
    /**
     * Returns false only for a null intent. Missing extras still return true, and an absent file
     * id is caught later in downloadMp4File. Each extra is removed after reading, so the same
     * intent cannot supply it twice.
     */
    private boolean readIntentExtras(Intent intent)
    {
        if ( intent != null )
        {
            if (intent.hasExtra("VIDEO_FILEID"))
            {
                this.fileId= intent.getStringExtra("VIDEO_FILEID");
                intent.removeExtra("VIDEO_FILEID");
            }

            if (intent.hasExtra("DEVICE_NAME"))
            {
                String device_name = intent.getStringExtra("DEVICE_NAME");
                intent.removeExtra("DEVICE_NAME");

                this.showDeviceName(device_name);
            }
            return true;
        }
        return false;
    }

    /**
     * Without scoped storage, the downloaded file is shared through the app's FileProvider. With scoped
     * storage, the content Uri from onUriComplete is shared. Returns false when the download is
     * incomplete or the field matching the storage mode is null.
     */
    private boolean shareVideo()
    {
        if ( !DeviceUtils.isScopedStorage())
        {
            if (this.downloadComplete && this.localFilePath != null)
            {
                // The app's FileProvider content Uri: a receiving app cannot open a bare path.
                Uri path = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(this.localFilePath));

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Text");
                shareIntent.putExtra(Intent.EXTRA_STREAM, path);
                shareIntent.setType("video/*");
                // Gives the chosen app temporary read access to the content Uri.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_video_msg)));

                return true;
            }
        }
        else
        {
            // Under scoped storage, only a Uri reported by onUriComplete can be shared; a finished
            // download that gave a path is refused here.
            if ( this.downloadComplete && this.localUri != null )
            {
                Uri path = this.localUri;

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Text");
                shareIntent.putExtra(Intent.EXTRA_STREAM, path);
                shareIntent.setType("video/*");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_video_msg)));

                return true;
            }

        }

        return false;
    }

    /**
     * Destroys any earlier banner before loading a new one, so a repeated subscription check after
     * onNewIntent leaves only one banner in adLayout. When loading ends, the ad layout is adjusted
     * whether or not an ad arrived, unless the activity is closing.
     */
    private void showAds()
    {
        this.showAdContainer();

        if ( this.adLoader != null )
        {
            this.adLoader.destroy();
            this.adLoader = null;
        }

        if ( this.adLoader == null )
        {
            this.adLoader = new AdBanner(LOG_TAG);
        }

        this.adLoader.load(this, this.adLayout, this.getString(R.string.admob_unit_id_main_banner), new AdBanner.AdBannerListener()
        {
            @Override
            public void onComplete(boolean isAdLoaded)
            {
                if ( !isAlive()) return;

                AdLayoutUtil.updateLayout(adLayout);
            }
        });
    }

    /**
     * Used for subscribers: hides the ad area and releases the banner.
     */
    private void hideAds()
    {
        if (this.adLayout != null)
        {
            this.adLayout.setVisibility(View.GONE);
        }

        if (this.adLoader != null)
        {
            this.adLoader.destroy();
            this.adLoader = null;
        }
    }

    /**
     * Swaps the loading spinner for the content once the ad decision is made.
     */
    private void showContent()
    {
        if (this.loadingProgressBar != null)
        {
            this.loadingProgressBar.setVisibility(View.GONE);
        }

        if (this.contentLayout != null)
        {
            this.contentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Guard for the asynchronous callbacks: false once finish() has been called or the activity is
     * destroyed.
     */
    private boolean isAlive()
    {
        return !isDestroyed() && !isFinishing();
    }

    private void hideAdContainer()
    {
        if (this.adLayout != null)
        {
            this.adLayout.setVisibility(View.GONE);
        }
    }

    private void showAdContainer()
    {
        if (this.adLayout != null)
        {
            this.adLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opposite of showContent; INVISIBLE keeps the content's space in the layout while the spinner
     * shows.
     */
    private void showLoading()
    {
        if (this.loadingProgressBar != null)
        {
            this.loadingProgressBar.setVisibility(View.VISIBLE);
        }

        if (this.contentLayout != null)
        {
            this.contentLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Starts the download only when mAuth.getCurrentUser() is non-null. Otherwise it shows a short toast and
     * closes. Any exception in this block also closes the screen rather than leaving it half
     * loaded.
     */
    @Override
    public void onAuthStateChanged(FirebaseAuth mAuth) {
        try
        {
            if ( !isAlive()) return;

            if (mAuth.getCurrentUser() != null)
            {
                FirebaseAuth mAuth2 = FirebaseAuth.getInstance();

                // Removing the listener before the download means later auth changes cannot start
                // a second download.
                mAuth2.removeAuthStateListener(Motion_VideoPlay_REST_Activity.this);

                downloadMp4File("SeeCiTV_Download");
            }
            else
            {
                CrashReporter.warn(LOG_TAG, "onCreate()", "mAuth==null");
                CrashReporter.report(LOG_TAG, "onAuthStateChanged()", "mAuth==null");

                // close this activity
                if ( !isDestroyed() && !isFinishing() )
                {
                    Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();
                }
                finish();
            }

        }
        catch (Exception e)
        {
            CrashReporter.logException(e);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        CrashReporter.attach(this);
        CrashReporter.info(LOG_TAG, "onCreate()");
        this.setContentView(R.layout.activity_motion_video_play);

        this.setTitle(this.getString(R.string.motion_video_title));

        this.loading = false;
        this.active = true;
        this.resumed = true;

        //set Action Bar
        if ( this.getSupportActionBar()!=null)
        {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled( true );
        }

        // Content, ads, spinner and download area all start hidden; checkAdStatus and the download
        // decide what appears.
        this.contentLayout = (RelativeLayout) findViewById(R.id.content_layout);
        this.contentLayout.setVisibility(View.GONE);

        this.adLayout = (LinearLayout) findViewById(R.id.ad_layout);
        this.adLayout.setVisibility(View.GONE);

        this.loadingProgressBar= (ProgressBar) this.findViewById(R.id.loading_progress);
        this.loadingProgressBar.setVisibility(View.GONE);

        this.videoView = (UniverseVideoView) findViewById(R.id.video_view);

        this.downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        // The progress bar starts at zero for the first download.
        this.downloadProgressBar.setProgress(0);

        this.downloadLayout = (LinearLayout) findViewById(R.id.download_layout);
        this.downloadLayout.setVisibility(View.GONE);

        this.fileNameView = (TextView) this.findViewById(R.id.file_name_text);
        this.deviceNameView = (TextView) this.findViewById(R.id.device_name_text);

        //Downlad Google Drive File
        handleIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_motion_video_play, menu);

        return true;
    }

    @Override
    protected void onDestroy()
    {
        CrashReporter.info(LOG_TAG, "onDestroy()");

        if ( this.snackbar != null && this.snackbar.isShown())
        {
            this.snackbar.dismiss();
        }
        this.snackbar = null;

        // The listener stays registered if no signed-in user ever arrived, so it is removed here
        // to stop Firebase calling into a destroyed activity.
        FirebaseAuth.getInstance().removeAuthStateListener(this);

        this.hideAds();
        if ( this.adLoader != null )
        {
            this.adLoader.destroy();
            this.adLoader = null;
        }
        super.onDestroy();
        this.active = false;
        this.resumed = false;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // A new intent during a load is refused with a toast. Otherwise playback stops and the
        // whole chain, subscription check included, restarts for the new file.
        if ( this.loading )
        {
            if ( this.isAlive() )
            {
                Toast.makeText(getApplicationContext(), R.string.download_in_progress, Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            if ( this.videoView != null )
            {
                if ( this.videoView.isPlaying())
                {
                    // Stops the current video so two videos cannot play while the new one
                    // downloads.
                    this.videoView.stopPlayback();
                }
            }
            this.handleIntent(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        if (item.getItemId() == android.R.id.home)
        {
            CrashReporter.info(LOG_TAG, "onOptionsItemSelected() : Home Button -> finish()");

            this.finish();
        }
        else if ( item.getItemId() == R.id.action_share)
        {
            // shareVideo returns false until a matching download result exists, and a toast
            // explains why nothing was shared.
            if ( !this.shareVideo())
            {
                Toast.makeText(getApplicationContext(), R.string.share_unavailable, Toast.LENGTH_SHORT).show();
            }
        }
        else if ( item.getItemId() == R.id.action_open_drive)
        {
            this.openDriveApp();
        }

        // Every item still passes to the superclass, including the items already handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        CrashReporter.info(LOG_TAG, "onPause()");
        super.onPause();
        this.resumed = false;
    }

    @Override
    protected void onResume()
    {
        CrashReporter.info(LOG_TAG, "onResume()");
        super.onResume();
        this.active = true;
        this.resumed = true;
    }
}

/*
 * Wraps Google sign-in for the app: getClient builds a GoogleSignInClient that asks for an ID
 * token, the email and two Drive scopes, and the other methods end a session through Firebase and
 * that client. signOutToLogin and failSignOut sign out of Firebase and start a new DeepLinkBuilder
 * session. They then sign out of Google and, when that task completes, drop the shared instance
 * and open the login screen. revokeAccess instead deletes the Firebase user, revokes Google access
 * and then clears app data, while signOut does the two sign-outs but hands the result to a
 * callback.
 */
package com.code.bluegeny.myhomeview.google_login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.share.CreditManager;
import com.code.bluegeny.myhomeview.share.DeepLinkBuilder;
import com.code.bluegeny.myhomeview.firebase.AnalyticsLogger;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Holds a single shared instance. Sign-out and revoke drop it, so the next getInstance call
 * builds a fresh one.
 */
public class GoogleSignInManager {

    private final static String  HOME_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

    static private GoogleSignInManager instance = null;

    protected GoogleSignInManager()
    {

    }

    /**
     * Creates the instance when none is held, whether on first use or after a clear.
     */
    static public GoogleSignInManager getInstance(){
        if (instance == null) {
            CrashReporter.logField("GN_Google_Api_Single", "getInstance(): new create" );
            // Create the instance
            instance = new GoogleSignInManager();
        }
        return instance;
    }


    public GoogleSignInClient getClient(Context ctx)
    {
        // Options are rebuilt on every call. requestIdToken takes HOME_CLIENT_ID as the server
        // client id for which Google issues the ID token. The two requestScopes calls add Drive
        // file and app-folder access to the default sign-in.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(HOME_CLIENT_ID)
                .requestEmail()
                .requestScopes(Drive.SCOPE_FILE)
                .requestScopes(Drive.SCOPE_APPFOLDER)
                .build();
        return GoogleSignIn.getClient(ctx,gso);
    }

    private void clearInstance(Context ctx)
    {
        // ctx is not used; only the static field is reset.
        instance = null;
    }

    public void signOutToLogin(final Context context){
        // With no Firebase user nothing is signed out and only a trace is reported. The context
        // must be an Activity, since the completion callback casts it to finish the screen before
        // opening login.
        if(FirebaseAuth.getInstance().getCurrentUser() != null) {

            FirebaseAuth.getInstance().signOut();
            new DeepLinkBuilder().initSession();

            getClient(context).signOut()
                    .addOnCompleteListener( new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            clearInstance( context );
                            ((Activity)context).finish();
                            startLoginActivity( context );
                         }
                    });
        }
        else{
            CrashReporter.reportPairTrace( "GN_Google_Api_Single", "signOut", "mAuth=NULL" );
        }
    }

    /**
     * Works like signOutToLogin, but first logs the error code and, when a user id is stored, records a
     * tracking entry for this device. Unlike signOutToLogin, it does not finish the calling activity.
     */
    public void failSignOut(final Context context, String errCode)
    {
        CrashReporter.logField( "GN_Google_Api_Single", "Fail_signOut: " + errCode );
        AnalyticsLogger.logCustomString( "FAIL_SIGNOUT", "ERROR_CODE", errCode );

        if(FirebaseAuth.getInstance().getCurrentUser() != null) {
            AppPrefs mPrefs = new AppPrefs( context );
            String user_id = mPrefs.getUserId();
            // Tracking is recorded only when a user id is stored, keyed by that id and the
            // device's Android ID, with the error code in the message.
            if (user_id != null) {
                String deviceName = DeviceUtils.getAndroidId( context );
                new UserDatabase().setUserTracking( user_id, deviceName, "Failed Signout:" + errCode );
            }

            FirebaseAuth.getInstance().signOut();
            new DeepLinkBuilder().initSession();

            getClient(context).signOut()
                    .addOnCompleteListener( new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            clearInstance(context);
                            startLoginActivity( context );
                         }
                    });
        }
        else{
            CrashReporter.reportPairTrace( "GN_Google_Api_Single", "Fail_signOut", "mAuth=NULL" );
        }
    }


    // Revoke Google sign in and delete the Firebase user

    public void revokeAccess(final Context context){
        // With no current Firebase user the method returns without doing anything.
        if(FirebaseAuth.getInstance().getCurrentUser()!=null) {

            String user_id = FirebaseAuth.getInstance().getCurrentUser().getUid();

            new UserDatabase().showDbError(context,user_id);
            new DeepLinkBuilder().initSession();

            // The removal result is ignored, and the user delete below starts without waiting for
            // it.
            new CreditManager().removeCredit( context , new CreditManager.RemoveCreditCallback() {
                @Override
                public void onRemoved(boolean removed) {

                }
            } );

            // Google access is revoked only after this task succeeds; if it fails, the flow falls
            // back to signOutToLogin.
            FirebaseAuth.getInstance().getCurrentUser().delete()
                    .addOnCompleteListener( new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // A failed delete leaves the user in place, so signOutToLogin, reached
                            // below, still passes its current-user check; it needs the context to
                            // be an Activity.
                            if (task.isSuccessful())
                            {
                                FirebaseAuth.getInstance().signOut();

                                getClient(context).revokeAccess()
                                            .addOnSuccessListener( new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    handleRevokeSuccess( aVoid  );
                                                }

                                                private void handleRevokeSuccess(Void aVoid  )
                                                {
                                                    clearInstance( context );
                                                    Toast.makeText( context, R.string.revoke_warnning_msg, Toast.LENGTH_SHORT ).show();

                                                    // Handler binds to the calling thread's looper; Task
                                                    // success listeners run on the main thread by
                                                    // default. The clear therefore runs there 2000 ms
                                                    // later, leaving the toast up before app data is
                                                    // wiped.
                                                    new Handler().postDelayed( new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            DeviceUtils.clearAppData( context );
                                                        }
                                                    }, 2000);
                                                }
                                            });
                                }
                            else {
                                // The task failed: sign out instead
                                signOutToLogin(context);
                            }
                        }
                    });

        }
    }

    private void startLoginActivity( Context context )
    {
        Intent mainint = new Intent( context, google_login_Activity.class);
        // The four flags are distinct single bits, so adding them equals OR-ing them. NEW_TASK
        // with CLEAR_TASK makes the login activity the root of a fresh task, removing the screens
        // behind it. NEW_TASK also allows starting from a non-Activity context.
        mainint.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP + Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(mainint);
    }

    /** Hears how signOut ended. */
    public interface SignOutCallback {
        void onError(Exception e);
        void onComplete();
    }

    /**
     * Signs out of Firebase and Google like signOutToLogin, but leaves the screen to the caller: the
     * callback hears the end of the Google sign-out.
     */
    public void signOut(final Context context, final String tag, final SignOutCallback callback) {
        // Unlike the other sign-out paths, there is no check for a current Firebase user and no
        // new DeepLinkBuilder session. The callback must not be null, since it is called
        // unconditionally.
        FirebaseAuth.getInstance().signOut();
        getClient(context).signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // The instance is cleared whether or not the Google sign-out succeeded, before the
                // callback is told.
                clearInstance(context);
                if (task.isSuccessful()) {
                    callback.onComplete();
                } else {
                    CrashReporter.logField(tag, "signOut failed");
                    callback.onError(task.getException());
                }
            }
        });
    }
}

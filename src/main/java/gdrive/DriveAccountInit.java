package gdrive;

import android.accounts.Account;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The Google Drive REST client (v3, drive.file scope) of the signed-in Google account, over the
 * Drive REST transport (the local Drive folder of the Drive stand-in). Its requests run on a
 * background thread; the answers come on the main thread.
 */
public class DriveAccountInit {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Drive drive;

    /** The answer of init(Activity, UsageCallback): the share of the Drive's storage in use, in percent. */
    public interface UsageCallback {
        void onUsage(double totalUsage);

        void onError(Exception e);
    }

    public static Drive build(Activity activity, GoogleSignInAccount account) {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(activity,
                Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(new Account(account.getEmail(), "com.google"));
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), GsonFactory.getDefaultInstance(), credential)
                .setApplicationName(activity.getPackageName()).build();
    }

    /** Builds the client and checks it with one small request; the callback hears the client or the error. */
    public void init(final Activity activity, final DriveInitCallback callback) {
        final GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account == null) {
            callback.onError(new IllegalStateException("no signed-in Google account"));
            return;
        }
        final Drive service = build(activity, account);
        drive = service;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    service.about().get().setFields("user").execute();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(service);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        });
    }

    /** The share of the Drive's storage in use, in percent (0 when the Drive has no limit). */
    public Task<Double> fetchQuota(Activity activity) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account == null) return Tasks.forException(new IllegalStateException("no signed-in Google account"));
        final Drive service = build(activity, account);
        return Tasks.call(EXECUTOR, new Callable<Double>() {
            @Override
            public Double call() throws Exception {
                About.StorageQuota quota = service.about().get().setFields("storageQuota").execute().getStorageQuota();
                if (quota == null || quota.getLimit() == null || quota.getLimit() == 0) return 0.0;
                long usage = quota.getUsage() == null ? 0 : quota.getUsage();
                return Math.round(1000.0 * usage / quota.getLimit()) / 10.0;
            }
        });
    }

    /** The client at once (getDrive), then the quota in use (fetchQuota) on the callback. */
    public void init(Activity activity, final UsageCallback callback) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account != null) drive = build(activity, account);
        fetchQuota(activity).addOnSuccessListener(activity, new OnSuccessListener<Double>() {
            @Override
            public void onSuccess(Double usage) {
                callback.onUsage(usage);
            }
        }).addOnFailureListener(activity, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                callback.onError(e);
            }
        });
    }

    /** The client the last init built (null before, or without a signed-in account). */
    public Drive getDrive() {
        return drive;
    }
}

package gdrive;

import android.accounts.Account;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;

import java.util.Collections;

/**
 * The Google Drive REST client of the signed-in Google account. init checks the account's access
 * with one about.get on a background thread and answers on the main thread.
 */
public class DriveAccountInit {
    private final Handler main = new Handler(Looper.getMainLooper());
    private Drive drive;

    /** The usage answer of init(Activity, UsageCallback): the percentage of the Drive quota used. */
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

    public void init(final Activity activity, final DriveInitCallback callback) {
        final GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account == null) {
            callback.onError(new IllegalStateException("no signed-in Google account"));
            return;
        }
        final Drive service = build(activity, account);
        drive = service;
        new Thread(new Runnable() {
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
        }, "DriveAccountInit").start();
    }

    /** As init, then the quota used (usage / limit, in percent) in place of the client; getDrive() gives the client. */
    public void init(final Activity activity, final UsageCallback callback) {
        init(activity, new DriveInitCallback() {
            @Override
            public void onSuccess(final Drive service) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            About.StorageQuota quota = service.about().get().setFields("storageQuota").execute().getStorageQuota();
                            long limit = quota.getLimit() == null ? 0 : quota.getLimit();
                            long usage = quota.getUsage() == null ? 0 : quota.getUsage();
                            final double percent = limit <= 0 ? 0 : 100.0 * usage / limit;
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onUsage(percent);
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
                }, "DriveUsage").start();
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        });
    }

    /** The client init made (null before init, or without a signed-in account). */
    public Drive getDrive() {
        return drive;
    }
}

package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import standin.Http;
import standin.StandIn;

/**
 * Stand-in for the Branch SDK's Branch (io.branch.referral.Branch), under the obfuscated names the
 * app calls. Branch's deep links live on Branch's servers; here the local stand-in
 * server makes and resolves them (standin.BranchLinks). A session's data is that of the link the
 * phone was opened with: the activity's data URI if it has one, else the setting
 * {@code standin.branch.link} (none by default). Listeners are called on the main looper.
 * Credits are not Branch's here: the app keeps them on its own web endpoints.
 */
public class d {
    private static final d INSTANCE = new d();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private volatile JSONObject sessionParams = new JSONObject();
    private volatile String identity;

    /** BranchReferralInitListener: {@code a} is onInitFinished(referringParams, error). */
    public interface e {
        void a(JSONObject referringParams, f error);
    }

    /** LogoutStatusListener: {@code a} is onLogoutFinished(loggedOut, error). */
    public interface j {
        void a(boolean loggedOut, f error);
    }

    /** BranchLinkCreateListener: {@code a} is onLinkCreate(url, error) (name guessed: no caller passes one). */
    public interface b {
        void a(String url, f error);
    }

    /** getAutoInstance. */
    public static d a(Context context) {
        return INSTANCE;
    }

    /** getInstance. */
    public static d b() {
        return INSTANCE;
    }

    /**
     * initSession(listener, data, activity): resolves the link the phone was opened with on the
     * stand-in server and calls the listener with its data and "+clicked_branch_link": true; with
     * no link, with {"+clicked_branch_link": false}; an unknown link or no server gives an error.
     */
    public boolean a(e listener, Uri data, Activity activity) {
        String link = data != null && data.getLastPathSegment() != null ? data.toString() : StandIn.branchLink();
        new Thread(() -> {
            JSONObject params = new JSONObject();
            f error = null;
            try {
                if (link == null) {
                    params.put("+clicked_branch_link", false);
                } else {
                    params = new JSONObject(Http.call("GET", "/branch/l/" + Http.encode(Uri.parse(link).getLastPathSegment()), null, 10000));
                    params.put("+clicked_branch_link", true);
                }
                params.put("+is_first_session", false);
                sessionParams = params;
            } catch (IOException | JSONException | RuntimeException ex) {
                error = new f("Trouble initializing Branch. " + ex.getMessage());
            }
            JSONObject result = params;
            f err = error;
            if (listener != null) MAIN.post(() -> listener.a(result, err));
        }, "standin-branch").start();
        return true;
    }

    /** setIdentity(userId, listener): remembers the user; the listener gets the session's data. */
    public void a(String userId, e listener) {
        identity = userId;
        if (listener != null) MAIN.post(() -> listener.a(sessionParams, null));
    }

    /** logout(listener): forgets the user. */
    public void a(j listener) {
        boolean loggedOut = identity != null;
        identity = null;
        if (listener != null) MAIN.post(() -> listener.a(loggedOut, null));
    }

    /** Called by the splash after initSession; which Branch call it stands for is unknown: nothing. */
    public void i() {
    }

    /** Called by the splash after initSession; which Branch call it stands for is unknown: nothing. */
    public void h() {
    }
}

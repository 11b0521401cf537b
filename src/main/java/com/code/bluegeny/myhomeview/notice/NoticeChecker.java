/*
 * Fetches the latest notice from a URL chosen by the device language. A notice is shown only when
 * its numeric ID is higher than the last stored ID. A "notice available" preference flag drives
 * MainActivity's info badge. checkNotice runs a PostRequestTask, and its result is parsed and
 * passed to showNotice. Then notifyPending reports the stored flag to any callback registered
 * through load. showNotice shows a dialog, or a toast while Google sign-in runs, sets the flag to
 * "1" and saves the new ID so the same notice is not shown again. markRead writes the flag, and
 * refreshBadge and isNoticeReady read it.
 */
package com.code.bluegeny.myhomeview.notice;

import android.content.Context;
import android.util.Base64;
import android.view.Gravity;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.MainActivity;
import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.WebPOST.PostRequestTask;
import com.code.bluegeny.myhomeview.WebPOST.URLhelper;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.google_login.google_login_Activity;
import com.code.bluegeny.myhomeview.localization.LocaleText;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

public class NoticeChecker
{
    /**
     * Null when the context is not a MainActivity; badge updates are then skipped.
     */
    private MainActivity activity;
    private Context context;
    /**
     * Set by load and consumed once by notifyPending after the fetch finishes.
     */
    private NoticeCallback pendingCallback;
    private Context pendingContext;

    public NoticeChecker(Context context) {
        this.context = context;
        activity = context instanceof MainActivity ? (MainActivity)context : null;
    }

    public void checkNotice() {
        String urlForCurrentLocale;
        Locale locale = context.getResources().getConfiguration().locale;
        String languageCode = locale.getLanguage();

        // URLhelper returns the URLs Base64-encoded, and they are decoded here. The English URL is
        // the default, and a "ko" locale switches to the Korean one.
        String LatestNoticeEN = new String(Base64.decode(URLhelper.LatestNoticeEN(), Base64.DEFAULT));
        urlForCurrentLocale = LatestNoticeEN;
        String LatestNotice = "";
        if (languageCode.equals("ko")) {
            LatestNotice = new String(Base64.decode(URLhelper.LatestNotice(), Base64.DEFAULT));
            urlForCurrentLocale = LatestNotice;
        }

        PostRequestTask task = new PostRequestTask(null) {
            @Override
            protected void onPostExecute(Object str) {
                // notifyPending runs after handleResult, so the callback sees the flag as
                // showNotice left it. It still runs with the old flag when parsing fails.
                handleResult((String)str);
                notifyPending();
            }
            @Override
            protected void handleResult(String result) {
                // Expects { "LAST": [ { "ID", "DATE", "TITLE", "NOTICE" } ] }
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray jsonArray = jsonObject.getJSONArray("LAST");
                    // Only the first entry of the array is used. A missing key, an empty array or
                    // bad JSON ends in the catch below, and nothing is shown.
                    JSONObject arrayObj = jsonArray.getJSONObject(0);
                    String id = arrayObj.getString("ID");
                    String date = arrayObj.getString("DATE");
                    String title = arrayObj.getString("TITLE");
                    String notice = arrayObj.getString("NOTICE");
                    showNotice(id, date, title, notice);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        task.execute(urlForCurrentLocale);
    }

    public void showNotice(String id, String date, String title, String notice) {
        AppPrefs appPrefs = new AppPrefs(context);

        String savedNoticeIdStr = appPrefs.getString(context.getString(R.string.SharedPref_saved_notice_id));
        // A stored ID that is missing or not an integer throws here. When called from
        // handleResult, that lands in its catch and nothing is shown or saved.
        int savedNoticeId = Integer.parseInt(savedNoticeIdStr);
        int currentNoticeId = Integer.parseInt(id);

        // For example, with 4 saved and 5 fetched, the notice is shown and 5 is stored; fetching 5
        // again then shows nothing.
        if(currentNoticeId>savedNoticeId) {

            // While sign-in is in progress, show a toast instead of the dialog.
            if ( !google_login_Activity.signInInProgress ) {
                SweetDialog signinDialog = new SweetDialog(context, SweetDialog.NORMAL_TYPE);
                signinDialog.setTitleText(R.string.Nav_Info);
                String msg = title + "\n\n" + notice;
                signinDialog.setContentText(msg);
                signinDialog.setCanceledOnTouchOutside(false);

                signinDialog.setConfirmButton(R.string.alert_ok,
                        new SweetDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetDialog sweetDialog) {
                                sweetDialog.dismissWithAnimation();
                            } });
                signinDialog.show();
                signinDialog.Show_Only_ConfirmButton();
            }//End of if SignInProgress
            else {
                String msg = LocaleText.chooseByLanguage(context,"새로운 공지사항이 있습니다.","New notice is available.");

                Toast toast = Toast.makeText(context,msg,Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            // The flag is set whether the dialog or the toast was used.
            saveNoticeAvailable("1");
            if (activity != null) activity.setNavInfoVisible(true);

            // Save ID
            appPrefs.putString(
                    context.getString(R.string.SharedPref_saved_notice_id), id);

        }//End of if(currentNoticeId>savedNoticeId)

    }

    public void saveNoticeAvailable(String available) {
        AppPrefs appPrefs = new AppPrefs(context);
        appPrefs.putString(
                context.getString(R.string.SharePref_notice_available), available);
    }

    public void refreshBadge() {
        AppPrefs appPrefs = new AppPrefs(context);
        String key = context.getString(R.string.SharePref_notice_available);
        // Anything other than "1", including a missing value, hides the badge.
        String available = appPrefs.getString(key);

        if ( activity == null )
        {
            return;
        }

        if ( available != null && available.equals("1") ) {
            activity.setNavInfoVisible(true);
        }
        else {
            activity.setNavInfoVisible(false);
        }
    }

    /* ---- what MainActivity_Flipper calls ---- */

    /** Hears whether a new notice is waiting. */
    public interface NoticeCallback {
        void onNoticeChanged(boolean hasNewNotice);
    }

    /** A new notice is waiting (the stored flag is "1"). */
    public boolean isNoticeReady(Context context) {
        // Comparing from the literal side returns false instead of throwing when nothing is
        // stored.
        return "1".equals(new AppPrefs(context).getString(context.getString(R.string.SharePref_notice_available)));
    }

    /** Looks for a new notice and tells the callback whether one waits. */
    public void load(Context context, NoticeCallback callback) {
        // A second load before the first fetch finishes replaces the callback, so only the latest
        // caller is notified.
        pendingContext = context;
        pendingCallback = callback;
        checkNotice();
    }

    private void notifyPending() {
        NoticeCallback cb = pendingCallback;
        // The field is cleared before the call, so each load notifies its callback at most once.
        pendingCallback = null;
        if (cb != null) cb.onNoticeChanged(isNoticeReady(pendingContext));
    }

    public void markRead(Context context, String available) {
        // The value is stored as given; only "1" counts as a waiting notice.
        saveNoticeAvailable(available);
    }

    public void release() {
        // Afterwards showNotice and refreshBadge leave the badge alone, though the stored context
        // is still used for dialogs and preferences.
        activity = null;
    }
}

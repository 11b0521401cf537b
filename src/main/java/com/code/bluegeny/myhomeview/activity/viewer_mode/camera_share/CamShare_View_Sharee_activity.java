/*
 * Shows the list of accounts this camera is shared with, loading it when the screen is created and
 * on each pull-to-refresh. reloadSharees checks login, reads the saved account and device id, and
 * asks CameraApi for the sharee records. Each child snapshot becomes a ShareeItem in one list that
 * the ShareeAdapter also holds; the list is cleared and refilled in place, then handed back to the
 * adapter. An empty or failed load hides the list behind a text view. The static isResumed and
 * isAlive flags follow the lifecycle, and every async callback first checks that the screen has
 * not been finished or destroyed.
 */
package com.code.bluegeny.myhomeview.activity.viewer_mode.camera_share;

import com.google.firebase.database.DatabaseError;
import remote.DataListener;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.database.DataSnapshot;

import com.code.bluegeny.myhomeview.custom_class.TimedProgressDialog;

import com.code.bluegeny.myhomeview.R;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;

import model.ShareConfirm;

import java.util.ArrayList;

import share.CameraApi;
import share.ShareeAdapter;
import share.ShareeItem;

public class CamShare_View_Sharee_activity extends AppCompatActivity {


    private static final String TAG = "GN_CamShare_View_Sharee_act";
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private TextView emptyView;

    /**
     * One list instance, created in onCreate and given to the adapter; each successful load clears
     * and refills it rather than replacing it.
     */
    private ArrayList sharees;
    private ShareeAdapter adapter;

    /**
     * At most one dialog is kept here: showProgress replaces any shown one, and dismissProgress
     * and onDestroy clear the field.
     */
    private TimedProgressDialog progressDialog = null;


    /**
     * Static, so they are shared across instances; both are set in onCreate and onResume,
     * isResumed is cleared in onPause, and both are cleared in onDestroy.
     */
    public static boolean isResumed = false;
    public static boolean isAlive = false;

    /**
     * resId is used only when isEmpty is true; the null checks let this run even when the views
     * have not been bound.
     */
    private void setEmptyState(boolean isEmpty, int resId) {
        if (isEmpty) {
            if (recyclerView != null) recyclerView.setVisibility(View.GONE);
            if (emptyView != null) {
                emptyView.setText(resId);
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            if (recyclerView != null) recyclerView.setVisibility(View.VISIBLE);
            if (emptyView != null) emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Changes the spinner only when its state differs from the request, and does nothing while
     * swipeRefresh is null.
     */
    private void setRefreshing(boolean refreshing) {
        if (!refreshing) {
            if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
        } else {
            if (swipeRefresh != null && !swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(true);
            }
        }
    }

    /**
     * On failure the login_required message is already shown, so callers only need to stop.
     */
    private boolean isLoggedIn() {
        if (DeviceUtils.isLoggedIn(TAG, this)) {
            return true;
        }
        DeviceUtils.showMessage(this, R.string.login_required);
        return false;
    }

    private void closeScreen() {
        finish();
    }

    private boolean isScreenAlive() {
        return !isFinishing() && !isDestroyed();
    }

    /**
     * Hands the shared list back to the adapter and redraws everything; it does nothing before
     * onCreate has built the adapter.
     */
    private void refreshAdapter() {
        if(adapter == null) return;
        adapter.setSharees(sharees);
        adapter.notifyDataSetChanged();
    }

    public void reloadSharees() {
        CrashReporter.debug(TAG, "Reload()");
        if(!isScreenAlive()) {
            return;
        }

        // The spinner starts before the login check, so the failure branch below has to turn it
        // off again.
        setRefreshing(true);

        if(!isScreenAlive() || !(isLoggedIn()))
        {
            setRefreshing(false);
            return;
        }

        // Hides the empty message up front; the result callback shows it again if no data comes
        // back.
        setEmptyState(false, R.string.no_sharee);
        String account  = (new AppPrefs(this)).getAccount();
        String deviceId = DeviceUtils.getDeviceId(this);

        // Without a saved account there is nothing to query, so the error text is shown instead of
        // a fetch.
        if(account != null){
            CameraApi api = new CameraApi();
            api.loadSharees(account, deviceId, new DataListener() {
                @Override
                public void onResult(DataSnapshot result) {
                    // The answer can arrive after the screen has closed; then only the spinner is
                    // stopped and the list is left untouched.
                    if(!isScreenAlive()) {
                        setRefreshing(false);
                        return;
                    }

                    // Clearing first keeps repeated refreshes from piling up duplicate rows.
                    sharees.clear();

                    if(result.exists())
                    {
                        for(DataSnapshot share_friend : result.getChildren() )
                        {
                            if(share_friend.exists()) {
                                // read information
                                ShareConfirm info = share_friend.getValue(ShareConfirm.class);
                                // The snapshot key becomes the item id; e.g. a child keyed "k1"
                                // whose value has no email yields id "k1" and email "N/A".
                                ShareeItem addr = new ShareeItem();
                                addr.id = share_friend.getKey();
                                if (info != null && info.email != null) {
                                    addr.email = info.email;
                                } else {
                                    addr.email = "N/A";
                                }
                                sharees.add(addr);
                            }
                        }
                    } else {
                        // No record at all: the cleared list stays empty and the no_sharee text
                        // replaces it.
                        setEmptyState(true, R.string.no_sharee);
                    }
                    refreshAdapter();
                    setRefreshing(false);
                }

                @Override
                public void onError(DatabaseError error) {
                    // The error is always logged, but views and toasts are touched only while the
                    // screen is alive.
                    CrashReporter.error(TAG, error.getMessage());
                    if(isScreenAlive()) {
                        setRefreshing(false);
                        setEmptyState(true, R.string.error_call_data);
                        Toast.makeText(getApplicationContext(), R.string.error_call_data, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            setRefreshing(false);
            setEmptyState(true, R.string.error_call_data);
        }
    }

    /**
     * Skipped once the screen is finishing; otherwise any shown dialog is closed and the reference
     * dropped.
     */
    public void dismissProgress(){
        if(!isScreenAlive()) {return;}
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Closes any dialog already showing so that only one exists, then shows one the user cannot
     * cancel, with a 30000 ms timeout that shows a timeout toast.
     */
    public void showProgress() {
        if(!isScreenAlive()) {return;}
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        progressDialog = new TimedProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.progress_message));
        progressDialog.setTimeout(30000,new TimedProgressDialog.TimeoutCallback() {
            @Override
            public void onTimeout() {
                CrashReporter.debug(TAG, "onOptionsItemSelected():Camera Mode, Cancel Progress handler called");
                Toast.makeText(getApplicationContext(), getString(R.string.progress_timeout), Toast.LENGTH_SHORT).show();
            }
        });
        progressDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // CrashReporter is initialised before the first debug call below.
        CrashReporter.init(this);
        CrashReporter.debug(TAG, "onCreate()");
        setContentView(R.layout.activity_camshare_view_sharee);

        setTitle(R.string.title_view_sharee);
        isResumed = true;
        isAlive = true;

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setElevation(0);
        }
        emptyView = (TextView) findViewById(R.id.empty_text);
        emptyView.setVisibility(View.GONE);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.sharee_swipe_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadSharees();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.sharee_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        sharees = new ArrayList();
        // The adapter gets the same list instance before the first reload, so refilling that list
        // is what fills the screen.
        if (recyclerView.getAdapter() == null) {
            adapter = new ShareeAdapter(this);
            adapter.setSharees(sharees);
            recyclerView.setAdapter(adapter);
        }
        // First load; later loads come from pull-to-refresh.
        reloadSharees();
    }

    @Override
    protected void onDestroy() {
        CrashReporter.debug(TAG, "onDestroy()");
        // The dialog is closed before super.onDestroy so it does not outlive the activity window.
        if(progressDialog != null  && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        super.onDestroy();
        isResumed = false;
        isAlive = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        CrashReporter.debug(TAG, "onOptionsItemSelected()");
        // The up arrow just closes the screen; super still handles the item too.
        if (item.getItemId() == android.R.id.home) {
            CrashReporter.debug(TAG, "onOptionsItemSelected() : Home Button -> finish()");
            closeScreen();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();
        CrashReporter.debug(TAG, "onPause()");
        isResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        CrashReporter.debug(TAG, "onResume()");
        isResumed = true;
        isAlive = true;
    }



}

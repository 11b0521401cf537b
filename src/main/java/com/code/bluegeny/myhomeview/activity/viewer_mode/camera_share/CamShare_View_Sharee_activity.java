package com.code.bluegeny.myhomeview.activity.viewer_mode.camera_share;

import callback.ApiResponse;
import callback.ResultCallback;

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

import dialog.ProgressDialog;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import util.AppLog;
import util.AppUtils;
import util.ErrorLog;
import util.UserPrefs;

import model.ShareConfirm;

import java.util.ArrayList;

import share.CameraApi;
import share.ShareeAdapter;
import share.ShareeItem;

/**
 * Lists the accounts this device's camera is shared with. The list is loaded from the backend by
 * account and device id. Swipe-to-refresh calls reloadSharees again.
 */
public class CamShare_View_Sharee_activity extends AppCompatActivity {


    private static final String TAG = "GN_CamShare_View_Sharee_act";
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private TextView emptyView;

    private ArrayList sharees;
    private ShareeAdapter adapter;

    private ProgressDialog progressDialog = null;


    /**
     * These are static, so all instances share them. onCreate and onResume set them, and onPause
     * and onDestroy clear them. Other code can read them to tell whether this screen is up.
     */
    public static boolean isResumed = false;
    public static boolean isAlive = false;

    /**
     * Shows either the list or the empty text, never both. resId is used only when isEmpty is
     * true. The null checks let this run before the views are bound.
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

    private void setRefreshing(boolean refreshing) {
        if (!refreshing) {
            if (swipeRefresh != null && swipeRefresh.h()) {
                swipeRefresh.setRefreshing(false);
            }
        } else {
            if (swipeRefresh != null && !swipeRefresh.h()) {
                swipeRefresh.setRefreshing(true);
            }
        }
    }

    private boolean isLoggedIn() {
        if (AppUtils.isLoggedIn(TAG, this)) {
            return true;
        }
        AppUtils.showMessage(this, StringIds.login_required);
        return false;
    }

    private void closeScreen() {
        finish();
    }

    private boolean isScreenAlive() {
        return !isFinishing() && !isDestroyed();
    }

    /**
     * Does nothing if the adapter was never created. onCreate creates it only when the
     * RecyclerView had no adapter yet.
     */
    private void refreshAdapter() {
        if(adapter == null) return;
        adapter.setSharees(sharees);
        adapter.l();
    }

    public void reloadSharees() {
        AppLog.debug(TAG, "Reload()");
        if(!isScreenAlive()) {
            return;
        }

        setRefreshing(true);

        // The login check comes after the liveness check. A screen that is already finishing
        // therefore never shows the login message.
        if(!isScreenAlive() || !(isLoggedIn()))
        {
            setRefreshing(false);
            return;
        }

        // Hides any old empty or failure text before the request. The resId argument is ignored
        // when isEmpty is false.
        setEmptyState(false, StringIds.no_sharee);
        String account  = (new UserPrefs(this)).getAccount();
        String deviceId = AppUtils.getDeviceId(this);

        // With no stored account there is nothing to query, so the failure text is shown instead.
        if(account != null){
            CameraApi api = new CameraApi();
            api.loadSharees(account, deviceId, new ResultCallback() {
                @Override
                public void onSuccess(DataSnapshot result) {
                    // The callback can arrive after the activity has finished. In that case only
                    // the spinner is reset and the list is left untouched.
                    if(!isScreenAlive()) {
                        setRefreshing(false);
                        return;
                    }

                    // The list is cleared before it is filled, so a reload replaces entries
                    // instead of appending. The adapter shares this same list instance.
                    sharees.clear();

                    if(result.c())
                    {
                        for(DataSnapshot share_friend : result.d() )
                        {
                            if(share_friend.c()) {
                                // read information
                                ShareConfirm info = share_friend.getValue(ShareConfirm.class);
                                ShareeItem addr = new ShareeItem();
                                // The item id comes from the child snapshot. The email falls back
                                // to "N/A" when the stored value is unreadable or has no email.
                                addr.id = share_friend.f();
                                if (info != null && info.email != null) {
                                    addr.email = info.email;
                                } else {
                                    addr.email = "N/A";
                                }
                                sharees.add(addr);
                            }
                        }
                    } else {
                        setEmptyState(true, StringIds.no_sharee);
                    }
                    // Runs in both branches, so an emptied list is redrawn as well.
                    refreshAdapter();
                    setRefreshing(false);
                }

                @Override
                public void onError(ApiResponse error) {
                    ErrorLog.error(TAG, error.getMessage());
                    // The old entries stay in sharees, but the failure text hides the list.
                    if(isScreenAlive()) {
                        setRefreshing(false);
                        setEmptyState(true, StringIds.load_failed);
                        Toast.makeText(getApplicationContext(), StringIds.load_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            setRefreshing(false);
            setEmptyState(true, StringIds.load_failed);
        }
    }

    /**
     * On a finishing screen this returns early and keeps the reference. onDestroy clears it later.
     */
    public void dismissProgress(){
        if(!isScreenAlive()) {return;}
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Replaces any dialog already showing. The user cannot cancel the new one. The timeout
     * listener only shows a toast.
     */
    public void showProgress() {
        if(!isScreenAlive()) {return;}
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(StringIds.progress_message));
        // 30000 ms is 30 seconds.
        progressDialog.setTimeout(30000,new ProgressDialog.CancelListener() {
            @Override
            public void onTimeout() {
                AppLog.debug(TAG, "onOptionsItemSelected():Camera Mode, Cancel Progress handler called");
                Toast.makeText(getApplicationContext(), getString(StringIds.progress_timeout), Toast.LENGTH_SHORT).show();
            }
        });
        progressDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.init(this);
        AppLog.debug(TAG, "onCreate()");
        setContentView(LayoutIds.activity_view_sharee);

        setTitle(StringIds.title_view_sharee);
        isResumed = true;
        isAlive = true;

        if (F() != null) {
            F().r(true);
            F().s(true);
            F().t(0);
        }
        emptyView = (TextView) findViewById(ViewIds.empty_text);
        emptyView.setVisibility(View.GONE);

        swipeRefresh = (SwipeRefreshLayout) findViewById(ViewIds.sharee_swipe_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadSharees();
            }
        });

        recyclerView = (RecyclerView) findViewById(ViewIds.sharee_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The list is created before the adapter is bound. reloadSharees clears and refills this
        // same object rather than replacing it.
        sharees = new ArrayList();
        if (recyclerView.getAdapter() == null) {
            adapter = new ShareeAdapter(this);
            adapter.setSharees(sharees);
            recyclerView.setAdapter(adapter);
        }
        // This is the only automatic load. onResume does not reload, so returning to this screen
        // shows fresh data only after a swipe.
        reloadSharees();
    }

    @Override
    protected void onDestroy() {
        AppLog.debug(TAG, "onDestroy()");
        // The dialog is dismissed before super.onDestroy so its window is not leaked.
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
        AppLog.debug(TAG, "onOptionsItemSelected()");
        if (item.getItemId() == android.R.id.home) {
            AppLog.debug(TAG, "onOptionsItemSelected() : Home Button -> finish()");
            closeScreen();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();
        AppLog.debug(TAG, "onPause()");
        isResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.debug(TAG, "onResume()");
        isResumed = true;
        isAlive = true;
    }



}

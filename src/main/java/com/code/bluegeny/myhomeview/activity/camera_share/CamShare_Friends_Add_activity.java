/*
 * Shows the signed-in account's camera-share friend list and lets the user add a friend by name.
 * reloadFriends reads the list through FriendsApi.loadFriends and decodes each child key with
 * FriendKeys.decodeKey into friendList. It then pushes that list into the FriendAdapter, and it
 * runs on create, on swipe-to-refresh and after a successful add. The add menu item opens
 * AddFriendDialog, whose confirmed name goes to FriendsApi.addFriend while a non-cancelable
 * TimeoutProgressDialog is shown. Callbacks that arrive once the activity is finishing or
 * destroyed skip list updates and toasts.
 */
package com.code.bluegeny.myhomeview.activity.camera_share;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.code.bluegeny.myhomeview.R;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;

import database.DatabaseCallback;
import database.DatabaseError;

import java.util.ArrayList;

import utils.AccountStore;
import utils.AppLog;
import utils.AppUtils;
import utils.CrashReporter;

import camshare.FriendAdapter;
import camshare.FriendKeys;
import camshare.FriendsApi;

import widget.TimeoutProgressDialog;

import dialogs.AddFriendDialog;

public class CamShare_Friends_Add_activity extends AppCompatActivity {
    private static final String TAG = "GN_CamShare_Friends_Act";

    /**
     * Empty-state text: hidden when each reload starts and on load errors, shown when the snapshot
     * does not exist or no account id is stored.
     */
    private TextView notFoundView = null;
    private RecyclerView recyclerView = null;
    private SwipeRefreshLayout refreshLayout = null;

    /**
     * Created in onCreate only when the RecyclerView has no adapter yet; refreshAdapter does
     * nothing while it is null.
     */
    private FriendAdapter friendAdapter = null;

    /**
     * The same list object is given to the adapter in onCreate and again in refreshAdapter;
     * reloadFriends clears and refills it in place instead of replacing it.
     */
    private ArrayList<String> friendList = null;

    /**
     * At most one dialog is kept: showProgress dismisses any earlier one before creating a new
     * one, and hideProgress and onDestroy dismiss it and clear the field.
     */
    private TimeoutProgressDialog progressDialog = null;
    /**
     * Kept so a second tap on the add item can dismiss a dialog that is still showing before
     * opening a new one.
     */
    private AddFriendDialog addFriendDialog = null;

    /**
     * On no connection it shows the disconnected toast itself, so callers only have to stop their
     * own work.
     */
    private boolean checkNetworkConnected() {
        if (AppUtils.isNetworkConnected(this)) {
            return true;
        }

        AppUtils.showToast(this, R.string.internet_disconnected);
        return false;
    }

    /**
     * False once finish() has been called or the activity is destroyed; async callbacks use it to
     * skip UI work.
     */
    private boolean isActivityAlive() {
        return (!isFinishing() && !isDestroyed());
    }

    /**
     * Resets the items and calls notifyDataSetChanged, so every row is redrawn after each load,
     * including when the list became empty.
     */
    private void refreshAdapter() {
        if (friendAdapter != null) {
            friendAdapter.setItems(friendList);
            friendAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Changes the spinner only when its state differs from the request and ignores a missing
     * layout, so repeated calls are harmless.
     */
    private void setRefreshing(boolean enable) {
        if (!enable) {
            if (refreshLayout != null) {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }
        } else {
            if (refreshLayout != null) {
                if (!refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(true);
                }
            }
        }
    }

    /**
     * Returns without touching the dialog when the activity is finishing or destroyed; onDestroy
     * dismisses it in that case.
     */
    public void hideProgress() {
        if (!isActivityAlive()) {
            return;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    public void showProgress() {
        AppLog.log(TAG, "show_progressbar()");

        if (!isActivityAlive()) {
            return;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;

        progressDialog = new TimeoutProgressDialog(this);

        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        progressDialog.setMessage(getString(R.string.data_uploading));
        // 30 * 1000 = 30000 ms; on timeout this listener only shows the wait-error toast and does
        // not dismiss the dialog itself.
        progressDialog.setTimeout(30 * 1000, new TimeoutProgressDialog.OnTimeoutListener() {
            @Override
            public void onTimeout() {
                AppLog.log(TAG, "onOptionsItemSelected():Camera Mode, Cancel Progress handler called");
                Toast.makeText(CamShare_Friends_Add_activity.this, getString(R.string.error_datacall_wait), Toast.LENGTH_SHORT).show();
            }
        });

        progressDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.install(this);
        AppLog.log(TAG, "onCreate()");

        setContentView(R.layout.recycler_camshare_add_friends_layout);
        setTitle(R.string.camshare_setting_friend_add_activity_title);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setElevation(0F);
        }

        notFoundView = findViewById(R.id.textView_friends_not_found);
        // Stays hidden until a load finds no friends or no account id.
        notFoundView.setVisibility(View.GONE);

        refreshLayout = findViewById(R.id.swiperefresh_friends);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Swipe-to-refresh uses the same load path as onCreate and a successful add.
                reloadFriends();
            }
        });

        recyclerView = findViewById(R.id.recyclerview_friends);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Built before the adapter so setItems receives a non-null list.
        friendList = new ArrayList<>();

        // A freshly inflated RecyclerView has no adapter, so this branch runs on creation.
        if (recyclerView.getAdapter() == null) {
            friendAdapter = new FriendAdapter(this);
            friendAdapter.setItems(friendList);
            recyclerView.setAdapter(friendAdapter);
        }

        // First load; the spinner turns on inside reloadFriends.
        reloadFriends();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        AppLog.log(TAG, "onCreateOptionsMenu()");
        getMenuInflater().inflate(R.menu.activity_friends_add_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.log(TAG, "onDestroy()");

        // Dismisses directly, without the isActivityAlive check that hideProgress applies.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppLog.log(TAG, "onOptionsItemSelected()");
        if (item.getItemId() == android.R.id.home) {
            AppLog.log(TAG, "onOptionsItemSelected() : Home Button -> finish()");
            finish();
        } else if (item.getItemId() == R.id.menu_add_friends) {
            // Add friend
            if (addFriendDialog != null) {
                // A dialog left showing from an earlier tap is closed before the field is
                // replaced, so only one is open.
                if (addFriendDialog.isShowing()) {
                    addFriendDialog.dismiss();
                }
            }

            addFriendDialog = new AddFriendDialog(this);
            addFriendDialog.setOnConfirmListener(new AddFriendDialog.OnConfirmListener() {
                @Override
                public void onConfirm(String devname) {
                    // Ids are read when the user confirms, not when the dialog opens; with no
                    // stored account id, confirming does nothing: no progress, no call, no
                    // message.
                    String userToken = new AccountStore(CamShare_Friends_Add_activity.this).getAccountId();
                    String userTokenConnected = AppUtils.getUserId(CamShare_Friends_Add_activity.this);

                    if (userToken != null) {
                        showProgress();
                        new FriendsApi().addFriend(userToken, userTokenConnected, devname)
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    // The dialog is hidden first, then the list is reloaded from
                                    // the server so the new friend appears if the server lists it.
                                    hideProgress();
                                    reloadFriends();
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    // The error is always recorded; the toast is shown only while
                                    // the activity is alive.
                                    CrashReporter.recordError(TAG, e);
                                    hideProgress();

                                    if (isActivityAlive()) {
                                        Toast.makeText(CamShare_Friends_Add_activity.this, R.string.error_call_data, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                    }
                }
            });
            addFriendDialog.show(CamShare_Friends_Add_activity.this);
        }

        // Returns the superclass result for every item, including the home and add items handled
        // above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLog.log(TAG, "onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.log(TAG, "onResume()");
    }

    /**
     * Order: alive check, spinner on, network check, empty text hidden, then the async load, which
     * turns the spinner off in each outcome.
     */
    public void reloadFriends() {
        AppLog.log(TAG, "Reload()");
        if (!isActivityAlive()) {
            return;
        }

        setRefreshing(true);

        // When offline, checkNetworkConnected has already shown its toast; only the spinner stops,
        // and friendList keeps its previous contents.
        if (!isActivityAlive() || !checkNetworkConnected()) {
            setRefreshing(false);
            return;
        }

        if (notFoundView != null) {
            notFoundView.setVisibility(View.GONE);
        }

        String userToken = new AccountStore(this).getAccountId();
        String userTokenConnected = AppUtils.getUserId(this);
        if (userToken != null) {
            // The account id and the id from AppUtils.getUserId are passed together as the two
            // keys of the request.
            new FriendsApi().loadFriends(userToken, userTokenConnected, new DatabaseCallback() {
                @Override
                public void onSuccess(DataSnapshot dataSnapshot) {
                    // A late result after finish only stops the spinner and leaves the list
                    // untouched.
                    if (!isActivityAlive()) {
                        setRefreshing(false);
                        return;
                    }

                    // Cleared before refilling so a reload never appends duplicates of earlier
                    // entries.
                    friendList.clear();

                    // Decode key to friend name.
                    if (dataSnapshot.exists()) {
                        // Each child key is one friend; for example, a snapshot with two children
                        // gives two entries, in the order getChildren returns them.
                        for (DataSnapshot friendDataSnapshot : dataSnapshot.getChildren()) {
                            String devName = FriendKeys.decodeKey(friendDataSnapshot.getKey());
                            friendList.add(devName);
                        }
                    } else {
                        // A missing snapshot leaves friendList empty and shows the empty-state
                        // text.
                        if (notFoundView != null) {
                            notFoundView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Runs in both branches, so an empty result also clears the rows shown before.
                    refreshAdapter();

                    setRefreshing(false);
                }

                @Override
                public void onError(DatabaseError databaseError) {
                    // On error friendList and the adapter are left as they were; only the spinner,
                    // the empty text and a toast change.
                    CrashReporter.recordError(TAG, databaseError.toException());

                    if (isActivityAlive()) {
                        setRefreshing(false);
                        if (notFoundView != null) {
                            notFoundView.setVisibility(View.GONE);
                        }
                        Toast.makeText(CamShare_Friends_Add_activity.this, R.string.error_call_data, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // No stored account id: the spinner stops, an error toast appears and the empty-state
            // text is shown without any server call.
            setRefreshing(false);
            Toast.makeText(CamShare_Friends_Add_activity.this, R.string.error_call_data, Toast.LENGTH_SHORT).show();

            if (notFoundView != null) {
                notFoundView.setVisibility(View.VISIBLE);
            }
        }
    }

}

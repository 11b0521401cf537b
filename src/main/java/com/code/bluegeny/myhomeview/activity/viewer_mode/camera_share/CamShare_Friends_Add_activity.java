/*
 * Shows the signed-in user's camera-share friends in a pull-to-refresh list and lets the user add
 * a friend by email from the action bar. onCreate wires the swipe layout, the recycler and its
 * adapter around one shared friends list, then calls loadFriends, which asks CameraApi for the
 * friend records and rebuilds that list from the snapshot keys. Adding a friend shows a blocking
 * progress dialog, calls CameraApi.addFriend, and on success reloads the list. The static
 * isCreated and isVisible flags follow the lifecycle callbacks and can be read from outside the
 * class.
 */
package com.code.bluegeny.myhomeview.activity.viewer_mode.camera_share;

import com.google.firebase.database.DatabaseError;
import remote.DataListener;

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

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;

import com.code.bluegeny.myhomeview.R;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;

import java.util.ArrayList;

import com.code.bluegeny.myhomeview.custom_class.TimedProgressDialog;

import share.CameraApi;
import camshare.FriendKey;
import camshare.FriendsAdapter;

import dialog.AddFriendDialog;

public class CamShare_Friends_Add_activity extends AppCompatActivity
{
    static final String TAG = "GN_CamShare_Friends_Act";

    /**
     * Static, so they are shared by every instance: isVisible is true from onCreate or onResume
     * until onPause, and isCreated is true until onDestroy clears both.
     */
    public static boolean isVisible = false;
    public static boolean isCreated = false;

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView friendsList;
    private TextView emptyView;
    /**
     * Holds decoded friend ids as strings; the same instance is handed to the adapter, so
     * loadFriends clears and refills it in place instead of replacing it.
     */
    private ArrayList friends;
    private FriendsAdapter adapter;
    private AddFriendDialog addFriendDialog;

    private TimedProgressDialog progressDialog=null;

    /**
     * Checks the current state before changing it, so repeated calls with the same value do
     * nothing, and the null check makes calls before onCreate assigns the layout harmless.
     */
    private void setRefreshing(boolean refresh)
    {
        if (refresh == false)
        {
            if(refreshLayout != null && refreshLayout.isRefreshing())
            {
                refreshLayout.setRefreshing(false);
            }
        }
        else
        {
            if(refreshLayout != null && refreshLayout.isRefreshing() == false)
            {
                refreshLayout.setRefreshing(true);
            }
        }
    }

    /**
     * Returns true when signed in; otherwise shows the login_required message and returns false,
     * which makes loadFriends stop the spinner and skip the request.
     */
    private boolean checkLogin()
    {
        if(DeviceUtils.isSignedIn(TAG,this)) return true;
        DeviceUtils.showMessage(this,R.string.login_required);
        return false;
    }

    private boolean isActivityAlive()
    {
        // when activity is finishing state or destroyed(finished) state, return false else true.
        return (!isFinishing() && !isDestroyed());
    }

    /**
     * Re-sets the shared list and reports a full change, since loadFriends rebuilt the whole list;
     * does nothing before the adapter exists.
     */
    private void refreshAdapter()
    {
        if(adapter != null)
        {
            adapter.setFriends(friends);
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Called from onCreate, from a swipe refresh and after a successful add; each path below ends
     * by clearing the spinner, either directly or inside the async callback.
     */
    public void loadFriends()
    {
        CrashReporter.log(TAG,"Reload()");

        if (isActivityAlive()==false) return;

        // The spinner is started before the login check so that every exit below has something to
        // clear.
        setRefreshing(true);

        if(isActivityAlive() && checkLogin())
        {

            // Hidden while loading; it is shown again only when the snapshot has no data or the
            // user id is missing.
            if(emptyView != null)
            {
                emptyView.setVisibility(View.GONE);
            }

            AppPrefs sharedPref = new AppPrefs(this);
            String auth = sharedPref.getUserId();
            // The push token is sent along with the user id on each friends request.
            String pushToken = DeviceUtils.getPushToken(this);

            if(auth != null)
            {
                // Pull updated record
                CameraApi api = new CameraApi();

                api.getFriends(auth, pushToken, new DataListener() {
                    @Override
                    public void onError(DatabaseError errorResponse) {
                        CrashReporter.report(TAG,errorResponse.toException());

                        // The error is reported first, so it is logged even when the activity is
                        // already going away.
                        if (isActivityAlive()==false) return;

                        setRefreshing(false);
                        // The friends list is not cleared on error, so entries from the last
                        // successful load stay on screen.
                        if(emptyView != null) emptyView.setVisibility(View.GONE);

                        Toast.makeText(getApplicationContext(),R.string.error_call_data,Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onResult(DataSnapshot dataSnapShot) {

                        // Unlike onError, the spinner is cleared here even when the activity is
                        // finishing.
                        if(isActivityAlive() == false)
                        {
                            setRefreshing(false);
                            return;
                        }

                        // Cleared before refilling so removed friends disappear; each child key is
                        // stored encoded and turned back into an id by FriendKey.decode, so a
                        // snapshot with two children yields two entries in child order.
                        friends.clear();

                        if(dataSnapShot.exists())
                        {
                            for (DataSnapshot data : dataSnapShot.getChildren())
                            {
                                String friend_id_raw = data.getKey();
                                String friend_id = FriendKey.decode(friend_id_raw);

                                friends.add(friend_id);
                            }
                        }
                        else
                        {
                            // A missing snapshot leaves the list empty after the clear above, so
                            // the adapter shows nothing and this text takes its place.
                            if(emptyView != null) emptyView.setVisibility(View.VISIBLE);
                        }

                        refreshAdapter();

                        setRefreshing(false);
                    }
                });

            }
            else
            {
                // No stored user id: stop the spinner, report the failure and show the empty text
                // instead of calling the server.
                setRefreshing(false);

                Toast.makeText(getApplicationContext(),R.string.error_call_data,Toast.LENGTH_SHORT).show();
                if(emptyView != null) emptyView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            setRefreshing(false);
        }
    }

    /**
     * Skipped while finishing; in that case onDestroy dismisses the dialog instead.
     */
    public void dismissProgress()
    {
        if (!isActivityAlive()) return;

        if (progressDialog != null && progressDialog.isShowing() == true)
        {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }


    /**
     * Any dialog still showing is dismissed and dropped first, so at most one progress dialog is
     * referenced at a time.
     */
    public void  showProgress()
    {
        CrashReporter.log(TAG,"show_progressbar()");

        if (isActivityAlive()==false) return;

        //already one exists and showing
        if (progressDialog != null && progressDialog.isShowing() == true)
        {
            progressDialog.dismiss();
        }
        progressDialog = null;

        progressDialog = new TimedProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        String progress_message = getString(R.string.progress_message);
        progressDialog.setMessage(progress_message);

        int delayed_to_cancel = 30000;

        // The timeout callback only shows a toast; it is used for both the add-friend wait here
        // and nothing else in this class.
        progressDialog.setTimeout(delayed_to_cancel, new TimedProgressDialog.TimeoutCallback() {

            @Override
            public void onTimeout() {
                CrashReporter.log(TAG, "onOptionsItemSelected():Camera Mode, Cancel Progress handler called");

                String cancel_desc = getString(R.string.progress_timeout);
                Toast.makeText(getApplicationContext(), cancel_desc, Toast.LENGTH_SHORT).show();
            }
        });

        progressDialog.show();
    }

        /**
         * Views are looked up after setContentView, and the friends list and adapter are created
         * before loadFriends runs, because loadFriends needs both.
         */
        @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        CrashReporter.init(this);

        CrashReporter.log(TAG,"onCreate()");
        setContentView(R.layout.activity_camshare_friends);
        setTitle(R.string.friends_list_title);

        isCreated = true;
        isVisible = true;

        if(getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setElevation(0);
        }

        emptyView = (TextView) findViewById(R.id.empty_view);
        emptyView.setVisibility(View.GONE);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh()
            {
                loadFriends();
            }
        });

        // Create Array
        friendsList = (RecyclerView) findViewById(R.id.recyclerView_friends);
        friendsList.setLayoutManager(new LinearLayoutManager(this));

        friends = new ArrayList<String>();

        // A freshly inflated RecyclerView has no adapter, so the adapter is created here and bound
        // to the shared list.
        if(friendsList.getAdapter() == null)
        {
            adapter = new FriendsAdapter(this);

            adapter.setFriends(friends);

            friendsList.setAdapter(adapter);
        }

        loadFriends();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        CrashReporter.log(TAG,"onCreateOptionsMenu()");
        getMenuInflater().inflate(R.menu.menu_camshare_friends, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        CrashReporter.log(TAG,"onDestroy()");


        // Dismissed directly rather than through dismissProgress, because isActivityAlive is
        // already false during onDestroy and dismissProgress would return early.
        if (progressDialog != null && progressDialog.isShowing() ) progressDialog.dismiss();
        progressDialog = null;

        super.onDestroy();

        // Flags are cleared after super.onDestroy, so they stay set while the superclass tears
        // down.
        isCreated = false;
        isVisible = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        CrashReporter.log(TAG,"onOptionsItemSelected()");
        // Handle item selection
        if(item.getItemId() == android.R.id.home)
        {
            CrashReporter.log(TAG,"onOptionsItemSelected() : Home Button -> finish()");
            // The up arrow finishes this screen rather than navigating to a parent.
            finish();
        }
        else if(item.getItemId() == R.id.action_add_friend)
        {
            // Initiate a friend addition
            if(addFriendDialog != null)
            {
                // Dialog was already being shown, so cancel it
                if(addFriendDialog.isShowing()) addFriendDialog.dismiss();
            }

            // CReate a new dialog and set the connect callback
            addFriendDialog = new AddFriendDialog(this);
            // Reads the user id each time a friend is added; when it is null nothing is sent and
            // no message is shown.
            addFriendDialog.setOnAddListener(new AddFriendDialog.OnAddListener() {
                @Override
                public void onAdd(String friendsEmail)
                {
                    AppPrefs sharedPref = new AppPrefs(CamShare_Friends_Add_activity.this);
                    String auth = sharedPref.getUserId();
                    String pushToken = DeviceUtils.getPushToken(CamShare_Friends_Add_activity.this);

                    if(auth != null)
                    {
                        showProgress();

                        CameraApi api = new CameraApi();

                        // addFriend returns a Task; the listener is raw, so onSuccess receives an
                        // Object and forwards it to a with a cast to Void.
                        api.addFriend(auth, pushToken, friendsEmail).addOnSuccessListener(new OnSuccessListener()
                        {
                            public void a(Void obj) {

                                // There is no liveness check here; dismissProgress and loadFriends
                                // each return early when the activity is finishing.
                                dismissProgress();
                                // Success!  Update display
                                loadFriends();
                            }

                            @Override
                            public void onSuccess(Object obj) {
                                a((Void) obj);
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e)
                            {
                                CrashReporter.report(TAG,e);

                                // Reported before the liveness check so failures are logged even
                                // after the screen closes.
                                if (isActivityAlive()==false) return;

                                dismissProgress();
                                Toast.makeText(getApplicationContext(),R.string.error_call_data,Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });

            addFriendDialog.show(this);
        }

        // Every item, handled or not, is also passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        CrashReporter.log(TAG,"onPause()");

        isVisible = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        CrashReporter.log(TAG,"onResume()");

        // isCreated is set again on resume as well as in onCreate.
        isCreated = true;
        isVisible = true;
    }
}

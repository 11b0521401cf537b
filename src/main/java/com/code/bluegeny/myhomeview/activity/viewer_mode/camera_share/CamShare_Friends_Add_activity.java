package com.code.bluegeny.myhomeview.activity.viewer_mode.camera_share;

import events.ApiResponse;
import events.ResultCallback;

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

import res.LayoutIds;
import res.MenuIds;
import res.StringIds;
import res.ViewIds;

import util.AppLog;
import util.AppUtils;
import util.ErrorLog;
import util.UserPrefs;

import java.util.ArrayList;

import progress.ProgressDialog;

import camshare.CameraApi;
import camshare.FriendKey;
import camshare.FriendsAdapter;

import dialog.AddFriendDialog;

public class CamShare_Friends_Add_activity extends AppCompatActivity
{
    static final String TAG = "GN_CamShare_Friends_Act";

    public static boolean isVisible = false;
    public static boolean isCreated = false;

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView friendsList;
    private TextView emptyView;
    private ArrayList friends;
    private FriendsAdapter adapter;
    private AddFriendDialog addFriendDialog;

    private ProgressDialog progressDialog=null;

    private void setRefreshing(boolean refresh)
    {
        if (refresh == false)
        {
            if(refreshLayout != null && refreshLayout.h())
            {
                refreshLayout.setRefreshing(false);
            }
        }
        else
        {
            if(refreshLayout != null && refreshLayout.h() == false)
            {
                refreshLayout.setRefreshing(true);
            }
        }
    }

    private boolean checkLogin()
    {
        if(AppUtils.isSignedIn(TAG,this)) return true;
        AppUtils.showMessage(this,StringIds.need_signin_desc);
        return false;
    }

    private boolean isActivityAlive()
    {
        // when activity is finishing state or destroyed(finished) state, return false else true.
        return (!isFinishing() && !isDestroyed());
    }

    private void refreshAdapter()
    {
        if(adapter != null)
        {
            adapter.setFriends(friends);
            adapter.notifyDataSetChanged();
        }
    }


    public void loadFriends()
    {
        AppLog.log(TAG,"Reload()");

        if (isActivityAlive()==false) return;

        setRefreshing(true);

        if(isActivityAlive() && checkLogin())
        {

            if(emptyView != null)
            {
                emptyView.setVisibility(View.GONE);
            }

            UserPrefs sharedPref = new UserPrefs(this);
            String auth = sharedPref.getUserId();
            String pushToken = AppUtils.getPushToken(this);

            if(auth != null)
            {
                // Pull updated record
                CameraApi api = new CameraApi();

                api.getFriends(auth, pushToken, new ResultCallback() {
                    @Override
                    public void a(ApiResponse errorResponse) {
                        ErrorLog.report(TAG,errorResponse.getError());

                        if (isActivityAlive()==false) return;

                        setRefreshing(false);
                        if(emptyView != null) emptyView.setVisibility(View.GONE);

                        Toast.makeText(getApplicationContext(),StringIds.network_problem_retry,Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void b(DataSnapshot dataSnapShot) {

                        if(isActivityAlive() == false)
                        {
                            setRefreshing(false);
                            return;
                        }

                        friends.clear();

                        if(dataSnapShot.c())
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
                            if(emptyView != null) emptyView.setVisibility(View.VISIBLE);
                        }

                        refreshAdapter();

                        setRefreshing(false);
                    }
                });

            }
            else
            {
                setRefreshing(false);

                Toast.makeText(getApplicationContext(),StringIds.network_problem_retry,Toast.LENGTH_SHORT).show();
                if(emptyView != null) emptyView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            setRefreshing(false);
        }
    }

    public void dismissProgress()
    {
        if (!isActivityAlive()) return;

        if (progressDialog != null && progressDialog.isShowing() == true)
        {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }


    public void  showProgress()
    {
        AppLog.log(TAG,"show_progressbar()");

        if (isActivityAlive()==false) return;

        //already one exists and showing
        if (progressDialog != null && progressDialog.isShowing() == true)
        {
            progressDialog.dismiss();
        }
        progressDialog = null;

        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        String progress_message = getString(StringIds.progress_message);
        progressDialog.setMessage(progress_message);

        int delayed_to_cancel = 30000;

        progressDialog.setTimeout(delayed_to_cancel, new ProgressDialog.TimeoutListener() {

            @Override
            public void onTimeout() {
                AppLog.log(TAG, "onOptionsItemSelected():Camera Mode, Cancel Progress handler called");

                String cancel_desc = getString(StringIds.progress_message_timeout);
                Toast.makeText(getApplicationContext(), cancel_desc, Toast.LENGTH_SHORT).show();
            }
        });

        progressDialog.show();
    }

        @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppLog.init(this);

        AppLog.log(TAG,"onCreate()");
        setContentView(LayoutIds.activity_camera_share_add_friends);
        setTitle(StringIds.friends_list_title);

        isCreated = true;
        isVisible = true;

        if(getSupportActionBar() != null)
        {
            getSupportActionBar().r(true);
            getSupportActionBar().s(true);
            getSupportActionBar().setElevation(0);
        }

        emptyView = (TextView) findViewById(ViewIds.empty_view);
        emptyView.setVisibility(View.GONE);

        refreshLayout = (SwipeRefreshLayout) findViewById(ViewIds.swiperefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh()
            {
                loadFriends();
            }
        });

        // Create Array
        friendsList = (RecyclerView) findViewById(ViewIds.recyclerView_friends);
        friendsList.setLayoutManager(new LinearLayoutManager(this));

        friends = new ArrayList<String>();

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
        AppLog.log(TAG,"onCreateOptionsMenu()");
        getMenuInflater().inflate(MenuIds.menu_camshare_friends, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        AppLog.log(TAG,"onDestroy()");


        if (progressDialog != null && progressDialog.isShowing() ) progressDialog.dismiss();
        progressDialog = null;

        super.onDestroy();

        isCreated = false;
        isVisible = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        AppLog.log(TAG,"onOptionsItemSelected()");
        // Handle item selection
        if(item.getItemId() == android.R.id.home)
        {
            AppLog.log(TAG,"onOptionsItemSelected() : Home Button -> finish()");
            finish();
        }
        else if(item.getItemId() == ViewIds.action_add_friend)
        {
            // Initiate a friend addition
            if(addFriendDialog != null)
            {
                // Dialog was already being shown, so cancel it
                if(addFriendDialog.isShowing()) addFriendDialog.dismiss();
            }

            // CReate a new dialog and set the connect callback
            addFriendDialog = new AddFriendDialog(this);
            addFriendDialog.setOnAddListener(new AddFriendDialog.OnAddListener() {
                @Override
                public void onAdd(String friendsEmail)
                {
                    UserPrefs sharedPref = new UserPrefs(CamShare_Friends_Add_activity.this);
                    String auth = sharedPref.getUserId();
                    String pushToken = AppUtils.getPushToken(CamShare_Friends_Add_activity.this);

                    if(auth != null)
                    {
                        showProgress();

                        CameraApi api = new CameraApi();

                        api.addFriend(auth, pushToken, friendsEmail).addOnSuccessListener(new OnSuccessListener()
                        {
                            public void a(Void obj) {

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
                                ErrorLog.report(TAG,e);

                                if (isActivityAlive()==false) return;

                                Toast.makeText(getApplicationContext(),StringIds.network_problem_retry,Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });

            addFriendDialog.show(this);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        AppLog.log(TAG,"onPause()");

        isVisible = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AppLog.log(TAG,"onResume()");

        isCreated = true;
        isVisible = true;
    }
}

/*
 * Lists the ICE servers held in the shared static list IceServerStore.iceServers and lets the user
 * delete one by tapping its row. onCreate builds a fullscreen screen with a toolbar and wires both
 * swipe-to-refresh and row clicks to refreshServerList, then calls it once. refreshServerList
 * creates the ServerAdapter on the first call that finds servers, and after that points it at the
 * store list and notifies it. The adapter reads rows straight from that list, so any removal from
 * the store shows up on the next refresh. Each row shows its position and the server's uri.
 */
package com.code.bluegeny.myhomeview.activity.viewer_mode.debug_mode;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import res.ViewIds;
import res.LayoutIds;

import rtc.IceServerStore;

import util.AppLog;

import java.util.List;

import org.webrtc.PeerConnection;

public class Ice_Server_Control_Activity extends AppCompatActivity
{
    private Toolbar toolbar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private ServerAdapter adapter;

    /**
     * Runs on create, on swipe and after each removal. When the store is empty, a toast is
     * shown and any existing adapter is notified.
     */
    public void refreshServerList()
    {
        // The spinner is turned on and off within this one synchronous call, because all the work
        // here runs on the calling thread.
        swipeRefreshLayout.setRefreshing(true);

        if( IceServerStore.iceServers.size() > 0 )
        {

            // The adapter is created only when the store has entries, so if the store is empty at
            // onCreate the adapter stays null until a later refresh finds servers.
            if (listView.getAdapter() == null)
            {
                adapter = new ServerAdapter(this , IceServerStore.iceServers);
                listView.setAdapter(adapter);
            }
            else
            {
                // The adapter is pointed at the store list again in case the store's field now
                // refers to a different list object.
                adapter.setServers(IceServerStore.iceServers);
            }

            adapter.notifyDataSetChanged();
        }
        else
        {
            Toast.makeText(getApplicationContext(),"No Server Available",Toast.LENGTH_SHORT).show();
            // The null check is needed because an empty store on the first refresh never creates
            // an adapter.
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
        swipeRefreshLayout.setRefreshing(false);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppLog.init(this);
        AppLog.log("GN_VideoPlay_Act", "onCreate()");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(LayoutIds.activity_ice_server_control);

        toolbar = (Toolbar) findViewById(ViewIds.ice_server_toolbar);
        toolbar.setTitle("Server Select");
        setSupportActionBar(toolbar);

        if(F() != null)
        {
            F().r(true);
            F().s(true);
        }

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(ViewIds.ice_server_swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshServerList();
            }
        });

        listView = (ListView) findViewById(ViewIds.ice_server_list);
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Tapping a server removes it from the list
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int pos, long id)
            {
                // The guard stops remove(pos) from running on an empty store. pos matches the
                // store index because each row maps one-to-one to the store list. For example,
                // tapping row 2 of [a, b, c] removes c, and after the refresh the rows read 0:a
                // and 1:b.
                if( IceServerStore.iceServers.size() > 0 )
                {
                    IceServerStore.iceServers.remove(pos);
                    refreshServerList();
                    Toast.makeText(getApplicationContext(),"Deleted!!!",Toast.LENGTH_SHORT).show();
                }
            }
        });

        refreshServerList();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home button finishes the activity, but the item is still passed to super.
        if(item.getItemId() == android.R.id.home)
        {
            AppLog.log("GN_VideoPlay_Act", "onOptionsItemSelected() : Home Button -> finish()");
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * A BaseAdapter over a raw List whose elements must be PeerConnection.IceServer, because
     * getView casts each one.
     */
    public class ServerAdapter extends BaseAdapter
    {
        private List servers;

        private Context context;

        public ServerAdapter(Context context, List records)
        {
            this.context = context;
            this.servers = records;
        }

        public void setServers(List servers){this.servers = servers;}

        @Override
        public int getCount() {
            return servers.size();
        }

        @Override
        public Object getItem(int pos) {
            return servers.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // The item id is the row position, which matches the index in the store list.
            return pos;
        }

        @Override
        public View getView(int index, View view, ViewGroup parent) {
            // A recycled row view is reused, and a row layout is inflated only when none is passed
            // in.
            if (view == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(LayoutIds.item_ice_server, null);
            }

            PeerConnection.IceServer s = (PeerConnection.IceServer)servers.get(index);
            TextView id = (TextView)view.findViewById(ViewIds.ice_server_index);
            // The index is turned into text first, because passing an int straight to setText
            // would be read as a string resource id.
            id.setText("" + index);

            TextView name = (TextView)view.findViewById(ViewIds.ice_server_uri);
            name.setText(s.uri);

            return view;
        }
    }
}

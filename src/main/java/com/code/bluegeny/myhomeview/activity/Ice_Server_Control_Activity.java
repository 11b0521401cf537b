/*
 * Shows the ICE servers held in the shared static list EzRtcManager.iceServers and lets the user
 * delete one by tapping it. On each create, servers from remote config are appended to that list
 * unless a server with the same uri, username and password is already there. loadServers binds the
 * list to IceServerAdapter, which keeps a reference to that same list, so deletions and merges
 * appear after a notify. Edits change the shared list itself, not a copy held by this screen.
 */
package com.code.bluegeny.myhomeview.activity;

import android.content.Context;
import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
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

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.ezRTC.EzRtcManager;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.RemoteConfigManager;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.PeerConnection;

public class Ice_Server_Control_Activity extends AppCompatActivity {

    //UI Componet
    private Toolbar toolbar;
    private SwipeRefreshLayout refreshLayout;
    private ListView serverList;
    private IceServerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set FullScreen Mode
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.ice_server_list_layout);

        //Set Toolbar
        toolbar = (Toolbar)findViewById(R.id.toolbar_ice_server);
        toolbar.setTitle("Server Select");
        setSupportActionBar(toolbar);

        //Set Home Button
        if ( getSupportActionBar() != null ){
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //Set SwipeRefresh Layout
        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_ice_server_refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadServers();
            }
        });

        // Allows delete item from list
        serverList = (ListView)findViewById(R.id.listView_ice_server);
        serverList.setItemsCanFocus(false);
        // Multiple choice mode is set, but each tap is handled by the listener below as a delete.
        serverList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        serverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A tap removes the server at that position from the shared list and reloads. The
                // size check means an empty list is never touched.
                if( EzRtcManager.iceServers.size() > 0 ) {
                    EzRtcManager.iceServers.remove(position);
                    loadServers();
                    Toast.makeText(Ice_Server_Control_Activity.this, "Deleted!!!", Toast.LENGTH_SHORT).show();
                }
            }

        });

        // Each time the screen is created, the remote config servers not already present are
        // appended.
        if (EzRtcManager.iceServers != null) {
                // getIceServers supplies the remote config list. Duplicates inside that list are
                // also dropped, because each server added here is already in iceServers when the
                // next one is checked.
                RemoteConfigManager manager = new RemoteConfigManager();

                ArrayList<PeerConnection.IceServer> servers = manager.getIceServers();
                for( int i = 0; i < servers.size() ; ++i ){
                    // IceServer has no equals, so a server already present is found by its fields.
                    boolean present = false;
                    for (PeerConnection.IceServer s : EzRtcManager.iceServers) {
                        // All three fields must match. For example, the same uri with a different
                        // password is added as a separate server.
                        if (s.uri.equals(servers.get(i).uri) && s.username.equals(servers.get(i).username)
                                && s.password.equals(servers.get(i).password)) {
                            present = true;
                        }
                    }
                    if (!present) {
                        EzRtcManager.iceServers.add(servers.get(i));
                    }
                }

        }

        loadServers();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if ( item.getItemId() == android.R.id.home ){

            CrashReporter.logField("GN_VideoPlay_Act",  "onOptionsItemSelected() : Home Button -> finish()" );
            finish();

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs entirely on the UI thread, so the spinner turned on here is turned off at the end of
     * the same call.
     */
    public void loadServers() {

        refreshLayout.setRefreshing(true);

        // An empty list shows a toast; an existing adapter is still notified of the change.
        if (EzRtcManager.iceServers.size() > 0) {

            // The adapter is created on the first non-empty load; later loads hand it the same
            // shared list again.
            if (serverList.getAdapter() == null) {
                adapter = new IceServerAdapter(this, EzRtcManager.iceServers);
                serverList.setAdapter(adapter);
            } else {
                adapter.setServers(EzRtcManager.iceServers);
            }

            adapter.notifyDataSetChanged();

        } else {
            // After a tap removes the last server, this notify is what clears the removed row from
            // the screen.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            Toast.makeText(this, "No Server Available", Toast.LENGTH_SHORT).show();
        }

        refreshLayout.setRefreshing(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

    }

    /**
     * BaseAdapter over a list of IceServer. The item ID is just the position, so IDs shift after a
     * delete.
     */
    public class IceServerAdapter extends BaseAdapter {

        Context context;
        private List<PeerConnection.IceServer> servers;

        public IceServerAdapter(Context context, List<PeerConnection.IceServer> servers) {
            this.context = context;
            this.servers = servers;
        }

        public void setServers(List<PeerConnection.IceServer> servers) {
            this.servers = servers;
        }

        @Override
        public int getCount() {
            return servers.size();
        }

        @Override
        public Object getItem(int i) {
            return servers.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            View v = view;

            // Reuses a recycled row when one is passed in, otherwise inflates the notice list item
            // layout. Its date field shows the position and its text field shows the server uri;
            // for example, the third server shows 2.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.custom_notice_listitem_layout, null);
            }

            PeerConnection.IceServer server = servers.get(i);

            TextView countText = (TextView) v.findViewById(R.id.textView_notice_listitem_date);
            countText.setText("" + i);

            TextView msgText = (TextView) v.findViewById(R.id.textView_notice_listitem);
            msgText.setText(server.uri);

            return v;

        }
    }

}

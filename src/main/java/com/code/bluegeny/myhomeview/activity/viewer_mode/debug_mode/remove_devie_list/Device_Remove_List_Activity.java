/*
 * Shows the signed-in user's devices in a RecyclerView, fetched through CameraDataRepo by the
 * email saved in UserPrefs, leaving out the device whose MAC matches this phone's. It also offers
 * a button that opens DeviceRemoveDialog. onCreate sets up the toolbar, the button,
 * swipe-to-refresh and an adapter bound to deviceList, then calls loadDeviceList, and each swipe
 * reloads the list. The fetch callback refills deviceList in place and hands it to the adapter. On
 * destroy the adapter is released and nulled, so a callback that arrives late returns before
 * touching it. The back key and the home button both clear alerts through Alerts.AlertClearer and
 * finish.
 */
package com.code.bluegeny.myhomeview.activity.viewer_mode.debug_mode.remove_devie_list;

import callback.ResultCallback;
import callback.ApiResponse;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.database.DataSnapshot;

import res.ViewIds;
import res.LayoutIds;
import res.StringIds;

import util.AppLog;
import util.AppUtils;
import util.UserPrefs;

import alert.Alerts;

import devices.DeviceRemoveAdapter;

import dialog.DeviceRemoveDialog;

import model.DeviceInfo;

import repository.CameraDataRepo;

import progress.ProgressDialog;

import network.NetworkState;

import java.util.ArrayList;

public class Device_Remove_List_Activity extends AppCompatActivity
{
    /**
     * These public static flags are set from the lifecycle callbacks. isActive stays true from
     * onCreate or onResume until onDestroy, and isResumed is false while the activity is paused.
     */
    public static boolean isActive = false;
    public static boolean isResumed = false;

    private Toolbar toolbar;
    private ProgressDialog progressDialog = null;
    private SwipeRefreshLayout swipeRefreshLayout;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private DeviceRemoveAdapter adapter;

    /**
     * The same list object is created once in onCreate and shared with the adapter. Each fetch
     * clears and refills it rather than replacing it.
     */
    private ArrayList deviceList;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppLog.init(this);
        AppLog.log("GN_Device_Remove_Act", "onCreate()");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(LayoutIds.activity_device_remove_list);

        toolbar = (Toolbar) findViewById(ViewIds.device_remove_toolbar);
        toolbar.setTitle(StringIds.device_remove_title);
        setSupportActionBar(toolbar);

        isActive = true;
        isResumed = true;

        if(F() != null)
        {
            F().r(true);
            F().s(true);
        }

        Button btn_remove  = (Button) findViewById(ViewIds.device_remove_button);
        // Connectivity is checked only once, at creation, so the button's visibility is not
        // updated if the network changes later.
        if( NetworkState.isConnected() )
        {
            btn_remove.setVisibility(View.VISIBLE);
        }
        else
        {
            btn_remove.setVisibility(View.GONE);
        }

        btn_remove.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                new DeviceRemoveDialog(Device_Remove_List_Activity.this, null).show();
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(ViewIds.device_remove_swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDeviceList();
            }
        });

        layoutManager = new LinearLayoutManager(this);
        recyclerView = (RecyclerView) findViewById(ViewIds.device_remove_recycler);
        recyclerView.setLayoutManager(layoutManager);
        // On a freshly created activity the RecyclerView has no adapter yet, so this branch runs
        // at creation and deviceList is set before the first load.
        if(recyclerView.getAdapter() == null)
        {
            deviceList = new ArrayList<DeviceInfo>();
            adapter = new DeviceRemoveAdapter(Device_Remove_List_Activity.this, deviceList);
            recyclerView.setAdapter(adapter);
        }

        loadDeviceList();
    }

    @Override
    protected void onDestroy()
    {
        // The adapter is released and set to null here, and the null check in onResult depends on
        // this when a fetch finishes after destruction.
        if(adapter != null)
            adapter.release();
        adapter = null;

        super.onDestroy();
        clearDeviceListState();

        isActive = false;
        isResumed = false;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        isResumed = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        isActive = true;
        isResumed = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == android.R.id.home)
        {
            AppLog.log("GN_Device_Remove_Act", "onOptionsItemSelected() : Home Button -> finish()");
            // Alerts are cleared before finishing, the same steps the back key takes.
            Alerts.AlertClearer.clear(this);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            AppLog.log("GN_Device_Remove_Act", "onKeyDown(): Backbutton");
            Alerts.AlertClearer.clear(this);
            finish();
            // Returning true consumes the back key, so the default back handling does not also
            // run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void clearDeviceListState()
    {

    }

    public void loadDeviceList()
    {
        if( swipeRefreshLayout.isShown() == false )
            swipeRefreshLayout.setRefreshing(true);

        // This phone's MAC is read once per load and compared against each fetched device.
        String myMAC = AppUtils.getMacAddress(this);
        UserPrefs userPrefs = new UserPrefs(this);
        String email = userPrefs.getEmail("GN_Device_Remove_Act");

        CameraDataRepo cameraDataRepo = new CameraDataRepo();
        cameraDataRepo.fetchDeviceList(email, new ResultCallback()
        {
            @Override
            public void onError(ApiResponse response) {
                // On error only the spinner stops, and deviceList and the adapter keep their
                // previous contents.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onResult(DataSnapshot response)
            {
                String macAddress = null;
                DeviceInfo device;

                // The list is cleared before refilling so that repeated swipes do not pile up
                // duplicates. For example, with three fetched devices where one has this phone's
                // MAC and one has a null MAC, the list ends with one entry.
                if( deviceList != null)
                    deviceList.clear();

                for(DataSnapshot deviceSnapshot : response.getChildren())
                {
                    // A child that cannot be mapped to DeviceInfo comes back as null and is
                    // skipped.
                    device = deviceSnapshot.getValue(DeviceInfo.class);

                    if(device != null)
                    {
                        macAddress = device.MACaddress;
                        if (macAddress != null)
                        {
                            // Skip this phone's own entry
                            if(macAddress.equals(myMAC) == false)
                                deviceList.add(device);
                        }
                        else
                        {
                            // Entries without a MAC address are removed
                            deviceSnapshot.getRef().u();
                        }
                    }
                }
                // adapter is null only after onDestroy. Returning here leaves the finished
                // activity's views untouched.
                if(adapter == null)
                    return;
                adapter.setDevices(deviceList);
                adapter.l();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }
}

/*
 * Lists the signed-in user's other registered devices, read from the user database, and lets the
 * user delete one after confirming a warning dialog. loadDevices refills the devices list in
 * place, and DeviceAdapter renders that same list. The first create, a swipe and each finished
 * delete all call loadDevices again. Deleting a row removes its database entry and its stored pin,
 * then sends a close message through one of two messengers, chosen by the device's camera mode
 * flag. A static RemoveCallback, stored through setCallback, is fired once and dropped when the
 * activity is destroyed.
 */
package com.code.bluegeny.myhomeview.activity;

import android.content.Context;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.dialog2.DeviceListWarningDialog;
import com.code.bluegeny.myhomeview.billing.IapManager;
import com.code.bluegeny.myhomeview.dialog.InstructionDialog;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;
import com.code.bluegeny.myhomeview.firebase.message.DeviceMessenger;
import com.code.bluegeny.myhomeview.firebase.message.RenewMessenger;
import com.code.bluegeny.myhomeview.firebase.model.DeviceProfile;
import com.code.bluegeny.myhomeview.pin.PinStore;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class Device_Remove_List_Activity extends AppCompatActivity {

    //Callback
    public static RemoveCallback callback;
    /**
     * Fires the stored callback and then nulls it, so it runs at most once for each setCallback
     * call; with no callback set this does nothing. Because the field is static, it is shared by
     * every instance of this screen.
     */
    public void clearCallback(){

        if( callback != null) {

            callback.onRemoved();
            callback = null;

        }

    }

    //UI Component
    private Toolbar toolbar;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    /**
     * Backing list for the adapter. The same instance is handed to DeviceAdapter and refilled in
     * place by loadDevices, so after a load it holds the user's devices except the one running
     * this app.
     */
    private ArrayList<DeviceProfile> devices;
    private DeviceAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set FullScreen Mode
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Both window changes come before setContentView, because requesting a window feature
        // after content is set throws. The fullscreen flag hides the status bar.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.recycler_remove_device_layout);

        //Set Toolbar
        toolbar = (Toolbar)findViewById(R.id.toolbar_remove_device);
        toolbar.setTitle(R.string.remove_device_title);
        setSupportActionBar(toolbar);

        //Set Home Button
        if ( getSupportActionBar() != null ){
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The update-detail button is shown only to premium users and is gone for everyone else. A
        // tap opens the instruction dialog with a null second argument.
        Button updateButton = (Button) findViewById(R.id.button_remove_device_premium_update_detail);

        if(IapManager.isPremium()){
            updateButton.setVisibility(View.VISIBLE);
        }else{
            updateButton.setVisibility(View.GONE);
        }

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                InstructionDialog dialog = new InstructionDialog(Device_Remove_List_Activity.this, null);
                dialog.show();

            }
        });

        //Set SwipeRefreshLayout
        swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_remove_device) ;
        // A pull-down gesture re-reads the device list; loadDevices leaves the spinner as it is
        // because the swipe already started it.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDevices();
            }
        });

        layoutManager = new LinearLayoutManager(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler_view_remove_device);
        recyclerView.setLayoutManager(layoutManager);
        // A freshly inflated RecyclerView has no adapter, so on create this branch runs and builds
        // the list and adapter that loadDevices later fills.
        if (recyclerView.getAdapter() == null) {
            devices = new ArrayList<>();
            adapter = new DeviceAdapter(this, devices);
            recyclerView.setAdapter(adapter);
        }

        // Initial load, so the list is filled without the user having to swipe.
        loadDevices();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The Up arrow is logged to the crash reporter and closes this screen; other menu items
        // fall through to the superclass.
        if ( item.getItemId() == android.R.id.home ){

            CrashReporter.logField("GN_VideoPlay_Act",  "onOptionsItemSelected() : Home Button -> finish()" );
            finish();

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the user's devices through a ValueEventListener registered by
     * UserDatabase.listenDevices. The spinner is stopped in both onDataChange and onCancelled, so
     * it ends after either outcome.
     */
    public void loadDevices() {

        // Only forced on when it is not spinning yet; during a swipe the layout is already
        // spinning.
        if (!swipeRefresh.isRefreshing()){
            swipeRefresh.setRefreshing(true);
        }

        // This phone's Android ID is what each device's MACaddress field is compared against to
        // leave this device out of the list.
        final String currentId = DeviceUtils.getAndroidId(this);

        AppPrefs prefs = new AppPrefs(this);
        String userId = prefs.getUserIdOrExit();

        UserDatabase userDatabase = new UserDatabase();
        userDatabase.listenDevices(userId, new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Cleared first so each snapshot rebuilds the list from scratch; without this, a
                // repeated load or a later data change would add every device again.
                devices.clear();

                for (DataSnapshot deviceSnaphhot : dataSnapshot.getChildren()) {
                    DeviceProfile device = deviceSnaphhot.getValue(DeviceProfile.class);

                    // A child that cannot be read as a DeviceProfile is skipped, and one whose
                    // MACaddress is null is deleted from the database rather than listed. For
                    // example, with children A (this phone's ID), B (another ID) and C (null
                    // MACaddress), only B is shown and C is removed.
                    if( device != null ) {
                        if (device.MACaddress != null) {
                            // Add only other device except for current
                            if (!device.MACaddress.equals(currentId)) {
                                devices.add(device);
                            }
                        } else {
                            deviceSnaphhot.getRef().removeValue();
                        }
                    }
                }
                // setDevices receives the same list instance the adapter already holds, so the
                // notify call is what makes the RecyclerView redraw.
                adapter.setDevices(devices);
                adapter.notifyDataSetChanged();

                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On a cancelled read the list keeps its previous contents; only the spinner is
                // stopped.
                swipeRefresh.setRefreshing(false);
            }
        });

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
        // Tells whoever registered the callback that this screen is closing, whether or not a
        // device was actually removed.
        clearCallback();
    }

    /**
     * RecyclerView adapter with one row type that binds each DeviceProfile of the list it holds.
     * Row clicks call back into the outer activity to reload after a delete.
     */
    public class DeviceAdapter extends RecyclerView.Adapter {

        Context context;
        private ArrayList<DeviceProfile> devices;

        public DeviceAdapter(Context context, ArrayList<DeviceProfile> devices) {
            this.context = context;
            this.devices = devices;
        }

        public void setDevices(ArrayList<DeviceProfile> devices) {
            this.devices = devices;
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Every row uses type 0. onCreateViewHolder and bindDevice both switch on this value,
            // so any other value would give a null holder and an unbound row.
            return 0;
        }

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            DeviceViewHolder holder = null;
            View view;
            switch (type) {
                case 0:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.recycler_remove_device_item, parent, false);
                    // Overrides the inflated layout parameters so each row spans the list width
                    // and takes the height of its content.
                    view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    holder = new DeviceViewHolder(view);
                    break;
                default:
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only produces DeviceViewHolder.
            bindDevice((DeviceViewHolder)holder, position);
        }

        public void bindDevice(DeviceViewHolder holder, int position) {

            int type = getItemViewType(position);
            switch (type) {

                case 0:
                    // Values are copied into finals because the listeners below capture them.
                    // cameraMode in particular decides later which messenger sends the close
                    // message, using the value from when this row was bound.
                    final DeviceProfile device = devices.get(position);
                    final String macAddress = device.MACaddress;
                    final String name = device.DeviceName;
                    final boolean premiumDeviceState = device.premium_device_state;

                    final String manufacture = device.Device_Manufacture;
                    final String model = device.Device_Model;

                    final boolean motionMode = device.Motion_Detect;
                    final boolean cameraMode = device.Camera_mode;
                    final boolean periodicMode = device.Report_PIC_Enable;
                    final boolean onConnect = device.OnConnect;

                    holder.nameText.setText(name);
                    // Manufacturer and model are joined with one space, for example "X" and "Y"
                    // give "X Y"; a null part is shown as the text null.
                    String brand = manufacture + " " + model;
                    holder.brandText.setText(brand);

                    // Three messages: the device is flagged premium; the device is not flagged
                    // while this account is premium, shown in red; or the free version, shown in
                    // gray.
                    if( premiumDeviceState ){
                        holder.premiumMsgText.setText(R.string.remove_device_premium_correct_msg);
                    }else{

                        if(IapManager.isPremium()){
                            holder.premiumMsgText.setText(R.string.remove_device_premium_incorrect_msg);
                            holder.premiumMsgText.setTextColor(ContextCompat.getColor(Device_Remove_List_Activity.this, R.color.Red_warn));
                        }else{
                            holder.premiumMsgText.setText(R.string.remove_device_free_version);
                            holder.premiumMsgText.setTextColor(ContextCompat.getColor(Device_Remove_List_Activity.this, R.color.dark_gray_600));
                        }

                    }

                    // Each mode icon switches between an on drawable tinted Melon and an off gray
                    // drawable tinted dark gray. This applies to motion here and to camera mode
                    // and periodic below.
                    if(motionMode) {
                        holder.motionIcon.setImageResource(R.drawable.ic_motion_on);
                        holder.motionIcon.setColorFilter(getResources().getColor(R.color.Melon));
                    }else{
                        holder.motionIcon.setImageResource(R.drawable.ic_motion_off_gray_24px);
                        holder.motionIcon.setColorFilter(getResources().getColor(R.color.dark_gray_600));
                    }

                    if(cameraMode) {
                        holder.cameraModeIcon.setImageResource(R.drawable.ic_on);
                        holder.cameraModeIcon.setColorFilter(getResources().getColor(R.color.Melon));
                    }else{
                        holder.cameraModeIcon.setImageResource(R.drawable.ic_off_gray);
                        holder.cameraModeIcon.setColorFilter(getResources().getColor(R.color.dark_gray_600));
                    }

                    if(periodicMode) {
                        holder.periodicIcon.setImageResource(R.drawable.ic_pr_on);
                        holder.periodicIcon.setColorFilter(getResources().getColor(R.color.Melon));
                    }else{
                        holder.periodicIcon.setImageResource(R.drawable.ic_pr_off_gray);
                        holder.periodicIcon.setColorFilter(getResources().getColor(R.color.dark_gray_600));
                    }

                    // Delete listener
                    holder.removeButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {

                            // Removal happens only after the warning dialog is confirmed; cancel
                            // just dismisses it.
                            DeviceListWarningDialog dialog = new DeviceListWarningDialog(context);
                            dialog.setConfirmListener(new SweetDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetDialog sDialog) {

                                    // Read before the dialog is dismissed and reused by the
                                    // camera-mode close message further down.
                                    final String userId = new AppPrefs(Device_Remove_List_Activity.this).getUserIdOrExit();

                                    sDialog.dismiss();

                                    UserDatabase database = new UserDatabase();
                                    // Deletes the entry keyed by this row's MACaddress under the
                                    // user's node. All further cleanup waits for the database's
                                    // completion callback.
                                    database.removeDeviceEntry(new AppPrefs(context).getUserIdOrExit(), macAddress,
                                            new DatabaseReference.CompletionListener() {
                                                @Override
                                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                                                    // Clear pin
                                                    PinStore pinStore = new PinStore(context);
                                                    // This runs the same way whether or not
                                                    // databaseError is set: first the stored pin for
                                                    // this MACaddress is dropped.
                                                    pinStore.removeDevicePin(macAddress);

                                                    // A device that was in camera mode is closed through
                                                    // RenewMessenger with the user ID, and once that
                                                    // send completes, removeAll is called for the same
                                                    // user. Other devices get their close message
                                                    // through DeviceMessenger, with an empty completion.
                                                    if(cameraMode){

                                                        RenewMessenger messenger = new RenewMessenger();
                                                        messenger.sendDeletedDeviceClose(userId,
                                                            new OnCompleteListener<Void>() {
                                                                @Override
                                                                public void onComplete(Task<Void> task) {

                                                                    String userId = new AppPrefs(context).getUserIdOrExit();
                                                                    RenewMessenger messenger = new RenewMessenger();

                                                                    messenger.removeAll(userId);
                                                                }
                                                        });

                                                    }else{
                                                        DeviceMessenger messenger = new DeviceMessenger();
                                                        messenger.sendDeletedDeviceClose(Device_Remove_List_Activity.this, new OnCompleteListener<Void>() {
                                                            @Override
                                                            public void onComplete(Task<Void> task) {

                                                            }
                                                        });
                                                    }


                                                    Toast.makeText(context,context.getString(R.string.device_list_6), Toast.LENGTH_SHORT).show();

                                                    // Re-reading the database makes the deleted row
                                                    // disappear from the list.
                                                    loadDevices();
                                                }
                                            }
                                    );
                                }
                            });

                            dialog.setCancelListener(new SweetDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetDialog sDialog) {
                                    sDialog.dismiss();
                                }
                            });

                            dialog.show();
                        }
                    });

                    break;
            }
        }
    }


    /**
     * Row views are looked up once when the holder is created, so binding a recycled row does not
     * call findViewById again.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public TextView brandText;
        public TextView premiumMsgText;
        public ImageButton removeButton;
        public ImageView motionIcon;
        public ImageView periodicIcon;
        public ImageView cameraModeIcon;

        public DeviceViewHolder(View view) {
            super(view);

            nameText            = (TextView)view.findViewById(R.id.textView_device_remove_name);
            brandText           = (TextView)view.findViewById(R.id.textView_device_remove_brandname);
            premiumMsgText      = (TextView)view.findViewById(R.id.textView_device_remove_premium_msg);
            removeButton        = (ImageButton)view.findViewById(R.id.imagebutton_device_remove);
            motionIcon          = (ImageView)view.findViewById(R.id.imageView_remove_device_motion);
            periodicIcon        = (ImageView)view.findViewById(R.id.imageView_remove_device_periodic);
            cameraModeIcon      = (ImageView)view.findViewById(R.id.imageView_remove_device_cameramode);

        }

    }

    /**
     * Stores the static callback that clearCallback fires when this screen is destroyed; a later
     * call replaces one that has not fired yet.
     */
    public static void setCallback( RemoveCallback nc ){

        callback = nc;

    }

    /**
     * Called from onDestroy through clearCallback, once per registration, not once for each
     * deleted device.
     */
    public interface RemoveCallback{
        void onRemoved();
    }

}

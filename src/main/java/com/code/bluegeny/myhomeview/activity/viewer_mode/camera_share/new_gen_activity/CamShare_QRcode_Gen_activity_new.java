/*
 * Shows this device's camera share QR code when sharing is set up, or a disabled placeholder when
 * it is not. reload checks login and loads the camera share record; a record with a
 * security/settings node counts as enabled. setShareEnabled stores that flag in SettingsStore and
 * toggles the enabled and disabled layouts, building the QR bitmap the first time it is needed.
 * Loads run in onCreate, on pull-to-refresh, and when a "CQG_RELOAD" broadcast arrives through a
 * receiver that CamShareNavigator registers in onCreate and unregisters in onDestroy. The settings
 * button and menu item open CamShare_MyCam_setting_activity_new.
 */
package com.code.bluegeny.myhomeview.activity.viewer_mode.camera_share.new_gen_activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.database.DatabaseError;
import remote.DataListener;

import com.google.firebase.database.DataSnapshot;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import com.code.bluegeny.myhomeview.R;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.SettingsStore;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;

import com.code.bluegeny.myhomeview.custom_class.TimedProgressDialog;

import share.CameraApi;
import share.DeviceIdProvider;

public class CamShare_QRcode_Gen_activity_new extends AppCompatActivity {
    private static final String TAG = "GN_QRcode_Act_new";

    /**
     * Static lifecycle flags shared across instances: set in onCreate and onResume, cleared in
     * onPause and onDestroy.
     */
    public static boolean isResumed = false;
    public static boolean isAlive = false;

    private SwipeRefreshLayout swipeRefresh;
    private Toolbar toolbar;
    private Button settingsButton;
    /**
     * Built on the first enabled result and reused afterwards; it stays null if encoding failed,
     * so the next enabled result tries again.
     */
    private Bitmap qrBitmap;
    private RelativeLayout rootLayout;
    private RelativeLayout enabledLayout;
    private RelativeLayout disabledLayout;
    private ImageView qrImageView;
    private TextView statusTextView;
    private TextView infoTextView;
    /**
     * Created and registered in onCreate, and nulled in onDestroy after unregistering so the
     * receiver is released once.
     */
    private CamShareNavigator navigator;
    private TimedProgressDialog progressDialog = null;

    /**
     * Only the "CQG_RELOAD" action starts a reload; any other action received here is ignored.
     */
    private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("CQG_RELOAD")) {
                reload();
            }
        }
    };

    /**
     * Encodes the content from DeviceIdProvider as a 500 by 500 QR matrix and paints each set
     * module opaque black and each clear one opaque white; returns null if encoding throws.
     */
    private Bitmap createQrBitmap() {
        String message = DeviceIdProvider.getQrContent(TAG, this);
        BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
        BitMatrix bitMatrix;
        try{
            bitMatrix = barcodeEncoder.encode(message, BarcodeFormat.QR_CODE, 500, 500, null);
        } catch( WriterException e){
            CrashReporter.exception(TAG, e);
            return null;
        }
        int w = bitMatrix.getWidth();
        int h = bitMatrix.getHeight();
        // Pixels are stored row by row: with w = 500, point x = 3, y = 2 goes to index 2 * 500 + 3
        // = 1003.
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = bitMatrix.get(x, y)
                        ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Stride w matches the row-by-row layout filled above.
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private void reload (){
        // The spinner starts before the login check, so the failure branch must turn it off again.
        if(swipeRefresh != null && !swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(true);
        }

        if(!isScreenAlive() || !(isLoggedIn()))
        {
            if(swipeRefresh != null && swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            return;
        }

        // Without an account the fetch is skipped and the screen closes after a toast.
        String account  = (new AppPrefs(this)).getAccount();
        if(account != null) {
            String deviceId = DeviceUtils.getDeviceId(this);
            CameraApi api = new CameraApi();
            api.loadCameraShare(account, deviceId, new DataListener() {
                @Override
                public void onResult(DataSnapshot result) {
                    // The answer can come after the screen has closed; then only the spinner is
                    // stopped.
                    if(!isScreenAlive()) {
                        if(swipeRefresh != null && swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                        return;
                    }

                    // Enabled needs both a record and its security/settings node; a record without
                    // settings shows the disabled layout.
                    if (result.exists()) {
                        if (result.child("security").hasChild("settings")) {
                            // set value to enabled
                            setShareEnabled(true);
                        } else {
                            // set value to disbaled
                            setShareEnabled(false);
                        }
                    } else {
                        // set value to disbaled
                        setShareEnabled(false);
                    }
                    if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                    }
                }

                // Logs the error, shows a toast only while the screen is alive, and closes the
                // screen in every case.
                @Override
                public void onError(DatabaseError error) {
                    CrashReporter.error(TAG, error.getMessage());
                    if (isScreenAlive()) {
                        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                            swipeRefresh.setRefreshing(false);
                        }
                        Toast.makeText(getApplicationContext(), R.string.error_call_data, Toast.LENGTH_SHORT).show();
                    }
                    finish();
                }
            });
        } else {
            if(isScreenAlive()) {
                if(swipeRefresh != null && swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                Toast.makeText(getApplicationContext(), R.string.error_call_data, Toast.LENGTH_SHORT).show();
            }
            finish();
        }
    }

    /**
     * The stored flag is written on every result, before the layouts change.
     */
    private void setShareEnabled(boolean enabled) {
        (new SettingsStore(this)).putBoolean("SET_CS_SHARE_ENABLE_KEY", enabled);
        if(enabled) {
            if(qrBitmap == null) {
                qrBitmap = createQrBitmap();
            }
            enabledLayout.setVisibility(View.VISIBLE);
            disabledLayout.setVisibility(View.GONE);
            qrImageView.setImageBitmap(qrBitmap);
        } else {
            // The disabled image replaces any shown QR bitmap, while the cached bitmap is kept for
            // a later enabled result.
            qrImageView.setImageResource(R.drawable.qrcode_disabled);
            enabledLayout.setVisibility(View.GONE);
            disabledLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * The message is anchored to rootLayout, which onCreate binds before the first reload runs.
     */
    private boolean isLoggedIn(){
        if(DeviceUtils.isLoggedIn(TAG, this)) {
            return true;
        } else {
            if(isScreenAlive()) {
                DeviceUtils.showMessageOnView(this, rootLayout, getString(R.string.login_required));
            }
        }
        return false;
    }

    private boolean isScreenAlive() {
        return !isFinishing() && !isDestroyed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashReporter.init(this);
        CrashReporter.debug(TAG, "onCreate()");
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camshare_qrcode_gen);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar, and the title is set on both the activity and the
        // toolbar.
        setSupportActionBar(toolbar);
        setTitle(R.string.title_qrcode);
        toolbar.setTitle(R.string.title_qrcode);
        isAlive = true;
        isResumed = true;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        if(navigator == null) {
            navigator = new CamShareNavigator();
        }
        // Registered before the first reload, so a reload broadcast sent during loading is still
        // received.
        navigator.register(this, reloadReceiver);

        rootLayout = (RelativeLayout) findViewById(R.id.qrcode_root);
        disabledLayout = (RelativeLayout) findViewById(R.id.qrcode_disabled_layout);
        // Both layouts stay hidden until the first result picks one.
        disabledLayout.setVisibility(View.GONE);
        enabledLayout = (RelativeLayout) findViewById(R.id.qrcode_enabled_layout);
        enabledLayout.setVisibility(View.GONE);
        statusTextView = (TextView) findViewById(R.id.qrcode_status_text);
        infoTextView = (TextView) findViewById(R.id.qrcode_info_text);
        TextView deviceNameView = (TextView) findViewById(R.id.device_name_text);
        // Falls back to the default device name when none is saved.
        String deviceName = (new AppPrefs(this)).getString("device_name", DeviceUtils.getDefaultDeviceName());
        deviceNameView.setText(deviceName);
        TextView emailTextView = (TextView) findViewById(R.id.email_text);
        String email = (new AppPrefs(this)).getEmail();
        // The email row is shown only for a non-empty saved email.
        if(email != null && !email.isEmpty()) {
            emailTextView.setText(email);
            emailTextView.setVisibility(View.VISIBLE);
        } else {
            emailTextView.setVisibility(View.GONE);
        }

        settingsButton = (Button) findViewById(R.id.setting_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CamShare_QRcode_Gen_activity_new.this, CamShare_MyCam_setting_activity_new.class);
                startActivity(intent);
            }
        });

        qrImageView = (ImageView) findViewById(R.id.qrcode_image);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.qrcode_swipe_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                reload();
            }
        });
        // First load; later loads come from pull-to-refresh or the reload broadcast.
        reload();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_qrcode, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        CrashReporter.debug(TAG, "onDestroy()");
        // Stops the spinner and unregisters the receiver before super.onDestroy.
        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
        if(navigator != null) {
            navigator.unregister(this, reloadReceiver);
            navigator = null;
        }
        super.onDestroy();
        isAlive = false;
        isResumed = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen, and action_setting opens the same settings screen as the button.
        if (item.getItemId() == android.R.id.home) {
            CrashReporter.debug(TAG, "onOptionsItemSelected() : Home Button -> finish()");
            finish();
        } else if (item.getItemId() == R.id.action_setting) {
            Intent intent = new Intent(CamShare_QRcode_Gen_activity_new.this, CamShare_MyCam_setting_activity_new.class);
            startActivity(intent);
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
        isAlive = true;
        isResumed = true;
    }
}

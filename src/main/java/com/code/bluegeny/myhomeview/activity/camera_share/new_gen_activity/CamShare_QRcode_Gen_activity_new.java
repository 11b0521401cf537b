/*
 * Shows a QR code that shares this device's camera when the user's share record has security
 * settings. Otherwise it shows a warning layout; both the button and the menu open the settings
 * screen. reloadData runs from onCreate, from pull-to-refresh and from a "CQG_RELOAD" broadcast,
 * whose receiver is registered in onCreate and unregistered in onDestroy. After the liveness,
 * network and uid checks, it queries CamShareApi and passes the result to setShareEnabled.
 * setShareEnabled stores the flag in config and switches between the two layouts. The QR bitmap is
 * generated with ZXing on first use and kept in qrBitmap.
 */
package com.code.bluegeny.myhomeview.activity.camera_share.new_gen_activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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

import com.code.bluegeny.myhomeview.R;
import com.google.firebase.database.DataSnapshot;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import i8.DatabaseCallback;
import i8.RequestError;

import m4.AppLog;
import m4.AppUtils;
import m4.ConfigLoader;
import m4.AccountStore;
import m4.CrashReporter;

import w2.CamShareApi;
import w2.ShareUtils;

public class CamShare_QRcode_Gen_activity_new extends AppCompatActivity {

    private static final String TAG = "GN_QRcode_Act_new";

    private ImageView qrImageView;
    /**
     * Cache for the generated QR image. It stays null until sharing is first shown as enabled, or
     * after a failed encode.
     */
    private Bitmap qrBitmap;
    private RelativeLayout mainLayout;
    private Button settingButton;
    private Toolbar toolbar;

    private CamShareBroadcastHelper broadcastHelper;
    private SwipeRefreshLayout swipeRefreshLayout;

    // 공유 설정이 없을 때 보여주는 화면
    private RelativeLayout warningLayout;

    // qr코드 보여주는 화면
    private RelativeLayout qrViewLayout;

    /**
     * Lets other screens, such as the settings activity, trigger a reload through the broadcast
     * helper while this activity exists.
     */
    private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("CQG_RELOAD")) {
                reloadData();
            }
        }
    };

    /**
     * The config flag is written before the views change, so the stored value always matches the
     * latest server result. Both layouts start as GONE in onCreate, so one of them becomes visible
     * only here.
     */
    private void setShareEnabled(boolean enable) {
        new ConfigLoader(this).putBoolean("SET_CS_SHARE_ENABLE_KEY", enable);
        if (enable) {
            // Generation is skipped once a bitmap exists. If encoding failed earlier, the cache is
            // still null, so the next enabled reload tries again.
            if (qrBitmap == null) {
                qrBitmap = generateQrBitmap();
            }
            qrViewLayout.setVisibility(View.VISIBLE);
            warningLayout.setVisibility(View.GONE);
            qrImageView.setImageBitmap(qrBitmap);
        } else {
            qrImageView.setImageResource(R.drawable.ic_qr_code_lightgray_24dp);
            qrViewLayout.setVisibility(View.GONE);
            warningLayout.setVisibility(View.VISIBLE);
        }
    }

    private boolean checkInternetConnection() {
        if (!AppUtils.isNetworkConnected(this)) {
            if (isActivityAlive()) {
                AppUtils.showSnackbar(this, mainLayout, getString(R.string.internet_disconnected));
            }
            return false;
        }

        return true;
    }

    private boolean isActivityAlive() {
        return (!isFinishing() && !isDestroyed());
    }

    /**
     * Encodes the text from ShareUtils into a 500x500 QR bit matrix and copies it into an ARGB
     * bitmap. It returns null if ZXing throws WriterException.
     */
    private Bitmap generateQrBitmap() {
        String message = ShareUtils.createQrCodeText(TAG, this);

        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        BitMatrix bm;
        try {
            bm = qrCodeWriter.encode(message, BarcodeFormat.QR_CODE, 500, 500, null);
        } catch (WriterException e) {
            // 예외가 발생하면 빈 화면만 나온다.
            CrashReporter.logException(TAG, e);
            return null;
        }

        int width = bm.getWidth();
        int height = bm.getHeight();
        // Pixels are stored row by row at index y*width + x. For example, with width 500, the
        // module at x=3, y=2 lands at index 1003.
        int[] pixels = new int[width * height];

        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // A set module becomes black and an unset one white, giving a standard
                // dark-on-light QR code.
                pixels[offset + x] = bm.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap qrBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        qrBitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        return qrBitmap;
    }

    private void reloadData() {
        // Shows the spinner for refreshes that did not start from a swipe, such as the first load
        // and broadcast reloads. A swipe has already set it.
        if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(true);
        }

        if (!isActivityAlive()) {
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            return;
        }

        if (!checkInternetConnection()) {
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            return;
        }

        AccountStore accountStore = new AccountStore(this);
        String uid = accountStore.getUid();
        // Without a uid there is no record to query, so the screen shows an error and closes
        // instead of staying in an unknown state.
        if (uid == null) {
            if (isActivityAlive()) {
                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                Toast.makeText(this, R.string.error_call_data, Toast.LENGTH_SHORT).show();
            }
            finish();
            return;
        }
        String devID = AppUtils.getDeviceId(this);
        CamShareApi camShareApi = new CamShareApi();
        camShareApi.loadCamShareInfo(uid, devID, new DatabaseCallback() {
            @Override
            public void onFailure(RequestError databaseError) {
                CrashReporter.logError(TAG, databaseError.getMessage());
                if (isActivityAlive()) {
                    if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    Toast.makeText(CamShare_QRcode_Gen_activity_new.this, R.string.error_call_data, Toast.LENGTH_SHORT).show();
                }

                // finish() runs even when the activity is no longer alive, so a failed query
                // always ends this screen.
                finish();
            }

            @Override
            public void onSuccess(DataSnapshot dataSnapshot) {
                if (!isActivityAlive()) {
                    if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    return;
                }

                boolean enable = false;
                // Sharing counts as enabled only when the record exists and contains
                // security/settings, the same test the settings screen uses to fill in real
                // values.
                if (dataSnapshot.exists() == true) {
                    if (dataSnapshot.child("security").hasChild("settings")) {
                        enable = true;
                    }
                }

                if (enable) {
                    setShareEnabled(true);
                } else {
                    setShareEnabled(false);
                }

                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logActivity(this);
        AppLog.log(TAG, "onCreate()");

        // requestWindowFeature has to run before setContentView, or Android throws. The fullscreen
        // flag is set at the same point.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_camshare_qrcode_layout_new);
        toolbar = findViewById(R.id.toolbar_qrcode);
        setSupportActionBar(toolbar);
        setTitle(R.string.camshare_mycam_qrcode);
        toolbar.setTitle(R.string.camshare_mycam_qrcode);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        if (broadcastHelper == null) {
            broadcastHelper = new CamShareBroadcastHelper();
        }
        // Registered here and unregistered in onDestroy, so the receiver stays active even while
        // another screen is in front.
        broadcastHelper.register(this, reloadReceiver);

        mainLayout = findViewById(R.id.relativeLayout_qrcode_main);
        warningLayout = findViewById(R.id.relativelayout_camshare_qrcode_warning);
        warningLayout.setVisibility(View.GONE);

        qrViewLayout = findViewById(R.id.relativelayout_camshare_qrcode_view);
        qrViewLayout.setVisibility(View.GONE);

        TextView warningTextView = findViewById(R.id.textView_camshare_qrcode_warning);
        TextView explain_textView = findViewById(R.id.textView_camshare_explain);
        TextView deviceNameTextView = findViewById(R.id.textView_device_name);

        AccountStore deviceStore = new AccountStore(this);
        // Uses the stored "device_name" value if one exists, and falls back to
        // AppUtils.getDeviceName() otherwise.
        String deviceName = deviceStore.getString("device_name", AppUtils.getDeviceName());

        deviceNameTextView.setText(deviceName);

        TextView userIdTextView = findViewById(R.id.textView_qrcode_email);
        String accountName = new AccountStore(this).getEmail();

        // The email row is hidden when there is no account name or it is empty, so no blank label
        // is shown.
        if (accountName != null && !accountName.isEmpty()) {
            userIdTextView.setText(accountName);
            userIdTextView.setVisibility(View.VISIBLE);
        } else {
            userIdTextView.setVisibility(View.GONE);
        }

        settingButton = findViewById(R.id.button_camshare_qrcode_setting);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CamShare_QRcode_Gen_activity_new.this, CamShare_MyCam_setting_activity_new.class);
                startActivity(intent);
            }
        });

        qrImageView = findViewById(R.id.imageView_qrcode);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout_camshare_qrcode);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData();
            }
        });

        // The first load happens here. onResume does not reload; later updates come from a swipe
        // or a "CQG_RELOAD" broadcast.
        reloadData();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_gen_qrcode_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        AppLog.log(TAG, "onDestroy()");
        super.onDestroy();
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }

        // The helper is cleared after unregistering, so the unregister call is made at most once
        // per registration.
        if (broadcastHelper != null) {
            broadcastHelper.unregister(this, reloadReceiver);
            broadcastHelper = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            AppLog.log(TAG, "onOptionsItemSelected() : Home Button -> finish()");
            finish();
        } else if (item.getItemId() == R.id.menu_camshare_setting) {
            Intent cam_setting = new Intent(CamShare_QRcode_Gen_activity_new.this, CamShare_MyCam_setting_activity_new.class);
            startActivity(cam_setting);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        AppLog.log(TAG, "onResume()");
        super.onResume();
    }
}

package com.code.bluegeny.myhomeview.activity.viewer_mode.camera_share;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.pedant.SweetAlert.SweetDialog;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import util.AppLog;
import util.UserPrefs;

import java.util.Arrays;
import java.util.List;

import alert.ConfirmAlert;

import progress.ProgressDialog;

import scanner.ScanManager;

import barcode.DefaultDecoderFactory;
import barcode.ScanCallback;
import barcode.ScanResult;

import camshare.CameraApi;
import camshare.DeviceIdProvider;
import camshare.ShareInfo;

import dialog.PasswordDialog;

public class CamShare_QRcode_Scan_activity extends AppCompatActivity implements ScanCallback {

    static final String TAG = "GN_QRcode_Scan_Act";

    public static boolean isVisible = false;
    public static boolean isCreated = false;

    private Toolbar toolbar;

    private ScanManager captureManager;
    private DecoratedBarcodeView barcodeView;

    private ProgressDialog progressDialog = null;

    PasswordDialog passwordDialog;
    private ConfirmAlert confirmDialog;


    private void handleScanResult(ScanResult result)
    {
        // Ensure the scan was successful
        String qrCode = result.getText();

        if(qrCode != null)
        {
            if (isActivityAlive() == false) return;

            captureManager.onScanned();


            //
            // Check the QR code data and the current user id in the shared preferences.
            //

            ShareInfo info = DeviceIdProvider.parse(TAG, qrCode);

            if (info == null)
            {
                showError();
                return;
            }

            UserPrefs sharedPref = new UserPrefs(this);
            String auth = sharedPref.getUserId(); // get string value. just id.

            if (auth == null)
            {
                showError();
                finish();
                return;
            }

            if (info.ownerId.equals(auth))
            {
                if (confirmDialog != null && confirmDialog.isShowing() == true)
                {
                    confirmDialog.dismiss();
                }
                confirmDialog = null;

                confirmDialog = new ConfirmAlert(this);
                confirmDialog.setConfirmListener(new SweetDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        scannedCode = null;
                    }
                });
                confirmDialog.show(StringIds.error_qr_identical);

                return;
            }

            showProgress();

            // Look up the share settings of the scanned camera
            CameraApi api = new CameraApi();
            api.getShareSettings(info.ownerId, info.deviceId, new ScanLookupListener(this, qrCode, info));

        }

        return;
    }

        String scannedCode;

        @Override
    public void onScanResult(ScanResult result)
    {
        if (result.getText() == null || result.getText().equals(scannedCode))
        {
            result.getText();
            result.getText().equals(scannedCode);
            return;
        }

        scannedCode = result.getText();

        handleScanResult(result);
    }

    @Override
    public void onResultPoints(List list)
    {

    }

    final void showError() {
        if (isActivityAlive() == false) return;
        Toast.makeText(getApplicationContext(), StringIds.network_problem_retry, Toast.LENGTH_SHORT).show();
    }


    final boolean isActivityAlive() {
        // when activity is finishing state or destroyed(finished) state, return false else true.
        return (!isFinishing() && !isDestroyed());
    }
    public void dismissProgress() {
        if (!isActivityAlive()) return;

        if (progressDialog != null && progressDialog.isShowing() == true)
        {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }


    public void  showProgress()
    {
        if (isActivityAlive()==false) return;


        //already one exists and showing
        if (progressDialog != null && progressDialog.isShowing()==true)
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


    final void openCameraShare (String code)
    {
        dismissProgress();

        CamShareLauncher.Starter.start(this, code);

        finish();

        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {


        super.onCreate(savedInstanceState);
        AppLog.log(TAG,"onCreate()");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(LayoutIds.activity_camera_share_scan);


        toolbar = (Toolbar) findViewById(ViewIds.camera_scan_toolbar);
        setSupportActionBar(toolbar);
        setTitle(StringIds.scan_activity_name);

        // Fix up the toolbar
        toolbar.setTitle(StringIds.scan_activity_name);


        isVisible = true;
        isCreated = true;

        scannedCode = null;

        if(getSupportActionBar() != null)
        {
            // show back button
            getSupportActionBar().r(true);
            getSupportActionBar().s(true);
            getSupportActionBar().setElevation(0);
        }

        // Initialize the capture manager
        captureManager = new ScanManager(this);
        captureManager.setSoundEnabled(false);
        captureManager.setVibrationEnabled(true);

        barcodeView = (DecoratedBarcodeView) findViewById(ViewIds.zxing_barcode_scanner);

        // Tell the barcode view to only search for QR codes
        List<BarcodeFormat> supportedFormatList = Arrays.asList(BarcodeFormat.QR_CODE);
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(supportedFormatList));
        barcodeView.initializeFromIntent(getIntent());
        barcodeView.b(this);
        barcodeView.setStatusText(getString(StringIds.scan_hint));
        barcodeView.getStatusView().setGravity(4);
    }

    @Override
    protected void onDestroy()
    {
        AppLog.log(TAG,"onDestroy()");


        if (progressDialog != null && progressDialog.isShowing() == true) progressDialog.dismiss();
        progressDialog = null;


        if (passwordDialog != null && passwordDialog.isShowing() == true) passwordDialog.dismiss();
        passwordDialog = null;

        super.onDestroy();

        isVisible = false;
        isCreated = false;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == android.R.id.home)
        {
            AppLog.log(TAG, "onOptionsItemSelected() : Home Button -> finish()");
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        AppLog.log(TAG,"onPause()");
        super.onPause();

        isVisible = false;
        barcodeView.f();
    }

    @Override
    protected void onResume()
    {
        AppLog.log(TAG,"onResume()");
        super.onResume();

        isVisible = true;
        isCreated = true;

        barcodeView.h();
    }
}

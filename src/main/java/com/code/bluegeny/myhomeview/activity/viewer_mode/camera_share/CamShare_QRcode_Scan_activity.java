/*
 * Scans QR codes continuously with the camera and turns a scanned camera-share code into a viewing
 * session. Each decoded text reaches barcodeResult, which drops repeats of scannedCode, then
 * handleScanResult, which parses it with DeviceIdProvider, rejects codes owned by the current
 * user, shows progress and asks CameraApi for the camera's share settings. ScanLookupListener
 * handles that answer, possibly through a PasswordDialog and PasswordPromptListener, and ends in
 * openCameraShare, which starts CamShareLauncher and finishes this activity. scannedCode,
 * passwordDialog and the package-private helpers are shared with those two listener classes.
 */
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

import com.code.bluegeny.myhomeview.R;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;

import java.util.Arrays;
import java.util.List;
import com.google.zxing.ResultPoint;

import com.code.bluegeny.myhomeview.dialog2.CustomAlertDialog;

import com.code.bluegeny.myhomeview.custom_class.TimedProgressDialog;

import com.google.zxing.client.android.BeepManager;

import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import share.CameraApi;
import share.DeviceIdProvider;
import camshare.ShareInfo;

import dialog.PasswordDialog;

public class CamShare_QRcode_Scan_activity extends AppCompatActivity implements BarcodeCallback {

    static final String TAG = "GN_QRcode_Scan_Act";

    /**
     * isVisible follows onResume and onPause; both flags are cleared in onDestroy and shared by
     * all instances.
     */
    public static boolean isVisible = false;
    public static boolean isCreated = false;

    private Toolbar toolbar;

    private BeepManager captureManager;
    private DecoratedBarcodeView barcodeView;

    private TimedProgressDialog progressDialog = null;

    /**
     * Package-private so ScanLookupListener can replace it; onDestroy dismisses whatever is left.
     */
    PasswordDialog passwordDialog;
    private CustomAlertDialog confirmDialog;


    /**
     * Called only for a text that differs from the last accepted one; a null text does nothing.
     */
    private void handleScanResult(BarcodeResult result)
    {
        // Ensure the scan was successful
        String qrCode = result.getText();

        if(qrCode != null)
        {
            if (isActivityAlive() == false) return;

            // Only vibrates, because onCreate disables the beep and enables vibration.
            captureManager.playBeepSoundAndVibrate();


            //
            // Check the QR code data and the current user id in the shared preferences.
            //

            ShareInfo info = DeviceIdProvider.parse(TAG, qrCode);

            // The text is already stored in scannedCode, so holding the same unreadable code in
            // view does not repeat this error until another code is seen.
            if (info == null)
            {
                showError();
                return;
            }

            AppPrefs sharedPref = new AppPrefs(this);
            String auth = sharedPref.getUserId(); // get string value. just id.

            // Without a user id nothing can be checked, so the screen closes after the message.
            if (auth == null)
            {
                showError();
                finish();
                return;
            }

            // A user cannot open their own camera through sharing; confirming the dialog clears
            // scannedCode so the same code can be scanned, and rejected, again.
            if (info.ownerId.equals(auth))
            {
                if (confirmDialog != null && confirmDialog.isShowing() == true)
                {
                    confirmDialog.dismiss();
                }
                confirmDialog = null;

                confirmDialog = new CustomAlertDialog(this);
                confirmDialog.setConfirmListener(new SweetDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        scannedCode = null;
                    }
                });
                confirmDialog.show(R.string.error_qr_identical);

                return;
            }

            // Progress is shown before the request and dismissed by ScanLookupListener once the
            // result arrives.
            showProgress();

            // Look up the share settings of the scanned camera
            CameraApi api = new CameraApi();
            // The listener keeps both the raw text, passed on to openCameraShare, and the parsed
            // info, used for the device name in the password dialog.
            api.getShareSettings(info.ownerId, info.deviceId, new ScanLookupListener(this, qrCode, info));

        }

        return;
    }

        /**
         * Last accepted text; reset to null in onCreate, after the own-camera confirmation and
         * when the password dialog is cancelled, which lets that code be accepted again.
         */
        String scannedCode;

        /**
         * decodeContinuous calls this for each decoded frame, so a QR code held in view arrives
         * many times; only the first result with a new text goes on to handleScanResult.
         */
        @Override
    public void barcodeResult(BarcodeResult result)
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
    public void possibleResultPoints(List<ResultPoint> list)
    {

    }

    /**
     * Package-private and guarded by isActivityAlive, so ScanLookupListener can call it without
     * checking the activity first.
     */
    final void showError() {
        if (isActivityAlive() == false) return;
        Toast.makeText(getApplicationContext(), R.string.error_call_data, Toast.LENGTH_SHORT).show();
    }


    final boolean isActivityAlive() {
        // when activity is finishing state or destroyed(finished) state, return false else true.
        return (!isFinishing() && !isDestroyed());
    }
    /**
     * Does nothing while finishing; onDestroy dismisses the dialog in that case.
     */
    public void dismissProgress() {
        if (!isActivityAlive()) return;

        if (progressDialog != null && progressDialog.isShowing() == true)
        {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }


    /**
     * Replaces any dialog still showing so only one is referenced; on timeout the callback shows
     * the progress_timeout toast.
     */
    public void  showProgress()
    {
        if (isActivityAlive()==false) return;


        //already one exists and showing
        if (progressDialog != null && progressDialog.isShowing()==true)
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
     * Progress is dismissed before finish while the activity is still alive, then the raw scanned
     * text is handed to CamShareLauncher and this screen closes.
     */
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
        CrashReporter.log(TAG,"onCreate()");

        // Window features must be requested before setContentView adds content, so these calls
        // come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_camshare_scan);


        toolbar = (Toolbar) findViewById(R.id.camera_scan_toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.scan_activity_name);

        // Fix up the toolbar
        toolbar.setTitle(R.string.scan_activity_name);


        isVisible = true;
        isCreated = true;

        // Cleared on each create so the first scan is never treated as a repeat.
        scannedCode = null;

        if(getSupportActionBar() != null)
        {
            // show back button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setElevation(0);
        }

        // Initialize the capture manager
        captureManager = new BeepManager(this);
        captureManager.setBeepEnabled(false);
        captureManager.setVibrateEnabled(true);

        barcodeView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);

        // Tell the barcode view to only search for QR codes
        List<BarcodeFormat> supportedFormatList = Arrays.asList(BarcodeFormat.QR_CODE);
        // Limits decoding to QR codes, then applies intent settings and starts continuous scanning
        // with this activity as the callback.
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(supportedFormatList));
        barcodeView.initializeFromIntent(getIntent());
        barcodeView.decodeContinuous(this);
        barcodeView.setStatusText(getString(R.string.scan_hint));
        barcodeView.getStatusView().setGravity(4);
    }

    @Override
    protected void onDestroy()
    {
        CrashReporter.log(TAG,"onDestroy()");


        // All three dialogs are dismissed directly, because the isActivityAlive guards in the
        // helpers would skip them during destroy.
        if (progressDialog != null && progressDialog.isShowing() == true) progressDialog.dismiss();
        progressDialog = null;


        if (passwordDialog != null && passwordDialog.isShowing() == true) passwordDialog.dismiss();
        passwordDialog = null;

        if (confirmDialog != null && confirmDialog.isShowing() == true) confirmDialog.dismiss();
        confirmDialog = null;

        super.onDestroy();

        isVisible = false;
        isCreated = false;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Key events go to the barcode view first and reach the superclass only when it does not
        // consume them.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == android.R.id.home)
        {
            CrashReporter.log(TAG, "onOptionsItemSelected() : Home Button -> finish()");
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        CrashReporter.log(TAG,"onPause()");
        super.onPause();

        isVisible = false;
        // The camera is paused whenever the screen leaves the foreground and resumed in onResume.
        barcodeView.pause();
    }

    @Override
    protected void onResume()
    {
        CrashReporter.log(TAG,"onResume()");
        super.onResume();

        isVisible = true;
        isCreated = true;

        barcodeView.resume();
    }
}

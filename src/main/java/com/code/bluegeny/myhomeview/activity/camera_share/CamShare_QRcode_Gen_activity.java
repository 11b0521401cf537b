/*
 * Shows this device's name and a QR code of the text from DeviceIdProvider.getQrContent, full
 * screen under its own toolbar. onCreate sets the window flags, inflates the layout and reads the
 * name from AppPrefs. It then builds the bitmap with ZXing's QRCodeWriter and sets it on the
 * ImageView.
 */
package com.code.bluegeny.myhomeview.activity.camera_share;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.code.bluegeny.myhomeview.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;

import share.DeviceIdProvider;

public class CamShare_QRcode_Gen_activity extends AppCompatActivity {
    private static final String TAG = "GN_QRcode_Act";

    private Toolbar toolbar;
    private ImageView qrImageView;

    /**
     * Encodes into a BitMatrix, then writes one black or white ARGB pixel per matrix cell, row by
     * row. A WriterException is recorded and gives null, which leaves the ImageView without an
     * image.
     */
    private Bitmap createQrBitmap() {
        String qrcode = DeviceIdProvider.getQrContent(TAG, this);

        // Requested size; the loop below uses the matrix's own width and height, not these values.
        int barcodeWidth = 500;
        int barcodeHeight = 500;
        BitMatrix matrix;
        try {
            com.google.zxing.Writer writer = new QRCodeWriter();
            matrix = writer.encode(qrcode, BarcodeFormat.QR_CODE, barcodeWidth, barcodeHeight, null);
        } catch (WriterException e) {
            CrashReporter.recordWarning(TAG, e);
            return null;
        }

        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];

        for (int y = 0; y < height; ++y) {
            // Row-major index: cell (x, y) goes to y * width + x; for example, (3, 2) in a
            // 500-wide matrix is index 1003.
            int offset = y * width;
            for (int x = 0; x < width; ++x) {
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmapQRcode = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride equals the width, so each row of pixels maps to one bitmap row with no
        // padding.
        bitmapQRcode.setPixels(pixels, 0, width, 0, 0, width, height);

        return bitmapQRcode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashReporter.install(this);
        CrashReporter.log(TAG, "onCreate()");

        // requestWindowFeature must be called before setContentView, and the full-screen flag
        // hides the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_camshare_qrcode_layout);

        toolbar = findViewById(R.id.toolbar_qrcode);
        // The toolbar becomes the action bar so the home arrow reaches onOptionsItemSelected; the
        // title is set on both the activity and the toolbar.
        setSupportActionBar(toolbar);
        setTitle(R.string.title_qrcode);
        toolbar.setTitle(R.string.title_qrcode);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        TextView deviceNameTextView = findViewById(R.id.textView_device_name);
        // Shows the stored "device_name", falling back to DeviceUtils.getDeviceName() when none is
        // saved.
        String deviceName = new AppPrefs(this).getString("device_name", DeviceUtils.getDeviceName());
        deviceNameTextView.setText(deviceName);

        qrImageView = findViewById(R.id.imageView_qrcode);

        // Built on the main thread during onCreate.
        Bitmap qrBitmap = createQrBitmap();
        qrImageView.setImageBitmap(qrBitmap);
    }

    @Override
    protected void onDestroy() {
        CrashReporter.log(TAG, "onDestroy()");

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        CrashReporter.log(TAG, "onOptionsItemSelected()");
        if (item.getItemId() == android.R.id.home) {
            CrashReporter.log(TAG, "onOptionsItemSelected() : Home Button -> finish()");
            // The home arrow closes the QR screen.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        CrashReporter.log(TAG, "onResume()");
        super.onResume();
    }

}

package share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import camshare.ShareInfo;

/** The camera-share QR code: zxing draws this camera's share text, reads it back, and the scan side parses it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceIdProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theQrCodeOfThisCameraReadsBackAsItsShareInfo() throws Exception {
        AppPrefs prefs = new AppPrefs(app);
        prefs.putString("user_id", "owner-uid");
        prefs.putString("device_name", "Living room");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");

        String text = DeviceIdProvider.getQrContent("test", app);
        BitMatrix matrix = new BarcodeEncoder().encode(text, BarcodeFormat.QR_CODE, 500, 500, null);
        int w = matrix.getWidth(), h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) pixels[y * w + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        LuminanceSource source = new RGBLuminanceSource(w, h, pixels);
        String scanned = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();

        ShareInfo info = DeviceIdProvider.parse("test", scanned);
        assertEquals("owner-uid", info.ownerId);
        assertEquals("device-1", info.deviceId);
        assertEquals("Living room", info.deviceName);
        assertNull(DeviceIdProvider.parse("test", "https://example.com/not-a-share-code"));
    }
}

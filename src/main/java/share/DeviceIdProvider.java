package share;

import android.content.Context;

import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

import camshare.ShareInfo;

/**
 * The text of this camera's share QR code: the signed-in account, this device's id and its name, as
 * {"app":"myhomeview.camshare","owner":..,"device":..,"name":..}; and that text read back.
 */
public class DeviceIdProvider {
    private static final String APP = "myhomeview.camshare";

    public static String getQrContent(String tag, Context context) {
        AppPrefs prefs = new AppPrefs(context);
        try {
            JSONObject json = new JSONObject();
            json.put("app", APP);
            json.put("owner", prefs.getUserId());
            json.put("device", DeviceUtils.getAndroidId(context));
            json.put("name", prefs.getString("device_name", DeviceUtils.getDeviceName()));
            return json.toString();
        } catch (JSONException e) {
            CrashReporter.logField(tag, "getQrContent(): " + e.getMessage());
            return "";
        }
    }

    /** The camera a scanned code names, or null when the text is no share code of this app. */
    public static ShareInfo parse(String tag, String qrCode) {
        try {
            JSONObject json = new JSONObject(qrCode);
            if (!APP.equals(json.optString("app"))) return null;
            ShareInfo info = new ShareInfo();
            info.ownerId = json.getString("owner");
            info.deviceId = json.getString("device");
            info.deviceName = json.optString("name", info.deviceId);
            return info;
        } catch (JSONException e) {
            CrashReporter.logField(tag, "parse(): not a share code");
            return null;
        }
    }
}

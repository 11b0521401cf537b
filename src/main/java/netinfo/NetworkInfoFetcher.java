/*
 * Builds a NetworkInfo from the telephony service and the default locale, reports it to a
 * callback, and can write it to the database. fetch runs synchronously and calls onMessage then
 * onResult, or onError if anything throws. fetch never fills the region or city fields, so upload
 * sends null for them, which in updateChildren deletes those children.
 */
package netinfo;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.code.bluegeny.myhomeview.CustomBranchApp;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The device's network location, from what the phone itself knows: the country of the mobile
 * network (else of the locale) and the operator as the ISP. upload stores it under the device in
 * netinfo/&lt;user&gt;/&lt;device&gt;.
 */
public class NetworkInfoFetcher {

    public interface NetworkInfoCallback {
        void onError(Exception e);

        void onMessage(String message);

        void onResult(NetworkInfoFetcher fetcher, NetworkInfo info);
    }

    public void fetch(NetworkInfoCallback callback) {
        try {
            NetworkInfo info = new NetworkInfo();
            Context context = CustomBranchApp.getInstance();
            // Without the application context, only the locale can give a country and no ISP is
            // found.
            TelephonyManager telephony = context == null ? null
                    : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String country = telephony == null ? null : telephony.getNetworkCountryIso();
            // An empty or missing network country falls back to the locale's country, which can
            // itself be empty.
            if (country == null || country.isEmpty()) country = Locale.getDefault().getCountry();
            if (country != null && !country.isEmpty()) {
                // For example, a code of "us" becomes "US", and its English display name is
                // "United States".
                info.countryCode = country.toUpperCase(Locale.ROOT);
                info.countryName = new Locale("", info.countryCode).getDisplayCountry(Locale.ENGLISH);
            }
            String operator = telephony == null ? null : telephony.getNetworkOperatorName();
            if (operator != null && !operator.isEmpty()) info.isp = operator;
            // Missing values appear as the text null in this message.
            callback.onMessage("country=" + info.countryCode + " isp=" + info.isp);
            callback.onResult(this, info);
        } catch (Exception e) {
            callback.onError(e);
        }
    }

    /**
     * Does nothing unless both ids are present, and info must not be null.
     */
    public void upload(String userId, String macAddress, NetworkInfo info) {
        if (userId == null || macAddress == null) return;
        Map<String, Object> values = new HashMap<>();
        values.put("countryCode", info.countryCode);
        values.put("countryName", info.countryName);
        values.put("regionName", info.regionName);
        values.put("regionCode", info.regionCode);
        values.put("cityName", info.cityName);
        values.put("isp", info.isp);
        // Only these six children under the device node change; any other children there stay as
        // they are.
        FirebaseDatabase.getInstance().getReference().child("netinfo").child(userId).child(macAddress).updateChildren(values);
    }
}

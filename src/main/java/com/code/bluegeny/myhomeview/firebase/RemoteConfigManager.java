/*
 * Reads app settings from Firebase Remote Config. applyDefaults loads in-app defaults from an XML
 * resource, and fetch pulls server values and activates them only when the task succeeds. The
 * getters read whichever values are active when they are called, so a getter used before a
 * successful fetch sees the defaults or values activated earlier. Each fetch stores one callback,
 * which notifyCallback fires once and then clears. Several getters turn JSON or comma-separated
 * strings into lists or arrays, and saveFetchedPreferences copies chosen keys into AppPrefs.
 */
package com.code.bluegeny.myhomeview.firebase;

import android.content.Context;

import com.code.bluegeny.myhomeview.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

public class RemoteConfigManager {

    //load rc business logic
    private FirebaseRemoteConfig config;
    /**
     * Public; set by fetch and emptied by notifyCallback, and a fetch started before an earlier
     * one completes replaces the earlier callback.
     */
    public FetchCallback callback;
    public interface FetchCallback {
        /**
         * up_to_date is true exactly when the fetch task succeeded and the fetched values were
         * activated.
         */
        void onFetchComplete(boolean up_to_date, FirebaseRemoteConfig config);
    }

    public RemoteConfigManager(){
        config = FirebaseRemoteConfig.getInstance();
    }

    public void applyDefaults(){
        config.setDefaults(R.xml.default_config);
    }

    /**
     * Clearing before the call keeps any callback registered from inside the callback.
     */
    public void notifyCallback(boolean up_to_date, FirebaseRemoteConfig config) {
        if (callback != null) {
            FetchCallback current = callback;
            callback = null;
            current.onFetchComplete(up_to_date, config);
        }
    }

    public void fetch(FetchCallback callback) {

        this.callback = callback;

        // Debug 모드에서는 항상 최신 파라미터를 가져옴
        // Release 모드에서는 3600초(1시간) 간격
        long cacheExpiration = config.getInfo().getConfigSettings().isDeveloperModeEnabled() ? 0 : 3600;

        config.fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {

                // The status is read on both paths but used only in the failure report.
                final int status = config.getInfo().getLastFetchStatus();

                if (task.isSuccessful()) {
                    config.activateFetched(); //현재 FETCHED DATA를 ACTIVE로
                    // true is sent only after activateFetched, so the callback's config already
                    // serves the fetched values.
                    notifyCallback(true, config);
                }
                else {
                    // A failed fetch goes to Crashlytics as a non-fatal via reportPairTrace, and
                    // the callback still runs with false, so callers are told either way.
                    CrashReporter.reportPairTrace("GN_Firebase_Remote","Firebase_Remote.Fetch_Data(): OnComplete()","FAIL_FETCH, Status="+status);

                    notifyCallback(false, config);
                }

            }
        });

    }

    public String getMaxConnections() {
        String max_conn = config.getString("max_conn_constraint");
        // The fallback to 10 applies only when getString gives null; an empty string is returned
        // as it is.
        if(max_conn==null) max_conn="10";

        return max_conn;
    }

    /**
     * Returns the raw JSON text that getIceServers parses.
     */
    public String getIceServersJson(){

        String iceservers = config.getString("iceServers");

        return iceservers;
    }


    /**
     * Expects {"iceServers":[{"url":..., "username":..., "credential":...}]}; a missing username
     * or credential becomes an empty string, and an unset or empty key gives an empty list.
     */
    public ArrayList<PeerConnection.IceServer> getIceServers() {

        String iceservers;
        ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<>();

        iceservers = config.getString("iceServers");

        if (iceservers != null && !iceservers.isEmpty()) {
            try {
                JSONObject json = new JSONObject(iceservers);
                JSONArray iceServersArray = json.getJSONArray("iceServers");

                // Provide STUN/TURN servers with username and credential information.
                for (int i = 0; i < iceServersArray.length(); i++) {

                    final JSONObject iceServerObject = iceServersArray.getJSONObject(i);
                    final String url = iceServerObject.getString("url");
                    String username = "";
                    String password = "";
                    if (iceServerObject.has("username")) {
                        username = iceServerObject.getString("username");
                    }
                    if (iceServerObject.has("credential")) {
                        password = iceServerObject.getString("credential");
                    }

                    iceServers.add(new PeerConnection.IceServer(url, username, password));
                }

            } catch (JSONException e) {
                // A JSONException, such as a server entry with no url, ends the loop; servers
                // added before it are still returned, so the list may be partial but is never
                // null.
                CrashReporter.logJson("GN_Firebase_Remote","CreatePeerConnectionFactory()",e.getMessage());
                CrashReporter.recordException(e);
            }
        }

        return iceServers;
    }

    public String getIapKey(){
        String retValue;
        retValue = config.getString("iap_key");
        return retValue;
    }

    //iap associated
    public List<String> getProductIds() {
        // Each entry of the product array contributes its manage string if present, else its
        // subscribe string, else nothing, so [{"manage":"a"},{"subscribe":"b"},{}] gives [a, b].
        String product_key;
        product_key = config.getString("productid");

        List<String> product_array = new ArrayList<String>();

        try {
            JSONObject json = new JSONObject(product_key);
            JSONArray productArray = json.getJSONArray("product");

            for (int i = 0; i < productArray.length(); i++) {

                final JSONObject prodObject = productArray.getJSONObject(i);
                if (prodObject.has("manage")) {
                    final String manage = prodObject.getString("manage");
                    product_array.add(manage);
                }
                else if (prodObject.has("subscribe")) {
                    final String subscribe = prodObject.getString("subscribe");
                    product_array.add(subscribe);
                }
            }

        } catch (JSONException e) {
            CrashReporter.logJson("GN_Firebase_Remote","Get_ProductID()",e.getMessage());
            CrashReporter.recordException(e);
            // Unlike getIceServers, any parse failure, including an empty productid string,
            // returns null and drops ids already read, so callers must handle null.
            product_array = null;
        }

        return product_array;
    }

    public boolean getAttendCredit() {
        return config.getBoolean("attend_credit");
    }

    public String getGoogleFormUrl() {
        return config.getString("gooform_url");
    }

    /**
     * Splits on commas and parses each part: "12,34" gives {12, 34}, "5" gives {5}, and an empty
     * or null string gives null. A trailing comma, as in "7,", is dropped by split and gives {7}.
     * A part parseInt cannot read, such as " 34" with a space or the empty first part of ",5", is
     * recorded as an exception and also gives null.
     */
    public int[] getAppCodeUpdate(){

        int[] rt = null;

        try {
            String forceUpdate = config.getString("app_code_update");

            if (forceUpdate != null && !forceUpdate.isEmpty()) {
                if (forceUpdate.contains(",")) {
                    String[] s = forceUpdate.split(",");
                    rt = new int[s.length];
                    for (int i = 0; i < s.length; i++) {
                        rt[i] = Integer.parseInt(s[i]);
                    }

                } else {
                    rt = new int[1];
                    rt[0] = Integer.parseInt(forceUpdate);
                }
            }
        }
        catch(Exception e){
            CrashReporter.recordException(e);
            rt = null;
        }

        return rt;
    }

    /**
     * Same splitting without parsing: "a,b" gives {a, b}, "a" gives {a}, and an empty or null
     * string gives null.
     */
    public String[] getAppRunCheck(){

        String[] rt = null;

        try {
            String runapp = config.getString("app_run_check");

            if (runapp != null && !runapp.isEmpty()) {
                if (runapp.contains(",")) {
                    String[] s = runapp.split(",");
                    rt = new String[s.length];
                    for (int i = 0; i < s.length; i++) {
                        rt[i] = s[i];
                    }
                } else {
                    rt = new String[1];
                    rt[0] = runapp;
                }
            }

        }
        catch(Exception e){
            CrashReporter.recordException(e);
        }

        return rt;
    }

    public boolean isGoogleFormVisible() {
        return config.getBoolean("gooform_visible");
    }

    public int getAdmobRate() {
        long c;

        c = config.getLong("admob_rate");
        // Zero or negative values become 1, so the result is at least 1; the long is then cast to
        // int.
        if(c<=0)  c=1;

        return (int)c;
    }

    public boolean isRewardEnabled() {
        return config.getBoolean("reward_enable");
    }

    public boolean isAdmobCctvClose() {
        return config.getBoolean("admob_cctv_close");
    }

    public boolean isUnlimitConnEnabled() {
        return config.getBoolean("unlimit_conn_enable");
    }

    public int getRewardCredit() {
        long c;

        c = config.getLong("reward_credit");
        // Same floor of 1 as getAdmobRate.
        if(c<=0)  c=1;

        return (int)c;
    }


    /**
     * The four strings are copied only when non-empty, leaving any stored value in place
     * otherwise, while the interval, cast to int, and the fbalarmcount flag are always written. An
     * exception stops the copying at that key, so keys after it are not written, and the exception
     * is logged and recorded.
     */
    public void saveFetchedPreferences(Context ctx) {

        try {
            AppPrefs sharedPreferences = new AppPrefs(ctx);

            String app_version = config.getString("app_version");
            if(app_version!=null && !app_version.isEmpty()) sharedPreferences.putString("app_version", app_version);

            String prodid = config.getString("productid");
            if(prodid!=null && !prodid.isEmpty()) sharedPreferences.putString("productid", prodid);

            long val = config.getLong("full_admob_interval");
            sharedPreferences.putInt("full_admob_interval",(int)val);

            String surl = config.getString("sns_url_en");
            if(surl!=null && !surl.isEmpty()) sharedPreferences.putString("sns_url_en", surl);

            surl = config.getString("sns_url_kr");
            if(surl!=null && !surl.isEmpty()) sharedPreferences.putString("sns_url_kr", surl);

            boolean fbc = config.getBoolean("fbalarmcount");
            sharedPreferences.putBoolean("fbalarmcount",fbc);

        }
        catch(Exception e){
            CrashReporter.logField("GN_Firebase_Remote","Save_Fetch_SharedPreference(): SUCCESS BUT Exception");
            CrashReporter.recordException(e);
        }

    }



    /** Comma-separated bandwidth levels of 240p, 480p and 720p (remote key "bandwidth_thresholds"). */
    public String getBandwidthThresholds() { return config.getString("bandwidth_thresholds"); }
}

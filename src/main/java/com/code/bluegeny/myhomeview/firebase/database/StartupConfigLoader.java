/*
 * Reads a start-up settings node from Firebase Realtime Database once, copies its values into
 * AppPrefs and reports back through ConfigCallback. loadConfig stores the callback, then
 * fetchStartData picks the Korean or English node and attaches a single-value listener. The
 * listener writes either the remote values or fixed fallbacks, plus seven ad options parsed from a
 * JSON string or their defaults. The callback and context fields are shared between loadConfig and
 * that listener, and both are set to null once a result is delivered.
 */
package com.code.bluegeny.myhomeview.firebase.database;

import android.content.Context;

import com.code.bluegeny.myhomeview.ezRTC.IceServerFetcher;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.model.RemoteConfig;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * Firebase 전역 설정을 로드하는 클래스
 * - fetchStartData로 global_variables 조회
 * - AppPrefs에 설정 저장
 */
public class StartupConfigLoader {

    /**
     * success is false only when the read is cancelled; a missing or unmappable node still reports
     * true after fallbacks are saved. manualIceServers stays null unless the node has ice_manual
     * true and non-empty ice_manual_data.
     */
    public interface ConfigCallback {
        void onConfigLoaded(boolean success, List<PeerConnection.IceServer> manualIceServers);
    }

    /**
     * Read by the listener after loadConfig returns, and set to null when the read finishes so the
     * listener no longer holds the Context.
     */
    private Context context;
    private FirebaseDatabase database;
    /**
     * Set by loadConfig and read by the listener; nulling it after the call keeps any later event
     * from invoking it a second time.
     */
    private ConfigCallback callback;

    public StartupConfigLoader(Context context) {
        this.context = context;
        // Uses the app's default FirebaseDatabase instance.
        this.database = FirebaseDatabase.getInstance();
    }

    /**
     * The result arrives later on Firebase's listener callback, not before this method returns.
     */
    public void loadConfig(ConfigCallback cb) {
        this.callback = cb;

        fetchStartData(context, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // There are three outcomes: node present and mapped, node present but mapped to
                // null, or node absent. Each one saves a full set of prefs before the callback
                // runs, so AppPrefs is filled by the time success is reported.
                if (snapshot.exists()) {
                    // Firebase builds RemoteConfig through its no-arg constructor, so fields
                    // missing from the node keep the constructor defaults.
                    RemoteConfig remoteConfig = snapshot.getValue(RemoteConfig.class);

                    if (remoteConfig != null) {
                        // AppPrefs 저장
                        saveRemoteConfig(context, remoteConfig);

                        // ADS 옵션 JSON 저장
                        if (remoteConfig.ads_option_json != null) {
                            saveAdsOptionJson(context, remoteConfig.ads_option_json);
                        } else {
                            saveDefaultAdsOptions(context);
                        }

                        // 수동 ICE 서버 파싱
                        List<PeerConnection.IceServer> manualServers = null;
                        // Only the manual server list is parsed here; ice_manual_data itself is
                        // never written to AppPrefs. For example, ice_manual true with an empty
                        // string leaves manualServers null.
                        if (remoteConfig.ice_manual && remoteConfig.ice_manual_data != null
                                && !remoteConfig.ice_manual_data.isEmpty()) {
                            IceServerFetcher fetcher = new IceServerFetcher();
                            manualServers = fetcher.parseManualIceServers(remoteConfig.ice_manual_data);
                        }

                        // Cleared after use so the callback runs at most once.
                        if (callback != null) {
                            callback.onConfigLoaded(true, manualServers);
                            callback = null;
                        }
                    } else {
                        // 설정은 있지만 객체 파싱 실패 - 기본값 저장
                        saveFallbackConfig(context);
                        saveDefaultAdsOptions(context);

                        if (callback != null) {
                            callback.onConfigLoaded(true, null);
                            callback = null;
                        }
                    }
                } else {
                    // 설정이 없을 때 기본값 사용
                    saveFallbackConfig(context);
                    saveDefaultAdsOptions(context);

                    if (callback != null) {
                        callback.onConfigLoaded(true, null);
                        callback = null;
                    }
                }
                context = null;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read saves nothing, so values stored by an earlier run stay in
                // AppPrefs. The error is recorded and the callback gets false.
                CrashReporter.recordException(databaseError.toException());

                if (callback != null) {
                    callback.onConfigLoaded(false, null);
                    callback = null;
                }
                context = null;
            }
        });
    }

    /**
     * Reads seven keys in order and writes each one as soon as it is read. If the string is not
     * valid JSON, or a key is missing or of the wrong type, a JSONException is thrown. The catch
     * then rewrites all seven keys with defaults, overwriting any already written, so the prefs
     * never end up with a mix.
     */
    private void saveAdsOptionJson(Context context, String json) {
        try {
            JSONObject object = new JSONObject(json);
            boolean global_ads_app_close_show = object.getBoolean("global_ads_app_close_show");
            new AppPrefs(context).putBoolean("global_ads_app_close_show", global_ads_app_close_show);

            int global_ads_cctv_close_perc = object.getInt("global_ads_cctv_close_perc");
            new AppPrefs(context).putInt("global_ads_cctv_close_perc", global_ads_cctv_close_perc);

            int global_ads_cctv_close_sec = object.getInt("global_ads_cctv_close_sec");
            new AppPrefs(context).putInt("global_ads_cctv_close_sec", global_ads_cctv_close_sec);

            int global_ads_cctv_reward_sec = object.getInt("global_ads_cctv_reward_sec");
            new AppPrefs(context).putInt("global_ads_cctv_reward_sec", global_ads_cctv_reward_sec);

            int global_ads_native_perc = object.getInt("global_ads_native_perc");
            new AppPrefs(context).putInt("global_ads_native_perc", global_ads_native_perc);

            boolean global_ads_native_show = object.getBoolean("global_ads_native_show");
            new AppPrefs(context).putBoolean("global_ads_native_show", global_ads_native_show);

            int global_cctv_low_res_sec = object.getInt("global_cctv_low_res_sec");
            new AppPrefs(context).putInt("global_cctv_low_res_sec", global_cctv_low_res_sec);

        } catch (JSONException e) {
            CrashReporter.recordException(e);
            saveDefaultAdsOptions(context);
        }
    }

    /**
     * Defaults for the same seven keys saveAdsOptionJson writes; the reward value is 30 * 60 =
     * 1800.
     */
    private void saveDefaultAdsOptions(Context context) {
        new AppPrefs(context).putBoolean("global_ads_app_close_show", true);
        new AppPrefs(context).putInt("global_ads_cctv_close_perc", 100);
        new AppPrefs(context).putInt("global_ads_cctv_close_sec", 60);
        new AppPrefs(context).putInt("global_ads_cctv_reward_sec", 30 * 60);
        new AppPrefs(context).putInt("global_ads_native_perc", 100);
        new AppPrefs(context).putBoolean("global_ads_native_show", true);
        new AppPrefs(context).putInt("global_cctv_low_res_sec", 300);
    }

    /**
     * Copies six RemoteConfig fields; admob_perc is stored under the key global_admob_rate.
     * ice_manual_data and ads_option_json are handled separately in loadConfig.
     */
    private void saveRemoteConfig(Context context, RemoteConfig remoteConfig) {
        new AppPrefs(context).putInt("global_admob_rate", remoteConfig.admob_perc);
        new AppPrefs(context).putBoolean("global_ice_share", remoteConfig.ice_share);
        new AppPrefs(context).putLong("global_ice_renewsec", remoteConfig.ice_renewsec);
        new AppPrefs(context).putInt("global_ice_opt_free", remoteConfig.ice_opt_free);
        new AppPrefs(context).putInt("global_ice_opt_premium", remoteConfig.ice_opt_premium);
        new AppPrefs(context).putBoolean("global_ice_manual", remoteConfig.ice_manual);
    }

    /**
     * Writes the same six keys as saveRemoteConfig, using values equal to the RemoteConfig
     * constructor defaults. A missing node therefore leaves AppPrefs the same as a node that has
     * none of these fields.
     */
    private void saveFallbackConfig(Context context) {
        new AppPrefs(context).putInt("global_admob_rate", 100);
        new AppPrefs(context).putBoolean("global_ice_share", false);
        new AppPrefs(context).putLong("global_ice_renewsec", 82800L);
        new AppPrefs(context).putInt("global_ice_opt_free", 2);
        new AppPrefs(context).putInt("global_ice_opt_premium", 2);
        new AppPrefs(context).putBoolean("global_ice_manual", false);
    }

    /**
     * 글로벌 시작 데이터 조회
     */
    public void fetchStartData(Context context, ValueEventListener listener) {
        // When isKR is true the read goes to global_variables/global_startdata_kr, otherwise to
        // global_startdata_en. A single-value listener fires once and is then removed by Firebase.
        boolean isKR = DeviceUtils.isKorean(context);
        (isKR ? database.getReference().child("global_variables").child("global_startdata_kr")
                : database.getReference().child("global_variables").child("global_startdata_en")).addListenerForSingleValueEvent(listener);
    }

    // Delegate under the name the newer version's screens call (StartupHelper): loads the start-up config.
    public static void init(Context context) { new StartupConfigLoader(context).loadConfig((success, iceServers) -> CrashReporter.logField("GN_StartupConfig", "init(): " + success)); }
}

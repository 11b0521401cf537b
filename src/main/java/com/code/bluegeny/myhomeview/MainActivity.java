package com.code.bluegeny.myhomeview;

import com.google.firebase.database.DataSnapshot;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.WebPOST.URLhelper;
import com.code.bluegeny.myhomeview.activity.CCTV_view_Activity;
import com.code.bluegeny.myhomeview.activity.Restart_CameraMode_Activity;
import com.code.bluegeny.myhomeview.ads.BannerAd;
import com.code.bluegeny.myhomeview.ads.InterstitialAd2;
import com.code.bluegeny.myhomeview.billing.IapManager;
import com.code.bluegeny.myhomeview.billing.PremiumUiUpdater;
import com.code.bluegeny.myhomeview.broadcast.BroadcastRegistrar;
import com.code.bluegeny.myhomeview.broadcast.DeviceListFragment;
import com.code.bluegeny.myhomeview.broadcast.IapFragment;
import com.code.bluegeny.myhomeview.broadcast.NoticeFragment;
import com.code.bluegeny.myhomeview.broadcast.OneMoreStepFragment;
import com.code.bluegeny.myhomeview.broadcast.SettingsFragment;
import com.code.bluegeny.myhomeview.broadcast.WebViewFragment;
import com.code.bluegeny.myhomeview.broadcast_receiver.CCTVModeOffReceiver;
import com.code.bluegeny.myhomeview.dialog2.CctvModeConfirmDialog;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.RemoteConfigManager;
import com.code.bluegeny.myhomeview.firebase.message.DeviceMessenger;
import com.code.bluegeny.myhomeview.google_login.google_login_Activity;
import com.code.bluegeny.myhomeview.localization.LocaleText;
import com.code.bluegeny.myhomeview.mainactivity_service.MainActivity_Service;
import com.code.bluegeny.myhomeview.motion.MotionConnectChecker;
import com.code.bluegeny.myhomeview.notice.NoticeChecker;
import com.code.bluegeny.myhomeview.pin.PinStore;
import com.code.bluegeny.myhomeview.share.ShareConnectManager;
import com.google.android.material.snackbar.Snackbar;

/**
 * The main screen that google_login_Activity opens. It shows one page of broadcast/ at a time in
 * R.id.container, chosen from the options menu (the device list first), with this phone's name,
 * the free/paid label and, for free users, a banner below. It takes the MainReceiverRegistry
 * broadcasts and holds the interstitial and the purchase manager the pages use.
 */
public class MainActivity extends AppCompatActivity implements DeviceMessenger.DeviceMessageCallback {
    /** True between onResume and onPause. */
    public static boolean isResumed = false;
    /** Camera mode runs on this phone (MainActivity_Service); read by the device list. */
    public static boolean cameraModeActive = false;

    /** Extra names of the intents that open this screen. */
    public static class IntentKeys {
        /** boolean: the app restarts into camera mode (login then shows no ad and no intro). */
        public static final String restartCameraModeKey = "RESTART_CAMERA_MODE";
        /** Bundle with the two keys below: a motion-detect connect request. */
        public static final String motionDetectConnectKey = "MOTION_DETECT_CONNECT";

        public static class MotionIntentKeys {
            public static final String motionMacAddressKey = "MOTION_MAC_ADDRESS";
            public static final String motionDeviceNameKey = "MOTION_DEVICE_NAME";
        }
    }

    private final MainReceiverRegistry receiverRegistry = new MainReceiverRegistry();
    private IapManager premiumManager;
    private InterstitialAd2 fullAd;
    private BannerAd bannerAd;
    private ViewGroup adContainer;
    private TextView deviceNameView;
    private TextView navInfoView;
    private ShareConnectManager shareConnectManager;
    /** The account's device messages, heard while this screen is up (as MainActivity_Flipper does). */
    private final DeviceMessenger deviceMessenger = new DeviceMessenger();
    /** The page picked last (R.id.nav_*). */
    private int pageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_layout);
        deviceNameView = findViewById(R.id.textView_device_name);
        navInfoView = findViewById(R.id.textView_nav_info);
        adContainer = findViewById(R.id.frameLayout_Main_AdBanner_Contrainer);
        deviceNameView.setText(new AppPrefs(this).getString("device_name", DeviceUtils.getDeviceName()));

        receiverRegistry.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onMainBroadcast(intent);
            }
        });

        // The purchase state of the store: the shop page uses this manager's helper.
        premiumManager = new IapManager();
        premiumManager.startPurchase(this, new AppPrefs(this).getUserId(), new RemoteConfigManager().getIapKey());

        if (!IapManager.isPremium()) {
            fullAd = new InterstitialAd2(this, new AppPrefs(this).getInt("global_admob_rate", 100), "Main",
                    getString(R.string.facebook_ad_unit_id_full), getString(R.string.admob_unit_id_full_main));
            fullAd.load();
            bannerAd = new BannerAd(this, adContainer, getString(R.string.facebook_ad_unit_id_banner),
                    getString(R.string.admob_unit_id_main_banner));
            bannerAd.load();
        }
        adContainer.setVisibility(bannerAd != null ? View.VISIBLE : View.GONE);

        selectMenuItem(R.id.nav_device_list);
        PremiumUiUpdater.refresh(this);

        NoticeChecker noticeChecker = new NoticeChecker(this);
        noticeChecker.refreshBadge();
        noticeChecker.checkNotice();
        new MotionConnectChecker(this).checkConnection();
        checkShareLink();

        // Camera mode on, back from login (no ad, no intro): it starts through the restart screen.
        if (getIntent().getBooleanExtra(IntentKeys.restartCameraModeKey, false)) {
            Restart_CameraMode_Activity.Launcher.start(this);
        }
    }

    /** The share link this phone was opened with (Splash_Activity stored it): the PIN prompt, then the live view. */
    private void checkShareLink() {
        AppPrefs prefs = new AppPrefs(this);
        String link = prefs.getString("branch_data", null);
        try {
            if (link == null || !new JSONObject(link).optBoolean("+clicked_branch_link")) return;
        } catch (JSONException e) {
            return;
        }
        shareConnectManager = new ShareConnectManager(this);
        shareConnectManager.checkShareLink();
        prefs.putString("branch_data", null);   // handled once
    }

    private void onMainBroadcast(Intent intent) {
        String action = intent.getAction();
        if (MainReceiverRegistry.MainNavigator.MainAct_BROADCAST_ID.equals(action)) {
            if (intent.getBooleanExtra("DISMISS_PROGRESS", false)) {
                BroadcastRegistrar.BroadcastSender.sendCloseRemoteProgbar(this);
            }
            String text = intent.getStringExtra("COMMAND");
            if (text != null) Snackbar.make(findViewById(R.id.container), text, Snackbar.LENGTH_LONG).show();
        } else if (MainReceiverRegistry.MainNavigator.MainAct_RestartCCTV.equals(action)) {
            // The camera that did not answer is asked to restart its camera mode (with its PIN).
            String pin = new PinStore(this).getDevicePin(intent.getStringExtra("CONN_MACADDRESS"), "1234");
            new CctvModeConfirmDialog(this).showRestartDialog(intent.getStringExtra("TO_GCM_REGID"), pin);
        } else {
            // MAIN_UPGRADE_PREMIUM, MAIN_DELETE_PREMIUM
            PremiumUiUpdater.refresh(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        cameraModeActive = MainActivity_Service.isRunning;
        menu.findItem(R.id.nav_camera_mode_on).setVisible(!cameraModeActive);
        menu.findItem(R.id.nav_camera_mode_off).setVisible(cameraModeActive);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        cameraModeActive = MainActivity_Service.isRunning;
        if (item.getItemId() == R.id.nav_camera_mode_on) {
            // This phone becomes a camera: a launch of login from Main (restartCameraModeKey),
            // which comes back here with the key.
            if (!cameraModeActive) {
                startActivity(new Intent(this, google_login_Activity.class).putExtra(IntentKeys.restartCameraModeKey, true));
                finish();
            }
        } else if (item.getItemId() == R.id.nav_camera_mode_off) {
            // Camera mode, left running in the background by the standby screen's close, ends.
            if (cameraModeActive) CCTVModeOffReceiver.CameraModeBroadcaster.sendCloseCameraMode(this);
            cameraModeActive = false;
        } else {
            selectMenuItem(item.getItemId());
        }
        return true;
    }

    /** Shows the page of a navigation item (R.id.nav_*). */
    public void selectMenuItem(int menuId) {
        pageId = menuId;
        Fragment page;
        if (menuId == R.id.nav_notice) {
            // The notices are read: the badge goes (as MainActivity_Flipper's markRead does).
            new NoticeChecker(this).saveNoticeAvailable("0");
            setNavInfoVisible(false);
            page = new NoticeFragment();
        } else if (menuId == R.id.nav_shop) {
            page = new IapFragment();
        } else if (menuId == R.id.nav_setting) {
            page = new SettingsFragment();
        } else if (menuId == R.id.nav_faq) {
            WebViewFragment web = new WebViewFragment();
            String faq = LocaleText.chooseByLanguage(this, URLhelper.FAQKR(), URLhelper.FAQEN());
            web.setUrl(new String(Base64.decode(faq, Base64.DEFAULT)));
            page = web;
        } else {
            page = new DeviceListFragment();
        }
        getFragmentManager().beginTransaction().replace(R.id.container, page).commit();
    }

    public void selectShopItem() {
        selectMenuItem(R.id.nav_shop);
    }

    /** The page for an account with no other phone yet, in place of the device list only (not of a page picked since). */
    public void showOneMoreStep() {
        if (pageId != R.id.nav_device_list) return;
        getFragmentManager().beginTransaction().replace(R.id.container, new OneMoreStepFragment()).commit();
    }

    public void openCctvView(String deviceName) {
        Intent intent = new Intent(this, CCTV_view_Activity.class);
        intent.putExtra(CCTV_view_Activity.Keys.DEVICE_NAME_EXTRA, deviceName);
        startActivity(intent);
    }

    /** The dialog a share-connect link opens over this screen (its PIN prompt), if any. */
    public SweetDialog getCurrentDialog() {
        return shareConnectManager == null ? null : shareConnectManager.getPinDialog();
    }

    public IapManager getPremiumManager() {
        return premiumManager;
    }

    public void setDeviceName(String deviceName) {
        new AppPrefs(this).putString("device_name", deviceName);
        deviceNameView.setText(deviceName);
    }

    /** The mark of unread notices. */
    public void setNavInfoVisible(boolean visible) {
        navInfoView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Shows the interstitial; the callback hears whether one was shown (at once when ads are released). */
    public void showFullAd(InterstitialAd2.InterstitialCallback callback) {
        if (fullAd != null) fullAd.show(callback);
        else callback.onResult(false);
    }

    public void loadFullAd() {
        if (fullAd != null) fullAd.load();
    }

    public void setAdContainerVisible(boolean visible) {
        adContainer.setVisibility(visible && bannerAd != null ? View.VISIBLE : View.GONE);
    }

    /** Premium: no banner and no interstitial any more. */
    public void releaseAds() {
        if (bannerAd != null) bannerAd.destroy();
        if (fullAd != null) fullAd.destroy();
        bannerAd = null;
        fullAd = null;
        adContainer.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A purchase flow started from the shop page ends here.
        premiumManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        cameraModeActive = MainActivity_Service.isRunning;
        if (bannerAd != null) bannerAd.resume();
        deviceMessenger.start(new AppPrefs(this).getUserId(), this);
    }

    /**
     * DEVICE_RELOAD or DELETED_DEVICE_CLOSE from another phone of the account: the device list is
     * loaded again, and the message is taken off the node (as MainActivity_Flipper does), so the
     * same message sent again is heard again.
     */
    @Override
    public void onMessage(DataSnapshot snapshot) {
        try {
            if (!new JSONObject(snapshot.getValue().toString()).optString("FROM").equals(DeviceUtils.getAndroidId(this))) {
                BroadcastRegistrar.BroadcastSender.sendReloadList(this);
                snapshot.getRef().removeValue();
            }
        } catch (JSONException e) {
            // not a device message
        }
    }

    @Override
    protected void onPause() {
        isResumed = false;
        if (bannerAd != null) bannerAd.pause();
        deviceMessenger.stop(new AppPrefs(this).getUserId());
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        receiverRegistry.unregisterReceiver(this);
        releaseAds();
        premiumManager.dispose();
        super.onDestroy();
    }
}

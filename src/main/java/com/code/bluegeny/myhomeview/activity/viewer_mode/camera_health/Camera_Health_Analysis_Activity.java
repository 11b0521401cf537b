/*
 * Shows one camera's connection health on an Android screen. It draws a bar chart of bandwidth
 * samples with resolution threshold lines and three daily-history bar charts, highlights one of
 * five tabs chosen from the average RTT, and fills a card of device-setting checks. The camera is
 * identified by a MAC address plus app code, SDK version and name, which arrive as intent extras
 * or from saved state. reload chains six asynchronous UserDatabase reads, each starting only after
 * the previous one reports success, and any failure stops the chain and ends the pull-to-refresh
 * spinner. Label lists are shared between the fetch callbacks that fill them and the x-axis
 * formatters that read them, and static flags expose whether an instance is alive or resumed.
 */
package com.code.bluegeny.myhomeview.activity.viewer_mode.camera_health;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.ads.admob_2040.AdBanner;
import com.code.bluegeny.myhomeview.ads.admob_2040.AdLayoutUtil;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.google.firebase.database.DataSnapshot;

import appcode.AppCodeChecker;

import common.ChartData;
import receiver.ReceiverRegistrar;
import common.ResultCallback;

import com.code.bluegeny.myhomeview.dialog.AlertDialogHelper;

import marker.ChartMarkerView;

import model.CameraHealthData;

import com.google.firebase.database.DatabaseError;
import remote.DataListener;

import com.code.bluegeny.myhomeview.firebase.database.UserDatabase;

import com.code.bluegeny.myhomeview.R;


import com.code.bluegeny.myhomeview.billing.IapManager;

import com.code.bluegeny.myhomeview.firebase.CrashReporter;
import com.code.bluegeny.myhomeview.firebase.DeviceUtils;
import com.code.bluegeny.myhomeview.firebase.AppPrefs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Camera_Health_Analysis_Activity extends AppCompatActivity {
    /**
     * Log tag passed to every CrashReporter log and error call in this activity; the banner
     * constructor in loadBannerAd repeats the same literal instead of using this constant.
     */
    private static final String VIEWER_ACT = "GN_CameraHealth_Act";

    // Intent extra 키
    private static final String CAMERA_HEALTH_MAC = "CAMERA_HEALTH_MAC";
    /**
     * These four keys double as Bundle keys in onSaveInstanceState and onCreate, so extras and
     * saved state use one naming; CameraHealthIntentFactory and CameraHealthLauncher write the
     * same keys.
     */
    private static final String CAMERA_HEALTH_APP_CODE = "CAMERA_HEALTH_APP_CODE";
    private static final String CAMERA_HEALTH_SDKVERSION = "CAMERA_HEALTH_SDKVERSION";
    private static final String CAMERA_HEALTH_DEVICENAME = "CAMERA_HEALTH_DEVICENAME";

    /**
     * Both flags are static, so all instances share them. activeFlag is set in onCreate and
     * onResume and cleared only in onDestroy, so it stays true while paused; resumedFlag follows
     * onResume and onPause and is also cleared in onDestroy.
     */
    private static boolean activeFlag = false;
    public static boolean resumedFlag = false;

    /**
     * Identity of the camera being viewed. macAddress is required by reload and by every fetch,
     * appCode and sdkVersion are read only by fetchSettings, and deviceName only feeds the title
     * text in onCreate.
     */
    private String macAddress;
    private String appCode;
    private String sdkVersion;
    private String deviceName;

    private ReceiverRegistrar receiverRegistrar;

    private SwipeRefreshLayout swipeRefresh;
    private BarChart bandwidthChart;
    private BarChart videoSizeChart;
    private BarChart rttChart;
    private BarChart packetLossChart;

    private AdBanner bannerAd;
    private LinearLayout adContainer;

    private TextView deviceNameText;

    // Tab UI components
    private ImageView tabIcon1, tabIcon2, tabIcon3, tabIcon4, tabIcon5;
    private TextView tabLabel1, tabLabel2, tabLabel3, tabLabel4, tabLabel5;

    private CardView featureCard;
    private RelativeLayout firstRow;
    private RelativeLayout secondRow;
    private RelativeLayout thirdRow;
    private RelativeLayout fourthRow;
    private RelativeLayout fifthRow;

    private LinearLayout chartContainer;
    private LinearLayout loadingLayout;
    private TextView emptyMessageView;
    private TextView errorText;

    private ImageView firstRowIcon;
    private ImageView secondRowIcon;
    private ImageView thirdRowIcon;
    private ImageView fourthRowIcon;
    private ImageView fifthRowIcon;
    private ImageView statusIcon1;
    private ImageView statusIcon2;
    private ImageView statusIcon3;
    private ImageView statusIcon4;

    /**
     * Raw-typed x-axis label lists, one per chart. Each fetch callback clears and refills its list
     * in step with the bar entries, and the chart's formatter looks a label up by bar index, so
     * index i of a list must hold the label of the bar at x = i.
     */
    private ArrayList videoSizeLabels = new ArrayList<String>();
    private ArrayList bandwidthLabels = new ArrayList<String>();
    private ArrayList rttLabels = new ArrayList<String>();
    private ArrayList packetLossLabels = new ArrayList<String>();

    private AlertDialogHelper dialogHelper;
    private final int[] chartColors  = {Color.BLUE, Color.RED, Color.GREEN, Color.CYAN,
            Color.YELLOW, Color.GRAY, Color.LTGRAY, Color.MAGENTA};
    /**
     * Returns activeFlag, which is true from onCreate until onDestroy, including while the screen
     * is paused.
     */
    public static boolean isActive() {
        return activeFlag;
    }

    /**
     * Parallel arrays indexed by tab position 0 to 4, holding each position's icon, label and
     * container view ids plus the label colour and the on and off drawables that highlightTab
     * applies. The position is the quality index that populateHealthChart derives from average
     * RTT.
     */
    private final int[] tabIconIds = {R.id.iv_cam_health_tab_1, R.id.iv_cam_health_tab_2, R.id.iv_cam_health_tab_3, R.id.iv_cam_health_tab_4, R.id.iv_cam_health_tab_5};
    private final int[] tabLabelIds = {R.id.tv_cam_health_tab_label_1, R.id.tv_cam_health_tab_label_2, R.id.tv_cam_health_tab_label_3, R.id.tv_cam_health_tab_label_4, R.id.tv_cam_health_tab_label_5};
    private final int[] tabLayoutIds = {R.id.tab_1, R.id.tab_2, R.id.tab_3, R.id.tab_4, R.id.tab_5};
    private final int[] tabColorIds = {R.color.cam_health_bandwidth_label, R.color.cam_health_video_size_label, R.color.cam_health_rtt_label, R.color.cam_health_packet_loss_label, R.color.cam_health_connection_status_label};
    private final int[] tabOnDrawableIds = {R.drawable.cam_health_list_on_3, R.drawable.cam_health_list_on_5, R.drawable.cam_health_list_on_2, R.drawable.cam_health_list_on_1, R.drawable.cam_health_list_on_4};
    private final int[] tabOffDrawableIds = {R.drawable.cam_health_list_off_3, R.drawable.cam_health_list_off_5, R.drawable.cam_health_list_off_2, R.drawable.cam_health_list_off_1, R.drawable.cam_health_list_off_4};

    public static abstract class CameraHealthIntentFactory {
        /**
         * Builds a launch intent without starting it. The MAC address, app code and SDK version
         * come from DeviceUtils for the given context, and the name comes from the "device_name"
         * AppPrefs entry, falling back to DeviceUtils' default name. Numbers are turned into
         * strings to match the String extras that readIntentExtras reads.
         */
        public static Intent createIntent(final Context context) {
            final String macAddress = DeviceUtils.getMacAddress(context);
            final String appCode = String.valueOf(DeviceUtils.getAppCode(context));
            final String sdkVersion = String.valueOf(DeviceUtils.getSdkVersion());
            AppPrefs userPrefs = new AppPrefs(context);
            final String deviceName = userPrefs.getString("device_name", DeviceUtils.getDefaultDeviceName());
            final Intent intent = new Intent(context, Camera_Health_Analysis_Activity.class);
            intent.putExtra(CAMERA_HEALTH_MAC, macAddress);
            intent.putExtra(CAMERA_HEALTH_APP_CODE, appCode);
            intent.putExtra(CAMERA_HEALTH_SDKVERSION, sdkVersion);
            intent.putExtra(CAMERA_HEALTH_DEVICENAME, deviceName);
            return intent;
        }
    }

    /**
     * Intent Extra 값을 멤버변수에 저장하고 Extra는 제거한다.
     */
    private void readIntentExtras(Intent intent) {
        // A null intent returns before any field is touched, so the values from an earlier call
        // remain.
        if (intent == null) {
            return;
        }

        // All four keys follow one pattern: a present key copies its value and removes it from the
        // intent, and an absent key sets the field to null. After the call the fields reflect only
        // this intent, and a second call on the same intent object finds no extras and nulls all
        // four.
        if (intent.hasExtra(CAMERA_HEALTH_MAC)) {
            macAddress = intent.getStringExtra(CAMERA_HEALTH_MAC);
            intent.removeExtra(CAMERA_HEALTH_MAC);
        }else {
            macAddress = null;
        }

        if (intent.hasExtra(CAMERA_HEALTH_APP_CODE)) {
            appCode = intent.getStringExtra(CAMERA_HEALTH_APP_CODE);
            intent.removeExtra(CAMERA_HEALTH_APP_CODE);
        }else {
            appCode = null;
        }

        if (intent.hasExtra(CAMERA_HEALTH_SDKVERSION)) {
            sdkVersion = intent.getStringExtra(CAMERA_HEALTH_SDKVERSION);
            intent.removeExtra(CAMERA_HEALTH_SDKVERSION);
        }else {
            sdkVersion = null;
        }

        if (intent.hasExtra(CAMERA_HEALTH_DEVICENAME)) {
            deviceName = intent.getStringExtra(CAMERA_HEALTH_DEVICENAME);
            intent.removeExtra(CAMERA_HEALTH_DEVICENAME);
        }else {
            deviceName = null;
        }
    }


    /**
     * 카메라 헬스 정보 데이터를 불러와 View에 반영한다.
     */
    private void fetchHealthData(final ResultCallback callback) {
        // The user key from AppPrefs and the camera's MAC select the record. If either is null the
        // callback fails at once with a NullPointerException and no database read is made.
        AppPrefs userPrefs = new AppPrefs(Camera_Health_Analysis_Activity.this);
        String userKey = userPrefs.getUserKey();

        if (userKey==null || macAddress==null) {
            callback.onFailure(new NullPointerException());
            return;
        }

        UserDatabase cameraDataRepo = new UserDatabase();
        // Results arrive later through the DataListener. Every path through onError and onResult
        // ends in exactly one callback call, so reload either moves on or stops.
        cameraDataRepo.loadHealthData(userKey, macAddress, new DataListener() {
            @Override
            public void onError(DatabaseError apiResponse) {
                CrashReporter.error(VIEWER_ACT, apiResponse.toException());
                callback.onFailure(apiResponse.toException());
            }

            @Override
            public void onResult(DataSnapshot dataSnapshot) {
                // A result that arrives after finish or destroy must not touch views.
                // onFailure(null) stops the reload chain without recording anything, because
                // reload's handlers record only non-null exceptions.
                if (!isActivityAlive()) {
                    callback.onFailure(null);
                    return;
                }

                // An existing node hides the empty message before parsing. A node that maps to
                // null CameraHealthData is treated like a missing node, which shows the empty
                // state and a long toast.
                if(dataSnapshot.exists()) {
                    // 데이터 노드 있음
                    if (emptyMessageView != null) {
                        emptyMessageView.setVisibility(View.GONE); // 기존 메시지 숨기기
                    }

                    CameraHealthData cameraHealthData = dataSnapshot.getValue(CameraHealthData.class); // DataClass로 변환
                    if (cameraHealthData != null) {
                        // Only bandwidthChart is drawn from this record. populateHealthChart also
                        // chooses the highlighted tab from the RTT values, then calls
                        // showLoadingState.
                        populateHealthChart(bandwidthChart, cameraHealthData);
                        if (chartContainer != null) {
                            chartContainer.setVisibility(View.VISIBLE);
                        }
                    } else {
                        showEmptyState();
                        if (!isFinishing() && !isDestroyed()) {
                            Toast.makeText(getApplicationContext(), R.string.cam_health_text18, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // 데이터 노드가 없음
                    showEmptyState();
                    if (!isFinishing() && !isDestroyed()) {
                        Toast.makeText(getApplicationContext(), R.string.cam_health_text18, Toast.LENGTH_LONG).show();
                    }
                }
                // Success is reported for data and no-data alike, so an empty health record still
                // lets the chain continue to the history charts.
                callback.onSuccess();
            }
        });
    }

    /**
     * Fills videoSizeChart with one bar per child of the node returned by loadVideoSizeHistory. It
     * uses the same null guard and alive check as fetchHealthData. A missing node leaves the chart
     * as reload cleared it and still reports success.
     */
    private void fetchVideoSizeHistory(final ResultCallback callback) {
        AppPrefs userPrefs = new AppPrefs(Camera_Health_Analysis_Activity.this);
        String userKey = userPrefs.getUserKey();

        if (userKey==null || macAddress==null) {
            callback.onFailure(new NullPointerException());
            return;
        }

        UserDatabase cameraDataRepo = new UserDatabase();
        cameraDataRepo.loadVideoSizeHistory(userKey, macAddress, new DataListener() {
            @Override
            public void onError(DatabaseError apiResponse) {
                CrashReporter.error(VIEWER_ACT, apiResponse.toException());
                callback.onFailure(apiResponse.toException());
            }

            @Override
            public void onResult(DataSnapshot dataSnapshot) {
                if (!isActivityAlive()) {
                    callback.onFailure(null);
                    return;
                }

                if (dataSnapshot.exists()) {
                    ArrayList<BarEntry> entries = new ArrayList<>();
                    String dateKey;
                    int channelValue;
                    int i = 0;
                    // The label list is cleared right before refilling, so labels and entries are
                    // rebuilt together from the same children.
                    videoSizeLabels.clear();

                    // Each child key is a date in yyyyMMdd form that becomes an MM/dd label, and
                    // its integer value becomes the bar height. i advances only after both
                    // additions, so a key that fails to parse is recorded and skipped without
                    // leaving a gap or shifting later labels against their bars.
                    for (DataSnapshot childSnapshot : dataSnapshot.getChildren()) {
                        try {
                            dateKey = childSnapshot.getKey();
                            // A fresh SimpleDateFormat is built for each child with Locale.US, so
                            // the digits and separators do not depend on the device locale.
                            Date date = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(dateKey);
                            String formattedDate = new SimpleDateFormat("MM/dd", Locale.US).format(date);
                            channelValue = childSnapshot.getValue(Integer.class);
                            videoSizeLabels.add(formattedDate);
                            entries.add(new BarEntry(i, channelValue));
                            i++;
                        } catch (ParseException e) {
                            CrashReporter.recordException(e);
                        }
                    }

                    // 라벨 설정
                    BarDataSet dataSet = new BarDataSet(entries, getString(R.string.cam_health_text10));
                    dataSet.setColor(getResources().getColor(R.color.bandwidth_limit_line_blue));
                    dataSet.setDrawValues(false);

                    showBarDataSet(videoSizeChart, dataSet);
                }
                callback.onSuccess();
            }
        });
    }

    /**
     * Reads the camera's stored settings and fills the feature card. It needs appCode, sdkVersion,
     * the user key and the MAC; if any of them is null, the callback fails immediately.
     */
    private void fetchSettings(final ResultCallback callback) {

        AppPrefs userPrefs = new AppPrefs(Camera_Health_Analysis_Activity.this);
        String userKey = userPrefs.getUserKey();

        if (appCode == null || sdkVersion==null|| userKey==null || macAddress == null) {
            callback.onFailure(new NullPointerException());
            return;
        }

        // An app code that AppCodeChecker rejects hides the card and reports success, so the chain
        // ends normally without a settings read. The try covers only work done before loadSettings
        // returns, and an exception there also hides the card and is reported as success.
        try {
            if (!AppCodeChecker.isSupported(appCode)) {
                if (featureCard != null) {
                    featureCard.setVisibility(View.GONE);
                }
                callback.onSuccess();
                return;
            }

            final UserDatabase settingsRepository = new UserDatabase();
            settingsRepository.loadSettings(userKey, macAddress, new DataListener() {
                @Override
                public void onError(DatabaseError apiResponse) {
                    CrashReporter.error(VIEWER_ACT, apiResponse.toException());
                    if (featureCard != null) {
                        featureCard.setVisibility(View.GONE);
                    }
                    callback.onFailure(apiResponse.toException());
                }

                @Override
                public void onResult(DataSnapshot dataSnapshot) {
                    if (!isActivityAlive()) {
                        callback.onFailure(null);
                        return;
                    }

                    // Each flag starts false and is overwritten only when its child exists, so an
                    // absent key reads as false. For background restriction, false produces the
                    // check image; for the other flags it produces the cross image.
                    if (dataSnapshot.exists()) {
                        boolean dontTurnOffScreen = false;
                        boolean isIgnBettOpt = false;
                        boolean isBackgroundRestricted = false;
                        String wifiSleepPolicy;

                        boolean notificationImportanceHigh = false;
                        boolean unsafeNotificationImportanceHigh = false;
                        boolean drawOverOtherAppPermitted = false;

                        if (dataSnapshot.hasChild("isKeepScreenOn")) { // 화면 켜짐 유지
                            dontTurnOffScreen = dataSnapshot.child("isKeepScreenOn").getValue(Boolean.class);
                        }

                        if (dataSnapshot.hasChild("isIgnoreBattOpt")) { // 배터리 최적화 제외
                            isIgnBettOpt = dataSnapshot.child("isIgnoreBattOpt").getValue(Boolean.class);
                        }

                        if (dataSnapshot.hasChild("isBackgroundRestriced")) { // 백그라운드 제한
                            isBackgroundRestricted = dataSnapshot.child("isBackgroundRestriced").getValue(Boolean.class);
                        }

                        if (dataSnapshot.hasChild("isWifiSleepPolicy")) { // WiFi 잠자기 정책
                            wifiSleepPolicy = dataSnapshot.child("isWifiSleepPolicy").getValue(String.class);
                        }

                        if (dataSnapshot.hasChild("isCanDrawOverlays")) { // 다른 앱 위에 그리기 허용
                            drawOverOtherAppPermitted = dataSnapshot.child("isCanDrawOverlays").getValue(Boolean.class);
                        }

                        // Both notification channel children are compared with the exact string
                        // "IMPORTANCE_HIGH", and an absent channel leaves its flag false.
                        // applyFeatureStatus marks the fourth row as met only when both flags are
                        // true.
                        if (dataSnapshot.hasChild("notificationSetting")) {
                            if (dataSnapshot.child("notificationSetting").hasChild("NOTI_CHANNEL_REMOTE_CONTROL") && dataSnapshot.child("notificationSetting").child("NOTI_CHANNEL_REMOTE_CONTROL").getValue(String.class).equals("IMPORTANCE_HIGH")) {
                                // 원격 조종 알림 채널이 IMPORTANCE_HIGH 인 경우만 true
                                notificationImportanceHigh = true;
                            }
                            if (dataSnapshot.child("notificationSetting").hasChild("NOTI_CHANNEL_TURN_CAMERA_MODE") && dataSnapshot.child("notificationSetting").child("NOTI_CHANNEL_TURN_CAMERA_MODE").getValue(String.class).equals("IMPORTANCE_HIGH")) {
                                // 카메라 모드 전환 알림 채널이 IMPORTANCE_HIGH 인 경우만 true
                                unsafeNotificationImportanceHigh = true;
                            }
                        }

                        int optionFlag;
                        // sdkVersion is the decimal API level string carried in the extras. It is
                        // compared with Build.VERSION_CODES in applyFeatureStatus to decide which
                        // rows appear.
                        optionFlag = Integer.parseInt(sdkVersion);

                        applyFeatureStatus(optionFlag, dontTurnOffScreen, isIgnBettOpt, drawOverOtherAppPermitted, unsafeNotificationImportanceHigh, notificationImportanceHigh, isBackgroundRestricted);
                    } else{
                        // Without a settings node the card is hidden, and success is still
                        // reported below, which ends the chain.
                        if (featureCard != null) {
                            featureCard.setVisibility(View.GONE);
                        }
                    }
                    callback.onSuccess();
                }
            });
        } catch (Exception e) {
            CrashReporter.recordException(e);
            if (featureCard != null) {
                featureCard.setVisibility(View.GONE);
            }
            callback.onSuccess();
        }
    }

    /**
     * Runs first in reload. When its node exists, the stored value is shown after the
     * cam_health_text11 string in errorText. An absent node, or any exception while building the
     * text, hides errorText instead, and success is reported either way.
     */
    private void fetchSdkVersion(final ResultCallback callback) {
        AppPrefs userPrefs = new AppPrefs(Camera_Health_Analysis_Activity.this);
        String userKey = userPrefs.getUserKey();

        if (userKey==null || macAddress==null) {
            callback.onFailure(new NullPointerException());
            return;
        }

        UserDatabase cameraDataRepo = new UserDatabase();
        cameraDataRepo.loadSdkVersion(userKey, macAddress, new DataListener() {
            @Override
            public void onError(DatabaseError apiResponse) {
                CrashReporter.recordException(apiResponse.toException());
                callback.onFailure(apiResponse.toException());
            }

            @Override
            public void onResult(DataSnapshot dataSnapshot) {
                if (!isActivityAlive()) {
                    callback.onFailure(null);
                    return;
                }

                if (dataSnapshot.exists()) {
                    try {
                        // getValue().toString() turns whatever type is stored into text, so a
                        // number appears in its decimal form. It is appended after a single space.
                        final String tmp = dataSnapshot.getValue().toString();
                        String s = getString(R.string.cam_health_text11);
                        s += " " + tmp;
                        if(errorText!=null) {
                            errorText.setText(s);
                            errorText.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        CrashReporter.recordException(e);
                        if(errorText!=null)
                            errorText.setVisibility(View.GONE);
                    }
                } else{
                    if(errorText!=null)
                        errorText.setVisibility(View.GONE);
                }
                callback.onSuccess();
            }
        });
    }

    /**
     * Fills rttChart and rttLabels from loadDailyHistoryB, using the cam_health_text7 legend
     * label. The null guard, alive check and success-on-missing-node behaviour match
     * fetchVideoSizeHistory.
     */
    private void fetchDailyHistoryB(final ResultCallback callback) {

        AppPrefs userPrefs = new AppPrefs(Camera_Health_Analysis_Activity.this);
        String userKey = userPrefs.getUserKey();

        if (userKey==null || macAddress==null) {
            callback.onFailure(new NullPointerException());
            return;
        }

        UserDatabase cameraDataRepo = new UserDatabase();
        cameraDataRepo.loadDailyHistoryB(userKey, macAddress, new DataListener() {
            @Override
            public void onError(DatabaseError apiResponse) {
                CrashReporter.error(VIEWER_ACT, apiResponse.toException());
                callback.onFailure(apiResponse.toException());
            }

            @Override
            public void onResult(DataSnapshot dataSnapshot) {
                if (!isActivityAlive()) {
                    callback.onFailure(null);
                    return;
                }

                if (dataSnapshot.exists()) {
                    ArrayList<BarEntry> entries = new ArrayList<>();
                    String dateKey;
                    int channelValue;
                    int i = 0;
                    rttLabels.clear();

                    // Keys in yyyyMMdd form become MM/dd labels. Bars are numbered by successful
                    // parses only, so labels and entries stay aligned when a key is skipped.
                    for (DataSnapshot childSnapshot : dataSnapshot.getChildren()) {
                        try {
                            dateKey = childSnapshot.getKey();
                            Date date = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(dateKey);
                            String formattedDate = new SimpleDateFormat("MM/dd", Locale.US).format(date);
                            channelValue = childSnapshot.getValue(Integer.class);
                            rttLabels.add(formattedDate);
                            entries.add(new BarEntry(i, channelValue));
                            i++;
                        } catch (ParseException e) {
                            CrashReporter.recordException(e);
                        }
                    }

                    // 라벨 설정
                    BarDataSet dataSet = new BarDataSet(entries, getString(R.string.cam_health_text7));
                    dataSet.setColor(getResources().getColor(R.color.bandwidth_limit_line_blue));
                    dataSet.setDrawValues(false);

                    showBarDataSet(rttChart, dataSet);
                }
                callback.onSuccess();
            }
        });
    }

    /**
     * Fills packetLossChart and packetLossLabels from loadDailyHistoryC, using the
     * cam_health_text8 legend label. It is the last chart step before fetchSettings in the reload
     * chain.
     */
    private void fetchDailyHistoryC(final ResultCallback callback) {

        AppPrefs userPrefs = new AppPrefs(Camera_Health_Analysis_Activity.this);
        String userKey = userPrefs.getUserKey();

        if (userKey==null || macAddress==null) {
            callback.onFailure(new NullPointerException());
            return;
        }

        UserDatabase cameraDataRepo = new UserDatabase();
        cameraDataRepo.loadDailyHistoryC(userKey, macAddress, new DataListener() {
            @Override
            public void onError(DatabaseError apiResponse) {
                CrashReporter.error(VIEWER_ACT, apiResponse.toException());
                callback.onFailure(apiResponse.toException());
            }

            @Override
            public void onResult(DataSnapshot dataSnapshot) {
                if (!isActivityAlive()) {
                    callback.onFailure(null);
                    return;
                }

                if (dataSnapshot.exists()) {
                    ArrayList<BarEntry> entries = new ArrayList<>();
                    String dateKey;
                    int channelValue;
                    int i = 0;
                    packetLossLabels.clear();

                    // The same alignment rule applies: i counts only children whose keys parsed,
                    // so the formatter's index into packetLossLabels matches the bar's x position.
                    for (DataSnapshot childSnapshot : dataSnapshot.getChildren()) {
                        try {
                            dateKey = childSnapshot.getKey();
                            Date date = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(dateKey);
                            String formattedDate = new SimpleDateFormat("MM/dd", Locale.US).format(date);
                            channelValue = childSnapshot.getValue(Integer.class);
                            packetLossLabels.add(formattedDate);
                            entries.add(new BarEntry(i, channelValue));
                            i++;
                        } catch (ParseException e) {
                            CrashReporter.recordException(e);
                        }
                    }

                    // 라벨 설정
                    BarDataSet dataSet = new BarDataSet(entries, getString(R.string.cam_health_text8));
                    dataSet.setColor(getResources().getColor(R.color.bandwidth_limit_line_blue));
                    dataSet.setDrawValues(false);

                    showBarDataSet(packetLossChart, dataSet);
                }
                callback.onSuccess();
            }
        });
    }

    /**
     * Applies shared styling to the video-size, RTT and packet-loss charts. The parameter is named
     * rttChart but is whichever chart is passed. The formatter supplied by onCreate maps each x
     * position to that chart's label list, and it is installed before any data arrives.
     */
    private void configureChartWithLabels(BarChart rttChart, IndexAxisValueFormatter indexAxisValueFormatter) {
        rttChart.setBackgroundColor(Color.WHITE);                   // 배경: 흰색
        rttChart.getDescription().setEnabled(false);                // 디스크립션 표시x
        rttChart.setTouchEnabled(true);                             // 터치 상호작용 ok
        rttChart.setDrawGridBackground(false);
        rttChart.setDragEnabled(true);                              // 드래그 ok
        // Scaling is disabled on both axes, and showBarDataSet also calls resetZoom before each
        // redraw, so bars keep their default spacing.
        rttChart.setScaleEnabled(false);
        // Each chart gets its own ChartMarkerView built from the marker_view layout; onDestroy
        // detaches all four markers.
        ChartMarkerView mv = new ChartMarkerView(this, R.layout.marker_view); // BarChart 위 데이터 표시 MarkerView
        rttChart.setMarker(mv);                                     // 데이터 선택 시 값을 보여주게 됨.
        // Only these three charts get the extra top offset of 4; configureBandwidthChart does not
        // set one.
        rttChart.setExtraTopOffset(4);                              // 차트 위쪽 추가 offset

        // Y
        rttChart.getAxisRight().setEnabled(false);                         // 오른쪽 Y축 안보이게
        rttChart.getXAxis().setTextSize(12f);                              // 그래프의 맨 하단 텍스트 크기
        rttChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        rttChart.getAxisLeft().setTextSize(12f);                           // 그래프의 왼쪽 Y축 세로숫자들 텍스트 크기

        // X axis에 포함된 데이터 요소
        rttChart.getXAxis().setValueFormatter(indexAxisValueFormatter);
    }


    /**
     * Styles the bandwidth chart like configureChartWithLabels and adds three dashed horizontal
     * limit lines on the left axis, labelled 240p, 480p and 720p. Its formatter reads
     * bandwidthLabels, which populateHealthChart fills with one ordinal label per sample.
     */
    private void configureBandwidthChart(BarChart bandwidthChart) {
        bandwidthChart.setBackgroundColor(Color.WHITE);                   // 배경: 흰색
        bandwidthChart.getDescription().setEnabled(false);                // 디스크립션 표시x
        bandwidthChart.setTouchEnabled(true);                             // 터치 상호작용 ok
        bandwidthChart.setDrawGridBackground(false);
        bandwidthChart.setDragEnabled(true);                              // 드래그 ok
        bandwidthChart.setScaleEnabled(false);
        ChartMarkerView mv = new ChartMarkerView(this, R.layout.marker_view); // BarChart 위 데이터 표시 MarkerView
        bandwidthChart.setMarker(mv);                                     // 데이터 선택 시 값을 보여주게 됨.

        // Y
        bandwidthChart.getAxisRight().setEnabled(false);                         // 오른쪽 Y축 안보이게
        bandwidthChart.getXAxis().setTextSize(12f);                              // 그래프의 맨 하단 텍스트 크기
        bandwidthChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        bandwidthChart.getAxisLeft().setTextSize(12f);                           // 그래프의 왼쪽 Y축 세로숫자들 텍스트 크기

        // X axis에 포함된 데이터 요소
        bandwidthChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return (String) bandwidthLabels.get((int) value);
            }
        });

        // Thresholds come from DeviceUtils as a comma-separated string. The first three numbers
        // become the 240p, 480p and 720p lines in that order, so "0.1,0.2,0.3" gives lines at 0.1,
        // 0.2 and 0.3. An exception from splitting, parsing or indexing past the third part
        // switches to the fallback values.
        String tstr = new DeviceUtils().getBandwidthThresholds();
        LimitLine line240;
        LimitLine line480;
        LimitLine line720;
        try{
            String temp[] = tstr.split(",");
            float[] thresholds = new float[temp.length];
            for(int i = 0; i < temp.length; i++){
                thresholds[i] = Float.parseFloat(temp[i]);
            }
            line240 = new LimitLine(thresholds[0], "240p");
            line480 = new LimitLine(thresholds[1], "480p");
            line720 = new LimitLine(thresholds[2], "720p");
        }catch (Exception e){
            CrashReporter.debug(VIEWER_ACT, e);
            // 기준값을 읽지 못하면 기본값 사용
            float[] thresholds = {0.08f, 0.22f, 0.32f, 0.34f};
            line240 = new LimitLine(thresholds[0], "240p");
            line480 = new LimitLine(thresholds[1], "480p");
            line720 = new LimitLine(thresholds[2], "720p");
        }

        // All three lines share width 2, a 10-on, 10-off dash pattern and a top-right label of
        // size 12. Only the colour differs: red for 240p, yellow for 480p and blue for 720p.
        line240.setLineWidth(2f);
        line240.enableDashedLine(10f, 10f, 0f);
        line240.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
        line240.setTextSize(12f);
        line240.setLineColor(getResources().getColor(R.color.bandwidth_limit_line_red));

        line480.setLineWidth(2f);
        line480.enableDashedLine(10f, 10f, 0f);
        line480.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
        line480.setTextSize(12f);
        line480.setLineColor(getResources().getColor(R.color.bandwidth_limit_line_yellow));

        line720.setLineWidth(2f);
        line720.enableDashedLine(10f, 10f, 0f);
        line720.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
        line720.setTextSize(12f);
        line720.setLineColor(getResources().getColor(R.color.bandwidth_limit_line_blue));

        // Limit lines are drawn over the bars rather than behind them, so a tall bar cannot hide a
        // threshold.
        bandwidthChart.getAxisLeft().setDrawLimitLinesBehindData(false);

        bandwidthChart.getAxisLeft().addLimitLine(line240);
        bandwidthChart.getAxisLeft().addLimitLine(line480);
        bandwidthChart.getAxisLeft().addLimitLine(line720);
    }

    /**
     * Returns true until the activity starts finishing or is destroyed. The fetch results, the
     * reload handlers and the banner callback call it before touching views.
     */
    private boolean isActivityAlive() {
        if(isDestroyed() || isFinishing()) {
            return false;
        }else {
            return true;
        }
    }

    /**
     * For ad-free users the container is hidden and the banner reference is dropped. Otherwise the
     * container is shown, and one AdBanner is created and reused on later calls. onComplete
     * adjusts the container layout only while the activity is alive, whatever the complete flag
     * says.
     */
    private void loadBannerAd() {
        if (IapManager.isAdFree()) {
            bannerAd = null;
            adContainer.setVisibility(View.GONE);
            return;
        }
        adContainer.setVisibility(View.VISIBLE);

        if (bannerAd == null) {
            bannerAd = new AdBanner("GN_CameraHealth_Act");
        }

        bannerAd.load(Camera_Health_Analysis_Activity.this, adContainer, getString(R.string.admob_listview_banner_id_2), new AdBanner.AdBannerListener() {
            @Override
            public void onComplete(boolean complete) {
                if (!isActivityAlive()) {
                    return;
                }
                AdLayoutUtil.adjust(adContainer);
            }
        });
    }

    // 차트 표시
    private void showBarDataSet(BarChart barChart, BarDataSet barDataSet) {
        // Replaces a chart's data with a single data set. Clearing and resetting zoom first drop
        // any old bars and viewport. Bar width 0.8 leaves a 0.2 gap between bars placed one x unit
        // apart.
        barChart.clear();
        barChart.resetZoom();
        barChart.invalidate();
        BarData data = new BarData(barDataSet);
        data.setBarWidth(0.8f);
        // The label count equals the number of bars, so each bar can carry its own date label;
        // seven days of history asks for seven labels.
        int labelCount = barDataSet.getEntryCount();
        barChart.getXAxis().setLabelCount(labelCount);
        // setFitBars pads the x range by half a bar on each side, so the first and last bars are
        // not cut at the chart edges.
        barChart.setFitBars(true);
        barChart.setData(data);

        // Legend
        Legend l = barChart.getLegend();
        l.setWordWrapEnabled(true);          // Legend 줄바꿈 허용
        l.setForm(Legend.LegendForm.SQUARE); // 막대 그래프의 컬러 표시를 네모로
        l.setTextSize(14f);                  // legend textSize 조절
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP); // legend 위치 차트 위쪽으로
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT); // legend 위치 차트 오른쪽으로
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);

        // notifyDataSetChanged recalculates axis ranges from the new data, and invalidate then
        // redraws the chart.
        barChart.notifyDataSetChanged();
        barChart.invalidate();
    }

    /**
     * Parses the comma-separated strings of one CameraHealthData record and draws them on
     * healthChart: one bar per bandwidth sample, a y-axis sized to the largest sample, and a tab
     * highlighted from the average RTT. The computed values are gathered into a local ChartData,
     * and the chart setup reads them back from it.
     */
    private void populateHealthChart(BarChart healthChart, CameraHealthData cameraHealthData) {
        // CameraHealthData 파싱 -> device_name, avg_bandwidth, video_size, avg_rtt 4개의 key에 해당하는 데이터를 가져와야 한다.
        String deviceName = cameraHealthData.device_name;
        
        // Precondition: avg_bandwidth and avg_rtt are non-null lists of numbers such as
        // "0.1,0.3,0.2", and video_size is non-null. Otherwise split or parseFloat throws out of
        // this method.
        String[] bandwidthData = cameraHealthData.avg_bandwidth.split(",");
        String[] videoSizeData = cameraHealthData.video_size.split(",");
        String[] rttData = cameraHealthData.avg_rtt.split(",");
        // Only the last video_size item is kept, so "A,B,C" gives "C".
        String videoSize = videoSizeData[videoSizeData.length-1];
        
        float maxBandwidth = 0f;
        float avgBandwidth = 0f;
        float avgRtt = 0f;

        ArrayList<BarEntry> entries = new ArrayList<>();
        bandwidthLabels.clear();

        int bandwidthDataCnt = bandwidthData.length;
        int rttDataCnt = rttData.length;

        String avgBandwidthStr = "";
        int yFrameNum = -1;

        // One pass sums the samples, tracks the maximum and builds entries, with labels made of i
        // + 1 followed by "th". For "0.1,0.3,0.2" the sum is 0.6 and the bars sit at x 0, 1 and 2.
        // The maximum starts at 0, so when every sample is negative it stays 0.
        for (int i = 0; i < bandwidthData.length; i++) {
            float bandwidth = Float.parseFloat(bandwidthData[i]);
            avgBandwidth += bandwidth;
            if (maxBandwidth < bandwidth) {
                maxBandwidth = bandwidth;
            }
            entries.add(new BarEntry(i, bandwidth));
            bandwidthLabels.add((i+1) + "th");
        }

        for (int i = 0; i < rttData.length; i++) {
            float rtt = Float.parseFloat(rttData[i]);
            avgRtt += rtt;
        }
        // The axis ceiling rounds the maximum down to one decimal and adds 0.2, and the label
        // count is ten per unit. A maximum of 0.37 gives 0.3 + 0.2 = 0.5 and 5 labels, one per
        // 0.1. The average is formatted with two decimals in Locale.US, so 0.6 / 3 gives "0.20".
        float maxBandwidthLimit = ((int)(maxBandwidth*10)/10f) + 0.2f;
        int setLabelCount = (int)(maxBandwidthLimit*10);
        avgBandwidthStr = String.format(Locale.US, "%.2f", avgBandwidth/bandwidthDataCnt);

        // Dividing by the sample count gives the mean RTT; "0.5,2.5" gives 1.5, which selects tab
        // 1.
        avgRtt = avgRtt/rttDataCnt;
        // The average RTT picks one of the five tabs: [0,1] gives 0, (1,2] gives 1, and so on;
        // anything above 4 gives 4. A negative average matches no branch and highlights no tab.
        if(0<=avgRtt && avgRtt<=1){
            yFrameNum = 0;
        } else if(1<avgRtt && avgRtt<=2){
            yFrameNum = 1;
        } else if(2<avgRtt && avgRtt<=3){
            yFrameNum = 2;
        } else if(3<avgRtt && avgRtt<=4){
            yFrameNum = 3;
        } else if(4<avgRtt){
            yFrameNum = 4;
        }

        String barChartLabel = getString(R.string.cam_health_text2);
        BarDataSet bandwidthDataSet = new BarDataSet(entries, barChartLabel);
        bandwidthDataSet.setColor(getResources().getColor(R.color.cam_health_bandwidth_bar));
        bandwidthDataSet.setDrawValues(false);

        // ChartData groups the computed values. The axis maximum, label count, data set and
        // quality index used below are read back from it rather than from the locals.
        final ChartData chartData = new ChartData();
        chartData.deviceName = deviceName;
        chartData.videoSize = videoSize;
        chartData.avgBandwidth = avgBandwidthStr;
        chartData.qualityIndex = yFrameNum;
        chartData.entryCount = bandwidthDataCnt;
        chartData.axisMaximum = maxBandwidthLimit;
        chartData.labelCount = setLabelCount;
        chartData.dataSet = bandwidthDataSet;

        // 차트 초기화
        healthChart.clear();
        healthChart.resetZoom();
        healthChart.invalidate();

        // The y-axis runs from 0 to the computed ceiling with the computed label count, for
        // example 0 to 0.5 with 5 labels.
        healthChart.getAxisLeft().setAxisMinimum(0f);
        healthChart.getAxisLeft().setAxisMaximum(chartData.axisMaximum);
        healthChart.getAxisLeft().setLabelCount(chartData.labelCount);                // Y 축 라벨 개수

        IBarDataSet[] dataSets = {chartData.dataSet};
        BarData data = new BarData(dataSets);
        data.setBarWidth(0.8f);
        int labelCount = chartData.dataSet.getEntryCount();
        // The number of x-axis labels falls as samples grow. Up to 10 bars get one label each, 11
        // to 19 bars get half as many (15 gives 7), and 20 or more get a quarter (24 gives 6).
        if (10 < labelCount && labelCount < 20) {
            labelCount = labelCount / 2;
        } else if (20 <= labelCount) {
            labelCount = labelCount / 4;
        }
        healthChart.getXAxis().setLabelCount(labelCount);
        healthChart.setFitBars(true);
        healthChart.setData(data);

        // Legend
        Legend legend =  healthChart.getLegend();
        legend.setWordWrapEnabled(true);                            // Legend 줄바꿈 허용
        legend.setForm(Legend.LegendForm.LINE);                     // 컬러 표시를 선 모양으로
        legend.setTextSize(14f);                                // legend textSize 조절
        legend.setYOffset(10);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);   // legend 위치 차트 위쪽으로
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT); // legend 위치 차트 오른쪽으로
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL); // 수평 방향으로
        legend.setDrawInside(false);                                // Legend랑 Chart가 겹치도록 그리지 않도록

        healthChart.notifyDataSetChanged();
        healthChart.invalidate();

        // After drawing, the RTT-derived index restyles the five tabs; -1 leaves all of them in
        // their off style. showLoadingState then shows the loading layout and hides the empty
        // message.
        highlightTab(chartData.qualityIndex);
        showLoadingState();
    }

    /**
     * Shows the empty-data message and hides the loading layout. The null checks let it run even
     * if the views were never found.
     */
    private void showEmptyState() {
        if (emptyMessageView != null) {
            emptyMessageView.setVisibility(View.VISIBLE);
        }
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Does the reverse of showEmptyState: it hides the message and shows the loading layout,
     * checking each view for null first.
     */
    private void showLoadingState() {
        if (emptyMessageView != null) {
            emptyMessageView.setVisibility(View.GONE);
        }
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restyles all five tabs on each call. The tab at activeIndex gets its on drawable, a 60 dp
     * icon, its own label colour in bold and a 60 dp wide container. Every other tab gets its off
     * drawable, a 35 dp icon, the shared off colour in normal weight and a 50 dp container. An
     * index outside 0 to 4 leaves every tab off.
     */
    private void highlightTab(int activeIndex) {
        for (int i = 0; i < tabIconIds.length; i++) {
            // Views are found by id through the parallel arrays, so position i always pairs the
            // matching icon, label and container; the casts require the layout to use these view
            // types.
            ImageView icon = (ImageView) findViewById(tabIconIds[i]);
            TextView label = (TextView) findViewById(tabLabelIds[i]);
            LinearLayout layout = (LinearLayout) findViewById(tabLayoutIds[i]);
            if (i == activeIndex) {
                // 활성화 모드
                int colorId = tabColorIds[i];
                int drawableId = tabOnDrawableIds[i];
                // applyDimension converts dp to pixels for the screen density, so 60 dp at density
                // 2.0 gives 120 px, truncated to an int.
                int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                icon.setImageDrawable(ContextCompat.getDrawable(this, drawableId));
                // Editing LayoutParams in place takes effect only after requestLayout, which is
                // why each view is re-laid out after its size changes.
                icon.getLayoutParams().height = iconSize;
                icon.getLayoutParams().width = iconSize;
                icon.requestLayout();
                label.setTextColor(getResources().getColor(colorId));
                label.setTypeface(label.getTypeface(), Typeface.BOLD);
                layout.getLayoutParams().width = iconSize;
                layout.requestLayout();
            } else {
                // 비활성화 모드
                int drawableId = tabOffDrawableIds[i];
                int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
                int labelWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
                icon.setImageDrawable(ContextCompat.getDrawable(this, drawableId));
                icon.getLayoutParams().height = iconSize;
                icon.getLayoutParams().width = iconSize;
                icon.requestLayout();
                label.setTextColor(getResources().getColor(R.color.cam_health_tab_label_off));
                label.setTypeface(label.getTypeface(), Typeface.NORMAL);
                layout.getLayoutParams().width = labelWidth;
                layout.requestLayout();
            }
        }
    }

    /**
     * 데이터를 순서대로 다시 불러온다.
     * 각 비동기 호출이 성공하면 다음 호출을 이어서 실행한다.
     */
    private void reload(String macAddress){
        CrashReporter.log(VIEWER_ACT, "Reload()");

        // The chain runs fetchSdkVersion, fetchHealthData, fetchVideoSizeHistory,
        // fetchDailyHistoryB, fetchDailyHistoryC and then fetchSettings. Each onFailure records a
        // non-null exception and stops the spinner. Each onSuccess clears the chart the next step
        // fills and then starts that step.
        if(!isActivityAlive())
            return;

        if (swipeRefresh == null)
            return;
        else if (macAddress == null || macAddress.isEmpty()) {
            // A null or empty MAC cannot select any records, so the spinner is stopped and no read
            // is made; a null swipeRefresh just above returns, because nothing could show or end
            // progress.
            swipeRefresh.setRefreshing(false);
            return;
        } else {
            // setRefreshing(true) is called only when the layout is not shown; a user pull already
            // displays the spinner before onRefresh runs.
            if(!swipeRefresh.isShown()) {
                swipeRefresh.setRefreshing(true);
            }
        }

        // Sdk Version
        fetchSdkVersion(new ResultCallback() {
            @Override
            public void onFailure(Exception e) {
                // A null exception means the result arrived after the activity ended, so there is
                // nothing to record, and the spinner is touched only while the activity is alive.
                if (e != null) {
                    CrashReporter.recordException(e);
                }

                if (!isActivityAlive()) {
                    return;
                }

                if (swipeRefresh != null)
                    swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onSuccess() {
                if (!isActivityAlive()) {
                    return;
                }

                // 데이터 갈아엎기
                if(bandwidthChart!=null) {
                    // The chart is emptied before its fetch starts, so when the health node is
                    // absent, old bars do not remain beside the empty message.
                    bandwidthChart.clear();
                    bandwidthChart.notifyDataSetChanged();
                    bandwidthChart.invalidate();
                }

                fetchHealthData(new ResultCallback() {
                    @Override
                    public void onFailure(Exception e) {
                        if (e != null) {
                            CrashReporter.recordException(e);
                        }

                        if (!isActivityAlive()) {
                            return;
                        }

                        if (swipeRefresh != null)
                            swipeRefresh.setRefreshing(false);
                    }

                    @Override
                    public void onSuccess() {
                        if (!isActivityAlive()) {
                            return;
                        }

                        // 데이터 갈아엎기
                        if(videoSizeChart!=null) {
                            // fetchVideoSizeHistory leaves the chart untouched when its node is
                            // absent, so clearing here makes the chart show no data instead of a
                            // previous result.
                            videoSizeChart.clear();
                            videoSizeChart.notifyDataSetChanged();
                            videoSizeChart.invalidate();
                        }

                        fetchVideoSizeHistory(new ResultCallback() {
                            @Override
                            public void onFailure(Exception e) {
                                if (e != null) {
                                    CrashReporter.recordException(e);
                                }

                                if (!isActivityAlive()) {
                                    return;
                                }

                                if (swipeRefresh != null)
                                    swipeRefresh.setRefreshing(false);
                            }

                            @Override
                            public void onSuccess() {
                                if (!isActivityAlive()) {
                                    return;
                                }

                                // 데이터 갈아엎기
                                if(rttChart!=null) {
                                    // The RTT chart is cleared for the same reason before
                                    // fetchDailyHistoryB fills it.
                                    rttChart.clear();
                                    rttChart.notifyDataSetChanged();
                                    rttChart.invalidate();
                                }

                                fetchDailyHistoryB(new ResultCallback() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        if (e != null) {
                                            CrashReporter.recordException(e);
                                        }

                                        if (!isActivityAlive()) {
                                            return;
                                        }

                                        if (swipeRefresh != null)
                                            swipeRefresh.setRefreshing(false);
                                    }

                                    @Override
                                    public void onSuccess() {
                                        if (!isActivityAlive()) {
                                            return;
                                        }

                                        // 데이터 갈아엎기
                                        if(packetLossChart!=null) {
                                            // The packet-loss chart is cleared before
                                            // fetchDailyHistoryC fills it.
                                            packetLossChart.clear();
                                            packetLossChart.notifyDataSetChanged();
                                            packetLossChart.invalidate();
                                        }

                                        fetchDailyHistoryC(new ResultCallback() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                if (e != null) {
                                                    CrashReporter.recordException(e);
                                                }

                                                if (!isActivityAlive()) {
                                                    return;
                                                }
                                                if (swipeRefresh != null)
                                                    swipeRefresh.setRefreshing(false);
                                            }

                                            @Override
                                            public void onSuccess() {
                                                if (!isActivityAlive()) {
                                                    return;
                                                }

                                                // fetchSettings comes last. It reports success in
                                                // several cases where the card ends up hidden, so
                                                // reaching its onSuccess means only that the chain
                                                // finished.
                                                fetchSettings(new ResultCallback() {
                                                    @Override
                                                    public void onFailure(Exception e) {
                                                        if (e != null) {
                                                            CrashReporter.recordException(e);
                                                        }

                                                        if (!isActivityAlive()) {
                                                            return;
                                                        }

                                                        if (swipeRefresh != null) {
                                                            swipeRefresh.setRefreshing(false);
                                                        }
                                                    }

                                                    @Override
                                                    public void onSuccess() {
                                                        if (!isActivityAlive()) {
                                                            return;
                                                        }

                                                        // This is the only point where a refresh that
                                                        // succeeded at every step stops the spinner.
                                                        if (swipeRefresh != null) {
                                                            swipeRefresh.setRefreshing(false);
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * 카메라 설정 상태를 Feature Card UI에 반영하는 함수
     * @param androidSdkVer 카메라 기기의 sdk 버전
     * @param dontTurnOffScreen 화면 켜짐 유지
     * @param isIgnBattOpt 배터리 최적화 제외
     * @param iscanDrawOverlays 다른 앱 위에 그리기 허용
     * @param unsafeNotificationImportanceHigh 카메라 모드 전환 알림 채널 IMPORTANCE_HIGH 여부
     * @param notificationImportanceHigh 원격 조종 알림 채널 IMPORTANCE_HIGH 여부
     * @param isBackgroundRestricted 백그라운드 제한 여부
     */
    private void applyFeatureStatus(int androidSdkVer, boolean dontTurnOffScreen, boolean isIgnBattOpt, boolean iscanDrawOverlays, boolean unsafeNotificationImportanceHigh, boolean notificationImportanceHigh, boolean isBackgroundRestricted){
        // Row visibility depends on the camera's API level: rows 1 to 3 need at least M (23), row
        // 4 needs at least O (26) and row 5 needs at least P (28). At level 26, rows 2 to 4 are
        // shown, row 1 only when the keep-screen flag is false, and row 5 is hidden.
        if (Build.VERSION_CODES.M <= androidSdkVer) {
            firstRow.setVisibility(View.VISIBLE);
            // Row 1 is shown, with the cross image, only while the keep-screen flag is false. When
            // the flag is true, the row is hidden, although its icon is still set to the check
            // image.
            if ( dontTurnOffScreen ) { // 화면 켜짐 유지
                firstRow.setVisibility(View.GONE);
                firstRowIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.check_image));
            } else {
                firstRow.setVisibility(View.VISIBLE);
                firstRowIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.cross_image));
            }
            secondRow.setVisibility(View.VISIBLE);
            if ( isIgnBattOpt ) { // 배터리 최적화 제외
                secondRowIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.check_image));
            } else {
                secondRowIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.cross_image));
            }
            thirdRow.setVisibility(View.VISIBLE);
            if ( iscanDrawOverlays ) { // 화면 위에 다른 앱 사용
                thirdRowIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.check_image));
            } else {
                thirdRowIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.cross_image));
            }
        } else {
            firstRow.setVisibility(View.GONE);
            secondRow.setVisibility(View.GONE);
            thirdRow.setVisibility(View.GONE);
        }

        if (Build.VERSION_CODES.O <= androidSdkVer) {
            fourthRow.setVisibility(View.VISIBLE);
            // Row 4 gets the check image only when both notification channels were
            // IMPORTANCE_HIGH; one high channel is not enough.
            if ( notificationImportanceHigh && unsafeNotificationImportanceHigh ) { // 알림 채널 설정
                fourthRowIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.check_image));
            } else {
                fourthRowIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.cross_image));
            }
        } else {
            fourthRow.setVisibility(View.GONE);
        }
        if (Build.VERSION_CODES.P <= androidSdkVer) {
            fifthRow.setVisibility(View.VISIBLE);
            // Row 5 is inverted: a restricted camera gets the cross image and an unrestricted one
            // gets the check image.
            if (isBackgroundRestricted) { // 백그라운드 제한
                fifthRowIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.cross_image));
            } else {
                fifthRowIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.check_image));
            }
        } else {
            fifthRow.setVisibility(View.GONE);
        }

        // 보이는 항목이 하나라도 있으면 카드 표시
        boolean replayOnBackgroundVisible = firstRow.getVisibility() == View.VISIBLE;
        boolean batteryOptimizationIgnoredVisible = secondRow.getVisibility() == View.VISIBLE;
        boolean showOnOtherAppAllowedVisible = thirdRow.getVisibility() == View.VISIBLE;
        boolean monitoringNotificationVisible = fourthRow.getVisibility() == View.VISIBLE;
        boolean controlNotificationVisible = fifthRow.getVisibility() == View.VISIBLE;
        // Below API level 23 every row is GONE, so the card hides. At 23 or above, row 2 is always
        // visible, so the card shows.
        if (replayOnBackgroundVisible || batteryOptimizationIgnoredVisible || showOnOtherAppAllowedVisible
                || monitoringNotificationVisible || controlNotificationVisible) {
            featureCard.setVisibility(View.VISIBLE);
        } else {
            featureCard.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // CrashReporter is initialised before its first log call on the next line.
        CrashReporter.init(this);

        CrashReporter.log(VIEWER_ACT, "onCreate()");

        activeFlag = true;
        resumedFlag = true;

        setContentView(R.layout.camera_health_analysis_list);
        setTitle(R.string.cam_health_text13);

        if(getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Extras are read first. Saved state is consulted only when macAddress is still null after
        // the intent is read, and then all four fields come from the bundle.
        readIntentExtras(getIntent());
        if (savedInstanceState != null && macAddress == null) {
            macAddress = savedInstanceState.getString(CAMERA_HEALTH_MAC);
            appCode = savedInstanceState.getString(CAMERA_HEALTH_APP_CODE);
            sdkVersion = savedInstanceState.getString(CAMERA_HEALTH_SDKVERSION);
            deviceName = savedInstanceState.getString(CAMERA_HEALTH_DEVICENAME);
        }

        if(receiverRegistrar == null)
            receiverRegistrar = new ReceiverRegistrar();

        // closeReceiver finishes the screen on the close action, and onDestroy unregisters it
        // through the same ReceiverRegistrar.
        receiverRegistrar.register(this, closeReceiver);

        adContainer = findViewById(R.id.llay_cam_health_adContainer);
        
        // Initialize tab views
        tabIcon1 = findViewById(R.id.iv_cam_health_tab_1);
        tabIcon2 = findViewById(R.id.iv_cam_health_tab_2);
        tabIcon3 = findViewById(R.id.iv_cam_health_tab_3);
        tabIcon4 = findViewById(R.id.iv_cam_health_tab_4);
        tabIcon5 = findViewById(R.id.iv_cam_health_tab_5);
        tabLabel1 = findViewById(R.id.tv_cam_health_tab_label_1);
        tabLabel2 = findViewById(R.id.tv_cam_health_tab_label_2);
        tabLabel3 = findViewById(R.id.tv_cam_health_tab_label_3);
        tabLabel4 = findViewById(R.id.tv_cam_health_tab_label_4);
        tabLabel5 = findViewById(R.id.tv_cam_health_tab_label_5);
        
        deviceNameText = findViewById(R.id.tv_cam_health_device_name_text);
        String title = getString(R.string.cam_health_text22);
        if (deviceName != null) {
            title += deviceName;
        }
        // The title string is shown on its own when no device name is known; otherwise the name is
        // appended directly with no separator.
        deviceNameText.setText(title);

        emptyMessageView = findViewById(R.id.tv_cam_health_empty);
        // Initial state: the empty message is shown, and the error text, loading layout and
        // feature card are hidden until fetch results change them.
        emptyMessageView.setVisibility(View.VISIBLE); // 기본적으로 메시지 표시

        errorText = findViewById(R.id.tv_cam_health_error_txt);
        errorText.setVisibility(View.GONE);

        chartContainer = findViewById(R.id.llay_cam_health_chart_container);
        loadingLayout = findViewById(R.id.llay_cam_health_loading);
        loadingLayout.setVisibility(View.GONE);
        featureCard =findViewById(R.id.feature_card);
        featureCard.setVisibility(View.GONE);

        firstRow = findViewById(R.id.cam_setting_feature_card_item_1);
        // All five row listeners follow one pattern. They dismiss any dialog still showing,
        // replace dialogHelper with a new one carrying that row's title and text, and close it on
        // confirm, so the field holds at most one dialog for onDestroy to dismiss.
        firstRow.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(dialogHelper != null && dialogHelper.isShowing()) {
                    dialogHelper.dismiss();
                }
                dialogHelper = null;

                dialogHelper = new AlertDialogHelper(Camera_Health_Analysis_Activity.this);
                dialogHelper.setTitleText(R.string.cam_setting_alert_function_title1);
                dialogHelper.setContentText(R.string.cam_setting_alert_function_text1);

                dialogHelper.setConfirmListener(new SweetDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetDialog sweetDialog) {
                        sweetDialog.dismiss();
                    }
                });
                dialogHelper.show();
            }
        });
        fifthRow = findViewById(R.id.cam_setting_feature_card_item_5);
        fifthRow.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(dialogHelper != null && dialogHelper.isShowing()) {
                    dialogHelper.dismiss();
                }
                dialogHelper = null;

                dialogHelper = new AlertDialogHelper(Camera_Health_Analysis_Activity.this);
                dialogHelper.setTitleText(R.string.cam_setting_alert_function_title5);
                dialogHelper.setContentText(R.string.cam_setting_alert_function_text5);

                dialogHelper.setConfirmListener(new SweetDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetDialog sweetDialog) {
                        sweetDialog.dismiss();
                    }
                });
                dialogHelper.show();
            }
        });
        secondRow = findViewById(R.id.cam_setting_feature_card_item_2);
        secondRow.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(dialogHelper != null && dialogHelper.isShowing()) {
                    dialogHelper.dismiss();
                }
                dialogHelper = null;

                dialogHelper = new AlertDialogHelper(Camera_Health_Analysis_Activity.this);
                dialogHelper.setTitleText(R.string.cam_setting_alert_function_title2);
                dialogHelper.setContentText(R.string.cam_setting_alert_function_text2);

                dialogHelper.setConfirmListener(new SweetDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetDialog sweetDialog) {
                        sweetDialog.dismiss();
                    }
                });
                dialogHelper.show();
            }
        });
        thirdRow = findViewById(R.id.cam_setting_feature_card_item_3);
        thirdRow.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(dialogHelper != null && dialogHelper.isShowing()) {
                    dialogHelper.dismiss();
                }
                dialogHelper = null;

                dialogHelper = new AlertDialogHelper(Camera_Health_Analysis_Activity.this);
                dialogHelper.setTitleText(R.string.cam_setting_alert_function_title3);
                dialogHelper.setContentText(R.string.cam_setting_alert_function_text3);

                dialogHelper.setConfirmListener(new SweetDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetDialog sweetDialog) {
                        sweetDialog.dismiss();
                    }
                });
                dialogHelper.show();
            }
        });
        fourthRow = findViewById(R.id.cam_setting_feature_card_item_4);
        fourthRow.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(dialogHelper != null && dialogHelper.isShowing()) {
                    dialogHelper.dismiss();
                }
                dialogHelper = null;

                dialogHelper = new AlertDialogHelper(Camera_Health_Analysis_Activity.this);
                dialogHelper.setTitleText(R.string.cam_setting_alert_function_title4);
                dialogHelper.setContentText(R.string.cam_setting_alert_function_text4);

                dialogHelper.setConfirmListener(new SweetDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetDialog sweetDialog) {
                        sweetDialog.dismiss();
                    }
                });
                dialogHelper.show();
            }
        });

        // applyFeatureStatus writes to these icons without null checks. reload is started only at
        // the end of onCreate, after they are assigned.
        firstRowIcon = findViewById(R.id.cam_setting_feature_card_status_icon_1);
        secondRowIcon = findViewById(R.id.cam_setting_feature_card_status_icon_2);
        fifthRowIcon = findViewById(R.id.cam_setting_feature_card_status_icon_5);
        thirdRowIcon = findViewById(R.id.cam_setting_feature_card_status_icon_3);
        fourthRowIcon = findViewById(R.id.cam_setting_feature_card_status_icon_4);
        statusIcon1 = findViewById(R.id.cam_setting_group_item_status_icon_1);
        statusIcon2 = findViewById(R.id.cam_setting_group_item_status_icon_2);
        statusIcon3 = findViewById(R.id.cam_setting_group_item_status_icon_3);
        statusIcon4 = findViewById(R.id.cam_setting_group_item_status_icon_4);

        //화면 풀링 셋업
        swipeRefresh = findViewById(R.id.srl_cam_health_main_view);
        swipeRefresh.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads with the current macAddress field, so values replaced by
                // onNewIntent take effect on the next pull.
                reload(macAddress);
            }
        });

        //      MPandroidChart 셋업
        // ---------------------------------- Bandwidth Chart --------------------------------------------
        bandwidthChart = findViewById(R.id.bar_chart_bandwidth);
        // Each chart is configured, including its label formatter, before reload starts; the fetch
        // callbacks later replace only the data.
        configureBandwidthChart(bandwidthChart);
        bandwidthChart.notifyDataSetChanged();
        bandwidthChart.invalidate();

        // ---------------------------------- Video Size Chart --------------------------------------------
        videoSizeChart = findViewById(R.id.bar_chart_video_size);
        configureChartWithLabels(videoSizeChart, new IndexAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // The formatter reads videoSizeLabels by truncated x position, and
                // fetchVideoSizeHistory keeps that list aligned with the bars.
                return (String) videoSizeLabels.get((int) value);
            }
        });
        videoSizeChart.notifyDataSetChanged();
        videoSizeChart.invalidate();

        // ---------------------------------- RTT Chart --------------------------------------------
        rttChart = findViewById(R.id.bar_chart_rtt);
        configureChartWithLabels(rttChart, new IndexAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value) {
                return (String) rttLabels.get((int) value);
            }
        });
        rttChart.notifyDataSetChanged();
        rttChart.invalidate();

        // ---------------------------------- Packet Loss Chart --------------------------------------------
        packetLossChart = findViewById(R.id.bar_chart_packet_loss);
        configureChartWithLabels(packetLossChart, new IndexAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value) {
                return (String) packetLossLabels.get((int) value);
            }
        });
        packetLossChart.notifyDataSetChanged();
        packetLossChart.invalidate();


        loadBannerAd();
        // The banner loads independently of the data chain. reload is started last, after every
        // view it touches has been assigned.
        reload(macAddress);
    }

    @Override
    protected void onDestroy() {
        CrashReporter.log(VIEWER_ACT, "onDestroy()");

        if (swipeRefresh != null) {
            // Removing the listener drops the anonymous class that refers to this activity. With
            // swipeRefresh null, any later reload call returns at its null check.
            swipeRefresh.setOnRefreshListener(null);
            swipeRefresh = null;
        }

        if(receiverRegistrar != null) {
            // Unregistering pairs with the register call in onCreate. The registrar is then
            // nulled, so a second onDestroy would skip this step.
            receiverRegistrar.unregister(this, closeReceiver);
        }
        receiverRegistrar = null;

        if(bannerAd!=null) {
            bannerAd.destroy();
            bannerAd = null;
        }

        if(dialogHelper != null) {
            if(dialogHelper.isShowing())
                dialogHelper.dismiss();
            dialogHelper = null;
        }

        // Label lists are emptied and markers detached. The charts are not null-checked here, so
        // this step depends on onCreate having assigned all four.
        videoSizeLabels.clear();
        bandwidthLabels.clear();
        rttLabels.clear();
        packetLossLabels.clear();

        // 차트 마커 참조 해제
        videoSizeChart.setMarker(null);
        bandwidthChart.setMarker(null);
        rttChart.setMarker(null);
        packetLossChart.setMarker(null);

        super.onDestroy();
        // The flags are cleared after super.onDestroy, so isActive() turns false only at this
        // point.
        activeFlag = false;
        resumedFlag = false;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent for the running instance replaces all four identity fields and nulls any it
        // lacks. The charts are not refreshed here; they change on the next reload.
        readIntentExtras(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        CrashReporter.log(VIEWER_ACT, "onOptionsItemSelected()");
        // The Up button finishes the activity. The event is still passed to super, and super's
        // result is returned.
        if (item.getItemId() == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            CrashReporter.log(VIEWER_ACT, "onOptionsItemSelected() : Home Button -> finish()");
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the four identity values under the extra keys, which onCreate reads back when the
        // intent left macAddress null.
        outState.putString(CAMERA_HEALTH_MAC, macAddress);
        outState.putString(CAMERA_HEALTH_APP_CODE, appCode);
        outState.putString(CAMERA_HEALTH_SDKVERSION, sdkVersion);
        outState.putString(CAMERA_HEALTH_DEVICENAME, deviceName);
    }

    @Override
    protected void onPause() {
        CrashReporter.log(VIEWER_ACT, "onPause()");
        super.onPause();
        // Only resumedFlag is cleared on pause; activeFlag stays true until onDestroy.
        resumedFlag = false;
    }

    @Override
    protected void onResume() {
        CrashReporter.log(VIEWER_ACT, "onResume()");
        super.onResume();
        // Both flags are set again on resume, matching what onCreate sets.
        activeFlag = true;
        resumedFlag = true;
    }

    /*
     * CAM_HEALTH_ACT_CLOSE 수신 시 화면을 종료하는 수신기
     */
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the "CAM_HEALTH_ACT_CLOSE" action closes the screen, and finish is skipped if
            // the activity is already finishing or destroyed.
            if (intent.getAction().equals("CAM_HEALTH_ACT_CLOSE")) {
                if (!isFinishing() && !isDestroyed()) {
                    finish();
                }
            }
        }
    };

    /**
     * Unlike CameraHealthIntentFactory, which fills the extras from DeviceUtils and AppPrefs and
     * only returns the intent, this starts the activity with caller-supplied values. A null
     * argument is stored as a null extra, which readIntentExtras then copies into a null field.
     */
    public static abstract class CameraHealthLauncher {
        /**
         * 카메라 헬스 분석 화면을 연다.
         *
         * @param context       Application 또는 Activity context
         * @param macAddress    카메라의 MAC Address
         * @param appCode       카메라의 앱 코드
         * @param sdkVersion    카메라 기기의 sdk 버전
         * @param deviceName    카메라 이름
         */
        public static void start(final Context context, final String macAddress, final String appCode, final String sdkVersion, final String deviceName) {
            final Intent intent = new Intent(context, Camera_Health_Analysis_Activity.class);
            intent.putExtra(CAMERA_HEALTH_MAC, macAddress);
            intent.putExtra(CAMERA_HEALTH_APP_CODE, appCode);
            intent.putExtra(CAMERA_HEALTH_SDKVERSION, sdkVersion);
            intent.putExtra(CAMERA_HEALTH_DEVICENAME, deviceName);

            context.startActivity(intent);
        }
    }
}

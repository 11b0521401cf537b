/*
 * Shows health data for one camera MAC as four bar charts, a five-level network status face row, a
 * connection-type line and a panel of device-setting tips. onCreate reads MAC, app code, SDK
 * version and device name from the intent or the saved bundle, finds the views, configures the
 * charts and then calls reload. reload runs the loaders one after another through nested
 * LoadCallback objects: connection type, main bandwidth chart, Wi-Fi reconnects, doze counts,
 * memory counts, then tips. A failure at any step stops the chain and the refresh spinner, and the
 * chart label lists are shared between the loaders that fill them and the axis formatters that
 * read them.
 */
package com.code.bluegeny.myhomeview.activity.camera_health;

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

import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetDialog;

import com.code.bluegeny.myhomeview.R;
import com.code.bluegeny.myhomeview.ads.admob_2040.AdHelper;
import com.code.bluegeny.myhomeview.custom_class.VerticalTextView;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.google.android.gms.ads.AdView;
import com.google.firebase.database.a_2;

import base.BaseActivity;
import common.ChartConfig;
import common.LoadCallback;
import common.ReceiverRegistry;
import consent.AdsConsent;
import db.DatabaseHelper;
import db.TipsDatabase;
import dblistener.DatabaseCallback;
import dblistener.DatabaseError;
import dialog.DialogHelper;
import marker.CustomMarkerView;
import model.CameraHealthData;
import res.DrawableLoader;
import startup.AppHelper;
import util.AccountStore;
import util.AppLog;
import util.AppUtils;
import util.ConnectionChecker;
import util.CrashReporter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Screen state lives in instance fields assigned in onCreate; updateTipIcons and
 * highlightNetworkStatus use those views without null checks, so they rely on onCreate having
 * found them first.
 */
public class Camera_Health_Analysis_Activity extends BaseActivity {

    /**
     * Static flag shared by every instance and read through isResumed; it is set true in onCreate
     * and onResume and false in onDestroy, and onPause does not change it.
     */
    private static boolean resumed;
    private ReceiverRegistry receiverRegistry;
    private AdView adView;
    private AdHelper adHelper;
    private SwipeRefreshLayout refreshLayout;

    private BarChart mainChart;
    private BarChart wifiChart;
    private BarChart dozeChart;
    private BarChart memoryChart;

    /**
     * Each label list holds one entry per bar, in bar order, and the axis formatter for the
     * matching chart reads it by bar x index, so a list and its data set must be rebuilt together
     * to keep label i on bar i.
     */
    private ArrayList<String> wifiLabels = new ArrayList<>();
    private ArrayList<String> mainLabels = new ArrayList<>();
    private ArrayList<String> dozeLabels = new ArrayList<>();
    private ArrayList<String> memoryLabels = new ArrayList<>();

    /**
     * Filled from the intent extras or the saved bundle; macAddress keys every database query,
     * while appCode and sdkVersion gate and shape the tips panel.
     */
    private String macAddress, deviceName, appCode, sdkVersion;

    private TextView noDataView;
    private TextView networkTypeView;
    private TextView deviceNameView;

    private LinearLayout chartGroup;
    private LinearLayout statusGroup;

    private DialogHelper tipsDialog;
    private CardView tipsCard;

    private RelativeLayout keepScreenOnTip;
    private RelativeLayout batteryOptTip;
    private RelativeLayout overlayTip;
    private RelativeLayout notificationTip;
    private RelativeLayout backgroundTip;

    private ImageView keepScreenOnIcon;
    private ImageView batteryOptIcon;
    private ImageView overlayIcon;
    private ImageView notificationIcon;
    private ImageView backgroundIcon;

    /**
     * These id arrays and the colour and icon arrays below are parallel, ordered from very good at
     * index 0 to very bad at index 4; the level computed in renderMainChart indexes all of them,
     * so their order and length must stay in step.
     */
    private final int[] imageIds = {
            R.id.imageView_camera_health_very_good,
            R.id.imageView_camera_health_good,
            R.id.imageView_camera_health_normal,
            R.id.imageView_camera_health_bad,
            R.id.imageView_camera_health_very_bad
    };

    private final int[] textIds = {
            R.id.textView_network_status_very_good,
            R.id.textView_network_status_good,
            R.id.textView_network_status_normal,
            R.id.textView_network_status_bad,
            R.id.textView_network_status_very_bad
    };

    private final int[] layoutIds = {
            R.id.linearlayout_camera_health_very_good,
            R.id.linearlayout_camera_health_good,
            R.id.linearlayout_camera_health_normal,
            R.id.linearlayout_camera_health_bad,
            R.id.linearlayout_camera_health_very_bad
    };

    /**
     * Text colour for the highlighted level, one per index of the arrays above.
     */
    private final int[] levelColors = {
            R.color.green_400, R.color.green_700, R.color.amber_600,
            R.color.red_400, R.color.red_700
    };

    private final int[] faceIcons = {
            R.drawable.ic_face_very_good, R.drawable.ic_face_good,
            R.drawable.ic_face_normal, R.drawable.ic_face_bad, R.drawable.ic_face_very_bad
    };

    /**
     * Grey icons shown for every level that is not highlighted, same index order as faceIcons.
     */
    private final int[] greyFaceIcons = {
            R.drawable.ic_face_very_good_grey, R.drawable.ic_face_good_grey,
            R.drawable.ic_face_normal_grey, R.drawable.ic_face_bad_grey, R.drawable.ic_face_very_bad_grey
    };

    /**
     * Loads Wi-Fi reconnect counts for the current user and MAC and draws them on wifiChart. Each
     * child node becomes one bar labelled with its key reformatted from yyyyMMdd to MM/dd; a key
     * that does not parse is logged and skipped without advancing the index, so bars and
     * wifiLabels stay aligned. onFailure is reported on missing ids, a database error or a
     * finishing activity, and onSuccess otherwise, including when the c() check fails and the
     * chart stays cleared.
     */
    private void loadWifiChart(final LoadCallback callback) {
        String uid = new AccountStore(this).getUserId();

        // Without a user id or MAC there is nothing to query; reporting failure here ends the
        // reload chain.
        if (uid == null || macAddress == null) {
            callback.onFailure(new NullPointerException());
            return;
        }

        new DatabaseHelper().getWifiReconnectCounts(uid, macAddress, new DatabaseCallback() {

            @Override
            public void onError(DatabaseError error) {
                CrashReporter.reportError("GN_CameraHealth_Act", error.toException());
                callback.onFailure(error.toException());
            }

            @Override
            public void onData(a_2 snapshot) {
                // The response arrives asynchronously and may land after the activity is closing;
                // passing null tells reload's failure handlers to skip logging while still
                // stopping the spinner.
                if (isFinishing() || isDestroyed()) {
                    callback.onFailure(null);
                    return;
                }

                // When this check fails no chart is drawn, but onSuccess below still runs so the
                // chain moves on.
                if (snapshot.c()) {
                    ArrayList<BarEntry> entries = new ArrayList<>();
                    // Cleared only here, so labels from an earlier reload are dropped just before
                    // the new bars are built.
                    wifiLabels.clear();

                    int index = 0;

                    // Bars are added in iteration order with x values 0, 1, 2 and no gaps, even
                    // when a node is skipped.
                    for (a_2 node : snapshot.d()) {
                        try {
                            String dateStr = node.f();
                            // A key that is not in yyyyMMdd form throws ParseException and the
                            // node is skipped by the catch below.
                            Date date = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(dateStr);
                            String label = new SimpleDateFormat("MM/dd", Locale.US).format(date);

                            // The value read with i(Integer.class) becomes the bar height at x
                            // equal to index.
                            Integer count = node.i(Integer.class);

                            wifiLabels.add(label);
                            entries.add(new BarEntry(index, count));
                            index++;

                        } catch (ParseException e) {
                            // Only parse failures are caught; the loop continues with the next
                            // node.
                            AppLog.logException(e);
                        }
                    }

                    // Legend text comes from the string resource; values on top of bars are turned
                    // off so only the bar height and the marker show them.
                    BarDataSet dataSet = new BarDataSet(entries, getString(R.string.camerahealth_wifi_chart_reconn_count));
                    dataSet.setColor(getResources().getColor(R.color.main_orange_color));
                    dataSet.setDrawValues(false);

                    // Replaces whatever wifiChart showed before with this data set.
                    showBarChart(wifiChart, dataSet);
                }
                callback.onSuccess();
            }
        });
    }

    /**
     * Fills the better-performance tips panel from the stored device settings. Tips need a numeric
     * appCode of at least 149; below that, or when appCode does not parse, the card is hidden and
     * onSuccess is reported so reload finishes normally. Otherwise the stored settings are turned
     * into flags and passed, with the parsed sdkVersion, to updateTipIcons, which decides which
     * rows and whether the card show.
     */
    private void loadBetterPerfTips(final LoadCallback callback) {
        String uid = new AccountStore(this).getUserId();
        String code = this.appCode;
        String sdkVer = this.sdkVersion;

        // All four inputs are needed: appCode for the gate, sdkVersion for the per-level rows,
        // user id and MAC for the query.
        if (code == null || sdkVer == null || uid == null || macAddress == null) {
            callback.onFailure(new NullPointerException());
            return;
        }

        // The catch below covers parseInt on appCode; it hides the card and still reports success,
        // so a bad code does not mark the reload as failed.
        try {
            if (Integer.parseInt(code) >= 149) {
                new TipsDatabase().getDeviceSettings(uid, macAddress, new DatabaseCallback() {

                    @Override
                    public void onError(DatabaseError error) {
                        CrashReporter.reportError("GN_CameraHealth_Act", error.toException());
                        if (tipsCard != null) {
                            tipsCard.setVisibility(View.GONE);
                        }
                        callback.onFailure(error.toException());
                    }

                    @Override
                    public void onData(a_2 snapshot) {
                        if (isFinishing() || isDestroyed()) {
                            callback.onFailure(null);
                            return;
                        }

                        if (snapshot.c()) {
                            // Each flag is true only when both the k check on its key and the
                            // stored Boolean are true; otherwise it stays false.
                            boolean keepScreenOn = snapshot.k("isKeepScreenOn") && snapshot.b("isKeepScreenOn").i(Boolean.class);
                            boolean ignoreBatteryOpt = snapshot.k("isIgnoreBattOpt") && snapshot.b("isIgnoreBattOpt").i(Boolean.class);
                            boolean backgroundRestriction = snapshot.k("isBackgroundRestriced") && snapshot.b("isBackgroundRestriced").i(Boolean.class);
                            String wifiSleep = snapshot.k("isWifiSleepPolicy") ? snapshot.b("isWifiSleepPolicy").i(String.class) : null; // Keep variable, unused
                            boolean canDrawOverlays = snapshot.k("isCanDrawOverlays") && snapshot.b("isCanDrawOverlays").i(Boolean.class);

                            boolean isRemoteControlExported = false;
                            boolean isTurnCameraModeExported = false;

                            // Each notification flag becomes true only when its stored value is
                            // exactly IMPORTANCE_HIGH; any other value, or a failed k check,
                            // leaves it false.
                            if (snapshot.k("notificationSetting")) {
                                if (snapshot.b("notificationSetting").k("NOTI_CHANNEL_REMOTE_CONTROL")) {
                                    isRemoteControlExported = snapshot.b("notificationSetting").b("NOTI_CHANNEL_REMOTE_CONTROL").i(String.class).equals("IMPORTANCE_HIGH");
                                }
                                if (snapshot.b("notificationSetting").k("NOTI_CHANNEL_TURN_CAMERA_MODE")) {
                                    isTurnCameraModeExported = snapshot.b("notificationSetting").b("NOTI_CHANNEL_TURN_CAMERA_MODE").i(String.class).equals("IMPORTANCE_HIGH");
                                }
                            }

                            // sdkVersion is compared against Build.VERSION_CODES values in
                            // updateTipIcons to choose which rows apply.
                            int sdkInt = Integer.parseInt(sdkVersion);
                            updateTipIcons(sdkInt, keepScreenOn, ignoreBatteryOpt, canDrawOverlays, isTurnCameraModeExported, isRemoteControlExported, backgroundRestriction);

                        } else {
                            // No stored settings means no tips to show, so the whole card is
                            // hidden.
                            if (tipsCard != null) tipsCard.setVisibility(View.GONE);
                        }
                        callback.onSuccess();
                    }
                });

            } else {
                if (tipsCard != null) tipsCard.setVisibility(View.GONE);
                callback.onSuccess();
            }
        } catch (Exception e) {
            // Logged and treated as no tips rather than as a failure of the reload.
            AppLog.logException(e);
            if (tipsCard != null) tipsCard.setVisibility(View.GONE);
            callback.onSuccess();
        }
    }

    /**
     * Reads the stored connection type for this user and MAC and shows it after the
     * camerahealth_conntype text, separated by a space. An exception while converting the value
     * hides the line instead of failing; both the c() branch and its else end in onSuccess, so
     * only missing ids, a database error or a finishing activity report failure.
     */
    private void loadConnectionType(final LoadCallback callback) {
        String uid = new AccountStore(this).getUserId();
        if (uid == null || macAddress == null) {
            callback.onFailure(new NullPointerException());
            return;
        }

        new DatabaseHelper().getConnectionType(uid, macAddress, new DatabaseCallback() {

            @Override
            public void onError(DatabaseError error) {
                AppLog.logException(error.toException());

                callback.onFailure(error.toException());
            }

            @Override
            public void onData(a_2 snapshot) {
                if (isFinishing() || isDestroyed()) {
                    callback.onFailure(null);
                    return;
                }

                if (snapshot.c()) {
                    try {
                        // Any exception from h() or toString is caught below and hides the line.
                        String type = snapshot.h().toString();
                        String label = getString(R.string.camerahealth_conntype) + " " + type;

                        if (networkTypeView != null) {
                            networkTypeView.setText(label);
                            networkTypeView.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e2) {
                        AppLog.logException(e2);

                        if (networkTypeView != null) {
                            networkTypeView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (networkTypeView != null) {
                        networkTypeView.setVisibility(View.GONE);
                    }
                }
                // Reached on every path that did not return early, so the chain continues even
                // when no type is shown.
                callback.onSuccess();
            }
        });
    }

    /**
     * Same flow as loadWifiChart, for doze counts drawn on dozeChart with dozeLabels.
     */
    private void loadDozeChart(final LoadCallback callback) {
        String uid = new AccountStore(this).getUserId();

        if (uid == null || macAddress == null) {
            callback.onFailure(new NullPointerException());
            return;
        }

        new DatabaseHelper().getDozeCounts(uid, macAddress, new DatabaseCallback() {

            @Override
            public void onError(DatabaseError error) {
                CrashReporter.reportError("GN_CameraHealth_Act", error.toException());
                callback.onFailure(error.toException());
            }

            @Override
            public void onData(a_2 snapshot) {
                if (isFinishing() || isDestroyed()) {
                    callback.onFailure(null);
                    return;
                }

                // If this check fails the doze chart stays as reload cleared it, and onSuccess
                // still runs.
                if (snapshot.c()) {
                    ArrayList<BarEntry> entries = new ArrayList<>();
                    dozeLabels.clear();

                    int index = 0;

                    // A node whose key does not parse is skipped without advancing index, keeping
                    // dozeLabels aligned with the bars.
                    for (a_2 node : snapshot.d()) {
                        try {
                            String dateStr = node.f();
                            Date date = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(dateStr);
                            String label = new SimpleDateFormat("MM/dd", Locale.US).format(date);

                            Integer count = node.i(Integer.class);

                            dozeLabels.add(label);
                            entries.add(new BarEntry(index, count));
                            index++;

                        } catch (ParseException e) {
                            AppLog.logException(e);
                        }
                    }

                    BarDataSet dataSet = new BarDataSet(entries, getString(R.string.camerahealth_chart_doze_count));
                    dataSet.setColor(getResources().getColor(R.color.main_orange_color));
                    dataSet.setDrawValues(false);

                    showBarChart(dozeChart, dataSet);
                }
                callback.onSuccess();
            }
        });
    }

    /**
     * Same flow as loadWifiChart, for memory counts drawn on memoryChart with memoryLabels.
     */
    private void loadMemoryChart(final LoadCallback callback) {
        String uid = new AccountStore(this).getUserId();

        if (uid == null || macAddress == null) {
            callback.onFailure(new NullPointerException());
            return;
        }

        new DatabaseHelper().getMemoryCounts(uid, macAddress, new DatabaseCallback() {

            @Override
            public void onError(DatabaseError error) {
                CrashReporter.reportError("GN_CameraHealth_Act", error.toException());
                callback.onFailure(error.toException());
            }

            @Override
            public void onData(a_2 snapshot) {
                if (isFinishing() || isDestroyed()) {
                    callback.onFailure(null);
                    return;
                }

                // onSuccess below runs whether or not a chart was drawn here, which lets reload
                // move on to the tips.
                if (snapshot.c()) {
                    ArrayList<BarEntry> entries = new ArrayList<>();
                    memoryLabels.clear();

                    int index = 0;
                    for (a_2 node : snapshot.d()) {
                        try {
                            String dateStr = node.f();
                            Date date = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(dateStr);
                            String label = new SimpleDateFormat("MM/dd", Locale.US).format(date);
                            Integer count = node.i(Integer.class);

                            memoryLabels.add(label);
                            entries.add(new BarEntry(index, count));
                            index++;
                        } catch (ParseException e) {
                            AppLog.logException(e);
                        }
                    }

                    BarDataSet dataSet = new BarDataSet(entries, getString(R.string.camerahealth_chart_memory_count));
                    dataSet.setColor(getResources().getColor(R.color.main_orange_color));
                    dataSet.setDrawValues(false);

                    showBarChart(memoryChart, dataSet);
                }
                callback.onSuccess();
            }
        });
    }

    /**
     * Turns one CameraHealthData record into the bandwidth chart and the status face row.
     * avg_bandwidth and avg_rtt are comma-separated number strings: each bandwidth value becomes a
     * bar, the mean RTT picks the highlighted level, and the largest bandwidth sets the left axis
     * maximum. A value that does not parse as a float throws NumberFormatException out of this
     * method.
     */
    private void renderMainChart(BarChart chart, CameraHealthData data) {
        String device_name = data.device_name;
        String[] bandwidthArray = data.avg_bandwidth.split(",");
        String[] videoArray = data.video_size.split(",");
        String[] rttArray = data.avg_rtt.split(",");

        String video_size = videoArray[videoArray.length - 1];
        int count = bandwidthArray.length;

        float totalBw = 0, maxBw = 0, totalRtt = 0;
        int networkLevel = -1;
        ArrayList<BarEntry> entries = new ArrayList<>();
        mainLabels.clear();

        // Bar i has x equal to i and its height from the i-th value; its label, i plus one
        // followed by th, goes to mainLabels so the formatter in setupMainChart finds it at the
        // same index.
        for (int i = 0; i < bandwidthArray.length; i++) {
            float val = Float.parseFloat(bandwidthArray[i]);
            totalBw += val;
            if (maxBw < val) maxBw = val;
            entries.add(new BarEntry(i, val));
            mainLabels.add((i + 1) + "th");
        }

        // Every RTT value is summed; a value that is not a number throws before the status level
        // is chosen.
        for (String rttStr : rttArray) {
            totalRtt += Float.parseFloat(rttStr);
        }

        // Truncates the peak to one decimal and adds 0.2 of headroom: a peak of 0.87 gives 0.8
        // plus 0.2, so 1.0, and the next line turns that into 10 left-axis labels, one per tenth.
        maxBw = (float) ((int) (maxBw * 10f)) / 10f + 0.2f;
        int labels = (int) (maxBw * 10f);

        String avgBwStr = String.format(Locale.US, "%.2f", totalBw / count);

        // Average RTT maps to a status level: 0 = very good ... 4 = very bad
        float rtt = totalRtt / rttArray.length;
        // The level indexes the parallel arrays imageIds, textIds, layoutIds, levelColors and
        // faceIcons; a negative average matches no band and highlights no face. Each band is open
        // below and closed above, so an average of exactly 1 is level 0 and 2.5 is level 2.
        if (0 <= rtt && rtt <= 1) networkLevel = 0;
        else if (1 < rtt && rtt <= 2) networkLevel = 1;
        else if (2 < rtt && rtt <= 3) networkLevel = 2;
        else if (3 < rtt && rtt <= 4) networkLevel = 3;
        else if (4 < rtt) networkLevel = 4;


        // Bars use a fixed colour and no value text, as in showBarChart.
        BarDataSet dataSet = new BarDataSet(entries, getString(R.string.avg_estimated_bandwidth));
        dataSet.setColor(getResources().getColor(R.color.Royal_Blue));
        dataSet.setDrawValues(false);

        // ChartConfig only carries the computed level, axis range, label count and data set into
        // the drawing steps below.
        ChartConfig model = new ChartConfig();
        model.level = networkLevel;
        model.axisMax = maxBw;
        model.labelCount = labels;
        model.dataSet = dataSet;

        // Clearing and resetting zoom first drops the previous data and any pan before the new
        // axis range is set.
        chart.clear();
        chart.resetZoom();
        chart.invalidate();
        chart.getAxisLeft().setAxisMinimum(0);
        chart.getAxisLeft().setAxisMaximum(model.axisMax);
        chart.getAxisLeft().setLabelCount(model.labelCount);

        // A bar width of 0.8 leaves a 0.2 gap between neighbouring bars on the unit-spaced x axis.
        BarData barData = new BarData(model.dataSet);
        barData.setBarWidth(0.8f);
        int dataCount = model.dataSet.getEntryCount();

        // Thins the x labels for long series: 15 bars ask for 7 labels, 20 for 5, 24 for 6, and 10
        // or fewer keep one label per bar.
        if (10 < dataCount && dataCount < 20) dataCount /= 2;
        else if (20 <= dataCount) dataCount /= 4;

        // setFitBars keeps the outer bars fully inside the x axis range.
        chart.getXAxis().setLabelCount(dataCount);
        chart.setFitBars(true);
        chart.setData(barData);

        // Line-form legend placed top right, horizontal and outside the plot, with a y offset of
        // 10.
        Legend legend = chart.getLegend();
        legend.setWordWrapEnabled(true);
        legend.setForm(Legend.LegendForm.LINE);
        legend.setTextSize(14f);
        legend.setYOffset(10f);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);

        // notifyDataSetChanged recalculates the chart from the new data before invalidate redraws
        // it.
        chart.notifyDataSetChanged();
        chart.invalidate();

        // Highlighting runs after the chart is drawn; showData then hides the no-data text and
        // reveals the status row.
        highlightNetworkStatus(model.level);
        showData();
    }

    /**
     * Draws a data set on one of the three count charts, replacing previous data and zoom. Unlike
     * renderMainChart it asks for one x label per entry with no thinning, sets no axis range and
     * uses a square legend form.
     */
    private void showBarChart(BarChart chart, BarDataSet dataSet) {
        chart.clear();
        chart.resetZoom();
        chart.invalidate();

        BarData barData = new BarData(dataSet);
        barData.setBarWidth(0.8f);

        // One label per entry: 7 bars ask for 7 labels.
        int count = dataSet.getEntryCount();
        chart.getXAxis().setLabelCount(count);
        chart.setFitBars(true);
        chart.setData(barData);

        Legend legend = chart.getLegend();
        legend.setWordWrapEnabled(true);
        legend.setForm(Legend.LegendForm.SQUARE);
        legend.setTextSize(14f);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);

        chart.notifyDataSetChanged();
        chart.invalidate();
    }

    /**
     * Starts the sequential load of every section for the given MAC and drives the swipe spinner.
     * A null or empty MAC only stops the spinner; otherwise each loader starts from the previous
     * onSuccess, and each of the four charts is cleared just before its loader runs. Every
     * onFailure logs a non-null exception and stops the spinner, which also ends the chain, so
     * sections not yet reached keep their previous content.
     */
    private void reload(String mac) {
        AppLog.log("GN_CameraHealth_Act", "Reload()");

        // refreshLayout is null after onDestroy, so a late call does nothing.
        if (refreshLayout == null)
            return;

        if (mac == null || mac.isEmpty()) {
            refreshLayout.setRefreshing(false);
            return;
        }

        // The spinner is turned on here only when the layout is not shown; during a swipe the
        // layout shows its own spinner.
        if (!refreshLayout.isShown())
            refreshLayout.setRefreshing(true);

        new AccountStore(this).verifyUser("GN_CameraHealth_Act");

        // The loaders read the macAddress field, not the mac parameter, so a MAC changed by
        // onNewIntent mid-chain is used by the later steps.
        loadConnectionType(new LoadCallback() {
            @Override
            public void onSuccess() {
                // Cleared before loadMainChart so a missing record leaves the chart empty rather
                // than showing old bars.
                if (mainChart != null) {
                    mainChart.clear();
                    mainChart.notifyDataSetChanged();
                    mainChart.invalidate();
                }
                // The main chart loader runs only after the connection line has been decided.
                loadMainChart(new LoadCallback() {
                    @Override
                    public void onSuccess() {
                        if (wifiChart != null) {
                            wifiChart.clear();
                            wifiChart.notifyDataSetChanged();
                            wifiChart.invalidate();
                        }
                        loadWifiChart(new LoadCallback() {
                            @Override
                            public void onSuccess() {
                                if (dozeChart != null) {
                                    dozeChart.clear();
                                    dozeChart.notifyDataSetChanged();
                                    dozeChart.invalidate();
                                }
                                loadDozeChart(new LoadCallback() {
                                    @Override
                                    public void onSuccess() {
                                        if (memoryChart != null) {
                                            memoryChart.clear();
                                            memoryChart.notifyDataSetChanged();
                                            memoryChart.invalidate();
                                        }
                                        loadMemoryChart(new LoadCallback() {
                                            @Override
                                            public void onSuccess() {
                                                // Last step; both of its outcomes end the refresh.
                                                loadBetterPerfTips(new LoadCallback() {
                                                    @Override
                                                    public void onSuccess() {
                                                        if (refreshLayout != null) {
                                                            refreshLayout.setRefreshing(false);
                                                        }
                                                    }

                                                    // A null exception comes from a loader that found
                                                    // the activity closing; it is not logged.
                                                    @Override
                                                    public void onFailure(Exception e) {
                                                        if (e != null)
                                                            AppLog.logException(e);

                                                        if (refreshLayout != null) {
                                                            refreshLayout.setRefreshing(false);
                                                        }
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onFailure(Exception e) {
                                                if (e != null)
                                                    AppLog.logException(e);

                                                if (refreshLayout != null) {
                                                    refreshLayout.setRefreshing(false);
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure(Exception e) {
                                        if (e != null)
                                            AppLog.logException(e);

                                        if (refreshLayout != null) {
                                            refreshLayout.setRefreshing(false);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Exception e) {
                                if (e != null)
                                    AppLog.logException(e);

                                if (refreshLayout != null) {
                                    refreshLayout.setRefreshing(false);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(Exception e) {
                        if (e != null)
                            AppLog.logException(e);

                        if (refreshLayout != null) {
                            refreshLayout.setRefreshing(false);
                        }
                    }
                });
            }

            // Failure of the first step stops everything after it, leaving all four charts
            // untouched.
            @Override
            public void onFailure(Exception e) {
                if (e != null)
                    AppLog.logException(e);

                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });


    }

    /**
     * Finishes this activity when a broadcast with action CAM_HEALTH_ACT_CLOSE arrives, unless it
     * is already finishing or destroyed; it is registered in onCreate and unregistered in
     * onDestroy through receiverRegistry.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("CAM_HEALTH_ACT_CLOSE")) {
                if (!isFinishing() && !isDestroyed())
                    finish();
            }
        }
    };

    /**
     * Shows or hides each tip row by API level and sets its icon to a green check or a red
     * warning. The keep-screen-on, battery optimisation and overlay rows need level M (23) or
     * higher, the notification row needs O (26) and the background row P (28). Afterwards the tips
     * card is shown when at least one row is visible and hidden when all five are gone.
     */
    private void updateTipIcons(int sdkLevel, boolean keepScreenOn, boolean ignoreBatteryOpt, boolean canDrawOverlays, boolean turnCameraMode, boolean remoteControl, boolean backgroundRestriction) {
        if (sdkLevel >= Build.VERSION_CODES.M) {
            keepScreenOnTip.setVisibility(View.VISIBLE);

            // When keepScreenOn is true the row is hidden, so its green icon is not seen; only the
            // warning case leaves this row visible.
            if (keepScreenOn) {
                keepScreenOnTip.setVisibility(View.GONE);
                keepScreenOnIcon.setImageDrawable(DrawableLoader.getDrawable(this, R.drawable.ic_check_circle_green_24dp));
            } else {
                keepScreenOnTip.setVisibility(View.VISIBLE);
                keepScreenOnIcon.setImageDrawable(DrawableLoader.getDrawable(this, R.drawable.ic_warning_high_red_24dp));
            }

            batteryOptTip.setVisibility(View.VISIBLE);
            if (ignoreBatteryOpt) {
                batteryOptIcon.setImageDrawable(DrawableLoader.getDrawable(this, R.drawable.ic_check_circle_green_24dp));
            } else {
                batteryOptIcon.setImageDrawable(DrawableLoader.getDrawable(this, R.drawable.ic_warning_high_red_24dp));
            }

            overlayTip.setVisibility(View.VISIBLE);
            if (canDrawOverlays) {
                overlayIcon.setImageDrawable(DrawableLoader.getDrawable(this, R.drawable.ic_check_circle_green_24dp));
            } else {
                overlayIcon.setImageDrawable(DrawableLoader.getDrawable(this, R.drawable.ic_warning_high_red_24dp));
            }
        } else {
            keepScreenOnTip.setVisibility(View.GONE);
            batteryOptTip.setVisibility(View.GONE);
            overlayTip.setVisibility(View.GONE);
        }

        // Independent of the M block above, so each of the three API checks sets its own rows.
        if (sdkLevel >= Build.VERSION_CODES.O) {
            notificationTip.setVisibility(View.VISIBLE);

            // Green only when both notification flags are true; either one false shows the
            // warning.
            if (remoteControl && turnCameraMode) {
                notificationIcon.setImageDrawable(DrawableLoader.getDrawable(this, R.drawable.ic_check_circle_green_24dp));
            } else {
                notificationIcon.setImageDrawable(DrawableLoader.getDrawable(this, R.drawable.ic_warning_high_red_24dp));
            }
        } else {
            notificationTip.setVisibility(View.GONE);
        }

        // Level P (28) and above shows the background row.
        if (sdkLevel >= Build.VERSION_CODES.P) {
            backgroundTip.setVisibility(View.VISIBLE);

            // Inverted sense: a true restriction flag is the warning case.
            if (!backgroundRestriction) {
                backgroundIcon.setImageDrawable(DrawableLoader.getDrawable(this, R.drawable.ic_check_circle_green_24dp));
            } else {
                backgroundIcon.setImageDrawable(DrawableLoader.getDrawable(this, R.drawable.ic_warning_high_red_24dp));
            }
        } else {
            backgroundTip.setVisibility(View.GONE);
        }

        // These read visibility, not status: a row counts if it is visible, whatever icon it
        // shows.
        boolean keepScreenGreen = keepScreenOnTip.getVisibility() == View.VISIBLE;
        boolean battGreen = batteryOptTip.getVisibility() == View.VISIBLE;
        boolean overlayGreen = overlayTip.getVisibility() == View.VISIBLE;
        boolean notificationGreen = notificationTip.getVisibility() == View.VISIBLE;
        boolean backgroundGreen = backgroundTip.getVisibility() == View.VISIBLE;

        // Example: at level 25 with keepScreenOn true, the keep-screen-on row is hidden but the
        // battery and overlay rows stay visible, so the card shows.
        if (!keepScreenGreen && !battGreen && !overlayGreen && !notificationGreen && !backgroundGreen) {
            tipsCard.setVisibility(View.GONE);
        } else {
            tipsCard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows and loads a banner unless AdsConsent reports ad-free, in which case the view is hidden
     * and no helper is kept; the load result is ignored. onDestroy destroys the helper only when
     * one was created here.
     */
    private void loadAd() {

        if (AdsConsent.isAdFree()) {
            adHelper = null;
            adView.setVisibility(View.GONE);
        } else {
            adView.setVisibility(View.VISIBLE);
            adHelper = new AdHelper("GN_CameraHealth_Act");
            // Loading runs apart from reload and has no effect on the spinner.
            adHelper.load(adView, new AdHelper.AdCallback() {
                @Override
                public void onResult(boolean ok) {

                }
            });
        }
    }

    /**
     * Shows the no-data text and hides the status face row; showData does the reverse.
     */
    private void showNoData() {
        if (noDataView != null) {
            noDataView.setVisibility(View.VISIBLE);
        }
        if (statusGroup != null) {
            statusGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the static flag, so it answers for whichever instance last set it.
     */
    public static boolean isResumed() {
        return resumed;
    }

    /**
     * Highlights one of the five status columns: the matching index gets its coloured face at
     * 60dp, coloured bold text and a 60dp-wide column; every other index gets the grey face at
     * 35dp, grey normal text and a 50dp column. A level of -1, from an RTT that matches no band,
     * leaves all five grey.
     */
    private void highlightNetworkStatus(int level) {
        for (int i = 0; i < imageIds.length; i++) {

            ImageView imageView = findViewById(imageIds[i]);
            TextView textView = findViewById(textIds[i]);
            LinearLayout layout = findViewById(layoutIds[i]);

            // level matches at most one index; -1 or any value outside 0 to 4 matches none.
            if (i == level) {
                int colorRes = levelColors[i];
                int iconRes = faceIcons[i];

                // applyDimension converts dp to pixels with the display density, so 60dp becomes
                // 120 pixels at density 2.0, truncated to int.
                int sizePx25 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());

                imageView.setImageDrawable(DrawableLoader.getDrawable(this, iconRes));
                imageView.getLayoutParams().height = sizePx25;
                imageView.getLayoutParams().width = sizePx25;
                imageView.requestLayout();

                textView.setTextColor(getResources().getColor(colorRes));
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);

                // The column width is set to the icon size so the enlarged face fits; other
                // columns get 50dp, wider than their 35dp icons.
                layout.getLayoutParams().width = sizePx25;
                layout.requestLayout();

            } else {
                // Grey icon from the same index.
                int greyIconRes = greyFaceIcons[i];

                int sizePx18 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
                int sizePx25 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());

                imageView.setImageDrawable(DrawableLoader.getDrawable(this, greyIconRes));
                imageView.getLayoutParams().height = sizePx18;
                imageView.getLayoutParams().width = sizePx18;
                imageView.requestLayout();

                textView.setTextColor(getResources().getColor(R.color.grey_400));
                textView.setTypeface(textView.getTypeface(), Typeface.NORMAL);

                layout.getLayoutParams().width = sizePx25;
                layout.requestLayout();
            }
        }
    }

    /**
     * Shared configuration for the three count charts: white background, no description, dragging
     * without pinch scaling, a custom marker, no right axis and x labels at the bottom. The
     * formatter passed in maps each bar x to its label list, so it must read the same list its
     * loader fills.
     */
    private void setupBarChart(BarChart chart, IndexAxisValueFormatter formatter) {
        chart.setBackgroundColor(Color.WHITE);
        chart.getDescription().setEnabled(false);
        chart.setTouchEnabled(true);
        chart.setDrawGridBackground(false);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(false);

        MarkerView marker = new CustomMarkerView(this, R.layout.custom_marker_view_layout);
        chart.setMarker(marker);

        chart.setExtraTopOffset(4f);
        chart.getAxisRight().setEnabled(false);

        chart.getXAxis().setTextSize(12f);
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getAxisLeft().setTextSize(12f);
        // The formatter receives the bar x value; casting it to int gives the label list index.
        chart.getXAxis().setValueFormatter(formatter);
    }

    /**
     * Same base setup as setupBarChart, without the extra top offset, plus an x formatter over
     * mainLabels and three dashed limit lines on the left axis labelled 240p, 480p and 720p.
     */
    private void setupMainChart(BarChart chart) {
        chart.setBackgroundColor(Color.WHITE);
        chart.getDescription().setEnabled(false);
        chart.setTouchEnabled(true);
        chart.setDrawGridBackground(false);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(false);

        MarkerView marker = new CustomMarkerView(this, R.layout.custom_marker_view_layout);
        chart.setMarker(marker);

        chart.getAxisRight().setEnabled(false);

        chart.getXAxis().setTextSize(12f);
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getAxisLeft().setTextSize(12f);
        // Looks up mainLabels by bar index; renderMainChart fills it in bar order.
        chart.getXAxis().setValueFormatter(new IndexAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return mainLabels.get((int) value);
            }
        });

        // Limit line heights come from a comma-separated string supplied by ConnectionChecker; the
        // first three values are used in order for 240p, 480p and 720p.
        LimitLine l240 = null, l480 = null, l720 = null;
        float[] val;
        String levelStr = new ConnectionChecker().getBandwidthLevels();
        try {
            String[] strArr = levelStr.split(",");
            // A null string, a value that is not a float, or fewer than three values makes this
            // block throw, and the catch falls back to the built-in values.
            val = new float[strArr.length];

            for (int i = 0; i < strArr.length; i++)
                val[i] = Float.parseFloat(strArr[i]);

            l240 = new LimitLine(val[0], "240p");
            l480 = new LimitLine(val[1], "480p");
            l720 = new LimitLine(val[2], "720p");
        } catch (Exception e) {
            // Reported, then the fallback values are used so the chart still gets all three lines.
            CrashReporter.reportException("GN_CameraHealth_Act", e);

            // default level
            val = new float[]{0.08f, 0.22f, 0.32f, 0.34f};
            l240 = new LimitLine(val[0], "240p");
            l480 = new LimitLine(val[1], "480p");
            l720 = new LimitLine(val[2], "720p");
        }

        // Each line is 2 wide with dashes of 10 on and 10 off, its label at the top right and its
        // own colour.
        l240.setLineWidth(2f);
        l240.enableDashedLine(10f, 10f, 0f);
        l240.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
        l240.setTextSize(12f);
        l240.setLineColor(getResources().getColor(R.color.amber_700));

        l480.setLineWidth(2f);
        l480.enableDashedLine(10f, 10f, 0f);
        l480.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
        l480.setTextSize(12f);
        l480.setLineColor(getResources().getColor(R.color.Red_warn));

        l720.setLineWidth(2f);
        l720.enableDashedLine(10f, 10f, 0f);
        l720.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
        l720.setTextSize(12f);
        l720.setLineColor(getResources().getColor(R.color.main_blue_color));

        // Lines are drawn above the bars so tall bars do not cover them.
        chart.getAxisLeft().setDrawLimitLinesBehindData(false);
        chart.getAxisLeft().addLimitLine(l240);
        chart.getAxisLeft().addLimitLine(l480);
        chart.getAxisLeft().addLimitLine(l720);
    }

    /**
     * Hides the no-data text and shows the status face row; called from renderMainChart once a
     * record is drawn.
     */
    private void showData() {
        if (noDataView != null) {
            noDataView.setVisibility(View.GONE);
        }
        if (statusGroup != null) {
            statusGroup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies each of the four extras into its field and removes it from the intent, or sets the
     * field to null when the extra is absent. Reading the same Intent object again therefore sets
     * the fields to null. A null intent leaves all four fields unchanged.
     */
    private void readIntentExtras(Intent intent) {
        if (intent != null) {
            // Read then removed; the same pattern repeats for the other three keys.
            if (intent.hasExtra("CAMERA_HEALTH_MAC")) {
                macAddress = intent.getStringExtra("CAMERA_HEALTH_MAC");
                intent.removeExtra("CAMERA_HEALTH_MAC");
            } else {
                macAddress = null;
            }

            if (intent.hasExtra("CAMERA_HEALTH_APP_CODE")) {
                appCode = intent.getStringExtra("CAMERA_HEALTH_APP_CODE");
                intent.removeExtra("CAMERA_HEALTH_APP_CODE");
            } else {
                appCode = null;
            }

            if (intent.hasExtra("CAMERA_HEALTH_SDKVERSION")) {
                sdkVersion = intent.getStringExtra("CAMERA_HEALTH_SDKVERSION");
                intent.removeExtra("CAMERA_HEALTH_SDKVERSION");
            } else {
                sdkVersion = null;
            }


            if (intent.hasExtra("CAMERA_HEALTH_DEVICENAME")) {
                deviceName = intent.getStringExtra("CAMERA_HEALTH_DEVICENAME");
                intent.removeExtra("CAMERA_HEALTH_DEVICENAME");
            } else {
                deviceName = null;
            }
        }
    }

    /**
     * Fetches the CameraHealthData record for this user and MAC and renders it. When the c() check
     * fails or i(CameraHealthData.class) returns null, the no-data state and a long toast are
     * shown, but onSuccess is still reported so the remaining charts load; only missing ids, a
     * database error or a finishing activity report failure.
     */
    private void loadMainChart(final LoadCallback callback) {
        String uid = new AccountStore(this).getUserId();
        if (uid == null || macAddress == null) {
            callback.onFailure(new NullPointerException());
            return;
        }

        new DatabaseHelper().getCameraHealth(uid, macAddress, new DatabaseCallback() {

            @Override
            public void onError(DatabaseError error) {
                CrashReporter.reportError("GN_CameraHealth_Act", error.toException());
                callback.onFailure(error.toException());
            }

            @Override
            public void onData(a_2 snapshot) {
                if (isFinishing() || isDestroyed()) {
                    callback.onFailure(null);
                    return;
                }

                // noDataView is hidden once the check passes; showNoData below brings it back when
                // no record is read.
                if (snapshot.c()) {
                    if (noDataView != null)
                        noDataView.setVisibility(View.GONE);

                    // Exceptions thrown by renderMainChart, such as a bad number in the record,
                    // are not caught in this method.
                    CameraHealthData data = snapshot.i(CameraHealthData.class);
                    if (data != null) {
                        renderMainChart(mainChart, data);

                        if (chartGroup != null) {
                            chartGroup.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // The status row is hidden and the chart stays as reload cleared it.
                        showNoData();

                        if (!isFinishing() && !isDestroyed())
                            Toast.makeText(Camera_Health_Analysis_Activity.this, R.string.camerahealth_nodata_message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    showNoData();
                    if (!isFinishing() && !isDestroyed())
                        Toast.makeText(Camera_Health_Analysis_Activity.this, R.string.camerahealth_nodata_message, Toast.LENGTH_LONG).show();
                }

                // Success is reported after a drawn chart and after the no-data state alike.
                callback.onSuccess();
            }
        });
    }

    /**
     * Builds the screen in a fixed order: extras and saved state, the close receiver, views, tip
     * rows, the refresh layout and charts, then ads, and reload last, because reload and the
     * loaders read the fields assigned above.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.attach(this);
        
        AppLog.log("GN_CameraHealth_Act", "onCreate()");
        // Set before any view work, so isResumed is true while the screen is being built.
        resumed = true;

        setContentView(R.layout.activity_camera_health_layout);
        setTitle(R.string.Nav_camera_health);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        AppHelper.init(this);

        readIntentExtras(getIntent());
        // The bundle is used only when the intent supplied no MAC; then all four fields come from
        // it, replacing whatever the intent gave.
        if (savedInstanceState != null && macAddress == null) {
            macAddress = savedInstanceState.getString("CAMERA_HEALTH_MAC");
            appCode = savedInstanceState.getString("CAMERA_HEALTH_APP_CODE");
            sdkVersion = savedInstanceState.getString("CAMERA_HEALTH_SDKVERSION");
            deviceName = savedInstanceState.getString("CAMERA_HEALTH_DEVICENAME");
        }

        // The registry is created once and reused; closeReceiver acts only on the
        // CAM_HEALTH_ACT_CLOSE action.
        if (receiverRegistry == null) {
            receiverRegistry = new ReceiverRegistry();
        }
        receiverRegistry.register(this, closeReceiver);

        VerticalTextView vertical = new VerticalTextView(this);

        adView = findViewById(R.id.adView_camera_health_activity);
        adView.setVisibility(View.GONE);

        ImageView imgVeryBad = findViewById(R.id.imageView_camera_health_very_bad);
        ImageView imgBad = findViewById(R.id.imageView_camera_health_bad);
        ImageView imgNormal = findViewById(R.id.imageView_camera_health_normal);
        ImageView imgGood = findViewById(R.id.imageView_camera_health_good);
        ImageView imgVeryGood = findViewById(R.id.imageView_camera_health_very_good);


        TextView textVeryBad = findViewById(R.id.textView_network_status_very_bad);
        TextView textBad = findViewById(R.id.textView_network_status_bad);
        TextView textNormal = findViewById(R.id.textView_network_status_normal);
        TextView textGood = findViewById(R.id.textView_network_status_good);
        TextView textVeryGood = findViewById(R.id.textView_network_status_very_good);

        // deviceName is appended to the device_name_info text; a null name leaves just that text.
        deviceNameView = findViewById(R.id.textView_camera_health_device_name);
        String deviceInfo = getString(R.string.device_name_info);
        if (deviceName != null) {
            deviceInfo += deviceName;
        }
        deviceNameView.setText(deviceInfo);

        noDataView = findViewById(R.id.textView_camera_health_no_data);
        // Initial state: no-data text shown, while the connection line, status row and tips card
        // stay hidden until the loaders decide otherwise.
        noDataView.setVisibility(View.VISIBLE);
        networkTypeView = findViewById(R.id.textView_camera_health_networktype);
        networkTypeView.setVisibility(View.GONE);

        chartGroup = findViewById(R.id.linearlayout_cardview_group);
        statusGroup = findViewById(R.id.linearlayout_camera_health_status);
        statusGroup.setVisibility(View.GONE);

        tipsCard = findViewById(R.id.cardview_tips_betterperf);
        tipsCard.setVisibility(View.GONE);

        keepScreenOnTip = findViewById(R.id.relativeLayout_better_perf_tips_keepscreenon);
        // Each tip row opens an explanation dialog; any dialog already open is dismissed first, so
        // at most one is held in tipsDialog, which onDestroy dismisses.
        keepScreenOnTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tipsDialog != null && tipsDialog.isShowing())
                    tipsDialog.dismiss();

                // The old reference is dropped before a new dialog is built for this row.
                tipsDialog = null;

                tipsDialog = new DialogHelper(Camera_Health_Analysis_Activity.this);
                tipsDialog.setTitle(R.string.better_perf_tips_keepscreenon2);
                tipsDialog.setContent(R.string.better_perf_tips_keepscreenon3);
                tipsDialog.setConfirmClickListener(new SweetDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetDialog sDialog) {
                        sDialog.dismiss();
                    }
                });
                tipsDialog.show();
            }
        });
        // A setting from AppUtils can hide this row from the start; updateTipIcons may show it
        // again when the tips load.
        if (AppUtils.isKeepScreenOnTipHidden()) {
            keepScreenOnTip.setVisibility(View.GONE);
        }

        backgroundTip = findViewById(R.id.relativeLayout_better_perf_tips_backgroundrestriction);
        backgroundTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tipsDialog != null && tipsDialog.isShowing())
                    tipsDialog.dismiss();

                tipsDialog = null;

                tipsDialog = new DialogHelper(Camera_Health_Analysis_Activity.this);
                tipsDialog.setTitle(R.string.better_perf_tips_backgroundrestriction2);
                tipsDialog.setContent(R.string.better_perf_tips_backgroundrestriction3);
                tipsDialog.setConfirmClickListener(new SweetDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetDialog sDialog) {
                        sDialog.dismiss();
                    }
                });
                tipsDialog.show();
            }
        });

        batteryOptTip = findViewById(R.id.relativeLayout_better_perf_tips_battoptimization);
        batteryOptTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tipsDialog != null && tipsDialog.isShowing())
                    tipsDialog.dismiss();

                tipsDialog = null;

                tipsDialog = new DialogHelper(Camera_Health_Analysis_Activity.this);
                tipsDialog.setTitle(R.string.better_perf_tips_battoptimization2);
                tipsDialog.setContent(R.string.better_perf_tips_battoptimization3);
                tipsDialog.setConfirmClickListener(new SweetDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetDialog sDialog) {
                        sDialog.dismiss();
                    }
                });
                tipsDialog.show();
            }
        });

        overlayTip = findViewById(R.id.relativeLayout_better_perf_tips_screenoverlay);
        overlayTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tipsDialog != null && tipsDialog.isShowing())
                    tipsDialog.dismiss();

                tipsDialog = null;

                tipsDialog = new DialogHelper(Camera_Health_Analysis_Activity.this);
                tipsDialog.setTitle(R.string.better_perf_tips_screenoverlay2);
                tipsDialog.setContent(R.string.better_perf_tips_screenoverlay3);
                tipsDialog.setConfirmClickListener(new SweetDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetDialog sDialog) {
                        sDialog.dismiss();
                    }
                });
                tipsDialog.show();
            }
        });

        notificationTip = findViewById(R.id.relativeLayout_better_perf_tips_notification);
        notificationTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tipsDialog != null && tipsDialog.isShowing())
                    tipsDialog.dismiss();

                tipsDialog = null;

                tipsDialog = new DialogHelper(Camera_Health_Analysis_Activity.this);
                tipsDialog.setTitle(R.string.better_perf_tips_notification2);
                tipsDialog.setContent(R.string.better_perf_tips_notification3);
                tipsDialog.setConfirmClickListener(new SweetDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetDialog sDialog) {
                        sDialog.dismiss();
                    }
                });
                tipsDialog.show();
            }
        });

        keepScreenOnIcon = findViewById(R.id.imageView_better_perf_tips_keepscreenon);
        batteryOptIcon = findViewById(R.id.imageView_better_perf_tips_battoptimization);
        backgroundIcon = findViewById(R.id.imageView_better_perf_tips_backgroundrestriction);
        overlayIcon = findViewById(R.id.imageView_better_perf_tips_screenoverlay);
        notificationIcon = findViewById(R.id.imageView_better_perf_tips_notification);

        ImageView screenOnNext = findViewById(R.id.imageView_better_perf_tips_keepscreenon_next);
        ImageView battOptNext = findViewById(R.id.imageView_better_perf_tips_battoptimization_next);
        ImageView overlayNext = findViewById(R.id.imageView_better_perf_tips_screenoverlay_next);
        ImageView notiNext = findViewById(R.id.imageView_better_perf_tips_notification_next);

        // The four colours cycle in the spinner while a reload runs.
        refreshLayout = findViewById(R.id.swipeRefreshLayout_camerahealth);
        refreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
        // A swipe reruns reload with the current macAddress field, so a MAC delivered by
        // onNewIntent is used here.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                reload(macAddress);
            }
        });

        // Charts are configured before reload so their formatters and limit lines exist when data
        // arrives.
        mainChart = (BarChart) findViewById(R.id.chart_camerahealth);
        setupMainChart(mainChart);
        mainChart.notifyDataSetChanged();
        mainChart.invalidate();

        wifiChart = (BarChart) findViewById(R.id.chart_camerahealth_wifi);
        // Anonymous formatter reads wifiLabels at the bar index; the doze and memory charts below
        // follow the same pattern with their own lists.
        setupBarChart(wifiChart, new IndexAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return wifiLabels.get((int) value);
            }
        });
        wifiChart.notifyDataSetChanged();
        wifiChart.invalidate();

        dozeChart = (BarChart) findViewById(R.id.chart_camerahealth_doze);
        setupBarChart(dozeChart, new IndexAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return dozeLabels.get((int) value);
            }
        });
        dozeChart.notifyDataSetChanged();
        dozeChart.invalidate();

        memoryChart = (BarChart) findViewById(R.id.chart_camerahealth_memory);
        setupBarChart(memoryChart, new IndexAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return memoryLabels.get((int) value);
            }
        });
        memoryChart.notifyDataSetChanged();
        memoryChart.invalidate();

        // Ad loading runs separately from reload and does not touch the spinner.
        loadAd();

        // First load for the MAC from the intent or bundle; a null MAC only stops the spinner.
        reload(macAddress);
    }

    /**
     * Dismisses any open tip dialog before super.onDestroy, then detaches the refresh listener,
     * unregisters closeReceiver, destroys the ad helper and clears the static resumed flag.
     * Nulling refreshLayout makes any later reload call return at once.
     */
    @Override
    protected void onDestroy() {
        AppLog.log("GN_CameraHealth_Act", "onDestroy()");

        // Dismissed first so no dialog is left showing for a destroyed activity.
        if (tipsDialog != null && tipsDialog.isShowing())
            tipsDialog.dismiss();
        tipsDialog = null;

        super.onDestroy();

        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(null);
            refreshLayout = null;
        }

        if (receiverRegistry != null)
            receiverRegistry.unregister(this, closeReceiver);

        receiverRegistry = null;

        if (adHelper != null) {
            adHelper.destroy();
            adHelper = null;
        }

        // Cleared last so isResumed reports false after this instance is gone; a newer instance
        // sets it again in onCreate.
        resumed = false;
    }

    /**
     * Only stores the new extras; nothing reloads until the next swipe or recreation, and keys
     * absent from the new intent set their fields to null.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readIntentExtras(intent);
    }

    /**
     * The home button finishes the screen; the item is still passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppLog.log("GN_CameraHealth_Act", "onOptionsItemSelected()");

        int id = item.getItemId();

        if (id == android.R.id.home) {
            AppLog.log("GN_CameraHealth_Act", "onOptionsItemSelected() : Home Button -> finish()");
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the four fields under the same keys as the intent extras, so onCreate can restore them
     * when no MAC arrives in the intent.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("CAMERA_HEALTH_MAC", macAddress);
        outState.putString("CAMERA_HEALTH_APP_CODE", appCode);
        outState.putString("CAMERA_HEALTH_SDKVERSION", sdkVersion);
        outState.putString("CAMERA_HEALTH_DEVICENAME", deviceName);
    }

    @Override
    protected void onPause() {
        AppLog.log("GN_CameraHealth_Act", "onPause()");
        super.onPause();
    }

    /**
     * Marks the screen as resumed again; onPause leaves the flag as it is.
     */
    @Override
    protected void onResume() {
        AppLog.log("GN_CameraHealth_Act", "onResume()");
        super.onResume();
        resumed = true;
    }

    /**
     * Builds an intent for this screen from the calling device's own values: its MAC, app version
     * code, SDK level and saved device name, each as a string.
     */
    public static class IntentFactory {

        /**
         * Values are converted to strings because readIntentExtras reads them with getStringExtra.
         */
        public static Intent create(Context ctx) {
            String mac = AppUtils.getMacAddress(ctx);
            String version = String.valueOf(AppUtils.getVersionCode(ctx));
            String sdkVer = String.valueOf(AppUtils.getSdkInt());
            // Falls back to the default device name when no device_name value is stored.
            String deviceName = new AccountStore(ctx).getString("device_name", AppUtils.getDefaultDeviceName());

            Intent i = new Intent(ctx, Camera_Health_Analysis_Activity.class);
            i.putExtra("CAMERA_HEALTH_MAC", mac);
            i.putExtra("CAMERA_HEALTH_APP_CODE", version);
            i.putExtra("CAMERA_HEALTH_SDKVERSION", sdkVer);
            i.putExtra("CAMERA_HEALTH_DEVICENAME", deviceName);
            return i;
        }
    }

    /**
     * Starts this screen for any MAC with values the caller supplies, under the same extra keys
     * that readIntentExtras reads.
     */
    public static class IntentLauncher {

        /**
         * Values are passed as given; a null MAC makes the first reload stop the spinner without
         * loading.
         */
        public static void start(Context context, String macAddress, String appCode, String sdkVersion, String deviceName) {

            Intent i = new Intent(context, Camera_Health_Analysis_Activity.class);
            i.putExtra("CAMERA_HEALTH_MAC", macAddress);
            i.putExtra("CAMERA_HEALTH_APP_CODE", appCode);
            i.putExtra("CAMERA_HEALTH_SDKVERSION", sdkVersion);
            i.putExtra("CAMERA_HEALTH_DEVICENAME", deviceName);
            context.startActivity(i);
        }
    }
}

/*
 * Displays WebRTC statistics in a full-screen dialog. updateStats sorts an array of StatsReport
 * into four text blocks (outgoing video, incoming video, bandwidth estimate, active candidate
 * pair) plus a short summary of frame rate and bitrates, and writes them into TextViews looked up
 * in onCreate. The visible flag is raised by show() and dropped by dismiss(); while it is false,
 * updateStats returns at once, so reports arriving while the dialog is hidden are discarded rather
 * than written to views.
 */
package com.code.bluegeny.myhomeview.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.code.bluegeny.myhomeview.R;

import java.util.HashMap;
import java.util.Map;

import org.webrtc.StatsReport;

public class RtcInfoDialog extends Dialog {

    private String TAG = "GN_RTC_Info_Dialog";


    private TextView bweView;
    private TextView callStatsView;
    private TextView connectionView;
    private TextView videoSendView;
    private TextView videoRecvView;

    /**
     * Set only after super.show(), which runs onCreate on the first show, so whenever this is true
     * the view fields have been looked up.
     */
    private boolean visible = false;

    public RtcInfoDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //전체화면
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window features are requested before setContentView, since the platform requires feature
        // requests to come before content is set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().requestFeature(Window.FEATURE_PROGRESS);

        //layout set
        setContentView(R.layout.dialog_rtc_info);

        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, -1);
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        lp.gravity = Gravity.CENTER;
        // Clearing the blur flag keeps the content behind unblurred; the window is then stretched
        // to fill its parent in both directions.
        lp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;

        window.setAttributes(lp);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        callStatsView = (TextView) findViewById(R.id.encoder_stat_call);
        bweView = (TextView) findViewById(R.id.hud_stat_bwe);
        connectionView = (TextView) findViewById(R.id.hud_stat_connection);
        videoSendView = (TextView) findViewById(R.id.hud_stat_video_send);
        videoRecvView = (TextView) findViewById(R.id.hud_stat_video_recv);

        // Only the four detail views are shrunk to 5pt; the call summary view keeps its layout
        // text size.
        bweView.setTextSize(TypedValue.COMPLEX_UNIT_PT,5);
        connectionView.setTextSize(TypedValue.COMPLEX_UNIT_PT,5);
        videoSendView.setTextSize(TypedValue.COMPLEX_UNIT_PT,5);
        videoRecvView.setTextSize(TypedValue.COMPLEX_UNIT_PT,5);

    }

    @Override
    public void show() {
        super.show();
        visible = true;
    }

    /**
     * Flattens the report's values into a name to value map; if a name repeats, the later value
     * overwrites the earlier one.
     */
    private Map<String, String> parseReport(StatsReport report) {
        Map<String, String> reportMap = new HashMap<String, String>();
        for (StatsReport.Value value : report.values) {
            String name = value.name;
            reportMap.put(name, value.value);
        }
        return reportMap;
    }

    public void updateStats(StatsReport[] reports) {
        if(!visible) return;

        StringBuilder stats = new StringBuilder(128);
        StringBuilder bweStat = new StringBuilder();
        StringBuilder connectionStat = new StringBuilder();
        StringBuilder videoSendStat = new StringBuilder();
        StringBuilder videoRecvStat = new StringBuilder();

        String fps = null;
        String targetBitrate = null;
        String actualBitrate = null;
        // The else-if chain puts each report in at most one block, testing send ssrc, then receive
        // ssrc, then the bweforvideo id, then candidate pairs; any other report is ignored.
        for (StatsReport report : reports) {

            //RtpSender
            if (report.type.equals("ssrc") && report.id.contains("ssrc") && report.id.contains("send")) {
                // Send video Statistics
                Map<String, String> reportMap = parseReport(report);
                // Only a send report whose googTrackId contains ARDAMSv0 is listed and supplies
                // fps; a send report without that id is skipped whole.
                String trackId = reportMap.get("googTrackId");
                if (trackId != null && trackId.contains("ARDAMSv0")) {
                    fps = reportMap.get("googFrameRateSent");

                    videoSendStat.append(report.id +"\n");
                    for (StatsReport.Value value : report.values) {
                        // replace removes every occurrence of goog, so googFrameRateSent=30 is
                        // shown as FrameRateSent=30.
                        String name = value.name.replace("goog", "");
                        videoSendStat.append(name + "="  + value.value).append("\n");
                    }
                }
            }

            //RtpReceiver
            else if (report.type.equals("ssrc") && report.id.contains("ssrc") && report.id.contains("recv")) {
                // Receive video Statistics
                Map<String, String> reportMap = parseReport(report);
                // A receive report is listed only if it has a googFrameWidthReceived value.
                String frameWidth = reportMap.get("googFrameWidthReceived");
                if (frameWidth != null) {

                    videoRecvStat.append( report.id+"\n");
                    for (StatsReport.Value value : report.values) {
                        String name = value.name.replace("goog", "");
                        videoRecvStat.append( name +"=" + value.value).append("\n");
                    }
                }
            }

            //BWE
            else if (report.id.equals("bweforvideo")) {
                // Get BWE statistics.
                Map<String, String> reportMap = parseReport(report);
                targetBitrate = reportMap.get("googTargetEncBitrate");
                // Both bitrates are overwritten by each bweforvideo report, becoming null if that
                // report lacks the key.
                actualBitrate = reportMap.get("googActualEncBitrate");

                bweStat.append( report.id+"\n");
                for (StatsReport.Value value : report.values) {
                    // Also drops Available, so googAvailableSendBandwidth becomes
                    // AvailableSendBandwidth and then SendBandwidth.
                    String name = value.name.replace("goog", "").replace("Available", "");
                    bweStat.append( name + "="+value.value).append("\n");
                }

            }
            else if (report.type.equals("googCandidatePair")) {
                Map<String, String> reportMap = parseReport(report);
                String activeConnection = reportMap.get("googActiveConnection");
                // Only a pair whose googActiveConnection is the string true is listed; if several
                // are, their blocks follow one another.
                if (activeConnection != null && activeConnection.equals("true")) {

                    connectionStat.append(report.id+"\n");
                    for (StatsReport.Value value : report.values) {
                        String name = value.name.replace("goog", "");
                        connectionStat.append(name + "="+value.value).append("\n");
                    }

                    String localIp= connectionStat.toString();
                }
            }
        }

        // All four blocks are replaced on every call, so a category with no matching report in
        // this batch shows empty text.
        bweView.setText(bweStat.toString());
        connectionView.setText(connectionStat.toString());
        videoSendView.setText(videoSendStat.toString());
        videoRecvView.setText(videoRecvStat.toString());

        // A summary line appears only for a value found in this batch; with none, the call view is
        // set to an empty string.
        if (fps != null) {
            stats.append("Fps:  ").append(fps).append("\n");
        }
        if (targetBitrate != null) {
            stats.append("Target BR: ").append(targetBitrate).append("\n");
        }
        if (actualBitrate != null) {
            stats.append("Actual BR: ").append(actualBitrate).append("\n");
        }

        callStatsView.setText(stats.toString());
    }

    @Override
    public void dismiss() {
        super.dismiss();
        visible = false;
    }
}

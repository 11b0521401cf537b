package com.code.bluegeny.myhomeview.ezRTC;

import org.webrtc.StatsReport;

/**
 * Polls the session's stats through StatsCollector and hands each interval on to the viewer:
 * the raw reports, and a ConnectionInfo with ratings whose averages run over the whole session.
 * Both callbacks come on the session's executor, not the UI thread.
 */
public class RtcStatsMonitor implements StatsCollector.StatsListener {

    public interface StatsListener {
        void onStatsReport(StatsReport[] reports);

        void onConnectionInfo(ConnectionInfo info);
    }

    private StatsCollector collector;
    private StatsListener listener;

    private int samples = 0;
    private float rttSum = 0;
    private float frameSum = 0;
    private float summarySum = 0;

    public RtcStatsMonitor(RtcSession session) {
        collector = new StatsCollector(session);
        collector.setListener(this);
    }

    public void setListener(StatsListener listener) {
        this.listener = listener;
    }

    /** Polls every intervalMs (at least 2000). The averages carry on across pause and start. */
    public void start(long intervalMs) {
        if (collector != null) {
            collector.start(intervalMs);
        }
    }

    public void pause() {
        if (collector != null) {
            collector.stop();
        }
    }

    public void release() {
        listener = null;
        if (collector != null) {
            collector.stop();
            // A poll still under way then finds no listener and posts nothing.
            collector.setListener(null);
            collector.detach();
            collector = null;
        }
    }

    @Override
    public void onStatsReport(WebRtcStats stats) {
        StatsListener l = listener;
        if (l == null) {
            return;
        }
        WeightedValue rtt = stats.getRttRating();
        WeightedValue frame = stats.getRemoteVideoRating();
        int summaryLevel = Math.max(rtt.getCount(), frame.getCount());

        samples++;
        rttSum += rtt.getWeight();
        frameSum += frame.getWeight();
        summarySum += summaryLevel;

        l.onConnectionInfo(new ConnectionInfo(stats,
                new ConnectionInfo.Rating(rtt.getCount(), rttSum / samples),
                new ConnectionInfo.Rating(frame.getCount(), frameSum / samples),
                new ConnectionInfo.Rating(summaryLevel, summarySum / samples)));
    }

    @Override
    public void onRawReports(StatsReport[] reports) {
        StatsListener l = listener;
        if (l != null) {
            l.onStatsReport(reports);
        }
    }
}

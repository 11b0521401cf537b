/*
 * Polls a session's peer connection for stats on a timer and turns each result into a WebRtcStats
 * snapshot for a listener. start schedules StatsTask, and each tick calls getStats with this
 * object as the observer. onComplete picks out the active candidate pair, RTT, frame sizes and
 * rates, available bandwidth, and cumulative packet counters for each audio and video stream. Loss
 * per interval is the difference from the counters kept from the previous tick, scaled to 0–255.
 * Results are posted to the session's executor. stop cancels the timer, and detach cuts off the
 * session so later ticks request nothing and deliver nothing.
 */
package com.code.bluegeny.myhomeview.ezRTC;

import java.util.Timer;
import java.util.TimerTask;

public class StatsCollector implements org.webrtc.StatsObserver {
    public interface StatsListener {
        public void onStatsReport(WebRtcStats stats);
        public void onRawReports(org.webrtc.StatsReport[] reports);
    }

    /**
     * Read when a result is ready; while it is null, results are computed but not delivered.
     */
    private StatsListener listener;

    /**
     * Cumulative totals from the previous stats round, used as the baseline for the next
     * interval's loss. start zeroes them, so the first interval is measured from zero.
     */
    private int prevVideoSendPackets = 0;
    private int prevVideoSendLost = 0;
    private int prevAudioSendPackets = 0;
    private int prevAudioSendLost = 0;
    private int prevVideoRecvPackets = 0;
    private int prevVideoRecvLost = 0;
    private int prevAudioRecvPackets = 0;
    private int prevAudioRecvLost = 0;

    /**
     * Read from the timer thread and from onComplete; detach sets it to null.
     */
    private RtcSession connection = null;
    /**
     * At most one live timer; start cancels the old one before making another.
     */
    private Timer timer = null;

    public StatsCollector(RtcSession connection) {
        this.connection = connection;
    }

    public void setListener(StatsListener l) {
        this.listener = l;
    }

    // Public
    public void start(long interval) {
        // Without this, a restart would leave two tasks polling, both updating the shared baseline
        // counters.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        //Interval min value: 2000ms
        if(interval < 2000) {
            // For example, start(500) polls every 2000 ms, and the first poll comes one interval
            // after start, not at once.
            interval = 2000;
        }
        // clear previous values
        prevVideoSendPackets = 0;
        prevVideoSendLost = 0;
        prevAudioSendPackets = 0;
        prevAudioSendLost = 0;
        prevVideoRecvPackets = 0;
        prevVideoRecvLost = 0;
        prevAudioRecvPackets  = 0;
        prevAudioRecvLost  = 0;

        // java.util.Timer runs its tasks on its own background thread, which cancel stops.
        timer = new Timer();
        StatsTask st = new StatsTask();
        timer.scheduleAtFixedRate(st, interval, interval);
    }

    public void stop() {
        // The baseline counters are kept, and the next start resets them.
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * The timer is not cancelled; its ticks skip the request while connection is null.
     */
    public void detach() {
        // gives up control over connection.
        // no further action is available with connection
        this.connection = null;
    }

    @Override
    public void onComplete(org.webrtc.StatsReport[] reports) {
        org.webrtc.StatsReport report;
        String localCandidateType = "";
        String remoteCandidateType = "";
        String localAddress = "";
        String remoteAddress = "";
        String bytesSent = "";
        String bytesReceived = "";
        String codecName = "";
        // Starts as "0" so parseInt succeeds when a pair carries no googRtt.
        String rtt = "0";
        org.webrtc.StatsReport.Value[] values;
        org.webrtc.StatsReport.Value v;
        int i, j;
        boolean bActiveConnection;
        boolean bAudio;

        int videoSendPackets;
        int videoSendLost;
        int audioSendPackets;
        int audioSendLost;
        int videoRecvPackets;
        int videoRecvLost;
        int audioRecvPackets;
        int audioRecvLost;

        videoSendPackets = 0;
        videoSendLost = 0;
        audioSendPackets = 0;
        audioSendLost = 0;
        videoRecvPackets = 0;
        videoRecvLost = 0;
        audioRecvPackets = 0;
        audioRecvLost = 0;

        // Fields not found in this round keep the WebRtcStats defaults of empty strings and zeros.
        final WebRtcStats stats = new WebRtcStats();

        for (i = 0; i < reports.length; i++) {
            report = reports[i];
            if(report.type.equals("googCandidatePair")) {
                // Values are reset per pair. Because this loop does not stop early, a later active
                // pair would overwrite an earlier one in stats.
                bActiveConnection = false;
                localCandidateType = "";
                remoteCandidateType = "";
                rtt = "0";
                localAddress = "";
                remoteAddress = "";
                bytesReceived = "";
                bytesSent = "";
                values = report.values;

                for (j = 0; j < values.length; j++) {
                    v = values[j];
                    if (v.name.equals("googActiveConnection")) {
                        if(v.value.equals("true")) {
                            bActiveConnection = true;
                        }
                    }
                    else if (v.name.equals("googLocalCandidateType")) {
                        localCandidateType = v.value;
                    }
                    else if (v.name.equals("googRemoteCandidateType")) {
                        remoteCandidateType = v.value;
                    }
                    else if (v.name.equals("googRtt")) {
                        rtt = v.value;
                    }
                    else if (v.name.equals("googLocalAddress")) {
                        localAddress = v.value;
                    }
                    else if (v.name.equals("googRemoteAddress")) {
                        remoteAddress = v.value;
                    }
                    else if (v.name.equals("bytesReceived")) {
                        bytesReceived = v.value;
                    }
                    else if (v.name.equals("bytesSent")) {
                        bytesSent = v.value;
                    }
                }
                if(bActiveConnection) {
                    stats.setLocalCandidateType(localCandidateType);
                    stats.setRemoteCandidateType(remoteCandidateType);
                    stats.setLocalAddress(localAddress);
                    stats.setRemoteAddress(remoteAddress);
                    stats.setBytesSent(bytesSent);
                    stats.setBytesReceived(bytesReceived);
                    stats.setRtt(Integer.parseInt(rtt));
                }
            }
            else if(report.type.equals("ssrc")) {
                // A send stream counts as audio unless it reports a sent frame width.
                bAudio = true;
                int packetsSent = 0;
                int packetsLost = 0;

                // An ssrc report whose id ends in "send" is an outgoing stream; any other is
                // incoming.
                if(report.id.endsWith("send")) {
                    values = report.values;

                    for (j = 0; j < values.length; j++) {
                        v = values[j];
                        if(v.name.equals("googFrameWidthSent")) {
                            bAudio = false;
                            stats.setLocalFrameWidth(Integer.parseInt(v.value));
                        }
                        else if(v.name.equals("googFrameHeightSent")) {
                            stats.setLocalFrameHeight(Integer.parseInt(v.value));
                        }
                        else if(v.name.equals("googFrameRateSent")) {
                            stats.setLocalFrameRate(Integer.parseInt(v.value));
                        }
                        else if(v.name.equals("packetsSent")) {
                            // The code treats these counts as running totals, since the loss step
                            // below subtracts the previous round's values.
                            packetsSent = Integer.parseInt(v.value);
                        }
                        else if(v.name.equals("packetsLost")) {
                            packetsLost = Integer.parseInt(v.value);
                        }
                        else if(v.name.equals("googCodecName")) {
                            codecName = v.value;
                        }

                    }
                    // With several send streams of one kind, the last one read sets the counters.
                    if(bAudio) {
                        audioSendLost = packetsLost;
                        audioSendPackets = packetsSent;
                    }
                    else {
                        videoSendLost = packetsLost;
                        videoSendPackets = packetsSent;
                    }

                }
                else {
                    bAudio = true;
                    int frameSizeChecker =0;
                    values = report.values;

                    for (j = 0; j < values.length; j++) {
                        v = values[j];
                        if (v.name.equals("audioOutputLevel")) {
                            continue;
                        }
                        if (v.name.equals("mediaType")) {
                            if(v.value.equals("video")) {
                                bAudio = false;
                                continue;
                            }
                        }
                        else if(v.name.equals("googCodecName")) {
                            codecName = v.value;
                        }
                        else if(v.name.equals("googFrameWidthReceived")) {
                            stats.setRemoteFrameWidth(Integer.parseInt(v.value));
                            frameSizeChecker = 1;
                        }
                        else if(v.name.equals("googFrameHeightReceived")) {
                            stats.setRemoteFrameHeight(Integer.parseInt(v.value));

                        }
                        else if(v.name.equals("googFrameRateReceived")) {
                            stats.setRemoteFrameRate(Integer.parseInt(v.value));
                        }
                        else if(v.name.equals("packetsReceived")) {
                            // On the receive side, packetsSent holds the received packet count,
                            // which becomes the receive total below.
                            packetsSent = Integer.parseInt(v.value);
                        }
                        else if(v.name.equals("packetsLost")) {
                            packetsLost = Integer.parseInt(v.value);
                        }
                    }
                    // A receive stream counts as video only if it reported a received frame width;
                    // otherwise its counters go to audio.
                    if(frameSizeChecker !=0) {
                        bAudio = false;
                    } else
                        bAudio = true;

                    if(bAudio) {
                        audioRecvLost = packetsLost;
                        audioRecvPackets = packetsSent;
                    }
                    else {
                        videoRecvLost = packetsLost;
                        videoRecvPackets = packetsSent;

                    }
                }
            }
            // Checked for every report; a VideoBwe report carries the available send and receive
            // bandwidth.
            if (report.type.equals("VideoBwe")) {
                values = report.values;
                for (j = 0; j < values.length; j++) {
                    v = values[j];
                    if (v.name.equals("googAvailableSendBandwidth")) {
                        stats.setAvailableSendBandwidth(Integer.parseInt(v.value));
                    }
                    else if (v.name.equals("googAvailableReceiveBandwidth")) {
                        stats.setAvailableReceiveBandwidth(Integer.parseInt(v.value));
                    }
                }
            }
        }

        // lost_diff / packets_diff * 255

        int diff_lost_packets = (videoSendLost - prevVideoSendLost);
        int diff_send_packets = (videoSendPackets - prevVideoSendPackets);

        float fraction_lost = 0;
        // If no packets moved since the last round, the fraction stays 0, which avoids dividing by
        // zero. Example: previous totals of 1000 sent and 10 lost, now 1200 and 14, give 4 / 200 ×
        // 255 = 5.1. A stream missing from this round counts as 0, so its difference, and the
        // fraction, can be negative.
        if(diff_send_packets!=0)
        {
            float value = (((float)diff_lost_packets * (1.0f)) / (diff_send_packets *1.0f)) * 255;
            fraction_lost = value;
        }

        stats.setLocalVideoFractionLost(fraction_lost);

        // Same calculation for outgoing audio.
        diff_lost_packets = (audioSendLost - prevAudioSendLost);
        diff_send_packets = (audioSendPackets - prevAudioSendPackets);

        fraction_lost = 0;
        if(diff_send_packets!=0)
        {
            float value = (((float)diff_lost_packets * (1.0f)) / (diff_send_packets *1.0f)) * 255;
            fraction_lost = value;
        }
        stats.setLocalAudioFractionLost(fraction_lost);

        // The receive side uses packets received in place of packets sent.
        diff_lost_packets = (videoRecvLost - prevVideoRecvLost);
        diff_send_packets = (videoRecvPackets - prevVideoRecvPackets);
        fraction_lost = 0;
        if(diff_send_packets!=0)
        {
            float value = (((float)diff_lost_packets * (1.0f)) / (diff_send_packets *1.0f)) * 255;
            fraction_lost = value;
        }
        stats.setRemoteVideoFractionLost(fraction_lost);

        diff_lost_packets = (audioRecvLost - prevAudioRecvLost);
        diff_send_packets = (audioRecvPackets - prevAudioRecvPackets);
        fraction_lost = 0;
        if(diff_send_packets!=0)
        {
            float value = (((float)diff_lost_packets * (1.0f)) / (diff_send_packets *1.0f)) * 255;
            fraction_lost = value;
        }
        stats.setRemoteAudioFractionLost(fraction_lost);

        // Saved only after all four fractions have used the old values, so this round's totals
        // become the next baseline.
        prevVideoSendPackets = videoSendPackets;
        prevVideoSendLost = videoSendLost ;
        prevAudioSendPackets = audioSendPackets;
        prevAudioSendLost = audioSendLost;
        prevVideoRecvPackets = videoRecvPackets;
        prevVideoRecvLost = videoRecvLost;
        prevAudioRecvPackets = audioRecvPackets;
        prevAudioRecvLost  = audioRecvLost;

        // Copied to a local so a detach on another thread cannot null it between the check and the
        // use.
        final RtcSession conn = this.connection;
        if(this.listener != null && conn != null) {
            // Both callbacks are handed to the session's executor together: first the snapshot,
            // then the raw reports array passed in.
            conn.executor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onStatsReport(stats);
                    listener.onRawReports(reports);
                }
            });
        }
    }

    /**
     * An inner class, so it reads the collector's current connection on every tick.
     */
    public class StatsTask extends TimerTask {
        @Override
        public void run() {
            // A local copy for the same reason as in onComplete; a detached session, or one with
            // no peer connection, skips the request.
            RtcSession conn = connection;
            if(conn != null && conn.getPeerConnection()!=null)
            conn.getPeerConnection().getStats(StatsCollector.this, null);
        }
    }
}

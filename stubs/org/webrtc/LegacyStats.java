// Part of the org.webrtc stand-in (Android WebRTC's legacy getStats): turns webrtc-java's standard
// statistics (RTCStatsReport) into the legacy StatsReports that Android WebRTC's
// PeerConnection.getStats(StatsObserver, track) gives, with the "goog" names and values:
// - type "googCandidatePair", id "Conn-<pair id>", one per candidate pair: googActiveConnection
//   (the transport's selected pair), googLocalCandidateType / googRemoteCandidateType ("local",
//   "stun", "prflx", "relay" for host, srflx, prflx, relay; a peer-reflexive 127.0.0.1 is the
//   stand-in's loopback host candidate: "local"), googLocalAddress / googRemoteAddress
//   (ip:port), googRtt (ms), bytesSent, bytesReceived, packetsSent, packetsReceived, googTransportType;
// - type "ssrc", id "ssrc_<ssrc>_send" / "ssrc_<ssrc>_recv", one per RTP stream: ssrc, mediaType,
//   googTrackId, googCodecName, bytes and packets sent or received, packetsLost, googRtt (send), and
//   for video googFrameWidth/Height/RateSent or ...Received (whole numbers), for audio
//   audioInputLevel / audioOutputLevel (0..32767);
// - type "VideoBwe", id "bweforvideo": googAvailableSendBandwidth, googAvailableReceiveBandwidth,
//   googTargetEncBitrate, googActualEncBitrate (bits/s; the actual rate over the time since the
//   connection's last getStats).
package org.webrtc;

import dev.onvoid.webrtc.RTCStats;
import dev.onvoid.webrtc.RTCStatsReport;
import dev.onvoid.webrtc.RTCStatsType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class LegacyStats {
    private long lastVideoBytesSent = -1;
    private long lastTimeUs;

    /** The legacy reports of one standard report of this connection. */
    synchronized StatsReport[] of(RTCStatsReport report) {
        Map<String, RTCStats> all = report.getStats();
        List<StatsReport> out = new ArrayList<>();
        String selected = null;
        for (RTCStats s : all.values()) {
            if (s.getType() == RTCStatsType.TRANSPORT) selected = str(s, "selectedCandidatePairId");
        }
        double sendBandwidth = 0, receiveBandwidth = 0, targetBitrate = 0;
        long videoBytesSent = 0;
        double timeUs = report.getTimestamp();
        for (RTCStats s : all.values()) {
            Values v = new Values();
            switch (s.getType()) {
                case CANDIDATE_PAIR: {
                    RTCStats local = all.get(str(s, "localCandidateId"));
                    RTCStats remote = all.get(str(s, "remoteCandidateId"));
                    boolean active = s.getId().equals(selected);
                    v.add("googActiveConnection", Boolean.toString(active));
                    v.add("googLocalAddress", address(local));
                    v.add("googLocalCandidateType", candidateType(local));
                    v.add("googRemoteAddress", address(remote));
                    v.add("googRemoteCandidateType", candidateType(remote));
                    v.add("googRtt", Long.toString(Math.round(num(s, "currentRoundTripTime") * 1000)));
                    v.add("googTransportType", local == null ? "udp" : String.valueOf(local.getAttributes().get("protocol")));
                    v.add("bytesSent", whole(s, "bytesSent"));
                    v.add("bytesReceived", whole(s, "bytesReceived"));
                    v.add("packetsSent", whole(s, "packetsSent"));
                    v.add("packetsReceived", whole(s, "packetsReceived"));
                    out.add(new StatsReport("Conn-" + s.getId(), "googCandidatePair", s.getTimestamp() / 1000.0, v.array()));
                    if (active) {
                        sendBandwidth = num(s, "availableOutgoingBitrate");
                        receiveBandwidth = num(s, "availableIncomingBitrate");
                    }
                    break;
                }
                case OUTBOUND_RTP:
                case INBOUND_RTP: {
                    boolean send = s.getType() == RTCStatsType.OUTBOUND_RTP;
                    boolean video = "video".equals(str(s, "kind"));
                    v.add("ssrc", whole(s, "ssrc"));
                    v.add("mediaType", video ? "video" : "audio");
                    String track = str(s, "trackIdentifier");
                    RTCStats source = all.get(str(s, "mediaSourceId"));
                    if (track == null && source != null) track = str(source, "trackIdentifier");
                    if (track != null) v.add("googTrackId", track);
                    RTCStats codec = all.get(str(s, "codecId"));
                    String mime = codec == null ? null : str(codec, "mimeType");
                    if (mime != null) v.add("googCodecName", mime.substring(mime.indexOf('/') + 1));
                    String dir = send ? "Sent" : "Received";
                    v.add("bytes" + dir, whole(s, send ? "bytesSent" : "bytesReceived"));
                    v.add("packets" + dir, whole(s, send ? "packetsSent" : "packetsReceived"));
                    RTCStats remote = send ? all.get(str(s, "remoteId")) : null;
                    v.add("packetsLost", whole(send ? remote : s, "packetsLost"));
                    if (send) v.add("googRtt", Long.toString(Math.round(num(remote, "roundTripTime") * 1000)));
                    if (video) {
                        v.add("googFrameWidth" + dir, whole(s, "frameWidth"));
                        v.add("googFrameHeight" + dir, whole(s, "frameHeight"));
                        v.add("googFrameRate" + dir, Long.toString(Math.round(num(s, "framesPerSecond"))));
                        if (send) {
                            targetBitrate = num(s, "targetBitrate");
                            videoBytesSent += (long) num(s, "bytesSent");
                        }
                    } else {
                        double level = num(send ? source : s, "audioLevel");
                        v.add(send ? "audioInputLevel" : "audioOutputLevel", Long.toString(Math.round(level * 32767)));
                    }
                    out.add(new StatsReport("ssrc_" + whole(s, "ssrc") + (send ? "_send" : "_recv"), "ssrc", s.getTimestamp() / 1000.0, v.array()));
                    break;
                }
                default:
                    break;
            }
        }
        Values bwe = new Values();
        bwe.add("googAvailableSendBandwidth", Long.toString(Math.round(sendBandwidth)));
        bwe.add("googAvailableReceiveBandwidth", Long.toString(Math.round(receiveBandwidth)));
        bwe.add("googTargetEncBitrate", Long.toString(Math.round(targetBitrate)));
        long actual = 0;
        if (lastVideoBytesSent >= 0 && timeUs > lastTimeUs) actual = Math.round((videoBytesSent - lastVideoBytesSent) * 8 * 1e6 / (timeUs - lastTimeUs));
        lastVideoBytesSent = videoBytesSent;
        lastTimeUs = (long) timeUs;
        bwe.add("googActualEncBitrate", Long.toString(Math.max(0, actual)));
        out.add(new StatsReport("bweforvideo", "VideoBwe", timeUs / 1000.0, bwe.array()));
        return out.toArray(new StatsReport[0]);
    }

    private static final class Values {
        final List<StatsReport.Value> list = new ArrayList<>();

        void add(String name, String value) {
            list.add(new StatsReport.Value(name, value));
        }

        StatsReport.Value[] array() {
            return list.toArray(new StatsReport.Value[0]);
        }
    }

    private static String candidateType(RTCStats candidate) {
        String type = candidate == null ? null : str(candidate, "candidateType");
        if ("host".equals(type)) return "local";
        // The stand-in gives each host candidate as 127.0.0.1 (PeerConnection), so the peers learn
        // each other's loopback address as peer-reflexive: it is the host candidate the app was given.
        if ("prflx".equals(type) && "127.0.0.1".equals(str(candidate, "address"))) return "local";
        if ("srflx".equals(type)) return "stun";
        return type == null ? "" : type; // prflx, relay
    }

    private static String address(RTCStats candidate) {
        if (candidate == null) return "";
        Object ip = candidate.getAttributes().get("address");
        if (ip == null) ip = candidate.getAttributes().get("ip");
        return ip + ":" + whole(candidate, "port");
    }

    private static String str(RTCStats s, String name) {
        Object v = s == null ? null : s.getAttributes().get(name);
        return v == null ? null : v.toString();
    }

    private static double num(RTCStats s, String name) {
        Object v = s == null ? null : s.getAttributes().get(name);
        return v instanceof Number ? ((Number) v).doubleValue() : 0;
    }

    /** A whole number as text ("0" when absent). */
    private static String whole(RTCStats s, String name) {
        Object v = s == null ? null : s.getAttributes().get(name);
        if (v instanceof Double || v instanceof Float) return Long.toString(Math.round(((Number) v).doubleValue()));
        return v instanceof Number ? v.toString() : "0";
    }
}

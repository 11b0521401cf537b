/*
 * Finds the active connection among WebRTC candidate-pair stats and reports it once. A caller
 * registers a callback with setCallback and passes this observer to a stats request. onComplete
 * walks the reports and collects the candidate types and addresses of each googCandidatePair. It
 * hands the first pair flagged active to notifyCandidatePair as an IceCandidatePair. The callback
 * is dropped after it fires, so each setCallback yields at most one delivery.
 */
package com.code.bluegeny.myhomeview.ezRTC;

public class ActiveCandidateObserver implements org.webrtc.StatsObserver {
    public interface CandidateCallback {
        void onCandidatePair(IceCandidatePair pair);
    }
    /**
     * Single pending receiver, cleared after one delivery.
     */
    private CandidateCallback callback;
    public ActiveCandidateObserver() {
    }
    public void setCallback(CandidateCallback cb) {
        callback = cb;
    }
    /**
     * Does nothing when no callback is set. Because the callback is cleared after the call, a
     * later active pair or a later stats round is not delivered until setCallback is called again.
     */
    public void notifyCandidatePair(IceCandidatePair pair) {
        if (callback != null) {
            callback.onCandidatePair(pair);
            callback = null;
        }
    }
    public void onComplete(org.webrtc.StatsReport[] reports) {
        org.webrtc.StatsReport report;
        String localActiveCandidateType = "";
        String remoteActiveCandidateType = "";
        String localAddress = "";
        String remoteAddress = "";
        org.webrtc.StatsReport.Value[] values;
        org.webrtc.StatsReport.Value v;
        int i, j;
        boolean bActiveConnection;
        WebRtcStats stats = new WebRtcStats();

        for (i = 0; i < reports.length; i++) {
            report = reports[i];
            if(report.type.equals("googCandidatePair")) {
                bActiveConnection = false;
                // Reset per report so types or addresses from an earlier, inactive pair do not
                // carry into this one.
                localActiveCandidateType = "";
                remoteActiveCandidateType = "";
                localAddress = "";
                remoteAddress = "";
                values = report.values;

                for (j = 0; j < values.length; j++) {
                    v = values[j];
                    if (v.name.equals("googActiveConnection")) {
                        // Only the exact string "true" marks the pair active.
                        if(v.value.equals("true")) {
                            bActiveConnection = true;
                        }
                    }
                    else if (v.name.equals("googLocalCandidateType")) {
                        localActiveCandidateType = v.value;
                    }
                    else if (v.name.equals("googRemoteCandidateType")) {
                        remoteActiveCandidateType = v.value;
                    }
                    else if (v.name.equals("googLocalAddress")) {
                        localAddress = v.value;
                    }
                    else if (v.name.equals("googRemoteAddress")) {
                        remoteAddress = v.value;
                    }
                }
                if(bActiveConnection)
                {
                    // Fields the report did not include stay as empty strings.
                    IceCandidatePair activeCandidatePair = new IceCandidatePair();
                    activeCandidatePair.localType = localActiveCandidateType;
                    activeCandidatePair.remoteType = remoteActiveCandidateType;
                    activeCandidatePair.localAddress= localAddress;
                    activeCandidatePair.remoteAddress= remoteAddress;
                    notifyCandidatePair(activeCandidatePair);
                    // Stops scanning at the first active pair, so later reports are not read.
                    break;
                }
            }
        }
    }
}

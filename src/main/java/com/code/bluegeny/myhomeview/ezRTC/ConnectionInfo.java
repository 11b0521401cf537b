package com.code.bluegeny.myhomeview.ezRTC;

/**
 * One stats interval of the call as the viewer shows it: the active candidate pair's types and
 * byte counters, and ratings from 1 (good) to 5 (bad) with the running mean of the rated values.
 */
public class ConnectionInfo {

    /** A rating from 1 to 5 and the mean of the rated value over the session so far. */
    public static class Rating {
        private final int level;
        private final float average;

        public Rating(int level, float average) {
            this.level = level;
            this.average = average;
        }

        public int getLevel() {
            return level;
        }

        public float getAverage() {
            return average;
        }
    }

    private final WebRtcStats stats;
    private final Rating rttStats;
    private final Rating frameStats;
    private final Rating summaryStats;

    public ConnectionInfo(WebRtcStats stats, Rating rttStats, Rating frameStats, Rating summaryStats) {
        this.stats = stats;
        this.rttStats = rttStats;
        this.frameStats = frameStats;
        this.summaryStats = summaryStats;
    }

    /** Round-trip time: the level grows with the delay (WebRtcStats.getRttRating), average in ms. */
    public Rating getRttStats() {
        return rttStats;
    }

    /** Received video: the level grows with packet loss, average on the 0-255 loss scale. */
    public Rating getFrameStats() {
        return frameStats;
    }

    /** The worse of the two levels, with the running mean of that level. */
    public Rating getSummaryStats() {
        return summaryStats;
    }

    /** "local", "stun", "prflx" or "relay"; empty when no active pair was reported. */
    public String getLocalCandidateType() {
        return stats.getLocalCandidateType();
    }

    public String getRemoteCandidateType() {
        return stats.getRemoteCandidateType();
    }

    /** Decimal byte count of the active pair, empty when not reported. */
    public String getBytesReceived() {
        return stats.getBytesReceived();
    }

    public String getBytesSent() {
        return stats.getBytesSent();
    }
}

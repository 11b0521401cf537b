/*
 * Checks how WebRtcStats rates a round-trip time and fraction-lost values, by the count each value
 * is expected to get.
 */
package com.code.bluegeny.myhomeview.ezRTC;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WebRtcStatsTest {

    @Test
    public void rttRatingGrowsWithRttAndWeighsTheRtt() {
        WebRtcStats stats = new WebRtcStats();
        stats.setRtt(350);
        // An rtt of 350 is expected to rate a count of 2 and to keep 350 itself as the weight; 800
        // rates 5.
        assertEquals(2, stats.getRttRating().getCount());
        assertEquals(350f, stats.getRttRating().getWeight(), 0f);
        stats.setRtt(800);
        assertEquals(5, stats.getRttRating().getCount());
    }

    @Test
    public void lossIsRatedOnItsOwnBandsAndKeepsItsNumber() {
        WebRtcStats stats = new WebRtcStats();
        stats.setRemoteAudioFractionLost(45);
        stats.setRemoteVideoFractionLost(45);
        // The same loss of 45 rates 1 for audio and 2 for video, and the raw 45 stays readable
        // through its getter.
        assertEquals(1, stats.getRemoteAudioRating().getCount());
        assertEquals(2, stats.getRemoteVideoRating().getCount());
        assertEquals(45f, stats.getRemoteAudioFractionLost(), 0f);
    }
}

/*
 * Holds one stats snapshot filled through setters, and rates it. Loss fractions and RTT become a
 * rating from 1 to 5 wrapped in a WeightedValue. rate looks up a fraction in the audio or video
 * table of five inclusive bands built by initRanges, while getRttRating uses fixed thresholds.
 * getRemoteAudioRating and getRemoteVideoRating write the rated weight back into their fraction
 * fields, so reading a rating can change state.
 */
package com.code.bluegeny.myhomeview.ezRTC;

import java.util.ArrayList;
import java.util.List;

public class WebRtcStats {

    /**
     * One inclusive band: a value v with min ≤ v ≤ max gets this rating.
     */
    public class RatingRange {
        private int rating = 0;
        private float min = 0.0f;
        private float max = 0.0f;

        public RatingRange(int rating, float min, float max) {
            this.rating = rating;
            this.min = min;
            this.max = max;
        }

        public int getRating() { return rating; }
        public float getMin() { return min; }
        public float getMax() { return max; }
    }

    /**
     * Empty strings and zeros remain when the stats round had no matching value.
     */
    private String localCandidateType = "";
    private String remoteCandidateType = "";
    private String localAddress = "";
    private String remoteAddress = "";

    /**
     * Kept as the raw strings from the report, not parsed.
     */
    private String bytesSent = "";
    private String bytesReceived = "";


    /**
     * StatsCollector sets the local values from send streams and the remote ones from receive
     * streams.
     */
    private int localFrameWidth = 0;
    private int localFrameHeight = 0;
    private int remoteFrameWidth = 0;
    private int remoteFrameHeight = 0;
    private int localFrameRate = 0;
    private int remoteFrameRate = 0;

    private int availableSendBandwidth = 0;
    private int availableReceiveBandwidth = 0;
    /**
     * StatsCollector sets this to the parsed googRtt of the active pair.
     */
    private int rtt = 0;

    /**
     * StatsCollector fills these for one interval as lost packets divided by sent or received
     * packets, times 255.
     */
    private float localAudioFractionLost = 0;
    private float localVideoFractionLost = 0;

    private float remoteAudioFractionLost = 0;
    private float remoteVideoFractionLost = 0;

    /**
     * Each list needs at least five entries, since rate reads indexes 0 to 4.
     */
    List<RatingRange> audioRanges;
    List<RatingRange> videoRanges;

    public WebRtcStats() {
        initRanges(0);
    }

    /**
     * A mode below 2 builds the audio table, and a mode other than 1 builds the video table. So 0
     * gives both, 1 gives audio only, and 2 or more gives video only; the constructor passes 0.
     */
    private void initRanges(int mode) {

        if(mode < 2) {
            List<RatingRange> r = new ArrayList<RatingRange>(5);
            // The bands leave gaps between integers, so a value such as 50.5 fits no band and
            // falls to rate's default, as does a negative value. For example, 120 rates 2 on the
            // audio table and 5 on the video table.
            r.add(new RatingRange(1, 0, 50));
            r.add(new RatingRange(2, 51, 150));
            r.add(new RatingRange(3, 151, 200));
            r.add(new RatingRange(4, 201, 250));
            r.add(new RatingRange(5, 251, Float.MAX_VALUE));
            this.audioRanges = r;
        }

        if(mode != 1) {
            List<RatingRange> r = new ArrayList<RatingRange>(5);
            r.add(new RatingRange(1, 0, 40));
            r.add(new RatingRange(2, 41, 55));
            r.add(new RatingRange(3, 56, 70));
            r.add(new RatingRange(4, 71, 90));
            r.add(new RatingRange(5, 91, Float.MAX_VALUE));
            this.videoRanges = r;
        }
    }

    public void setLocalAddress(String localAddress) {
        this.localAddress = localAddress;
    }

    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public void setBytesSent(String bytesSent)
    {
        this.bytesSent = bytesSent;
    }

    public void setBytesReceived(String bytesReceived)
    {
        this.bytesReceived = bytesReceived;
    }

    public String getBytesSent()
    {
        return this.bytesSent ;
    }

    public String getBytesReceived()
    {
        return this.bytesReceived;
    }

    /**
     * When a band matches, the weight equals the input, so the field is unchanged. When none
     * matches, the field takes the weight of a default WeightedValue.
     */
    public WeightedValue getRemoteAudioRating() {
        WeightedValue wv = rate(getAudioRanges(), remoteAudioFractionLost);
        remoteAudioFractionLost = wv.getWeight();
        return wv;
    }
    public WeightedValue getRemoteVideoRating() {
        WeightedValue wv = rate(getVideoRanges(), remoteVideoFractionLost);
        remoteVideoFractionLost = wv.getWeight();
        return wv;
    }

    /**
     * Thresholds are checked from the top down: an rtt of 450 gives 3, 199 gives 1, and 800 or
     * more gives 5. The weight is the rtt itself as a float.
     */
    public WeightedValue getRttRating() {
        if(this.rtt >= 800) {
            return new WeightedValue(5, this.rtt * 1.0f);
        }
        else if(this.rtt >= 600) {
            return new WeightedValue(4, this.rtt * 1.0f);
        }
        else if(this.rtt >= 400) {
            return new WeightedValue(3, this.rtt * 1.0f);
        }
        else if(this.rtt >= 200) {
            return new WeightedValue(2, this.rtt * 1.0f);
        }
        return new WeightedValue(1, this.rtt * 1.0f);
    }

    /**
     * The first band containing the value wins, and with no match the result is a
     * default-constructed WeightedValue. A list with fewer than five entries makes get throw
     * IndexOutOfBoundsException.
     */
    private WeightedValue rate(List<RatingRange> range, float fraction_lost) {
        WeightedValue wv;
        RatingRange rr;

        for(int i = 0; i < 5; i++) {
            rr = range.get(i);
            if(fraction_lost >= rr.getMin() && fraction_lost <= rr.getMax()) {
                wv = new WeightedValue(rr.getRating(), fraction_lost);
                return wv;
            }
        }
        wv = new WeightedValue();
        return wv;
    }

    public String getLocalCandidateType() {
        return localCandidateType;
    }

    public void setLocalCandidateType(String localCandidateType) {
        this.localCandidateType = localCandidateType;
    }

    public String getRemoteCandidateType() {
        return remoteCandidateType;
    }

    public void setRemoteCandidateType(String remoteCandidateType) {
        this.remoteCandidateType = remoteCandidateType;
    }

    public int getLocalFrameWidth() {
        return localFrameWidth;
    }

    public void setLocalFrameWidth(int localFrameWidth) {
        this.localFrameWidth = localFrameWidth;
    }

    public int getLocalFrameHeight() {
        return localFrameHeight;
    }

    public void setLocalFrameHeight(int localFrameHeight) {
        this.localFrameHeight = localFrameHeight;
    }

    public int getRemoteFrameWidth() {
        return remoteFrameWidth;
    }

    public void setRemoteFrameWidth(int remoteFrameWidth) {
        this.remoteFrameWidth = remoteFrameWidth;
    }

    public int getRemoteFrameHeight() {
        return remoteFrameHeight;
    }

    public void setRemoteFrameHeight(int remoteFrameHeight) {
        this.remoteFrameHeight = remoteFrameHeight;
    }

    public int getLocalFrameRate() {
        return localFrameRate;
    }

    public void setLocalFrameRate(int localFrameRate) {
        this.localFrameRate = localFrameRate;
    }

    public int getRemoteFrameRate() {
        return remoteFrameRate;
    }

    public void setRemoteFrameRate(int remoteFrameRate) {
        this.remoteFrameRate = remoteFrameRate;
    }

    public int getAvailableSendBandwidth() {
        return availableSendBandwidth;
    }

    public void setAvailableSendBandwidth(int availableSendBandwidth) {
        this.availableSendBandwidth = availableSendBandwidth;
    }

    public int getAvailableReceiveBandwidth() {
        return availableReceiveBandwidth;
    }

    public void setAvailableReceiveBandwidth(int availableReceiveBandwidth) {
        this.availableReceiveBandwidth = availableReceiveBandwidth;
    }

    public int getRtt() {
        return rtt;
    }

    public void setRtt(int rtt) {
        this.rtt = rtt;
    }

    public float getLocalAudioFractionLost() {
        return localAudioFractionLost;
    }

    public void setLocalAudioFractionLost(float localAudioFractionLost) {
        this.localAudioFractionLost = localAudioFractionLost;
    }

    public float getLocalVideoFractionLost() {
        return localVideoFractionLost;
    }

    public void setLocalVideoFractionLost(float localVideoFractionLost) {
        this.localVideoFractionLost = localVideoFractionLost;
    }

    public float getRemoteAudioFractionLost() {
        return remoteAudioFractionLost;
    }

    public void setRemoteAudioFractionLost(float remoteAudioFractionLost) {
        this.remoteAudioFractionLost = remoteAudioFractionLost;
    }

    public void setRemoteVideoFractionLost(float remoteVideoFractionLost) {
        this.remoteVideoFractionLost = remoteVideoFractionLost;
    }

    public List<RatingRange> getAudioRanges() {
        return audioRanges;
    }

    public List<RatingRange> getVideoRanges() {
        return videoRanges;
    }

    /**
     * Building the string reads remoteVideoFractionLost without changing it.
     * getRttRating runs twice, returning equal values.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("WebRTC_StatReport(");
        sb.append("localCandidate=").append(getLocalCandidateType());
        sb.append(", remoteCandidate=").append(getRemoteCandidateType());
        sb.append(", localFrameWidth=").append(getLocalFrameWidth());
        sb.append(", localFrameHeight=").append(getLocalFrameHeight());
        sb.append(", remoteFrameWidth=").append(getRemoteFrameWidth());
        sb.append(", remoteFrameHeight=").append(getRemoteFrameHeight());
        sb.append(", localFrameRate=").append(getLocalFrameRate());
        sb.append(", remoteFrameRate=").append(getRemoteFrameRate());
        sb.append(", availableSendBandwidth=").append(getAvailableSendBandwidth());
        sb.append(", availableReceiveBandwidth=").append(getAvailableReceiveBandwidth());
        sb.append(", rtt=").append(getRtt());
        sb.append(", localAudioFractionLost=").append(getLocalAudioFractionLost());
        sb.append(", localVideoFractionLost=").append(getLocalVideoFractionLost());
        // A plain getter, so building the string does not run the audio rating.
        sb.append(", remoteAudioFractionLost=").append(getRemoteAudioFractionLost());
        sb.append(", remoteVideoFractionLost=").append(remoteVideoFractionLost);
        sb.append("rttRating=").append(getRttRating().getCount()).append("/").append(getRttRating().getWeight());
        sb.append(")");
        return sb.toString();
    }
}

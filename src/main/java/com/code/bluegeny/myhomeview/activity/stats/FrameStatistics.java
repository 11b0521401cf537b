/*
 * Collects float samples into a running average, a minimum, a maximum and an 11-bucket histogram,
 * then renders them as one summary string together with the camera type, version, network type and
 * last label. Each addSample() call updates all of these in a single pass; summary() may be called
 * at any time and reads the current values.
 */
package com.code.bluegeny.myhomeview.activity.stats;

import android.content.Context;

import com.code.bluegeny.myhomeview.firebase.DeviceUtils;

import java.util.Locale;

public class FrameStatistics {
    private float average = 0f;
    /**
     * With no samples, summary() reports MIN[1.00] and MAX[-1.00]; because the minimum starts at
     * 1, samples above 1 never change it.
     */
    private float minimum = 1f;
    private float maximum = -1f;
    private float threshold = 0f;
    private long sampleCount = 0;
    private float total = 0f;
    private String cameraType ="N";
    private String version ="N";
    private String label="N";
    private String networkType = "N/A";

    // distribution
    private long distribution[] = new long[11];

    public FrameStatistics(Context context){
        sampleCount = 0;
        // The network type is read once here and never refreshed.
        this.networkType = DeviceUtils.getNetworkType(context);
    }

    // For printing
    // distribution like this format
    // 0.0~0.1
    // 0.1~0.2
    // 0.2~0.3
    // 0.3~0.4
    // 0.4~0.5
    // 0.5~0.6
    // 0.6~0.7
    // 0.7~0.8
    // 0.8~0.9
    // 0.9~1.0
    // 1.0~~
    private void recordDistribution(float value){
        if(distribution!=null){
            // Each range includes its upper bound: 0.25 goes to bucket 2, 0.5 to bucket 4, and any
            // value at or below 0.1, negatives included, to bucket 0.
            if(value<=0.1)
                distribution[0]++;
            else if(0.1<value && value<=0.2)
                distribution[1]++;
            else if(0.2<value && value<=0.3)
                distribution[2]++;
            else if(0.3<value && value<=0.4)
                distribution[3]++;
            else if(0.4<value && value<=0.5)
                distribution[4]++;
            else if(0.5<value && value<=0.6)
                distribution[5]++;
            else if(0.6<value && value<=0.7)
                distribution[6]++;
            else if(0.7<value && value<=0.8)
                distribution[7]++;
            else if(0.8<value && value<=0.9)
                distribution[8]++;
            else if(0.9<value && value<=1.0)
                distribution[9]++;
            else if(1.0<value)
                distribution[10]++;
        }
    }

    private void updateMinimum(float value){
        // Zero samples are skipped, so samples 0.0 and 0.3 give a minimum of 0.3.
        if(value<minimum && (float)value != 0f ){
            minimum = value;
        }
    }

    private void updateMaximum(float value){
        if((float)value>maximum){
            maximum = value;
        }
    }

    private void accumulate(float latency){
        sampleCount++;
        total+=latency;
        // Recomputed from the running sum each time: samples 0.2 and 0.4 give a total of 0.6 over
        // 2, so 0.3.
        average = total/sampleCount;
    }

    public void addSample(float svalue, String label){
        // Only the most recent label is kept, and it ends the summary() string.
        this.label = label;
        accumulate(svalue);
        recordDistribution(svalue);
        updateMaximum(svalue);
        updateMinimum( svalue);
    }

    public void setCameraType(String cameraType){
        this.cameraType = cameraType;
    }
    public void setVersion(String version){
        this.version = version;
    }
    // getter
    public float getAverage(){
        return average;
    }
    public String summary(){
        String avg =  String.format(Locale.US, "%.2f", average);
        String min = String.format(Locale.US,"%.2f", minimum);
        String max = String.format(Locale.US,"%.2f", maximum);

        String disp = "[";
        // Joins the counts with commas and closes with the last one, e.g. [3,1,0,0,0,0,0,0,0,0,2].
        for(int i=0; i<distribution.length -1; i++){
            disp+= distribution[i] +",";
        }
        disp+=distribution[distribution.length -1] +"]";


        // Locale.US keeps '.' as the decimal point, giving e.g.
        // V[1.0],CT[N],NET[N/A],AVG[0.30],MIN[0.20],MAX[0.40],DIST[...],label.
        return "V[" + this.version + "],CT["+cameraType+"],NET["+networkType+"],AVG["+avg+"],MIN["+min+"],MAX["+max+"],DIST"+disp +","+label;
    }
}

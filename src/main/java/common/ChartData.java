package common;

import com.github.mikephil.charting.data.BarDataSet;

/** What the camera health screen derives from one camera's health record for its main chart. */
public class ChartData {
    public String deviceName;
    public String videoSize;
    public String avgBandwidth;
    /** Index of the quality tab (0 very good .. 4 very bad), from the average RTT. */
    public int qualityIndex;
    public int entryCount;
    public float axisMaximum;
    public int labelCount;
    public BarDataSet dataSet;
}

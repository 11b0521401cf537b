package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for MPAndroidChart's AxisBase: label count, formatter, bounds and limit lines. */
public abstract class AxisBase extends ComponentBase {
    private int labelCount = 6;
    private IndexAxisValueFormatter formatter;
    private final List<LimitLine> limitLines = new ArrayList<>();
    private boolean limitLinesBehindData = false;
    private Float axisMinimum;
    private Float axisMaximum;

    public void setLabelCount(int count) { this.labelCount = count; }
    public int getLabelCount() { return labelCount; }
    public void setValueFormatter(IndexAxisValueFormatter formatter) { this.formatter = formatter; }
    public IndexAxisValueFormatter getValueFormatter() { return formatter; }
    public void addLimitLine(LimitLine line) { limitLines.add(line); }
    public List<LimitLine> getLimitLines() { return limitLines; }
    public void setDrawLimitLinesBehindData(boolean behind) { this.limitLinesBehindData = behind; }
    public boolean isDrawLimitLinesBehindDataEnabled() { return limitLinesBehindData; }
    public void setAxisMinimum(float min) { this.axisMinimum = min; }
    public void setAxisMaximum(float max) { this.axisMaximum = max; }
    /** The set minimum, else the given data minimum. */
    public float getAxisMinimum(float dataMin) { return axisMinimum != null ? axisMinimum : Math.min(0f, dataMin); }
    /** The set maximum, else the given data maximum. */
    public float getAxisMaximum(float dataMax) { return axisMaximum != null ? axisMaximum : dataMax; }

    /** The label of a value: the formatter's text, else the number. */
    public String format(float value) {
        return formatter != null ? formatter.getFormattedValue(value) : String.valueOf(value);
    }
}

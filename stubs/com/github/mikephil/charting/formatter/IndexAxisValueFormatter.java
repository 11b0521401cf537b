package com.github.mikephil.charting.formatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for MPAndroidChart's IndexAxisValueFormatter: the value is an index into the labels. */
public class IndexAxisValueFormatter {
    private List<String> values = new ArrayList<>();

    public IndexAxisValueFormatter() {}

    public IndexAxisValueFormatter(String[] values) { this.values = Arrays.asList(values); }

    public String getFormattedValue(float value) {
        int index = Math.round(value);
        return index >= 0 && index < values.size() ? values.get(index) : "";
    }
}

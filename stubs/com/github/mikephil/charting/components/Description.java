package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart's Description: the chart's corner text (off or on). */
public class Description extends ComponentBase {
    private String text = "";

    public void setText(String text) { this.text = text; }
    public String getText() { return text; }
}

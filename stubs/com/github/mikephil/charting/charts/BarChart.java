/*
 * Paints the bars, left axis, X labels, limit lines and legend straight from the data at each
 * draw, inside fixed dp margins; unlike MPAndroidChart's BarChart it has no animation, no gesture
 * zoom and no value-selected listener, and it never draws the description.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * Stand-in for MPAndroidChart's BarChart (the library is not served): a plain view that keeps the
 * data and settings it is given and draws the bars, the left axis labels, the X labels, the limit
 * lines and the legend. A touch selects the nearest bar and shows the marker over it. No zoom or
 * drag: the chart always fits its bars.
 */
public class BarChart extends View {
    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private MarkerView marker;
    private BarEntry highlighted;
    private boolean touchEnabled = true;
    private boolean drawGridBackground = false;
    private float extraTopOffset = 0f;

    public BarChart(Context context) { super(context); }
    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }
    public BarChart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public Description getDescription() { return description; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public Legend getLegend() { return legend; }
    public BarData getData() { return data; }
    public void setData(BarData data) { this.data = data; highlighted = null; }
    public void setMarker(MarkerView marker) { this.marker = marker; }
    public void setTouchEnabled(boolean enabled) { this.touchEnabled = enabled; }
    /** No drag, no zoom, and the bars always fit: these three settings change nothing here. */
    public void setDragEnabled(boolean enabled) {}
    public void setScaleEnabled(boolean enabled) {}
    public void setFitBars(boolean enabled) {}
    public void setDrawGridBackground(boolean enabled) { this.drawGridBackground = enabled; }
    public void setExtraTopOffset(float offsetDp) { this.extraTopOffset = offsetDp; }

    /** Removes the data; the empty chart shows its no-data text. */
    public void clear() { data = null; highlighted = null; invalidate(); }
    /** Nothing is ever zoomed here; drops the selection like a zoom reset does. */
    public void resetZoom() { highlighted = null; }
    public void notifyDataSetChanged() { requestLayout(); }

    private float px(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private float plotLeft() { return px(40); }
    private float plotTop() { return px(28 + extraTopOffset); }
    private float plotRight() { return getWidth() - px(8); }
    private float plotBottom() { return getHeight() - px(24); }

    private float slot() {
        int count = data == null ? 0 : (int) data.getXMax() + 1;
        return (plotRight() - plotLeft()) / Math.max(1, count);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        if (data == null || data.getEntryCount() == 0) {
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextSize(px(12));
            canvas.drawText("No chart data available.", px(8), getHeight() / 2f, paint);
            return;
        }
        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(plotLeft(), plotTop(), plotRight(), plotBottom(), paint);
        }
        float min = axisLeft.getAxisMinimum(data.getYMin());
        float max = Math.max(axisLeft.getAxisMaximum(data.getYMax()), min + 1e-6f);
        float height = plotBottom() - plotTop();
        float slot = slot();
        // bars
        for (IBarDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float cx = plotLeft() + slot * (e.getX() + 0.5f);
                float top = plotBottom() - height * (e.getY() - min) / (max - min);
                canvas.drawRect(cx - slot * data.getBarWidth() / 2, top, cx + slot * data.getBarWidth() / 2, plotBottom(), paint);
            }
        }
        // left axis labels
        paint.setColor(Color.DKGRAY);
        // The right axis is never drawn, even when enabled; MPAndroidChart draws it by default.
        if (axisLeft.isEnabled()) {
            paint.setTextSize(px(axisLeft.getTextSize()));
            int n = Math.max(1, axisLeft.getLabelCount());
            for (int i = 0; i <= n; i++) {
                float v = min + (max - min) * i / n;
                // Always two decimals in US format, ignoring the axis's value formatter, which
                // MPAndroidChart uses for these labels.
                canvas.drawText(String.format(java.util.Locale.US, "%.2f", v), px(2), plotBottom() - height * i / n, paint);
            }
        }
        // X labels, one every count/labelCount bars
        if (xAxis.isEnabled()) {
            paint.setTextSize(px(xAxis.getTextSize()));
            int count = (int) data.getXMax() + 1;
            int step = Math.max(1, (int) Math.ceil(count / (float) Math.max(1, xAxis.getLabelCount())));
            for (int i = 0; i < count; i += step) {
                String label = xAxis.format(i);
                if (label == null) continue;
                canvas.drawText(label, plotLeft() + slot * i, getHeight() - px(6), paint);
            }
        }
        // limit lines
        for (LimitLine line : axisLeft.getLimitLines()) {
            // Always drawn over the bars; the behind-data setting is ignored, whereas
            // MPAndroidChart then draws them first.
            float y = plotBottom() - height * (line.getLimit() - min) / (max - min);
            paint.setColor(line.getLineColor());
            paint.setStrokeWidth(px(line.getLineWidth() / 2));
            paint.setPathEffect(line.getDash() == null ? null : new DashPathEffect(new float[]{line.getDash()[0], line.getDash()[1]}, line.getDash()[2]));
            canvas.drawLine(plotLeft(), y, plotRight(), y, paint);
            paint.setPathEffect(null);
            paint.setTextSize(px(line.getTextSize()));
            canvas.drawText(line.getLabel(), plotRight() - paint.measureText(line.getLabel()), y - px(2), paint);
        }
        // legend: a colour mark and the label of each data set, in the top row
        if (legend.isEnabled()) {
            // Entries run right to left across the top; MPAndroidChart's default legend sits at
            // the bottom left.
            paint.setTextSize(px(legend.getTextSize()));
            float x = plotRight();
            for (IBarDataSet set : data.getDataSets()) {
                String label = set.getLabel() == null ? "" : set.getLabel();
                x -= paint.measureText(label) + px(20);
                paint.setColor(set.getColor());
                canvas.drawRect(x, px(8), x + px(10), px(18), paint);
                paint.setColor(Color.DKGRAY);
                canvas.drawText(label, x + px(14), px(18), paint);
            }
        }
        if (highlighted != null && marker != null) {
            float cx = plotLeft() + slot * (highlighted.getX() + 0.5f);
            float top = plotBottom() - height * (highlighted.getY() - min) / (max - min);
            canvas.save();
            // Centred above the bar top whatever the marker's offset; MPAndroidChart places it by
            // the MarkerView's offset.
            canvas.translate(cx - marker.getWidth() / 2f, top - marker.getHeight());
            marker.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null || data.getEntryCount() == 0) return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // A tap selects the bar whose slot holds it, and tapping it again keeps it selected;
            // MPAndroidChart clears a highlight tapped a second time.
            int index = (int) ((event.getX() - plotLeft()) / slot());
            highlighted = null;
            for (IBarDataSet set : data.getDataSets())
                for (int i = 0; i < set.getEntryCount(); i++)
                    if ((int) set.getEntryForIndex(i).getX() == index) highlighted = set.getEntryForIndex(i);
            if (highlighted != null && marker != null)
                marker.refreshContent(highlighted, new Highlight(highlighted.getX(), highlighted.getY()));
            invalidate();
        }
        return true;
    }
}

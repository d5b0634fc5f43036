package com.github.mikephil.charting.renderer;

import android.graphics.Color;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * Line renderer for the heart rate chart. With the heart line on, each visible segment takes the
 * colour of the band its starting value falls in: above high colors[0], above middle colors[1],
 * above low colors[2], else colors[3]. Segments the data set hides (transparent) stay hidden.
 */
public class MyLineChartRenderer extends LineChartRenderer {

    private boolean heartLine;
    private int low;
    private int middle;
    private int high;
    private int[] colors;

    public MyLineChartRenderer(LineChart chart) {
        super(chart);
    }

    public void setHeartLine(boolean heartLine, int low, int middle, int high, int[] colors) {
        this.heartLine = heartLine;
        this.low = low;
        this.middle = middle;
        this.high = high;
        this.colors = colors;
        chart.invalidate();
    }

    @Override
    protected int getSegmentColor(LineDataSet set, int index) {
        int color = super.getSegmentColor(set, index);
        if (!heartLine || Color.alpha(color) == 0) return color;
        float value = set.getEntryForIndex(index).getY();
        if (value > high) return colors[0];
        if (value > middle) return colors[1];
        if (value > low) return colors[2];
        return colors[3];
    }
}

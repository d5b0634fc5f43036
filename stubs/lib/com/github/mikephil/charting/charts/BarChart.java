// MPAndroidChart stand-in (stubs/): a chart of bars from zero to each entry's value, barWidth x units
// wide; a stacked bar's segments stack from zero, negatives down and positives up, each in its colour.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public class BarChart extends Chart<BarData> {

    private final Paint barPaint = new Paint();

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float getXPadding() {
        // This stub always adds half a bar of x range on each side. MPAndroidChart adds it only
        // after setFitBars(true), which is off by default.
        return data.getBarWidth() / 2f;
    }

    private boolean isVisible(BarEntry entry) {
        RectF content = getContentRect();
        float half = data.getBarWidth() / 2f;
        return pixelX(entry.getX() + half) >= content.left && pixelX(entry.getX() - half) <= content.right;
    }

    @Override
    protected void drawData(Canvas canvas) {
        float half = data.getBarWidth() / 2f;
        for (BarDataSet set : data.getDataSets()) {
            int segment = 0;
            List<BarEntry> entries = set.getEntries();
            for (int i = 0; i < entries.size(); i++) {
                BarEntry entry = entries.get(i);
                float[] stack = entry.getYVals() != null ? entry.getYVals() : new float[] {entry.getY()};
                boolean visible = isVisible(entry);
                float left = pixelX(entry.getX() - half);
                float right = pixelX(entry.getX() + half);
                float positive = 0f;
                float negative = 0f;
                for (float value : stack) {
                    float from = value >= 0 ? positive : negative;
                    float to = from + value;
                    if (value >= 0) positive = to; else negative = to;
                    barPaint.setColor(set.getColor(entry.getYVals() != null ? segment++ : i));
                    if (visible) canvas.drawRect(left, pixelY(Math.max(from, to)), right, pixelY(Math.min(from, to)), barPaint);
                }
            }
        }
    }

    @Override
    protected void drawValues(Canvas canvas) {
        for (int s = 0; s < data.getDataSets().size(); s++) {
            BarDataSet set = data.getDataSets().get(s);
            if (!set.isDrawValuesEnabled()) continue;
            List<BarEntry> entries = set.getEntries();
            for (int i = 0; i < entries.size(); i++) {
                BarEntry entry = entries.get(i);
                if (!isVisible(entry)) continue;
                float px = pixelX(entry.getX());
                if (entry.getYVals() == null) {
                    drawValue(canvas, set, s, entry, entry.getY(), i, px, pixelY(entry.getY()));
                    continue;
                }
                float positive = 0f;
                float negative = 0f;
                for (float value : entry.getYVals()) {
                    float to = (value >= 0 ? positive : negative) + value;
                    if (value >= 0) positive = to; else negative = to;
                    drawValue(canvas, set, s, entry, value, i, px, pixelY(to));
                }
            }
        }
    }
}

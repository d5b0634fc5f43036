// MPAndroidChart stand-in (stubs/): draws a LineChart's data sets: each segment between two entries that
// reach into the content rect, in the segment's colour (see getSegmentColor), and the entries'
// values where a data set asks for them.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChartRenderer {

    protected final LineChart chart;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChartRenderer(LineChart chart) {
        this.chart = chart;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** The colour of the segment from entry index to entry index + 1: the data set's colour index. */
    protected int getSegmentColor(LineDataSet set, int index) {
        return set.getColor(index);
    }

    public void drawData(Canvas canvas) {
        RectF content = chart.getContentRect();
        for (LineDataSet set : chart.getData().getDataSets()) {
            linePaint.setStrokeWidth(chart.dp(set.getLineWidth()));
            for (int i = 0; i + 1 < set.getEntryCount(); i++) {
                float x1 = chart.pixelX(set.getEntryForIndex(i).getX());
                float x2 = chart.pixelX(set.getEntryForIndex(i + 1).getX());
                if (Math.max(x1, x2) < content.left || Math.min(x1, x2) > content.right) continue;
                int color = getSegmentColor(set, i);
                if (Color.alpha(color) == 0) continue;
                linePaint.setColor(color);
                canvas.drawLine(x1, chart.pixelY(set.getEntryForIndex(i).getY()),
                        x2, chart.pixelY(set.getEntryForIndex(i + 1).getY()), linePaint);
            }
        }
    }

    public void drawValues(Canvas canvas) {
        RectF content = chart.getContentRect();
        for (int s = 0; s < chart.getData().getDataSets().size(); s++) {
            LineDataSet set = chart.getData().getDataSets().get(s);
            if (!set.isDrawValuesEnabled()) continue;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry entry = set.getEntryForIndex(i);
                float px = chart.pixelX(entry.getX());
                if (px < content.left || px > content.right) continue;
                chart.drawValue(canvas, set, s, entry, entry.getY(), i, px, chart.pixelY(entry.getY()));
            }
        }
    }
}

// MPAndroidChart stand-in (stubs/): a chart of lines, drawn by its LineChartRenderer.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.renderer.LineChartRenderer;

public class LineChart extends Chart<LineData> {

    private final LineChartRenderer renderer = new LineChartRenderer(this);

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChartRenderer getRenderer() {
        return renderer;
    }

    @Override
    protected void drawData(Canvas canvas) {
        renderer.drawData(canvas);
    }

    @Override
    protected void drawValues(Canvas canvas) {
        renderer.drawValues(canvas);
    }
}

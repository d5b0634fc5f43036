// MPAndroidChart stand-in (stubs/): the chart library is not served by Maven Central. A chart view that
// holds the data it is given and draws it simply: the data in the content rect, scaled to the axes'
// ranges and moved by the view port's touch matrix, the left axis's zero line, the X axis's line and
// labels, and the entries' values where a data set asks for them. A drag moves it along X (see
// ChartTouchListener). Without data it shows the no-data text.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {

    protected T data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final ChartTouchListener touchListener = new ChartTouchListener(this);
    private OnChartGestureListener gestureListener;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private String noDataText = "No chart data available.";
    private int noDataTextColor = Color.GRAY;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() {
        return data;
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    public RectF getContentRect() {
        return viewPortHandler.getContentRect();
    }

    /** Offsets of the content rect from the view's edges, in pixels. */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        viewPortHandler.setOffsets(left, top, right, bottom);
        invalidate();
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setNoDataTextColor(int color) {
        noDataTextColor = color;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    public OnChartGestureListener getOnChartGestureListener() {
        return gestureListener;
    }

    // The stand-in draws no description, grid background or borders, has no zoom gesture and no
    // fling after a drag, and takes its offsets from setViewPortOffsets alone: these keep nothing.

    public void setDescription(Description description) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setDrawBorders(boolean enabled) {
    }

    public void setScaleXEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDragDecelerationEnabled(boolean enabled) {
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
    }

    /** The entry, over all data sets, whose x is closest to the x value under the given pixel; null without data. */
    public Entry getEntryByTouchPoint(float x, float y) {
        if (data == null) return null;
        float value = valueX(x);
        Entry closest = null;
        for (DataSet<? extends Entry> set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                if (closest == null || Math.abs(e.getX() - value) < Math.abs(closest.getX() - value)) closest = e;
            }
        }
        return closest;
    }

    /** Extra x range on each side of the data when the X axis has no set range (half a bar for bars). */
    protected float getXPadding() {
        return 0f;
    }

    private float xMin() {
        return xAxis.getAxisMinimum(data == null ? 0f : data.getBounds()[0] - getXPadding());
    }

    private float xRange() {
        float range = xAxis.getAxisMaximum(data == null ? 1f : data.getBounds()[1] + getXPadding()) - xMin();
        return range != 0f ? range : 1f;
    }

    public float pixelX(float x) {
        RectF content = getContentRect();
        return content.left + viewPortHandler.getTransX()
                + viewPortHandler.getScaleX() * (x - xMin()) / xRange() * content.width();
    }

    private float valueX(float pixel) {
        RectF content = getContentRect();
        if (content.width() == 0f) return xMin();
        return xMin() + (pixel - content.left - viewPortHandler.getTransX()) / viewPortHandler.getScaleX()
                / content.width() * xRange();
    }

    public float pixelY(float y) {
        float[] bounds = data == null ? new float[4] : data.getBounds();
        float min = axisLeft.getAxisMinimum(Math.min(0f, bounds[2]));
        float max = axisLeft.getAxisMaximum(bounds[3]);
        float range = max - min != 0f ? max - min : 1f;
        RectF content = getContentRect();
        return content.bottom - (y - min) / range * content.height();
    }

    public float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** Writes an entry's value, as its data set formats it, centred above (or, if negative, below) the pixel. */
    public void drawValue(Canvas canvas, DataSet<? extends Entry> set, int dataSetIndex, Entry entry, float value,
                          int colorIndex, float px, float py) {
        String text = set.getValueFormatter().getFormattedValue(value, entry, dataSetIndex, viewPortHandler);
        if (text == null || text.isEmpty()) return;
        textPaint.setColor(set.getValueTextColor(colorIndex));
        textPaint.setTextSize(dp(set.getValueTextSize()));
        textPaint.setTypeface(set.getValueTypeface());
        canvas.drawText(text, px, value < 0 ? py + textPaint.getTextSize() + dp(2) : py - dp(4), textPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewPortHandler.setChartDimens(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null) return super.onTouchEvent(event);
        return touchListener.onTouch(this, event);
    }

    /** Draws the data sets; the canvas is clipped to the content rect. */
    protected abstract void drawData(Canvas canvas);

    /** Draws the values the data sets ask for, unclipped so they may go into the offsets. */
    protected abstract void drawValues(Canvas canvas);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getEntryCount() == 0) {
            textPaint.setColor(noDataTextColor);
            textPaint.setTextSize(dp(12));
            textPaint.setTypeface(null);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        RectF content = getContentRect();
        canvas.save();
        canvas.clipRect(content);
        if (axisLeft.isEnabled() && axisLeft.isDrawZeroLineEnabled()) {
            linePaint.setColor(axisLeft.getZeroLineColor());
            linePaint.setStrokeWidth(dp(axisLeft.getZeroLineWidth()));
            canvas.drawLine(content.left, pixelY(0f), content.right, pixelY(0f), linePaint);
        }
        drawData(canvas);
        canvas.restore();
        drawValues(canvas);
        drawXAxis(canvas, content);
    }

    private void drawXAxis(Canvas canvas, RectF content) {
        if (!xAxis.isEnabled()) return;
        if (xAxis.isDrawAxisLineEnabled()) {
            linePaint.setColor(xAxis.getAxisLineColor());
            linePaint.setStrokeWidth(dp(1));
            canvas.drawLine(content.left, content.bottom, content.right, content.bottom, linePaint);
        }
        if (!xAxis.isDrawLabelsEnabled() || content.width() == 0f) return;
        textPaint.setColor(xAxis.getTextColor());
        textPaint.setTextSize(dp(xAxis.getTextSize()));
        textPaint.setTypeface(xAxis.getTypeface());
        float lineHeight = textPaint.getFontSpacing();
        boolean inside = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM_INSIDE;
        float step = xAxis.getLabelStep(xRange());
        if (step <= 0f) return;
        float first = valueX(content.left);
        float last = valueX(content.right);
        for (long n = (long) Math.ceil(first / step); n * step <= last; n++) {
            String[] lines = xAxis.getValueFormatter().getFormattedValue(n * step).split("\n");
            float px = pixelX(n * step);
            for (int i = 0; i < lines.length; i++) {
                float baseline = inside
                        ? content.bottom - dp(2) - textPaint.descent() - (lines.length - 1 - i) * lineHeight
                        : content.bottom + dp(2) - textPaint.ascent() + i * lineHeight;
                canvas.drawText(lines[i], px, baseline, textPaint);
            }
        }
    }
}

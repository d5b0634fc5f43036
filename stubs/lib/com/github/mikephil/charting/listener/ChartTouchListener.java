// MPAndroidChart stand-in (stubs/): a chart's touch handling. A horizontal drag past the touch slop moves
// the chart's touch matrix (the view port keeps it in range) and reports each step to the chart's
// gesture listener.
package com.github.mikephil.charting.listener;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.charts.Chart;

public class ChartTouchListener implements View.OnTouchListener {

    /**
     * Only NONE and DRAG exist here; the library's enum also names zoom, tap, long-press, fling
     * and rotate gestures.
     */
    public enum ChartGesture { NONE, DRAG }

    private final Chart<?> chart;
    private ChartGesture gesture = ChartGesture.NONE;
    private float downX;
    private float lastX;
    private float lastY;

    public ChartTouchListener(Chart<?> chart) {
        this.chart = chart;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        OnChartGestureListener listener = chart.getOnChartGestureListener();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                lastY = event.getY();
                gesture = ChartGesture.NONE;
                if (listener != null) listener.onChartGestureStart(event, gesture);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!chart.isDragEnabled()) return true;
                if (gesture == ChartGesture.NONE
                        && Math.abs(event.getX() - downX) < ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
                    return true;
                }
                gesture = ChartGesture.DRAG;
                if (view.getParent() != null) view.getParent().requestDisallowInterceptTouchEvent(true);
                float dX = event.getX() - lastX;
                float dY = event.getY() - lastY;
                lastX = event.getX();
                lastY = event.getY();
                Matrix moved = new Matrix(chart.getViewPortHandler().getMatrixTouch());
                // The drag moves the matrix along X only, so dY reaches the listener but not the
                // matrix; the library's drag translates on both axes.
                moved.postTranslate(dX, 0f);
                chart.getViewPortHandler().refresh(moved, chart, true);
                if (listener != null) listener.onChartTranslate(event, dX, dY);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (view.getParent() != null) view.getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) listener.onChartGestureEnd(event, gesture);
                gesture = ChartGesture.NONE;
                return true;
            default:
                return true;
        }
    }
}

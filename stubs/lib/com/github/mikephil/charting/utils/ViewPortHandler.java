// MPAndroidChart stand-in (stubs/): the chart library is not served by Maven Central. The view port of
// a chart: its content rect (the view less the offsets) and the touch matrix that scales and
// translates the data along X. The scale stays at 1 or more and the translation keeps the content
// in view: from -(scaleX - 1) * content width (the right end, getMaxTransX) to 0 (the left end).
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;

public class ViewPortHandler {

    private final Matrix matrixTouch = new Matrix();
    private final RectF contentRect = new RectF();
    private final float[] values = new float[9];
    private float chartWidth;
    private float chartHeight;
    private float offsetLeft;
    private float offsetTop;
    private float offsetRight;
    private float offsetBottom;

    public void setChartDimens(float width, float height) {
        chartWidth = width;
        chartHeight = height;
        updateContentRect();
    }

    public void setOffsets(float left, float top, float right, float bottom) {
        offsetLeft = left;
        offsetTop = top;
        offsetRight = right;
        offsetBottom = bottom;
        updateContentRect();
    }

    private void updateContentRect() {
        contentRect.set(offsetLeft, offsetTop, Math.max(offsetLeft, chartWidth - offsetRight),
                Math.max(offsetTop, chartHeight - offsetBottom));
        limit(matrixTouch);
    }

    public RectF getContentRect() {
        return contentRect;
    }

    public Matrix getMatrixTouch() {
        return matrixTouch;
    }

    /** Takes newMatrix (limited as above) as the touch matrix, redraws the chart if asked, and returns it. */
    public Matrix refresh(Matrix newMatrix, View chart, boolean invalidate) {
        matrixTouch.set(newMatrix);
        limit(matrixTouch);
        newMatrix.set(matrixTouch);
        if (invalidate) chart.invalidate();
        return matrixTouch;
    }

    private void limit(Matrix matrix) {
        matrix.getValues(values);
        float scaleX = Math.max(1f, values[Matrix.MSCALE_X]);
        float transX = Math.min(0f, Math.max(-(scaleX - 1f) * contentRect.width(), values[Matrix.MTRANS_X]));
        matrix.setScale(scaleX, 1f);
        matrix.postTranslate(transX, 0f);
    }

    public float getScaleX() {
        matrixTouch.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public float getTransX() {
        matrixTouch.getValues(values);
        return values[Matrix.MTRANS_X];
    }

    public float getMaxTransX() {
        return -(getScaleX() - 1f) * contentRect.width();
    }
}

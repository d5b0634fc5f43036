// MPAndroidChart stand-in (stubs/): a Y axis: its range and zero line. The stand-in draws no Y labels
// and takes an unset range straight from the data.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class YAxis extends AxisBase {

    private boolean drawZeroLine;
    private int zeroLineColor = Color.GRAY;
    private float zeroLineWidth = 1f;

    public void setDrawZeroLine(boolean drawZeroLine) {
        this.drawZeroLine = drawZeroLine;
    }

    public boolean isDrawZeroLineEnabled() {
        return drawZeroLine;
    }

    public void setZeroLineColor(int color) {
        zeroLineColor = color;
    }

    public int getZeroLineColor() {
        return zeroLineColor;
    }

    public void setZeroLineWidth(float widthDp) {
        zeroLineWidth = widthDp;
    }

    public float getZeroLineWidth() {
        return zeroLineWidth;
    }

    // The range is the set one or the data's own, so spaces and start-at-zero change nothing; there are no limit lines.

    public void setSpaceTop(float percent) {
    }

    public void setSpaceBottom(float percent) {
    }

    public void setStartAtZero(boolean startAtZero) {
    }

    public void setDrawLimitLinesBehindData(boolean behind) {
    }
}

// MPAndroidChart stand-in (stubs/): one bar; a stacked bar holds its segments' values (negatives stack
// down from zero, positives up) and its y is their sum.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    private final float[] yVals;

    public BarEntry(float x, float y) {
        super(x, y);
        this.yVals = null;
    }

    public BarEntry(float x, float[] yVals) {
        super(x, sum(yVals));
        this.yVals = yVals;
    }

    private static float sum(float[] values) {
        float sum = 0f;
        for (float value : values) sum += value;
        return sum;
    }

    /** The stacked values, or null for a plain bar. */
    public float[] getYVals() {
        return yVals;
    }

    public float getPositiveSum() {
        float sum = 0f;
        if (yVals != null) for (float value : yVals) if (value > 0) sum += value;
        return sum;
    }

    /** The magnitude of the negative values. */
    public float getNegativeSum() {
        float sum = 0f;
        if (yVals != null) for (float value : yVals) if (value < 0) sum -= value;
        return sum;
    }
}

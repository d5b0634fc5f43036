// MPAndroidChart stand-in (stubs/): a line through the entries in their order; the segment from entry i
// to entry i + 1 takes colour i (a transparent colour leaves a gap). Line width in dp.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {

    private float lineWidth = 1f;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setLineWidth(float widthDp) {
        lineWidth = widthDp;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    // The stand-in draws the line alone: no fill, circles or highlight lines, so these keep nothing.

    public void setDrawFilled(boolean filled) {
    }

    public void setFillColor(int color) {
    }

    public void setDrawCircles(boolean drawCircles) {
    }

    public void setDrawHighlightIndicators(boolean enabled) {
    }

    public void setDrawHorizontalHighlightIndicator(boolean enabled) {
    }

    public void setHighlightLineWidth(float width) {
    }

    public void enableDashedHighlightLine(float lineLength, float spaceLength, float phase) {
    }
}

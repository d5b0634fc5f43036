// MPAndroidChart stand-in (stubs/): bars; a plain bar i takes colour i, and the segments of stacked bars
// take the colours in turn, segment by segment across the entries.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {

    public BarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
    }
}

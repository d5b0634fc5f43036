// MPAndroidChart stand-in (stubs/): the data sets a chart shows, with their bounds.
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

public abstract class ChartData<T extends DataSet<? extends Entry>> {

    private final List<T> dataSets;

    @SafeVarargs
    protected ChartData(T... dataSets) {
        this.dataSets = Arrays.asList(dataSets);
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    public int getEntryCount() {
        int count = 0;
        for (T set : dataSets) count += set.getEntryCount();
        return count;
    }

    /** {min x, max x, min y, max y} over all entries; zeros when there are none. */
    public float[] getBounds() {
        float[] bounds = null;
        for (T set : dataSets) {
            for (Entry e : set.getEntries()) {
                if (bounds == null) bounds = new float[] {e.getX(), e.getX(), e.getY(), e.getY()};
                bounds[0] = Math.min(bounds[0], e.getX());
                bounds[1] = Math.max(bounds[1], e.getX());
                bounds[2] = Math.min(bounds[2], e.getY());
                bounds[3] = Math.max(bounds[3], e.getY());
            }
        }
        return bounds != null ? bounds : new float[4];
    }
}

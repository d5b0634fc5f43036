package com.spark.halo.sleepsure.bean;

/**
 * One point of the history charts' time line: the minute index on the x axis and its value.
 */
public class ChartPoint {
    public int timeIndex;
    public int value;

    public ChartPoint(int timeIndex, int value) {
        this.timeIndex = timeIndex;
        this.value = value;
    }
}

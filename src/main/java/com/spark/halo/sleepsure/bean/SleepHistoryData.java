/*
 * Summarises one sleep session: start and end times, light and deep sleep totals, average, low and
 * high heart values, time on back and on stomach. It also holds the HistoryDataPoint samples
 * behind it. Only the start time, the two sleep totals and the point list have getters; the other
 * fields are filled from within the package or by deserialization.
 */
package com.spark.halo.sleepsure.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class SleepHistoryData implements Serializable {
    long startTime;
    long endTime;

    int lightSleepTime;

    int deepSleepTime;

    int avgHeart;

    int lowHeart;

    int highHeart;

    int backTime;

    int stomachTime;

    /**
     * Starts null, so getDataPoints returns null until a list is assigned. HistoryDataPoint is
     * Serializable, so the list serializes together with this object.
     */
    ArrayList<HistoryDataPoint> dataPoints;

    public SleepHistoryData() {
    }

    public long getStartTime() {
        return startTime;
    }

    public int getLightSleepTime() {
        return lightSleepTime;
    }

    public int getDeepSleepTime() {
        return deepSleepTime;
    }

    public ArrayList<HistoryDataPoint> getDataPoints() {
        return dataPoints;
    }

    @Override
    public String toString() {
        // dataPoints prints through ArrayList's toString, which calls each point's toString, or
        // prints null when unset.
        return "HistoryData{" +
                "startTime=" + startTime +
                ", endTime=" + endTime +
                ", lightSleepTime=" + lightSleepTime +
                ", deepSleepTime=" + deepSleepTime +
                ", avgHeart=" + avgHeart +
                ", lowHeart=" + lowHeart +
                ", highHeart=" + highHeart +
                ", backTime=" + backTime +
                ", stomachTime=" + stomachTime +
                ", dataPoints=" + dataPoints +
                '}';
    }
}

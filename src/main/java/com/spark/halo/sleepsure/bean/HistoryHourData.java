/*
 * Groups per-hour values in public fields that are read and written directly without accessors.
 * These are the hour, average heart rate, skin temperature with three share values (normal, high,
 * low), sleep position and sleep activity.
 */
package com.spark.halo.sleepsure.bean;

public class HistoryHourData {

    public int createTimeHour;
    public int heartAvg;
    public float skinTemperature;
    /**
     * The three share fields are independent floats, and nothing here makes them add up to any
     * total.
     */
    public float skinTempNormalPer;
    public float skinTempHighPer;
    public float skinTempLowPer;
    public int sleepPosition;
    public int sleepActivity;

    @Override
    public String toString() {
        return "HisotryDataModel{" +
                "creatTimeHour=" + createTimeHour +
                ", heartAvg=" + heartAvg +
                ", skinTemperature=" + skinTemperature +
                ", skinTempNormalPer=" + skinTempNormalPer +
                ", skinTempHighPer=" + skinTempHighPer +
                ", skinTempLowPer=" + skinTempLowPer +
                ", sleepActivity=" + sleepActivity +
                ", sleepPosition=" + sleepPosition +
                '}';
    }
}

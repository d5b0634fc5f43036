/*
 * Holds per-minute values in public fields: the minute-level counterpart of HistoryHourData,
 * without its three temperature share fields.
 */
package com.spark.halo.sleepsure.bean;

public class HistoryMinuteData {

    public int createTimeMinute;
    public int heartAvg;
    public float skinTemperature;
    public int sleepPosition;
    public int sleepActivity;



    @Override
    public String toString() {
        // Prints sleepActivity before sleepPosition, the reverse of declaration order.
        return "HisotryDataModel{" +
                "creatTimeMin=" + createTimeMinute +
                ", heartAvg=" + heartAvg +
                ", skinTemperature=" + skinTemperature +
                ", sleepActivity=" + sleepActivity +
                ", sleepPosition=" + sleepPosition +
                '}';
    }
}

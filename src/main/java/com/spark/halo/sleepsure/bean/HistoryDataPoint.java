/*
 * Holds one sample of a sleep history: start time, heart value, sleep position, sleep value,
 * activity level and temperature. Only heart and sleepPosition have public getters.
 */
package com.spark.halo.sleepsure.bean;

import java.io.Serializable;

public class HistoryDataPoint implements Serializable {
    long startTime;

    int heart;

    int sleepPosition;

    int sleep;

    int activityLevel;

    double temp;

    public HistoryDataPoint() {
    }

    public int getHeart() {
        return heart;
    }

    public int getSleepPosition() {
        return sleepPosition;
    }

    /**
     * Prints all six fields, with startTime as a raw long.
     */
    @Override
    public String toString() {
        return "HistoryDataPoint{" +
                "startTime=" + startTime +
                ", heart=" + heart +
                ", sleepPosition=" + sleepPosition +
                ", sleep=" + sleep +
                ", activityLevel=" + activityLevel +
                ", temp=" + temp +
                '}';
    }
}

/*
 * Holds one snapshot of device readings. It covers heart status with maximum, minimum and average,
 * wear and skin status, skin temperature, sleep position, activity level, battery status, percent
 * and charging, and rssi. Each of these is read and written through its own getter and setter
 * pair.
 */
package com.spark.halo.sleepsure.bean;

import java.io.Serializable;

/**
 * All fields are primitives, so Java serialization writes the whole snapshot with no nested
 * objects to handle.
 */
public class BleRealTimeDataBean implements Serializable {
    int heartStatus;
    int wearStatus;
    int heartMax;
    int heartMin;
    int heartAvg;
    int skinStatus;
    /**
     * This is the only double field, and toString prints it with Java's double formatting. For
     * example, 36.5 prints as 36.5 and 36 prints as 36.0.
     */
    double skinTemperature;
    int sleepPosition;
    int activityLevel;
    int batteryStatus;
    int batteryPercent;
    int chargingStatus;
    /**
     * Starts at 0 here, while RealTimeDataBean starts its own rssi at -1000.
     */
    int rssi;
    /**
     * Set and read only from within this package; toString prints it under the label create_time.
     */
    int createTime;

    /**
     * Leaves every field at its Java default of 0 or 0.0, so callers fill the bean through the
     * setters.
     */
    public BleRealTimeDataBean() {
    }

    public int getHeartStatus() {
        return heartStatus;
    }

    public void setHeartStatus(int heartStatus) {
        this.heartStatus = heartStatus;
    }

    public int getWearStatus() {
        return wearStatus;
    }

    public void setWearStatus(int wearStatus) {
        this.wearStatus = wearStatus;
    }

    public int getHeartMax() {
        return heartMax;
    }

    public void setHeartMax(int heartMax) {
        this.heartMax = heartMax;
    }

    public int getHeartMin() {
        return heartMin;
    }

    public void setHeartMin(int heartMin) {
        this.heartMin = heartMin;
    }

    public int getHeartAvg() {
        return heartAvg;
    }

    public void setHeartAvg(int heartAvg) {
        this.heartAvg = heartAvg;
    }

    public int getSkinStatus() {
        return skinStatus;
    }

    public void setSkinStatus(int skinStatus) {
        this.skinStatus = skinStatus;
    }

    public double getSkinTemperature() {
        return skinTemperature;
    }

    public void setSkinTemperature(double skinTemperature) {
        this.skinTemperature = skinTemperature;
    }

    public int getSleepPosition() {
        return sleepPosition;
    }

    public void setSleepPosition(int sleepPosition) {
        this.sleepPosition = sleepPosition;
    }

    public int getActivityLevel() {
        return activityLevel;
    }

    public void setActivityLevel(int activityLevel) {
        this.activityLevel = activityLevel;
    }

    public int getBatteryStatus() {
        return batteryStatus;
    }

    public void setBatteryStatus(int batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    public int getBatteryPercent() {
        return batteryPercent;
    }

    public void setBatteryPercent(int batteryPercent) {
        this.batteryPercent = batteryPercent;
    }

    public int getChargingStatus() {
        return chargingStatus;
    }

    public void setChargingStatus(int chargingStatus) {
        this.chargingStatus = chargingStatus;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        // Prints all fourteen fields in declaration order under snake_case labels such as
        // heart_status and skin_temperature, including createTime.
        return "BLERealTimeDataBean{" +
                "heart_status=" + heartStatus +
                ", wear_status=" + wearStatus +
                ", heart_max=" + heartMax +
                ", heart_min=" + heartMin +
                ", heart_avg=" + heartAvg +
                ", skin_status=" + skinStatus +
                ", skin_temperature=" + skinTemperature +
                ", sleep_position=" + sleepPosition +
                ", activity_level=" + activityLevel +
                ", battery_status=" + batteryStatus +
                ", battery_percent=" + batteryPercent +
                ", charging_status=" + chargingStatus +
                ", rssi=" + rssi +
                ", create_time=" + createTime +
                '}';
    }
}

/*
 * Carries the latest live state of a monitored device: an id, two MAC address strings, current
 * readings, wear and charging flags, status codes, alarm and snooze state, and a list of
 * KeyValueItem entries. Values enter through setters. They are read either through the matching
 * getters or through the second set of getters at the end of the class. That second set returns
 * the same fields under other names, so both sets always agree.
 */
package com.spark.halo.sleepsure.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class RealTimeDataBean implements Serializable {
    int babyId;
    String bsMacaddress;
    String tkMacaddress;
    /**
     * Returned by both getReltimeTemp and getSkinTemp.
     */
    double reltimeTemp;
    int activeLevel;
    int sleepPosition;
    /**
     * Returned by both getCurHeartRate and getHeartRate.
     */
    int curHeartRate;
    /**
     * Returned by both getBattery and getBatteryLevel.
     */
    int battery;
    /**
     * Starts true; set through setWorn and read here only by toString.
     */
    boolean worn = true;
    /**
     * Starts at 1 rather than 0 and is stored separately from worn; this class does not keep the
     * two in step.
     */
    int wearStatus = 1;
    boolean charging;
    boolean startNotify;
    /**
     * isAlarmOn and isDismissAlarm both return this same value.
     */
    boolean alarmOn;
    /**
     * Starts as an empty list. setItemList stores the caller's list itself, and getItemList and
     * getDismissArrList hand out that same instance, so a change made through one holder is seen
     * by all of them.
     */
    ArrayList<KeyValueItem> itemList = new ArrayList<>();
    /**
     * Starts at -1000 until setRssi stores a reading.
     */
    int rssi = -1000;
    /**
     * Set and read through its own accessors; this class does not tie it to startNotify.
     */
    long startNotifyTime;
    int snoozeStatus = 0;
    int snoozeInterval;
    /**
     * heartStatus is also read by getHeartRateStatus, sleepPositionStatus by getPositionStatus,
     * and activityLevelStatus by getActiveStatus. skinTempStatus has only getSkinTempStatus.
     */
    int heartStatus;
    int skinTempStatus;
    int sleepPositionStatus;
    int activityLevelStatus;
    /**
     * Read here only by toString, where it is printed first.
     */
    boolean checker=false;
    /**
     * baseTemp and ambientTemp have getters only, so they stay 0.0 unless assigned from within
     * this package.
     */
    double baseTemp;
    double ambientTemp;
    public RealTimeDataBean() {
    }

    public int getBabyId() {
        return babyId;
    }

    public void setBabyId(int babyId) {
        this.babyId = babyId;
    }

    public void setBsMacaddress(String bsMacaddress) {
        this.bsMacaddress = bsMacaddress;
    }

    public void setTkMacaddress(String tkMacaddress) {
        this.tkMacaddress = tkMacaddress;
    }

    public double getReltimeTemp() {
        return reltimeTemp;
    }

    public void setReltimeTemp(double reltimeTemp) {
        this.reltimeTemp = reltimeTemp;
    }

    public int getActiveLevel() {
        return activeLevel;
    }

    public void setActiveLevel(int activeLevel) {
        this.activeLevel = activeLevel;
    }

    public int getSleepPosition() {
        return sleepPosition;
    }

    public void setSleepPosition(int sleepPosition) {
        this.sleepPosition = sleepPosition;
    }

    public int getCurHeartRate() {
        return curHeartRate;
    }

    public void setCurHeartRate(int curHeartRate) {
        this.curHeartRate = curHeartRate;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setWorn(boolean worn) {
        this.worn = worn;
    }

    public int getWearStatus() {
        return wearStatus;
    }

    public void setWearStatus(int wearStatus) {
        this.wearStatus = wearStatus;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public boolean isStartNotify() {
        return startNotify;
    }

    public void setStartNotify(boolean startNotify) {
        this.startNotify = startNotify;
    }

    public boolean isAlarmOn() {
        return alarmOn;
    }

    public void setAlarmOn(boolean alarmOn) {
        this.alarmOn = alarmOn;
    }

    public ArrayList<KeyValueItem> getItemList() {
        return itemList;
    }

    public void setItemList(ArrayList<KeyValueItem> itemList) {
        this.itemList = itemList;
    }

    public boolean isCharging() {
        return charging;
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
    }

    public long getStartNotifyTime() {
        return startNotifyTime;
    }

    public void setStartNotifyTime(long startNotifyTime) {
        this.startNotifyTime = startNotifyTime;
    }

    public int getSnoozeStatus() {
        return snoozeStatus;
    }

    public void setSnoozeStatus(int snoozeStatus) {
        this.snoozeStatus = snoozeStatus;
    }

    public int getSnoozeInterval() {
        return snoozeInterval;
    }

    public void setSnoozeInterval(int snoozeInterval) {
        this.snoozeInterval = snoozeInterval;
    }

    public int getHeartStatus() {
        return heartStatus;
    }

    public void setHeartStatus(int heartStatus) {
        this.heartStatus = heartStatus;
    }

    public int getSkinTempStatus() {
        return skinTempStatus;
    }

    public void setSkinTempStatus(int skinTempStatus) {
        this.skinTempStatus = skinTempStatus;
    }

    public int getSleepPositionStatus() {
        return sleepPositionStatus;
    }

    public void setSleepPositionStatus(int sleepPositionStatus) {
        this.sleepPositionStatus = sleepPositionStatus;
    }

    public int getActivityLevelStatus() {
        return activityLevelStatus;
    }

    public void setActivityLevelStatus(int activityLevelStatus) {
        this.activityLevelStatus = activityLevelStatus;
    }

    @Override
    public String toString() {
        // Prints every field except alarmOn, itemList, baseTemp and ambientTemp. The two MAC
        // strings are wrapped in quotes, so a null one prints as 'null'.
        return "RealTimeDataBean{" +
                "cheker="+checker+
                ", babyId=" + babyId +
                ", bsMacaddress='" + bsMacaddress + '\'' +
                ", tkMacaddress='" + tkMacaddress + '\'' +
                ", reltimeTemp=" + reltimeTemp +
                ", activeLevel=" + activeLevel +
                ", sleepPosition=" + sleepPosition +
                ", curHeartRate=" + curHeartRate +
                ", battery=" + battery +
                ", worn=" + worn +
                ", wearStatus=" + wearStatus +
                ", charging=" + charging +
                ", startNotify=" + startNotify +
                ", rssi=" + rssi +
                ", startNotifyTime=" + startNotifyTime +
                ", snoozeStatus=" + snoozeStatus +
                ", snoozeInterval=" + snoozeInterval +
                ", heartStatus=" + heartStatus +
                ", skinTempStatus=" + skinTempStatus +
                ", sleepPositionStatus=" + sleepPositionStatus +
                ", activityLevelStatus=" + activityLevelStatus +
                '}';
    }

    /**
     * The screens read the fields above under these names.
     */
    public double getSkinTemp() {
        return reltimeTemp;
    }

    public int getBatteryLevel() {
        return battery;
    }

    public int getHeartRate() {
        return curHeartRate;
    }

    public int getHeartRateStatus() {
        return heartStatus;
    }

    public int getPositionStatus() {
        return sleepPositionStatus;
    }

    public int getActiveStatus() {
        return activityLevelStatus;
    }

    /**
     * Returns alarmOn unchanged, so it is true exactly when isAlarmOn is true.
     */
    public boolean isDismissAlarm() {
        return alarmOn;
    }

    /**
     * Same list instance that getItemList returns.
     */
    public ArrayList<KeyValueItem> getDismissArrList() {
        return itemList;
    }

    public double getBaseTemp() {
        return baseTemp;
    }

    public double getAmbientTemp() {
        return ambientTemp;
    }
}

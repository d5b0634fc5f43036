/*
 * Wraps one record for a device: an int type, a device name and a nested SleepSegment payload.
 * Both classes expose two sets of accessors over the same fields: sleep names (type, payload,
 * startTime, duration, complete, points) and connection-error and snooze names. A value set
 * through one name is therefore seen through the other. Nothing here records which meaning
 * applies, so readers must use the same meaning the writer used.
 */
package com.spark.halo.sleepsure.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class SleepRecord implements Serializable {
    int type;
    String deviceName;
    /**
     * Starts null; getPayload and getSnoozeInfo both return null until a segment is stored.
     */
    SleepSegment payload;

    public SleepRecord() {
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public SleepSegment getPayload() {
        return payload;
    }

    public void setPayload(SleepSegment payload) {
        this.payload = payload;
    }

    /**
     * The connection error type and the snooze state are kept as type and payload.
     */
    public int getConnErrorType() {
        return type;
    }

    /**
     * Overwrites type, so a record holds either a sleep type or an error type, never both.
     */
    public void setConnErrorType(int connErrorType) {
        this.type = connErrorType;
    }

    public SleepSegment getSnoozeInfo() {
        return payload;
    }

    public void setSnoozeInfo(SleepSegment snoozeInfo) {
        this.payload = snoozeInfo;
    }

    /**
     * Its points list starts empty and is shared by reference with every caller of getPoints or
     * getDismissArrList.
     */
    public static class SleepSegment implements Serializable {
        long startTime;
        int duration;
        boolean complete;

        ArrayList<KeyValueItem> points = new ArrayList<KeyValueItem>();

        public SleepSegment() {
        }

        public long getStartTime() {
            return startTime;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public boolean isComplete() {
            return complete;
        }

        public void setComplete(boolean complete) {
            this.complete = complete;
        }

        public ArrayList<KeyValueItem> getPoints() {
            return points;
        }

        /**
         * Stores the given list itself. Passing null makes getPoints and getDismissArrList return
         * null.
         */
        public void setPoints(ArrayList<KeyValueItem> points) {
            this.points = points;
        }
    

        /**
         * The snooze state is kept as duration (status), startTime (interval in ms), complete
         * (dismissed) and points (dismissed items).
         */
        public int getSnoozeStatus() {
            return duration;
        }

        /**
         * Writes duration, so setSnoozeStatus(45) followed by getDuration() returns 45.
         */
        public void setSnoozeStatus(int snoozeStatus) {
            this.duration = snoozeStatus;
        }

        public long getSnoozeInterval() {
            return startTime;
        }

        /**
         * Writes startTime, so setSnoozeInterval(300000) followed by getStartTime() returns
         * 300000.
         */
        public void setSnoozeInterval(long snoozeInterval) {
            this.startTime = snoozeInterval;
        }

        public boolean isDismissArr() {
            return complete;
        }

        /**
         * Writes the same complete flag that setComplete and isComplete use.
         */
        public void setDismissArr(boolean dismissArr) {
            this.complete = dismissArr;
        }

        public ArrayList<KeyValueItem> getDismissArrList() {
            return points;
        }

        public void setDismissArrList(ArrayList<KeyValueItem> dismissArrList) {
            this.points = dismissArrList;
        }
    }
}

/*
 * Holds one day's sleep summary parsed from JSON: extremes and averages of heart rate and skin
 * temperature, integer percentages for temperature bands and calm, stirring and active time, and a
 * position average. It also holds three nested Realm lists of hourly records, sessions and raw
 * data points. The constructor creates the lists and sets every statistic to zero. Gson runs that
 * constructor first and then overwrites only the keys present, so a missing key reads as 0 or an
 * empty list. The day string is the primary key.
 */
package com.spark.halo.sleepsure.sleepdata;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class HistoryDataDay extends RealmObject {
    /**
     * The day string alone is the primary key, so it must be unique across all stored
     * HistoryDataDay rows, not just within one HistoryData.
     */
    @SerializedName("day")
    @PrimaryKey
    public String day;

    @SerializedName("maxHeart")
    public int maxHeart;//：最大心率

    @SerializedName("minHeart")
    public int minHeart;//：最小心率

    @SerializedName("maxSkinTem")
    public float maxSkinTem;//：最大体温

    @SerializedName("minSkinTem")
    public float minSkinTem;//：最小体温

    @SerializedName("heartAvg")
    public int heartAverage;//：平均心率

    @SerializedName("skinTempAvg")
    public float skinTempAvg;//：平均体温

    /**
     * The normal, high and low skin temperature shares are separate integers, and this class does
     * not check or compute them.
     */
    @SerializedName("skinTempNormalPer")
    public int skinTempNormalPer;

    @SerializedName("skinTempHighPer")
    public int skinTempHighPer;

    @SerializedName("skinTempLowPer")
    public int skinTempLowPer;

    @SerializedName("positionAvg")
    public int positionAvg;

    /**
     * The JSON key is spelled "clamPer" and maps onto calmPer. Changing the annotation to the
     * field's spelling would stop this value from parsing.
     */
    @SerializedName("clamPer")
    public int calmPer;

    @SerializedName("stirringPer")
    public int stirringPer;

    @SerializedName("activePer")
    public int activePer;

    /**
     * The "hour" array is decoded element by element into HourSleepRecord objects.
     */
    @SerializedName("hour")
    public RealmList<HourSleepRecord> hourDataList;

    @SerializedName("session")
    public RealmList<SleepSession> sessionDataList;
    /**
     * The "dataInfo" array fills a list of HistoryDataInfo readings, which have no primary key, so
     * duplicates can be stored.
     */
    @SerializedName("dataInfo")
    public RealmList<HistoryDataInfo> historyDataInfoList;

    /**
     * The lists must exist before toString runs, because each loop calls size() on them. The
     * explicit zeroes match Java's defaults and only spell out the starting values.
     */
    public HistoryDataDay() {
        sessionDataList = new RealmList<>();
        hourDataList = new RealmList<>();
        historyDataInfoList = new RealmList<>();
        maxHeart = 0;
        minHeart = 0;
        maxSkinTem = 0f;
        minSkinTem = 0f;
        heartAverage = 0;
        skinTempAvg = 0f;
        skinTempHighPer = 0;
        skinTempLowPer = 0;
        skinTempNormalPer = 0;
        positionAvg = 0;
        calmPer = 0;
        stirringPer = 0;
        activePer = 0;
    }

    @Override
    public String toString() {
        // Each nested list is concatenated with no separators. The output prints hours first, then
        // sessions, then data info, even though the sessions string is built first.
        String detail = "";

        for (int i = 0; i < sessionDataList.size(); i++) {
            detail += sessionDataList.get(i).toString();
        }
        String historyDataInfo = "";

        for (int i = 0; i < historyDataInfoList.size(); i++) {
            historyDataInfo += historyDataInfoList.get(i).toString();
        }
        String hourData = "";
        for (int i = 0; i < hourDataList.size(); i++) {
            hourData += hourDataList.get(i).toString();
        }
        return "HistoryDataDay{" +
                "day='" + day + '\'' +
                ", maxHeart=" + maxHeart +
                ", minHeart=" + minHeart +
                ", maxSkinTem=" + maxSkinTem +
                ", minSkinTem=" + minSkinTem +
                ", heartAverage=" + heartAverage +
                ", skinTempAvg=" + skinTempAvg +
                ", skinTempNormalPer=" + skinTempNormalPer +
                ", skinTempHighPer=" + skinTempHighPer +
                ", skinTempLowPer=" + skinTempLowPer +
                ", positionAvg=" + positionAvg +
                ", calmPer=" + calmPer +
                ", stirringPer=" + stirringPer +
                ", activePer=" + activePer +
                ", hourDataList=" + hourData +
                ", sessionDataList=" + detail +
                ", historyDataInfoList=" + historyDataInfo +
                '}';
    }

    /**
     * These are plain getters in Realm accessor style that return the public fields unchanged.
     */
    public int realmGet$activePer() {
        return this.activePer;
    }

    public String realmGet$day() {
        return this.day;
    }

    public RealmList<HistoryDataInfo> realmGet$historyDataInfoList() {
        return this.historyDataInfoList;
    }

    public RealmList<HourSleepRecord> realmGet$hourDataList() {
        return this.hourDataList;
    }

    public int realmGet$positionAvg() {
        return this.positionAvg;
    }

    public RealmList<SleepSession> realmGet$sessionDataList() {
        return this.sessionDataList;
    }

    public int realmGet$skinTempHighPer() {
        return this.skinTempHighPer;
    }

    public int realmGet$skinTempLowPer() {
        return this.skinTempLowPer;
    }

    public int realmGet$skinTempNormalPer() {
        return this.skinTempNormalPer;
    }

    public int realmGet$heartAverage() {
        return this.heartAverage;
    }

    public int realmGet$maxHeart() {
        return this.maxHeart;
    }

    public int realmGet$minHeart() {
        return this.minHeart;
    }
}

/*
 * Holds one timestamped reading for a baby parsed from JSON: heart rate, wear state, activity
 * level and status, sleep position, battery percent, skin temperature and session id. It has no
 * primary key, so identical readings can be stored more than once. The constructor stamps both
 * times with the moment of creation, so a reading parsed without those keys still has non-null
 * dates.
 */
package com.spark.halo.sleepsure.sleepdata;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

import java.util.Date;

public class HistoryDataInfo extends RealmObject {
    @SerializedName("dataKey")
    public int dataKey;
    @SerializedName("createdTime")
    public Date createdTime;    //创建时间
    @SerializedName("lastDataTime")
    public Date lastDataTime;   //上次数据时间
    @SerializedName("babyKey")
    public int babyKey;
    @SerializedName("userKey")
    public int userKey;
    @SerializedName("heartAvg")
    public int heartAvg;    //心率
    @SerializedName("wearStatus")
    public int wearStatus;  //佩戴状态
    @SerializedName("activityLevel")
    public int activityLevel;   //活跃水平
    @SerializedName("sleepPos")
    public int sleepPos;    //体位
    /**
     * Battery is stored as a whole-number percent taken straight from JSON.
     */
    @SerializedName("batteryPercent")
    public int batteryPercent;
    @SerializedName("skinTemperature")
    public float skinTemperature;    //当前温度
    @SerializedName("sessionId")
    public int sessionId;
    @SerializedName("activityStatus")
    public int activityStatus;  //活跃状态

    /**
     * This field has no SerializedName, so Gson matches it by the field name "hideDataShow" and
     * leaves it false when that key is absent.
     */
    public boolean hideDataShow;    //隐藏

    public HistoryDataInfo() {
        // Gson runs this constructor before filling fields. For example, a reply with no
        // "lastDataTime" keeps the time at which the object was parsed.
        createdTime = new Date();
        lastDataTime = new Date();
    }

    @Override
    public String toString() {
        return "HistoryDataInfo{" +
                "dataKey=" + dataKey +
                ", createdTime=" + createdTime +
                ", lastDataTime=" + lastDataTime +
                ", babyKey=" + babyKey +
                ", userKey=" + userKey +
                ", heartAvg=" + heartAvg +
                ", wearStatus=" + wearStatus +
                ", activityLevel=" + activityLevel +
                ", sleepPos=" + sleepPos +
                ", batteryPercent=" + batteryPercent +
                ", skinTemperature=" + skinTemperature +
                ", sessionId=" + sessionId +
                ", activityStatus=" + activityStatus +
                ", hideDataShow=" + hideDataShow +
                '}';
    }

    /**
     * This is a plain getter in Realm accessor style with no conversion of the stored value.
     */
    public int realmGet$activityStatus() {
        return this.activityStatus;
    }

    public int realmGet$heartAvg() {
        return this.heartAvg;
    }

    public Date realmGet$lastDataTime() {
        return this.lastDataTime;
    }

    public float realmGet$skinTemperature() {
        return this.skinTemperature;
    }

    public int realmGet$sleepPos() {
        return this.sleepPos;
    }
}

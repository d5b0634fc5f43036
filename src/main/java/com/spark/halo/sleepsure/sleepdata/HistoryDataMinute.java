/*
 * Holds one per-minute history record as a Realm-storable object whose fields Gson maps to and
 * from JSON under the keys given in each @SerializedName. Each stored field has a matching
 * realmGet$ and realmSet$ method from the proxy interface, and toString reads values only through
 * those getters, not the fields. The constructor runs Realm's context injection only when the
 * instance is itself a RealmObjectProxy. No method checks or converts a value, so whatever is set
 * is what is read back.
 */
package com.spark.halo.sleepsure.sleepdata;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.com_spark_halo_sleepsure_bean_socket_HistoryDataMinuteRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

/** 历史     一分钟  数据
 * */
public class HistoryDataMinute extends RealmObject implements com_spark_halo_sleepsure_bean_socket_HistoryDataMinuteRealmProxyInterface {
    /**
     * The three key fields are plain ints with no primary-key or uniqueness annotation here, so
     * this class does not reject two records that share the same keys.
     */
    @SerializedName("userKey") public int userKey;             //用户id
    @SerializedName("babyKey") public int babyKey;             //宝宝id
    @SerializedName("dataKey") public int dataKey;				//数据id

    /**
     * startTime and endTime are independent Date references, and nothing here checks that endTime
     * comes after startTime. Either one may be null, which toString then prints as the text null.
     */
    @SerializedName("startTime") public Date startTime;
    @SerializedName("endTime") public Date endTime;            //开始结束时间
    @SerializedName("sessionId") public int sessionId;         //会话id

    @SerializedName("heartAvg") public int heartAvg;			//平均心率
    @SerializedName("wearStatus") public int wearStatus;		//穿戴状态
    @SerializedName("lastDataTime") public Date lastDataTime;	    //上次数据时间
    @SerializedName("activityLevel") public int activityLevel;	    //活动级别
    @SerializedName("sleepPos") public int sleepPos;			    //睡眠姿势类型

    @SerializedName("batteryPercent") public int batteryPercent;   //电池电量
    @SerializedName("skinTemperature") public float skinTemperature;
    @SerializedName("createdTime") public Date createdTime;


    /**
     * An object built directly with new is not a RealmObjectProxy, so the injection is skipped and
     * every field keeps its Java default: 0 for the ints, 0.0f for skinTemperature and null for
     * the three Dates.
     */
    public HistoryDataMinute() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Reads every value through the realmGet$ accessors, so a subclass that overrides them shows
     * its own values rather than the raw fields. The printed order, with dataKey, babyKey and
     * userKey first and startTime and endTime last, differs from the order in which the fields are
     * declared.
     */
    @Override
    public String toString() {
        return "HistoryDataMinute{" +
                "dataKey=" + realmGet$dataKey() +
                ", babyKey=" + realmGet$babyKey() +
                ", userKey=" + realmGet$userKey() +
                ", heartAvg=" + realmGet$heartAvg() +
                ", wearStatus=" + realmGet$wearStatus() +
                ", lastDataTime=" + realmGet$lastDataTime() +
                ", activityLevel=" + realmGet$activityLevel() +
                ", sleepPos=" + realmGet$sleepPos() +
                ", batteryPercent=" + realmGet$batteryPercent() +
                ", skinTemperature=" + realmGet$skinTemperature() +
                ", createdTime=" + realmGet$createdTime() +
                ", sessionId=" + realmGet$sessionId() +
                ", startTime=" + realmGet$startTime() +
                ", endTime=" + realmGet$endTime() +
                "}";
    }

    /**
     * The getters and setters from here on only read or write the field directly, with no range or
     * null check. For example, realmSet$batteryPercent(150) stores 150, and realmSet$endTime(null)
     * stores null.
     */
    @Override
    public int realmGet$activityLevel() {
        return activityLevel;
    }

    @Override
    public int realmGet$babyKey() {
        return babyKey;
    }

    @Override
    public int realmGet$batteryPercent() {
        return batteryPercent;
    }

    @Override
    public Date realmGet$createdTime() {
        return createdTime;
    }

    @Override
    public int realmGet$dataKey() {
        return dataKey;
    }

    @Override
    public Date realmGet$endTime() {
        return endTime;
    }

    @Override
    public int realmGet$heartAvg() {
        return heartAvg;
    }

    @Override
    public Date realmGet$lastDataTime() {
        return lastDataTime;
    }

    @Override
    public int realmGet$sessionId() {
        return sessionId;
    }

    @Override
    public float realmGet$skinTemperature() {
        return skinTemperature;
    }

    @Override
    public int realmGet$sleepPos() {
        return sleepPos;
    }

    @Override
    public Date realmGet$startTime() {
        return startTime;
    }

    @Override
    public int realmGet$userKey() {
        return userKey;
    }

    @Override
    public int realmGet$wearStatus() {
        return wearStatus;
    }

    @Override
    public void realmSet$activityLevel(int activityLevel) {
        this.activityLevel = activityLevel;
    }

    @Override
    public void realmSet$babyKey(int babyKey) {
        this.babyKey = babyKey;
    }

    @Override
    public void realmSet$batteryPercent(int batteryPercent) {
        this.batteryPercent = batteryPercent;
    }

    @Override
    public void realmSet$createdTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    @Override
    public void realmSet$dataKey(int dataKey) {
        this.dataKey = dataKey;
    }

    @Override
    public void realmSet$endTime(Date endTime) {
        this.endTime = endTime;
    }

    @Override
    public void realmSet$heartAvg(int heartAvg) {
        this.heartAvg = heartAvg;
    }

    @Override
    public void realmSet$lastDataTime(Date lastDataTime) {
        this.lastDataTime = lastDataTime;
    }

    @Override
    public void realmSet$sessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void realmSet$skinTemperature(float skinTemperature) {
        this.skinTemperature = skinTemperature;
    }

    @Override
    public void realmSet$sleepPos(int sleepPos) {
        this.sleepPos = sleepPos;
    }

    @Override
    public void realmSet$startTime(Date startTime) {
        this.startTime = startTime;
    }

    @Override
    public void realmSet$userKey(int userKey) {
        this.userKey = userKey;
    }

    @Override
    public void realmSet$wearStatus(int wearStatus) {
        this.wearStatus = wearStatus;
    }
}

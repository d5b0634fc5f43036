/*
 * Holds one sleep-session summary as a Realm-storable object: a start and end time, averages,
 * percentage fields and a flag to hide the record. Gson maps the annotated fields under their
 * @SerializedName keys. Every field has a realmGet$ and realmSet$ pair from the proxy interface,
 * and both toString and the constructor go through those methods rather than touching the fields.
 * Unlike the minute and hour records, a new session starts with both times set to the moment it
 * was built, not null.
 */
package com.spark.halo.sleepsure.sleepdata;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.com_spark_halo_sleepsure_bean_socket_SessionDataRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

/**会话数据
 */
public class SleepSession extends RealmObject implements com_spark_halo_sleepsure_bean_socket_SessionDataRealmProxyInterface {
    @SerializedName("startTime") public Date startTime;
    @SerializedName("endTime") public Date endTime;            //开始结束时间
    @SerializedName("heartAvg") public int heartAvg;			//平均心率
    @SerializedName("skinTempAvg") public float skinTempAvg;			//肤温
    /**
     * These three share fields are ints here but floats in HourSleepRecord under the same JSON
     * keys. A fractional JSON value such as 12.5 therefore does not fit these fields the way it
     * fits the hourly record.
     */
    @SerializedName("skinTempNormalPer") public int skinTempNormalPer;			//肤温 正常范围
    @SerializedName("skinTempHighPer") public int skinTempHighPer;			//肤温 范围以上
    @SerializedName("skinTempLowPer") public int skinTempLowPer;			//肤温 范围以下
    @SerializedName("positionAvg") public int positionAvg;			//姿势
    /**
     * Like HourSleepRecord, this field reads and writes the JSON key clamPer, not calmPer, so the
     * key must match that spelling in the incoming data.
     */
    @SerializedName("clamPer") public int calmPer;			//基本平静 多少%
    @SerializedName("stirringPer") public int stirringPer;			//翻身 多少%
    @SerializedName("activePer") public int activePer;			//大量运动 多少%
    public boolean hideDataShow;  //将本条数据隐藏


    /**
     * Injection runs first, and then both times are set through the setters, so a subclass that
     * overrides them receives the values. Each new Date() reads the clock separately, so endTime
     * normally equals startTime or falls a few milliseconds after it. A session that is never
     * updated therefore has a near-zero span rather than null times.
     */
    public SleepSession() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$startTime(new Date());
        realmSet$endTime(new Date());
    }

    /**
     * Wraps each numeric value in single quotes, for example heartAvg='72', while the two dates
     * and hideDataShow print without quotes. The label is SessionData, not the class name.
     */
    @Override
    public String toString() {
        return "SessionData{" +
                "startTime=" + realmGet$startTime() +
                ", endTime=" + realmGet$endTime() +
                ", heartAvg='" + realmGet$heartAvg() + '\'' +
                ", skinTempAvg='" + realmGet$skinTempAvg() + '\'' +
                ", skinTempNormalPer='" + realmGet$skinTempNormalPer() + '\'' +
                ", skinTempHighPer='" + realmGet$skinTempHighPer() + '\'' +
                ", skinTempLowPer='" + realmGet$skinTempLowPer() + '\'' +
                ", positionAvg='" + realmGet$positionAvg() + '\'' +
                ", calmPer='" + realmGet$calmPer() + '\'' +
                ", stirringPer='" + realmGet$stirringPer() + '\'' +
                ", activePer='" + realmGet$activePer() + '\'' +
                ", hideDataShow=" + realmGet$hideDataShow() +
                '}';
    }

    /**
     * The accessors below read or write their field directly with no checks. Because
     * realmSet$startTime and realmSet$endTime accept null, the non-null times set by the
     * constructor can later be replaced with null.
     */
    @Override
    public int realmGet$activePer() {
        return activePer;
    }

    @Override
    public int realmGet$calmPer() {
        return calmPer;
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
    public boolean realmGet$hideDataShow() {
        return hideDataShow;
    }

    @Override
    public int realmGet$positionAvg() {
        return positionAvg;
    }

    @Override
    public float realmGet$skinTempAvg() {
        return skinTempAvg;
    }

    @Override
    public int realmGet$skinTempHighPer() {
        return skinTempHighPer;
    }

    @Override
    public int realmGet$skinTempLowPer() {
        return skinTempLowPer;
    }

    @Override
    public int realmGet$skinTempNormalPer() {
        return skinTempNormalPer;
    }

    @Override
    public Date realmGet$startTime() {
        return startTime;
    }

    @Override
    public int realmGet$stirringPer() {
        return stirringPer;
    }

    @Override
    public void realmSet$activePer(int activePer) {
        this.activePer = activePer;
    }

    @Override
    public void realmSet$calmPer(int calmPer) {
        this.calmPer = calmPer;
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
    public void realmSet$hideDataShow(boolean hideDataShow) {
        this.hideDataShow = hideDataShow;
    }

    @Override
    public void realmSet$positionAvg(int positionAvg) {
        this.positionAvg = positionAvg;
    }

    @Override
    public void realmSet$skinTempAvg(float skinTempAvg) {
        this.skinTempAvg = skinTempAvg;
    }

    @Override
    public void realmSet$skinTempHighPer(int skinTempHighPer) {
        this.skinTempHighPer = skinTempHighPer;
    }

    @Override
    public void realmSet$skinTempLowPer(int skinTempLowPer) {
        this.skinTempLowPer = skinTempLowPer;
    }

    @Override
    public void realmSet$skinTempNormalPer(int skinTempNormalPer) {
        this.skinTempNormalPer = skinTempNormalPer;
    }

    @Override
    public void realmSet$startTime(Date startTime) {
        this.startTime = startTime;
    }

    @Override
    public void realmSet$stirringPer(int stirringPer) {
        this.stirringPer = stirringPer;
    }
}

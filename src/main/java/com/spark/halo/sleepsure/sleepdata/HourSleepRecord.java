/*
 * Holds one record of hourly averages and percentage fields as a Realm-storable object whose
 * fields Gson maps under their @SerializedName keys. Each field has a realmGet$ and realmSet$ pair
 * from the proxy interface, and toString prints through those getters. The constructor injects
 * Realm context only when the instance is a RealmObjectProxy, so an object created with new keeps
 * default values until its setters are called.
 */
package com.spark.halo.sleepsure.sleepdata;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.com_spark_halo_sleepsure_bean_socket_HistoryHourDataRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/** 一个小时数据
 * */
public class HourSleepRecord extends RealmObject implements com_spark_halo_sleepsure_bean_socket_HistoryHourDataRealmProxyInterface {
    @SerializedName("heartAvg") public int heartAvg;			//平均心率
    /**
     * The three skin-temperature share fields are floats here, while SleepSession stores the same
     * JSON keys as ints. Copying one of these values into SleepSession therefore needs an explicit
     * cast, which truncates, so 33.7f becomes 33.
     */
    @SerializedName("skinTempAvg") public float skinTempAvg;			//肤温
    @SerializedName("skinTempNormalPer") public float skinTempNormalPer;			//肤温 正常范围
    @SerializedName("skinTempHighPer") public float skinTempHighPer;			//肤温 范围以上
    @SerializedName("skinTempLowPer") public float skinTempLowPer;			//肤温 范围以下
    @SerializedName("positionAvg") public int positionAvg;			//姿势
    /**
     * The field is named calmPer, but its JSON key is clamPer. Gson fills it only from a clamPer
     * property and writes it back under that same key, so renaming the key on only one side breaks
     * the mapping. SleepSession uses the same key.
     */
    @SerializedName("clamPer") public int calmPer;			//基本平静 多少%
    @SerializedName("stirringPer") public int stirringPer;			//翻身 多少%
    @SerializedName("activePer") public int activePer;			//大量运动 多少%
    /**
     * hourTime is a plain int with no range check in this class, so any value passed to
     * realmSet$hourTime is stored as given.
     */
    @SerializedName("hourTime") public int hourTime;//哪个小时

    /**
     * Plain instances skip the injection, so the ints start at 0 and the floats at 0.0f.
     */
    public HourSleepRecord() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }


    /**
     * The label printed is HistoryHourData rather than the class name, so searching logs for
     * HourSleepRecord will not find this output.
     */
    @Override
    public String toString() {
        return "HistoryHourData{" +
                "heartAvg=" + realmGet$heartAvg() +
                ", skinTempAvg=" + realmGet$skinTempAvg() +
                ", skinTempNormalPer=" + realmGet$skinTempNormalPer() +
                ", skinTempHighPer=" + realmGet$skinTempHighPer() +
                ", skinTempLowPer=" + realmGet$skinTempLowPer() +
                ", positionAvg=" + realmGet$positionAvg() +
                ", calmPer=" + realmGet$calmPer() +
                ", stirringPer=" + realmGet$stirringPer() +
                ", activePer=" + realmGet$activePer() +
                ", hourTime=" + realmGet$hourTime() +
                '}';
    }

    /**
     * Each accessor below reads or writes its field directly, with no validation, and each float
     * or int type matches the type of its field.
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
    public int realmGet$heartAvg() {
        return heartAvg;
    }

    @Override
    public int realmGet$hourTime() {
        return hourTime;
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
    public float realmGet$skinTempHighPer() {
        return skinTempHighPer;
    }

    @Override
    public float realmGet$skinTempLowPer() {
        return skinTempLowPer;
    }

    @Override
    public float realmGet$skinTempNormalPer() {
        return skinTempNormalPer;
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
    public void realmSet$heartAvg(int heartAvg) {
        this.heartAvg = heartAvg;
    }

    @Override
    public void realmSet$hourTime(int hourTime) {
        this.hourTime = hourTime;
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
    public void realmSet$skinTempHighPer(float skinTempHighPer) {
        this.skinTempHighPer = skinTempHighPer;
    }

    @Override
    public void realmSet$skinTempLowPer(float skinTempLowPer) {
        this.skinTempLowPer = skinTempLowPer;
    }

    @Override
    public void realmSet$skinTempNormalPer(float skinTempNormalPer) {
        this.skinTempNormalPer = skinTempNormalPer;
    }

    @Override
    public void realmSet$stirringPer(int stirringPer) {
        this.stirringPer = stirringPer;
    }
}

/*
 * Stores one set of alert settings as a Realm record keyed by id, which Gson can also read from or
 * write to JSON using the key on each field. Six nested RealmObjects each hold the
 * bell/shock/push/status switches for one alert kind, and five plain ints sit beside them. Callers
 * use the realmGet$/realmSet$ accessors. On a plain instance these touch the fields directly, and
 * on a Realm-managed proxy subclass they are overridden to reach the stored row. The constructor
 * fills every nested slot, so a new Setting starts with no null child.
 */
package com.spark.halo.sleepsure.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_spark_halo_sleepsure_bean_account_SettingRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.io.Serializable;

public class Setting extends RealmObject implements com_spark_halo_sleepsure_bean_account_SettingRealmProxyInterface,
        Serializable {
    /**
     * Realm keeps at most one stored Setting per id value, and the constructor starts it at 0.
     */
    @PrimaryKey
    @SerializedName("id")
    public int id;

    /**
     * Each nested settings object is read from the JSON object under its key, and Realm stores it
     * as a link to a row of its own class.
     */
    @SerializedName("outOfRange")
    public SettingOutOfRange settingOutOfRange;
    @SerializedName("heartRate")
    public SettingHeartRate settingHeartRate;
    @SerializedName("lowBattery")
    public SettingLowBattery settingLowBattery;

    /**
     * Plain numbers copied straight from JSON. These five are the only fields toString prints.
     */
    @SerializedName("skinTem")
    public int skinTem;
    @SerializedName("onStomach")
    public int onStomach;

    @SerializedName("active")
    public int active;
    @SerializedName("level")
    public int level;

    @SerializedName("bsAlerts")
    public int bsAlerts;

    @SerializedName("sleepActivity")
    public SettingSleepActivity settingSleepActivity;

    @SerializedName("sleepPosition")
    public SettingSleepPosition settingSleepPosition;

    @SerializedName("skinTemperature")
    public SettingSkinTemperature settingSkinTemperature;

    /**
     * A Realm proxy subclass needs its object context injected before any accessor runs, so this
     * check comes first; a plain instance skips it.
     */
    public Setting() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Values go through the setters rather than the fields, so a proxy's overrides receive
        // them. Each child starts with every switch false, since its own constructor assigns
        // nothing.
        realmSet$id(0);
        realmSet$settingHeartRate(new SettingHeartRate());
        realmSet$settingLowBattery(new SettingLowBattery());
        realmSet$settingOutOfRange(new SettingOutOfRange());
        realmSet$settingSleepActivity(new SettingSleepActivity());
        realmSet$settingSleepPosition(new SettingSleepPosition());
        realmSet$settingSkinTemperature(new SettingSkinTemperature());
    }

    /**
     * Reads through the getters, so a managed proxy prints stored values, not the unused plain
     * fields.
     */
    @Override
    public String toString() {
        return "Setting{" +
                "active=" + realmGet$active() +
                ", onStomach=" + realmGet$onStomach() +
                ", skinTem=" + realmGet$skinTem() +
                ", level=" + realmGet$level() +
                ", bsAlerts=" + realmGet$bsAlerts() +
                '}';
    }

    /**
     * Returns the plain field. A Realm proxy overrides each getter, so code outside this class
     * should call these and not read the public fields.
     */
    @Override
    public int realmGet$active() {
        return this.active;
    }

    @Override
    public int realmGet$bsAlerts() {
        return this.bsAlerts;
    }

    @Override
    public int realmGet$id() {
        return this.id;
    }

    @Override
    public int realmGet$level() {
        return this.level;
    }

    @Override
    public int realmGet$onStomach() {
        return this.onStomach;
    }

    @Override
    public SettingHeartRate realmGet$settingHeartRate() {
        return this.settingHeartRate;
    }

    @Override
    public SettingLowBattery realmGet$settingLowBattery() {
        return this.settingLowBattery;
    }

    @Override
    public SettingOutOfRange realmGet$settingOutOfRange() {
        return this.settingOutOfRange;
    }

    @Override
    public SettingSkinTemperature realmGet$settingSkinTemperature() {
        return this.settingSkinTemperature;
    }

    @Override
    public SettingSleepActivity realmGet$settingSleepActivity() {
        return this.settingSleepActivity;
    }

    @Override
    public SettingSleepPosition realmGet$settingSleepPosition() {
        return this.settingSleepPosition;
    }

    @Override
    public int realmGet$skinTem() {
        return this.skinTem;
    }

    /**
     * Assigns the plain field. On a managed proxy the override writes to the database, which Realm
     * only accepts inside a write transaction.
     */
    @Override
    public void realmSet$active(int value) {
        this.active = value;
    }

    @Override
    public void realmSet$bsAlerts(int value) {
        this.bsAlerts = value;
    }

    @Override
    public void realmSet$id(int value) {
        this.id = value;
    }

    @Override
    public void realmSet$level(int value) {
        this.level = value;
    }

    @Override
    public void realmSet$onStomach(int value) {
        this.onStomach = value;
    }

    /**
     * Replaces the whole nested object rather than copying its switches into the existing one.
     */
    @Override
    public void realmSet$settingHeartRate(SettingHeartRate value) {
        this.settingHeartRate = value;
    }

    @Override
    public void realmSet$settingLowBattery(SettingLowBattery value) {
        this.settingLowBattery = value;
    }

    @Override
    public void realmSet$settingOutOfRange(SettingOutOfRange value) {
        this.settingOutOfRange = value;
    }

    @Override
    public void realmSet$settingSkinTemperature(SettingSkinTemperature value) {
        settingSkinTemperature = value;
    }

    @Override
    public void realmSet$settingSleepActivity(SettingSleepActivity value) {
        settingSleepActivity = value;
    }

    @Override
    public void realmSet$settingSleepPosition(SettingSleepPosition value) {
        settingSleepPosition = value;
    }

    /**
     * Unrelated in code to settingSkinTemperature: it is a bare int stored beside that nested
     * record.
     */
    @Override
    public void realmSet$skinTem(int value) {
        skinTem = value;
    }

}

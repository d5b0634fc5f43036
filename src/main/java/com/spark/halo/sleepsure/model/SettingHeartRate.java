/*
 * Holds four on/off switches for the heart-rate entry of Setting; Realm persists it as a linked
 * record, and Gson maps it by the key on each field. Setting creates one in its constructor and
 * reaches it through realmGet$settingHeartRate.
 */
package com.spark.halo.sleepsure.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.com_spark_halo_sleepsure_bean_account_SettingHeartRateRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.io.Serializable;

public class SettingHeartRate extends RealmObject implements com_spark_halo_sleepsure_bean_account_SettingHeartRateRealmProxyInterface,
        Serializable {

    /**
     * Key and field share each name, so a rename must keep the annotation for Gson and still needs
     * a Realm migration.
     */
    @SerializedName("status")
    public boolean status;
    @SerializedName("bell")
    public boolean bell;
    @SerializedName("shock")
    public boolean shock;
    @SerializedName("push")
    public boolean push;

    /**
     * Only a Realm proxy gets its context injected; a plain instance keeps every switch false.
     */
    public SettingHeartRate() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Reads each switch through its getter, so a managed proxy prints stored values.
     */
    @Override
    public String toString() {
        return "SettingLowBattery{" +
                "status=" + realmGet$status() +
                ", bell=" + realmGet$bell() +
                ", shock=" + realmGet$shock() +
                ", push=" + realmGet$push() +
                '}';
    }

    /**
     * Plain field reads, overridden by Realm's proxy when the object is managed.
     */
    @Override
    public boolean realmGet$bell() {
        return this.bell;
    }

    @Override
    public boolean realmGet$push() {
        return this.push;
    }

    @Override
    public boolean realmGet$shock() {
        return this.shock;
    }

    @Override
    public boolean realmGet$status() {
        return this.status;
    }

    /**
     * Plain field writes; through a managed proxy they need an open Realm transaction.
     */
    @Override
    public void realmSet$bell(boolean value) {
        this.bell = value;
    }

    @Override
    public void realmSet$push(boolean value) {
        this.push = value;
    }

    @Override
    public void realmSet$shock(boolean value) {
        this.shock = value;
    }

    @Override
    public void realmSet$status(boolean value) {
        this.status = value;
    }

}

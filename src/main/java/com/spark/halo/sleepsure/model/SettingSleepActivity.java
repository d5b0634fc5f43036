/*
 * Holds the sleep-activity entry of Setting: the same four on/off switches as the other alert
 * records, plus an int level. Realm stores it as a row linked from Setting, and Gson maps it by
 * the keys on each field. Setting builds one in its constructor.
 */
package com.spark.halo.sleepsure.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.com_spark_halo_sleepsure_bean_account_SettingSleepActivityRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.io.Serializable;

public class SettingSleepActivity extends RealmObject implements
        com_spark_halo_sleepsure_bean_account_SettingSleepActivityRealmProxyInterface, Serializable {
    /**
     * These four keys match their field names, so JSON and Realm column names agree.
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
     * The JSON key "level" lands in a field of a different name. Realm names the column after the
     * field, so this annotation is the only link to the JSON key. A new instance holds 0.
     */
    @SerializedName("level")
    public int activeLevel;

    /**
     * Injects the Realm context only for a proxy; a plain instance has all switches false and
     * activeLevel 0.
     */
    public SettingSleepActivity() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Lists all five values through the getters, so a managed copy prints stored data.
     */
    @Override
    public String toString() {
        return "SettingSleepActivity{" +
                "status=" + realmGet$status() +
                ", bell=" + realmGet$bell() +
                ", shock=" + realmGet$shock() +
                ", push=" + realmGet$push() +
                ", activeLevel=" + realmGet$activeLevel() +
                '}';
    }

    /**
     * Getters return the plain fields unless a Realm proxy overrides them.
     */
    @Override
    public int realmGet$activeLevel() {
        return this.activeLevel;
    }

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
     * Setters assign the plain fields; on a managed proxy the write needs an open Realm
     * transaction.
     */
    @Override
    public void realmSet$activeLevel(int value) {
        this.activeLevel = value;
    }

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

/*
 * Holds the sleep-position entry of Setting: four on/off switches shared with the other alert
 * records, plus positionCheck. Realm persists it as a row linked from Setting, and Gson reads it
 * from the JSON keys on each field. Setting's constructor creates one, and callers reach it
 * through realmGet$settingSleepPosition.
 */
package com.spark.halo.sleepsure.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.com_spark_halo_sleepsure_bean_account_SettingSleepPositionRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.io.Serializable;

public class SettingSleepPosition extends RealmObject
        implements com_spark_halo_sleepsure_bean_account_SettingSleepPositionRealmProxyInterface, Serializable {

    /**
     * For these four, key, field and Realm column share one name.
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
     * The JSON key "check" maps to positionCheck. Realm uses the field name for the column, so the
     * annotation alone ties it to the JSON key.
     */
    @SerializedName("check")
    public boolean positionCheck;

    /**
     * The Realm context is injected only into a proxy; on a plain instance all five flags start
     * false.
     */
    public SettingSleepPosition() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Prints all five flags through the getters, so a managed copy shows stored values.
     */
    @Override
    public String toString() {
        return "SettingSleepPosition{" +
                "status=" + realmGet$status() +
                ", bell=" + realmGet$bell() +
                ", shock=" + realmGet$shock() +
                ", push=" + realmGet$push() +
                ", positionCheck=" + realmGet$positionCheck() +
                '}';
    }

    /**
     * Getters return plain fields; Realm's generated proxy overrides them for managed objects.
     */
    @Override
    public boolean realmGet$bell() {
        return this.bell;
    }

    @Override
    public boolean realmGet$positionCheck() {
        return this.positionCheck;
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
     * Setters assign plain fields; a managed proxy performs the write only inside a Realm
     * transaction.
     */
    @Override
    public void realmSet$bell(boolean value) {
        this.bell = value;
    }

    @Override
    public void realmSet$positionCheck(boolean value) {
        this.positionCheck = value;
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

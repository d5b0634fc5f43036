/*
 * Describes one baby profile as a Realm object that Gson can fill from JSON. It holds id, name,
 * gender, due and birth dates as strings, age in days, birth weight and length, base station,
 * icon, square and a nested Setting. Both constructors create a new Setting, so the @NonNull
 * setting field is filled on every new object. The realmGet$, realmSet$ and plain accessors read
 * and write the fields directly.
 */
package com.spark.halo.sleepsure.model;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;

public class BabyBean extends RealmObject implements Serializable {

    /**
     * Serves both as the JSON id and as the Realm primary key, so Realm keeps at most one stored
     * BabyBean per id.
     */
    @SerializedName("id")
    @PrimaryKey
    public int babyid;


    @SerializedName("name")
    public String name;


    @SerializedName("gender")
    public int gender;

    /**
     * Both dates stay as the strings the JSON carries; nothing here parses them.
     */
    @SerializedName("due_date")
    public String dueDateTime;

    @SerializedName("birthday")
    public String birthdayTime;


    /**
     * No SerializedName, so Gson uses the key days.
     */
    public int days;


    @SerializedName("birth_weight")
    public double weight;


    /**
     * Takes the JSON key birth_length, just as weight takes birth_weight.
     */
    @SerializedName("birth_length")
    public double height;


    @SerializedName("basestation")
    public String basestation;


    @SerializedName("icon")
    public String icon;


    @SerializedName("square")
    public String square;

    @NonNull
    @SerializedName("setting")
    public Setting setting;

    /**
     * No SerializedName, so Gson uses the key share.
     */
    public boolean share;

    public BabyBean() {
        setting=new Setting();


    }



    /**
     * Only babyid, name and share are assigned here, along with a new Setting. share takes the
     * isPrimaryUser argument.
     */
    public BabyBean(int babyid, String name,  boolean isPrimaryUser) {
        setting=new Setting();
        this.babyid = babyid;
        this.name = name;

        this.share=isPrimaryUser;
    }


    @Override
    public String toString() {
        // Prints every field, with setting through its own toString. birthdayTime comes before
        // dueDateTime, the reverse of declaration order.
        return "BabyBean{" +
                "babyid=" + babyid +
                ", name='" + name + '\'' +
                ", gender=" + gender +
                ", birthdayTime='" + birthdayTime + '\'' +
                ", dueDateTime='" + dueDateTime + '\'' +
                ", weight=" + weight +
                ", height=" + height +
                ", days=" + days +
                ", basestation='" + basestation + '\'' +
                ", share=" + share +
                ", icon='" + icon + '\'' +
                ", square='" + square + '\'' +
                ", setting=" + setting +
                '}';
    }

    /**
     * babyid has a getter but no setter here, so it changes only through the constructor, Gson or
     * direct field access.
     */
    public int realmGet$babyid() {
        return this.babyid;
    }

    public String realmGet$basestation() {
        return this.basestation;
    }

    public String realmGet$birthdayTime() {
        return this.birthdayTime;
    }

    public String realmGet$dueDateTime() {
        return this.dueDateTime;
    }

    public int realmGet$gender() {
        return this.gender;
    }

    public double realmGet$height() {
        return this.height;
    }

    public String realmGet$name() {
        return this.name;
    }

    public Setting realmGet$setting() {
        return this.setting;
    }

    public String realmGet$square() {
        return this.square;
    }

    public double realmGet$weight() {
        return this.weight;
    }

    public void realmSet$basestation(String value) {
        this.basestation = value;
    }

    public void realmSet$birthdayTime(String value) {
        this.birthdayTime = value;
    }

    public void realmSet$dueDateTime(String value) {
        this.dueDateTime = value;
    }

    public void realmSet$gender(int value) {
        this.gender = value;
    }

    public void realmSet$height(double value) {
        this.height = value;
    }

    public void realmSet$name(String value) {
        this.name = value;
    }

    public void realmSet$weight(double value) {
        this.weight = value;
    }

    public int getBabyid() {
        return babyid;
    }

    public String getName() {
        return name;
    }

    public String getBasestation() {
        return basestation;
    }

    /**
     * Same effect as realmSet$basestation; both write the public field.
     */
    public void setBasestation(String basestation) {
        this.basestation = basestation;
    }

    public String realmGet$icon() {
        return this.icon;
    }
}

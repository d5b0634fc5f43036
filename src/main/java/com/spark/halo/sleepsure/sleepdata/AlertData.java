/*
 * Holds one alert record that is stored in Realm and also filled by Gson, with several JSON keys
 * renamed onto differently named fields. The alert kind is an int code, and TYPE_ constants 1 to 9
 * name those codes. historyKey is the primary key. The realmGet$/realmSet$ methods read and write
 * the public fields directly, with no checks.
 */
package com.spark.halo.sleepsure.sleepdata;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class AlertData extends RealmObject {
    /**
     * These are plain int codes rather than an enum. Codes 6 and 7 are the caution levels of heart
     * rate high and low.
     */
    public static final int TYPE_HEART_RATE_HIGH = 1;

    public static final int TYPE_HEART_RATE_LOW = 2;

    public static final int TYPE_POSITIONG_STOMACH = 3;

    public static final int TYPE_SKIN_TEMP_HIGH = 4;
    public static final int TYPE_SKIN_TEMP_LOW = 5;

    public static final int TYPE_HEART_RATE_HIGH_CAUTION = 6;

    public static final int TYPE_HEART_RATE_LOW_CAUTION = 7;

    public static final int TYPE_STIRRING = 8;

    public static final int TYPE_ACTIVE = 9;
    /**
     * As the Realm primary key, historyKey must be unique among stored AlertData rows.
     */
    @PrimaryKey
    public int historyKey;
    public int userKey;
    public int babyKey;
    public int bsKey;
    /**
     * The JSON key "alertTypeKey" is stored here, so a rename must keep the annotation.
     */
    @SerializedName("alertTypeKey")
    public int alertType;
    public int deviceType;
    public Date createdTime;//创建时间
    /**
     * The JSON "details" text is kept here as an opaque string.
     */
    @SerializedName("details")
    public String alertData;
    public int status;
    public String alertName;
    /**
     * The JSON "alertIndicator" is kept as a raw string, and nothing in this class converts it to
     * AlertColor.
     */
    @SerializedName("alertIndicator")
    public String color;
    public String alertMessage;

    @Override
    public String toString() {
        return "AlertData{" +
                "historyKey=" + historyKey +
                ", userKey=" + userKey +
                ", babyKey=" + babyKey +
                ", bsKey=" + bsKey +
                ", alertType=" + alertType +
                ", deviceType=" + deviceType +
                ", createdTime=" + createdTime +
                ", alertData='" + alertData + '\'' +
                ", status=" + status +
                ", alertName='" + alertName + '\'' +
                ", color='" + color + '\'' +
                ", alertMessage='" + alertMessage + '\'' +
                '}';
    }

    /**
     * This enum has two values, Yellow and Red.
     */
    public enum AlertColor {
        Yellow, Red
    }

    /**
     * This is a plain getter in Realm's accessor naming. It returns the public field unchanged,
     * and the other realmGet$/realmSet$ methods below work the same way.
     */
    public int realmGet$alertType() {
        return this.alertType;
    }

    public String realmGet$alertData() {
        return this.alertData;
    }

    public Date realmGet$createdTime() {
        return this.createdTime;
    }

    public String realmGet$color() {
        return this.color;
    }

    public void realmSet$alertData(String value) {
        this.alertData = value;
    }

    public void realmSet$alertType(int value) {
        this.alertType = value;
    }

    public void realmSet$color(String value) {
        this.color = value;
    }

    public void realmSet$createdTime(Date value) {
        this.createdTime = value;
    }
}

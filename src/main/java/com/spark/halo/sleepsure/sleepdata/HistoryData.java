/*
 * Holds one baby's history, keyed by babyKey and parsed from JSON, where the "historyData" array
 * fills a Realm list of HistoryDataDay entries. The constructor makes that list empty up front, so
 * it is never null before parsing.
 */
package com.spark.halo.sleepsure.sleepdata;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class HistoryData extends RealmObject {
    /**
     * babyKey is the primary key, so only one HistoryData row per baby can be stored.
     */
    @PrimaryKey
    @SerializedName("babyKey")
    public int babyKey;

    @SerializedName("historyData")
    public RealmList<HistoryDataDay> historyDataDayList;

    public HistoryData() {
        this.historyDataDayList = new RealmList<>();
    }

    @Override
    public String toString() {
        String detail = "";

        // The day entries are joined with no separator, in list order.
        for (int i = 0; i < historyDataDayList.size(); i++) {
            detail += historyDataDayList.get(i).toString();
        }
        return "Data{" +
                "babyKey=" + babyKey +
                ", historyDataDetailRealmList=" + detail +
                '}';
    }

    public int realmGet$babyKey() {
        return this.babyKey;
    }

    public RealmList<HistoryDataDay> realmGet$historyDataDayList() {
        return this.historyDataDayList;
    }
}

/*
 * Holds one change batch parsed from JSON, whose "historyData" and "alertData" arrays fill two
 * Realm lists under an integer primary key id. The constructor creates both lists, so toString and
 * the getters never see null lists unless the JSON sends an explicit null.
 */
package com.spark.halo.sleepsure.sleepdata;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;

public class HistoryChangeEvent extends RealmObject implements Serializable {
    @PrimaryKey
    public int id;
    @SerializedName("historyData")
    public RealmList<HistoryData> historyDataList;
    @SerializedName("alertData")
    public RealmList<AlertData> alertDataList;


    /**
     * Gson calls this no-arg constructor before it sets fields, so a reply without these keys
     * still leaves empty lists.
     */
    public HistoryChangeEvent() {
        historyDataList = new RealmList<>();
        alertDataList = new RealmList<>();
    }

    @Override
    public String toString() {
        // The alerts are appended back to back with no separator, so two alerts print as
        // "AlertData{...}AlertData{...}". The history list instead uses RealmList's own toString.
        String alert = "";
        for (int i = 0; i < alertDataList.size(); i++) {
            alert += alertDataList.get(i).toString();
        }
        return "Data{" +
                "historyDataList=" + historyDataList +
                ", alertDataList=" + alert +
                '}';
    }

    public RealmList<AlertData> realmGet$alertDataList() {
        return this.alertDataList;
    }

    public RealmList<HistoryData> realmGet$historyDataList() {
        return this.historyDataList;
    }
}

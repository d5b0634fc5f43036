package com.spark.halo.sleepsure.model;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;

/**
 * babyid is both the Realm primary key and the JSON "id" field, so two babies with the same id map
 * to the same stored row.
 */
public class BabyBean extends RealmObject implements Serializable {

    @SerializedName("id")
    @PrimaryKey
    public int babyid;


    @SerializedName("name")
    public String name;


    @SerializedName("gender")
    public int gender;

    @SerializedName("due_date")
    public String dueDateTime;

    @SerializedName("birthday")
    public String birthdayTime;


    public int days;


    @SerializedName("birth_weight")
    public double weight;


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

    public boolean share;

    public BabyBean() {
        setting=new Setting();


    }



    /**
     * Only name and share are assigned here, along with a new Setting. share takes the
     * isPrimaryUser argument.
     */
    public BabyBean(int babyid, String name,  boolean isPrimaryUser) {
        setting=new Setting();
        this.name = name;

        this.share=isPrimaryUser;
    }


    @Override
    public String toString() {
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
}

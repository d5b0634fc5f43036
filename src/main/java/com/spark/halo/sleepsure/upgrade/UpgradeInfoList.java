/*
 * Wraps the JSON "info" array, with each element decoded into an UpgradeInfo.
 */
package com.spark.halo.sleepsure.upgrade;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class UpgradeInfoList {

    /**
     * This stays null when the reply has no "info" key, because nothing initializes it.
     */
    @SerializedName("info")
    public ArrayList<UpgradeInfo> upgradeInfos;

}

/*
 * Holds one upgrade entry from JSON with a device mac, an integer type, previous and new file
 * names, and a download url. The two file-name fields use different JSON keys.
 */
package com.spark.halo.sleepsure.upgrade;

import com.google.gson.annotations.SerializedName;

public class UpgradeInfo {

    @SerializedName("mac")
    public String mac;
    @SerializedName("type")
    public int type;
    @SerializedName("prevVerFileName")
    public String prevVersionFile;
    @SerializedName("newVerFileName")
    public String newVersionFile;
    @SerializedName("url")
    public String url;
}

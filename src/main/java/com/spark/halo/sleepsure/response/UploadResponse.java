/*
 * Gson reads "code" and "data" into private fields, and getCode is the only accessor.
 */
package com.spark.halo.sleepsure.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UploadResponse {
    @SerializedName("code")
    @Expose
    private Integer code;
    @SerializedName("data")
    @Expose
    private List<String> data = null;

    /**
     * This returns the boxed Integer, which is null if the reply had no "code" key, so unboxing it
     * without a check can throw.
     */
    public Integer getCode() {
        return code;
    }
}

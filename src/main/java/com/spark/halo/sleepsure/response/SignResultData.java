/*
 * Holds the nested "data" object of an activation reply; Gson keeps only its integer "status" and
 * ignores every other key.
 */
package com.spark.halo.sleepsure.response;

import com.google.gson.annotations.SerializedName;

public class SignResultData {

    @SerializedName("status")
    public int status;

    @Override
    public String toString() {
        return "SignResultData{" +
                "status=" + status +
                '}';
    }
}

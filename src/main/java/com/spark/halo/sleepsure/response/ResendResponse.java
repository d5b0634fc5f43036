/*
 * Gson reads a reply's "msg", "code" and "data" keys into these fields, and toString prints them
 * all in one line.
 */
package com.spark.halo.sleepsure.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ResendResponse {
    @SerializedName("msg")
    public String message;
    @SerializedName("code")
    public int code;
    /**
     * The field is named result but is still filled from the "data" key, which must be a JSON
     * array of strings.
     */
    @SerializedName("data")
    public ArrayList<String> result;

    @Override
    public String toString() {
        return "ServerLoginBean{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", result=" + result +
                '}';
    }
}

/*
 * Gson fills these public fields from a reply's "msg", "code" and "data" keys, and the nested
 * "data" object becomes a SignResultData that holds a status.
 */
package com.spark.halo.sleepsure.response;

import com.google.gson.annotations.SerializedName;

public class ActivationResponse {
    @SerializedName("msg")
    public String message;
    @SerializedName("data")
    public SignResultData signResultData;
    @SerializedName("code")
    public int code;

    @Override
    public String toString() {
        return "ServerLoginBean{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", signResultData=" + signResultData +
                '}';
    }
}

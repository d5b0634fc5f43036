/*
 * Gson decodes a reply's "msg", "code" and "data" keys into these fields, with "data" parsed as an
 * AccountBean, and toString prints all three.
 */
package com.spark.halo.sleepsure.response;

import com.google.gson.annotations.SerializedName;

import com.spark.halo.sleepsure.model.AccountBean;

public class ApiResponse {

    @SerializedName("msg")
    public String message;
    @SerializedName("code")
    public int code;
    @SerializedName("data")
    public AccountBean data;

    @Override
    public String toString() {
        return "ServerLoginBean{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", data=" + data +
                '}';
    }
}

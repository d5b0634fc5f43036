/*
 * Holds a reply decoded by Gson from "msg", "code" and "data", where "data" is a JSON array of
 * strings kept in an ArrayList.
 */
package com.spark.halo.sleepsure.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ResetPasswordResponse {
    @SerializedName("msg")
    public String message;
    @SerializedName("data")
    public ArrayList<String> data;
    @SerializedName("code")
    public int code;

    @Override
    public String toString() {
        return "ServerLoginBean{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", data=" + data +
                '}';
    }
}

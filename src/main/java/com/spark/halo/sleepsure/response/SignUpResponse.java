/*
 * Holds a reply carrying only "msg" and "code". Any "data" key the server sends is skipped,
 * because no field maps to it.
 */
package com.spark.halo.sleepsure.response;

import com.google.gson.annotations.SerializedName;

public class SignUpResponse {
    @SerializedName("msg")
    public String message;
    @SerializedName("code")
    public int code;

    @Override
    public String toString() {
        return "ServerLoginBean{" +
                "code=" + code +
                ", message='" + message + '\'' +
                '}';
    }
}

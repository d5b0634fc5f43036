/*
 * Gives ResponseCallback default hooks that only log the request start, the raw response and
 * network failures, leaving onSuccess and onError to subclasses. A concrete subclass must still
 * name its type argument so that the parse type can be resolved.
 */
package com.spark.halo.sleepsure.http;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public abstract class LoggingCallback<T> extends ResponseCallback<T> {

    private String tag = LoggingCallback.class.getSimpleName();

    private Context context;

    public LoggingCallback(Context context) {
        this.context = context;
    }


    @Override
    protected void onRequestBefore(Request request) {
        Log.e(tag, "OnRequestBefore()");
    }

    @Override
    protected void onFailure(Call call, IOException e) {
        Log.e(tag, "onFailure:" + e.toString());
    }

    @Override
    protected void onResponse(Response response) {
        Log.e(tag, "onResponse()");
    }

}

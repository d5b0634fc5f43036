/*
 * Base callback for HttpClient requests; its constructor records the type argument that a subclass
 * supplies, which HttpClient uses to choose between raw text and Gson parsing.
 */
package com.spark.halo.sleepsure.http;

import com.google.gson.internal.$Gson$Types;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public abstract class ResponseCallback<T> {

    public Type type;

    public ResponseCallback() {
        type = resolveTypeArgument(getClass());
    }

    // Resolves the type argument given by the concrete subclass.
    static Type resolveTypeArgument(Class<?> subclass) {
        Type superclass = subclass.getGenericSuperclass();

        if (superclass instanceof Class) {
            // Throws when the direct superclass is not parameterized, for example an anonymous
            // subclass written without a type argument, or a plain subclass of a concrete callback
            // class.
            throw new RuntimeException("Missing type parameter.");
        }

        ParameterizedType parameterized = (ParameterizedType) superclass;
        // Takes the first type argument of the direct superclass, so new
        // LoggingCallback<Foo>(context) {} resolves to Foo; canonicalize converts it into Gson's
        // own Type form.
        return $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
    }

    protected abstract void onRequestBefore(Request request);

    protected abstract void onResponse(Response response);

    protected abstract void onFailure(Call call, IOException e);

    protected abstract void onSuccess(Call call, Response response, T t);

    protected abstract void onError(Call call, int statusCode, Exception e);

}

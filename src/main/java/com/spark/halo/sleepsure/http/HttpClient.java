/*
 * Sends form, JSON and multipart POST requests through one shared OkHttp client and routes each
 * reply to a ResponseCallback. A post method logs its input, builds a Request through the matching
 * build method, and hands it to enqueue. enqueue first calls onRequestBefore, then onResponse,
 * logs the body in chunks, and either parses it with Gson for the success path or reports onError
 * or onFailure. The client, the Gson instance and the main-thread Handler are created once in the
 * constructor and shared by every call.
 */
package com.spark.halo.sleepsure.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.utils.ApiUrls;

import java.io.File;
import java.io.IOException;
import java.net.ProtocolException;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Holds one shared OkHttp client. Successful bodies are parsed with Gson into callback.type, and
 * onSuccess is posted to the main thread. onFailure, onError and onResponse run on OkHttp's
 * background thread.
 */
public class HttpClient {

    /**
     * Selects how buildRequest shapes a request; the methods shown only ever pass POST.
     */
    enum HttpMethod {GET, POST}

    /**
     * Log tag; its length also sets the chunk size of the response log in enqueue.
     */
    private static final String TAG = "c";

    /**
     * Built once in the constructor, keeping the settings from ApiUrls.createHttpClient and adding
     * 30-second connect, read and write timeouts.
     */
    private OkHttpClient client;
    private Gson gson;    // 默认json解析引擎
    private Handler mainHandler;

    // 单例实例
    private static HttpClient instance;

    /**
     * Creates the instance on the first call and returns the same one afterwards, so every caller
     * shares one connection pool and one set of timeouts.
     */
    public static HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    // 构造函数私有化
    private HttpClient() {
        try {
            // If createHttpClient throws or returns null, a default OkHttpClient is used instead.
            OkHttpClient client = ApiUrls.createHttpClient(TAG);
            this.client = client;
        } catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }

        if (client == null) {
            this.client = new OkHttpClient();
        }

        // newBuilder keeps the settings of the client chosen above and overrides only the three
        // timeouts; here client refers to the field, because the local variable in the try block
        // is out of scope.
        this.client = client.newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS) // 连接超时时间
                .readTimeout(30, TimeUnit.SECONDS)    // 读取超时时间
                .writeTimeout(30, TimeUnit.SECONDS)   // 写入超时时间
                .build();

        gson = new Gson();
        mainHandler = new Handler(Looper.getMainLooper()); // 初始化主线程Handler
    }


    /**
     * Sends params as a form body after the fixed fields that buildFormBody adds; params must not
     * be null, because it is logged first.
     */
    public void post(String url, final ResponseCallback callback, Map<String, String> params) {
        Logger.info(TAG, "url:" + url + "\n\tparams:" + params.toString());
        Request request = buildRequest(url, params, HttpMethod.POST);
        enqueue(request, callback);
    }

    /**
     * Sends the JSON object's string form as an application/json body.
     */
    public void postJson(String url, final ResponseCallback callback, JSONObject json) {
        Logger.info(TAG, "url:" + url + "\n\tjson:" + json.toString());
        Request request = buildJsonRequest(url, json);
        enqueue(request, callback);
    }

    /**
     * Sends params as text parts plus up to two optional files under the field names icon and
     * square; only iconFile is logged.
     */
    public void postMultipart(String url, final ResponseCallback callback, Map<String, String> params, File iconFile, File squareFile) {
        if (iconFile != null) {
            Logger.info(TAG, "url:" + url + "\n\tparams:" + params.toString() + "\n\tfile:" + iconFile.toString());
        } else {
            Logger.info(TAG, "url:" + url + "\n\tparams:" + params.toString());
        }
        Request request = buildMultipartRequest(url, params, iconFile, squareFile);
        enqueue(request, callback);
    }

    /**
     * Looks the name up in the JDK file-name map; a name the map does not know, such as one
     * without an extension, falls back to application/octet-stream.
     */
    private String guessContentType(String fileName) {
        String contentType = URLConnection.getFileNameMap().getContentTypeFor(fileName);
        if (contentType == null) {
            contentType = "application/octet-stream"; // 默认二进制流
        }
        return contentType;
    }

    /**
     * onRequestBefore runs synchronously on the caller's thread before the call is queued;
     * everything else runs when OkHttp answers.
     */
    private void enqueue(Request request, final ResponseCallback callback) {
        callback.onRequestBefore(request);

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error(TAG, "onFailure()");
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    // callback.onResponse sees the response before its body is read here; if it
                    // reads the body itself, the read on the next line fails.
                    callback.onResponse(response);
                    // The body can be read only once, so from here on its text lives in
                    // responseString and obj, not in response.
                    String responseString = response.body().string();
                    String msg = "result:" + responseString;
                    // The chunk length is 2001 minus the tag length, which is 2000 for the tag c;
                    // a 4,500-character message is logged as pieces of 2,000, 2,000 and 500.
                    int length = 2001 - TAG.length();
                    while (msg.length() > length) {
                        Logger.info(TAG, msg.substring(0, length));
                        msg = msg.substring(length);
                    }
                    Logger.info(TAG, msg);
                    // isSuccessful means a 2xx status; any other status goes to onError with a
                    // null exception, after the body has been logged.
                    if (response.isSuccessful()) {
                        // A callback typed to String gets the raw body text, with no Gson parsing.
                        if (callback.type == String.class) {
                            deliverSuccess(callback, call, response, responseString);
                        } else {
                            try {
                                Object obj = gson.fromJson(responseString, callback.type);
                                deliverSuccess(callback, call, response, obj);
                            } catch (JsonParseException e) {
                                // A body that Gson cannot parse is reported through onError with
                                // the 2xx status code and the parse exception, not through
                                // onFailure.
                                callback.onError(call, response.code(), e);
                            }
                        }
                    } else {
                        // 服务器返回错误的情况
                        callback.onError(call, response.code(), null);
                    }
                } catch (IOException e) {
                    // An IOException while reading the body is reported the same way as a network
                    // failure.
                    callback.onFailure(call, e);
                    Logger.error(TAG, "wrong：" + e.toString());
                    e.printStackTrace();
                }

            }
        });
    }

    private Request buildRequest(String url, Map<String, String> params, HttpMethod method) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);

        // A GET request carries no body, so params are ignored for it.
        if (method == HttpMethod.GET) {
            // 处理GET请求
            builder.get();
        } else if (method == HttpMethod.POST) {
            // 处理POST请求，添加请求体
            builder.post(buildFormBody(params));
        }

        return builder.build();
    }

    private Request buildJsonRequest(String url, JSONObject json) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);

        builder.post(buildJsonBody(json));

        return builder.build();
    }

    private Request buildMultipartRequest(String url, Map<String, String> params, File iconFile, File squareFile) {
        Request.Builder builder = new Request.Builder();
        builder.url(url);

        builder.post(buildMultipartBody(params, iconFile, squareFile));

        return builder.build();
    }

    /**
     * The three fixed fields come first; a caller key with the same name is appended as a second
     * field rather than replacing one. A null params map yields only the fixed fields.
     */
    private RequestBody buildFormBody(Map<String, String> params) {
        FormBody.Builder builder = new FormBody.Builder();

        // 添加固定参数
        builder.add("platform", "android");
        builder.add("version", "1.0");
        builder.add("key", "123456");

        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }

        return builder.build();
    }

    /**
     * Text parts come first in map order, then the icon part, then the square part; each file's
     * content type is guessed from its name, and a null file is skipped.
     */
    private RequestBody buildMultipartBody(Map<String, String> params, File iconFile, File squareFile) {
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.addFormDataPart(entry.getKey(), entry.getValue());
            }
        }

        if (iconFile != null) {
            // 添加文件
            String fileName = iconFile.getName();
            Logger.info(TAG, "photo file name：" + fileName);
            RequestBody fileBody = RequestBody.create(MediaType.parse(guessContentType(fileName)), iconFile);
            // 设置Content-Disposition，将文件字段名设置为"icon"
            builder.addPart(
                    Headers.of("Content-Disposition", "form-data; name=\"icon\"; filename=\"" + fileName + "\""),
                    fileBody);
        }

        if (squareFile != null) {
            // 添加文件
            String fileName = squareFile.getName();
            Logger.info(TAG, "photo file name：" + fileName);
            RequestBody fileBody = RequestBody.create(MediaType.parse(guessContentType(fileName)), squareFile);
            // 设置Content-Disposition，将文件字段名设置为"square"
            builder.addPart(
                    Headers.of("Content-Disposition", "form-data; name=\"square\"; filename=\"" + fileName + "\""),
                    fileBody);
        }

        return builder.build();
    }

    /**
     * The charset in the media type makes OkHttp encode the JSON text as UTF-8.
     */
    private RequestBody buildJsonBody(JSONObject json) {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        return RequestBody.create(JSON, json.toString());
    }

    /**
     * 功能描述：onSuccess回调
     * 参数：callback 回调
     * 参数：call 请求
     * 参数：response 结果
     * 参数：obj 实体
     * 返回值类型：void
     */
    private void deliverSuccess(final ResponseCallback callback, final Call call, final Response response, final Object obj) {
        // Posting runs onSuccess after the OkHttp callback has returned, so its work stays on the
        // main thread; the response it receives already has its body consumed, so the parsed obj
        // is what carries the data.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(call, response, obj);
            }
        });
    }

}

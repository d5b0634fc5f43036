/*
 * Builds LogUploader clients through Retrofit, using Gson for bodies and RxJava 2 Observables for
 * results, with ApiUrls.BASE_URL as the base. The token passed in chooses the HTTP client: one
 * that adds an Authorization header, or the shared setup from ApiUrls. Each call builds a new
 * Retrofit instance, so nothing is cached between calls.
 */
package com.spark.halo.sleepsure.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import com.spark.halo.sleepsure.log.Logger;

public class LogUploaderFactory {


    private static final String TAG = "o";

    private LogUploaderFactory(){

    }


    /**
     * Null and the empty string both count as having no token.
     */
    public static LogUploader createApi(final String token){


        final  Retrofit.Builder builder= new Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(ApiUrls.BASE_URL);

        try{

            if(!TextUtils.isEmpty(token)){
                // Every request made through this client gets the header "Authorization: token
                // <token>". The token is captured when the client is built, so a changed token
                // needs a new createApi call.
                OkHttpClient authorizedOkHttpClient = new OkHttpClient().newBuilder().addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request().newBuilder()
                                .addHeader("Authorization", String.format("token %s", token))
                                .build();

                        return chain.proceed(request);
                    }
                }).build();
                builder.client(authorizedOkHttpClient);
            }else {
                // Without a token, the client comes from ApiUrls.createHttpClient, which applies
                // the ca trust setting when that setting is present.
                builder.client(ApiUrls.createHttpClient(TAG));
            }

        }catch (Exception e){
            Logger.error(TAG,Log.getStackTraceString(e));
            e.printStackTrace();
        }

        // The base URL has no trailing slash, and the service paths supply their own leading "/".
        return builder.build().create(LogUploader.class);
    }


}

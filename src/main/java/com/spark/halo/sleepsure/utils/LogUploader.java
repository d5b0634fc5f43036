/*
 * A Retrofit service interface for the account, baby and log-sharing requests. LogUploaderFactory
 * turns it into a live client against ApiUrls.BASE_URL. Each method returns an RxJava Observable,
 * and the request is sent when that Observable is subscribed. Paths start with "/", so they
 * resolve from the host root of the base URL. Most calls send the session token as a form field,
 * and the factory can also add it as a header.
 */
package com.spark.halo.sleepsure.utils;

import io.reactivex.Observable;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

import com.spark.halo.sleepsure.response.ActivationResponse;
import com.spark.halo.sleepsure.response.ApiResponse;
import com.spark.halo.sleepsure.response.ResendResponse;
import com.spark.halo.sleepsure.response.ResetPasswordResponse;
import com.spark.halo.sleepsure.response.SignUpResponse;
import com.spark.halo.sleepsure.response.UploadResponse;

public interface LogUploader {



    /**
     * Sends only the account. The server's answer about the activation email is mapped into an
     * ActivationResponse.
     */
    @FormUrlEncoded
    @POST("/user/verifyResult")
    Observable<ActivationResponse> verifyResult(@Field("account") String account);


    /**
     * The status value is sent as a decimal form field, next to the token.
     */
    @FormUrlEncoded
    @POST("/user/guideStatus")
    Observable<ApiResponse> setGuideStatus(@Field("token") String token, @Field("status") int status);

    /**
     * The new name is sent under the form key first_name.
     */
    @FormUrlEncoded
    @POST("/user/setName")
    Observable<ApiResponse> setName(@Field("token") String token, @Field("first_name") String name);

    /**
     * The old and new passwords go together in one form request, so the server can check the old
     * password before the change.
     */
    @FormUrlEncoded
    @POST("/user/changePassword")
    Observable<ApiResponse> changePassword(@Field("token") String token, @Field("oldpassword") String oldpassword, @Field("newpassword") String newPassword);

    @FormUrlEncoded
    @POST("/user/login/thirdParty")
    Observable<ApiResponse> loginThirdParty(@Field("access_token") String access_token,
                                            @Field("first_name") String first_name,
                                            @Field("type") String type,
                                            @Field("timezone") String timezone,
                                            @Field("device_type") String deviceType,
                                            @Field("notification_token") String notification_token,
                                            @Field("appPlatformVer") String appPlatformVer,
                                            @Field("appSoftwareVer") String appSoftwareVer
    );




    @FormUrlEncoded
    @POST("/user/login")
    Observable<ApiResponse> login(@Field("account") String account, @Field("password") String password,
                                  @Field("timezone") String timezone,
                                  @Field("device_type") String deviceType,
                                  @Field("device_id") String device_id,
                                  @Field("device_name") String device_name,
                                  @Field("notification_token") String device_register_id,
                                  @Field("appPlatformVer") String appPlatformVer,
                                  @Field("appSoftwareVer") String appSoftwareVer
    );





    @FormUrlEncoded
    @POST("/user/signup")
    Observable<SignUpResponse> signUp(
           @Field("first_name") String first_name,
           @Field("account") String account,
           @Field("password") String password,
           @Field("newsletter") boolean signedUpForNewsletter);


    /**
     * The body is sent exactly as the caller builds it, so the caller chooses its content type and
     * encoding.
     */
    @POST("/baby/noticeSet")
    Observable<ApiResponse> setNoticeSet(@Body RequestBody body);

    /**
     * The token and comment parts are named in the annotations. The file part has no name in its
     * annotation, so the MultipartBody.Part passed in must carry its own form name and filename.
     */
    @Multipart
    @POST("/user/shareLogs")
    Observable<UploadResponse> shareLogs(@Part("token") RequestBody token, @Part("comments") RequestBody content, @Part MultipartBody.Part file);


    /**
     * Asks the server to send the verification email again for this account.
     */
    @FormUrlEncoded
    @POST("/user/resend")
    Observable<ResendResponse> resendVerification(@Field("account") String account);

    @FormUrlEncoded
    @POST("/baby/delBaby")
    Observable<ApiResponse> deleteBaby(@Field("token") String token, @Field("babyid") String babyId);


    @FormUrlEncoded
    @POST("/user/updateUserInfo")
    Observable<ApiResponse> updateUserInfo(@Field("token") String token, @Field("notificationToken") String gcmToken, @Field("timeZone") String zoneId);

    @FormUrlEncoded
    @POST("/user/loginout")
    Observable<ApiResponse> logout(@Field("token") String token);

    @FormUrlEncoded
    @POST("/user/forgetPassword")
    Observable<ResetPasswordResponse> forgotPassword(@Field("account") String account);

    @FormUrlEncoded
    @POST("/user/getUserInformation")
    Observable<ApiResponse> getUserInformation(@Field("token") String token);
}

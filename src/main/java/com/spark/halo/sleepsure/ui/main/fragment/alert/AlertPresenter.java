/*
 * Sends two kinds of server requests for a baby: saving alert settings and starting a base
 * calibration. modifySetting posts the setting as JSON through the Rx api on the io scheduler,
 * turns the response code into a Setting or an error, then stores the returned setting through
 * accountRepo on the main thread. startCalibration shows loading, registers a static SocketManager
 * calibration listener and arms a 60-second timeout on the shared handler before posting a form
 * request. The final result arrives through the socket listener, while HTTP errors and the timeout
 * tear the wait down. closeRepo clears both the listener and the handler; two helpers check and
 * open the app's notification settings.
 */
package com.spark.halo.sleepsure.ui.main.fragment.alert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.google.gson.Gson;
import com.spark.halo.sleepsure.BaseRealmPresenter;
import com.spark.halo.sleepsure.LoadingView;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.response.ApiResponse;
import com.spark.halo.sleepsure.listener.RealmRepository;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.model.BabyBean;
import com.spark.halo.sleepsure.model.Setting;
import com.spark.halo.sleepsure.ui.dialog.LoadingDialog;
import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.ApiException2;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.ToastUtil;
import com.spark.halo.sleepsure.utils.socket.SocketManager;
import com.spark.halo.sleepsure.http.HttpClient;
import com.spark.halo.sleepsure.http.LoggingCallback;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertPresenter extends BaseRealmPresenter {

    private static final String TAG = "c";
    LoadingView view;
    Activity activity;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the presenter; it only ever holds the calibration timeout, which is why
     * removeCallbacksAndMessages(null) is used to cancel it.
     */
    Handler handler=new Handler();

    /**
     * startCalibration's callbacks cast view to CalibrationView, so the view passed here must
     * implement that interface whenever calibration is used.
     */
    public AlertPresenter(LoadingView view, Activity activity){
        this.view=view;
        this.activity=activity;
    }

    /**
     * Builds a body of token, babyid and the whole setting, sends it, and on success persists the
     * setting the server echoes back rather than the one that was sent.
     */
    public void modifySetting(final BabyBean baby, final Setting setting) {
        String token = PreferenceUtil.getPreferences(activity).getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", "");
        JSONObject json=new JSONObject();
        // A JSONException is only printed, and the request still goes out with whatever fields
        // were put before the failure.
        try {
            json.put("token",token);
            json.put("babyid",baby.realmGet$babyid());
            Gson gson=new Gson();
            // The setting is serialized with Gson and then parsed back into a JSONObject so it
            // nests as an object in the body instead of as a quoted string.
            json.put("setting",new JSONObject(gson.toJson(setting)));
            Log.e(TAG,"婴儿警报设置："+json.toString());
        }catch (JSONException e){
            e.printStackTrace();
        }
        RequestBody requestBody=RequestBody.create(MediaType.parse("application/json; charset=utf-8"),json.toString());
        // The request runs on the io scheduler; flatMap turns each response code into either a
        // Setting value or an error for the observer.
        api.setNoticeSet(requestBody)
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<ApiResponse, ObservableSource<Setting>>() {
                    @Override
                    public ObservableSource<Setting> apply(ApiResponse response) {
                        Logger.error(TAG, "Modify the Setting result:" + response.toString());
                        // Code 0 means success; the saved setting is taken from the first baby in
                        // the returned list, for example data.babyBeanList[0].setting.
                        if (response.code == 0) {
                            return Observable.just(response.data.realmGet$babyBeanList().get(0).realmGet$setting());
                        } else if (response.code == 104){//需要登录
                            ToastUtil.showCenteredToast(activity, "error:login is invalid");
                            return Observable.error(new ApiException2(response.code, "error:login is invalid"));
                        }else {
                            // Any other nonzero code becomes an ApiException2 holding the server's
                            // code and message, which ends in onError.
                            return Observable.error(new ApiException2(response.code, response.message));
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<Setting>() {
                    @Override
                    public void onNext(Setting setting) {
                        applySetting(setting);
                    }

                    // Writes the server-returned setting into the local Realm store through
                    // accountRepo; both outcomes are only logged and nothing is shown to the user.
                    public void applySetting(final Setting setting) {
                        accountRepo.saveConfig(setting, new RealmRepository.Callback() {
                            @Override
                            public void onSuccess() {
                                Logger.error(TAG, "Modified the setting successfully:" +setting.toString());
                            }

                            @Override
                            public void onError(String msg) {
                                Logger.error(TAG, "Modified the setting successfully：" +msg);
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Shows "error:" plus the throwable's message, so a server rejection
                        // displays the message from the ApiException2.
                        view.showMessage("error:"+ e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Runs 60 seconds after startCalibration if no result has cancelled it: it closes the loading
     * dialog, reports failure to a CalibrationView and empties the handler; the socket listener is
     * cleared only when MyApplication.isLoggedIn is false.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            LoadingDialog.dismissLoading();
            if (view instanceof CalibrationView){
                ((CalibrationView) view).showLoadingDirect(false);
            }
            handler.removeCallbacksAndMessages(null);
            if (!MyApplication.isLoggedIn){
                SocketManager.setCalibrationListener(null);
            }
        }
    };

    /**
     * The order is: show loading, register the socket listener, arm the timeout, then send the
     * request, so the socket result is caught whenever it arrives after the request.
     */
    public void startCalibration(int babyId, String baseMac) {
         String token = PreferenceUtil.getPreferences(activity).getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", "");
        Map params = new HashMap();
        params.put("token", token);
        // The id is turned into text by concatenation, so 12 is sent as "12".
        params.put("babyid", ""+ babyId);
        params.put("base_mac", baseMac);
        view.showLoadingDialog(true,false);
        SocketManager.setCalibrationListener(new SocketManager.CalibrationListener() {
            @Override
            public void onCalibrated(final int calibrationMode, final boolean success) {
                SocketManager.setCalibrationListener(null);
                handler.removeCallbacksAndMessages(null);
                // The UI work is posted with runOnUiThread because view updates must run on the
                // main thread, whichever thread SocketManager calls from.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "基站校准结果：" + success);
                        // Hides loading and passes the success flag to the CalibrationView.
                        view.showLoading(false);
                        ((CalibrationView) view).showLoadingDirect(success);
                    }
                });
            }
        });
        // 60 * 1000 = 60000 ms, a 60-second limit on waiting for the socket result.
        handler.postDelayed(timeoutRunnable,60*1000);
        final HttpClient httpClient = HttpClient.getInstance();
        // A response with code 0 only means the server accepted the request; the wait then goes on
        // until the socket result or the timeout.
        httpClient.post(ApiUrls.CALIBRATION_URL, new LoggingCallback<String>(activity) {
            @Override
            protected void onSuccess(Call call, Response response, String result) {
                Log.e(TAG, "onSuccess = " + result);
                try {
                    JSONObject json = new JSONObject(result);
                    int code = json.getInt("code");
                    // A nonzero code ends the wait at once: loading off, listener dropped, timeout
                    // cancelled and failure reported, with an extra toast when the code is 104.
                    if (code != 0) {
                        view.showLoading(false);
                        SocketManager.setCalibrationListener(null);
                        handler.removeCallbacksAndMessages(null);
                        ((CalibrationView) view).showLoadingDirect(false);
                        //登录失效
                        if (code == 104){
                            ToastUtil.showCenteredToast(activity, "error:login is invalid");
                        }
                    }
                } catch (JSONException e) {
                    // If the body is not valid JSON, the listener and timeout stay armed and the
                    // 60-second timeout ends the wait.
                    e.printStackTrace();
                }
            }

            @Override
            protected void onError(Call call, int code, Exception e) {
                // HTTP errors hide loading, cancel the timeout and drop the listener; the toast
                // showing code and message appears only when an exception is present.
                if (e != null) {
                    Log.e(TAG, "Exception = " + e.getMessage());
                } else {
                    Log.e(TAG, "Exception = " + e);
                }
                view.showLoading(false);
                handler.removeCallbacksAndMessages(null);
                if (e != null)
                    ToastUtil.showLongToast(activity,"error:"+ code + ":" + e.getMessage());
                SocketManager.setCalibrationListener(null);
            }

            @Override
            protected void onFailure(Call call, IOException exception) {
                // I/O failures hide loading and show a generic toast but leave the listener and
                // the timeout in place, so the timeout runnable still runs later.
                super.onFailure(call, exception);
                Logger.error(TAG, "onFailure（）：" + exception.toString());
                view.showLoading(false);
                view.showToast("Something went wrong, please try again later.");
            }
        }, params);
    }

    /**
     * Reports whether the user allows notifications for this app, through
     * NotificationManagerCompat.
     */
    protected boolean areNotificationsEnabled(Context context){
        NotificationManagerCompat notificationCompat = NotificationManagerCompat.from(context);
        return notificationCompat.areNotificationsEnabled();
    }
    /**
     * From API 26 the intent targets the app's notification settings screen; the app_package and
     * app_uid extras are added on every version. Any exception while building or starting it falls
     * back to the app's details settings page.
     */
    protected void openNotificationSettings(Activity activity) {
        try {
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT >= 26) {
                // android 8.0引导
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS")
                        .putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName())
                        .putExtra("android.provider.extra.CHANNEL_ID", activity.getApplicationInfo().uid);
            }
            intent.putExtra("app_package", activity.getPackageName());
            intent.putExtra("app_uid", activity.getApplicationInfo().uid);

            activity.startActivity(intent);

        } catch (Exception e) {
            //异常时进入APP设置界面
            e.printStackTrace();
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Builds a package: URI with the app's package name, which the details settings screen
            // uses to pick the app.
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
            activity.startActivity(intent);
        }
    }

    @Override
    public void closeRepo() {
        // Drops the static calibration listener and any pending timeout, so no calibration
        // callback reaches the view after the presenter is closed.
        SocketManager.setCalibrationListener(null);
        handler.removeCallbacksAndMessages(null);
    }
}

/*
 * Drives two account-screen actions against the server: logging out and repeatedly requesting
 * tracker calibration. logout sends the stored token through the RxJava api and handles the reply
 * on the main thread. On success or an invalid-login reply it clears the stored token, disconnects
 * the socket and tells the view. startCalibration registers this presenter as the socket's
 * calibration listener and runs a background thread that posts a calibration request every 10 s.
 * onCalibrated, called through that listener, raises the shared calibratedCount that ends the
 * loop, and closeRepo interrupts the thread when the presenter is closed.
 */
package com.spark.halo.sleepsure.ui.main.fragment.account;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.spark.halo.sleepsure.BaseRealmPresenter;
import com.spark.halo.sleepsure.http.HttpClient;
import com.spark.halo.sleepsure.http.LoggingCallback;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.response.ApiResponse;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.socket.SocketManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackerPresenter extends BaseRealmPresenter implements SocketManager.CalibrationListener {

    AccountView view;
    Activity activity;

    TrackerPresenter(AccountView view, Activity activity) {
        this.view = view;
        this.activity = activity;
    }

    private int pageIndex = 0;


    void logout() {
        // An absent token is sent as an empty string, and the server's reply code then decides the
        // outcome.
        String token = PreferenceUtil.getPreferences(activity).
                getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", "");

        view.showLoading(true);
        // The request runs on the io scheduler and the callbacks below run on the main thread, so
        // they can touch the view directly.
        api.logout(token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver() {

                    @Override
                    public void onNext(Object response) {
                        // The observer is raw, so each emitted item is cast to ApiResponse; any
                        // other type would throw ClassCastException inside onNext.
                        ApiResponse apiResponse = (ApiResponse) response;
                        handleResponse(apiResponse);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Hides the spinner on a failed request too, so it does not stay up after
                        // an error.
                        view.showLoading(false);
                        view.showMessage("logout onError:" + Log.getStackTraceString(e));
                    }

                    @Override
                    public void onComplete() {

                    }

                    public void handleResponse(ApiResponse response) {

                        int code = response.code;

                        // The spinner is hidden before branching, so every reply code clears it,
                        // success or not.
                        view.showLoading(false);

                        // Code 0 and code 104 (answered with the "Login is invalid" tip) end the
                        // session locally in the same way; any other code leaves the user signed
                        // in and only shows the server's message.
                        if (code == 0) {
                            SharedPreferences.Editor editor = PreferenceUtil.getPreferences(activity).edit();
                            // Writing null removes the token key, so later reads fall back to
                            // their default; apply writes to disk asynchronously.
                            editor.putString("com.spark.halo.sleepsure.PREF_USER_TOKEN", null);
                            editor.putBoolean("com.spark.halo.sleepsure.PREF_SWIPE_PAGER", false);
                            editor.apply();
                            SocketManager.disconnect();
                            view.onLogout();
                        } else if (code == 104) {
                            view.showTip("Login is invalid");
                            SharedPreferences.Editor editor = PreferenceUtil.getPreferences(activity).edit();
                            editor.putString("com.spark.halo.sleepsure.PREF_USER_TOKEN", null);
                            editor.putBoolean("com.spark.halo.sleepsure.PREF_SWIPE_PAGER", false);
                            editor.apply();
                            SocketManager.disconnect();
                            view.onLogout();
                        } else {
                            view.showToast(response.message);
                        }
                    }
                });
    }



    /**
     * Written by onCalibrated and read by the calibration thread without a lock; volatile makes
     * each new value visible to that thread.
     */
    private volatile int calibratedCount = 0;

    /**
     * Holds the most recent thread from startCalibration; each call starts a new thread and
     * replaces this reference, so closeRepo interrupts only the latest one.
     */
    private Thread calibrationThread;

    private static final String logTag = "c";

    public void startCalibration(AccountBean account) {

        // Registering before the thread starts lets onCalibrated count replies to the very first
        // request.
        SocketManager.setCalibrationListener(this);

        calibrationThread = new Thread( new Runnable() {

            @Override
            public void run() {

                // Request calibration every 10 seconds until more than 100 calibrations are
                // reported, or until closeRepo interrupts the thread
                while(calibratedCount <= 100) {

                    Map<String, String> params = new HashMap<>();
                    params.put("userId", account.realmGet$id());
                    // Results come back through the callbacks below rather than through a return
                    // value.
                    HttpClient.getInstance().post(ApiUrls.CALIBRATION_TRACKER_URL, //
                            new LoggingCallback<String>(activity) {

                        @Override
                        protected void onSuccess(Call call, Response response, String responseBody) {

                            Log.e(logTag, "onSuccess = " + responseBody);

                            try {

                                JSONObject jo = new JSONObject(responseBody);

                                int code = jo.getInt("code");

                                // A body of {"code":0} stays silent, and any other code shows the
                                // body's msg. A body without code or msg, or one that is not JSON,
                                // ends in the JSONException branch and only prints the trace.
                                if(code != 0) {

                                    String message = jo.getString("msg");

                                    view.showToast(message);
                                }
                            } catch (JSONException e) {

                                e.printStackTrace();
                            }
                        }

                        @Override
                        protected void onError(Call call, int code, Exception e) {

                            // Shows the code passed by LoggingCallback and the exception message
                            // as error:<code>:<message>.
                            Log.e(logTag, "Exception = " + e.getMessage());

                            view.showToast("error:" + code + ":" + e.getMessage());
                        }

                        @Override
                        protected void onFailure(Call call, IOException e) {

                            // The base handling in LoggingCallback runs first, then the failure is
                            // logged and a general message is shown.
                            super.onFailure(call, e);

                            Logger.error(logTag, "onFailure（）：" + e.toString());

                            view.showMessage("Something went wrong, please try again later.");
                        }
                    }, params);

                    try {

                        // One request is sent every 10 s, whether or not the previous one has
                        // answered. An interrupt ends the loop.
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {

                        e.printStackTrace();
                        // Thread.sleep clears the interrupt flag when it throws, so this break is
                        // what ends the loop; without it the thread would go on requesting. If
                        // closeRepo interrupts while a request is being posted, the flag stays set
                        // and the next sleep throws at once.
                        break;
                    }
                }
                // Reached once calibratedCount exceeds 100, or on an interrupt.
                Logger.error(logTag, "Tracker Calibrated：" + calibratedCount + " Calibration stopped。");
            }
        });
        calibrationThread.start();
    }

    /**
     * Also ends the calibration requests, so none are sent once the screen is gone.
     */
    @Override
    public void closeRepo() {
        super.closeRepo();
        // Null until startCalibration has run, so closing a presenter that never calibrated only
        // runs the base close.
        if (calibrationThread != null) {
            calibrationThread.interrupt();
        }
    }

    @Override
    public void onCalibrated(int deviceId, boolean success) {

        // The lock makes the increment atomic if the socket reports from several threads at once;
        // volatile alone would not, since ++ is a read followed by a write. Example: the 101st
        // call brings the count to 101, and the loop exits at its next check, after the current 10
        // s sleep.
        synchronized (this) {
            calibratedCount++;
        }

        Logger.error(logTag, "Tracker calibrated：" + calibratedCount + " ");
    }
}

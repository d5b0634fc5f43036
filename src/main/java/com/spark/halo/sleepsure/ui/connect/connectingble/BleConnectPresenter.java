/*
 * Binds a base station to a device for one baby over the shared socket, then saves the station on
 * that baby's record. bindStation sends the bind at once when the socket is connected and logged
 * in. Otherwise it starts a polling thread that waits for the connection and then binds, or logs
 * in first so that onLoginResult sends the bind. Each bind starts a 60-second timer that closeRepo
 * cancels. sendMessageSuccess handles the first bind reply, and unbindBaseStation is a separate
 * HTTP request.
 */
package com.spark.halo.sleepsure.ui.connect.connectingble;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.spark.halo.sleepsure.BaseRealmPresenter;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.http.HttpClient;
import com.spark.halo.sleepsure.http.LoggingCallback;
import com.spark.halo.sleepsure.listener.RealmRepository;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.model.BabyBean;
import com.spark.halo.sleepsure.socketstate.SocketState;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.ToastUtil;
import com.spark.halo.sleepsure.utils.socket.SocketManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passed as the listener to both SocketManager.bindDevice and SocketManager.login, so bind replies
 * come back to sendMessageSuccess and login replies come back to onLoginResult.
 */
public class BleConnectPresenter extends BaseRealmPresenter implements SocketManager.ResultListener, SocketManager.LoginListener {

    private static final String TAG = "a";
    /**
     * The view supplies the device MAC, baby id and baby, and receives every result; the activity
     * supplies preferences and broadcasts and is used to post work to the UI thread.
     */
    ConnectingBleView view;
    ConnectingBLEActivity activity;

    public BleConnectPresenter(ConnectingBleView view, ConnectingBLEActivity activity) {
        super();
        this.view = view;
        this.activity = activity;
    }

    /**
     * Turns the image about its own centre (pivot 0.5 of its width and height), one full turn each
     * 12 seconds, endlessly; the linear interpolator keeps the speed even through each turn.
     */
    public void spinImage(ImageView imageView) {
        //旋转动画
        RotateAnimation animation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        LinearInterpolator lin = new LinearInterpolator();//设置插值器
        animation.setInterpolator(lin);
        animation.setDuration(12000);//设置动画持续周期
        animation.setRepeatCount(Animation.INFINITE);//设置重复次数
        animation.setFillAfter(true);
        animation.setStartOffset(0);
        imageView.setAnimation(animation);
    }


    /**
     * Each call queues another task 60,000 ms ahead, so two binds leave two pending tasks;
     * cancelTimeout clears both, because passing null removes every callback and message of this
     * handler.
     */
    public void startTimeout() {
        timeoutHandler.postDelayed(timeoutTask, 60 * 1000);
    }

    public void cancelTimeout() {
        timeoutHandler.removeCallbacksAndMessages(null);
    }
    /**
     * Created without a Looper argument, so it uses the looper of the thread that builds the
     * presenter; the task runs there even when startTimeout is called from the polling thread.
     */
    Handler timeoutHandler = new Handler();
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            Logger.error(TAG, "Connection Timed Out！");
            if (BleConnectPresenter.this.activity != null){
                // The broadcast is sent only while the activity reference is set, but the view is
                // told about the timeout in either case.
                Intent intent = new Intent("com.spark.halo.sleepsure.ui.connect_step.ConnectStepActivity.FINISH_THIS_ACTIVITY");
                BleConnectPresenter.this.activity.sendBroadcast(intent);
            }
            BleConnectPresenter.this.view.onConnectTimeout();
        }
    };

    /**
     * Kept in a field because the polling thread, onLoginResult and sendMessageSuccess all read it
     * later.
     */
    String stationMac;
    public void bindStation(String stationMac) {
        this.stationMac = stationMac;
        // Both conditions must hold for an immediate bind; otherwise the wait runs on a new thread
        // because it sleeps for up to a minute.
        if (SocketManager.connectStatus == SocketState.SocketConnected && SocketManager.loginSucceeded) {
            Log.e(TAG, "Bind_Device Normal" + SocketManager.connectStatus);
            SocketManager.bindDevice(stationMac, view.getDeviceMac(), view.getBabyId(), this);
            startTimeout();
        } else {
            Log.e(TAG, "Sokect未登录");
            new Thread(() -> {
                waitForConnection();
            }).start();
        }
    }

    /**
     * Polls once a second with two counters that are never reset. For example, if the socket is
     * connected from the start, passes 1 to 4 count retryCount up to 4, and on the fourth pass the
     * code binds or logs in. If the socket is not connected for 60 passes, the failure is reported
     * instead. If 30 passes go by without a connection, 4 connected passes are still needed.
     */
    private void waitForConnection() {
        boolean b = true;
        int retryCount = 0;
        int initcount = 0;
        while (b) {
            try {
                if (SocketManager.connectStatus == SocketState.SocketConnected) {
                    Thread.sleep(1000);
                    retryCount++;
                    if (retryCount >= 4) {
                        if (SocketManager.loginSucceeded) {
                            Log.e(TAG, "Bind_Device Wait Time" + retryCount + SocketManager.connectStatus);
                            SocketManager.bindDevice(stationMac, view.getDeviceMac(), view.getBabyId(), this);
                            startTimeout();
                        } else {
                            Log.e(TAG, "Socket连接成功，登录 Socket。" + SocketManager.connectStatus);
                            SharedPreferences share = PreferenceUtil.getPreferences(activity);
                            // The token is read with a null default here; unbindBaseStation uses
                            // an empty-string default instead.
                            String token = share.getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", null);
                            // The login result comes back through onLoginResult, which then sends
                            // the bind.
                            SocketManager.login(token, this);
                        }
                        // The loop ends after a single bind or login attempt; it does not check
                        // whether that attempt worked.
                        b = false;
                    }
                } else {
                    Log.e(TAG, "发送信息成功，等待连接网络。" + SocketManager.connectStatus);
                    Thread.sleep(1000);
                    initcount++;
                    if (initcount >= 60) {
                        // The loop runs off the UI thread, so the toast and the result are posted
                        // to it.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Logger.error(TAG, "The Socket has not been successfully connected for more than 60 seconds." + SocketManager.connectStatus);
                                view.showToast("Something went wrong, please try again later.");
                                view.showConnectResult(false, stationMac);
                            }
                        });
                        b = false;
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt ends the loop and reports failure for stationMac.
                Logger.error(TAG, "receive task error InterruptedException");
                e.printStackTrace();
                view.showToast("error:");
                view.showConnectResult(false, stationMac);
                b = false;
            }
        }
    }

    @Override
    public void sendMessageSuccess(boolean success, String msg) {
        if (bindDone) {
            return;
        }
        bindDone = true;
        if (!success) {
            view.showToast("error:" + msg);
        }
        MainActivity.alertState = 0;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The baby is changed and saved on the UI thread. On success, MyApplication.user
                // is reloaded from the account before the result is shown and the realm is closed;
                // on error only a message is shown, with no connect result.
                BabyBean baby = view.getBaby();
                baby.realmSet$basestation(stationMac);
                accountRepo.addBaby(baby, new RealmRepository.Callback() {
                    @Override
                    public void onSuccess() {
                        Logger.error(TAG, "The database modified the basestation of the baby successfully！");
                        MyApplication.user = getAccountBean();
                        view.showConnectResult(success, stationMac);
                        accountRepo.closeRealm();
                    }

                    @Override
                    public void onError(String s) {
                        Logger.error(TAG, "The database modification baby failed:" + s);
                        view.showMessage("Database error");
                    }
                });
            }
        });
    }

    @Override
    public void onLoginResult(boolean success, int type, String msg) {
        Logger.error(TAG, "The Socket login is successful and the base station is bound." + SocketManager.connectStatus);
        // The success flag is not read; whenever stationMac is set, the bind is sent and the
        // timeout is started.
        if (stationMac != null) {
            SocketManager.bindDevice(stationMac, view.getDeviceMac(), view.getBabyId(), this);
            startTimeout();
        } else {
            view.showToast("stationMacAddress=null !!!");
        }

    }

    /**
     * Posts the token, the baby id as a string and the station MAC. In the JSON reply, code 0 is
     * silent, 104 shows a login-invalid toast and any other code shows the reply's msg. A body
     * that is not JSON, or has no msg, is only logged.
     */
    protected void unbindBaseStation(int babyId, String stationMacAddress) {
        String token = PreferenceUtil.getPreferences(activity).getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", "");
        Map<String, String> maps = new HashMap<>();
        maps.put("token", token);
        maps.put("babyid", babyId + "");
        maps.put("base_mac", stationMacAddress);
        HttpClient.getInstance().post(ApiUrls.UPDATE_TRACKER_URL, new LoggingCallback<String>(activity) {
            @Override
            protected void onSuccess(Call call, Response response, String string) {
                Log.e(TAG, "基站断开脚环结果：" + string);
                try {
                    JSONObject jsonObject = new JSONObject(string);
                    int code = jsonObject.getInt("code");
                    if (code != 0) {
                        if (code == 104) {
                            ToastUtil.showCenteredToast(activity, "error:login is invalid");
                        } else {
                            String msg = jsonObject.getString("msg");
                            view.showToast("error:" + msg);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "基站断开脚环结果 JSONException：" + e);
                    e.printStackTrace();
                }
            }

            @Override
            protected void onError(Call call, int requestCode, Exception error) {
                Log.e(TAG, "基站断开脚环结果 onError：" + requestCode, error);
                view.showToast("error:" + requestCode);
            }

            @Override
            protected void onFailure(Call call, IOException error) {
                // Leaves network failures to LoggingCallback's own handling.
                super.onFailure(call, error);
            }
        }, maps);
    }

    @Override
    public void closeRepo() {
        super.closeRepo();
        // Cancelling here keeps a pending timeout from reaching the view after the repository is
        // closed.
        cancelTimeout();
    }

    /**
     * Makes sendMessageSuccess act once per presenter.
     */
    boolean bindDone;
}

/*
 * Shared base for pairing screens. It starts a tracker connection by broadcast in
 * connectBleDevice, handles Android bond-state broadcasts in bondStateReceiver, unbinds a tracker
 * on the server in unbindTracker, and turns SleepBandManager connection callbacks into on-the-go
 * flag changes and updateConnectionState calls. Subclasses must supply updateConnectionState and
 * may override the empty hooks for bonding, pairing reset and direct loading. The on-the-go state
 * is held in MyApplication.isLoggedIn and in the ON_THE_GO_SP preference, and these methods update
 * both together.
 */
package com.spark.halo.sleepsure.ui.main.fragment.baby;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.ble.BabyCheckerService_1;
import com.spark.halo.sleepsure.ble.ControlConnService;
import com.spark.halo.sleepsure.ble.SleepBandManager;
import com.spark.halo.sleepsure.http.HttpClient;
import com.spark.halo.sleepsure.http.LoggingCallback;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.ui.dialog.LoadingDialog;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.ToastUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasePairingFragment extends BleUnbindFragment implements SleepBandManager.ConnectStateListener {
    public static final String TAG = "c";
    protected BluetoothDevice bluetoothDevice;
    /**
     * Read here only by the pairing-complete log line; defaults to 3.
     */
    protected int fragmentType = 3;
    protected BabyCheckerService_1 babyChecker;

    /**
     * Code 16 hands off to the showLoadingDirect hook with true; any other code shows pairing
     * result 1 with flags true and false.
     */
    public void onPairingCompleted(int code) {
        LoadingDialog.dismissLoading();
        Logger.debug(TAG, "complete pairing fragmentType：" + fragmentType);
        if (code == 16) {
            showLoadingDirect(true);
        } else {
            mainActivity.showPairingResult(1, true, false);
        }

    }

    /**
     * Needs MyApplication.user with at least one baby, because the first baby's base station is
     * read. It shuts down the BLE service and broadcasts a disconnect, clears both on-the-go
     * records, then picks the follow-up by code as onPairingCompleted does, but with false or the
     * reversed result flags.
     */
    public void onDeviceUnbound(int code) {
        LoadingDialog.dismissLoading();
        notifyTrackerDisconnected(MyApplication.user.getBabyBeanList().get(0).getBasestation(), TAG);

        if (MainActivity.getBleService() != null) MainActivity.getBleService().shutdown();
        Intent intent = new Intent("com.spark.halo.sleepsure.fragment.PhonePairingFragment.BABY_CHECKE_ORDER_DISCONNECT");
        this.mainActivity.sendBroadcast(intent);
        MyApplication.isLoggedIn = false;
        PreferenceUtil.getPreferences(mainActivity).edit().putBoolean("ON_THE_GO_SP", false).apply();

        if (code == 16) {
            showLoadingDirect(false);
        } else {
            mainActivity.showPairingResult(1, false, true);
        }
    }

    public void onPairingReset() {

    }

    protected void showLoadingDirect(boolean conntByIntruction) {

    }

    /**
     * 监听android蓝牙设备的配对状态
     */

    protected BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();


            Bundle bundle = intent.getExtras();

            // Logs every extra key and value before the bond check; getExtras is dereferenced
            // without a null test.
            Object[] lstName = bundle.keySet().toArray();

            // show all the data
            for (int i = 0; i < lstName.length; i++) {
                String keyName = lstName[i].toString();
                Log.e(keyName, String.valueOf(bundle.get(keyName)));
            }

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // The bond state is read from the stored bluetoothDevice, not from the device in
                // the intent, so nothing happens until a subclass sets that field; BOND_BONDING is
                // only logged.
                if (bluetoothDevice == null) {
                    return;
                }

                switch (bluetoothDevice.getBondState()) {
                    case BluetoothDevice.BOND_NONE:
                        Log.d(TAG, "取消配对");
                        onBondCancelled();
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        Log.d(TAG, "正在配对......");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Log.d(TAG, "完成配对");
                        onBondBonded();
                        break;
                    default:
                        break;
                }
            }
        }


    };

    protected void onBondBonded() {
    }

    protected void onBondCancelled() {

    }


    /**
     * 连接蓝牙
     */
    protected void connectBleDevice(String deviceAddr) {
        // Resets disconnectCount so the five-disconnect limit in onConnectionStateChanged starts
        // over. It broadcasts the connect order with the address, then saves the on-the-go flag
        // and the address in preferences under the same key used for the extra.
        Logger.error(TAG, "Conn Ble Device");
        disconnectCount = 0;
        MyApplication.isFirstLaunch = true;
        Intent intent = new Intent();
        intent.setAction("com.spark.halo.sleepsure.fragment.PhonePairingFragment.BABY_CHECKE_ORDER_CONNECT");
        intent.putExtra("com.spark.halo.sleepsure.MainActivity.DEVICE_ADDRESS_EXTRA_1", deviceAddr);
        mainActivity.sendBroadcast(intent);
        SharedPreferences preferences = PreferenceUtil.getPreferences(mainActivity);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ON_THE_GO_SP", true);
        editor.putString("com.spark.halo.sleepsure.MainActivity.DEVICE_ADDRESS_EXTRA_1", deviceAddr);
        editor.apply();
        LoadingDialog.showLoading(mainActivity, false);
        mainActivity.setTrackerBound(true);

    }

    protected void startControlService() {
        Intent intent = new Intent(mainActivity, ControlConnService.class);
        // From Android O, a service started from the app must be started as a foreground service,
        // and it must then call startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mainActivity.startForegroundService(intent);
        } else {
            mainActivity.startService(intent);
        }
    }

    /**
     * 从服务器解除设备绑定
     */
    public void unbindTracker(int babyid, String base_mac) {
        // Posts the stored token, the baby id and the base MAC to the unbind endpoint. The two
        // error paths move their UI work onto the main thread with runOnUiThread, and both dismiss
        // the loading dialog.
        Logger.error(TAG, "Unbind Tracker");


        String token = PreferenceUtil.getPreferences(mainActivity).getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", "");
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("babyid", "" + babyid);
        params.put("base_mac", base_mac);
        HttpClient.getInstance().post(ApiUrls.UNBIND_TRACKER_URL, new LoggingCallback<String>(mainActivity) {
            @Override
            protected void onError(Call call, int statusCode, Exception e) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.dismissLoading();
                        ToastUtil.showLongToast(mainActivity, "error:" + statusCode);
                    }
                });
            }

            @Override
            protected void onFailure(Call call, IOException e) {
                super.onFailure(call, e);
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.dismissLoading();
                        ToastUtil.showLongToast(mainActivity, "Couldn't reach service.Please check your Internet Connection.");
                    }
                });

            }

            @Override
            protected void onSuccess(Call call, Response response, String responseString) {
                Log.e(TAG, "Unbind Tracker Success" + responseString);
                try {
                    JSONObject jobj = new JSONObject(responseString);
                    // Code 0 is treated as success and shows nothing. Code 104 shows an
                    // invalid-login toast, and any other code shows the server's msg; a malformed
                    // body is only logged.
                    int code = jobj.getInt("code");
                    if (code != 0) {
                        if (code == 104) {
                            ToastUtil.showCenteredToast(mainActivity, "error:login is invalid");
                        } else {
                            String msg = jobj.getString("msg");
                            ToastUtil.showLongToast(mainActivity, "error:" + msg);
                        }
                    }

                } catch (JSONException e) {
                    Log.e(TAG, "基站断开脚环结果 JSONException：" + e);
                    e.printStackTrace();
                }
            }
        }, params);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Counts disconnect callbacks since the last connect or connected state.
     * onConnectionStateChanged reads it to decide when to give up.
     */
    int disconnectCount = 0;

    /**
     * Runs on the UI thread and ignores calls once mainActivity is null. State 2 marks on-the-go
     * on and turns off auto-reconnect, 1 is ignored, and -1 reports disconnected straight away.
     */
    @Override
    public void onConnectionStateChanged(final int connectState, int ackAnim) {
        if (mainActivity == null) {
            return;
        }

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (connectState) {
                    case 2:
                        MyApplication.isLoggedIn = true;
                        PreferenceUtil.getPreferences(mainActivity).edit().putBoolean("ON_THE_GO_SP", true).apply();

                        Log.e(TAG, "已连接");
                        disconnectCount = 0;
                        if (babyChecker != null) {
                            babyChecker.setAutoReconnect(false);

                        }

                        updateConnectionState(true);

                        break;
                    case 0:
                        // For example, disconnects 1 to 4 change nothing visible. The 5th shuts
                        // the service down, broadcasts a disconnect and clears both on-the-go
                        // records, and the 6th and later report not connected.
                        disconnectCount++;
                        Log.e(TAG, "已断开,次数：" + disconnectCount);
                        // 第5次断开时关闭服务并通知断开，之后的断开更新为未连接状态
                        if (disconnectCount == 5) {
                            if (babyChecker != null) {
                                babyChecker.shutdown();
                            }

                            Intent intent = new Intent("com.spark.halo.sleepsure.fragment.PhonePairingFragment.BABY_CHECKE_ORDER_DISCONNECT");
                            mainActivity.sendBroadcast(intent);
                            MyApplication.isLoggedIn = false;
                            PreferenceUtil.getPreferences(mainActivity).edit().putBoolean("ON_THE_GO_SP", false).apply();

                        } else if (disconnectCount >= 6) {
                            updateConnectionState(false);
                        }


                        break;
                    case 1:
                        break;
                    case -1:
                        Log.e(TAG, "已断开");
                        updateConnectionState(false);
                        break;
                }
            }
        });
    }

    /**
     * Called on the UI thread with true on a connected callback and false once the link is treated
     * as lost.
     */
    protected abstract void updateConnectionState(boolean b);


}

/*
 * Scans over Bluetooth LE for devices advertising a firmware-update name, then asks the server for
 * the latest firmware and hands the matching download to MainActivity. initBluetooth must run
 * first to get the adapter and scanner. setScanning gates both starting and stopping on runtime
 * permissions, and a started scan stops itself after 15 seconds through the shared handler. A scan
 * result whose name matches a DFU pattern stops the scan, clears pending handler work and calls
 * checkDfuVersion with type 1 or 2. Separately, uploadNotificationToken sends the push token and
 * UTC offset to the account API and saves the returned account locally.
 */
package com.spark.halo.sleepsure.ui.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.BaseRealmPresenter;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.response.ApiResponse;
import com.spark.halo.sleepsure.http.HttpClient;
import com.spark.halo.sleepsure.http.LoggingCallback;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.listener.RealmRepository;
import com.spark.halo.sleepsure.scan.ScanRecordParser;
import com.spark.halo.sleepsure.utils.ApiException2;
import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.TimeZoneUtil;
import com.spark.halo.sleepsure.utils.socket.SocketManager;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CheckResult")
public class BluetoothScanner extends BaseRealmPresenter implements SocketManager.LoginListener {
    private static final String TAG = "a";
    private ScanView view;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set true once setScanning passes its permission checks for a start, and false on any stop;
     * it does not confirm that the scanner actually started.
     */
    private boolean scanning;
    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * Used for permission checks, preferences, toasts' resources and the firmware download
     * hand-off in checkDfuVersion.
     */
    MainActivity activity;
    /**
     * 搜索设备回调
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // From API 31, reading the device name needs BLUETOOTH_CONNECT; without it every
            // result is ignored.
            if (Build.VERSION.SDK_INT > 30) {
                if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            String deviceName = device.getName();
            String address = device.getAddress();
            String macAddress = address;
            // When no name is cached, the raw advertisement bytes are parsed instead; any failure,
            // including a null scan record, is only logged, so the name stays null and the result
            // is skipped.
            if (deviceName == null) {
                try {
                    deviceName = ScanRecordParser.parse(result.getScanRecord().getBytes()).getName();
                } catch (Exception e) {
                    Logger.error(TAG, e.toString());
                    e.printStackTrace();
                }
            }
            if (deviceName != null && macAddress != null) {
                Logger.info(TAG, "deviceName:" + deviceName);
                // Matching is by substring: a name such as "SleepSureBS_Dfu_1" selects firmware
                // type 1, "SleepSure_Dfu" or "DfuTarg" selects type 2, and any other name leaves
                // the scan running.
                if (deviceName.contains("SleepSureBS_Dfu")) {
                    setScanning(false, activity);//停止扫描
                    // Removes the pending 15-second auto-stop so it does not fire after this scan
                    // has already been stopped.
                    cancelScanTimeout();
                    checkDfuVersion(1, macAddress);
                } else if (deviceName.contains("SleepSure_Dfu") || deviceName.contains("DfuTarg")) {
                    setScanning(false, activity);//停止扫描
                    cancelScanTimeout();
                    checkDfuVersion(2, macAddress);
                }

            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    /**
     * Takes the view used for toasts and settings prompts, and the activity that receives
     * permission requests and firmware downloads; neither is checked for null.
     */
    BluetoothScanner(ScanView view, MainActivity activity) {
        this.view = view;
        this.activity = activity;
    }

    /**
     * Posted with a 15000 ms delay whenever a scan starts, so a scan that finds nothing ends by
     * itself.
     */
    Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            setScanning(false, activity);
        }
    };
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object; scan
     * timeouts and error toasts run there.
     */
    private Handler handler = new Handler();

    /**
     * Drops every pending callback and message on the handler, not only the scan timeout, so a
     * queued error toast from checkDfuVersion is discarded too.
     */
    void cancelScanTimeout() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 发送通知token
     */
    public void uploadNotificationToken() {

        String deviceToken = FirebaseInstanceId.getInstance().getToken();

        // A missing push token is sent as an empty string so the request still goes out.
        if (deviceToken == null){
            deviceToken ="";
        }
        SharedPreferences preferences = PreferenceUtil.getPreferences(activity);
        String token = preferences.getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", "");
        // Copied into a variable that is never reassigned so the anonymous observer can capture
        // it; deviceToken itself is reassigned above.
        String finalDeviceToken = deviceToken;


        // The request runs on the io scheduler, the envelope is unwrapped by resultToObservable,
        // and results arrive on the main thread, where the view and Realm work in the observer
        // happen.
        api.updateUserInfo(token,deviceToken , TimeZoneUtil.getUtcOffsetHours()).subscribeOn(Schedulers.io())
                .flatMap(new Function<ApiResponse, ObservableSource<AccountBean>>() {
                    @Override
                    public ObservableSource<AccountBean> apply(ApiResponse apiResponse) throws Exception {
                        return resultToObservable(apiResponse);
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<AccountBean>() {
                    @Override
                    public void onNext(AccountBean accountBean) {
                        saveAccount(accountBean);
                    }

                    public void saveAccount(AccountBean accountResp) {
                        // Updates the in-memory user's notification token before the server's
                        // account object is persisted.
                        MyApplication.user.realmSet$notificationToken(finalDeviceToken);
                        // The returned task is kept in asyncTask, a field inherited from the base
                        // presenter.
                        asyncTask = accountRepo.saveAccount(accountResp, activity, new RealmRepository.Callback() {
                            @Override
                            public void onSuccess() {
                                Logger.error(TAG, "DB Updated Successfully！");
                                // saveAccount closes the realm after either callback.
                                accountRepo.closeRealm();
                            }

                            @Override
                            public void onError(String  o) {
                                Logger.error(TAG, "Failed to update DB：" + o);
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable e) {

                        // Network failures and non-zero API codes from resultToObservable both end
                        // here as a toast.
                        view.showToast(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * Maps an API envelope to a stream: code 0 emits data, code 104 fails with a fixed
     * login-invalid message, and any other code fails with the server text, e.g. code 5 with
     * message "x" gives "error:x".
     */
    private static ObservableSource resultToObservable(ApiResponse apiResponse) {
        if (apiResponse.code == 0) {
            Logger.error(TAG, "Success" + apiResponse.code + "  ->" + apiResponse.message);
            return Observable.just(apiResponse.data);
        }
        Logger.error(TAG, "Error" + apiResponse.code + "  ->" + apiResponse.message);
        if (apiResponse.code == 104) {
            return Observable.error(new ApiException2(apiResponse.code, "error:login is invalid"));

        } else {
            return Observable.error(new ApiException2(apiResponse.code, "error:" + apiResponse.message));
        }

    }

    /**
     * Login results from the socket are ignored here.
     */
    @Override
    public void onLoginResult(boolean success, int code, String errMsg) {

    }


    /**
     * 获取新的版本号
     */
    public void checkDfuVersion(int dfutype, String address) {
        // The stored user token, or an empty string when none is saved, is the only request field;
        // dfutype and address are used only once the reply arrives.
        SharedPreferences preferences = PreferenceUtil.getPreferences(activity);
        String token = preferences.getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", "");

        Map<String, String> request = new HashMap<>();
        request.put("token", token);
        HttpClient.getInstance().post(ApiUrls.DEVICE_LAST_VER_URL, new LoggingCallback<String>(activity) {
            @Override
            protected void onError(Call call, int code, Exception e) {
                Logger.error(TAG, "checkDfuVersion error: " + code + " " + e);
                // The toast is posted through handler so it runs on the handler's thread; when
                // there is no exception, the HTTP code is shown instead of a message.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.showToast(String.valueOf(e == null ? code : e.getMessage()));
                    }
                });
            }

            @Override
            protected void onSuccess(Call call, Response response, String jsonStr) {
                String newVerFileName;
                Log.e(TAG, "获取最新版本号结果 onSuccess = " + jsonStr);
                JSONArray jsonArrayContent;
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    jsonArrayContent = jsonObject.getJSONArray("data");
                    // Takes the first entry whose type equals the scanned dfutype and stops there;
                    // if none matches, nothing is downloaded and no message is shown.
                    for (int i = 0; i < jsonArrayContent.length(); i++) {
                        JSONObject json = jsonArrayContent.getJSONObject(i);
                        //1:BS_Dfu
                        //2:DFU
                        int type = json.getInt("type");
                        // All three fields are read before the type check, so an entry missing any
                        // of them throws JSONException and ends the whole loop, even if a later
                        // entry would match.
                        String prevVerFileName = json.getString("prevVerFileName");
                        newVerFileName = json.getString("newVerFileName");
                        String filePath = json.getString("url");
                        Log.e(TAG, "dfuType= " + dfutype + "    type=" + type);

                        if (dfutype == type && type == 1) {
                            // Type 1 puts the version names and url in the second set of
                            // startDownload slots and passes the address to setFirmwareName; type
                            // 2 uses the first set and setFirmwareUrl.
                            activity.setFirmwareName(address);
                            activity.startDownload(false, true, null, null, prevVerFileName, newVerFileName, null, filePath, true);
                            break;
                        } else if (dfutype == type && type == 2) {
                            activity.setFirmwareUrl(address);
                            activity.startDownload(true, false, prevVerFileName, newVerFileName, null, null, filePath, null, true);
                            break;
                        }
                    }

                } catch (JSONException e) {
                    // Malformed JSON is only printed; the user gets no feedback.
                    e.printStackTrace();
                }
            }

        }, request);
    }

    protected void initBluetooth(AppCompatActivity activity) {
        // A missing BLE feature only shows a toast; setup continues and may still obtain an
        // adapter.
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            view.showToast(activity.getResources().getString(R.string.ble_not_supported));
        }
        final BluetoothManager bluetoothManager =
                (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // With no adapter the scanner stays null, and setScanning then skips startScan and
        // stopScan.
        if (bluetoothAdapter == null) {
            view.showToast(activity.getResources().getString(R.string.error_bluetooth_not_supported));
            return;
        }
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
    }

    /**
     * Below API 23 this returns true without checking; from API 23 on, it returns false and opens
     * location settings when neither GPS nor network location is on.
     */
    public boolean ensureLocationEnabled(AppCompatActivity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!isLocationEnabled(activity)) {
                view.showLocationSettings(activity);
                return false;
            }
        }
        return true;
    }


    /**
     * 判断定位功能
     */
    protected boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsProvider = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetWorkProvider = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Either provider being enabled counts as location on.
        return isGpsProvider || isNetWorkProvider;
    }

    @SuppressLint("NewApi")
    protected void setScanning(boolean scanning, AppCompatActivity activity) {
        //Android 12
        if (Build.VERSION.SDK_INT > 30) {
            // These four flags are only logged; the check below requires location, scan and
            // connect, but not advertise.
            boolean bl1 = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
            boolean bl2 = ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED;
            boolean bl3 = ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED;
            boolean bl4 = ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED;
            Logger.info(TAG, "Permission not granted, permission requested, FINE_LOCATION=" + bl1 + "  BLUETOOTH_SCAN=" + bl2 + "  BLUETOOTH_ADVERTISE=" + bl3 + "  BLUETOOTH_CONNECT=" + bl4);
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                // If a rationale should be shown, the call returns with no request and no scan
                // change; otherwise permissions are requested with code 1283 and the call still
                // returns, so setScanning has to be called again after they are granted.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.BLUETOOTH_SCAN)) {
                    return;
                }
                activity.requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT},
                        1283);
                return;
            }
        } else {
            // Below API 31 only fine location is required, with the same rationale and request
            // handling.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    return;
                }
                activity.requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        1283);
                return;
            }
        }
        if (scanning) {
            // The auto-stop is queued before the scan starts; each start queues another, and
            // cancelScanTimeout clears them all.
            handler.postDelayed(stopScanRunnable, 15000);
            this.scanning = true;
            // startScan runs on a new thread that repeats the permission and adapter-enabled
            // checks; if any check fails the thread just returns while the scanning flag stays
            // true.
            new Thread(new Runnable() {
                @SuppressLint("MissingPermission")
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT > 30) {
                        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }
                    if (bluetoothLeScanner != null) {
                        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
                            bluetoothLeScanner.startScan(scanCallback);
                    }
                }
            }).start();
            Log.i(TAG, "scanCallback:" + scanCallback.toString());
        } else {
            // Stopping is also gated by the permission checks above; the flag is cleared even when
            // the scanner is null or Bluetooth is off.
            this.scanning = false;
            if (bluetoothLeScanner != null) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
                    bluetoothLeScanner.stopScan(scanCallback);
            }
        }
    }

    /**
     * Reports the flag kept by setScanning, not the scanner's live state.
     */
    protected boolean isScanning() {
        return scanning;
    }

}

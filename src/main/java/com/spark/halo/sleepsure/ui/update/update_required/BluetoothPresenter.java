/*
 * Backs the update-required screen. It checks that the device has Bluetooth LE and an adapter, and
 * reports whether Bluetooth and location are on. It also posts the base-station unbind request and
 * sends the "remind later" choice over the socket. Results of the async calls reach the screen
 * only through UpdateRequiredView callbacks, never as return values. checkBluetoothSupport must
 * run first, because it is the only place the adapter field is set; until then isBluetoothEnabled
 * reports false.
 */
package com.spark.halo.sleepsure.ui.update.update_required;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.BaseRealmPresenter;
import com.spark.halo.sleepsure.http.HttpClient;
import com.spark.halo.sleepsure.http.LoggingCallback;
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

import com.spark.halo.sleepsure.utils.ActivityHelper;

public class BluetoothPresenter extends BaseRealmPresenter {

    private static final String TAG = "a";

    private ActivityHelper activityHelper;
    AppCompatActivity activity;
    /**
     * Set only by checkBluetoothSupport; null when the system has no Bluetooth service or no
     * adapter.
     */
    private BluetoothAdapter bluetoothAdapter;
    private UpdateRequiredView view;

    public BluetoothPresenter(UpdateRequiredView view, AppCompatActivity activity) {
        this.view = view;
        this.activity = activity;
        this.activityHelper = new ActivityHelper(this.activity);
    }

    /**
     * The LE feature check does not return after asking the view to finish, so the adapter lookup
     * below still runs and its result is stored either way.
     */
    protected void checkBluetoothSupport(AppCompatActivity mainActivity) {
        if (!mainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            view.showToast(mainActivity.getResources().getString(R.string.ble_not_supported));
            view.finishActivity();
        }

        BluetoothAdapter bluetoothAdapter = null;
        final BluetoothManager bluetoothManager = (BluetoothManager) mainActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null)
            bluetoothAdapter = bluetoothManager.getAdapter();

        this.bluetoothAdapter = bluetoothAdapter;
        // A missing adapter closes the screen with its own message, and isBluetoothEnabled keeps
        // returning false afterwards.
        if (bluetoothAdapter == null) {
            view.showToast(mainActivity.getResources().getString(R.string.error_bluetooth_not_supported));
            view.finishActivity();
        }
    }

    /**
     * Gives false both when no adapter was found and when checkBluetoothSupport has not run yet.
     */
    public boolean isBluetoothEnabled() {
        if (bluetoothAdapter == null)
            return false;
        return bluetoothAdapter.isEnabled();
    }

    /**
     * On API 23 (M) and later, BLE scanning depends on location services, so a false result also
     * opens the settings dialog through the view. Older devices always pass.
     */
    public boolean checkLocationEnabled(AppCompatActivity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isLocationEnabled(activity)) {
            view.showLocationSettingsDialog();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Either the GPS or the network provider being on counts as enabled; only both off gives
     * false.
     */
    protected boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return isGpsProviderEnabled || isNetworkProviderEnabled;
    }

    /**
     * Sends the stored login token, the baby id and the base MAC as parameters; a missing token is
     * sent as an empty string. Nothing is returned: the outcome is only surfaced as toasts, and
     * the caller does not wait for it.
     */
    protected void unbindBaseStation(int babyid, String base_mac) {
        String loginToken = PreferenceUtil.getPreferences(activity).getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", "");
        Map<String, String> params = new HashMap<>();
        params.put("token", loginToken);
        params.put("babyid", babyid + "");
        params.put("base_mac", base_mac);
        HttpClient.getInstance().post(ApiUrls.UPDATE_TRACKER_URL, new LoggingCallback<String>(activity) {
            @Override
            protected void onSuccess(Call call, Response response, String results) {
                Log.e(TAG, "基站断开脚环结果：" + results);
                try {
                    JSONObject jsonObject = new JSONObject(results);
                    int code = jsonObject.getInt("code");

                    // Code 0 is success and shows nothing, and 104 shows a fixed invalid-login
                    // toast. Any other code shows the server's msg field, so a reply without msg
                    // throws JSONException, which is only logged.
                    switch (code) {
                        case 0:
                            break;
                        case 104:
                            ToastUtil.showCenteredToast(activity, "error:login is invalid");
                            break;
                        default:
                            String msg = jsonObject.getString("msg");
                            view.showToast("error:" + msg);
                            break;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "基站断开脚环结果 JSONException：" + e);
                    e.printStackTrace();
                }
            }

            // Errors that LoggingCallback reports through onError show only the numeric code to
            // the user.
            @Override
            protected void onError(Call call, int errorCode, Exception e) {
                Log.e(TAG, "基站断开脚环结果 onError：" + errorCode, e);
                view.showToast("error:" + errorCode);
            }

            @Override
            protected void onFailure(Call call, IOException e) {
                super.onFailure(call, e);
            }
        }, params);
    }

    /**
     * The view closes the screen only when the socket reports success; a failed send keeps the
     * user on the screen with a generic message.
     */
    protected void sendConfirmation() {
        SocketManager.rememberNoUpdate(new SocketManager.ResultListener() {
            @Override
            public void sendMessageSuccess(boolean isSuccess, String response) {
                if (isSuccess) {
                    view.onRemindLaterConfirmed();
                } else {
                    view.showMessage("server error.");
                }
            }
        });
    }
}

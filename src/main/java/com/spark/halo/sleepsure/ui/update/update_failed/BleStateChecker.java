/*
 * Performs the device and server checks for the update-failed screen and reports back through a
 * view callback rather than through return values. The activity calls checkBluetooth first, which
 * caches the Bluetooth adapter that isBluetoothEnabled reads later. ensureLocationEnabled and
 * isLocationEnabled gate on location services. unbindBasestation posts the user token, baby id and
 * base station MAC to a tracker endpoint and only surfaces errors. checkServerStatus asks the
 * socket layer to remember the skipped update and, on success, confirms remind-later through the
 * callback.
 */
package com.spark.halo.sleepsure.ui.update.update_failed;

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
import com.spark.halo.sleepsure.ui.update.update_required.UpdateRequiredView;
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

public class BleStateChecker extends BaseRealmPresenter {
    private final static String logTag = "a";
    AppCompatActivity activity;
    /**
     * Typed as UpdateRequiredView; the constructor takes an UpdateFailedCallback, which extends
     * it.
     */
    private UpdateRequiredView callback;
    private com.spark.halo.sleepsure.utils.ActivityHelper bleHelper;
    /**
     * Null until checkBluetooth runs, and still null afterwards on devices without an adapter.
     */
    private BluetoothAdapter bluetoothAdapter;

    BleStateChecker(UpdateFailedCallback updateFailedCallback, AppCompatActivity appCompatActivity) {
        super();
        callback=updateFailedCallback;
        activity=appCompatActivity;
        bleHelper = new com.spark.halo.sleepsure.utils.ActivityHelper(activity);
    }


    /**
     * Must run before isBluetoothEnabled, because the adapter that method reads is cached here.
     */
    protected void checkBluetooth(AppCompatActivity activity) {
        // finishActivity only asks the screen to close, so return here to skip the adapter lookup
        // below.
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            callback.showMessage(activity.getResources().getString(R.string.ble_not_supported));
            callback.finishActivity();
            return;
        }
        BluetoothManager bluetoothManager =
                (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing BluetoothManager and a missing adapter both lead to the same not-supported
        // message and close.
        bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            callback.showMessage(activity.getResources().getString(R.string.error_bluetooth_not_supported));
            callback.finishActivity();
        }
    }

    boolean isBluetoothEnabled() {
        // Before checkBluetooth has run, or when no adapter exists, Bluetooth counts as off.
        if (bluetoothAdapter == null) {
            return false;
        }
        return bluetoothAdapter.isEnabled();
    }

    public boolean ensureLocationEnabled(AppCompatActivity activity) {
        // Location is checked only on API 23 and later; older versions always pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean locationEnabled = isLocationEnabled(activity);
            if (!locationEnabled) {
                // Shows the settings prompt and returns false so the caller stops; the user has to
                // retry after turning location on.
                callback.showLocationSettingsDialog();
                return false;
            }
        }
        return true;
    }
    protected boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Either provider is enough. For example, GPS off with network location on returns true.
        return gpsEnabled || networkEnabled;
    }


    protected void unbindBasestation(int babyid, String base_mac) {
        String token = PreferenceUtil.getPreferences(activity)
                .getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", "");
        Map<String, String> params = new HashMap<>();

        params.put("token", token);
        // The id is sent as its decimal string, e.g. 42 becomes "42".
        params.put("babyid", "" + babyid);
        params.put("base_mac", base_mac);
        HttpClient.getInstance().post(ApiUrls.UPDATE_TRACKER_URL, new LoggingCallback<String>(activity) {
            @Override
            protected void onError(Call call, int id, Exception e) {
                callback.showMessage("error:" + id);
            }

            @Override
            protected void onFailure(Call call, IOException e) {
                super.onFailure(call, e);
                callback.showMessage("error:" + e.getMessage());
            }

            @Override
            protected void onSuccess(Call call, Response response, String msg) {
                Log.e(logTag, "基站断开脚环结果：" + msg);
                try {
                    JSONObject jsonObject = new JSONObject(msg);
                    int code = jsonObject.getInt("code");
                    // Code 0 counts as success and shows nothing. Code 104 shows a login-invalid
                    // toast. Any other code shows the server's msg field.
                    if (code == 0) {

                    } else if (code == 104) {
                        ToastUtil.showCenteredToast(activity, "error:login is invalid");
                    } else {
                        String message = jsonObject.getString("msg");
                        callback.showMessage("error:" + message);
                    }

                } catch (JSONException e) {
                    Log.e(logTag, "基站断开脚环结果 JSONException：" + e);
                    e.printStackTrace();
                }
            }
        }, params);
    }

    protected void checkServerStatus() {
        // True confirms remind-later through the callback; false shows a generic server error.
        SocketManager.rememberNoUpdate(new SocketManager.ResultListener() {
            @Override
            public void sendMessageSuccess(boolean status, String message) {
                if (status) {
                    callback.onRemindLaterConfirmed();
                } else {
                    callback.showMessage("server error.");
                }
            }
        });
    }

}

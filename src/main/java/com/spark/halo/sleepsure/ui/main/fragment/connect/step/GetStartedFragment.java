/*
 * First setup screen; it checks the prerequisites for scanning in a fixed order before moving on:
 * location permission, then the location service, then Bluetooth. Each missing one opens its own
 * prompt: a permission dialog leading to app settings, a GPS dialog leading to location settings,
 * or a Bluetooth permission or enable request. A button press with all three met opens the
 * push-notification screen on API 33 and above, or the step fragment below it. Because the prompts
 * leave the app, two pending flags record which prompt is open, so onResume and onActivityResult
 * can continue the chain when the user returns.
 */
package com.spark.halo.sleepsure.ui.main.fragment.connect.step;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.utils.ToastUtil;

public class GetStartedFragment extends Fragment implements View.OnClickListener {

    MainActivity activity;
    private View rootView;
    int pageIndex = 6;
    /**
     * Static because the static showGpsDialog sets it from its OK listener; it is shared by every
     * instance and outlives this fragment.
     */
    private static boolean gpsSettingsPending = false;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothScanner;
    /**
     * Set when the user is sent to app settings for the location permission, and cleared in
     * onResume once both location permissions are granted.
     */
    boolean goToSettingsPending = false;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = (MainActivity) getActivity();

        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_get_started, container,false);
        }

        ViewGroup parent = (ViewGroup)rootView.getParent();
        if(parent != null) {
            parent.removeView(rootView);
        }

        bindViews(rootView);

        // Runs on each view creation, so the adapter is fetched again whenever the view is
        // recreated.
        initBluetooth();

        return rootView;
    }


    /**
     * Finishes the activity when the device lacks BLE or a Bluetooth adapter. In both cases
     * bluetoothAdapter stays null.
     */
    private void initBluetooth() {

        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            ToastUtil.showShortToast(activity, getString(R.string.ble_not_supported));
            activity.finish();
            return;
        }
        final BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            ToastUtil.showShortToast(activity, getString(R.string.error_bluetooth_not_supported));
            activity.finish();
            return;
        }
        bluetoothScanner = bluetoothAdapter.getBluetoothLeScanner();
    }

    @Override
    public void onResume() {
        super.onResume();

        // 定位服务是否打开
        if (gpsSettingsPending) {
            // On return from location settings with the service on, Bluetooth is requested next
            // while the flag stays set; if Bluetooth is already on, the flag is cleared and setup
            // advances. If the service is still off, ensureLocationEnabled shows the GPS dialog
            // again.
            if (ensureLocationEnabled(activity)) { // 已经打开
                if(!bluetoothAdapter.isEnabled()) {
                    enableBluetooth();
                } else {
                    gpsSettingsPending = false;
                    activity.showStepFragment(-1);
                }
            }
        }

        // With both location permissions granted the trip to settings succeeded, so the re-check
        // below is skipped.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {

            goToSettingsPending = false;
        }

        if(goToSettingsPending) {

            // A permission counts as missing only when both fine and coarse are denied, so a user
            // who granted only coarse passes. The chain then resumes at the first unmet
            // requirement.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_DENIED &&
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_DENIED) {

                showLocationPermissionDialog();
            } else if(!isLocationEnabled(activity)){

                showGpsDialog(activity);
            } else if(!bluetoothAdapter.isEnabled()) {

                enableBluetooth();
            }
        }
    }

    public boolean ensureLocationEnabled(Context context) {

        // Below API 23 (M) location is treated as enabled without checking, so no dialog is shown
        // there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (!isLocationEnabled(context)) {
            // The dialog is shown on the fragment's activity, not on the context argument.
            showGpsDialog(activity);
            return false;
        }

        return true;
    }


    public final boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Either provider is enough: GPS off with network location on still counts as enabled.
        return gpsEnabled || networkEnabled;
    }


    /**
     * On API 31 (S) and above without BLUETOOTH_CONNECT, the permission is requested with code 2
     * through the activity and the method returns, so that result goes to the activity rather than
     * to this fragment's onActivityResult. Otherwise the system Bluetooth-enable prompt opens with
     * code 1, and its result comes back to this fragment.
     */
    protected void enableBluetooth() {

        // Request Bluetooth connect permission.
        if(ContextCompat.checkSelfPermission(activity,Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_DENIED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            // 请求蓝牙权限
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                    2);
            return;
        } else {

            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2355 is the code showGpsDialog uses for the location settings screen.
        if (requestCode == 2355) {

            Log.e(logTag, "GPS 打开结果：" + resultCode);

            if(activity == null) {
                return;
            }

            // The two empty branches mean location is fine and fall through to the Bluetooth
            // check; only a still-disabled service stops here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            } else if (isLocationEnabled(activity)) { // 检测定位服务是否打开

            } else { // 定位服务仍没打开

                ToastUtil.showLongToast(activity, activity
                        .getString(R.string.GPS_is_not_turned_on));

                gpsSettingsPending = false;
                return;
            }

            // With Bluetooth off, the pending flag is cleared and the user is told. With it on,
            // the flag stays set, so the next onResume sees location enabled and advances.
            if(!bluetoothAdapter.isEnabled()) {

                gpsSettingsPending = false;

                ToastUtil.showLongToast(activity, activity
                        .getString(R.string.Bluetooth_switch_is_not_turned_on));
            }
        } else
            // 请求打开蓝牙结果
            if(requestCode == 1) {

                // Code 1 is the Bluetooth-enable prompt from enableBluetooth; the adapter state,
                // not resultCode, decides the outcome.
                Log.e(logTag, "蓝牙 打开结果：" + resultCode);

                if (!bluetoothAdapter.isEnabled()) {
                    // Bluetooth not enabled
                    gpsSettingsPending = false;

                    if(activity != null) {
                        ToastUtil.showLongToast(activity, activity
                                .getString(R.string.Bluetooth_switch_is_not_turned_on));
                    }
                } else {

                    gpsSettingsPending = false;

                    activity.showStepFragment(-1);
                }
            }
    }


    public static final String logTag = "c";

    public static void showGpsDialog(final Activity activity) {

        Resources resources = activity.getResources();

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        String title, message;

        title = resources.getString(R.string.scan_dialog_open_gps);
        message = resources.getString(R.string.scan_dialog_msg);
        builder.setTitle(title);
        builder.setMessage(message).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {

                        // Set before leaving so that onResume re-checks location when the user
                        // comes back; Cancel leaves it unchanged.
                        gpsSettingsPending = true;

                        // Started on the activity passed in, so the 2355 result is delivered to
                        // that activity's onActivityResult.
                        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                2355);
                        d.dismiss();
                    }
                }).setNegativeButton(resources.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int id) {
                        d.cancel();
                    }
                });
        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    protected void bindViews(View parent) {

        parent.findViewById(R.id.button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.button:

                // 判断是否已经获取定位权限
                if(ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_DENIED &&
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_DENIED) {

                    showLocationPermissionDialog();
                } else if(!isLocationEnabled(activity)){

                    showGpsDialog(activity);
                } else if(!bluetoothAdapter.isEnabled()) {

                    enableBluetooth();
                } else {

                    // API 33 and above go to showPushNoti; older versions go to the step
                    // fragment.
                    if(android.os.Build.VERSION.SDK_INT > 32 ) {
                        activity.showPushNoti();
                    } else {
                        activity.showStepFragment(-1);
                    }
                }
                break;
        }
    }

    private void showLocationPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Location Permission Required");
        builder.setMessage("Location permission is required to scan and connect the SleepSure device. You can grant them in app settings.");
        builder.setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // Set before opening settings so that onResume re-runs the checks on return.
                goToSettingsPending = true;

                dialogInterface.cancel();

                openAppSettings();
            }
        });
        // The dialog cannot be cancelled and has only a positive button, so it can be left only
        // through app settings.
        builder.setCancelable(false);
        builder.show();
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        // Code 101 is not handled in this fragment's onActivityResult; the follow-up happens in
        // onResume through goToSettingsPending.
        startActivityForResult(intent, 101);
    }
}

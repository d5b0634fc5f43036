/*
 * Entry screen of the sensor setup flow. It checks that the phone supports Bluetooth LE, and when
 * the button is pressed it walks a chain of gates before opening the next step. The gates run in
 * order: a location permission, location services on API 23 and above, and Bluetooth switched on,
 * with the connect permission asked for first on API 31 and above. Once all pass it opens
 * PushNotiActivity above API 32 and ConnectStepActivity otherwise. Because settings screens are
 * left and returned to, waitingForSettings and openedSettings record where the chain stopped, and
 * onActivityResult and onResume pick it up again.
 */
package com.spark.halo.sleepsure.ui.get_start;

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
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.BluetoothUpdateActivity;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.ui.connect_step.ConnectStepActivity;
import com.spark.halo.sleepsure.ui.connect_step.PushNotiActivity;
import com.spark.halo.sleepsure.utils.ToastUtil;

import de.hdodenhof.circleimageview.CircleImageView;

public class GetStartedActivity extends BluetoothUpdateActivity implements View.OnClickListener {
    public static final String TAG = GetStartedActivity.class.getSimpleName();
    /**
     * Static because the static showGpsDialog sets it. It is true while the user has been sent to
     * location settings, so onResume and onActivityResult know to continue the chain.
     */
    private static boolean waitingForSettings = false;
    /**
     * Set when the permission dialog sends the user to app settings; onResume clears it once both
     * location permissions are granted and otherwise repeats the checks.
     */
    boolean openedSettings = false;
    TextView contentText;
    Button actionButton;
    ImageView batteryIcon;
    CircleImageView photoView2;
    boolean isReconnect;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bleScanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_started);

        deviceManager = new GetStartedPresenter(this);
        isReconnect = getIntent().getBooleanExtra("GetStartedActivity.IS_RECONNECT_EXTRA", false);
        account = deviceManager.getAccountBean();
        baby = deviceManager.getBabyBean();
        // checkBluetooth may call finish, but onCreate still goes on to write the preference
        // below, since finish does not end the current method.
        autoLoginByToken();
        checkBluetooth();
        prefs.edit().putInt("com.spark.halo.sleepsure.PREF_PRE_ACTIVITY", 6).apply();
    }

    /**
     * Binds this screen's views after the parent's own setup. baby is already loaded by onCreate,
     * so its name can be shown here.
     */
    @Override
    protected void autoLoginByToken() {
        super.autoLoginByToken();
        photoView2 = findViewById(R.id.photo_civ);
        batteryIcon = findViewById(R.id.battery_iv);
        contentText = findViewById(R.id.content_tv);
        actionButton = findViewById(R.id.button);

        actionButton.setOnClickListener(this);

        if (isReconnect) {
            contentText.setText(R.string.YOUR_SENSOR_IS_ALREADY_CONNECTED);
            actionButton.setText(R.string.RE_CONNECT);
        } else {
            contentText.setText(R.string.Lets_begin_the_set_up_process);
            actionButton.setText(R.string.Lets_Go);
        }

        if (baby != null) nameView.setText(baby.realmGet$name());
        batteryIcon.setVisibility(View.INVISIBLE);
    }

    private void checkBluetooth() {
        // Without Bluetooth LE or an adapter the screen cannot continue, so it toasts and
        // finishes; each return keeps later code from running on a missing adapter.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            ToastUtil.showShortToast(this, getString(R.string.ble_not_supported));
            finish();
            return;
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            ToastUtil.showShortToast(this, getString(R.string.error_bluetooth_not_supported));
            finish();
            return;
        }
        bleScanner = bluetoothAdapter.getBluetoothLeScanner();
    }

    @Override
    public void onClick(View v) {
        // The request is made only when both fine and coarse location are denied, so coarse alone
        // is enough. For example, fine denied with coarse granted moves straight on to the
        // location-services check.
        if ((ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED )
                && (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)){
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 34);
        } else if (Build.VERSION.SDK_INT >= 23 && !isLocationEnabled(this)) {
            showGpsDialog(this);
        } else if (!bluetoothAdapter.isEnabled()) {
            requestBluetoothEnable();
        } else {
            // S_V2 is API 32, so PushNotiActivity is chosen from API 33 onward.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                startActivity(new Intent(this, PushNotiActivity.class));
            } else {
                startActivity(new Intent(this, ConnectStepActivity.class));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 34) {
            Logger.error(TAG, "Permission1 request result：" + grantResults.length);
            // An empty result array, as when the request is interrupted, leaves everything as it
            // was.
            if (grantResults.length <= 0) {
                return;
            }
            // grantResults follows the request order, so index 0 is fine and index 1 is coarse.
            // Either grant only logs, and the user must press the button again to go on; a double
            // denial opens the dialog.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                Logger.error(TAG, "Permission2 request result：" + grantResults[0]);
            } else {
                Logger.error(TAG, "Location request result：" + grantResults[0]);
                showLocationPermissionDialog();
            }
        }
    }

    private void showLocationPermissionDialog() {
        // Build the alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Location Permission Required");
        builder.setMessage("Location permission is required to scan and connect the SleepSure device. You can grant them in app settings.");
        builder.setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
                openedSettings = true;
                dialog.cancel();
                openAppSettings();
            }
        });
        // The dialog cannot be cancelled, so the only way out is the settings button, which also
        // sets openedSettings for onResume.
        builder.setCancelable(false);
        // Create the alert dialog and show it
        builder.show();
    }

    // 打开APP的详情设置
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        // No branch of onActivityResult handles 101; the return from app settings is handled in
        // onResume through openedSettings.
        startActivityForResult(intent, 101);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from location settings: if location is still off, checkLocationEnabled shows the
        // dialog again. If location is on but Bluetooth is off, the enable request is made and the
        // flag stays set. Only when both are on is the flag cleared and the next screen opened.
        if (waitingForSettings) {
            if (checkLocationEnabled(this)) {
                if (bluetoothAdapter.isEnabled() == false) {
                    requestBluetoothEnable();
                } else {
                    waitingForSettings = false;
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                        startActivity(new Intent(this, PushNotiActivity.class));
                    } else {
                        startActivity(new Intent(this, ConnectStepActivity.class));
                    }
                }
            }
        }

        // 检查权限有没有开启
        if ((ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED )
                && (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            openedSettings = false;
        }

        if (openedSettings) { // 从设置页面返回的情况下
            // The dialog returns only when both permissions are denied. Because openedSettings is
            // cleared only when both are granted, a user who granted just one still passes through
            // the location and Bluetooth checks here.
            if ((ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) && (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED)){
                showLocationPermissionDialog();
            } else if (!isLocationEnabled(this)) {
                showGpsDialog(this);
            } else if (bluetoothAdapter.isEnabled() == false) {
                requestBluetoothEnable();
            }
        }
    }

    public boolean checkLocationEnabled(Context context) {
        // Below API 23 this always returns true; otherwise, when location is off, it shows the GPS
        // dialog as a side effect.
        if (Build.VERSION.SDK_INT >= 23 && isLocationEnabled(context) == false) {
            showGpsDialog(this);
            return false;
        }
        return true;
    }

    public final boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Location counts as on when either the GPS or the network provider is enabled.
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gps_enabled || network_enabled;
    }

    @Override
    protected void requestBluetoothEnable() {

        // On API 31 and above the enable intent needs BLUETOOTH_CONNECT. Without it, the
        // permission is requested under code 2 and the method returns. This class's
        // onRequestPermissionsResult acts only on code 34, so after granting, the user presses the
        // button again.
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){

            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.BLUETOOTH_CONNECT},2);
            return;
        }
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, 1);

    }

    /**
     * Takes an Activity so it can open location settings for a result from that screen. OK sets
     * waitingForSettings before leaving; Cancel closes the dialog and leaves the flag as it was.
     */
    public static void showGpsDialog(final Activity context) {
        final Resources mResources = context.getResources();
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
        String mTitle = mResources.getString(R.string.scan_dialog_open_gps);
        String mMessage = mResources.getString(R.string.scan_dialog_msg);
        mBuilder.setTitle(mTitle);
        mBuilder.setMessage(mMessage)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int id) {
                        waitingForSettings = true;
                        context.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 2355);
                        dialog.dismiss();
                    }

                })
                .setNegativeButton(mResources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog mAlertDialog = mBuilder.create();
        mAlertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Android calls this before onResume on return. If location is still off, a toast appears
        // and the flag is cleared so onResume does not prompt again. If location is on and
        // Bluetooth off, the enable request is made and the flag cleared. If both are on, the flag
        // stays set and onResume opens the next screen.
        if (requestCode == 2355) {
            Log.e(TAG, "GPS 打开结果：" + resultCode);
            if (Build.VERSION.SDK_INT >= 23 && isLocationEnabled(this) == false) {
                ToastUtil.showLongToast(this, getString(R.string.GPS_is_not_turned_on));
                waitingForSettings = false;
            } else if (bluetoothAdapter.isEnabled() == false) {
                requestBluetoothEnable();
                waitingForSettings = false;
            }
        } else if (requestCode == 1) {
            Log.e(TAG, "蓝牙 打开结果：" + resultCode);
            // Both outcomes clear the flag, so onResume does not repeat the Bluetooth request or
            // open the next screen a second time after this branch has started it.
            if (bluetoothAdapter.isEnabled() == false) {
                waitingForSettings = false;
                ToastUtil.showLongToast(this, getString(R.string.Bluetooth_switch_is_not_turned_on));
            } else {
                waitingForSettings = false;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                    startActivity(new Intent(this, PushNotiActivity.class));
                } else {
                    startActivity(new Intent(this, ConnectStepActivity.class));
                }
            }
        }
    }
}

/*
 * Shown after a failed firmware update, with retry, help and remind-me-later buttons. Retry runs a
 * chain of gates: location services, then Bluetooth on, then runtime permissions, and finally
 * connectBasestation. connectBasestation sends the unbind request and, after a fixed five-second
 * wait, returns result 1028 with UPDATE_EXTRA true and the scan-DFU flag it was given.
 * Remind-later returns 1028 with UPDATE_EXTRA false. BleStateChecker does the device and server
 * checks and calls back into this activity through the UpdateFailedCallback methods.
 */
package com.spark.halo.sleepsure.ui.update.update_failed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.BluetoothUpdateActivity;
import com.spark.halo.sleepsure.ui.dialog.LoadingDialog;
import com.spark.halo.sleepsure.log.Logger;

public class UpdateFailedActivity extends BluetoothUpdateActivity implements View.OnClickListener, UpdateFailedCallback {

    private static final String TAG = "UpdateFailedActivity";
    /**
     * Read from the launching intent and passed back unchanged in the retry result.
     */
    boolean scanDfuDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_failed);
        scanDfuDevice = getIntent().getBooleanExtra("UpdatenRFActivity.IS_SCAN_DFU_DEVICE_EXTRA", false);
        // deviceManager is an inherited field, so it is cast to BleStateChecker at each use.
        deviceManager = new BleStateChecker(this, this);
        // Read once here; connectBasestation guards against it being null.
        baby = deviceManager.getBabyBean();
        // The override below also wires the three buttons, so this runs before checkBluetooth;
        // that check may close the screen.
        autoLoginByToken();
        ((BleStateChecker)deviceManager).checkBluetooth(this);

    }

    @Override
    protected void autoLoginByToken() {
        super.autoLoginByToken();
        findViewById(R.id.failed_next_bt).setOnClickListener(this);
        findViewById(R.id.help_bt).setOnClickListener(this);
        findViewById(R.id.remind_me_later_bt).setOnClickListener(this);

        setBatteryLevel(1000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.failed_next_bt: {
                // When location is off, the checker has already shown the settings dialog, so the
                // tap simply ends.
                if (!((BleStateChecker)deviceManager).ensureLocationEnabled(this)) {
                    return;
                }

                if (((BleStateChecker)deviceManager).isBluetoothEnabled()) {
                    checkPermissions();
                } else {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // On API 31 and later, the enable request needs BLUETOOTH_CONNECT. Without
                    // that grant the tap requests it, and the user must tap again.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R && ActivityCompat.checkSelfPermission(this,android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 281);
                        return;
                    }
                    startActivityForResult(enableBtIntent, 281);
                }
                break;
            }
            case R.id.help_bt: {
                break;
            }
            case R.id.remind_me_later_bt: {
                Intent intent = new Intent();
                // finish only schedules the close, so checkServerStatus still runs afterwards; on
                // server success, onRemindLaterConfirmed sets the same result and calls finish
                // again.
                intent.putExtra("UpdateRequiredActivity.UPDATE_EXTRA", false);
                setResult(1028, intent);
                finish();
                ((BleStateChecker)deviceManager).checkServerStatus();
                break;
            }
        }
    }

    @SuppressLint("NewApi")
    public void checkPermissions() {
        // API 31 and later need fine location, scan and connect; older versions need fine location
        // only.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(this,android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                // A true rationale answer means the user has already declined once, so the user is
                // pointed to settings and no new request is made.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.BLUETOOTH_SCAN)) {
                    String message = "You have denied authorization. To use this feature, please turn on the corresponding permissions in the settings";
                    showMessage(message);
                } else {
                    requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT}, 584);
                }
                // Either branch returns, so connectBasestation runs directly only when every
                // needed permission is already granted; otherwise it runs from
                // onRequestPermissionsResult.
                return;
            }
        } else {
            if (ActivityCompat.checkSelfPermission(UpdateFailedActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    String message = "You have denied authorization. To use this feature, please turn on the corresponding permissions in the settings";
                    showMessage(message);
                } else {
                    requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 584);
                }
                return;
            }
        }
        connectBasestation();
    }

    public void connectBasestation() {
        if (baby==null){
            showMessage("data error");
            Logger.error(TAG,"babyBean \uff1ababyBean=null");
            return;
        }
        String base_mac = baby.realmGet$basestation();
        // The literal text "null" is treated as no base station, the same as null or empty.
        if (base_mac==null||base_mac.equals("null")||base_mac.equals("")) {
            showMessage("no pairing basestation");
            return;
        }
        int babyid = baby.realmGet$babyid();
        ((BleStateChecker)deviceManager).unbindBasestation(babyid, base_mac);
        // The loading dialog is not tied to the server reply; the timer below dismisses it.
        LoadingDialog.showLoading(this);
        Handler handler=new Handler();
        // After 5000 ms the retry result is returned whether or not the unbind request succeeded;
        // server errors show only as messages.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LoadingDialog.dismissLoading();
                Intent intent = new Intent();
                intent.putExtra("UpdateRequiredActivity.UPDATE_EXTRA", true);
                intent.putExtra("UpdatenRFActivity.IS_SCAN_DFU_DEVICE_EXTRA", scanDfuDevice);
                setResult(1028, intent);
                finish();
            }
        },5000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 584 is the code used by checkPermissions. Only grantResults[0] decides, which is fine
        // location in both request arrays. For example, on API 31 or later, location granted with
        // scan denied still proceeds.
        if (requestCode == 584) {
            // An empty result array means the request was interrupted; nothing is done.
            if (grantResults.length <= 0) {
                return;
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                connectBasestation();
            } else {
                showMessage( getResources().getString(R.string.scan_no_required_permission) );
            }
        }
    }

    @Override
    public void onRemindLaterConfirmed() {
        Intent intent = new Intent();
        intent.putExtra("UpdateRequiredActivity.UPDATE_EXTRA", false);
        setResult(1028, intent);
        finish();
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void showLocationSettingsDialog() {
        final Resources resources = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = resources.getString(R.string.scan_dialog_open_gps);
        String message = resources.getString(R.string.scan_dialog_msg_ble);
        builder.setTitle(title);
        builder.setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int id) {
                // Opens the system location settings with request code 596 and closes the dialog.
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 596);
                d.dismiss();
            }
        }).setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }
}

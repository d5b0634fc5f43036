/*
 * Screen that holds the user until they either start the update path or postpone it. "Next" runs a
 * chain of gates: location services, Bluetooth on, then runtime permissions. Each gate either
 * stops with a dialog or toast or hands on to the next, ending in startPairing, which asks the
 * server to unbind the base station and closes the screen after a fixed delay. "Remind me later"
 * goes through the presenter's socket call and closes via onRemindLaterConfirmed. Both exits set
 * result code 1028 and differ only in the boolean UPDATE_EXTRA.
 */
package com.spark.halo.sleepsure.ui.update.update_required;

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
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.BluetoothUpdateActivity;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.ui.dialog.LoadingDialog;

public class UpdateRequiredActivity extends BluetoothUpdateActivity implements View.OnClickListener, UpdateRequiredView {

    private static final String TAG = UpdateRequiredActivity.class.getSimpleName();

    /**
     * Created in onCreate; every click handler and startPairing use it.
     */
    BluetoothPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_required);

        // The presenter must exist before baby is read and before click listeners are
        // attached, since every click goes through it.
        presenter = new BluetoothPresenter(this, this);
        // startPairing relies on this value later; if it is null, pairing stops with a data error
        // toast.
        baby = presenter.getBabyBean();

        autoLoginByToken();

        // If LE or an adapter is missing, the presenter finishes this screen. Otherwise the
        // adapter it stores is what isBluetoothEnabled checks on each Next tap.
        presenter.checkBluetoothSupport(this);
    }

    /**
     * Runs the inherited login step first, then attaches both button listeners; onCreate calls it
     * only after the presenter exists, so onClick can use it.
     */
    @Override
    protected void autoLoginByToken() {
        super.autoLoginByToken();

        findViewById(R.id.next_bt).setOnClickListener(this);
        findViewById(R.id.remind_me_later_bt).setOnClickListener(this);

        setBatteryLevel(1000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Location is checked first because a failed check shows the settings dialog and ends
            // the tap; the Bluetooth state is read only after it passes.
            case R.id.next_bt: {
                if (!presenter.checkLocationEnabled(this))
                    return;

                if (presenter.isBluetoothEnabled()) {
                    requestLocationPermissions();
                } else {
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // From API 31 the enable request needs BLUETOOTH_CONNECT; without that grant
                    // the tap ends with no message.
                    if (Build.VERSION.SDK_INT > 30 && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                        return;
                    // Request code 910 is matched in onActivityResult. A cancel there closes the
                    // screen, while a grant leaves the screen open for another Next tap.
                    startActivityForResult(enableIntent, 910);
                }
            }
            break;
            case R.id.remind_me_later_bt: {
                presenter.sendConfirmation();
            }
            break;
        }
    }

    /**
     * API 31 and later need fine location plus BLUETOOTH_SCAN and BLUETOOTH_CONNECT; older
     * versions need fine location only. When everything is already granted it goes straight to
     * startPairing. Otherwise it requests the set under code 903, which onRequestPermissionsResult
     * picks up.
     */
    @SuppressLint("NewApi")
    private void requestLocationPermissions() {
        boolean checkPermission = false;
        if (Build.VERSION.SDK_INT > 30) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                checkPermission = true;
            }
            if (checkPermission) {
                // Only the BLUETOOTH_SCAN rationale is consulted here. When the system says a
                // rationale should be shown, a toast points to settings and no request is made, so
                // this tap ends there.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_SCAN)) {
                    String PERMISSION_DENIED = "You have denied authorization. To use this feature, please turn on the corresponding permissions in the settings";
                    showToast(PERMISSION_DENIED);
                    return;
                }
                String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
                requestPermissions(permissions, 903);
            } else {
                startPairing();
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {          //位置权限
                checkPermission = true;
            }
            if (checkPermission) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {

                    String PERMISSION_DENIED = "You have denied authorization. To use this feature, please turn on the corresponding permissions in the settings";
                    showToast(PERMISSION_DENIED);
                    return;
                }
                String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
                requestPermissions(permissions, 903);
            } else {
                startPairing();
            }
        }
    }

    /**
     * Needs baby with a stored base station MAC; null, "" and the literal text "null" all
     * count as none. The unbind call is not awaited: after a fixed 5 s the screen closes with
     * UPDATE_EXTRA true, whatever the server answered.
     */
    public void startPairing() {
        if (baby == null) {
            showToast("data error");
            Logger.error(TAG, "babyBean ：babyBean=null");
            return;
        }

        String baseMacAddr;
        baseMacAddr = baby.realmGet$basestation();
        if (baseMacAddr == null || baseMacAddr.equals("null") || baseMacAddr.equals("")) {
            showToast("no pairing basestation");
        } else {
            int babyId = baby.realmGet$babyid();
            presenter.unbindBaseStation(babyId, baseMacAddr);

            LoadingDialog.showLoading(this);
            // The Handler is bound to the calling thread, the main thread here, so the dismissal
            // and finish run on it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LoadingDialog.dismissLoading();

                    Intent data = new Intent();
                    data.putExtra("UpdateRequiredActivity.UPDATE_EXTRA", true);
                    // 1028 is shared with onRemindLaterConfirmed, so the caller must read the
                    // extra to tell the two exits apart.
                    setResult(1028, data);
                    finish();
                }
            }, 5000);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a cancelled Bluetooth enable request closes the screen. A result for the location
        // settings request (662) is ignored, so after returning the user taps Next again.
        if (requestCode == 910 && resultCode == RESULT_CANCELED)
            finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 903) {
            // An empty result array, which an interrupted request produces, is ignored without a
            // message.
            if (grantResults.length <= 0) {
                return;
            }

            // Only the first entry, ACCESS_FINE_LOCATION in both request arrays, decides between
            // pairing and the denial toast.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startPairing();
            } else {
                showToast(getResources().getString(R.string.scan_no_required_permission));
            }
        }
    }

    /**
     * Called by the presenter once the socket confirms the postponement; it sets result 1028 with
     * the extra false.
     */
    @Override
    public void onRemindLaterConfirmed() {
        Intent data = new Intent();
        data.putExtra("UpdateRequiredActivity.UPDATE_EXTRA", false);
        setResult(1028, data);
        finish();
    }

    /**
     * Lets the presenter close the screen when Bluetooth LE or an adapter is missing.
     */
    @Override
    public void finishActivity() {
        finish();
    }

    /**
     * OK opens the system location settings under request code 662, and Cancel only closes the
     * dialog. In both cases the Next tap has already ended and must be repeated.
     */
    @Override
    public void showLocationSettingsDialog() {
        Resources resources = getResources();
        AlertDialog.Builder gpsDialogBuilder = new AlertDialog.Builder(this);

        String gpsDialogTitle = resources.getString(R.string.scan_dialog_open_gps);
        String gpsDialogMessage = resources.getString(R.string.scan_dialog_msg_ble);
        gpsDialogBuilder.setTitle(gpsDialogTitle);

        gpsDialogBuilder.setMessage(gpsDialogMessage).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 662);
                dialog.dismiss();
            }
        }).setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        AlertDialog gpsDialog = gpsDialogBuilder.create();
        gpsDialog.show();
    }
}

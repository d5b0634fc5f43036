/*
 * Lets the user type a base-station set-up code into six single-character boxes and, once the code
 * has an upper-case first character and five digits, scans for the base station through a
 * BaseStationScanner. Before scanning it runs one chain: location check, BLE support check,
 * Bluetooth enable request, then initBluetooth, loading dialog and scanDevices. onActivityResult
 * and onRequestPermissionsResult resume that chain after settings screens or permission prompts.
 * The scanner calls back through the ScanView methods to read the code, start or stop
 * PairBSService and report a result or a not-found message. The activity finishes with result 3901
 * and the scanned value, or 3891 when bonding is cancelled.
 */
package com.spark.halo.sleepsure.ui.qrcode.entercode;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.BluetoothUpdateActivity;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.ui.connect.SetupWiFiResultActivity;
import com.spark.halo.sleepsure.ui.connect.bleservice.PairBSService;
import com.spark.halo.sleepsure.ui.dialog.LoadingDialog;
import com.spark.halo.sleepsure.ui.qrcode.FindQRCodeActivity;
import com.spark.halo.sleepsure.utils.ToastUtil;
import com.spark.halo.sleepsure.utils.Validator;

public class EnterCodeActivity extends BluetoothUpdateActivity implements View.OnClickListener, ScanView {

    /**
     * Shown in nameView and forwarded to FindQRCodeActivity.
     */
    String babyName;
    private EditText codeBox1;
    private EditText codeBox2;
    private EditText codeBox3;
    private EditText codeBox4;
    private EditText codeBox5;
    private EditText codeBox6;

    /**
     * Set only after the typed code passes the format check; getDeviceId hands it to the scanner,
     * so it is null until then.
     */
    String enteredCode;
    private static final String TAG = "EnterCodeActivity";
    boolean fromFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_code);
        babyName = getIntent().getStringExtra("BABY_NAME_EXTRA");
        // Every later cast of deviceManager to BaseStationScanner depends on this assignment.
        deviceManager = new BaseStationScanner(this, this);
        fromFragment = getIntent().getBooleanExtra("ConnectingActivity.IS_FRAGMENT_CONN", false);
        // Finds and wires the views, so it must come after setContentView.
        autoLoginByToken();
        // Paired with unregisterReceiver in onDestroy.
        this.registerReceiver(bluetoothReceiver, getIntentFilter());
    }

    /**
     * View binding happens here after the superclass step rather than directly in onCreate.
     */
    @Override
    protected void autoLoginByToken() {
        super.autoLoginByToken();
        codeBox1 = (EditText) findViewById(R.id.code1_et);
        codeBox1.setFocusable(true);
        codeBox1.setFocusableInTouchMode(true);
        // Typing starts in the first box; bindCodeInputs then moves focus along the chain.
        codeBox1.requestFocus();
        codeBox2 = (EditText) findViewById(R.id.code2_et);
        codeBox3 = (EditText) findViewById(R.id.code3_et);
        codeBox4 = (EditText) findViewById(R.id.code4_et);
        codeBox5 = (EditText) findViewById(R.id.code5_et);
        codeBox6 = (EditText) findViewById(R.id.code6_et);
        bindCodeInputs();
        findViewById(R.id.find_qr_code_tv).setOnClickListener(this);
        findViewById(R.id.back_bt).setOnClickListener(this);
        nameView.setText(babyName);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseStationScanner deviceScanner = (BaseStationScanner) deviceManager;
        // Bluetooth is set up again each time the screen returns to the foreground.
        deviceScanner.initBluetooth(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.find_qr_code_tv:
                Intent findIntent = new Intent(EnterCodeActivity.this, FindQRCodeActivity.class);
                findIntent.putExtra("BABY_NAME_EXTRA", babyName);
                // Code type 2 is sent here; FindQRCodeActivity shows the same texts whatever the
                // value.
                findIntent.putExtra("FindQRCodeActivity.CODE_TYPE_EXTRA", 2);
                startActivity(findIntent);

                break;
            case R.id.back_bt:
                finish();
                break;
        }
    }

    /**
     * Each box moves focus forward once it holds exactly one character and back to the previous
     * box when it does not; the first box only moves forward, and the sixth box triggers
     * validation and scanning.
     */
    private void bindCodeInputs() {
        codeBox1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 1) {
                    codeBox2.requestFocus();
                }
            }
        });
        codeBox2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 1) {
                    codeBox3.requestFocus();
                } else {
                    codeBox1.requestFocus();
                }
            }
        });
        codeBox3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 1) {
                    codeBox4.requestFocus();
                } else {
                    codeBox2.requestFocus();
                }
            }
        });
        codeBox4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 1) {
                    codeBox5.requestFocus();
                } else {
                    codeBox3.requestFocus();
                }
            }
        });
        codeBox5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 1) {
                    codeBox6.requestFocus();
                } else {
                    codeBox4.requestFocus();
                }
            }
        });
        codeBox6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 1) {
                    // The full code is joined from all six boxes, then split into the first
                    // character and the remaining five for validation.
                    String code = codeBox1.getText().toString() + codeBox2.getText().toString() +
                            codeBox3.getText().toString() + codeBox4.getText().toString() + codeBox5.getText().toString() +
                            codeBox6.getText().toString();
                    String code1 = codeBox1.getText().toString();
                    String code2_6 = codeBox2.getText().toString() + codeBox3.getText().toString() +
                            codeBox4.getText().toString() + codeBox5.getText().toString() + codeBox6.getText().toString();
                    // Example: boxes A,1,2,3,4,5 give code1 "A" and code2_6 "12345" of length 5,
                    // so the check passes and the scan chain starts.
                    if (Validator.isUpperCaseLetters(code1) && Validator.isDigitsOnly(code2_6) && code2_6.length() == 5) {
                        enteredCode = code;
                        // If location is not available nothing else happens here; the same
                        // Bluetooth and scan steps are repeated in onActivityResult and
                        // onRequestPermissionsResult.
                        if (((BaseStationScanner) deviceManager).ensureLocationEnabled(EnterCodeActivity.this)) {
                            checkBleSupport();
                            if (!isBluetoothEnabled()) {
                                requestBluetoothEnable();
                            } else {
                                ((BaseStationScanner) deviceManager).initBluetooth(EnterCodeActivity.this);
                                // The loading dialog stays up until onStatusUpdate or onDestroy
                                // dismisses it.
                                LoadingDialog.showLoading(EnterCodeActivity.this);
                                ((BaseStationScanner) deviceManager).scanDevices(true, EnterCodeActivity.this);
                            }
                        }
                    } else {
                        // Clearing the boxes fires each watcher, which moves focus backward;
                        // clearCodeInputs ends by putting focus on the first box.
                        ToastUtil.showLongToast(EnterCodeActivity.this, "The code is incorrect, please re-enter!" + code);
                        clearCodeInputs();
                    }
                } else {
                    // Emptying the last box sends focus back to the fifth.
                    codeBox5.requestFocus();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 51 is the location settings screen opened from the GPS dialog; on Android 6.0
        // and later, location is checked again and the scan stops with a message if it is still
        // off.
        if (requestCode == 51) {
            Log.e(TAG, "GPS 打开结果：" + resultCode);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!((BaseStationScanner) deviceManager).isLocationEnabled(this)) {//Location service not enabled.
                    showMessage(getString(R.string.GPS_is_not_turned_on));
                    return;
                }
            }
            if (!isBluetoothEnabled()) {
                requestBluetoothEnable();
            } else {
                ((BaseStationScanner) deviceManager).initBluetooth(this);
                LoadingDialog.showLoading(this);
                ((BaseStationScanner) deviceManager).scanDevices(true, this);
            }
        } else if (requestCode == 0) {
            Log.e(TAG, "蓝牙 打开结果：" + resultCode);
            if (!isBluetoothEnabled()) {
                if (resultCode != RESULT_CANCELED) {
                    requestBluetoothEnable();
                }
            } else {
                ((BaseStationScanner) deviceManager).initBluetooth(this);
                LoadingDialog.showLoading(this);
                ((BaseStationScanner) deviceManager).scanDevices(true, this);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e(TAG, "申请权限：" + requestCode);
        switch (requestCode) {
            // Permission request 2 continues straight to the Bluetooth step.
            case 2:
                if (!isBluetoothEnabled()) {
                    requestBluetoothEnable();
                } else {
                    ((BaseStationScanner) deviceManager).initBluetooth(this);
                    LoadingDialog.showLoading(this);
                    ((BaseStationScanner) deviceManager).scanDevices(true, this);
                }
                break;
            // Request 2908 scans only when the first result is granted; an empty result array, as
            // after an interrupted request, is ignored.
            case 2908:
                Logger.error(TAG, "Permission Request Result：" + grantResults.length);
                if (grantResults.length <= 0) {
                    return;
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.error(TAG, "Permission Request Result：" + grantResults[0]);
                    LoadingDialog.showLoading(this);
                    ((BaseStationScanner) deviceManager).scanDevices(true, this);
                } else {
                    ToastUtil.showShortToast(this, getString(R.string.scan_no_required_permission));
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        Logger.error(TAG, TAG + "onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Logger.error(TAG, TAG + "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Logger.error(TAG, TAG + "关闭");
        super.onDestroy();
        ((BaseStationScanner) deviceManager).cancelScanTimeout();
        LoadingDialog.dismissLoading();
        unregisterReceiver(bluetoothReceiver);
    }

    /**
     * Returns the scanned value to the caller with result code 3901 and closes.
     */
    @Override
    public void returnScanResult(String result) {
        Intent intent = new Intent();
        intent.putExtra("QRCodeActivity.QR_CODE_EXTRA", result);
        setResult(3901, intent);
        finish();
    }

    private void clearCodeInputs() {
        codeBox1.setText("");
        codeBox2.setText("");
        codeBox3.setText("");
        codeBox4.setText("");
        codeBox5.setText("");
        codeBox6.setText("");
        // Focus is set last because each setText("") above triggers the watchers, which move focus
        // backward.
        codeBox1.requestFocus();
    }

    @Override
    public void closeScreen() {
        finish();
    }

    @Override
    public String getDeviceId() {
        return enteredCode;
    }

    /**
     * The service's userDisconnect flag is cleared before the pairing service starts with the
     * device address.
     */
    @Override
    public void connectDevice(String address) {
        PairBSService.userDisconnect = false;
        Intent intent = new Intent(this, PairBSService.class);
        intent.putExtra("com.spark.halo.sleepsure.MainActivity.DEVICE_ADDRESS_EXTRA_1", address);
        startService(intent);
    }

    @Override
    public void disconnectDevice() {
        // The flag is set before stopping the service, so the disconnect is marked as
        // user-initiated.
        PairBSService.userDisconnect = true;
        Intent intent = new Intent(this, PairBSService.class);
        stopService(intent);
    }

    @Override
    public void onScanFailed(String error) {

    }

    /**
     * Tells the scanner the bond succeeded after the superclass handling.
     */
    @Override
    protected void onPaired(String address) {
        super.onPaired(address);
        BaseStationScanner deviceScanner = (BaseStationScanner) deviceManager;
        deviceScanner.onConnected();
    }

    /**
     * Stops the pairing service and returns a failed result (3891) with an empty SSID, no success
     * and the no-bond flag set, then closes. Both branches below set the same result.
     */
    @Override
    protected void onBondCanceled() {
        super.onBondCanceled();
        Intent intn = new Intent(EnterCodeActivity.this, PairBSService.class);
        stopService(intn);
        Intent intent = new Intent(EnterCodeActivity.this, SetupWiFiResultActivity.class);
        intent.putExtra("ConnectingActivity.WIFI_SSID_EXTRA", "");
        intent.putExtra("WiFiResultActivity.EXTRA_CONNECT_SUCCESS", false);
        intent.putExtra("WiFiResultFragment.IS_NO_BOND_EXTRA", true);
        if (fromFragment) {
            setResult(3891, intent);
        } else {
            setResult(3891, intent);
        }
        closeScreen();
    }

    /**
     * The dialog cannot be dismissed by back or outside taps; OK opens location settings with
     * request 51, handled in onActivityResult.
     */
    @Override
    public void showGpsDialog() {
        Resources res = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = res.getString(R.string.scan_dialog_open_gps);
        String msg = res.getString(R.string.scan_dialog_msg_ssid);
        builder.setTitle(title).setMessage(msg).setPositiveButton("OK", (dialog, which) -> {
            openLocationSettings(dialog, which);
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    private void openLocationSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, 51);
        dialog.dismiss();
    }

    /**
     * A status from the scanner is shown as a not-found dialog, and the loading dialog from the
     * scan start is hidden.
     */
    @Override
    public void onStatusUpdate(String status) {
        showBaseStationNotFound(status);
        LoadingDialog.dismissLoading();
    }

    public void showBaseStationNotFound(String text) {
        getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Base Station not found").setMessage(text).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}

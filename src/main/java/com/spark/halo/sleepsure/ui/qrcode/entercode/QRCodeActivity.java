/*
 * Scans a Base Station QR code with a continuous camera decoder and, once the code's layout checks
 * pass, gives its last six characters to BaseStationScanner to find and connect the station over
 * Bluetooth LE. The scanner calls back through the ScanView methods here: connectDevice and
 * disconnectDevice start and stop PairBSService, onScanFailed re-arms the camera, and
 * returnScanResult ends the screen with result 190 carrying the code. onResume starts decoding
 * only when location services and Bluetooth are on. Manual entry, location settings and the
 * Bluetooth prompt report back through onActivityResult under request codes 387, 51 and 0.
 */
package com.spark.halo.sleepsure.ui.qrcode.entercode;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.zxing.ResultPoint;
import com.halosleep.sleepsurealt.R;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.spark.halo.sleepsure.BluetoothUpdateActivity;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.ui.connect.SetupWiFiResultActivity;
import com.spark.halo.sleepsure.ui.connect.bleservice.PairBSService;
import com.spark.halo.sleepsure.ui.dialog.LoadingDialog;
import com.spark.halo.sleepsure.ui.qrcode.FindQRCodeActivity;
import com.spark.halo.sleepsure.utils.Validator;

import java.util.List;

public class QRCodeActivity extends BluetoothUpdateActivity implements View.OnClickListener, ScanView{
    TextView statusView;
    /**
     * Set when a valid code starts a station search, so the repeated callbacks of continuous
     * decoding start it once; cleared in onResume and onScanFailed.
     */
    private boolean resultHandled = false;
    TextView errorView;
    String babyName;
    private static final String TAG = "QRCodeActivity";
    String scannedCode;
    String deviceId;
    boolean fromConnecting;
    CompoundBarcodeView barcodeView;
    /**
     * True once the user cancels the Bluetooth prompt, so onResume stops asking again.
     */
    private boolean bluetoothRefused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_custom);
        // The scanner registers itself as a connect-state listener in its constructor and uses
        // this activity as both its view and its context.
        deviceManager = new BaseStationScanner(this, this);
        babyName = getIntent().getStringExtra("BABY_NAME_EXTRA");
        fromConnecting = getIntent().getBooleanExtra("ConnectingActivity.IS_FRAGMENT_CONN", false);

        checkCameraPermission();
        // Binds the views that onResume uses, so it must run here before the first onResume.
        autoLoginByToken();
        registerReceiver(bluetoothReceiver, getIntentFilter());
    }

    @Override
    protected void autoLoginByToken() {
        super.autoLoginByToken();
        errorView = findViewById(R.id.qr_erro_tv);
        barcodeView = findViewById(R.id.barcode_scanner);
        statusView = barcodeView.findViewById(R.id.zxing_status_view);

        findViewById(R.id.find_qr_code_tv).setOnClickListener(this);
        findViewById(R.id.without_scan_tv).setOnClickListener(this);
        findViewById(R.id.back_bt).setOnClickListener(this);
        nameView.setText(babyName);
        // 设置状态文字的点击监听器
        statusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    private void checkCameraPermission() {
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // 如果尚未获得相机权限，则适时请求权限
            requestCameraPermission();
        }
    }

    private void requestCameraPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            // 用户已经拒绝过一次权限请求，需要向用户解释为何需要该权限
        } else {
            // 直接请求权限，无需预先解释
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_bt:
                finish();
                break;
            case R.id.find_qr_code_tv:
                Intent findCodeIntent = new Intent(this, FindQRCodeActivity.class);
                findCodeIntent.putExtra("FindQRCodeActivity.CODE_TYPE_EXTRA", 1);
                findCodeIntent.putExtra("BABY_NAME_EXTRA", babyName);
                startActivity(findCodeIntent);
                break;
            case R.id.without_scan_tv:
                Intent enterCodeIntent = new Intent(this, EnterCodeActivity.class);
                enterCodeIntent.putExtra("BABY_NAME_EXTRA", babyName);
                enterCodeIntent.putExtra("ConnectingActivity.IS_FRAGMENT_CONN", fromConnecting);
                // Manual entry comes back through onActivityResult under 387: result 3901 carries
                // the typed code, and 3891 leads to the Wi-Fi result screen.
                startActivityForResult(enterCodeIntent, 387);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-arms scanning each time the screen returns.
        resultHandled = false;
        errorView.setVisibility(View.INVISIBLE);
        // initBluetooth runs on every resume so the scanner has an adapter before any code is
        // decoded.
        barcodeView.resume();
        ((BaseStationScanner) deviceManager).initBluetooth(this);
        if (!((BaseStationScanner) deviceManager).ensureLocationEnabled(this)) {
            return;
        }
        //检查是否支持ble连接
        checkBleSupport();
        // Decoding is set up only when Bluetooth is on; otherwise the enable prompt is shown
        // unless the user has already cancelled it.
        if (isBluetoothEnabled()) {
            barcodeView.decodeContinuous(new BarcodeCallback() {
                @Override
                public void barcodeResult(BarcodeResult result) {
                    if (result == null) {
                        return;
                    }
                    scannedCode = result.getText();
                    Logger.error(TAG, "QR code scanning result：" + scannedCode);
                    // 检查扫描的字符串长度是否为20
                    if (scannedCode.length() == 20) {
                        // A valid code has 20 characters: 0-1 must be RE, 2-7 must pass
                        // Validator.isValidDate, 8-13 are not checked, 15-19 must be digits, and
                        // the serial is 14-19. For example, RE, six date characters, six other
                        // characters and A12345 give deviceId A12345.
                        String dateCode;
                        String snCode;
                        String snPreCode;
                        String defaultCode;
                        String ofc = scannedCode.substring(0, 2);//固定码
                        dateCode = scannedCode.substring(2, 8);//时间
                        snCode = scannedCode.substring(14, 20);
                        snPreCode = scannedCode.substring(14, 15);
                        defaultCode = scannedCode.substring(15, 20);//00000
                        // Any failed check shows the error text and leaves resultHandled false, so
                        // the decoder keeps reading.
                        if (!ofc.equals("RE")) {
                            errorView.setVisibility(View.VISIBLE);
                            return;
                        }
                        if (!Validator.isValidDate(dateCode)) {
                            errorView.setVisibility(View.VISIBLE);
                            return;
                        }
                        if (!Validator.isDigitsOnly(defaultCode) || defaultCode.length() != 5) {
                            errorView.setVisibility(View.VISIBLE);
                            return;
                        }
                        // Checked after validation, so while a search is running a later valid
                        // read is ignored.
                        if (resultHandled)
                            return;

                        errorView.setVisibility(View.INVISIBLE);
                        resultHandled = true;
                        // Pausing the camera stops further callbacks while the station search and
                        // connection run.
                        barcodeView.pause();
                        deviceId = snCode;
                        LoadingDialog.showLoading(QRCodeActivity.this);
                        ((BaseStationScanner) deviceManager).scanDevices(true, QRCodeActivity.this);
                    } else {
                        errorView.setVisibility(View.VISIBLE);
                    }

                }
                @Override
                public void possibleResultPoints(List<ResultPoint> resultPoints) {

                }
            });
        } else if (!bluetoothRefused) {
            requestBluetoothEnable();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 387) {
            // The manually entered code is returned exactly like a scanned one, with result 190.
            if (resultCode == 3901) {
                if (data == null) {
                    return;
                }

                String qrCode = data.getStringExtra("QRCodeActivity.QR_CODE_EXTRA");
                returnScanResult(qrCode);
            } else if (resultCode == 3891) {
                openWifiResult();
            }
        } else if (requestCode == 51) {
            Log.e(TAG,"GPS 打开结果：" + resultCode);
            // After the location settings screen, if location is still off the message is shown
            // and the camera permission is checked again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //Android 6.0 以上需要判断定位服务是否已开启
                if (!((BaseStationScanner) deviceManager).isLocationEnabled((Context)this)) {
                    showMessage(getString(R.string.GPS_is_not_turned_on));
                    checkCameraPermission();
                } else {
                    isBluetoothEnabled();
                }
            } else {
                isBluetoothEnabled();
            }
        }else if (requestCode == 0){
            Log.e(TAG,"蓝牙 打开结果：" + resultCode);
            if (!isBluetoothEnabled()){
                // The refusal is remembered only when the prompt was cancelled and Bluetooth is
                // still off.
                bluetoothRefused = resultCode == RESULT_CANCELED;
                showMessage(getString(R.string.Bluetooth_switch_is_not_turned_on));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The scan timeout is cancelled so scanTimeoutTask cannot call into a destroyed screen,
        // and the receiver registered in onCreate is released.
        super.onDestroy();
        ((BaseStationScanner) deviceManager).cancelScanTimeout();
        unregisterReceiver(bluetoothReceiver);
    }

    @Override
    public void returnScanResult(String scanCode) {
        Intent data = new Intent();
        data.putExtra("QRCodeActivity.QR_CODE_EXTRA", scanCode);
        // Result 190 with QR_CODE_EXTRA is what callers receive, both after manual entry and after
        // a completed connection.
        setResult(190, data);
        finish();
    }

    @Override
    public void closeScreen() {
        finish();
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public void connectDevice(String deviceAddress) {
        // userDisconnect is a static flag on PairBSService: it is cleared before the service
        // starts with the station address and set in disconnectDevice before the service stops.
        PairBSService.userDisconnect = false;
        Intent gattServiceIntent = new Intent(this, PairBSService.class);
        gattServiceIntent.putExtra("com.spark.halo.sleepsure.MainActivity.DEVICE_ADDRESS_EXTRA_1",
                deviceAddress);
        this.startService(gattServiceIntent);
    }

    @Override
    public void disconnectDevice() {
        PairBSService.userDisconnect = true;
        Intent gattServiceIntent = new Intent(this, PairBSService.class);
        this.stopService(gattServiceIntent);
    }

    @Override
    protected void onPaired(String address) {
        // A completed bond counts as a connection: onConnected cancels the connect timeout and
        // returns the device ID.
        super.onPaired(address);
        ((BaseStationScanner) deviceManager).onConnected();
    }

    @Override
    protected void onBondCanceled() {
        super.onBondCanceled();
        openWifiResult();
    }

    /**
     *  Stops pairing and opens the Wi-Fi result screen as a failed, unbonded setup
     */
    public void openWifiResult() {
        Intent gattServiceIntent = new Intent(this, PairBSService.class);
        this.stopService(gattServiceIntent);

        Intent wifiResultIntent = new Intent(this, SetupWiFiResultActivity.class);
        wifiResultIntent.putExtra("ConnectingActivity.WIFI_SSID_EXTRA", "");
        wifiResultIntent.putExtra("WiFiResultActivity.EXTRA_CONNECT_SUCCESS", false);
        wifiResultIntent.putExtra("WiFiResultFragment.IS_NO_BOND_EXTRA", true);

        // From the connecting flow the result-screen intent goes back to the caller under 3891;
        // otherwise a broadcast tells the connect-step screen to finish and the result screen is
        // started here.
        if (fromConnecting) {
            setResult(3891, wifiResultIntent);
        } else {
            sendBroadcast(new Intent("com.spark.halo.sleepsure.ui.connect_step.ConnectStepActivity.FINISH_THIS_ACTIVITY"));
            startActivity(wifiResultIntent);
        }

        closeScreen();
    }
    @Override
    public void onStatusUpdate(String status) {
    }

    /**
     * Called when the base station was not found before the scan timed out
     */
    @Override
    public void onScanFailed(String message) {
        showErrorDialog(message);
        LoadingDialog.dismissLoading();
        // Clearing resultHandled and resuming the camera lets the user scan again after the
        // dialog.
        resultHandled = false;
        errorView.setVisibility(View.INVISIBLE);
        barcodeView.resume();
    }
    /**
     * 显示错误提示框
     */
    public void showErrorDialog(String message) {
        Resources resources = getResources();
        String title = "Base Station not found";
        String okText = "OK";
        // 创建 AlertDialog.Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message)
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 关闭对话框
                        dialog.dismiss();
                    }
                });
        // 创建并显示对话框
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void showGpsDialog() {
        Resources resources = getResources();
        String title = resources.getString(R.string.scan_dialog_open_gps);
        String message = resources.getString(R.string.scan_dialog_msg_ssid);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message).setPositiveButton("OK", this::openLocationSettings);
        // The dialog can't be cancelled, so OK is the only way out, and it opens location settings
        // under request 51.
        builder.setCancelable(false);
        builder.create().show();
    }
    private void openLocationSettings(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, 51);
        dialogInterface.dismiss();
    }
}

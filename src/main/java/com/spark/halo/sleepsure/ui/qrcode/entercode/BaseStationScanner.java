/*
 * Finds and connects the Base Station whose Bluetooth LE name ends in the device ID read from a QR
 * code. scanDevices(true) checks permissions, arms a 20-second scan timeout and starts an LE scan
 * on a worker thread. Each result goes through scanCallback, which filters by name and compares
 * the last six characters with view.getDeviceId(). On a match it stops the scan, asks the view to
 * connect and arms a 40-second connect timeout, which onConnected or a -1 state from the pairing
 * service cancels.
 */
package com.spark.halo.sleepsure.ui.qrcode.entercode;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.BaseRealmPresenter;
import com.spark.halo.sleepsure.BluetoothUpdateActivity;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.scan.ScanRecordParser;
import com.spark.halo.sleepsure.ui.connect.bleservice.BleDeviceManager;
import com.spark.halo.sleepsure.ui.connect.bleservice.PairBSService;

import java.util.ArrayList;
import java.util.List;

public class BaseStationScanner extends BaseRealmPresenter implements BleDeviceManager.BleServiceListener {
    private ScanView view;
    AppCompatActivity activity;
    private BluetoothAdapter bluetoothAdapter;
    private boolean scanning;
    private static final String TAG = "a";
    private BluetoothLeScanner leScanner;
    private String deviceAddress;
    /**
     * Both handlers use the no-argument Handler constructor, so they bind to the Looper of the
     * thread that builds this object; QRCodeActivity builds it in onCreate, so both timeout tasks
     * run on the main thread.
     */
    Handler connectTimeoutHandler = new Handler();
    Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            view.disconnectDevice();
            if (!connectRetried) {
                //first timeout: stop scanning, report on the next one
                connectRetried = true;
                scanDevices(false, activity);
            } else {
                view.showMessage("connection timeout");
            }
        }
    };
    /**
     * Set false only in the constructor and set true by the first connect timeout, so every later
     * connect timeout shows the message instead of stopping the scan.
     */
    private boolean connectRetried;
    private Handler scanTimeoutHandler = new Handler();
    Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Fires 20 000 ms after scanDevices(true) unless a matching station cancelled it; the
            // scan is stopped before reporting so no result arrives after the failure is shown.
            scanDevices(false, activity);
            view.onScanFailed("Please ensure Base Station is powered on. If error persists, please try the process again and scan the QR code on the device.");
            view.onStatusUpdate("Please ensure Base Station is powered on. If error persists, please try the process again and ensure that the device ID is correct.");
        }
    };
    void cancelScanTimeout() {
        // Passing null removes every pending message on this handler, not just scanTimeoutTask;
        // QRCodeActivity.onDestroy calls it so the task cannot reach a finished screen.
        scanTimeoutHandler.removeCallbacksAndMessages(null);
    }
    protected void startConnectTimeout() {
        connectTimeoutHandler.postDelayed(connectTimeoutTask, 40000L);
    }
    /**
     *  cancels connect timer task when connected or disconnected
     */
    void cancelConnectTimeout() {
        connectTimeoutHandler.removeCallbacksAndMessages(null);
    }
    BaseStationScanner(ScanView view, AppCompatActivity activity) {
        this.view = view;
        this.activity = activity;
        PairBSService.addConnectStateListener(this);
        connectRetried = false;
    }
    protected void initBluetooth(AppCompatActivity context) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            view.showToast(context.getResources().getString(R.string.ble_not_supported));
            view.closeScreen();
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A null adapter returns before leScanner is set, so the worker thread in scanDevices
        // finds no scanner and exits without scanning.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            view.showToast(context.getResources().getString(R.string.error_bluetooth_not_supported));
            view.closeScreen();
            return;
        }

        leScanner = bluetoothAdapter.getBluetoothLeScanner();
    }


    /**
     * @see com.spark.halo.sleepsure.ui.connect.bleservice.BleDeviceManager.BleServiceListener#onConnectStateChanged(int)
     */
    @Override
    public void onConnectStateChanged(int newState) {
        // Re-posts onto the activity's UI thread so the view and the timeout handler are touched
        // there, whatever thread delivers the state.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only 2 and -1 act: 2 goes to onConnected, while -1 cancels the connect timeout,
                // hides loading and shows an error toast; 0 and 1 are ignored.
                switch (newState) {
                    case 2:
                        onConnected();
                        break;
                    case 0:
                        break;
                    case 1:
                        break;
                    case -1:

                        Log.e(TAG,"已断开");
                        cancelConnectTimeout();
                        //关闭loadding
                        view.showLoading(false);
                        view.showToast("connecting error");
                        break;
                }
            }
        });
    }
    protected void onConnected() {
        // Cancelling first keeps connectTimeoutTask from tearing down a station that is already
        // connected; this is reached from state 2 and from QRCodeActivity.onPaired.
        cancelConnectTimeout();
        //关闭loadding
        Log.e(TAG,"关闭loadding");
        view.showLoading(false);
        view.returnScanResult(view.getDeviceId());
    }
    public boolean ensureLocationEnabled(AppCompatActivity context) {
        // On API 23 and above, location services must be on; onResume in QRCodeActivity stops
        // there and starts decoding only when this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Android 6.0 以上需要判断定位服务是否已开启
            if (!isLocationEnabled((Context)context)) {
                view.showGpsDialog();
                return false;
            }
        }
        return true;
    }
    protected boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return isGpsProvider || isNetProvider;
    }
    /**
     * enable true checks runtime permissions, arms the scan timeout and starts scanning; enable
     * false stops the scan. A missing permission makes either mode return early, so the call has
     * to be repeated once permission is granted.
     */
    @SuppressLint("NewApi")
    protected void scanDevices(final boolean enable, final AppCompatActivity activity) {
        // Above API 30, scanning needs fine location, BLUETOOTH_SCAN and BLUETOOTH_CONNECT; all
        // three are requested together under request code 2908.
        if (Build.VERSION.SDK_INT > 30) {
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {

                // 权限未被授予，检查是否需要向用户解释为什么需要此权限
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.BLUETOOTH_SCAN)) {
                    // 用户之前拒绝了权限请求，但尚未选择"不再询问"
                    return;
                } else {
                    // 用户之前拒绝了权限请求并选择了"不再询问"，或者该权限从未被请求
                    // 请求权限
                    activity.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT}, 2908);
                    return;
                }
            }
        } else{
            if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                view.showLoading(false);
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    view.showMessage("No authorization!");
                    return;
                }
                activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2908);
                return;
            }
        }
        // The timeout is posted before the worker thread starts, so even if the thread finds no
        // scanner and returns, the failure is still reported after 20 000 ms.
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            scanTimeoutHandler.postDelayed(scanTimeoutTask, 20000L);
            scanning = true;

            // The scanner is fetched and started off the main thread, and initBluetooth runs here
            // when no adapter was obtained earlier.
            Thread scanThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (bluetoothAdapter == null) {
                        initBluetooth(activity);
                    }
                    if (leScanner == null && bluetoothAdapter != null) {
                        leScanner = bluetoothAdapter.getBluetoothLeScanner();
                    }
                    if (leScanner == null) {
                        return;
                    }
                    if (Build.VERSION.SDK_INT > 30) {
                        if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
                            return;
                    }
                    leScanner.startScan(scanCallback);
                }
            });
            scanThread.start();
            Log.i(TAG, "scanCallback:" + scanCallback.toString());
        } else {
            scanning = false;
            if (leScanner != null) {
                leScanner.stopScan(scanCallback);
            }
        }
    }
    /**
     * ble scan callback
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String devicename;
            if (Build.VERSION.SDK_INT > 30) {
                if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {

                    return;
                }
            }
            devicename = device.getName();
            final String deviceaddress = device.getAddress();

            // Every result that passes the permission check overwrites deviceAddress, including
            // ones rejected below; the address used for connecting is the one set by the matching
            // result.
            deviceAddress = deviceaddress;

            byte[] scanRecord = result.getScanRecord().getBytes();
            // With no name from the adapter, the name is parsed from the raw advertisement; a
            // parse error is logged and leaves the name null, so the result is dropped below.
            if (devicename == null) {
                try {
                    devicename = ScanRecordParser.parse(scanRecord).getName();
                } catch (Exception e) {
                    Logger.error(TAG, e.toString());
                    e.printStackTrace();
                }
            }
            Log.i(TAG, "deviceName:" + devicename);

            if (devicename == null || deviceAddress == null || devicename.startsWith("OAD ") || devicename.startsWith("Dfu"))
                return;
            if (!devicename.contains("SleepSureBS")) {
                return;
            }
            List<String> hex = new ArrayList<>();
            for (int i = 0; i < scanRecord.length; i++) {
                String temp = "";
                // Masking with 0xff maps the signed byte to 0..255, e.g. byte -1 gives 255 and
                // "ff"; one-digit values are zero-padded, e.g. 5 becomes "05".
                int high = (scanRecord[i] & 0xff);
                temp = Integer.toHexString(high);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                hex.add(temp);
            }
            String manufactureData = hex.get(1) + hex.get(2) + hex.get(3);
            // The name contains SleepSureBS, so it has at least 11 characters and taking the last
            // six stays in range; a name ending in 123456 yields 123456, which must equal the
            // serial from the QR code.
            String deviceIdFromQRCode = devicename.substring(devicename.length() - 6);
            String deviceId = view.getDeviceId();
            if (deviceIdFromQRCode.equals(deviceId)) {
                ((BluetoothUpdateActivity)activity).setBluetoothDevice(device);
                // The scan timeout goes first so scanTimeoutTask cannot report a failure after a
                // match; the connect timeout is armed only after the view has been asked to
                // connect.
                scanTimeoutHandler.removeCallbacksAndMessages(null);
                scanDevices(false, activity);
                view.connectDevice(deviceAddress);
                startConnectTimeout();
            }
        }

        // Adds nothing to the base class; a scan that never delivers a match is reported by the
        // pending 20-second scan timeout.
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };
}

/*
 * Drives the Bluetooth LE discovery step. It requests runtime permissions by API level, then scans
 * for a device whose name contains "SleepSureBS" and ends with the six-character suffix the view
 * supplies. Scanning runs in 20-second windows: scanTimeoutTask stops the scan, waits 5 seconds
 * and restarts it through scanDevices, until a match cancels the cycle, stores the device and its
 * address, and arms a 40-second connection timeout. Connection-state callbacks from PairBSService
 * (after registerService) cancel that timeout and update the view, and a socket reconnect triggers
 * a token login. closeRepo unregisters both listeners and clears both handlers.
 */
package com.spark.halo.sleepsure.ui.connect_step;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.BaseRealmPresenter;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.scan.ScanRecordData;
import com.spark.halo.sleepsure.scan.ScanRecordParser;
import com.spark.halo.sleepsure.socketstate.SocketState;
import com.spark.halo.sleepsure.ui.connect.bleservice.BleDeviceManager;
import com.spark.halo.sleepsure.ui.connect.bleservice.PairBSService;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.socket.SocketManager;

import com.spark.halo.sleepsure.utils.ActivityHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ConnectStepPresenter extends BaseRealmPresenter implements
        BleDeviceManager.BleServiceListener, SocketManager.ConnectStatusListener  {

    private static final String TAG = "a";
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * True from scanDevices(true) until the window ends or scanDevices(false) runs;
     * scanTimeoutTask reads it to choose between stopping and restarting.
     */
    private boolean scanning;
    private ConnectStepCallbacks stepView;
    ConnectStepActivity activity;

    SimpleDateFormat dateFormat;

    private ActivityHelper permissionRequester;
    /**
     * Records which permission set requestPermissions asked for: 5 above API 30, 2 on API 29–30, 1
     * below. getAuthLevel exposes it.
     */
    int authLevel;
    /**
     * Set to true by every onGranted callback and never reset in this class.
     */
    boolean authorized;

    ConnectStepPresenter(ConnectStepCallbacks stepView, ConnectStepActivity activity) {
        this.stepView = stepView;
        this.activity = activity;
        permissionRequester = new ActivityHelper(this.activity);

        dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
        // Paired with the removal in closeRepo; without that removal the presenter would keep
        // receiving socket events after it closes.
        SocketManager.addConnectStatusListener(this);

    }


    /**
     * Must be called before PairBSService connection states reach onConnectStateChanged; closeRepo
     * removes the listener again.
     */
    public void registerService(){
        PairBSService.addConnectStateListener(this);
    }


    /**
     * Both the window end and the pending restart are posted on scanHandler, so this drops either
     * one. It does not stop a scan that is already running.
     */
    void cancelScan(){
        scanHandler.removeCallbacksAndMessages(null);
    }

    /**
     * timeout If the connection is not successful within 40 seconds, the connection will time out
     */
    Handler timeoutHandler = new Handler();
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {

            stepView.showMessage("Connection Timed Out");
            stepView.onTimeout();

        }
    };
    
    protected void startTimeout() {
        // 40 * 1000 = 40000 ms. Each call posts another copy of the task, and cancelTimeout
        // removes all of them.
        timeoutHandler.postDelayed(timeoutTask, 40 * 1000);
    }
    void cancelTimeout() {
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Leaves bluetoothLeScanner null when there is no adapter; the scan thread in scanDevices
     * checks for that and gives up.
     */
    protected void initBluetooth(ConnectStepActivity activity) {

        // Check low energy support
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            stepView.showToast(activity.getResources().getString(R.string.ble_not_supported));
            stepView.showUnsupported();
        }

        // Get a reference to the Bluetooth adapter
        BluetoothManager mBluetoothManager = (BluetoothManager) activity
                .getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = mBluetoothManager.getAdapter();

        if (null == bluetoothAdapter) {
            stepView.showToast(activity.getResources().getString(
                    R.string.error_bluetooth_not_supported));
            stepView.showUnsupported();
            return;
        }
        // getBluetoothLeScanner returns null while Bluetooth is off, which has the same effect as
        // having no adapter.
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
    }

    /**
     * Below API 23 this returns true without checking. From 23 on it returns false and notifies
     * the view when neither location provider is on.
     */
    public boolean ensureLocationEnabled(ConnectStepActivity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !isLocationEnabled(activity)) {
            stepView.showLocationDisabled();
            return false;
        }
        return true;
    }


    protected boolean isLocationEnabled(Context paramContext) {
        LocationManager lm = (LocationManager) paramContext
                .getSystemService(Context.LOCATION_SERVICE);
        boolean gpsProvider = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkProvider = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return gpsProvider || networkProvider;
    }


    // Stops a running scan and restarts it 5 seconds later.
    private Handler scanHandler = new Handler();
    /**
     * Alternates between two states. With scanning true it stops the scan and reposts itself 5000
     * ms later. With scanning false it calls scanDevices(true), which reposts it 20000 ms later.
     * If BLUETOOTH_SCAN is missing above API 30, it clears scanning and returns without reposting,
     * which ends the cycle.
     */
    Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (scanning) {
                scanning = false;
                if (Build.VERSION.SDK_INT > 30 &&
                        ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                bluetoothLeScanner.stopScan(scanCallback);
                scanHandler.postDelayed(this, 5000);
            } else {
                scanDevices(true, stepView.getActivity());
            }
        }
    };

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            final BluetoothDevice device = result.getDevice();

            // Without BLUETOOTH_CONNECT above API 30 the device name cannot be read, so the result
            // is dropped.
            if(Build.VERSION.SDK_INT > 30 &&
                    ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            String deviceName = device.getName();
            String mDeviceAddress = device.getAddress();
            ScanRecord scanRecord = result.getScanRecord();
            byte[] record  =   scanRecord.getBytes();

            // Falls back to parsing the raw advertisement bytes. A parse failure is logged and
            // leaves the name null, so the null check below skips the result.
            if (deviceName == null) {
                try {
                    ScanRecordData sr = ScanRecordParser.parse(record);
                    deviceName = sr.getName();
                }catch (Exception e){
                    Logger.error(TAG, e.toString());
                    e.printStackTrace();
                }
            }


            Log.i(TAG, "deviceName:" + deviceName);

            if(deviceName == null || mDeviceAddress == null){
                return;
            }


            // Names starting with "OAD " or "Dfu" are excluded even when they contain the product
            // name.
            if (deviceName.startsWith("OAD ") || deviceName.startsWith("Dfu")) {
                return;
            }

            if (!deviceName.contains("SleepSureBS")) {
                return;
            } else {
                ArrayList<String> manufactureData = new ArrayList();
                // Masking with 0xFF turns a negative byte such as -1 into 255 ("ff"), and single
                // digits are zero-padded, so 10 becomes "0a".
                for (int i = 0; i < record.length; i++) {
                    String data = Integer.toHexString(record[i] & 0xFF);
                    if (data.length() == 1) {
                        data = "0" + data;
                    }
                    manufactureData.add(data);
                }

                //verify pairing device id
                if (deviceName.substring(deviceName.length() - 6).equals(stepView.getDeviceSuffix())) {

                    activity.setBluetoothDevice(device);

                    //Cancel the pending scan restart
                    scanHandler.removeCallbacksAndMessages(null);

                    //Cancel scanning
                    scanDevices(false, stepView.getActivity());


                    stepView.saveDeviceAddress(mDeviceAddress);


                    // Arms the 40-second connection timeout once the address is saved; onConnected
                    // or the -1 link-lost state cancels it.
                    startTimeout();
                }

            }
        }


        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    @SuppressLint("NewApi")
    protected void scanDevices(final boolean enable,
                               final ConnectStepActivity activity) {

        // Above API 30 it needs fine location plus scan and connect permission. Below that, only
        // fine location. If any is missing it returns without scanning, and it requests the
        // permissions (request code 2908) only when shouldShowRequestPermissionRationale returns
        // false.
        if(Build.VERSION.SDK_INT > 30) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {

                if(!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.BLUETOOTH_SCAN)) {

                    activity.requestPermissions(new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.BLUETOOTH_SCAN,
                                    Manifest.permission.BLUETOOTH_CONNECT},
                            2908);
                }
                return;
            }


        }else {

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    activity.requestPermissions(
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            2908);
                }
                return;
            }
        }


        // The window timer is posted and scanning is set before the thread starts, so
        // scanTimeoutTask sees true when it first fires.
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            scanHandler.postDelayed(scanTimeoutTask, 4 * 5000);
            scanning = true;


            // startScan runs on a new thread, and initBluetooth may run lazily there. If the
            // scanner is still null, scanning is cleared; the already-posted scanTimeoutTask then
            // sees false after 20 s and calls scanDevices(true) to try again.
            new Thread(new Runnable() {
                @Override
                public void run() {


                    if (Build.VERSION.SDK_INT > 30 &&
                            ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }

                    if (bluetoothLeScanner == null) {
                        initBluetooth(activity);
                    }
                    if (bluetoothLeScanner == null) {
                        scanning = false;
                        return;
                    }

                    bluetoothLeScanner.startScan(scanCallback);

                }
            }).start();

            Log.i(TAG, "scanCallback:" + scanCallback.toString());


        } else {
            // This stops only the scan itself; pending scanHandler callbacks are left for the
            // caller to remove.
            scanning = false;
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(scanCallback);
            }
        }

    }

    /**
     * Each branch sets authLevel and asks ActivityHelper for a permission set. A grant sets
     * authorized and calls stepView.onAuthorized; a denial or never-ask-again is only logged.
     */
    protected void requestPermissions() {

        if(Build.VERSION.SDK_INT > 30){
            authLevel = 5;
            permissionRequester
                    .withPermissions(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT)
                    .onGranted(new Runnable() {
                        @Override
                        public void run() {
                            authorized = true;
                            Logger.info(TAG, "Authorized");

                            onPermissionGranted();
                        }
                    }).onDenied(new Runnable() {
                @Override
                public void run() {
                    onPermissionDenied();
                }
            }).onNeverAskAgain(new Runnable() {
                @Override
                public void run() {
                    onPermissionNeverAskAgain();
                }
            }).request();

        }else if (Build.VERSION.SDK_INT >= 29) {

            // On API 29–30 it asks for fine and coarse location only.
            authLevel = 2;
            permissionRequester
                    .withPermissions(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION)
                    .onGranted(new Runnable() {
                        @Override
                        public void run() {
                            authorized = true;
                            Logger.info(TAG, "Authorized");
                            onPermissionGranted();
                        }
                    }).onDenied(new Runnable() {
                @Override
                public void run() {
                    onPermissionDenied();
                }
            }).onNeverAskAgain(new Runnable() {
                @Override
                public void run() {
                    onPermissionNeverAskAgain();
                }
            }).request();

        }
        else {
            // Below API 29 it asks for fine location alone.
            authLevel = 1;
            permissionRequester.withPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
                    .onGranted(new Runnable() {
                        @Override
                        public void run() {

                            authorized = true;
                            Logger.info(TAG, "Authorized");

                            onPermissionGranted();
                        }
                    }).onDenied(new Runnable() {
                @Override
                public void run() {
                    onPermissionDenied();
                }
            }).onNeverAskAgain(new Runnable() {
                @Override
                public void run() {
                    onPermissionNeverAskAgain();
                }
            }).request();
        }

    }

    private void onPermissionGranted(){
        stepView.onAuthorized();
    }

    private void onPermissionDenied(){
        Logger.error(TAG, "Authorization Denied！！！->onDenied");
    }

    private void onPermissionNeverAskAgain(){
        Logger.error(TAG, "Authorization Denied！！！->onNeverAskAgain");

    }


    /**
     * Returns true when the name contains either substring; the match is case-sensitive.
     */
    protected boolean isTargetDevice(String deviceName) {
        if (deviceName.contains("SleepSure") || deviceName.contains("Baby_Care_AP")) {
            return true;
        }
        return false;
    }

    protected int getAuthLevel() {
        return authLevel;
    }



    @Override
    public void closeRepo() {
        // Closes in this order: the superclass state, the socket listener, both handlers, and
        // finally the PairBSService listener.
        super.closeRepo();

        SocketManager.removeConnectStatusListener(this);

        cancelTimeout();
        cancelScan();

        PairBSService.removeConnectStateListener(this);
    }

    @Override
    public void onConnectStateChanged(final int newState) {

        // Runs the state handling on the activity's UI thread, so view updates happen there
        // whatever thread delivered the callback.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        onConnected();
                        break;
                    case BluetoothProfile.STATE_CONNECTING:
                        break;
                    // -1 is handled as a lost link: it cancels the timeout, hides loading and
                    // shows an error toast. CONNECTING and DISCONNECTING do nothing.
                    case -1:
                        // Link lost
                        Log.e(TAG,"已断开");
                        cancelTimeout();
                        stepView.showLoading(false);
                        stepView.showToast("connecting error");
                        break;
                    case BluetoothProfile.STATE_DISCONNECTING:
                        break;
                }
            }
        });
    }



    public void onConnected() {

        // Cancelling first keeps the 40-second timeout from firing onTimeout after a successful
        // connection.
        cancelTimeout();
        stepView.showLoading(false);
        stepView.setConnected(true);

    }


    @Override
    public void onSocketStateChanged(SocketState socketState) {

        Log.i(TAG, "Socket连接有变化：" + socketState);
        // Only SocketConnected triggers a login, using the token stored in preferences. The token
        // is null if it was never stored and is passed on as is; the login result is only logged.
        if (socketState == SocketState.SocketConnected) {
            Log.i(TAG, "重连成功，登录Socket");

            SharedPreferences preferences = PreferenceUtil.getPreferences(activity);
            String token = preferences.getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", null);
            SocketManager.login(token, new SocketManager.LoginListener() {
                @Override
                public void onLoginResult(boolean success, int UID, String status) {

                    if (success) {
                        Log.i(TAG, "登录Socket成功");
                    } else {
                        Log.e(TAG, "登录Socket失败！");
                    }
                }
            });
        }
    }
}

/*
 * Runs a device picker that first makes sure location services and Bluetooth are on and the
 * runtime permissions are granted. It then scans BLE for up to 20 seconds and lists devices whose
 * names contain a filter string. onResume starts this chain, and system screens and dialogs resume
 * it through onActivityResult and onRequestPermissionsResult. Scan results fill deviceAdapter and
 * foundDevices in step. A tapped row, or a bonded device reported by bondStateReceiver, is
 * returned to the caller with result code 2070, and the activity finishes. The scanning flag,
 * handler and stopScanRunnable keep the timeout and the toggle button in agreement.
 */
package com.spark.halo.sleepsure.scan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.utils.ToastUtil;

import java.util.ArrayList;

public class ScanDeviceActivity_new  extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String TAG = ScanDeviceActivity_new.class.getSimpleName();
    /**
     * Extra keys for the result Intent, carrying the chosen BluetoothDevice and the name and
     * address of its row.
     */
    public static final String BLUETOOTH_DEVICE_EXTRA = "ScanDeviceActivity_new.BLUETOOTH_DEVICE_EXTRA";
    public static final String DEVICE_SCANED_ADDRESS = "ScanDeviceActivity_new.DEVICE_SCANED_ADDRESS";
    public static final String MyBleDevice = "ScanDeviceActivity_new.MyBleDevice";
    /**
     * Extra key for a caller-supplied ArrayList of name substrings. onCreate falls back to
     * defaults when it is absent or empty.
     */
    public static final String NAME_FILTER = "ScanDeviceActivity_new.NAME_FILTER";
    /**
     * Selection state that onItemClick sets and bondStateReceiver reads.
     */
    ScanDevice selectedScanDevice;
    BluetoothDevice selectedBluetoothDevice;
    int selectedPosition;
    private DeviceListAdapter deviceAdapter;
    private ListView listView;
    private Button cancelButton;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;

    ArrayList<String> nameFilter = new ArrayList<>();

    View permissionRationaleView;

    public IntentFilter createBondStateFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);// 绑定状态的过滤
        return intentFilter;
    }
    /**
     * BluetoothDevice objects in the order they first matched, so an index here is meant to name
     * the same device as that row of deviceAdapter.
     */
    ArrayList<BluetoothDevice> foundDevices;
    // This is for setting bond state in ui after bonded devices is requested
    private BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        // Logs every extra of the broadcast before checking its action. For bond changes it copies
        // the selected device's current state into its row. Once the device is bonded, it returns
        // the same result as a row tap.
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            int len = extras.keySet().toArray().length;
            Object[] keys = extras.keySet().toArray();
            for (int i = 0; i < len; i++)
            {
                String str = keys[i].toString();
                Log.e(str, String.valueOf(extras.get(str)));
            }
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                if (selectedBluetoothDevice == null){
                    Logger.error(TAG,  "Selected device is null");
                    return;
                }
                // The list may have been cleared since the selection, so an index past its end is
                // ignored.
                if(selectedPosition>=deviceAdapter.getCount()) {
                    return;
                }
                // Reading the bond state needs BLUETOOTH_CONNECT on API 31 and later. Without it,
                // the broadcast is dropped.
                if(Build.VERSION.SDK_INT > 30 && ActivityCompat.checkSelfPermission(ScanDeviceActivity_new.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                deviceAdapter.getDevice(selectedPosition).setBondState(selectedBluetoothDevice.getBondState());
                deviceAdapter.notifyDataSetChanged();

                switch (selectedBluetoothDevice.getBondState()) {
                    case BluetoothDevice.BOND_BONDING:
                        Log.d(TAG, "正在配对......");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Log.d(TAG, "完成配对");
                        Intent intent2 = new Intent();
                        intent2.putExtra(BLUETOOTH_DEVICE_EXTRA, selectedBluetoothDevice);
                        intent2.putExtra(MyBleDevice, selectedScanDevice.getName());
                        intent2.putExtra(DEVICE_SCANED_ADDRESS, selectedScanDevice.getAddress());

                        // 2070 is the result code the caller receives for a chosen device, the
                        // same one onItemClick uses.
                        ScanDeviceActivity_new.this.setResult(2070, intent2);
                        ScanDeviceActivity_new.this.finish();
                        Log.i(TAG, "onItemClick device  name:" + selectedScanDevice.getName());
                        break;
                    case BluetoothDevice.BOND_NONE:
                        Log.d(TAG, "取消配对");
                    default:
                        break;
                }
            }
        }
    };
    /**
     * Sets up the views and the Bluetooth adapter before onResume reads bluetoothAdapter. The
     * receiver is registered here and unregistered in onDestroy, so it lives for the whole
     * activity.
     */
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.scan_view);
        initViews();
        nameFilter = getIntent().getStringArrayListExtra(NAME_FILTER);
        // With no usable filter from the caller, names containing either default substring are
        // listed.
        if(nameFilter==null || nameFilter.size() == 0 ) {
            nameFilter = new ArrayList<>();
            nameFilter.add("ActivityTracker");
            nameFilter.add("SleepSure_");
        }
        foundDevices = new ArrayList<>();
        Log.i(TAG, "onCreate()");
        registerReceiver(bondStateReceiver, createBondStateFilter());

        deviceAdapter = new DeviceListAdapter(this);
        listView.setAdapter(deviceAdapter);

    }
    /**
     * Each resume runs the gate chain again: location first, then the Bluetooth switch, then the
     * permission checks inside setScanning. A missing step opens a dialog or system screen and
     * stops here, and its answer returns through onActivityResult.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!isLocationEnabled(this)) {
            showEnableGpsDialog(this);
            return;
        }

        // Check for Bluetooth enabled
        if (!bluetoothAdapter.isEnabled()) {
            requestBluetoothEnable();
            return;
        } else {
            setScanning(true);
        }
    }
    protected void requestBluetoothEnable() {
        // BLUETOOTH_CONNECT exists only from API 31 (S), so on older
        // releases the enable request goes ahead directly.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 2);
                return;
            }
        }
        // Request code 1 brings the user's answer back to onActivityResult.
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    /**
     * Stopping the scan and emptying both lists keeps rows and foundDevices aligned, and onResume
     * later starts a fresh scan.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        setScanning(false);
        deviceAdapter.clear();
        foundDevices.clear();
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(bondStateReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 51 is the code showEnableGpsDialog uses when it opens the location settings screen.
        if (requestCode == 51) {
            Log.e(TAG, "GPS 打开结果：" + resultCode);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isLocationEnabled(this)) {
                ToastUtil.showLongToast(this, getString(R.string.GPS_is_not_turned_on));
            }else {
                if (!bluetoothAdapter.isEnabled()) {
                    requestBluetoothEnable();
                } else {
                    setScanning(true);
                }
            }
        } else if(requestCode == 1) {
            Log.e(TAG, "蓝牙 打开结果：" + resultCode);
            if(!bluetoothAdapter.isEnabled()) {
                ToastUtil.showLongToast(this, getString(R.string.Bluetooth_switch_is_not_turned_on));
            } else {
                setScanning(true);
            }
        }
    }

    private void initViews() {
        listView = findViewById(R.id.scan_lv);
        listView.setOnItemClickListener(this);
        cancelButton= findViewById(R.id.action_cancel_bt);
        cancelButton.setOnClickListener(this);

        permissionRationaleView = findViewById(R.id.permission_rationale);
        initBluetooth();

    }

    private void initBluetooth() {
        if(!getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
            ToastUtil.showShortToast(this,getString(R.string.ble_not_supported));
            finish();
        }
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // A null adapter means the device has no Bluetooth, and bluetoothLeScanner is left null
        // too.
        if(bluetoothAdapter == null){
            ToastUtil.showShortToast(this, getString(R.string.error_bluetooth_not_supported));
            finish();
            return;
        }
        // getBluetoothLeScanner returns null while Bluetooth is off, so the scan thread fetches it
        // again before use.
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
    }

    /**
     * True from the start of a scan until a manual stop or the timeout. onClick reads it to decide
     * whether the button stops or starts a scan.
     */
    private boolean scanning;
    /**
     * Created during activity construction on the main thread, so stopScanRunnable runs there and
     * may update the button.
     */
    private Handler handler = new Handler();

    /**
     * Starting and stopping both pass the same permission gate. A missing permission returns early
     * with nothing changed, and a granted request re-enters through onRequestPermissionsResult
     * with start set to true.
     */
    @SuppressLint("NewApi")
    private void setScanning(boolean start) {
        // API 31 and later need fine location plus BLUETOOTH_SCAN and BLUETOOTH_CONNECT, while
        // older releases need only fine location.
        if (Build.VERSION.SDK_INT > 30) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.BLUETOOTH_SCAN)
                            == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.BLUETOOTH_CONNECT)
                            == PackageManager.PERMISSION_GRANTED
            ) {
            } else {
                // When the system says a scan rationale should be shown, this returns without
                // asking again or changing the screen.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.BLUETOOTH_SCAN)) {
                    return;
                } else {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 34);
                    return;
                }
            }
        } else {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
            } else {
                // The rationale view is shown once. The next call finds it visible and asks for
                // the permission instead.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        && permissionRationaleView.getVisibility() == View.GONE) {
                    permissionRationaleView.setVisibility(View.VISIBLE);
                    return;
                }else {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 34);
                    return;
                }
            }
        }
        // Every needed permission is held at this point, so the rationale view is hidden.
        if(permissionRationaleView!=null){
            permissionRationaleView.setVisibility(View.GONE);
        }

        if (start) {
            cancelButton.setText(R.string.stop);
            // stop scanning after 20 seconds:
            handler.removeCallbacks(stopScanRunnable);
            // Because any pending timeout was removed first, repeated starts leave only one
            // timeout, due 20000 ms after the latest start.
            handler.postDelayed(stopScanRunnable, 20000);
            scanning = true;
            // The scan is started on a worker thread, and its results still arrive through
            // scanCallback.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Fetches the adapter and scanner again in case Bluetooth was off when
                    // initBluetooth ran.
                    if(bluetoothAdapter==null){
                        initBluetooth();
                    }
                    if(bluetoothLeScanner==null){
                        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                        if(bluetoothLeScanner==null) return; // Bluetooth is still off
                    }
                    if(Build.VERSION.SDK_INT > 30 && ActivityCompat.checkSelfPermission(ScanDeviceActivity_new.this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    Log.i(TAG, "开始扫描");
                    bluetoothLeScanner.startScan(scanCallback);
                }
            }).start();
            Log.i(TAG, "scanCallback:" + scanCallback.toString());
        } else {
            cancelButton.setText(getResources().getString(R.string.scan));
            scanning = false;
            // The scanner is null when none was ever obtained, and then there is no scan to stop.
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(scanCallback);
            }
        }
    }

    /**
     * Substring test against each entry. With the defaults, a name such as "SleepSure_01" matches,
     * and an empty filter list matches nothing.
     */
    private boolean matchesNameFilter(ArrayList<String>listNeedle, String deviceName){
        for (int i = 0; i<listNeedle.size(); i++){
            if (deviceName.contains(listNeedle.get(i))){
                return  true;
            }

        }
        return false;
    }
    /**
     * Posted by setScanning after a start. It clears the flag, stops the scan and puts the scan
     * label back on the button.
     */
    Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            scanning = false;
            if (Build.VERSION.SDK_INT > 30 && ActivityCompat.checkSelfPermission(ScanDeviceActivity_new.this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ) {
                return;
            }
            bluetoothLeScanner.stopScan(scanCallback);
            cancelButton.setText(R.string.scan);
        }
    };
    private ScanCallback scanCallback = new ScanCallback() {
        // Takes the name from the device, or from the complete local name in the raw advertisement
        // when that is null. Results with no name, or that fail nameFilter, are dropped. Each
        // match is added with origin 1 so its bond state shows, and addDevice ignores an address
        // it already lists.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            final BluetoothDevice device = result.getDevice();

            // On API 31+, reading the name needs BLUETOOTH_CONNECT, so without it each result only
            // raises a toast.
            if(Build.VERSION.SDK_INT > 30 && ActivityCompat.checkSelfPermission(ScanDeviceActivity_new.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    ToastUtil.showLongToast(ScanDeviceActivity_new.this, "Can't connect to bluetooth devices without permission to connect to bluetooth.");
                    return;
            }
            String deviceName = device.getName();
            if(deviceName==null){
                try {
                    // Any failure while parsing, such as a null scan record, is logged and the
                    // name stays null.
                    ScanRecordData parse = ScanRecordParser.parse(result.getScanRecord().getBytes());
                    deviceName = parse.getName();
                } catch (Exception e) {
                    Logger.error(TAG, e.toString());
                    e.printStackTrace();
                }
            }
            Log.i(TAG, "deviceName:"+ deviceName );
            if(deviceName == null) return;
            if(!matchesNameFilter(nameFilter, deviceName)){
                return;
            }

            ScanDevice deviceToAdd = new ScanDevice(deviceName, device.getAddress(),
                    device.getBondState(), 1,result.getRssi());
            deviceAdapter.addDevice(deviceToAdd);
            if (!foundDevices.contains(device)) {
                foundDevices.add(device);
            }
        }

        // Only logs the error code, leaving the scanning flag and button as they were.
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.i(TAG, "扫描到蓝牙 失败:" + errorCode);
        }
    };

    /** This method is called when a list item is clicked */
    public void onItemClick(AdapterView<?> av, View v, int position, long rowId) {
        // The position indexes both deviceAdapter and foundDevices, so the two must hold the same
        // devices in the same order.
        selectedPosition = position;
        selectedScanDevice = deviceAdapter.getDevice(position);
        selectedBluetoothDevice = foundDevices.get(position);
        Intent intent = new Intent();
        intent.putExtra(BLUETOOTH_DEVICE_EXTRA, selectedBluetoothDevice);
        intent.putExtra(MyBleDevice, selectedScanDevice.getName());
        intent.putExtra(DEVICE_SCANED_ADDRESS, selectedScanDevice.getAddress());
        setResult(2070, intent);
        ScanDeviceActivity_new.this.finish();
        Log.i(TAG, "onItemClick device  name:" + selectedScanDevice.getName());
    }



    @Override
    public void onClick(View view) {
        // Dropping the pending timeout keeps it from stopping a scan this click starts, or from
        // changing the label after a manual stop.
        handler.removeCallbacks(stopScanRunnable);
        if (scanning) {
            setScanning(false);
        } else {
            setScanning(true);
            // Emptying both lists on a new start lets the scan refill them from scratch with
            // matching indexes.
            deviceAdapter.clear();
            foundDevices.clear();
        }

    }

    /**
     * 判断定位是否开启
     *
     * @param context
     * @return true 表示开启
     */
    public final boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean networkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gpsOK = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // Location counts as enabled when either the network provider or GPS is on.
        return gpsOK || networkProvider;
    }

    /**
     * 跳转到设置页面
     */

    public static void showEnableGpsDialog(final Activity activity) {
        // OK opens the location settings with request code 51, which the given activity's
        // onActivityResult must handle. Cancel only closes the dialog, so scanning waits until the
        // next onResume.
        Resources resource = activity.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String gpsTitle = resource
                .getString(R.string.scan_dialog_open_gps);
        String msg = resource.getString(R.string.scan_dialog_msg);
        builder.setTitle(gpsTitle);
        builder.setMessage(msg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.startActivityForResult(new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                51);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(resource.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 34 is the code that both permission requests in setScanning use.
        if (requestCode == 34) {
            // An empty result means the request was interrupted, and nothing changes.
            if (grantResults.length <= 0) return;
            // Only the first entry is checked, and in both requests that entry is
            // ACCESS_FINE_LOCATION.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setScanning(true);
            } else {
                permissionRationaleView.setVisibility(View.VISIBLE);
                ToastUtil.showShortToast(this, getString(R.string.scan_no_required_permission));
            }
        }

    }
}

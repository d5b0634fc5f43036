/*
 * Guides phone pairing: checks Bluetooth LE support, asks for location and Bluetooth to be turned
 * on, then scans for and connects to the sensor. onCreate starts the control service and marks the
 * tracker bound. onResume loads the account through PairingPresenter and prompts for whichever of
 * location or Bluetooth is off. The next button calls unbindTracker for the current base station,
 * and onPairingReset opens the scanner after five seconds. onActivityResult connects to the picked
 * device, and updateConnectionState shows the phone pairing result and drops the connection
 * listener.
 */
package com.spark.halo.sleepsure.ui.main.fragment.pairing;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.ble.ControlConnService;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.model.BabyBean;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.scan.ScanDeviceActivity_new;
import com.spark.halo.sleepsure.ui.dialog.LoadingDialog;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.ui.main.fragment.baby.BasePairingFragment;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.ToastUtil;

public class PhonePairingFragment extends BasePairingFragment implements View.OnClickListener, PairingCallback {

    public static final String TAG = "e";
    PairingPresenter presenter;
    AccountBean user;
    BabyBean babyBean;
    /**
     * Read from the arguments; 1 or 2 decides where the cancel button leads, and any other value,
     * including the default 0, leaves the screen in place.
     */
    int lastFragmentType;
    Handler handler5 = new Handler();
    /**
     * When run, closes the BLE link, broadcasts the disconnect order, clears the login and
     * on-the-go state, shows a failed phone result and stops listening for connection changes.
     */
    Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {

            Log.e(TAG, "蓝牙连接失败，5秒倒计时结束，显示失败。");
            if (babyChecker != null) {
                babyChecker.disconnect();
            }
            Intent bleConnectionAppPause = new Intent("com.spark.halo.sleepsure" +
                    ".fragment.PhonePairingFragment.BABY_CHECKE_ORDER_DISCONNECT");
            mainActivity.sendBroadcast(bleConnectionAppPause);
            MyApplication.isLoggedIn = false;
            PreferenceUtil.getPreferences(mainActivity).edit().putBoolean("ON_THE_GO_SP", false)
                    .apply();
            LoadingDialog.dismissLoading();
            mainActivity.showPairingResult(1, false, false);
            if (babyChecker != null) {
                babyChecker.removeConnectStateListener(PhonePairingFragment.this);
            }
        }
    };

    private BluetoothLeScanner leScanner;
    private BluetoothAdapter bluetoothAdapter;
    private Handler scanHandler;
    private View rootView;
    /**
     * Only ever cleared, once a scanned device has been handed to connectBleDevice.
     */
    boolean scanPending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mainActivity is set here rather than in onCreateView, because startControlService and
        // setTrackerBound need it before the view exists.
        mainActivity = (MainActivity) getActivity();
        startControlService();
        mainActivity.setTrackerBound(true);
    }

    private void checkBluetoothSupport() {
        // finish only schedules the activity to close, so the adapter lookup below still runs on a
        // device without BLE.
        if (!mainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            ToastUtil.showShortToast(mainActivity, getString(R.string.ble_not_supported));
            mainActivity.finish();
        }
        final BluetoothManager bluetoothManager = (BluetoothManager) mainActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        // A null adapter ends the method before the LE scanner is fetched, leaving leScanner null.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            ToastUtil.showShortToast(mainActivity, getString(R.string.error_bluetooth_not_supported));
            mainActivity.finish();
            return;
        }
        leScanner = bluetoothAdapter.getBluetoothLeScanner();
    }

    public final boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Location counts as on when either the GPS or the network provider is on; with both off
        // this returns false.
        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (isGpsEnabled || isNetworkEnabled) {
            return true;
        } else {
            return false;
        }
    }

    protected void requestBluetoothEnable() {
        // Only on API 31 and newer does a missing BLUETOOTH_CONNECT permission lead to a
        // permission request (code 2); otherwise the system enable prompt opens with request code
        // 1, whose answer onActivityResult checks.
        if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED && Build.VERSION.SDK_INT >= 31) {
            ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 2);
        } else {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }
    }

    public static void showGpsDialog(final Activity activity) {
        Resources resources = activity.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String title = resources.getString(R.string.scan_dialog_open_gps);
        String dialogMsg = resources.getString(R.string.scan_dialog_msg);
        builder.setTitle(title);
        builder.setMessage(dialogMsg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        // The settings screen is started from the given activity with request code
                        // 2355, and the dialog is dismissed once it has been launched.
                        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 2355);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_phone_pairing,
                    container, false);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        presenter = new PairingPresenter(this, mainActivity);
        bindClickListeners(rootView);
        // Runs on every view creation, so bluetoothAdapter is set before onResume reads it.
        checkBluetoothSupport();

        Bundle args = getArguments();
        if (args != null) {
            // Arguments without this key leave lastFragmentType at 0.
            lastFragmentType = args.getInt("PhonePairingFragment.LAST_FRAGMENT_TYPE");
        }
        return rootView;
    }

    protected void bindClickListeners(View parentView) {
        parentView.findViewById(R.id.next_bt).setOnClickListener(this);
        parentView.findViewById(R.id.cancel_bt).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        user = presenter.getAccountBean();
        // Expects at least one baby record; the first one supplies the base station used by both
        // buttons.
        babyBean = user.realmGet$babyBeanList().get(0);

        Logger.error(TAG, "  Type_PhonePairingFragment");
        fragmentType = 0;
        // Location is checked first and Bluetooth only when location is already on, so at most one
        // prompt opens per resume; the 2355 result then moves on to the Bluetooth check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isLocationEnabled(mainActivity)) {
            showGpsDialog(mainActivity);
        } else if (!bluetoothAdapter.isEnabled()) {
            requestBluetoothEnable();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_bt:
                // A missing record or a base station that is null, the text "null" or empty stops
                // the flow with a toast before anything is unbound.
                if (babyBean == null) {
                    ToastUtil.showLongToast(mainActivity, "BaseStation is not paired");
                    break;
                }
                String basestation = babyBean.realmGet$basestation();
                if (basestation == null || basestation.equals("null") || basestation.equals("")) {
                    ToastUtil.showLongToast(mainActivity, "BaseStation is not paired");
                    break;
                } else {
                    unbindTracker(babyBean.realmGet$babyid(), basestation);
                }
                // The scan starts only after unbindTracker has been asked to release the tracker
                // from its base station.
                onPairingReset();
                break;
            case R.id.cancel_bt:
                // Cancelling undoes onCreate's work: it reports the disconnect, stops the control
                // service and clears the login and on-the-go state before navigating back.
                notifyTrackerDisconnected(babyBean.realmGet$basestation(), TAG);
                stopControlService();
                MyApplication.isLoggedIn = false;
                PreferenceUtil.getPreferences(mainActivity).edit().putBoolean("ON_THE_GO_SP", false)
                        .apply();
                if (lastFragmentType == 1) {
                    mainActivity.showSensorFragment(false, false, false);
                } else if (lastFragmentType == 2) {
                    mainActivity.showAlertsSettingsFragment();
                }
                break;
        }
    }

    @Override
    public void onPairingReset() {
        Logger.error(TAG, "Scan Ble Tracker");
        LoadingDialog.showLoading(mainActivity, false);

        // Clearing pending callbacks means repeated taps restart the five-second wait instead of
        // opening the scanner twice.
        if (scanHandler != null) {
            scanHandler.removeCallbacksAndMessages(null);
        } else {
            scanHandler = new Handler();
        }
        scanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The dialog is dismissed only while the activity is alive; the scanner below is
                // still started either way.
                if (!mainActivity.isDestroyed()) {
                    LoadingDialog.dismissLoading();
                }
                Intent intent = new Intent(mainActivity, ScanDeviceActivity_new.class);
                startActivityForResult(intent, 9029);
                babyChecker = MainActivity.getBleService();
                // The listener is added again because updateConnectionState removes it after each
                // report; the service is used here without a null check.
                babyChecker.addConnectStateListener(PhonePairingFragment.this);
            }
        }, 5000);
    }

    private void stopControlService() {
        Intent intent = new Intent(mainActivity, ControlConnService.class);
        mainActivity.stopService(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked device is stored on the fragment and the activity; names starting with "OAD "
        // stop before connecting, and data is read without a null check.
        if (requestCode == 9029 && resultCode == 2070) {
            // 选中设备
            if (mainActivity == null) {
                return;
            }

            String deviceAddress = data.getStringExtra("ScanDeviceActivity_new.DEVICE_SCANED_ADDRESS");
            String deviceName = data.getStringExtra("ScanDeviceActivity_new.MyBleDevice");
            bluetoothDevice = data.getParcelableExtra("ScanDeviceActivity_new.BLUETOOTH_DEVICE_EXTRA");
            mainActivity.setBluetoothDevice(bluetoothDevice);
            if (deviceName != null && deviceName.startsWith("OAD ")) {
                return;
            }
            Logger.error(TAG, "On Activity result");
            connectBleDevice(deviceAddress);
            scanPending = false;
        }
        // After the location settings screen, a toast appears if location is still off; otherwise
        // the Bluetooth prompt follows if Bluetooth is off.
        if (requestCode == 2355) {
            Log.e(TAG, "GPS 打开结果：" + resultCode);
            if (mainActivity != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isLocationEnabled(mainActivity)) {
                    ToastUtil.showLongToast(mainActivity, mainActivity.getString(R.string.GPS_is_not_turned_on));
                } else {
                    if (!bluetoothAdapter.isEnabled()) {
                        requestBluetoothEnable();
                    }
                }
            }
        } else if (requestCode == 1) {
            Log.e(TAG, "蓝牙 打开结果：" + resultCode);
            if (!bluetoothAdapter.isEnabled()) {
                if (mainActivity != null) {
                    ToastUtil.showLongToast(mainActivity, mainActivity.getString(R.string.Bluetooth_switch_is_not_turned_on));
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (babyChecker != null) {
            babyChecker.removeConnectStateListener(this);
        }
        // Drops a pending scan start so the scanner cannot open for a destroyed screen.
        if (scanHandler != null) {
            scanHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void updateConnectionState(boolean status) {
        Log.e(TAG, "蓝牙连接结果：" + status);
        // The loading dialog is closed on every report, even one that shows no result.
        LoadingDialog.dismissLoading();
        // Connected and bonded opens a successful phone result; connected but not bonded shows
        // nothing; disconnected opens a failed result.
        if (status) {
            if (bluetoothDevice != null && bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                mainActivity.showPairingResult(1, status, false);
            }
        } else {
            mainActivity.showPairingResult(1, status, false);
        }
        // Removing the listener after every report means only the first report after each scan is
        // handled.
        if (babyChecker != null) {
            babyChecker.removeConnectStateListener(this);
        }
    }
}

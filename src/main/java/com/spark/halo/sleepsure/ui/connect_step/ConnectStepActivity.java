/*
 * Runs a device setup wizard in which the int step, from 0 to 5, chooses which fragment fills the
 * container, and the Next and Back buttons move it one place at a time. Startup checks location,
 * Wi-Fi, Bluetooth and permissions through ConnectStepPresenter, and the presenter reports back
 * through ConnectStepCallbacks methods such as onAuthorized, setConnected and onTimeout. Step 3
 * hands off to a QR code screen, and the result code that screen returns decides whether step 4 or
 * step 5 follows. At step 5 the chosen SSID and password go out either over BLE pairing or through
 * a connecting screen, once the phone has joined a network that isTargetDevice accepts. Any
 * broadcast carrying the fixed finish action closes the activity.
 */
package com.spark.halo.sleepsure.ui.connect_step;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.BluetoothUpdateActivity;
import com.spark.halo.sleepsure.bean.WifiBean;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.ui.connect.SetupWiFiResultActivity;
import com.spark.halo.sleepsure.ui.connect.bleservice.PairBSService;
import com.spark.halo.sleepsure.ui.connect.connecting.ConnectingActivity;
import com.spark.halo.sleepsure.ui.connect.connectingble.ConnectingBLEActivity;
import com.spark.halo.sleepsure.ui.connect_step.fragment.ConnectStepHintFragment;
import com.spark.halo.sleepsure.ui.connect_step.step_one.StepOneFragment;
import com.spark.halo.sleepsure.ui.connect_step.step_two.StepTwoFragment;
import com.spark.halo.sleepsure.ui.connect_step.step_three.StepThreeFragment;
import com.spark.halo.sleepsure.ui.connect_step.step_four.StepFourFragment;
import com.spark.halo.sleepsure.ui.connect_step.step6.ConnectStepSixFragment;
import com.spark.halo.sleepsure.ui.connect_step.step7.ConnectStepSevenFragment;
import com.spark.halo.sleepsure.ui.connect_step.wifi_setup.WifiSetupFragment;
import com.spark.halo.sleepsure.ui.dialog.LoadingDialog;
import com.spark.halo.sleepsure.ui.qrcode.entercode.QRCodeActivity;
import com.spark.halo.sleepsure.utils.ActivityHelper;
import com.spark.halo.sleepsure.utils.NetworkUtils;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.ToastUtil;
import com.spark.halo.sleepsure.utils.WifiUtils;

import de.hdodenhof.circleimageview.CircleImageView;

public class ConnectStepActivity extends BluetoothUpdateActivity implements View.OnClickListener,
        ConnectStepCallbacks {

    public static final String TAG = "ConnectStepActivity";

    CircleImageView photoImage;

    ImageView batteryIcon;

    FrameLayout fragmentContainer;

    Button nextButton;

    Button backButton;

    /**
     * Wizard position from 0 to 5. onClick switches on it, checkWifiState and setConnected act
     * only at 5, and startConnecting resets it to 0 so those checks stop firing after the
     * hand-off.
     */
    int step;

    /**
     * Set when the user leaves for app settings from the permission dialog. onResume clears it
     * once both location permissions are granted, and shows the dialog again while both are still
     * denied.
     */
    boolean gotoSettingsPending = false;

    /**
     * A new transaction is begun before every replace, because a committed transaction can't be
     * committed again.
     */
    private FragmentTransaction fragmentTransaction;

    /**
     * Built once in autoLoginByToken and swapped in with replace. The steps map as welcome 0,
     * location 1, Wi-Fi select 2, password 3, QR code 4 and Wi-Fi info 5.
     */
    ConnectStepHintFragment welcomeFragment;
    StepOneFragment locationFragment;
    StepTwoFragment wifiSelectFragment;
    StepThreeFragment passwordFragment;
    StepFourFragment qrCodeFragment;
    WifiSetupFragment wifiInfoFragment;
    ConnectStepSixFragment resultFragment;
    ConnectStepSevenFragment doneFragment;

    boolean scanPending = false;
    /**
     * Null until the QR screen returns result code 190. It is passed to the connecting screen and
     * returned by both getQrCode and getDeviceSuffix.
     */
    String qrCode;

	/**
	 * Registered in onCreate and unregistered in onDestroy. Only the exact finish action closes
	 * the activity.
	 */
	BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.spark.halo.sleepsure.ui.connect_step.ConnectStepActivity.FINISH_THIS_ACTIVITY".equals(intent.getAction())) {
				finish();
			}
		}
	};

	@Override
	public IntentFilter getIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.spark.halo.sleepsure.ui.connect_step.ConnectStepActivity.FINISH_THIS_ACTIVITY");
		return intentFilter;
	}

	@Override
	public ConnectStepActivity getActivity() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_step);
        deviceManager = new ConnectStepPresenter(this, this);
        account = deviceManager.getAccountBean();
        baby = deviceManager.getBabyBean();
        ((ConnectStepPresenter) deviceManager).initBluetooth(this);
        autoLoginByToken();

        if (((ConnectStepPresenter) deviceManager).ensureLocationEnabled(this)) {
            checkWifiState();

            checkBleSupport();

            // With Bluetooth off, permissions are requested later by the request-code-0 branch of
            // onActivityResult rather than here.
            if (!isBluetoothEnabled()) {
                requestBluetoothEnable();
            } else {
                ((ConnectStepPresenter) deviceManager).requestPermissions();
            }

        }

        registerReceiver(finishReceiver, getIntentFilter());

        prefs.edit().putInt("com.spark.halo.sleepsure.PREF_PRE_ACTIVITY", 7).apply();
    }

    @Override
    protected void autoLoginByToken() {
        super.autoLoginByToken();
        photoImage = findViewById(R.id.photo_civ);
        batteryIcon = findViewById(R.id.battery_iv);
        fragmentContainer = findViewById(R.id.id_fragment_content);
        nextButton = findViewById(R.id.next_bt);
        backButton = findViewById(R.id.back_bt);
        //init fragments
        locationFragment = StepOneFragment.newInstance();
        welcomeFragment = ConnectStepHintFragment.newInstance();
        wifiSelectFragment = StepTwoFragment.newInstance();
        passwordFragment = StepThreeFragment.newInstance();
        qrCodeFragment = StepFourFragment.newInstance();
        wifiInfoFragment = WifiSetupFragment.newInstance();
        resultFragment = ConnectStepSixFragment.newInstance();
        doneFragment = ConnectStepSevenFragment.newInstance();
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace rather than add, so the container holds exactly one step fragment at a time.
        fragmentTransaction.replace(R.id.id_fragment_content, welcomeFragment);
        fragmentTransaction.commit();
        findViewById(R.id.next_bt).setOnClickListener(this);
        findViewById(R.id.back_bt).setOnClickListener(this);

        if (baby != null) {
            nameView.setText(baby.realmGet$name());
        }
        batteryIcon.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_bt:
                switch (step) {
                    // Leaving step 5 or step 4 backwards calls scanDevices(false, this). Landing
                    // on the QR step hides Back, the same as when that step is reached from the QR
                    // screen.
                    case 5:
                        step = 4;
                        fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.id_fragment_content, qrCodeFragment);
                        fragmentTransaction.commit();
                        ((ConnectStepPresenter) deviceManager).scanDevices(false, this);
                        backButton.setVisibility(View.INVISIBLE);
                        break;
                    case 4:
                        step = 3;
                        fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.id_fragment_content, passwordFragment);
                        fragmentTransaction.commit();
                        ((ConnectStepPresenter) deviceManager).scanDevices(false, this);
                        backButton.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        // Going back from the password step stops any running pair service before
                        // the Wi-Fi list is shown.
                        stopPairService();
                        step = 2;
                        fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.id_fragment_content, wifiSelectFragment);
                        fragmentTransaction.commit();
                        backButton.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        step = 1;
                        fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.id_fragment_content, locationFragment);
                        fragmentTransaction.commit();
                        backButton.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        step = 0;
                        fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.id_fragment_content, welcomeFragment);
                        fragmentTransaction.commit();
                        backButton.setVisibility(View.VISIBLE);
                        break;
                    case 0:
                        finish();
                        break;
                }
                break;
            case R.id.next_bt:
                switch (step) {
                    case 0:
                        // The dialog appears only when both fine and coarse location are denied;
                        // either one being granted lets the wizard advance.
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED
                            && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                            showLocationPermissionDialog();
                        } else {
                            step = 1;
                            fragmentTransaction = getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.id_fragment_content, locationFragment);
                            fragmentTransaction.commit();
                            backButton.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 1:
                        step = 2;
                        fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.id_fragment_content, wifiSelectFragment);
                        fragmentTransaction.commit();
                        backButton.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        step = 3;
                        fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.id_fragment_content, passwordFragment);
                        fragmentTransaction.commit();
                        backButton.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        // step stays at 3 here. onActivityResult moves it to 4 on result 190 or to
                        // 5 on result 980.
                        Intent intent = new Intent(this, QRCodeActivity.class);
                        if (baby != null) {
                            intent.putExtra("BABY_NAME_EXTRA", baby.realmGet$name());
                        }
                        startActivityForResult(intent, 6439);
                        backButton.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        step = 5;
                        fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.id_fragment_content, wifiInfoFragment);
                        fragmentTransaction.commit();
                        backButton.setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        WifiSetupFragment fragment_5 = wifiInfoFragment;
                        if (fragment_5 != null) {
                            WifiBean wifiResult = fragment_5.getWifiInfo();

                            // Checks run in order. A missing SSID, an empty one, Android's
                            // "<unknown ssid>" placeholder or the device's own network sends the
                            // user to Wi-Fi settings. An empty password comes next. Otherwise, a
                            // connectionState of 2 starts BLE connecting at once, and any other
                            // state registers the service and scans with a loading dialog.
                            if (wifiResult == null
                                    || wifiResult.getSsid().equals("")
                                    || wifiResult.getSsid().equals("<unknown ssid>")
                                    || ((ConnectStepPresenter) deviceManager).isTargetDevice(wifiResult.getSsid())) {
                                ToastUtil.showLongToast(this, "Please continue by selecting a 2.4GHz WiFi network.");
                                openWifiSettings();
                            } else if (wifiInfoFragment == null || wifiInfoFragment.getPassword().equals("")) {
                                ToastUtil.showLongToast(this, "Please enter password.");
                            } else if (PairBSService.connectionState == 2) {
                                startConnecting(true);
                            } else {
                                ((ConnectStepPresenter) deviceManager).registerService();
                                LoadingDialog.showLoading(this);
                                ((ConnectStepPresenter) deviceManager).scanDevices(true, this);
                            }
                        } else {
                            Logger.error(TAG, "fragment_5 ==null");
                        }

                        break;
                }
                break;
        }
    }

    @Override
    public void closeActivity() {
        finish();
    }

    private void openWifiSettings() {
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkWifiState(); // back from Wi-Fi settings, perhaps on the station's hotspot

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            gotoSettingsPending = false;
        }

        if (gotoSettingsPending && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            showLocationPermissionDialog();
        }
    }

    //打开gps权限结果、打开蓝牙操作结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 6439) {
            if (resultCode == 2070) {
                LoadingDialog.showLoading(this);
                String address = data.getStringExtra("ScanDeviceActivity_new.DEVICE_SCANED_ADDRESS");
                String deviceName = data.getStringExtra("ScanDeviceActivity_new.MyBleDevice");
                // A device name starting with "OAD " or a missing address stops here, before any
                // pairing starts.
                if (deviceName != null && deviceName.startsWith("OAD ")) {
                    return;
                }
                if (address == null) {
                    return;
                }
                // The pair service starts before the presenter timeout. If the timeout fires,
                // onTimeout dismisses the loading dialog and stops the service.
                startPairService(address);
                ((ConnectStepPresenter) deviceManager).startTimeout();
            } else if (resultCode == 190) {
                if (data == null) {
                    return;
                }

                this.qrCode = data.getStringExtra("QRCodeActivity.QR_CODE_EXTRA");

                step = 4;
                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.id_fragment_content, qrCodeFragment);
                fragmentTransaction.commit();
                backButton.setVisibility(View.INVISIBLE);
            } else if (resultCode == 980) {
                step = 5;
                fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.id_fragment_content, wifiInfoFragment);
                fragmentTransaction.commit();
                backButton.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == 51) {
            Log.e(TAG, "GPS " + "打开结果：" + resultCode);
            // On API 23 and above, if location is still off, the user is told so and only
            // permissions are requested. Otherwise the same Wi-Fi, Bluetooth and permission chain
            // as onCreate continues.
            if (Build.VERSION.SDK_INT >= 23 && !((ConnectStepPresenter) deviceManager).isLocationEnabled(this)) {
                showMessage(getString(R.string.GPS_is_not_turned_on));
                ((ConnectStepPresenter) deviceManager).requestPermissions();
            } else {
                checkWifiState();

                if (!isBluetoothEnabled()) {
                    requestBluetoothEnable();
                } else {
                    ((ConnectStepPresenter) deviceManager).requestPermissions();
                }

            }
        } else if (requestCode == 0) {
            Log.e(TAG, "蓝牙 " + "打开结果：" + resultCode);
            // Permissions are requested whether or not Bluetooth was turned on; only the warning
            // message depends on it.
            if (!isBluetoothEnabled()) {
                showMessage(getString(R.string.Bluetooth_switch_is_not_turned_on));
            }
            ((ConnectStepPresenter) deviceManager).requestPermissions();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver call in onCreate.
        unregisterReceiver(finishReceiver);
        ((ConnectStepPresenter) deviceManager).closeRepo();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case ActivityHelper.REQUEST_CODE:
                if (grantResults.length == ((ConnectStepPresenter) deviceManager).getAuthLevel()) {
                    for (int grantResult : grantResults) {
                        Logger.error(TAG, "Authorization status：" + grantResult);
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            showLocationPermissionDialog();
                            Logger.error(TAG, "Authorization has been denied! ! !->PermissionsResult");
                            return;
                        }
                    }
                } else {
                    Logger.info(TAG, "Authorization successful ~");
                }
                break;
            case 2908:
                // An empty result array, which Android delivers when a request is interrupted, is
                // ignored. Otherwise only the first entry decides whether the scan starts.
                if (grantResults.length <= 0) return;

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ((ConnectStepPresenter) deviceManager).scanDevices(true, this);
                } else {
                    String required_permission = getResources().getString(R.string.scan_no_required_permission);
                    showToast(required_permission);
                }
                break;
        }
    }

    /**
     * The dialog can't be cancelled and offers only the settings button. Pressing it sets
     * gotoSettingsPending, so onResume checks again on return.
     */
    private void showLocationPermissionDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Location Permission Required");
        alertDialogBuilder.setMessage("Location permission is required to scan and connect the SleepSure device. You can grant them in app settings.");
        alertDialogBuilder.setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                gotoSettingsPending = true;
                dialogInterface.cancel();
                openAppSettings();
            }
        });
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }

    private void openAppSettings() {
        Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        // No branch in onActivityResult handles request 101; the re-check happens in onResume
        // instead.
        startActivityForResult(intent, 101);
    }

    @Override
    public void startConnecting(boolean pairing) {
        this.step = 0;
        String ssid = wifiInfoFragment.getWifiInfo().getSsid();
        String pwd = wifiInfoFragment.getPassword();
        PreferenceUtil.putPreference("com.spark.halo.sleepsure.MainActivity.SHARE_PRE_STR", ssid, pwd, this);
        Intent intent = null;
        if (pairing) {
            intent = new Intent(this, ConnectingBLEActivity.class);
        } else {
            intent = new Intent(this, ConnectingActivity.class);
        }
        intent.putExtra("ConnectingActivity.TYPE_CONN_EXTRA", 2);
        intent.putExtra("ConnectingActivity.WIFI_SSID_EXTRA", ssid);
        intent.putExtra("ConnectingActivity.WIFI_PASSWROD_EXTRA", pwd);
        intent.putExtra("QRCodeActivity.QR_CODE_EXTRA", qrCode);
        startActivityForResult(intent, 6439);
    }

    @Override
    public void startPairService(String address) {
        // userDisconnect is a static flag that is false here and true in stopPairService, set
        // before each service call.
        PairBSService.userDisconnect = false;
        Intent intent = new Intent(this, PairBSService.class);
        intent.putExtra("com.spark.halo.sleepsure.MainActivity.DEVICE_ADDRESS_EXTRA_1", address);
        startService(intent);
    }

    @Override
    public void stopPairService() {
        PairBSService.userDisconnect = true;
        Intent intent = new Intent(this, PairBSService.class);
        stopService(intent);
    }

    @Override
    protected void onPaired(String address) {
        super.onPaired(address);
        ((ConnectStepPresenter) deviceManager).onConnected();
    }

    @Override
    protected void onBondCanceled() {
        super.onBondCanceled();
        stopService(new Intent(this, PairBSService.class));
        Intent intent = new Intent(ConnectStepActivity.this, SetupWiFiResultActivity.class);
        intent.putExtra("ConnectingActivity.WIFI_SSID_EXTRA", "");
        intent.putExtra("WiFiResultActivity.EXTRA_CONNECT_SUCCESS", false);
        intent.putExtra("WiFiResultFragment.IS_NO_BOND_EXTRA", true);
        startActivity(intent);
        closeActivity();
    }

    @Override
    public String getQrCode() {
        return this.qrCode;
    }

    @Override
    public void checkWifiState() {
        String wifiSSID = WifiUtils.getCurrentSsid(this);
        Logger.error(TAG, "Currently Connected wifiSSID：" + wifiSSID);
        Logger.info(TAG, "Current IP Address：" + NetworkUtils.getIpAddress(this));
        if (step != 5) return;

        if (((ConnectStepPresenter) deviceManager).isTargetDevice(wifiSSID)) {
            if (wifiInfoFragment == null) {
                ToastUtil.showLongToast(this, "error");
                return;
            }
            startConnecting(false);
        }
    }

    @Override
    public void showGpsDialog() {
        Resources res = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String open_gps = res.getString(R.string.scan_dialog_open_gps);
        String msg_ssid = res.getString(R.string.scan_dialog_msg_ssid);
        builder.setTitle(open_gps);
        builder.setMessage(msg_ssid).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, 51);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(res.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                ((ConnectStepPresenter) deviceManager).requestPermissions();
                            }
                        });
        builder.create().show();
    }

    @Override
    public String getDeviceSuffix() {
        return qrCode;
    }

    @Override
    public void saveDeviceAddress(String address) {
        startPairService(address);
    }

    @Override
    public void showUnsupported() {
        finish();
    }

    @Override
    public void showLocationDisabled() {
        showGpsDialog();
    }

    /**
     * The base station is linked: on the Wi-Fi step, its credentials go out over BLE.
     */
    @Override
    public void setConnected(boolean flag) {
        if (flag && step == 5) {
            startConnecting(true);
        }
    }

    /**
     * With location granted the current SSID can be read, so the station's hotspot is looked for.
     */
    @Override
    public void onAuthorized() {
        checkWifiState();
    }

    @Override
    public void onTimeout() {
        LoadingDialog.dismissLoading();
        stopPairService();
    }



}

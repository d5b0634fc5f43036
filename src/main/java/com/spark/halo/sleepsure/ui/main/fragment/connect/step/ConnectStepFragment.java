/*
 * Runs a six-screen setup flow for a base station, in which the int step picks which of the six
 * step layouts is visible, and onClick moves the step forward or back. Launched screens report
 * back through onActivityResult under request code 12234 and are told apart by their result code.
 * After the WiFi screen passes its checks, a BLE scan looks for a device whose advertised name
 * ends with the scanned QR code, then starts PairBSService with that device's address. Once the
 * service reports a connected and bonded device, goToConnecting passes the SSID, password and QR
 * code to the connecting screen. Permission, location-service and Bluetooth checks run on view
 * creation, on resume and before each scan, and Handler tasks drive the scan cycle and the pairing
 * and AP-list timeouts.
 */
package com.spark.halo.sleepsure.ui.main.fragment.connect.step;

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
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.bean.WifiBean;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.scan.ScanDevice;
import com.spark.halo.sleepsure.scan.ScanRecordData;
import com.spark.halo.sleepsure.scan.ScanRecordParser;
import com.spark.halo.sleepsure.ui.connect.bleservice.BleDeviceManager;
import com.spark.halo.sleepsure.ui.connect.bleservice.PairBSService;
import com.spark.halo.sleepsure.ui.connect.connecting.ConnectingActivity;
import com.spark.halo.sleepsure.ui.connect.connectingble.ConnectingBLEActivity;
import com.spark.halo.sleepsure.ui.dialog.APListDialog;
import com.spark.halo.sleepsure.ui.dialog.LoadingDialog;
import com.spark.halo.sleepsure.ui.dialog.PopUpInfoDialog;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.ui.qrcode.entercode.QRCodeActivity;
import com.spark.halo.sleepsure.utils.NetworkUtils;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.ToastUtil;
import com.spark.halo.sleepsure.utils.WifiUtils;
import com.spark.halo.sleepsure.views.FontSpan;

import com.spark.halo.sleepsure.utils.ActivityHelper;

import java.util.ArrayList;

/**
 * Registers itself as both the AP-list listener and the connect-state listener of the static
 * PairBSService. onDestroy removes both registrations, so that the service does not call into a
 * destroyed fragment.
 */
public class ConnectStepFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, PairBSService.ApListListener, BleDeviceManager.BleServiceListener{

    public static final String TAG = "b";
    private View rootView;
    MainActivity activity;
    LinearLayout step0Layout;
    LinearLayout step1Layout;
    LinearLayout step2Layout;
    LinearLayout step3Layout;
    LinearLayout step5Layout;   // WiFi 配网
    LinearLayout step4Layout;
    TextView bsShouldBeText;
    TextView ssidText;
    EditText passwordEdit;
    CheckBox showPasswordCheck;
    Button backButton;

    /**
     * Holds the current screen, 0 to 5, and matches the visible stepNLayout. A transition sets it
     * together with the six visibilities, so a change to one must be matched in the other.
     */
    int step;
    int totalSteps = 6;
    boolean flag = false;

    /**
     * Holds the SSID the user will connect with, set either from the AP list dialog (result 4912)
     * or from the phone's current WiFi on step 5. It is sent to the connecting screen and passed
     * to showWiFiResult.
     */
    String selectedSsid;

    /**
     * Holds the code returned by the QR screen (result 190). A scanned device matches only when
     * the last six characters of its name equal this value. A null value matches no device.
     */
    String qrCode;

    /**
     * Set only when a scan result matches qrCode. onConnectStateChanged and bondReceiver read its
     * bond state, so they rely on a match having happened first.
     */
    BluetoothDevice bluetoothDevice;
    /**
     * Holds the phone's current WiFi details from loadCurrentWifi. On step 5 its SSID is
     * overwritten with the text shown in ssidText before validation.
     */
    WifiBean wifiInfo;

    private ActivityHelper permissionHelper;
    boolean locationAuthorized;
    /**
     * Holds the number of permissions requested by the current requestLocationPermissions branch.
     * onRequestPermissionsResult compares it with grantResults.length.
     */
    int requiredPermissionCount;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bleScanner;

    /**
     * Set when the user leaves for app settings from the permission dialog. onResume then checks
     * the permissions again and clears the flag once both location permissions are granted.
     */
    boolean locationSettingsPending=false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The host must be MainActivity, or this cast throws ClassCastException. Its showPushNoti,
        // showGetStarted, showWiFiResult and getBabyBean are called throughout.
        activity = (MainActivity) getActivity();
        // The inflated view is kept across view recreation, so the fragment returns the same tree
        // with its current state instead of inflating a fresh one.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_connect_step, container, false);
        }

        // A reused rootView may still be attached to the old container, and a view can have only
        // one parent. Detaching it here lets the framework add it again without an
        // IllegalStateException.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        // permissionHelper must exist before requestLocationPermissions uses it, and bindViews
        // must run first so that the views loadCurrentWifi writes to are bound.
        permissionHelper = new ActivityHelper(this);
        bindViews(rootView);
        initBluetooth();
        requestLocationPermissions();
        PairBSService.addListener(this);
        return rootView;
    }

    protected void bindViews(View view) {

        // The optional "index" argument picks the starting screen further down.
        Bundle bundle = getArguments();

        step1Layout = (LinearLayout) view.findViewById(R.id.step_1_ll);
        step0Layout = (LinearLayout) view.findViewById(R.id.step_0_ll);
        step2Layout = (LinearLayout) view.findViewById(R.id.step_2_ll);
        step3Layout = (LinearLayout) view.findViewById(R.id.step_3_ll);
        step4Layout = (LinearLayout) view.findViewById(R.id.step_4_ll);
        step5Layout = (LinearLayout) view.findViewById(R.id.step_5_ll);

        bsShouldBeText = (TextView) view.findViewById(R.id.bs_should_be_tv);
        ssidText = (TextView) view.findViewById(R.id.ssid_tv);
        passwordEdit = (EditText) view.findViewById(R.id.password_et);
        showPasswordCheck = (CheckBox) view.findViewById(R.id.show_password_cb);
        backButton = (Button) view.findViewById(R.id.back_bt);

        ssidText.setOnClickListener(this);
        showPasswordCheck.setOnCheckedChangeListener(this);
        view.findViewById(R.id.ssid_more_iv).setOnClickListener(this);
        view.findViewById(R.id.next_bt).setOnClickListener(this);
        view.findViewById(R.id.back_bt).setOnClickListener(this);

        if (activity != null) {
            String shouldBe = activity.getString(R.string.Used_in_the_same_room_as_the_Sensor);
            // The font and underline spans cover characters 7 to 22. setSpan throws if the
            // localized string is shorter than 23 characters, so each translation must be at least
            // that long.
            SpannableString styledString = new SpannableString(shouldBe);
            //获取APK中assets下的字体
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/HurmeGeometricSans4 Bold.otf");
            //开始索引是包含的，截止索引是不包含的，要想设置全部就是（0,text.length）
            styledString.setSpan(new FontSpan(shouldBe, tf),
                    7, 23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            //下划线
            styledString.setSpan(new UnderlineSpan(), 7, 23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            bsShouldBeText.setText(styledString);
        }

        if (bundle != null) {
            // A missing "index" gives -1 and falls into the last branch, showing step 0. Indexes 0
            // to 3 show the step one higher than the index. Index 4 opens the QR code screen
            // instead of changing layouts. Index 5 shows the WiFi layout at step 5.
            // Without arguments, step stays 0 and the layouts keep their XML visibility.
            step = bundle.getInt("index", -1);
            if (step == 0) {
                step = 1;
                step0Layout.setVisibility(View.GONE);
                step1Layout.setVisibility(View.VISIBLE);
                step2Layout.setVisibility(View.GONE);
                step3Layout.setVisibility(View.GONE);
                step4Layout.setVisibility(View.GONE);
                step5Layout.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
            } else if (step == 1) {
                step = 2;
                step0Layout.setVisibility(View.GONE);
                step1Layout.setVisibility(View.GONE);
                step2Layout.setVisibility(View.VISIBLE);
                step3Layout.setVisibility(View.GONE);
                step4Layout.setVisibility(View.GONE);
                step5Layout.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
            } else if (step == 2) {
                step = 3;
                step0Layout.setVisibility(View.GONE);
                step1Layout.setVisibility(View.GONE);
                step2Layout.setVisibility(View.GONE);
                step3Layout.setVisibility(View.VISIBLE);
                step4Layout.setVisibility(View.GONE);
                step5Layout.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
            } else if (step == 3) {
                step = 4;
                step0Layout.setVisibility(View.GONE);
                step1Layout.setVisibility(View.GONE);
                step2Layout.setVisibility(View.GONE);
                step3Layout.setVisibility(View.GONE);
                step4Layout.setVisibility(View.VISIBLE);
                step5Layout.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
            } else if (step == 4) {
                // The step is left at 4 and the XML visibilities stay until the QR screen returns
                // result 190, which shows the step-4 layout. Request code 12234 routes that result
                // back to this fragment.
                Intent intent = new Intent(activity, QRCodeActivity.class);
                intent.putExtra("BABY_NAME_EXTRA", activity.getBabyBean().realmGet$name());
                intent.putExtra("ConnectingActivity.IS_FRAGMENT_CONN", true);
                startActivityForResult(intent, 12234);
            } else if (step == 5) {
                step = 5;
                step0Layout.setVisibility(View.GONE);
                step1Layout.setVisibility(View.GONE);
                step2Layout.setVisibility(View.GONE);
                step3Layout.setVisibility(View.GONE);
                step4Layout.setVisibility(View.GONE);
                step5Layout.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
                Log.e(TAG, "跳转配网步骤第三步！");
                // Asking again now that step is 5 lets the onGranted callback's loadCurrentWifi
                // fill the SSID and its saved password into the WiFi screen.
                requestLocationPermissions();
            } else {
                step = 0;
                step0Layout.setVisibility(View.VISIBLE);
                step1Layout.setVisibility(View.GONE);
                step2Layout.setVisibility(View.GONE);
                step3Layout.setVisibility(View.GONE);
                step4Layout.setVisibility(View.GONE);
                step5Layout.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
            }
        }

        // Makes the password field match the checkbox's restored state when the view is created,
        // just as onCheckedChanged does when the box is toggled.
        if (showPasswordCheck.isChecked()) {
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // Puts the cursor after any existing text in the password field.
        passwordEdit.setSelection(passwordEdit.getText().length());
    }

    @Override
    public void onClick(View v) {
        // Back moves the step down one and next moves it up one. Step 3 next, step 4 next and step
        // 5 next also launch work instead of only changing the layout.
        switch (v.getId()) {
            case R.id.ssid_more_iv:
                requestApList();
                break;
            case R.id.back_bt:
                // Leaving the WiFi screen stops any BLE scan that its next button started.
                if (step == 5) {
                    step = 4;
                    step0Layout.setVisibility(View.GONE);
                    step1Layout.setVisibility(View.GONE);
                    step2Layout.setVisibility(View.GONE);
                    step3Layout.setVisibility(View.GONE);
                    step4Layout.setVisibility(View.VISIBLE);
                    step5Layout.setVisibility(View.GONE);
                    // Step 4 is shown with the back button hidden, both here and after a QR
                    // result.
                    backButton.setVisibility(View.INVISIBLE);
                    // This clears only the scanning flag and stops the scanner. A stopScanTask
                    // still posted on scanHandler will see scanning as false when it runs and
                    // start a new scan, so callers that want the cycle over also clear
                    // scanHandler.
                    setScanning(false);
                } else if (step == 4) {
                    step = 3;
                    step0Layout.setVisibility(View.GONE);
                    step1Layout.setVisibility(View.GONE);
                    step2Layout.setVisibility(View.GONE);
                    step3Layout.setVisibility(View.VISIBLE);
                    step4Layout.setVisibility(View.GONE);
                    step5Layout.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                    setScanning(false);
                } else if (step == 3) {
                    // Going back from step 3 stops the pairing service and sets userDisconnect, so
                    // that a session from an earlier attempt does not stay open.
                    stopPairService();
                    step = 2;
                    step0Layout.setVisibility(View.GONE);
                    step1Layout.setVisibility(View.GONE);
                    step2Layout.setVisibility(View.VISIBLE);
                    step3Layout.setVisibility(View.GONE);
                    step4Layout.setVisibility(View.GONE);
                    step5Layout.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                } else if (step == 2) {
                    step = 1;
                    step0Layout.setVisibility(View.GONE);
                    step1Layout.setVisibility(View.VISIBLE);
                    step2Layout.setVisibility(View.GONE);
                    step3Layout.setVisibility(View.GONE);
                    step4Layout.setVisibility(View.GONE);
                    step5Layout.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                } else if (step == 1) {
                    step = 0;
                    step0Layout.setVisibility(View.VISIBLE);
                    step1Layout.setVisibility(View.GONE);
                    step2Layout.setVisibility(View.GONE);
                    step3Layout.setVisibility(View.GONE);
                    step4Layout.setVisibility(View.GONE);
                    step5Layout.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                } else if (step == 0) {
                    // Above API 32, going back from step 0 returns to the push-notification step;
                    // older versions return to Get Started.
                    if (Build.VERSION.SDK_INT > 32) {
                        activity.showPushNoti();
                    } else {
                        activity.showGetStarted();
                    }
                }
                break;
            case R.id.next_bt:
                Log.e(TAG, "点击跳转配网步骤：" + step);
                // Step 0 needs at least one location permission. Only when both fine and coarse
                // are denied does it show the settings dialog and stay on this step.
                if (step == 0) {
                    if (ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED &&
                            ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                        showLocationPermissionDialog();
                        return;
                    }
                    step = 1;
                    step0Layout.setVisibility(View.GONE);
                    step1Layout.setVisibility(View.VISIBLE);
                    step2Layout.setVisibility(View.GONE);
                    step3Layout.setVisibility(View.GONE);
                    step4Layout.setVisibility(View.GONE);
                    step5Layout.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                } else if (step == 1) {
                    step = 2;
                    step0Layout.setVisibility(View.GONE);
                    step1Layout.setVisibility(View.GONE);
                    step2Layout.setVisibility(View.VISIBLE);
                    step3Layout.setVisibility(View.GONE);
                    step4Layout.setVisibility(View.GONE);
                    step5Layout.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                } else if (step == 2) {
                    step = 3;
                    step0Layout.setVisibility(View.GONE);
                    step1Layout.setVisibility(View.GONE);
                    step2Layout.setVisibility(View.GONE);
                    step3Layout.setVisibility(View.VISIBLE);
                    step4Layout.setVisibility(View.GONE);
                    step5Layout.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                } else if (step == 3) {
                    // The step does not change here. The QR screen's result 190 sets step 4 in
                    // onActivityResult.
                    Intent intent = new Intent(activity, QRCodeActivity.class);
                    intent.putExtra("BABY_NAME_EXTRA", activity.getBabyBean().realmGet$name());
                    intent.putExtra("ConnectingActivity.IS_FRAGMENT_CONN", true);
                    startActivityForResult(intent, 12234);
                } else if (step == 4) {
                    // The step is set to 5 before requestLocationPermissions, because
                    // loadCurrentWifi fills the SSID and password fields only when step equals 5.
                    step = 5;
                    step0Layout.setVisibility(View.GONE);
                    step1Layout.setVisibility(View.GONE);
                    step2Layout.setVisibility(View.GONE);
                    step3Layout.setVisibility(View.GONE);
                    step4Layout.setVisibility(View.GONE);
                    step5Layout.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.VISIBLE);
                    Log.e(TAG, "跳转配网步骤第三步！");
                    requestLocationPermissions();
                } else if (step == 5) {
                    // The SSID the user sees, whether picked from the AP list or loaded from the
                    // current connection, replaces the one detected earlier.
                    if (wifiInfo != null) {
                        wifiInfo.setSsid(ssidText.getText().toString());
                    }
                    // Rejects a missing or empty SSID, and rejects "<unknown ssid>", the value
                    // Android reports when the SSID is hidden from the app. It also rejects SSIDs
                    // that isSleepSureAp matches, then sends the user to the WiFi settings.
                    if (wifiInfo == null
                            || wifiInfo.getSsid().equals("")
                            || wifiInfo.getSsid().equals("<unknown ssid>")
                            || isSleepSureAp(wifiInfo.getSsid())) {
                        ToastUtil.showLongToast(activity, "Please continue by selecting a 2.4GHz WiFi network.");
                        openWifiSettings();
                        return;
                    }
                    // An empty password is refused; any non-empty value is accepted without
                    // further checks.
                    if (passwordEdit.getText().toString().equals("")) {
                        ToastUtil.showLongToast(activity, "Please enter password.");
                        return;
                    }

                    // A connectionState of 2 means the service is already connected, so the scan
                    // is skipped. Otherwise the fragment waits for onConnectStateChanged(2) after
                    // the scan has found the device and started the service.
                    if (PairBSService.connectionState == 2) {
                        goToConnecting(true);
                    } else {
                        // The listener is registered before the scan starts, so that a state
                        // change caused by the scan match reaches onConnectStateChanged.
                        PairBSService.addConnectStateListener(this);
                        LoadingDialog.showLoading(activity);
                        setScanning(true);
                    }
                }
                break;
            case R.id.more_info_bt:
                // Request code 1 is also used for the Bluetooth-enable request, so the result of
                // this popup also runs the Bluetooth check in onActivityResult.
                startActivityForResult(new Intent(activity, PopUpInfoDialog.class).putExtra("PopUpInfoDialog.POP_UP_TYPE_EXTRA", 11), 1);
                break;
        }
    }

    /**
     * Matches SSIDs containing either marker substring. step 5 refuses such a network and opens
     * the WiFi settings.
     */
    private boolean isSleepSureAp(String ssid) {
        return ssid.contains("SleepSure") || ssid.contains("Baby_Care_AP");
    }

    private void openWifiSettings() {
        // This action string equals Settings.ACTION_WIFI_SETTINGS. The screen is opened without
        // asking for a result.
        startActivity(new Intent("android.settings.WIFI_SETTINGS"));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Detects the status of the Bluetooth and location switches
        if (Build.VERSION.SDK_INT >= 23 && !isLocationEnabled(activity)) {
            showGpsDialog(activity);
        } else if (!bluetoothAdapter.isEnabled()) {
            requestBluetoothEnable();
        }

        // To detect runtime location permissions
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            // Both permissions are granted, so there is nothing left to wait for from the settings
            // screen.
            locationSettingsPending = false;
        }

        // The dialog opens again only when the user came back from settings with both location
        // permissions still denied. A partial grant leaves the flag set and shows no dialog.
        if (locationSettingsPending && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED){
            showLocationPermissionDialog();
        }
    }

    protected void requestBluetoothEnable() {

        // On API 31 and above, enabling Bluetooth needs BLUETOOTH_CONNECT. The request goes
        // through ActivityCompat on the activity with code 2, so the result is delivered to the
        // activity, and the enable prompt waits for a later call.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED && Build.VERSION.SDK_INT >= 31) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 2);
            return;
        }
        // The system enable dialog returns under request code 1, where onActivityResult shows a
        // toast if Bluetooth is still off.
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 12234 is shared by the QR screen, the AP list dialog and both connecting
        // activities. Each branch below handles one result code those screens return.
        if (requestCode == 12234) {
            // Result 3891 carries the connection outcome from a connecting screen and hands it,
            // with selectedSsid, to the activity's WiFi result screen.
            if (resultCode == 3891) {
                if (data == null) {
                    return;
                }

                boolean connectSuccess = data.getBooleanExtra("WiFiResultActivity.EXTRA_CONNECT_SUCCESS", false);
                boolean isNoBond = data.getBooleanExtra("WiFiResultFragment.IS_NO_BOND_EXTRA", false);
                Logger.error(TAG, "ConnectStepFragment：" + connectSuccess);

                activity.showWiFiResult(selectedSsid, connectSuccess, isNoBond);
            } else if (resultCode == 2070) {
                // The loading dialog is shown before the checks below, so on the early returns it
                // stays on screen until something else dismisses it.
                LoadingDialog.showLoading(activity);
                String deviceAddress = data.getStringExtra("ScanDeviceActivity_new.DEVICE_SCANED_ADDRESS");
                String deviceName = data.getStringExtra("ScanDeviceActivity_new.MyBleDevice");
                // Names starting with "OAD " are ignored here, as in the scan filter.
                if (deviceName != null && deviceName.startsWith("OAD ")) {
                    return;
                }
                // Pass the device address to the pairing service
                PairBSService.userDisconnect = false;
                Intent intent = new Intent(activity, PairBSService.class);
                if (deviceAddress == null) {
                    return;
                }
                // Passes the device address to PairBSService under the same extra key the
                // scan-match path uses.
                intent.putExtra("com.spark.halo.sleepsure.MainActivity.DEVICE_ADDRESS_EXTRA_1", deviceAddress);
                activity.startService(intent);
                // Starts the same 40-second pairing timeout as the scan-match path. onPairSuccess
                // and a disconnect cancel it.
                pairHandler.postDelayed(connectTimeoutTask, 40000);
            } else if (resultCode == 190) {
                // QR code scanned
                if (data == null) {
                    return;
                }
                // If this extra is missing, qrCode becomes null and no scan result can match it.
                qrCode = data.getStringExtra("QRCodeActivity.QR_CODE_EXTRA");

                step = 4;
                step0Layout.setVisibility(View.GONE);
                step1Layout.setVisibility(View.GONE);
                step2Layout.setVisibility(View.GONE);
                step3Layout.setVisibility(View.GONE);
                step4Layout.setVisibility(View.VISIBLE);
                step5Layout.setVisibility(View.GONE);
                // Step 4 is shown with the back button hidden, as in the step-5 back path.
                backButton.setVisibility(View.INVISIBLE);
            } else if (resultCode == 4912) {
                Log.e(TAG, "点击了AP list！");
                if (data != null) {
                    // Result 4912 returns the AP chosen in APListDialog. It becomes selectedSsid,
                    // and the password saved for that SSID, if any, is loaded into the field.
                    selectedSsid = data.getStringExtra("APListDialog.SELECTED_AP_EXTRA");
                    Log.e(TAG, "点击了AP:" + selectedSsid);
                    ssidText.setText(selectedSsid);
                    loadSavedPassword(selectedSsid);
                }

            } else if (resultCode == 980) {
                Log.e(TAG, "配网时基站返回了错误！！！");
                // Result 980 returns the user to the WiFi screen so that the credentials can be
                // entered again.
                step = 5;
                step0Layout.setVisibility(View.GONE);
                step1Layout.setVisibility(View.GONE);
                step2Layout.setVisibility(View.GONE);
                step3Layout.setVisibility(View.GONE);
                step4Layout.setVisibility(View.GONE);
                step5Layout.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
            }

        } else if (requestCode == 2355) {         //位置信息开关
            // Code 2355 is the one showGpsDialog passes when it opens the location settings. After
            // location, Bluetooth is checked too.
            Log.e(TAG, "GPS 打开结果：" + resultCode);
            if (activity != null) {
                if (Build.VERSION.SDK_INT >= 23) {
                    if (!isLocationEnabled(activity)) {
                        ToastUtil.showLongToast(activity, activity.getString(R.string.GPS_is_not_turned_on));
                        return;
                    }
                }
                // Only reached when location is on, or on API levels below 23 where location is
                // not checked here.
                if (!bluetoothAdapter.isEnabled()) {
                    ToastUtil.showLongToast(activity, activity.getString(R.string.Bluetooth_switch_is_not_turned_on));
                }
            }
        } else if (requestCode == 1) {        //Bluetooth switch
            Log.e(TAG, "蓝牙 打开结果：" + resultCode);
            // Also runs for the info popup's result, because that popup shares request code 1.
            if (!bluetoothAdapter.isEnabled()) {
                if (activity != null) {
                    ToastUtil.showLongToast(activity, activity.getString(R.string.Bluetooth_switch_is_not_turned_on));
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending pairing timeout, the AP-list timeout and the scan cycle tasks, so
        // that none of them runs against a destroyed fragment.
        pairHandler.removeCallbacksAndMessages(null);
        apListHandler.removeCallbacksAndMessages(null);
        // The scan cycle ends with the fragment.
        scanHandler.removeCallbacksAndMessages(null);
        // Stops a scan that is still running, because the scanner would otherwise keep delivering
        // results to scanCallback.
        if (scanning) {
            setScanning(false);
        }
        // Removes both registrations made in onClick and onCreateView.
        PairBSService.removeConnectStateListener(this);
        PairBSService.removeListener(this);
    }

    // Requests a list of APs from the base station
    public void requestApList() {
        // Arms a timeout of 8 × 4000 = 32000 ms, that is 32 seconds, then asks PairBSService by
        // broadcast to have the base station list its access points. The answer comes back through
        // onApListReceived.
        Log.e(TAG, "通知基站扫描AP列表");
        // start count down timeout
        apScanCancelled = false;
        // Clearing apScanCancelled and setting apScanPending marks this request as the one that
        // onApListReceived should accept.
        apScanPending = true;
        apListHandler.postDelayed(apListTimeoutTask, 8 * 4000);
        LoadingDialog.showLoading(activity, false);
        Intent intent = new Intent("PairBSService.GET_AP_LIST");
        activity.sendBroadcast(intent);
    }

    //The following code is to scan and pair the base station's Bluetooth

    private BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            // Requires the broadcast to carry extras, because keySet is read without a null check.
            Object[] lstName = bundle.keySet().toArray();

            // Logs all extras of the broadcast.
            for (int i = 0; i < lstName.length; i++) {
                String keyName = lstName[i].toString();
                Log.e(keyName, String.valueOf(bundle.get(keyName)));
            }
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                if (Build.VERSION.SDK_INT > 30 && ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // Reads the bond state of the matched device field rather than the device in the
                // intent, so the state reported is always that of the device found by the scan.
                switch (bluetoothDevice.getBondState()) {
                    case BluetoothDevice.BOND_BONDING:
                        Log.d(TAG, "正在配对......");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Log.d(TAG, "完成配对");
                        LoadingDialog.dismissLoading();
                        // When bonding completes, the flow goes on through onPairSuccess, the same
                        // path as a connected state on an already bonded device.
                        onPairSuccess();
                        break;
                    case BluetoothDevice.BOND_NONE:
                        Log.d(TAG, "取消配对");
                        // A failed or cancelled bond stops the pairing timeout and shows the WiFi
                        // result screen as a failure with isNoBond set to true.
                        pairHandler.removeCallbacksAndMessages(null);
                        activity.showWiFiResult(selectedSsid, false, true);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Runs connectTimeoutTask. The fragment clears it on success, on disconnect, on a failed bond
     * and in onDestroy.
     */
    Handler pairHandler = new Handler();
    Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Sets the shared userDisconnect flag before stopping the service, in the same order
            // stopPairService uses.
            PairBSService.userDisconnect = true;
            ToastUtil.showLongToast(activity, "Connection timed out");
            LoadingDialog.dismissLoading();
            Intent intent = new Intent(activity, PairBSService.class);
            activity.stopService(intent);
        }
    };

    /**
     * Keeps a copy of the last accepted AP list. The dialog is sent the received list itself.
     */
    ArrayList<String> apList = new ArrayList<>();

    Handler apListHandler = new Handler();
    /**
     * apScanCancelled is set when the 32-second timeout fires, and apScanPending is true from a
     * request until its list is accepted or timed out.
     */
    boolean apScanCancelled;
    boolean apScanPending;
    Runnable apListTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Late AP lists are dropped: no scan waits for them (apScanPending) until the next
            // request, which also resets this flag.
            apScanCancelled = true;
            apScanPending = false;
            LoadingDialog.dismissLoading();
            if (activity != null)
                Toast.makeText(activity, "Something went wrong, please try again later.!", Toast.LENGTH_LONG).show();
        }
    };

    // 蓝牙扫描配对过程：
    // 1、扫描基站BLE，建立连接
    // 2、连接成功后，安卓设备配对基站

    private void initBluetooth() {
        // Without BLE support or a Bluetooth adapter the host activity is finished, since nothing
        // in this flow can work.
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            ToastUtil.showShortToast(activity, getString(R.string.ble_not_supported));
            activity.finish();
            return;
        }

        // The adapter is read once here. setScanning calls this again if the adapter is still null
        // when a scan starts.
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            ToastUtil.showShortToast(activity, getString(R.string.error_bluetooth_not_supported));
            activity.finish();
            return;
        }

        // getBluetoothLeScanner returns null while Bluetooth is off; a scan started later fetches
        // it again.
        bleScanner = bluetoothAdapter.getBluetoothLeScanner();
    }

    /**
     * True while a scan started by setScanning(true) is meant to be running. stopScanTask reads it
     * to decide whether to stop or restart.
     */
    private boolean scanning;
    /**
     * Alternates between stopping and restarting the scan. setScanning(true) posts this task after
     * 20 s; it stops the scan and posts itself again after 5 s; that run finds scanning false and
     * calls setScanning(true), so the device scans 20 s out of every 25 s until scanHandler is
     * cleared.
     */
    Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            if (scanning) {
                scanning = false;
                // If the scan permission has been revoked, the flag is cleared and nothing is
                // posted again, which ends the cycle.
                if (Build.VERSION.SDK_INT > 30 && ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                if (bleScanner != null) {
                    bleScanner.stopScan(scanCallback);
                }
                scanHandler.postDelayed(this, 5000);
            } else {
                // Restarts through setScanning, so the permission checks run again and a new
                // 20-second stop task is posted.
                setScanning(true);
            }

        }
    };
    private Handler scanHandler = new Handler();
    @SuppressLint("NewApi")
    private void setScanning(boolean start) {

        // On API 31 and above a scan needs fine location, BLUETOOTH_SCAN and BLUETOOTH_CONNECT.
        // Earlier versions need only fine location.
        if (Build.VERSION.SDK_INT > 30) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                // The request with code 34 is made only when no rationale is due. When a rationale
                // is due, the method returns without scanning and without asking. A grant leads
                // onRequestPermissionsResult to call setScanning(true).
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.BLUETOOTH_SCAN)) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT}, 34);
                }
                return;
            }
        } else {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            34);
                }
                return;
            }
        }

        // On start, the 20-second stop task is posted and the flag set before the background
        // thread runs, so a permission failure inside the thread still leaves the cycle in place.
        if (start) {
            // Stops scanning after 20 seconds.
            scanHandler.postDelayed(stopScanTask, 20 * 1000);
            scanning = true;
            // The scanner is fetched and started off the UI thread. Results arrive on
            // scanCallback.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (bluetoothAdapter == null) {
                        initBluetooth();
                    }
                    // The scanner is null while Bluetooth is off, so it is fetched again here,
                    // once the adapter may have been turned on.
                    if (bleScanner == null) {
                        bleScanner = bluetoothAdapter.getBluetoothLeScanner();
                        if (bleScanner == null) return; // Bluetooth is still off
                    }
                    if (Build.VERSION.SDK_INT > 30 && ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    bleScanner.startScan(scanCallback);
                }
            }).start();

            Log.i(TAG, "scanCallback:" + scanCallback.toString());

        } else {
            // Stopping does not remove stopScanTask from scanHandler; the callers that end the
            // cycle clear scanHandler themselves.
            scanning = false;
            if (bleScanner != null) {
                bleScanner.stopScan(scanCallback);
            }
        }

    }

    /**
     * Filters advertisements down to the single device whose name suffix equals qrCode, then
     * starts PairBSService with that device's address.
     */
    private ScanCallback scanCallback = new ScanCallback() {            //BLE scanning callback interface
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();

            // Without BLUETOOTH_CONNECT on API 31 and above, getName cannot be called, so every
            // result is dropped.
            if (Build.VERSION.SDK_INT > 30 && ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            //Gets the device name
            String deviceName = device.getName();
            //Get the Mac address of the device
            String deviceHardwareAddress = device.getAddress();  // MAC address

            //Parse the name from the scan record
            if (deviceName == null) {
                // If the device has no cached name, the name is parsed from the raw advertisement.
                // A parse failure is only logged, which leaves the name null so the filter below
                // drops the result.
                try {
                    ScanRecordData scanRecordParser = ScanRecordParser.parse(result.getScanRecord().getBytes());
                    deviceName = scanRecordParser.getName();
                } catch (Exception e) {
                    Logger.error(TAG, e.toString());
                    e.printStackTrace();
                }
            }
            Log.i(TAG, "deviceName:" + deviceName);

            // Results without a name or address, and those whose names start with "OAD " or "Dfu",
            // are dropped before the name check.
            if (deviceName == null || deviceHardwareAddress == null || deviceName.startsWith("OAD ") || deviceName.startsWith("Dfu")) {
                return;
            }

            // The required marker is 11 characters long, so any name that passes this check is
            // long enough for the six-character substring below.
            if (!deviceName.contains("SleepSureBS")) {
                return;
            }

            //Get the last six characters of the device name
            String nameCode = deviceName.substring(deviceName.length() - 6);
            // For example, a 17-character name yields substring(11), its last six characters. A
            // suffix that matches qrCode exactly is the only one accepted.
            Log.i(TAG, "deviceName:" + deviceName + "    nameCode:" + nameCode + "    qrCode:" + qrCode);
            Log.i(TAG, "nameCode.equals(qrCode):" + nameCode.equals(qrCode));
            //Compare the last six characters of the device name with the scanned QR code
            if (nameCode.equals(qrCode)) {
                //Stop scanning
                setScanning(false);
                // The scan stops and its cycle is cleared before pairing starts, so stopScanTask
                // cannot start a new scan during the connection.
                scanHandler.removeCallbacksAndMessages(null);     //Remove the stop scan task that has been delayed

                new ScanDevice(deviceName, deviceHardwareAddress, result.getRssi());

                // Stored before the service starts, because onConnectStateChanged and bondReceiver
                // read its bond state.
                bluetoothDevice = device;

                // Pass the device address to the pairing service
                PairBSService.userDisconnect = false;
                Intent intent = new Intent(activity, PairBSService.class);
                intent.putExtra("com.spark.halo.sleepsure.MainActivity.DEVICE_ADDRESS_EXTRA_1", deviceHardwareAddress);
                activity.startService(intent);
                // If no connected-and-bonded state arrives within 40 s, connectTimeoutTask stops
                // the service and shows a timeout toast.
                pairHandler.postDelayed(connectTimeoutTask, 40000);

            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    /**
     * Counts location as on when either the GPS provider or the network provider is enabled.
     */
    public final boolean isLocationEnabled(Context context){
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        //GPS定位
        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        //网络定位
        boolean isNetEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return isGpsEnabled || isNetEnabled;
    }

    /**
     * Static and driven by the activity passed in, so the settings screen is opened by that
     * activity under code 2355, not by the fragment.
     */
    public static void showGpsDialog(final Activity activity) {
        final Resources resources = activity.getResources();
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        String Title = resources.getString(R.string.scan_dialog_open_gps);
        String Message = resources.getString(R.string.scan_dialog_msg);
        dialog.setTitle(Title);
        dialog.setMessage(Message);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // 转到手机设置界面，用户设置GPS
                activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 2355);
                // The settings screen is opened before the dialog is dismissed, and the dialog
                // captures the activity it uses.
                dialogInterface.dismiss();
            }
        });
        // Cancel closes the dialog only. The next onResume shows it again while location stays
        // off.
        dialog.setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        dialog.create().show();
    }

    /**
     * Asks for the permissions this API level needs for WiFi and BLE access. When they are
     * granted, loadCurrentWifi reads the current network, and a denial shows a toast.
     */
    private void requestLocationPermissions() {
        if (Build.VERSION.SDK_INT > 30) {
            // On API 31 and above, BLUETOOTH_SCAN and BLUETOOTH_CONNECT are asked for along with
            // both location permissions.
            requiredPermissionCount = 5;
            permissionHelper.withPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
                    .onGranted(new Runnable() {
                        @Override
                        public void run() {
                            locationAuthorized = true;
                            Logger.info(TAG, "Authorized");
                            // Reading the current SSID depends on these location grants, which is
                            // why this runs only from onGranted.
                            loadCurrentWifi();
                        }
                    })
                    .onDenied(new Runnable() {
                        @Override
                        public void run() {
                            onPermissionDenied();
                        }
                    })
                    .onNeverAskAgain(new Runnable() {
                        @Override
                        public void run() {
                            onPermissionNeverAskAgain();
                        }
                    }).request();
        } else if (Build.VERSION.SDK_INT >= 29) {
            // On API 29 and 30, fine and coarse location are requested.
            requiredPermissionCount = 2;
            permissionHelper.withPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    .onGranted(new Runnable() {
                        @Override
                        public void run() {
                            locationAuthorized = true;
                            Logger.info(TAG, "Authorized");
                            loadCurrentWifi();
                        }
                    })
                    .onDenied(new Runnable() {
                        @Override
                        public void run() {
                            onPermissionDenied();
                        }
                    })
                    .onNeverAskAgain(new Runnable() {
                        @Override
                        public void run() {
                            onPermissionNeverAskAgain();
                        }
                    }).request();
        } else {
            // Below API 29, only fine location is requested.
            requiredPermissionCount = 1;
            permissionHelper.withPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
                    .onGranted(new Runnable() {
                        @Override
                        public void run() {
                            locationAuthorized = true;
                            Logger.info(TAG, "Authorized");
                            loadCurrentWifi();
                        }
                    })
                    .onDenied(new Runnable() {
                        @Override
                        public void run() {
                            onPermissionDenied();
                        }
                    })
                    .onNeverAskAgain(new Runnable() {
                        @Override
                        public void run() {
                            onPermissionNeverAskAgain();
                        }
                    }).request();
        }
    }

    /**
     * The denied and never-ask-again cases show the same toast; only the log text differs.
     */
    private void onPermissionDenied() {
        ToastUtil.showShortToast(activity, getString(R.string.scan_no_required_permission));
        Logger.error(TAG, "Authorization Denied！！！->onDenied");
    }

    private void onPermissionNeverAskAgain() {
        ToastUtil.showShortToast(activity, getString(R.string.scan_no_required_permission));
        Logger.error(TAG, "Authorization Denied！！！->onNeverAskAgain");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Code 34 comes from setScanning. grantResults[0] refers to ACCESS_FINE_LOCATION, the
            // first permission in both of its request arrays, so only that grant decides whether
            // the scan restarts.
            case 34: {
                // If the returned authorization result is empty, it is interpreted as a denied authorization request.
                if (grantResults.length <= 0) {
                    return;
                }
                // If the authorization request is successful, the authorization will result in GRANTED.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setScanning(true);
                } else {
                    ToastUtil.showShortToast(activity, getString(R.string.scan_no_required_permission));
                }
                return;
            }
            // When the result length equals requiredPermissionCount, any denial opens the settings
            // dialog and the loop stops at the first one. Results of any other length are logged
            // as successful without being checked.
            case ActivityHelper.REQUEST_CODE: {
                if (grantResults.length == requiredPermissionCount) {
                    boolean authorized = true;
                    for (int i : grantResults) {
                        if (i != PackageManager.PERMISSION_GRANTED) {
                            if (activity != null) {
                                showLocationPermissionDialog();
                            }
                            Logger.error(TAG, "Authorization Denied！！！->PermissionsResult");
                            authorized = false;
                            break;
                        }
                    }
                    if (authorized) {
                        Logger.info(TAG, "Authorization successful ~");
                    }
                    return;
                } else {
                    Logger.info(TAG, "Authorization successful ~");
                }
                return;
            }
        }
    }

    /**
     * The dialog has no cancel button and setCancelable(false) blocks dismissal, so the only way
     * out is through the app settings screen.
     */
    private void showLocationPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Location Permission Required");
        builder.setMessage("Location permission is required to scan and connect the SleepSure device. You can grant them in app settings.");
        builder.setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The flag is set before leaving, so that onResume checks the permissions again
                // when the user comes back.
                locationSettingsPending = true;
                dialog.cancel();
                openAppSettings();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        // No branch in onActivityResult handles code 101; the return from settings is handled by
        // the locationSettingsPending check in onResume.
        startActivityForResult(intent, 101);
    }

    /**
     * Stores the phone's current WiFi details, so that step 5's next button has a wifiInfo to
     * check. The SSID and saved password are shown, and selectedSsid set, only on step 5.
     */
    private void loadCurrentWifi() {
        wifiInfo = WifiUtils.getWifiDetails(activity);
        String ssid = wifiInfo.getSsid();
        Logger.error(TAG, "Currently connected wifiSSID：" + ssid);
        String localAddress = NetworkUtils.getIpAddress(activity);
        Logger.info(TAG, "Current IP Address：" + localAddress);
        if (step == 5) {
            ssidText.setText(ssid);
            loadSavedPassword(ssid);
            selectedSsid = ssid;
        }
    }

    /**
     * Saves the password under the SSID as its key, so that loadSavedPassword can restore it next
     * time. It then opens the BLE or WiFi connecting screen; every caller here passes true.
     */
    public void goToConnecting(boolean isConnectBLE) {
        // Resets the step to 0 without changing the layouts, so a later back or next press works
        // from step 0 whatever screen is still visible.
        step = 0;
        String password = passwordEdit.getText().toString();
        // save ssid/password to cache, to use in connecting screen
        PreferenceUtil.putPreference("com.spark.halo.sleepsure.MainActivity.SHARE_PRE_STR", selectedSsid, password, activity);

        Intent intent;
        if (isConnectBLE) {
            intent = new Intent(activity, ConnectingBLEActivity.class);
        } else {
            intent = new Intent(activity, ConnectingActivity.class);
        }
        // The connecting screen receives SSID, password and QR code, and the fragment flag marks
        // it as started from here. Its result code, 3891 or 980, comes back under 12234.
        intent.putExtra("ConnectingActivity.TYPE_CONN_EXTRA", 2);
        intent.putExtra("ConnectingActivity.WIFI_SSID_EXTRA", selectedSsid);
        intent.putExtra("ConnectingActivity.WIFI_PASSWROD_EXTRA", password);
        intent.putExtra("QRCodeActivity.QR_CODE_EXTRA", qrCode);
        intent.putExtra("ConnectingActivity.IS_FRAGMENT_CONN", true);
        startActivityForResult(intent, 12234);
    }

    /**
     * Clears the field when no password is stored for this SSID, so the password of a previously
     * chosen network is not carried over.
     */
    public void loadSavedPassword(String ssid) {
        String password = (String) PreferenceUtil
                .getPreference("com.spark.halo.sleepsure.MainActivity.SHARE_PRE_STR", ssid, activity);
        if (password != null) {
            passwordEdit.setText(password);
        } else {
            passwordEdit.setText("");
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The transformation is swapped between plain and masked text, then the cursor is moved
        // back to the end of the password.
        if (buttonView.getId() == R.id.show_password_cb) {
            if (isChecked) {
                passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            passwordEdit.setSelection(passwordEdit.getText().length());
        }
    }

    @Override
    public void onConnectStateChanged(final int state) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (state == 2) {
                    // connected
                    if (Build.VERSION.SDK_INT > 30 && ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    // A connected device that is not yet bonded is left for bondReceiver, whose
                    // BOND_BONDED case also calls onPairSuccess.
                    if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                        onPairSuccess();
                    }
                } else if (state == -1) {
                    // disconnected
                    Log.e(TAG, "已断开");
                    // A state of -1 cancels the pairing timeout and closes the loading dialog, so
                    // the user can press next again.
                    pairHandler.removeCallbacksAndMessages(null);
                    LoadingDialog.dismissLoading();
                    ToastUtil.showLongToast(activity, "connect error");
                }
            }
        });

    }

    /**
     * Cancels the pairing timeout, closes the loading dialog and ends the scan cycle before
     * opening the connecting screen, so no timer or scan runs while that screen is in front.
     */
    public void onPairSuccess() {
        pairHandler.removeCallbacksAndMessages(null);
        LoadingDialog.dismissLoading();
        setScanning(false);
        scanHandler.removeCallbacksAndMessages(null);     //Remove the stop scan task that has been delayed
        goToConnecting(true);
    }

    /**
     * Sets userDisconnect before stopping the service, in the same order connectTimeoutTask uses.
     */
    public void stopPairService() {
        PairBSService.userDisconnect = true;
        Intent intent = new Intent(activity, PairBSService.class);
        activity.stopService(intent);
    }

    @Override
    public void onApListReceived(ArrayList<String> apList) {
        LoadingDialog.dismissLoading();
        // A list that arrives after the 32-second timeout is dropped, and the flag is reset so the
        // next list is judged by apScanPending alone.
        if (apScanCancelled) {
            apScanCancelled = false;
            return;
        }
        // A list that no request is waiting for is ignored. The loading dialog has already been
        // dismissed above.
        if (!apScanPending) {
            return;
        }
        apScanPending = false;
        // Cancels the 32-second timeout, because this request has been answered.
        apListHandler.removeCallbacksAndMessages(null);

        if (apList != null) {
            this.apList.clear();
            this.apList.addAll(apList);
            Intent intent = new Intent(activity, APListDialog.class);
            intent.putExtra("APListDialog.AP_LIST_EXTRA", apList);
            startActivityForResult(intent, 12234);
            Logger.verbose(TAG, "AP list scanned by the base station：" + apList.toString());
        } else {
            if (activity != null) {
                Toast.makeText(activity, activity.getText(R.string.wifi_list_not_scanned), Toast.LENGTH_LONG).show();
            }
        }
    }
}

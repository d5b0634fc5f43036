/*
 * Drives the alerts settings screen: it binds four alert switches, an On-The-Go switch, a volume
 * slider and info buttons, copies the current baby's Setting into them and writes user changes
 * back through AlertPresenter.modifySetting. The flags updatingFromCode, autoSwitching and
 * manualToggleAllowed separate changes made by code from user taps, so syncing the UI does not
 * send settings or open pairing screens. Tracker data from SocketManager sets the On-The-Go switch
 * from its rssi value. Turning that switch on by hand walks through location permission, location
 * services and Bluetooth before phone pairing opens, and onResume and onActivityResult pick that
 * chain up again. On first use for each account, a four-page guide runs with the switches disabled
 * until it finishes and saves a preference.
 */
package com.spark.halo.sleepsure.ui.main.fragment.alert;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.core.Controller;
import com.app.hubert.guide.model.GuidePage;
import com.app.hubert.guide.model.HighLight;
import com.app.hubert.guide.model.RelativeGuide;
import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.BaseFragment;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.bean.RealTimeDataBean;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.model.BabyBean;
import com.spark.halo.sleepsure.model.Setting;
import com.spark.halo.sleepsure.ble.BabyCheckerService_1;
import com.spark.halo.sleepsure.ble.SleepBandManager;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.ui.dialog.BSAlertsInfoDialog;
import com.spark.halo.sleepsure.ui.dialog.CalibrateReslutDialog;
import com.spark.halo.sleepsure.ui.dialog.CalibrationInfoDialog;
import com.spark.halo.sleepsure.ui.dialog.CannotOnTheGoDialog;
import com.spark.halo.sleepsure.ui.dialog.InfoImgeDialog;
import com.spark.halo.sleepsure.ui.dialog.PushNotificationInfoDialog;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.utils.DimenUtils;
import com.spark.halo.sleepsure.utils.ToastUtil;
import com.spark.halo.sleepsure.utils.socket.SocketManager;
import com.spark.halo.sleepsure.views.switchbutton.SwitchButton;

/**
 * One instance is the listener for its own switches, slider and buttons, the CalibrationView for
 * its presenter, and a tracker data listener that is registered in onCreateView and removed in
 * onDestroy.
 */
public class AlertsSettingsFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, SleepBandManager.CalibrationCallback, CalibrationView, SocketManager.TrackerDataListener {
    private static final String logTag = AlertsSettingsFragment.class.getSimpleName();
    /**
     * Static, so it outlives this instance. It is set when the user accepts the dialog in
     * showGpsDialog, checked in onResume to continue toward pairing, and cleared when pairing
     * opens or onActivityResult finds location or Bluetooth still off.
     */
    private static boolean gpsSettingOpened;
    SwitchButton sleepPositionSwitch;
    SwitchButton movementSwitch;
    SwitchButton skinTempSwitch;
    SwitchButton onTheGoSwitch;
    SwitchButton bsAlertsSwitch;

    LinearLayout positionAlertLayout;
    LinearLayout activityAlertLayout;
    SeekBar volumeSeekBar;
    LinearLayout enabledBtLayout;
    LinearLayout bsAlertsLayout;
    AlertPresenter presenter;
    AccountBean currentUser;
    BabyBean currentBaby;
    /**
     * Setting of currentBaby. The switch handlers and the slider edit this object in place and
     * pass it to presenter.modifySetting, so it must be set by setBaby, initData or onResume
     * before any switch or slider event arrives.
     */
    Setting setting;
    SharedPreferences prefs;
    /**
     * Taken from MainActivity in onCreateView. When it is null, the calibrate button on the
     * isLoggedIn path does nothing.
     */
    BabyCheckerService_1 bleService;
    /**
     * Set by checkBluetoothSupport and stays null when the device has no adapter. The pairing
     * chain calls isEnabled on it.
     */
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bleScanner;
    private View rootView;
    /**
     * Set when the user leaves for app settings from the location permission dialog. onResume
     * clears it once both location permissions are granted; while it stays set and both are
     * denied, onResume shows the dialog again.
     */
    boolean locationSettingsPending = false;
    /**
     * This is false only while setOnTheGoView changes the On-The-Go switch. onCheckedChanged then
     * ignores the change, so a state change from tracker data never opens a pairing screen.
     */
    private boolean manualToggleAllowed = true;

    /**
     * Starts true and is set to false in onCreateView when the guide must run. While it is false,
     * onClick ignores taps and the notification banner stays hidden; finishGuide sets it back to
     * true.
     */
    boolean onboardingDone = true;
    /**
     * True for about 200 ms after syncSwitchStates sets the switches. During that window
     * onCheckedChanged still updates the setting fields but skips modifySetting. It starts true,
     * so a switch event before the first sync is not sent either.
     */
    boolean autoSwitching = true;
    /**
     * Set only around syncSwitchStates and syncVolume in refreshSwitches. While it is set,
     * onCheckedChanged for the alert switches and onStopTrackingTouch return at once and leave
     * setting untouched.
     */
    boolean updatingFromCode;

    /**
     * Holds the 12 s calibration timeout. onDestroy and resetCalibrating clear every callback
     * queued on it.
     */
    Handler handler = new Handler();
    /**
     * Fallback that runs 12 s after a calibrate tap. It hides the loading view and opens the
     * result dialog with false. If isLoggedIn is false at that moment, it also clears the
     * SocketManager calibration listener.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            showLoading(false);
            showLoadingDirect(false);
            if (!MyApplication.isLoggedIn) {
                SocketManager.setCalibrationListener(null);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * rootView is cached across view recreations: it is inflated once and detached from any
     * earlier parent before being returned, so the same views and listeners are reused.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        bleService = MainActivity.getBleService();
        // The onboarding flag read below and written in finishGuide both live in this preference
        // file.
        prefs = mainActivity.getApplicationContext().getSharedPreferences("com.spark.halo.sleepsure.MainActivity.SHARE_PRE_STR", Context.MODE_PRIVATE);

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_alerts_new, container, false);
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        // A new presenter is created each time the view is created, and the account is read from
        // it before views are bound.
        presenter = new AlertPresenter(this, mainActivity);
        currentUser = presenter.getAccountBean();
        // Must run before showWelcomeGuide, which looks up views in rootView and later disables
        // the switches.
        bindViews(rootView);
        checkBluetoothSupport();
        // The guide runs when no account is loaded or when the key PREF_ONBOARDING_SETTINGS- plus
        // the account email is not true. With a null user it runs on every view creation, because
        // finishGuide has no email to save under.
        if (currentUser == null || !prefs.getBoolean("com.spark.halo.sleepsure.PREF_ONBOARDING_SETTINGS-" + currentUser.realmGet$email(), false)) {
            onboardingDone = false;
            showWelcomeGuide();
        }

        // Registered on each view creation and removed in onDestroy through clearBleListeners.
        SocketManager.addTrackerDataListener(this);
        return rootView;
    }

    /**
     * If the device lacks the BLE feature, finish is requested but the adapter lookup still runs.
     * A null adapter also requests finish and returns, leaving bluetoothAdapter and bleScanner
     * null.
     */
    private void checkBluetoothSupport() {
        if (!mainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            ToastUtil.showShortToast(mainActivity, getString(R.string.ble_not_supported));
            mainActivity.finish();
        }
        BluetoothManager bluetoothManager = (BluetoothManager) mainActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            ToastUtil.showShortToast(mainActivity, getString(R.string.error_bluetooth_not_supported));
            mainActivity.finish();
            return;
        }
        bleScanner = bluetoothAdapter.getBluetoothLeScanner();
    }

    /**
     * True when either the GPS provider or the network location provider is on; one of them is
     * enough for the pairing chain.
     */
    public final boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return gpsEnabled || networkEnabled;

    }

    /**
     * On Android S and later, a denied BLUETOOTH_CONNECT permission is requested on mainActivity
     * with code 2, and no enable prompt is shown in that call. Otherwise the system enable dialog
     * starts with request code 1, which onActivityResult handles.
     */
    protected void requestBluetoothEnable() {
        int permissionStatus = ContextCompat.checkSelfPermission(mainActivity,
                Manifest.permission.BLUETOOTH_CONNECT);

        if (permissionStatus == PackageManager.PERMISSION_DENIED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 2);
                return;
            }
        }
        // 打开蓝牙
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, 1);
    }

    /**
     * Static, so it works with any activity. OK sets gpsSettingOpened and starts location settings
     * on the given activity with code 2355, so the result is delivered to that activity. Cancel
     * only closes the dialog and leaves the flag as it was.
     */
    public static void showGpsDialog(final Activity activity) {
        final Resources resources = activity.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String msg = resources.getString(R.string.scan_dialog_open_gps);
        String title = resources.getString(R.string.scan_dialog_msg);
        {
            builder.setTitle(msg);
            builder.setMessage(title)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            gpsSettingOpened = true;
                            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 2355);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * The ids wired here must match the cases in onClick and onCheckedChanged; a view that is not
     * registered never reaches those handlers.
     */
    protected void bindViews(View view) {
        sleepPositionSwitch = (SwitchButton) view.findViewById(R.id.sleep_position_switch);
        bsAlertsSwitch = (SwitchButton) view.findViewById(R.id.bs_alerts_switch);
        movementSwitch = (SwitchButton) view.findViewById(R.id.movement_switch);
        skinTempSwitch = (SwitchButton) view.findViewById(R.id.skin_temp_switch);
        onTheGoSwitch = (SwitchButton) view.findViewById(R.id.on_the_go_switch);

        positionAlertLayout = (LinearLayout) view.findViewById(R.id.position_alert_img_ll);
        activityAlertLayout = (LinearLayout) view.findViewById(R.id.activity_alert_img_ll);
        volumeSeekBar = (SeekBar) view.findViewById(R.id.volume_level_seekbar);
        enabledBtLayout = (LinearLayout) view.findViewById(R.id.enabled_bt_ll);
        bsAlertsLayout = (LinearLayout) view.findViewById(R.id.ll_bs_alerts);

        sleepPositionSwitch.setOnCheckedChangeListener(this);
        bsAlertsSwitch.setOnCheckedChangeListener(this);
        movementSwitch.setOnCheckedChangeListener(this);
        skinTempSwitch.setOnCheckedChangeListener(this);
        onTheGoSwitch.setOnCheckedChangeListener(this);
        view.findViewById(R.id.calibration_info_ib).setOnClickListener(this);
        view.findViewById(R.id.calibrate_bt).setOnClickListener(this);
        view.findViewById(R.id.sensitivity_level_info_ib).setOnClickListener(this);
        view.findViewById(R.id.on_the_go_info_ib).setOnClickListener(this);
        view.findViewById(R.id.push_notification_info_ib).setOnClickListener(this);
        view.findViewById(R.id.allow_bt).setOnClickListener(this);
        view.findViewById(R.id.dismiss_bt).setOnClickListener(this);
        view.findViewById(R.id.bs_alerts_info_ib).setOnClickListener(this);
        volumeSeekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * babyBean must not be null. Its Setting becomes the object that later switch and slider
     * events write into.
     */
    public void setBaby(BabyBean babyBean) {
        currentBaby = babyBean;
        setting = babyBean.realmGet$setting();
    }

    /**
     * Enables the slider and the four alert switches when accountType is 0 or forceUpdate is true.
     * onResume always passes true; for example, accountType 1 with forceUpdate false disables
     * them. The On-The-Go switch is not affected here.
     */
    public void refreshSwitches(boolean forceUpdate) {
        Log.e(logTag, "当前婴儿：" + currentBaby);
        // Returns before touching setting when no account is loaded.
        if (currentUser == null) return;

        boolean isEnable = (currentUser.realmGet$accountType() == 0) || forceUpdate;
        Log.e(logTag, "当前婴儿 enable：" + isEnable);

        volumeSeekBar.setEnabled(isEnable);
        sleepPositionSwitch.setEnabled(isEnable);
        movementSwitch.setEnabled(isEnable);
        skinTempSwitch.setEnabled(isEnable);
        bsAlertsSwitch.setEnabled(isEnable);


        // Wrapping both syncs means the listener calls they trigger return without editing or
        // sending setting.
        updatingFromCode = true;
        syncSwitchStates();
        syncVolume();
        updatingFromCode = false;

    }

    /**
     * setting must not be null. Each stored int checks its switch only when it equals 1; any other
     * value unchecks it.
     */
    public void syncSwitchStates() {
        autoSwitching = true;
        Log.e(logTag, "autoSwitch:" + autoSwitching);
        Log.e(logTag, "setting.onStomach:" + setting.realmGet$onStomach());
        Log.e(logTag, "setting.active:" + setting.realmGet$active());
        Log.e(logTag, "setting.skinTemp:" + setting.realmGet$skinTem());
        Log.e(logTag, "setting.bsAlerts:" + setting.realmGet$bsAlerts());
        sleepPositionSwitch.setChecked(setting.realmGet$onStomach() == 1 ? true : false);
        movementSwitch.setChecked(setting.realmGet$active() == 1 ? true : false);
        skinTempSwitch.setChecked(setting.realmGet$skinTem() == 1 ? true : false);
        //bs_alerts_switch
        bsAlertsSwitch.setChecked(setting.realmGet$bsAlerts() == 1 ? true : false);

        // A new Handler clears autoSwitching after 200 ms. A user change inside that window
        // updates setting but is not saved.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                autoSwitching = false;
                Log.e(logTag, "autoSwitch:" + autoSwitching);
            }
        }, 200);
    }

    /**
     * For example, a stored level of 55 gives progress 15, and onStopTrackingTouch adds 40 back.
     */
    public void syncVolume() {
        // 滑块从 0 开始，对应音量等级 40
        volumeSeekBar.setProgress(setting.realmGet$level() - 40);
    }

    /**
     * Always enables the switch, but changes its state only when it differs. A call with the
     * current state fires no listener and leaves manualToggleAllowed untouched.
     */
    private void setOnTheGoView(boolean onTheGo) {

        if (onTheGoSwitch != null) {
            onTheGoSwitch.setEnabled(true);
            if (onTheGoSwitch.isChecked() != onTheGo) {
                manualToggleAllowed = false;
                onTheGoSwitch.setChecked(onTheGo);
                manualToggleAllowed = true;
            }
        }

    }

    /**
     * A value of -1000 turns the switch off and any other value turns it on; for example, rssi -60
     * with the switch off and the fragment resumed turns it on. Nothing changes while
     * MainActivity.calibrating is set or the fragment is not resumed; onResume later syncs the
     * switch from MyApplication.isLoggedIn.
     */
    public void handleTrackerStatus(int rssi) {
        if (MainActivity.calibrating) return;
        if (rssi == -1000) {
            if (onTheGoSwitch != null && onTheGoSwitch.isChecked()) {
                // 页面可见时才更新UI
                if (isResumed()) {
                    Log.d(logTag, "设置 On-The-Go 按钮 ===> setOnTheGoView(false) ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++  ");
                    setOnTheGoView(false);
                }
            }
        } else {
            if (onTheGoSwitch != null && !onTheGoSwitch.isChecked()) {
                // 页面可见时才更新UI
                if (isResumed()) {
                    Log.d(logTag, "设置 On-The-Go 按钮 ===> setOnTheGoView(true) ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++  ");
                    setOnTheGoView(true);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the account, baby and setting from the presenter each time the screen shows. If
        // no baby is found, the earlier setting is kept.
        currentUser = presenter.getAccountBean();
        currentBaby = presenter.findBabyBean(currentUser);
        if (currentBaby != null)
            setting = currentBaby.realmGet$setting();

        refreshSwitches(true);

        Log.d(logTag, "设置 On-The-Go 按钮 ===> setOnTheGoView(MyApplication.onTheGo) ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++  ");
        // onRealtimeDataReceived keeps this flag equal to rssi != -1000, so the switch matches the
        // last tracker data even if updates arrived while the fragment was paused.
        setOnTheGoView(MyApplication.isLoggedIn);
        refreshEnabledBtVisibility();
        // Replaced on every resume. Without a network, each touch shows a toast, and returning
        // true for the UP event keeps it from the switch's own touch handling. With a network,
        // every event passes through.
        onTheGoSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!hasNetworkConnection()) {
                    mainActivity.showToast("Couldn't reach service.Please check your Internet Connection.");
                    return event.getActionMasked() == MotionEvent.ACTION_UP;
                }
                return false;
            }
        });

        // Back from location settings: if location is now on, continue to the Bluetooth prompt or
        // straight to phone pairing. If it is still off, ensureLocationEnabled shows the dialog
        // again and the flag stays set.
        if (gpsSettingOpened) {
            boolean enabled = ensureLocationEnabled(mainActivity);
            if (enabled) {
                if (!bluetoothAdapter.isEnabled()) {
                    requestBluetoothEnable();
                } else {
                    gpsSettingOpened = false;
                    mainActivity.showPhonePairing(1);
                    Logger.error(logTag, "Tracker to Phone Pairing Clicked");
                }
            }
        }
        // Both permissions granted clears the pending flag. If the flag is still set and both are
        // denied, returning from app settings without granting brings the dialog back.
        if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationSettingsPending = false;
        }
        if (locationSettingsPending && ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED && ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            showLocationPermissionDialog();
        }
    }

    /**
     * Below Android M this always returns true. The dialog is always shown on mainActivity,
     * whatever context is passed in.
     */
    public boolean ensureLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isLocationEnabled(context)) {
            showGpsDialog(mainActivity);
            return false;
        }
        return true;
    }

    /**
     * The banner holding the allow and dismiss buttons is visible only once onboarding is done and
     * only while the presenter reports notifications as disabled.
     */
    private void refreshEnabledBtVisibility() {
        if (mainActivity == null) return;
        if (!onboardingDone) {
            enabledBtLayout.setVisibility(View.GONE);
        } else if (presenter.areNotificationsEnabled(mainActivity)) {
            enabledBtLayout.setVisibility(View.GONE);
        } else {
            enabledBtLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every click is ignored until onboarding is done. The dismiss_bt button hides the
     * notification banner.
     */
    @Override
    public void onClick(View view) {
        if (!onboardingDone) return;
        Intent intent;
        switch (view.getId()) {
            case R.id.calibration_info_ib:
                intent = new Intent(mainActivity, CalibrationInfoDialog.class);
                startActivity(intent);
                break;
            // With isLoggedIn set, calibration runs over BLE with a 12 s fallback; otherwise the
            // presenter starts it with the baby id and base station, and no timeout is posted
            // here.
            case R.id.calibrate_bt:
                if (MyApplication.isLoggedIn) {
                    if (bleService != null) {
                        showLoading(true);
                        // If bleService reports back first, resetCalibrating removes this pending
                        // timeout; otherwise timeoutRunnable opens the result dialog with false.
                        handler.postDelayed(timeoutRunnable, 12000);
                        bleService.startCalibration(this::onCalibrationTimeout);
                    }
                } else {
                    presenter.startCalibration(currentBaby.realmGet$babyid(), currentBaby.realmGet$basestation());
                }
                break;
            case R.id.sensitivity_level_info_ib:
                intent = new Intent(mainActivity, InfoImgeDialog.class);
                // The INFO_TYPE_EXTRA value decides which content InfoImgeDialog shows: 3 here and
                // 2 for the On-The-Go info button.
                intent.putExtra("InfoImgeDialog.INFO_TYPE_EXTRA", 3);
                startActivity(intent);
                break;
            case R.id.on_the_go_info_ib:
                intent = new Intent(mainActivity, InfoImgeDialog.class);
                intent.putExtra("InfoImgeDialog.INFO_TYPE_EXTRA", 2);
                startActivity(intent);
                break;
            case R.id.push_notification_info_ib:
                intent = new Intent(mainActivity, PushNotificationInfoDialog.class);
                startActivity(intent);
                break;
            case R.id.allow_bt:
                if (mainActivity != null) {
                    presenter.openNotificationSettings(mainActivity);
                }
                break;
            case R.id.bs_alerts_info_ib:
                intent = new Intent(mainActivity, BSAlertsInfoDialog.class);
                startActivity(intent);
                break;
            case R.id.dismiss_bt:
                // Hidden only until the next refreshEnabledBtVisibility, which onResume calls.
                enabledBtLayout.setVisibility(View.GONE);
                break;
            default:
        }
    }

    /**
     * The result passed in is shown in the calibration result dialog.
     */
    private void onCalibrationTimeout(boolean result) {
        // The lambda is moved to the UI thread because the callback may come from the BLE
        // service's thread.
        mainActivity.runOnUiThread(() -> resetCalibrating(result));
    }

    /**
     * Hides the loading view, opens the result dialog with the result, then clears every pending
     * callback on handler, including the 12 s timeout.
     */
    private void resetCalibrating(boolean result) {
        showLoading(false);
        showLoadingDirect(result);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Code 2355 comes back from location settings and code 1 from the Bluetooth enable prompt. For
     * 2355, with both location and Bluetooth on, nothing happens here and the flag stays set, so
     * onResume opens pairing. For 1, Bluetooth on opens phone pairing at once.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2355) { // GPS
            Log.e(logTag, "GPS 打开结果：" + resultCode);
            if (mainActivity != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isLocationEnabled(mainActivity)) {
                    ToastUtil.showLongToast(mainActivity, mainActivity.getString(R.string.GPS_is_not_turned_on));
                    gpsSettingOpened = false;
                } else if (!bluetoothAdapter.isEnabled()) {
                    gpsSettingOpened = false;
                    ToastUtil.showLongToast(mainActivity, mainActivity.getString(R.string.Bluetooth_switch_is_not_turned_on));
                }
            }
        } else if (requestCode == 1) { // 蓝牙开启
            Log.e(logTag, "蓝牙 打开结果：" + resultCode);
            if (!bluetoothAdapter.isEnabled()) {
                gpsSettingOpened = false;
                if (mainActivity != null)
                    ToastUtil.showLongToast(mainActivity, mainActivity.getString(R.string.Bluetooth_switch_is_not_turned_on));
            } else {
                gpsSettingOpened = false;
                mainActivity.showPhonePairing(1);
                Logger.error(logTag, "Tracker to Phone Pairing Clicked");
            }
        }
    }

    /**
     * On-The-Go changes lead to pairing screens; the other four switches write Setting fields and
     * possibly save them.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // On-The-Go
        if (compoundButton.getId() == R.id.on_the_go_switch) {

            if (!manualToggleAllowed) {
                Log.e(logTag, "非手动点击");
                return;
            }

            // While MainActivity reports real-time alerting, turning the switch on only opens
            // CannotOnTheGoDialog and returns.
            if (b && mainActivity != null && mainActivity.isRealtimeAlerting()) {
                Intent intent = new Intent(mainActivity, CannotOnTheGoDialog.class);
                startActivity(intent);
                return;
            }

            // Turning on checks, in order, location permission, location services and Bluetooth,
            // and then opens phone pairing. Each missing step shows its prompt and stops; the
            // location and Bluetooth steps continue later from onResume or onActivityResult.
            if (b) {
                int permissionStatus = ContextCompat.checkSelfPermission(mainActivity,
                        Manifest.permission.ACCESS_FINE_LOCATION);

                int permissionStatuss = ContextCompat.checkSelfPermission(mainActivity,
                        Manifest.permission.ACCESS_COARSE_LOCATION);

                // Only both permissions denied blocks the chain; coarse location alone is enough
                // to go on.
                if (permissionStatus == PackageManager.PERMISSION_DENIED && permissionStatuss == PackageManager.PERMISSION_DENIED) {
                    showLocationPermissionDialog();
                    return;
                } else {
                    if (!isLocationEnabled(mainActivity)) {
                        showGpsDialog(mainActivity);
                    } else {
                        if (!bluetoothAdapter.isEnabled()) {
                            requestBluetoothEnable();
                        } else {
                            mainActivity.showPhonePairing(1);
                            Logger.error(logTag, "Tracker to Phone Pairing Clicked");
                        }
                    }
                }
            } else {
                // Turning the switch off by hand sends the host to base station pairing.
                Logger.error(logTag, "On-The-Go to baseStationPairingFragment！！！！！！");

                mainActivity.showBaseStationPairing();
            }
        } else {
            if (updatingFromCode) return; // 代码主动改 UI，不触发设置改变
            // Each switch maps to one int field, 1 when on and 0 when off. The field is written
            // even while autoSwitching is set; only the save is skipped.
            switch (compoundButton.getId()) {
                case R.id.sleep_position_switch:
                    setting.realmSet$onStomach(b ? 1 : 0);
                    break;
                case R.id.movement_switch:
                    setting.realmSet$active(b ? 1 : 0);
                    break;
                case R.id.skin_temp_switch:
                    setting.realmSet$skinTem(b ? 1 : 0);
                    break;
                case R.id.bs_alerts_switch:
                    setting.realmSet$bsAlerts(b ? 1 : 0);
                    break;
            }
            // The whole setting, not only the changed field, is sent with the current baby once
            // the 200 ms sync window has passed.
            if (!autoSwitching) {
                Log.e(logTag, "开关改变，设置婴儿警报");
                presenter.modifySetting(currentBaby, setting);
            }
        }
    }

    /**
     * The dialog cannot be cancelled and has one button. It sets locationSettingsPending before
     * opening app settings, so onResume checks the permissions again on return.
     */
    private void showLocationPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle("Location Permission Required");
        builder.setMessage("Location permission is required to scan and connect the SleepSure device. You can grant them in app settings.");
        builder.setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                locationSettingsPending = true;
                dialog.cancel();
                openAppSettings();
            }
        });

        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Request code 101 is not matched in onActivityResult; the permission check happens in
     * onResume instead.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", mainActivity.getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 101);
    }

    /**
     * Called with real results and, from timeoutRunnable, with false. It opens the result dialog
     * whatever the loading state is.
     */
    @Override
    public void showLoadingDirect(boolean result) {
        Intent intent = new Intent(mainActivity, CalibrateReslutDialog.class);
        intent.putExtra("CalibrateReslutDialog.RESULT_EXTRA", result);
        startActivity(intent);
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Saves only when the user releases the thumb, not on each progress step. For example,
     * progress 15 stores level 55 and sends the full setting.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (updatingFromCode) return; // 代码主动设置滑块，不触发设置改变
        setting.realmSet$level(volumeSeekBar.getProgress() + 40);
        presenter.modifySetting(currentBaby, setting);
    }

    /**
     * Closes the presenter's repository, drops pending calibration timeouts and unregisters from
     * SocketManager tracker data.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.closeRepo();
        }
        handler.removeCallbacksAndMessages(null);

        clearBleListeners();
    }

    public void clearBleListeners() {
        Log.e(logTag, "清除基站实时数据的监听。");
        SocketManager.removeTrackerDataListener(this);
    }

    private void showWelcomeGuide() {
        // Every guide page uses label guide1 with alwaysShow(true), so the library shows it each
        // time; completion is tracked by the preference flag in finishGuide instead.
        NewbieGuide.with(mainActivity)
                .setLabel("guide1")
                .alwaysShow(true)
                .addGuidePage(
                        GuidePage.newInstance()
                                .setLayoutRes(R.layout.view_guide_bottom)
                                .addHighLight(rootView.findViewById(R.id.center_ll), HighLight.Shape.ROUND_RECTANGLE, DimenUtils.dpToPx(mainActivity, 8.0F), 0, new RelativeGuide(R.layout.view_guide_monitoring_4, Gravity.BOTTOM, DimenUtils.dpToPx(mainActivity, 26.0F)) {
                                    @Override
                                    protected void offsetMargin(MarginInfo info, ViewGroup content, View relativeGuide) {
                                        TextView view1 = relativeGuide.findViewById(R.id.textView);
                                        view1.setText(R.string.Welcome_to_the_settings_screen);
                                    }
                                })
                                .setEverywhereCancelable(false)
                                .setOnLayoutInflatedListener(this::styleWelcomeGuide)
                ).show();
        // Disable the switches 200 ms after the guide shows. This runs after onResume, where
        // refreshSwitches(true) and setOnTheGoView would have enabled them again.
        new Handler().postDelayed(this::disableSwitches, 200);

    }

    /**
     * First page: Back is hidden, Skip ends the guide, and Next moves to the sleep position page.
     */
    private void styleWelcomeGuide(View root, Controller controller) {
        TextView backTv = root.findViewById(R.id.onboarding_back_tv);
        TextView skipTv = root.findViewById(R.id.onboarding_skip_tv);
        TextView nextTv = root.findViewById(R.id.onboarding_next_tv);
        backTv.setVisibility(View.INVISIBLE);
        skipTv.setOnClickListener(v -> onWelcomeSkip(controller, v));
        nextTv.setOnClickListener(v -> onWelcomeNext(controller, v));
    }

    private void onWelcomeSkip(Controller controller, View v) {
        finishGuide(controller);
    }

    /**
     * The next page is shown before this one is removed 50 ms later, so the new overlay is up
     * before the old one goes. The other page moves use the same order.
     */
    private void onWelcomeNext(Controller controller, View v) {
        showSleepPositionGuide();
        new Handler().postDelayed(() -> removeWelcomeGuide(controller), 50);
    }

    private static void removeWelcomeGuide(Controller controller) {
        controller.remove();
    }

    /**
     * Also disables On-The-Go, which refreshSwitches never touches; finishGuide enables all five
     * again.
     */
    private void disableSwitches() {
        sleepPositionSwitch.setEnabled(false);
        movementSwitch.setEnabled(false);
        skinTempSwitch.setEnabled(false);
        onTheGoSwitch.setEnabled(false);
        bsAlertsSwitch.setEnabled(false);
    }

    /**
     * Same highlight and layout as the welcome page, with only the text changed.
     */
    private void showSleepPositionGuide() {
        NewbieGuide.with(mainActivity)
                .setLabel("guide1")
                .alwaysShow(true)
                .addGuidePage(
                        GuidePage.newInstance()
                                .setLayoutRes(R.layout.view_guide_bottom)
                                .addHighLight(rootView.findViewById(R.id.center_ll), HighLight.Shape.ROUND_RECTANGLE, DimenUtils.dpToPx(mainActivity, 8.0F), 0, new RelativeGuide(R.layout.view_guide_monitoring_4, Gravity.BOTTOM, DimenUtils.dpToPx(mainActivity, 26.0F)) {
                                    @Override
                                    protected void offsetMargin(MarginInfo info, ViewGroup content, View relativeGuide) {
                                        TextView view1 = relativeGuide.findViewById(R.id.textView);
                                        view1.setText(R.string.Sleep_Position_Movement_and_Skin_Temperature);
                                    }
                                })
                                .setEverywhereCancelable(false)
                                .setOnLayoutInflatedListener(this::styleSleepPositionGuide)
                ).show();
    }


    /**
     * Second page: Back returns to the welcome page, Skip ends the guide, and Next moves to the
     * base station alerts page.
     */
    private void styleSleepPositionGuide(View root, Controller controller) {
        TextView backTv = root.findViewById(R.id.onboarding_back_tv);
        TextView skipTv = root.findViewById(R.id.onboarding_skip_tv);
        TextView nextTv = root.findViewById(R.id.onboarding_next_tv);
        backTv.setVisibility(View.VISIBLE);
        skipTv.setVisibility(View.VISIBLE);
        backTv.setOnClickListener(v -> onSleepBack(controller, v));
        skipTv.setOnClickListener(v -> onSleepSkip(controller, v));
        nextTv.setOnClickListener(v -> onSleepNext(controller, v));
    }

    private void onSleepBack(Controller controller, View v) {
        showWelcomeGuide();
        new Handler().postDelayed(() -> removeSleepGuide(controller), 50);
    }

    private static void removeSleepGuide(Controller controller) {
        controller.remove();
    }

    private void onSleepSkip(Controller controller, View v) {
        finishGuide(controller);
    }

    private void onSleepNext(Controller controller, View v) {
        showBsAlertsGuide();
        new Handler().postDelayed(() -> removeSleepGuideDelayed(controller), 50);
    }

    private static void removeSleepGuideDelayed(Controller controller) {
        controller.remove();
    }


    /**
     * Unlike the first two pages, the highlight view is looked up in mainActivity's view tree
     * rather than in rootView, and the guide is placed above it.
     */
    private void showBsAlertsGuide() {
        NewbieGuide.with(mainActivity)
                .setLabel("guide1")
                .alwaysShow(true)
                .addGuidePage(
                        GuidePage.newInstance()
                                .setLayoutRes(R.layout.view_guide_bottom)
                                .setEverywhereCancelable(false)
                                .addHighLight(mainActivity.findViewById(R.id.ll_bs_alerts), HighLight.Shape.ROUND_RECTANGLE, new RelativeGuide(R.layout.view_guide_monitoring_2, Gravity.TOP, DimenUtils.dpToPx(mainActivity, 6.0F)) {
                                    @Override
                                    protected void offsetMargin(MarginInfo info, ViewGroup content, View relativeGuide) {
                                        TextView view1 = relativeGuide.findViewById(R.id.textView);
                                        view1.setText(R.string.Base_Station_Alerts);
                                    }
                                })
                                .setOnLayoutInflatedListener(this::styleBsAlertsGuide)
                ).show();
    }


    /**
     * Third page: Back returns to the sleep position page, Skip ends the guide, and Next moves to
     * the On-The-Go page.
     */
    private void styleBsAlertsGuide(View root, Controller controller) {
        TextView backTv = root.findViewById(R.id.onboarding_back_tv);
        TextView skipTv = root.findViewById(R.id.onboarding_skip_tv);
        TextView nextTv = root.findViewById(R.id.onboarding_next_tv);
        backTv.setVisibility(View.VISIBLE);
        skipTv.setVisibility(View.VISIBLE);
        backTv.setOnClickListener(v -> onBsBack(controller, v));
        skipTv.setOnClickListener(v -> onBsSkip(controller, v));
        nextTv.setOnClickListener(v -> onBsNext(controller, v));
    }

    private void onBsBack(Controller controller, View v) {
        showSleepPositionGuide();
        new Handler().postDelayed(() -> removeBsGuide(controller), 50);
    }

    private static void removeBsGuide(Controller controller) {
        controller.remove();
    }

    private void onBsSkip(Controller controller, View v) {
        finishGuide(controller);
    }

    private void onBsNext(Controller controller, View v) {
        showOnTheGoGuide();
        new Handler().postDelayed(() -> removeBsGuideDelayed(controller), 50);
    }

    private static void removeBsGuideDelayed(Controller controller) {
        controller.remove();
    }


    /**
     * Highlights the On-The-Go row, found through mainActivity, as a plain rectangle with the
     * guide placed above it.
     */
    private void showOnTheGoGuide() {
        NewbieGuide.with(mainActivity)
                .setLabel("guide1")
                .alwaysShow(true)
                .addGuidePage(
                        GuidePage.newInstance()
                                .setLayoutRes(R.layout.view_guide_bottom)
                                .setEverywhereCancelable(false)
                                .addHighLight(mainActivity.findViewById(R.id.ont_the_go_ll), HighLight.Shape.RECTANGLE, new RelativeGuide(R.layout.view_guide_monitoring_2, Gravity.TOP, DimenUtils.dpToPx(mainActivity, 6.0F)) {
                                    @Override
                                    protected void offsetMargin(MarginInfo info, ViewGroup content, View relativeGuide) {
                                        TextView view1 = relativeGuide.findViewById(R.id.textView);
                                        view1.setText(R.string.Enable_On_the_Go_Mode_by_clicking_here_);
                                    }
                                })
                                .setOnLayoutInflatedListener(this::styleOnTheGoGuide)
                ).show();
    }


    /**
     * Last page: Next is relabelled and ends the guide, Skip is hidden, and Back returns to the
     * base station alerts page.
     */
    private void styleOnTheGoGuide(View root, Controller controller) {
        TextView backTv = root.findViewById(R.id.onboarding_back_tv);
        TextView skipTv = root.findViewById(R.id.onboarding_skip_tv);
        TextView nextTv = root.findViewById(R.id.onboarding_next_tv);
        nextTv.setText(R.string.Lets_Go);
        skipTv.setVisibility(View.INVISIBLE);
        backTv.setOnClickListener(v -> onOnTheGoBack(controller, v));
        nextTv.setOnClickListener(v -> onOnTheGoNext(controller, v));
    }

    private void onOnTheGoBack(Controller controller, View v) {
        showBsAlertsGuide();
        new Handler().postDelayed(() -> removeOnTheGoGuide(controller), 50);
    }

    private static void removeOnTheGoGuide(Controller controller) {
        controller.remove();
    }

    private void onOnTheGoNext(Controller controller, View v) {
        finishGuide(controller);
    }

    /**
     * Shared end for Skip on any page and for the last page's button. It enables all five
     * switches, updates the banner, removes the overlay and saves the per-email flag, so
     * onCreateView skips the guide for this account from then on. With no user, nothing is saved.
     */
    private void finishGuide(Controller controller) {
        onboardingDone = true;
        sleepPositionSwitch.setEnabled(true);
        movementSwitch.setEnabled(true);
        skinTempSwitch.setEnabled(true);
        bsAlertsSwitch.setEnabled(true);
        onTheGoSwitch.setEnabled(true);
        refreshEnabledBtVisibility();
        controller.remove();

        if (currentUser != null) {
            prefs.edit().putBoolean("com.spark.halo.sleepsure.PREF_ONBOARDING_SETTINGS-" + currentUser.realmGet$email(), true).apply();
        }
    }


    /**
     * Called by MainActivity right after it creates the fragment, before it is attached: takes
     * the host and its first baby.
     */
    public void initData() {
        mainActivity = MainActivity.instance;
        setBaby(mainActivity.getBabyBean());
    }

    /**
     * False while the guide is running; it turns true in finishGuide.
     */
    public boolean isOnboardingDone() {
        return onboardingDone;
    }

    /**
     * Required by CalibrationView. It posts an empty runnable to the UI thread, so a result
     * delivered here changes nothing on screen.
     */
    @Override
    public void calibrate(boolean result) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * The work is moved to the UI thread and dropped when mainActivity is null. The shared flag is
     * updated before the calibrating check, so it tracks the latest rssi even during calibration;
     * for example, -1000 sets it to false while the switch stays as it was.
     */
    @Override
    public void onRealtimeDataReceived(RealTimeDataBean data) {
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int rssi = data.getRssi();
                    MyApplication.isLoggedIn = rssi != -1000;
                    if (MainActivity.calibrating) return;
                    handleTrackerStatus(rssi);
                }
            });
        }
    }

    /**
     * True when an active network exists and is connected or connecting. A missing
     * ConnectivityManager counts as offline.
     */
    private boolean hasNetworkConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

}

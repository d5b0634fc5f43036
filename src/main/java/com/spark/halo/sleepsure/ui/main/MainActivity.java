/*
 * Runs the app's main tabbed screen. It swaps one fragment at a time into the content area,
 * recolours the six bottom tabs to match, and records the screen on show in the integer
 * currentPage, which later callbacks branch on. It also joins three data sources: a bound BLE
 * service, SocketManager listeners for base-station data, alerts, firmware and account changes,
 * and a BluetoothScanner that scans for devices and reads the stored account. Realtime data and
 * heartbeats re-arm a 30-second watchdog that marks the data as timed out, and a one-second
 * handler loop advances the snooze record. onCreate must run first: it loads the account, and its
 * call to autoLoginByToken builds the views and fragments that the later callbacks use.
 */
package com.spark.halo.sleepsure.ui.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.iid.FirebaseInstanceId;
import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.BluetoothUpdateActivity;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.bean.RealTimeDataBean;
import com.spark.halo.sleepsure.bean.SleepRecord;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.model.BabyBean;
import com.spark.halo.sleepsure.model.SecondaryUserBean;
import com.spark.halo.sleepsure.ble.BabyCheckerService_1;
import com.spark.halo.sleepsure.ble.BleListeners;
import com.spark.halo.sleepsure.ble.ControlConnService;
import com.spark.halo.sleepsure.ble.SleepBandManager;
import com.spark.halo.sleepsure.socketstate.SocketState;
import com.spark.halo.sleepsure.ui.connect_step.pushnoti.PushNotiFragment;
import com.spark.halo.sleepsure.ui.dialog.LoadingDialog;
import com.spark.halo.sleepsure.ui.get_start.GetStartedActivity;
import com.spark.halo.sleepsure.ui.main.fragment.account.AccountFragment;
import com.spark.halo.sleepsure.ui.main.fragment.account.addbaby.AddBabyFragment;
import com.spark.halo.sleepsure.ui.main.fragment.connect.step.CleaningSensorFragment;
import com.spark.halo.sleepsure.ui.main.fragment.connect.step.ConnectStepFragment;
import com.spark.halo.sleepsure.ui.main.fragment.connect.step.GetStartedFragment;
import com.spark.halo.sleepsure.ui.main.fragment.connect.step.SensorChargingFragment;
import com.spark.halo.sleepsure.ui.main.fragment.connect.step.SetUpWiFiFragment;
import com.spark.halo.sleepsure.ui.main.fragment.connect.step.WiFiResultFragment;
import com.spark.halo.sleepsure.ui.main.fragment.editbaby.EditBabyFragment;
import com.spark.halo.sleepsure.ui.main.fragment.editsecondaryaccount.EditSecondaryAccountFragment;
import com.spark.halo.sleepsure.ui.main.fragment.edituseraccount.EditUserAccountFragment;
import com.spark.halo.sleepsure.ui.main.fragment.invitation.SendInvitationFragment;
import com.spark.halo.sleepsure.ui.main.fragment.baseStation.RemoveDeviceFragment;
import com.spark.halo.sleepsure.ui.main.fragment.account2.UserAccountsFragment;
import com.spark.halo.sleepsure.ui.main.fragment.babyinfo.SensorFragment;
import com.spark.halo.sleepsure.ui.main.fragment.calibrationsettings.CalibrateFragment;
import com.spark.halo.sleepsure.ui.main.fragment.calibrationsettings.SettingsFragment;
import com.spark.halo.sleepsure.ui.main.fragment.alert.AlertsSettingsFragment;
import com.spark.halo.sleepsure.ui.main.fragment.firmwareupdate.FirmwareUpdateResultFragment;
import com.spark.halo.sleepsure.ui.main.fragment.help.HelpDetailFragment;
import com.spark.halo.sleepsure.ui.main.fragment.help.HelpFragment;
import com.spark.halo.sleepsure.ui.main.fragment.history.HistoryFragment;
import com.spark.halo.sleepsure.ui.main.fragment.history.HistoryOnboardingFragment;
import com.spark.halo.sleepsure.ui.main.fragment.history.averages.AveragesFragment;
import com.spark.halo.sleepsure.ui.main.fragment.pairing.BaseStationPairingFragment;
import com.spark.halo.sleepsure.ui.main.fragment.pairing.PairingResultFragment;
import com.spark.halo.sleepsure.ui.main.fragment.pairing.PhonePairingFragment;
import com.spark.halo.sleepsure.http.HttpClient;
import com.spark.halo.sleepsure.http.LoggingCallback;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.IntentKeys;
import com.spark.halo.sleepsure.utils.ImageUtil;
import com.spark.halo.sleepsure.utils.PermissionUtil;
import com.spark.halo.sleepsure.utils.PhotoStorage;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.TimeZoneUtil;
import com.spark.halo.sleepsure.utils.ToastUtil;
import com.spark.halo.sleepsure.utils.socket.SocketManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the scanner, BLE-service and socket listener interfaces, so this activity is the
 * receiver for all of those callbacks. Several fields (instance, bleService, realtimeData,
 * alertState, snoozeConfig, connectAttempts, loadingData) are static, so their values outlive a
 * recreated activity in the same process.
 */
public class MainActivity extends BluetoothUpdateActivity implements View.OnClickListener, BleListeners.BabyCheckerListener,
        SleepBandManager.ConnectStateListener, SleepBandManager.CommandListener, ScanView,
        SensorFragment.LoadingCallback, SocketManager.AlertDismissListener, SocketManager.FirmwareUpdateListener,
        SocketManager.ConnectStatusListener, SocketManager.TrackerSignalListener, SocketManager.TrackerDataListener,
        SocketManager.TrackerStatusListener, SocketManager.AccountUpdateListener {
    private static final String TAG = "MainActivity";
    LinearLayout titleLayout;
    RelativeLayout onboardingLayout;
    ImageView onboardingImage;
    TextView onboardingBackText;
    TextView onboardingSkipText;
    TextView onboardingNextText;
    TextView sensorTab;
    TextView historyTab;
    TextView alertsTab;
    TextView settingsTab;
    TextView helpTab;
    TextView accountTab;
    /**
     * Page code of the fragment on screen, set by each show method: 1 calibrate, 2 sensor, 4
     * history, 5 alerts settings, 6 account, 8 add baby, 9 user accounts, 10 edit user, 11
     * invitation, 12 help, 16 pairing result, 17 phone pairing, 18 base station pairing, 19 remove
     * device, 20 firmware result, 21 get started or push notifications, 22 connect step, 24 Wi-Fi
     * result, 25 sensor charging, 27 edit secondary, 28 history onboarding, 29 cleaning. onClick,
     * disconnectIfPairing, onPaired, onBondCanceled and the realtime handler all read it.
     */
    int currentPage;
    CalibrateFragment calibrateFragment;
    SensorFragment sensorFragment;
    AveragesFragment averagesFragment;
    HistoryFragment historyFragment;
    HistoryOnboardingFragment historyOnboardingFragment;
    AlertsSettingsFragment alertsSettingsFragment;
    AccountFragment accountFragment;
    EditBabyFragment editBabyFragment;
    AddBabyFragment addBabyFragment;
    UserAccountsFragment userAccountsFragment;
    EditUserAccountFragment editUserAccountFragment;
    EditSecondaryAccountFragment editSecondaryAccountFragment;
    BluetoothScanner bluetoothScanner;
    AccountBean account2;
    /**
     * Last state passed to onConnectionStateChanged; that callback is the only place that writes
     * it.
     */
    int connectionState;
    /**
     * Static count of the reconnect scans that onResume has started. Once it reaches 2, onResume
     * scans again only while SocketManager.connected is true.
     */
    public static int connectAttempts;
    /**
     * Static; onCreate copies the first baby's base station into it when an account exists.
     */
    public static String baseStationMac = "";
    /**
     * Set to true by either 30-second watchdog and set back to false by realtime data or a snooze
     * update; showSensorFragment passes it to the sensor fragment as DATA_TIMED_OUT.
     */
    boolean dataTimedOut;
    /**
     * Cleared when realtime data arrives. showSensorFragment forwards this field as
     * PENDING_DATA_REFRESH; there a parameter of the same name shadows it, so the code reads
     * this.pendingRefresh.
     */
    boolean pendingRefresh;
    private FragmentTransaction transaction;
    SendInvitationFragment sendInvitationFragment;
    HelpFragment helpFragment;
    HelpDetailFragment helpDetailFragment;
    PairingResultFragment pairingResultFragment;
    PhonePairingFragment phonePairingFragment;
    BaseStationPairingFragment baseStationPairingFragment;
    RemoveDeviceFragment removeDeviceFragment;
    FirmwareUpdateResultFragment firmwareResultFragment;
    GetStartedFragment getStartedFragment;
    ConnectStepFragment connectStepFragment;
    PushNotiFragment pushNotiFragment;
    SetUpWiFiFragment setUpWiFiFragment;
    WiFiResultFragment wifiResultFragment;
    SensorChargingFragment sensorChargingFragment;
    SettingsFragment settingsFragment;
    CleaningSensorFragment cleaningSensorFragment;
    /**
     * Static handle to the bound BLE service. onServiceConnected sets it and
     * setTrackerBound(false) clears it. getBleService returns it as is, so callers get null while
     * nothing is bound.
     */
    static BabyCheckerService_1 bleService;
    /**
     * True from onServiceConnected until an unbind or a service disconnect; setTrackerBound reads
     * it to decide whether to bind or unbind.
     */
    boolean bleBound;
    boolean calibrateFragmentShown;
    /**
     * Static alert status: 0 after realtime data arrives, otherwise the type of the last snooze
     * record, per the rules in onSnoozeConfigUpdated.
     */
    public static int alertState;
    /**
     * Static snooze record that snoozeHandler advances once a second; clearSnoozeState sets it to
     * null.
     */
    public static SleepRecord snoozeConfig;
    SharedPreferences prefs2;
    public boolean needCalibrate;
    public static String trackerAddress2;
    /**
     * Most recently created MainActivity. onDestroy compares itself with this before clearing the
     * single-slot socket listeners.
     */
    public static MainActivity instance;
    /**
     * On connect it stores the service and registers this activity for connection-state, command
     * and RSSI callbacks. Only after that, with bleService set, does an existing sensor fragment
     * register its own BLE listeners.
     */
    ServiceConnection bleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bleService = ((BabyCheckerService_1.LocalBinder) service).getService();
            bleService.addConnectStateListener(MainActivity.this);
            bleService.addCommandListener(MainActivity.this);
            bleService.addRssiListener(MainActivity.this);
            bleBound = true;
            if (sensorFragment != null) {
                sensorFragment.registerBleListeners();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; bleService keeps the old reference until
            // setTrackerBound(false) runs.
            bleBound = false;
        }
    };
    /**
     * Watchdog handler. Each data callback removes all its pending work and posts timeoutRunnable
     * again 30 s later, so the runnable fires only after 30 s with no data. In this class,
     * removeCallbacksAndMessages(null) on it removes nothing but that runnable.
     */
    private Handler timeoutHandler = new Handler();
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops the last sample. A sensor fragment attached after this gets null REALTIME_DATA
            // and dataTimedOut set to true.
            realtimeData = null;
            dataTimedOut = true;
        }
    };

    public static RealTimeDataBean realtimeData;
    /**
     * Static; stays true until onLoadingFinished or firstDialogRunnable runs. onDestroy sets it
     * back to true so the next activity starts in the loading state.
     */
    public static boolean loadingData = true;
    public static boolean bleReady;
    int onboardingSection; // 1 - monitoring; 2 - history; 3 - settings
    /**
     * Step 0 means the overlay is hidden; onboardingNext moves from 0 to 1 and reveals it.
     */
    int onboardingStep = 1;
    public static boolean calibrating;
    /**
     * Set once a MainActivity has been created in this process.
     */
    public static boolean created;
    /**
     * Read only through isFlagSet.
     */
    boolean flag;

    /**
     * One tick of the snooze loop, run on the main looper. It copies the bundle back into
     * snoozeConfig, adds 1000 ms to the stored start time and calls scheduleSnoozeNotify, which
     * posts the next tick. The loop therefore runs once a second until clearSnoozeState removes
     * the pending message.
     */
    Handler snoozeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            Bundle bundle = (Bundle) msg.obj;
            int snoozeStatus = bundle.getInt("snoozeStatus");
            boolean startNotify = bundle.getBoolean("startNotify");
            long startNotifyTime = bundle.getLong("startNotifyTime");
            // Advances one second per tick. Example: a stored start time of 119000 becomes 120000,
            // which reaches the two-minute threshold below, so duration is set to 1. A stored
            // 60000 becomes 61000, and duration keeps the bundle's snoozeStatus.
            long snoozeInterval = bundle.getLong("snoozeInterval") + 1000;
            boolean dismissArr = bundle.getBoolean("dismissArr");
            ArrayList points = (ArrayList) bundle.getSerializable("dismissArrList");
            // snoozeConfig may have been set to null after the message was posted; a new record of
            // type 1 is created so the tick can still write into it.
            if (snoozeConfig == null) {
                snoozeConfig = new SleepRecord();
                snoozeConfig.setType(1);
            }
            if (snoozeConfig.getPayload() == null) {
                snoozeConfig.setPayload(new SleepRecord.SleepSegment());
            }
            snoozeConfig.getPayload().setPoints(points);
            snoozeConfig.getPayload().setComplete(dismissArr);
            if (snoozeInterval >= 2 * 60 * 1000) {
                snoozeConfig.getPayload().setDuration(1);
            } else {
                snoozeConfig.getPayload().setDuration(snoozeStatus);
            }
            snoozeConfig.getPayload().setStartTime(snoozeInterval);
            scheduleSnoozeNotify();
        }
    };

    /**
     * 30-second loading guard: onLoadingStarted arms it and onLoadingFinished cancels it.
     */
    Handler firstDialogHandler = new Handler();
    Runnable firstDialogRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs only if loading has not finished within 30 s. It ends the loading state, marks
            // the data as timed out and hides the sensor fragment's loading view if the fragment
            // still exists.
            MainActivity.loadingData = false;
            Log.e(TAG, "firstDefultDialogRunnable() loadingData:" + loadingData);
            dataTimedOut = true;
            if (sensorFragment != null) {
                sensorFragment.hideLoading();
            }
        }
    };

    /**
     * Sets the static created and instance markers before super.onCreate. It reads the stored
     * account through the scanner; if there is one, it publishes it to MyApplication.user and
     * takes the first baby and its base station. The SocketManager listeners and the Bluetooth
     * receiver are registered only after autoLoginByToken has built the views and fragments in
     * this same call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MainActivity.created = true;
        instance = this;
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate()");
        setContentView(R.layout.activity_main);
        bluetoothScanner = new BluetoothScanner(this, this);
        bluetoothScanner.initBluetooth(this);
        account2 = bluetoothScanner.getAccountBean();
        if (account2 != null) {
            MyApplication.user = account2;
            // get(0) requires at least one baby on the account; with an empty list it throws
            // IndexOutOfBoundsException.
            baby = account2.realmGet$babyBeanList().get(0);
            baseStationMac = baby.realmGet$basestation();

            String token = FirebaseInstanceId.getInstance().getToken();
            // Uploads the push token only when one is available and it differs from the stored
            // token, or when the stored time zone no longer matches the current UTC offset.
            if (token != null) {
                if (!account2.realmGet$notificationToken().equals(token) || !account2.realmGet$timeZone().equals(TimeZoneUtil.getUtcOffsetHours())) { // update to DB notification token
                    bluetoothScanner.uploadNotificationToken();
                }
            }
        }
        prefs2 = getApplicationContext().getSharedPreferences("com.spark.halo.sleepsure.MainActivity.SHARE_PRE_STR", Context.MODE_PRIVATE);
        // MyApplication.isLoggedIn is read from the ON_THE_GO_SP preference. When it is true, the
        // control service is started and the BLE service is bound; otherwise the control service
        // is stopped.
        MyApplication.isLoggedIn = PreferenceUtil.getPreferences(this).getBoolean("ON_THE_GO_SP", false);
        if (MyApplication.isLoggedIn) {
            //开启蓝牙服务
            Log.e(TAG, "蓝牙连接脚环");
            startControlService();
            bindBabyCheckerService();
        } else {
            stopControlService();

        }
        // Calls the override below, which runs the superclass login and then initView.
        autoLoginByToken();
        // instance was set to this at the top of onCreate, so these registrations point at this
        // activity.
        SocketManager.addConnectStatusListener(MainActivity.instance);
        SocketManager.addTrackerDataListener(MainActivity.instance);
        SocketManager.setTrackerStatusListener(MainActivity.instance);
        SocketManager.addAlertDismissListener(MainActivity.instance);
        SocketManager.setFirmwareListener(MainActivity.instance);
        SocketManager.setAccountListener(MainActivity.this);
        // unregisterReceiver at the end of onDestroy undoes this.
        registerReceiver(bluetoothReceiver, getIntentFilter());
        // Writes 10 under PREF_PRE_ACTIVITY in prefs2 each time the activity is created.
        prefs2.edit().putInt("com.spark.halo.sleepsure.PREF_PRE_ACTIVITY", 10).apply();
    }

    /**
     * Runs the superclass work first, then initView. onCreate reaches initView only through this
     * override.
     */
    @Override
    protected void autoLoginByToken() {
        super.autoLoginByToken();
        initView();
    }

    /**
     * Binds the views and creates one instance of each fragment for the activity's lifetime. The
     * sensor fragment comes from its shared getInstance and is released by clearInstance in
     * onDestroy. It then loads data into the sensor and alerts fragments and opens the sensor
     * page. With NEED_CALIBRATE_EXTRA set, the calibrate page replaces it immediately.
     */
    protected void initView() {
        titleLayout = (LinearLayout) findViewById(R.id.title_ll);
        onboardingLayout = (RelativeLayout) findViewById(R.id.onboarding_layout);
        onboardingImage = (ImageView) findViewById(R.id.onboarding_iv);
        onboardingBackText = (TextView) findViewById(R.id.onboarding_back_tv);
        onboardingSkipText = (TextView) findViewById(R.id.onboarding_skip_tv);
        onboardingNextText = (TextView) findViewById(R.id.onboarding_next_tv);
        sensorTab = (TextView) findViewById(R.id.sensor_tv);
        historyTab = (TextView) findViewById(R.id.history_tv);
        alertsTab = (TextView) findViewById(R.id.alerts_tv);
        settingsTab = (TextView) findViewById(R.id.settings_tv);
        helpTab = (TextView) findViewById(R.id.help_tv);
        accountTab = (TextView) findViewById(R.id.account_tv);

        calibrateFragment = new CalibrateFragment();
        sensorFragment = SensorFragment.getInstance();
        averagesFragment = new AveragesFragment();
        historyFragment = new HistoryFragment();
        historyOnboardingFragment = new HistoryOnboardingFragment();
        alertsSettingsFragment = new AlertsSettingsFragment();
        accountFragment = new AccountFragment();
        editBabyFragment = new EditBabyFragment();
        addBabyFragment = new AddBabyFragment();
        userAccountsFragment = new UserAccountsFragment();
        editUserAccountFragment = new EditUserAccountFragment();
        editSecondaryAccountFragment = new EditSecondaryAccountFragment();
        sendInvitationFragment = new SendInvitationFragment();
        helpFragment = new HelpFragment();
        helpDetailFragment = new HelpDetailFragment();
        pairingResultFragment = new PairingResultFragment();
        phonePairingFragment = new PhonePairingFragment();
        baseStationPairingFragment = new BaseStationPairingFragment();
        removeDeviceFragment = new RemoveDeviceFragment();
        firmwareResultFragment = new FirmwareUpdateResultFragment();
        getStartedFragment = new GetStartedFragment();
        connectStepFragment = new ConnectStepFragment();
        setUpWiFiFragment = new SetUpWiFiFragment();
        wifiResultFragment = new WiFiResultFragment();
        sensorChargingFragment = new SensorChargingFragment();
        settingsFragment = new SettingsFragment();
        cleaningSensorFragment = new CleaningSensorFragment();
        pushNotiFragment = new PushNotiFragment();

        // Runs before showSensorFragment attaches the fragment, so its data is loaded before it
        // first appears.
        sensorFragment.initData();
        alertsSettingsFragment.initData();

        needCalibrate = getIntent().getBooleanExtra("MainActivity.NEED_CALIBRATE_EXTRA", false);
        // The first display passes pendingRefresh as true; tab switches later pass false.
        showSensorFragment(false, false, true);
        if (needCalibrate) showCalibrateFragment(true);

        titleLayout.setOnClickListener(this);
        onboardingBackText.setOnClickListener(this);
        onboardingSkipText.setOnClickListener(this);
        onboardingNextText.setOnClickListener(this);
        sensorTab.setOnClickListener(this);
        historyTab.setOnClickListener(this);
        alertsTab.setOnClickListener(this);
        settingsTab.setOnClickListener(this);
        helpTab.setOnClickListener(this);
        accountTab.setOnClickListener(this);

        Log.e(TAG, "-jindu + 90=-10");
        // Sets the battery view to level 90 but keeps it invisible until real data arrives.
        setSignalIndicator(90, false);
    }

    /**
     * With true, re-reads the account from the scanner, publishes it to MyApplication.user and
     * takes its first baby. With false it does nothing.
     */
    public void reloadAccount(boolean dismissProgress) {
        if (dismissProgress) {
            account2 = bluetoothScanner.getAccountBean();
            MyApplication.user = account2;
            baby = account2.realmGet$babyBeanList().get(0);
        }
    }

    /**
     * While the alerts onboarding is unfinished, every click returns here, including Back, Skip
     * and Next on the overlay. On page 28 (history onboarding) every tab except Alerts is ignored.
     * Each tab first leaves phone pairing through disconnectIfPairing. The show methods overwrite
     * the currentPage values set in the cases; for example, Help sets 5, passes it to
     * showHelpFragment as the previous page, and that method sets 12.
     */
    @Override
    public void onClick(View v) {
        if (alertsSettingsFragment != null && !alertsSettingsFragment.isOnboardingDone()) {
            return;
        }
        switch (v.getId()) {
            case R.id.alerts_tv:
                disconnectIfPairing();
                if (currentPage != 3) {
                    currentPage = 3;
                }
                showAlertsSettingsFragment();
                break;
            case R.id.account_tv:
                if (currentPage != 28) {
                    disconnectIfPairing();
                    if (currentPage != 6) {
                        currentPage = 6;
                    }
                    showAccountFragment();
                }
                break;
            case R.id.help_tv:
                if (currentPage != 28) {
                    disconnectIfPairing();
                    if (currentPage != 5) {
                        currentPage = 5;
                    }
                    showHelpFragment(currentPage);
                }
                break;
            case R.id.history_tv:
                if (currentPage != 28) {
                    disconnectIfPairing();
                    if (currentPage != 2) {
                        currentPage = 2;
                    }
                    // On the first visit, History opens the onboarding page with step 0 and
                    // section 2. The flag is written only when that onboarding is finished or
                    // skipped.
                    if (prefs2.getBoolean("com.spark.halo.sleepsure.PREF_ONBOARDING_HISTORY", false) == false) {
                        onboardingStep = 0;
                        onboardingSection = 2;
                        showHistoryOnboarding();
                    } else {
                        showHistoryFragment();
                    }
                }
                break;
            case R.id.sensor_tv:
                if (currentPage != 28) {
                    disconnectIfPairing();
                    // Account type 1 always gets the sensor page. Other accounts need a base
                    // station on the baby; null, the text "null" or an empty value opens
                    // GetStartedActivity instead.
                    if (account2.realmGet$accountType() == 1) {
                        showSensorPage();
                    } else {
                        if (baby.realmGet$basestation() == null ||
                                baby.realmGet$basestation().equals("null") ||
                                baby.realmGet$basestation().equals("")) {
                            startActivity(new Intent(this, GetStartedActivity.class));
                        } else {
                            showSensorPage();
                        }
                    }
                }
                break;
            case R.id.settings_tv:
                if (currentPage != 28) {
                    disconnectIfPairing();
                    // The Settings tab opens the same alerts settings fragment as the Alerts tab,
                    // but without the onboarding check.
                    showAlertsSettingsFragment();
                }
                break;
            case R.id.onboarding_back_tv:
                onboardingBack();
                break;
            case R.id.onboarding_skip_tv:
                skipOnboarding();
                break;
            case R.id.onboarding_next_tv:
                onboardingNext();
                break;
        }
    }

    /**
     * Does nothing at step 1 or below. Otherwise it steps back one and redraws that step's image
     * for the current section. Each section's end step (9 monitoring, 6 history, 3 settings) is
     * used only to restore Skip and the NEXT label when moving back to the step just before the
     * end. Example: in monitoring, going from 9 to 8 shows image 7 and Skip again. Back is hidden
     * again on reaching step 1.
     */
    public void onboardingBack() {
        if (onboardingStep <= 1) {
            return;
        }
        onboardingStep = onboardingStep - 1;
        int onboardingEndStep = 0;
        if (onboardingSection == 1) {
            onboardingEndStep = 9;
            if (onboardingStep == 1) {
                onboardingImage.setBackgroundResource(R.drawable.onboarding_monitoring_1);
            } else if (onboardingStep == 2) {
                onboardingImage.setBackgroundResource(R.drawable.onboarding_monitoring_2);
            } else if (onboardingStep == 3) {
                onboardingImage.setBackgroundResource(R.drawable.onboarding_monitoring_3_old);
            } else if (onboardingStep == 4) {
                onboardingImage.setBackgroundResource(R.drawable.onboarding_monitoring_3);
            } else if (onboardingStep == 5) {
                onboardingImage.setBackgroundResource(R.drawable.onboarding_monitoring_4);
            } else if (onboardingStep == 6) {
                onboardingImage.setBackgroundResource(R.drawable.onboarding_monitoring_5);
            } else if (onboardingStep == 7) {
                onboardingImage.setBackgroundResource(R.drawable.onboarding_monitoring_6);
            } else if (onboardingStep == 8) {
               onboardingImage.setBackgroundResource(R.drawable.onboarding_monitoring_7);
               onboardingSkipText.setVisibility(View.VISIBLE);
            }
        } else if (onboardingSection == 2) {
            onboardingEndStep = 6;
            if (onboardingStep == 1) {
                onboardingImage.setBackgroundResource(R.drawable.onboarding_history_1);
            } else if (onboardingStep == 2) {
                onboardingImage.setBackgroundResource(R.drawable.onboarding_history_2);
            } else if (onboardingStep == 3) {
                onboardingImage.setBackgroundResource(R.drawable.onboarding_history_3);
            } else if (onboardingStep == 4) {
                onboardingImage.setBackgroundResource(R.drawable.onboarding_history_4);
            } else if (onboardingStep == 5) {
                onboardingImage.setBackgroundResource(R.drawable.onboarding_history_5);
            }
        } else if (onboardingSection == 3) {
            onboardingEndStep = 3;
            if (onboardingStep == 1) {
                onboardingImage.setBackgroundResource(R.drawable.onboarding_settings_1);
            } else if (onboardingStep == 2) {
                onboardingImage.setBackgroundResource(R.drawable.onboarding_settings_2);
            }
        }
        if (onboardingStep == 1) {
            onboardingBackText.setVisibility(View.INVISIBLE);
        }
        if (onboardingStep == onboardingEndStep - 1) {
            onboardingSkipText.setVisibility(View.VISIBLE);
            onboardingNextText.setText(R.string.NEXT);
        }
    }

    /**
     * Hides the overlay, resets the step to 0 and marks the current section as done. The settings
     * flag is keyed by the account email and is not written when account2 is null.
     */
    public void skipOnboarding() {
        onboardingStep = 0;
        onboardingLayout.setVisibility(View.GONE);
        if (onboardingSection == 1) {
            prefs2.edit().putBoolean("com.spark.halo.sleepsure.PREF_ONBOARDING_MONITORING", true).apply();
        } else if (onboardingSection == 2) {
            prefs2.edit().putBoolean("com.spark.halo.sleepsure.PREF_ONBOARDING_HISTORY", true).apply();
        } else if (onboardingSection == 3) {
            if (account2 != null) {
                prefs2.edit().putBoolean("com.spark.halo.sleepsure.PREF_ONBOARDING_SETTINGS-" + account2.realmGet$email(), true).apply();
            }
        }
    }

    /**
     * From step 0 it first reveals the overlay with Back hidden and Skip and Next visible; each
     * call then advances one step. Trace for history (end step 6): step 0 becomes 1 with image 1,
     * Back appears at 2, and step 6 shows image 6, hides Skip and sets Next to Lets_Go. The next
     * call makes step 7, saves the history flag, and the block at the end hides the overlay and
     * resets the step to 0. The early returns catch only steps already past the end.
     */
    public void onboardingNext() {
        if (onboardingStep == 0) {
            onboardingLayout.setVisibility(View.VISIBLE);
            onboardingBackText.setVisibility(View.INVISIBLE);
            onboardingSkipText.setVisibility(View.VISIBLE);
            onboardingNextText.setVisibility(View.VISIBLE);
            onboardingNextText.setText(R.string.NEXT);
        }
        int onboardingEndStep = 0;
        if (onboardingSection == 1) {
            onboardingEndStep = 9;
            if (onboardingStep > 9) {
                return;
            }
            onboardingStep = onboardingStep + 1;
            if (onboardingStep == 1) {
                onboardingImage.setBackgroundResource(R.drawable.onboarding_monitoring_1);
            } else if (onboardingStep == 2) {
                onboardingBackText.setVisibility(View.VISIBLE);
                onboardingImage.setBackgroundResource(R.drawable.onboarding_monitoring_2);
            } else if (onboardingStep == 3) {
                onboardingImage.setBackgroundResource(R.drawable.onboarding_monitoring_3_old);
            } else if (onboardingStep == 4) {
                onboardingImage.setBackgroundResource(R.drawable.onboarding_monitoring_3);
            } else if (onboardingStep == 5) {
                onboardingImage.setBackgroundResource(R.drawable.onboarding_monitoring_4);
            } else if (onboardingStep == 6) {
                onboardingImage.setBackgroundResource(R.drawable.onboarding_monitoring_5);
            } else if (onboardingStep == 7) {
                onboardingImage.setBackgroundResource(R.drawable.onboarding_monitoring_6);
            } else if (onboardingStep == 8) {
                onboardingImage.setBackgroundResource(R.drawable.onboarding_monitoring_7);
            } else if (onboardingStep == 9) {
                onboardingImage.setBackgroundResource(R.drawable.onboarding_monitoring_8);
            } else if (onboardingStep > 9) {
                // Reached only on the click after the last image. The flag is written here, and
                // the end-of-method check then closes the overlay.
                prefs2.edit().putBoolean("com.spark.halo.sleepsure.PREF_ONBOARDING_MONITORING", true).apply();
            }
        } else if (onboardingSection == 2) {
            onboardingEndStep = 6;
            if (onboardingStep > 6) {
                return;
            }
            onboardingStep = onboardingStep + 1;
            if (onboardingStep == 1) {
                onboardingImage.setBackgroundResource(R.drawable.onboarding_history_1);
            } else if (onboardingStep == 2) {
                onboardingBackText.setVisibility(View.VISIBLE);
                onboardingImage.setBackgroundResource(R.drawable.onboarding_history_2);
            } else if (onboardingStep == 3) {
                onboardingImage.setBackgroundResource(R.drawable.onboarding_history_3);
            } else if (onboardingStep == 4) {
                onboardingImage.setBackgroundResource(R.drawable.onboarding_history_4);
            } else if (onboardingStep == 5) {
                onboardingImage.setBackgroundResource(R.drawable.onboarding_history_5);
            } else if (onboardingStep == 6) {
                onboardingImage.setBackgroundResource(R.drawable.onboarding_history_6);
            } else if (onboardingStep > 6) {
                prefs2.edit().putBoolean("com.spark.halo.sleepsure.PREF_ONBOARDING_HISTORY", true).apply();
            }
        } else if (onboardingSection == 3) {
            onboardingEndStep = 3;
            if (onboardingStep > 3) {
                return;
            }
            onboardingStep = onboardingStep + 1;
            if (onboardingStep == 1) {
                onboardingImage.setBackgroundResource(R.drawable.onboarding_settings_1);
            } else if (onboardingStep == 2) {
                onboardingBackText.setVisibility(View.VISIBLE);
                onboardingImage.setBackgroundResource(R.drawable.onboarding_settings_2);
            } else if (onboardingStep == 3) {
                onboardingImage.setBackgroundResource(R.drawable.onboarding_settings_3);
            } else if (onboardingStep > 3) {
                if (account2 != null) {
                    prefs2.edit().putBoolean("com.spark.halo.sleepsure.PREF_ONBOARDING_SETTINGS-" + account2.realmGet$email(), true).apply();
                }
            }
        }
        // The last image switches Next to Lets_Go; the click after it (step above the end) closes
        // the overlay and resets the step.
        if (onboardingStep == onboardingEndStep) {
            onboardingSkipText.setVisibility(View.INVISIBLE);
            onboardingNextText.setText(R.string.Lets_Go);
        } else if (onboardingStep > onboardingEndStep) {
            onboardingStep = 0;
            onboardingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only on the phone-pairing page 17. It asks the server to disconnect the tracker at the
     * baby's base station with manual set to true, so the response only dismisses the loading
     * dialog and logs.
     */
    public void disconnectIfPairing() {
        if (currentPage == 17) {
            disconnectTracker(baby.realmGet$basestation(), true, TAG);
        }
    }

    /**
     * On API 31 and above it needs fine location, BLUETOOTH_SCAN and BLUETOOTH_CONNECT;
     * BLUETOOTH_ADVERTISE is only logged. Earlier versions need fine location only. If a
     * permission is missing, it requests them with code 1283 (unless a rationale should be shown)
     * and returns in both cases, so none of the Bluetooth setup below runs. Otherwise it asks to
     * enable Bluetooth, then location, and finally schedules a reconnect scan.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //蓝牙权限申请并开启  地址权限动态申请
        if (Build.VERSION.SDK_INT > 30) {//返回ture 为未开启
            boolean fineLocationDenied = ContextCompat.checkSelfPermission(instance, Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED;
            boolean scanDenied = ContextCompat.checkSelfPermission(instance, Manifest.permission.BLUETOOTH_SCAN) !=
                    PackageManager.PERMISSION_GRANTED;
            boolean advertiseDenied = ContextCompat.checkSelfPermission(instance, Manifest.permission.BLUETOOTH_ADVERTISE) !=
                    PackageManager.PERMISSION_GRANTED;
            boolean connectDenied = ContextCompat.checkSelfPermission(instance, Manifest.permission.BLUETOOTH_CONNECT) !=
                    PackageManager.PERMISSION_GRANTED;
            Logger.info(TAG, "Permission not granted, permission requested, FINE_LOCATION=" + fineLocationDenied + "  BLUETOOTH_SCAN=" + scanDenied + "  BLUETOOTH_ADVERTISE=" + advertiseDenied + "  BLUETOOTH_CONNECT=" + connectDenied);
            if (ContextCompat.checkSelfPermission(instance, Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(instance, Manifest.permission.BLUETOOTH_SCAN) !=
                            PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(instance, Manifest.permission.BLUETOOTH_CONNECT) !=
                            PackageManager.PERMISSION_GRANTED) {
                // shouldShowRequestPermissionRationale is true after an earlier denial; in that
                // case no request is made and the method still returns.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        instance, Manifest.permission.BLUETOOTH_SCAN)) {

                    instance.requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT},
                            1283);
                }
                return;
            }
        } else {
            if (ContextCompat.checkSelfPermission(instance, Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {

                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        instance, Manifest.permission.ACCESS_FINE_LOCATION)) {

                    instance.requestPermissions(new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION},
                            1283);
                }
                return;
            }
        }
        checkBleSupport();
        if (!isBluetoothEnabled()) {
            // Bluetooth is off: the system enable dialog starts with request code 0, which
            // onActivityResult handles, and the superclass requestBluetoothEnable is also called.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 0);
            requestBluetoothEnable();
        } else if (!bluetoothScanner.isLocationEnabled(this)) {
            bluetoothScanner.ensureLocationEnabled(this);
        } else if (bluetoothScanner.isLocationEnabled(this) && isBluetoothEnabled()) {
            // Connect to tracker
            if (Build.VERSION.SDK_INT >= 31) {
                // On API 31 and above, BLUETOOTH_CONNECT is checked again just before scanning;
                // without it the method returns without scanning.
                if(ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                        ) {
                    return ;
                }
                // Example: connectAttempts 0 and 1 each schedule a scan and become 1 and 2. At 2,
                // a scan is scheduled only if SocketManager.connected is true, and that flag is
                // then reset to false so the next resume does not repeat it. Both API branches
                // apply the same rule.
                if (connectAttempts < 2 || SocketManager.connected) {
                    connectAttempts ++;
                    if(SocketManager.connected)SocketManager.connected = false;
                    scheduleBleReconnect();
                }
            }else{
                if (connectAttempts < 2 || SocketManager.connected) {
                    connectAttempts ++;
                    if(SocketManager.connected)SocketManager.connected = false;
                    scheduleBleReconnect();
                }
            }
        }
    }

    /**
     * Decides by the current Bluetooth and location state, not by resultCode, which is only
     * logged. Code 57 comes from the location-settings dialog: if location is still off, a message
     * is shown; otherwise, if Bluetooth is off, enabling it is requested. Code 0 comes from the
     * Bluetooth enable dialog: if Bluetooth is still off, a message is shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 57) {
            Log.e(TAG, "GPS 打开结果：" + resultCode);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !bluetoothScanner.isLocationEnabled(this)) {
                showMessage(getString(R.string.GPS_is_not_turned_on));
            } else if (!isBluetoothEnabled()) {
                this.requestBluetoothEnable(); //剩下只能开启蓝牙
            }
        } else if (requestCode == 0) {
            Log.e(TAG, "蓝牙 打开结果：" + resultCode);
            if (!isBluetoothEnabled()) {
                showMessage(getString(R.string.Bluetooth_switch_is_not_turned_on));
            }
        }
    }

    /**
     * Starts a scan 1 s later through a Handler bound to the calling thread's looper. Each call
     * posts its own runnable.
     */
    public void scheduleBleReconnect() {
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                bluetoothScanner.setScanning(true, MainActivity.this);
            }
        }, 1000);
    }


    /**
     * Each case checks only the first grant result, so for 1283 the toast reflects fine location
     * alone. Empty arrays, which come from an interrupted request, return without a message. Code
     * 2308 sends a camera grant back to the fragment named by creamIndex: 1 sensor, 2 edit baby, 3
     * add baby; any other value does nothing. Code 2318 continues the averages CSV share.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e(TAG, "申请权限：" + requestCode);
        switch (requestCode) {
            case 1283: {
                Logger.error(TAG, "Permission1 request result：" + grantResults.length);
                if (grantResults.length <= 0) {
                    // If user interaction was interrupted, the permission request is cancelled and you
                    // receive empty arrays.
                    return;
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    Logger.error(TAG, "Permission2 request result：" + grantResults[0]);
                } else {
                    Logger.error(TAG, "Location request result：" + grantResults[0]);
                    ToastUtil.showShortToast(this, "Location Permission Needed");
                }
            }
            break;
            case 22: {
                Logger.error(TAG, "BT request result：" + grantResults.length);
                if (grantResults.length <= 0) {
                    return;
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.error(TAG, "Permission request result：" + grantResults[0]);
                } else {
                    Logger.error(TAG, "BT request result：" + grantResults[0]);
                    ToastUtil.showShortToast(this, "Bluetooth Permission Needed");
                }
            }
            break;
            case 2308: {
                Log.e(TAG, "申请权限lenth：" + grantResults.length + "    creamIndex:" + creamIndex);
                if (grantResults.length <= 0) {
                    // If user interaction was interrupted, the permission request is cancelled and you
                    // receive empty arrays.
                    return;
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (creamIndex == 1) {
                        sensorFragment.pickPhoto();
                    } else if (creamIndex == 2) {
                        editBabyFragment.openPhotoSource();
                    } else if (creamIndex == 3) {
                        addBabyFragment.openPhotoSource();
                    }
                } else {
                    ToastUtil.showShortToast(this, getString(R.string.scan_no_required_permission));
                }

            }
            break;
            case 2318: {
                if (grantResults.length <= 0) {
                    // If user interaction was interrupted, the permission request is cancelled and you
                    // receive empty arrays.
                    return;
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    averagesFragment.shareCsv();
                } else {
                    ToastUtil.showShortToast(this, getString(R.string.scan_no_required_permission));
                }

            }
            break;
        }
    }

    /**
     * Index of the fragment that last asked for the camera through stateName; -1 until the first
     * call. The 2308 case of onRequestPermissionsResult reads it.
     */
    int creamIndex = -1;

    /**
     * Records the caller index first, because the grant arrives later in
     * onRequestPermissionsResult. It then asks PermissionUtil for the camera permission with code
     * 2308 and returns that call's result unchanged.
     */
    public boolean stateName(int index) {
        creamIndex = index;
        ArrayList<String> permissionsList = new ArrayList<>();
        permissionsList.add(Manifest.permission.CAMERA);
        return PermissionUtil.requestMissingPermissions(permissionsList, this, 2308);
    }

    /**
     * Sets the image level of the batteryView declared in the superclass. Charging data passes
     * 1000; other samples pass the reported battery value. When hidden, the view is INVISIBLE, so
     * it keeps its space in the layout.
     */
    public void setSignalIndicator(int charge, boolean shown) {
        batteryView.setImageLevel(charge);
        if (shown) {
            batteryView.setVisibility(View.VISIBLE);
        } else {
            batteryView.setVisibility(View.INVISIBLE);
        }
    }

    public AccountBean getAccount() {
        return account2;
    }

    /**
     * Returns the account's first baby, or null without an account; it does not change the baby
     * field.
     */
    public BabyBean getBabyBean() {
        if (account2 == null) {
            return null;
        } else {
            return account2.realmGet$babyBeanList().get(0);
        }
    }

    /**
     * Returns the charging flag of the latest realtime sample, or false when there is none or the
     * watchdog has cleared it.
     */
    public boolean isRealtimeAlerting() {
        if (realtimeData != null) {
            return realtimeData.isCharging();
        } else {
            return false;
        }
    }

    public void showSensorPage() {
        showSensorFragment(false, false, false);
    }

    /**
     * Stores hasTracker under CALIBRATE_STATE_KEY and sets page 1. It commits with
     * commitAllowingStateLoss, so the transaction does not throw if the activity state has already
     * been saved. The Sensor tab is highlighted.
     */
    public void showCalibrateFragment(boolean hasTracker) {
        calibrateFragmentShown = true;
        currentPage = 1;
        Bundle bundle = new Bundle();
        bundle.putSerializable(CalibrateFragment.CALIBRATE_STATE_KEY, hasTracker);
        calibrateFragment.setArguments(bundle);
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.id_fragment_content, calibrateFragment, CalibrateFragment.class.getSimpleName());
        transaction.commitAllowingStateLoss();
        sensorTab.setTextColor(getResources().getColor(R.color.blue_button));
        historyTab.setTextColor(getResources().getColor(R.color.gray_text));
        alertsTab.setTextColor(getResources().getColor(R.color.gray_text));
        settingsTab.setTextColor(getResources().getColor(R.color.gray_text));
        helpTab.setTextColor(getResources().getColor(R.color.gray_text));
        accountTab.setTextColor(getResources().getColor(R.color.gray_text));
        setNavIcons(R.drawable.halo_icon_sleep_activity_select, R.drawable.halo_icon_history_unselect,
                R.drawable.halo_icon_alarm_unselect, R.drawable.halo_icon_setting_unselect,
                R.drawable.halo_icon_help_unselect, R.drawable.halo_icon_account_unselect);
        updateLayoutVisibility(true, true, true);
    }

    /**
     * Copies the activity's current state into the arguments: shouldFresh as CALIBRATE_STATE, the
     * two flags, dataTimedOut, the pendingRefresh field, alertState, snoozeConfig and
     * realtimeData. The arguments are set, and the fragment attached, only when it is not already
     * added. If it is already on screen, only the tabs and header change, and new data must reach
     * it through calls such as receiveMainRealTimeData.
     */
    public void showSensorFragment(boolean shouldFresh, boolean pendingPage, boolean pendingRefresh) {
        calibrateFragmentShown = false;
        currentPage = 2;
        Bundle bundle = new Bundle();
        bundle.putSerializable("SensorFragment.CALIBRATE_STATE", shouldFresh);
        bundle.putSerializable(IntentKeys.PENDING_PAGE, pendingPage);
        bundle.putSerializable(IntentKeys.PENDING_REFRESH, pendingRefresh);
        bundle.putSerializable(IntentKeys.DATA_TIMED_OUT, dataTimedOut);
        bundle.putSerializable(IntentKeys.PENDING_DATA_REFRESH, this.pendingRefresh);
        bundle.putSerializable(IntentKeys.ALERT_STATE, alertState);
        bundle.putSerializable(IntentKeys.SNOOZE_CONFIG, snoozeConfig);
        Log.e(TAG, "当前实时数据：" + realtimeData);
        bundle.putSerializable(IntentKeys.REALTIME_DATA, realtimeData);
        if (!sensorFragment.isAdded()) {
            transaction = getSupportFragmentManager().beginTransaction();
            sensorFragment.setArguments(bundle);
            transaction.replace(R.id.id_fragment_content, sensorFragment, SensorFragment.class.getSimpleName());
            transaction.commitAllowingStateLoss();
        }
        sensorTab.setTextColor(getResources().getColor(R.color.blue_button));
        historyTab.setTextColor(getResources().getColor(R.color.gray_text));
        alertsTab.setTextColor(getResources().getColor(R.color.gray_text));
        settingsTab.setTextColor(getResources().getColor(R.color.gray_text));
        helpTab.setTextColor(getResources().getColor(R.color.gray_text));
        accountTab.setTextColor(getResources().getColor(R.color.gray_text));
        setNavIcons(R.drawable.halo_icon_sleep_activity_select, R.drawable.halo_icon_history_unselect,
                R.drawable.halo_icon_alarm_unselect, R.drawable.halo_icon_setting_unselect,
                R.drawable.halo_icon_help_unselect, R.drawable.halo_icon_account_unselect);
        // Passes showPhoto as false, so the header always shows the halo image on the sensor page.
        updateLayoutVisibility(true, false, true);
    }

    /**
     * Sets page 4 and uses commit(), which, unlike commitAllowingStateLoss, throws
     * IllegalStateException if the activity state has already been saved. The other tab and
     * subpage show methods below commit the same way.
     */
    public void showHistoryFragment() {
        currentPage = 4;
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.id_fragment_content, historyFragment, HistoryFragment.class.getSimpleName());
        transaction.commit();
        sensorTab.setTextColor(getResources().getColor(R.color.gray_text));
        historyTab.setTextColor(getResources().getColor(R.color.blue_button));
        alertsTab.setTextColor(getResources().getColor(R.color.gray_text));
        settingsTab.setTextColor(getResources().getColor(R.color.gray_text));
        helpTab.setTextColor(getResources().getColor(R.color.gray_text));
        accountTab.setTextColor(getResources().getColor(R.color.gray_text));
        setNavIcons(R.drawable.halo_icon_sleep_activity_unselect, R.drawable.halo_icon_history_select,
                R.drawable.halo_icon_alarm_unselect, R.drawable.halo_icon_setting_unselect,
                R.drawable.halo_icon_help_unselect, R.drawable.halo_icon_account_unselect);
        updateLayoutVisibility(true, true, true);
    }

    /**
     * Page 28 blocks every tab except Alerts until another show method replaces this page.
     */
    public void showHistoryOnboarding() {
        currentPage = 28;
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.id_fragment_content, historyOnboardingFragment, HistoryOnboardingFragment.class.getSimpleName());
        transaction.commit();
        sensorTab.setTextColor(getResources().getColor(R.color.gray_text));
        historyTab.setTextColor(getResources().getColor(R.color.blue_button));
        alertsTab.setTextColor(getResources().getColor(R.color.gray_text));
        settingsTab.setTextColor(getResources().getColor(R.color.gray_text));
        helpTab.setTextColor(getResources().getColor(R.color.gray_text));
        accountTab.setTextColor(getResources().getColor(R.color.gray_text));
        setNavIcons(R.drawable.halo_icon_sleep_activity_unselect, R.drawable.halo_icon_history_select,
                R.drawable.halo_icon_alarm_unselect, R.drawable.halo_icon_setting_unselect,
                R.drawable.halo_icon_help_unselect, R.drawable.halo_icon_account_unselect);
        updateLayoutVisibility(true, true, true);
    }

    /**
     * Sets page 5 and highlights the Settings tab, including when the Alerts tab opened it.
     */
    public void showAlertsSettingsFragment() {
        currentPage = 5;
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.id_fragment_content, alertsSettingsFragment, AlertsSettingsFragment.class.getSimpleName());
        transaction.commit();
        sensorTab.setTextColor(getResources().getColor(R.color.gray_text));
        historyTab.setTextColor(getResources().getColor(R.color.gray_text));
        alertsTab.setTextColor(getResources().getColor(R.color.gray_text));
        settingsTab.setTextColor(getResources().getColor(R.color.blue_button));
        helpTab.setTextColor(getResources().getColor(R.color.gray_text));
        accountTab.setTextColor(getResources().getColor(R.color.gray_text));
        setNavIcons(R.drawable.halo_icon_sleep_activity_unselect, R.drawable.halo_icon_history_unselect,
                R.drawable.halo_icon_alarm_unselect, R.drawable.halo_icon_setting_select,
                R.drawable.halo_icon_help_unselect, R.drawable.halo_icon_account_unselect);
        updateLayoutVisibility(true, true, true);
    }

    /**
     * Passes the caller's page code to HelpFragment as PRE_FRAGMENT, then sets page 12.
     */
    public void showHelpFragment(int current) {
        currentPage = 12;
        Bundle bundle = new Bundle();
        bundle.putInt("HelpFragment.PRE_FRAGMENT", current);
        helpFragment.setArguments(bundle);
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.id_fragment_content, helpFragment, HelpFragment.class.getSimpleName());
        transaction.commit();
        sensorTab.setTextColor(getResources().getColor(R.color.gray_text));
        historyTab.setTextColor(getResources().getColor(R.color.gray_text));
        alertsTab.setTextColor(getResources().getColor(R.color.gray_text));
        settingsTab.setTextColor(getResources().getColor(R.color.gray_text));
        helpTab.setTextColor(getResources().getColor(R.color.blue_button));
        accountTab.setTextColor(getResources().getColor(R.color.gray_text));
        setNavIcons(R.drawable.halo_icon_sleep_activity_unselect, R.drawable.halo_icon_history_unselect,
                R.drawable.halo_icon_alarm_unselect, R.drawable.halo_icon_setting_unselect,
                R.drawable.halo_icon_help_select, R.drawable.halo_icon_account_unselect);
        updateLayoutVisibility(true, true, true);
    }

    public void showAccountFragment() {
        currentPage = 6;
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.id_fragment_content, accountFragment, AccountFragment.class.getSimpleName());
        transaction.commit();
        sensorTab.setTextColor(getResources().getColor(R.color.gray_text));
        historyTab.setTextColor(getResources().getColor(R.color.gray_text));
        alertsTab.setTextColor(getResources().getColor(R.color.gray_text));
        settingsTab.setTextColor(getResources().getColor(R.color.gray_text));
        helpTab.setTextColor(getResources().getColor(R.color.gray_text));
        accountTab.setTextColor(getResources().getColor(R.color.blue_button));
        setNavIcons(R.drawable.halo_icon_sleep_activity_unselect, R.drawable.halo_icon_history_unselect,
                R.drawable.halo_icon_alarm_unselect, R.drawable.halo_icon_setting_unselect,
                R.drawable.halo_icon_help_unselect, R.drawable.halo_icon_account_select);
        updateLayoutVisibility(true, true, true);
    }

    /**
     * The only show method that hides the title bar.
     */
    public void showAddBabyFragment() {
        currentPage = 8;
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.id_fragment_content, addBabyFragment, AddBabyFragment.class.getSimpleName());
        transaction.commit();
        updateLayoutVisibility(false, true, true);
    }


    /**
     * Account subpages leave the tab colours and icons as the previous page set them.
     */
    public void showUserAccountsFragment() {
        currentPage = 9;
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.id_fragment_content, userAccountsFragment, UserAccountsFragment.class.getSimpleName());
        transaction.commit();
        updateLayoutVisibility(true, true, true);
    }

    public void showEditUserAccountFragment() {
        currentPage = 10;
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.id_fragment_content, editUserAccountFragment, EditUserAccountFragment.class.getSimpleName());
        transaction.commit();
        updateLayoutVisibility(true, true, true);
    }

    /**
     * Passes the secondary user to the fragment as a serialized value under ACCOUNT_EXTRA; sets
     * page 27.
     */
    public void showEditAccountsFragment(SecondaryUserBean account) {
        currentPage = 27;
        Bundle bundle = new Bundle();
        bundle.putSerializable("EditSecondaryAccountsFragment.ACCOUNT_EXTRA", account);
        editSecondaryAccountFragment.setArguments(bundle);
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.id_fragment_content, editSecondaryAccountFragment, EditSecondaryAccountFragment.class.getSimpleName());
        transaction.commit();
        updateLayoutVisibility(true, true, true);
    }

    public void showSendInvitationFragment() {
        currentPage = 11;
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.id_fragment_content, sendInvitationFragment, SendInvitationFragment.class.getSimpleName());
        transaction.commit();
        updateLayoutVisibility(true, true, true);
    }


    /**
     * Page 16; while it is on screen, onPaired and onBondCanceled forward to this fragment.
     */
    public void showPairingResult(int type, boolean paired, boolean fixBond) {
        currentPage = 16;
        Bundle bundle = new Bundle();
        bundle.putInt("PairingReslutFragment.PAIRING_TYPE_EXTRA", type);
        bundle.putBoolean("PairingReslutFragment.PAIRING_STATE_EXTRA", paired);
        bundle.putBoolean("PairingReslutFragment.NO_BOND_EXTRA", fixBond);
        pairingResultFragment.setArguments(bundle);
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.id_fragment_content, pairingResultFragment, PairingResultFragment.class.getSimpleName());
        transaction.commit();
        updateLayoutVisibility(true, true, true);
    }

    /**
     * Page 17; leaving it through a tab calls disconnectIfPairing, and onPaired and onBondCanceled
     * forward to this fragment while it is shown.
     */
    public void showPhonePairing(int index) {
        Bundle bundle = new Bundle();
        bundle.putInt("PhonePairingFragment.LAST_FRAGMENT_TYPE", index);
        phonePairingFragment.setArguments(bundle);
        currentPage = 17;
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.id_fragment_content, phonePairingFragment, PhonePairingFragment.class.getSimpleName());
        transaction.commit();
        updateLayoutVisibility(true, true, true);
    }

    public void showBaseStationPairing() {
        Logger.error(TAG, "On-The-Go state setup: baseStationPairingFragment open！！！！！！");
        currentPage = 18;
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.id_fragment_content, baseStationPairingFragment, BaseStationPairingFragment.class.getSimpleName());
        transaction.commit();
        updateLayoutVisibility(true, true, true);
    }

    public void showRemoveDevice() {
        currentPage = 19;
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.id_fragment_content, removeDeviceFragment, RemoveDeviceFragment.class.getSimpleName());
        transaction.commit();
        updateLayoutVisibility(true, true, true);
    }

    /**
     * Stores name under UPDATE_ADDRESS_EXTRA and the error argument under UPDATE_SUCCESS_EXTRA,
     * passing both as given.
     */
    public void showFirmwareUpdateResult(String name, boolean error) {
        currentPage = 20;
        Bundle bundle = new Bundle();
        bundle.putString("FirmwareUpdateReslutFragment.UPDATE_ADDRESS_EXTRA", name);
        bundle.putBoolean("FirmwareUpdateReslutFragment.UPDATE_SUCCESS_EXTRA", error);
        firmwareResultFragment.setArguments(bundle);
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.id_fragment_content, firmwareResultFragment, FirmwareUpdateResultFragment.class.getSimpleName());
        transaction.commit();
        updateLayoutVisibility(true, true, true);
    }

    public void showGetStarted() {
        currentPage = 21;
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.id_fragment_content, getStartedFragment, GetStartedFragment.class.getSimpleName());
        transaction.commit();
        updateLayoutVisibility(true, true, true);
    }

    /**
     * Shares page code 21 with showGetStarted.
     */
    public void showPushNoti() {
        currentPage = 21;
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.id_fragment_content, pushNotiFragment, PushNotiFragment.class.getSimpleName());
        transaction.commit();
        updateLayoutVisibility(true, true, true);
    }

    /**
     * The step type reaches ConnectStepFragment under the key "index".
     */
    public void showStepFragment(int type) {
        currentPage = 22;
        Bundle bundle = new Bundle();
        bundle.putInt("index", type);
        connectStepFragment.setArguments(bundle);
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.id_fragment_content, connectStepFragment, ConnectStepFragment.class.getSimpleName());
        transaction.commit();
        updateLayoutVisibility(true, true, true);
    }

    /**
     * Passes the SSID, the result and the rejection flag under three separate keys; sets page 24.
     */
    public void showWiFiResult(String name, boolean success, boolean rejection) {
        currentPage = 24;
        Bundle bundle = new Bundle();
        bundle.putString("SetUpWiFiFragment.WIFI_SSID_EXTRA", name);
        bundle.putBoolean("WiFiResultFragment.PAIRING_RESULT_EXTRA", success);
        bundle.putBoolean("WiFiResultFragment.IS_NO_BOND_EXTRA", rejection);
        wifiResultFragment.setArguments(bundle);
        Logger.error(TAG, "WiFiResultFragment：" + success);
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.id_fragment_content, wifiResultFragment, WiFiResultFragment.class.getSimpleName());
        transaction.commit();
        updateLayoutVisibility(true, true, true);
    }

    /**
     * Reuses the WIFI_SSID_EXTRA key for the name; sets page 25.
     */
    public void showSensorCharging(String name) {
        currentPage = 25;
        Bundle bundle = new Bundle();
        bundle.putString("SetUpWiFiFragment.WIFI_SSID_EXTRA", name);
        sensorChargingFragment.setArguments(bundle);
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.id_fragment_content, sensorChargingFragment, SensorChargingFragment.class.getSimpleName());
        transaction.commit();
        updateLayoutVisibility(true, true, true);
    }

    public void showCleaningSensor(String name) {
        currentPage = 29;
        Bundle bundle = new Bundle();
        bundle.putString("SetUpWiFiFragment.WIFI_SSID_EXTRA", name);
        cleaningSensorFragment.setArguments(bundle);
        transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.id_fragment_content, cleaningSensorFragment, CleaningSensorFragment.class.getSimpleName());
        transaction.commit();
        updateLayoutVisibility(true, true, true);
    }

    /**
     * The photo branch needs showPhoto, an account, and a first baby whose square value is not
     * null, "null" or empty. In that case the halo is hidden, the photo is shown and loadBabyIcon
     * starts a new download. Otherwise the photo is hidden and showHalo alone decides whether the
     * halo is visible.
     */
    public void updateLayoutVisibility(boolean showTitle, boolean showPhoto, boolean showHalo) {
        if (showTitle) {
            titleLayout.setVisibility(View.VISIBLE);
        } else {
            titleLayout.setVisibility(View.GONE);
        }
        if (MyApplication.user != null) {
            Log.e(TAG, "MyApplication.account:" + MyApplication.user.toString());
        } else {
            Log.e(TAG, "MyApplication.account: null !!!");
        }
        if (showPhoto && account2 != null && account2.realmGet$babyBeanList().get(0).realmGet$square() != null &&
                !account2.realmGet$babyBeanList().get(0).realmGet$square().equals("null") &&
                !account2.realmGet$babyBeanList().get(0).realmGet$square().equals("")) {
            haloImage.setVisibility(View.GONE);
            photoLayout.setVisibility(View.VISIBLE);
            loadBabyIcon();
        } else {
            if (showHalo) {
                haloImage.setVisibility(View.VISIBLE);
            } else {
                haloImage.setVisibility(View.GONE);
            }
            photoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The text shown comes from the baby record the scanner returns, which also replaces the baby
     * field.
     */
    public void refreshBabyName(String name) {
        baby = bluetoothScanner.getBabyBean();
        nameView.setText(baby.realmGet$name());
    }

    /**
     * First shows the cached photo in slot 1, then downloads IMAGE_BASE_URL plus the baby's icon
     * on a new thread. On success it stores the bitmap in MyApplication.photoBitmap, sets the view
     * through runOnUiThread (views may be touched only on the UI thread) and saves it back to slot
     * 1. A null download leaves the cached image in place.
     */
    public void loadBabyIcon() {
        Bitmap bitmap = PhotoStorage.loadProfilePhoto(1, this);
        if (bitmap != null) {
            photoView.setImageBitmap(bitmap);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap photo = ImageUtil.downloadBitmap(
                        ApiUrls.IMAGE_BASE_URL + account2.realmGet$babyBeanList().get(0).realmGet$icon(), MainActivity.this);
                if (photo != null) {
                    MyApplication.photoBitmap = photo;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            photoView.setImageBitmap(photo);
                        }
                    });
                    PhotoStorage.saveProfilePhoto(1, photo, MainActivity.this);
                }
            }
        }).start();
    }

    /**
     * Arguments follow tab order: sensor, history, alerts, settings, help, account.
     * setCompoundDrawables draws nothing unless bounds are set, so each drawable is first bounded
     * to its minimum size.
     */
    public void setNavIcons(int res1, int res2, int res3, int res4, int res5, int res6) {
        Drawable drawable1 = getResources().getDrawable(res1);
        drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
        sensorTab.setCompoundDrawables(null, drawable1, null, null);
        Drawable drawable2 = getResources().getDrawable(res2);
        drawable2.setBounds(0, 0, drawable2.getMinimumWidth(), drawable2.getMinimumHeight());
        historyTab.setCompoundDrawables(null, drawable2, null, null);
        Drawable drawable3 = getResources().getDrawable(res3);
        drawable3.setBounds(0, 0, drawable3.getMinimumWidth(), drawable3.getMinimumHeight());
        alertsTab.setCompoundDrawables(null, drawable3, null, null);
        Drawable drawable4 = getResources().getDrawable(res4);
        drawable4.setBounds(0, 0, drawable4.getMinimumWidth(), drawable4.getMinimumHeight());
        settingsTab.setCompoundDrawables(null, drawable4, null, null);
        Drawable drawable5 = getResources().getDrawable(res5);
        drawable5.setBounds(0, 0, drawable5.getMinimumWidth(), drawable5.getMinimumHeight());
        helpTab.setCompoundDrawables(null, drawable5, null, null);
        Drawable drawable6 = getResources().getDrawable(res6);
        drawable6.setBounds(0, 0, drawable6.getMinimumWidth(), drawable6.getMinimumHeight());
        accountTab.setCompoundDrawables(null, drawable6, null, null);
    }

    /**
     * On Android O and above, startForegroundService requires the service to call startForeground
     * soon after it starts, or the platform raises an error.
     */
    protected void startControlService() {
        Intent intent = new Intent(this, ControlConnService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /**
     * With true, binds only when not yet bound. bleBound turns true only in onServiceConnected, so
     * a second true before the connection arrives calls bindService again. With false, unbinds
     * when bound and clears the static bleService and the flag.
     */
    public void setTrackerBound(boolean bind) {
        Logger.error(TAG, "Bind Service 1");
        if (bind) {
            Log.e(TAG, "Binding Tracker" + bleService);
            if (!bleBound) {
                bindBabyCheckerService();
            }
        } else {
            if (bleBound) {
                Log.e(TAG, "Unbinding Tracker" + bleService);
                unbindService(bleConnection);
                bleService = null;
                bleBound = false;
            }
        }
    }

    /**
     * Static accessor; returns null before the first connection and after an unbind.
     */
    public static BabyCheckerService_1 getBleService() {
        Log.e(TAG, "getBLESservice:" + bleService);
        return bleService;
    }

    private void stopControlService() {
        stopService(new Intent(this, ControlConnService.class));
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; the result arrives in
     * bleConnection.
     */
    private void bindBabyCheckerService() {
        bindService(new Intent(this, BabyCheckerService_1.class),
                bleConnection, Context.BIND_AUTO_CREATE);
        Log.e(TAG, "bindService");
    }

    public boolean isFlagSet() {
        return flag;
    }

    @Override
    public void onConnectionStateChanged(int newState, int oldState) {
        // The state is recorded before the service is bound or unbound.
        connectionState = newState;

        // Any state other than STATE_CONNECTED unbinds the BLE service.
        if (newState == BluetoothProfile.STATE_CONNECTED) {//连接成功
            setTrackerBound(true);
        } else {
            setTrackerBound(false);
        }
    }

    /**
     * Stops the snooze loop and both watchdogs, then ends loading, which also cancels the loading
     * guard. It unbinds BLE, calls onDestroy on each held fragment directly, releases the shared
     * sensor fragment and drops the references. It then detaches from SocketManager, resets
     * loadingData for the next instance, stops scanning and calls super. The receiver registered
     * in onCreate is unregistered last.
     */
    @Override
    protected void onDestroy() {
        clearSnoozeState();
        timeoutHandler.removeCallbacksAndMessages(null);
        onLoadingFinished();
        setTrackerBound(false);
        Log.e(TAG, "onDestroy()");

        // destroy the fragments
        calibrateFragment.onDestroy();
        sensorFragment.onDestroy();
        averagesFragment.onDestroy();
        historyFragment.onDestroy();
        historyOnboardingFragment.onDestroy();
        alertsSettingsFragment.onDestroy();
        accountFragment.onDestroy();
        editBabyFragment.onDestroy();
        addBabyFragment.onDestroy();
        userAccountsFragment.onDestroy();
        editUserAccountFragment.onDestroy();
        editSecondaryAccountFragment.onDestroy();
        sendInvitationFragment.onDestroy();
        helpFragment.onDestroy();
        helpDetailFragment.onDestroy();
        pairingResultFragment.onDestroy();
        phonePairingFragment.onDestroy();
        baseStationPairingFragment.onDestroy();
        removeDeviceFragment.onDestroy();
        firmwareResultFragment.onDestroy();
        getStartedFragment.onDestroy();
        pushNotiFragment.onDestroy();
        connectStepFragment.onDestroy();
        setUpWiFiFragment.onDestroy();
        wifiResultFragment.onDestroy();
        sensorFragment.clearInstance();
        calibrateFragment = null;
        sensorFragment = null;
        averagesFragment = null;

        historyFragment = null;
        historyOnboardingFragment = null;
        alertsSettingsFragment = null;
        accountFragment = null;
        editBabyFragment = null;
        addBabyFragment = null;
        userAccountsFragment = null;
        editUserAccountFragment = null;
        editSecondaryAccountFragment = null;

        sendInvitationFragment = null;
        helpFragment = null;
        helpDetailFragment = null;
        pairingResultFragment = null;
        phonePairingFragment = null;
        baseStationPairingFragment = null;

        removeDeviceFragment = null;
        firmwareResultFragment = null;
        getStartedFragment = null;
        connectStepFragment = null;
        pushNotiFragment = null;

        setUpWiFiFragment = null;
        wifiResultFragment = null;

        SocketManager.removeTrackerDataListener(MainActivity.this);
        SocketManager.removeConnectStatusListener(MainActivity.this);
        // The tracker-status listener is a single slot and is cleared here unconditionally, unlike
        // the firmware and account slots below.
        SocketManager.setTrackerStatusListener(null);
        SocketManager.removeAlertDismissListener(MainActivity.this);
        // A newer MainActivity may already hold these slots; only this one's own are cleared.
        if (instance == this) {
            SocketManager.setFirmwareListener(null);
            SocketManager.setAccountListener(null);
        }
        // Lets the next MainActivity start in the loading state.
        loadingData = true;
        bluetoothScanner.setScanning(false, this);

        super.onDestroy();

        unregisterReceiver(bluetoothReceiver);

        Logger.error(TAG, "onDestroy（）");
    }

    /**
     * OK opens the system location settings through the given activity with request code 57;
     * onActivityResult handles that code when the activity is this one. Cancel only closes the
     * dialog.
     */
    @Override
    public void showLocationSettings(Activity activity) {
        Resources resources = activity.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String title = resources.getString(R.string.scan_dialog_open_gps);
        String ssid = resources.getString(R.string.scan_dialog_msg_ssid);
        builder.setTitle(title);
        builder.setMessage(ssid)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivityForResult(
                                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 57);
                        dialog.dismiss();
                    }
                }).setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * On every transition to SocketConnected, logs in again with the stored token, which is null
     * if none is saved. Error 104 calls showLoginInvalid(false); other failures are only logged.
     */
    @Override
    public void onSocketStateChanged(SocketState state) {
        Log.i(TAG, "Socket连接有变化：" + state);
        if (state == SocketState.SocketConnected) {
            Log.i(TAG, "重连成功，登录Socket");
            SharedPreferences prefs = PreferenceUtil.getPreferences(this);
            String token = prefs.getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", null);
            SocketManager.login(token, new SocketManager.LoginListener() {
                @Override
                public void onLoginResult(boolean succeed, int errorCode, String message) {
                    if (succeed) {
                        Log.i(TAG, "登录Socket成功");
                    } else {
                        Log.e(TAG, "登录Socket失败！");
                        if (errorCode == 104) {
                            showLoginInvalid(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Does nothing without a config and payload. It packs the payload into a bundle and posts it
     * to snoozeHandler 1 s later, placing the start time under both startNotifyTime and
     * snoozeInterval; the handler advances snoozeInterval. Each call starts its own chain of
     * ticks.
     */
    public void scheduleSnoozeNotify() {
        if (snoozeConfig != null && snoozeConfig.getPayload() != null) {
            Message notifyMsg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("snoozeStatus", snoozeConfig.getPayload().getDuration());
            bundle.putBoolean("startNotify", true);
            bundle.putLong("startNotifyTime", snoozeConfig.getPayload().getStartTime());
            bundle.putLong("snoozeInterval", snoozeConfig.getPayload().getStartTime());
            bundle.putBoolean("dismissArr", snoozeConfig.getPayload().isComplete());
            bundle.putSerializable("dismissArrList", snoozeConfig.getPayload().getPoints());
            notifyMsg.obj = bundle;
            snoozeHandler.sendMessageDelayed(notifyMsg, 1000);
        }
    }

    /**
     * Ends the snooze loop by removing every pending tick and clearing the shared record.
     */
    public void clearSnoozeState() {
        snoozeConfig = null;
        snoozeHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Updates state on the calling thread and posts the UI work. It ends the snooze loop, stops an
     * active scan, clears pendingRefresh and the timed-out flag, stores the sample and resets
     * alertState to 0 before the UI runnable reads them.
     */
    @Override
    public void onRealtimeDataReceived(final RealTimeDataBean realTimeData) {
        Logger.error(TAG, "The homepage received real-time data from the base station！！！");

        clearSnoozeState();
        if (bluetoothScanner.isScanning()) {
            bluetoothScanner.setScanning(false, MainActivity.this);
        }

        pendingRefresh = false;
        timeoutHandler.removeCallbacksAndMessages(null);
        dataTimedOut = false;
        realtimeData = realTimeData;
        alertState = 0;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Forwards the sample only to a sensor fragment that still exists, is not
                // destroyed and is in realtime mode.
                if (sensorFragment != null && !sensorFragment.isFragmentDestroyed() &&
                        sensorFragment.isRealtimeFlag()) {
                    Logger.error(TAG, "The real-time data of the base station is sent to the receiving page");
                    sensorFragment.receiveMainRealTimeData(realTimeData);
                }
                // A charging sample sets the indicator to level 1000 and moves the calibrate page
                // (1) to the sensor page.
                if (realTimeData.isCharging()) {
                    setSignalIndicator(1000, true);
                    if (currentPage == 1) {
                        showSensorFragment(false, false, false);
                    }

                    // With the on-the-go flag set, a charging sample ends the phone link. It sends
                    // a non-manual disconnect request, whose code 0 reopens the sensor page and
                    // turns the switch off. It also shuts down the service, broadcasts the
                    // disconnect order and clears the flag and its preference. The loading dialog
                    // shown last is dismissed by the request callbacks.
                    if (MyApplication.isLoggedIn) {
                        disconnectTracker(baby.realmGet$basestation(), false, TAG);
                        if (bleService != null) {
                            bleService.shutdown();
                        }
                        Intent intent = new Intent("com.spark.halo.sleepsure.fragment.PhonePairingFragment.BABY_CHECKE_ORDER_DISCONNECT");
                        sendBroadcast(intent);
                        MyApplication.isLoggedIn = false;
                        PreferenceUtil.getPreferences(MainActivity.this).edit().putBoolean("ON_THE_GO_SP", false).apply();
                        LoadingDialog.showLoading(MainActivity.this);
                    }
                } else {
                    setSignalIndicator(realTimeData.getBattery(), true);
                }
                // Re-arms the 30-second watchdog after each sample.
                timeoutHandler.postDelayed(timeoutRunnable, 30000);
            }
        });

    }

    /**
     * Arms the 30-second guard; each call posts another runnable, and onLoadingFinished removes
     * them all.
     */
    @Override
    public void onLoadingStarted() {
        firstDialogHandler.postDelayed(firstDialogRunnable, 30 * 1000);
        loadingData = true;
        Log.e(TAG, "startFirstDefultDailog() loadingData:" + loadingData);
    }

    @Override
    public void onLoadingFinished() {
        loadingData = false;
        Log.e(TAG, "canelFirstDefultDailog() loadingData:" + loadingData);
        firstDialogHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Posts the stored token (empty if none) and the mac to DISCONNECT_TRACKER_URL. All three
     * outcomes dismiss the loading dialog. When manual is true, success only logs. Otherwise, code
     * 0 reopens the sensor page with pendingPage set and turns the on-the-go switch off, 104
     * reports an invalid login, and any other code shows the server's msg.
     */
    public void disconnectTracker(String mac, boolean manual, final String tag) {
        SharedPreferences prefs = PreferenceUtil.getPreferences(this);
        String token = prefs.getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", "");
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("mac", mac);
        HttpClient.getInstance().post(ApiUrls.DISCONNECT_TRACKER_URL, new LoggingCallback<String>(this) {
            @Override
            protected void onSuccess(Call call, Response response, String responseBody) {
                LoadingDialog.dismissLoading();
                Log.e(tag, "Phone disconnected with tracker：" + responseBody);
                if (manual) {
                    Log.e(tag, "点击底部直接退出 on-the-go 过程！");
                    return;
                }
                try {
                    JSONObject jsonObj = new JSONObject(responseBody);
                    // getInt throws JSONException when code is missing or not a number, which
                    // lands in the catch below and shows a toast.
                    int code = jsonObj.getInt("code");
                    if (code == 0) {
                        showSensorFragment(false, true, true);
                        if (sensorFragment != null) {
                            Log.d(tag, "设置 On-The-Go 按钮 ===> sensorFragment.setOnTheGoSwitch(false) ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++  ");
                            sensorFragment.setOnTheGoSwitch(false);
                        }
                    } else if (code == 104) {
                        ToastUtil.showCenteredToast(MainActivity.this, "error:login is invalid");
                    } else {
                        String msg = jsonObj.getString("msg");

                        ToastUtil.showLongToast(MainActivity.this, "On the go off fail:" + msg);
                        Logger.error(tag, "Phone disconnected with tracker失败：" + msg);
                    }
                } catch (JSONException e) {
                    ToastUtil.showLongToast(MainActivity.this, "On the go off fail:" + e.getMessage());
                    Logger.error(tag, "Phone disconnected with tracker JSONException：" + e);
                    e.printStackTrace();
                }
            }

            @Override
            protected void onError(Call call, int errorCode, final Exception exception) {
                LoadingDialog.dismissLoading();
                ToastUtil.showLongToast(MainActivity.this, "On the go off fail:" + exception.getMessage());
                Logger.error(tag, "Phone disconnected with tracker JSONException：" + exception);
            }

            @Override
            protected void onFailure(Call call, final IOException exception) {
                super.onFailure(call, exception);
                // onFailure switches to the UI thread before touching the dialog and showing
                // toasts.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.dismissLoading();
                        ToastUtil.showLongToast(MainActivity.this, "On the go off fail:" + exception.getMessage());
                        Log.e(tag, "Phone disconnected with tracker JSONException：" + exception);
                    }
                });
            }
        }, params);
    }

    /**
     * Runs the superclass handling first, then forwards to the phone-pairing fragment (page 17) or
     * the pairing-result fragment (page 16) with the page code; other pages ignore it.
     */
    @Override
    protected void onPaired(String mac) {
        super.onPaired(mac);
        switch (currentPage) {
            case 17:
                phonePairingFragment.onPairingCompleted(currentPage);
                break;
            case 16:
                pairingResultFragment.onPairingCompleted(currentPage);
                break;
        }
    }

    /**
     * Same routing as onPaired, for a cancelled bond.
     */
    @Override
    protected void onBondCanceled() {
        super.onBondCanceled();
        switch (currentPage) {
            case 17:
                phonePairingFragment.onDeviceUnbound(currentPage);
                break;
            case 16:
                pairingResultFragment.onDeviceUnbound(currentPage);
                break;
        }
    }

    /**
     * Acts only when trackerAddress2 is set: it restarts the control service and binds the BLE
     * service.
     */
    @Override
    protected void onBluetoothOn() {
        if (trackerAddress2 != null) {
            startControlService();
            setTrackerBound(true);
        }
    }

    /**
     * shutdown must run before setTrackerBound(false), because that call sets bleService to null;
     * the service is then stopped.
     */
    @Override
    protected void onBluetoothOff() {
        //关闭蓝牙  解绑蓝牙服务 && 停止服务
        if (bleService != null) {
            bleService.shutdown();
        }
        setTrackerBound(false);
        stopService(new Intent(this, BabyCheckerService_1.class));
    }

    /**
     * Ignored while the on-the-go flag is set; otherwise each packet re-arms the 30-second
     * watchdog.
     */
    @Override
    public void onBleDataReceived(int type, String deviceAddress, int battery) {
        if (MyApplication.isLoggedIn == true) {
            return;
        }
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(timeoutRunnable, 30000);
    }

    /**
     * Cancels the watchdog without re-arming it, ends the snooze loop and clears the timed-out
     * flag. Without on-the-go, alertState takes the record's type, and the record is kept only for
     * type 1. With on-the-go, alertState changes only for type 1. Example: type 2 without
     * on-the-go gives alertState 2 and a null snoozeConfig. This method does not restart the tick
     * loop.
     */
    @Override
    public void onSnoozeConfigUpdated(int alertType, String deviceAddress, SleepRecord sleepRecord) {
        timeoutHandler.removeCallbacksAndMessages(null);
        clearSnoozeState();
        dataTimedOut = false;
        int status = sleepRecord.getType();
        if (!MyApplication.isLoggedIn) {
            alertState = status;
            if (status == 1) {
                snoozeConfig = sleepRecord;
            }
        } else {
            if (status == 1) {
                alertState = status;
            }
        }
    }

    /**
     * Any heartbeat, whatever its status, re-arms the 30-second watchdog.
     */
    @Override
    public void onDeviceHeartbeat(int heartbeatStatus, boolean preStatus) {

        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(timeoutRunnable, 30000);
    }

    /**
     * Stores the device address in trackerAddress and the second address in bStationAddress, both
     * fields of the superclass, before startDownload reads them; the last argument passed is
     * false.
     */
    @Override
    public void firmWareUpdate(boolean isForced, boolean hasNotAdopted,
                               String trackerVersion, String babyCheckerVersion,
                               String trackerLink, String trackerSHA, String babyCheckerLink, String babyCheckerSHA,
                               String deviceAddress, String address) {
        trackerAddress = deviceAddress;
        bStationAddress = address;
        startDownload(isForced, hasNotAdopted, trackerVersion, babyCheckerVersion,
                trackerLink, trackerSHA, babyCheckerLink, babyCheckerSHA, false);
    }

    /**
     * Writes into trackerAddress, the same field that firmWareUpdate fills with the device
     * address.
     */
    public void setFirmwareUrl(String url) {
        trackerAddress = url;
    }

    /**
     * Writes into bStationAddress, the same field that firmWareUpdate fills with its address
     * argument.
     */
    public void setFirmwareName(String firmname) {
        bStationAddress = firmname;
    }

    /**
     * Runs on the UI thread. The icon is reloaded only for a non-null update, but the account is
     * always re-read from the scanner, and the name and both fragments are refreshed from the
     * first baby of that reloaded account.
     */
    @Override
    public void onAccountUpdated(AccountBean account) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (account != null) {
                    loadBabyIcon();
                }
                reloadAccount(true);
                refreshBabyName(baby.realmGet$name());

                if (sensorFragment != null) {
                    sensorFragment.showBabyBean(baby);
                    sensorFragment.loadBabyPhoto();
                }
                if (alertsSettingsFragment != null) {
                    alertsSettingsFragment.setBaby(baby);
                    alertsSettingsFragment.refreshSwitches(true);
                }
            }
        });
    }

    /**
     * Whether this screen was opened with the stored token (TitleLoadingActivity's extra).
     */
    public boolean isUserTokenLogin() {
        return tokenLogin;
    }

    /**
     * "Remind me later" on the firmware update result: back to the monitoring screen.
     */
    public void remindMeLater() {
        showSensorFragment(false, false, true);
    }

    /**
     * Always returns false.
     */
    public boolean shouldShowOnboarding() {
        return false;
    }

}

/*
 * Drives a live monitoring screen for a worn sensor. It takes readings from SocketManager and
 * Bluetooth service callbacks and draws temperature, activity, position and heart-rate cards. It
 * also switches the whole page among states such as monitoring, not worn, charging, low battery,
 * signal error, no connection and no data received. A 30-second timeout armed through
 * scheduleRefresh shows the no-data screen unless a new reading clears it first. snoozeHandler and
 * updateSnoozeView pass a one-second message back and forth to run the snooze countdown. The same
 * fragment runs the on-the-go switch flow (permission, location, Bluetooth, then pairing), photo
 * picking with a two-pass crop, and the dismiss dialog's result, and shares static state with
 * MainActivity and MyApplication.
 */
package com.spark.halo.sleepsure.ui.main.fragment.babyinfo;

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
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.BaseFragment;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.bean.KeyValueItem;
import com.spark.halo.sleepsure.bean.RealTimeDataBean;
import com.spark.halo.sleepsure.bean.SleepRecord;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.model.BabyBean;
import com.spark.halo.sleepsure.model.Setting;
import com.spark.halo.sleepsure.ble.BabyCheckerService_1;
import com.spark.halo.sleepsure.ble.BleListeners;
import com.spark.halo.sleepsure.ble.SleepBandManager;
import com.spark.halo.sleepsure.http.HttpClient;
import com.spark.halo.sleepsure.http.LoggingCallback;
import com.spark.halo.sleepsure.http.MessagingService;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.ui.dialog.AddPhotoDialog;
import com.spark.halo.sleepsure.ui.dialog.CannotOnTheGoDialog;
import com.spark.halo.sleepsure.ui.dialog.DismissNotificationsDialog;
import com.spark.halo.sleepsure.ui.dialog.InfoImgeDialog;
import com.spark.halo.sleepsure.ui.dialog.LoadingDialog;
import com.spark.halo.sleepsure.ui.dialog.MonitoringPopUpInfoDialog;
import com.spark.halo.sleepsure.ui.dialog.PopUpInfoDialog;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.ui.main.fragment.alert.AlertPresenter;
import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.IntentKeys;
import com.spark.halo.sleepsure.utils.ImageUtil;
import com.spark.halo.sleepsure.utils.PhotoStorage;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.ToastUtil;
import com.spark.halo.sleepsure.utils.socket.SocketManager;
import com.spark.halo.sleepsure.views.HalfProgressBarLeft;
import com.spark.halo.sleepsure.views.HalfProgressBarRight;
import com.spark.halo.sleepsure.views.switchbutton.SwitchButton;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Listener registration is split across the lifecycle. onCreateView (or registerBleListeners) adds
 * this fragment to SocketManager and the Bluetooth service, and onDestroy removes it. Every view
 * field below is null until initView runs, and callers that touch views rely on that order.
 */
public class SensorFragment extends BaseFragment implements View.OnClickListener,CompoundButton.OnCheckedChangeListener
        , BleListeners.BabyCheckerListener,SleepBandManager.CommandListener, BabyInfoView,SocketManager.ConnectErrorListener, SocketManager.CalibrationListener,
        SocketManager.TrackerSignalListener, SocketManager.TrackerDataListener,SocketManager.TrackerStatusListener {
    public static final String TAG = "a";
    /**
     * Shared singleton: getInstance builds the fragment on first use and returns the same object
     * afterwards, until clearInstance drops it. The next getInstance call then creates a fresh
     * fragment with no retained rootView.
     */
    private static SensorFragment instance;
    /**
     * Static because showOpenGpsDialog is static. The dialog's OK button sets it, onResume reads
     * it to continue toward phone pairing, and it is reset when pairing starts or when Bluetooth
     * or location is still off.
     */
    private static boolean openGpsSettings;
    /**
     * Lazily creates the shared instance. Later calls return the same object, including its
     * retained rootView and listener registrations.
     */
    public static SensorFragment getInstance(){
        if (instance==null){
            instance = new SensorFragment();
        }
        return instance;
    }
    /**
     * Only drops the static reference. Listener removal and handler cleanup happen in onDestroy,
     * not here.
     */
    public void clearInstance(){
        instance = null;
    }

    /**
     * Bound by initView. The visible page state is the set of these layouts that are VISIBLE, and
     * each show* method sets every one of them so that one state replaces the previous one.
     */
    LinearLayout loadingLl;
    ImageView loadingIv;
    LinearLayout dataLl;
    TextView trackerStateTv;
    LinearLayout photoLayoutLl;
    RelativeLayout addPhotoLl;
    RelativeLayout photoRl;
    ImageView photoIv;
    TextView moveSameRoomTv;
    RelativeLayout dataRl;
    HalfProgressBarLeft progressViewLeft;
    LinearLayout hrAlarmRedBgLl;
    HalfProgressBarRight progressViewRight;
    LinearLayout tempAlarmRedBgLl;
    GifImageView connectingGif;
    LinearLayout positionDataLl;
    ImageView positionLoadingIv;
    LinearLayout heartDataLl;
    ImageView heartLoadingIv;
    LinearLayout sleepPositionBgLl;
    LinearLayout activeBgLl;

    TextView sleepPositionTv;
    TextView hrsTv;
    TextView tempTv;
    TextView activeTv;
    ImageView sleepPositionIv;
    ImageView hrsIv;
    ImageView tempIv;
    ImageView activeIv;
    ImageButton positionLoadingInfoIb;
    ImageButton positionAlarmInfoIb;
    ImageButton hrAlarmInfoIb;
    ImageButton tempAlarmInfoIb;
    LinearLayout skinTempBgLl;

    LinearLayout notWornLl;
    LinearLayout chargingLl;
    LinearLayout chargingStatusLl;
    LinearLayout lowBatteryLl;
    TextView batteryTv;

    ImageView batteryIv;
    ImageView batteryChargingIv;

    LinearLayout outOfRangeLl;
    TextView outOfRangeTitleTv;
    TextView outOfRangeContentTv;
    TextView outOfRangeTv;
    ImageView outOfRangeIv;
    LinearLayout notFoundIvLayout;
    LinearLayout outOfRangeTvLayout;
    RelativeLayout outOfRangeIvLayout;

    LinearLayout noConnectionLl;

    LinearLayout noInternetLl;

    LinearLayout startNotifyLl;
    LinearLayout progressLl;
    ProgressBar progressBar;
    TextView progressTv;
    Button averagesBt;

    LinearLayout snoozeBtLl;
    Button snoozeBt;
    Button dismissBt;
    Button helpBt;

    LinearLayout onTheGoLl;
    ImageView onTheGoIv;
    SwitchButton onTheGoSwitch;


    int lowHeartRate = 40;
    double defaultSkinTemp = 75.2;

    /**
     * Mirrors the dismissable items of the latest reading: showRealTimeData clears and refills it.
     * The dismiss dialog receives it for type 3, and the dismiss result scans it for keys 3 and 4.
     */
    ArrayList<KeyValueItem> dismissArrList = new ArrayList<>();

    /**
     * Background color of the status banner, chosen in resetDataView and showMonitoringState and
     * then applied with setBackgroundColor. It is held as a resolved color int, not a resource id.
     */
    private int currentColor = 10216383;

    boolean paused;
    /**
     * Argument flags read in onCreateView. changeConnType re-arms the timeout when a retained view
     * is reused. mainNoInternet makes onCreateView post the no-data screen at once.
     */
    boolean changeConnType;
    /**
     * Chooses the source in pickPhoto: 1 opens the image picker and 2 starts the camera. It is
     * taken from the add-photo dialog's result extra, which defaults to 1.
     */
    protected int addPhotoType;
    boolean calibrateState;
    boolean realtimeFlag;
    boolean mainNoInternet;
    /**
     * One-shot flag set through setSaving. When true, the next onResume skips loadBabyPhoto and
     * clears the flag, so exactly one reload is skipped.
     */
    boolean skipSwitchHandling;
    /**
     * Marks that the first crop has come back and the second, round-icon crop is running. The next
     * crop result is then treated as the icon and triggers the upload.
     */
    boolean cropPending;
    /**
     * Set at the start of onDestroy and cleared in onCreateView, so isFragmentDestroyed reports
     * true from teardown until a view is built again.
     */
    boolean destroyed;

    /**
     * Holds the picked or captured image. After the first crop it is replaced by that crop's
     * output, which becomes the large photo that is shown and uploaded.
     */
    private Uri cameraUri;
    private Uri iconCameraUri;
    private File cameraFile;
    /**
     * Stays null if the device reports no Bluetooth adapter. Later isEnabled calls in onResume and
     * onActivityResult depend on initBluetooth having found one.
     */
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * Becomes true when the user leaves for app settings from the permission dialog. onResume
     * clears it once both location permissions are granted and shows the dialog again while both
     * are still denied.
     */
    boolean needLocationPermission = false;
    /**
     * True means the next checked-change event came from the user. Code that calls setChecked
     * first sets it to false, and onCheckedChanged then swallows that one event and sets it back
     * to true.
     */
    private boolean programmaticToggle = true;

    AccountBean accountInfo;
    BabyBean babyInfo;
    BabyCheckerService_1 babyCheckerService;
    AlertPresenter alertPresenter;
    BabyInfoPresenter babyInfoPresenter;

    Setting setting;

    /**
     * Host activity, stored only if it implements LoadingCallback. finishLoading and the loading
     * path of view setup report to it, and each call checks for null because a host may not
     * implement it.
     */
    public LoadingCallback callback;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof LoadingCallback) {
            this.callback = (LoadingCallback) context;
        }
    }
    /**
     * Created on the thread that constructs the fragment and used only for the no-data timeout.
     * Removing its callbacks and messages cancels every pending refreshRunnable post at once.
     */
    private Handler handler = new Handler();
    /**
     * Fires when no reading has cleared the timeout in time. It shows the no-data screen and then
     * silences any ringing alarm.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            showNoInternet();
            stopAlarm();
        }
    };

    /**
     * Runs the snooze countdown. updateSnoozeView posts a message one second ahead with the
     * current snooze values, and this handler adds that second and calls updateSnoozeView again,
     * which posts the next tick while the status is still 2. Clearing this handler stops the
     * chain.
     */
    Handler snoozeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            Bundle bundle = (Bundle) msg.obj;
            int snoozeStatus = bundle.getInt("snoozeStatus");
            boolean startNotify = bundle.getBoolean("startNotify");
            long startNotifyTime = bundle.getLong("startNotifyTime");
            // Both counters advance by 1000 because the message was delivered one second after it
            // was posted. For example, a tick posted with snoozeInterval 30000 redraws with 31000
            // and shows 1:29 left.
            startNotifyTime = startNotifyTime + 1000;

            long snoozeInterval = bundle.getLong("snoozeInterval");
            snoozeInterval = snoozeInterval + 1000;
            boolean dismissArr = bundle.getBoolean("dismissArr");
            // The list travels inside the Bundle as a Serializable, so this cast restores the type
            // that updateSnoozeView stored.
            ArrayList<KeyValueItem> dismissArrList = (ArrayList<KeyValueItem>) bundle.getSerializable("dismissArrList");
            // Only in the signal-blocked state is the advanced snooze copied into
            // MainActivity.snoozeConfig, which is created with conn error type 1 if absent.
            // onDestroy reads its status 2 to call mainActivity.scheduleSnoozeNotify(). The two-minute
            // check uses the value already advanced: a tick carrying 119000 ms becomes 120000 and
            // switches.
            if (trackerStateTv.getText().toString().equals(getString(R.string.SIGNAL_BLOCKED))) {
                if (MainActivity.snoozeConfig==null){
                    MainActivity.snoozeConfig = new SleepRecord();
                    MainActivity.snoozeConfig.setConnErrorType(1);
                }
                if (MainActivity.snoozeConfig.getSnoozeInfo() == null) {
                    MainActivity.snoozeConfig.setSnoozeInfo(new SleepRecord.SleepSegment());
                }

                MainActivity.snoozeConfig.getSnoozeInfo().setDismissArr(dismissArr);
                MainActivity.snoozeConfig.getSnoozeInfo().setSnoozeStatus(snoozeStatus);
                MainActivity.snoozeConfig.getSnoozeInfo().setSnoozeInterval(snoozeInterval);
                MainActivity.snoozeConfig.getSnoozeInfo().setDismissArrList(dismissArrList);
                if (snoozeInterval>=2*60*1000){//超过两分钟就转换成dismiss状态
                    // Passing status 1 instead of 2 ends the chain, because updateSnoozeView posts
                    // the next tick only for status 2. The view then falls through to the dismiss
                    // or delay controls.
                    updateSnoozeView(1, startNotify, startNotifyTime, snoozeInterval, dismissArr, dismissArrList);
                }else {
                    updateSnoozeView(snoozeStatus, startNotify, startNotifyTime, snoozeInterval, dismissArr, dismissArrList);
                }
            } else {
                // Outside the signal-blocked banner there is no two-minute cutoff here. Ticks
                // continue until a new reading, a state screen or onDestroy clears snoozeHandler.
                updateSnoozeView(snoozeStatus, startNotify, startNotifyTime, snoozeInterval, dismissArr, dismissArrList);
            }
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scheduleRefresh(true);
    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        RealTimeDataBean realTimeDataBean = null;
        Log.v(TAG, "onCreateView()");
        destroyed = false;
        // These are set before initView because its loading path calls resetDataView, which uses
        // mainActivity and babyInfoPresenter.
        mainActivity = (MainActivity) getActivity();
        // The Bluetooth service can still be absent here. Listeners are added only when it exists,
        // and registerBleListeners can attach them later.
        babyCheckerService = MainActivity.getBleService();
        babyInfoPresenter = new BabyInfoPresenter(this,mainActivity);
        alertPresenter = new AlertPresenter(this,mainActivity);
        // Alert settings of the presenter's baby. updateSnoozeView reads bsAlerts from it to
        // decide whether the snooze button is shown.
        setting = alertPresenter.getBabyBean().realmGet$setting();
        accountInfo = mainActivity.getAccount();
        babyInfo = mainActivity.getBabyBean();
        // May ask the activity to finish, and leaves the adapter null when the device has none.
        initBluetooth();
        if (babyCheckerService != null) {
            babyCheckerService.addCommandListener(this);
            babyCheckerService.addRssiListener(this);
        }

        Bundle bundle = getArguments();
        // Stays 0 unless arguments exist, so the branches below that test for 1, 2 or 3 can read
        // bundle only when it is non-null.
        int connErroType = 0;
        if (bundle != null) {
            calibrateState = bundle.getBoolean("SensorFragment.CALIBRATE_STATE");
            changeConnType = bundle.getBoolean(IntentKeys.CHANGE_CONN_TYPE);
            realtimeFlag = bundle.getBoolean(IntentKeys.REALTIME_FLAG);
            mainNoInternet = bundle.getBoolean(IntentKeys.MAIN_NO_INTERNET);
            realTimeDataBean = (RealTimeDataBean) bundle.getSerializable(IntentKeys.REAL_TIME_DATA);
            bundle.getBoolean(IntentKeys.PRODUCTION_PROBLEM);
            connErroType = bundle.getInt(IntentKeys.CONN_ERROR_TYPE);
        }
        SocketManager.addTrackerDataListener(this);
        SocketManager.addTrackerStatusListener(this);
        SocketManager.addConnectErrorListener(this);
        // Clears the snooze state kept by the host each time a view is created. Countdown values
        // that are still needed come back through the arguments or the next reading.
        mainActivity.clearSnoozeState();
        Log.e(TAG, "isChangeConnType:" + changeConnType);
        // A retained rootView has to be detached from its old parent before it is returned,
        // because a View can belong to only one parent. The reuse branch skips initView, so it
        // repeats initView's loading-state setup itself.
        if (rootView == null && !changeConnType) {
            rootView = inflater.inflate(R.layout.fragment_sensor, container, false);
            initView(rootView);
        } else if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_sensor, container, false);
            initView(rootView);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            setDataVisibility(View.GONE);
            if (changeConnType) {
                scheduleRefresh(true);
            }
            Log.e(TAG, "打开数据页面 loadingData:" + MainActivity.loadingData);
            if (MainActivity.loadingData) {
                // resetDataView ends with finishLoading, so the spinner is hidden and
                // MainActivity.loadingData is already false before onLoadingStarted is sent.
                resetDataView();
                if (callback!=null){
                    callback.onLoadingStarted();
                }
                Log.e(TAG, "MainActivity.noConnHandlerStart:" + MainActivity.bleReady);
                MainActivity.bleReady = false;
            } else {
                finishLoading();
            }
        }
        Logger.error(TAG, "realTimeDataBean:" + realTimeDataBean);
        // A wear status of 2 counts as no reading, matching the early return in showRealTimeData.
        // Any other passed reading ends loading and draws a state right away: types 1 and 3 show
        // the signal error, 2 shows no connection, and anything else shows the data.
        if (realTimeDataBean != null && realTimeDataBean.getWearStatus() != 2) {
            finishLoading();
            Log.e(TAG, "Abk mainNoInternet：" + mainNoInternet + "    MainActivity.loadingData:" + MainActivity.loadingData + "    connErroType:" + connErroType);
            if (connErroType == 1 || connErroType == 3) {
                // bundle is non-null here, because realTimeDataBean could only be set from it.
                showSignalError(connErroType, (SleepRecord) bundle.getSerializable(IntentKeys.SNOOZE_DATA));
            } else if (connErroType == 2) {
                showNoConnection();
            } else {
                showRealTimeData(realTimeDataBean);
            }
        } else {
            Log.e(TAG, "主页的连接状态 mainNoInternet：" + mainNoInternet + "    MainActivity.loadingData:" + MainActivity.loadingData + "    connErroType:" + connErroType);
            // When the host already knows it has no internet, scheduleRefresh(false) posts
            // refreshRunnable with no delay, so the no-data screen appears on the next loop pass
            // instead of after 30 seconds.
            if (mainNoInternet) {
                scheduleRefresh(false);
            } else if (connErroType == 1 || connErroType == 3) {
                showSignalError(connErroType, (SleepRecord) bundle.getSerializable(IntentKeys.SNOOZE_DATA));
            } else if (connErroType == 2) {
                showNoConnection();
            }

            // Without a reading, the loading spinner stays up only while MainActivity.loadingData
            // is true. Otherwise it is hidden even if no state screen was chosen above.
            if (!MainActivity.loadingData) {
                finishLoading();
            }
        }
        return rootView;
    }
    /**
     * Kept across onDestroyView so that a later onCreateView on the same instance reuses the
     * inflated hierarchy and its bound fields.
     */
    private View rootView;

    /**
     * Binds every view field, sends all button and icon clicks to onClick and the switch to
     * onCheckedChanged, and then puts the cards in their loading look. It must run before any
     * method that touches a view field.
     */
    protected void initView(View view) {
        loadingLl = view.findViewById(R.id.loading_ll);
        loadingIv = view.findViewById(R.id.loading_iv);
        dataLl = view.findViewById(R.id.data_ll);
        trackerStateTv = view.findViewById(R.id.tracker_state_tv);
        photoLayoutLl = view.findViewById(R.id.photo_layout_ll);
        addPhotoLl = view.findViewById(R.id.add_photo_ll);
        photoRl = view.findViewById(R.id.photo_rl);
        photoIv = view.findViewById(R.id.photo_iv);
        moveSameRoomTv = view.findViewById(R.id.move_same_room_tv);
        startNotifyLl = view.findViewById(R.id.start_notifi_ll);
        progressLl = view.findViewById(R.id.progress_ll);
        progressBar = view.findViewById(R.id.progressbar);
        progressTv = view.findViewById(R.id.progress_tv);
        averagesBt = view.findViewById(R.id.averages_bt);
        helpBt = view.findViewById(R.id.helpBT);
        snoozeBtLl = view.findViewById(R.id.snooze_bt_ll);
        snoozeBt = view.findViewById(R.id.snooze_bt);
        dismissBt = view.findViewById(R.id.dismiss_bt);
        dataRl = view.findViewById(R.id.data_rl);
        progressViewLeft = view.findViewById(R.id.progressView_left);
        hrAlarmRedBgLl = view.findViewById(R.id.hr_alrm_red_bg_ll);
        progressViewRight = view.findViewById(R.id.progressView_right);
        tempAlarmRedBgLl = view.findViewById(R.id.temp_alrm_red_bg_ll);
        connectingGif = view.findViewById(R.id.connecting_tv);
        positionDataLl = view.findViewById(R.id.position_data_ll);
        positionLoadingIv = view.findViewById(R.id.position_loading_iv);
        positionLoadingInfoIb = view.findViewById(R.id.position_loading_info_ib);
        heartDataLl = view.findViewById(R.id.heart_data_ll);
        heartLoadingIv = view.findViewById(R.id.heart_loading_iv);
        sleepPositionBgLl = view.findViewById(R.id.sleep_position_bg_ll);
        activeBgLl = view.findViewById(R.id.active_bg_ll);
        sleepPositionTv = view.findViewById(R.id.sleep_position_tv);
        hrsTv = view.findViewById(R.id.hrs_tv);
        tempTv = view.findViewById(R.id.temp_tv);
        activeTv = view.findViewById(R.id.active_tv);
        sleepPositionIv = view.findViewById(R.id.sleep_position_iv);
        hrsIv = view.findViewById(R.id.hrs_iv);
        tempIv = view.findViewById(R.id.temp_iv);
        activeIv = view.findViewById(R.id.active_iv);
        positionAlarmInfoIb = view.findViewById(R.id.position_alarm_info_ib);
        hrAlarmInfoIb = view.findViewById(R.id.hr_alarm_info_ib);
        tempAlarmInfoIb = view.findViewById(R.id.temp_alarm_info_ib);
        skinTempBgLl = view.findViewById(R.id.skintemp_bg_ll);
        onTheGoLl = view.findViewById(R.id.ont_the_go_ll);
        onTheGoIv = view.findViewById(R.id.on_the_go_iv);
        onTheGoSwitch = view.findViewById(R.id.on_the_go_switch);
        notWornLl = view.findViewById(R.id.not_worn_ll);
        chargingLl = view.findViewById(R.id.charing_ll);
        chargingStatusLl = view.findViewById(R.id.charing_status_ll);
        lowBatteryLl = view.findViewById(R.id.low_battery_ll);
        batteryTv = view.findViewById(R.id.battray_tv);
        batteryIv = view.findViewById(R.id.battray_iv);
        batteryChargingIv = view.findViewById(R.id.battray_charing_iv);
        outOfRangeLl = view.findViewById(R.id.out_of_range_ll);
        outOfRangeTitleTv = view.findViewById(R.id.out_of_range_title_tv);
        outOfRangeContentTv = view.findViewById(R.id.out_of_range_content_tv);
        outOfRangeTv = view.findViewById(R.id.out_of_range_tv);
        outOfRangeIv = view.findViewById(R.id.out_of_range_iv);
        notFoundIvLayout = view.findViewById(R.id.not_found_iv_layout);
        outOfRangeTvLayout = view.findViewById(R.id.out_of_range_tv_layout);
        outOfRangeIvLayout = view.findViewById(R.id.out_of_range_iv_layout);
        noConnectionLl = view.findViewById(R.id.no_connection_ll);
        noInternetLl = view.findViewById(R.id.no_internet_ll);
        averagesBt.setOnClickListener(this);
        snoozeBt.setOnClickListener(this);
        dismissBt.setOnClickListener(this);
        helpBt.setOnClickListener(this);
        onTheGoSwitch.setOnCheckedChangeListener(this);
        view.findViewById(R.id.hide_tv).setOnClickListener(this);
        view.findViewById(R.id.add_photo_tv).setOnClickListener(this);
        view.findViewById(R.id.photo_iv).setOnClickListener(this);

        view.findViewById(R.id.position_loading_info_ib).setOnClickListener(this);

        view.findViewById(R.id.calibrate_bt).setOnClickListener(this);
        view.findViewById(R.id.position_alarm_info_ib).setOnClickListener(this);
        view.findViewById(R.id.hr_alarm_info_ib).setOnClickListener(this);
        view.findViewById(R.id.temp_alarm_info_ib).setOnClickListener(this);

        view.findViewById(R.id.on_the_go_info_ib).setOnClickListener(this);

        view.findViewById(R.id.sleep_position_iv).setOnClickListener(this);
        view.findViewById(R.id.hrs_iv).setOnClickListener(this);
        view.findViewById(R.id.temp_iv).setOnClickListener(this);
        view.findViewById(R.id.active_iv).setOnClickListener(this);

        // Greys the two cards and hides the four value texts until a reading arrives.
        setDataVisibility(View.GONE);
        if (changeConnType) {
            scheduleRefresh(true);
        }
        Log.e(TAG, "打开数据页面 loadingData:" + MainActivity.loadingData);
        // When the host is still loading, the cards are reset and the host is told loading
        // started. As in the reuse branch of onCreateView, resetDataView has already called
        // finishLoading by then.
        if (MainActivity.loadingData) {
            resetDataView();
            if (callback!=null){
                callback.onLoadingStarted();
            }
            Log.e(TAG, "MainActivity.noConnHandlerStart:" + MainActivity.bleReady);
            MainActivity.bleReady = false;
        } else {
            finishLoading();
        }
    }
    /**
     * A device without Bluetooth LE gets a toast and an activity finish request. A null adapter
     * also returns early, so bluetoothAdapter and bluetoothLeScanner stay null.
     */
    private void initBluetooth(){
        if (!mainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
            ToastUtil.showLongToast(mainActivity,getString(R.string.ble_not_supported));
            mainActivity.finish();
        }
        final BluetoothManager bluetoothManager = (BluetoothManager)mainActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        //checks BT on the device
        if (bluetoothAdapter==null){
            ToastUtil.showLongToast(mainActivity,getString(R.string.error_bluetooth_not_supported));
            mainActivity.finish();
            return;
        }
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
    }

    //check if GPS is off, and ask to turn it on
    public boolean checkGpsEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= 23 && !isLocationEnabled(context)) {
            showOpenGpsDialog(mainActivity);
            return false;
        } else return true;
    }

    //check whether GPS is turned on or off
    public final boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gpsEnabled || networkEnabled;
    }

    //RUNTIME PERMISSION BLUETOOTH CONNECT request
    protected void requestEnableBluetooth() {
        if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_DENIED && Build.VERSION.SDK_INT >= 31) {
            ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 2);
            return;
        }
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, 1);
    }

    //alertdialog turn ON location GPS
    public static void showOpenGpsDialog(final Activity activity) {
        final Resources res = activity.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String title = res.getString(R.string.scan_dialog_open_gps);
        String msg = res.getString(R.string.scan_dialog_msg);

        builder.setTitle(title);
        builder.setMessage(msg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openGpsSettings=true;
                        // send user to the device settings
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        activity.startActivityForResult(intent,2355);
                        dialog.dismiss();

                    }
                })
                .setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Tells the host that loading ended, then hides the spinner and clears
     * MainActivity.loadingData through hideLoading.
     */
    public void finishLoading() {
        if (callback!=null){
            callback.onLoadingFinished();
        }
        hideLoading();
    }

    public void receiveMainRealTimeData(RealTimeDataBean dataBean) {
        Log.e(TAG, "主页发送了实时数据过来：" + realtimeFlag);
    }

    /**
     * Puts every card back to its empty, blue, not-alarming look, shows the monitoring layout with
     * the connecting animation, and gives the action button its Delay Notifications label. It ends
     * by hiding loading and arming another 30-second timeout without clearing earlier ones.
     */
    public void resetDataView() {
        Log.e(TAG, "activity.isUserTokenLogin:" + mainActivity.isUserTokenLogin());
        tempAlarmRedBgLl.setVisibility(View.GONE);
        progressViewRight.setVisibility(View.VISIBLE);
        progressViewRight.setIsShow(true);
        progressViewRight.setProgress(0);
        tempTv.setText("");
        skinTempBgLl.setBackgroundResource(R.drawable.round_bg_white);
        tempAlarmInfoIb.setVisibility(View.GONE);
        setIconAndColor(tempTv, tempIv, R.drawable.temp, R.color.blue_text);
        activeBgLl.setBackgroundResource(R.drawable.ll_round_bg_light_blue);
        setIconAndColor(activeTv, activeIv, R.drawable.active_calm, R.color.blue_text);
        activeTv.setText("");

        positionDataLl.setVisibility(View.VISIBLE);
        positionLoadingIv.setVisibility(View.GONE);
        babyInfoPresenter.setPositionLoading(false, positionLoadingIv);
        positionLoadingInfoIb.setVisibility(View.GONE);
        sleepPositionTv.setText("");
        sleepPositionBgLl.setBackgroundResource(R.drawable.ll_round_bg_light_blue);
        setIconAndColor(sleepPositionTv, sleepPositionIv, R.drawable.position_on_back, R.color.blue_text);

        hrAlarmRedBgLl.setVisibility(View.GONE);
        progressViewLeft.setVisibility(View.VISIBLE);
        progressViewLeft.setIsShow(true);
        heartDataLl.setVisibility(View.VISIBLE);
        heartLoadingIv.setVisibility(View.GONE);
        babyInfoPresenter.setHeartLoading(false, heartLoadingIv);
        hrsTv.setText(" ");
        progressViewLeft.setProgress(0);
        setIconAndColor(hrsTv, hrsIv, R.drawable.bpm_heartbeat, R.color.blue_text);

        // 0 is View.VISIBLE, so the four value texts become visible again after the greying that
        // initView applied.
        setDataVisibility(0);

        connectingGif.setVisibility(View.VISIBLE);

        photoLayoutLl.setVisibility(View.VISIBLE);

        dataRl.setVisibility(View.VISIBLE);

        notWornLl.setVisibility(View.GONE);

        chargingLl.setVisibility(View.GONE);

        outOfRangeLl.setVisibility(View.GONE);

        noConnectionLl.setVisibility(View.GONE);

        noInternetLl.setVisibility(View.GONE);

        onTheGoLl.setVisibility(View.VISIBLE);


        averagesBt.setTextColor(mainActivity.getResources().getColor(R.color.blue_bg));
        averagesBt.setBackgroundResource(R.drawable.button_bg_nocolor_start_blue);
        // onClick chooses its action from this label, so setting it here makes the next tap
        // request a notification delay.
        averagesBt.setText(R.string.Delay_Notifications);
        currentColor = mainActivity.getResources().getColor(R.color.blue_text);
        trackerStateTv.setTextColor(mainActivity.getResources().getColor(R.color.blue_text));
        trackerStateTv.setText("");
        trackerStateTv.setBackgroundColor(currentColor);
        // The empty banner uses 10sp. The state screens switch to 26sp when they put text in it.
        trackerStateTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        finishLoading();
        scheduleRefresh(true);
    }


    /**
     * Swaps the spinner layout for the data layout, stops the rotation and clears the shared
     * loading flag that onCreateView and initView read.
     */
    public void hideLoading() {
        Log.e(TAG, "关闭实时页面中的旋转框！");
        dataLl.setVisibility(View.VISIBLE);
        loadingLl.setVisibility(View.GONE);
        setLoadingAnimation(false);
        MainActivity.loadingData = false;
    }

    /**
     * Lets the host attach the Bluetooth listeners once its service exists, when none was
     * available during onCreateView.
     */
    public void registerBleListeners(){
        if (mainActivity!=null){
            babyCheckerService = MainActivity.getBleService();
        }
        if (babyCheckerService != null) {
            babyCheckerService.addCommandListener(this);
            babyCheckerService.addRssiListener(this);
        }
    }



    /**
     * Sets the icon and, only when the switch differs from flag, arms programmaticToggle before
     * setChecked. The guard is needed because a change event is expected only on a real state
     * change; without it the flag would stay false and swallow the user's next tap.
     */
    public void setOnTheGoView(boolean flag) {
        Log.d(TAG, "setOnTheGoView 设置On-The-Go按钮：" + flag + "！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！");
        if (flag) {
            onTheGoIv.setImageResource(R.drawable.on_the_go_select);
            if (onTheGoSwitch.isChecked() != flag) {
                programmaticToggle = false;
                onTheGoSwitch.setChecked(flag);
            }
        } else {
            onTheGoIv.setImageResource(R.drawable.on_the_go_unselect);
            if (onTheGoSwitch.isChecked() != flag) {
                programmaticToggle = false;
                onTheGoSwitch.setChecked(flag);
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hide_tv:
                if (connectingGif.getVisibility()==View.VISIBLE){
                    break;
                }
                SharedPreferences preferences = PreferenceUtil.getPreferences(mainActivity);
                // The key is per baby id. loadBabyPhoto reads the same key, so hiding the photo
                // lasts across visits for that baby only.
                preferences.edit().putBoolean("com.spark.halo.sleepsure.HIDE_PHOTO"+babyInfo.realmGet$babyid(), true).apply();
                addPhotoLl.setVisibility(View.GONE);
                photoRl.setVisibility(View.VISIBLE);
                photoIv.setImageResource(R.drawable.sensor_logo_photo);
                mainActivity.updateLayoutVisibility(true, false, false);
                break;
            case R.id.add_photo_tv:
            case R.id.photo_iv:
                if (connectingGif.getVisibility()==View.VISIBLE){
                    break;
                }
                // Only accounts of type 0 can open the add-photo dialog. Its result returns with a
                // result code that onActivityResult recognises, not through this request code.
                if (accountInfo.realmGet$accountType()==0) {
                    startActivityForResult(new Intent(mainActivity, AddPhotoDialog.class), 23041);
                }
                break;
            case R.id.temp_iv:
                showMonitoringInfo(1);
                break;
            case R.id.sleep_position_iv:
                showMonitoringInfo(2);
                break;
            case R.id.hrs_iv:
                showMonitoringInfo(0);
                break;
            case R.id.active_iv:
                showMonitoringInfo(3);
                break;
            case R.id.averages_bt:{
                String s = averagesBt.getText().toString();
                // Only the label is upper-cased for the HELP test, so it matches only when that
                // resource string is itself upper case. The other labels are compared with both
                // sides upper-cased.
                if (s.toUpperCase().equals(mainActivity.getString(R.string.HELP))) {
                    String errorMessage = trackerStateTv.getText().toString();
                    Uri uri;
                    if (errorMessage.equals(mainActivity.getString(R.string.SENSOR_OUT_OF_RANGE))) {
                        uri = Uri.parse("https://support.vendor.example");
                    } else if (errorMessage.equals(mainActivity.getString(R.string.WiFi_CONNECTION_ISSUE))) {
                        uri = Uri.parse("https://support.vendor.example");
                    } else if (errorMessage.equals(mainActivity.getString(R.string.NO_DATA_RECEIVED))) {
                        uri = Uri.parse("https://support.vendor.example");
                    } else {
                        uri = Uri.parse("https://support.vendor.example");
                    }
                    // Opens a help page in whatever app handles ACTION_VIEW for the chosen
                    // address.
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } else if (s.toUpperCase().equals(mainActivity.getString(R.string.Start_Notifications).toUpperCase())) {
                    setStartNotify(true);
                } else if (s.toUpperCase().equals(mainActivity.getString(R.string.Delay_Notifications).toUpperCase())) {
                    if (connectingGif.getVisibility()==View.VISIBLE ){
                        break;
                    }
                    setStartNotify(false);
                } else if (s.toUpperCase().equals(mainActivity.getString(R.string.Snooze_Sound).toUpperCase())) {
                    SocketManager.changeSnooze(2, babyInfo.realmGet$babyid(), 0, (isSuccess, message) -> {
                        Logger.error(TAG, "Set Snooze Results：" + message);
                    });
                }
                break;
            }
            case R.id.dismiss_bt:
                // The dialog type follows the banner: 1 for not worn, 2 for signal blocked, and 3
                // with the current dismissArrList for anything else. Its answer returns with
                // result code 45128, whatever the request code.
                Intent intent4 = new Intent(mainActivity, DismissNotificationsDialog.class);
                if (trackerStateTv.getText().toString().equals(getString(R.string.NOT_WORN))) {
                    intent4.putExtra("DismissNotificationsDialog.DISMISS_ARR_TYPE_EXTRA", 1);
                } else if (trackerStateTv.getText().toString().equals(getString(R.string.SIGNAL_BLOCKED))) {
                    intent4.putExtra("DismissNotificationsDialog.DISMISS_ARR_TYPE_EXTRA", 2);
                } else {
                    Logger.error(TAG, "Dismiss Clicked：dismissArrList=" + dismissArrList);
                    intent4.putExtra("DismissNotificationsDialog.DISMISS_ARR_TYPE_EXTRA", 3);
                    intent4.putExtra("DismissNotificationsDialog.DISMISS_ARR_LIST_EXTRA", dismissArrList);
                }
                startActivityForResult(intent4, 23041);
                break;
            case R.id.helpBT: {
                Uri uri1 = Uri.parse("https://support.vendor.example");
                Intent intent1 = new Intent(Intent.ACTION_VIEW, uri1);
                startActivity(intent1);
                break;
            }
            case R.id.snooze_bt:
                // Duration 11 is sent only while the banner shows signal blocked. Otherwise 0 is
                // sent, with snooze mode 2 in both cases.
                int duration = 0;
                if (trackerStateTv.getText().toString().equals(getString(R.string.SIGNAL_BLOCKED))) {
                    duration = 11;
                }
                SocketManager.changeSnooze(2, babyInfo.realmGet$babyid(), duration, (isSuccess, message) -> {
                    Logger.error(TAG, "Setup Snooze successfully！");
                });
                break;
            case R.id.position_loading_info_ib:
                startActivity(new Intent(mainActivity, InfoImgeDialog.class));
                break;
            case R.id.position_alarm_info_ib: {
                Intent intent1 = new Intent(mainActivity, PopUpInfoDialog.class);
                intent1.putExtra("PopUpInfoDialog.POP_UP_TYPE_EXTRA", 4);
                startActivity(intent1);
                break;
            }
            case R.id.hr_alarm_info_ib:
                // The pop-up type depends on the text and its color. LOW gives 3 with white text
                // and 8 otherwise; HIGH gives 2 with white text and 7 otherwise. showRealTimeData
                // paints heart statuses 1 and 2 white and 3 and 4 blue, so the color tells the two
                // alarm levels apart. Text with neither word adds no extra.
                Intent intent2 = new Intent(mainActivity, PopUpInfoDialog.class);
                int white = mainActivity.getResources().getColor(R.color.white);
                if (hrsTv.getText().toString().contains("LOW")) {
                    if (hrsTv.getCurrentTextColor() == white) {
                        intent2.putExtra("PopUpInfoDialog.POP_UP_TYPE_EXTRA", 3);
                    } else {
                        intent2.putExtra("PopUpInfoDialog.POP_UP_TYPE_EXTRA", 8);
                    }
                } else if (hrsTv.getText().toString().contains("HIGH")) {
                    if (hrsTv.getCurrentTextColor() == white) {
                        intent2.putExtra("PopUpInfoDialog.POP_UP_TYPE_EXTRA", 2);
                    } else {
                        intent2.putExtra("PopUpInfoDialog.POP_UP_TYPE_EXTRA", 7);
                    }
                }
                startActivity(intent2);
                break;
            case R.id.temp_alarm_info_ib:
                Intent intent3 = new Intent(mainActivity, InfoImgeDialog.class);
                intent3.putExtra("InfoImgeDialog.INFO_TYPE_EXTRA", 1);
                startActivity(intent3);
                break;
            case R.id.on_the_go_info_ib:
                Intent intent5 = new Intent(mainActivity, InfoImgeDialog.class);
                intent5.putExtra("InfoImgeDialog.INFO_TYPE_EXTRA", 2);
                startActivity(intent5);
                break;
        }
    }

    /**
     * 位置/体温/心率/运动状态
     */
    public void showMonitoringInfo(int i) {
        Intent intent2 = new Intent(mainActivity, MonitoringPopUpInfoDialog.class);
        intent2.putExtra("MonitoringPopUpInfoDialog.TYPE_EXTRA", i);
        startActivity(intent2);
    }


    @Override
    public void onResume() {
        super.onResume();
        resetDataView();
        Log.d(TAG, "设置 On-The-Go 按钮 ===> setOnTheGoSwitch(MyApplication.onTheGo) ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++  ");
        setOnTheGoView(MyApplication.isLoggedIn);
        babyInfo = mainActivity.getBabyBean();
        if (!skipSwitchHandling) {
            loadBabyPhoto();
        } else {
            skipSwitchHandling = false;
        }

        if (loadingLl.getVisibility() == View.VISIBLE) {
            setLoadingAnimation(true);
        } else {
            setLoadingAnimation(false);
        }
        // While offline, a touch shows a toast and the up event is consumed. That is the event
        // that completes a click, so the switch does not flip; other events pass through.
        onTheGoSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isNetworkAvailable()) {
                    mainActivity.showToast("Couldn't reach service.Please check your Internet Connection.");
                    return event.getActionMasked() == MotionEvent.ACTION_UP;
                } else {
                    return false;
                }
            }
        });

        // Continues after the GPS settings screen: once location is on, it asks to enable
        // Bluetooth if needed, or else clears the flag and opens phone pairing.
        if (openGpsSettings && checkGpsEnabled(mainActivity)){
            if (!bluetoothAdapter.isEnabled()){
                requestEnableBluetooth();
            }else {
                openGpsSettings = false;
                mainActivity.showPhonePairing(1);
                Logger.error(TAG, "Tracker to Phone Pairing Clicked");
            }
        }

        if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            needLocationPermission = false;
        }
        if (needLocationPermission&&ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_DENIED && ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            showLocationPermissionDialog();
        }
    }

    /**
     * One full turn takes 12 seconds around the image centre and repeats until clearAnimation is
     * called.
     */
    public void setLoadingAnimation(boolean flag) {
        if (flag) {
            RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setDuration(12000);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setStartOffset(0);
            loadingIv.setAnimation(rotateAnimation);
        } else {
            loadingIv.clearAnimation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    /**
     * Uses the server photo path when it is not null, the literal "null" or empty. In that case
     * the cached bitmap in slot 2 is shown at once, a fresh copy is downloaded on a background
     * thread, posted to the UI and saved to the cache. Without a path, the hide flag for this baby
     * decides between the logo and the add-photo prompt.
     */
    public void loadBabyPhoto() {
        if (babyInfo == null) {
            return;
        }
        if (babyInfo.realmGet$square() != null && !babyInfo.realmGet$square().equals("null") && !babyInfo.realmGet$square().equals("")) {
            addPhotoLl.setVisibility(View.GONE);
            photoRl.setVisibility(View.VISIBLE);
            Bitmap bitmap = PhotoStorage.loadProfilePhoto(2, mainActivity);
            if (bitmap != null) {
                photoIv.setImageBitmap(bitmap);
            }
            // The download must run off the main thread. Only the ImageView update is posted back
            // to the UI; saving to storage stays on the background thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = ImageUtil.downloadBitmap(ApiUrls.IMAGE_BASE_URL+ babyInfo.realmGet$square(), mainActivity);
                    if (bitmap != null) {
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                photoIv.setImageBitmap(bitmap);
                            }
                        });
                        PhotoStorage.saveProfilePhoto(2, bitmap, mainActivity);
                    }
                }
            }).start();
        } else {
            SharedPreferences preferences = PreferenceUtil.getPreferences(mainActivity);
            if (preferences.getBoolean("com.spark.halo.sleepsure.HIDE_PHOTO" + babyInfo.realmGet$babyid(), false)) {
                addPhotoLl.setVisibility(View.GONE);
                photoRl.setVisibility(View.VISIBLE);
                photoIv.setImageResource(R.drawable.sensor_logo_photo);
                mainActivity.updateLayoutVisibility(true, false, false);
                mainActivity.updateLayoutVisibility(true, false, false);
            } else {
                addPhotoLl.setVisibility(View.VISIBLE);
                photoRl.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each toggle runs at most one step of a chain. Turning the switch on checks location
     * permission, then location services, then Bluetooth, and only then opens phone pairing;
     * turning it off opens base station pairing. Any blocked step shows its own prompt and stops.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.e(TAG, "isChecked=" + isChecked + "    是否手动点击：" + programmaticToggle + "    on_the_go_switch id:" + onTheGoSwitch.getId() + "    buttonView id:" + buttonView.getId() + "  this:" + this);

        // Consumes the single event caused by setOnTheGoView or setOnTheGoSwitch and re-arms the
        // flag for the next user tap.
        if (!programmaticToggle) {
            Log.e(TAG, "非手动点击");
            programmaticToggle = true;
            return;
        }

        // isRealtimeAlerting (a charging sensor) shows its explanation and stops before any permission or pairing step.
        if (isChecked && mainActivity != null && mainActivity.isRealtimeAlerting()) {
            startActivity(new Intent(mainActivity, CannotOnTheGoDialog.class));
            return;
        }
        if (isChecked) {
            if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_DENIED && ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                showLocationPermissionDialog();
            } else if (!isLocationEnabled(mainActivity)) {
                showOpenGpsDialog(mainActivity);
            } else if (!bluetoothAdapter.isEnabled()){
                requestEnableBluetooth();
            } else {
                mainActivity.showPhonePairing(1);
                Logger.error(TAG, "Tracker to Phone Pairing Clicked");
            }
        } else {
            //BS pairing
            Logger.error(TAG, "Tracker to BS pairing Clicked");
            mainActivity.showBaseStationPairing();
        }
    }

    /**
     * The dialog cannot be cancelled and has only the settings button. needLocationPermission is
     * set before leaving so that onResume can check the outcome on return.
     */
    private void showLocationPermissionDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle("Location Permission Required");
        builder.setMessage("Location permission is required to scan and connect the SleepSure device. You can grant them in app settings.");
        builder.setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                needLocationPermission = true;
                dialog.cancel();
                openAppSettings();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Opens this app's system details page with request code 101. In onActivityResult, code 101
     * falls into the branch that, on RESULT_OK only, starts a crop from cameraUri.
     */
    private void openAppSettings(){
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", mainActivity.getPackageName(), null));
        startActivityForResult(intent, 101);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with no data is ignored. With data, the chosen URI is kept and the first,
        // non-round crop starts.
        if (requestCode == 2) {
            if (data != null) {
                cropPending = false;
                Uri uri = data.getData();
                if (uri != null) {
                    Log.e(TAG, "uri:" + uri.toString());
                    cameraUri = uri;
                    ImageUtil.startCropFromFragment(mainActivity, this, uri, false);
                } else {
                    Log.e(TAG, "uri:null");
                    ToastUtil.showLongToast(mainActivity, mainActivity.getString(R.string.toast_cannot_retrieve_selected_image));
                }
            }
        }else if (requestCode==101 && resultCode==Activity.RESULT_OK){
            Log.e(TAG, "mCameraUri:" + cameraUri);
            cropPending = false;
            if (cameraUri != null) {
                ImageUtil.startCropFromFragment(mainActivity, this, cameraUri, false);
            } else {
                ToastUtil.showLongToast(mainActivity, mainActivity.getString(R.string.toast_cannot_retrieve_selected_image));
            }
        } else if (requestCode == UCrop.REQUEST_CROP) {
            // A null result means the crop screen was closed without output. cropPending is left
            // unchanged, so a running two-pass sequence keeps its stage.
            if (data==null){
                Logger.error(TAG,"Screenshot page closed。");
                return;
            }
            Logger.error(TAG,"Whether to intercept the return of the circle image："+cropPending);
            if (cropPending) {
                cropPending = false;
                iconCameraUri = UCrop.getOutput(data);
                Logger.error(TAG,"Intercept the return of the circle image： mIconCameraUri="+iconCameraUri+"    mCameraUri:"+cameraUri);
                if (iconCameraUri != null && cameraUri != null) {
                    addPhotoLl.setVisibility(View.GONE);
                    if (photoRl != null) {
                        photoRl.setVisibility(View.VISIBLE);
                    } else {
                        photoIv.setVisibility(View.VISIBLE);
                    }
                    photoIv.setImageURI(cameraUri);
                    // The round crop is compressed with no target file. The large image goes into
                    // cameraFile, which is null unless the camera path set it in pickPhoto.
                    File smallPic = ImageUtil.compressImageToFile(mainActivity, iconCameraUri, null, true);
                    File bigPic = ImageUtil.compressImageToFile(mainActivity, cameraUri, cameraFile, false);
                    babyInfoPresenter.uploadPhoto(babyInfo, smallPic, bigPic);
                } else {
                    ToastUtil.showLongToast(mainActivity, mainActivity.getString(R.string.toast_cannot_retrieve_cropped_image));
                }
            } else {
                // first crop done, crop the original image again for the round icon
                Uri resultUri = UCrop.getOutput(data);
                // The second crop is started before cameraUri is overwritten, so it works from the
                // pre-crop image, while the stored URI becomes the first crop's output.
                ImageUtil.startCropFromFragment(mainActivity.getApplicationContext(), this, cameraUri, true);
                cameraUri = resultUri;
                cropPending = true;
            }
        } else if (resultCode == AddPhotoDialog.RESULT_COME_FROM_EDIT_IMAGE) {
            List<String> permissionNeeded = new ArrayList<>();

            permissionNeeded.add(Manifest.permission.CAMERA);
            addPhotoType = data.getIntExtra("AddPhotoDialog.PHOTO_TYPE_EXTRA", 1);

            if (this.mainActivity.stateName(1)) {
                Log.e(TAG, "有权限");
                pickPhoto();
            } else {
                Log.e(TAG, "无权限");
            }
        } else if (resultCode == 45128) {
            if (data == null) {
                return;
            }
            int intExtra = data.getIntExtra("DismissNotificationsDialog.DISMISS_ARR_TYPE_EXTRA", 1);
            boolean posiion = data.getBooleanExtra("DismissNotificationsDialog.DISMISS_ARR_SELECT_POSITION", false);
            boolean skinTemp = data.getBooleanExtra("DismissNotificationsDialog.DISMISS_ARR_SELECT_SKIN_TEMP", false);
            String dismissArr = null;
            if (intExtra == 1) {
                dismissArr = "18";
            } else if (intExtra == 2) {
                dismissArr = "11";
            } else if (posiion) {
                if (skinTemp) {
                    dismissArr = "3,4";
                } else {
                    dismissArr = "3";
                }
            } else if (skinTemp) {
                dismissArr = "4";
            } else {
                return;
            }
            showLoading(true);
            SocketManager.dismissAlarms(babyInfo.realmGet$babyid(), dismissArr, new SocketManager.ResultListener() {
                @Override
                public void sendMessageSuccess(boolean success, String message) {
                    // The reply is dropped if the host is already gone. Otherwise all view changes
                    // are posted to the UI thread, and the success flag is not checked.
                    if (mainActivity == null) {
                        return;
                    }
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoading(false);
                            // For type 3, the controls reappear only if every alert kind present
                            // in the latest reading was dismissed. For example, if the list holds
                            // keys 3 and 4 but only position was chosen, nothing changes until the
                            // next reading.
                            if (intExtra == 3) {
                                boolean hasPositionData = false;
                                boolean hasSkinTempData = false;
                                for (KeyValueItem kv : dismissArrList) {
                                    if (kv.getKey() == 3) {
                                        hasPositionData = true;
                                    } else if (kv.getKey() == 4) {
                                        hasSkinTempData = true;
                                    }
                                }

                                if (hasPositionData && hasSkinTempData) {
                                    if (posiion && skinTemp) {
                                        showDelayNotifications();
                                    }
                                } else if (hasPositionData) {
                                    if (posiion) {
                                        showDelayNotifications();
                                    }
                                } else if (hasSkinTempData) {
                                    if (skinTemp) {
                                        showDelayNotifications();
                                    }
                                }
                            } else {
                                // Types 1 and 2 hide both button rows. The next reading then draws
                                // whatever the server reports.
                                startNotifyLl.setVisibility(View.GONE);
                                snoozeBtLl.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            });
        }
        // After the GPS screen, it gives up with a toast when location or Bluetooth is still off.
        // When both are on, openGpsSettings stays true so that onResume goes on to phone pairing.
        if (requestCode == 2355) {
            Log.e(TAG, "GPS 打开结果：" + resultCode);
            if (mainActivity != null) {
                if (Build.VERSION.SDK_INT >= 23 && !isLocationEnabled(mainActivity)){
                    ToastUtil.showLongToast(mainActivity, mainActivity.getString(R.string.GPS_is_not_turned_on));
                    openGpsSettings = false;
                } else if (!bluetoothAdapter.isEnabled()){
                    openGpsSettings = false;
                    ToastUtil.showLongToast(mainActivity, mainActivity.getString(R.string.Bluetooth_switch_is_not_turned_on));
                }
            }
        } else if (requestCode == 1) {
            Log.e(TAG, "蓝牙 打开结果：" + resultCode);
            if (!bluetoothAdapter.isEnabled()) {
                openGpsSettings = false;
                if (mainActivity != null) {
                    ToastUtil.showLongToast(mainActivity, mainActivity.getString(R.string.Bluetooth_switch_is_not_turned_on));
                }
            }else {
                openGpsSettings =false;
                mainActivity.showPhonePairing(1);
                Logger.error(TAG, "Tracker to Phone Pairing Clicked");
            }
        }
    }

    /**
     * Puts back the idle Delay Notifications button with the countdown row hidden, the same look
     * as updateSnoozeView when notifications are already started.
     */
    private void showDelayNotifications() {
        startNotifyLl.setVisibility(View.VISIBLE);
        snoozeBtLl.setVisibility(View.GONE);
        averagesBt.setTextColor(mainActivity.getResources().getColor(R.color.blue_bg));
        averagesBt.setBackgroundResource(R.drawable.button_bg_nocolor_start_blue);
        progressLl.setVisibility(View.INVISIBLE);
        averagesBt.setText(R.string.Delay_Notifications);
    }

    /**
     * Type 2 keeps the camera's output URI and file for the crop and compression steps. Any type
     * other than 1 or 2 does nothing.
     */
    public void pickPhoto() {
        Log.e(TAG, "打开相机：addPhotoType" + addPhotoType);
        if (addPhotoType == 1) {
            ImageUtil.pickImageFromFragment(this);
        } else if (addPhotoType == 2) {
            cameraUri = ImageUtil.takePhoto(mainActivity, this);
            cameraFile = ImageUtil.getPhotoFile();
        }
    }

    /**
     * Draws one reading. Pending snooze ticks are dropped first, so only this reading's snooze
     * values drive the countdown. Wear status 2 returns before any view change. Each card is set
     * from its status code, then the page state is chosen by charging, wear and battery level.
     */
    public void showRealTimeData(RealTimeDataBean dataBean) {
        snoozeHandler.removeCallbacksAndMessages(null);
        RealTimeDataBean realTimeDataBean = dataBean;
        double skinTempF = realTimeDataBean.getSkinTemp();
        realTimeDataBean.getBaseTemp();
        realTimeDataBean.getAmbientTemp();
        int batteryLevel = realTimeDataBean.getBatteryLevel();
        boolean isCharging = realTimeDataBean.isCharging();
        int wearStatus = realTimeDataBean.getWearStatus();
        if (wearStatus == 2) {
            return;
        }
        // Only wear status 1 counts as worn. Any other value except 2 leads to the not-worn or
        // low-battery branches below.
        boolean isWearing = wearStatus == 1;
        int snoozeState = realTimeDataBean.getSnoozeStatus();
        boolean startNotify = realTimeDataBean.isStartNotify();
        long startNotifyTime = realTimeDataBean.getStartNotifyTime();
        int snoozeInterval = realTimeDataBean.getSnoozeInterval();
        boolean dismissALarm = realTimeDataBean.isDismissAlarm();
        ArrayList<KeyValueItem> dismissArrList = realTimeDataBean.getDismissArrList();
        this.dismissArrList.clear();
        this.dismissArrList.addAll(dismissArrList);

        int heartRateStatus = realTimeDataBean.getHeartRateStatus();
        int skinTempStatus = realTimeDataBean.getSkinTempStatus();
        int posiionStatus = realTimeDataBean.getPositionStatus();
        int activeStatus = realTimeDataBean.getActiveStatus();

        int rssi = realTimeDataBean.getRssi();
        // An rssi of exactly -1000 sets MyApplication.isLoggedIn to false, and any other value
        // sets it to true. updateSnoozeView, showSignalError and the Bluetooth callbacks read that
        // flag.
        MyApplication.isLoggedIn = rssi != -1000;
        // The switch is moved only when not calibrating and only while resumed, so readings that
        // arrive in the background leave it alone. With rssi -1000 and the switch already off, it
        // is just made enabled again.
        if (!MainActivity.calibrating) {
            Log.e(TAG, "MainActivity.setOntheGo：" + MainActivity.calibrating + "    rssi:" + rssi);
            if (rssi == -1000) {
                if (onTheGoSwitch.isChecked() && isResumed()) {
                    Log.d(TAG, "设置 On-The-Go 按钮 ===> setOnTheGoSwitch(false) ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++  ");
                    setOnTheGoSwitch(false);
                } else if (!onTheGoSwitch.isEnabled()) {
                    onTheGoSwitch.setEnabled(true);
                }
            } else {
                if (!onTheGoSwitch.isChecked() && isResumed()) {
                    Log.d(TAG, "设置 On-The-Go 按钮 ===> setOnTheGoSwitch(true) ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++  ");
                    setOnTheGoSwitch(true);
                }
                Log.d(TAG, "处于On-The-go模式，连接状态：" + BabyCheckerService_1.connectionState);
            }
        }
        DecimalFormat decimalFormat = new DecimalFormat("0.0");

        // Skin temperature statuses: 3 greys the card and shows its info button; 0 shows Normal; 1
        // HIGH on red with white text; 2 LOW on yellow. 4 and 5 show HIGH or LOW with no alarm
        // background. The arc gets the temperature times ten, so 98.6 draws 986. Other codes leave
        // the label empty.
        String tempstr = "";
        if (skinTempStatus == 3) {
            tempAlarmRedBgLl.setVisibility(View.GONE);
            progressViewRight.setVisibility(View.VISIBLE);
            progressViewRight.setIsShow(true);
            progressViewRight.setProgress(0);
            tempTv.setText("");
            skinTempBgLl.setBackgroundResource(R.drawable.round_bg_gray);
            tempAlarmInfoIb.setVisibility(View.VISIBLE);
            setIconAndColor(tempTv, tempIv, R.drawable.temp_loading, R.color.blue_text);
        } else {
            skinTempBgLl.setBackgroundResource(R.drawable.round_bg_white);
            tempAlarmInfoIb.setVisibility(View.GONE);
            if (skinTempStatus == 0) {
                tempstr = mainActivity.getResources().getString(R.string.Normal);
                tempAlarmRedBgLl.setVisibility(View.GONE);
                progressViewRight.setVisibility(View.VISIBLE);
                progressViewRight.setIsShow(true);
                // The cast truncates, so 98.65 becomes 986.
                progressViewRight.setProgress((int) (skinTempF * 10));
                setIconAndColor(tempTv, tempIv, R.drawable.temp, R.color.blue_text);
            } else if (skinTempStatus == 1) {
                tempstr = mainActivity.getResources().getString(R.string.HIGH);
                tempAlarmRedBgLl.setVisibility(View.VISIBLE);
                tempAlarmRedBgLl.setBackgroundResource(R.drawable.ll_round_bg_red_alram);
                progressViewRight.setVisibility(View.GONE);
                setIconAndColor(tempTv, tempIv, R.drawable.temp_alarm, R.color.white);
            } else if (skinTempStatus == 2) {
                tempstr = mainActivity.getResources().getString(R.string.LOW);
                tempAlarmRedBgLl.setVisibility(View.VISIBLE);
                tempAlarmRedBgLl.setBackgroundResource(R.drawable.ll_round_bg_yellow_alram);
                progressViewRight.setVisibility(View.GONE);
                setIconAndColor(tempTv, tempIv, R.drawable.temp, R.color.blue_text);
            } else if (skinTempStatus == 4) {
                tempstr = mainActivity.getResources().getString(R.string.HIGH);
                tempAlarmRedBgLl.setVisibility(View.GONE);
                progressViewRight.setVisibility(View.VISIBLE);
                progressViewRight.setIsShow(true);
                progressViewRight.setProgress((int) (skinTempF * 10));
                setIconAndColor(tempTv, tempIv, R.drawable.temp, R.color.blue_text);
            } else if (skinTempStatus == 5) {
                tempstr = mainActivity.getResources().getString(R.string.LOW);
                tempAlarmRedBgLl.setVisibility(View.GONE);
                progressViewRight.setVisibility(View.VISIBLE);
                progressViewRight.setIsShow(true);
                progressViewRight.setProgress((int) (skinTempF * 10));
                setIconAndColor(tempTv, tempIv, R.drawable.temp, R.color.blue_text);
            }
        }
        tempTv.setText(tempstr);


        // Activity statuses: 0 Calm on light blue, 2 ACTIVE on the yellow alarm background, 3
        // Stirring on yellow, 4 ACTIVE on light blue. Status 1 and unknown codes leave the label
        // empty and keep the previous background and icon.
        String activestr = "";
        if (activeStatus == 0) {
            activestr = mainActivity.getString(R.string.Calm);
            activeBgLl.setBackgroundResource(R.drawable.ll_round_bg_light_blue);
            setIconAndColor(activeTv, activeIv, R.drawable.active_calm, R.color.blue_text);
        } else if (activeStatus == 1) {

        } else if (activeStatus == 2) {
            activestr = mainActivity.getString(R.string.ACTIVE);
            activeBgLl.setBackgroundResource(R.drawable.ll_round_bg_yellow_alram);
            setIconAndColor(activeTv, activeIv, R.drawable.active_blue, R.color.blue_text);
        } else if (activeStatus == 3) {
            activestr = mainActivity.getString(R.string.Stirring);
            activeBgLl.setBackgroundResource(R.drawable.ll_round_bg_yellow);
            setIconAndColor(activeTv, activeIv, R.drawable.active_calm, R.color.blue_text);
        } else if (activeStatus == 4) {
            activestr = mainActivity.getString(R.string.ACTIVE);
            activeBgLl.setBackgroundResource(R.drawable.ll_round_bg_light_blue);
            setIconAndColor(activeTv, activeIv, R.drawable.active_blue, R.color.blue_text);
        }
        activeTv.setText(activestr);

        // Position status 3 swaps the card for a loading image with an info button. 0 shows on
        // back; 1 shows on stomach as a red alarm with white text; 2 shows on stomach in blue.
        if (posiionStatus == 3) {
            sleepPositionBgLl.setBackgroundResource(R.drawable.ll_round_bg_gray);
            positionDataLl.setVisibility(View.GONE);
            positionLoadingIv.setVisibility(View.VISIBLE);
            babyInfoPresenter.setPositionLoading(true, positionLoadingIv);
            positionLoadingInfoIb.setVisibility(View.VISIBLE);
        } else {
            positionDataLl.setVisibility(View.VISIBLE);
            positionLoadingIv.setVisibility(View.GONE);
            babyInfoPresenter.setPositionLoading(false, positionLoadingIv);
            positionLoadingInfoIb.setVisibility(View.GONE);
            if (posiionStatus == 0) {
                sleepPositionTv.setText(R.string.On_Back);
                sleepPositionBgLl.setBackgroundResource(R.drawable.ll_round_bg_light_blue);
                setIconAndColor(sleepPositionTv, sleepPositionIv, R.drawable.position_on_back, R.color.blue_text);
            } else if (posiionStatus == 1) {
                sleepPositionTv.setText(R.string.On_Stomach);
                sleepPositionBgLl.setBackgroundResource(R.drawable.ll_round_bg_red_alram);
                setIconAndColor(sleepPositionTv, sleepPositionIv, R.drawable.position_on_stomach_alram, R.color.white);
            } else if (posiionStatus == 2) {
                sleepPositionTv.setText(R.string.On_Stomach);
                sleepPositionBgLl.setBackgroundResource(R.drawable.ll_round_bg_light_blue_big);
                setIconAndColor(sleepPositionTv, sleepPositionIv, R.drawable.position_on_stomach_blue, R.color.blue_text);
            }
        }
        int realHeartRate = realTimeDataBean.getHeartRate();
        // Folds the heart status into 0 (normal or loading), 1 (red alarm, statuses 1 and 2) or 2
        // (yellow, statuses 3 and 4) for the banner rules in showMonitoringState.
        int hrStatus = 0;
        if (heartRateStatus == 5) {
            heartDataLl.setVisibility(View.GONE);
            heartLoadingIv.setVisibility(View.VISIBLE);
            babyInfoPresenter.setHeartLoading(true, heartLoadingIv);
            hrAlarmRedBgLl.setVisibility(View.GONE);
            progressViewLeft.setVisibility(View.VISIBLE);
            progressViewLeft.setIsShow(true);
            progressViewLeft.setProgress(0);
        } else {
            heartDataLl.setVisibility(View.VISIBLE);
            heartLoadingIv.setVisibility(View.GONE);
            babyInfoPresenter.setHeartLoading(false, heartLoadingIv);
            if (heartRateStatus == 0) {
                hrAlarmRedBgLl.setVisibility(View.GONE);
                progressViewLeft.setVisibility(View.VISIBLE);
                progressViewLeft.setIsShow(true);
                if (realHeartRate == 0) {
                    hrsTv.setText(" ");
                    progressViewLeft.setProgress(100);//用来显示空的进度条
                } else {
                    hrsTv.setText(realHeartRate + " bpm");
                    progressViewLeft.setProgress(realHeartRate);
                }
                setIconAndColor(hrsTv, hrsIv, R.drawable.bpm_heartbeat, R.color.blue_text);
            } else if (heartRateStatus == 1 || heartRateStatus == 2) {
                if (heartRateStatus == 1) {
                    hrsTv.setText("HIGH\n" + realHeartRate + " bpm");
                } else {
                    hrsTv.setText("LOW\n" + realHeartRate + " bpm");
                }
                hrAlarmRedBgLl.setVisibility(View.VISIBLE);
                hrAlarmRedBgLl.setBackgroundResource(R.drawable.ll_round_bg_red_alram);
                progressViewLeft.setVisibility(View.GONE);
                setIconAndColor(hrsTv, hrsIv, R.drawable.bpm_alarm, R.color.white);
                hrStatus = 1;
            } else if (heartRateStatus == 3 || heartRateStatus == 4) {
                if (heartRateStatus == 3) {
                    hrsTv.setText("HIGH\n" + realHeartRate + " bpm");
                } else {
                    hrsTv.setText("LOW\n" + realHeartRate + " bpm");
                }
                hrAlarmRedBgLl.setVisibility(View.VISIBLE);
                hrAlarmRedBgLl.setBackgroundResource(R.drawable.ll_round_bg_yellow_alram);
                progressViewLeft.setVisibility(View.GONE);
                setIconAndColor(hrsTv, hrsIv, R.drawable.bpm_heartbeat, R.color.blue_text);
                hrStatus = 2;
            }
        }

        // Charging overrides everything else. The signal indicator gets 1000, the charging screen
        // is shown, the alarm is silenced, and the method returns before the snooze state is
        // drawn.
        if (isCharging) {//充电状态
            Logger.verbose(TAG, "charging。。。。。。");
            mainActivity.setSignalIndicator(1000, true);
            showCharging(batteryLevel);
            stopAlarm();
            return;
        }
        //正常状态
        mainActivity.setSignalIndicator(batteryLevel, true);

        Logger.info(TAG, "display real-time data worn:" + isWearing);
        // A level of exactly 10 shows the low-battery screen whether or not the sensor is worn.
        // When it is not worn the alarm is always silenced, and the snooze controls are drawn only
        // when dismissALarm is set.
        if (!isWearing) {//未穿戴
            if (batteryLevel == 10) {//低电量状态
                showBatteryLow();
            } else {
                showNotWorn();
                if (dismissALarm) {
                    updateSnoozeView(snoozeState, startNotify, startNotifyTime, snoozeInterval, dismissALarm, dismissArrList);
                }
            }
            stopAlarm();
        } else if (batteryLevel == 10) {//低电量状态
            showBatteryLow();
        } else {//常态实时数据显示
            showMonitoringState(skinTempStatus, activeStatus, posiionStatus, hrStatus, startNotify, startNotifyTime, snoozeState, snoozeInterval, dismissALarm, dismissArrList);
        }
    }

    /**
     * Shows the monitoring layout and picks the banner. It is blue and empty when every status is
     * in its quiet set, red with CHECK_BABY when any status is 1, and yellow otherwise. For
     * example, position 1 turns it red, activity 3 alone turns it yellow, and position 2 alone
     * leaves it blue. The snooze controls are then redrawn.
     */
    private void showMonitoringState(int skinTempStatus, int activeStatus, int posiionStatus, int hrStatus,
                   boolean startNotify, long startNotifyTime, int snoozeState, long snoozeInterval, boolean dismissALarm, ArrayList<KeyValueItem> dismissArrList) {
        Log.v(TAG, "未充电状态，实时数据显示");
        setDataVisibility(View.VISIBLE);
        finishLoading();
        connectingGif.setVisibility(View.GONE);

        onTheGoSwitch.setEnabled(true);
        photoLayoutLl.setVisibility(View.VISIBLE);
        dataRl.setVisibility(View.VISIBLE);
        notWornLl.setVisibility(View.GONE);
        chargingLl.setVisibility(View.GONE);
        outOfRangeLl.setVisibility(View.GONE);
        noConnectionLl.setVisibility(View.GONE);
        noInternetLl.setVisibility(View.GONE);

        onTheGoLl.setVisibility(View.VISIBLE);

        // Quiet sets: skin temperature 0, 3, 4 or 5; activity 0 or 4; position 0, 2 or 3; heart 0
        // or 5. A status outside its set that is not 1 gives the yellow banner.
        if ((skinTempStatus == 0 || skinTempStatus == 3 || skinTempStatus == 4
                || skinTempStatus == 5) && (activeStatus == 0 || activeStatus == 4)
                && (posiionStatus == 0 || posiionStatus == 2 || posiionStatus == 3)
                && (hrStatus == 0 || hrStatus == 5)) {
            currentColor = mainActivity.getResources().getColor(R.color.blue_text);
            trackerStateTv.setTextColor(mainActivity.getResources().getColor(R.color.white));
            trackerStateTv.setText("");
            trackerStateTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        } else {
            if (skinTempStatus == 1 || activeStatus == 1 || posiionStatus == 1
                    || hrStatus == 1) {
                currentColor = mainActivity.getResources().getColor(R.color.red_bg);
                trackerStateTv.setTextColor(mainActivity.getResources().getColor(R.color.white));
                trackerStateTv.setText(R.string.CHECK_BABY);
            } else {
                currentColor = mainActivity.getResources().getColor(R.color.yellow_alarm);
                trackerStateTv.setTextColor(mainActivity.getResources().getColor(R.color.blue_text));
                if (skinTempStatus == 2 || activeStatus == 2 || posiionStatus == 2
                        || hrStatus == 2) {
                    trackerStateTv.setText(R.string.CHECK_BABY);
                } else {
                    trackerStateTv.setText(R.string.CHECK_BABY);
                }
            }

            trackerStateTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        }

        trackerStateTv.setBackgroundColor(currentColor);
        updateSnoozeView(snoozeState, startNotify, startNotifyTime, snoozeInterval, dismissALarm, dismissArrList);
    }

    /**
     * Status 2 runs the two-minute countdown: it posts the next tick, shows elapsed seconds out of
     * 120 and the remaining time, and silences the ringtone each second. Otherwise, a set
     * dismissALarm shows the snooze row, and statuses 0 and 1 show the 30-minute delay button. The
     * action button is made visible at the end on every path.
     */
    public void updateSnoozeView(int snoozeState, boolean startNotify, long startNotifyTime, long snoozeInterval,
                  boolean dismissALarm, ArrayList<KeyValueItem> dismissArrList) {

        if (snoozeState == 2) {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("snoozeStatus", snoozeState);
            bundle.putBoolean("startNotify", startNotify);
            bundle.putLong("startNotifyTime", startNotifyTime);
            bundle.putLong("snoozeInterval", snoozeInterval);
            bundle.putBoolean("dismissArr", dismissALarm);
            bundle.putSerializable("dismissArrList", dismissArrList);
            msg.obj = bundle;
            snoozeHandler.sendMessageDelayed(msg, 1000);

            startNotifyLl.setVisibility(View.VISIBLE);
            snoozeBtLl.setVisibility(View.GONE);

            averagesBt.setTextColor(mainActivity.getResources().getColor(R.color.white));
            Drawable drawable;
            // The banner text chosen earlier decides the colours. Not worn and signal blocked use
            // the blue not-worn style, and every other state uses red.
            if (trackerStateTv.getText().toString().equals(mainActivity.getString(R.string.NOT_WORN))
                    || trackerStateTv.getText().toString().equals(getString(R.string.SIGNAL_BLOCKED))) {
                averagesBt.setBackgroundResource(R.drawable.button_bg_snooze_blue_not_worn);
                drawable = mainActivity.getResources().getDrawable(R.drawable.progress_bg_blue_not_worn);
                progressTv.setTextColor(mainActivity.getResources().getColor(R.color.blue_not_worn));
            } else {
                averagesBt.setBackgroundResource(R.drawable.button_bg_snooze_red);
                drawable = mainActivity.getResources().getDrawable(R.drawable.progress_bg_red);
                progressTv.setTextColor(mainActivity.getResources().getColor(R.color.red_bg));
            }
            progressBar.setProgressDrawable(drawable);
            progressBar.setMax(2 * 60);
            progressBar.setProgress((int) (snoozeInterval / 1000));

            progressLl.setVisibility(View.VISIBLE);

            //剩余的静音时间（秒）
            long processTime = (2 * 60 * 1000 - snoozeInterval) / 1000;
            //计算秒
            long seconds = processTime % 60;
            // For example, snoozeInterval 45000 leaves (120000 - 45000) / 1000 = 75 seconds, shown
            // as 1:15. Seconds under 10 are padded, so 65 seconds shows as 1:05.
            String str = processTime / 60 + ":" + (seconds < 10L ? ("0" + seconds) : seconds);
            progressTv.setText(str);

            averagesBt.setText(R.string.Snoozing);

            Intent intent = new Intent("com.spark.halo.sleepsure.http.MessagingService.TURN_OFF_RINGTONE");
            mainActivity.sendBroadcast(intent);
        } else {
            if (dismissALarm) {
                startNotifyLl.setVisibility(View.GONE);
                snoozeBtLl.setVisibility(View.VISIBLE);
                if (trackerStateTv.getText().toString().equals(mainActivity.getString(R.string.NOT_WORN))
                        || trackerStateTv.getText().toString().equals(mainActivity.getString(R.string.SIGNAL_BLOCKED))) {
                    snoozeBt.setBackgroundResource(R.drawable.button_bg_snooze_blue_not_worn);
                } else {
                    snoozeBt.setBackgroundResource(R.drawable.button_bg_snooze_red);
                }

                // When isLoggedIn is true, the whole row is hidden for not worn or signal blocked,
                // but only the button is hidden for other banners, so the row stays visible. When
                // it is false, the button shows only if the baby's bsAlerts setting is 1.
                if (MyApplication.isLoggedIn) {
                    if (trackerStateTv.getText().toString().equals(mainActivity.getString(R.string.NOT_WORN))
                            || trackerStateTv.getText().toString().equals(mainActivity.getString(R.string.SIGNAL_BLOCKED))) {
                        snoozeBtLl.setVisibility(View.GONE);
                    } else {
                        snoozeBt.setVisibility(View.GONE);
                    }
                } else {
                    if (setting.realmGet$bsAlerts() == 1) {
                        snoozeBt.setVisibility(View.VISIBLE);
                    } else {
                        snoozeBt.setVisibility(View.GONE);
                    }
                }
            } else {
                // Not worn and signal blocked hide the delay row, because those screens have no
                // delay action.
                if (trackerStateTv.getText().toString().equals(mainActivity.getString(R.string.NOT_WORN))
                        || trackerStateTv.getText().toString().equals(mainActivity.getString(R.string.SIGNAL_BLOCKED))) {
                    startNotifyLl.setVisibility(View.GONE);
                } else {
                    startNotifyLl.setVisibility(View.VISIBLE);
                }

                snoozeBtLl.setVisibility(View.GONE);
                // Statuses other than 0 and 1 (and other than 2, handled above) change only the
                // row visibility set just before.
                if (snoozeState == 0 || snoozeState == 1) {
                    stopAlarm();
                    Drawable drawable = mainActivity.getResources().getDrawable(R.drawable.progress_bg_blue);
                    progressBar.setProgressDrawable(drawable);
                    progressBar.setMax(30 * 60);
                    progressBar.setProgress((int) (startNotifyTime / 1000));

                    averagesBt.setTextColor(mainActivity.getResources().getColor(R.color.blue_bg));
                    averagesBt.setBackgroundResource(R.drawable.button_bg_nocolor_start_blue);
                    if (startNotify) {
                        progressLl.setVisibility(View.INVISIBLE);
                        averagesBt.setText(R.string.Delay_Notifications);
                    } else {
                        progressLl.setVisibility(View.VISIBLE);
                        //剩余的延迟时间（秒）
                        long remainTime = 30 * 60 * 1000 - startNotifyTime;
                        double processTime = remainTime / 1000;
                        try {
                            DecimalFormat decimalFormat = new DecimalFormat("0");
                            processTime = Double.parseDouble("" + decimalFormat.parse("" + remainTime / 1000.0));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        //计算秒
                        int seconds = (int) (processTime % 60);
                        String str = (int) (processTime / 60) + ":" + (seconds < 10 ? ("0" + seconds) : seconds);
                        progressTv.setText(str);
                        progressTv.setTextColor(mainActivity.getResources().getColor(R.color.blue_bg));
                        averagesBt.setText(R.string.Start_Notifications);
                    }

                    Intent intent = new Intent("com.spark.halo.sleepsure.http.MessagingService.TURN_OFF_RINGTONE");
                    mainActivity.sendBroadcast(intent);
                }
            }
        }
        averagesBt.setVisibility(View.VISIBLE);
    }

    /**
     * The broadcast is sent only while MessagingService reports an alarm playing, so calling it
     * when nothing rings has no effect.
     */
    public void stopAlarm() {
        if (MessagingService.isAlarmPlaying) {
            Intent intent = new Intent("com.spark.halo.sleepsure.http.MessagingService.TURN_OFF_RINGTONE");
            mainActivity.sendBroadcast(intent);
        }
    }

    /**
     * GONE greys the position and activity cards and hides both arc drawings through
     * setIsShow(false), while keeping the arc views VISIBLE. Any other value only sets the four
     * value texts. The grey backgrounds stay until showRealTimeData or resetDataView sets new
     * ones.
     */
    public void setDataVisibility(int visibility) {
        Log.i(TAG, "设置显示：" + visibility);
        if (visibility == View.GONE) {

            sleepPositionBgLl.setBackgroundResource(R.drawable.ll_round_bg_gray);
            progressViewLeft.setVisibility(View.VISIBLE);
            progressViewLeft.setIsShow(false);


            activeBgLl.setBackgroundResource(R.drawable.ll_round_bg_gray);
            progressViewRight.setVisibility(View.VISIBLE);
            progressViewRight.setIsShow(false);
        }
        sleepPositionTv.setVisibility(visibility);
        hrsTv.setVisibility(visibility);
        tempTv.setVisibility(visibility);
        activeTv.setVisibility(visibility);
    }

    /**
     * colorId is a color resource id and is resolved through the host's resources, not a color
     * value.
     */
    private void setIconAndColor(TextView textView, ImageView imageView, int resId, int colorId) {
        textView.setTextColor(mainActivity.getResources().getColor(colorId));
        imageView.setImageResource(resId);
    }

    /**
     * A running snooze in the signal-blocked state is handed to mainActivity.scheduleSnoozeNotify
     * before teardown. Both handlers are cleared so no timeout or tick touches views afterwards.
     * The banner is read only while attached.
     */
    @Override
    public void onDestroy() {
        Log.e(TAG, "关闭 SensorFragment: onDestroy()");

        // Set first, so isFragmentDestroyed already reports true while teardown is running.
        destroyed = true;
        if (mainActivity != null && isAdded()) {
            if (trackerStateTv.getText().toString().equals(getString(R.string.SIGNAL_BLOCKED))) {
                if (MainActivity.snoozeConfig != null && MainActivity.snoozeConfig.getSnoozeInfo() != null
                        && MainActivity.snoozeConfig.getSnoozeInfo().getSnoozeStatus() == 2) {
                    mainActivity.scheduleSnoozeNotify();
                }

            }
        }
        // Cleared before the listeners are removed, so neither the timeout nor a snooze tick can
        // run after the views are gone.
        handler.removeCallbacksAndMessages(null);
        snoozeHandler.removeCallbacksAndMessages(null);

        SocketManager.removeTrackerDataListener(this);
        SocketManager.removeTrackerStatusListener(this);
        SocketManager.removeConnectErrorListener(this);
        if (babyCheckerService != null) {
            babyCheckerService.removeCommandListener(this);
            babyCheckerService.removeRssiListener(this);
        }
        SocketManager.removeTrackerSignalListener(this);
        super.onDestroy();
    }

    /**
     * Lets other components ask whether the fragment is in teardown before they push data to it.
     */
    public boolean isFragmentDestroyed() {
        return destroyed;
    }

    public boolean isRealtimeFlag() {
        return realtimeFlag;
    }

    /**
     * Stops base-station readings from reaching this fragment while the other listeners stay
     * registered. onDestroy removes the rest.
     */
    public void removeRealTimeDataListener() {
        Log.e(TAG, "清除基站实时数据的监听。");
        SocketManager.removeTrackerDataListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Clears both handlers so that neither the no-data timeout nor an old tick replaces this
     * screen. Type 3 shows the not-found layout. Any other type shows signal blocked, with help
     * text that depends on isLoggedIn. When it is false, the snooze countdown carried in
     * snoozeData is resumed.
     */
    public void showSignalError(int connErrorType, SleepRecord snoozeData) {
        handler.removeCallbacksAndMessages(null);
        snoozeHandler.removeCallbacksAndMessages(null);
        connectingGif.setVisibility(View.GONE);

        photoLayoutLl.setVisibility(View.GONE);
        dataRl.setVisibility(View.GONE);
        notWornLl.setVisibility(View.GONE);
        chargingLl.setVisibility(View.GONE);
        outOfRangeLl.setVisibility(View.VISIBLE);
        noConnectionLl.setVisibility(View.GONE);

        noInternetLl.setVisibility(View.GONE);

        averagesBt.setText(R.string.HELP);
        averagesBt.setTextColor(mainActivity.getResources().getColor(R.color.blue_bg));
        averagesBt.setBackgroundResource(R.drawable.button_bg_nocolor);
        // Given the HELP label but hidden. If updateSnoozeView runs afterwards, it makes the
        // button visible again.
        averagesBt.setVisibility(View.GONE);

        trackerStateTv.setBackgroundColor(mainActivity.getResources().getColor(R.color.blue_not_worn));
        trackerStateTv.setTextColor(mainActivity.getResources().getColor(R.color.white));
        trackerStateTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);

        startNotifyLl.setVisibility(View.VISIBLE);
        snoozeBtLl.setVisibility(View.GONE);
        progressLl.setVisibility(View.INVISIBLE);

        onTheGoLl.setVisibility(View.GONE);

        stopAlarm();

        if (connErrorType == 3) {//sensor not found
            trackerStateTv.setText(R.string.SENSOR_NOT_FOUND);
            outOfRangeTvLayout.setVisibility(View.GONE);
            notFoundIvLayout.setVisibility(View.VISIBLE);
        } else {
            // The banner text is set before updateSnoozeView runs, so the countdown takes the blue
            // not-worn style and its ticks go through the signal-blocked path of snoozeHandler.
            trackerStateTv.setText(R.string.SIGNAL_BLOCKED);
            outOfRangeTvLayout.setVisibility(View.VISIBLE);
            notFoundIvLayout.setVisibility(View.GONE);
            if (MyApplication.isLoggedIn) {
                outOfRangeTitleTv.setText(R.string.for_best_performanc_on_the_go_on);
                outOfRangeContentTv.setText(R.string.To_help_resolve_the_issue_on_the_go_on);
                outOfRangeIv.setImageResource(R.drawable.out_of_range_ble);
            } else {
                outOfRangeTitleTv.setText(R.string.for_best_performanc_on_the_go_off);
                outOfRangeContentTv.setText(R.string.To_help_resolve_the_issue_on_the_go_off);
                outOfRangeIv.setImageResource(R.drawable.out_of_range_bs);
                if (snoozeData != null) {
                    SleepRecord.SleepSegment snoozeItem = snoozeData.getSnoozeInfo();
                    if (snoozeItem != null) {
                        // The stored snoozeInterval is passed as both startNotifyTime and
                        // snoozeInterval, and startNotify is passed as false.
                        updateSnoozeView(snoozeItem.getSnoozeStatus(), false, snoozeItem.getSnoozeInterval(), snoozeItem.getSnoozeInterval(), snoozeItem.isDismissArr(), snoozeItem.getDismissArrList());
                    }
                }
            }
        }
    }

    /**
     * Shown for connection error type 2. Both handlers are cleared, the shared realtime reading is
     * dropped, the signal indicator is set to 90 with false, and the alarm is silenced.
     */
    public void showNoConnection() {
        handler.removeCallbacksAndMessages(null);
        snoozeHandler.removeCallbacksAndMessages(null);
        Logger.error(TAG, "NO CONNECTION!!!!!! The server returned a base station error on the go：" + MyApplication.isLoggedIn);
        connectingGif.setVisibility(View.GONE);

        photoLayoutLl.setVisibility(View.GONE);
        dataRl.setVisibility(View.GONE);
        notWornLl.setVisibility(View.GONE);
        chargingLl.setVisibility(View.GONE);
        outOfRangeLl.setVisibility(View.GONE);
        noConnectionLl.setVisibility(View.VISIBLE);

        noInternetLl.setVisibility(View.GONE);

        averagesBt.setText(R.string.HELP);
        averagesBt.setTextColor(mainActivity.getResources().getColor(R.color.blue_bg));
        averagesBt.setBackgroundResource(R.drawable.button_bg_nocolor);
        averagesBt.setVisibility(View.VISIBLE);

        startNotifyLl.setVisibility(View.VISIBLE);
        snoozeBtLl.setVisibility(View.GONE);
        progressLl.setVisibility(View.INVISIBLE);

        onTheGoLl.setVisibility(View.GONE);

        trackerStateTv.setBackgroundColor(mainActivity.getResources().getColor(R.color.blue_not_worn));
        trackerStateTv.setTextColor(mainActivity.getResources().getColor(R.color.white));
        trackerStateTv.setText(R.string.WiFi_CONNECTION_ISSUE);
        trackerStateTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);

        MainActivity.realtimeData = null;
        mainActivity.setSignalIndicator(90, false);

        setDataVisibility(View.GONE);
        stopAlarm();
    }

    /**
     * Run by refreshRunnable, which stops the alarm right after it. Only snoozeHandler is cleared
     * here, because the handler's runnable is the one running.
     */
    public void showNoInternet() {
        snoozeHandler.removeCallbacksAndMessages(null);
        Logger.error(TAG, "NO INTERNET!!!!!! No real-time data received on the go：" + MyApplication.isLoggedIn);
        finishLoading();
        connectingGif.setVisibility(View.GONE);

        photoLayoutLl.setVisibility(View.GONE);
        dataRl.setVisibility(View.GONE);
        notWornLl.setVisibility(View.GONE);
        chargingLl.setVisibility(View.GONE);
        outOfRangeLl.setVisibility(View.GONE);
        noConnectionLl.setVisibility(View.GONE);
        noInternetLl.setVisibility(View.VISIBLE);

        averagesBt.setText(R.string.HELP);
        averagesBt.setTextColor(mainActivity.getResources().getColor(R.color.blue_bg));
        averagesBt.setBackgroundResource(R.drawable.button_bg_nocolor);
        averagesBt.setVisibility(View.VISIBLE);

        startNotifyLl.setVisibility(View.VISIBLE);
        snoozeBtLl.setVisibility(View.GONE);
        progressLl.setVisibility(View.INVISIBLE);

        onTheGoLl.setVisibility(View.GONE);

        trackerStateTv.setBackgroundColor(mainActivity.getResources().getColor(R.color.blue_not_worn));
        trackerStateTv.setTextColor(mainActivity.getResources().getColor(R.color.white));
        trackerStateTv.setText(R.string.NO_DATA_RECEIVED);
        trackerStateTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);

        MainActivity.realtimeData = null;
        mainActivity.setSignalIndicator(90, false);
        setDataVisibility(View.GONE);
    }

    /**
     * Keeps the photo visible and hides the data, the buttons and the switch. Callers in
     * showRealTimeData silence the alarm and may redraw the snooze controls after this.
     */
    public void showNotWorn() {
        finishLoading();
        connectingGif.setVisibility(View.GONE);

        photoLayoutLl.setVisibility(View.VISIBLE);
        dataRl.setVisibility(View.GONE);
        notWornLl.setVisibility(View.VISIBLE);
        chargingLl.setVisibility(View.GONE);
        outOfRangeLl.setVisibility(View.GONE);
        noConnectionLl.setVisibility(View.GONE);
        noInternetLl.setVisibility(View.GONE);
        startNotifyLl.setVisibility(View.GONE);
        snoozeBtLl.setVisibility(View.GONE);

        onTheGoLl.setVisibility(View.GONE);

        trackerStateTv.setBackgroundColor(mainActivity.getResources().getColor(R.color.blue_not_worn));
        trackerStateTv.setTextColor(mainActivity.getResources().getColor(R.color.white));
        trackerStateTv.setText(R.string.NOT_WORN);
        trackerStateTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);

        setDataVisibility(View.GONE);

        BabyBean babyBean = babyInfo;
        if (babyBean != null) {
            babyBean.realmGet$basestation();
        }
    }

    /**
     * The battery icon changes only at exactly 25, exactly 50, or 75 and above. Other levels, such
     * as 10 or 40, keep whatever icon was set before, though the percentage text always updates.
     */
    public void showCharging(int batteryLevel) {
        trackerStateTv.setBackgroundColor(mainActivity.getResources().getColor(R.color.gray_charging));
        trackerStateTv.setTextColor(mainActivity.getResources().getColor(R.color.white));
        trackerStateTv.setText(R.string.CHARGING);
        trackerStateTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        finishLoading();
        connectingGif.setVisibility(View.GONE);

        photoLayoutLl.setVisibility(View.VISIBLE);
        dataRl.setVisibility(View.GONE);
        notWornLl.setVisibility(View.GONE);
        chargingLl.setVisibility(View.VISIBLE);
        outOfRangeLl.setVisibility(View.GONE);
        noConnectionLl.setVisibility(View.GONE);
        noInternetLl.setVisibility(View.GONE);
        startNotifyLl.setVisibility(View.GONE);
        snoozeBtLl.setVisibility(View.GONE);
        onTheGoLl.setVisibility(View.GONE);

        chargingStatusLl.setVisibility(View.VISIBLE);
        lowBatteryLl.setVisibility(View.GONE);
        batteryTv.setText(batteryLevel + "%");
        if (batteryLevel == 25) {
            batteryIv.setImageResource(R.drawable.battery_1_max);
        } else if (batteryLevel == 50) {
            batteryIv.setImageResource(R.drawable.battery_2_max);
        } else if (batteryLevel >= 75) {
            batteryIv.setImageResource(R.drawable.battery_3_max);
        }
    }


    /**
     * Reuses the charging container, swapping its status row for the low-battery row, and hides
     * the photo, which the charging screen keeps.
     */
    public void showBatteryLow() {
        trackerStateTv.setBackgroundColor(mainActivity.getResources().getColor(R.color.blue_not_worn));
        trackerStateTv.setTextColor(mainActivity.getResources().getColor(R.color.white));
        trackerStateTv.setText(R.string.Battery_Low);
        trackerStateTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        finishLoading();
        connectingGif.setVisibility(View.GONE);

        photoLayoutLl.setVisibility(View.GONE);
        dataRl.setVisibility(View.GONE);
        notWornLl.setVisibility(View.GONE);
        chargingLl.setVisibility(View.VISIBLE);
        outOfRangeLl.setVisibility(View.GONE);
        noConnectionLl.setVisibility(View.GONE);
        noInternetLl.setVisibility(View.GONE);
        startNotifyLl.setVisibility(View.GONE);
        snoozeBtLl.setVisibility(View.GONE);
        onTheGoLl.setVisibility(View.GONE);

        chargingStatusLl.setVisibility(View.GONE);
        lowBatteryLl.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCalibrated(int status, boolean value) {
        SocketManager.setCalibrationListener(null);
    }

    @Override
    public void onRealtimeDataReceived(RealTimeDataBean dataBean) {
        handler.removeCallbacksAndMessages(null);
        //show data
        Logger.info(TAG, "Receive real-time data from the base station");
        mainActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                showRealTimeData(dataBean);

                finishLoading();
                scheduleRefresh(true);
            }
        });

    }

    /**
     * With true, refreshRunnable (the no-data screen plus an alarm stop) runs after 30 s unless
     * handler is cleared first; with false it runs on the next loop pass. Posting again does not
     * cancel an earlier post of the same runnable. Callers that want a single pending timeout
     * clear handler first, as onRealtimeDataReceived, onBleDataReceived and onDataUpdated do.
     */
    public void scheduleRefresh(boolean isChange) {
        Logger.info(TAG, "SocketManager.connectStatus:" + SocketManager.connectStatus);
        if (isChange) {
            handler.postDelayed(refreshRunnable, 30000);
        } else {
            handler.post(refreshRunnable);
        }
    }

    /**
     * Unlike setOnTheGoView, this leaves the icon unchanged. It re-enables the switch, and moves
     * it only when the state differs, so that programmaticToggle is not left armed.
     */
    public void setOnTheGoSwitch(boolean flag) {
        Log.e(TAG, "setOnTheGoSwitch 设置On-The-Go按钮：" + flag + "！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！！");
        if (onTheGoSwitch != null) {
            onTheGoSwitch.setEnabled(true);
            if (onTheGoSwitch.isChecked() != flag) {
                programmaticToggle = false;
                onTheGoSwitch.setChecked(flag);
            }
        }
    }

    @Override
    public void showBabyBean(BabyBean babyBean) {
        babyInfo = babyBean;
    }

    @Override
    public void setSaving(boolean skipSwitchHandling) {
        this.skipSwitchHandling = skipSwitchHandling;
    }

    /**
     * Posts the token, baby id and start_notify flag as JSON. The token is empty when none is
     * stored. On code 0 nothing on screen changes here; code 104 gives a login-invalid toast, and
     * other codes show the server's msg. Every callback path dismisses the loading dialog.
     */
    private void setStartNotify(boolean startNotify) {
        String token = PreferenceUtil.getPreferences(mainActivity).getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", "");
        JSONObject param = new JSONObject();
        try {
            param.put("token", token);
            param.put("babyid", babyInfo.realmGet$babyid());
            param.put("start_notify", startNotify);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LoadingDialog.showLoading(mainActivity);
        HttpClient.getInstance().postJson(ApiUrls.START_NOTIFY_URL, new LoggingCallback<String>(mainActivity) {
            @Override
            protected void onSuccess(Call call, Response response, String t) {
                LoadingDialog.dismissLoading();
                Log.e(TAG, "onSuccess = " + t);
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        averagesBt.getText().toString().toUpperCase().equals(mainActivity.getString(R.string.Start_Notifications).toUpperCase());
                    } else if (code==104){
                        ToastUtil.showCenteredToast(mainActivity,"error:login is invalid");

                    }else {
                        ToastUtil.showLongToast(mainActivity, jsonObject.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onError(Call call, int errorCode, Exception e) {
                Log.e(TAG, "Exception = " + e.getMessage());
                LoadingDialog.dismissLoading();
                ToastUtil.showLongToast(mainActivity, "Login error, please try again!");
            }

            @Override
            protected void onFailure(Call call, IOException e) {
                super.onFailure(call, e);
                Logger.error(TAG, "onFailure（）：" + e.toString());
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.dismissLoading();
                        ToastUtil.showLongToast(mainActivity, "Something went wrong, please try again later.");
                    }
                });
            }
        }, param);
    }

    @Override
    public void showMessage(String message) {
        ToastUtil.showCenteredToast(mainActivity, message);
    }

    @Override
    public void showLoginError(String msg) {
        showMessage(msg);
    }

    /**
     * Called by MainActivity right after it creates the fragment, before the fragment is attached:
     * takes the host and its account and first baby.
     */
    public void initData() {
        mainActivity = MainActivity.instance;
        accountInfo = mainActivity.getAccount();
        babyInfo = mainActivity.getBabyBean();
    }


    @Override
    public void onBleDataReceived(int status, String message, int basestationVersion) {
        if (mainActivity==null||babyInfo==null){
            return;
        }
        if (MyApplication.isLoggedIn) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        mainActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                    scheduleRefresh(true);
            }
        });
    }

    @Override
    public void onSnoozeConfigUpdated(int errorCode, String message, SleepRecord sleepRecord) {
        if (mainActivity==null||babyInfo==null){
            return;
        }
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishLoading();
                int connErroType = sleepRecord.getConnErrorType();
                if (connErroType == 1 || connErroType == 3) {
                    Log.e(TAG, "Abk2 mainNoInternet：" + mainNoInternet + "    MainActivity.loadingData:" + MainActivity.loadingData + "    connErroType:" + connErroType);
                    showSignalError(connErroType, sleepRecord);
                } else if (connErroType == 2) {
                    if (MyApplication.isLoggedIn) {
                        return;
                    }
                    showNoConnection();
                }
            }
        });
    }

    @Override
    public void onDataUpdated(int type, boolean changeConnType) {
        handler.removeCallbacksAndMessages(null);
        scheduleRefresh(true);
    }

    /**
     * A connecting network counts as available. A missing ConnectivityManager or no active network
     * gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = null;
        if (cm != null) {
            netInfo = cm.getActiveNetworkInfo();
        }
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * The host activity implements this to track the loading spinner. Both calls are made from the
     * fragment's UI-thread code paths.
     */
    public interface LoadingCallback {
        void onLoadingStarted();

        void onLoadingFinished();
    }
}

/*
 * Shows the outcome of a phone or base-station pairing attempt and lets the user retry.
 * onCreateView reads the pairing type, the result and the no-bond flag from the arguments, and
 * showLoadingDirect switches between the success and failure panels and sets the texts for that
 * type. The fragment also registers as a connection listener on the BLE service.
 * updateConnectionState, onBondBonded and onBondCancelled then redraw the panels as the link or
 * bond changes. A phone retry calls unbindTracker, waits three seconds in onPairingReset and opens
 * the device scanner; onActivityResult then connects to the chosen device, which leads back into
 * those callbacks.
 */
package com.spark.halo.sleepsure.ui.main.fragment.pairing;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.scan.ScanDeviceActivity_new;
import com.spark.halo.sleepsure.ui.dialog.LoadingDialog;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.ui.main.fragment.baby.BasePairingFragment;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.ToastUtil;

/**
 * 配对结果页面
 */
public class PairingResultFragment extends BasePairingFragment implements View.OnClickListener, PairingCallback {
    private static final String TAG = "d";

    LinearLayout successLayout;
    LinearLayout failedLayout;
    TextView successText1;
    TextView successText2;
    TextView failedTitle;
    TextView failedContent;
    ImageView failedImage;
    Button failedNextButton;
    Button failedCancelButton;
    Button cancelButton;

    /**
     * Only 1 and 2 change the texts in showLoadingDirect; any other value leaves the layout's own
     * texts and button visibility.
     */
    int pairingType = 1;    // 1手机配对 2基站配对
    /**
     * True selects the success panel; showLoadingDirect rewrites it on every redraw.
     */
    boolean pairingState = true;
    boolean noBond;      // 是否是无绑定密码(true)
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The BLE service may be null; in that case no listener is added here and the connection
        // callbacks stay silent until onPairingReset registers one.
        mainActivity = (MainActivity) getActivity();
        babyChecker = MainActivity.getBleService();
        if (babyChecker != null) {
            babyChecker.addConnectStateListener(this);
        }
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_pairing_result,
                    container, false);
        }
        // Detaches the reused view from a previous container so it can be returned again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        bindViews(rootView);
        // With no arguments the defaults stay: type 1, success shown, noBond false.
        Bundle args = getArguments();
        if (args != null) {
            pairingType = args.getInt("PairingReslutFragment.PAIRING_TYPE_EXTRA");
            pairingState = args.getBoolean("PairingReslutFragment.PAIRING_STATE_EXTRA");
            noBond = args.getBoolean("PairingReslutFragment.NO_BOND_EXTRA");
        }
        // The first draw uses the argument values; later callbacks redraw through the same method.
        showLoadingDirect(pairingState);
        return rootView;
    }

    protected void bindViews(View parentView) {
        successLayout = (LinearLayout) parentView.findViewById(R.id.success_ll);
        failedLayout = (LinearLayout) parentView.findViewById(R.id.failed_ll);
        successText1 = (TextView) parentView.findViewById(R.id.success_content_tv_1);
        successText2 = (TextView) parentView.findViewById(R.id.success_content_tv_2);
        failedTitle = (TextView) parentView.findViewById(R.id.failed_title_tv);
        failedContent = (TextView) parentView.findViewById(R.id.failed_content_tv);
        failedImage = (ImageView) parentView.findViewById(R.id.failed_iv);
        failedNextButton = (Button) parentView.findViewById(R.id.failed_next_bt);
        failedCancelButton = (Button) parentView.findViewById(R.id.failed_cancel_bt);
        cancelButton = (Button) parentView.findViewById(R.id.cancel_bt);
        // The next button is never kept in a field, so only its listener is set.
        parentView.findViewById(R.id.next_bt).setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        failedNextButton.setOnClickListener(this);
        failedCancelButton.setOnClickListener(this);
        parentView.findViewById(R.id.help_bt).setOnClickListener(this);
    }

    @Override
    protected void showLoadingDirect(boolean loadingState) {
        // Keeps pairingState in step with whatever was drawn last, whichever caller triggered the
        // redraw.
        this.pairingState = loadingState;
        // Success hides both the failure panel and the separate cancel button; failure shows them
        // instead.
        if (loadingState) {
            successLayout.setVisibility(View.VISIBLE);
            failedLayout.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
        } else {
            successLayout.setVisibility(View.GONE);
            failedLayout.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
        }

        // Phone pairing shows both failure buttons and picks its hint from noBond; base-station
        // pairing hides the failure cancel button and uses a smaller title size (24sp instead of
        // 28sp).
        if (pairingType == 1) {
            successText1.setText(R.string.Your_SleepSureTM_is_ready_to_use_with_your_mobile_phone);
            successText2.setText(R.string.If_No_Connection_appears_then_move_mobile_phone_disable);
            failedTitle.setText(R.string.PHONE_PAIRING_FAILED);
            failedTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            // When noBond is true the hint asks the user to accept the pairing pop-up; otherwise
            // it asks them to move the sensor away from the base station.
            if (this.noBond) {
                failedContent.setText(R.string.Choose_Pair_on_the_pop_up_during_set_up);
            } else {
                failedContent.setText(R.string.Take_Sensor_at_least_30ft_away_from_Base_Station);
            }
            failedImage.setImageResource(R.drawable.sensor_only_and_phone);
            failedNextButton.setVisibility(View.VISIBLE);
            failedCancelButton.setVisibility(View.VISIBLE);
        } else if (pairingType == 2) {
            successText1.setText(R.string.Your_SleepSureTM_is_ready_to_use_with_your_base_station);
            successText2.setText(R.string.Keep_Sensor_in_same_room_as_Base_Station_for_best_performance);
            failedTitle.setText(R.string.BASE_STATION_PAIRING_FAILED);
            failedContent.setText(R.string.Place_Sensor_into_Base_Station_to_charge_it);
            failedImage.setImageResource(R.drawable.display_shape);
            failedTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            failedNextButton.setVisibility(View.VISIBLE);
            failedCancelButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.error(TAG, "  Type_PairingReslutFragment");
        fragmentType = 1;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_bt:
                // Both login states make the same sensor-screen call; the connection listener is
                // dropped because this screen is being left.
                if (MyApplication.isLoggedIn) {
                    mainActivity.showSensorFragment(false, true, false);
                }else {
                    mainActivity.showSensorFragment(false, true, false);
                }
                if (babyChecker != null) {
                    babyChecker.removeConnectStateListener(this);
                }
                break;
            case R.id.cancel_bt:
                if (MyApplication.isLoggedIn) {
                    mainActivity.showSensorFragment(false, true, false);
                } else {
                    mainActivity.showSensorFragment(false, true, false);
                }

                break;
            // A failed phone pairing retries in place, while a failed base-station pairing hands
            // off to the base-station pairing screen.
            case R.id.failed_next_bt:
                if (pairingType == 1) {
                    // The control service is started and the tracker marked bound before the
                    // checks below, so both happen even when the retry stops for lack of a base
                    // station.
                    startControlService();
                    mainActivity.setTrackerBound(true);

                    // Stops on an empty baby list or an empty first entry before the base station
                    // is read.
                    if (MyApplication.user.realmGet$babyBeanList().isEmpty() || MyApplication.user.realmGet$babyBeanList().get(0) == null) {
                        ToastUtil.showLongToast(mainActivity, "no pairing basestation");
                        break;
                    }
                    String basestation = MyApplication.user.realmGet$babyBeanList().get(0).realmGet$basestation();
                    // A null value, the literal text "null" and an empty string all count as no
                    // paired base station.
                    if (basestation == null || basestation.equals("null") || basestation.equals("")) {
                        ToastUtil.showLongToast(mainActivity, "no pairing basestation");
                        break;
                    } else {
                        unbindTracker(MyApplication.user.realmGet$babyBeanList().get(0).realmGet$babyid(), basestation);
                    }
                    // Runs only after unbindTracker has been called; both early exits above skip
                    // the scan.
                    onPairingReset();
                } else if (pairingType == 2) {
                    mainActivity.showBaseStationPairing();
                }
                break;
            case R.id.failed_cancel_bt:
                mainActivity.showSensorFragment(false, true, false);
                break;
            // Opens the vendor support page in whatever app handles VIEW intents.
            case R.id.help_bt:
                Uri uri = Uri.parse("https://support.vendor.example");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;
        }
    }

    @Override
    public void onPairingReset() {
        // The dialog stays up for the three-second wait below.
        LoadingDialog.showLoading(mainActivity, false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LoadingDialog.dismissLoading();
                // A screen gone during the wait opens no scanner and takes no listener.
                if (!isAdded()) {
                    return;
                }
                // The scanner's answer arrives in onActivityResult under request code 9030.
                Intent intent = new Intent(mainActivity, ScanDeviceActivity_new.class);
                startActivityForResult(intent, 9030);
                // The service is fetched again here and used without a null check, and the
                // listener is re-added because updateConnectionState removes it after each report.
                babyChecker = MainActivity.getBleService();
                babyChecker.addConnectStateListener(PairingResultFragment.this);
            }
        }, 3000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request or result codes are ignored, and with this pair the data intent is read
        // without a null check.
        if (requestCode == 9030 && resultCode == 2070) {
            // 选中设备
            if (mainActivity == null) {
                return;
            }

            String deviceAddress = data.getStringExtra("ScanDeviceActivity_new.DEVICE_SCANED_ADDRESS");
            String deviceName = data.getStringExtra("ScanDeviceActivity_new.MyBleDevice");
            bluetoothDevice = data.getParcelableExtra("ScanDeviceActivity_new.BLUETOOTH_DEVICE_EXTRA");
            // The chosen device is passed to the activity and kept for the bond check in
            // updateConnectionState, even when no connection follows.
            mainActivity.setBluetoothDevice(bluetoothDevice);
            // A device whose name starts with "OAD " is recorded but not connected.
            if (deviceName != null && deviceName.startsWith("OAD ")) {
                return;
            }
            connectBleDevice(deviceAddress);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreateView and onPairingReset so the service keeps no
        // listener for a destroyed screen.
        if (babyChecker != null) {
            babyChecker.removeConnectStateListener(this);
        }
    }

    @Override
    protected void updateConnectionState(boolean status) {
        Log.e(TAG, "蓝牙连接结果：" + status);
        // Connected but not yet bonded, or with no recorded device, changes nothing; the panel
        // then waits for onBondBonded or onBondCancelled.
        if (status) {
            if (bluetoothDevice != null && bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                pairingState = true;
                showLoadingDirect(pairingState);
            }
        } else {
            pairingState = false;
            showLoadingDirect(pairingState);
        }
        // The listener is removed after every report, so only the first state change after a
        // registration reaches this method.
        if (babyChecker != null) {
            babyChecker.removeConnectStateListener(this);
        }
    }

    @Override
    protected void onBondBonded() {
        // A completed bond closes any loading dialog and forces the success panel, whatever
        // updateConnectionState drew before.
        LoadingDialog.dismissLoading();
        showLoadingDirect(true);
    }

    @Override
    protected void onBondCancelled() {
        LoadingDialog.dismissLoading();
        // A cancelled bond takes the same teardown steps as the base-station next button: report
        // the disconnect, close the BLE link, broadcast, clear the login and on-the-go state, then
        // show the failure panel.
        notifyTrackerDisconnected(MyApplication.user.realmGet$babyBeanList().get(0).realmGet$basestation(), TAG);
        if (MainActivity.getBleService() != null) {
            MainActivity.getBleService().disconnect();
        }
        Intent bleConnectionAppPause = new Intent("com.spark.halo.sleepsure" +
                ".fragment.PhonePairingFragment.BABY_CHECKE_ORDER_DISCONNECT");
        mainActivity.sendBroadcast(bleConnectionAppPause);
        MyApplication.isLoggedIn = false;

        PreferenceUtil.getPreferences(mainActivity).edit().putBoolean("ON_THE_GO_SP", false)
                .apply();
        showLoadingDirect(false);
    }
}

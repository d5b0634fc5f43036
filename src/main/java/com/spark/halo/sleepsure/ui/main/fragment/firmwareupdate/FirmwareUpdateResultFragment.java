/*
 * Shows the outcome of a firmware update and sends the user on from it. onCreateView reads the
 * device address and success flag from the arguments, shows either the success or the failure
 * panel, and wires the four buttons to MainActivity. The failure path unbinds the first baby's
 * base station over HTTP, then starts UpdatenRFActivity five seconds later. The fragment also
 * holds a BLE scan cycle: it scans for 20 s, stops, restarts 1 s later, and ends when an OAD-named
 * device is seen. onActivityResult handles update and device-picker results for request 10871. The
 * shared handler and scanner tie the scan, the scan callback and the result handling together.
 */
package com.spark.halo.sleepsure.ui.main.fragment.firmwareupdate;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.ble.BabyCheckerService_1;
import com.spark.halo.sleepsure.ble.SleepBandManager;
import com.spark.halo.sleepsure.http.HttpClient;
import com.spark.halo.sleepsure.http.LoggingCallback;
import com.spark.halo.sleepsure.ui.dialog.LoadingDialog;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.ui.update.update_nrf51822.UpdatenRFActivity;
import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.ToastUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 升级结果界面
 */
public class FirmwareUpdateResultFragment extends Fragment implements View.OnClickListener, SleepBandManager.ConnectStateListener {
  private String TAG = FirmwareUpdateResultFragment.class.getSimpleName();
  private View  rootView;

  MainActivity activity;
  LinearLayout successLayout;
  ScrollView   failedScroll;

  /**
   * The MAC of the device being updated, taken from the arguments; it is matched against scan
   * results and is passed to the help screen as MyApplication.deviceId.
   */
  String  updateAddress;
  boolean updateSuccess;
  /**
   * When true, a scan stops only on the OAD device whose address equals updateAddress; when false,
   * the first OAD device found stops it.
   */
  boolean isFirmwareUpgrade = true;
  BabyCheckerService_1 bleService;

  /**
   * Holds the pending stopScanTask; removeCallbacksAndMessages(null) cancels it along with
   * anything else posted here.
   */
  Handler           handler = new Handler();
  BluetoothLeScanner scanner;
  /**
   * Stops the scan when its 20 s run is up, then starts a new scan 1 s later. That restart is
   * posted on a separate new Handler, so clearing handler does not cancel it.
   */
  Runnable stopScanTask = new Runnable() {
    @Override public void run() {
      scanner.stopScan(scanCallback);
      new Handler().postDelayed(new Runnable() {
        @Override public void run() {
          startScan();
        }
      }, 1000);
    }
  };
  private ScanCallback scanCallback = new ScanCallback() {
    @Override public void onScanResult(int callbackType, ScanResult result) {
      super.onScanResult(callbackType, result);
      // Results with no device name are dropped before any name matching.
      if (result == null) return;
      if (result.getDevice().getName() == null) return;
      Log.e(TAG, "升级扫描:" + result.getDevice().getName());
      if (result.getDevice() == null) return;
      //扫描 包含 OAD 的设备
      if (!result.getDevice().getName().contains("OAD Persistent App") && !result.getDevice().getName()
              .contains("OAD ActivityTracker")
          && !result.getDevice().getName().contains("OAD SleepSure"))
        return;
      Log.e(TAG, "OAD result:" + result.getDevice().getName() + "   address:" + result.getDevice().getAddress()
          + "  {address:" + updateAddress + "}");
      Log.e(TAG, "isFirmwareUpgrade:" + isFirmwareUpgrade);
      if (isFirmwareUpgrade) {
        if (result.getDevice().getAddress().equals(updateAddress)) {
          // Clearing the handler removes the pending stopScanTask, so the 20 s stop-and-restart
          // cycle does not fire for this scan.
          handler.removeCallbacksAndMessages(null);
          scanner.stopScan(scanCallback);
        }
      } else {
        handler.removeCallbacksAndMessages(null);
        scanner.stopScan(scanCallback);
      }
    }

    @Override public void onScanFailed(int errorCode) {
      super.onScanFailed(errorCode);
      Log.e(TAG, "onScanFailed:" + errorCode);
    }
  };

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Nullable @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The cast requires a MainActivity host; any other activity throws ClassCastException here.
    activity = (MainActivity) getActivity();
    // The inflated view is kept and reused when the view is recreated. It must be detached from
    // its old parent first, because adding a view that already has a parent throws
    // IllegalStateException.
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_firmware_update_result, container, false);
    }
    ViewGroup parent = (ViewGroup) rootView.getParent();
    if (parent != null) {
      parent.removeView(rootView);
    }
    // Without arguments, updateAddress stays null and updateSuccess stays false, so the failure
    // panel is shown.
    Bundle args = getArguments();
    if (args != null) {
      updateAddress = args.getString("FirmwareUpdateReslutFragment.UPDATE_ADDRESS_EXTRA");
      updateSuccess = args.getBoolean("FirmwareUpdateReslutFragment.UPDATE_SUCCESS_EXTRA");
    }
    Log.e(TAG, "success:" + updateSuccess);
    setupViews(rootView);
    MyApplication.isNetworkAvailable = false;
    return rootView;
  }

  /**
   * Wires the four buttons, shows the panel that matches updateSuccess, and marks the tracker as
   * unbound in the activity.
   */
  protected void setupViews(final View view) {
    successLayout = view.findViewById(R.id.success_ll);
    failedScroll = view.findViewById(R.id.failed_sv);
    view.findViewById(R.id.next_bt).setOnClickListener(this);
    view.findViewById(R.id.failed_next_bt).setOnClickListener(this);
    view.findViewById(R.id.help_bt).setOnClickListener(this);
    view.findViewById(R.id.remind_me_later_bt).setOnClickListener(this);
    showResult(updateSuccess);
    activity.setTrackerBound(false);
  }

  /**
   * Exactly one of the two panels is visible after each call.
   */
  public void showResult(boolean success) {
    if (success) {
      successLayout.setVisibility(View.VISIBLE);
      failedScroll.setVisibility(View.GONE);
    } else {
      successLayout.setVisibility(View.GONE);
      failedScroll.setVisibility(View.VISIBLE);
    }
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.remind_me_later_bt:
        activity.remindMeLater();
        break;
      case R.id.next_bt:
        activity.showSensorFragment(false, false, true);
        break;
      case R.id.help_bt:
        // deviceId is set before help page 15 opens.
        MyApplication.deviceId = updateAddress;
        activity.showHelpFragment(15);
        break;
      case R.id.failed_next_bt:
        String baseStation = MyApplication.user.realmGet$babyBeanList().get(0)
            .realmGet$basestation();
        // A null value, the literal text "null" and an empty string all count as having no paired
        // base station.
        if (baseStation != null && !baseStation.equals("null") && !baseStation.equals("")) {
          unbindBaseStation(MyApplication.user.realmGet$babyBeanList().get(0).realmGet$babyid(),
              baseStation);
          // The unbind request is not awaited. After a fixed 5 s the update activity starts
          // regardless of the reply, and because the activity launches it, result code 12308 is
          // delivered to the activity rather than to this fragment.
          LoadingDialog.showLoading(activity);
          new Handler().postDelayed(new Runnable() {
            @Override public void run() {
              LoadingDialog.dismissLoading();
              Intent nrf51822Intent = new Intent(activity, UpdatenRFActivity.class);
              nrf51822Intent.putExtra("UpdatenRFActivity.UPDATE_TRACKER_EXTRA", activity.getUpdateTracker());
              nrf51822Intent.putExtra("UpdatenRFActivity.UPDATE_BSTATION_EXTRA", activity.getUpdateBStation());
              nrf51822Intent.putExtra("UpdatenRFActivity.TRACKER_ADDRESS_EXTRA", activity.getTrackerAddress());
              nrf51822Intent.putExtra("UpdatenRFActivity.BSTATION_ADDRESS_EXTRA", activity.getBStationAddress());
              activity.startActivityForResult(nrf51822Intent, 12308);
            }
          }, 5000);
        } else {
          ToastUtil.showLongToast(activity, "no pairing basestation");
        }
        break;
    }
  }

  /**
   * Only STATE_CONNECTED is acted on: the fragment unregisters itself and then moves to the sensor
   * screen. The UI work is posted with runOnUiThread because the callback's thread is not fixed.
   */
  @Override public void onConnectionStateChanged(int state, int error) {
    if (state == BluetoothProfile.STATE_CONNECTED) {
      if (bleService != null) {
        bleService.removeConnectStateListener(this);
      }
      activity.runOnUiThread(new Runnable() {
        @Override public void run() {
          LoadingDialog.dismissLoading();
          activity.showSensorFragment(false, false, true);
        }
      });
    }
  }

  /**
   * Posts the token, the baby's id under the key babyid, and the base station MAC. A code of 0
   * gives no feedback; 104 shows a login toast, and any other code shows the server's msg.
   */
  private void unbindBaseStation(int deviceid, String mac) {
    SharedPreferences preferences = PreferenceUtil.getPreferences(activity);
    String token = preferences.getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", "");
    Map<String, String> params = new HashMap<>();
    params.put("token", token);
    params.put("babyid", deviceid + "");
    params.put("base_mac", mac);
    HttpClient.getInstance().post(ApiUrls.UPDATE_TRACKER_URL, new LoggingCallback<String>(activity) {

      @Override protected void onSuccess(Call call, Response response, String body) {
        Log.e(TAG, "基站断开脚环结果：" + body);
        try {
          JSONObject object = new JSONObject(body);
          int code = object.getInt("code");
          if (code != 0) {
            if (code == 104) {
              ToastUtil.showCenteredToast(activity, "error:" + "login is invalid");
            } else {
              String error = object.getString("msg");
              ToastUtil.showLongToast(activity, "error:" + error);
            }
          }
        } catch (JSONException e) {
          // A malformed reply is only logged, so the user sees nothing.
          Log.e(TAG, "基站断开脚环结果 JSONException：" + e);
          e.printStackTrace();
        }
      }

      @Override protected void onError(Call call, final int statusCode, Exception e) {
        Log.e(TAG, "基站断开脚环结果 error：" + statusCode, e);
        // onError comes on OkHttp's thread; the toast needs the UI thread.
        activity.runOnUiThread(new Runnable() {
          @Override public void run() {
            ToastUtil.showLongToast(activity, "error:" + statusCode);
          }
        });
      }

      @Override protected void onFailure(Call call, IOException e) {
        super.onFailure(call, e);
      }
    }, params);
  }

  /**
   * getBluetoothLeScanner returns null while Bluetooth is off; that case shows an error dialog
   * instead of scanning.
   */
  private void startScan() {
    BluetoothManager myManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
    BluetoothAdapter mBluetoothAdapter = myManager.getAdapter();
    scanner = mBluetoothAdapter.getBluetoothLeScanner();
    if (scanner != null) {
      LoadingDialog.showLoading(activity);
      new Thread(new Runnable() {
        @Override public void run() {
          // The scan starts on a worker thread, and the 20 s stop is queued on the shared handler
          // so a matching result can cancel it.
          scanner.startScan(scanCallback);
          handler.postDelayed(stopScanTask, 20 * 1000);
        }
      }).start();
    } else {
      AlertDialog.Builder adb = new AlertDialog.Builder(activity);
      adb.setTitle("Error");
      adb.setMessage("Cannot start scan, might be that Bluetooth is turned off");
      adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        // The OK button only closes the dialog.
        @Override public void onClick(DialogInterface dialog, int which) {
        }
      }).create().show();
    }
  }

  /**
   * Only request 10871 is handled. Result 23098 carries the update's success flag and redraws the
   * panels. Result 2070 carries a device picked from a scan, and only an OAD-named device is
   * accepted.
   */
  @Override public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 10871 && resultCode == 23098) {
      boolean success = data.getBooleanExtra("UpdatingFirmwareActivity.SUCCESS_EXTRA", false);
      showResult(success);
    } else if (requestCode == 10871 && resultCode == 2070) {
      // activity is null before onCreateView has run, and the method returns early in that case.
      if (activity == null) return;
      String address = data.getStringExtra("ScanDeviceActivity_new.DEVICE_SCANED_ADDRESS");
      String MyBleDevice = data.getStringExtra("ScanDeviceActivity_new.MyBleDevice");
      if (MyBleDevice != null && (MyBleDevice.contains("OAD Persistent App") || MyBleDevice.contains("OAD ActivityTracker")
          || MyBleDevice.contains("OAD SleepSure"))) {
        Log.e(TAG, "OAD 设备，执行升级操作！！！！！！！！！！！！！");
        BluetoothDevice device = data.getParcelableExtra("ScanDeviceActivity_new.BLUETOOTH_DEVICE_EXTRA");
        if (device != null) {
          // A valid OAD device ends any running scan cycle before the loading dialog is shown.
          handler.removeCallbacksAndMessages(null);
          if (scanner != null) {
            scanner.stopScan(scanCallback);
          }
          LoadingDialog.showLoading(activity);
        } else {
          ToastUtil.showLongToast(activity, "erro, please try again!");
        }
      } else {
        ToastUtil.showLongToast(activity, "Please select OAD device!");
      }
    }
  }

  /**
   * Unregisters from bleService so the service stops calling back into a destroyed fragment.
   */
  @Override public void onDestroy() {
    super.onDestroy();
    if (bleService != null) {
      bleService.removeConnectStateListener(this);
    }
  }
}

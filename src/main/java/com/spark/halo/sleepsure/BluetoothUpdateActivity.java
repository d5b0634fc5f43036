/*
 * An activity base class that keeps a header showing the baby photo or logo, the name and a
 * battery level, listens for Bluetooth bond and adapter-state broadcasts, and runs the
 * firmware-update flow. Broadcasts reach bluetoothReceiver, which logs them and calls empty hooks
 * for subclasses to override. An update starts with startDownload: it deletes old zips, then binds
 * DownloadZipService. The service callback posts the result to downloadHandler on the main thread,
 * which opens UpdatenRFActivity or UpdateRequiredActivity. onActivityResult chains those screens
 * using the shared fields updateTracker, updateBStation, the two addresses and the isDfu flags,
 * while the downloading flag blocks overlapping downloads.
 */
package com.spark.halo.sleepsure;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.ble.BabyCheckerService_1;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.http.downloadzip.DownloadFileUtils;
import com.spark.halo.sleepsure.http.downloadzip.DownloadListener;
import com.spark.halo.sleepsure.http.downloadzip.DownloadZipService;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.model.BabyBean;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.ui.update.update_failed.UpdateFailedActivity;
import com.spark.halo.sleepsure.ui.update.update_nrf51822.UpdatenRFActivity;
import com.spark.halo.sleepsure.ui.update.update_required.UpdateRequiredActivity;
import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.AppFiles;
import com.spark.halo.sleepsure.utils.ImageUtil;
import com.spark.halo.sleepsure.utils.PhotoStorage;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.socket.SocketManager;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * @desc 此Activity中含有蓝牙、固件更新部分的逻辑。
 */
public class BluetoothUpdateActivity extends PrefsBaseActivity implements SocketManager.IntervalListener {
    private static final String logTag = "g";

    protected BaseRealmPresenter deviceManager;
    /**
     * Header views, looked up in autoLoginByToken; they stay null until that call, and
     * setBatteryLevel and the photo branch of updateHeader use them without a null check, so those
     * must run after it.
     */
    protected LinearLayout photoLayout;
    protected CircleImageView photoView;
    protected ImageView haloImage;
    protected TextView nameView;
    protected ImageView batteryView;

    /**
     * Read by updateHeader: a null baby shows the logo and leaves the name untouched.
     */
    protected BabyBean baby;
    protected AccountBean account;


    /**
     * Stores the device whose bond state the receiver's ACTION_BOND_STATE_CHANGED branch inspects;
     * it is logged at error level.
     */
    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        Logger.error(logTag, "BT Device Setup bluetoothDevice:" + bluetoothDevice);
        this.bluetoothDevice = bluetoothDevice;
    }

    /**
     * Builds a filter with exactly the two actions bluetoothReceiver handles; registering the
     * receiver with it is left to the caller.
     */
    public IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    /**
     * The bond-state branch reads getBondState() from this field rather than from the broadcast's
     * device, so any bond broadcast reports this device's current state.
     */
    BluetoothDevice bluetoothDevice;

    /**
     * Logs every extra of each broadcast, then sends bond changes to onBondCanceled or onPaired
     * and adapter ON/OFF changes to onBluetoothOn or onBluetoothOff.
     */
    protected BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            //所有的广播消息
            Object[] lstName = bundle.keySet().toArray();

            // Each extra is logged with its key as the tag and its value as the message.
            for (int i = 0; i < lstName.length; i++) {
                String keyName = lstName[i].toString();
                Log.e(keyName, String.valueOf(bundle.get(keyName)));
            }

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

                // [if] 没有蓝牙设备，则退出
                if (bluetoothDevice == null) {
                    return;
                }

                switch (bluetoothDevice.getBondState()) {
                    case BluetoothDevice.BOND_NONE:
                        Log.d(logTag, "取消配对");
                        onBondCanceled();
                        break;
                    // BOND_BONDING is only logged; no hook is called until bonding ends in BONDED
                    // or NONE.
                    case BluetoothDevice.BOND_BONDING:
                        Log.d(logTag, "正在配对......");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Log.d(logTag, "完成配对");

                        // onPaired receives the stored device's MAC address string.
                        onPaired(bluetoothDevice.getAddress());
                        break;

                    default:
                        break;
                }


            }else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

                // Adapter changes are acted on only when the ON_THE_GO_SP preference is true; it
                // defaults to false, so an unset preference ignores them.
                boolean isOn = PreferenceUtil.getPreferences(BluetoothUpdateActivity.this).getBoolean("ON_THE_GO_SP", false);


                if (!isOn) {
                    return;
                }

                // Both extras default to -1 when missing, which stateName renders as "(UnKnown)",
                // e.g. "preState:-1(UnKnown)".
                int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                int curState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                Log.i(logTag, "BlueTooth state:  " +
                        "preState:" +previousState + stateName(previousState) +
                        "  curState:" +curState + stateName(curState));


                // Only the final ON and OFF states reach the hooks; the TURNING states are just
                // logged.
                if (curState == BluetoothAdapter.STATE_ON) {
                    onBluetoothOn();
                }
                else if (curState == BluetoothAdapter.STATE_OFF) {
                    // The shared connectionState is reset before the hook runs, so onBluetoothOff
                    // already sees STATE_DISCONNECTED.
                    BabyCheckerService_1.connectionState = BluetoothProfile.STATE_DISCONNECTED;
                    onBluetoothOff();
                }
            }

        }

    };



    /**
     * Which devices the current update covers; startDownload sets the two flags and
     * onActivityResult and downloadHandler pass all six fields to UpdatenRFActivity.
     */
    protected boolean updateTracker;
    protected boolean updateBStation;
    protected String trackerAddress;
    protected String bStationAddress;
    protected boolean isDfuTracker;
    protected boolean isDfuBStation;
    /**
     * Non-null only while DownloadZipService is bound; it is cleared after the first result or in
     * onDestroy so unbindService runs at most once per bind.
     */
    protected ServiceConnection downloadConnection;
    /**
     * Set true by startDownload and reset only when downloadHandler handles a result, so a bind
     * that never reports keeps further downloads blocked.
     */
    boolean downloading;


    @Override
    protected void autoLoginByToken() {
        super.autoLoginByToken();

        // Registers this activity so SocketManager can deliver onBatteryLevel; onDestroy removes
        // it again.
        SocketManager.setIntervalListener(this);

        photoLayout = findViewById(R.id.photo_ll);
        photoView = findViewById(R.id.photo_civ);
        haloImage = findViewById(R.id.title_halo_iv);
        nameView = findViewById(R.id.title_name_tv);
        batteryView = findViewById(R.id.battery_iv);
        // INVISIBLE rather than GONE keeps the icon's space in the header until the first level
        // arrives.
        batteryView.setVisibility(View.INVISIBLE);

        updateHeader();
    }

    /**
     * Shows the photo when the baby has a square value, taking the bitmap from
     * MyApplication.photoBitmap or downloading it once on a background thread; otherwise shows the
     * logo, and then sets the name.
     */
    public void updateHeader() {
        // The literal string "null" and the empty string count as no photo, just like a null
        // value.
        if (baby != null && baby.realmGet$square() != null && !baby.realmGet$square().equals("null") && !baby.realmGet$square().equals("")) {
            haloImage.setVisibility(View.GONE);
            photoLayout.setVisibility(View.VISIBLE);
            if (MyApplication.photoBitmap!=null) {
                photoView.setImageBitmap(MyApplication.photoBitmap);
            } else {
                // The download is a network call, so it runs on a new thread instead of the UI
                // thread.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // With no user the thread ends and photoView keeps whatever image it
                        // already had.
                        if (MyApplication.user == null) {
                            return;
                        }

                        Log.e(logTag, "MyApplication.account:" +  MyApplication.user.toString());
                        // The URL joins the image base URL with the icon of the first baby in the
                        // user's list; the bitmap is cached in the static field, so later calls
                        // skip the download.
                        MyApplication.photoBitmap = ImageUtil.downloadBitmap(ApiUrls.IMAGE_BASE_URL + MyApplication.user.realmGet$babyBeanList().get(0).realmGet$icon(), BluetoothUpdateActivity.this);
                        if (MyApplication.photoBitmap != null) {
                            // Views may only be touched on the UI thread, so the image is posted
                            // there while saving continues on this thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    photoView.setImageBitmap(MyApplication.photoBitmap);
                                }
                            });
                            PhotoStorage.saveProfilePhoto(1, MyApplication.photoBitmap, BluetoothUpdateActivity.this);
                        }
                    }
                });
                t.start();
            }
        } else {
            haloImage.setVisibility(View.VISIBLE);
            photoLayout.setVisibility(View.GONE);
        }
        // The name is only set when baby, its name and nameView are all non-null; otherwise the
        // previous text stays.
        if (baby != null) {
            if (baby.realmGet$name() != null && nameView != null)
                nameView.setText(baby.realmGet$name());
        }
    }

    /**
     * Makes the icon visible and picks the drawable level; it touches views, so it must run on the
     * UI thread, which onBatteryLevel ensures.
     */
    public void setBatteryLevel(int level){
        batteryView.setVisibility(View.VISIBLE);
        batteryView.setImageLevel(level);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops SocketManager from calling into this destroyed activity.
        SocketManager.setIntervalListener(null);
        if (downloadConnection != null) {
            // A download still bound at destroy is unbound here; because the field is then null, a
            // late service callback returns early and posts nothing.
            unbindService(downloadConnection);
            downloadConnection = null;
        }
        // Drops any pending download result so no update screen is started after the activity is
        // gone.
        downloadHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The update chain runs only when the runtime class's simple name equals MainActivity's;
        // other subclasses ignore these results.
        if (this.getClass().getSimpleName().equals(MainActivity.class.getSimpleName())) {
            // First case: the answer to the update prompt, read from UPDATE_EXTRA; true opens
            // UpdatenRFActivity, false calls onUpdateDeclined.
            if (requestCode == 12308 && resultCode == 1028) {
                if (data == null) {
                    return;
                }
                boolean update = data.getBooleanExtra("UpdateRequiredActivity.UPDATE_EXTRA", false);

                if (update) {
                    Intent intent = new Intent(this, UpdatenRFActivity.class);
                    intent.putExtra("UpdatenRFActivity.UPDATE_TRACKER_EXTRA", updateTracker);
                    intent.putExtra("UpdatenRFActivity.UPDATE_BSTATION_EXTRA", updateBStation);
                    intent.putExtra("UpdatenRFActivity.TRACKER_ADDRESS_EXTRA", trackerAddress);
                    intent.putExtra("UpdatenRFActivity.BSTATION_ADDRESS_EXTRA", bStationAddress);
                    intent.putExtra("UpdatenRFActivity.IS_DFU_TRACKER_EXTRA", isDfuTracker);
                    intent.putExtra("UpdatenRFActivity.IS_DFU_BSTATION_EXTRA", isDfuBStation);
                    // Unlike downloadHandler, which always passes true, the scan flag here is
                    // copied from the returned data, defaulting to false.
                    intent.putExtra("UpdatenRFActivity.IS_SCAN_DFU_DEVICE_EXTRA", data.getBooleanExtra("UpdatenRFActivity.IS_SCAN_DFU_DEVICE_EXTRA",false));
                    startActivityForResult(intent, 12308);
                }else{
                    onUpdateDeclined();
                }



            } else if (requestCode == 12308 && resultCode == 32185) {

                if (data == null) {
                    return;
                }

                boolean success = data.getBooleanExtra("UpdatenRFActivity.SUCCESS_EXTRA",false);

                // The DFU flags are stored before branching, so a later UpdatenRFActivity launch
                // forwards the values just reported.
                isDfuTracker = data.getBooleanExtra("UpdatenRFActivity.IS_DFU_TRACKER_EXTRA",false);
                isDfuBStation = data.getBooleanExtra("UpdatenRFActivity.IS_DFU_BSTATION_EXTRA",false);
                Logger.error(logTag, "Update Result ParentActivity success：" +  success);
                if (success) {
                    onUpdateSuccess(success);

                } else {
                    Intent intent = new Intent(this, UpdateFailedActivity.class);
                    // Reusing request code 12308 sends UpdateFailedActivity's result back through
                    // this same method.
                    startActivityForResult(intent, 12308);
                }

            }

        }
    }

    public void onUpdateDeclined() {
        //To be implemented in subclass
    }

    /**
     * Called from the BOND_BONDED case with the device address.
     */
    protected void onPaired(String address) {
        //To be implemented in subclass
    }

    /**
     * Called from the BOND_NONE case.
     */
    protected void onBondCanceled () {
        //To be implemented in subclass
    }

    /**
     * Called when the adapter reaches STATE_ON and ON_THE_GO_SP is true.
     */
    protected void onBluetoothOn(){
        //To be implemented in subclass

    }

    /**
     * Empty hook, called after BabyCheckerService_1.connectionState is reset on STATE_OFF.
     */
    protected void onBluetoothOff(){
        //To be implemented in subclass

    }

    //升级成功
    public void onUpdateSuccess(boolean success) {
        ((MainActivity)this).showFirmwareUpdateResult("",success);
    }

    /**
     * These getters expose the flags and addresses that are forwarded to UpdatenRFActivity.
     */
    public boolean getUpdateTracker(){
        return updateTracker;
    }

    public boolean getUpdateBStation(){
        return updateBStation;
    }

    public String getTrackerAddress(){
        return trackerAddress;
    }

    public String getBStationAddress(){
        return bStationAddress;
    }

    //开始下载固件包
    public  void startDownload( boolean updateTracker, boolean updateBStation, String trackerVersionOld, String trackerVersionNew, String bstationVersionOld,
                                String bstationVersionNew, String trackerZipUrl, String bstationZipUrl, boolean startUpdate) {
        // With neither device selected it returns before touching downloading, so no files are
        // deleted.
        if (!updateTracker && !updateBStation) {
            return;              //Nothing to do
        }

        // A second call while a download runs is ignored entirely, including its new URLs and
        // versions.
        if (downloading) {
            //Do nothing, the DownloadZipService is running currently
            Logger.debug(logTag, "The download has already started, no new delete and download operations will be performed");
            return;
        } else {
            downloading = true;
        }

        //删除旧的备份名称
        AppFiles.refreshBackupNames();
        //先删除所有以前可能下载的ZIP文件，然后再启动新的ZIP文件下载。
        DownloadFileUtils.deleteOldZipFiles(this);

        // Stored before binding because downloadHandler reads these fields when building the
        // UpdatenRFActivity intent.
        this.updateTracker = updateTracker;
        this.updateBStation = updateBStation;
        bindDownloadService(updateTracker, updateBStation, trackerVersionOld, trackerVersionNew, bstationVersionOld, bstationVersionNew, trackerZipUrl, bstationZipUrl,startUpdate);
    }

    /**
     * Creates a fresh ServiceConnection, binds DownloadZipService with versions and zip URLs as
     * extras, and on connect installs a callback that turns the service's single result into a
     * handler message.
     */
    public void bindDownloadService(boolean updateTracker, boolean updateBStation, String trackerVersionOld, String trackerVersionNew, String bstationVersionOld,
                                    String bstationVersionNew, String trackerZipUrl, String bstationZipUrl, boolean startUpdate) {

        downloadConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                DownloadZipService.LocalBinder binder = (DownloadZipService.LocalBinder) iBinder;
                DownloadZipService downloadService = binder.getService();
                downloadService.setCallback(new DownloadListener() {
                    @Override
                    public void onResult(int result, Object data) {
                        // A null connection means onDestroy already unbound, so the result is
                        // dropped.
                        if (downloadConnection == null) {
                            return;
                        }
                        //发送message-->handler
                        Message message=new Message();
                        message.what=1;
                        // arg1 carries the service result compared with DOWNLOAD_OK, and obj boxes
                        // startUpdate as the Boolean the handler casts.
                        message.arg1 = result;
                        message.obj = startUpdate;
                        downloadHandler.sendMessage(message);
                        // Unbinding after the first result means each bind delivers at most one
                        // message.
                        unbindService(downloadConnection);
                        downloadConnection = null;
                    }
                });
            }


            @Override
            public void onServiceDisconnected(ComponentName componentName) {
            }
        };
        Intent intent = new Intent(this, DownloadZipService.class);
        intent.putExtra(DownloadZipService.UPDATE_TRACKER_EXTRA, updateTracker);
        intent.putExtra(DownloadZipService.UPDATE_BSTATION_EXTRA, updateBStation);
        intent.putExtra(DownloadZipService.TRACKER_VERSION_OLD_EXTRA, trackerVersionOld);
        intent.putExtra(DownloadZipService.TRACKER_VERSION_NEW_EXTRA, trackerVersionNew);
        intent.putExtra(DownloadZipService.BSTATION_VERSION_OLD_EXTRA, bstationVersionOld);
        intent.putExtra(DownloadZipService.BSTATION_VERSION_NEW_EXTRA, bstationVersionNew);
        intent.putExtra(DownloadZipService.TRACKER_ZIP_URL_EXTRA, trackerZipUrl);
        intent.putExtra(DownloadZipService.BSTATION_ZIP_URL_EXTRA, bstationZipUrl);
        // The connection was assigned just above, so this check passes and the bind always
        // happens.
        if (downloadConnection != null) {
            bindService(intent, downloadConnection,BIND_AUTO_CREATE);
        }
    }

    /**
     * Runs on the main looper so starting activities and reading nameView happen on the UI thread.
     * It clears downloading whatever the result; on failure it only logs.
     */
    Handler downloadHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            downloading = false;
            if (msg.arg1 != DownloadZipService.DOWNLOAD_OK) {
                Logger.error(logTag, "The download of the zip file failed, no update is started");
                return;
            }
            Logger.info(logTag, "The download of the zip file is successful, prompting the user to upgrade......");
            // startUpdate true skips the prompt and opens UpdatenRFActivity with scanning on;
            // false shows UpdateRequiredActivity, whose answer returns to onActivityResult.
            if (((Boolean)msg.obj)) {
                Intent intent = new Intent(BluetoothUpdateActivity.this, UpdatenRFActivity.class);
                intent.putExtra("UpdatenRFActivity.UPDATE_TRACKER_EXTRA", updateTracker);
                intent.putExtra("UpdatenRFActivity.UPDATE_BSTATION_EXTRA", updateBStation);
                intent.putExtra("UpdatenRFActivity.TRACKER_ADDRESS_EXTRA", trackerAddress);
                intent.putExtra("UpdatenRFActivity.BSTATION_ADDRESS_EXTRA", bStationAddress);
                intent.putExtra("UpdatenRFActivity.IS_DFU_TRACKER_EXTRA", isDfuTracker);
                intent.putExtra("UpdatenRFActivity.IS_DFU_BSTATION_EXTRA", isDfuBStation);
                intent.putExtra("UpdatenRFActivity.IS_SCAN_DFU_DEVICE_EXTRA", true);
                BluetoothUpdateActivity.this.startActivityForResult(intent, 12308);
            } else {
                Intent intent = new Intent(BluetoothUpdateActivity.this, UpdateRequiredActivity.class);
                // The name comes from the header TextView, so it is empty when no baby name was
                // shown.
                intent.putExtra("BABY_NAME_EXTRA", nameView.getText().toString());
                BluetoothUpdateActivity.this.startActivityForResult(intent, 12308);
            }
        }
    };

    @Override
    public void onBatteryLevel(int level) {
        // setBatteryLevel changes views, so the call is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setBatteryLevel(level);
            }
        });
    }

    /**
     * Returns a bracketed label for logging: STATE_ON gives "(STATE_ON)", and any value outside
     * the four adapter states, such as -1, gives "(UnKnown)".
     */
    private String stateName (int s) {
        String stateName = "";
        switch (s) {
            case BluetoothAdapter.STATE_OFF:
                stateName = "STATE_OFF";
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                stateName = "STATE_TURNING_OFF";
                break;

            case BluetoothAdapter.STATE_ON:
                stateName = "STATE_ON";
                break;

            case BluetoothAdapter.STATE_TURNING_ON:
                stateName = "STATE_TURNING_ON";
                break;
            default:
                stateName = "UnKnown";

        }

        stateName = "(" + stateName +")";
        return stateName;
    }

    //End of Class
}

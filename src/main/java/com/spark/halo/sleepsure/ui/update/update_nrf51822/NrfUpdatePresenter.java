/*
 * Runs a Bluetooth LE firmware update (DFU) of a tracker and a base station, then confirms the
 * result and reports it to the server. startUpgrade picks the zip file and the target address,
 * which bumpDeviceAddress raises by one in its last byte for a device in DFU mode, and startDfu
 * hands both to the DFU library's DfuService. The dfuProgressListener registered in the
 * constructor gets progress and completion, and after the tracker it can chain a base-station
 * update that follows a 5-second scan. Bound devices must then send real-time data within 60
 * seconds, or fallbackRunnable reinstalls the old backups with oldVersionMode set. Results go out
 * through unbindDevice, reportUpgradeStatus and reportUpgradeResult, and a 10-second timeout
 * finishes the view if the server does not answer. closeRepo has to run at teardown so that the
 * listener is unregistered and pending callbacks are dropped.
 */
package com.spark.halo.sleepsure.ui.update.update_nrf51822;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.BaseRealmPresenter;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.bean.RealTimeDataBean;
import com.spark.halo.sleepsure.http.HttpClient;
import com.spark.halo.sleepsure.http.LoggingCallback;
import com.spark.halo.sleepsure.http.downloadzip.DfuService;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.scan.ScanRecordParser;
import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.AppFiles;
import com.spark.halo.sleepsure.utils.FileUtils;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.socket.SocketManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presenter for the update screen. It is added as a SocketManager tracker data listener after a
 * bound device finishes its transfer, and releaseUpdate removes it.
 */
public class NrfUpdatePresenter extends BaseRealmPresenter  implements SocketManager.TrackerDataListener {
     /**
      * Context for starting DfuService, sending local broadcasts, reading resources and hopping to
      * the UI thread.
      */
     UpdatenRFActivity activity;
     private UpdateView view;
    private static final String TAG = "a";

    private String deviceName;
    /**
     * Target MAC address in the 17-character "XX:XX:XX:XX:XX:XX" form that bumpDeviceAddress
     * expects. startUpgrade or onDfuCompleted sets it, bumpDeviceAddress may rewrite it, and
     * startDfu reads it.
     */
    private String deviceAddress;
    /**
     * Full path to the firmware zip under the app's files directory. startDfu passes it to setZip.
     */
    private String filePath;
    private Integer scope;
    /**
     * 0 selects the zip path in startDfu. Any other value switches to setBinOrHex with binUri and
     * the init file fields.
     */
    private int dfuType;
    private Uri initFileUri; // stores the init file URI.
    private String initFilePath; // stores the init file path.
    private Uri binUri; // stores the bin file URI.

    private int retryCount;

    /**
     * The progress listener is registered against the activity here and stays registered until
     * unregisterDfuListener runs from closeRepo, so this presenter and the activity keep getting
     * DFU callbacks until then.
     */
    NrfUpdatePresenter(UpdateView view, UpdatenRFActivity activity) {
        this.view = view;
        this.activity = activity;
        DfuServiceListenerHelper.registerProgressListener(this.activity, dfuProgressListener);
        // 0: the firmware comes as a zip file
        dfuType = 0;
    }



    /**
     * True once fallbackRunnable has fired, which means the transfer now running reinstalls old
     * backups. onDfuCompleted then reports failure instead of waiting for real-time data.
     */
    public boolean isOldVersionMode() {
        return oldVersionMode;
    }

    private boolean oldVersionMode;

    /**
     * 0 means tracker and 1 means base station. It chooses the progress strings, which DFU-mode
     * flag the listener sets or clears, and which branch onDfuCompleted takes.
     */
    private int updateType = 0;

    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }

    public int getUpdateType() {
        return updateType;
    }

    private int dfuState;

    /**
     * 1 once the device being updated has reported that it entered DFU (bootloader) mode.
     */
    public void setDfuState(int dfuState) {
        this.dfuState = dfuState;
    }

    /**
     * update tracker or base station
     * @param newVersionFileName
     * @param newBsVersionFileName
     * @param justTracker true: the device is already in DFU mode, update it directly
     */
    public void startUpgrade( String newVersionFileName, String newBsVersionFileName ,boolean justTracker) {
        String filePathPrefix;
        if (Build.VERSION.SDK_INT >= 29) {
            FileUtils.findRemovableZipPath(activity);
        } else {
            filePathPrefix = AppFiles.primaryStoragePath;
        }
        //The storage path of the tracker/base station file has been modified to be stored locally in the App.
        filePathPrefix = activity.getFilesDir().getPath() + "/";



        // The device is already in its bootloader, so the address is bumped whatever the view's
        // DFU flags say. updateType is kept as the caller set it through setUpdateType, and no
        // "connecting" progress is shown.
        if (justTracker) {
            Logger.error(TAG, "Already entered DFU mode, update directly: " + " updateType=" + updateType);
            if (updateType == 0) {
                //tracker
                filePath = filePathPrefix  + newVersionFileName;
                Logger.error(TAG, "Has entered DFU mode, tracker filePath：" + filePath);
                // In this branch the address is always passed to bumpDeviceAddress, which itself
                // skips devices flagged by getScanDfuDevice.
                deviceAddress = view.getTrackerAddress();
                //in dfu mode, the hid is hid + 1,so, the update device address must be hid + 1
                bumpDeviceAddress();
            } else if (updateType == 1) {
                //base station
                 filePath = filePathPrefix  + newBsVersionFileName;
                Logger.error(TAG, "Has entered the DFU mode, the base station filePath：" + filePath);
                deviceAddress = view.getBStationAddress();
                bumpDeviceAddress();
            }
        } else {
            // The tracker wins when both update flags are set, and the base station is then
            // chained from onDfuCompleted. If neither flag is set, filePath and deviceAddress keep
            // their previous values and startDfu still runs.
            if (view.getUpdateTracker()) {
                //tracker
                filePath = filePathPrefix  + newVersionFileName;
                Logger.error(TAG, "Tracker filePath：" + filePath);
                deviceAddress = view.getTrackerAddress();
                // getDfuTracker is true when an earlier transfer reported progress but never
                // completed. onProgressChanged sets it and onDfuCompleted clears it. The tracker
                // therefore still advertises at its bootloader address, which is the normal
                // address plus one.
                if (view.getDfuTracker()) {
                    bumpDeviceAddress();
                }
                // Set here so that the listener callbacks that follow from startDfu know which
                // device they belong to.
                updateType = 0;
                view.updateProgress(R.string.Connecting_to_Sensor_, -1);

            } else if (view.getUpdateBStation()) {
                //base station
                 filePath = filePathPrefix + newBsVersionFileName;
                Logger.error(TAG, "base station filePath：" + filePath);
                deviceAddress = view.getBStationAddress();
                if (view.getDfuBaseStation()) {
                    bumpDeviceAddress();
                }
                updateType = 1;
                view.updateProgress(R.string.Connecting_to_Base_Station_, -1);

            }
        }

        startDfu();

    }

    /**
     * Adds one to the last byte of deviceAddress, modulo 256, with no carry into the fifth byte.
     * For example, "AA:BB:CC:DD:EE:0F" becomes "AA:BB:CC:DD:EE:10" and "AA:BB:CC:DD:EE:FF" becomes
     * "AA:BB:CC:DD:EE:00".
     */
    public void bumpDeviceAddress() {
        // A device already flagged by getScanDfuDevice keeps its address as it is, so callers can call
        // this without checking that case first.
        if (view.getScanDfuDevice()) { //dfu device, don't need bump address
            return;
        }
        view.updateProgress(-1, -1);

        String macAddress = deviceAddress;
        macAddress = macAddress.toUpperCase();
        macAddress = macAddress.replace(":", "");
        // After removing the colons, the last two hex digits are the final byte. For "EE:0F" that
        // is "0F", which parses to 15.
        String macStr = macAddress.substring(macAddress.length() - 2);
        int intValue = Integer.parseInt(macStr, 16);

        if (intValue == 255) {
            //如果address原本为ff，则转移值00，防止地址移除范围
            intValue = 0;
        } else {
            intValue += 1;
        }
        String s = Integer.toHexString(intValue);
        // Left-pads to two hex digits, so 10 gives "a" and then "0a", which is later upper-cased
        // to "0A".
        for (int i = s.length(); i < 2; i++) {
            s = "0" + s;
        }
        // Keeps the first 15 characters ("AA:BB:CC:DD:EE:") of the address in its original case
        // and appends the new byte. An address shorter than 15 characters throws
        // StringIndexOutOfBoundsException.
        deviceAddress = deviceAddress.substring(0, 15) + s.toUpperCase();
    }

    /**
     * upgrade firmware
     */
    public void startDfu() {
        //a DFU service is already running: send it the abort action and return
        if (isDfuServiceRunning(activity)) {
            Log.e(TAG, "是DfuService，准备升级！");
            sendAbortBroadcast();
            return;
        }

        // Nothing is sent until the view reports that its firmware selection is initialized.
        if (!view.getInitialized()) {
            view.showToast("Please, select valid HEX file");
            return;
        }
        view.showToast( "Uploading...");
        Log.e(TAG, "开始升级固件 " + "Uploading..." + "    deviceAddress=" + deviceAddress);

        // numberOfPackets always ends up as 12. It is the packet receipt notification interval,
        // and it only matters below Android M, where those notifications are enabled.
        int numberOfPackets = 12;
        final String packetsValue = String.valueOf(12);
        try {
            numberOfPackets = Integer.parseInt(packetsValue);
        } catch (final NumberFormatException e) {
            // keep the default number of packets
        }

        // The bond is not kept and DFU is not forced. The library waits 400 ms before creating
        // each data object, and it may use the buttonless Secure DFU service even without a bond,
        // which is how a device in normal mode is switched into its bootloader.
        final DfuServiceInitiator initiator = new DfuServiceInitiator(deviceAddress)
                .setDeviceName(deviceName)
                .setKeepBond(false)
                .setForceDfu(false)
                .setPacketsReceiptNotificationsEnabled(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                .setPacketsReceiptNotificationsValue(numberOfPackets)
                .setPrepareDataObjectDelay(400L)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

        // With a zip the URI argument is null and the library reads the file from filePath. scope
        // narrows which parts of the zip are sent, but only when it is non-null.
        if (dfuType == 0) {
            initiator.setZip(null, filePath);
            if (scope != null) {
                initiator.setScope(scope);
            }
        } else {
            initiator.setBinOrHex(dfuType, binUri, filePath).setInitFile(initFileUri, initFilePath);
        }


        // The library runs the transfer inside DfuService, and its progress and result come back
        // to dfuProgressListener through the registration made in the constructor.
        initiator.start(activity, DfuService.class);
    }


    /**
     * DfuService listens for this local broadcast. ACTION_ABORT stops the running transfer, and
     * the library then calls onDfuAborted.
     */
    private void sendAbortBroadcast() {
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        final Intent abortAction = new Intent(DfuService.BROADCAST_ACTION);
        abortAction.putExtra(DfuService.EXTRA_ACTION, DfuService.ACTION_ABORT);
        localBroadcastManager.sendBroadcast(abortAction);
    }


    /**
     * Unbind the device from the app so that the base station and tracker can connect
     */
    public void unbindDevice(String basestation, final boolean upgradeSuccess) {
        String token = PreferenceUtil.getPreferences(activity).getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", "");
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("mac", basestation);
        Logger.info(TAG, "end of upgrade：" + upgradeSuccess + " ，The app unbinds the device so that the base station and tracker can be connected:" + basestation);
        HttpClient.getInstance().post(
                ApiUrls.DISCONNECT_TRACKER_URL,
                new LoggingCallback<String>(activity) {
                    @Override
                    protected void onSuccess(Call call, Response response, String bindDeviceResultStr) {
                        Log.e(TAG, "Phone disconnected with tracker：" + bindDeviceResultStr);
                        Log.e(TAG, "Phone disconnected with tracker isDfuDevice：" + view.getScanDfuDevice());
                        // For a device in DFU device mode the result is reported here, after the
                        // unbind reply. Bound devices report it from onRealtimeDataReceived or the rollback
                        // instead.
                        if (view.getScanDfuDevice()) {
                            reportUpgradeResult(upgradeSuccess);
                        }

                        try {
                            JSONObject jsonObject = new JSONObject(bindDeviceResultStr);
                            int code = jsonObject.getInt("code");
                            // 0 means unbound and 104 means an invalid login. Any other code shows
                            // the server's msg. These checks run after the result has been
                            // reported, so a server-side refusal does not change the reported
                            // upgrade result.
                            if (code == 0) {
                                // unbound, nothing more to do
                            } else if (code == 104) {
                                view.showCenteredToast("error:login is invalid");
                            } else {
                                String msg = jsonObject.getString("msg");
                                view.showToast("app unbind device fail:" + msg);
                                Logger.error(TAG, "Phone disconnected with tracker ：" + msg);
                            }
                        } catch (JSONException e) {
                            view.showToast("app unbind device fail:" + e.getMessage());
                            Logger.error(TAG, "Phone disconnected with tracker JSONException：" + e);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected void onError(Call call, int code, Exception e) {
                        view.showMessage("app unbind device fail:" + e.getMessage());
                        Logger.error(TAG, "Phone disconnected with tracker JSONException：" + e);
                    }

                    @Override
                    protected void onFailure(Call call, IOException e) {
                        // The base LoggingCallback handling runs first, and then the view shows
                        // the error text.
                        super.onFailure(call, e);
                        view.showMessage("app unbind device fail:" + e.getMessage());
                        Logger.error(TAG, "Phone disconnected with tracker JSONException：" + e);
                    }
                },
                params);
    }

    /**
     * Send the update result to the server
     * @param upgradeSuccess
     */
    public void reportUpgradeResult(final boolean upgradeSuccess) {
        // The timeout message is queued before the socket call, so if no reply ever comes,
        // resultTimeoutHandler finishes the view after 10 000 ms with the same result. msg.obj
        // carries the Boolean that handleMessage unboxes.
        Message msg = new Message();
        msg.what = 1;
        msg.obj = Boolean.valueOf(upgradeSuccess);
        resultTimeoutHandler.sendMessageDelayed(msg, 1000 * 10);
        SocketManager.updateResult(upgradeSuccess, view.getBStationAddress(), true, view.getTrackerAddress(), true,  new SocketManager.ResultListener() {
            @Override
            public void sendMessageSuccess(boolean success, String message) {
                // The view call and the handler cleanup are moved to the UI thread. Removing every
                // message on resultTimeoutHandler cancels the pending 10-second timeout, so in the
                // normal case finishUpdate runs from here.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resultTimeoutHandler.removeCallbacksAndMessages(null);
                        view.finishUpdate(upgradeSuccess);
                    }
                });

                // The send status only changes what is logged. The view is finished with
                // upgradeSuccess either way.
                if (success) {
                    Logger.error(TAG, "The upgrade result is sent to the server successfully");
                } else {
                    Logger.error(TAG, "Failed to send the upgrade result to the server：" + message);
                }
            }
        });

    }

    /**
     * Compares each running service's class name with DfuService. Since Android O,
     * getRunningServices lists only the caller's own services, which still covers DfuService
     * because it runs in this app.
     */
    protected boolean isDfuServiceRunning(final Context context) {
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            if (DfuService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        return false;
    }

    /**
     * Follows the DFU progress of the tracker and the base station
     */
    private final DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(@NonNull final String deviceAddress) {
            if (updateType == 0) {
                view.updateProgress(R.string.Connecting_to_Sensor_,-1);
            } else if (updateType == 1) {
                view.updateProgress(R.string.Connecting_to_Base_Station_,-1);
            }
        }

        @Override
        public void onDfuProcessStarting(@NonNull final String deviceAddress) {
            Logger.error(TAG, activity.getResources().getString(R.string.dfu_status_starting));

        }

        @Override
        public void onEnablingDfuMode(@NonNull final String deviceAddress) {
            Logger.error(TAG, activity.getResources().getString(R.string.dfu_status_switching_to_dfu));
        }

        @Override
        public void onFirmwareValidating(@NonNull final String deviceAddress) {
            Logger.error(TAG, activity.getResources().getString(R.string.dfu_status_validating));

        }

        @Override
        public void onDeviceDisconnecting(@NonNull final String deviceAddress) {
            Logger.error(TAG, activity.getResources().getString(R.string.dfu_status_disconnecting));
        }

        @Override
        public void onDfuCompleted(@NonNull final String deviceAddress) {
            Logger.error(TAG, activity.getResources().getString(R.string.dfu_status_completed));
            // The device has left its bootloader, so clearing the flag stops the next startUpgrade
            // from bumping its address.
            if (updateType == 0) {
                view.setDfuTracker(false);
            } else if (updateType == 1) {
                view.setDfuBaseStation(false);
            }

            // In the background, the completion is only recorded with setPendingSuccess instead of
            // calling showTransferSuccess.
            if (view.getResumed()) {
                // Success is shown 200 ms later instead of at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.showTransferSuccess();
                    }
                }, 200);
            } else {
                view.setPendingSuccess(true);

            }

            retryCount = 0;
            if (updateType == 0) {
            //upgrade completed, need upgrade BS?
                reportUpgradeStatus(2);

                // When the base station is also flagged, a second transfer is chained.
                // oldVersionMode decides between the old backup zip (during the fallback) and the
                // new one.
                if (view.getUpdateBStation()) {
                    //base station
                    if (Build.VERSION.SDK_INT >= 29) {
                        FileUtils.findRemovableZipPath(activity);
                    } else {
                        String filePathPrefix = AppFiles.primaryStoragePath;
                    }
                    //The storage path of the tracker/base station file has been modified to be stored locally in the App.
                    String filePathPrefix = activity.getFilesDir().getPath() + "/";
                    if (oldVersionMode) {
                        Logger.error(TAG, "After the real-time data is not received, the tracker is re-upgraded successfully, and the base station needs to be re-upgraded to the old version.");

                        filePath = filePathPrefix + AppFiles.oldBsBackupZipName;
                    } else {
                        Logger.error(TAG, "The tracker has been upgraded successfully, and the base station needs to be upgraded!");
                        filePath = filePathPrefix  + AppFiles.newBsBackupZipName;
                    }
                    Logger.error(TAG, "Update files for the base station filePath：" + filePath);

                    // The qualified name is needed because this callback's parameter deviceAddress
                    // hides the presenter field of the same name.
                    NrfUpdatePresenter.this.deviceAddress = view.getBStationAddress();
                    if (view.getDfuBaseStation()) {
                        bumpDeviceAddress();
                    }
                    updateType = 1;
                    view.updateProgress(R.string.Connecting_to_Base_Station_,-1);

                    // The scan is stopped by scanStopRunnable after 5000 ms, and startDfu is
                    // posted with the same 5000 ms delay, so the base-station transfer starts when
                    // the scan window ends.
                    scanForBases(true, activity);
                    Logger.error(TAG, "Scan for 5 seconds before starting to upgrade the base station");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startDfu();
                        }
                    }, 5000);
                } else {
                    //tracker
                    if (oldVersionMode) {
                        //已经是降级的结果
                        //The result is already degraded
                        Logger.error(TAG, "After not receiving real-time data, re-upgrade to the old version successfully.");
                        // A completed reinstall of the old version counts as a failed upgrade.
                        // reportUpgradeResult(false) finishes the view with failure.
                        reportUpgradeResult(false);
                    } else if (view.getScanDfuDevice()) {
                        //Directly upgrade the tracker
                        unbindDevice(MyApplication.user.realmGet$babyBeanList().get(0).realmGet$basestation(), true);
                    } else {
                            //binding state
                        Logger.error(TAG, "The tracker is upgraded successfully, and there is no need to upgrade the base station. Wait for the real-time data to jump to the success page.");
                        // For a bound device, success is only confirmed when real-time data
                        // reaches onRealtimeDataReceived. If none arrives within 60 seconds,
                        // fallbackRunnable reinstalls the old versions.
                        SocketManager.addTrackerDataListener(NrfUpdatePresenter.this);
                        unbindDevice(MyApplication.user.realmGet$babyBeanList().get(0).realmGet$basestation(), true);

                        // 60000 ms gives the device one minute to send real-time data. Otherwise
                        // fallbackRunnable reinstalls the old versions.
                        mainHandler.postDelayed(fallbackRunnable, 60000);
                    }

                }
            }else if (updateType == 1) {
                //base station
                if (oldVersionMode) {
                    //The result is already degraded
                    Logger.error(TAG, "After not receiving real-time data, re-upgrade to the old version successfully.");
                    reportUpgradeResult(false);
                } else if (view.getScanDfuDevice()) {
                    //Directly upgrade the tracker
                    unbindDevice(MyApplication.user.realmGet$babyBeanList().get(0).realmGet$basestation(), true);
                } else {

                        Logger.error(TAG, "The upgrade of the base station is successful, wait for the real-time data to jump to the success page.");
                        SocketManager.addTrackerDataListener(NrfUpdatePresenter.this);
                        unbindDevice(MyApplication.user.realmGet$babyBeanList().get(0).realmGet$basestation(), true);
                        mainHandler.postDelayed(fallbackRunnable, 60000);

                }

            }


        }



        // An abort only shows a toast after 200 ms. No status or result is sent to the server
        // here.
        @Override
        public void onDfuAborted(@NonNull final String deviceAddress) {
            Logger.error(TAG, activity.getResources().getString(R.string.dfu_status_aborted));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.showToast("Uploading of the application has been canceled.");
                }
            }, 200);
        }

        // Each progress tick sets the matching DFU-mode flag, so a transfer cut off midway leaves
        // the device marked as being in its bootloader, and the next attempt bumps its address.
        @Override
        public void onProgressChanged(@NonNull final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            //show progress
            if (updateType == 0) {
                view.updateProgress(R.string.Updating_Sensor___, percent);
                view.setDfuTracker(true);
            } else if (updateType == 1) {
                view.updateProgress(R.string.Updating_Base_Station___, percent);
                view.setDfuBaseStation(true);
            }

            // A zip can hold several parts, for example a bootloader plus an application, which
            // the log shows as "part 1 of 2".
            if (partsTotal > 1) {
                Logger.error(TAG, activity.getResources().getString(R.string.dfu_status_uploading_part, currentPart, partsTotal));
            } else {
                Logger.error(TAG, activity.getResources().getString(R.string.dfu_status_uploading));
            }
        }

        // The result is reported the same way whether the activity is in the foreground or the
        // background: status 3 to the server, then reportUpgradeResult(false), which ends the
        // update flow.
        @Override
        public void onError(@NonNull final String deviceAddress, final int error, final int errorType, final String message) {
            if (view.getResumed()) {
                // let's wait a bit until we cancel the notification. When canceled immediately it will be recreated by service again.
                view.showUploadError(message);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.cancel(DfuService.NOTIFICATION_ID);
                    }
                }, 200);

            } else {
                view.setPendingMessage(message);
            }

            retryCount++;
            Logger.error(TAG, "upgrade Error:"+message +"    retryCount:"+retryCount);
            retryCount = 0;
            reportUpgradeStatus(3);

            reportUpgradeResult(false);

        }
    };







    /**
     * timeout to send upgrade result to server
     */
    Handler resultTimeoutHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            Logger.error(TAG, "The time to send the result to the server timed out！！！");
            // The cast unboxes the Boolean that reportUpgradeResult stored in msg.obj.
            boolean upgradeSuccess = (boolean) msg.obj;
            view.finishUpdate(upgradeSuccess);
        }
    };

    /**
     * Fallback: if no real-time data arrives in time, install the old version again.
     */
    Handler mainHandler = new Handler();
    /**
     * oldVersionMode is set before startUpgrade so that onDfuCompleted reports failure instead of
     * waiting again. Because justTracker is false, the view's update flags choose the device, and
     * a tracker reinstall chains the old base-station backup.
     */
    Runnable fallbackRunnable = new Runnable() {
        @Override
        public void run() {
            oldVersionMode = true;
            String bsFileName = AppFiles.oldBackupZipName;
            startUpgrade(bsFileName, AppFiles.oldBsBackupZipName, false);


        }
    };

    Handler connectTimeoutHandler = new Handler();
    Runnable connectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            view.showMessage("Connection Timed Out");
        }
    };


    /**
     * ack to server
     *
     * @param dfuUpgradeResult 2 after a completed update, 3 after an error
     */
    public void reportUpgradeStatus(int dfuUpgradeResult) {
        SocketManager.updateTrackerStatus(view.getTrackerAddress(), dfuUpgradeResult, new SocketManager.ResultListener() {
            @Override
            public void sendMessageSuccess(boolean success, String message) {
                Logger.error(TAG, "Send the upgrade status of the tracker to the server：" + success + "  ->" + message);
            }
        });
    }



    protected void unregisterDfuListener() {
        DfuServiceListenerHelper.unregisterProgressListener(activity, dfuProgressListener);
    }

    /**
     * Cancel the command to upgrade the old version
     */
    protected void cancelPendingCallbacks() {
        mainHandler.removeCallbacksAndMessages(null);
    }



    public void releaseUpdate() {
        SocketManager.removeTrackerDataListener(this);
    }

    /**
     * Unregisters the DFU listener, the socket listener, the fallback and the result timeout, so
     * that no callback reaches the view after teardown.
     */
    @Override
    public void closeRepo() {
        super.closeRepo();
        unregisterDfuListener();
        releaseUpdate();
        cancelPendingCallbacks();
        resultTimeoutHandler.removeCallbacksAndMessages(null);

    }

    /**
     * Real-time data from the devices means that the update has succeeded
     *
     * @param indoorData
     */
    @Override
    public void onRealtimeDataReceived(RealTimeDataBean indoorData) {
        cancelPendingCallbacks();
        reportUpgradeResult(true);
    }



    /**
     * Set by initBluetooth, which must run before scanForBases, because scanForBases uses
     * bluetoothLeScanner without a null check.
     */
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * getBluetoothLeScanner returns null while Bluetooth is off, so the scanner is only usable if
     * the adapter is enabled when this runs.
     */
    protected void initBluetooth(AppCompatActivity activity) {
        // Use this check to determine whether BLE is supported on the device. Then you can
        // selectively disable BLE-related features.
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            view.showToast(activity.getResources().getString(R.string.ble_not_supported));
            view.closeActivity();
        }

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            view.showToast(activity.getResources().getString(R.string.error_bluetooth_not_supported));
            view.closeActivity();
            return;
        }

        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
    }

    /**
     * From Android M on, BLE scan results need location services turned on, so the GPS dialog is
     * shown when no provider is enabled.
     */
    public void checkLocationService(final AppCompatActivity activity) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (!isLocationEnabled(activity)) {
                view.showGpsDialog();
            }
        }
    }

    /**
     * Either the network provider or the GPS provider is enough.
     */
    protected boolean isLocationEnabled(final Context context) {
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        final boolean isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        final boolean isGPSProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return isGPSProviderEnabled || isNetworkProviderEnabled;
    }

    private boolean scanning;
    /**
     * Stops the scan that scanForBases started. It is posted 5 seconds after the start.
     */
    Runnable scanStopRunnable = new Runnable() {
        @Override
        public void run() {
            scanForBases(false, activity);

        }
    };
    private Handler scanHandler = new Handler();

    /**
     * Above Android R the scan needs fine location, BLUETOOTH_SCAN and BLUETOOTH_CONNECT, and
     * below that only fine location. When a permission is missing, the method requests it or
     * returns silently if a rationale is due. In both cases no scan starts, and a later call has
     * to try again.
     */
    @SuppressLint("NewApi")
    protected void scanForBases(boolean start, final AppCompatActivity scanActivity) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(scanActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(scanActivity, Manifest.permission.BLUETOOTH_SCAN)!= PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(scanActivity, Manifest.permission.BLUETOOTH_CONNECT)!= PackageManager.PERMISSION_GRANTED ) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(scanActivity,
                        Manifest.permission.BLUETOOTH_SCAN)) {
                    return;
                } else {
                    scanActivity.requestPermissions(
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                            1283);// myMAX_RENQUEST_FINE =0x503
                    return;
                }
            }
        } else {

                if (ContextCompat.checkSelfPermission(scanActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(scanActivity,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                        return;
                    } else {
                        scanActivity.requestPermissions(
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                1283);// myMAX_RENQUEST_FINE =0x503
                        return;
                    }
                }

        }

        if (start) {
            // The stop is scheduled before the scan starts, so the scan is ended after 5 seconds
            // even though startScan runs on another thread.
            scanHandler.postDelayed(scanStopRunnable, 5000);//Start scanning for 5s
            scanning = true;

            // startScan runs on a new thread, and BLUETOOTH_SCAN is checked again there because
            // the call needs it above Android R.
            new java.lang.Thread(new Runnable() {
                @SuppressLint("MissingPermission")
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                        if (ActivityCompat.checkSelfPermission(scanActivity, Manifest.permission.BLUETOOTH_SCAN)!= PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }

                    bluetoothLeScanner.startScan(scanCallback);
                }
            }).start();
            Log.i(TAG, "scanCallback:" + scanCallback.toString());

        } else {
            scanning = false;
            bluetoothLeScanner.stopScan(scanCallback);
        }

    }

    /**
     * Each result gets a name from the device or, failing that, from the parsed scan record, and
     * is logged. Bootloader devices named "OAD " or "Dfu…" are passed over, and base stations go
     * through raw-record parsing.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            String deviceName = device.getName();
            String deviceAddress = device.getAddress();

            byte[] scanRecord = result.getScanRecord().getBytes();

            if (deviceName == null) {
                try {
                    deviceName = ScanRecordParser.parse(scanRecord).getName();
                } catch (Exception e) {
                    Logger.error(TAG, e.toString());

                    e.printStackTrace();
                }
            }

            if (deviceName != null && deviceAddress != null) {

                Logger.info(TAG, "deviceName:" + deviceName + "    address:" + deviceAddress);

                if (deviceName.startsWith("OAD ") || deviceName.startsWith("Dfu")) {
                    //update devices
                } else if (deviceName.contains("SleepSureBS")) {
                    List<String> manufacturerDataList = new ArrayList<>();
                    // Each byte becomes two lower-case hex digits: -1 masks to 255 and gives "ff",
                    // and 5 gives "5" and then "05".
                    for (int i = 0; i < scanRecord.length; i++) {
                        String h = Integer.toHexString(scanRecord[i] & 0xFF);
                        if (h.length() == 1) {
                            h = "0" + h;
                        }
                        manufacturerDataList.add(h);
                    }

                    // Joins the hex of record bytes 1 to 3. For example, 0x02, 0x01, 0x06 gives
                    // "020106". The record must hold at least 4 bytes and the name at least 6
                    // characters, or these lines throw.
                    String frameVersion = manufacturerDataList.get(1) + manufacturerDataList.get(2) + manufacturerDataList.get(3);
                    String deviceNameNum = deviceName.substring(deviceName.length() - 6);
                }


            }

        }

        // A failed scan is not passed on to the view. The delayed startDfu still runs after 5
        // seconds.
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);

        }
    };
}

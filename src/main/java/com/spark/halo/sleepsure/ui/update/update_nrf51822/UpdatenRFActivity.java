/*
 * Runs a Bluetooth firmware update for the tracker and/or the base station, with
 * NrfUpdatePresenter doing the work and this activity acting as its UpdateView. onCreate reads the
 * intent extras into flags and addresses, binds the views and registers a receiver for the
 * DFU-mode broadcast. The first onResume starts a scan and, five seconds later, the upgrade with
 * the new backup zips. The presenter reads the flags through the getters and reports progress,
 * errors and the end through the callbacks, and finishUpdate returns result code 32185 to the
 * caller. Results that arrive while the screen is paused wait in pendingSuccess and pendingMessage
 * until the next onResume.
 */
package com.spark.halo.sleepsure.ui.update.update_nrf51822;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.BaseActivity;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.http.downloadzip.DownloadFileUtils;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.utils.ActivityUtils;
import com.spark.halo.sleepsure.utils.AppFiles;
import com.spark.halo.sleepsure.utils.ToastUtil;

public class UpdatenRFActivity extends BaseActivity implements UpdateView {


    ImageView loadingImageView;

    TextView statusText;

    TextView progressText;
    TextView resultText;
    /**
     * Start as intent extras; the receiver sets one to true when a device enters DFU mode, and the
     * presenter can change them through the setters. Both go back to the caller when the update
     * fails.
     */
    boolean dfuTracker;
    boolean dfuBaseStation;
    /**
     * When true, onResume sets the update type before upgrading and passes true to startUpgrade,
     * and a failed update skips unbinding the base station.
     */
    boolean scanDfuDevice;
    NrfUpdatePresenter dfuManager;
    AccountBean device;
    /**
     * Guards onResume so the scan and the delayed upgrade start only on the first resume, not
     * again after returning from the location settings screen.
     */
    boolean updateStarted;
    /**
     * pendingMessage and pendingSuccess are set by the presenter; resumed tells it whether the
     * screen can show a result now or must defer it.
     */
    private String pendingMessage;
    private boolean resumed, initialized, pendingSuccess;
    private boolean updateTracker, updateBStation;
    private String trackerAddress, bStationAddress;
    private String logTag = UpdatenRFActivity.class.getSimpleName();


    /**
     * Holds a single action, matching the check in dfuReceiver.onReceive.
     */
    public IntentFilter createDfuIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ISDFU");
        return intentFilter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_nrf);
        // The presenter is built and Bluetooth is set up before the extras are read. The enable
        // request below does not block, so onCreate carries on whether or not Bluetooth gets
        // turned on.
        dfuManager = new NrfUpdatePresenter(this, this);
        device = dfuManager.getAccountBean();
        dfuManager.initBluetooth(this);
        checkBleSupport();
        if (!isBluetoothEnabled()) {
            requestBluetoothEnable();
        }
        // The extras keys are plain strings, and the caller must use the same ones; each missing
        // boolean defaults to false and each missing address to null.
        updateTracker = getIntent().getBooleanExtra("UpdatenRFActivity.UPDATE_TRACKER_EXTRA", false);
        updateBStation = getIntent().getBooleanExtra("UpdatenRFActivity.UPDATE_BSTATION_EXTRA", false);
        trackerAddress = getIntent().getStringExtra("UpdatenRFActivity.TRACKER_ADDRESS_EXTRA");
        bStationAddress = getIntent().getStringExtra("UpdatenRFActivity.BSTATION_ADDRESS_EXTRA");
        dfuTracker = getIntent().getBooleanExtra("UpdatenRFActivity.IS_DFU_TRACKER_EXTRA", false);
        dfuBaseStation = getIntent().getBooleanExtra("UpdatenRFActivity.IS_DFU_BSTATION_EXTRA", false);
        scanDfuDevice = getIntent().getBooleanExtra("UpdatenRFActivity.IS_SCAN_DFU_DEVICE_EXTRA", false);
        Logger.error(logTag, "isDFUTracker:" + dfuTracker);
        Logger.error(logTag, "isDFUBStation:" + dfuBaseStation);
        Logger.info(logTag, "need to update the tracker :" + updateTracker + "  trackerAddress:" + trackerAddress);
        Logger.info(logTag, "need to update the base station :" + updateBStation + "  bStationAddress:" + bStationAddress);
        initialized = true;
        ActivityUtils.addActivity(this);
        // Must run after the extras are read, because the first status text depends on
        // updateTracker and updateBStation.
        autoLoginByToken();
        dfuManager.checkLocationService(this);
        // From Android 13 (TIRAMISU), registering for a non-system broadcast needs an export flag;
        // RECEIVER_NOT_EXPORTED accepts broadcasts only from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(dfuReceiver, createDfuIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(dfuReceiver, createDfuIntentFilter());
        }
    }

    @Override
    protected void autoLoginByToken() {
        loadingImageView = findViewById(R.id.loading_iv);
        statusText = findViewById(R.id.text_tv);
        progressText = findViewById(R.id.progress_tv);
        resultText = findViewById(R.id.result_ok_tv);
        if (updateTracker) {
            statusText.setText(R.string.Connecting_to_Sensor_);
        } else if (updateBStation) {
            statusText.setText(R.string.Connecting_to_Base_Station_);
        }
        progressText.setText("");
        startLoadingAnimation();
        PreferenceManager.getDefaultSharedPreferences(this);
        if (dfuManager.isDfuServiceRunning(this)) {
            initialized = true;
        }
    }

    public void startLoadingAnimation() {
        // Turns the spinner around its centre (pivot 0.5, 0.5), one full turn every 12 seconds,
        // repeating with no end.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        LinearInterpolator lin = new LinearInterpolator();
        rotateAnimation.setInterpolator(lin);
        rotateAnimation.setDuration(12000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);//循环
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setStartOffset(0);
        loadingImageView.setAnimation(rotateAnimation);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // When both results are pending, both messages are shown. They are then cleared together,
        // so each is shown only once.
        if (pendingSuccess) {
            showTransferSuccess();
        }
        if (pendingMessage != null) {
            showUploadError(pendingMessage);
        }
        if (pendingSuccess || pendingMessage != null) {
            pendingSuccess = false;
            pendingMessage = null;
        }
        if (updateStarted) {
            return;
        }
        updateStarted = true;
        // Scanning starts at once, and the upgrade waits five seconds so the scan can find the
        // devices first.
        dfuManager.scanForBases(true, this);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Update type 0 means the tracker and 1 the base station; dfuReceiver reads the
                // same codes back.
                if (scanDfuDevice) {
                    if (updateTracker) {
                        dfuManager.setUpdateType(0);
                    } else if (updateBStation) {
                        dfuManager.setUpdateType(1);
                    }
                    dfuManager.startUpgrade(AppFiles.newBackupZipName, AppFiles.newBsBackupZipName, true);
                } else {
                    dfuManager.startUpgrade(AppFiles.newBackupZipName, AppFiles.newBsBackupZipName, false);
                }
            }
        }, 5 * 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    /**
     * The empty body swallows the back button, so the user cannot leave the screen with it while
     * the update runs.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(dfuReceiver);
        dfuManager.closeRepo();
    }

    @Override
    public void finishUpdate(boolean success) {
        // On success the old zip files are deleted and the result goes back at once: code 32185
        // with SUCCESS_EXTRA true.
        if (success) {
            DownloadFileUtils.deleteOldZipFiles(this);
            Intent intent = new Intent();
            intent.putExtra("UpdatenRFActivity.SUCCESS_EXTRA", success);
            setResult(32185, intent);
            finish();
        } else {
            // On failure, unless a DFU device was being scanned, the base station of the first
            // baby entry is unbound. Five seconds later the screen returns code 32185 with
            // SUCCESS_EXTRA false and both DFU flags, which tell the caller which device entered
            // DFU mode.
            if (!scanDfuDevice) {
                if (device != null) {
                    dfuManager.unbindDevice(device.realmGet$babyBeanList().get(0).realmGet$basestation(), false);
                }
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent();
                    i.putExtra("UpdatenRFActivity.SUCCESS_EXTRA", false);
                    i.putExtra("UpdatenRFActivity.IS_DFU_TRACKER_EXTRA", dfuTracker);
                    i.putExtra("UpdatenRFActivity.IS_DFU_BSTATION_EXTRA", dfuBaseStation);
                    Logger.error(logTag, "upgrade unsuccessful isDFUTracker：" + dfuTracker);
                    Logger.error(logTag, "upgrade unsuccessful isDFUBStation：" + dfuBaseStation);
                    setResult(32185, i);
                    finish();
                }
            }, 5 * 1000);
        }
    }

    @Override
    public void showTransferSuccess() {
        showMessage("Application has been transferred successfully.");
    }

    @Override
    public void showUploadError(String message) {
        showMessage("Upload failed: " + message);
    }

    @Override
    public String getTrackerAddress() {
        return trackerAddress;
    }

    @Override
    public String getBStationAddress() {
        return bStationAddress;
    }

    @Override
    public boolean getDfuTracker() {
        return dfuTracker;
    }

    @Override
    public void setDfuTracker(boolean dfuTracker) {
        this.dfuTracker = dfuTracker;
    }

    @Override
    public boolean getDfuBaseStation() {
        return dfuBaseStation;
    }

    @Override
    public void setDfuBaseStation(boolean dfuBaseStation) {
        this.dfuBaseStation = dfuBaseStation;
    }

    @Override
    public void setPendingSuccess(boolean pendingSuccess) {
        this.pendingSuccess = pendingSuccess;
    }

    @Override
    public boolean getUpdateTracker() {
        return updateTracker;
    }

    @Override
    public boolean getUpdateBStation() {
        return updateBStation;
    }

    @Override
    public boolean getResumed() {
        return resumed;
    }

    @Override
    public void setPendingMessage(String pendingMessage) {
        this.pendingMessage = pendingMessage;
    }

    @Override
    public boolean getInitialized() {
        return initialized;
    }

    @Override
    public boolean getScanDfuDevice() {
        return scanDfuDevice;
    }

    @Override
    public void updateProgress(int state, int percent) {
        // A state of -1 keeps the current status text; any other value is used as a string
        // resource id. A percent of 45 shows "45%" and makes resultText visible, while 0 or less
        // clears the text and hides it.
        if (state != -1) {
            statusText.setText(state);
        }
        if (percent > 0) {
            progressText.setText(percent + "%");
            resultText.setVisibility(View.VISIBLE);
        } else {
            progressText.setText("");
            resultText.setVisibility(View.GONE);
        }
    }

    @Override
    public void showCenteredToast(String text) {
        ToastUtil.showCenteredToast(this, text);
    }

    @Override
    public void closeActivity() {
        finish();
    }

    /**
     * Asks the user to turn on location. OK opens the system location settings, and cancel just
     * closes the dialog.
     */
    @Override
    public void showGpsDialog() {
        Resources resources = getResources();
        final UpdatenRFActivity context = this;
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        String title = resources.getString(R.string.scan_dialog_open_gps);
        String msg = resources.getString(R.string.scan_dialog_msg_ssid);

        alertBuilder.setTitle(title);
        alertBuilder
                .setMessage(msg)
                .setPositiveButton(
                        "OK", (dialog, which) -> context.openLocationSettings(dialog, which))
                .setNegativeButton(
                        resources.getString(R.string.cancel), (dialog, which) -> cancelDialog(dialog, which));
        // create alert dialog
        AlertDialog alertDialog = alertBuilder.create();
        // show it
        alertDialog.show();
    }

    /**
     * Opens the settings screen with request code 6401, then dismisses the dialog that launched
     * it.
     */
    private void openLocationSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(
                "android.settings.LOCATION_SOURCE_SETTINGS");
        startActivityForResult(intent, 6401);
        dialog.dismiss();
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    // Restarts the upgrade once the device reports it has entered DFU mode
    BroadcastReceiver dfuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Update type 0 marks the tracker as being in DFU mode and 1 marks the base station;
            // any other type changes neither flag.
            if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_ISDFU".equals(intent.getAction())) {
                if (dfuManager.getUpdateType() == 0) {
                    dfuTracker = true;
                } else if (dfuManager.getUpdateType() == 1) {
                    dfuBaseStation = true;
                }
                // Sets the DFU state to 1 and starts a fresh scan. After five seconds the upgrade
                // restarts with the old zips if the presenter is in old-version mode, otherwise
                // with the new ones, passing true in both cases.
                dfuManager.setDfuState(1);
                Logger.error(logTag, "It has entered DFU mode, reconnect and upgrade after 5 seconds！");
                dfuManager.scanForBases(true, UpdatenRFActivity.this);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dfuManager.isOldVersionMode()) {
                            dfuManager.startUpgrade(AppFiles.oldBackupZipName, AppFiles.oldBsBackupZipName, true);
                        } else {
                            dfuManager.startUpgrade(AppFiles.newBackupZipName, AppFiles.newBsBackupZipName, true);
                        }
                    }
                }, 5 * 1000);
            }
        }
    };


}

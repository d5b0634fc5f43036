/*
 * Runs the step where the base station joins Wi-Fi over Bluetooth, then acts on the firmware check
 * that follows. onCreate reads the SSID, password and QR code from the launching intent, registers
 * bleReceiver and, one second later, broadcasts the credentials to PairBSService while the
 * presenter starts a timeout. bleReceiver parses the integer lists PairBSService forwards: a
 * 0xDD,0x04 list arms sendFinished two seconds later, a 0xDD,0x10 list carries the connect result
 * and station id, and a 0xDD,0x0C list opens WifiPwIncorrectDialog. When showConnectResult reports
 * success, a SocketManager firmware listener either leads to the result page or to a zip download,
 * a base station unbind and UpdatenRFActivity, whose result ends the flow.
 */
package com.spark.halo.sleepsure.ui.connect.connectingble;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.ProgressResultActivity;
import com.spark.halo.sleepsure.model.BabyBean;
import com.spark.halo.sleepsure.http.downloadzip.DownloadFileUtils;
import com.spark.halo.sleepsure.http.downloadzip.DownloadListener;
import com.spark.halo.sleepsure.http.downloadzip.DownloadZipService;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.ui.connect.SetupWiFiResultActivity;
import com.spark.halo.sleepsure.ui.connect.bleservice.PairBSService;
import com.spark.halo.sleepsure.ui.dialog.WifiPwIncorrectDialog;
import com.spark.halo.sleepsure.ui.update.update_nrf51822.UpdatenRFActivity;
import com.spark.halo.sleepsure.utils.ActivityUtils;
import com.spark.halo.sleepsure.utils.AppFiles;
import com.spark.halo.sleepsure.utils.socket.SocketManager;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConnectingBLEActivity extends ProgressResultActivity implements ConnectingBleView {
    private String logTag = ConnectingBLEActivity.class.getSimpleName();

    BleConnectPresenter presenter;
    ImageView loadingIv;
    int connType = 1;
    BabyBean babyBean;

    String deviceId;
    boolean isFragmentConn;
    int progressLimit = 70;
    /**
     * Overwritten in onCreate by the QR code extra, which is null when the extra is absent;
     * getDeviceMac hands it to the presenter.
     */
    String qrCode = "123456";

    /**
     * Accepts only the GATT-available action; onReceive checks the action again before reading the
     * list extra.
     */
    public IntentFilter buildActionFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.spark.halo.sleepsure.ui.connect.bleservice.PairBSService.ACTION_GATT_AVAILABLE");
        return intentFilter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connecting);
        presenter = new BleConnectPresenter(this, this);
        ActivityUtils.addActivity(this);

        // Missing extras fall back to type 1 and isFragmentConn false; the string extras become
        // null.
        connType = getIntent().getIntExtra("ConnectingActivity.TYPE_CONN_EXTRA", 1);
        wifiSsid = getIntent().getStringExtra("ConnectingActivity.WIFI_SSID_EXTRA");
        wifiPassword = getIntent().getStringExtra("ConnectingActivity.WIFI_PASSWROD_EXTRA");
        qrCode = getIntent().getStringExtra("QRCodeActivity.QR_CODE_EXTRA");
        isFragmentConn = getIntent().getBooleanExtra("ConnectingActivity.IS_FRAGMENT_CONN", false);

        autoLoginByToken();
        // On Android 13 and later the receiver is registered as not exported, so broadcasts from
        // other apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(bleReceiver, buildActionFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(bleReceiver, buildActionFilter());
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // setPackage limits delivery of the credentials broadcast to receivers in this
                // app's own package.
                Intent intn = new Intent("PairBSService.PAIR_BASSTATION_CONN");
                intn.setPackage(getPackageName());
                intn.putExtra("PairBSService.SSID_EXTRA", wifiSsid);
                intn.putExtra("PairBSService.PASSWORD_EXTRA", wifiPassword);
                sendBroadcast(intn);
            }
        }, 1000);
        // If the presenter's timeout fires before a station result arrives, onConnectTimeout
        // reports failure.
        presenter.startTimeout();
    }
    @Override
    protected void autoLoginByToken() {
        // Besides the inherited login step, this sets the title and starts the spinner, so it must
        // run after setContentView.
        super.autoLoginByToken();
        loadingIv = findViewById(R.id.loading_iv);
        titleText.setText(R.string.Connecting_to_WiFi_);
        presenter.spinImage(loadingIv);
    }
    @Override
    public int getBabyId() {
        // babyBean is filled in onResume; before that it is null.
        return babyBean.realmGet$babyid();
    }

    @Override
    public BabyBean getBaby() {
        return babyBean;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume because bindBaseStation and getBaby read it later.
        babyBean = presenter.getBabyBean();
        Log.e(logTag,"connType:"+connType);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result of the UpdatenRFActivity started by launchUpdateActivity, with request
        // code 2514 and result code 32185, is handled; a null intent returns without finishing.
        if ((requestCode == 2514) && (resultCode == 32185)){
            if (data == null) {
                return;
            }
            data.getBooleanExtra("UpdatenRFActivity.SUCCESS_EXTRA", false);
            isDfuTracker = data.getBooleanExtra("UpdatenRFActivity.IS_DFU_TRACKER_EXTRA", false);
            isDfuBStation = data.getBooleanExtra("UpdatenRFActivity.IS_DFU_BSTATION_EXTRA", false);

            // The page is always opened as a success here; the DFU flags are only stored for a
            // later launchUpdateActivity.
            Intent intent = new Intent(this, SetupWiFiResultActivity.class);
            intent.putExtra("ConnectingActivity.WIFI_SSID_EXTRA", wifiSsid);
            intent.putExtra("WiFiResultActivity.EXTRA_CONNECT_SUCCESS", true);
            Logger.error(logTag, "The update result is called back to ConnectingActivity\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
            // When started from a fragment, the result goes back to the caller with code 3891
            // instead of opening the result page; the activity finishes either way.
            if (isFragmentConn) {
                setResult(3891, intent);
            } else {
                startActivity(intent);
            }
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        presenter.closeRepo();
        Logger.error(logTag,"Activity closed onDestroy()");
        unregisterReceiver(bleReceiver);
        // Clearing the listener and pending callbacks stops a late firmware push or the 15-second
        // redirect from acting on a destroyed activity.
        SocketManager.setFirmwareListener(null);
        redirectHandler.removeCallbacksAndMessages(null);
        // Only still set if the download callback has not yet unbound the service, so
        // unbindService runs at most once.
        if (downloadConnection != null) {
            unbindService(downloadConnection);
            downloadConnection = null;
        }
        super.onDestroy();
    }

    BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.spark.halo.sleepsure.ui.connect.bleservice.PairBSService.ACTION_GATT_AVAILABLE".equals(action)) {
                ArrayList<Integer> list =intent.getIntegerArrayListExtra("PairBSService.LIST_DATA_EXTRA");
                Logger.info(logTag,"List is: "+ list);
                if(list == null){return;}

                // station connect result: status byte followed by the six bytes of the station id
                if ((list.size() == 9)&&list.get(0) == 0xDD &&list.get(1) == 0x10){
                    // A connect result that arrives before the 0xDD,0x04 list plus its two-second
                    // wait has set sendFinished is dropped, and the timeout stays running.
                    if (sendFinished==false){
                        Logger.debug(logTag,"SSID\u8fd8\u6ca1\u53d1\u9001\u5b8c\u6210\u5373\u6536\u5230\u57fa\u7ad9\u6210\u529f\u7684\u8fd4\u56de\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff1a" + sendFinished);
                        return;
                    }
                    Intent finishIntent = new Intent("com.spark.halo.sleepsure.ui.connect_step.ConnectStepActivity.FINISH_THIS_ACTIVITY");
                    finishIntent.setPackage(getPackageName());
                    sendBroadcast(finishIntent);
                    // The static flag is set before the status is checked, so it is set whatever
                    // the status byte says.
                    PairBSService.connectHandled=true;

                    if(list.get(2)==1){
                        Logger.info(logTag,"Station connect success!");
                        // Each of the six id bytes becomes two lowercase hex digits; for example
                        // 0x0A,0xB1,0x02,0xC3,0x44,0x5F gives "0ab102c3445f".
                        deviceId =
                                toHexByte(list.get(3)) +
                                        toHexByte(list.get(4)) +
                                        toHexByte(list.get(5)) +
                                        toHexByte(list.get(6)) +
                                        toHexByte(list.get(7)) +
                                        toHexByte(list.get(8));

                        // The timeout is cancelled before binding so onConnectTimeout cannot
                        // report failure while the bind request is running.
                        presenter.cancelTimeout();
                        presenter.bindStation(deviceId);
                        Intent intent2 = new Intent(ConnectingBLEActivity.this, PairBSService.class);
                        stopService(intent2);
                    }else{
                        // Any status other than 1 stops pairing and shows failure; deviceId is
                        // still null here unless an earlier success set it.
                        Intent intent2 = new Intent(ConnectingBLEActivity.this, PairBSService.class);
                        stopService(intent2);
                        if(list.get(2)==0){
                            //收到基站上报的错误的配网密码提示信息
                            Logger.info(logTag, "The network password is wrong! disconnect ble connection");

                            Logger.info(logTag,"Station connect fail!");
                            showConnectResult(false, deviceId);
                        }else {
                            Logger.info(logTag,"Station connect fail!");
                            showConnectResult(false, deviceId);
                        }
                    }
                }else if((list.size() ==2)&&(list.get(0) == 0xDD)&&(list.get(1) == 0x04)){
                    // The two-second wait runs on a new single thread so the main thread is not
                    // blocked; shutdown still lets the queued task finish.
                    ExecutorService sendExecutor = Executors.newSingleThreadExecutor();
                    sendExecutor.execute(this::waitForSendFinish);
                    sendExecutor.shutdown();
                }else if((list.size() ==3)&&(list.get(0) == 0xDD)&&(list.get(1) == 0x0C)){
                    // Codes 2, 3 and 4 are ignored until sendFinished is set; any other code opens
                    // the dialog at once.
                    int errorCode = list.get(2);
                    if(errorCode==2||errorCode==3||errorCode==4){
                        Logger.debug(logTag,"\u63a5\u6536\u5230\u57fa\u7ad9\u8fd4\u56de\u7684\u914d\u7f51\u9519\u8bef\u7684\u4fe1\u606f\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff1a" + sendFinished);
                        if (sendFinished==false){
                            return;
                        }
                    }
                    Intent intent2 = new Intent(ConnectingBLEActivity.this, WifiPwIncorrectDialog.class);
                    intent2.putExtra("ErrorCode", errorCode);
                    startActivity(intent2);
                    // Result code 980 tells the caller the flow ended in the Wi-Fi error dialog.
                    ConnectingBLEActivity.this.setResult(980);
                    finish();
                }
            }
        }
        // Runs on the executor thread; if interrupted, sendFinished stays false and later connect
        // results keep being dropped.
        private void waitForSendFinish() {
            try {
                Thread.sleep(2000);
                sendFinished=true;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Keeps the low byte as two hex digits: 5 gives "05", 0 gives "00", and -1 gives "ffffffff",
     * cut to "ff".
     */
    public String toHexByte(int byteData){
        String hex = Integer.toHexString(byteData);
        if(hex.length()==1){
            hex = "0"+ hex;
        }else if(hex.length()>2){
            hex = hex.substring(hex.length()-2);
        }
        return hex.toLowerCase();
    }

    /**
     * Bound to the main looper so work reported from the download service runs on the UI thread;
     * any message, whatever its status, clears downloadInProgress and moves on to bindBaseStation.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            downloadInProgress = false;
            Logger.info(logTag, "The download of the zip file is successful, prompting the user to upgrade......");
            bindBaseStation();
        }
    };

    /**
     * Created while the activity is built on the main thread; it holds the 15-second
     * successRedirect so handleDownloadAddresses and onDestroy can cancel it.
     */
    Handler redirectHandler = new Handler();
    /**
     * Volatile because waitForSendFinish writes it on a worker thread and bleReceiver reads it on
     * the main thread.
     */
    volatile boolean sendFinished;
    boolean downloadInProgress;

    /**
     * Fallback used when no firmware push comes or none needs an update; it stops pairing and
     * reports success the same way onActivityResult does.
     */
    Runnable successRedirect = new Runnable() {
        @Override
        public void run() {
            Intent intent2 = new Intent(ConnectingBLEActivity.this, PairBSService.class);
            stopService(intent2);
            Logger.info(logTag, "If you do not receive the update push of the base station and tracker for more than 15 seconds, you will be redirected to the network distribution success page");

            Intent intent = new Intent(ConnectingBLEActivity.this, SetupWiFiResultActivity.class);
            intent.putExtra("ConnectingActivity.WIFI_SSID_EXTRA", wifiSsid);
            intent.putExtra("WiFiResultActivity.EXTRA_CONNECT_SUCCESS", true);
            if (isFragmentConn) {
                setResult(3891, intent);
            } else {
                startActivity(intent);
            }
            finish();
        }
    };

    @Override
    public void onConnectTimeout() {
        // Posted to the UI thread because the presenter's timeout may fire on another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showConnectResult(false, deviceId);
            }
        });
    }

    @Override
    public void showConnectResult(boolean success, String deviceId) {
        if (success) {
            // The listener and the 15-second redirect race: whichever acts first wins, because
            // handleDownloadAddresses removes the redirect and the redirect finishes the activity.
            SocketManager.setFirmwareListener((upTracker, upBStation, oldTV, newTV, oldBV, newBV, trackerZipUrl, bStationZipUrl, tAddress, bAddress) ->
                    handleDownloadAddresses(upTracker, upBStation, oldTV, newTV, oldBV, newBV, trackerZipUrl, bStationZipUrl, tAddress, bAddress));
            redirectHandler.postDelayed(successRedirect, 15000);
        } else {
            Intent intent = new Intent(this, SetupWiFiResultActivity.class);
            intent.putExtra("ConnectingActivity.WIFI_SSID_EXTRA", wifiSsid);
            intent.putExtra("WiFiResultActivity.EXTRA_CONNECT_SUCCESS", success);
            if (isFragmentConn) {
                setResult(3891, intent);
            } else {
                startActivity(intent);
            }
            finish();
        }
    }

    private void handleDownloadAddresses(boolean upTracker, boolean upBStation, String oldTV, String newTV, String oldBV, String newBV,
                                         String trackerZipUrl, String bStationZipUrl, String tAddress, String bAddress) {
        // Cancelling the redirect and removing the listener means only the first firmware push is
        // handled.
        redirectHandler.removeCallbacksAndMessages(null);
        SocketManager.setFirmwareListener(null);
        // Stored for launchUpdateActivity, which runs after the download and the unbind delay.
        trackerAddress = tAddress;
        bstationAddress = bAddress;
        if (!upTracker && !upBStation) {
            // Posted rather than run directly, so the redirect happens after the listener callback
            // returns.
            redirectHandler.post(successRedirect);
            return;
        }
        startDownload(upTracker, upBStation, oldTV, newTV, oldBV, newBV, trackerZipUrl, bStationZipUrl);
    }

    /**
     * Filled by startDownload and onActivityResult and passed as extras to UpdatenRFActivity.
     */
    protected boolean updateTracker;
    protected boolean updateBStation;
    protected String trackerAddress;
    protected String bstationAddress;
    protected boolean isDfuTracker;
    protected boolean isDfuBStation;

    protected void startDownload(boolean upTracker, boolean upBStation, String oldTV, String newTV, String oldBV, String newBV, String trackerZipUrl, String bStationZipUrl) {
        if (!upTracker && !upBStation) {
            return;
        }
        // Blocks a second download while one is running; uiHandler clears the flag when the
        // service reports a result.
        if (downloadInProgress) {
            Logger.debug(logTag, "The download has already been created, no new delete and download operations will be performed");
            return;
        }
        downloadInProgress = true;

        // Old zip files are deleted before the new download so the update cannot pick up firmware
        // from an earlier run.
        AppFiles.refreshBackupNames();
        DownloadFileUtils.deleteOldZipFiles(this);
        updateTracker = upTracker;
        updateBStation = upBStation;

        bindDownloadService(upTracker, upBStation, oldTV, newTV, oldBV, newBV, trackerZipUrl, bStationZipUrl);
    }

    protected ServiceConnection downloadConnection;
    public void bindDownloadService(boolean upTracker, boolean upBStation, String oldTV, String newTV, String oldBV, String newBV, String trackerZipUrl, String bStationZipUrl) {
        downloadConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder iBinder) {
                DownloadZipService downloadZipService = ((DownloadZipService.LocalBinder) iBinder).getService();
                downloadZipService.setCallback(new DownloadListener() {
                    @Override
                    public void onResult(int statusCode, Object o) {
                        Message message = new Message();
                        message.what = 1;
                        uiHandler.sendMessage(message);
                        if (downloadConnection != null) {
                            unbindService(downloadConnection);
                            downloadConnection = null;
                        }
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        // The versions and zip URLs travel as extras on the bind intent; BIND_AUTO_CREATE creates
        // the service if it is not running.
        Intent service = new Intent(this, DownloadZipService.class);
        service.putExtra(DownloadZipService.UPDATE_TRACKER_EXTRA, upTracker);
        service.putExtra(DownloadZipService.UPDATE_BSTATION_EXTRA, upBStation);
        service.putExtra(DownloadZipService.TRACKER_VERSION_OLD_EXTRA, oldTV);
        service.putExtra(DownloadZipService.TRACKER_VERSION_NEW_EXTRA, newTV);
        service.putExtra(DownloadZipService.BSTATION_VERSION_OLD_EXTRA, oldBV);
        service.putExtra(DownloadZipService.BSTATION_VERSION_NEW_EXTRA, newBV);
        service.putExtra(DownloadZipService.TRACKER_ZIP_URL_EXTRA, trackerZipUrl);
        service.putExtra(DownloadZipService.BSTATION_ZIP_URL_EXTRA, bStationZipUrl);
        if (downloadConnection != null) {
            bindService(service, downloadConnection, Context.BIND_AUTO_CREATE);
        }
    }
    public void bindBaseStation() {
        // Needs babyBean from onResume; without it the flow stops with a toast and the activity
        // stays open.
        if (babyBean ==null) {
            showToast("data error");
            Logger.error(logTag,"babyBean：ababyBean=null");
            return;
        }
        String baseStation = babyBean.realmGet$basestation();

        // A stored station counts only if it is not null, not the text "null" and not empty; it is
        // unbound before the firmware update.
        if ((baseStation != null) && !baseStation.equals("null") && !baseStation.equals("")) {
            int babyId = babyBean.realmGet$babyid();
            presenter.unbindBaseStation(babyId, baseStation);
            presenter.cancelTimeout();
            // The update screen opens five seconds after the unbind request, once the timeout has
            // been cancelled so it cannot report failure meanwhile.
            new Handler().postDelayed(() -> launchUpdateActivity(), 5000);
        } else {
            showToast("no pairing basestation");
        }
    }
    @Override
    public String getDeviceMac() {
        // Returns the QR code extra, not a MAC read from the device.
        return qrCode;
    }

    private void launchUpdateActivity() {
        Intent intent = new Intent(this, UpdatenRFActivity.class);
        intent.putExtra("UpdatenRFActivity.UPDATE_TRACKER_EXTRA", updateTracker);
        intent.putExtra("UpdatenRFActivity.UPDATE_BSTATION_EXTRA", updateBStation);
        intent.putExtra("UpdatenRFActivity.TRACKER_ADDRESS_EXTRA", trackerAddress);
        intent.putExtra("UpdatenRFActivity.BSTATION_ADDRESS_EXTRA", bstationAddress);
        intent.putExtra("UpdatenRFActivity.IS_DFU_TRACKER_EXTRA", isDfuTracker);
        intent.putExtra("UpdatenRFActivity.IS_DFU_BSTATION_EXTRA", isDfuBStation);
        // Request code 2514 is the one onActivityResult matches to finish the flow.
        startActivityForResult(intent, 2514);
    }
}

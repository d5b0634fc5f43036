/*
 * Runs the BLE link to the sleep band on top of SleepBandManager. It maps stage codes to Bluetooth
 * profile states, picks a GATT service UUID per index, waits for bonding and then sends the 0xD0
 * handshake, and decodes each non-null incoming frame by its leading values. Replies to commands
 * store their values in inherited fields and call notifyResponse. Frames starting 208, 178 are
 * rebroadcast to the app and, when 20 long, parsed as sleep data. A non-exported receiver turns
 * app broadcasts into an alert command carrying the current clock or into a sync start, and
 * reconnects once bonding finishes. handshakeDone is shared between onConnectionReady's wait loop
 * and the handshake reply handler.
 */
package com.spark.halo.sleepsure.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.utils.DeviceTimeParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class BabyCheckerService_1 extends SleepBandManager {
    public static final UUID DEFAULT_SERVICE_UUID = UUID.fromString("00005301-0000-0041-4C50-574953450000");
    public static final UUID SERVICE_UUID_5302 = UUID.fromString("00005302-0000-0041-4C50-574953450000");
    public static final UUID SERVICE_UUID_5303 = UUID.fromString("00005303-0000-0041-4C50-574953450000");
    public static final UUID SERVICE_UUID_FFD0 = UUID.fromString("f000ffd0-0451-4000-b000-000000000000");
    public static final UUID SERVICE_UUID_FFD1 = UUID.fromString("f000ffd1-0451-4000-b000-000000000000");
    Vibrator vibrator;
    public static boolean sleepSummaryPending = false;
    public static boolean bondInProgress = false;
    public static boolean alertEnabled = false;
    public static boolean deviceConnected = false;
    MediaPlayer mediaPlayer;
    boolean stopRequested;
    Handler stopPollHandler = new Handler();
    Runnable stopPollTask = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (BabyCheckerService_1.this.stopRequested) {
                        BabyCheckerService_1.this.stopPollHandler.removeCallbacks(this);
                    }
                }
            }).start();
        }
    };
    /**
     * Acts on three of the five actions registered in createIntentFilter; PLAY_PAUSE and
     * GATT_DISCONNECTED also reach this method and fall through with no effect.
     */
    BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        @SuppressLint({"MissingPermission"})
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.spark.goodshine.b_connect.ble.BabyCheckerService_1.ACTION_SET_BABY_CHECKER_ALERT".equals(action)) {
                // A missing extra counts as disabled, which makes the last value of the command 0.
                final boolean enabled = intent.getBooleanExtra("BabyCheckerService_1.BABY_CHECKER_ALERT_STATE", false);
                // The command is built and sent on a new thread rather than inside onReceive.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Calendar cal = Calendar.getInstance();
                        // MONTH is zero-based, hence the +1, and % 100 keeps the year in the range
                        // 0 to 99.
                        int year = cal.get(Calendar.YEAR) % 100;
                        int month = cal.get(Calendar.MONTH) + 1;
                        int day = cal.get(Calendar.DAY_OF_MONTH);
                        int hour = cal.get(Calendar.HOUR_OF_DAY);
                        int minute = cal.get(Calendar.MINUTE);
                        int second = cal.get(Calendar.SECOND);
                        // Command layout, nine values: 214, 0, second, minute, hour, day, month,
                        // two-digit year, then 21 when enabled or 0 when disabled. For example a
                        // clock reading of 14:05:09 starts the list with 214, 0, 9, 5, 14.
                        ArrayList<Integer> cmd = new ArrayList<>();
                        cmd.add(214);
                        cmd.add(0);
                        cmd.add(Integer.valueOf(second));
                        cmd.add(Integer.valueOf(minute));
                        cmd.add(Integer.valueOf(hour));
                        cmd.add(Integer.valueOf(day));
                        cmd.add(Integer.valueOf(month));
                        cmd.add(Integer.valueOf(year));
                        if (enabled) {
                            cmd.add(21);
                        } else {
                            cmd.add(0);
                        }
                        BabyCheckerService_1.this.sendData(TAG, cmd, false);
                    }
                }).start();
            } else if ("com.spark.goodshine.b_connect.ble.BabyCheckerService_1.ACTION_GET_SLEEP_SUMMARY_DATA".equals(action)) {
                BabyCheckerService_1.this.startSync();
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // Looks up this service's own stored address rather than reading the device from
                // the intent, so a bond change of any device is answered with the state of this
                // one.
                BluetoothDevice remoteDevice = BabyCheckerService_1.this.bluetoothAdapter.getRemoteDevice(BabyCheckerService_1.this.deviceAddress);
                if (remoteDevice == null) {
                    return;
                }
                switch (remoteDevice.getBondState()) {
                    // BOND_NONE is reported as connection state -1. BOND_BONDING is only logged.
                    case BluetoothDevice.BOND_NONE:
                        Log.d(BaseBleProtocol.TAG, "取消配对");
                        BabyCheckerService_1.this.notifyStateListeners(-1, 1);
                        return;
                    case BluetoothDevice.BOND_BONDING:
                        Log.d(BaseBleProtocol.TAG, "正在配对......");
                        return;
                    // Connect again now that the bond exists.
                    case BluetoothDevice.BOND_BONDED:
                        Log.d(BaseBleProtocol.TAG, "完成配对");
                        BabyCheckerService_1.this.connect(BabyCheckerService_1.this.deviceAddress);
                        return;
                    default:
                        return;
                }
            }
        }
    };
    /**
     * Cleared in onConnectionReady and onDestroy and set when the handshake reply arrives; a true
     * value ends the bond wait loop early.
     */
    boolean handshakeDone = false;
    /**
     * Written only by setAutoReconnect and shutdown in this class.
     */
    boolean autoReconnect;
    /**
     * Expects msg.obj to be a MediaPlayer; any other object makes the cast throw
     * ClassCastException.
     */
    Handler mediaStopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ((MediaPlayer) msg.obj).stop();
        }
    };
    Runnable stopMediaTask = new Runnable() {
        @Override
        public void run() {
            BabyCheckerService_1.this.stopMediaPlayer();
        }
    };

    @Override
    public void notifyStage(int state) {
        // Stage codes 16, 17 and 18 become CONNECTING, DISCONNECTED and CONNECTED. The static
        // connectionState is updated before listeners are told, and any other code changes
        // nothing.
        switch (state) {
            case 16:
                connectionState = BluetoothProfile.STATE_CONNECTING;
                Logger.error(TAG, "Connection State Connecting");
                notifyStateListeners(connectionState, 1);
                return;
            case 17:
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                Logger.error(TAG, "Connection State Disconnected");
                notifyStateListeners(connectionState, 1);
                return;
            case 18:
                connectionState = BluetoothProfile.STATE_CONNECTED;
                Logger.error(TAG, "Connection State Connected");
                notifyStateListeners(connectionState, 1);
                return;
            default:
                return;
        }
    }

    @Override
    public UUID getServiceUuid(int serviceIndex) {
        Logger.error(TAG, "getSrteviceUUID: " + serviceIndex);
        // Indexes 33 to 36 pick the alternate services. Any other index, including 0 or a negative
        // one, falls back to DEFAULT_SERVICE_UUID.
        switch (serviceIndex) {
            case 33:
                return SERVICE_UUID_5302;
            case 34:
                return SERVICE_UUID_5303;
            case 35:
                return SERVICE_UUID_FFD0;
            case 36:
                return SERVICE_UUID_FFD1;
            default:
                return DEFAULT_SERVICE_UUID;
        }
    }

    /**
     * Pauses 1 s, then returns without sending anything on API 31+ when BLUETOOTH_CONNECT is not
     * granted.
     */
    @Override
    public void onConnectionReady() {
        sleep(1000);
        this.handshakeDone = false;
        // Fetched before the permission check but used only after it.
        BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(this.deviceAddress);
        if (Build.VERSION.SDK_INT > 30 && ActivityCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
            Logger.info(TAG, "sendDataFirst 没有蓝牙权限！！！");
            return;
        }
        // Wait up to 30 s for the device to be bonded before sending the handshake
        int timeOutTimers = 0;
        while (true) {
            if (this.handshakeDone || device.getBondState() == BluetoothDevice.BOND_BONDED) {
                break;
            }
            Logger.info(TAG, "设备未配对！");
            sleep(1000);
            timeOutTimers++;
            if (timeOutTimers == 30) {
                Logger.info(TAG, "设备未配对，等待超过30s，返回！");
                break;
            }
        }
        // Sent after any exit from the loop, including the 30 s timeout, so an unbonded device
        // still receives the handshake.
        sendData(TAG, buildCommand(208, new int[]{208}), true);
    }

    @Override
    public void onValueUpdated(ArrayList<Integer> list) {
    }

    @Override
    public void onValueReceived(ArrayList<Integer> list) {
        // A null frame is ignored. An empty one is still logged and then matches no branch.
        if (list == null) {
            return;
        }
        int listSize = list.size();
        byte[] b = new byte[listSize];
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < listSize; i++) {
            b[i] = (byte) list.get(i).intValue();
            s.append("0x" + Integer.toHexString(list.get(i).intValue()) + ",");
        }
        // Each value is logged in lowercase hex, so 208 and 178 become 0xd0,0xb2, followed by the
        // size and describeCommand's text.
        s.append("(size:" + listSize + "),(" + describeCommand(list) + ")");
        Logger.info(TAG, "recive data:" + s);
        // Reply to the 0xD0 handshake: D0 D0 06 05 04 03 02 01
        if (list.size() >= 8 && list.get(0).intValue() == 208 && list.get(1).intValue() == 208 && list.get(2).intValue() == 6 && list.get(3).intValue() == 5 && list.get(4).intValue() == 4 && list.get(5).intValue() == 3 && list.get(6).intValue() == 2 && list.get(7).intValue() == 1) {
            // Setting the flag also ends onConnectionReady's bond wait loop if it is still
            // running.
            this.handshakeDone = true;
            notifyResponse();
        } else if (list.size() <= 2 || list.get(0).intValue() != 208 || list.get(1).intValue() != 178) {
            if (list.size() >= 4 && list.get(0).intValue() == 208 && list.get(1).intValue() == 165 && list.get(2).intValue() == 241 && list.get(3).intValue() == 173) {
                if (this.calibrationCallback != null) {
                    this.calibrationCallback.calibrate(true);
                }
            } else if (list.size() == 10 && list.get(0).intValue() == 208 && list.get(1).intValue() == 166 && list.get(2).intValue() == 241 && list.get(3).intValue() == 170) {
                // Six fragment counts, one value each, taken from positions 4 to 9 in the order
                // heart rate, temperature, position, sleep, activity, alert.
                this.heartRateFragmentCount = list.get(4).intValue();
                this.tempFragmentCount = list.get(5).intValue();
                this.positionFragmentCount = list.get(6).intValue();
                this.sleepFragmentCount = list.get(7).intValue();
                this.activityFragmentCount = list.get(8).intValue();
                this.alertFragmentCount = list.get(9).intValue();
                notifyResponse();
            } else if (list.size() == 14 && list.get(0).intValue() == 106) {
                // Little-endian 16-bit count with position 13 high and 12 low. For example, 1 and
                // 44 give 256 + 44 = 300.
                this.sleepRecordCount = (list.get(13).intValue() << 8) + list.get(12).intValue();
                List<?> dateTimes = DeviceTimeParser.parseDateTimes(list);
                this.deviceId = (String) dateTimes.get(0);
                notifyResponse();
            } else if (list.size() == 20 && list.get(0).intValue() == 107) {
                notifyResponse();
            } else if (list.size() == 9 && list.get(0).intValue() == 108) {
                // The list is cleared first, so heartRateList holds only this reply's four values
                // from positions 5 to 8.
                this.deviceName = DeviceTimeParser.parseDate(list, 2, 3, 4);
                this.heartRateList.clear();
                this.heartRateList.add(list.get(5));
                this.heartRateList.add(list.get(6));
                this.heartRateList.add(list.get(7));
                this.heartRateList.add(list.get(8));
                notifyResponse();
            } else if (list.size() == 20 && list.get(0).intValue() == 109) {
                notifyResponse();
            } else if (list.size() == 6 && list.get(0).intValue() == 110) {
                this.deviceModel = DeviceTimeParser.parseDate(list, 2, 3, 4);
                this.positionList.clear();
                this.positionList.add(list.get(5));
                this.positionList.add(list.get(5));
                this.tempRecordCount = list.get(5).intValue();
                notifyResponse();
            } else if (list.size() == 20 && list.get(0).intValue() == 111) {
                notifyResponse();
            } else if (list.size() == 6 && list.get(0).intValue() == 112) {
                this.deviceMac = DeviceTimeParser.parseDate(list, 2, 3, 4);
                this.positionRecordCount = list.get(5).intValue();
                notifyResponse();
            } else if (list.size() == 20 && list.get(0).intValue() == 113) {
                notifyResponse();
            } else if (list.size() == 7 && list.get(0).intValue() == 114) {
                this.deviceSerial = DeviceTimeParser.parseDate(list, 2, 3, 4);
                this.alertList.clear();
                this.alertList.add(list.get(5));
                this.alertList.add(list.get(6));
                this.activityRecordCount = list.get(6).intValue();
                notifyResponse();
            } else if (list.size() == 20 && list.get(0).intValue() == 115) {
                notifyResponse();
            } else if (list.size() == 6 && list.get(0).intValue() == 116) {
                this.deviceVersion = DeviceTimeParser.parseDate(list, 2, 3, 4);
                this.alertRecordCount = list.get(5).intValue();
                notifyResponse();
            } else if (list.size() == 20 && list.get(0).intValue() == 117) {
                notifyResponse();
            } else if (list.size() == 2 && list.get(0).intValue() == 208 && list.get(1).intValue() == 164) {
                Log.e(TAG, "error:" + list.toString());
                notifyResponse();
            } else if (list.size() == 4 && list.get(0).intValue() == 208 && list.get(1).intValue() == 165 && list.get(2).intValue() == 214) {
                int status = list.get(3).intValue();
            }
        } else {
            // The broadcast goes out before parsing, so receivers get every 208, 178 frame of
            // three or more values, even those that handleSleepDataFrame ignores.
            Intent intentBroadcast = new Intent("com.spark.goodshine.b_connect.ble.BabyCheckerService_1.ACTION_BABYCHECKER_DATA");
            intentBroadcast.putIntegerArrayListExtra("BabyCheckerService_1.BABYCHECKER_LISTDATA", list);
            sendBroadcast(intentBroadcast);
            // A parse failure is logged and swallowed, so later frames are still handled.
            try {
                handleSleepDataFrame(list);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Parses only frames of exactly 20 values, and only while logged in. Each frame clears
     * everything pending on callbackHandler and rearms disconnectTrackerTask, so it fires 5 s after the last
     * frame of a burst.
     */
    private void handleSleepDataFrame(ArrayList<Integer> list) {
        if (list.size() == 1) {
            return;
        }
        if (list.size() != 20) {
            return;
        }
        // When not logged in, the frame is dropped and disconnectTrackerTask is neither cancelled
        // nor rearmed.
        if (MyApplication.isLoggedIn) {
            this.callbackHandler.removeCallbacksAndMessages(null);
            parseSleepData(list);
            this.callbackHandler.postDelayed(this.disconnectTrackerTask, 5000L);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // RECEIVER_NOT_EXPORTED shuts out broadcasts from other apps, while system broadcasts such
        // as ACTION_BOND_STATE_CHANGED still arrive.
        ContextCompat.registerReceiver(this, this.actionReceiver, createIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        // The same file and mode ControlConnService reads.
        this.prefs = getSharedPreferences("com.spark.halo.sleepsure.MainActivity.SHARE_PRE_STR", Context.MODE_MULTI_PROCESS);
        this.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Created once here and released in onDestroy; stopMediaPlayer acts on this instance
        // between the two.
        this.mediaPlayer = new MediaPlayer();
    }

    private void stopMediaPlayer() {
        this.mediaPlayer.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.error(TAG, "onDestroy()");
        // Pending tasks are removed before release, so stopMediaTask cannot call stop on a
        // released player.
        this.stopPollHandler.removeCallbacks(this.stopPollTask);
        this.mediaStopHandler.removeCallbacks(this.stopMediaTask);
        this.mediaPlayer.release();
        // Pairs with the registration in onCreate.
        unregisterReceiver(this.actionReceiver);
        this.handshakeDone = false;
    }

    @Override
    public String getServiceName() {
        return "BabyCheckerService_1";
    }

    @Override
    public Binder getBinder() {
        // Each call returns a new LocalBinder, and every one of them hands back this same service
        // instance.
        return new LocalBinder();
    }

    /**
     * Gives in-process clients the service object itself after binding.
     */
    public class LocalBinder extends Binder {
        public LocalBinder() {
        }

        public BabyCheckerService_1 getService() {
            return BabyCheckerService_1.this;
        }
    }

    private IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.spark.goodshine.b_connect.ble.BabyCheckerService_1.ACTION_BABYCHECKER_PLAY_PAUSE");
        intentFilter.addAction("com.spark.goodshine.b_connect.ble.BabyCheckerService_1.ACTION_SET_BABY_CHECKER_ALERT");
        intentFilter.addAction("com.spark.goodshine.b_connect.ble.BabyCheckerService_1.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.spark.goodshine.b_connect.ble.BabyCheckerService_1.ACTION_GET_SLEEP_SUMMARY_DATA");
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        return intentFilter;
    }

    public void setAutoReconnect(boolean enabled) {
        this.autoReconnect = enabled;
    }

    public void shutdown() {
        super.disconnect();
        this.autoReconnect = true;
        stopSelf();
    }
}

/*
 * Runs one Bluetooth LE connection as an Android Service; subclasses supply names, UUIDs, stage
 * handling and frame output. onStartCommand takes the device address from the intent, connects and
 * starts a reconnect loop. The loop reruns every 15 to 45 seconds until it sees the shared
 * connectionState as connected. The GATT callback drives the rest of the connection: on connect it
 * discovers services, then enables notifications, starts per-second RSSI polling and calls
 * onConnectionReady. Every received characteristic value becomes a list of unsigned byte values
 * passed to sendFrame. reconnectHandler exists only after onStartCommand has run with a non-null
 * intent.
 */
package com.spark.halo.sleepsure.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.utils.socket.SocketManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

abstract public class BleListeners extends Service implements BleDeviceHost {
    protected int rssi;
    /**
     * Base delay for randomizedDelay, which turns it into a wait of 15000 to 44999 ms.
     */
    private final int reconnectDelayMs = 15_000;
    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor; setupNotifications writes
     * ENABLE_NOTIFICATION_VALUE to it so the device starts sending notifications.
     */
    public static String descriptorUuid = "00002902-0000-1000-8000-00805f9b34fb";


    protected SharedPreferences prefs;
    /**
     * Static, so it is shared by every instance; reconnectRunnable decides on it and closeGatt
     * resets it to STATE_DISCONNECTED.
     */
    public static int connectionState;
    TimerTask rssiTask;
    Timer rssiTimer;
    /**
     * Read when the link drops: true closes GATT and stops the service, false starts a retry.
     * onStartCommand clears it.
     */
    public boolean userDisconnect = false;
    BluetoothManager bluetoothManager;
    BluetoothAdapter bluetoothAdapter;
    public BluetoothGatt bluetoothGatt;

    /**
     * Last address given to connect; reconnect and the tracker disconnect call reuse it.
     */
    String deviceAddress;
    String pendingAddress;
    Handler serviceHandler;

    /**
     * notifyStateListeners iterates over a copy of this list.
     */
    protected ArrayList<SleepBandManager.ConnectStateListener> stateListeners = new ArrayList<>();
    private ArrayList<BabyCheckerListener> rssiListeners = new ArrayList<>();

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);


            // Branches are tested in order, so the status 133 case is reached only when newState
            // is neither connected nor disconnected.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Logger.verbose(getServiceName() + "_BaseConn", "---Connected to GATT server.   status" + status + "   newState:" + newState);
                // Discovery runs on the bluetoothGatt field, not the gatt argument; its result
                // arrives in onServicesDiscovered.
                Logger.verbose(getServiceName(), "---Attempting to start service discovery:" + bluetoothGatt.discoverServices());
                notifyStage(16);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.verbose(getServiceName() + "_BaseConn", "----disconnected from GATT server.      isUserDisconnect：" + userDisconnect);
                // Drops everything queued on this handler, including a pending disconnectTrackerTask.
                callbackHandler.removeCallbacksAndMessages(null);
                notifyStage(17);
                // Cancelled before any new post so that at most one reconnectRunnable is pending.
                reconnectHandler.removeCallbacks(reconnectRunnable);
                if (userDisconnect) {
                    closeGatt();
                    stopSelf();
                } else {

                    if (MyApplication.isLoggedIn) {
                        SocketManager.disconnectTracker(deviceAddress);
                    }
                    // A link drop the user did not request gets a fixed 2 s retry instead of the
                    // randomized delay.
                    reconnectHandler.postDelayed(reconnectRunnable, 2000);
                }
                // RSSI polling stops on every disconnect, whichever branch ran above.
                if (rssiTask != null) {
                    rssiTask.cancel();
                }
                if (rssiTimer != null) {
                    rssiTimer.cancel();
                }

            } else if (status == 133) {
                // Drops the failed client first so the retry builds a new one in connect.
                closeGatt();
                reconnectHandler.postDelayed(reconnectRunnable, randomizedDelay(reconnectDelayMs));
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.verbose(getServiceName() + "_BaseConn", "onServicesDiscovered.");
                // If the required service or characteristic is missing, disconnect reports
                // asynchronously. With userDisconnect still false, that leads to the reconnect
                // branch above.
                if (!setupNotifications(gatt)) {
                    Logger.error(getServiceName() + "_BaseConn", "Device is not supported");
                    disconnect();
                    return;
                }
                Logger.error(getServiceName() + "_BaseConn", "设备已配对，发送 sendDataFirst ！！！");
                MainActivity.loadingData = true;
                Log.e(getServiceName(), "onServicesDiscovered() loadingData:" + MainActivity.loadingData);
                MainActivity.realtimeData = null;
                // onConnectionReady runs on its own thread rather than the GATT callback thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        onConnectionReady();
                    }
                }).start();
                if (!MyApplication.isLoggedIn) {
                    SocketManager.errorType = 0;
                    SocketManager.attemptCount = 0;
                    SocketManager.retryCount = 0;

                }

                notifyStage(18);
                // Polls RSSI once a second after a 1 s start; each result is stored by
                // onReadRemoteRssi. disconnect and the disconnected branch cancel this task and
                // timer.
                rssiTask = new TimerTask() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void run() {
                        if (bluetoothGatt != null) {
                            bluetoothGatt.readRemoteRssi();
                        }
                    }
                };
                rssiTimer = new Timer();
                rssiTimer.schedule(rssiTask, 1000, 1000);
            } else {
                Logger.error(getServiceName() + "_BaseConn", "onServicesDiscovered received:" + status);
                scheduleReconnect();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // Explicit reads and notifications (below) follow the same path: stage 19, then
            // dispatchCharacteristic.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                //收到数据————处理数据
                notifyStage(19);
                dispatchCharacteristic(characteristic);
                Log.v(getServiceName() + "_BaseConn", "----onCharacteristicRead GATT_SUCCESS.");
            } else {
                Log.e(getServiceName() + "_BaseConn", "onCharacteristicRead received:" + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Log.v(getServiceName() + "_BaseConn", "onCharacteristicChanged.");
            notifyStage(19);
            dispatchCharacteristic(characteristic);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            Log.e(getServiceName(), "Ble rssi：" + rssi + "   trackerRSSIListners:" + rssiListeners.size());
            // Keeps only the latest reading; the registered rssiListeners are counted in the log
            // but not called.
            BleListeners.this.rssi = rssi;

        }
    };

    Handler callbackHandler = new Handler();
    Runnable disconnectTrackerTask = new Runnable() {
        @Override
        public void run() {

            SocketManager.disconnectTracker(deviceAddress);

        }
    };
    Handler reconnectHandler;
    /**
     * Removes its own pending copy, then reposts itself after each attempt. It stops only when
     * connectionState is connected or its callbacks are removed. While connecting it retries
     * connect, which reuses an open client for the same address; otherwise reconnect rebuilds the
     * client.
     */
    Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            reconnectHandler.removeCallbacks(reconnectRunnable);
            if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                return;
            }
            if (connectionState == BluetoothProfile.STATE_CONNECTING) {
                connect(deviceAddress);
                reconnectHandler.postDelayed(reconnectRunnable, randomizedDelay(reconnectDelayMs));
                return;
            }
            reconnect();
            reconnectHandler.postDelayed(reconnectRunnable, randomizedDelay(reconnectDelayMs));

        }
    };

    /**
     * Fetches the manager once but reads the adapter again on each call. It returns false if
     * either is unavailable, and connect refuses to run while the adapter is null.
     */
    public boolean initialize() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(getServiceName() + "_BaseConn", "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(getServiceName() + "_BaseConn", "Unable to obtain a BluetoothAdapter;");
            return false;
        }

        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    @SuppressLint("MissingPermission")
    public void disconnect() {
        // No-op when nothing was ever connected; RSSI polling is cancelled before the asynchronous
        // disconnect.
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(getServiceName() + "_BaseConn", "BluetoothAdapter not initialized.");
            return;
        }
        if (rssiTask != null) {
            rssiTask.cancel();
        }
        if (rssiTimer != null) {
            rssiTimer.cancel();
        }

        bluetoothGatt.disconnect();
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    @SuppressLint("MissingPermission")
    public void closeGatt() {
        // Safe to call repeatedly. Clearing the field makes the next connect open a new client
        // instead of reusing this one.
        if (bluetoothGatt == null) return;
        try {
            bluetoothGatt.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        bluetoothGatt = null;
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     *
     * @return Return true if the connection is initiated successfully. The connection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public boolean connect(String address) {
        // Failures are reported to the state listeners before returning false: -1 when the
        // adapter, address or device is missing, and the current connectionState when the
        // permission is absent or reuse fails.
        if (bluetoothAdapter == null || address == null) {
            Logger.warn(getServiceName() + "_BaseConn", "BluetoothAdapter not initialized or unspecified address.");
            Logger.warn(getServiceName() + "_BaseConn", "mBluetoothAdapter=" + bluetoothAdapter);
            Logger.warn(getServiceName() + "_BaseConn", "address=" + address);
            notifyStateListeners(-1, 1);
            return false;
        }
        // From API 31 (Android 12) BLUETOOTH_CONNECT is a runtime permission, so it is checked
        // before any GATT call.
        if (Build.VERSION.SDK_INT > 30 && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Logger.info(getServiceName(), "connect 没有蓝牙权限！！！");
            notifyStateListeners(connectionState, 1);
            return false;
        }
        // Previously connected device.  Try to reconnect.
        if (deviceAddress != null && address.equals(deviceAddress) && bluetoothGatt != null) {
            Logger.debug(getServiceName() + "_BaseConn", "Trying to use an existing mBluetoothGatt for connection.");
            // A successful reuse also reports the current connectionState and returns true; the
            // outcome arrives through the callback.
            if (bluetoothGatt.connect()) {
                notifyStateListeners(connectionState, 1);
                return true;
            } else {
                notifyStateListeners(connectionState, 1);
                return false;
            }
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Logger.warn(getServiceName() + "_BaseConn", "Device not found.Unable to connect.");
            notifyStateListeners(-1, 1);
            return false;
        }

        int currentBondState = device.getBondState();
        // An unbonded device only starts bonding and returns false. A later reconnectRunnable tick
        // calls connect again and, once bonded, reaches connectGatt.
        if (currentBondState != BluetoothDevice.BOND_BONDED) {
            // Bond first
            device.createBond();
            pendingAddress = address;  // Save the address
            deviceAddress = address;
            Logger.warn(getServiceName() + "_BaseConn", "未配对设备，需要先配对设备后再重连");
            return false;
        }
        // Connect directly to the GATT server on the device
        closeGatt();
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        Logger.debug(getServiceName() + "_BaseConn", "Trying to create a new connection");
        deviceAddress = address;
        return true;
    }


    /**
     * Reads each byte as unsigned, so the bytes 0xFF 0x01 become [255, 1] before sendFrame
     * receives them.
     */
    private void dispatchCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] rawValues = characteristic.getValue();
        ArrayList<Integer> integerArrayList = new ArrayList<>();
        for (int index = 0; index < rawValues.length; index++) {
            int intValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, index);
            integerArrayList.add(intValue);
        }
        sendFrame(integerArrayList);

    }


    /**
     * This class passes 16 on connect, 17 on disconnect, 18 once notifications and polling are set
     * up, and 19 for each received value.
     */
    abstract void notifyStage(int status);


    @Override
    public void onCreate() {
        super.onCreate();
        Logger.verbose(getServiceName() + "_BaseConn", "onCreate()");
        if (!initialize()) {
            Log.e(getServiceName() + "_BaseConn", "BLE initialize error!!!");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.verbose(getServiceName() + "_BaseConn", "onStartCommand() : mConnectionState=" + connectionState + "    intent=" + intent);
        // Acts only when not connected and the intent is non-null. It creates fresh handlers on
        // the calling thread, connects, then arms the reconnect loop as a watchdog even if connect
        // succeeded.
        if (connectionState != BluetoothProfile.STATE_CONNECTED) {
            if (intent != null) {
                serviceHandler = new Handler();
                reconnectHandler = new Handler();
                userDisconnect = false;
                String address = intent.getStringExtra("com.spark.halo.sleepsure.MainActivity.DEVICE_ADDRESS_EXTRA_1");

                connect(address);
                reconnectHandler.postDelayed(reconnectRunnable, randomizedDelay(reconnectDelayMs));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // Return Binder Object Containing our Public Interface
    @Override
    public IBinder onBind(Intent intent) {
        Logger.verbose(getServiceName() + "_BaseConn", "onBind()");
        return getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.verbose(getServiceName() + "_BaseConn", "onUnbind()");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() { // Let's Make Sure Server & Connection are Closed
        // Stops the reconnect loop before disconnecting and closing, so no retry can be posted
        // during teardown.
        if (reconnectHandler != null) {
            reconnectHandler.removeCallbacks(reconnectRunnable);
        }
        callbackHandler.removeCallbacksAndMessages(disconnectTrackerTask);
        disconnect();
        closeGatt();
        Logger.verbose(getServiceName() + "_BaseConn", "onDestroy()");
        super.onDestroy();
    }

    /**
     * Returns false when the service or receive characteristic is missing or the permission is
     * absent. Otherwise it enables local notification and writes the configuration descriptor. The
     * result reflects only setCharacteristicNotification, not the asynchronous descriptor write.
     */
    protected boolean setupNotifications(BluetoothGatt gatt) {
        UUID serviceUid = getServiceUuid(32);
        BluetoothGattService service = gatt.getService(serviceUid);
        if (service == null) {
            return false;
        }
        UUID rxUuid = getServiceUuid(34);
        BluetoothGattCharacteristic rxChar = service.getCharacteristic(rxUuid);
        if (rxChar == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT > 30 && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Logger.info(getServiceName(), "isRequiredServiceSupported 没有蓝牙权限！！！");
            return false;
        }
        boolean result = gatt.setCharacteristicNotification(rxChar, true);

        UUID uuid = UUID.fromString(BleListeners.descriptorUuid);
        BluetoothGattDescriptor descriptor = rxChar.getDescriptor(uuid);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        bluetoothGatt.writeDescriptor(descriptor);
        return result;
    }

    protected void scheduleReconnect() {
        Log.e(getServiceName() + "_BaseConn", "Bluetooth restart   !!!");
        // Posts with no delay; the runnable then reschedules itself with randomized delays.
        reconnectHandler.post(reconnectRunnable);

    }


    /**
     * Blocks the calling thread; an interrupt is printed and the method returns early.
     */
    public void sleep(int milli) {
        try {
            Thread.sleep(milli);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    private void reconnect() {
        // Closing first makes connect skip its reuse path and open a new client.
        closeGatt();
        connect(deviceAddress);
    }

    /**
     * Math.random is in [0, 1), so the factor is in [1, 3). For example, 0.5 gives 15000 × 2 =
     * 30000 ms, and int truncation keeps the maximum below 45000.
     */
    private int randomizedDelay(int delay) {
        // Random delay between one and three times the base delay
        int randomedDelay = (int) (delay * (Math.random() * 2.0 + 1.0));
        return randomedDelay;
    }

    protected void notifyStateListeners(int status, int isBackGround) {
        // Copying lets a listener add or remove listeners during its callback without a
        // ConcurrentModificationException; null entries are skipped.
        ArrayList<SleepBandManager.ConnectStateListener> listeners = new ArrayList<>(stateListeners);

        for (SleepBandManager.ConnectStateListener listener : listeners) {
            if (listener != null) {
                listener.onConnectionStateChanged(status, isBackGround);
            }
        }
    }

    public interface BabyCheckerListener {
    }

    /**
     * Ignores duplicates, so one instance is held at most once.
     */
    public void addRssiListener(BabyCheckerListener rssiListener) {
        if (!rssiListeners.contains(rssiListener)) {
            rssiListeners.add(rssiListener);
        }
    }

    public void removeRssiListener(BabyCheckerListener rssiListener) {
        rssiListeners.remove(rssiListener);
    }
}

/*
 * Android Service that holds one GATT client connection to a bonded device and keeps trying to
 * restore it. onStartCommand takes the device address from the intent, calls connect and queues
 * reconnectRunnable, which reposts itself after a random 15–45 s delay unless connectionState is
 * connected. gattCallback drives the rest: a connect starts service discovery, and a successful
 * discovery enables notifications on the read characteristic and runs onConnectionReady on a new
 * thread. Each read or notified value becomes an Integer list that goes to sendFrame and out as a
 * broadcast intent. A disconnect either closes the connection and stops the service, when
 * userDisconnect is set, or queues a reconnect after 2 s.
 */
package com.spark.halo.sleepsure.ui.connect.bleservice;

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
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.spark.halo.sleepsure.ble.BleDeviceHost;
import com.spark.halo.sleepsure.log.Logger;

import java.util.ArrayList;
import java.util.UUID;

public abstract class BleDeviceManager extends Service implements BleDeviceHost {
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    /**
     * This is static, so every instance and caller shares one state. close and onDestroy reset it
     * to disconnected.
     */
    public static int connectionState = STATE_DISCONNECTED;
    /**
     * Base for randomDelay, which spaces reconnect checks between 15 s and just under 45 s.
     */
    private final int connectTimeout = 15000;
    Handler handler;
    /**
     * Both handlers are created in onStartCommand, not onCreate. restartConnection and the
     * disconnect callback post to reconnectHandler, so they rely on a start having happened first.
     */
    Handler reconnectHandler;
    /**
     * Set by connect and cleared by close; BaseBleService writes through it.
     */
    public BluetoothGatt bluetoothGatt;
    /**
     * Set only when connectGatt is called, and reused as the target by reconnect and
     * reconnectRunnable.
     */
    String mBluetoothDeviceAddress;
    /**
     * Address for which connect started bonding instead of connecting.
     */
    String bondAddress;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothManager mBluetoothManager;
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Logger.verbose(getServiceName() + "_BaseConn", "---Connected to GATT server.   status" + status + "   newState:" + newState);
                // discoverServices is an argument of the log call, so Java evaluates it and
                // discovery starts whatever the log level; it is called on the field, not on the
                // gatt parameter.
                Logger.verbose(getServiceName(), "---Attempting to start service discovery:" + bluetoothGatt.discoverServices());
                onGattStateChanged(16);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                Logger.verbose(getServiceName() + "_BaseConn", "----disconnected from GATT server.      isUserDisconnect：" + userDisconnect);
                onGattStateChanged(17);
                // Any reconnect already queued is removed first, so the else branch leaves a
                // single pending run of reconnectRunnable.
                reconnectHandler.removeCallbacks(reconnectRunnable);
                // When userDisconnect is true, the gatt is released and the service stops instead
                // of reconnecting; onStartCommand clears the flag again.
                if (userDisconnect) {
                    close();
                    stopSelf();
                } else {
                    reconnectHandler.postDelayed(reconnectRunnable, 2000);
                }
            } else if (status == 133) {
                close();
                reconnectHandler.postDelayed(reconnectRunnable, randomDelay(connectTimeout));
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.verbose(getServiceName() + "_BaseConn", "onServicesDiscovered.");

                // False means the service or read characteristic is missing or the permission is
                // absent. The device is then disconnected, and the disconnected callback queues a
                // reconnect unless userDisconnect is set.
                boolean serviceSupported = enableNotification(gatt);
                if (!serviceSupported) {
                    Logger.error(getServiceName() + "_BaseConn", "Device is not supported");
                    disconnect();
                    return;
                }

                mBluetoothAdapter.getRemoteDevice(mBluetoothDeviceAddress);
                Logger.error(getServiceName() + "_BaseConn", "设备已配对，发送 sendDataFirst ！！！");
                // onConnectionReady runs on its own thread so that blocking in it does not hold up
                // later GATT callbacks.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.error(getServiceName() + "_BaseConn", "发送 sendDataFirst ！！！");
                        onConnectionReady();
                    }
                }).start();
                // Reported right after the thread is started, so onConnectionReady may not have
                // run or finished yet.
                onGattStateChanged(18);


            } else {
                Logger.error(getServiceName() + "_BaseConn", "onServicesDiscovered received:" + status);
                // A failed discovery posts reconnectRunnable to run at once.
                restartConnection();

            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {

                // The same state code is reported for successful reads and for notifications, in
                // each case before the value is forwarded.
                onGattStateChanged(19);
                broadcastCharacteristic(characteristic);
                Logger.verbose(getServiceName() + "_BaseConn", "----onCharacteristicRead GATT_SUCCESS.");
            } else {
                Logger.error(getServiceName() + "_BaseConn", "onCharacteristicRead received:" + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Logger.verbose(getServiceName() + "_BaseConn", "onCharacteristicChanged.");
            onGattStateChanged(19);
            broadcastCharacteristic(characteristic);
        }
    };
    /**
     * Static flag checked by the disconnect callback to choose between stopping the service and
     * reconnecting.
     */
    public static boolean userDisconnect = false;

    abstract void onGattStateChanged(int state);

    /**
     * The manager is looked up once and the adapter on every call. A false result leaves
     * mBluetoothAdapter null, so connect and disconnect then return early.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(getServiceName() + "_BaseConn", "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(getServiceName() + "_BaseConn", "Unable to obtain a BluetoothAdapter;");
            return false;
        }
        return true;
    }

    @SuppressLint("MissingPermission")
    protected void disconnect() {
        if (mBluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(getServiceName() + "_BaseConn", "BluetoothAdapter not initialized.");
            return;
        }
        bluetoothGatt.disconnect();
    }

    @SuppressLint("MissingPermission")
    public void close() {
        Logger.warn(getServiceName() + "_BaseConn", "close()");
        if (bluetoothGatt == null) {
            return;
        }

        try {
            bluetoothGatt.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        bluetoothGatt = null;
        connectionState = STATE_DISCONNECTED;
    }

    /**
     * Returns true when a connection attempt starts, not when it completes; the outcome arrives in
     * gattCallback. Listeners get -1 for a missing adapter, address or device, and connectionState
     * for the permission and reuse paths; the new-connection and bonding paths notify nobody.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Logger.warn(getServiceName() + "_BaseConn", "BluetoothAdapter not initialized or unspecified address.");
            notifyConnectStateListeners(-1);
            return false;
        }
        if (android.os.Build.VERSION.SDK_INT > 30 && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Logger.info(getServiceName(), "connect 没有蓝牙权限！！！");
            notifyConnectStateListeners(connectionState);
            return false;
        }
        // The same address with an open gatt is reconnected through BluetoothGatt.connect instead
        // of opening a second client.
        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress) && bluetoothGatt != null) {
            Logger.debug(getServiceName() + "_BaseConn", "Trying to use an existing mBluetoothGatt for connection.");
            if (bluetoothGatt.connect()) {
                notifyConnectStateListeners(connectionState);
                return true;
            } else {
                notifyConnectStateListeners(connectionState);
                return false;
            }
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Logger.warn(getServiceName() + "_BaseConn", "Device not found.Unable to connect.");
            notifyConnectStateListeners(-1);
            return false;
        }

        // Only bonded devices are connected. Otherwise bonding is started and false is returned.
        // The address is kept in bondAddress, and connect has to be called again once
        // bonding finishes.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            // close releases any previous gatt before the field is replaced; autoConnect false
            // requests a direct connection.
            close();
            bluetoothGatt = device.connectGatt(this, false, gattCallback);
            Logger.debug(getServiceName() + "_BaseConn", "Trying to create a new connection");
            mBluetoothDeviceAddress = address;
            return true;
        } else {
            device.createBond();
            bondAddress = address;
            Logger.warn(getServiceName() + "_BaseConn", "未配对设备，需要先配对设备后再重连");
            return false;
        }
    }

    /**
     * Each byte is read as unsigned 8-bit, so 0xFF becomes 255 rather than -1. The same list is
     * passed to sendFrame and then to the broadcast extra.
     */
    private void broadcastCharacteristic(final BluetoothGattCharacteristic characteristic) {

        ArrayList<Integer> arrayList = new ArrayList();
        for (int i = 0; i < characteristic.getValue().length; i++) {
            arrayList.add(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, i));
        }
        sendFrame(arrayList);

        Intent intent = new Intent("com.spark.halo.sleepsure.ui.connect.bleservice.PairBSService.ACTION_GATT_AVAILABLE");

        // ArrayList is Serializable, so the list travels as a Serializable extra under this key.
        intent.putExtra("PairBSService.LIST_DATA_EXTRA", arrayList);
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A failed initialize is only logged; the service keeps running with a null adapter, and
        // every connect then reports -1.
        if (!initialize()) {
            Logger.error(getServiceName() + "_BaseConn", "BLE initialize error!!!");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.verbose(getServiceName() + "_BaseConn", "onStartCommand    mConnectionState=" + connectionState + "    intent=" + intent);
        // Skipped when connected or when the system restarts the service with a null intent.
        // Otherwise it makes fresh handlers, clears userDisconnect, connects and queues the first
        // reconnect check.
        if (connectionState != STATE_CONNECTED && intent != null) {
            Logger.verbose(getServiceName() + "_BaseConn", "onStartCommand");
            handler = new Handler();
            reconnectHandler = new Handler();
            userDisconnect = false;
            connect(intent.getStringExtra("com.spark.halo.sleepsure.MainActivity.DEVICE_ADDRESS_EXTRA_1"));
            reconnectHandler.postDelayed(reconnectRunnable, randomDelay(connectTimeout));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.verbose(getServiceName() + "_BaseConn", "onBind");
        return getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.verbose(getServiceName() + "_BaseConn", "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Logger.verbose(getServiceName() + "_BaseConn", "onDestroy");
        // Queued reconnects are removed before the gatt is released, so none of them fires after
        // destruction.
        if (reconnectHandler != null)
            reconnectHandler.removeCallbacks(reconnectRunnable);
        connectionState = STATE_DISCONNECTED;
        disconnect();
        close();
        super.onDestroy();
    }

    /**
     * The return value reflects only setCharacteristicNotification. The descriptor write that
     * tells the device to notify is asynchronous, and its outcome is not part of the result.
     */
    protected boolean enableNotification(BluetoothGatt mBluetoothGatt) {
        boolean success = false;
        BluetoothGattService dataService = mBluetoothGatt.getService(getServiceUuid(32));
        if (dataService == null) {
            return false;
        }

        BluetoothGattCharacteristic readCharacteristic = dataService.getCharacteristic(getServiceUuid(34));
        if (readCharacteristic == null) {
            return false;
        }

        if (android.os.Build.VERSION.SDK_INT > 30 && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Logger.info(getServiceName(), "isRequiredServiceSupported 没有蓝牙权限！！！");
            return false;
        }
        success = mBluetoothGatt.setCharacteristicNotification(readCharacteristic, true);

        BluetoothGattDescriptor descriptor = readCharacteristic.getDescriptor(UUID.fromString(clientConfigUuid));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        bluetoothGatt.writeDescriptor(descriptor);
        return success;
    }

    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor (0x2902), written to turn
     * on notifications.
     */
    public static String clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Posts reconnectRunnable to run at once, which requires reconnectHandler from onStartCommand.
     */
    protected void restartConnection() {

        Logger.error(getServiceName() + "_BaseConn", "Bluetooth restart   !!!");

        reconnectHandler.post(reconnectRunnable);
    }

    /**
     * Each run first removes any queued copies of itself and then reposts one, so copies queued by
     * other paths collapse into a single pending check.
     */
    Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            reconnectHandler.removeCallbacks(reconnectRunnable);
            // When connected, it returns without reposting, which ends the loop until something
            // posts it again.
            if (connectionState == STATE_CONNECTED) {//连接上的话就不执行
                return;
            }
            if (connectionState == STATE_CONNECTING) {
                connect(mBluetoothDeviceAddress);
                reconnectHandler.postDelayed(reconnectRunnable, randomDelay(connectTimeout));
                return;
            }
            reconnect();
            reconnectHandler.postDelayed(reconnectRunnable, randomDelay(connectTimeout));
        }
    };

    public void sleep(int millisecond) {
        try {
            Thread.sleep(millisecond);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void reconnect() {
        close();
        connect(mBluetoothDeviceAddress);
    }

    // random delay between one and three times the given delay
    private int randomDelay(int delay) {
        // Math.random() in [0, 1) gives a factor in [1, 3); e.g. 0.5 gives 2.0 × 15000 = 30000 ms.
        return (int) ((Math.random() * 2.0 + 1.0) * delay);
    }

    protected void notifyConnectStateListeners(int connectState) {
        // Iterates over a copy, so a listener can add or remove listeners in its callback without
        // a ConcurrentModificationException on this loop.
        ArrayList<BleServiceListener> list = new ArrayList<>(connectStateListeners);
        Log.e(getServiceName(), "connectStateListener_1s ：" + connectStateListeners.size());
        for (BleServiceListener l : list) {
            Log.e(getServiceName(), "connectStateListener_1 ：" + l.toString());
            if (l != null) {
                l.onConnectStateChanged(connectState);
            }
        }
    }

    /**
     * Static list shared by all instances; addConnectStateListener rejects duplicates by equals.
     */
    public static ArrayList<BleServiceListener> connectStateListeners = new ArrayList<BleServiceListener>();
    public static void addConnectStateListener(BleServiceListener l) {
        //如果不包含，才添加
        if (!connectStateListeners.contains(l)) {
            connectStateListeners.add(l);
        }
    }

    public static void removeConnectStateListener(BleServiceListener l) {
        // A null listener is ignored, and removing one that is not in the list does nothing.
        if (connectStateListeners != null && l != null) {
            connectStateListeners.remove(l);
        }

    }
    /**
     * Receives -1 for connect failures before any attempt, or the static connectionState
     * otherwise.
     */
    public interface BleServiceListener {

        public void onConnectStateChanged(int connectState);
    }
}

/*
 * Bluetooth service that talks to the base station in byte commands: it requests the list of
 * nearby Wi-Fi names, uploads an SSID and password, and reacts to bond changes. Requests come as
 * broadcasts to the receiver registered in onCreate. Replies come through onValueReceived, which
 * rebuilds the network names, answers each packet and calls releaseAck. The upload runs on its own
 * thread and follows writes with awaitAck, which pairs with those releaseAck calls. Scan results
 * go to the static listener list, or null if no finish packet comes within 30 seconds.
 */
package com.spark.halo.sleepsure.ui.connect.bleservice;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.spark.halo.sleepsure.log.Logger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

public class PairBSService extends BaseBleService {

    public static final UUID PRIMARY_SERVICE_UUID = UUID.fromString("00005301-0000-0041-4C50-574953450000");
    public static final UUID WRITE_CHAR_UUID=UUID.fromString("00005302-0000-0041-4C50-574953450000");
    public static final UUID NOTIFY_CHAR_UUID = UUID.fromString("00005303-0000-0041-4C50-574953450000");
    public static final UUID OTA_SERVICE_UUID = UUID.fromString("f000ffd0-0451-4000-b000-000000000000");
    public static final UUID OTA_CHAR_UUID =  UUID.fromString("f000ffd1-0451-4000-b000-000000000000");

    /**
     * Static, so every instance of the service shares these listeners.
     */
    private static ArrayList<ApListListener> apListeners = new ArrayList<>();

    /**
     * Bound to the looper of the thread that creates the service, so the timeout runs there and
     * not on the upload thread.
     */
    Handler handler = new Handler();
    /**
     * Set by the timeout and cleared by each new scan request, so a finish packet that comes after
     * the timeout is not delivered a second time.
     */
    boolean scanTimedOut;
    /**
     * Fires 30 seconds after a scan request unless the finish packet cancels it. Each listener
     * then gets null, meaning no list came back.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            scanTimedOut = true;
            // 超时，通知上层应用
            for (ApListListener listener : apListeners) {
                listener.onApListReceived(null);
            }
        }
    };

    /**
     * Both custom actions and the system bond-state broadcast go to one receiver, which tells them
     * apart by action.
     */
    public IntentFilter buildIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("PairBSService.GET_AP_LIST");
        intentFilter.addAction("PairBSService.PAIR_BASSTATION_CONN");
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        return intentFilter;
    }

    @Override
    public void onValueUpdated(ArrayList<Integer> data) {

    }

    public interface ApListListener {
        void onApListReceived(ArrayList<String> apList);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stays registered for the service's lifetime and is unregistered in onDestroy.
        // RECEIVER_NOT_EXPORTED keeps other apps from sending the custom actions.
        ContextCompat.registerReceiver(this, receiver, buildIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        @SuppressLint("MissingPermission")
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("PairBSService.GET_AP_LIST".equals(action)) {
                Log.e(BaseBleService.TAG, "The base station receives the notification and scans the AP list!");
                // Removing before posting means a repeated request restarts the 30-second window
                // instead of queueing a second timeout.
                handler.removeCallbacks(timeoutRunnable);
                handler.postDelayed(timeoutRunnable, 30 * 1000);
                scanTimedOut = false;
                // Resets the rebuild state so names from an earlier scan do not mix into this one.
                // apSsidList is cleared in place, so a listener still holding the last list sees
                // it emptied.
                segmentIndex = -1;
                recvBuffer = "";
                apSsidList.clear();
                ArrayList<Integer> bytes = new ArrayList<>();
                bytes.add(0xcc);
                bytes.add(0x09);
                writeData(getServiceName(), bytes, true);
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // The broadcast's own device is not read. The state always comes from the device
                // at bondAddress, and with no address the broadcast is ignored.
                if (bondAddress == null)
                    return;
                BluetoothDevice mDevice = mBluetoothAdapter.getRemoteDevice(bondAddress);
                if (mDevice == null)
                    return;
                switch (mDevice.getBondState()) {
                    case BluetoothDevice.BOND_NONE:
                        Log.d(BaseBleService.TAG, "取消配对");
                        // Sent to connect-state listeners as -1, outside the 0 to 2 set by
                        // onGattStateChanged.
                        notifyConnectStateListeners(-1);
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        Log.d(BaseBleService.TAG, "正在配对......");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Log.d(BaseBleService.TAG, "完成配对");
                        // Once bonded, the service connects to the same address.
                        connect(bondAddress);
                        break;
                }
            } else if ("PairBSService.PAIR_BASSTATION_CONN".equals(action)) {
                // 取出ssid和password
                String ssidExtra = intent.getStringExtra("PairBSService.SSID_EXTRA");
                String passwordExtra = intent.getStringExtra("PairBSService.PASSWORD_EXTRA");
                // Both extras are needed; if either is missing, nothing is sent.
                if (ssidExtra == null || passwordExtra == null)
                    return;
                // The station reads both as UTF-8 bytes; each char below stands for one byte.
                final String ssid = new String(ssidExtra.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
                final String password = new String(passwordExtra.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
                // The writes, the 6-second sleep and the ack waits block, so they run on a new
                // thread instead of the receiver's.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<Integer> formData = new ArrayList<>();
                        // This opening frame has no awaitAck; the 6-second sleep is the only pause
                        // before the lengths go out.
                        formData.add(0xCC);
                        formData.add(0x07);
                        formData.add(0x1b);
                        formData.add(0xad);
                        formData.add(0x02);
                        formData.add(0x12);
                        formData.add(0xbf);
                        writeData(getServiceName(), formData, false);
                        sleep(6000);
                        // 发送ssid和密码长度
                        ArrayList<Integer> formData2 = new ArrayList<>();
                        formData2.add(0xCC);
                        formData2.add(0x01);
                        // Each length goes into one list entry. Lengths count UTF-8 bytes.
                        formData2.add(ssid.length());
                        formData2.add(password.length());
                        // Example: for the SSID "Café" the length sent is 5, not 4, because é
                        // takes two UTF-8 bytes.
                        writeData(getServiceName(), formData2, false);
                        awaitAck();
                        // 分段发送ssid
                        int index = 0; // 分割几次发送
                        // Splits the SSID into packets of up to 16 bytes, each tagged with a page
                        // number and its payload length. A 20-byte SSID goes as page 0 with 16
                        // bytes and then page 1 with 4. Exactly 16 bytes fails the strict test,
                        // takes the else branch and goes as a single packet of 16. An empty SSID
                        // sends no pages.
                        for (int startIndex = 0; startIndex < ssid.length(); startIndex += 16) {
                            ArrayList<Integer> formData3 = new ArrayList<>();
                            formData3.add(0xCC);
                            formData3.add(0x02);
                            formData3.add(index); // 页码
                            String subSsid;
                            if (startIndex + 16 < ssid.length()) { // 一个包16个字符，剩余字符超过16对应长度就是16
                                subSsid = ssid.substring(startIndex, startIndex + 16);
                                formData3.add(16); // 有效数据长度
                            } else {
                                formData3.add(ssid.length() - startIndex); // 有效数据长度
                                subSsid = ssid.substring(startIndex);
                            }
                            for (int i = 0; i < subSsid.length(); i++) { // 在每一个包中塞数据
                                formData3.add((int) subSsid.charAt(i));
                            }
                            writeData(getServiceName(), formData3, false);
                            awaitAck();
                            index++;
                        }
                        // 分段发送password
                        index = 0; // 重新从0算
                        // Same 16-byte paging as the SSID loop, under command 0xCC 0x03, with its
                        // own page count.
                        for (int startIndex = 0; startIndex < password.length(); startIndex += 16) {
                            ArrayList<Integer> formData4 = new ArrayList<>();
                            formData4.add(0xCC);
                            formData4.add(0x03);
                            formData4.add(index);
                            String subPasscode;
                            if (startIndex + 16 < password.length()) {
                                subPasscode = password.substring(startIndex, startIndex + 16);
                                formData4.add(16);
                            } else {
                                formData4.add(password.length() - startIndex);
                                subPasscode = password.substring(startIndex);
                            }
                            for (int i = 0; i < subPasscode.length(); i++) {
                                formData4.add((int) subPasscode.charAt(i));
                            }
                            writeData(getServiceName(), formData4, false);
                            awaitAck();
                            index++;
                        }
                        ArrayList<Integer> formData5 = new ArrayList<>();
                        // The closing two-byte command follows the last password page and waits
                        // for one more ack.
                        formData5.add(0xCC);
                        formData5.add(0x04);
                        writeData(getServiceName(), formData5, false);
                        awaitAck();
                    }
                }).start();
            }
        }
    };

    /**
     * -1 means no segment has come yet in this scan, so the first segment goes into the buffer
     * without closing an earlier name.
     */
    int segmentIndex = -1; // 记录读取到的AP名称分段所在index
    int pendingType = -1;
    /**
     * Set once the connecting screen has handled the station's Wi-Fi result.
     */
    public static boolean connectHandled;
    /**
     * Holds the current name, one char per byte, until the segment index changes or the scan
     * finishes.
     */
    String recvBuffer = "";
    ArrayList<String> apSsidList = new ArrayList<>();

    /**
     * 基站发回来的数据 进行解析
     */
    @Override
    public void onValueReceived(ArrayList<Integer> data) {
        // Each branch matches on the length and the first bytes. Every branch except 0xDD 0xF2
        // calls releaseAck, and packets that match no branch still release it at the end.
        if (data == null)
            return;
        int dataLen = data.size();
        byte[] dataHex = new byte[dataLen];
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < dataLen; i++) {
            dataHex[i] = data.get(i).byteValue();
            sb.append("0x" + Integer.toHexString(data.get(i)) + ",");
        }
        sb.append("(size:" + dataLen + ")");
        Logger.info(TAG, "recive data:" + sb);

        if (data.size() > 2 && data.get(0) == 0xdd && data.get(1) == 0xf2) {
            return;
        } else if (data.size() == 2 && data.get(0) == 0xdd && data.get(1) == 0x09) {
            releaseAck();
            return;
        } else if (data.size() >= 6 && data.get(0) == 0xdd && data.get(1) == 0x0a) {
            releaseAck();
            String curSeg = "";
            // Payload starts at byte 6. Byte 3 is the segment index used below. Each byte is kept
            // as one char until the name is whole, then read as UTF-8.
            for (int i = 6; i < data.size(); i++) {
                curSeg += (char) ((int) data.get(i));
            }
            // A change in byte 3 closes the previous name. Its bytes are read back as UTF-8, which
            // rejoins a character split across packets, and the name is added to the list.
            if (segmentIndex != -1 && segmentIndex != data.get(3)) {
                // 是新的一页
                apSsidList.add(new String(recvBuffer.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                recvBuffer = curSeg;
            } else {
                // 是同一页，添加到缓存
                recvBuffer += curSeg;
            }
            segmentIndex = data.get(3);
            // 返回收到的消息
            ArrayList<Integer> data2 = new ArrayList<>();
            // Each segment is answered with 0xCC 0x0A before returning.
            data2.add(0xcc);
            data2.add(0x0a);
            writeData(getServiceName(), data2, true);
            return;
        } else if (data.size() == 2 && data.get(0) == 0xdd && data.get(1) == 0x0b) { // 搜索完毕
            releaseAck();
            // 处理缓存区剩余的数据
            handler.removeCallbacksAndMessages(null);
            // The handler call just above cancels the pending timeout and anything else queued on
            // it. The last name is added here because no index change will close it.
            apSsidList.add(new String(recvBuffer.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            recvBuffer = "";
            // If the timeout already fired, listeners already got null and are not sent this list.
            if (!scanTimedOut) {
                // 通知上层应用
                for (ApListListener listener : apListeners) {
                    listener.onApListReceived(apSsidList);
                }
            }
            ArrayList<Integer> data2 = new ArrayList<>();
            data2.add(0xcc);
            data2.add(0x0b);
            writeData(getServiceName(), data2, false);
            return;
        } else if (data.size() == 3 && data.get(0) == 0xdd && data.get(1) == 0x0c) {
            releaseAck();
            ArrayList<Integer> data2 = new ArrayList<>();
            data2.add(0xcc);
            data2.add(0x0c);
            writeData(getServiceName(), data2, false);
            return;
        } else if (data.size() >= 8 && data.get(0) == 0xd0 && data.get(1) == 0xd0 && data.get(2) == 6 && data.get(3) == 5 && data.get(4) == 4 && data.get(5) == 3 && data.get(6) == 2 && data.get(7) == 1) {
            // 回应握手
            handshakeDone = true;
            // Reached for a reply that starts D0 D0 06 05 04 03 02 01, with any longer tail
            // ignored. The flag set just above ends the bonding wait in onConnectionReady.
            releaseAck();
            return;
        }
        releaseAck();
    }

    /**
     * Volatile, so the loop in onConnectionReady sees the value set in onValueReceived even from
     * another thread.
     */
    volatile boolean handshakeDone = false;

    @Override
    public void onConnectionReady() {
        sleep(1000);
        // Cleared before waiting, so only a handshake reply received during this call can end the
        // wait early.
        handshakeDone = false;
        BluetoothDevice mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(mBluetoothDeviceAddress);
        // Above API 30, BLUETOOTH_CONNECT must be granted at runtime; without it the method
        // returns before sending a handshake.
        if (Build.VERSION.SDK_INT > 30 && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Logger.info(TAG, "sendDataFirst 没有蓝牙权限！！！");
            return;
        }
        int i = 0;
        // Checks once a second until bonded or handshaken and stops after 30 tries. The handshake
        // below is sent either way.
        while (!handshakeDone && mBluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            Logger.info(TAG, "设备未配对！");
            sleep(1000);
            if (++i == 30) {
                Logger.info(TAG, "设备未配对，等待超过30s，返回！");
                break;
            }
        }

        Logger.info(TAG, "发送sendDataFirst！");
        ArrayList<Integer> result = buildCommand(0xd0, 0xd0);
        writeData(TAG, result, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending scan timeout so it cannot fire after the service is gone, then
        // unregisters the receiver registered in onCreate.
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(receiver);
        handshakeDone = false;
    }

    @Override
    public Binder getBinder() {
        // Returns a new LocalBinder on each call; the binder has no fields or methods of its own.
        return new LocalBinder();
    }

    public class LocalBinder extends Binder {
    }

    @Override
    public UUID getServiceUuid(int type) {
        // Types 33 to 36 pick the write, notify, OTA service and OTA characteristic UUIDs; any
        // other type gets the primary service UUID.
        UUID uuid = PRIMARY_SERVICE_UUID;
        switch (type) {
            case 33:
                uuid = WRITE_CHAR_UUID;
                break;
            case 34:
                uuid = NOTIFY_CHAR_UUID;
                break;
            case 35:
                uuid = OTA_SERVICE_UUID;
                break;
            case 36:
                uuid = OTA_CHAR_UUID;
                break;
        }
        return uuid;
    }

    /**
     * Types 16, 17 and 18 set connectionState to 1, 0 and 2. Other types leave it unchanged and notify
     * nothing.
     */
    @Override
    void onGattStateChanged(int type) {
        switch (type) {
            case 16:
                connectionState = 1;
                notifyConnectStateListeners(connectionState);
                break;
            case 17:
                connectionState = 0;
                notifyConnectStateListeners(connectionState);
                break;
            case 18:
                connectionState = 2;
                notifyConnectStateListeners(connectionState);
                break;
        }
    }

    @Override
    public String getServiceName() {
        return PairBSService.class.getSimpleName();
    }

    /**
     * Adding a listener that is already present keeps a single entry.
     */
    public static void addListener(ApListListener listener) {
        if (!apListeners.contains(listener)) {
            apListeners.add(listener);
        }
    }

    /**
     * A null listener is ignored, and removing one that is not in the list changes nothing.
     */
    public static void removeListener(ApListListener listener) {
        if (apListeners == null || listener == null)
            return;
        apListeners.remove(listener);
    }

}

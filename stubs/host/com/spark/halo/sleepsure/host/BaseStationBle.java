package com.spark.halo.sleepsure.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the base station over BLE (a device, not rebuilt). Through Robolectric's Bluetooth shadows
 * it is a bonded device named "SleepSureBS_" + its 6-character code, seen by any BLE scan, whose GATT
 * holds service 5301 with write characteristic 5302 and notify characteristic 5303 (descriptor 2902). It
 * answers what the app writes as the station does: the handshake D0 D0, its network list (CC 09: one
 * DD 0A frame per piece of a name, the next one on each CC 0A, then DD 0B), and the Wi-Fi credentials
 * (CC 01 lengths, CC 02 SSID pieces, CC 03 password pieces, CC 04 end, each acknowledged DD 01..DD 04).
 * Three seconds after DD 04 it reports joining: DD 10 01 and its 6-byte id when the SSID is one of its
 * networks and the password that network's, DD 0C 02 (wrong password) when only the SSID is, DD 0C 03
 * (network not found) otherwise.
 */
public class BaseStationBle implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    static final String BASE = "-0000-0041-4C50-574953450000";
    static final UUID SERVICE = UUID.fromString("00005301" + BASE);
    static final UUID WRITE = UUID.fromString("00005302" + BASE);
    static final UUID NOTIFY = UUID.fromString("00005303" + BASE);
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private final byte[] id;
    private final Map<String, String> networks;
    private final ExecutorService replies = Executors.newSingleThreadExecutor();
    private final Thread main = Looper.getMainLooper().getThread();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private final List<byte[]> listFrames = new ArrayList<>();
    private final StringBuilder ssid = new StringBuilder(), password = new StringBuilder();

    /** address "AA:BB:CC:DD:EE:FF"; id = the station id (6 bytes); networks = SSID to password. */
    public BaseStationBle(String address, String code, byte[] id, Map<String, String> networks) {
        this.id = id;
        this.networks = networks;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        String name = "SleepSureBS_" + code;
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setGattConnectionInterceptor(this);
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[nameBytes.length + 2];
        record[0] = (byte) (nameBytes.length + 1);
        record[1] = 0x09;
        System.arraycopy(nameBytes, 0, record, 2, nameBytes.length);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(record), -50, System.nanoTime()));
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        this.gatt = gatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                // reported later than the request, as on a phone
                new Handler(Looper.getMainLooper()).post(() -> app.onServicesDiscovered(g, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                received(c.getValue());
            }
        });
        // the link comes up once connectGatt has returned, as on a phone
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(device.getAddress()));
    }

    private void received(byte[] b) {
        int cmd = (b[0] & 0xff) << 8 | (b.length > 1 ? b[1] & 0xff : 0);
        switch (cmd) {
            case 0xD0D0: send(0, 0xD0, 0xD0, 6, 5, 4, 3, 2, 1); break;
            case 0xCC09: listFrames(); send(0, 0xDD, 0x09); nextListFrame(); break;
            case 0xCC0A: nextListFrame(); break;
            case 0xCC01: ssid.setLength(0); password.setLength(0); send(0, 0xDD, 0x01); break;
            case 0xCC02: ssid.append(new String(b, 4, b[3], StandardCharsets.ISO_8859_1)); send(0, 0xDD, 0x02); break;
            case 0xCC03: password.append(new String(b, 4, b[3], StandardCharsets.ISO_8859_1)); send(0, 0xDD, 0x03); break;
            case 0xCC04:
                send(0, 0xDD, 0x04);
                String pw = networks.get(ssid.toString());
                if (pw == null) send(3000, 0xDD, 0x0C, 3);
                else if (!pw.equals(password.toString())) send(3000, 0xDD, 0x0C, 2);
                else send(3000, 0xDD, 0x10, 1, id[0], id[1], id[2], id[3], id[4], id[5]);
                break;
            default: // CC 07 (start), CC 0B / CC 0C (acks): nothing to answer
        }
    }

    private void listFrames() {
        listFrames.clear();
        int index = 0;
        for (String name : networks.keySet()) {
            byte[] chars = name.getBytes(StandardCharsets.ISO_8859_1);
            for (int from = 0; from < chars.length; from += 14) {
                int n = Math.min(14, chars.length - from);
                byte[] frame = new byte[6 + n];
                frame[0] = (byte) 0xDD;
                frame[1] = 0x0A;
                frame[3] = (byte) index;
                System.arraycopy(chars, from, frame, 6, n);
                listFrames.add(frame);
            }
            index++;
        }
        listFrames.add(new byte[]{(byte) 0xDD, 0x0B});
    }

    private void nextListFrame() {
        if (listFrames.isEmpty()) return;
        byte[] frame = listFrames.remove(0);
        int[] values = new int[frame.length];
        for (int i = 0; i < frame.length; i++) values[i] = frame[i] & 0xff;
        send(0, values);
    }

    /**
     * Notifies a frame from the station's own thread, after the app's writing thread has gone on to wait
     * for it (a reply that came first would be lost, as it would on a phone).
     */
    private void send(long delayMs, int... values) {
        Thread writer = Thread.currentThread();
        replies.execute(() -> {
            try {
                Thread.sleep(delayMs);
                while (writer != main && writer != Thread.currentThread()
                        && writer.getState() == Thread.State.RUNNABLE) Thread.sleep(5);
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            byte[] frame = new byte[values.length];
            for (int i = 0; i < values.length; i++) frame[i] = (byte) values[i];
            notify.setValue(frame);
            app.onCharacteristicChanged(gatt, notify);
        });
    }
}

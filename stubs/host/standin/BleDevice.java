// Stand-in (stubs/): a BLE device (the sensor, the base station) as the app's Bluetooth code meets it
// through Robolectric's shadows; the devices themselves can't be had here. It advertises under its
// name (scan record with the name; results reach scan callbacks on the main looper), is bonded, and
// each GATT connection the app opens offers service 5301 with write characteristic 5302 and notify
// characteristic 5303 (CCCD 2902, notifications allowed) and reports the link up. Every frame the app writes goes to received(), from the device's
// own thread once the writing thread waits or ends, as a radio reply would; notify() sends frames
// back (now or after a delay in real time), delivered on the main looper (tests idle it), and
// service discovery is reported after the request, as on a phone. Subclasses answer their protocol.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BleDevice {
    public static final UUID SERVICE = UUID.fromString("00005301-0000-0041-4C50-574953450000");
    public static final UUID WRITE = UUID.fromString("00005302-0000-0041-4C50-574953450000");
    public static final UUID NOTIFY = UUID.fromString("00005303-0000-0041-4C50-574953450000");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    /** Every frame the app wrote, in order. */
    public final List<byte[]> written = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyChar;

    protected BleDevice(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        shadow.setGattConnectionInterceptor(this::attach);
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(nameBytes.length + 1);
        record.write(0x09); // complete local name
        record.write(nameBytes, 0, nameBytes.length);
        ScanResult advert = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -60, 0);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // Advertises every 100 ms while not connected (as long as the app that made it runs); a phone
        // hands scan results to the app's callbacks on the main thread.
        Object owner = RuntimeEnvironment.getApplication();
        Thread advertising = new Thread(() -> {
            while (RuntimeEnvironment.getApplication() == owner) {
                if (!connected()) main.post(() -> {
                    if (RuntimeEnvironment.getApplication() != owner) return;
                    for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
                    }
                });
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        advertising.setDaemon(true);
        advertising.start();
    }

    /** A frame the app wrote; runs on the device's thread. */
    protected abstract void received(byte[] frame);

    /** Sends a frame to the app over the notify characteristic. */
    public void notify(int... frame) {
        notifyAfter(0, frame);
    }

    /** Sends a frame after delayMs of real time, as a device that takes a while to answer. */
    public void notifyAfter(long delayMs, int... frame) {
        byte[] bytes = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            bytes[i] = (byte) frame[i];
        }
        Runnable send = () -> main.post(() -> {
            if (gatt != null) {
                notifyChar.setValue(bytes);
                app.onCharacteristicChanged(gatt, notifyChar);
            }
        });
        if (delayMs == 0) {
            send.run();
        } else {
            new Thread(() -> {
                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException e) {
                    return;
                }
                send.run();
            }).start();
        }
    }

    /** The link drops, as when the sensor goes out of range. */
    public void dropLink() {
        main.post(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()));
    }

    public boolean connected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    private void attach(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notifyOut = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyOut.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyOut);
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyOut);
        notifyChar = notifyOut;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Relay());
        gatt = newGatt;
        main.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** The app's callback, with the device listening to the writes. */
    private class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] frame = c.getValue().clone();
            written.add(frame);
            Thread writer = Thread.currentThread();
            radio.execute(() -> {
                // A reply must not overtake the writer on its way to waiting for it.
                long end = System.currentTimeMillis() + 3000;
                while (writer != Looper.getMainLooper().getThread() && writer.getState() != Thread.State.WAITING
                        && writer.getState() != Thread.State.TERMINATED && System.currentTimeMillis() < end) {
                    Thread.yield();
                }
                received(frame);
            });
            app.onCharacteristicWrite(g, c, status);
        }
    }
}

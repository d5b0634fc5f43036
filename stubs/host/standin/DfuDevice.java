// Stand-in (stubs/): the sensor or the base station as Nordic's DFU library meets it, in and out of
// DFU (bootloader) mode. The library's own service needs the device's Secure DFU GATT service, which
// Robolectric's Bluetooth shadows can't carry, so this stands at the library's edge: it takes each
// start the app hands the library (DfuServiceInitiator, the app's DfuService) for its address (it
// switches itself into DFU mode first) or, once in DFU mode, for its DFU-mode address (the last byte
// + 1), checks the zip as a bootloader checks the package (manifest, image of its own device type,
// init packet with the image's size and CRC32), runs the image's version and reports through the
// library's own broadcasts, which DfuServiceListenerHelper hands to the app's listener. Where no
// device answers, the library's connection error is reported.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipFile;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuDevice {
    public final int type;
    public final String address;
    public final String dfuAddress;
    /** The firmware version it runs. */
    public volatile String version;
    /** In DFU mode it answers at dfuAddress only. */
    public volatile boolean inDfuMode;
    /** Drops the link once at this upload percentage (0, 25, 50, 75, 100) and stays in DFU mode; -1 never. */
    public volatile int dropAt = -1;

    /** @param type 1 base station, 2 sensor, as in the server's firmware */
    public DfuDevice(int type, String address, String version) {
        this.type = type;
        this.address = address.toUpperCase();
        int last = (Integer.parseInt(this.address.substring(15), 16) + 1) % 256;
        this.dfuAddress = this.address.substring(0, 15) + String.format("%02X", last);
        this.version = version;
    }

    /** In DFU mode, as a broken update leaves it, advertising its DFU name at its DFU-mode address. */
    public DfuDevice inDfuMode(String name) {
        inDfuMode = true;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(nameBytes.length + 1);
        record.write(0x09); // complete local name
        record.write(nameBytes, 0, nameBytes.length);
        shadowOf(adapter.getRemoteDevice(dfuAddress)).setName(name);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice(dfuAddress),
                ScanRecord.parseFromBytes(record.toByteArray()), -60, 0));
        return this;
    }

    /** Answers the app's next DFU start with the device of its address; false when none was made. */
    public static boolean serve(DfuDevice... devices) {
        Application app = RuntimeEnvironment.getApplication();
        Intent start;
        do {
            start = shadowOf(app).getNextStartedService();
        } while (start != null && !start.getComponent().getClassName().endsWith(".DfuService"));
        if (start == null) return false;
        serve(start, devices);
        return true;
    }

    /** Answers this DFU start (an Intent for the app's DfuService) with the device of its address. */
    public static void serve(Intent start, DfuDevice... devices) {
        String address = start.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS);
        progress(address, DfuBaseService.PROGRESS_CONNECTING);
        for (DfuDevice device : devices) {
            if (address.equalsIgnoreCase(device.inDfuMode ? device.dfuAddress : device.address)) {
                device.update(address, start.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
                return;
            }
        }
        error(address, DfuBaseService.ERROR_CONNECTION_STATE_MASK | 133, DfuBaseService.ERROR_TYPE_COMMUNICATION_STATE);
    }

    private void update(String address, String zipPath) {
        if (!inDfuMode) {
            progress(address, DfuBaseService.PROGRESS_ENABLING_DFU_MODE);
            inDfuMode = true;
        }
        progress(address, DfuBaseService.PROGRESS_STARTING);
        byte[] image, init;
        try (ZipFile zip = new ZipFile(zipPath)) {
            JsonObject app = JsonParser.parseString(new String(zip.getInputStream(zip.getEntry("manifest.json")).readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("manifest").getAsJsonObject("application");
            image = zip.getInputStream(zip.getEntry(app.get("bin_file").getAsString())).readAllBytes();
            init = zip.getInputStream(zip.getEntry(app.get("dat_file").getAsString())).readAllBytes();
        } catch (IOException | RuntimeException e) {
            error(address, new File(zipPath).exists() ? DfuBaseService.ERROR_FILE_INVALID : DfuBaseService.ERROR_FILE_NOT_FOUND,
                    DfuBaseService.ERROR_TYPE_OTHER);
            return;
        }
        CRC32 crc = new CRC32();
        crc.update(image);
        ByteBuffer expected = ByteBuffer.wrap(init).order(ByteOrder.LITTLE_ENDIAN);
        String[] header = new String(image, StandardCharsets.UTF_8).split("\n", 2)[0].split(" ");
        if (expected.getInt() != image.length || expected.getInt() != (int) crc.getValue()
                || !header[2].equals(String.valueOf(type))) {
            // the bootloader rejects the init packet: Secure DFU "invalid object"
            error(address, DfuBaseService.ERROR_REMOTE_TYPE_SECURE | 5, DfuBaseService.ERROR_TYPE_DFU_REMOTE);
            return;
        }
        for (int percent = 0; percent <= 100; percent += 25) {
            if (percent == dropAt) {
                dropAt = -1;
                error(address, DfuBaseService.ERROR_DEVICE_DISCONNECTED, DfuBaseService.ERROR_TYPE_COMMUNICATION_STATE);
                return;
            }
            Intent p = progressIntent(address, percent).putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1)
                    .putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 1);
            send(p);
        }
        progress(address, DfuBaseService.PROGRESS_VALIDATING);
        progress(address, DfuBaseService.PROGRESS_DISCONNECTING);
        version = header[3];
        inDfuMode = false;
        progress(address, DfuBaseService.PROGRESS_COMPLETED);
    }

    private static Intent progressIntent(String address, int progress) {
        return new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, progress)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address);
    }

    private static void progress(String address, int progress) {
        send(progressIntent(address, progress));
    }

    private static void error(String address, int error, int type) {
        send(new Intent(DfuBaseService.BROADCAST_ERROR).putExtra(DfuBaseService.EXTRA_DATA, error)
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, type).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address));
    }

    private static void send(Intent intent) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
    }
}

/*
 * Runs ScanDeviceActivity_new with location and Bluetooth permissions granted and sensors created
 * through standin.Sensor, then waits for the scan to fill the scan_lv list. Of the two sensors in
 * the first test only SleepSure_445566 is listed, and tapping its row finishes the activity with
 * its address, name and BluetoothDevice in the result intent. The second test checks that stopping
 * and restarting the scan drops a sensor that stopped advertising and lists the one that appeared
 * since.
 */
package com.spark.halo.sleepsure.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import com.halosleep.sleepsurealt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.Sensor;

/**
 * On-the-go pairing's scan: the sensor is found among the devices around by its name and handed
 * back to the pairing screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanDeviceTest {

    @Test
    public void listsOnlyTheSensorAndReturnsTheTappedOne() throws InterruptedException {
        scanAllowed();
        new Sensor("C0:11:22:33:44:55", "SleepSure_445566");
        new Sensor("C0:11:22:33:44:66", "SleepSureBS_A1B2C3");

        ScanDeviceActivity_new scan = Robolectric.buildActivity(ScanDeviceActivity_new.class).setup().get();
        ListView list = scan.findViewById(R.id.scan_lv);
        // Polls up to 250 times at 20 ms, about 5 s, idling the main looper each pass so posted
        // scan results reach foundDevices.
        for (int i = 0; i < 250 && scan.foundDevices.isEmpty(); i++) {
            Thread.sleep(20); // the scan starts on its own thread; results come on the main looper
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Two sensors are advertising but one row is expected, so the SleepSureBS_A1B2C3 device is
        // left out of the list.
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        ShadowActivity shadow = shadowOf(scan);
        // The result code is checked as the literal 2070 and the extras by the activity's own key
        // constants.
        assertEquals(2070, shadow.getResultCode());
        assertEquals("C0:11:22:33:44:55", shadow.getResultIntent().getStringExtra(ScanDeviceActivity_new.DEVICE_SCANED_ADDRESS));
        assertEquals("SleepSure_445566", shadow.getResultIntent().getStringExtra(ScanDeviceActivity_new.MyBleDevice));
        assertTrue(scan.isFinishing());
    }

    @Test
    public void aNewScanReturnsTheSensorTappedInItsList() throws InterruptedException {
        Application app = scanAllowed();
        Sensor first = new Sensor("C0:11:22:33:44:55", "SleepSure_445566");

        ScanDeviceActivity_new scan = Robolectric.buildActivity(ScanDeviceActivity_new.class).setup().get();
        ListView list = scan.findViewById(R.id.scan_lv);
        for (int i = 0; i < 250 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getAdapter().getCount());

        // that sensor is taken by another phone (it stops advertising) and another comes near
        first.device.connectGatt(app, false, new BluetoothGattCallback() { });
        // Gives the connection time to take effect, then runs anything it posted to the main
        // looper before the next sensor appears.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        new Sensor("C0:11:22:33:44:66", "SleepSure_446677");
        scan.findViewById(R.id.action_cancel_bt).performClick(); // stop
        scan.findViewById(R.id.action_cancel_bt).performClick(); // scan again
        // Same polling as above, now waiting on the restarted scan.
        for (int i = 0; i < 250 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Still exactly one row: the sensor that stopped advertising is not carried over from the
        // first scan, and the new one takes its place.
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        ShadowActivity shadow = shadowOf(scan);
        assertEquals("C0:11:22:33:44:66", shadow.getResultIntent().getStringExtra(ScanDeviceActivity_new.DEVICE_SCANED_ADDRESS));
        // Besides the address string, the result carries the BluetoothDevice itself as a
        // parcelable extra.
        BluetoothDevice device = shadow.getResultIntent().getParcelableExtra(ScanDeviceActivity_new.BLUETOOTH_DEVICE_EXTRA);
        assertEquals("C0:11:22:33:44:66", device.getAddress());
    }

    /**
     * Grants fine location, BLUETOOTH_SCAN and BLUETOOTH_CONNECT and enables the GPS provider
     * before each scan; the application is returned so a test can pass it as the context for
     * connectGatt.
     */
    private static Application scanAllowed() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return app;
    }
}

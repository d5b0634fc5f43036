/*
 * Covers on-the-go mode with the sensor linked straight to the phone. Before each test, the
 * preferences are stored and the control service is started. A CONNECT broadcast then makes the
 * control service start the sensor's BLE service, and the setup waits for the link and the
 * handshake. The tests drive that service with sensor frames and broadcasts and check what it
 * writes back and what reaches the live listener. After each test, both services are destroyed.
 */
package com.spark.halo.sleepsure.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.bean.RealTimeDataBean;
import com.spark.halo.sleepsure.ui.main.fragment.account.SignedIn;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.socket.SocketManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.Sensor;

/**
 * On-the-go: the sensor paired straight to the phone (stand-in: standin.Sensor), through the
 * control service and the sensor's BLE service, with the stand-in server behind the live channel.
 */
@RunWith(RobolectricTestRunner.class)
public class OnTheGoTest extends SignedIn {
    static final String MAC = "C0:11:22:33:44:55";
    /**
     * Broadcast actions that the control service answers: CONNECT starts the sensor service,
     * DISCONNECT stops both services.
     */
    static final String CONNECT = "com.spark.halo.sleepsure.fragment.PhonePairingFragment.BABY_CHECKE_ORDER_CONNECT";
    static final String DISCONNECT = "com.spark.halo.sleepsure.fragment.PhonePairingFragment.BABY_CHECKE_ORDER_DISCONNECT";
    static final String ADDRESS_EXTRA = "com.spark.halo.sleepsure.MainActivity.DEVICE_ADDRESS_EXTRA_1";

    final Application app = RuntimeEnvironment.getApplication();
    Sensor sensor;
    ServiceController<ControlConnService> control;
    ServiceController<BabyCheckerService_1> band;
    /**
     * Filled by the tracker-data listener added in the setup; it holds each reading that comes
     * back live.
     */
    final List<RealTimeDataBean> live = new ArrayList<>();

    @Before
    public void pairTheSensor() throws Exception {
        addBaby("Bo");
        MyApplication.user = onServer(token()).data;
        SocketManager.addTrackerDataListener(live::add);

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        sensor = new Sensor(MAC, "SleepSure_445566");
        // what the pairing screen does once the sensor is picked (BasePairingFragment.connectBleDevice)
        PreferenceUtil.getPreferences(app).edit().putBoolean("ON_THE_GO_SP", true).putString(ADDRESS_EXTRA, MAC).commit();
        control = Robolectric.buildService(ControlConnService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(CONNECT).putExtra(ADDRESS_EXTRA, MAC));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start;
        // Takes the sensor service's start out of the queue of started services; starts of other
        // services are skipped.
        do {
            start = shadowOf(app).getNextStartedService();
        } while (!start.getComponent().getClassName().equals(BabyCheckerService_1.class.getName()));
        assertEquals(MAC, start.getStringExtra(ADDRESS_EXTRA));
        // Built from the control service's own start intent, so it gets the address that was sent
        // with CONNECT.
        band = Robolectric.buildService(BabyCheckerService_1.class, start).create().startCommand(0, 1);
        // State 2 is the connected state that every test expects at its start.
        await(() -> BleListeners.connectionState == 2 && band.get().handshakeDone);
        // The first frame written after linking is the handshake.
        assertArrayEquals(new byte[]{(byte) 0xD0, (byte) 0xD0}, sensor.written.get(0));
        MyApplication.isLoggedIn = true;
    }

    @After
    public void stopServices() {
        MyApplication.isLoggedIn = false;
        band.get().userDisconnect = true;
        band.destroy();
        // Destroying the service alone would leave the user-disconnect flag unset, so it is set
        // first.
        control.destroy();
    }

    @Test
    public void readingsOfExactlyTwentyBytesGoToTheServerAndComeBackLive() throws Exception {
        // A foreground notification with this title shows that the control service is in on-the-go
        // mode.
        assertEquals("On-the-go mode is running",
                shadowOf(shadowOf(control.get()).getLastForegroundNotification()).getContentTitle());
        // These frames are one byte short and one byte long, and must not reach the live list.
        sensor.notify(0xD0, 0xB2, 0, 0, 0, 0, 0, 0, 1, 99, 99, 99, 0, 0x6F, 0x01, 1, 2, 0, 50); // 19 bytes
        sensor.notify(0xD0, 0xB2, 0, 0, 0, 0, 0, 0, 1, 99, 99, 99, 0, 0x6F, 0x01, 1, 2, 0, 50, 0, 0); // 21
        // skin temperature low byte first: 6F 01 is 36.7
        sensor.reading(1, 135, 128, 120, 0, 0x016F, 1, 2, 0, 80, 0);
        // After the first reading arrives, the wait and the idle give any stray frame time to show
        // up, so the count of exactly 1 is meaningful.
        await(() -> !live.isEmpty());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, live.size());
        assertEquals(128, live.get(0).getCurHeartRate());
        // 36.7 × 9/5 + 32 = 98.06.
        assertEquals(98.06, live.get(0).getReltimeTemp(), 1e-9); // 36.7 °C, which the server keeps in °F
        assertEquals(80, live.get(0).getBattery());
        assertEquals(0, live.get(0).getHeartStatus()); // normal: no HIGH, no alert
    }

    @Test
    public void calibrationIsConfirmedBySensor() throws Exception {
        AtomicReference<Boolean> calibrated = new AtomicReference<>();
        // The callback gets true or false once the calibration ends.
        band.get().startCalibration(calibrated::set);
        await(() -> calibrated.get() != null);
        assertTrue(calibrated.get());
        assertArrayEquals(new byte[]{(byte) 0xD1, (byte) 0xA2, (byte) 0xF1, (byte) 0xAD, 1},
                sensor.written.get(sensor.written.size() - 1));
    }

    @Test
    public void historySyncAsksForEveryFragmentAndRecord() throws Exception {
        // Loads the sensor with the history it will report when asked.
        sensor.history(20, 2, 3, 1, 2, 4);
        AtomicReference<Boolean> finished = new AtomicReference<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished.set(true);
            }
        }, new IntentFilter("com.spark.goodshine.b_connect.ble.DataBaseService.ACTION_UPDATE_SLEEP_DATA_FINISH"));
        // Only frames written after this index belong to the sync.
        int before = sensor.written.size();
        app.sendBroadcast(new Intent("com.spark.goodshine.b_connect.ble.BabyCheckerService_1.ACTION_GET_SLEEP_SUMMARY_DATA"));
        await(() -> finished.get() != null);
        List<String> asked = new ArrayList<>();
        for (byte[] frame : sensor.written.subList(before, sensor.written.size())) {
            // A 6-byte request is labelled by byte 3 in hex and byte 5 in decimal; a frame with
            // 0x0F and 4 reads "f/4". Any other length counts as the index request.
            asked.add(frame.length == 6 ? Integer.toHexString(frame[3]) + "/" + frame[5] : "index");
        }
        // 20 sleep records come 16 to a record frame; the other counts are read from the headers
        assertEquals(List.of("index", "3/0", "3/1", "3/2", "4/0", "4/1", "4/2", "5/0", "5/1", "5/2", "5/3",
                "7/0", "7/1", "6/0", "6/1", "6/2", "f/0", "f/1", "f/2", "f/3", "f/4"), asked);
    }

    @Test
    public void theSetAlertBroadcastSendsTheAlertCommandWithThePhoneClock() throws Exception {
        app.sendBroadcast(new Intent("com.spark.goodshine.b_connect.ble.BabyCheckerService_1.ACTION_SET_BABY_CHECKER_ALERT")
                .putExtra("BabyCheckerService_1.BABY_CHECKER_ALERT_STATE", true));
        // Bytes are signed, so & 0xFF is needed to compare with 0xD6.
        await(() -> sensor.written.stream().anyMatch(f -> (f[0] & 0xFF) == 0xD6));
        byte[] f = sensor.written.stream().filter(w -> (w[0] & 0xFF) == 0xD6).findFirst().get();
        assertEquals(9, f.length);
        assertEquals(0, f[1]);
        assertEquals(21, f[8]); // enabled
        // second, minute, hour, day, month, 2-digit year: the phone clock when it was sent
        Calendar sent = new GregorianCalendar(2000 + f[7], f[6] - 1, f[5], f[4], f[3], f[2]);
        // Allows 5 s between the frame's clock and the check.
        assertTrue(Math.abs(sent.getTimeInMillis() - System.currentTimeMillis()) < 5000);
    }

    @Test
    public void aDroppedLinkIsReportedAndReconnected() throws Exception {
        int handshakes = sensor.written.size();
        // The link drops without the user asking, so the service must reconnect by itself.
        sensor.dropLink();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, BleListeners.connectionState);
        // Advances the clock 2 s so that the delayed reconnect runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> BleListeners.connectionState == 2 && sensor.written.size() > handshakes);
        // The first frame after the reconnect is the handshake again.
        assertArrayEquals(new byte[]{(byte) 0xD0, (byte) 0xD0}, sensor.written.get(handshakes));
    }

    @Test
    public void aSensorNotYetBondedIsConnectedOnceTheBondIsMade() throws Exception {
        // The first service is ended as if by the user, so it does not reconnect.
        band.get().userDisconnect = true;
        band.destroy();
        shadowOf(sensor.device).setBondState(BluetoothDevice.BOND_NONE);
        int handshakes = sensor.written.size();
        band = Robolectric.buildService(BabyCheckerService_1.class,
                new Intent(app, BabyCheckerService_1.class).putExtra(ADDRESS_EXTRA, MAC)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // No frame is written while the sensor is unbonded.
        assertEquals(handshakes, sensor.written.size());
        // the user accepts the pairing request
        shadowOf(sensor.device).setBondState(BluetoothDevice.BOND_BONDED);
        // The bond broadcast is what makes the service connect.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, sensor.device));
        await(() -> BleListeners.connectionState == 2 && band.get().handshakeDone);
        assertArrayEquals(new byte[]{(byte) 0xD0, (byte) 0xD0}, sensor.written.get(handshakes));
    }

    @Test
    public void turningOnTheGoOffStopsTheServices() {
        app.sendBroadcast(new Intent(DISCONNECT));
        shadowOf(Looper.getMainLooper()).idle();
        // The sensor service is the first one stopped, and the control service stops itself.
        assertEquals(BabyCheckerService_1.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(control.get()).isStoppedBySelf());
    }
}

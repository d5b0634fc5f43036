/*
 * Drives on-the-go pairing through MainActivity from start to finish. The switch opens the phone
 * pairing page and starts the control service. The scan result then starts the sensor's BLE
 * service, one instance that both binding and starting reach. A reading from the sensor must reach
 * the live listener. A silent sensor must make calibration fail after 12 s. Turning the switch off
 * must stop both services and clear the on-the-go preference.
 */
package com.spark.halo.sleepsure.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.bean.RealTimeDataBean;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.scan.ScanDeviceActivity_new;
import com.spark.halo.sleepsure.ui.dialog.CalibrateReslutDialog;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.ui.main.fragment.account.SignedIn;
import com.spark.halo.sleepsure.ui.main.fragment.pairing.PairingResultFragment;
import com.spark.halo.sleepsure.ui.main.fragment.pairing.PhonePairingFragment;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.socket.SocketManager;

import androidx.fragment.app.Fragment;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.Sensor;

/**
 * In the app's MainActivity: the monitoring screen's on-the-go switch, the phone pairing page, the
 * scan, the sensor's service and its readings going live; calibration on the go timing out on a silent
 * sensor; then back to the base station.
 */
@RunWith(RobolectricTestRunner.class)
public class OnTheGoPairingTest extends SignedIn {
    /**
     * Address of the simulated sensor; the scan and the service start both match it.
     */
    static final String MAC = "C0:11:22:33:44:55";

    /**
     * The fragment now in MainActivity's content container, or null.
     */
    static Fragment shown(MainActivity host) {
        return host.getSupportFragmentManager().findFragmentById(R.id.id_fragment_content);
    }

    /**
     * True only when the shown page is a resumed PairingResultFragment for that pairing type whose
     * state argument is true. The test passes type 1 for on the go and type 2 for the base
     * station.
     */
    static boolean paired(MainActivity host, int type) {
        Fragment page = shown(host);
        return page instanceof PairingResultFragment && page.isResumed()
                && page.requireArguments().getInt("PairingReslutFragment.PAIRING_TYPE_EXTRA") == type
                && page.requireArguments().getBoolean("PairingReslutFragment.PAIRING_STATE_EXTRA");
    }

    /** The next start of the given service; MainActivity starts others too. */
    static Intent started(Application app, Class<?> service) {
        // Each call consumes the started-service queue up to the first start of that class, so
        // starts of other services are dropped.
        Intent start;
        do {
            start = shadowOf(app).getNextStartedService();
        } while (!start.getComponent().getClassName().equals(service.getName()));
        return start;
    }

    @Test
    public void phonePairingFindsTheSensorConnectsItAndItsReadingsGoLive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A bound base station and an account that is also saved to Realm set up the signed-in
        // state MainActivity expects.
        bindBaseStation("a1b2c3d4e5f6", addBaby("Bo"));
        AccountBean account = onServer(token()).data;
        MyApplication.user = account;
        boolean[] saved = {false};
        repository().saveAccount(account, app, new com.spark.halo.sleepsure.listener.RealmRepository.Callback() {
            public void onSuccess() { saved[0] = true; }
            public void onError(String msg) { }
        });
        // The Realm save reports back through a callback, so the test waits for onSuccess before
        // going on.
        await(() -> saved[0]);
        List<RealTimeDataBean> live = new ArrayList<>();
        // Collects every live reading the socket layer hands out.
        SocketManager.addTrackerDataListener(live::add);

        // The permissions and the GPS provider are set up before MainActivity starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Sensor sensor = new Sensor(MAC, "SleepSure_445566");
        // The service is created once and its binder is registered for bindService. MainActivity's
        // binding and the later start command therefore reach the same instance.
        ServiceController<BabyCheckerService_1> band = Robolectric.buildService(BabyCheckerService_1.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BabyCheckerService_1.class),
                band.get().onBind(null));

        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the monitoring screen's switch, as the parent turns it on
        host.findViewById(R.id.on_the_go_switch).performClick();
        // Runs the work the click posted, so the pairing page is shown before the cast.
        shadowOf(Looper.getMainLooper()).idle();
        PhonePairingFragment page = (PhonePairingFragment) shown(host);
        // The control service is built from the intent that MainActivity actually started.
        ServiceController<ControlConnService> controller = Robolectric.buildService(ControlConnService.class,
                started(app, ControlConnService.class)).create().startCommand(0, 1);

        page.getView().findViewById(R.id.next_bt).performClick();
        // Advances the clock 5 s so that delayed steps after "next" run and the scan activity is
        // requested.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ShadowActivity.IntentForResult scan = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(ScanDeviceActivity_new.class.getName(), scan.intent.getComponent().getClassName());
        // The scanner runs as its own activity from the requested intent. Its result is then
        // handed back to MainActivity by hand.
        ScanDeviceActivity_new scanner = Robolectric.buildActivity(ScanDeviceActivity_new.class, scan.intent).setup().get();
        ListView list = scanner.findViewById(R.id.scan_lv);
        await(() -> list.getAdapter().getCount() > 0);
        shadowOf(list).performItemClick(0);
        shadowOf(host).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // The sensor service may be started more than once; only the start that carries the device
        // address is used.
        Intent start;
        do {
            start = started(app, BabyCheckerService_1.class);
        } while (!start.hasExtra("com.spark.halo.sleepsure.MainActivity.DEVICE_ADDRESS_EXTRA_1"));
        // The start command goes to the already-bound instance, with the address intent.
        band.withIntent(start).startCommand(0, 1);
        await(() -> paired(host, 1));
        assertTrue(MyApplication.isLoggedIn);
        assertTrue(PreferenceUtil.getPreferences(app).getBoolean("ON_THE_GO_SP", false));
        // Readings are sent only after the handshake, so this waits for it.
        await(() -> band.get().handshakeDone);

        // One reading; 128 is the heart rate that the live data must show.
        sensor.reading(1, 135, 128, 120, 0, 0x016F, 1, 2, 0, 80, 0);
        await(() -> !live.isEmpty());
        assertEquals(128, live.get(0).getCurHeartRate());

        // calibration on the go, from the alerts tab: a silent sensor times out after 12 s
        sensor.silent = true;
        // The preference key includes the account email, so the flag applies only to this user.
        app.getSharedPreferences("com.spark.halo.sleepsure.MainActivity.SHARE_PRE_STR", 0).edit()
                .putBoolean("com.spark.halo.sleepsure.PREF_ONBOARDING_SETTINGS-" + EMAIL, true).apply(); // guide seen
        host.findViewById(R.id.alerts_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        host.findViewById(R.id.calibrate_bt).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        Intent dialog;
        // Skips the other activities MainActivity started until the calibration result dialog.
        do {
            dialog = shadowOf(host).getNextStartedActivity();
        } while (!dialog.getComponent().getClassName().equals(CalibrateReslutDialog.class.getName()));
        // The extra defaults to true here, so the assertion passes only if false was explicitly
        // sent.
        assertFalse(dialog.getBooleanExtra("CalibrateReslutDialog.RESULT_EXTRA", true));
        // The last frame written to the sensor must be the calibration command, the same bytes
        // that OnTheGoTest expects.
        assertArrayEquals(new byte[]{(byte) 0xD1, (byte) 0xA2, (byte) 0xF1, (byte) 0xAD, 1},
                sensor.written.get(sensor.written.size() - 1));

        // off: back to the monitoring screen, whose switch is turned off
        host.findViewById(R.id.sensor_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        host.findViewById(R.id.on_the_go_switch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shown(host).getView().findViewById(R.id.next_bt).performClick();
        // After the switch is turned off, the pairing result must be for type 2.
        await(() -> paired(host, 2));
        Intent stopped;
        do {
            // Skips stops of other services until the sensor service's stop.
            stopped = shadowOf(app).getNextStoppedService(); // MainActivity stopped the control service at its start
        } while (!stopped.getComponent().getClassName().equals(BabyCheckerService_1.class.getName()));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // Zero is the state the other test reads right after a dropped link.
        assertEquals(0, BleListeners.connectionState);
        assertTrue(!PreferenceUtil.getPreferences(app).getBoolean("ON_THE_GO_SP", true));
        // Resets the static login flag and marks the disconnect as the user's before both services
        // are destroyed.
        MyApplication.isLoggedIn = false;
        band.get().userDisconnect = true;
        band.destroy();
        controller.destroy();
    }
}

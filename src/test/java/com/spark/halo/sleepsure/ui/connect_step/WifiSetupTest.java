/*
 * Sends the home Wi-Fi to the base station over BLE via BaseStationBle or over its hotspot via
 * BaseStationHotspot, and checks that the station ends up bound to the signed-in baby. Every test
 * starts with phoneReady, two known networks and a signed-in account. tearDown stops the services
 * as PairingTest does. The hotspot tests point the app at a local station through system
 * properties and clear them in finally, whatever the outcome. Screens are chained with next and
 * giveResult, with waitFor running the services in between.
 */
package com.spark.halo.sleepsure.ui.connect_step;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.host.AppStart;
import com.spark.halo.sleepsure.host.BaseStationBle;
import com.spark.halo.sleepsure.host.BaseStationHotspot;
import com.spark.halo.sleepsure.host.StandInServer;
import com.spark.halo.sleepsure.listener.RealmRepository;
import com.spark.halo.sleepsure.ui.connect.SetupWiFiResultActivity;
import com.spark.halo.sleepsure.ui.connect.bleservice.PairBSService;
import com.spark.halo.sleepsure.ui.connect.connecting.ConnectingActivity;
import com.spark.halo.sleepsure.ui.connect.connectingble.ConnectingBLEActivity;
import com.spark.halo.sleepsure.ui.connect.sensor_charging.SensorChargingActivity;
import com.spark.halo.sleepsure.ui.dialog.APListDialog;
import com.spark.halo.sleepsure.ui.dialog.WifiPwIncorrectDialog;
import com.spark.halo.sleepsure.ui.qrcode.entercode.QRCodeActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import io.realm.Realm;

import static com.spark.halo.sleepsure.ui.connect_step.SetupHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The base station gets the home Wi-Fi over BLE (stand-in: BaseStationBle) or over its hotspot
 * (BaseStationHotspot), then is bound to the baby on the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiSetupTest {
    /**
     * A different address from PairingTest's station.
     */
    static final String ADDRESS = "C0:FF:EE:00:00:03";
    static final byte[] ID = {0x0a, (byte) 0xff, 1, 2, 3, 4};
    /**
     * Insertion order is kept, so the network list shows Guest at index 0 and Nursery at index 1.
     * The onItemClick indexes below rely on this.
     */
    final Map<String, String> networks = new LinkedHashMap<>();
    @Rule
    public final StandInServer standIn = new StandInServer();

    @Before
    public void setUp() throws Exception {
        phoneReady();
        // Filled per test, as each test gets a new instance and so an empty map.
        networks.put("Guest", "welcome");
        networks.put("Nursery", "lullaby-42");
        signedIn();
    }

    @After
    public void tearDown() throws Exception {
        PairBSService.userDisconnect = true;
        AppStart.stopServices();
    }

    @Test
    public void theWizardGivesTheChosenNetworkOverBleAndTheStationIsBound() throws Exception {
        ConnectStepActivity wizard = wizardAtTheNetworkStep();
        wizard.findViewById(R.id.ssid_more_iv).performClick();
        waitFor(() -> shadowOf(wizard).peekNextStartedActivityForResult() != null);
        // The first pick, index 0, is Guest; the second pick below must replace it.
        APListDialog list = next(wizard, APListDialog.class);
        list.onItemClick(0);
        giveResult(wizard, list);
        // The first list is destroyed before the second opens, as a closed dialog would be.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(list);
        // the list opened a second time shows the networks again
        wizard.findViewById(R.id.ssid_more_iv).performClick();
        waitFor(() -> shadowOf(wizard).peekNextStartedActivityForResult() != null);
        list = next(wizard, APListDialog.class);
        // Index 1 is Nursery, which the SSID field must then show.
        list.onItemClick(1);
        giveResult(wizard, list);
        assertEquals("Nursery", ((TextView) wizard.findViewById(R.id.ssid_tv)).getText().toString());
        ((EditText) wizard.findViewById(R.id.password_et)).setText("lullaby-42");
        wizard.stopPairService(); // the link is gone by now: Next finds the station again by its code
        // Next only starts a new search once the old link reports state 0.
        waitFor(() -> PairBSService.connectionState == 0);
        wizard.findViewById(R.id.next_bt).performClick();
        waitFor(() -> shadowOf(wizard).peekNextStartedActivityForResult() != null);

        ConnectingBLEActivity connecting = next(wizard, ConnectingBLEActivity.class);
        // The binding is read from Realm, not from MyApplication.user, so it shows what was saved.
        waitFor(() -> "0aff01020304".equals(new RealmRepository(Realm.getDefaultInstance()).findAccount()
                .getBabyBeanList().get(0).realmGet$basestation()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); // no firmware offer comes
        SetupWiFiResultActivity result = next(connecting, SetupWiFiResultActivity.class);
        assertEquals(View.VISIBLE, result.findViewById(R.id.success_ll).getVisibility());
        assertEquals("Nursery", ((TextView) result.findViewById(R.id.wifi_ssid_tv)).getText().toString());
        result.findViewById(R.id.next_bt).performClick();
        // Next on the result screen moves on to the sensor charging screen.
        next(result, SensorChargingActivity.class);
    }

    @Test
    public void refreshingTheOpenNetworkListOpensNoSecondList() throws Exception {
        ConnectStepActivity wizard = wizardAtTheNetworkStep();
        wizard.findViewById(R.id.ssid_more_iv).performClick();
        waitFor(() -> shadowOf(wizard).peekNextStartedActivityForResult() != null);
        APListDialog list = next(wizard, APListDialog.class);
        // Refresh is pressed while the list is open, and the test waits for the progress bar to
        // hide.
        list.findViewById(R.id.refresh_list_bt).performClick();
        waitFor(() -> list.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        ShadowActivity.IntentForResult started;
        // Drains every intent the wizard started, and none may be a second APListDialog.
        while ((started = shadowOf(wizard).getNextStartedActivityForResult()) != null) {
            assertNotEquals(APListDialog.class.getName(), started.intent.getComponent().getClassName());
        }
    }

    @Test
    public void aWrongPasswordIsReportedAsSuch() {
        // The station knows Nursery as "lullaby-42"; the screen is given "lullaby-41", one digit
        // off.
        new BaseStationBle(ADDRESS, "B12345", ID, networks);
        app().startService(new Intent(app(), PairBSService.class)
                .putExtra("com.spark.halo.sleepsure.MainActivity.DEVICE_ADDRESS_EXTRA_1", ADDRESS));
        // The link is made first, so the connecting screen finds the station already connected.
        waitFor(() -> PairBSService.connectionState == 2);
        ConnectingBLEActivity connecting = Robolectric.buildActivity(ConnectingBLEActivity.class, connectingIntent(
                ConnectingBLEActivity.class, "Nursery", "lullaby-41")).setup().get();
        waitFor(connecting::isFinishing);
        // The test expects result code 980 for a wrong password.
        assertEquals(980, shadowOf(connecting).getResultCode());
        WifiPwIncorrectDialog dialog = next(connecting, WifiPwIncorrectDialog.class);
        assertEquals(app().getString(R.string.WiFi_PASSWORD_INCORRECT), ((TextView) dialog.findViewById(R.id.erro_tv)).getText().toString());
    }

    @Test
    public void theStationJoinsOverItsHotspotWithAWellFormedFrame() throws Exception {
        // try-with-resources closes the station even when an assert fails.
        try (BaseStationHotspot station = new BaseStationHotspot(ID, networks)) {
            System.setProperty("sleepsure.stationHost", "127.0.0.1");
            // The port comes from the running station, so the app reaches this instance on
            // 127.0.0.1.
            System.setProperty("sleepsure.stationPort", String.valueOf(station.port()));
            ConnectingActivity connecting = Robolectric.buildActivity(ConnectingActivity.class, connectingIntent(
                    ConnectingActivity.class, "Nursery", "lullaby-42")).setup().get();
            waitFor(connecting::isFinishing);
            assertEquals("Nursery", station.ssid);
            assertEquals("lullaby-42", station.password);
            assertEquals("www.device.example", station.serverName);
            // The server name and port the frame must carry for the station.
            assertEquals(7082, station.serverPort);
            // The station must have joined the network and also seen the exit, not only received
            // the credentials.
            assertTrue(station.joined && station.exited);
            SetupWiFiResultActivity result = next(connecting, SetupWiFiResultActivity.class);
            assertEquals(View.VISIBLE, result.findViewById(R.id.success_ll).getVisibility());
        } finally {
            System.clearProperty("sleepsure.stationHost");
            System.clearProperty("sleepsure.stationPort");
        }
    }

    @Test
    public void aNetworkNameBeyondAsciiReachesTheStationOverBleAndItsHotspot() throws Exception {
        // Added third, after Guest and Nursery, with a name that is not ASCII.
        networks.put("Café 子供部屋", "lullaby-43");
        new BaseStationBle(ADDRESS, "B12345", ID, networks);
        app().startService(new Intent(app(), PairBSService.class)
                .putExtra("com.spark.halo.sleepsure.MainActivity.DEVICE_ADDRESS_EXTRA_1", ADDRESS));
        waitFor(() -> PairBSService.connectionState == 2);
        ConnectingBLEActivity overBle = Robolectric.buildActivity(ConnectingBLEActivity.class, connectingIntent(
                ConnectingBLEActivity.class, "Café 子供部屋", "lullaby-43")).setup().get();
        waitFor(() -> "0aff01020304".equals(new RealmRepository(Realm.getDefaultInstance()).findAccount()
                .getBabyBeanList().get(0).realmGet$basestation()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); // no firmware offer comes
        // The BLE screen must finish before the hotspot path is tried with the same name.
        waitFor(overBle::isFinishing);
        try (BaseStationHotspot station = new BaseStationHotspot(ID, networks)) {
            System.setProperty("sleepsure.stationHost", "127.0.0.1");
            System.setProperty("sleepsure.stationPort", String.valueOf(station.port()));
            ConnectingActivity overHotspot = Robolectric.buildActivity(ConnectingActivity.class, connectingIntent(
                    ConnectingActivity.class, "Café 子供部屋", "lullaby-43")).setup().get();
            waitFor(overHotspot::isFinishing);
            assertEquals("Café 子供部屋", station.ssid);
            assertTrue(station.joined);
        } finally {
            System.clearProperty("sleepsure.stationHost");
            System.clearProperty("sleepsure.stationPort");
        }
    }

    @Test
    public void joiningTheStationsHotspotAtTheWifiStepLeadsToConnecting() {
        // The phone starts on Nursery, so that is the network the Wi-Fi step remembers.
        AppStart.joinWifi("Nursery");
        ActivityController<ConnectStepActivity> screen = Robolectric.buildActivity(ConnectStepActivity.class).setup();
        ConnectStepActivity wizard = screen.get();
        for (int i = 0; i < 4; i++) wizard.findViewById(R.id.next_bt).performClick();
        // The first intent the four clicks started is answered with code 980 before the step is
        // filled in.
        shadowOf(wizard).receiveResult(shadowOf(wizard).getNextStartedActivity(), 980, null); // the Wi-Fi step
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) wizard.findViewById(R.id.password_et)).setText("lullaby-42");
        screen.pause().stop(); // to Wi-Fi settings, where the user joins the station's hotspot
        AppStart.joinWifi("SleepSure_B12345");
        // Coming back runs restart, start and resume, where the wizard sees the phone is now on
        // the station's hotspot.
        screen.restart().start().resume();
        Intent connecting = shadowOf(wizard).getNextStartedActivity();
        assertEquals(ConnectingActivity.class.getName(), connecting.getComponent().getClassName());
        // The SSID passed on is Nursery, the network chosen before switching, not the hotspot's
        // name.
        assertEquals("Nursery", connecting.getStringExtra("ConnectingActivity.WIFI_SSID_EXTRA"));
    }

    private ConnectStepActivity wizardAtTheNetworkStep() throws Exception {
        new BaseStationBle(ADDRESS, "B12345", ID, networks);
        ConnectStepActivity wizard = Robolectric.buildActivity(ConnectStepActivity.class).setup().get();
        for (int i = 0; i < 4; i++) wizard.findViewById(R.id.next_bt).performClick();
        QRCodeActivity qr = next(wizard, QRCodeActivity.class);
        // Uses the accepted code format from PairingTest, so the device id becomes B12345,
        // matching the station made above.
        PairingTest.scan(qr, "RE041523000000B12345");
        waitFor(qr::isFinishing);
        giveResult(wizard, qr);
        wizard.findViewById(R.id.next_bt).performClick();
        // The network picker only exists after the Wi-Fi step is shown, hence the wait.
        waitFor(() -> wizard.findViewById(R.id.ssid_more_iv) != null);
        return wizard;
    }

    /** What the wizard sends to its connecting screens (ConnectStepActivity.startConnecting). */
    static Intent connectingIntent(Class<?> screen, String ssid, String password) {
        // The extra keys are written as the connecting screens read them; the tests always pass
        // code B12345 and connection type 2.
        return new Intent(app(), screen).putExtra("ConnectingActivity.TYPE_CONN_EXTRA", 2)
                .putExtra("ConnectingActivity.WIFI_SSID_EXTRA", ssid)
                .putExtra("ConnectingActivity.WIFI_PASSWROD_EXTRA", password)
                .putExtra("QRCodeActivity.QR_CODE_EXTRA", "B12345");
    }
}

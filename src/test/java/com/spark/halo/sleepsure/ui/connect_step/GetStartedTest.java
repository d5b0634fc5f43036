/*
 * Drives the setup entry screens under Robolectric in two forms: a standalone activity chain from
 * GetStartedActivity, and the fragment chain that MainActivity opens from its Account tab. The
 * last two tests check the BLE scan that the connect steps start for the base station. Each test
 * begins with phoneReady from SetupHost, and most then sign in and start AppStart's providers
 * before building MainActivity. Progress is read from Robolectric's recorded permission requests,
 * started intents and the fragment held in id_fragment_content. Those are polled with waitFor,
 * because the app's services and threads move on asynchronously.
 */
package com.spark.halo.sleepsure.ui.connect_step;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.host.AppStart;
import com.spark.halo.sleepsure.host.StandInServer;
import com.spark.halo.sleepsure.ui.connect_step.pushnoti.PushNotiFragment;
import com.spark.halo.sleepsure.ui.get_start.GetStartedActivity;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.ui.main.fragment.connect.step.ConnectStepFragment;
import com.spark.halo.sleepsure.ui.main.fragment.connect.step.GetStartedFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import static com.spark.halo.sleepsure.ui.connect_step.SetupHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Before setup the phone gives location and Bluetooth, then notifications, and the wizard opens;
 * in the app, the Account tab's "add device" walks the same steps in MainActivity's copies.
 */
@RunWith(RobolectricTestRunner.class)
public class GetStartedTest {
    @Rule
    public final StandInServer standIn = new StandInServer();

    @Test
    public void refusedLocationIsExplainedAndGrantedPermissionsLeadToTheWizard() {
        // setup() runs create, start and resume, so the button is laid out and can be clicked at
        // once.
        GetStartedActivity start = Robolectric.buildActivity(GetStartedActivity.class).setup().get();
        start.findViewById(R.id.button).performClick();
        // Only the first entry of the last request is checked, so other permissions asked in the
        // same request go unchecked.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(start).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric never answers permission requests itself, so the denial is handed to the
        // activity directly, with request code 34 passed as is.
        start.onRequestPermissionsResult(34, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        // getLatestAlertDialog gives the most recent AlertDialog, or null if none was shown, in
        // which case the title check fails.
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location Permission Required", shadowOf(refused).getTitle().toString());

        // Called again after the refusal so the second click goes on to the notifications screen
        // instead of asking for location again.
        phoneReady();
        start.findViewById(R.id.button).performClick();
        // next drains the intents the activity started, skipping any others, and builds
        // PushNotiActivity from its own intent so the extras arrive as Android would deliver them.
        PushNotiActivity notifications = next(start, PushNotiActivity.class);
        notifications.findViewById(R.id.next_bt).performClick();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(notifications).getLastRequestedPermission().requestedPermissions[0]);
        // The wizard is found among started intents even though the notification request was never
        // answered.
        next(notifications, ConnectStepActivity.class);
    }

    @Test
    public void theAccountTabsAddDeviceWalksTheInAppCopiesToTheConnectSteps() throws Exception {
        phoneReady();
        signedIn();
        // Same order as mainAtTheCodeScannedStep: sign in, start providers, then build
        // MainActivity.
        AppStart.startProviders(app());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.account_tv).performClick();
        // The Account tab's views come from a fragment change, so the test polls rather than
        // looking right after the click.
        waitFor(() -> main.findViewById(R.id.add_device_ll) != null);
        main.findViewById(R.id.add_device_ll).performClick();
        waitFor(() -> shown(main) instanceof GetStartedFragment);
        shown(main).getView().findViewById(R.id.button).performClick();
        waitFor(() -> shown(main) instanceof PushNotiFragment);
        shown(main).getView().findViewById(R.id.next_bt).performClick();
        waitFor(() -> shown(main) instanceof ConnectStepFragment);
        // step_0_ll being visible shows the connect steps open at their first step.
        assertEquals(View.VISIBLE, shown(main).getView().findViewById(R.id.step_0_ll).getVisibility());
        // Fragments ask through their host, so the notification request is recorded on
        // MainActivity.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void bluetoothTurnedOnAfterTheStepsOpenedLetsTheStationScanStart() throws Exception {
        phoneReady();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false); // off means no BLE scanner at all
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity main = mainAtTheCodeScannedStep();
        // Bluetooth comes on only after the steps are showing, so the scan can only start if the
        // scanner is looked up when the search begins.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        lookForTheStation(main);
        // Passes once any scan callback is registered; otherwise waitFor fails after 30 s of real
        // time.
        waitFor(() -> !scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void leavingTheStepsForTheAccountTabEndsTheStationScan() throws Exception {
        phoneReady();
        MainActivity main = mainAtTheCodeScannedStep();
        // Callbacks already registered before the search are copied so the station scan's
        // callbacks can be told apart later.
        Set<ScanCallback> before = new HashSet<>(scanner().getScanCallbacks());
        lookForTheStation(main);
        waitFor(() -> !before.containsAll(scanner().getScanCallbacks()));
        Set<ScanCallback> stationScan = new HashSet<>(scanner().getScanCallbacks());
        // What remains are the callbacks the station search added.
        stationScan.removeAll(before);
        main.findViewById(R.id.account_tv).performClick();
        waitFor(() -> !(shown(main) instanceof ConnectStepFragment));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26)); // past a 20 s scan and its 5 s pause
        Thread.sleep(500); // a restarted scan starts on its own thread
        // Disjoint means none of the station scan's callbacks is still registered, including one a
        // restarted scan might reuse.
        assertTrue("the station scan goes on after the steps closed", Collections.disjoint(stationScan, scanner().getScanCallbacks()));
    }

    /** Signed in on the home Wi-Fi, MainActivity shows the steps at step 4 (the code was scanned). */
    private static MainActivity mainAtTheCodeScannedStep() throws Exception {
        signedIn();
        AppStart.startProviders(app());
        AppStart.joinWifi("Home");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showStepFragment(3);
        // The fragment change does not finish at once, so the helper waits for ConnectStepFragment
        // before returning.
        waitFor(() -> shown(main) instanceof ConnectStepFragment);
        return main;
    }

    /** Next to the Wi-Fi step, the password, Next: the wizard scans for the station. */
    private static void lookForTheStation(MainActivity main) {
        View steps = shown(main).getView();
        // The first Next moves on to the Wi-Fi step; only after it is password_et filled in and
        // the second Next starts the search.
        steps.findViewById(R.id.next_bt).performClick();
        ((EditText) steps.findViewById(R.id.password_et)).setText("pw");
        steps.findViewById(R.id.next_bt).performClick();
    }

    private static ShadowBluetoothLeScanner scanner() {
        // In these tests it is called only while Bluetooth is on, since with it off the adapter
        // has no scanner here.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    private static Fragment shown(MainActivity main) {
        // Each step replaces the fragment in this container, so this returns whichever step is
        // showing now.
        return main.getSupportFragmentManager().findFragmentById(R.id.id_fragment_content);
    }
}

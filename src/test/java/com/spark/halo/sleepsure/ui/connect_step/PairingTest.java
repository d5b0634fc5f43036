/*
 * Checks pairing at the wizard's code step: a six-character code typed on EnterCodeActivity, the
 * Bluetooth connect request, a refused Bluetooth prompt, and which scanned strings QRCodeActivity
 * accepts. setUp writes an account with one baby straight into Realm, with no server rule in this
 * class, and creates a BaseStationBle whose code, B12345, is what the tests type or scan. tearDown
 * stops the services so a pairing left running does not carry over. Activities are chained by hand
 * with next and giveResult, since Robolectric neither launches started activities nor returns
 * their results.
 */
package com.spark.halo.sleepsure.ui.connect_step;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.host.AppStart;
import com.spark.halo.sleepsure.host.BaseStationBle;
import com.spark.halo.sleepsure.listener.RealmRepository;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.model.BabyBean;
import com.spark.halo.sleepsure.ui.connect.bleservice.PairBSService;
import com.spark.halo.sleepsure.ui.qrcode.entercode.EnterCodeActivity;
import com.spark.halo.sleepsure.ui.qrcode.entercode.QRCodeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

import io.realm.Realm;

import static com.spark.halo.sleepsure.ui.connect_step.SetupHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The wizard pairs the phone with the base station (stand-in: BaseStationBle) by its code. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    @Before
    public void setUp() {
        phoneReady();
        RealmRepository repo = new RealmRepository(Realm.getDefaultInstance());
        repo.saveAccount(new AccountBean(AccountBean.Primary_Account, "Sam"), null, null);
        BabyBean baby = new BabyBean(3, "Kit", true);
        baby.babyid = 3;
        repo.addBaby(baby, null);
        // The station object is not kept in a variable; only its address and code are used later.
        new BaseStationBle("C0:FF:EE:00:00:02", "B12345", new byte[6], Map.of("Home", "pw"));
    }

    @After
    public void tearDown() {
        // Set before stopServices, in the same order as WifiSetupTest's tearDown; freshProcess in
        // the next setUp resets it to false.
        PairBSService.userDisconnect = true;
        AppStart.stopServices();
    }

    @Test
    public void typedCodePairsTheStationAndTheWizardMovesOn() {
        ConnectStepActivity wizard = Robolectric.buildActivity(ConnectStepActivity.class).setup().get();
        // After four Next clicks the wizard has started QRCodeActivity, which next then finds.
        for (int i = 0; i < 4; i++) wizard.findViewById(R.id.next_bt).performClick();
        QRCodeActivity qr = next(wizard, QRCodeActivity.class);
        qr.findViewById(R.id.without_scan_tv).performClick();
        EnterCodeActivity enter = next(qr, EnterCodeActivity.class);
        int[] boxes = {R.id.code1_et, R.id.code2_et, R.id.code3_et, R.id.code4_et, R.id.code5_et, R.id.code6_et};
        // Each box gets one character in order: box 1 "B", box 2 "1", and so on to box 6 "5".
        // Filling the last box is enough, with no submit click.
        for (int i = 0; i < 6; i++) ((EditText) enter.findViewById(boxes[i])).setText("B12345".substring(i, i + 1));
        // Pairing runs on the services, so waitFor keeps them running until the entry screen
        // finishes itself.
        waitFor(enter::isFinishing);
        // Results go up one level at a time, from the entry screen to the QR screen and then from
        // the QR screen to the wizard.
        giveResult(qr, enter);
        assertEquals(190, shadowOf(qr).getResultCode());
        giveResult(wizard, qr);
        assertEquals("B12345", wizard.getQrCode());
        assertEquals(View.INVISIBLE, wizard.findViewById(R.id.back_bt).getVisibility());
        // The same connectionState value, 2, that WifiSetupTest waits for after starting
        // PairBSService directly.
        assertEquals(2, PairBSService.connectionState);
    }

    @Test
    public void withBluetoothOffTheWizardAsksToConnectFirst() {
        shadowOf(app()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ConnectStepActivity wizard = Robolectric.buildActivity(ConnectStepActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(wizard).getLastRequestedPermission();
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, asked.requestedPermissions[0]);
        // Building the wizard alone raises this request, with request code 2 and no click.
        assertEquals(2, asked.requestCode);
    }

    /** Refusing to turn Bluetooth on for a typed code ends the prompting; the prompt does not come back. */
    @Test
    public void refusingBluetoothForATypedCodeDoesNotBringThePromptBack() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        EnterCodeActivity enter = Robolectric.buildActivity(EnterCodeActivity.class).setup().get();
        int[] boxes = {R.id.code1_et, R.id.code2_et, R.id.code3_et, R.id.code4_et, R.id.code5_et, R.id.code6_et};
        for (int i = 0; i < 6; i++) ((EditText) enter.findViewById(boxes[i])).setText("B12345".substring(i, i + 1));
        // With Bluetooth off, finishing the code makes the screen ask for the system's enable
        // screen.
        ShadowActivity.IntentForResult asked = shadowOf(enter).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        shadowOf(enter).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        // getNextStartedActivityForResult removes each intent it returns, so null means nothing
        // was started after the cancel, not even a second enable request.
        assertNull(shadowOf(enter).getNextStartedActivityForResult());
    }

    /** The camera's part: the screen's scanner decodes this code. */
    static void scan(QRCodeActivity qr, String code) throws Exception {
        AppStart.scan(qr.findViewById(R.id.barcode_scanner), code);
    }

    @Test
    public void aQrCodeIsTakenOnlyWhenItKeepsTheRules() throws Exception {
        QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        View error = qr.findViewById(R.id.qr_erro_tv);
        // Against the accepted code, each refused string differs in one way: one too short, a
        // different two-letter start, different digits after it, or a last character that is not a
        // digit.
        for (String refused : new String[]{"RE0415230000B1234", "XX041523000000B12345", "RE023023000000B12345", "RE041523000000B1234X"}) {
            scan(qr, refused);
            assertEquals(refused, View.VISIBLE, error.getVisibility());
            assertEquals(qr.getString(R.string.qr_not_a_set_up_code), ((TextView) error).getText().toString());
            // The id stays null after every refusal, so a refused scan leaves no partial id.
            assertNull(qr.getDeviceId());
        }
        scan(qr, "RE041523000000B12345");
        assertEquals(View.INVISIBLE, error.getVisibility());
        // For this accepted code, the device id is its last six characters.
        assertEquals("B12345", qr.getDeviceId());
    }
}

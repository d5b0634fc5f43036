/*
 * Drives the Account tab of MainActivity against the test server: log-out, account and baby
 * deletion, name and password changes, caregiver invitations, units, language and log sharing.
 * Setup creates a baby and a unit on the server, saves the account locally, grants the Bluetooth
 * permissions and opens the tab. Screens started for a result go through answer, which opens the
 * started screen from its intent, lets the test act on it, waits for it to finish and hands its
 * result back to MainActivity. Each outcome is checked on screen and on the server, and opens
 * checks which screen a flow ends on.
 */
package com.spark.halo.sleepsure.ui.main.fragment.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.ble.BabyCheckerService_1;
import com.spark.halo.sleepsure.listener.RealmRepository;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.ui.addbaby.AddBabyActivity;
import com.spark.halo.sleepsure.ui.dialog.DeleteAccountDialog;
import com.spark.halo.sleepsure.ui.dialog.DeleteDialog;
import com.spark.halo.sleepsure.ui.dialog.LanguageDialog;
import com.spark.halo.sleepsure.ui.dialog.LoginInvalidDialog;
import com.spark.halo.sleepsure.ui.dialog.RelationToChildDialog;
import com.spark.halo.sleepsure.ui.dialog.SuccessDialog;
import com.spark.halo.sleepsure.ui.dialog.UnitOfMeasureDialog;
import com.spark.halo.sleepsure.ui.dialog.change_name.ChangeNameDialog;
import com.spark.halo.sleepsure.ui.dialog.change_password.ChangePasswordDialog;
import com.spark.halo.sleepsure.ui.editbaby.EditBabyActivity;
import com.spark.halo.sleepsure.ui.login.LoginActivity;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.ui.sigin_up.SignUpActivity;
import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.LogUploaderFactory;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.views.wheelView.StringScrollPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;

/** The Account tab and its pages in MainActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends SignedIn {

    MainActivity main;

    /**
     * Posts a form with the current token first, then the rest as name, value pairs. An odd count
     * of form strings throws when the last name has no value.
     */
    private void post(String path, String... form) throws Exception {
        FormBody.Builder body = new FormBody.Builder().add("token", token());
        for (int i = 0; i < form.length; i += 2) body.add(form[i], form[i + 1]);
        ApiUrls.createHttpClient("test").newCall(new Request.Builder().url(ApiUrls.BASE_URL + path).post(body.build()).build()).execute().close();
    }

    /** Signed in with a baby of 100 oz in pounds and inches, as the log-in leaves it, then the Account tab. */
    @Before
    public void openAccountTab() throws Exception {
        // A birth_weight of 100 is the baby's weight in ounces, the base for the 2.8 kg shown
        // later in metric.
        post("/baby/add", "name", "Mia", "birthday", "1709769601000", "due_date", "", "birth_weight", "100", "birth_length", "19.5");
        // Unit 2 is pounds and inches, which the Account tab shows at first.
        post("/user/setUnit", "unit", "2");
        // Set by the save callback; a one-element array lets the anonymous class write it.
        boolean[] saved = {false};
        MyApplication.user = onServer(token()).data;
        repository().saveAccount(MyApplication.user, context, new RealmRepository.Callback() {
            public void onSuccess() {
                saved[0] = true;
            }

            public void onError(String msg) {
            }
        });
        await(() -> saved[0]);
        // Grants location and Bluetooth permissions, reports BLE support and turns the adapter on
        // for the main screen's Bluetooth work.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(R.id.account_tv);
    }

    private void click(int id) throws InterruptedException {
        main.findViewById(id).performClick();
        // Idles the main looper so the click's posted work, such as a page switch, is done before
        // the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * An action on an opened screen that may throw, so the test lambdas can make checked calls.
     */
    interface Act<T> {
        void on(T screen) throws Exception;
    }

    /** Waits for the next screen MainActivity starts, past the system's requests (Bluetooth on). */
    private ShadowActivity.IntentForResult started() throws InterruptedException {
        ShadowActivity.IntentForResult[] next = {null};
        await(() -> {
            ShadowActivity.IntentForResult s = shadowOf(main).getNextStartedActivityForResult();
            // Skips started intents with no component, such as the system's Bluetooth request, and
            // keeps polling until an explicit one comes.
            if (s != null && s.intent.getComponent() != null) next[0] = s;
            return next[0] != null;
        });
        return next[0];
    }

    /** Opens the screen a page started, lets the person act on it, and hands its result back. */
    private <T extends Activity> void answer(Class<T> screen, Act<T> act) throws Exception {
        ShadowActivity.IntentForResult started = started();
        // The started screen must be of the expected class before it is opened.
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        T opened = Robolectric.buildActivity(screen, started.intent).setup().get();
        act.on(opened);
        // Waits for the action to end the screen, so its result code and intent are final when
        // they are handed back.
        await(opened::isFinishing);
        shadowOf(main).receiveResult(started.intent, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until MainActivity has started the screen, with no LoginInvalidDialog from the live channel before it. */
    private void opens(Class<?> screen) throws InterruptedException {
        List<String> seen = new ArrayList<>();
        await(() -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            // Records every explicitly started screen in order, so a LoginInvalidDialog started
            // before the awaited screen is still caught.
            if (next != null && next.getComponent() != null) seen.add(next.getComponent().getClassName());
            return seen.contains(screen.getName());
        });
        assertFalse(seen.contains(LoginInvalidDialog.class.getName()));
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void logOutOpensLogInAndEndsTheSession() throws Exception {
        // Keeps the session token from before log-out, because token() afterwards reads the
        // cleared one.
        String token = token();
        click(R.id.log_out_bt);
        await(main::isFinishing);
        opens(LoginActivity.class);
        assertEquals("", token());
        // The server answers the old token with code 104.
        assertEquals(104, onServer(token).code);
    }

    /** On the go, log-out shuts the sensor's service down and logs out once: one log-in screen. */
    @Test
    public void logOutOnTheGoOpensOneLogIn() throws Exception {
        // Creates the sensor service and registers its binder, so MainActivity's bindService
        // connects to it.
        ServiceController<BabyCheckerService_1> band = Robolectric.buildService(BabyCheckerService_1.class).create();
        shadowOf((Application) context).setComponentNameAndServiceForBindService(
                new ComponentName(context, BabyCheckerService_1.class), band.get().onBind(null));
        // Turns On-the-Go on before a new main screen opens, so that screen binds the service.
        PreferenceUtil.getPreferences(context).edit().putBoolean("ON_THE_GO_SP", true).commit();
        // Replaces the screen from setup with one opened in On-the-Go mode.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        await(() -> MainActivity.getBleService() != null);
        click(R.id.account_tv);
        click(R.id.log_out_bt);
        await(main::isFinishing);
        int logIns = 0;
        // For about 2 s (100 rounds of idling plus a 20 ms sleep), counts every LoginActivity
        // start, so a late second log-out is still counted.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(LoginActivity.class.getName())) logIns++;
            }
        }
        assertEquals(1, logIns);
        screen.pause().stop().destroy();
        band.destroy();
    }

    @Test
    public void nameAndPasswordAreChangedOnTheAccountPage() throws Exception {
        click(R.id.user_account_ll);
        click(R.id.account_name_ll);
        assertEquals("Ann", text(R.id.account_name_tv));
        click(R.id.account_name_ll);
        answer(ChangeNameDialog.class, dialog -> {
            type(dialog, R.id.name_et, "Annie");
            dialog.findViewById(R.id.save_bt).performClick();
        });
        assertEquals("Annie", text(R.id.account_name_tv));
        assertEquals("Annie", onServer(token()).data.realmGet$first_name());

        click(R.id.change_password_ll);
        answer(ChangePasswordDialog.class, dialog -> {
            // Each row holds the current, new and repeated password and the expected toast. The
            // last row, with no toast, is the valid change that ends the dialog, which answer
            // waits for.
            String[][] cases = {
                    {"", "Newpass1!", "Newpass1!", "Please enter password"},
                    {PASSWORD, "newpass1", "newpass1", "Password must be between 8 and 32 characters and must contain at least one capital letter, small letter, special character and number."},
                    {PASSWORD, "Newpass1!", "Newpass2!", "Passwords do not match "},
                    {"Wrong1!xx", "Newpass1!", "Newpass1!", "Please enter valid password"},
                    {PASSWORD, "Newpass1!", "Newpass1!", null},
            };
            for (String[] c : cases) {
                type(dialog, R.id.current_password_et, c[0]);
                type(dialog, R.id.new_password_et, c[1]);
                type(dialog, R.id.reconfirm_new_password_et, c[2]);
                // Clears toasts so the latest one comes from this click.
                ShadowToast.reset();
                dialog.findViewById(R.id.save_bt).performClick();
                if (c[3] != null) {
                    await(() -> ShadowToast.getLatestToast() != null);
                    assertEquals(c[3], ShadowToast.getTextOfLatestToast());
                }
            }
        });
        // Logging in with the new password returns code 0, which shows the change reached the
        // server.
        assertEquals(0, LogUploaderFactory.createApi("").login(EMAIL, "Newpass1!", "1.0", "android", "device", "phone",
                "", "14", "1.2.2").blockingFirst().code);
    }

    @Test
    public void deletedAccountOpensSignUp() throws Exception {
        click(R.id.user_account_ll);
        click(R.id.account_name_ll);
        click(R.id.delete_account_bt);
        answer(DeleteAccountDialog.class, dialog -> dialog.findViewById(R.id.next_bt).performClick());
        await(main::isFinishing);
        opens(SignUpActivity.class);
        // The stored token is removed, and logging in with the old password returns code 102.
        assertNull(PreferenceUtil.getPreferences(context).getString(TOKEN, null));
        assertEquals(102, LogUploaderFactory.createApi("").login(EMAIL, PASSWORD, "1.0", "android", "device", "phone",
                "", "14", "1.2.2").blockingFirst().code);
    }

    /** The deleted baby's account update comes while the delete's answer opens the add-baby screen. */
    @Test
    public void deletedBabyOpensAddBaby() throws Exception {
        click(R.id.edit_baby_1_ll);
        answer(EditBabyActivity.class, edit -> {
            edit.findViewById(R.id.delete_bt).performClick();
            // Delete in the edit screen asks through DeleteDialog for a result. That dialog is
            // opened, answered yes and returned to the edit screen inside answer, after which the
            // edit screen finishes.
            ShadowActivity.IntentForResult ask = shadowOf(edit).getNextStartedActivityForResult();
            DeleteDialog dialog = Robolectric.buildActivity(DeleteDialog.class, ask.intent).setup().get();
            dialog.findViewById(R.id.yes_rb).performClick();
            dialog.findViewById(R.id.next_bt).performClick();
            shadowOf(edit).receiveResult(ask.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        });
        // With the baby deleted, the main screen ends and add-baby opens.
        await(main::isFinishing);
        opens(AddBabyActivity.class);
    }

    private RecyclerView invitations() {
        return main.findViewById(R.id.invitations_recyclerView);
    }

    @Test
    public void invitedCaregiverIsPending() throws Exception {
        click(R.id.user_account_ll);
        click(R.id.add_caregiver_ll);
        click(R.id.relation_to_child_ll);
        answer(RelationToChildDialog.class, dialog -> {
            ((StringScrollPicker) dialog.findViewById(R.id.select_view)).setSelectedPosition(1);
            dialog.findViewById(R.id.save_bt).performClick();
        });
        // The relation shown is the entry at index 1 of the relation list, the one picked.
        assertEquals(main.getResources().getStringArray(R.array.relation_to_child)[1], text(R.id.relation_to_child_tv));
        type(main, R.id.email_et, "bo@example");
        click(R.id.send_bt);
        // An address without a top-level domain is turned down with a toast.
        assertEquals("Invalid email.", ShadowToast.getTextOfLatestToast());
        type(main, R.id.email_et, "bo@example.org");
        click(R.id.send_bt);
        answer(SuccessDialog.class, dialog -> dialog.findViewById(R.id.ok_bt).performClick());
        // back on the caregivers page, the invitation is listed as pending
        await(() -> invitations().getChildCount() == 1);
        assertEquals("bo@example.org", ((TextView) invitations().getChildAt(0).findViewById(R.id.email_tv)).getText().toString());
        // The server lists the invitation among the inactive secondary users.
        assertEquals("bo@example.org", onServer(token()).data.realmGet$inactiveSecondaryUserBeanList().get(0).realmGet$invitationEmail());
    }

    @Test
    public void pendingInvitationIsCancelled() throws Exception {
        // The invitation is made on the server before the caregivers page opens, so the page must
        // load it.
        post("/user/addSecondaryAccount", "account", "cy@example.org");
        click(R.id.user_account_ll);
        await(() -> invitations().getChildCount() == 1);
        invitations().getChildAt(0).findViewById(R.id.delete_invitation_bt).performClick();
        answer(DeleteAccountDialog.class, dialog -> dialog.findViewById(R.id.next_bt).performClick());
        await(() -> invitations().getChildCount() == 0);
        assertEquals(0, onServer(token()).data.realmGet$inactiveSecondaryUserBeanList().size());
    }

    @Test
    public void metricUnitsChangeTheShownWeight() throws Exception {
        assertEquals(main.getString(R.string.Pounds_lbs_n_Inches_in), text(R.id.unit_tv));
        click(R.id.unit_ll);
        // Picker position 0 is kilograms and centimeters.
        answer(UnitOfMeasureDialog.class, dialog -> {
            ((StringScrollPicker) dialog.findViewById(R.id.select_view)).setSelectedPosition(0);
            dialog.findViewById(R.id.save_bt).performClick();
        });
        assertEquals(main.getString(R.string.Kilograms_kgs_n_Centimeters_cm), text(R.id.unit_tv));
        // the server tells the app, which stores the unit where the baby's page reads it
        await(() -> repository().findAccount().realmGet$unit() == 1);
        click(R.id.edit_baby_1_ll);
        // The edit screen is built from the started intent; no result is handed back.
        EditBabyActivity baby = Robolectric.buildActivity(EditBabyActivity.class, started().intent).setup().get();
        assertEquals(View.VISIBLE, baby.findViewById(R.id.weight_kg_ll).getVisibility());
        // 100 oz is about 2.83 kg, shown as 2.8.
        assertEquals("2.8", ((TextView) baby.findViewById(R.id.weight_kg_tv)).getText().toString());
    }

    /** The chosen language is what the Account tab of a later main screen shows. */
    @Test
    public void chosenLanguageShowsOnTheNextMainScreen() throws Exception {
        click(R.id.language_ll);
        answer(LanguageDialog.class, dialog -> {
            ((StringScrollPicker) dialog.findViewById(R.id.select_view)).setSelectedPosition(2);
            dialog.findViewById(R.id.save_bt).performClick();
        });
        assertEquals(main.getString(R.string.Spanish), text(R.id.laguage_tv));
        try {
            // A new main screen reads the chosen language when it starts.
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            click(R.id.account_tv);
            assertEquals(main.getString(R.string.Spanish), text(R.id.laguage_tv));
        } finally {
            // selectedIndex is a static field that outlives this test, so it is reset to the first
            // language even when an assertion fails.
            MyApplication.selectedIndex = 0;
        }
    }

    @Test
    public void sharedLogReachesTheServer() throws Exception {
        Logger.init(main); // the log the app's title screen starts
        click(R.id.share_log_ll);
        // The share-log page is a dialog, taken as the latest one shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_msg)).setText("It stopped at night");
        dialog.findViewById(R.id.submit_bt).performClick();
        // The toast confirms that the server took the log; the dialog is closed by then.
        await(() -> "Log Shared Successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog.isShowing());
    }
}

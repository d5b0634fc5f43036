package com.spark.halo.sleepsure.ui.main.fragment.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.ui.dialog.BaseUiActivity;
import com.spark.halo.sleepsure.ui.dialog.UnitOfMeasureDialog;
import com.spark.halo.sleepsure.ui.dialog.change_name.ChangeNameDialog;
import com.spark.halo.sleepsure.ui.dialog.change_password.ChangePasswordDialog;
import com.spark.halo.sleepsure.utils.LogUploaderFactory;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.socket.SocketManager;
import com.spark.halo.sleepsure.socketstate.SocketState;
import com.spark.halo.sleepsure.views.wheelView.StringScrollPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Account tab's own jobs: log out, name, password and units, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends SignedIn {

    /** The Account tab's side of TrackerPresenter, until the tab's host (MainActivity) is in the build. */
    public static class Host extends BaseUiActivity implements AccountView {
        String tip;
        boolean loggedOut;

        @Override
        public void showTip(String tip) {
            this.tip = tip;
        }

        @Override
        public void onLogout() {
            loggedOut = true;
        }
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void logOutEndsTheSessionHereAndOnTheServer() throws Exception {
        String token = token();
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        new TrackerPresenter(host, host).logout();
        await(() -> host.loggedOut);
        assertEquals("", token());
        assertEquals(SocketState.SocketDisconnected, SocketManager.connectStatus);
        assertEquals(104, onServer(token).code);

        // a session the server no longer knows is ended here as well
        host.loggedOut = false;
        PreferenceUtil.getPreferences(context).edit().putString(TOKEN, token).apply();
        new TrackerPresenter(host, host).logout();
        await(() -> host.loggedOut);
        assertEquals("Login is invalid", host.tip);
        assertEquals("", token());
    }

    @Test
    public void changedNameIsSavedAndReturned() throws Exception {
        ChangeNameDialog dialog = Robolectric.buildActivity(ChangeNameDialog.class).setup().get();
        type(dialog, R.id.name_et, "Annie");
        dialog.findViewById(R.id.save_bt).performClick();
        await(dialog::isFinishing);
        assertEquals(20027, shadowOf(dialog).getResultCode());
        assertEquals("Annie", shadowOf(dialog).getResultIntent().getStringExtra("ChangeNameDialog.NEW_NAME_EXTRA"));
        assertEquals("Annie", onServer(token()).data.realmGet$first_name());
        assertEquals("Annie", repository().findAccount().realmGet$first_name());
    }

    @Test
    public void passwordChangeKeepsItsRules() throws Exception {
        ChangePasswordDialog dialog = Robolectric.buildActivity(ChangePasswordDialog.class).setup().get();
        String[][] cases = {
                {"", "Newpass1!", "Newpass1!", "Please enter password"},
                {PASSWORD, "newpass1", "newpass1", "Password must be between 8 and 32 characters and must contain at least one capital letter, small letter, special character and number."},
                {PASSWORD, "Newpass1!", "Newpass2!", "Passwords do not match "},
                {"Wrong1!xx", "Newpass1!", "Newpass1!", "Please enter valid password"},
        };
        for (String[] c : cases) {
            type(dialog, R.id.current_password_et, c[0]);
            type(dialog, R.id.new_password_et, c[1]);
            type(dialog, R.id.reconfirm_new_password_et, c[2]);
            ShadowToast.reset();
            dialog.findViewById(R.id.save_bt).performClick();
            await(() -> ShadowToast.getLatestToast() != null);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        type(dialog, R.id.current_password_et, PASSWORD);
        dialog.findViewById(R.id.save_bt).performClick();
        await(dialog::isFinishing);
        assertEquals(20037, shadowOf(dialog).getResultCode());
        assertEquals("Newpass1!", PreferenceUtil.getPreferences(context).getString("com.spark.halo.sleepsure.PREF_PASSWORD", ""));
        assertEquals(0, LogUploaderFactory.createApi("").login(EMAIL, "Newpass1!", "1.0", "android", "device", "phone",
                "", "14", "1.2.2").blockingFirst().code);
    }

    @Test
    public void chosenUnitsAreSavedAndReachTheStoredAccount() throws Exception {
        Intent intent = new Intent(context, UnitOfMeasureDialog.class).putExtra("UnitOfMeasureDialog.UNIT_EXTRA", 1);
        UnitOfMeasureDialog dialog = Robolectric.buildActivity(UnitOfMeasureDialog.class, intent).setup().get();
        StringScrollPicker picker = dialog.findViewById(R.id.select_view);
        assertEquals(0, picker.getSelectedPosition());
        picker.setSelectedPosition(1);
        dialog.findViewById(R.id.save_bt).performClick();
        await(dialog::isFinishing);
        assertEquals(20008, shadowOf(dialog).getResultCode());
        assertEquals(2, shadowOf(dialog).getResultIntent().getIntExtra("UnitOfMeasureDialog.UNIT_EXTRA", 0));
        assertEquals(2, MyApplication.user.realmGet$unit());
        assertEquals(2, onServer(token()).data.realmGet$unit());
        // the server tells the signed-in app, which stores it where the baby screens read the unit
        await(() -> repository().findAccount().realmGet$unit() == 2);
    }
}

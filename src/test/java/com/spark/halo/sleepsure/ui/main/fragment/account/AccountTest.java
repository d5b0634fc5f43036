package com.spark.halo.sleepsure.ui.main.fragment.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.listener.RealmRepository;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.ui.dialog.UnitOfMeasureDialog;
import com.spark.halo.sleepsure.ui.dialog.change_name.ChangeNameDialog;
import com.spark.halo.sleepsure.ui.dialog.change_password.ChangePasswordDialog;
import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.LogUploaderFactory;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.socket.SocketManager;
import com.spark.halo.sleepsure.views.wheelView.StringScrollPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;

import java.io.File;
import java.util.function.BooleanSupplier;

import standin.HostServer;

/** The Account tab's jobs against the stand-in server (stubs/host), signed in as the log-in screen leaves it. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    static final String EMAIL = "ann@example.org", PASSWORD = "Secret1!";
    private HostServer server;
    private String socketPort;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        // the screens post to the URLs ApiUrls built when it loaded, so the stand-in takes that port
        for (int i = 0; server == null; i++) {
            try {
                server = new HostServer(new File("target/host"), Integer.parseInt(ApiUrls.port), 0);
            } catch (java.net.BindException busy) {
                if (i == 600) throw busy;
                Thread.sleep(100);
            }
        }
        socketPort = ApiUrls.socketPort;
        ApiUrls.socketPort = String.valueOf(server.livePort());
        LogUploaderFactory.createApi("").signUp("Ann", EMAIL, PASSWORD, false).blockingFirst();
        AccountBean account = LogUploaderFactory.createApi("").login(EMAIL, PASSWORD, "1.0", "android", "device",
                "phone", "", "14", "1.2.2").blockingFirst().data;
        MyApplication.user = account;
        PreferenceUtil.getPreferences(context).edit().putString("com.spark.halo.sleepsure.PREF_USER_TOKEN", account.realmGet$token())
                .putString("com.spark.halo.sleepsure.PREF_EMAIL", EMAIL)
                .putString("com.spark.halo.sleepsure.PREF_PASSWORD", PASSWORD).apply();
        boolean[] saved = {false};
        new RealmRepository(Realm.getDefaultInstance()).saveAccount(account, context, new RealmRepository.Callback2() {
            @Override
            public void onSuccess2() {
                saved[0] = true;
            }

            @Override
            public void onError2(String msg) {
            }
        });
        await(() -> saved[0]);
    }

    @After
    public void stop() throws Exception {
        SocketManager.disconnect();
        ApiUrls.socketPort = socketPort;
        server.stop();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private String token() {
        return PreferenceUtil.getPreferences(context).getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", "");
    }

    private AccountBean onServer() {
        return LogUploaderFactory.createApi("").getUserInformation(token()).blockingFirst().data;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void changedNameIsSavedAndReturned() throws Exception {
        ChangeNameDialog dialog = Robolectric.buildActivity(ChangeNameDialog.class).setup().get();
        type(dialog, R.id.name_et, "Annie");
        dialog.findViewById(R.id.save_bt).performClick();
        await(dialog::isFinishing);
        assertEquals(20027, shadowOf(dialog).getResultCode());
        assertEquals("Annie", shadowOf(dialog).getResultIntent().getStringExtra("ChangeNameDialog.NEW_NAME_EXTRA"));
        assertEquals("Annie", onServer().realmGet$first_name());
        assertEquals("Annie", new RealmRepository(Realm.getDefaultInstance()).findAccount().realmGet$first_name());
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
    public void chosenUnitsAreSavedAndReturned() throws Exception {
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
        assertEquals(2, onServer().realmGet$unit());
    }
}

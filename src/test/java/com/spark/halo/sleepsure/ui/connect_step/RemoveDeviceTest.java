/*
 * Removes the bound base station from the Account tab, then checks both the phone's copy and the
 * server's copy of the baby's basestation field. mainWithBoundStation binds the station over the
 * socket channel, copies that onto MyApplication.user, and only then builds MainActivity.
 * confirmRemoval walks the Account tab, remove device, Next and the DeleteDialog's yes choice. The
 * first test expects both copies cleared. The second drops the socket before the dialog's result
 * arrives and expects both copies unchanged.
 */
package com.spark.halo.sleepsure.ui.connect_step;

import android.widget.RadioButton;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.host.StandInServer;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.host.AppStart;
import com.spark.halo.sleepsure.ui.dialog.DeleteDialog;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.utils.LogUploaderFactory;
import com.spark.halo.sleepsure.utils.socket.SocketManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import static com.spark.halo.sleepsure.ui.connect_step.SetupHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The parent removes the base station from the Account tab; the stand-in server unbinds it. */
@RunWith(RobolectricTestRunner.class)
public class RemoveDeviceTest {
    @Rule
    public final StandInServer standIn = new StandInServer();

    @Test
    public void confirmedRemovalUnbindsTheStation() throws Exception {
        AccountBean account = signedIn();
        MainActivity main = mainWithBoundStation(account);
        DeleteDialog dialog = confirmRemoval(main);
        // MainActivity gets the confirmed dialog's result only here, so the waits below start from
        // this point.
        giveResult(main, dialog);
        waitFor(() -> MyApplication.user.getBabyBeanList().get(0).realmGet$basestation() == null);
        // The server is read back with the same token, and its first baby must have no station
        // either.
        assertNull(LogUploaderFactory.createApi("").getUserInformation(account.token).blockingFirst()
                .data.getBabyBeanList().get(0).realmGet$basestation());
    }

    @Test
    public void removalWithoutTheServerKeepsTheStation() throws Exception {
        AccountBean account = signedIn();
        MainActivity main = mainWithBoundStation(account);
        DeleteDialog dialog = confirmRemoval(main);
        // the phone has lost its connection to the server when the user confirms
        SocketManager.disconnect();
        giveResult(main, dialog);
        // Either outcome ends the wait, so a wrongly cleared station shows up at once instead of
        // as a timeout; the asserts then tell which happened.
        waitFor(() -> MyApplication.user.getBabyBeanList().get(0).realmGet$basestation() == null
                || "remove base station failed!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0aff01020304", MyApplication.user.getBabyBeanList().get(0).realmGet$basestation());
        assertEquals("0aff01020304", LogUploaderFactory.createApi("").getUserInformation(account.token).blockingFirst()
                .data.getBabyBeanList().get(0).realmGet$basestation());
    }

    private static MainActivity mainWithBoundStation(AccountBean account) throws Exception {
        // The first baby of the account the server returned when signing in.
        int babyId = account.getBabyBeanList().get(0).realmGet$babyid();
        AtomicReference<Boolean> bound = new AtomicReference<>();
        // bindDevice answers through its callback; the reference stays null until then, and
        // whether the binding succeeded is not checked.
        SocketManager.bindDevice("0aff01020304", "B12345", babyId, (success, msg) -> bound.set(success));
        waitFor(() -> bound.get() != null);
        // The phone's copy is set directly to match the binding just made on the server.
        MyApplication.user.getBabyBeanList().get(0).realmSet$basestation("0aff01020304");

        AppStart.startProviders(app());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static DeleteDialog confirmRemoval(MainActivity main) throws Exception {
        main.findViewById(R.id.account_tv).performClick();
        waitFor(() -> main.findViewById(R.id.remove_device_ll) != null);
        main.findViewById(R.id.remove_device_ll).performClick();
        // Next only exists once the remove screen is showing, hence the wait after the click.
        waitFor(() -> main.findViewById(R.id.next_bt) != null);
        main.findViewById(R.id.next_bt).performClick();
        DeleteDialog dialog = next(main, DeleteDialog.class);
        ((RadioButton) dialog.findViewById(R.id.yes_rb)).setChecked(true);
        // Yes is checked before Next, so the dialog finishes with a confirmation.
        dialog.findViewById(R.id.next_bt).performClick();
        return dialog;
    }
}

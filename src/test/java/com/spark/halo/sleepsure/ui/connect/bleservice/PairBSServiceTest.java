package com.spark.halo.sleepsure.ui.connect.bleservice;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.host.BaseStationBle;
import com.spark.halo.sleepsure.ui.dialog.APListDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone's BLE link to the base station (stand-in: BaseStationBle), as the setup screens drive it. */
@RunWith(RobolectricTestRunner.class)
public class PairBSServiceTest {
    static final String ADDRESS = "C0:FF:EE:00:00:01";
    ServiceController<PairBSService> service;

    @Before
    public void connect() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        Map<String, String> networks = new LinkedHashMap<>();
        networks.put("Nursery-2.4GHz-Upstairs", "lullaby-42");
        networks.put("Guest", "welcome");
        new BaseStationBle(ADDRESS, "A1B2C3", new byte[]{0x0a, (byte) 0xff, 1, 2, 3, 4}, networks);
        Intent start = new Intent(app, PairBSService.class)
                .putExtra("com.spark.halo.sleepsure.MainActivity.DEVICE_ADDRESS_EXTRA_1", ADDRESS);
        service = Robolectric.buildService(PairBSService.class, start).create().startCommand(0, 1);
        // the handshake thread has ended too once the station answered it
        waitFor(() -> PairBSService.connectionState == 2 && service.get().handshakeDone);
    }

    @After
    public void stop() {
        PairBSService.userDisconnect = true;
        service.destroy();
    }

    @Test
    public void stationNetworksComeBackToChooseFrom() {
        APListDialog dialog = Robolectric.buildActivity(APListDialog.class).setup().get();
        dialog.findViewById(R.id.refresh_list_bt).performClick();
        RecyclerView list = dialog.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, dialog.findViewById(R.id.progressBar).getVisibility());
        dialog.onItemClick(0);
        assertEquals(4912, shadowOf(dialog).getResultCode());
        assertEquals("Nursery-2.4GHz-Upstairs",
                shadowOf(dialog).getResultIntent().getStringExtra(APListDialog.SELECTED_AP_EXTRA));
    }

    @Test
    public void credentialsGoOutInPiecesAndTheStationReportsItsId() {
        List<ArrayList<Integer>> frames = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                frames.add(intent.getIntegerArrayListExtra("PairBSService.LIST_DATA_EXTRA"));
            }
        }, new IntentFilter("com.spark.halo.sleepsure.ui.connect.bleservice.PairBSService.ACTION_GATT_AVAILABLE"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("PairBSService.PAIR_BASSTATION_CONN")
                .putExtra("PairBSService.SSID_EXTRA", "Nursery-2.4GHz-Upstairs")
                .putExtra("PairBSService.PASSWORD_EXTRA", "lullaby-42"));
        waitFor(() -> !frames.isEmpty() && frames.get(frames.size() - 1).get(1) == 0x10);
        assertEquals(List.of(0xdd, 0x10, 1, 0x0a, 0xff, 1, 2, 3, 4), frames.get(frames.size() - 1));
        assertTrue(frames.contains(List.of(0xdd, 0x04)));
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

package com.spark.halo.sleepsure.ui.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.host.AppStart;
import com.spark.halo.sleepsure.http.HttpClient;
import com.spark.halo.sleepsure.http.LoggingCallback;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.ui.main.fragment.account.SignedIn;
import com.spark.halo.sleepsure.ui.update.update_failed.UpdateFailedActivity;
import com.spark.halo.sleepsure.ui.update.update_nrf51822.UpdatenRFActivity;
import com.spark.halo.sleepsure.ui.update.update_required.UpdateRequiredActivity;
import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.socket.SocketManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.Call;
import okhttp3.Response;
import standin.DfuDevice;

/**
 * The firmware update of the sensor, from the server's offer (or a sensor found in DFU mode)
 * through the download, Nordic DFU (standin.DfuDevice at the library's edge) and the reported result.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest extends SignedIn {
    static final String STATION = "a1b2c3d4e5f6", SENSOR = "66:55:44:33:22:FF";
    ActivityController<MainActivity> screen;
    MainActivity main;

    /** A baby with a bound base station; Bluetooth, location and their permissions on. */
    @Before
    public void babyWithBaseStation() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        bindBaseStation(STATION, addBaby("Mia"));
        MyApplication.user = onServer(token()).data;
        repository().saveAccount(MyApplication.user, context, null);
        context.getSharedPreferences("com.spark.halo.sleepsure.MainActivity.SHARE_PRE_STR", 0).edit()
                .putBoolean("com.spark.halo.sleepsure.PREF_ONBOARDING_SETTINGS-" + EMAIL, true).apply();
        AppStart.phoneReady(context);
        MainActivity.connectAttempts = 0;
    }

    @After
    public void closeScreen() {
        if (screen != null) screen.pause().stop().destroy();
        SocketManager.setAccountListener(null);
        SocketManager.setFirmwareListener(null);
        System.clearProperty("robolectric.bindRealServices");
    }

    /** Runs the main looper, its clock 50 ms a step, until done (the server and downloads run in real time). */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    Map<String, String> fields(String... keyValues) {
        Map<String, String> fields = new HashMap<>();
        fields.put("token", token());
        for (int i = 0; i < keyValues.length; i += 2) fields.put(keyValues[i], keyValues[i + 1]);
        return fields;
    }

    LoggingCallback<String> into(AtomicReference<String> body) {
        return new LoggingCallback<String>(context) {
            @Override protected void onSuccess(Call call, Response response, String s) { body.set(s); }
            @Override protected void onError(Call call, int code, Exception e) { body.set("error " + code); }
        };
    }

    void report(String json) {
        server.report(JsonParser.parseString(json).getAsJsonObject());
    }

    void openMain() throws Exception {
        screen = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)
                .putExtra("com.spark.halo.sleepsure.TitleLoadingActivity.USER_TOKEN_LOGIN", true)).setup();
        main = screen.get();
        until(() -> SocketManager.loginSucceeded);
    }

    /** The next screen `from` opened, once it has. */
    static Intent opened(Activity from, Class<?> screen) throws InterruptedException {
        AtomicReference<Intent> next = new AtomicReference<>();
        until(() -> {
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) next.set(intent);
            return next.get() != null;
        });
        return next.get();
    }

    static <T extends Activity> T show(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen's result handed back to the monitoring screen, as Android does on finish. */
    void back(Intent request, Activity done) {
        assertTrue(done.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /** The server knows the sensor at 1.0 and publishes 1.1: the offer is downloaded and asked about. */
    Intent offered() throws Exception {
        report("{kind:versions, mac:" + STATION + ", bsVersion:'1.0', tracker:'" + SENSOR + "', trackerVersion:'1.0'}");
        openMain();
        report("{kind:firmware, type:2, version:'1.1'}");
        return opened(main, UpdateRequiredActivity.class);
    }

    /** "Next" on the update-required screen, then the update screen up to its DFU start. */
    UpdatenRFActivity accepted(Intent ask) throws Exception {
        UpdateRequiredActivity required = show(UpdateRequiredActivity.class, ask);
        required.findViewById(R.id.next_bt).performClick();
        idle(6);
        back(ask, required);
        return started(opened(main, UpdatenRFActivity.class));
    }

    static UpdatenRFActivity started(Intent run) {
        UpdatenRFActivity update = show(UpdatenRFActivity.class, run);
        idle(6);
        return update;
    }

    void finished(UpdatenRFActivity update, boolean success) throws InterruptedException {
        until(update::isFinishing);
        assertEquals(32185, shadowOf(update).getResultCode());
        assertEquals(success, shadowOf(update).getResultIntent().getBooleanExtra("UpdatenRFActivity.SUCCESS_EXTRA", !success));
        back(update.getIntent(), update);
    }

    String sensorVersionOnServer() throws Exception {
        AtomicReference<String> body = new AtomicReference<>();
        HttpClient.getInstance().post(ApiUrls.DEVICE_LAST_VER_URL, into(body), fields());
        until(() -> body.get() != null);
        for (JsonElement v : JsonParser.parseString(body.get()).getAsJsonObject().getAsJsonArray("data")) {
            if (v.getAsJsonObject().get("type").getAsInt() == 2) return v.getAsJsonObject().get("prevVerFileName").getAsString();
        }
        return null;
    }

    /** An offer leads to a download, the update of the sensor and the result reported to the server. */
    @Test
    public void anOfferIsDownloadedFlashedAndReported() throws Exception {
        DfuDevice sensor = new DfuDevice(2, SENSOR, "1.0");
        UpdatenRFActivity update = accepted(offered());
        assertTrue(DfuDevice.serve(sensor));
        idle(1);
        assertEquals("1.1", sensor.version);
        // the update counts once the sensor's readings come through the base station again
        report("{kind:reading, mac:" + STATION + ", tracker:'" + SENSOR + "', data:{curHeartRate:120, wearStatus:1}}");
        finished(update, true);
        idle(1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.success_ll).getVisibility());
        assertEquals("1.1", sensorVersionOnServer());
    }

    /** An offer pushed before the monitoring screen listens (at log-in) reaches it once it is there. */
    @Test
    public void anOfferBeforeTheMainScreenReachesIt() throws Exception {
        report("{kind:versions, mac:" + STATION + ", bsVersion:'1.0', tracker:'" + SENSOR + "', trackerVersion:'1.0'}");
        report("{kind:firmware, type:2, version:'1.1'}");
        Thread.sleep(500);
        idle(1);
        main = (screen = Robolectric.buildActivity(MainActivity.class).setup()).get(); // as log-in opens it
        opened(main, UpdateRequiredActivity.class);
    }

    /** A zip that cannot be fetched (nothing answers at its URL) offers no update and starts none. */
    @Test
    public void aFailedDownloadOpensNoUpdate() throws Exception {
        report("{kind:versions, mac:" + STATION + ", bsVersion:'1.0', tracker:'" + SENSOR + "', trackerVersion:'1.0'}");
        openMain();
        report("{kind:firmware, type:2, version:'1.1', url:'https://127.0.0.1:1/firmware/2/'}");
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            idle(1);
        }
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertFalse(next.getComponent().getClassName(), UpdateRequiredActivity.class.getName().equals(next.getComponent().getClassName())
                    || UpdatenRFActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    /** "Remind me later" reaches the server: it offers the same firmware no more. */
    @Test
    public void remindMeLaterStopsTheOffer() throws Exception {
        Intent ask = offered();
        UpdateRequiredActivity required = show(UpdateRequiredActivity.class, ask);
        required.findViewById(R.id.remind_me_later_bt).performClick();
        until(required::isFinishing);
        assertFalse(shadowOf(required).getResultIntent().getBooleanExtra("UpdateRequiredActivity.UPDATE_EXTRA", true));
        back(ask, required);
        report("{kind:versions, mac:" + STATION + ", bsVersion:'1.0', tracker:'" + SENSOR + "', trackerVersion:'1.0'}");
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            idle(1);
        }
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertFalse(UpdateRequiredActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    /**
     * A link lost mid-upload leaves the sensor in DFU mode: the failure screen, and its retry goes to
     * the DFU-mode address (last byte + 1, FF wrapping to 00).
     */
    @Test
    public void aBrokenUploadShowsTheFailureAndTheRetryReachesTheDfuAddress() throws Exception {
        DfuDevice sensor = new DfuDevice(2, SENSOR, "1.0");
        sensor.dropAt = 50;
        UpdatenRFActivity update = accepted(offered());
        DfuDevice.serve(sensor);
        finished(update, false);
        Intent failed = opened(main, UpdateFailedActivity.class);
        assertTrue(sensor.inDfuMode);

        sensor.dropAt = -1;
        UpdateFailedActivity failure = show(UpdateFailedActivity.class, failed);
        failure.findViewById(R.id.failed_next_bt).performClick();
        idle(6);
        back(failed, failure);
        started(opened(main, UpdatenRFActivity.class));
        List<Intent> starts = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        assertEquals("66:55:44:33:22:00", starts.get(starts.size() - 1).getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
        assertTrue(DfuDevice.serve(sensor));
        idle(1);
        assertEquals("1.1", sensor.version);
    }

    /** With no reading within 60 s of the update the sensor gets its old version back, and it counts as failed. */
    @Test
    public void aSilentSensorGetsItsOldVersionBack() throws Exception {
        DfuDevice sensor = new DfuDevice(2, SENSOR, "1.0");
        UpdatenRFActivity update = accepted(offered());
        DfuDevice.serve(sensor);
        idle(1);
        assertEquals("1.1", sensor.version);
        idle(61);
        assertTrue(DfuDevice.serve(sensor));
        idle(1);
        assertEquals("1.0", sensor.version);
        finished(update, false);
        opened(main, UpdateFailedActivity.class);
    }

    /** A sensor found in DFU mode is updated at the address it advertises. */
    @Test
    public void aSensorStuckInDfuModeIsUpdatedWhereItIs() throws Exception {
        report("{kind:firmware, type:2, version:'1.1'}");
        DfuDevice sensor = new DfuDevice(2, SENSOR, "1.0").inDfuMode("SleepSure_Dfu");
        openMain();
        idle(2);
        Intent run = opened(main, UpdatenRFActivity.class);
        assertEquals(sensor.dfuAddress, run.getStringExtra("UpdatenRFActivity.TRACKER_ADDRESS_EXTRA"));
        UpdatenRFActivity update = started(run);
        assertTrue(DfuDevice.serve(sensor));
        idle(1);
        assertEquals("1.1", sensor.version);
        finished(update, true);
        idle(1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.success_ll).getVisibility());
    }
}

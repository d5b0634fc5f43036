/*
 * Drives the app's REST API, its HttpClient and the SocketManager live channel against the
 * StandInServer rule. The live-channel test has to keep its order: sign up, activate, log in for a
 * token, add a baby for its id, connect the socket, then log in on it. Only after that can
 * binding, readings and history be checked. Results arrive through callbacks, so each is caught in
 * an AtomicReference and polled with await.
 */
package com.spark.halo.sleepsure.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonParser;
import com.spark.halo.sleepsure.bean.RealTimeDataBean;
import com.spark.halo.sleepsure.host.StandInServer;
import com.spark.halo.sleepsure.http.HttpClient;
import com.spark.halo.sleepsure.http.LoggingCallback;
import com.spark.halo.sleepsure.response.ApiResponse;
import com.spark.halo.sleepsure.sleepdata.HistoryChangeEvent;
import com.spark.halo.sleepsure.utils.socket.SocketManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.Call;
import okhttp3.Response;

/** The app's REST client and live channel against the stand-in server (stubs/host). */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets its own StandInServer.
     */
    @Rule
    public final StandInServer standIn = new StandInServer();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * blockingFirst waits for the first response. In these tests code 0 means success and 110
     * means a wrong password.
     */
    private static ApiResponse login(String password) {
        return LogUploaderFactory.createApi("").login("ann@example.org", password, "1.0", "android", "device", "phone",
                "", "14", "1.2.2").blockingFirst();
    }

    /**
     * Each round runs the queued main-looper tasks, so anything posted to the main thread can run,
     * then sleeps 20 ms. It gives up after 500 rounds, about 10 s, and the final assertion then
     * fails.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void loginChecksThePassword() throws Exception {
        assertEquals(0, LogUploaderFactory.createApi("").signUp("Ann", "ann@example.org", "secret", false).blockingFirst().code);
        StandInServer.activate("ann@example.org");
        ApiResponse ok = login("secret");
        assertEquals(0, ok.code);
        assertNotNull(ok.data.token);
        assertEquals(110, login("wrong").code);
    }

    @Test
    public void liveChannelLogsInAnswersAndPassesReadingsOn() throws Exception {
        LogUploaderFactory.createApi("").signUp("Ann", "ann@example.org", "secret", false).blockingFirst();
        StandInServer.activate("ann@example.org");
        String token = login("secret").data.token;
        // Success stores the body and failure stores "error <code>", so the await ends either way.
        // An error body would then fail in the parse below.
        AtomicReference<String> added = new AtomicReference<>();
        Map<String, String> baby = new HashMap<>();
        baby.put("token", token);
        baby.put("name", "Bo");
        HttpClient.getInstance().postMultipart(ApiUrls.BASE_URL + "/baby/add", new LoggingCallback<String>(context) {
            @Override
            protected void onSuccess(Call call, Response response, String body) {
                added.set(body);
            }

            @Override
            protected void onError(Call call, int statusCode, Exception e) {
                added.set("error " + statusCode);
            }
        }, baby, null, null);
        await(() -> added.get() != null);
        // The id of the first baby in data.baby_list is needed for binding, and to check the
        // babyId a live reading carries.
        int babyId = JsonParser.parseString(added.get()).getAsJsonObject().getAsJsonObject("data")
                .getAsJsonArray("baby_list").get(0).getAsJsonObject().get("id").getAsInt();

        AtomicReference<Boolean> connected = new AtomicReference<>();
        // The socket login below needs this connection, so the test waits for the connect callback
        // first.
        SocketManager.connect(token, context, () -> connected.set(true));
        await(() -> connected.get() != null);
        AtomicReference<Integer> refused = new AtomicReference<>(), accepted = new AtomicReference<>();
        // Success maps to 0 and failure to its code, so one Integer covers both cases. A bad token
        // is refused with 104.
        SocketManager.login("not-a-token", (success, code, msg) -> refused.set(success ? 0 : code));
        await(() -> refused.get() != null);
        assertEquals(104, (int) refused.get());
        SocketManager.login(token, (success, code, msg) -> accepted.set(success ? 0 : code));
        await(() -> accepted.get() != null);
        assertEquals(0, (int) accepted.get());

        AtomicReference<Boolean> bound = new AtomicReference<>(), unbound = new AtomicReference<>();
        // Both calls are sent before waiting. Binding the station with its code succeeds, and
        // unbinding a station that isn't bound fails.
        SocketManager.bindDevice("a1b2c3d4e5f6", "123456", babyId, (success, msg) -> bound.set(success));
        SocketManager.unbindDevice("000000000000", babyId, (success, msg) -> unbound.set(success));
        await(() -> bound.get() != null && unbound.get() != null);
        assertTrue(bound.get());
        assertFalse(unbound.get());

        AtomicReference<RealTimeDataBean> reading = new AtomicReference<>();
        SocketManager.TrackerDataListener listener = reading::set;
        // The listener is registered on SocketManager itself before the report, and removed
        // afterwards so it does not outlive this test.
        SocketManager.addTrackerDataListener(listener);
        // The reading comes through station a1b2c3d4e5f6, which is bound to the baby above, so it
        // arrives tagged with that baby's id.
        standIn.server.report(JsonParser.parseString("{kind:reading, mac:a1b2c3d4e5f6, tracker:'665544332211',"
                + " data:{curHeartRate:128, wearStatus:1, battery:80, heartStatus:1}}").getAsJsonObject());
        await(() -> reading.get() != null);
        assertEquals(128, reading.get().getCurHeartRate());
        assertEquals(babyId, reading.get().getBabyId());
        SocketManager.removeTrackerDataListener(listener);

        AtomicReference<HistoryChangeEvent> history = new AtomicReference<>();
        // History for today includes the reading just sent: a daily maximum heart rate of 128 and
        // an alert of type 1.
        SocketManager.getHistoryData(new Date(), history::set);
        await(() -> history.get() != null);
        assertEquals(128, history.get().historyDataList.get(0).historyDataDayList.get(0).maxHeart);
        assertEquals(1, history.get().alertDataList.get(0).alertType);
    }
}

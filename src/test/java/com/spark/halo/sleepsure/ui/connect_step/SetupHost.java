package com.spark.halo.sleepsure.ui.connect_step;

import com.spark.halo.sleepsure.host.StandInServer;
import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.host.AppStart;
import com.spark.halo.sleepsure.http.HttpClient;
import com.spark.halo.sleepsure.http.LoggingCallback;
import com.spark.halo.sleepsure.listener.RealmRepository;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.ui.connect.bleservice.BleDeviceManager;
import com.spark.halo.sleepsure.ui.connect.bleservice.PairBSService;
import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.LogUploader;
import com.spark.halo.sleepsure.utils.LogUploaderFactory;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.socket.SocketManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import io.realm.Realm;
import okhttp3.Call;
import okhttp3.Response;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part in the setup tests: location, Bluetooth and permissions as the user grants them; it
 * opens the activity an activity starts and hands a finished activity's result back to its caller, as
 * Android does (the services run as the app's host, AppStart, runs them).
 */
final class SetupHost {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The phone's BLE state as a fresh app process finds it (the services keep it in statics). */
    static void freshProcess() {
        PairBSService.connectionState = 0;
        PairBSService.userDisconnect = false;
        BleDeviceManager.connectStateListeners.clear();
    }

    static void phoneReady() {
        freshProcess();
        AppStart.phoneReady(app());
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
    }

    /** The activity of that class which the given one started (the system's own screens passed by), opened. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(from).getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() != null && expected.getName().equals(started.intent.getComponent().getClassName())) {
                return Robolectric.buildActivity(expected, started.intent).setup().get();
            }
        }
        throw new AssertionError(expected.getSimpleName() + " was not started");
    }

    /** Hands the finished child's result to the activity that started it. */
    static void giveResult(Activity caller, Activity child) {
        ShadowActivity shadow = shadowOf(child);
        shadowOf(caller).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    /** Runs the looper and the started/stopped services until the condition holds (real time passes). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            AppStart.runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A parent with one baby signed up on the stand-in server (StandInServer), and signed in on the phone as log-in
     * leaves it: token in the preferences, account in Realm, live channel connected and logged in.
     */
    static AccountBean signedIn() throws Exception {
        LogUploader api = LogUploaderFactory.createApi("");
        api.signUp("Sam", "sam@example.org", "secret", false).blockingFirst();
        StandInServer.activate("sam@example.org");
        String token = api.login("sam@example.org", "secret", "1.0", "android", "device", "phone", "", "14", "1.2.2")
                .blockingFirst().data.token;
        AtomicReference<String> added = new AtomicReference<>();
        Map<String, String> baby = new HashMap<>();
        baby.put("token", token);
        baby.put("name", "Kit");
        HttpClient.getInstance().postMultipart(ApiUrls.BASE_URL + "/baby/add", new LoggingCallback<String>(app()) {
            @Override
            protected void onSuccess(Call call, Response response, String body) {
                added.set(body);
            }

            @Override
            protected void onError(Call call, int statusCode, Exception e) {
                added.set("{data:null}");
            }
        }, baby, null, null);
        waitFor(() -> added.get() != null);
        AccountBean account = new Gson().fromJson(JsonParser.parseString(added.get()).getAsJsonObject().get("data"), AccountBean.class);
        account.token = token;
        PreferenceUtil.getPreferences(app()).edit().putString("com.spark.halo.sleepsure.PREF_USER_TOKEN", token).apply();
        new RealmRepository(Realm.getDefaultInstance()).saveAccount(account, app(), null);
        MyApplication.user = account;
        SocketManager.connect(token, app(), () -> SocketManager.login(token, null));
        waitFor(() -> SocketManager.loginSucceeded);
        return account;
    }
}

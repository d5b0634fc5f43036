package com.spark.halo.sleepsure.ui.connect_step;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.spark.halo.sleepsure.MyApplication;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import io.realm.Realm;
import okhttp3.Call;
import okhttp3.Response;
import standin.HostServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part in the setup tests: location, Bluetooth and permissions as the user grants them; it
 * opens the activity an activity starts, hands a finished activity's result back to its caller, and
 * runs and stops the services the app starts and stops, as Android does.
 */
final class SetupHost {

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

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
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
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
            runServices();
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

    @SuppressWarnings("unchecked")
    static void runServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            try {
                if (controller == null) {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, controller);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
        while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) controller.destroy();
        }
    }

    /**
     * A parent with one baby signed up on the stand-in server, and signed in on the phone as log-in
     * leaves it: token in the preferences, account in Realm, live channel connected and logged in.
     */
    static AccountBean signedIn(HostServer server) throws Exception {
        ApiUrls.BASE_URL = "https://" + ApiUrls.host + ":" + server.restPort();
        ApiUrls.socketPort = String.valueOf(server.livePort());
        LogUploader api = LogUploaderFactory.createApi("");
        api.signUp("Sam", "sam@example.org", "secret", false).blockingFirst();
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

    static void stopServices() {
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        services.clear();
    }
}

/*
 * Base class for Robolectric tests that need a live account on the host server. Before each test
 * it starts HostServer on the port ApiUrls was built with, points the live socket port at the
 * server, and signs up, activates and logs in one account through the HTTP API. The account is
 * stored the way the log-in screen leaves it, in MyApplication.user, the preferences and Realm,
 * and the live channel is connected and logged in. After each test the socket is disconnected, the
 * old socket port restored and the server stopped. Helpers add a baby, bind a base station and
 * read the account back, each waiting through await.
 */
package com.spark.halo.sleepsure.ui.main.fragment.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonParser;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.host.StandInServer;
import com.spark.halo.sleepsure.http.HttpClient;
import com.spark.halo.sleepsure.http.LoggingCallback;
import com.spark.halo.sleepsure.listener.RealmRepository;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.LogUploaderFactory;
import com.spark.halo.sleepsure.utils.PreferenceUtil;
import com.spark.halo.sleepsure.utils.socket.SocketManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import io.realm.Realm;
import okhttp3.Call;
import okhttp3.Response;
import standin.HostServer;

/**
 * The stand-in server (stubs/host) with one account, signed in on the live channel as the log-in
 * screen leaves it: token and credentials in the preferences, the account in Realm and MyApplication.user.
 */
public abstract class SignedIn {

    /**
     * Used for the sign-up, the log-in and the stored credentials, so the three always agree.
     */
    public static final String EMAIL = "ann@example.org", PASSWORD = "Secret1!";
    /**
     * Preference key under which the session token is kept; token() reads it back.
     */
    public static final String TOKEN = "com.spark.halo.sleepsure.PREF_USER_TOKEN";
    protected HostServer server;
    /**
     * The socket port ApiUrls held before this test, put back in stop().
     */
    private String socketPort;
    protected final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        // the screens post to the URLs ApiUrls built when it loaded, so the stand-in takes that port
        for (int i = 0; server == null; i++) {
            try {
                // The port comes from ApiUrls.port, so a value that is not an integer fails here
                // with NumberFormatException.
                server = new HostServer(new File("target/host"), Integer.parseInt(ApiUrls.port), 0);
            } catch (java.net.BindException busy) {
                if (i == 600) throw busy;
                Thread.sleep(100);
            }
        }
        // Saved before being overwritten so the next test starts from the same value.
        socketPort = ApiUrls.socketPort;
        ApiUrls.socketPort = String.valueOf(server.livePort());
        // The account must exist and be activated before login succeeds, hence this order;
        // blockingFirst waits for each reply.
        LogUploaderFactory.createApi("").signUp("Ann", EMAIL, PASSWORD, false).blockingFirst();
        StandInServer.activate(EMAIL);
        AccountBean account = LogUploaderFactory.createApi("").login(EMAIL, PASSWORD, "1.0", "android", "device",
                "phone", "", "14", "1.2.2").blockingFirst().data;
        MyApplication.user = account;
        // Cleared before connecting so that each test starts with the flag false.
        SocketManager.loginInvalidHandled = false;
        // apply() writes to disk later, but the in-memory values change at once, so token() sees
        // the token immediately.
        PreferenceUtil.getPreferences(context).edit().putString(TOKEN, account.realmGet$token())
                .putString("com.spark.halo.sleepsure.PREF_EMAIL", EMAIL)
                .putString("com.spark.halo.sleepsure.PREF_PASSWORD", PASSWORD).apply();
        // done[0] is set when the Realm save succeeds and done[1] when the socket login succeeds;
        // an array lets the lambdas write to it.
        boolean[] done = {false, false};
        repository().saveAccount(account, context, new RealmRepository.Callback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            // Errors are ignored, so a failed save leaves done[0] false and await fails when it
            // runs out of rounds.
            @Override
            public void onError(String msg) {
            }
        });
        // Login is sent only from the connect callback, once the socket is up.
        SocketManager.connect(account.realmGet$token(), context,
                () -> SocketManager.login(account.realmGet$token(), (success, code, msg) -> done[1] = success));
        await(() -> done[0] && done[1]);
    }

    @After
    public void stop() throws Exception {
        // The socket is disconnected before the server it talks to is stopped.
        SocketManager.disconnect();
        ApiUrls.socketPort = socketPort;
        server.stop();
    }

    /**
     * Runs up to 500 rounds, each idling the main looper and then sleeping 20 ms, which is about
     * ten seconds. The final assertion fails the test on timeout; a condition that is already true
     * returns at once.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A baby of that name added on the server, as the add-baby screen posts it; its id. */
    protected int addBaby(String name) throws InterruptedException {
        // The same multipart fields the add-baby screen sends.
        Map<String, String> fields = new HashMap<>();
        fields.put("token", token());
        fields.put("name", name);
        AtomicReference<String> added = new AtomicReference<>();
        HttpClient.getInstance().postMultipart(ApiUrls.ADD_BABY_URL, new LoggingCallback<String>(context) {
            @Override protected void onSuccess(Call call, Response response, String body) { added.set(body); }
            // Storing a text on error still ends the wait, and the JSON parse below then throws.
            @Override protected void onError(Call call, int code, Exception e) { added.set("error " + code); }
        }, fields, null, null);
        await(() -> added.get() != null);
        // Returns the id of the first entry in data.baby_list.
        return JsonParser.parseString(added.get()).getAsJsonObject().getAsJsonObject("data")
                .getAsJsonArray("baby_list").get(0).getAsJsonObject().get("id").getAsInt();
    }

    /** The base station with that MAC bound to the baby, as setup leaves it. */
    protected static void bindBaseStation(String mac, int babyId) throws InterruptedException {
        AtomicReference<Boolean> bound = new AtomicReference<>();
        SocketManager.bindDevice(mac, "123456", babyId, (ok, msg) -> bound.set(ok));
        // Waits for any answer, true or false; the result itself is not checked.
        await(() -> bound.get() != null);
    }

    public static RealmRepository repository() {
        return new RealmRepository(Realm.getDefaultInstance());
    }

    protected String token() {
        // An empty string when no token is stored.
        return PreferenceUtil.getPreferences(context).getString(TOKEN, "");
    }

    /** The account as the server holds it, asked with the given token. */
    protected static com.spark.halo.sleepsure.response.ApiResponse onServer(String token) {
        return LogUploaderFactory.createApi("").getUserInformation(token).blockingFirst();
    }
}

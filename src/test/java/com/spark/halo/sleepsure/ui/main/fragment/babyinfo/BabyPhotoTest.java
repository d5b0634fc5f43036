package com.spark.halo.sleepsure.ui.main.fragment.babyinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.http.HttpClient;
import com.spark.halo.sleepsure.http.LoggingCallback;
import com.spark.halo.sleepsure.listener.RealmRepository;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.model.BabyBean;
import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.ImageUtil;
import com.spark.halo.sleepsure.utils.LogUploaderFactory;
import com.spark.halo.sleepsure.utils.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import io.realm.Realm;
import okhttp3.Call;
import okhttp3.Response;
import standin.HostServer;

/**
 * J19: the photo picked on the monitoring screen goes to the server with the baby's fields and comes
 * back into Realm; the screens then fetch it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class BabyPhotoTest {

    private HostServer server;

    @Before
    public void startServer() throws Exception {
        // the presenters post to the URLs ApiUrls built when it loaded, so the stand-in takes that port
        for (int i = 0; server == null; i++) {
            try {
                server = new HostServer(new File("target/host"), Integer.parseInt(ApiUrls.port), 0);
            } catch (java.net.BindException busy) {
                if (i == 100) throw busy;
                Thread.sleep(100);
            }
        }
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static File png(Activity activity, String name, int width, int height) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void aNewPhotoIsStoredOnTheServerAndInRealm() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LogUploaderFactory.createApi("").signUp("Ann", "ann@example.org", "secret", false).blockingFirst();
        String token = LogUploaderFactory.createApi("").login("ann@example.org", "secret", "1.0", "android", "device",
                "phone", "", "14", "1.2.2").blockingFirst().data.token;
        PreferenceUtil.getPreferences(activity).edit().putString("com.spark.halo.sleepsure.PREF_USER_TOKEN", token).apply();
        Map<String, String> fields = new HashMap<>();
        fields.put("token", token);
        fields.put("name", "Mia");
        fields.put("gender", "2");
        fields.put("birthday", "1709769601000");
        fields.put("due_date", "");
        fields.put("birth_weight", "120.0");
        fields.put("birth_length", "19.5");
        AtomicReference<String> added = new AtomicReference<>();
        HttpClient.getInstance().postMultipart(ApiUrls.ADD_BABY_URL, new LoggingCallback<String>(activity) {
            @Override protected void onSuccess(Call call, Response response, String body) {
                added.set(body);
            }

            @Override protected void onError(Call call, int code, Exception e) {
                added.set("error " + code);
            }
        }, fields, null, null);
        await(() -> added.get() != null);
        MyApplication.user = new Gson().fromJson(JsonParser.parseString(added.get()).getAsJsonObject().get("data"), AccountBean.class);
        new RealmRepository(Realm.getDefaultInstance()).saveAccount(MyApplication.user, activity, null);
        BabyBean mia = MyApplication.user.realmGet$babyBeanList().get(0);

        AtomicReference<BabyBean> shown = new AtomicReference<>();
        BabyInfoPresenter presenter = new BabyInfoPresenter(new BabyInfoView() {
            public void setSaving(boolean saving) { }
            public void showBabyBean(BabyBean babyBean) { shown.set(babyBean); }
            public void showLoginError(String msg) { }
            public void showMessage(String message) { }
            public void showLoadingDialog(boolean showLoading, boolean disableBack) { }
            public void showToast(String message) { }
            public void showLoading(boolean showLoading) { }
        }, activity);
        File icon = png(activity, "icon.png", 30, 30), square = png(activity, "square.png", 50, 20);
        presenter.uploadPhoto(mia, icon, square);
        await(() -> shown.get() != null);

        BabyBean stored = Realm.getDefaultInstance().where(AccountBean.class).findFirst().getBabyBeanList().get(0);
        assertEquals("Mia", stored.realmGet$name());
        assertEquals(shown.get().realmGet$square(), stored.realmGet$square());
        Bitmap fetched = ImageUtil.downloadBitmap(ApiUrls.IMAGE_BASE_URL + stored.realmGet$square(), activity);
        assertEquals(50, fetched.getWidth());
        assertEquals(20, fetched.getHeight());
        assertEquals(30, ImageUtil.downloadBitmap(ApiUrls.IMAGE_BASE_URL + stored.realmGet$icon(), activity).getWidth());
    }
}

package com.spark.halo.sleepsure.ui.guide_step.monitoring_onboarding;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.LogUploaderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import standin.HostServer;

/**
 * The end of the monitoring walk-through: the guide status is posted, and the walk-through goes on
 * whether or not the server answers.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingPresenterTest {

    private final AtomicInteger checked = new AtomicInteger();

    private void checkToken(String token) throws InterruptedException {
        OnboardingView view = new OnboardingView() {
            @Override public void onTokenChecked() {
                checked.incrementAndGet();
            }
            @Override public void showMessage(String message) { }
            @Override public void showLoadingDialog(boolean show, boolean disableBack) { }
            @Override public void showToast(String message) { }
            @Override public void showLoading(boolean show) { }
        };
        int before = checked.get();
        new OnboardingPresenter(view).checkToken(token);
        for (int i = 0; i < 500 && checked.get() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(before + 1, checked.get());
    }

    private static AccountBean login() {
        return LogUploaderFactory.createApi("").login("ann@example.org", "secret", "1.0", "android", "device", "phone",
                "", "14", "1.2.2").blockingFirst().data;
    }

    @Test
    public void guideStatusIsPostedAndAnUnreachableServerStillEndsTheCheck() throws Exception {
        String baseUrl = ApiUrls.BASE_URL;
        HostServer server = new HostServer(new File("target/host"), 0, 0);
        ApiUrls.BASE_URL = "https://" + ApiUrls.host + ":" + server.restPort();
        try {
            try {
                LogUploaderFactory.createApi("").signUp("Ann", "ann@example.org", "secret", false).blockingFirst();
                assertEquals(0, login().guide);
                checkToken(login().token);
                assertEquals(1, login().guide);
            } finally {
                server.stop();
            }
            checkToken("any");
        } finally {
            ApiUrls.BASE_URL = baseUrl;
        }
    }
}

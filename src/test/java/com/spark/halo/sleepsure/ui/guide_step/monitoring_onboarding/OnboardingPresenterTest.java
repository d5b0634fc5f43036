/*
 * Points the API base URL at port 1 on the loopback address and calls checkToken on a presenter
 * whose view only records onTokenChecked, then waits for that flag. The URL is restored in finally
 * so later tests reach the usual server.
 */
package com.spark.halo.sleepsure.ui.guide_step.monitoring_onboarding;

import com.spark.halo.sleepsure.ui.main.fragment.account.SignedIn;
import com.spark.halo.sleepsure.utils.ApiUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The end of the monitoring walk-through goes on when the guide status can't be posted.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingPresenterTest {

    @Test
    public void anUnreachableServerStillEndsTheCheck() throws Exception {
        String baseUrl = ApiUrls.BASE_URL;
        ApiUrls.BASE_URL = "https://127.0.0.1:1";
        try {
            // A one-element array because the anonymous class can only capture effectively final
            // locals.
            boolean[] checked = {false};
            new OnboardingPresenter(new OnboardingView() {
                @Override public void onTokenChecked() {
                    checked[0] = true;
                }
                @Override public void showMessage(String message) { }
                @Override public void showLoadingDialog(boolean show, boolean disableBack) { }
                @Override public void showToast(String message) { }
                @Override public void showLoading(boolean show) { }
            }).checkToken("token");
            SignedIn.await(() -> checked[0]);
        } finally {
            ApiUrls.BASE_URL = baseUrl;
        }
    }
}

/*
 * Drives the first-run screens one at a time under Robolectric for the account that SignedIn sets
 * up. After each screen it checks two things: the step number that screen writes into the
 * PRE_ACTIVITY preference on creation, and the intent it starts next. Each test builds the
 * following screen from the intent the previous one started, so the chain of safety, welcome,
 * tour, monitoring screen and walk-through is checked link by link. The walk-through test also
 * reads the guide status from the server before and after, and the routing tests change the stored
 * account and call onTokenChecked directly.
 */
package com.spark.halo.sleepsure.ui.guide_step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.model.BabyBean;
import com.spark.halo.sleepsure.ui.addbaby.CreateBabyProfileActivity;
import com.spark.halo.sleepsure.ui.get_start.GetStartedActivity;
import com.spark.halo.sleepsure.ui.guide_step.monitoring_onboarding.MonitoringOnboardingActivity_new;
import com.spark.halo.sleepsure.ui.guide_step.monitoring_onboarding.MonitoringScreenActivity;
import com.spark.halo.sleepsure.ui.guide_step.product_feature_tour.ProductFeatureTourActivity;
import com.spark.halo.sleepsure.ui.guide_step.product_feature_tour.ProductFeatureWelcomeActivity;
import com.spark.halo.sleepsure.ui.login.LoginActivity;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.ui.main.fragment.account.SignedIn;
import com.spark.halo.sleepsure.ui.sigin_up.welcome.SafetyInfoActivity;
import com.spark.halo.sleepsure.utils.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import io.realm.RealmList;

/**
 * The first-run guide: safety information, the product feature tour and the monitoring walk-through
 * that ends it, for a signed-in account.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest extends SignedIn {

    /**
     * Safety information writes 12 here, the welcome page 1, the tour 2, the monitoring screen 3
     * and the walk-through 4, as the assertions below show.
     */
    private static final String PRE_ACTIVITY = "com.spark.halo.sleepsure.PREF_PRE_ACTIVITY";
    /**
     * Field initializers run after the superclass constructor, so this relies on SignedIn's
     * context already being set at that point.
     */
    private final SharedPreferences prefs = PreferenceUtil.getPreferences(context);

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees the next start or
     * null; peekNextStartedActivity leaves the intent queued.
     */
    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * A missing id gives null here and the click throws, which fails the test.
     */
    private static void click(Activity activity, int id) {
        activity.getWindow().getDecorView().findViewById(id).performClick();
    }

    @Test
    public void safetyInformationNeedsTheTickThenOpensTheTour() {
        SafetyInfoActivity safety = Robolectric.buildActivity(SafetyInfoActivity.class).setup().get();
        assertEquals(12, prefs.getInt(PRE_ACTIVITY, -1));
        click(safety, R.id.next_bt);
        assertEquals("Please check I agree to continue", ShadowToast.getTextOfLatestToast());
        // Without the tick, the button only shows the toast and starts nothing.
        assertNull(started(safety));

        click(safety, R.id.agree_cb);
        click(safety, R.id.next_bt);
        assertEquals(ProductFeatureWelcomeActivity.class.getName(), started(safety).getComponent().getClassName());
        assertTrue(safety.isFinishing());
    }

    @Test
    public void featureTourStepsThroughItsPagesToTheMonitoringScreen() {
        ProductFeatureWelcomeActivity welcome = Robolectric.buildActivity(ProductFeatureWelcomeActivity.class).setup().get();
        assertEquals(1, prefs.getInt(PRE_ACTIVITY, -1));
        click(welcome, R.id.next_bt);
        Intent toTour = started(welcome);
        // The default is true, so this passes only if the extra is present and set to false.
        assertFalse(toTour.getBooleanExtra("FROM_HELP_TO_PRODUCTFEATURE", true));

        ProductFeatureTourActivity tour = Robolectric.buildActivity(ProductFeatureTourActivity.class, toTour).setup().get();
        assertEquals(2, prefs.getInt(PRE_ACTIVITY, -1));
        int[] pages = {R.id.product_feature_tour_ll_0, R.id.product_feature_tour_ll_1, R.id.product_feature_tour_ll_2,
                R.id.product_feature_tour_ll_3, R.id.product_feature_tour_ll_4};
        int[] nexts = {R.id.next_tv_0, R.id.next_tv_1, R.id.next_tv_2, R.id.next_tv_3, R.id.next_tv_4};
        // Next and then Back on the first page return to it, so the loop below starts from page 0.
        click(tour, R.id.next_tv_0);
        click(tour, R.id.back_tv_1);
        // On each page, exactly that page's layout is visible and the other four are not; its next
        // button then moves on, and the fifth one leaves the tour.
        for (int page = 0; page < pages.length; page++) {
            for (int other = 0; other < pages.length; other++) {
                assertEquals(other == page, tour.findViewById(pages[other]).getVisibility() == View.VISIBLE);
            }
            click(tour, nexts[page]);
        }
        assertEquals(MonitoringScreenActivity.class.getName(), started(tour).getComponent().getClassName());
        assertTrue(tour.isFinishing());

        // opened from Help, skipping closes the tour and starts nothing
        Intent fromHelp = new Intent(context, ProductFeatureTourActivity.class)
                .putExtra("FROM_HELP_TO_PRODUCTFEATURE", true);
        // Stored beforehand so the check at the end shows that the Help tour left the step at 10
        // instead of writing 2.
        prefs.edit().putInt(PRE_ACTIVITY, 10).apply();
        ProductFeatureTourActivity helpTour = Robolectric.buildActivity(ProductFeatureTourActivity.class, fromHelp).setup().get();
        click(helpTour, R.id.skip_all_tv_0);
        assertNull(started(helpTour));
        assertTrue(helpTour.isFinishing());
        assertEquals(10, prefs.getInt(PRE_ACTIVITY, -1));
    }

    @Test
    public void walkThroughEndsByPostingGuideStatusAndRoutingAnAccountWithoutBabies() throws Exception {
        // The server reports guide status 0 before the walk-through and 1 after it.
        assertEquals(0, onServer(token()).data.guide);
        MonitoringScreenActivity screen = Robolectric.buildActivity(MonitoringScreenActivity.class).setup().get();
        assertEquals(3, prefs.getInt(PRE_ACTIVITY, -1));
        click(screen, R.id.next_bt);
        // Built from the intent the monitoring screen started, so its extras carry over.
        MonitoringOnboardingActivity_new guide = Robolectric.buildActivity(MonitoringOnboardingActivity_new.class, started(screen)).setup().get();
        assertEquals(4, prefs.getInt(PRE_ACTIVITY, -1));

        // ten steps; Back returns one step, the last one's button reads "Let's Go"
        click(guide, R.id.onboarding_next_tv);
        click(guide, R.id.onboarding_back_tv);
        // After one Next and one Back the guide is on its first step, where Back is hidden.
        assertEquals(View.INVISIBLE, guide.getWindow().getDecorView().findViewById(R.id.onboarding_back_tv).getVisibility());
        // Nine more presses from step 1 reach step 10, the last.
        for (int step = 1; step < 10; step++) click(guide, R.id.onboarding_next_tv);
        TextView last = guide.getWindow().getDecorView().findViewById(R.id.onboarding_next_tv);
        assertEquals(guide.getString(R.string.Lets_Go), last.getText().toString());
        last.performClick();

        // The start happens asynchronously, hence the wait; peek leaves the intent queued, so
        // started below still receives it.
        await(() -> shadowOf(guide).peekNextStartedActivity() != null);
        assertEquals(CreateBabyProfileActivity.class.getName(), started(guide).getComponent().getClassName());
        assertTrue(guide.isFinishing());
        // The key is suffixed with the account's email, so the flag is kept per account.
        assertTrue(prefs.getBoolean("com.spark.halo.sleepsure.PREF_ALREADY_GUIDE_APP" + EMAIL, false));
        assertEquals(1, onServer(token()).data.guide);
    }

    @Test
    public void withoutAStoredAccountTheGuideEndsAtLogIn() {
        // The managed account is wrapped in a RealmList only so that deleteAllFromRealm can delete
        // it.
        new RealmList<>(repository().getRealm().where(AccountBean.class).findFirst()).deleteAllFromRealm(); // the store emptied, the token kept
        MonitoringOnboardingActivity_new guide = Robolectric.buildActivity(MonitoringOnboardingActivity_new.class).setup().get();
        // Called directly, which skips the server token check, so only the routing that follows it
        // is tested.
        guide.onTokenChecked();
        assertEquals(LoginActivity.class.getName(), started(guide).getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    /**
     * Stores the given account, runs what the save queued on the main looper, then builds a fresh
     * walk-through and returns the intent its check starts.
     */
    private Intent routeAfterTheCheck(AccountBean account) {
        repository().saveAccount(account, context, null);
        shadowOf(Looper.getMainLooper()).idle();
        MonitoringOnboardingActivity_new guide = Robolectric.buildActivity(MonitoringOnboardingActivity_new.class).setup().get();
        guide.onTokenChecked();
        return started(guide);
    }

    @Test
    public void theGuideRoutesByAccountTypeAndTheFirstBabysBaseStation() {
        AccountBean account = repository().findAccount();
        BabyBean baby = new BabyBean(3, "Mia", true);
        baby.babyid = 3;
        // This is the four-letter string "null", not a null reference; with it, a primary account
        // with the added baby goes to GetStartedActivity.
        baby.basestation = "null";
        account.babyBeanList.add(baby);
        assertEquals(GetStartedActivity.class.getName(), routeAfterTheCheck(account).getComponent().getClassName());
        // With a base-station id set on the added baby, the same account goes to MainActivity.
        baby.basestation = "a1b2c3d4e5f6";
        assertEquals(MainActivity.class.getName(), routeAfterTheCheck(account).getComponent().getClassName());
        account.babyBeanList.clear();
        // A secondary account with no babies also goes to MainActivity.
        account.accountType = AccountBean.Secondary_Account;
        assertEquals(MainActivity.class.getName(), routeAfterTheCheck(account).getComponent().getClassName());
    }
}

/*
 * Robolectric tests of the main screen with no server behind it: each test starts from an account
 * with one baby that has a base station, set in MyApplication.user and Realm. Tests open
 * MainActivity, switch tabs by clicking their views and step through the walk-through overlays.
 * They check which page or started intent each action leads to. The last test follows the sensor
 * charging screen to the cleaning screen and on to calibration.
 */
package com.spark.halo.sleepsure.ui.main.fragment.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.listener.RealmRepository;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.model.BabyBean;
import com.spark.halo.sleepsure.ui.connect.sensor_charging.SensorChargingActivity;
import com.spark.halo.sleepsure.ui.guide_step.monitoring_onboarding.MonitoringScreenActivity;
import com.spark.halo.sleepsure.ui.guide_step.product_feature_tour.ProductFeatureWelcomeActivity;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.ui.main.fragment.alert.AlertsSettingsFragment;
import com.spark.halo.sleepsure.ui.main.fragment.history.HistoryFragment;
import com.spark.halo.sleepsure.ui.main.fragment.history.HistoryOnboardingFragment;
import com.spark.halo.sleepsure.utils.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import io.realm.Realm;

/**
 * The main screen's walk-throughs (alerts settings, history) and the Help tab with the care screens it
 * opens, for an account whose baby has a base station.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTabTest {

    private MainActivity main;

    @Before
    public void signedIn() {
        Context context = RuntimeEnvironment.getApplication();
        // Baby 3, named Mia, with a base station: the cleaning screen shows this name as its
        // title.
        AccountBean account = new AccountBean(AccountBean.Primary_Account, "Ann");
        account.email = "ann@example.org";
        BabyBean baby = new BabyBean(3, "Mia", true);
        baby.babyid = 3;
        baby.basestation = "a1b2c3d4e5f6";
        account.babyBeanList.add(baby);
        MyApplication.user = account;
        // No callback is passed; idling the main looper right after lets the posted save run
        // before any screen opens.
        new RealmRepository(Realm.getDefaultInstance()).saveAccount(account, context, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openMain() {
        // setup() runs create, start and resume. The loop drains every activity started during
        // start-up, so that tap() later returns only what its own click started.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(main).getNextStartedActivity() != null) ;
    }

    private void tab(int id) {
        // Idling runs the fragment switch the click posted.
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A view of the walk-through's page, shown over the main screen. */
    private View guide(int id) {
        // The walk-through page is the last view added to the window's decor view, so it is taken
        // as the newest child.
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        return decor.getChildAt(decor.getChildCount() - 1).findViewById(id);
    }

    private Intent tap(int id) {
        main.findViewById(id).performClick();
        // Null when the click started no activity.
        return shadowOf(main).getNextStartedActivity();
    }

    private Fragment page() {
        // The fragment currently in the content container, which is the page the selected tab
        // shows.
        return main.getSupportFragmentManager().findFragmentById(R.id.id_fragment_content);
    }

    /** The alerts settings walk-through, which holds every tab until it ends. */
    private void settingsWalkThrough() {
        openMain();
        // While the alerts settings walk-through runs it holds the tabs, so the Help click below
        // still leaves the alerts settings page in place.
        tab(R.id.alerts_tv);
        tab(R.id.help_tv);
        assertTrue(page() instanceof AlertsSettingsFragment);
        // Four Next clicks with 100 ms of clock time after each end the walk-through. Its end is
        // stored in a preference keyed with the account's email.
        for (int step = 0; step < 4; step++) {
            guide(R.id.onboarding_next_tv).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(PreferenceUtil.getPreferences(main).getBoolean("com.spark.halo.sleepsure.PREF_ONBOARDING_SETTINGS-ann@example.org", false));
    }

    @Test
    public void helpRowsOpenTheToursAndCareScreens() {
        settingsWalkThrough();
        // The Help tab opens only now that the walk-through has ended.
        tab(R.id.help_tv);
        Intent tour = tap(R.id.product_feature_tour_ll);
        assertEquals(ProductFeatureWelcomeActivity.class.getName(), tour.getComponent().getClassName());
        assertTrue(tour.getBooleanExtra("FROM_HELP_TO_PRODUCTFEATURE", false));
        Intent monitoring = tap(R.id.monitoring_tour_ll);
        assertEquals(MonitoringScreenActivity.class.getName(), monitoring.getComponent().getClassName());
        assertTrue(monitoring.getBooleanExtra("FROM_HELP_TO_MONITORINGONBOARDING", false));
        assertEquals(AttachLegBandActivity.class.getName(), tap(R.id.attach_leg_band_ll).getComponent().getClassName());
        assertEquals(BS_SoundsLightsActivity.class.getName(), tap(R.id.bs_sounds_lights_ll).getComponent().getClassName());
        assertEquals(CleaningSensorActivity.class.getName(), tap(R.id.cleaning_sensor_ll).getComponent().getClassName());
        Intent support = tap(R.id.help_center_ll);
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals("https://support.vendor.example", support.getDataString());
        // The contact row starts no activity.
        assertNull(tap(R.id.contact_us_ll));
    }

    @Test
    public void historyWalkThroughRunsOnceThenTheHistoryTabOpensDirectly() {
        openMain();
        tab(R.id.history_tv);
        assertTrue(page() instanceof HistoryOnboardingFragment);
        // Next then Back returns to the first page, where Back is hidden.
        guide(R.id.onboarding_next_tv).performClick();
        guide(R.id.onboarding_back_tv).performClick();
        assertEquals(View.INVISIBLE, guide(R.id.onboarding_back_tv).getVisibility());
        // Six more Next clicks end the walk-through and set the history preference. Idling then
        // lets the tab swap in HistoryFragment.
        for (int step = 0; step < 6; step++) guide(R.id.onboarding_next_tv).performClick();
        assertTrue(PreferenceUtil.getPreferences(main).getBoolean("com.spark.halo.sleepsure.PREF_ONBOARDING_HISTORY", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page() instanceof HistoryFragment);

        // On a second visit the preference is set, so the tab goes straight to HistoryFragment.
        tab(R.id.help_tv);
        tab(R.id.history_tv);
        assertTrue(page() instanceof HistoryFragment);
    }

    @Test
    public void attachAndChargeStepsThenCleaningLeadToCalibration() {
        // Built without an intent. Next swaps step 1 for step 2 and Back swaps them back.
        SensorChargingActivity charging = Robolectric.buildActivity(SensorChargingActivity.class).setup().get();
        charging.findViewById(R.id.next_bt).performClick();
        assertEquals(View.GONE, charging.findViewById(R.id.attaching_1_ll).getVisibility());
        assertEquals(View.VISIBLE, charging.findViewById(R.id.attaching_2_ll).getVisibility());
        charging.findViewById(R.id.back_bt).performClick();
        assertEquals(View.VISIBLE, charging.findViewById(R.id.attaching_1_ll).getVisibility());
        charging.findViewById(R.id.next_bt_new).performClick();
        // The intent this screen starts is handed to the cleaning screen, so that screen runs in
        // the setup flow.
        Intent toCleaning = shadowOf(charging).getNextStartedActivity();

        CleaningSensorActivity cleaning = Robolectric.buildActivity(CleaningSensorActivity.class, toCleaning).setup().get();
        assertEquals("Mia", ((TextView) cleaning.findViewById(R.id.title_name_tv)).getText().toString());
        cleaning.findViewById(R.id.next_bt_new).performClick();
        Intent toMain = shadowOf(cleaning).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        // The flag asks MainActivity to calibrate. Both setup screens finish as main is started.
        assertTrue(toMain.getBooleanExtra("MainActivity.NEED_CALIBRATE_EXTRA", false));
        assertTrue(cleaning.isFinishing() && charging.isFinishing());

        // from Help it is a plain page that Next closes
        CleaningSensorActivity fromHelp = Robolectric.buildActivity(CleaningSensorActivity.class).setup().get();
        // Without the setup intent the title bar is hidden.
        assertEquals(View.GONE, fromHelp.findViewById(R.id.title_layout).getVisibility());
        fromHelp.findViewById(R.id.next_bt_new).performClick();
        assertNull(shadowOf(fromHelp).getNextStartedActivity());
        assertTrue(fromHelp.isFinishing());
    }
}

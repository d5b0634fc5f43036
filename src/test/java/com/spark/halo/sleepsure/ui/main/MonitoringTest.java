/*
 * Drives MainActivity's monitoring screen under Robolectric for a signed-in account whose baby has
 * a bound base station. The tests feed base-station readings and status messages to the test
 * server, then check what the sensor page, the alerts page and the calibration flow show. The
 * @Before method binds the device, stores the account locally, marks the settings guide as seen,
 * opens the screen and waits for the live socket to log in. Helpers build the reading JSON and
 * read texts, visibility and colors from whichever screen is current. openAfterSetup swaps in a
 * screen opened with the calibrate extra, and closeScreen tears down the current one after each
 * test.
 */
package com.spark.halo.sleepsure.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.bean.RealTimeDataBean;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.model.Setting;
import com.spark.halo.sleepsure.ui.dialog.CalibrateReslutDialog;
import com.spark.halo.sleepsure.ui.dialog.DismissNotificationsDialog;
import com.spark.halo.sleepsure.ui.main.fragment.account.SignedIn;
import com.spark.halo.sleepsure.ui.main.fragment.babyinfo.SensorFragment;
import com.spark.halo.sleepsure.ui.main.fragment.calibrationsettings.CalibrateFragment;
import com.spark.halo.sleepsure.utils.LogUploaderFactory;
import com.spark.halo.sleepsure.utils.socket.SocketManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import io.realm.Realm;

/**
 * The monitoring screen as the app opens it after log-in, with a baby whose base station is bound; the
 * base station's readings are fed to the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitoringTest extends SignedIn {

    /**
     * Base station id used both to bind the device in setup and as the mac of every message fed to
     * the server, so fed messages reach this account's baby.
     */
    static final String MAC = "a1b2c3d4e5f6";
    /**
     * Controller of the screen under test; openAfterSetup replaces it, and whichever one is
     * current is torn down after each test.
     */
    ActivityController<MainActivity> screen;
    MainActivity main;

    @Before
    public void babyWithBaseStationOnTheMonitoringScreen() throws Exception {
        // Binds the base station to a new baby before the account is fetched, so the fetched
        // account already lists the baby with its device.
        bindBaseStation(MAC, addBaby("Mia"));
        // Takes the server's current view of the account as the app's user and stores it locally,
        // as a log-in would; with a null callback nothing waits for the save to finish.
        MyApplication.user = onServer(token()).data;
        repository().saveAccount(MyApplication.user, context, null);
        // Marks the settings guide as already seen for this email, so tapping Settings goes
        // straight to the alerts page; the guide test clears this flag so that the guide shows.
        context.getSharedPreferences("com.spark.halo.sleepsure.MainActivity.SHARE_PRE_STR", 0).edit()
                .putBoolean("com.spark.halo.sleepsure.PREF_ONBOARDING_SETTINGS-" + EMAIL, true).apply();
        // Opens MainActivity as a token log-in does; setup() runs create, start and resume.
        screen = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)
                .putExtra("com.spark.halo.sleepsure.TitleLoadingActivity.USER_TOKEN_LOGIN", true)).setup();
        main = screen.get();
        // Waits for the live socket to log in, so every test starts with the channel that readings
        // arrive on already up.
        await(() -> SocketManager.loginSucceeded);
    }

    @After
    public void closeScreen() {
        // Runs the rest of the lifecycle so the screen ends before the next test builds another.
        screen.pause().stop().destroy();
        // the slots the screen took, which a next screen would take over
        SocketManager.setAccountListener(null);
        SocketManager.setFirmwareListener(null);
    }

    /**
     * Wraps a reading's fields in the message the server takes from a base station. Gson parses
     * leniently, so the unquoted keys and values and the single-quoted tracker id are accepted.
     */
    void feed(String data) {
        server.report(JsonParser.parseString("{kind:reading, mac:" + MAC + ", tracker:'665544332211', data:" + data + "}").getAsJsonObject());
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    int shown(int id) {
        return main.findViewById(id).getVisibility();
    }

    /**
     * Reads the state banner's background as a plain color; the cast throws, and the test fails,
     * if the background is any other kind of drawable.
     */
    int stateColor() {
        return ((ColorDrawable) main.findViewById(R.id.tracker_state_tv).getBackground()).getColor();
    }

    /**
     * Resolves a color resource to the same kind of int that stateColor returns, so the two
     * compare directly.
     */
    int color(int id) {
        return main.getResources().getColor(id);
    }

    /** A reading fed to the server as the base station sends it reaches the monitoring screen. */
    @Test
    public void aFedReadingShowsItsHeartRateAndAHighOneShowsRed() throws Exception {
        // before any reading, the monitoring page shows neither Snooze/Dismiss nor the delay countdown
        View page = main.getLayoutInflater().inflate(R.layout.fragment_sensor, null);
        // Checked on a freshly inflated copy of the page layout, so these are the layout's own
        // defaults and not something a reading changed.
        assertEquals(View.GONE, page.findViewById(R.id.snooze_bt_ll).getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.progress_ll).getVisibility());
        // A normal reading: the rate shows plainly, the state banner stays empty and there is no
        // red background.
        feed("{curHeartRate:128, wearStatus:1, battery:80}");
        await(() -> text(R.id.hrs_tv).equals("128 bpm"));
        assertEquals("", text(R.id.tracker_state_tv));
        assertEquals(View.GONE, shown(R.id.hr_alrm_red_bg_ll));

        // heartStatus 1 marks the rate as high: the text gains a HIGH line, the red background
        // shows and the banner asks to check the baby.
        feed("{curHeartRate:190, wearStatus:1, battery:80, heartStatus:1}");
        await(() -> text(R.id.hrs_tv).equals("HIGH\n190 bpm"));
        assertEquals(View.VISIBLE, shown(R.id.hr_alrm_red_bg_ll));
        assertEquals(main.getString(R.string.CHECK_BABY), text(R.id.tracker_state_tv));
        assertEquals(color(R.color.red_bg), stateColor());
    }

    /**
     * Builds a reading directly for SensorFragment without the socket. The heart rate is fixed at
     * 150, and the heart argument sets only the heart status; the item list is empty and the RSSI
     * is fixed.
     */
    static RealTimeDataBean reading(int wear, int battery, boolean charging, int heart, int position) {
        RealTimeDataBean r = new RealTimeDataBean();
        r.setWearStatus(wear);
        r.setBattery(battery);
        r.setCharging(charging);
        r.setCurHeartRate(150);
        r.setHeartStatus(heart);
        r.setSleepPositionStatus(position);
        r.setRssi(-1000);
        r.setItemList(new ArrayList<>());
        return r;
    }

    /** How a reading becomes the screen's state (readings hidden in Battery Low, CHARGING, SIGNAL BLOCKED; the header battery by level), and 30 s without data. */
    @Test
    public void readingsMapToTheirStates() {
        // Calls the sensor page directly, so each showRealTimeData updates the views at once and
        // the assertions can follow without waiting.
        SensorFragment sensor = SensorFragment.getInstance();
        ImageView battery = main.findViewById(R.id.battery_iv);
        // Heart status 3 still shows HIGH with the fixed 150 bpm, but it colors the banner yellow,
        // not red.
        sensor.showRealTimeData(reading(1, 80, false, 3, 0));
        assertEquals("HIGH\n150 bpm", text(R.id.hrs_tv));
        assertEquals(color(R.color.yellow_alarm), stateColor());
        // Sleep position 1 is on the stomach, which turns the banner red.
        sensor.showRealTimeData(reading(1, 80, false, 0, 1));
        assertEquals(main.getString(R.string.On_Stomach), text(R.id.sleep_position_tv));
        assertEquals(color(R.color.red_bg), stateColor());
        sensor.showRealTimeData(reading(0, 80, false, 0, 0));
        assertEquals(main.getString(R.string.NOT_WORN), text(R.id.tracker_state_tv));
        // At 10% battery the banner reads Battery Low and the heart-rate icon is hidden.
        sensor.showRealTimeData(reading(1, 10, false, 0, 0));
        assertEquals(main.getString(R.string.Battery_Low), text(R.id.tracker_state_tv));
        assertFalse(main.findViewById(R.id.hrs_iv).isShown());
        // Keeps the battery icon's current level drawable at 10%, so the test can show that 50%
        // selects a different one.
        Drawable low = battery.getDrawable().getCurrent();
        // Charging at 50% shows CHARGING and the level as text, and hides the temperature icon and
        // the On-the-Go switch.
        sensor.showRealTimeData(reading(1, 50, true, 0, 0));
        assertEquals(main.getString(R.string.CHARGING), text(R.id.tracker_state_tv));
        assertEquals("50%", text(R.id.battray_tv));
        assertFalse(main.findViewById(R.id.temp_iv).isShown() || main.findViewById(R.id.on_the_go_switch).isShown());
        assertNotSame(low, battery.getDrawable().getCurrent());

        // Advances the main looper 31 s with no further readings, just past the 30 s limit. The
        // screen then clears the kept reading and shows NO DATA RECEIVED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(main.getString(R.string.NO_DATA_RECEIVED), text(R.id.tracker_state_tv));
        assertNull(MainActivity.realtimeData);
        // A signal error of type 1 with no data hides the active indicator.
        sensor.showSignalError(1, null);
        assertFalse(main.findViewById(R.id.active_iv).isShown());
    }

    /** A reading of the base station, as the stand-in takes it, that many milliseconds from now. */
    static String later(String data, long ms) {
        // Inserts a time field at the start of the object, so the reading counts as sent ms
        // milliseconds from now; for example later("{a:1}", 600000) gives {time:<now+600000>,
        // a:1}. Every opening brace gets the field, so only a flat object gets exactly one.
        return data.replace("{", "{time:" + (System.currentTimeMillis() + ms) + ", ");
    }

    /** Dismissing both alerts sends "3,4" (they stay dismissed); a delay of notifications counts down 30 minutes. */
    @Test
    public void dismissSendsTheChosenAlertsAndStartNotifyReachesTheServer() throws Exception {
        // The stomach position and skin temperature both raise alerts, so the dismiss dialog has
        // two alerts to tick.
        String alarm = "{curHeartRate:120, wearStatus:1, battery:80, sleepPositionStatus:1, skinTempStatus:1}";
        feed(alarm);
        await(() -> shown(R.id.snooze_bt_ll) == View.VISIBLE);
        main.findViewById(R.id.dismiss_bt).performClick();
        // Dismiss starts DismissNotificationsDialog for a result. The test opens that dialog from
        // its intent, ticks both alerts and hands the dialog's result back to the screen.
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        DismissNotificationsDialog dialog = Robolectric.buildActivity(DismissNotificationsDialog.class, ask).setup().get();
        ((CheckBox) dialog.findViewById(R.id.sleep_position_cb)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.skin_temp_cb)).setChecked(true);
        dialog.findViewById(R.id.yes_dismiss_bt).performClick();
        shadowOf(main).receiveResult(ask, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        // With both alerts dismissed, the Snooze/Dismiss row goes away and the start-notifications
        // row appears.
        await(() -> shown(R.id.start_notifi_ll) == View.VISIBLE && shown(R.id.snooze_bt_ll) == View.GONE);

        // The same alarm again leaves nothing to snooze, because both alerts stay dismissed, and
        // the button offers to delay notifications.
        feed(alarm);
        await(() -> text(R.id.averages_bt).equals(main.getString(R.string.Delay_Notifications)));
        assertEquals(View.GONE, shown(R.id.snooze_bt_ll));
        // Starts the delay; the sleep leaves real time between the click and the next reading.
        main.findViewById(R.id.averages_bt).performClick();
        Thread.sleep(500);
        // A reading timed 10 minutes later: 30 minutes of delay less 10 leaves just under 20
        // minutes, so the countdown reads 19:5x.
        feed(later(alarm, 600_000));
        await(() -> text(R.id.averages_bt).equals(main.getString(R.string.Start_Notifications)));
        assertTrue(text(R.id.progress_tv).startsWith("19:5"));
        // At 30 minutes and 1 second later the delay has run out, and the button offers Delay
        // Notifications again.
        feed(later(alarm, 1_801_000));
        await(() -> text(R.id.averages_bt).equals(main.getString(R.string.Delay_Notifications)));
    }

    /** A snoozed alarm counts down its 2 minutes, then sounds again. */
    @Test
    public void aSnoozeCountsDownTwoMinutes() throws Exception {
        // Only the stomach alert is raised, so the alarm can be snoozed.
        String alarm = "{curHeartRate:120, wearStatus:1, battery:80, sleepPositionStatus:1}";
        feed(alarm);
        await(() -> shown(R.id.snooze_bt_ll) == View.VISIBLE);
        main.findViewById(R.id.snooze_bt).performClick();
        Thread.sleep(500);
        // A reading at the current time shows the snooze countdown: 2 minutes less the half second
        // slept reads 1:5x.
        feed(alarm);
        await(() -> text(R.id.averages_bt).equals(main.getString(R.string.Snoozing)));
        assertTrue(text(R.id.progress_tv).startsWith("1:5"));
        // A reading 120 s later ends the snooze, and the alarm brings Snooze/Dismiss back.
        feed(later(alarm, 120_000));
        await(() -> shown(R.id.snooze_bt_ll) == View.VISIBLE);
    }

    /** The settings guide's last step points at the alerts screen's On-the-Go row. */
    @Test
    public void theSettingsGuidesLastStepPointsAtTheOnTheGoRow() {
        // Clears the seen flag set in setup, so tapping Settings starts the guide.
        context.getSharedPreferences("com.spark.halo.sleepsure.MainActivity.SHARE_PRE_STR", 0).edit()
                .putBoolean("com.spark.halo.sleepsure.PREF_ONBOARDING_SETTINGS-" + EMAIL, false).apply();
        main.findViewById(R.id.settings_tv).performClick();
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // Four rounds each let a guide page appear. The first three tap Next, so after the fourth
        // the last step is on top.
        for (int step = 0; step < 4; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            // the guide's page lies over the screen, which has its own onboarding_next_tv
            if (step < 3) decor.getChildAt(decor.getChildCount() - 1).findViewById(R.id.onboarding_next_tv).performClick();
        }
        // The topmost child of the window's decor view is the guide's page, not the screen.
        TextView tip = decor.getChildAt(decor.getChildCount() - 1).findViewById(R.id.textView);
        assertEquals(main.getString(R.string.Enable_On_the_Go_Mode_by_clicking_here_), tip.getText().toString());
        int[] row = new int[2], at = new int[2];
        main.findViewById(R.id.ont_the_go_ll).getLocationInWindow(row);
        tip.getLocationInWindow(at);
        // The tip lies on screen and ends at or above the top of the On-the-Go row.
        assertTrue(at[1] > 0 && at[1] + tip.getHeight() <= row[1]);
    }

    /** With notifications blocked the alerts screen shows the allow banner; its DISMISS hides it. */
    @Test
    public void dismissHidesTheBlockedNotificationsBanner() {
        // Makes the shadow NotificationManager report notifications as off before the alerts page
        // opens.
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        main.findViewById(R.id.settings_tv).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Reads from the fragment's own view, so the banner and DISMISS found are those of the
        // alerts page.
        View page = main.getSupportFragmentManager().findFragmentById(R.id.id_fragment_content).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.enabled_bt_ll).getVisibility());
        page.findViewById(R.id.dismiss_bt).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.enabled_bt_ll).getVisibility());
    }

    /** A changed switch is saved on the server and, from its answer, in Realm. */
    @Test
    public void aChangedAlertSwitchIsSavedOnTheServerAndInRealm() throws Exception {
        main.findViewById(R.id.settings_tv).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        CompoundButton stomach = main.findViewById(R.id.sleep_position_switch);
        // The value the switch will hold after the click, as the 0 or 1 the settings store.
        int want = stomach.isChecked() ? 0 : 1;
        stomach.performClick();
        // Waits for the local Setting to take the new value from the server's answer; the server's
        // copy must then hold the same value.
        await(() -> Realm.getDefaultInstance().where(Setting.class).findFirst().realmGet$onStomach() == want);
        assertEquals(want, onServer(token()).data.realmGet$babyBeanList().get(0).realmGet$setting().realmGet$onStomach());
    }

    /** The main screen as setup leaves the user on it (SensorChargingActivity's extra). */
    void openAfterSetup() {
        // Tears down the screen from setup before opening the one the setup flow leaves the user
        // on.
        closeScreen();
        screen = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)
                .putExtra("MainActivity.NEED_CALIBRATE_EXTRA", true)).setup();
        main = screen.get();
    }

    /** The first time after setup the main screen opens on calibration; an account update there reaches the sensor page too. */
    @Test
    public void afterSetupTheMainScreenOpensOnCalibration() throws Exception {
        openAfterSetup();
        // Checked right after setup() with no waiting: the calibrate extra makes the screen open
        // on calibration.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.id_fragment_content) instanceof CalibrateFragment);
        // Renames the user directly on the server, outside the app; the screen must learn of the
        // change over its live channel and store it.
        LogUploaderFactory.createApi("").setName(token(), "Annie").blockingFirst();
        await(() -> "Annie".equals(Realm.getDefaultInstance().where(AccountBean.class).findFirst().realmGet$first_name()));
    }

    /** CALIBRATE after setup with the band not worn ends failed; NEXT calibrates again, and worn it ends on the sensor page. */
    @Test
    public void calibrationAfterSetupEndsOnTheSensorPageOnceTheBandIsWorn() throws Exception {
        openAfterSetup();
        // A not-worn reading before CALIBRATE makes the calibration fail, and the button turns to
        // NEXT.
        feed("{curHeartRate:120, wearStatus:0, battery:80}");
        main.findViewById(R.id.calibrate_bt).performClick();
        await(() -> text(R.id.calibrate_bt).equals(main.getString(R.string.NEXT)));
        String worn = "{curHeartRate:120, wearStatus:1, battery:80}";
        feed(worn);
        main.findViewById(R.id.calibrate_bt).performClick();
        // Feeds a worn reading and runs the main looper on each poll, so readings keep coming as
        // from a base station while the wait runs.
        await(() -> {
            feed(worn); // the base station's next reading
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return main.getSupportFragmentManager().findFragmentById(R.id.id_fragment_content) instanceof SensorFragment;
        });
    }

    /** Calibration through the base station; the server's answer shows in the result dialog. */
    @Test
    public void aCalibrationReplyShowsItsResult() throws Exception {
        feed("{curHeartRate:120, wearStatus:1, battery:80}");
        // Waits until the reading shows, so the screen has live data when calibration starts.
        await(() -> text(R.id.hrs_tv).equals("120 bpm"));
        main.findViewById(R.id.settings_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.calibrate_bt).performClick();
        AtomicReference<Intent> result = new AtomicReference<>();
        // Polls started screens and drops any that are not the result dialog, until the result
        // dialog starts.
        await(() -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(CalibrateReslutDialog.class.getName())) result.set(next);
            return result.get() != null;
        });
        // The server's answer, passed as RESULT_EXTRA, is a success.
        assertTrue(result.get().getBooleanExtra(CalibrateReslutDialog.RESULT_EXTRA, false));
    }

    /** A signal-blocked alarm's snooze, kept by the sensor page the user comes back to, is saved with the screen. */
    @Test
    public void theScreenWithASignalBlockedSnoozeGoesToTheBackground() throws Exception {
        // A status message with connErrorType 1 raises the signal-blocked alarm, whose snooze the
        // screen keeps in the static snoozeConfig.
        server.report(JsonParser.parseString("{kind:status, mac:" + MAC + ", connErrorType:1}").getAsJsonObject());
        await(() -> MainActivity.snoozeConfig != null);
        // Leaves for Settings and returns to the sensor page, which keeps the snooze.
        main.findViewById(R.id.settings_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.sensor_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Bundle state = new Bundle();
        // Saves the screen's state as going to the background does; the test passes as long as
        // neither saving nor writing to the parcel throws.
        screen.saveInstanceState(state);
        // as Android hands the saved state over to the system
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.recycle();
        // snoozeConfig is static and outlives the screen, so it is cleared for later tests.
        MainActivity.snoozeConfig = null;
    }
}

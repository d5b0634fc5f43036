package com.spark.halo.sleepsure.ui.main.fragment.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonParser;
import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.sleepdata.AlertData;
import com.spark.halo.sleepsure.sleepdata.HistoryChangeEvent;
import com.spark.halo.sleepsure.sleepdata.HistoryDataInfo;
import com.spark.halo.sleepsure.ui.dialog.AlertsTypeDialog;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.ui.main.fragment.account.SignedIn;
import com.spark.halo.sleepsure.ui.main.fragment.history.averages.AveragesFragment;
import com.spark.halo.sleepsure.utils.ApiUrls;
import com.spark.halo.sleepsure.utils.FileUtils;
import com.spark.halo.sleepsure.utils.socket.SocketManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.realm.RealmList;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * Through the History tab of the main screen: days, alerts and the averages' CSV, with
 * history computed by the stand-in server from readings of yesterday afternoon and of last night.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends SignedIn {

    private ActivityController<MainActivity> main;
    private MainActivity activity;
    private HistoryFragment history;

    @Before
    public void openHistory() throws Exception {
        // a baby with a base station, stored as the log-in leaves the account, then the main screen
        ApiUrls.createHttpClient("test").newCall(new Request.Builder().url(ApiUrls.BASE_URL + "/baby/add")
                .post(new FormBody.Builder().add("token", token()).add("name", "Mia").build()).build()).execute().close();
        int babyId = onServer(token()).data.realmGet$babyBeanList().get(0).realmGet$babyid();
        boolean[] bound = {false};
        SocketManager.bindDevice("a1b2c3d4e5f6", "123456", babyId, (ok, m) -> bound[0] = ok);
        await(() -> bound[0]);
        repository().saveAccount(onServer(token()).data, context, null);

        // yesterday 13:00-14:00 a nap on the back, heart rate 120 then 130, one reading with a high
        // heart rate (red alert) and a low skin temperature (yellow)
        for (int m = 0; m <= 60; m += 10) {
            reading(day(-1, 13, m), "curHeartRate:" + (m < 30 ? 120 : 130) + ", reltimeTemp:97.5, sleepPosition:0"
                    + (m == 30 ? ", heartStatus:1, skinTempStatus:2" : ""));
        }
        // today 01:00-01:20, then on the stomach (red) and active (yellow)
        for (int m = 0; m <= 20; m += 10) {
            reading(day(0, 1, m), "curHeartRate:110, reltimeTemp:98.0, sleepPosition:" + (m == 20 ? "1, sleepPositionStatus:1, activityLevelStatus:2" : "0"));
        }

        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        // the History tab: the first time its walkthrough, which the user skips
        activity.findViewById(R.id.history_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.getChildAt(decor.getChildCount() - 1).findViewById(R.id.onboarding_skip_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        history = (HistoryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.id_fragment_content);
    }

    @After
    public void closeMainScreen() {
        // the live channel's account listener is a single slot that the screen does not clear
        SocketManager.setAccountListener(null);
        main.pause().stop().destroy();
    }

    private static long day(int offset, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private void reading(long time, String data) {
        server.report(JsonParser.parseString("{kind:reading, mac:a1b2c3d4e5f6, tracker:'665544332211', data:{time:"
                + time + ", wearStatus:1, battery:80, " + data + "}}").getAsJsonObject());
    }

    /** As SignedIn.await, with the clock running (the alerts are shown a second after they come). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        SignedIn.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        });
    }

    /** AveragesFragment, which MainActivity makes but shows nowhere, over the main screen. */
    private <F extends Fragment> F show(F fragment) {
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /** A view of the fragment's page that holds the given one (pages are off screen until shown). */
    private static View on(View page, int id) {
        return page.getRootView().findViewById(id);
    }

    @Test
    public void overviewShowsEachDaysSessionsAndAverages() throws Exception {
        await(() -> history.sessionAdapter.getItemCount() == 1);
        // today: last night's session, averages only once the day is over
        assertEquals(View.GONE, history.ave24hDataLl.getVisibility());
        assertEquals(activity.getString(R.string.Averages_will_appear_here_after_full_24_hours), history.ave24hNoDataTv.getText().toString());

        on(history.dateOverviewTv, R.id.prev_day_overview).performClick();
        await(() -> history.aveHeart24hTv.getText().toString().equals("126 bpm"));
        assertEquals(1, history.sessionAdapter.getItemCount());
        assertEquals(View.VISIBLE, history.ave24hDataLl.getVisibility());
        assertEquals("100%", history.aveSleepPosition24hTv.getText().toString());

        on(history.dateOverviewTv, R.id.prev_day_overview).performClick();
        await(() -> history.sessionAdapter.getItemCount() == 0);
        assertEquals(activity.getString(R.string.No_average_data_available), history.ave24hNoDataTv.getText().toString());
        assertEquals(View.VISIBLE, history.noSessionsLl.getVisibility());
    }

    @Test
    public void aLiveReadingKeepsTheOverviewOnItsOwnDay() throws Exception {
        await(() -> history.sessionAdapter.getItemCount() == 1);
        // the graphs page goes back to yesterday, then the user returns to today's overview
        history.getView().findViewById(R.id.graphs_tv).performClick();
        await(() -> history.dayData != null);
        on(history.dateOverviewTv, R.id.prev_day_graphs).performClick();
        await(() -> history.dayData != null && history.dayData.realmGet$heartAverage() == 126);
        history.getView().findViewById(R.id.overview_tv).performClick();
        await(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        // a reading comes in now; the page hears it through its live history channel
        SocketManager.HistorySyncListener page = history;
        boolean[] heard = {false};
        SocketManager.setHistorySyncListener(new SocketManager.HistorySyncListener() {
            @Override public void onDataLoaded(HistoryChangeEvent event) { page.onDataLoaded(event); }
            @Override public void onAlertsLoaded(RealmList<AlertData> alerts) { page.onAlertsLoaded(alerts); }
            @Override public void onRealtimeHistory(HistoryDataInfo info) { page.onRealtimeHistory(info); heard[0] = true; }
        });
        reading(System.currentTimeMillis(), "curHeartRate:115, reltimeTemp:98.0, sleepPosition:0");
        await(() -> heard[0]);
        // still last night's session, not yesterday afternoon's nap
        assertEquals(1, history.sessionAdapter.getItemCount());
        assertEquals(1, history.sessionList.get(0).realmGet$startTime().getHours());
        assertEquals("110 bpm", history.aveHeart24hTv.getText().toString());
    }

    @Test
    public void alertsOfTheLastDaysAreSplitByColourAndFilteredByType() throws Exception {
        history.getView().findViewById(R.id.alerts_tv).performClick();
        // today: the stomach alert; the active one is yellow
        await(() -> history.redAlertAdapter.getItemCount() == 1);
        assertEquals(1, history.yellowAlertAdapter.getItemCount());

        on(history.days0Tv, R.id.alert_day_title_layout).performClick();
        history.days7Tv.performClick();
        await(() -> history.redAlertAdapter.getItemCount() + history.yellowAlertAdapter.getItemCount() == 3);
        assertEquals(activity.getString(R.string.last_7_days), history.daysTitleTv.getText().toString());
        // "All Alerts" leaves out the heart rate ones
        for (AlertData alert : history.redAlertList) assertEquals("Red", alert.realmGet$color());
        for (AlertData alert : history.yellowAlertList) assertEquals("Yellow", alert.realmGet$color());

        on(history.days0Tv, R.id.alert_type_ib).performClick();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        asked.putExtra(AlertsTypeDialog.ALERTS_EXTRA, 2);
        AlertsTypeDialog dialog = Robolectric.buildActivity(AlertsTypeDialog.class, asked).setup().get();
        dialog.findViewById(R.id.save_bt).performClick();
        shadowOf(activity).receiveResult(asked, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        assertEquals("Skin Temperature", history.alertsTypeTv.getText().toString());
        assertEquals(0, history.redAlertAdapter.getItemCount());
        assertEquals(1, history.yellowAlertAdapter.getItemCount());
        assertEquals(5, history.yellowAlertList.get(0).realmGet$alertType());
    }

    @Test
    public void csvHoldsOneRowPerStoredReading() throws Exception {
        await(() -> history.sessionAdapter.getItemCount() == 1);
        on(history.dateOverviewTv, R.id.prev_day_overview).performClick();
        await(() -> history.aveHeart24hTv.getText().toString().equals("126 bpm"));

        shadowOf(activity).clearNextStartedActivities();
        AveragesFragment averages = show(new AveragesFragment());
        averages.shareCsv();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        List<String> rows = Files.readAllLines(new File(FileUtils.getBaseDir() + "data_fields.csv").toPath());
        // the header, yesterday's seven readings, today's three
        assertEquals(1 + 7 + 3, rows.size());
        assertTrue(rows.get(1).endsWith(",120,97.5,100,0"));
    }
}

/*
 * Drives a four-page history screen for overview, graphs, alerts and a per-metric detail view,
 * kept in one ViewPager whose page order (0 overview, 1 graphs, 2 alerts, 3 detail) is the
 * "fragment" or "type" number passed through nearly every method here. Each page keeps its own
 * Calendar, and a day change asks the presenter for data with loadDateHistory or loadAlertHistory;
 * loadData then routes a change event by page number to updateOverview, updateChartsFor or
 * updateAlerts. The two chart managers report the minute under their centre line through
 * listeners, and updateGraphValues and updateDetailValues turn that into labels, calendar times
 * and the flags that let a one-second tick keep today's charts centred on the current minute. The
 * detail page reuses the graphs page's dayData and starting minute, and socket callbacks append
 * live records or alerts to the data already shown. initViews must run, through onCreateView,
 * before any other method, because every view field is assigned there.
 */
package com.spark.halo.sleepsure.ui.main.fragment.history;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.BaseFragment;
import com.spark.halo.sleepsure.aplist.AlertHistoryAdapter;
import com.spark.halo.sleepsure.aplist.SleepHistoryAdapter;
import com.spark.halo.sleepsure.aplist.ViewPagerAdapter;
import com.spark.halo.sleepsure.sleepdata.AlertData;
import com.spark.halo.sleepsure.sleepdata.HistoryChangeEvent;
import com.spark.halo.sleepsure.sleepdata.HistoryDataDay;
import com.spark.halo.sleepsure.sleepdata.HistoryDataInfo;
import com.spark.halo.sleepsure.sleepdata.SleepSession;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.ui.dialog.AlertsTypeDialog;
import com.spark.halo.sleepsure.ui.dialog.HR24AveInfoDialog;
import com.spark.halo.sleepsure.ui.dialog.SleepSessionsInfoDialog;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.ui.main.fragment.history.view.DateCallback;
import com.spark.halo.sleepsure.ui.main.fragment.history.view.HistoryChartManager;
import com.spark.halo.sleepsure.ui.main.fragment.history.view.SleepHistoryChartManager;
import com.spark.halo.sleepsure.utils.AlertFilter;
import com.spark.halo.sleepsure.utils.DateUtils2;
import com.spark.halo.sleepsure.utils.socket.SocketManager;

import io.realm.RealmList;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts as the listener for its own tab and button clicks, pager events, alert-adapter callbacks,
 * the presenter's view interface, the chart date callback and the socket history sync, so every
 * outside event lands in a method of this class.
 */
public class HistoryFragment extends BaseFragment implements View.OnClickListener, ViewPager.OnPageChangeListener,
        AlertHistoryAdapter.AlertListener, HistoryView, DateCallback,
        SocketManager.HistorySyncListener {
    private static final String TAG = "a";
    /**
     * Kept across onCreateView calls, so the page layouts are inflated and wired only once per
     * fragment instance; later calls return the same tree.
     */
    private View rootView;
    private ViewPager viewPager;
    private TextView overviewTab, graphsTab, alertsTab;
    private LinearLayout line1, line2;
    private View overviewPage, graphsPage, alertsPage, detailPage;

    /**
     * Only ever raised, by setMaxDays, which keeps the largest value it has seen.
     */
    int maxDays;
    /**
     * Static, so one value is shared by every instance and survives re-creation of the fragment;
     * saveFetchTime writes it and the previous-day handlers only read it to log a day difference.
     */
    private static Date lastFetchTime = new Date();

    //Overview Settings
    Calendar overviewCal;
    TextView ave24hNoDataTv;
    LinearLayout ave24hDataLl, noSessionsLl;
    TextView dateOverviewTv;
    TextView aveHeart24hTv, aveSkinTemp24hTv, aveSleepActivity24hTv, aveSleepPosition24hTv;
    RecyclerView overviewRecycler;
    /**
     * Bound to sessionList, which updateOverview clears and refills in place before notifying this
     * adapter.
     */
    SleepHistoryAdapter sessionAdapter;


    //Graph Settings
    Calendar graphCal;
    TextView dateGraphsTv;
    TextView heartTitleTv, skinTempTitleTv, sleepActivityTitleTv, sleepPositionTitleTv;
    LineChart heartChart, skinTempChart;
    BarChart sleepActivityChart, sleepPositionChart, mainTimeChart;
    /**
     * True only while the graphs page shows today with its centre at or after the current clock
     * minute; the tick re-centres the graphs page only while this holds, so a user who scrolled
     * back is not pulled forward.
     */
    boolean canRefreshGraph = true;

    //Detail Settings
    Calendar detailCal;
    TextView titleBackTv, titleDataTv, detail24hAvgTv, detail24hHighTv, detail24hLowTv, dateDetailTv, titleDetailTv, detail24h1Tv, detail24h2Tv, detailSessionTitle1, detailSessionTitle2, detailSessionTitle3;
    ImageButton prevDayDetailBtn, nextDayDetailBtn;
    LinearLayout heartRateRightDataLl, skinTempRightDataLl, sleepSession2Ll, sleepSession3Ll;
    BarChart detailTimeChart, detailBarChart, hourlyBarChart;
    LineChart detailLineChart;
    ImageView titleImgIv;
    View tempView1Detail, tempView2Detail, tempView3Detail;

    //Alerts Settings
    Calendar alertCal;
    TextView dateAlertTv, days0Tv, days7Tv, days10Tv, days30Tv, daysTitleTv, alertsTypeTv, heartRateRedTv, skinTempRedTv, sleepPositionRedTv, heartRateYellowTv, skinTempYellowTv, sleepActivityYellowTv, sleepPositionYellowTv;
    LinearLayout redAlertsLl, yellowAlertsLl, redTextLl, yellowTextLl;
    RecyclerView redAlertRecycler, yellowAlertRecycler;
    ImageButton moreButtonRed, moreButtonYellow;
    View tempView1, tempView2, tempView3;

    /**
     * Rebuilt on every onCreateView so it always holds the current activity; closed in onDestroy.
     */
    HistoryPresenter presenter;
    /**
     * Last day passed to updateChartsFor; the graphs and detail pages share it, so whichever page
     * loaded last decides what both draw.
     */
    HistoryDataDay dayData;
    /**
     * Kept apart from dayData so loads for the graphs or detail pages never replace the overview's
     * day, and live records for the overview are appended here.
     */
    HistoryDataDay overviewDayData;
    /**
     * Mirrors whether the day-range choices are showing; only showLoadingDirect sets it.
     */
    boolean alertExpanded;
    /**
     * Index into R.array.alerts_type and the AlertFilter type; updateAlertVisibility handles 0 to
     * 3, and the default 1 shows both red and yellow sections.
     */
    int alertsType = 1;

    HistoryChartManager detailChartsView;
    /**
     * Same rule as canRefreshGraph, for the detail page's centre and detailCal.
     */
    boolean detailCanRefresh = true;
    SleepHistoryChartManager graphsView;
    /**
     * selectedGraph is the detail type: 0 heart rate, 1 skin temperature, 2 movement, 3 sleep
     * position. centerMinute and detailCenterMinute are minutes of the day, 0 to 1439, under each
     * chart's centre line.
     */
    int selectedGraph = 0, hour = 0, minute = 0, centerMinute, detailCenterMinute;
    /**
     * Arming flags for the day switches in updateGraphValues: a centre must first pass through the
     * early or late part of the day before reaching 00:00 or 23:59 moves to another day.
     */
    boolean atDayEnd = false, atDayStart = false;
    /**
     * Hour and minute of the last tick that saw the clock change; created in onResume the first
     * time only.
     */
    Calendar lastCheckedCal;
    DecimalFormat decimalFormat = new DecimalFormat("0.0");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mainActivity must be set before the presenter and initViews, since both read it.
        mainActivity = (MainActivity) getActivity();
        presenter = new HistoryPresenter(this, mainActivity);

        // Inflate and wire views only the first time; later calls reuse the tree and skip
        // initViews, so listeners and adapters are not doubled.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_history, container, false);
            initViews(rootView);
        } else {
            // A reused rootView can still be attached to the container of the earlier view;
            // Android throws IllegalStateException when a view that already has a parent is added
            // again, so it is detached first.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        return rootView;
    }

    protected void initViews(View view) {
        // All four page calendars start at the current time and then move independently with their
        // own previous- and next-day buttons.
        overviewCal = Calendar.getInstance();
        graphCal = Calendar.getInstance();
        detailCal = Calendar.getInstance();
        alertCal = Calendar.getInstance();
        overviewTab = view.findViewById(R.id.overview_tv);
        graphsTab = view.findViewById(R.id.graphs_tv);
        alertsTab = view.findViewById(R.id.alerts_tv);
        line1 = view.findViewById(R.id.line_1);
        line2 = view.findViewById(R.id.line_2);

        // Must run after the calendars exist and before the tab listeners, since it inflates the
        // pages whose views the rest of setup uses.
        initPager(view);

        overviewTab.setOnClickListener(this);
        graphsTab.setOnClickListener(this);
        alertsTab.setOnClickListener(this);

        // Page number 0 writes the overview date label; graphCal still holds the current time
        // here, so the label shows today.
        updateDate(graphCal, 0);

        // Registers for live history and alert callbacks; onDestroy clears the registration.
        SocketManager.setHistorySyncListener(this);
    }

    /**
     * The order pages are added to viewList fixes their indices, 0 to 3, which every page check in
     * this class relies on. The init methods for each page must follow inflation, because they
     * look up views inside these page views.
     */
    private void initPager(View view) {
        viewPager = view.findViewById(R.id.viewPager);
        ArrayList<View> viewList = new ArrayList<>();
        LayoutInflater mInflater = LayoutInflater.from(mainActivity);
        // Inflated with a null parent, so the page views have no layout params until the adapter
        // adds them to the pager.
        overviewPage = mInflater.inflate(R.layout.pager_layout_history_overview, null);
        graphsPage = mInflater.inflate(R.layout.pager_layout_history_graphs, null);
        alertsPage = mInflater.inflate(R.layout.pager_layout_history_alerts, null);
        detailPage = mInflater.inflate(R.layout.pager_layout_history_graphs_detail, null);
        viewList.add(overviewPage);
        viewList.add(graphsPage);
        viewList.add(alertsPage);
        viewList.add(detailPage);

        initOverview();
        initGraphs();
        initAlerts();
        initDetail();

        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(viewList);
        viewPager.setAdapter(viewPagerAdapter);
        // Starting on the overview page means the first data load, in onResume, is the overview
        // request.
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(this);
        // Swiping between pages is disabled; pages change only through the tabs
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    /**
     * Looks up the overview page's views, routes its day and info buttons to onClick and attaches
     * the session list to its RecyclerView.
     */
    private void initOverview() {
        ave24hNoDataTv = overviewPage.findViewById(R.id.ave_24h_nodata_tv);
        ave24hDataLl = overviewPage.findViewById(R.id.ave_24h_data_ll);
        noSessionsLl = overviewPage.findViewById(R.id.no_sessions_ll);
        dateOverviewTv = overviewPage.findViewById(R.id.date_tv_overview);
        aveHeart24hTv = overviewPage.findViewById(R.id.ave_heart_24h);
        aveSkinTemp24hTv = overviewPage.findViewById(R.id.ave_skin_temp_24h);
        aveSleepActivity24hTv = overviewPage.findViewById(R.id.ave_sleep_activity_24h);
        aveSleepPosition24hTv = overviewPage.findViewById(R.id.ave_sleep_position_24h);
        overviewRecycler = overviewPage.findViewById(R.id.recyclerView_overview);

        overviewPage.findViewById(R.id.prev_day_overview).setOnClickListener(this);
        overviewPage.findViewById(R.id.next_day_overview).setOnClickListener(this);
        overviewPage.findViewById(R.id.hr24_ave_info_ib).setOnClickListener(this);
        overviewPage.findViewById(R.id.sleep_sessions_info_ib).setOnClickListener(this);

        // sessionList is a field initializer, so it already exists here even though it is declared
        // further down the class.
        sessionAdapter = new SleepHistoryAdapter(mainActivity, sessionList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity);
        overviewRecycler.setLayoutManager(linearLayoutManager);
        overviewRecycler.setAdapter(sessionAdapter);

    }


    /**
     * Looks up the four metric charts and the time chart on the graphs page, routes the day
     * buttons and the four detail links to onClick, and builds the chart manager that reports the
     * centre values.
     */
    private void initGraphs() {
        dateGraphsTv = graphsPage.findViewById(R.id.date_tv_graphs);
        heartTitleTv = graphsPage.findViewById(R.id.heart_title_tv);
        skinTempTitleTv = graphsPage.findViewById(R.id.skin_temp_title_tv);
        sleepActivityTitleTv = graphsPage.findViewById(R.id.sleep_activity_title_tv);
        sleepPositionTitleTv = graphsPage.findViewById(R.id.sleep_position_title_tv);
        heartChart = graphsPage.findViewById(R.id.heart_chart);
        skinTempChart = graphsPage.findViewById(R.id.skin_temp_chart);
        sleepActivityChart = graphsPage.findViewById(R.id.sleep_activity_chart);
        sleepPositionChart = graphsPage.findViewById(R.id.sleep_position_chart);
        mainTimeChart = graphsPage.findViewById(R.id.main_chart_time);
        tempView1 = graphsPage.findViewById(R.id.temp_view_1);
        tempView2 = graphsPage.findViewById(R.id.temp_view_2);
        tempView3 = graphsPage.findViewById(R.id.temp_view_3);

        graphsPage.findViewById(R.id.prev_day_graphs).setOnClickListener(this);
        graphsPage.findViewById(R.id.next_day_graphs).setOnClickListener(this);
        graphsPage.findViewById(R.id.heart_graphs_detail_tv).setOnClickListener(this);
        graphsPage.findViewById(R.id.skin_temp_detail_tv).setOnClickListener(this);
        graphsPage.findViewById(R.id.sleep_activity_detail_tv).setOnClickListener(this);
        graphsPage.findViewById(R.id.sleep_position_detail_tv).setOnClickListener(this);


        // The chart manager owns scrolling of all five charts; this class only receives the values
        // under the centre line through the listener below.
        graphsView = new SleepHistoryChartManager(heartChart, skinTempChart, sleepActivityChart, sleepPositionChart, mainTimeChart, mainActivity);
        // Each centre move reports the four metric values and the raw chart index;
        // updateGraphValues turns them into labels and a time of day.
        graphsView.setCenterDataListener((heart, skin, activity, position, centerIndex) -> updateGraphValues(heart, skin, activity, position, centerIndex));
        graphsView.setExternalListener(new SleepHistoryChartManager.ExternalListener() {
        });
    }

    /**
     * Called on every centre move of the graphs chart. It maps the chart index to a minute,
     * rewrites the time part of graphCal, may switch the page to the previous or next day, sets
     * canRefreshGraph and recolours the four metric titles.
     */
    private void updateGraphValues(float heart, float skin, float activity, float position, int centerIndex) {

        Log.e(TAG, "Graph Center Index" + centerIndex);

        // The chart is offset by 80 entries; clamp the centre to a minute of the day
        int timeMinute = 0;
        if ((float) centerIndex < 80f) {
            timeMinute = 0;
        } else if ((float) centerIndex > 1519f) {
            timeMinute = 1439;
        } else {
            timeMinute = (int) ((float) centerIndex - 80f);
        }

        // With centerIndex 575, timeMinute is 495, so hour is 8 and minute 15; an index of 50
        // gives 00:00, and 1600 gives 23:59.
        hour = timeMinute / 60;
        minute = timeMinute % 60;
        centerMinute = timeMinute;

        // Day, month and year are captured before the time fields are set and written back if they
        // changed, so only the time of day in graphCal moves.
        int sourceDay = graphCal.get(Calendar.DAY_OF_MONTH);
        int sourceMonth = graphCal.get(Calendar.MONTH);
        int sourceYear = graphCal.get(Calendar.YEAR);

        graphCal.set(Calendar.HOUR_OF_DAY, hour);
        graphCal.set(Calendar.MINUTE, minute);
        graphCal.set(Calendar.SECOND, 0);

        if (sourceDay != graphCal.get(Calendar.DAY_OF_MONTH)) {
            graphCal.set(Calendar.DAY_OF_MONTH, sourceDay);
        }
        if (sourceMonth != graphCal.get(Calendar.MONTH)) {
            graphCal.set(Calendar.MONTH, sourceMonth);
        }
        if (sourceYear != graphCal.get(Calendar.YEAR)) {
            graphCal.set(Calendar.YEAR, sourceYear);
        }


        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Log.e(TAG, "当前滑动到的时间值(修改后) currCalendar_graphs=" + graphCal.getTimeInMillis() + "    CurrentDay=" + sdf.format(graphCal.getTime()) + "    timeMinute=" + timeMinute + "    hour=" + hour + "    minute=" + minute);

        // Refreshes the graphs date label from the updated graphCal.
        updateDate(graphCal, 1);

        // A centre from 11 to 239 arms atDayStart and disarms atDayEnd; one from 1286 to 1428 does
        // the reverse. Centres from 0 to 10, from 240 to 1285 and from 1429 up leave both flags as
        // they were, so reaching 00:00 switches days only if a centre in the early range was seen
        // first.
        if (centerMinute < 240) {
            if (centerMinute > 10) {
                atDayStart = true;
                atDayEnd = false;
            }
        } else if (centerMinute > 1285 && centerMinute < 1429) {
            atDayEnd = true;
            atDayStart = false;
        }

        Log.e(TAG, "Graph Center Index" + centerMinute + "  " + atDayStart + "   " + atDayEnd);

        // Previous-day switch. It runs only when the centre is clamped to 00:00 after atDayStart
        // was armed. graphCal steps back a day, and a time of 23:59:00 on that day is built as
        // text and parsed back with the same pattern. That time is passed to the presenter, and
        // the centre moves to 1439 so the chart lands at the end of the earlier day. The year in
        // the text is taken from graphCal. The zone text is the current time formatted
        // with pattern ZZZZ.
        if (hour == 0 && minute == 0 && atDayStart) {
            // distance is the absolute day count between now and graphCal.
            int distance = DateUtils2.daysBetween(new Date(), new Date(graphCal.getTimeInMillis()));
            distance = Math.abs(distance);
            graphCal = DateUtils2.subtractDay(graphCal);
            updateDate(graphCal, 1);
            sdf = new SimpleDateFormat("yyyy-MM-dd");
            Logger.error(TAG, "graphs current time：" + sdf.format(graphCal.getTime()));
            Logger.error(TAG, "graphs The time when the history was last fetched：" + sdf.format(lastFetchTime));
            int diff = DateUtils2.daysBetween(lastFetchTime, graphCal.getTime());
            Logger.error(TAG, "graphs The time difference between the current time and the last time the history was obtained：" + diff);

            Log.e(TAG, "Graph Center Index1 " + centerMinute);

            String year = String.valueOf(graphCal.get(Calendar.YEAR));

            // The parse result is not kept; the date text built below is what reaches the
            // presenter.
            String yearTime = sdf.format(graphCal.getTime());
            try {
                sdf.parse(yearTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM d");
            String EndTime = simpleDateFormat.format(graphCal.getTime());
            Calendar time = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
            Date timeUtc = time.getTime();
            SimpleDateFormat ZoneFormat = new SimpleDateFormat("ZZZZ", Locale.getDefault());
            String formatUtc = ZoneFormat.format(timeUtc);

            String save_time = EndTime + " " + "23:59:00" + " " + formatUtc + " " + year;

            Logger.error(TAG, "Date End" + save_time);

            Log.e(TAG, "Graph Center Index2 " + centerMinute);
            SimpleDateFormat sdf3 = new SimpleDateFormat("EEE MMM d HH:mm:ss ZZZZ yyyy");
            Date date3 = null;
            try {
                date3 = sdf3.parse(save_time);
                System.out.println(date3);
                // loadDateHistory receives 23:59:00 of the earlier day; both flags are then
                // cleared so the landing at 23:59 cannot trigger the next-day switch at once.
                presenter.loadDateHistory(date3, 1);
                atDayStart = false;
                atDayEnd = false;
                centerMinute = 1439;
                // Redraws with whatever dayData holds at this moment, centred at 1439.
                updateChartsFor(viewPager.getCurrentItem(), dayData);
                Log.e(TAG, "Graph Center Index3 " + centerMinute);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else if (hour == 23 && minute == 59 && atDayEnd) {


            Log.e(TAG, "Graph Center Index4 " + centerMinute);
            // Comparing dd-MM-yyyy text tells whether graphCal falls on the device's current date.
            DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
            String currentDate = dateFormat.format(Calendar.getInstance().getTime());
            String scrollDate = dateFormat.format(graphCal.getTime());

            if (currentDate.equals(scrollDate)) {
                atDayEnd = false;
                atDayStart = false;
                return;
            } else {
                atDayEnd = false;
                atDayStart = false;
                // The centre moves to minute 0 so the chart lands at the start of the following
                // day.
                centerMinute = 0;
                graphCal = DateUtils2.addDay(graphCal);
                updateDate(graphCal, 1);

                String year = String.valueOf(graphCal.get(Calendar.YEAR));

                String yearTime = sdf.format(graphCal.getTime());
                try {
                    sdf.parse(yearTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM d");
                String EndTime = simpleDateFormat.format(graphCal.getTime());
                Calendar time = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
                Date timeUtc = time.getTime();
                SimpleDateFormat ZoneFormat = new SimpleDateFormat("ZZZZ", Locale.getDefault());
                String formatUtc = ZoneFormat.format(timeUtc);

                // Same text round trip as the previous-day branch, but at 00:00:00 of the new day.
                String save_time = EndTime + " " + "00:00:00" + " " + formatUtc + " " + year;
                Logger.error(TAG, "Date Start" + save_time);
                Log.e(TAG, "Graph Center Index5 " + centerMinute);
                SimpleDateFormat sdf3 = new SimpleDateFormat("EEE MMM d HH:mm:ss ZZZZ yyyy");
                Date date3 = null;
                try {
                    date3 = sdf3.parse(save_time);
                    System.out.println(date3);
                    presenter.loadDateHistory(date3, 1);
                    updateChartsFor(viewPager.getCurrentItem(), dayData);
                    Log.e(TAG, "Graph Center Index6 " + centerMinute);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }


        Calendar currCalendar = Calendar.getInstance();
        int calendarHour = currCalendar.get(Calendar.HOUR_OF_DAY);
        int calendarMinute = currCalendar.get(Calendar.MINUTE);
        Log.e(TAG, "当前手机系统的时间值 currCalendar_graphs=" + currCalendar.getTimeInMillis() + "    当前时间=" + sdf.format(currCalendar.getTime()) + "    timeMinute=" + "timeMinute" + "    calendarHour=" + calendarHour + "    calendarMinute=" + calendarMinute);


        // canRefreshGraph holds only for today with the centre at or after the current clock
        // minute. With the clock at 14:30, a centre at 14:30 or later gives true, 14:29 gives
        // false, and any other day gives false.
        if (DateUtils2.isSameDay(currCalendar.getTime(), graphCal.getTime())) {
            if (hour > calendarHour) {
                canRefreshGraph = true;
            } else if (hour == calendarHour) {
                if (minute >= calendarMinute) {
                    canRefreshGraph = true;
                } else {
                    canRefreshGraph = false;
                }
            } else {
                canRefreshGraph = false;
            }
        } else {
            canRefreshGraph = false;
        }

        // A heart value of -100 marks a minute with no sensor data; all four titles then show the
        // not-worn text in one colour.
        if (heart == -100f) {
            int color = mainActivity.getResources().getColor(R.color.history_not_worn);
            String value = mainActivity.getString(R.string.not_worn).toUpperCase();
            heartTitleTv.setTextColor(color);
            skinTempTitleTv.setTextColor(color);
            sleepActivityTitleTv.setTextColor(color);
            sleepPositionTitleTv.setTextColor(color);
            heartTitleTv.setText(value);
            skinTempTitleTv.setText(value);
            sleepActivityTitleTv.setText(value);
            sleepPositionTitleTv.setText(value);
        } else {

            int yellowColor = mainActivity.getResources().getColor(R.color.yellow_alarm);
            int darkYellowColor = mainActivity.getResources().getColor(R.color.dark_yellow_alarm);
            int redColor = mainActivity.getResources().getColor(R.color.red_bg);
            int blueColor = mainActivity.getResources().getColor(R.color.blue_text);
            heartTitleTv.setTextColor(blueColor);
            //Beats/Min
            heartTitleTv.setText(String.format(mainActivity.getString(R.string.bpm_d), (int) heart));
            // Skin temperature of 85 or less reads LOW, 99.5 or more reads HIGH, anything between
            // reads NORMAL; for example 85.0 is LOW, 90.2 NORMAL and 99.5 HIGH.
            if (skin <= 85f) {
                skinTempTitleTv.setTextColor(yellowColor);
                skinTempTitleTv.setText(R.string.LOW);

            } else if (skin >= 99.5d) {
                skinTempTitleTv.setTextColor(redColor);
                skinTempTitleTv.setText(R.string.HIGH);
            } else {
                skinTempTitleTv.setTextColor(blueColor);
                skinTempTitleTv.setText(R.string.NORMAL);
            }

            // Activity 1 is Active and 2 is Stirring; every other value, 0 included, reads Calm.
            if (activity == 1f) {
                sleepActivityTitleTv.setText(R.string.Active);
                sleepActivityTitleTv.setTextColor(yellowColor);
            } else if (activity == 2f) {
                sleepActivityTitleTv.setText(R.string.Stirring);
                sleepActivityTitleTv.setTextColor(darkYellowColor);
            } else {
                sleepActivityTitleTv.setText(R.string.Calm);
                sleepActivityTitleTv.setTextColor(blueColor);
            }

            // Position 1 is Stomach; every other value reads Back.
            if (position == 1f) {
                sleepPositionTitleTv.setText(R.string.Stomach);
                sleepPositionTitleTv.setTextColor(redColor);
            } else {
                sleepPositionTitleTv.setText(R.string.Back);
                sleepPositionTitleTv.setTextColor(blueColor);
            }
        }
    }

    /**
     * Looks up the alerts page views, routes its day, range, type and expand buttons to onClick,
     * and builds one adapter for red alerts and one for yellow.
     */
    private void initAlerts() {
        dateAlertTv = alertsPage.findViewById(R.id.date_tv_alert);
        daysTitleTv = alertsPage.findViewById(R.id.days_title_tv);
        days0Tv = alertsPage.findViewById(R.id.days_0_tv);
        days7Tv = alertsPage.findViewById(R.id.days_7_tv);
        days10Tv = alertsPage.findViewById(R.id.days_10_tv);
        days30Tv = alertsPage.findViewById(R.id.days_30_tv);

        alertsTypeTv = (TextView) alertsPage.findViewById(R.id.alerts_type_tv);
        redAlertsLl = (LinearLayout) alertsPage.findViewById(R.id.red_alerts_ll);
        yellowAlertsLl = alertsPage.findViewById(R.id.yellow_alerts_ll);
        redTextLl = (LinearLayout) alertsPage.findViewById(R.id.red_text_ll);
        yellowTextLl = alertsPage.findViewById(R.id.yellow_text_ll);
        heartRateRedTv = (TextView) alertsPage.findViewById(R.id.heart_rate_red_tv);
        skinTempRedTv = (TextView) alertsPage.findViewById(R.id.skin_temp_red_tv);
        sleepPositionRedTv = (TextView) alertsPage.findViewById(R.id.sleep_position_red_tv);
        heartRateYellowTv = (TextView) alertsPage.findViewById(R.id.heart_rate_yellow_tv);
        skinTempYellowTv = (TextView) alertsPage.findViewById(R.id.skin_temp_yellow_tv);
        sleepActivityYellowTv = (TextView) alertsPage.findViewById(R.id.sleep_activity_yellow_tv);
        sleepPositionYellowTv = (TextView) alertsPage.findViewById(R.id.sleep_position_yellow_tv);
        redAlertRecycler = alertsPage.findViewById(R.id.recyclerview_red_alert);
        yellowAlertRecycler = alertsPage.findViewById(R.id.recyclerview_yellow_alert);
        moreButtonRed = alertsPage.findViewById(R.id.more_ib_red);
        moreButtonYellow = alertsPage.findViewById(R.id.more_ib_yellow);
        alertsPage.findViewById(R.id.prev_day_alert).setOnClickListener(this);
        alertsPage.findViewById(R.id.next_day_alert).setOnClickListener(this);
        alertsPage.findViewById(R.id.alert_day_title_layout).setOnClickListener(this);
        alertsPage.findViewById(R.id.days_7_tv).setOnClickListener(this);
        alertsPage.findViewById(R.id.days_10_tv).setOnClickListener(this);
        alertsPage.findViewById(R.id.days_30_tv).setOnClickListener(this);
        alertsPage.findViewById(R.id.days_0_tv).setOnClickListener(this);
        alertsPage.findViewById(R.id.alert_type_ib).setOnClickListener(this);
        moreButtonRed.setOnClickListener(this);
        moreButtonYellow.setOnClickListener(this);

        // Each adapter is bound to its own list field, which updateAlerts clears and refills in
        // place before notifying.
        redAlertAdapter = new AlertHistoryAdapter(mainActivity, redAlertList, 0, this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity);
        redAlertRecycler.setLayoutManager(linearLayoutManager);
        redAlertRecycler.setAdapter(redAlertAdapter);
        redAlertAdapter.setListener(this);

        yellowAlertAdapter = new AlertHistoryAdapter(mainActivity, yellowAlertList, 1, this);
        LinearLayoutManager yellowAlertLayoutManager = new LinearLayoutManager(mainActivity);
        yellowAlertRecycler.setLayoutManager(yellowAlertLayoutManager);
        yellowAlertRecycler.setAdapter(yellowAlertAdapter);
        yellowAlertAdapter.setListener(this);

        // Starts with the range choices hidden and the range title set from selectedDays, which is
        // 0, so the title reads today.
        showLoadingDirect(false);
    }


    /**
     * Looks up the detail page views and builds the chart manager whose centre moves feed
     * updateDetailValues. Called from initPager before any data exists.
     */
    @SuppressLint("StringFormatMatches")
    public void initDetail() {
        prevDayDetailBtn = detailPage.findViewById(R.id.prev_day_detail_graphs);
        dateDetailTv = detailPage.findViewById(R.id.date_tv_detail);
        nextDayDetailBtn = detailPage.findViewById(R.id.next_day_detail_graphs);
        titleDetailTv = detailPage.findViewById(R.id.title_tv_detail);
        titleBackTv = detailPage.findViewById(R.id.title_back_tv_detail);
        titleDataTv = detailPage.findViewById(R.id.title_data_tv_detail);
        titleImgIv = detailPage.findViewById(R.id.title_img_iv_detail);
        sleepSession2Ll = detailPage.findViewById(R.id.sleep_session_2_ll);
        sleepSession3Ll = detailPage.findViewById(R.id.sleep_session_3_ll);

        detail24h1Tv = detailPage.findViewById(R.id.detail_24h_1_tv);
        detail24h2Tv = detailPage.findViewById(R.id.detail_24h_2_tv);
        detailSessionTitle1 = detailPage.findViewById(R.id.detail_session_title_1);
        detailSessionTitle2 = detailPage.findViewById(R.id.detail_session_title_2);
        detailSessionTitle3 = detailPage.findViewById(R.id.detail_session_title_3);
        detail24hAvgTv = detailPage.findViewById(R.id.detail_24h_avg_tv);
        detail24hHighTv = detailPage.findViewById(R.id.detail_24h_high_tv);
        detail24hLowTv = detailPage.findViewById(R.id.detail_24h_low_tv);

        detailTimeChart = detailPage.findViewById(R.id.detail_chart_time);
        detailLineChart = detailPage.findViewById(R.id.detail_line_chart);
        detailBarChart = detailPage.findViewById(R.id.detail_bar_chart);
        hourlyBarChart = detailPage.findViewById(R.id.hourly_bar_chart);

        heartRateRightDataLl = detailPage.findViewById(R.id.heartrate_right_data_line);
        skinTempRightDataLl = detailPage.findViewById(R.id.skintemp_right_data_line);

        tempView1Detail = detailPage.findViewById(R.id.temp_view_1_detail);
        tempView2Detail = detailPage.findViewById(R.id.temp_view_2_detail);
        tempView3Detail = detailPage.findViewById(R.id.temp_view_3_detail);


        // The detail manager drives the line chart, the bar chart, the hourly bar chart and the
        // time chart together.
        detailChartsView = new HistoryChartManager(detailLineChart, detailBarChart, hourlyBarChart, detailTimeChart, mainActivity);
        // Reports the detail type, the value under the centre and the raw chart index.
        detailChartsView.setCenterListener((type, value, minute) -> updateDetailValues(type, value, minute));
        detailChartsView.setListener(new HistoryChartManager.ChartListener() {
        });

        titleBackTv.setOnClickListener(this);
        prevDayDetailBtn.setOnClickListener(this);
        nextDayDetailBtn.setOnClickListener(this);

    }

    /**
     * Detail counterpart of updateGraphValues: same index-to-minute mapping and the same refresh
     * rule, but without day switching. hour and minutes are locals, so the graphs page's hour and
     * minute fields stay untouched.
     */
    private void updateDetailValues(int type, float value, int minute) {
        int timeMinute = 0;
        if ((float) minute < 80f) {
            timeMinute = 0;
        } else if ((float) minute > 1519f) {
            timeMinute = 1439;
        } else {
            // With an index of 800, timeMinute is 720, which is 12:00.
            timeMinute = (int) ((float) minute - 80f);
        }

        int hour = timeMinute / 60;
        int minutes = timeMinute % 60;
        // Stored so updateChartsFor and the tick redraw at this minute.
        detailCenterMinute = timeMinute;

        // As on the graphs page, only the time of day in detailCal is changed; the date fields are
        // restored if setting the time moved them.
        int sourceDay = detailCal.get(Calendar.DAY_OF_MONTH);
        int sourceMonth = detailCal.get(Calendar.MONTH);
        int sourceYear = detailCal.get(Calendar.YEAR);

        detailCal.set(Calendar.HOUR_OF_DAY, hour);
        detailCal.set(Calendar.MINUTE, minutes);
        detailCal.set(Calendar.SECOND, 0);

        if (sourceDay != detailCal.get(Calendar.DAY_OF_MONTH)) {
            detailCal.set(Calendar.DAY_OF_MONTH, sourceDay);
        }
        if (sourceMonth != detailCal.get(Calendar.MONTH)) {
            detailCal.set(Calendar.MONTH, sourceMonth);
        }
        if (sourceYear != detailCal.get(Calendar.YEAR)) {
            detailCal.set(Calendar.YEAR, sourceYear);
        }


        Calendar currCalendar = Calendar.getInstance();
        int calendarHour = currCalendar.get(Calendar.HOUR_OF_DAY);
        int calendarMinute = currCalendar.get(Calendar.MINUTE);

        // detailCanRefresh is true only for today with the centre at or after the current clock
        // minute.
        if (DateUtils2.isSameDay(currCalendar.getTime(), detailCal.getTime())) {
            if (hour > calendarHour) {
                detailCanRefresh = true;
            } else if (hour == calendarHour) {
                if (minutes >= calendarMinute) {
                    detailCanRefresh = true;
                } else {
                    detailCanRefresh = false;
                }
            } else {
                detailCanRefresh = false;
            }
        } else {
            detailCanRefresh = false;
        }


        updateDate(detailCal, 3);

        // && binds tighter than ||, so this reads as heart or skin equal to -100, or activity or
        // position equal to -1; each type has its own no-data marker.
        if ((type == 0 || type == 1) && value == -100f || (type == 2 || type == 3) && value == -1f) {
            int color = mainActivity.getResources().getColor(R.color.history_not_worn);
            String text = mainActivity.getString(R.string.not_worn).toUpperCase();
            titleDataTv.setTextColor(color);
            titleDataTv.setText(text);
        } else {

            int yellowColor = mainActivity.getResources().getColor(R.color.yellow_alarm);
            int darkYellowColor = mainActivity.getResources().getColor(R.color.dark_yellow_alarm);
            int redColor = mainActivity.getResources().getColor(R.color.red_bg);
            int blueColor = mainActivity.getResources().getColor(R.color.blue_text);

            if (type == 0) {
                //Beats / Min
                titleDataTv.setTextColor(blueColor);
                titleDataTv.setText(String.format(mainActivity.getString(R.string.bpm_d), (int) value));
            } else if (type == 1) {
                // Bounds on this page are below 86 for LOW and above 99.4 for HIGH, so 85.5 reads
                // LOW here while the graphs page shows NORMAL for it.
                if (value < 86f) {
                    titleDataTv.setTextColor(yellowColor);
                    titleDataTv.setText(R.string.LOW);

                } else if (value > 99.4d) {
                    titleDataTv.setTextColor(redColor);
                    titleDataTv.setText(R.string.HIGH);
                } else {
                    titleDataTv.setTextColor(blueColor);
                    titleDataTv.setText(R.string.NORMAL);
                }
            } else if (type == 2) {
                // Movement uses the same codes as the graphs page, 1 Active, 2 Stirring and the
                // rest Calm, with the upper-case strings.
                if (value == 1f) {
                    titleDataTv.setText(R.string.ACTIVE);
                    titleDataTv.setTextColor(yellowColor);
                } else if (value == 2f) {
                    titleDataTv.setText(R.string.Stirring);
                    titleDataTv.setTextColor(darkYellowColor);
                } else {
                    titleDataTv.setText(R.string.calm_upper);
                    titleDataTv.setTextColor(blueColor);
                }
            } else if (type == 3) {
                // Position 1 is Stomach, every other value Back.
                if (value == 1f) {
                    titleDataTv.setText(R.string.stomach_upper);
                    titleDataTv.setTextColor(redColor);
                } else {
                    titleDataTv.setText(R.string.back_upper);
                    titleDataTv.setTextColor(blueColor);
                }
            }
        }

    }

    /**
     * Page numbers 0 to 3 each write one date label with its own format; any other number writes
     * all four labels from the same calendar.
     */
    public void updateDate(Calendar cal, int fragment) {
        String dateToday;
        if (fragment == 0) {
            dateToday = DateUtils2.formatDateWithDay(mainActivity, cal);
            dateOverviewTv.setText(dateToday);
        } else if (fragment == 1) {
            dateToday = DateUtils2.formatMonthDayOfCalendar(mainActivity, cal);
            dateGraphsTv.setText(dateToday);
        } else if (fragment == 2) {
            dateToday = DateUtils2.formatDateWithYear(mainActivity, cal);
            dateAlertTv.setText(dateToday);
        } else if (fragment == 3) {
            dateToday = DateUtils2.formatMonthDayOfCalendar(mainActivity, cal);
            dateDetailTv.setText(dateToday);
        } else {
            dateOverviewTv.setText(DateUtils2.formatDateWithDay(mainActivity, cal));
            dateGraphsTv.setText(DateUtils2.formatMonthDayOfCalendar(mainActivity, cal));
            dateDetailTv.setText(DateUtils2.formatMonthDayOfCalendar(mainActivity, cal));
            dateAlertTv.setText(DateUtils2.formatDateWithYear(mainActivity, cal));
        }
    }

    /**
     * Toggles the day-range picker on the alerts page. When show is true, all four choices appear
     * except the one already selected; when false, all four are hidden and the title names the
     * current range. A selectedDays outside 0, 7, 10 and 30 hides no choice and leaves the title
     * unchanged.
     */
    public void showLoadingDirect(boolean show) {
        alertExpanded = show;
        if (show) {
            days0Tv.setVisibility(View.VISIBLE);
            days7Tv.setVisibility(View.VISIBLE);
            days10Tv.setVisibility(View.VISIBLE);
            days30Tv.setVisibility(View.VISIBLE);
            if (selectedDays == 0) {
                days0Tv.setVisibility(View.GONE);
            } else if (selectedDays == 7) {
                days7Tv.setVisibility(View.GONE);
            } else if (selectedDays == 10) {
                days10Tv.setVisibility(View.GONE);
            } else if (selectedDays == 30) {
                days30Tv.setVisibility(View.GONE);
            }
        } else {
            days0Tv.setVisibility(View.GONE);
            days7Tv.setVisibility(View.GONE);
            days10Tv.setVisibility(View.GONE);
            days30Tv.setVisibility(View.GONE);
            if (selectedDays == 0) {
                daysTitleTv.setText(R.string.today);
            } else if (selectedDays == 7) {
                daysTitleTv.setText(R.string.last_7_days);
            } else if (selectedDays == 10) {
                daysTitleTv.setText(R.string.last_10_days);
            } else if (selectedDays == 30) {
                daysTitleTv.setText(R.string.last_30_days);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.overview_tv:
                // Each tab acts only when its page is not already showing, so tapping the current
                // tab does not reload.
                if (viewPager.getCurrentItem() != 0) {
                    line1.setVisibility(View.INVISIBLE);
                    line2.setVisibility(View.VISIBLE);
                    viewPager.setCurrentItem(0);

                    overviewTab.setBackgroundResource(R.drawable.seekbar_thumb_history_title_new);
                    graphsTab.setBackground(null);
                    alertsTab.setBackground(null);

                    presenter.loadDateHistory(overviewCal.getTime(), 0);
                }
                break;
            case R.id.graphs_tv:
                if (viewPager.getCurrentItem() != 1) {
                    line1.setVisibility(View.INVISIBLE);
                    line2.setVisibility(View.INVISIBLE);
                    viewPager.setCurrentItem(1);

                    overviewTab.setBackground(null);
                    graphsTab.setBackgroundResource(R.drawable.seekbar_thumb_history_title_new);
                    alertsTab.setBackground(null);

                    // resetCenter replaces graphCal with the current time, so the graphs tab
                    // always opens on today at the current minute, whatever day was shown before.
                    resetCenter(viewPager.getCurrentItem());

                    presenter.loadDateHistory(graphCal.getTime(), 1);
                }
                break;
            case R.id.alerts_tv:
                if (viewPager.getCurrentItem() != 2) {
                    line1.setVisibility(View.VISIBLE);
                    line2.setVisibility(View.INVISIBLE);
                    viewPager.setCurrentItem(2);

                    overviewTab.setBackground(null);
                    graphsTab.setBackground(null);
                    alertsTab.setBackgroundResource(R.drawable.seekbar_thumb_history_title_new);

                    // The alerts tab loads by range, not by alertCal's day.
                    presenter.loadAlertHistory(selectedDays, 2);
                }
                break;
            case R.id.prev_day_overview:
                // The previous-day buttons for overview, graphs and detail stop at 30 days back:
                // with distance 29 the press moves to day 30, and from then on distance is 30 and
                // presses are ignored.
                int distance = DateUtils2.daysBetween(new Date(), new Date(overviewCal.getTimeInMillis()));
                distance = Math.abs(distance);
                if (distance < 30) {
                    overviewCal = DateUtils2.subtractDay(overviewCal);
                    updateDate(overviewCal, 0);
                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
                    Logger.error(TAG, "overview 现在时间：" + sdf2.format(overviewCal.getTime()));
                    Logger.error(TAG, "overview 上一次获取历史的时间：" + sdf2.format(lastFetchTime));
                    int diff = DateUtils2.daysBetween(lastFetchTime, overviewCal.getTime());
                    Logger.error(TAG, "overview 现在时间和上一次获取历史的时间差：" + diff);
                    presenter.loadDateHistory(overviewCal.getTime(), 0);
                }
                break;
            case R.id.next_day_overview:
                // Next day is refused once the calendar is on today, so no page moves into the
                // future.
                if (!DateUtils2.isSameDay(new Date(), new Date(overviewCal.getTimeInMillis()))) {
                    overviewCal = DateUtils2.addDay(overviewCal);
                    updateDate(overviewCal, 0);
                    presenter.loadDateHistory(overviewCal.getTime(), 0);
                }
                break;
            case R.id.prev_day_graphs:
                int distance1 = DateUtils2.daysBetween(new Date(), new Date(graphCal.getTimeInMillis()));
                distance1 = Math.abs(distance1);
                if (distance1 < 30) {
                    graphCal = DateUtils2.subtractDay(graphCal);
                    updateDate(graphCal, 1);
                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
                    Logger.error(TAG, "graphs 现在时间：" + sdf2.format(graphCal.getTime()));
                    Logger.error(TAG, "graphs 上一次获取历史的时间：" + sdf2.format(lastFetchTime));
                    int diff = DateUtils2.daysBetween(lastFetchTime, graphCal.getTime());
                    Logger.error(TAG, "graphs 现在时间和上一次获取历史的时间差：" + diff);
                    presenter.loadDateHistory(graphCal.getTime(), 1);
                }
                break;
            case R.id.next_day_graphs:
                if (!DateUtils2.isSameDay(new Date(), new Date(graphCal.getTimeInMillis()))) {
                    graphCal = DateUtils2.addDay(graphCal);
                    updateDate(graphCal, 1);
                    Logger.error(TAG, "Day End Time" + graphCal.getTime());

                    presenter.loadDateHistory(graphCal.getTime(), 1);
                }
                break;
            // Each press moves alertCal back one day and requests that day for page 2.
            case R.id.prev_day_alert: {
                int distance2 = DateUtils2.daysBetween(new Date(), new Date(alertCal.getTimeInMillis()));
                distance2 = Math.abs(distance2);
                alertCal = DateUtils2.subtractDay(alertCal);
                updateDate(alertCal, 2);
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
                Logger.error(TAG, "alert 现在时间：" + sdf2.format(alertCal.getTime()));
                Logger.error(TAG, "alert 上一次获取历史的时间：" + sdf2.format(lastFetchTime));
                int diff = DateUtils2.daysBetween(lastFetchTime, alertCal.getTime());
                Logger.error(TAG, "alert 现在时间和上一次获取历史的时间差：" + diff);
                presenter.loadDateHistory(alertCal.getTime(), 2);
                break;
            }
            case R.id.next_day_alert:
                if (!DateUtils2.isSameDay(new Date(), new Date(alertCal.getTimeInMillis()))) {
                    alertCal = DateUtils2.addDay(alertCal);
                    updateDate(alertCal, 2);
                    presenter.loadDateHistory(alertCal.getTime(), 2);
                }
                break;
            case R.id.prev_day_detail_graphs:
                int distance3 = DateUtils2.daysBetween(new Date(), new Date(detailCal.getTimeInMillis()));
                distance3 = Math.abs(distance3);
                if (distance3 < 30) {
                    detailCal = DateUtils2.subtractDay(detailCal);
                    updateDate(detailCal, 3);
                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
                    Logger.error(TAG, "detail graphs 现在时间：" + sdf2.format(detailCal.getTime()));
                    Logger.error(TAG, "detail graphs 上一次获取历史的时间：" + sdf2.format(lastFetchTime));
                    int diff = DateUtils2.daysBetween(lastFetchTime, detailCal.getTime());
                    Logger.error(TAG, "detail graphs 现在时间和上一次获取历史的时间差：" + diff);
                    presenter.loadDateHistory(detailCal.getTime(), 3);
                }
                break;
            case R.id.next_day_detail_graphs:
                if (!DateUtils2.isSameDay(new Date(), new Date(detailCal.getTimeInMillis()))) {
                    detailCal = DateUtils2.addDay(detailCal);
                    updateDate(detailCal, 3);
                    presenter.loadDateHistory(detailCal.getTime(), 3);
                }
                break;
            // Tapping the range title shows or hides the range choices.
            case R.id.alert_day_title_layout:
                showLoadingDirect(!alertExpanded);
                break;
            case R.id.alert_type_ib:
                // The current alerts type goes to the dialog; request code 1520 is matched in
                // onActivityResult.
                Intent i = new Intent(mainActivity, AlertsTypeDialog.class);
                i.putExtra("AlertsTypeDialog.ALERTS_EXTRA", alertsType);
                startActivityForResult(i, 1520);
                break;
            case R.id.title_back_tv_detail:
                // Returns to the graphs page and redraws it with the shared dayData and the graphs
                // centerMinute.
                viewPager.setCurrentItem(1);
                updateChartsFor(viewPager.getCurrentItem(), dayData);
                break;
            // Each range choice stores the range, collapses the picker so the title shows it, and
            // reloads alerts for that many days.
            case R.id.days_0_tv:
                selectedDays = 0;
                showLoadingDirect(false);
                presenter.loadAlertHistory(0, 2);
                break;
            case R.id.days_7_tv:
                selectedDays = 7;
                showLoadingDirect(false);
                presenter.loadAlertHistory(selectedDays, 2);
                break;
            case R.id.days_10_tv:
                selectedDays = 10;
                showLoadingDirect(false);
                presenter.loadAlertHistory(selectedDays, 2);
                break;
            case R.id.days_30_tv:
                selectedDays = 30;
                showLoadingDirect(false);
                presenter.loadAlertHistory(selectedDays, 2);
                break;
            case R.id.more_ib_red:
                // Expand and collapse swap the summary text for the full alert list and change the
                // icon to match.
                if (redTextLl.getVisibility() == View.VISIBLE) {
                    redTextLl.setVisibility(View.GONE);
                    redAlertRecycler.setVisibility(View.VISIBLE);
                    moreButtonRed.setImageResource(R.drawable.less_icon_red);
                } else {
                    redTextLl.setVisibility(View.VISIBLE);
                    redAlertRecycler.setVisibility(View.GONE);
                    moreButtonRed.setImageResource(R.drawable.more_icon_red);
                }
                break;
            case R.id.more_ib_yellow:
                if (yellowTextLl.getVisibility() == View.VISIBLE) {
                    yellowTextLl.setVisibility(View.GONE);
                    yellowAlertRecycler.setVisibility(View.VISIBLE);
                    moreButtonYellow.setImageResource(R.drawable.less_icon_yellow);
                } else {
                    yellowTextLl.setVisibility(View.VISIBLE);
                    yellowAlertRecycler.setVisibility(View.GONE);
                    moreButtonYellow.setImageResource(R.drawable.more_icon_yellow);
                }
                break;
            case R.id.sleep_sessions_info_ib:
                startActivity(new Intent(mainActivity, SleepSessionsInfoDialog.class));
                break;
            case R.id.hr24_ave_info_ib:
                startActivity(new Intent(mainActivity, HR24AveInfoDialog.class));
                break;

            case R.id.heart_graphs_detail_tv:
                // The detail page opens on the same minute as the graphs centre; showDetail with
                // newDay false also copies graphCal's date into detailCal.
                viewPager.setCurrentItem(3);
                detailCenterMinute = centerMinute;
                showDetail(0, false);
                break;
            case R.id.skin_temp_detail_tv:
                viewPager.setCurrentItem(3);
                detailCenterMinute = centerMinute;
                showDetail(1, false);
                break;
            case R.id.sleep_activity_detail_tv:
                viewPager.setCurrentItem(3);
                detailCenterMinute = centerMinute;
                showDetail(2, false);
                break;
            case R.id.sleep_position_detail_tv:
                viewPager.setCurrentItem(3);
                detailCenterMinute = centerMinute;
                showDetail(3, false);
                break;
        }

    }

    /**
     * Sets up the detail page for one metric type and redraws its charts. newDay is false when
     * opened from the graphs page, so detailCal takes graphCal's time; updateChartsFor passes true
     * to keep detailCal's own day.
     */
    public void showDetail(int type, boolean newDay) {
        // Both side value columns are hidden first; only types 0 and 1 show one again.
        heartRateRightDataLl.setVisibility(View.GONE);
        skinTempRightDataLl.setVisibility(View.GONE);
        selectedGraph = type;
        if (type == 0) {
            titleDetailTv.setText(R.string.Heart_Rate);
            titleImgIv.setImageResource(R.drawable.graphs_heart_rate);
            heartRateRightDataLl.setVisibility(View.VISIBLE);
            skinTempRightDataLl.setVisibility(View.GONE);
            sleepSession2Ll.setVisibility(View.GONE);
            sleepSession3Ll.setVisibility(View.VISIBLE);
            detailSessionTitle1.setText(R.string.Avg_);
            detailSessionTitle2.setText(R.string.High_);
            detailSessionTitle3.setText(R.string.Low_);
            // With no day data loaded, the three values show 0 instead of reading from dayData.
            if (dayData != null) {
                detail24hAvgTv.setText(" " + String.format(mainActivity.getString(R.string.bpm_d), dayData.realmGet$heartAverage()));
                detail24hHighTv.setText(" " + String.format(mainActivity.getString(R.string.bpm_d), dayData.realmGet$maxHeart()));
                detail24hLowTv.setText(" " + String.format(mainActivity.getString(R.string.bpm_d), dayData.realmGet$minHeart()));
            } else {
                detail24hAvgTv.setText(" " + String.format(mainActivity.getString(R.string.bpm_d), 0));
                detail24hHighTv.setText(" " + String.format(mainActivity.getString(R.string.bpm_d), 0));
                detail24hLowTv.setText(" " + String.format(mainActivity.getString(R.string.bpm_d), 0));
            }
        } else if (type == 1) {
            titleDetailTv.setText(R.string.Skin_Temperature);
            titleImgIv.setImageResource(R.drawable.graphs_skin_temp);
            heartRateRightDataLl.setVisibility(View.GONE);
            skinTempRightDataLl.setVisibility(View.VISIBLE);
            sleepSession2Ll.setVisibility(View.GONE);
            sleepSession3Ll.setVisibility(View.VISIBLE);
            // For skin temperature the three value views, named for average, high and low, show
            // the low, normal and high percentages in that order.
            detailSessionTitle1.setText(R.string.LOW_);
            detailSessionTitle2.setText(R.string.NORMAL_);
            detailSessionTitle3.setText(R.string.HIGH_);
            if (dayData != null) {
                detail24hAvgTv.setText(" " + dayData.realmGet$skinTempLowPer() + " %");
                detail24hHighTv.setText(" " + dayData.realmGet$skinTempNormalPer() + " %");
                detail24hLowTv.setText(" " + dayData.realmGet$skinTempHighPer() + " %");
            } else {
                detail24hAvgTv.setText("0 %");
                detail24hHighTv.setText("0 %");
                detail24hLowTv.setText("0 %");
            }
        } else if (type == 2) {
            titleDetailTv.setText(R.string.Movement);
            titleImgIv.setImageResource(R.drawable.graphs_sleep_quality_active);
            sleepSession2Ll.setVisibility(View.VISIBLE);
            sleepSession3Ll.setVisibility(View.GONE);
            // Calm is the rest of the day after active time; an activePer of 30 shows Calm 70 %
            // and Active 30 %.
            if (dayData != null) {
                detail24h1Tv.setText(mainActivity.getString(R.string.Calm) + ": " + (100 - dayData.realmGet$activePer()) + " %");
                detail24h2Tv.setText(mainActivity.getString(R.string.ACTIVE) + ": " + dayData.realmGet$activePer() + " %");
            } else {
                detail24h1Tv.setText(mainActivity.getString(R.string.Calm) + ": " + 0 + " %");
                detail24h2Tv.setText(mainActivity.getString(R.string.ACTIVE) + ": " + 0 + " %");
            }
        } else if (type == 3) {
            titleDetailTv.setText(R.string.Sleep_Position);
            titleImgIv.setImageResource(R.drawable.position_on_back_graphs);
            sleepSession2Ll.setVisibility(View.VISIBLE);
            sleepSession3Ll.setVisibility(View.GONE);
            if (dayData != null) {
                // positionAvg is shown as the back share and its remainder as stomach; 80 shows
                // Back 80 % and Stomach 20 %.
                detail24h1Tv.setText(mainActivity.getString(R.string.BACK) + ": " + dayData.realmGet$positionAvg() + " %");
                detail24h2Tv.setText(mainActivity.getString(R.string.Stomach) + ": " + (100 - dayData.realmGet$positionAvg()) + " %");
            } else {
                detail24h1Tv.setText(mainActivity.getString(R.string.BACK) + ": " + 0 + " %");
                detail24h2Tv.setText(mainActivity.getString(R.string.Stomach) + ": " + 0 + " %");
            }
        }

        if (!newDay) {
            detailCal.setTime(graphCal.getTime());
            updateDate(detailCal, 3);
        }

        // Draws the selected metric from the shared dayData, centred on detailCenterMinute.
        detailChartsView.updateHistory(type, dayData, presenter.createChartPoints(), detailCenterMinute);
    }

    /**
     * Moves the graphs page (type 1) or detail page (type 3) to the current time: its calendar
     * becomes now and its centre the current minute of the day, so 14:05 gives 845. Other types
     * change nothing.
     */
    public void resetCenter(int type) {
        if (type == 1) {
            graphCal = Calendar.getInstance();
            centerMinute = graphCal.get(Calendar.HOUR_OF_DAY) * 60 + graphCal.get(Calendar.MINUTE);
            Log.e(TAG, "历史图表当前中线时间位置：" + centerMinute);
        } else if (type == 3) {
            detailCal = Calendar.getInstance();
            detailCenterMinute = detailCal.get(Calendar.HOUR_OF_DAY) * 60 + detailCal.get(Calendar.MINUTE);
            Log.e(TAG, "历史图表当前中线时间位置：" + detailCenterMinute);
        }
    }

    /**
     * Alert range in days: 0 for today, or 7, 10 or 30.
     */
    int selectedDays = 0;

    @Override
    public void onResume() {
        super.onResume();

        // Created only once, so a tick after a long pause sees the clock changed and acts at once.
        if (lastCheckedCal == null)
            lastCheckedCal = Calendar.getInstance();

        // Starts the one-second tick; onPause removes it, so each resume starts exactly one chain.
        handler.postDelayed(tickRunnable, 1000);


        // Graph and detail pages are moved back to the current time and reloaded; the overview
        // keeps its chosen day and reloads it.
        if (viewPager.getCurrentItem() == 1 || viewPager.getCurrentItem() == 3) {
            resetCenter(viewPager.getCurrentItem());
            if (viewPager.getCurrentItem() == 1) {
                presenter.loadDateHistory(graphCal.getTime(), 1);
            } else {
                presenter.loadDateHistory(detailCal.getTime(), 3);
            }
        } else if (viewPager.getCurrentItem() == 2) {
            // Set by onActivityResult when the alerts type dialog returns, so the list just
            // refiltered is not replaced by a reload as the fragment resumes.
            if (skipNextResume) {
                skipNextResume = false;
                return;
            }
            presenter.loadAlertHistory(selectedDays, 2);
        } else if (viewPager.getCurrentItem() == 0) {
            presenter.loadDateHistory(overviewCal.getTime(), 0);
        }
    }

    boolean skipNextResume = false;


    /**
     * tickRunnable posts itself back on this handler every second until onPause or onDestroy
     * removes all of its callbacks and messages.
     */
    Handler handler = new Handler();

    // Checks every second whether the clock passed into a new minute and moves the chart centre along
    Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            Calendar currCalendar = Calendar.getInstance();
            int currHour = currCalendar.get(Calendar.HOUR_OF_DAY);
            int calendarMinute = currCalendar.get(Calendar.MINUTE);
            // Fires when the hour or the minute differs from the last check. lastCheckedCal then
            // advances to now.
            if (currHour != lastCheckedCal.get(Calendar.HOUR_OF_DAY) || calendarMinute != lastCheckedCal.get(Calendar.MINUTE)) {
                Log.e(TAG, "时间跳到了下一分钟！！！！！！！！！！！！！！！");
                lastCheckedCal = Calendar.getInstance();
                // Only the graphs and detail pages follow the clock; overview and alerts ignore
                // the tick.
                if (viewPager.getCurrentItem() == 1 || viewPager.getCurrentItem() == 3) {
                    if (viewPager.getCurrentItem() == 1) {
                        if (DateUtils2.isSameDay(new Date(), graphCal.getTime())) {
                            Log.e(TAG, "过了1分钟，历史图表当前中线时间位置修改  canRefrenshChart5：" + canRefreshGraph);
                            if (canRefreshGraph) {
                                resetCenter(viewPager.getCurrentItem());
                                updateChartsFor(viewPager.getCurrentItem(), dayData);
                            }
                        }
                    } else if (viewPager.getCurrentItem() == 3) {
                        if (DateUtils2.isSameDay(new Date(), detailCal.getTime())) {
                            if (detailCanRefresh) {
                                resetCenter(viewPager.getCurrentItem());
                                updateChartsFor(viewPager.getCurrentItem(), dayData);
                            }
                        }
                        // On the detail page the graphs condition is also checked; it still resets
                        // and redraws the detail page, because the page index passed is 3.
                        if (DateUtils2.isSameDay(new Date(), graphCal.getTime())) {
                            if (canRefreshGraph) {
                                resetCenter(viewPager.getCurrentItem());
                                updateChartsFor(viewPager.getCurrentItem(), dayData);
                            }
                        }
                    }

                }
            }
            // Re-posted whether or not the minute changed, so the check keeps running while the
            // fragment is resumed.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Stops the tick chain; onResume starts a new one.
        handler.removeCallbacksAndMessages(null);

        if (detailChartsView != null)
            detailChartsView.stopScroll();
        if (graphsView != null)
            graphsView.stopWaiting();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the socket registration made in initViews so no more callbacks reach this
        // fragment.
        SocketManager.setHistorySyncListener((SocketManager.HistorySyncListener) null);
        if (presenter != null)
            presenter.closeRepo();

        // Same cleanup as onPause, for teardown that did not pass through it.
        handler.removeCallbacksAndMessages(null);
        if (detailChartsView != null)
            detailChartsView.stopScroll();
        if (graphsView != null)
            graphsView.stopWaiting();
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }


    /**
     * Replaces the shown alerts with alertDatas, where null means none. Because alertDataList is
     * cleared before the copy, callers pass a separate list, never alertDataList itself. Red and
     * yellow lists are refiltered for alertsType and then reversed relative to the filter output.
     */
    protected void updateAlerts(List<AlertData> alertDatas) {
        alertDataList.clear();
        if (alertDatas != null) {
            alertDataList.addAll(alertDatas);
        }
        Logger.error(TAG, "历史警报数据数量：" + alertDataList.size());
        String[] list = mainActivity.getResources().getStringArray(R.array.alerts_type);
        // The type title is the string at position alertsType in R.array.alerts_type.
        alertsTypeTv.setText(String.format(list[alertsType]));
        redAlertList.clear();
        redAlertList.addAll(AlertFilter.filterRedAlerts(alertDataList, alertsType));
        Collections.reverse(redAlertList);

        yellowAlertList.clear();
        yellowAlertList.addAll(AlertFilter.filterYellowAlerts(alertDataList, alertsType));
        Collections.reverse(yellowAlertList);

        redAlertAdapter.notifyDataSetChanged();
        yellowAlertAdapter.notifyDataSetChanged();

        updateAlertVisibility();
    }

    /**
     * Refills the session list and the 24-hour averages from historyDataDay. With null, the list
     * empties and the averages keep their old text but are hidden, since the no-data message is
     * shown.
     */
    protected void updateOverview(HistoryDataDay historyDataDay) {

        sessionList.clear();
        if (historyDataDay != null) {
            sessionList.addAll(historyDataDay.realmGet$sessionDataList());

            aveHeart24hTv.setText(String.format(mainActivity.getString(R.string.bpm_d), historyDataDay.realmGet$heartAverage()));
            aveSkinTemp24hTv.setText(historyDataDay.realmGet$skinTempNormalPer() + "%");
            aveSleepActivity24hTv.setText(historyDataDay.realmGet$activePer() + "%");
            aveSleepPosition24hTv.setText(historyDataDay.realmGet$positionAvg() + "%");
        }

        sessionAdapter.notifyDataSetChanged();
        Log.e(TAG, "查找到的当天的历史 HistoryDataDay：" + historyDataDay);
        // With sessions on today's date the averages stay hidden behind a message that they need a
        // full 24 hours; on earlier days they are shown.
        if (sessionList.size() > 0) {
            noSessionsLl.setVisibility(View.GONE);
            if (DateUtils2.isSameDay(new Date(), new Date(overviewCal.getTimeInMillis()))) {
                ave24hDataLl.setVisibility(View.GONE);
                ave24hNoDataTv.setVisibility(View.VISIBLE);
                ave24hNoDataTv.setText(R.string.Averages_will_appear_here_after_full_24_hours);
            } else {
                ave24hDataLl.setVisibility(View.VISIBLE);
                ave24hNoDataTv.setVisibility(View.GONE);
            }
        } else {
            ave24hDataLl.setVisibility(View.GONE);
            ave24hNoDataTv.setVisibility(View.VISIBLE);
            ave24hNoDataTv.setText(R.string.No_average_data_available);
            noSessionsLl.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Stores the day as the shared dayData, then redraws the graphs page at centerMinute for type
     * 1 or the detail page for type 3; any other type only stores it.
     */
    public void updateChartsFor(int type, HistoryDataDay historyDataDay) {
        dayData = historyDataDay;
        Log.e(TAG, "查找到一天的数据：" + historyDataDay);
        if (type == 1) {
            graphsView.setData(historyDataDay, presenter.createChartPoints(), centerMinute);
        } else if (type == 3) {
            showDetail(selectedGraph, true);
        }
    }

    AlertHistoryAdapter redAlertAdapter, yellowAlertAdapter;

    /**
     * Shows the red and yellow sections and their rows for alertsType: 0 shows red only, without
     * the skin-temperature row; 1 shows everything; 2 shows both sections without the position and
     * activity rows; 3 shows yellow only, with the activity row. Heart-rate rows are not changed
     * here, and other values leave the views as they are.
     */
    private void updateAlertVisibility() {
        if (alertsType == 0) {
            redAlertsLl.setVisibility(View.VISIBLE);
            yellowAlertsLl.setVisibility(View.GONE);
            skinTempRedTv.setVisibility(View.GONE);
            sleepPositionRedTv.setVisibility(View.VISIBLE);
            skinTempYellowTv.setVisibility(View.GONE);
            sleepActivityYellowTv.setVisibility(View.GONE);
        } else if (alertsType == 1) {
            redAlertsLl.setVisibility(View.VISIBLE);
            yellowAlertsLl.setVisibility(View.VISIBLE);
            skinTempRedTv.setVisibility(View.VISIBLE);
            sleepPositionRedTv.setVisibility(View.VISIBLE);
            skinTempYellowTv.setVisibility(View.VISIBLE);
            sleepActivityYellowTv.setVisibility(View.VISIBLE);
        } else if (alertsType == 2) {
            redAlertsLl.setVisibility(View.VISIBLE);
            yellowAlertsLl.setVisibility(View.VISIBLE);
            skinTempRedTv.setVisibility(View.VISIBLE);
            sleepPositionRedTv.setVisibility(View.GONE);
            skinTempYellowTv.setVisibility(View.VISIBLE);
            sleepActivityYellowTv.setVisibility(View.GONE);
        } else if (alertsType == 3) {
            redAlertsLl.setVisibility(View.GONE);
            yellowAlertsLl.setVisibility(View.VISIBLE);
            skinTempRedTv.setVisibility(View.GONE);
            sleepPositionRedTv.setVisibility(View.GONE);
            skinTempYellowTv.setVisibility(View.GONE);
            sleepActivityYellowTv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Built with the no-argument constructor, so they are standalone Realm lists that hold objects
     * in memory rather than live query results.
     */
    RealmList<AlertData> alertDataList = new RealmList<>();
    RealmList<AlertData> redAlertList = new RealmList<>();
    RealmList<AlertData> yellowAlertList = new RealmList<>();

    RealmList<SleepSession> sessionList = new RealmList<>();


    /**
     * Records the time of the given page's calendar in the static lastFetchTime; page numbers
     * outside 0 to 3 leave it unchanged.
     */
    protected void saveFetchTime(int fragment) {

        if (fragment == 0) {
            lastFetchTime = overviewCal.getTime();
        } else if (fragment == 1) {
            lastFetchTime = graphCal.getTime();
        } else if (fragment == 2) {
            lastFetchTime = alertCal.getTime();
        } else if (fragment == 3) {
            lastFetchTime = detailCal.getTime();
        }
    }

    /**
     * Keeps the largest value seen: with maxDays at 10, setMaxDays(7) leaves 10 and setMaxDays(14)
     * gives 14.
     */
    protected void setMaxDays(int maxScroll) {
        if (maxDays < maxScroll) maxDays = maxScroll;
    }

    /**
     * Routes a change event to the page that asked for it. Day lookups use that page's calendar
     * and the current baby's id from the activity; overview results are kept in overviewDayData,
     * while graphs and detail results replace the shared dayData.
     */
    protected void loadData(int fragment, HistoryChangeEvent changeEvent) {
        if (fragment == 0) {
            overviewDayData = presenter.findDayData(changeEvent, overviewCal, mainActivity.getBabyBean().realmGet$babyid());
            updateOverview(overviewDayData);
        } else if (fragment == 1) {
            updateChartsFor(1, presenter.findDayData(changeEvent, graphCal, mainActivity.getBabyBean().realmGet$babyid()));
        } else if (fragment == 2) {
            updateAlerts(presenter.getAlertList(changeEvent));
        } else if (fragment == 3) {
            updateChartsFor(3, presenter.findDayData(changeEvent, detailCal, mainActivity.getBabyBean().realmGet$babyid()));
        }
    }

    @Override
    public void onDataLoaded(HistoryChangeEvent changeEvent) {
    }

    /**
     * The result code 3910 carries a new alerts type. skipNextResume is set before the null check,
     * so the next onResume skips its alert reload even when no data came back.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1520) {
            if (resultCode == 3910) {
                skipNextResume = true;
                if (data == null) return;
                // An absent extra falls back to type 1, which shows all alert sections.
                alertsType = data.getIntExtra("AlertsTypeDialog.ALERTS_EXTRA", 1);
                // A copy is passed because updateAlerts clears alertDataList before copying from
                // its argument; passing the field itself would empty the list.
                updateAlerts(new ArrayList<>(alertDataList));
            }
        }
    }

    /**
     * Appends the incoming alerts to alertDataList and snapshots the whole list before switching
     * to the UI thread, since updateAlerts clears alertDataList first. Nothing is shown when
     * mainActivity is null.
     */
    @Override
    public void onAlertsLoaded(RealmList<AlertData> alertDataList) {
        Logger.error(TAG, "刷新历史数据（HistoryAlertData）size：" + this.alertDataList.size());
        this.alertDataList.addAll(alertDataList);
        List<AlertData> allHistoryAlertData = new ArrayList<>(this.alertDataList);
        if (this.mainActivity != null)
            this.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateAlerts(allHistoryAlertData);
                }
            });
    }

    /**
     * Appends a live record to the day already in memory, only when the visible page shows today
     * and that day has a record list. The alerts page ignores live records, and the graphs and
     * detail pages both append to the shared dayData.
     */
    @Override
    public void onRealtimeHistory(HistoryDataInfo history) {
        Logger.info(TAG, "Listen to new real-time historical data：" + history);
        if (viewPager.getCurrentItem() == 0) {
            if (DateUtils2.isSameDay(new Date(), new Date(overviewCal.getTimeInMillis()))) {
                if (overviewDayData != null && overviewDayData.realmGet$historyDataInfoList() != null) {
                    overviewDayData.realmGet$historyDataInfoList().add(history);
                    updateOverview(overviewDayData);
                }
            }
        } else if (viewPager.getCurrentItem() == 1) {
            if (DateUtils2.isSameDay(new Date(), new Date(graphCal.getTimeInMillis()))) {
                if (dayData != null && dayData.realmGet$historyDataInfoList() != null) {
                    dayData.realmGet$historyDataInfoList().add(history);
                    updateChartsFor(viewPager.getCurrentItem(), dayData);
                }
            }
        } else if (viewPager.getCurrentItem() == 3) {
            if (DateUtils2.isSameDay(new Date(), new Date(detailCal.getTimeInMillis()))) {
                if (dayData != null && dayData.realmGet$historyDataInfoList() != null) {
                    dayData.realmGet$historyDataInfoList().add(history);
                    updateChartsFor(viewPager.getCurrentItem(), dayData);
                }
            }
        }
    }

    /**
     * Runs only when at800AM is true. The centre becomes the hour and minute of date, so 08:00:00
     * gives 480, and graphCal takes date. The same text round trip as the day switches, using the
     * device's current zone offset, builds the time sent to the presenter.
     */
    @Override
    public void onDateChanged(boolean at800AM, Date date) {
        if (at800AM) {
            String year = new SimpleDateFormat("yyyy").format(date);
            String dayTime = new SimpleDateFormat("EEE MMM d").format(date);
            String scrollTime = new SimpleDateFormat("HH:mm:ss").format(date);
            String[] scrollTimeFormat = scrollTime.split(":");
            centerMinute = Integer.parseInt(scrollTimeFormat[0]) * 60 + Integer.parseInt(scrollTimeFormat[1]);
            graphCal.setTime(date);
            updateDate(graphCal, 1);
            Calendar time = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
            Date timeUtc = time.getTime();
            SimpleDateFormat ZoneFormat = new SimpleDateFormat("ZZZZ", Locale.getDefault());
            String formatUtc = ZoneFormat.format(timeUtc);

            String save_time = dayTime + " " + scrollTime + " " + formatUtc + " " + year;

            // The load happens only when the graphs tab was not already showing; on the graphs
            // page the centre and calendar change, but nothing is reloaded here.
            if (viewPager.getCurrentItem() != 1) {
                line1.setVisibility(View.INVISIBLE);
                line2.setVisibility(View.INVISIBLE);
                viewPager.setCurrentItem(1);

                overviewTab.setBackground(null);
                graphsTab.setBackgroundResource(R.drawable.seekbar_thumb_history_title_new);
                alertsTab.setBackground(null);

                SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d HH:mm:ss ZZZZ yyyy");
                Date date2 = null;
                try {
                    date2 = sdf.parse(save_time);
                    System.out.println(ZoneFormat);
                    presenter.loadDateHistory(date2, 1);
                    updateChartsFor(viewPager.getCurrentItem(), dayData);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}

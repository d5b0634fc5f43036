/*
 * Runs a scripted onboarding tour of the history screen. It builds the three pager pages
 * (overview, graphs, alerts) from onboarding layouts and fills the alerts page with fixed sample
 * red and yellow alerts. It then walks through six NewbieGuide overlays in order: overview,
 * monitoring, heart rate, slide, alerts, alert detail. Each show...Guide method first puts the
 * tabs, pager and expandable sections into the state its step needs, then shows a guide page. That
 * page's inflated listener wires Back and Next to the neighbouring show method followed by
 * controller.remove(). Skip and the final button end the activity through finishOnboarding, and
 * the view lookups in autoLoginByToken must finish before the first guide is shown.
 */
package com.spark.halo.sleepsure.ui.main.fragment.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.core.Controller;
import com.app.hubert.guide.model.GuidePage;
import com.app.hubert.guide.model.HighLight;
import com.app.hubert.guide.model.RelativeGuide;
import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.BaseActivity;
import com.spark.halo.sleepsure.aplist.AlertHistoryAdapter;
import com.spark.halo.sleepsure.aplist.ViewPagerAdapter;
import com.spark.halo.sleepsure.sleepdata.AlertData;
import com.spark.halo.sleepsure.sleepdata.SleepSession;
import com.spark.halo.sleepsure.ui.main.fragment.history.view.DateCallback;
import com.spark.halo.sleepsure.utils.DimenUtils;
import com.spark.halo.sleepsure.utils.socket.SocketManager;

import io.realm.RealmList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Also serves as the click listener for the tabs and alert buttons, and as the DateCallback passed
 * to both alert adapters.
 */
public class HistoryOnboardingActivity extends BaseActivity implements View.OnClickListener, DateCallback {

    private static final String TAG = HistoryOnboardingActivity.class.getSimpleName();
    private static Date startDate = new Date();

    /**
     *
     * Tabs and pages
     *
     * */

    private ViewPager viewPager;
    /**
     * Tab labels. Whichever tab is selected gets the seekbar_thumb_history_title_new background
     * and the other two get none, both here in onClick and in each guide step.
     */
    private TextView overviewTab, graphsTab, alertsTab;
    /**
     * Bound to line_1 and line_2. Each tab state sets a fixed visibility pair: overview gives
     * (INVISIBLE, VISIBLE), graphs gives (INVISIBLE, INVISIBLE), alerts gives (VISIBLE,
     * INVISIBLE).
     */
    private LinearLayout overviewLayout, graphsLayout;

    /**
     * Pages inflated with no parent, so their children are looked up through these views rather
     * than through the activity. Their list order fixes the pager indices 0, 1 and 2 used
     * everywhere below.
     */
    private View overviewPage, graphsPage, alertsPage;

    /**
     *
     * Page: Overview
     *
     * */
    TextView noDataText;
    /**
     * Overview page views. Only hideDataLayout and moreImage are changed by the tour, which
     * collapses or expands the 24-hour data block.
     */
    LinearLayout ave24hDataLayout, noSessionsLayout;
    TextView heartRate24hText, skinTemp24hText, sleepActivity24hText, sleepPosition24hText;
    LinearLayout hideDataLayout;
    ImageView moreImage;

    /**
     *
     * Page: Graphs
     *
     * */
    LinearLayout heartRateLayout;

    /**
     *
     * Page: Alerts
     *
     * */
    /// Alert type
    TextView alertsTypeText;
    /**
     * The red and yellow text layouts and recyclers are toggled in pairs. The alerts step shows
     * the text with the lists GONE, and the detail step reverses that.
     */
    LinearLayout redAlertsLayout, yellowAlertsLayout, redTextLayout, yellowTextLayout;
    TextView heartRateRedText, skinTempRedText, sleepPositionRedText,
            heartRateYellowText, skinTempYellowText, sleepActivityYellowText, sleepPositionYellowText;

    /// Alerts select
    LinearLayout selectAlertHistoryLayout;
    /**
     * Lists that display the sample alerts built in initAlertViews.
     */
    RecyclerView redAlertRecycler, yellowAlertRecycler;
    /**
     * The icon on each button follows the section state: more_icon_* when collapsed, less_icon_*
     * when expanded.
     */
    ImageButton moreRedButton, moreYellowButton;

    /**
     * Built over redAlerts and yellowAlerts. The third constructor argument is 0 for red and 1 for
     * yellow.
     */
    AlertHistoryAdapter redAdapter, yellowAdapter;

    // Alert type for alert history page
    int alertMode = 1;

    // Alert history data
    RealmList<AlertData> redAlerts = new RealmList<>(),
            yellowAlerts = new RealmList<>();

    // Sleep sessions
    RealmList<SleepSession> sessions = new RealmList<>();

    /**
     * Parses the sample alert times. The pattern has no seconds and the English locale fixes
     * parsing, so a string such as "... 23:29" yields that minute in the device's default time
     * zone.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);

    /**
     * The order matters here. The layout must be set before autoLoginByToken looks up views, and
     * showOverviewGuide reads hideDataLayout and moreImage, which only exist after initViewPager
     * has run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_history_onboarding);

        autoLoginByToken();

        showOverviewGuide();
    }

    /**
     * Overridden so that, after the base behaviour, it binds the tabs, builds the pager and
     * attaches the tab click listeners. onCreate relies on it to set up every view the guides use.
     */
    @Override
    protected void autoLoginByToken() {
        // The base implementation runs before any view lookup in this override.
        super.autoLoginByToken();
        overviewTab = findViewById(R.id.overview_tv);
        graphsTab = findViewById(R.id.graphs_tv);
        alertsTab = findViewById(R.id.alerts_tv);

        overviewLayout = findViewById(R.id.line_1);
        graphsLayout = findViewById(R.id.line_2);

        // Must run before the listeners below because it creates viewPager, which onClick uses.
        initViewPager();

        overviewTab.setOnClickListener(this);
        graphsTab.setOnClickListener(this);
        alertsTab.setOnClickListener(this);
    }

    /**
     * Inflates the three pages, resolves their child views, then hands the list to
     * ViewPagerAdapter. The init...Views calls must come after inflation because they read
     * overviewPage, graphsPage and alertsPage.
     */
    private void initViewPager()
    {
        viewPager = findViewById(R.id.viewPager);

        ArrayList<View> pagerList = new ArrayList<>();
        LayoutInflater layoutInflater = LayoutInflater.from(this);

        // A null root means the page's layout params are not resolved against a parent here; the
        // pager attaches the view later.
        overviewPage = layoutInflater.inflate(R.layout.pager_layout_history_overview_onboarding, null);
        graphsPage = layoutInflater.inflate(R.layout.pager_layout_history_graphs_onboarding, null);
        alertsPage = layoutInflater.inflate(R.layout.pager_layout_history_alerts_onboarding, null);

        pagerList.add(overviewPage);
        pagerList.add(graphsPage);
        pagerList.add(alertsPage);

        /// Overview
        initOverviewViews();

        /// Graphs
        initGraphViews();

        /// Alerts
        initAlertViews();

        ViewPagerAdapter adapter = new ViewPagerAdapter(pagerList);
        viewPager.setAdapter(adapter);

        // Starts on the overview page, which matches the first guide step.
        viewPager.setCurrentItem(0);
    }

    /**
     * Caches the overview page views. Only hideDataLayout and moreImage are used later, by
     * showOverviewGuide and showMonitoringGuide.
     */
    private void initOverviewViews() {
        noDataText = overviewPage.findViewById(R.id.ave_24h_nodata_tv);
        ave24hDataLayout = overviewPage.findViewById(R.id.ave_24h_data_ll);
        noSessionsLayout = overviewPage.findViewById(R.id.no_sessions_ll);

        heartRate24hText = overviewPage.findViewById(R.id.ave_heart_24h);
        skinTemp24hText = overviewPage.findViewById(R.id.ave_skin_temp_24h);
        sleepActivity24hText = overviewPage.findViewById(R.id.ave_sleep_activity_24h);
        sleepPosition24hText = overviewPage.findViewById(R.id.ave_sleep_position_24h);
        hideDataLayout = overviewPage.findViewById(R.id.hide_data_ll);
        moreImage = overviewPage.findViewById(R.id.more_ib);
    }

    /**
     * Caches the heart-rate block. The heart rate and slide guide steps look it up again by id to
     * highlight it.
     */
    private void initGraphViews() {
        heartRateLayout = graphsPage.findViewById(R.id.heart_rate_ll);
    }

    /**
     * Binds the alert page views, routes its buttons to onClick, and fills both recyclers with
     * four hard-coded sample alerts each, so the tour has rows to show.
     */
    private void initAlertViews() {
        alertsTypeText = alertsPage.findViewById(R.id.alerts_type_tv);
        redAlertsLayout = alertsPage.findViewById(R.id.red_alerts_ll);
        yellowAlertsLayout = alertsPage.findViewById(R.id.yellow_alerts_ll);
        redTextLayout = alertsPage.findViewById(R.id.red_text_ll);
        yellowTextLayout = alertsPage.findViewById(R.id.yellow_text_ll);
        heartRateRedText = alertsPage.findViewById(R.id.heart_rate_red_tv);
        skinTempRedText = alertsPage.findViewById(R.id.skin_temp_red_tv);
        sleepPositionRedText = alertsPage.findViewById(R.id.sleep_position_red_tv);
        heartRateYellowText = alertsPage.findViewById(R.id.heart_rate_yellow_tv);
        skinTempYellowText = alertsPage.findViewById(R.id.skin_temp_yellow_tv);
        sleepActivityYellowText = alertsPage.findViewById(R.id.sleep_activity_yellow_tv);
        sleepPositionYellowText = alertsPage.findViewById(R.id.sleep_position_yellow_tv);

        selectAlertHistoryLayout = alertsPage.findViewById(R.id.select_alrm_history_ll);
        redAlertRecycler = alertsPage.findViewById(R.id.recyclerview_red_alert);
        yellowAlertRecycler = alertsPage.findViewById(R.id.recyclerview_yellow_alert);

        moreRedButton = alertsPage.findViewById(R.id.more_ib_red);
        moreYellowButton = alertsPage.findViewById(R.id.more_ib_yellow);

        // These three buttons share onClick with the tabs. onClick switches on the view id, so
        // only ids listed there do anything.
        alertsPage.findViewById(R.id.alert_type_ib).setOnClickListener(HistoryOnboardingActivity.this);
        moreRedButton.setOnClickListener(HistoryOnboardingActivity.this);
        moreYellowButton.setOnClickListener(HistoryOnboardingActivity.this);

        /// Alert data
        AlertData alert5 = new AlertData();
        AlertData alert6 = new AlertData();
        AlertData alert7 = new AlertData();
        AlertData alert8 = new AlertData();
        // All four parses share one try. A ParseException skips the remaining setters in this
        // block, but the alerts are still added below with whatever fields were already set.
        try {
            alert5.realmSet$alertType(AlertData.TYPE_HEART_RATE_LOW);
            alert5.realmSet$createdTime(timeFormat.parse("2020-05-04 04:12"));
            alert5.realmSet$color(AlertData.AlertColor.Red.toString());
            alert5.realmSet$alertData("58");

            alert6.realmSet$alertType(AlertData.TYPE_POSITIONG_STOMACH);
            alert6.realmSet$createdTime(timeFormat.parse("2020-05-18 3:59"));
            alert6.realmSet$color(AlertData.AlertColor.Red.toString());
            alert6.realmSet$alertData("58");

            alert7.realmSet$alertType(AlertData.TYPE_SKIN_TEMP_HIGH);
            alert7.realmSet$createdTime(timeFormat.parse("2020-06-01 5:31"));
            alert7.realmSet$color(AlertData.AlertColor.Red.toString());
            alert7.realmSet$alertData("99");

            alert8.realmSet$alertType(AlertData.TYPE_HEART_RATE_HIGH);
            alert8.realmSet$createdTime(timeFormat.parse("2020-08-23 23:29"));
            alert8.realmSet$color(AlertData.AlertColor.Red.toString());
            alert8.realmSet$alertData("221");
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Added in creation order, which is the order the adapter receives them.
        redAlerts.add(alert5);
        redAlerts.add(alert6);
        redAlerts.add(alert7);
        redAlerts.add(alert8);

        // The last argument passes this activity as the DateCallback, whose onDateChanged is
        // empty.
        redAdapter = new AlertHistoryAdapter(this, redAlerts, 0, this);
        // Each RecyclerView needs its own LayoutManager instance; one cannot be shared between the
        // two lists.
        LinearLayoutManager lm = new LinearLayoutManager(this);
        redAlertRecycler.setLayoutManager(lm);
        redAlertRecycler.setAdapter(redAdapter);

        AlertData alert1 = new AlertData();
        AlertData alert2 = new AlertData();
        AlertData alert3 = new AlertData();
        AlertData alert4 = new AlertData();
        // Same structure as the red block, with Yellow colour strings and the caution alert types.
        try {
            alert1.realmSet$alertType(AlertData.TYPE_HEART_RATE_LOW_CAUTION);
            alert1.realmSet$createdTime(timeFormat.parse("2020-05-04 04:12"));
            alert1.realmSet$color(AlertData.AlertColor.Yellow.toString());
            alert1.realmSet$alertData("74");

            alert2.realmSet$alertType(AlertData.TYPE_POSITIONG_STOMACH);
            alert2.realmSet$createdTime(timeFormat.parse("2020-05-18 3:59"));
            alert2.realmSet$color(AlertData.AlertColor.Yellow.toString());
            alert2.realmSet$alertData("58");

            alert3.realmSet$alertType(AlertData.TYPE_SKIN_TEMP_LOW);
            alert3.realmSet$createdTime(timeFormat.parse("2020-06-01 5:31"));
            alert3.realmSet$color(AlertData.AlertColor.Yellow.toString());
            alert3.realmSet$alertData("84");

            alert4.realmSet$alertType(AlertData.TYPE_HEART_RATE_HIGH_CAUTION);
            alert4.realmSet$createdTime(timeFormat.parse("2020-08-23 23:29"));
            alert4.realmSet$color(AlertData.AlertColor.Yellow.toString());
            alert4.realmSet$alertData("190");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        yellowAlerts.add(alert1);
        yellowAlerts.add(alert2);
        yellowAlerts.add(alert3);
        yellowAlerts.add(alert4);

        // Argument 1 marks this adapter as the yellow one, matching 0 for red above.
        yellowAdapter = new AlertHistoryAdapter(this, yellowAlerts, 1, this);
        LinearLayoutManager lm1 = new LinearLayoutManager(this);
        yellowAlertRecycler.setLayoutManager(lm1);
        yellowAlertRecycler.setAdapter(yellowAdapter);
    }

    /**
     * Handles only the three tab ids. Each case selects the matching pager index (0, 1 or 2), sets
     * the line_1/line_2 visibility pair and moves the selected background. showMonitoringGuide,
     * showHeartRateGuide/showSlideGuide and showAlertsGuide repeat these same steps.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.overview_tv:

                overviewLayout.setVisibility(View.INVISIBLE);
                graphsLayout.setVisibility(View.VISIBLE);

                viewPager.setCurrentItem(0);
                overviewTab.setBackgroundResource(R.drawable.seekbar_thumb_history_title_new);
                graphsTab.setBackground(null);
                alertsTab.setBackground(null);

                break;

            case R.id.graphs_tv:
                overviewLayout.setVisibility(View.INVISIBLE);
                graphsLayout.setVisibility(View.INVISIBLE);

                viewPager.setCurrentItem(1);
                overviewTab.setBackground(null);
                graphsTab.setBackgroundResource(R.drawable.seekbar_thumb_history_title_new);
                alertsTab.setBackground(null);

                break;

            case R.id.alerts_tv:
                overviewLayout.setVisibility(View.VISIBLE);
                graphsLayout.setVisibility(View.INVISIBLE);

                viewPager.setCurrentItem(2);
                overviewTab.setBackground(null);
                graphsTab.setBackground(null);
                alertsTab.setBackgroundResource(R.drawable.seekbar_thumb_history_title_new);

                break;

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Clears the history sync listener on SocketManager when the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        // The cast gives the null literal an explicit parameter type for the call.
        SocketManager.setHistorySyncListener((SocketManager.HistorySyncListener) null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Required by DateCallback and handed to both adapters. The empty body means date selections
     * have no effect on this screen.
     */
    @Override
    public void onDateChanged(boolean isSelected, Date date) {

    }

    /**
     * First step. It highlights the top menu with a tip below it, and the page cannot be dismissed
     * by tapping elsewhere, so only its buttons move on. Every step reuses the label "guide1" with
     * alwaysShow(true), so the label's shown-before record does not stop a step from appearing
     * again.
     */
    private void showOverviewGuide() {
        NewbieGuide.with(this).setLabel("guide1").alwaysShow(true).addGuidePage(GuidePage.newInstance().setLayoutRes(R.layout.view_guide_bottom)
                .setEverywhereCancelable(false)
                .addHighLight(findViewById(R.id.top_menu_ll), HighLight.Shape.ROUND_RECTANGLE, DimenUtils.dpToPx(this, 8.0F), 0, new RelativeGuide(R.layout.view_guide_monitoring_5, 80, DimenUtils.dpToPx(this, 6.0F)) {
                    // The tip layout is shared by several steps, so each RelativeGuide overrides
                    // offsetMargin to put its own text into textView when the tip is laid out;
                    // marginInfo is left unchanged.
                    @Override
                    protected void offsetMargin(RelativeGuide.MarginInfo marginInfo, ViewGroup container, View view) {
                        TextView textView = view.findViewById(R.id.textView);
                        textView.setText(R.string.Welcome_to_history_screens);

                    }
                })
                .setOnLayoutInflatedListener(this::onOverviewGuideInflated))
                .show();

        /// Hide 24 hours data
        hideDataLayout.setVisibility(View.GONE);
        // Collapses the 24-hour data block with the "more" icon. Coming Back from the monitoring
        // step, which expands it, restores the collapsed state.
        moreImage.setImageResource(R.drawable.more_icon_gray);
    }

    /**
     * Back is hidden because this is the first step. Next receives this page's controller so it
     * can remove this overlay.
     */
    private void onOverviewGuideInflated(View view, Controller controller) {
        TextView backTv = view.findViewById(R.id.onboarding_back_tv);
        TextView skipTv = view.findViewById(R.id.onboarding_skip_tv);
        TextView nextTv = view.findViewById(R.id.onboarding_next_tv);

        backTv.setVisibility(View.INVISIBLE);
        skipTv.setOnClickListener(this::onOverviewGuideSkip);
        nextTv.setOnClickListener(v -> onOverviewGuideNext(controller, v));
    }

    private void onOverviewGuideSkip(View view) {
        finishOnboarding();
    }

    /**
     * Shows the next step first, then removes the current overlay through its controller. Every
     * Back and Next handler below follows the same order.
     */
    private void onOverviewGuideNext(Controller controller, View view) {
        showMonitoringGuide();

        controller.remove();
    }

    /**
     * Returns to the overview tab in full because it is also reached by Back from the heart rate
     * step on the graphs tab. It expands the 24-hour data, then highlights sessions, the top menu,
     * the more button and no_ll, with the tip attached to no_ll.
     */
    private void showMonitoringGuide() {
        overviewLayout.setVisibility(View.INVISIBLE);
        graphsLayout.setVisibility(View.VISIBLE);

        viewPager.setCurrentItem(0);
        overviewTab.setBackgroundResource(R.drawable.seekbar_thumb_history_title_new);
        graphsTab.setBackground(null);
        alertsTab.setBackground(null);

        /// Show 24 hours data
        hideDataLayout.setVisibility(View.VISIBLE);
        // The less icon marks the data block as expanded, the reverse of showOverviewGuide.
        moreImage.setImageResource(R.drawable.less_icon_gray);

        NewbieGuide.with(this).setLabel("guide1").alwaysShow(true).addGuidePage(GuidePage.newInstance().setLayoutRes(R.layout.view_guide_bottom)
                .setEverywhereCancelable(false)
                .addHighLight(overviewPage.findViewById(R.id.sessions_ll), HighLight.Shape.ROUND_RECTANGLE, DimenUtils.dpToPx(this, 8.0F), 0, null)
                .addHighLight(findViewById(R.id.top_menu_ll), HighLight.Shape.ROUND_RECTANGLE, DimenUtils.dpToPx(this, 8.0F), 0, null)
                .addHighLight(overviewPage.findViewById(R.id.more_ib), HighLight.Shape.CIRCLE)
                .addHighLight(overviewPage.findViewById(R.id.no_ll), HighLight.Shape.RECTANGLE, new RelativeGuide(R.layout.view_guide_monitoring_5, 80, DimenUtils.dpToPx(this, 6.0F)) {
                    @Override
                    protected void offsetMargin(RelativeGuide.MarginInfo marginInfo, ViewGroup container, View view) {
                        TextView textView = view.findViewById(R.id.textView);
                        textView.setText(R.string.Each_sleep_session_can_be_expanded);
                    }
                })
                .setOnLayoutInflatedListener(this::onMonitoringGuideInflated))
                .show();
    }

    /**
     * Unlike the first step, all three buttons are active here: Back goes to the overview step and
     * Next goes to the heart rate step.
     */
    private void onMonitoringGuideInflated(View view, Controller controller) {
        TextView backTv = view.findViewById(R.id.onboarding_back_tv);
        TextView skipTv = view.findViewById(R.id.onboarding_skip_tv);
        TextView nextTv = view.findViewById(R.id.onboarding_next_tv);

        backTv.setOnClickListener(v -> onMonitoringGuideBack(controller, v));
        skipTv.setOnClickListener(this::onMonitoringGuideSkip);
        nextTv.setOnClickListener(v -> onMonitoringGuideNext(controller, v));
    }

    /**
     * Back re-runs the overview step, which also collapses the 24-hour data block again.
     */
    private void onMonitoringGuideBack(Controller controller, View view) {
        showOverviewGuide();

        controller.remove();
    }

    private void onMonitoringGuideSkip(View view) {
        finishOnboarding();
    }

    private void onMonitoringGuideNext(Controller controller, View view) {
        showHeartRateGuide();

        controller.remove();
    }

    /**
     * Switches to the graphs page (index 1) with the graphs tab selected. It then highlights the
     * heart-rate block with a tip and the top menu.
     */
    private void showHeartRateGuide() {
        overviewLayout.setVisibility(View.INVISIBLE);
        graphsLayout.setVisibility(View.INVISIBLE);

        viewPager.setCurrentItem(1);
        overviewTab.setBackground(null);
        graphsTab.setBackgroundResource(R.drawable.seekbar_thumb_history_title_new);
        alertsTab.setBackground(null);

        NewbieGuide.with(this).setLabel("guide1").alwaysShow(true)
                .addGuidePage(GuidePage.newInstance().setLayoutRes(R.layout.view_guide_bottom)
                .setEverywhereCancelable(false)
                .addHighLight(graphsPage.findViewById(R.id.heart_rate_ll), HighLight.Shape.RECTANGLE, DimenUtils.dpToPx(this, 8.0F), 0, new RelativeGuide(R.layout.view_guide_monitoring_5, 80, DimenUtils.dpToPx(this, 6.0F)) {
                    @Override
                    protected void offsetMargin(RelativeGuide.MarginInfo marginInfo, ViewGroup container, View view) {
                        TextView textView = view.findViewById(R.id.textView);
                        textView.setText(R.string.Click_on_the_arrow_for_more_detailed);
                    }
                })
                .addHighLight(findViewById(R.id.top_menu_ll), HighLight.Shape.ROUND_RECTANGLE, DimenUtils.dpToPx(this, 8.0F), 0, null)
                .setOnLayoutInflatedListener(this::onHeartRateGuideInflated))
                .show();
    }

    /**
     * Back goes to the monitoring step, Skip ends the tour, and Next goes to the slide step.
     */
    private void onHeartRateGuideInflated(View view, Controller controller) {
        TextView backTv = view.findViewById(R.id.onboarding_back_tv);
        TextView skipTv = view.findViewById(R.id.onboarding_skip_tv);
        TextView nextTv = view.findViewById(R.id.onboarding_next_tv);

        backTv.setOnClickListener(v -> onHeartRateGuideBack(controller, v));
        skipTv.setOnClickListener(this::onHeartRateGuideSkip);
        nextTv.setOnClickListener(v -> onHeartRateGuideNext(controller, v));
    }

    /**
     * showMonitoringGuide switches back to page 0 itself, so no tab reset is needed here.
     */
    private void onHeartRateGuideBack(Controller controller, View view) {
        showMonitoringGuide();

        controller.remove();
    }

    private void onHeartRateGuideSkip(View view) {
        finishOnboarding();
    }

    private void onHeartRateGuideNext(Controller controller, View view) {
        showSlideGuide();

        controller.remove();
    }

    /**
     * Same page state and highlights as the heart rate step, but with a different tip text. It
     * sets the graphs tab state again because it is also reached by Back from the alerts page.
     */
    private void showSlideGuide() {
        overviewLayout.setVisibility(View.INVISIBLE);
        graphsLayout.setVisibility(View.INVISIBLE);

        viewPager.setCurrentItem(1);
        overviewTab.setBackground(null);
        graphsTab.setBackgroundResource(R.drawable.seekbar_thumb_history_title_new);
        alertsTab.setBackground(null);

        NewbieGuide.with(this).setLabel("guide1").alwaysShow(true)
                .addGuidePage(GuidePage.newInstance().setLayoutRes(R.layout.view_guide_bottom)
                .setEverywhereCancelable(false)
                .addHighLight(graphsPage.findViewById(R.id.heart_rate_ll), HighLight.Shape.RECTANGLE, DimenUtils.dpToPx(this, 8.0F), 0, new RelativeGuide(R.layout.view_guide_monitoring_5, 80, DimenUtils.dpToPx(this, 6.0F)) {
                    @Override
                    protected void offsetMargin(RelativeGuide.MarginInfo marginInfo, ViewGroup container, View view) {
                        TextView textView = view.findViewById(R.id.textView);
                        textView.setText(R.string.Slide_left_or_right_in_the_graph_area_to_move);
                    }
                })
                .addHighLight(findViewById(R.id.top_menu_ll), HighLight.Shape.ROUND_RECTANGLE, DimenUtils.dpToPx(this, 8.0F), 0, null)
                .setOnLayoutInflatedListener(this::onSlideGuideInflated))
                .show();
    }

    /**
     * Back goes to the heart rate step and Next goes to the alerts step.
     */
    private void onSlideGuideInflated(View view, Controller controller) {
        TextView backTv = view.findViewById(R.id.onboarding_back_tv);
        TextView skipTv = view.findViewById(R.id.onboarding_skip_tv);
        TextView nextTv = view.findViewById(R.id.onboarding_next_tv);

        backTv.setOnClickListener(v -> onSlideGuideBack(controller, v));
        skipTv.setOnClickListener(this::onSlideGuideSkip);
        nextTv.setOnClickListener(v -> onSlideGuideNext(controller, v));
    }

    private void onSlideGuideBack(Controller controller, View view) {
        showHeartRateGuide();

        controller.remove();
    }

    private void onSlideGuideSkip(View view) {
        finishOnboarding();
    }

    private void onSlideGuideNext(Controller controller, View view) {
        showAlertsGuide();

        controller.remove();
    }

    /**
     * Switches to the alerts page (index 2) and collapses both alert sections to their text boxes
     * with the "more" icons. This makes Back from the detail step restore the collapsed view. The
     * page uses view_guide_monitoring_1 with no RelativeGuide, so its text is set in
     * onAlertsGuideInflated.
     */
    private void showAlertsGuide() {
        overviewLayout.setVisibility(View.VISIBLE);
        graphsLayout.setVisibility(View.INVISIBLE);

        viewPager.setCurrentItem(2);
        overviewTab.setBackground(null);
        graphsTab.setBackground(null);
        alertsTab.setBackgroundResource(R.drawable.seekbar_thumb_history_title_new);

        /// Show text box
        redTextLayout.setVisibility(View.VISIBLE);
        redAlertRecycler.setVisibility(View.GONE);
        moreRedButton.setImageResource(R.drawable.more_icon_red);

        yellowTextLayout.setVisibility(View.VISIBLE);
        yellowAlertRecycler.setVisibility(View.GONE);
        moreYellowButton.setImageResource(R.drawable.more_icon_yellow);

        // select_alrm_history_ll is looked up through the activity rather than alertsPage, so it
        // is only found once the pager has attached the alerts page.
        NewbieGuide.with(this).setLabel("guide1").alwaysShow(true)
                .addGuidePage(GuidePage.newInstance().setLayoutRes(R.layout.view_guide_monitoring_1)
                .setEverywhereCancelable(false)
                .addHighLight(findViewById(R.id.select_alrm_history_ll), HighLight.Shape.ROUND_RECTANGLE, DimenUtils.dpToPx(this, 8.0F), 0, null)
                .addHighLight(findViewById(R.id.top_menu_ll), HighLight.Shape.ROUND_RECTANGLE, DimenUtils.dpToPx(this, 8.0F), 0, null)
                .setOnLayoutInflatedListener(this::onAlertsGuideInflated))
                .show();

    }

    /**
     * The page has no RelativeGuide, so the explanatory text is written straight into the inflated
     * page before its buttons are wired.
     */
    private void onAlertsGuideInflated(View view, Controller controller) {
        TextView tv = view.findViewById(R.id.textView);
        tv.setText(R.string.This_screen_groups_alerts_by_color_You_can_filter_by_date);

        TextView backTv = view.findViewById(R.id.onboarding_back_tv);
        TextView skipTv = view.findViewById(R.id.onboarding_skip_tv);
        TextView nextTv = view.findViewById(R.id.onboarding_next_tv);

        backTv.setOnClickListener(v -> onAlertsGuideBack(controller, v));
        skipTv.setOnClickListener(this::onAlertsGuideSkip);
        nextTv.setOnClickListener(v -> onAlertsGuideNext(controller, v));
    }

    /**
     * Back goes to the slide step, which moves the pager back to the graphs page.
     */
    private void onAlertsGuideBack(Controller controller, View view) {
        showSlideGuide();

        controller.remove();
    }

    private void onAlertsGuideSkip(View view) {
        finishOnboarding();
    }

    private void onAlertsGuideNext(Controller controller, View view) {
        showAlertDetailGuide();

        controller.remove();
    }

    /**
     * Expands both alert sections so the sample rows are visible, with "less" icons. The page
     * state is not reset because this step is only reached from the alerts step, which already
     * selected page 2. Its tip uses view_guide_monitoring_2 with a different RelativeGuide gravity
     * argument (48) from the other steps (80).
     */
    private void showAlertDetailGuide() {
        redTextLayout.setVisibility(View.GONE);
        redAlertRecycler.setVisibility(View.VISIBLE);
        moreRedButton.setImageResource(R.drawable.less_icon_red);

        yellowTextLayout.setVisibility(View.GONE);
        yellowAlertRecycler.setVisibility(View.VISIBLE);
        moreYellowButton.setImageResource(R.drawable.less_icon_yellow);

        NewbieGuide.with(this).setLabel("guide1").alwaysShow(true)
                .addGuidePage(GuidePage.newInstance().setLayoutRes(R.layout.view_guide_bottom)
                .setEverywhereCancelable(false)
                .addHighLight(findViewById(R.id.top_menu_ll), HighLight.Shape.ROUND_RECTANGLE, DimenUtils.dpToPx(this, 8.0F), 0, null)
                .addHighLight(alertsPage.findViewById(R.id.red_ll), HighLight.Shape.ROUND_RECTANGLE, DimenUtils.dpToPx(this, 8.0F), 0, new RelativeGuide(R.layout.view_guide_monitoring_2, 48, DimenUtils.dpToPx(this, 6.0F)) {
                    @Override
                    protected void offsetMargin(RelativeGuide.MarginInfo marginInfo, ViewGroup container, View view) {
                        TextView textView = view.findViewById(R.id.textView);
                        textView.setText(R.string.Each_type_of_alert_can_be_expanded);
                    }
                })
                .addHighLight(alertsPage.findViewById(R.id.more_ib_red), HighLight.Shape.CIRCLE)
                .addHighLight(alertsPage.findViewById(R.id.yellow_ll), HighLight.Shape.ROUND_RECTANGLE, DimenUtils.dpToPx(this, 8.0F), 0, null)
                .addHighLight(alertsPage.findViewById(R.id.more_ib_yellow), HighLight.Shape.CIRCLE)
                .setOnLayoutInflatedListener(this::onAlertDetailGuideInflated))
                .show();
    }

    /**
     * Last step: Skip is hidden, Next is relabelled and ends the tour directly, and Back returns
     * to the alerts step.
     */
    private void onAlertDetailGuideInflated(View view, Controller controller) {
        TextView backTv = view.findViewById(R.id.onboarding_back_tv);
        TextView skipTv = view.findViewById(R.id.onboarding_skip_tv);
        TextView nextTv = view.findViewById(R.id.onboarding_next_tv);

        skipTv.setVisibility(View.INVISIBLE);
        nextTv.setText(R.string.Lets_Go);

        backTv.setOnClickListener(v -> onAlertDetailGuideBack(controller, v));
        nextTv.setOnClickListener(v -> onAlertDetailGuideFinish(v));
    }

    /**
     * showAlertsGuide collapses the sections that this step had expanded.
     */
    private void onAlertDetailGuideBack(Controller controller, View view) {
        showAlertsGuide();

        controller.remove();
    }

    /**
     * Ends the tour without removing the overlay first, because closing the activity removes it
     * anyway.
     */
    private void onAlertDetailGuideFinish(View view) {
        finishOnboarding();
    }

    /**
     * Every Skip handler and the final button route here, so any change to how the tour ends
     * belongs in this method.
     */
    private void finishOnboarding() {
        finish();
    }

}

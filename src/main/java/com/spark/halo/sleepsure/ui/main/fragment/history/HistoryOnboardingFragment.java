/*
 * Walks the user through the history screen with a fixed chain of NewbieGuide overlays shown over
 * onboarding copies of its three pager pages (overview, graphs, alerts). The alerts page is filled
 * with hard-coded sample red and yellow alerts. onCreateView binds every view into fields and
 * starts the first step. Each showXGuide method then selects a tab and pager page, sets the
 * expanded or collapsed state it needs, and shows one overlay whose inflated layout a matching
 * bindXGuideButtons method wires up. Back and Next show the neighbouring step and then remove the
 * current controller, in the order overview, sessions, graph, graph slide, alerts, alerts expand.
 * Skip on any step but the last, or Next on the last step, ends in finishOnboarding.
 */
package com.spark.halo.sleepsure.ui.main.fragment.history;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.core.Controller;
import com.app.hubert.guide.model.GuidePage;
import com.app.hubert.guide.model.HighLight;
import com.app.hubert.guide.model.RelativeGuide;
import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.BaseFragment;
import com.spark.halo.sleepsure.aplist.AlertHistoryAdapter;
import com.spark.halo.sleepsure.aplist.ViewPagerAdapter;
import com.spark.halo.sleepsure.sleepdata.AlertData;
import com.spark.halo.sleepsure.sleepdata.SleepSession;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.ui.main.fragment.history.view.DateCallback;
import com.spark.halo.sleepsure.utils.DimenUtils;
import com.spark.halo.sleepsure.utils.socket.SocketManager;

import io.realm.RealmList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class HistoryOnboardingFragment extends BaseFragment implements DateCallback {
    private static final String TAG = "c";
    private static Date now = new Date();
    /**
     * Two RecyclerViews on the alerts page, each given a LinearLayoutManager and an
     * AlertHistoryAdapter over the sample lists in bindAlertViews; the alerts steps toggle their
     * visibility against redTextLayout and yellowTextLayout.
     */
    RecyclerView redAlertList;
    RecyclerView yellowAlertList;
    /**
     * Their icons are switched between the less and more drawables by showAlertsGuide and
     * showAlertsExpandGuide, so they match whether the lists are shown.
     */
    ImageButton redMoreButton;
    ImageButton yellowMoreButton;

    //    Adapter
    AlertHistoryAdapter redAlertAdapter;
    AlertHistoryAdapter yellowAlertAdapter;
    /**
     * Kept across onCreateView calls so the layout is inflated once per fragment instance; the
     * guide steps also look up top_menu_ll through it.
     */
    private View rootView;
    private TextView overviewTv;
    private TextView graphsTv;
    private TextView alertsTv;
    /**
     * Two divider layouts whose visibility each step sets from the selected tab: overview gives
     * INVISIBLE and VISIBLE, graphs gives INVISIBLE and INVISIBLE, alerts gives VISIBLE and
     * INVISIBLE.
     */
    private LinearLayout overviewLine;
    private LinearLayout graphsLine;

    private ViewPager viewPager;
    /**
     * The three pager pages, added to the adapter in this order, so indexes 0, 1 and 2 match the
     * values the guide steps pass to setCurrentItem.
     */
    private View overviewPage;
    private View graphsPage;
    private View alertsPage;

    // Overview page
    TextView noData24hTv;
    LinearLayout data24hLayout;
    LinearLayout noSessionsLayout;
    TextView aveHeart24hTv;
    TextView aveSkinTemp24hTv;
    TextView aveSleepActivity24hTv;
    TextView aveSleepPosition24hTv;
    /**
     * The first step shows these collapsed with the more icon and the sessions step shows them
     * expanded with the less icon, so moving back and forth between those two steps flips them.
     */
    LinearLayout hideDataLayout;
    ImageView moreButton;

    // Graph page
    LinearLayout heartRateLayout;

    // Alert page
    LinearLayout alertDayTitleLayout;
    TextView alertsTypeTv;
    LinearLayout redAlertsLayout;
    LinearLayout yellowAlertsLayout;
    LinearLayout redTextLayout;
    LinearLayout yellowTextLayout;

    TextView heartRateRedTv;
    TextView skinTempRedTv;
    TextView sleepPositionRedTv;

    TextView heartRateYellowTv;
    TextView skinTempYellowTv;
    TextView sleepActivityYellowTv;
    TextView sleepPositionYellowTv;
    LinearLayout selectAlertHistoryLayout;

    int pageIndex = 1;

    /**
     * Unmanaged RealmLists, created without a Realm, holding only the sample alerts;
     * bindAlertViews clears them before adding, so a second view creation leaves four entries in
     * each rather than eight.
     */
    RealmList<AlertData> redAlerts = new RealmList<AlertData>();
    RealmList<AlertData> yellowAlerts = new RealmList<AlertData>();
    RealmList<SleepSession> sessions = new RealmList<>();
    /**
     * Used only to parse the sample times; Locale.ENGLISH keeps parsing independent of the device
     * locale, and because ':' separates the fields, a one-digit hour in some sample strings still
     * parses for HH.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
    /**
     * Set in onCreateView and used only by finishOnboarding to store the completion flag; no step
     * can run before onCreateView, so it is assigned by then.
     */
    SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Every call rebinds all fields and restarts the walkthrough at the first step, even when
     * rootView is reused; the cast requires the host activity to be a MainActivity and throws
     * ClassCastException otherwise.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        // MODE_PRIVATE limits the file to this app; code that checks the flag written in
        // finishOnboarding has to open the same file name and use the same key.
        prefs = mainActivity.getApplicationContext().getSharedPreferences("com.spark.halo.sleepsure.MainActivity.SHARE_PRE_STR",
                Context.MODE_PRIVATE);
        
        if (rootView == null) { // Avoid reading the whole layout two times
            rootView = inflater.inflate(R.layout.fragment_history_onboarding, container, false);
        }

        // Remove layout from container if it is already added
        ViewGroup parent = (ViewGroup) rootView.getParent();
        // A reused rootView may still be attached to the previous container, and returning a view
        // that already has a parent makes the framework's addView throw IllegalStateException.
        if (null != parent) {
            parent.removeView(rootView);
        }

        // bindViews inflates new pager pages, so views found on an earlier pass are no longer the
        // ones on screen.
        bindViews(rootView);

        // Starts the walkthrough at the overview step each time the view is created; the stored
        // onboarding flag is not consulted in this class.
        showOverviewGuide();

        return rootView;
    }

    /**
     * Must run after the rootView field is set, because setupPages reads the pager from that field
     * rather than from this parameter.
     */
    protected void bindViews(@NonNull View rootView) {

        overviewTv = rootView.findViewById(R.id.overview_tv);
        graphsTv = rootView.findViewById(R.id.graphs_tv);
        alertsTv = rootView.findViewById(R.id.alerts_tv);

        overviewLine = rootView.findViewById(R.id.line_1);
        graphsLine = rootView.findViewById(R.id.line_2);

        setupPages();
    }

    /**
     * Inflates new page views on each call and hands them to a new ViewPagerAdapter, so after the
     * latest call the page fields refer to the views the pager displays.
     */
    private void setupPages() {
        viewPager = rootView.findViewById(R.id.viewPager);
        ArrayList<View> arrayList = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(mainActivity);

        // Inflating with a null root attaches nothing and ignores the root layout attributes of
        // each page file; the pager receives the views through arrayList.
        overviewPage = inflater.inflate(R.layout.pager_layout_history_overview_onboarding, null);

        graphsPage = inflater.inflate(R.layout.pager_layout_history_graphs_onboarding, null);

        alertsPage = inflater.inflate(R.layout.pager_layout_history_alerts_onboarding, null);

        arrayList.add(overviewPage);
        arrayList.add(graphsPage);
        arrayList.add(alertsPage);

        // The bind methods read overviewPage, graphsPage and alertsPage, so they must come after
        // the inflation above.
        bindOverviewViews();
        bindGraphViews();
        bindAlertViews();

        ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(arrayList);
        viewPager.setAdapter(pagerAdapter);
        // Index 0 is the overview page; the first guide step selects the same index again.
        viewPager.setCurrentItem(0);
    }

    private void bindOverviewViews() {
        noData24hTv = overviewPage.findViewById(R.id.ave_24h_nodata_tv);
        data24hLayout = overviewPage.findViewById(R.id.ave_24h_data_ll);
        noSessionsLayout = overviewPage.findViewById(R.id.no_sessions_ll);
        aveHeart24hTv = overviewPage.findViewById(R.id.ave_heart_24h);
        aveSkinTemp24hTv = overviewPage.findViewById(R.id.ave_skin_temp_24h);
        aveSleepActivity24hTv = overviewPage.findViewById(R.id.ave_sleep_activity_24h);
        aveSleepPosition24hTv = overviewPage.findViewById(R.id.ave_sleep_position_24h);
        hideDataLayout = overviewPage.findViewById(R.id.hide_data_ll);
        moreButton = overviewPage.findViewById(R.id.more_ib);
    }

    private void bindGraphViews() {
//        Graphs page
        heartRateLayout = graphsPage.findViewById(R.id.heart_rate_ll);
    }

    /**
     * Besides looking up the alerts page views, builds four red and four yellow sample AlertData
     * objects from fixed strings and attaches each list to its RecyclerView through an
     * AlertHistoryAdapter, passing this fragment as the DateCallback.
     */
    private void bindAlertViews() {
//        Alerts page
        alertDayTitleLayout = alertsPage.findViewById(R.id.alert_day_title_layout);
        alertsTypeTv = alertsPage.findViewById(R.id.alerts_type_tv);
        redAlertsLayout = alertsPage.findViewById(R.id.red_alerts_ll);
        yellowAlertsLayout = alertsPage.findViewById(R.id.yellow_alerts_ll);
        redTextLayout = alertsPage.findViewById(R.id.red_text_ll);
        yellowTextLayout = alertsPage.findViewById(R.id.yellow_text_ll);

        heartRateRedTv = alertsPage.findViewById(R.id.heart_rate_red_tv);
        skinTempRedTv = alertsPage.findViewById(R.id.skin_temp_red_tv);
        sleepPositionRedTv = alertsPage.findViewById(R.id.sleep_position_red_tv);

        heartRateYellowTv = alertsPage.findViewById(R.id.heart_rate_yellow_tv);
        skinTempYellowTv = alertsPage.findViewById(R.id.skin_temp_yellow_tv);
        sleepActivityYellowTv = alertsPage.findViewById(R.id.sleep_activity_yellow_tv);
        sleepPositionYellowTv = alertsPage.findViewById(R.id.sleep_position_yellow_tv);
        selectAlertHistoryLayout = alertsPage.findViewById(R.id.select_alrm_history_ll);

        redAlertList = alertsPage.findViewById(R.id.recyclerview_red_alert);
        yellowAlertList = alertsPage.findViewById(R.id.recyclerview_yellow_alert);
        redMoreButton = alertsPage.findViewById(R.id.more_ib_red);
        yellowMoreButton = alertsPage.findViewById(R.id.more_ib_yellow);

        AlertData redAlert1 = new AlertData();
        AlertData redAlert2 = new AlertData();
        AlertData redAlert3 = new AlertData();
        AlertData redAlert4 = new AlertData();

        // A ParseException ends this block early and leaves the later alerts without their
        // remaining fields, but all four objects are still added to redAlerts below.
        try {
            redAlert1.realmSet$alertType(AlertData.TYPE_SKIN_TEMP_HIGH);
            redAlert1.realmSet$createdTime(dateFormat.parse("2020-05-04 04:12"));
            redAlert1.realmSet$color(AlertData.AlertColor.Red.toString());
            redAlert1.realmSet$alertData("101");

            redAlert2.realmSet$alertType(AlertData.TYPE_POSITIONG_STOMACH);
            redAlert2.realmSet$createdTime(dateFormat.parse("2020-05-18 3:59"));
            redAlert2.realmSet$color(AlertData.AlertColor.Red.toString());
            redAlert2.realmSet$alertData("58");

            redAlert3.realmSet$alertType(AlertData.TYPE_SKIN_TEMP_HIGH);
            redAlert3.realmSet$createdTime(dateFormat.parse("2020-06-01 5:31"));
            redAlert3.realmSet$color(AlertData.AlertColor.Red.toString());
            redAlert3.realmSet$alertData("99");

            redAlert4.realmSet$alertType(AlertData.TYPE_POSITIONG_STOMACH);
            redAlert4.realmSet$createdTime(dateFormat.parse("2020-08-23 23:29"));
            redAlert4.realmSet$color(AlertData.AlertColor.Red.toString());
            redAlert4.realmSet$alertData("58");
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Clearing first keeps repeated calls from growing the list, since onCreateView reaches
        // this method each time the view is created.
        redAlerts.clear();
        redAlerts.add(redAlert1);
        redAlerts.add(redAlert2);
        redAlerts.add(redAlert3);
        redAlerts.add(redAlert4);


        // The third argument is 0 here and 1 for the yellow adapter; both adapters get this
        // fragment as their DateCallback.
        redAlertAdapter = new AlertHistoryAdapter(mainActivity, redAlerts, 0, this);
        LinearLayoutManager redLayoutManager = new LinearLayoutManager(mainActivity);
        redAlertList.setLayoutManager(redLayoutManager);
        redAlertList.setAdapter(redAlertAdapter);

        // Built the same way as the red set, with Yellow as the color string, other alert types
        // and the same time strings.
        AlertData yellowAlert1 = new AlertData();
        AlertData yellowAlert2 = new AlertData();
        AlertData yellowAlert3 = new AlertData();
        AlertData yellowAlert4 = new AlertData();

        try {
            yellowAlert1.realmSet$alertType(AlertData.TYPE_SKIN_TEMP_LOW);
            yellowAlert1.realmSet$createdTime(dateFormat.parse("2020-05-04 04:12"));
            yellowAlert1.realmSet$color(AlertData.AlertColor.Yellow.toString());
            yellowAlert1.realmSet$alertData("84");

            yellowAlert2.realmSet$alertType(AlertData.TYPE_ACTIVE);
            yellowAlert2.realmSet$createdTime(dateFormat.parse("2020-05-18 3:59"));
            yellowAlert2.realmSet$color(AlertData.AlertColor.Yellow.toString());
            yellowAlert2.realmSet$alertData("58");

            yellowAlert3.realmSet$alertType(AlertData.TYPE_SKIN_TEMP_LOW);
            yellowAlert3.realmSet$createdTime(dateFormat.parse("2020-06-01 5:31"));
            yellowAlert3.realmSet$color(AlertData.AlertColor.Yellow.toString());
            yellowAlert3.realmSet$alertData("84");

            yellowAlert4.realmSet$alertType(AlertData.TYPE_ACTIVE);
            yellowAlert4.realmSet$createdTime(dateFormat.parse("2020-08-23 23:29"));
            yellowAlert4.realmSet$color(AlertData.AlertColor.Yellow.toString());
            yellowAlert4.realmSet$alertData("58");
        } catch (ParseException e) {
            e.printStackTrace();
        }

        yellowAlerts.clear();
        yellowAlerts.add(yellowAlert1);
        yellowAlerts.add(yellowAlert2);
        yellowAlerts.add(yellowAlert3);
        yellowAlerts.add(yellowAlert4);

        yellowAlertAdapter = new AlertHistoryAdapter(mainActivity, yellowAlerts, 1, this);
        LinearLayoutManager yellowLayoutManager = new LinearLayoutManager(mainActivity);
        yellowAlertList.setLayoutManager(yellowLayoutManager);
        yellowAlertList.setAdapter(yellowAlertAdapter);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Passes null as the history sync listener on each pause; no listener is registered anywhere
     * in this class.
     */
    @Override
    public void onPause() {
        super.onPause();
        SocketManager.setHistorySyncListener(null);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Required by DateCallback, which this fragment hands to both alert adapters; the sample lists
     * do not react to date changes, so the body is empty.
     */
    @Override
    public void onDateChanged(boolean isBefore, Date date) {
    }

    /**
     * First step, also reached by Back from the sessions step; it resets the tab, the pager page
     * and the collapsed session state, which undoes the expansion that the sessions step applied.
     */
    private void showOverviewGuide() {

        overviewLine.setVisibility(View.INVISIBLE);
        graphsLine.setVisibility(View.VISIBLE);

        viewPager.setCurrentItem(0);
        // The selected tab gets the thumb drawable and the other two have their backgrounds
        // cleared; each step repeats this for its own tab.
        overviewTv.setBackgroundResource(R.drawable.seekbar_thumb_history_title_new);
        graphsTv.setBackground(null);
        alertsTv.setBackground(null);

        hideDataLayout.setVisibility(View.GONE);
        moreButton.setImageResource(R.drawable.more_icon_gray);

        // Every step builds a new NewbieGuide with the same label. alwaysShow(true) makes the
        // library show it however often that label has been shown, and
        // setEverywhereCancelable(false) stops a tap outside the highlights from dismissing it, so
        // the overlay buttons are the only way on.
        NewbieGuide.with(mainActivity).setLabel("guide1").alwaysShow(true)
                .addGuidePage(GuidePage.newInstance()
                        .setLayoutRes(R.layout.view_guide_bottom)
                        .setEverywhereCancelable(false)
                        .addHighLight(rootView.findViewById(R.id.top_menu_ll), HighLight.Shape.ROUND_RECTANGLE, DimenUtils.dpToPx(mainActivity, 8.0F), 0, new RelativeGuide(R.layout.view_guide_monitoring_5, Gravity.BOTTOM, DimenUtils.dpToPx(mainActivity, 6.0F)) {
                            // offsetMargin serves only as a hook that receives the inflated
                            // RelativeGuide view so the tip text can be set; marginInfo is left
                            // unchanged.
                            @Override
                            protected void offsetMargin(MarginInfo marginInfo, ViewGroup viewGroup, View view) {
                                TextView tip = (TextView) view.findViewById(R.id.textView);
                                tip.setText(R.string.Welcome_to_history_screens);
                            }
                        })
                        .setOnLayoutInflatedListener((view, controller) -> bindOverviewGuideButtons(view, controller))
                )
                .show();
    }

    /**
     * Runs when the guide layout is inflated; the controller it receives belongs to this step, so
     * the click handlers remove exactly this overlay.
     */
    private void bindOverviewGuideButtons(View view, Controller controller) {
        TextView backtv = (TextView) view
                .findViewById(R.id.onboarding_back_tv);
        TextView skiptv = (TextView) view
                .findViewById(R.id.onboarding_skip_tv);
        TextView nexttv = (TextView) view
                .findViewById(R.id.onboarding_next_tv);
        // Back is hidden on the first step; INVISIBLE rather than GONE keeps its space in the
        // layout.
        backtv.setVisibility(View.INVISIBLE);

        skiptv.setOnClickListener(v -> skipOverviewGuide(controller, v));
        nexttv.setOnClickListener(v -> nextOverviewGuide(controller, v));
    }

    private void skipOverviewGuide(Controller controller, View v) {
        finishOnboarding(controller);
    }

    /**
     * The next overlay is shown before controller.remove() takes this one down; every Next and
     * Back handler below uses the same order.
     */
    private void nextOverviewGuide(Controller controller, View v) {
        showSessionsGuide();
        controller.remove();
    }

    /**
     * Second step: same tab and page as the first, but it expands the session details and
     * highlights the sessions area, the top menu, the more button and no_ll, with the tip anchored
     * below no_ll.
     */
    private void showSessionsGuide() {
        overviewLine.setVisibility(View.INVISIBLE);
        graphsLine.setVisibility(View.VISIBLE);

        viewPager.setCurrentItem(0);
        overviewTv.setBackgroundResource(R.drawable.seekbar_thumb_history_title_new);
        graphsTv.setBackground(null);
        alertsTv.setBackground(null);


        hideDataLayout.setVisibility(View.VISIBLE);
        moreButton.setImageResource(R.drawable.less_icon_gray);

        NewbieGuide.with(mainActivity).setLabel("guide1").alwaysShow(true)
                .addGuidePage(GuidePage.newInstance()
                        .setLayoutRes(R.layout.view_guide_bottom)
                        .setEverywhereCancelable(false)
                        .addHighLight(overviewPage.findViewById(R.id.sessions_ll), HighLight.Shape.ROUND_RECTANGLE, DimenUtils.dpToPx(mainActivity, 8.0F), 0, null)
                        .addHighLight(rootView.findViewById(R.id.top_menu_ll), HighLight.Shape.ROUND_RECTANGLE, DimenUtils.dpToPx(mainActivity, 8.0F), 0, null)
                        .addHighLight(overviewPage.findViewById(R.id.more_ib), HighLight.Shape.CIRCLE)
                        .addHighLight(overviewPage.findViewById(R.id.no_ll), HighLight.Shape.RECTANGLE,
                                new RelativeGuide(R.layout.view_guide_monitoring_5, Gravity.BOTTOM, DimenUtils.dpToPx(mainActivity, 6.0F)) {
                                    @Override
                                    protected void offsetMargin(MarginInfo marginInfo, ViewGroup viewGroup, View view) {
                                        TextView tip = (TextView) view.findViewById(R.id.textView);
                                        tip.setText(R.string.Each_sleep_session_can_be_expanded);

                                    }
                                }
                        )
                        .setOnLayoutInflatedListener((view, controller) -> bindSessionsGuideButtons(view, controller))
                )
                .show();
    }

    /**
     * Unlike on the first step, Back stays visible here and returns to the overview step, which
     * collapses the details again.
     */
    private void bindSessionsGuideButtons(View view, Controller controller) {
        TextView backtv = (TextView) view
                .findViewById(R.id.onboarding_back_tv);
        TextView skiptv = (TextView) view
                .findViewById(R.id.onboarding_skip_tv);
        TextView nexttv = (TextView) view
                .findViewById(R.id.onboarding_next_tv);

        backtv.setOnClickListener(v -> backSessionsGuide(controller, v));
        skiptv.setOnClickListener(v -> skipSessionsGuide(controller, v));
        nexttv.setOnClickListener(v -> nextSessionsGuide(controller, v));
    }

    private void backSessionsGuide(Controller controller, View v) {
        showOverviewGuide();
        controller.remove();
    }

    private void skipSessionsGuide(Controller controller, View v) {
        finishOnboarding(controller);
    }

    private void nextSessionsGuide(Controller controller, View v) {
        showGraphGuide();
        controller.remove();
    }

    /**
     * Third step: switches to pager page 1 and the graphs tab, hides both divider lines and
     * highlights the heart rate area, with a tip below it, plus the top menu. The session details
     * expanded by the previous step stay expanded on the overview page, which is off screen.
     */
    private void showGraphGuide() {
        overviewLine.setVisibility(View.INVISIBLE);
        graphsLine.setVisibility(View.INVISIBLE);

        viewPager.setCurrentItem(1);
        overviewTv.setBackground(null);
        graphsTv.setBackgroundResource(R.drawable.seekbar_thumb_history_title_new);
        alertsTv.setBackground(null);

        NewbieGuide.with(mainActivity).setLabel("guide1").alwaysShow(true)
                .addGuidePage(GuidePage.newInstance()
                        .setLayoutRes(R.layout.view_guide_bottom)
                        .setEverywhereCancelable(false)
                        .addHighLight(graphsPage.findViewById(R.id.heart_rate_ll), HighLight.Shape.RECTANGLE, DimenUtils.dpToPx(mainActivity, 8.0F), 0,
                                new RelativeGuide(R.layout.view_guide_monitoring_5, Gravity.BOTTOM, DimenUtils.dpToPx(mainActivity, 6.0F)) {
                                    @Override
                                    protected void offsetMargin(MarginInfo marginInfo, ViewGroup viewGroup, View view) {
                                        TextView tip = (TextView) view.findViewById(R.id.textView);
                                        tip.setText(R.string.Click_on_the_arrow_for_more_detailed);

                                    }
                                }
                        )
                        .addHighLight(rootView.findViewById(R.id.top_menu_ll), HighLight.Shape.ROUND_RECTANGLE, DimenUtils.dpToPx(mainActivity, 8.0F), 0, null)
                        .setOnLayoutInflatedListener((view, controller) -> bindGraphGuideButtons(view, controller))
                )
                .show();
    }

    private void bindGraphGuideButtons(View view, Controller controller) {
        TextView backtv = (TextView) view
                .findViewById(R.id.onboarding_back_tv);
        TextView skiptv = (TextView) view
                .findViewById(R.id.onboarding_skip_tv);
        TextView nexttv = (TextView) view
                .findViewById(R.id.onboarding_next_tv);

        backtv.setOnClickListener(v -> backGraphGuide(controller, v));
        skiptv.setOnClickListener(v -> skipGraphGuide(controller, v));
        nexttv.setOnClickListener(v -> nextGraphGuide(controller, v));
    }

    private void backGraphGuide(Controller controller, View v) {
        showSessionsGuide();
        controller.remove();
    }

    private void skipGraphGuide(Controller controller, View v) {
        finishOnboarding(controller);
    }

    private void nextGraphGuide(Controller controller, View v) {
        showGraphSlideGuide();
        controller.remove();
    }

    /**
     * Fourth step: same page, tab and highlights as the graph step; it differs only in the tip
     * text and in Back leading to showGraphGuide.
     */
    private void showGraphSlideGuide() {
        overviewLine.setVisibility(View.INVISIBLE);
        graphsLine.setVisibility(View.INVISIBLE);

        viewPager.setCurrentItem(1);
        overviewTv.setBackground(null);
        graphsTv.setBackgroundResource(R.drawable.seekbar_thumb_history_title_new);
        alertsTv.setBackground(null);

        NewbieGuide.with(mainActivity).setLabel("guide1").alwaysShow(true)
                .addGuidePage(GuidePage.newInstance()
                        .setLayoutRes(R.layout.view_guide_bottom)
                        .setEverywhereCancelable(false)
                        .addHighLight(graphsPage.findViewById(R.id.heart_rate_ll), HighLight.Shape.RECTANGLE, DimenUtils.dpToPx(mainActivity, 8.0F), 0,
                                new RelativeGuide(R.layout.view_guide_monitoring_5, Gravity.BOTTOM, DimenUtils.dpToPx(mainActivity, 6.0F)) {
                                    @Override
                                    protected void offsetMargin(MarginInfo marginInfo, ViewGroup viewGroup, View view) {
                                        TextView tip = (TextView) view.findViewById(R.id.textView);
                                        tip.setText(R.string.Slide_left_or_right_in_the_graph_area_to_move);

                                    }
                                }
                        )
                        .addHighLight(rootView.findViewById(R.id.top_menu_ll), HighLight.Shape.ROUND_RECTANGLE, DimenUtils.dpToPx(mainActivity, 8.0F), 0, null)
                        .setOnLayoutInflatedListener((view, controller) -> bindGraphSlideGuideButtons(view, controller))
                )
                .show();
    }

    private void bindGraphSlideGuideButtons(View view, Controller controller) {
        TextView backtv = (TextView) view
                .findViewById(R.id.onboarding_back_tv);
        TextView skiptv = (TextView) view
                .findViewById(R.id.onboarding_skip_tv);
        TextView nexttv = (TextView) view
                .findViewById(R.id.onboarding_next_tv);

        backtv.setOnClickListener(v -> backGraphSlideGuide(controller, v));
        skiptv.setOnClickListener(v -> skipGraphSlideGuide(controller, v));
        nexttv.setOnClickListener(v -> nextGraphSlideGuide(controller, v));
    }

    private void backGraphSlideGuide(Controller controller, View v) {
        showGraphGuide();
        controller.remove();
    }

    private void skipGraphSlideGuide(Controller controller, View v) {
        finishOnboarding(controller);
    }

    private void nextGraphSlideGuide(Controller controller, View v) {
        showAlertsGuide();
        controller.remove();
    }

    /**
     * Fifth step: selects pager page 2 and the alerts tab, and expands both alert groups by
     * showing their lists, hiding their text layouts and using the less icons. It is reached by
     * Next from the graph slide step or by Back from the last step, which collapses them.
     */
    private void showAlertsGuide() {
        overviewLine.setVisibility(View.VISIBLE);
        graphsLine.setVisibility(View.INVISIBLE);

        viewPager.setCurrentItem(2);
        overviewTv.setBackground(null);
        graphsTv.setBackground(null);
        alertsTv.setBackgroundResource(R.drawable.seekbar_thumb_history_title_new);

        redTextLayout.setVisibility(View.GONE);
        redAlertList.setVisibility(View.VISIBLE);
        redMoreButton.setImageResource(R.drawable.less_icon_red);

        yellowTextLayout.setVisibility(View.GONE);
        yellowAlertList.setVisibility(View.VISIBLE);
        yellowMoreButton.setImageResource(R.drawable.less_icon_yellow);

        // This page uses view_guide_monitoring_1 as its own layout and has no RelativeGuide, so
        // its text is set in bindAlertsGuideButtons instead of in an offsetMargin hook.
        NewbieGuide.with(mainActivity).setLabel("guide1").alwaysShow(true)
                .addGuidePage(GuidePage.newInstance()
                        .setLayoutRes(R.layout.view_guide_monitoring_1)
                        .setEverywhereCancelable(false)
                        .addHighLight(alertsPage.findViewById(R.id.alert_day_title_layout), HighLight.Shape.ROUND_RECTANGLE, DimenUtils.dpToPx(mainActivity, 12.0F), 0, null)
                        .addHighLight(alertsPage.findViewById(R.id.select_alrm_history_ll), HighLight.Shape.ROUND_RECTANGLE, DimenUtils.dpToPx(mainActivity, 12.0F), 0, null)
                        .addHighLight(rootView.findViewById(R.id.top_menu_ll), HighLight.Shape.ROUND_RECTANGLE, DimenUtils.dpToPx(mainActivity, 8.0F), 0, null)
                        .setOnLayoutInflatedListener((view, controller) -> bindAlertsGuideButtons(view, controller))
                )
                .show();
    }

    private void bindAlertsGuideButtons(View view, Controller controller) {
        TextView description = (TextView) view.findViewById(R.id.textView);
        description.setText(R.string.This_screen_groups_alerts_by_color_You_can_filter_by_date);

        TextView backtv = (TextView) view
                .findViewById(R.id.onboarding_back_tv);
        TextView skiptv = (TextView) view
                .findViewById(R.id.onboarding_skip_tv);
        TextView nexttv = (TextView) view
                .findViewById(R.id.onboarding_next_tv);

        backtv.setOnClickListener(v -> backAlertsGuide(controller, v));
        skiptv.setOnClickListener(v -> skipAlertsGuide(controller, v));
        nexttv.setOnClickListener(v -> nextAlertsGuide(controller, v));
    }

    private void backAlertsGuide(Controller controller, View v) {
        showGraphSlideGuide();
        controller.remove();
    }

    private void skipAlertsGuide(Controller controller, View v) {
        finishOnboarding(controller);
    }

    private void nextAlertsGuide(Controller controller, View v) {
        showAlertsExpandGuide();
        controller.remove();
    }

    /**
     * Last step: relies on the alerts page and tab chosen by showAlertsGuide, the only step that
     * leads here, and only collapses both groups. It highlights the top menu, both group rows and
     * both more buttons, and Gravity.TOP places the tip above the red row.
     */
    private void showAlertsExpandGuide() {

        redTextLayout.setVisibility(View.VISIBLE);
        redAlertList.setVisibility(View.GONE);
        redMoreButton.setImageResource(R.drawable.more_icon_red);

        yellowTextLayout.setVisibility(View.VISIBLE);
        yellowAlertList.setVisibility(View.GONE);
        yellowMoreButton.setImageResource(R.drawable.more_icon_yellow);

        NewbieGuide.with(mainActivity).setLabel("guide1").alwaysShow(true)
                .addGuidePage(GuidePage.newInstance()
                        .setLayoutRes(R.layout.view_guide_bottom)
                        .setEverywhereCancelable(false)
                        .addHighLight(rootView.findViewById(R.id.top_menu_ll), HighLight.Shape.ROUND_RECTANGLE, DimenUtils.dpToPx(mainActivity, 8.0F), 0, null)
                        .addHighLight(alertsPage.findViewById(R.id.red_ll), HighLight.Shape.ROUND_RECTANGLE, DimenUtils.dpToPx(mainActivity, 8.0F), 0,
                                new RelativeGuide(R.layout.view_guide_monitoring_2, Gravity.TOP, DimenUtils.dpToPx(mainActivity, 6.0F)) {
                                    @Override
                                    protected void offsetMargin(MarginInfo marginInfo, ViewGroup viewGroup, View view) {
                                        TextView tip = (TextView) view.findViewById(R.id.textView);
                                        tip.setText(R.string.Each_type_of_alert_can_be_expanded);

                                    }
                                }
                        )
                        .addHighLight(alertsPage.findViewById(R.id.more_ib_red), HighLight.Shape.CIRCLE)
                        .addHighLight(alertsPage.findViewById(R.id.yellow_ll), HighLight.Shape.ROUND_RECTANGLE, DimenUtils.dpToPx(mainActivity, 8.0F), 0, null)
                        .addHighLight(alertsPage.findViewById(R.id.more_ib_yellow), HighLight.Shape.CIRCLE)
                        .setOnLayoutInflatedListener((view, controller) -> bindAlertsExpandGuideButtons(view, controller))
                )
                .show();
    }

    private void bindAlertsExpandGuideButtons(View view, Controller controller) {
        TextView backtv = (TextView) view
                .findViewById(R.id.onboarding_back_tv);
        TextView skiptv = (TextView) view
                .findViewById(R.id.onboarding_skip_tv);
        TextView nexttv = (TextView) view
                .findViewById(R.id.onboarding_next_tv);

        // On the last step Skip is hidden and gets no listener, and Next is relabelled and
        // finishes the walkthrough instead of advancing.
        skiptv.setVisibility(View.INVISIBLE);
        nexttv.setText(R.string.Lets_Go);
        backtv.setOnClickListener(v -> backAlertsExpandGuide(controller, v));
        nexttv.setOnClickListener(v -> finishOnboardingClick(controller, v));
    }

    /**
     * Returns to the alerts step, which expands both groups again.
     */
    private void backAlertsExpandGuide(Controller controller, View v) {
        showAlertsGuide();
        controller.remove();
    }

    private void finishOnboardingClick(Controller controller, View v) {
        finishOnboarding(controller);
    }

    /**
     * Shared end point for Skip and the last Next. apply() writes the flag asynchronously, then
     * the activity's showHistoryFragment is called, and the overlay is removed last.
     */
    private void finishOnboarding(Controller controller) {
        prefs.edit().putBoolean("com.spark.halo.sleepsure.PREF_ONBOARDING_HISTORY", true).apply();
        mainActivity.showHistoryFragment();
        controller.remove();
    }
}

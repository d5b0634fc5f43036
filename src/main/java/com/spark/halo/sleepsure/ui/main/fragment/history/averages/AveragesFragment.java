/*
 * Shows sleep averages on three swipeable pages (today, three days, month) and exports the stored
 * history as a CSV file to share. onCreateView stores the hosting MainActivity, reuses a cached
 * root view and calls initViews, which builds the ViewPager. Building the pager inflates the three
 * pages, looks up their views and then fills the today page through computeAverages from the
 * shared MyApplication.deviceList records. onClick and onPageSelected apply the same tab
 * highlighting, so tapping a tab label and swiping leave the header in the same state. The share
 * button runs the CSV export on a worker thread and hands the file to a system chooser back on the
 * UI thread.
 */
package com.spark.halo.sleepsure.ui.main.fragment.history.averages;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.MyApplication;
import com.spark.halo.sleepsure.aplist.ViewPagerAdapter;
import com.spark.halo.sleepsure.bean.HistoryDataPoint;
import com.spark.halo.sleepsure.bean.SleepHistoryData;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.ui.dialog.LoadingDialog;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.utils.CsvExporter;
import com.spark.halo.sleepsure.utils.DateUtils2;
import com.spark.halo.sleepsure.utils.FileUtils;
import com.spark.halo.sleepsure.utils.ToastUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 均值界面
 */
public class AveragesFragment extends Fragment implements OnClickListener, OnPageChangeListener {
    private static final String TAG = "a";

    /**
     * Set in onCreateView before any view setup, because initViewPager inflates pages through it
     * and the share path uses it as the Context; getActivity() must return a MainActivity or the
     * cast throws.
     */
    MainActivity mainActivity;


    /**
     * Inflated once and kept across view re-creation, so later onCreateView calls return this same
     * tree instead of inflating a new one.
     */
    private View rootView;
    private TextView todayTv;
    private TextView days3Tv;
    private TextView monthTv;
    /**
     * Separator views shown or hidden according to the selected tab; each tab shows a different
     * combination of the two (see onPageSelected).
     */
    private LinearLayout line1;
    private LinearLayout line2;
    private ViewPager viewPager;

    /**
     * Page roots inflated in initViewPager; the ViewPager index of each (0, 1, 2) is fixed by the
     * order they are added to the adapter list.
     */
    private View todayPage;
    private View days3Page;
    private View monthPage;

    //今天的数值
    private TextView todayHrsTotalTv, todayHrsLightTv, todayHrsDeepTv;
    private TextView todayBpmAvgTv, todayBpmTotalTv, todayBpmHighTv;
    private TextView todayPositionBackTv, todayPositionStomachTv;

    //3天的数值
    private TextView days3HrsTotalTv1, days3HrsTotalTv2, days3HrsTotalTv3;
    private TextView days3HrsDeepTv1, days3HrsDeepTv2, days3HrsDeepTv3;
    private TextView days3HrsLightTv1, days3HrsLightTv2, days3HrsLightTv3;

    private TextView days3BpmAvgTv1, days3BpmAvgTv2, days3BpmAvgTv3;
    private TextView days3BpmHighTv1, days3BpmHighTv2, days3BpmHighTv3;
    private TextView days3BpmLowTv1, days3BpmLowTv2, days3BpmLowTv3;

    private TextView days3PositionBackTv1, days3PositionBackTv2, days3PositionBackTv3;
    private TextView days3PositionStomachTv1, days3PositionStomachTv2, days3PositionStomachTv3;
    /**
     * Each "more" button toggles one pair of layouts: a row of labels and a row of values that are
     * shown or hidden together.
     */
    private ImageButton days3HrsMoreIb, days3BpmMoreIb;
    private LinearLayout days3HrsDeepLightTvLl, days3HrsDeepLightDataLl,
            days3BpmHighLowDataLl, days3BpmHighLowTvLl;

    /**
     * Expansion state of the three-day sections; both start false, so the first tap on a "more"
     * button expands its section.
     */
    boolean days3HrsExpanded, days3BpmExpanded;
    //月份的数值
    private TextView monthHrsTotalTv7, monthHrsTotalTv14, monthHrsTotalTv21;
    private TextView monthHrsDeepTv7, monthHrsDeepTv14, monthHrsDeepTv21;
    private TextView monthHrsLightTv7, monthHrsLightTv14, monthHrsLightTv21;

    private TextView monthBpmAvgTv7, monthBpmAvgTv21, monthBpmAvgTv14;
    private TextView monthBpmHighTv7, monthBpmHighTv14, monthBpmHighTv21;
    private TextView monthBpmLowTv7, monthBpmLowTv14, monthBpmLowTv21;

    private TextView monthPositionBackTv7, monthPositionBackTv21, monthPositionBackTv14;
    private TextView monthPositionStomachTv7, monthPositionStomachTv14, monthPositionStomachTv21;
    private ImageButton monthHrsMoreIb, monthBpmMoreIb;
    private LinearLayout monthHrsDeepLightTvLl, monthHrsDeepLightDataLl,
            monthBpmHighLowDataLl, monthBpmHighLowTvLl;


    /**
     * Expansion state of the month sections, toggled the same way as the three-day flags.
     */
    boolean monthHrsExpanded, monthBpmExpanded;

    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Captured before initViews runs, since initViewPager and the today-page computation
        // depend on it.
        mainActivity = (MainActivity) getActivity();
        // The cached root is inflated only on the first call; attachToRoot is false because the
        // fragment manager attaches the returned view itself.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_averages, container, false);
        }
        // A view can have only one parent, so a cached root still attached to an old container
        // must be removed first; otherwise adding it again throws IllegalStateException.
        ViewGroup p = (ViewGroup) rootView.getParent();
        if (p != null) {
            p.removeView(rootView);
        }
        // Runs on every onCreateView, so pages are re-inflated and today's numbers are recomputed
        // each time the view is created.
        initViews(rootView);
        return rootView;
    }

    /**
     * Wires the header controls; the tab labels and the share button all route to this fragment's
     * onClick.
     */
    protected void initViews(View rootView) {

        todayTv = (TextView) rootView.findViewById(R.id.today_tv);
        days3Tv = (TextView) rootView.findViewById(R.id.days_3_tv);
        monthTv = (TextView) rootView.findViewById(R.id.month_tv);

        line1 = (LinearLayout) rootView.findViewById(R.id.line_1);
        line2 = (LinearLayout) rootView.findViewById(R.id.line_2);


        // Must run before the click listeners matter, because the tab cases in onClick move
        // viewPager, which is assigned here.
        initViewPager(rootView);

        // No field is kept for the share button; onClick recognises it by its id.
        rootView.findViewById(R.id.share_ib).setOnClickListener(this);


        todayTv.setOnClickListener(this);
        days3Tv.setOnClickListener(this);
        monthTv.setOnClickListener(this);
    }


    //初始化Viewpager
    private void initViewPager(View view) {
        // Pages are inflated with a null parent, so the ViewPagerAdapter is responsible for
        // attaching them to the pager.
        viewPager = (ViewPager) view.findViewById(R.id.viewPager); // 页卡内容
        ArrayList<View> list_views = new ArrayList<>();// 将要分页显示的View装入数组中
        LayoutInflater mLi = LayoutInflater.from(mainActivity);

        // Inflated from the activity's inflater, which is why mainActivity must already be set.
        todayPage = mLi.inflate(R.layout.pager_layout_averages_today, null);
        days3Page = mLi.inflate(R.layout.pager_layout_averages_3days, null);
        monthPage = mLi.inflate(R.layout.pager_layout_averages_month, null);


        // List position becomes the page index: 0 today, 1 three days, 2 month, matching the
        // indexes used in onClick and onPageSelected.
        list_views.add(todayPage);   //今天
        list_views.add(days3Page);   // 3天
        list_views.add(monthPage);    //每月

        //初始化均值布局
        initTodayViews();
        initDays3Views();
        initMonthViews();


        // The pager starts on page 0 and this fragment receives page changes so the header follows
        // swipes.
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(list_views);
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(this);

    }

    /**
     * Looks up the today page's result views, then fills them at once; computeAverages writes into
     * these fields, so the lookups must come first.
     */
    private void initTodayViews() {

        todayHrsTotalTv = todayPage.findViewById(R.id.today_hrs_total_tv);
        todayHrsLightTv = todayPage.findViewById(R.id.today_hrs_light_tv);
        todayHrsDeepTv = todayPage.findViewById(R.id.today_hrs_deep_tv);

        todayBpmAvgTv = todayPage.findViewById(R.id.today_bpm_avg_tv);
        todayBpmTotalTv = todayPage.findViewById(R.id.today_bpm_total_tv);
        todayBpmHighTv = todayPage.findViewById(R.id.today_bpm_high_tv);

        todayPositionBackTv = todayPage.findViewById(R.id.today_position_back_tv);
        todayPositionStomachTv = todayPage.findViewById(R.id.today_position_stomach_tv);

        // Called here rather than in a later lifecycle method, so today's values are computed when
        // the page is built, from whatever MyApplication.deviceList holds at that moment.
        computeAverages();
    }

    //计算均值
    public void computeAverages() {
        // Collects every record in MyApplication.deviceList whose start time, taken as epoch
        // milliseconds, DateUtils2.isToday accepts; an empty or unmatched list leaves all totals
        // at zero.
        ArrayList<SleepHistoryData> todayHistroyList = new ArrayList<>();
        //得到历史数据列表
        for (int k = 0; k < MyApplication.deviceList.size(); k++) {
            SleepHistoryData historyDataBean = MyApplication.deviceList.get(k);
            Log.e(TAG, "历史数据 historyDataBean:" + historyDataBean.toString());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Log.e(TAG, "历史数据日期：" + sdf.format(new Date(historyDataBean.getStartTime())));
            // The date formatter above is used only for the log line; selection depends solely on
            // DateUtils2.isToday.
            if (DateUtils2.isToday(new Date(historyDataBean.getStartTime()))) {
                todayHistroyList.add(historyDataBean);
            }
        }

        Log.e(TAG, "当天历史数据 todayHistroyList:" + todayHistroyList.toString());
        // Sleep durations are summed across all of today's records, not averaged, so two records
        // of 200 and 150 give 350.
        int deep_sleep_time_total = 0;
        int light_sleep_time_total = 0;

        int bpmMax = 0;
        // 1000 is a sentinel above any expected heart rate so the first data point always becomes
        // the minimum; it is reset to 0 below if no points were seen.
        int bpmMin = 1000;
        int bpmTotal = 0;
        int bpmCount = 0;

        //体位
        int positionBack = 0;
        int positionStomach = 0;

        //统计当天的数据
        SleepHistoryData sleepHistoryData;
        // Every data point of every record counts once toward the heart-rate total, minimum,
        // maximum and position tallies.
        for (int i = 0; i < todayHistroyList.size(); i++) {

            sleepHistoryData = todayHistroyList.get(i);

            light_sleep_time_total += sleepHistoryData.getLightSleepTime();
            deep_sleep_time_total += sleepHistoryData.getDeepSleepTime();



            // Heart rate and sleep position come from the per-point samples, while the sleep
            // durations come from the record-level fields.
            ArrayList<HistoryDataPoint> dataPoints = sleepHistoryData.getDataPoints();
            for (int j = 0; j < dataPoints.size(); j++) {
                HistoryDataPoint historyDataPoint1 = dataPoints.get(j);
                int heartRate = historyDataPoint1.getHeart();
                bpmTotal += heartRate;
                if (heartRate < bpmMin) {
                    bpmMin = heartRate;
                }
                if (heartRate > bpmMax) {
                    bpmMax = heartRate;
                }
                bpmCount++;


                //体位
                if (historyDataPoint1.getSleepPosition() == 0) {
                    // Position code 0 counts as back; every other code, whatever its value, counts
                    // as stomach.
                    positionBack++;
                } else {
                    positionStomach++;
                }

            }


        }
        Logger.verbose(TAG, "back count:" + positionBack);
        Logger.verbose(TAG, "stomach count:" + positionStomach);

        // Still 1000 means no data points were found, so the minimum is shown as 0 rather than the
        // sentinel.
        if (bpmMin == 1000) {
            bpmMin = 0;
        }
        //更新到UI
        DecimalFormat df = new DecimalFormat("0");
        // Durations are turned into text by splitting on 60: the quotient, a dot, then the
        // remainder, so 125 shows as 2.5 and 65 shows as 1.5.
        int hrs_total_today = light_sleep_time_total + deep_sleep_time_total;

        todayHrsTotalTv.setText(hrs_total_today / 60 + "." + hrs_total_today % 60);  //睡眠总时长
        todayHrsLightTv.setText(light_sleep_time_total / 60 + "." + light_sleep_time_total % 60);  //浅睡时长
        todayHrsDeepTv.setText(deep_sleep_time_total / 60 + "." + deep_sleep_time_total % 60);  //深睡时长

        // Avoids division by zero when there are no points; bpmTotal is then 0, so the average
        // shows 0. Integer division truncates, so 70 and 71 average to 70.
        if (bpmCount == 0) bpmCount = 1;
        todayBpmAvgTv.setText(bpmTotal / bpmCount + "");
        // The minimum heart rate goes into todayBpmTotalTv and the maximum into todayBpmHighTv.
        todayBpmTotalTv.setText(bpmMin + "");
        todayBpmHighTv.setText(bpmMax + "");

        int totalPosition = positionBack + positionStomach;
        // With no points both shares come out as 0% instead of dividing by zero.
        if (totalPosition == 0) totalPosition = 1;
        // Shares are rounded to whole percent with DecimalFormat's default half-even rounding: 2
        // back out of 3 gives 66.67, shown as 67%, and 1 stomach gives 33%; the two can therefore
        // add up to 99 or 101.
        todayPositionBackTv.setText(df.format(positionBack * 1.0 / totalPosition * 100) + "%");
        todayPositionStomachTv.setText(df.format(positionStomach * 1.0 / totalPosition * 100) + "%");
    }


    /**
     * Looks up the three-day page's value views, then the expand buttons and the layout pairs they
     * show and hide.
     */
    private void initDays3Views() {
        days3HrsTotalTv1 = (TextView) days3Page.findViewById(R.id.days3_hrs_total_tv_1);
        days3HrsTotalTv2 = (TextView) days3Page.findViewById(R.id.days3_hrs_total_tv_2);
        days3HrsTotalTv3 = (TextView) days3Page.findViewById(R.id.days3_hrs_total_tv_3);
        days3HrsDeepTv1 = (TextView) days3Page.findViewById(R.id.days3_hrs_deep_tv_1);
        days3HrsDeepTv2 = (TextView) days3Page.findViewById(R.id.days3_hrs_deep_tv_2);
        days3HrsDeepTv3 = (TextView) days3Page.findViewById(R.id.days3_hrs_deep_tv_3);
        days3HrsLightTv1 = (TextView) days3Page.findViewById(R.id.days3_hrs_light_tv_1);
        days3HrsLightTv2 = (TextView) days3Page.findViewById(R.id.days3_hrs_light_tv_2);
        days3HrsLightTv3 = (TextView) days3Page.findViewById(R.id.days3_hrs_light_tv_3);
        days3BpmAvgTv1 = (TextView) days3Page.findViewById(R.id.days3_bpm_avg_tv_1);
        days3BpmAvgTv2 = (TextView) days3Page.findViewById(R.id.days3_bpm_avg_tv_2);
        days3BpmAvgTv3 = (TextView) days3Page.findViewById(R.id.days3_bpm_avg_tv_3);
        days3BpmHighTv1 = (TextView) days3Page.findViewById(R.id.days3_bpm_high_tv_1);
        days3BpmHighTv2 = (TextView) days3Page.findViewById(R.id.days3_bpm_high_tv_2);
        days3BpmHighTv3 = (TextView) days3Page.findViewById(R.id.days3_bpm_high_tv_3);
        days3BpmLowTv1 = (TextView) days3Page.findViewById(R.id.days3_bpm_low_tv_1);
        days3BpmLowTv2 = (TextView) days3Page.findViewById(R.id.days3_bpm_low_tv_2);
        days3BpmLowTv3 = (TextView) days3Page.findViewById(R.id.days3_bpm_low_tv_3);
        days3PositionBackTv1 = (TextView) days3Page.findViewById(R.id.days3_position_back_tv_1);
        days3PositionBackTv2 = (TextView) days3Page.findViewById(R.id.days3_position_back_tv_2);
        days3PositionBackTv3 = (TextView) days3Page.findViewById(R.id.days3_position_back_tv_3);
        days3PositionStomachTv1 = (TextView) days3Page.findViewById(R.id.days3_position_stomach_tv_1);
        days3PositionStomachTv2 = (TextView) days3Page.findViewById(R.id.days3_position_stomach_tv_2);
        days3PositionStomachTv3 = (TextView) days3Page.findViewById(R.id.days3_position_stomach_tv_3);

        // The buttons and layout pairs found here are used only by the toggle cases in onClick.
        days3HrsMoreIb = (ImageButton) days3Page.findViewById(R.id.days3_hrs_more_ib);
        days3BpmMoreIb = (ImageButton) days3Page.findViewById(R.id.days3_bpm_more_ib);
        days3HrsDeepLightTvLl = (LinearLayout) days3Page.findViewById(R.id.days3_hrs_deep_light_tv_ll);
        days3HrsDeepLightDataLl = (LinearLayout) days3Page.findViewById(R.id.days3_hrs_deep_light_data_ll);
        days3BpmHighLowDataLl = (LinearLayout) days3Page.findViewById(R.id.days3_bpm_high_low_data_ll);
        days3BpmHighLowTvLl = (LinearLayout) days3Page.findViewById(R.id.days3_bpm_high_low_tv_ll); //bpm

        // Both buttons send their clicks to onClick, which tells them apart by view id.
        days3HrsMoreIb.setOnClickListener(this);
        days3BpmMoreIb.setOnClickListener(this);

    }

    /**
     * Same setup as initDays3Views for the month page, whose columns are suffixed 7, 14 and 21.
     */
    private void initMonthViews() {
        monthHrsTotalTv7 = (TextView) monthPage.findViewById(R.id.month_hrs_total_tv_7);
        monthHrsTotalTv14 = (TextView) monthPage.findViewById(R.id.month_hrs_total_tv_14);
        monthHrsTotalTv21 = (TextView) monthPage.findViewById(R.id.month_hrs_total_tv_21);
        monthHrsDeepTv7 = (TextView) monthPage.findViewById(R.id.month_hrs_deep_tv_7);
        monthHrsDeepTv14 = (TextView) monthPage.findViewById(R.id.month_hrs_deep_tv_14);
        monthHrsDeepTv21 = (TextView) monthPage.findViewById(R.id.month_hrs_deep_tv_21);
        monthHrsLightTv7 = (TextView) monthPage.findViewById(R.id.month_hrs_light_tv_7);
        monthHrsLightTv14 = (TextView) monthPage.findViewById(R.id.month_hrs_light_tv_14);
        monthHrsLightTv21 = (TextView) monthPage.findViewById(R.id.month_hrs_light_tv_21);
        monthBpmAvgTv7 = (TextView) monthPage.findViewById(R.id.month_bpm_avg_tv_7);
        monthBpmAvgTv21 = (TextView) monthPage.findViewById(R.id.month_bpm_avg_tv_21);
        monthBpmAvgTv14 = (TextView) monthPage.findViewById(R.id.month_bpm_avg_tv_14);
        monthBpmHighTv7 = (TextView) monthPage.findViewById(R.id.month_bpm_high_tv_7);
        monthBpmHighTv14 = (TextView) monthPage.findViewById(R.id.month_bpm_high_tv_14);
        monthBpmHighTv21 = (TextView) monthPage.findViewById(R.id.month_bpm_high_tv_21);
        monthBpmLowTv7 = (TextView) monthPage.findViewById(R.id.month_bpm_low_tv_7);
        monthBpmLowTv14 = (TextView) monthPage.findViewById(R.id.month_bpm_low_tv_14);
        monthBpmLowTv21 = (TextView) monthPage.findViewById(R.id.month_bpm_low_tv_21);
        monthPositionBackTv7 = (TextView) monthPage.findViewById(R.id.month_position_back_tv_7);
        monthPositionBackTv21 = (TextView) monthPage.findViewById(R.id.month_position_back_tv_21);
        monthPositionBackTv14 = (TextView) monthPage.findViewById(R.id.month_position_back_tv_14);
        monthPositionStomachTv7 = (TextView) monthPage.findViewById(R.id.month_position_stomach_tv_7);
        monthPositionStomachTv14 = (TextView) monthPage.findViewById(R.id.month_position_stomach_tv_14);
        monthPositionStomachTv21 = (TextView) monthPage.findViewById(R.id.month_position_stomach_tv_21);


        monthHrsMoreIb = (ImageButton) monthPage.findViewById(R.id.month_hrs_more_ib);
        monthBpmMoreIb = (ImageButton) monthPage.findViewById(R.id.month_bpm_more_ib);
        monthHrsDeepLightTvLl = (LinearLayout) monthPage.findViewById(R.id.month_hrs_deep_light_tv_ll);
        monthHrsDeepLightDataLl = (LinearLayout) monthPage.findViewById(R.id.month_hrs_deep_light_data_ll);
        monthBpmHighLowDataLl = (LinearLayout) monthPage.findViewById(R.id.month_bpm_high_low_data_ll);
        monthBpmHighLowTvLl = (LinearLayout) monthPage.findViewById(R.id.month_bpm_high_low_tv_ll); //bpm


        // Month toggles go through the same onClick switch as the three-day ones.
        monthHrsMoreIb.setOnClickListener(this);
        monthBpmMoreIb.setOnClickListener(this);
    }

    /**
     * Handles tab labels, expand buttons and the share button in one place, by view id.
     */
    @Override
    public void onClick(View v) {

        // A switch on resource ids needs them to be compile-time constants, which holds only while
        // this code sits in an application module.
        switch (v.getId()) {
            case R.id.today_tv:
                // setCurrentItem also fires onPageSelected when the page actually changes; the
                // styling below repeats that work so the header is correct even when the tapped
                // tab is already current.
                viewPager.setCurrentItem(0);

                todayTv.setBackgroundResource(R.drawable.text_bg_white);
                days3Tv.setBackgroundResource(R.drawable.text_bg_nocolor);
                monthTv.setBackgroundResource(R.drawable.text_bg_nocolor);
                // Today shows only line2, three days hides both, month shows only line1;
                // onPageSelected must keep the same mapping.
                line1.setVisibility(View.INVISIBLE);
                line2.setVisibility(View.VISIBLE);
                break;
            case R.id.days_3_tv:
                viewPager.setCurrentItem(1);

                todayTv.setBackgroundResource(R.drawable.text_bg_nocolor);
                days3Tv.setBackgroundResource(R.drawable.text_bg_white);
                monthTv.setBackgroundResource(R.drawable.text_bg_nocolor);
                line1.setVisibility(View.INVISIBLE);
                line2.setVisibility(View.INVISIBLE);
                break;
            case R.id.month_tv:
                viewPager.setCurrentItem(2);

                todayTv.setBackgroundResource(R.drawable.text_bg_nocolor);
                days3Tv.setBackgroundResource(R.drawable.text_bg_nocolor);
                monthTv.setBackgroundResource(R.drawable.text_bg_white);
                line1.setVisibility(View.VISIBLE);
                line2.setVisibility(View.INVISIBLE);

                break;
            case R.id.days3_hrs_more_ib: //3天 的hrs中的 deep light排布
                // Flips the flag, then applies it: expanded shows both rows and the "less" icon,
                // collapsed uses GONE so the rows take no space and restores the "more" icon.
                if (days3HrsExpanded) {
                    days3HrsExpanded = false;
                } else {
                    days3HrsExpanded = true;
                }
                // Labels and values change visibility together so the two rows stay aligned.
                if (days3HrsExpanded) {
                    days3HrsDeepLightDataLl.setVisibility(View.VISIBLE);
                    days3HrsDeepLightTvLl.setVisibility(View.VISIBLE);
                    days3HrsMoreIb.setImageResource(R.drawable.less_icon);
                } else {
                    days3HrsDeepLightDataLl.setVisibility(View.GONE);
                    days3HrsDeepLightTvLl.setVisibility(View.GONE);
                    days3HrsMoreIb.setImageResource(R.drawable.more_icon);
                }
                break;
            case R.id.days3_bpm_more_ib:
                if (days3BpmExpanded) {
                    days3BpmExpanded = false;
                } else {
                    days3BpmExpanded = true;
                }
                if (days3BpmExpanded) {
                    days3BpmHighLowDataLl.setVisibility(View.VISIBLE);
                    days3BpmHighLowTvLl.setVisibility(View.VISIBLE);
                    days3BpmMoreIb.setImageResource(R.drawable.less_icon);
                } else {
                    days3BpmHighLowDataLl.setVisibility(View.GONE);
                    days3BpmHighLowTvLl.setVisibility(View.GONE);
                    days3BpmMoreIb.setImageResource(R.drawable.more_icon);
                }

                break;
            case R.id.month_hrs_more_ib: //月 hrs 排版
                if (monthHrsExpanded) {
                    monthHrsExpanded = false;
                } else {
                    monthHrsExpanded = true;
                }
                if (monthHrsExpanded) {
                    monthHrsDeepLightDataLl.setVisibility(View.VISIBLE);
                    monthHrsDeepLightTvLl.setVisibility(View.VISIBLE);
                    monthHrsMoreIb.setImageResource(R.drawable.less_icon);
                } else {
                    monthHrsDeepLightDataLl.setVisibility(View.GONE);
                    monthHrsDeepLightTvLl.setVisibility(View.GONE);
                    monthHrsMoreIb.setImageResource(R.drawable.more_icon);
                }

                break;
            case R.id.month_bpm_more_ib:
                if (monthBpmExpanded) {
                    monthBpmExpanded = false;
                } else {
                    monthBpmExpanded = true;
                }
                if (monthBpmExpanded) {
                    monthBpmHighLowDataLl.setVisibility(View.VISIBLE);
                    monthBpmHighLowTvLl.setVisibility(View.VISIBLE);
                    monthBpmMoreIb.setImageResource(R.drawable.less_icon);
                } else {
                    monthBpmHighLowDataLl.setVisibility(View.GONE);
                    monthBpmHighLowTvLl.setVisibility(View.GONE);
                    monthBpmMoreIb.setImageResource(R.drawable.more_icon);
                }

                break;
            case R.id.share_ib:
                // The export starts only once no onboarding is due (shouldShowOnboarding false).
                if (!mainActivity.shouldShowOnboarding()) {
                    shareCsv();
                }
                break;

            default:
                break;

        }
    }

    /**
     * Required by OnPageChangeListener; scrolling progress is not used.
     */
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {    //在当前页面滑动时调用
    }


    /**
     * Required by OnPageChangeListener; drag and settle states are not used.
     */
    @Override
    public void onPageScrollStateChanged(int arg0) {


    }

    /**
     * Keeps the header in step with swipes, using the same highlight and separator mapping as the
     * tab cases in onClick.
     */
    @Override
    public void onPageSelected(int arg0) {
        // Indexes 0 to 2 follow the order pages were added in initViewPager; any other index
        // leaves the header as it was.
        if (arg0 == 0) {
            todayTv.setBackgroundResource(R.drawable.text_bg_white);
            days3Tv.setBackgroundResource(R.drawable.text_bg_nocolor);
            monthTv.setBackgroundResource(R.drawable.text_bg_nocolor);
            line1.setVisibility(View.INVISIBLE);
            line2.setVisibility(View.VISIBLE);
        } else if (arg0 == 1) {
            todayTv.setBackgroundResource(R.drawable.text_bg_nocolor);
            days3Tv.setBackgroundResource(R.drawable.text_bg_white);
            monthTv.setBackgroundResource(R.drawable.text_bg_nocolor);
            line1.setVisibility(View.INVISIBLE);
            line2.setVisibility(View.INVISIBLE);
        } else if (arg0 == 2) {
            todayTv.setBackgroundResource(R.drawable.text_bg_nocolor);
            days3Tv.setBackgroundResource(R.drawable.text_bg_nocolor);
            monthTv.setBackgroundResource(R.drawable.text_bg_white);
            line1.setVisibility(View.VISIBLE);
            line2.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows a loading dialog, runs the export on a new thread to a fixed file name, then shares
     * the result from the UI thread.
     */
    public void shareCsv() {
        // Called on the UI thread from onClick, before the worker starts, so the dialog is up for
        // the whole export.
        LoadingDialog.showLoading(mainActivity);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The same path is reused for every export; it is final so the UI-thread Runnable
                // below can capture it.
                final String path = FileUtils.getBaseDir() + "data_fields.csv";
                File file = new File(path);
                // Removing any earlier export first means a file present afterwards can only have
                // come from this run.
                if (file.exists()) {
                    file.delete();
                }
                // setup and exporter
                CsvExporter exporter = new CsvExporter(mainActivity.getApplicationContext());

                // perform export
                exporter.export(path);
                // The export call blocks this worker thread, so the UI update is posted only after
                // it has returned.
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Dismissed before the isAdded check so the dialog closes even when the
                        // fragment is no longer attached.
                        LoadingDialog.dismissLoading();
                        // A screen left during the export shares nothing.
                        if (!isAdded()) {
                            return;
                        }
                        shareFile("HaloSleepSure Alt", "Share", "Share", path);
                    }
                });
            }
        }).start();

    }


    /**
     * Builds an ACTION_SEND intent for the file at path and opens a chooser titled by the first
     * argument; if the file is missing it shows a long toast instead.
     */
    public void shareFile(String title, String subject,
                          String message, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // A non-empty path pointing at an existing regular file gets an EXTRA_STREAM attachment;
        // otherwise no stream is set.
        if (path != null && !path.equals("")) {
            File file = new File(path);
            if (file.exists() && file.isFile()) {
                intent.setType("text/plain");
                Uri uri = null;
                if (Build.VERSION.SDK_INT >= 24) {
                    uri = FileProvider.getUriForFile(mainActivity, mainActivity.getApplicationContext().getPackageName() + ".fileprovider",
                            file);
                } else {
                    uri = Uri.fromFile(file);
                }
                // The receiving app reads the file through this stream extra; the read grant added
                // below covers the content URI.
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }
        } else {
            intent.setType("text/plain");
        }
        // Second existence check decides whether a chooser is shown at all.
        File sharePath = new File(path);
        if (!sharePath.exists()) {
            ToastUtil.showLongToast(mainActivity, "没有文件数据");
        } else {
            Uri contentUri = Uri.fromFile(sharePath);
            intent.setDataAndType(contentUri, ".csv");
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, message);
            // NEW_TASK lets the receiving activity start in its own task; the read grant lets it
            // open the content URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Uses the fragment's startActivity, which requires the fragment to be attached;
            // shareCsv checks isAdded before calling here.
            startActivity(Intent.createChooser(intent, title));
        }
    }
}

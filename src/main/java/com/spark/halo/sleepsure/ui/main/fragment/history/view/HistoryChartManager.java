/*
 * Drives four linked chart views for one day of sleep history: a per-minute line of heart rate or
 * skin temperature (or, instead, a per-minute colored strip of activity or position), an hourly
 * bar chart, and a timeline strip. updateHistory turns a HistoryDataDay into fixed-length minute
 * and hour lists, fills entry and color lists for the selected chart type, hands them to the
 * charts and resets zoom. It then asks the main-thread handler to scroll to a requested minute,
 * polling on a background thread first if the timeline has no scrollable width yet. Dragging the
 * line, activity or sleep chart calls scrollToCenter, which copies the translation to the other
 * charts, highlights the hourly bar under the timeline's center and reports that minute's value
 * through CenterDataListener. chartType, zoomScale and the entry and color lists are shared by the
 * fill methods, formatters and scroll code, and all of them are set by updateHistory.
 */
package com.spark.halo.sleepsure.ui.main.fragment.history.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.renderer.MyLineChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.bean.ChartPoint;
import com.spark.halo.sleepsure.bean.HistoryHourData;
import com.spark.halo.sleepsure.bean.HistoryMinuteData;
import com.spark.halo.sleepsure.sleepdata.HistoryDataDay;
import com.spark.halo.sleepsure.sleepdata.HistoryDataInfo;
import com.spark.halo.sleepsure.sleepdata.HourSleepRecord;

import io.realm.RealmList;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Class used to manage history charts and its interaction
 */
public class HistoryChartManager {
    /**
     * Tag shared by every Log.e call in this class except the few that log under "TAG".
     */
    private final static String logTag = "a";
    private LineChart lineChart;
    private BarChart activityChart;
    private BarChart sleepChart;
    private BarChart timelineChart;
    private Context context;

    /**
     * Touch matrices taken from each chart's ViewPortHandler; resetZoom and scrollToCenter write
     * translation and scale into them and apply them through refresh.
     */
    private Matrix lineMatrix;
    private Matrix activityMatrix;
    private Matrix sleepMatrix;
    private Matrix timelineMatrix;

    /**
     * Selects what is plotted: 0 heart rate and 1 skin temperature (both on lineChart), 2 activity
     * and 3 position (both on activityChart); every fill method, formatter and the scroll code
     * branch on it.
     */
    int chartType;
    /**
     * Set when waitForTransX starts polling; stopScroll clears it to end the loop.
     */
    volatile boolean scrolling;
    /**
     * The waitForTransX thread started by the latest updateHistory call, or null. Guarded by this.
     */
    private volatile Thread scrollThread;
    /**
     * Resolved from resources in the constructor; noColor marks empty minutes and hidden line
     * segments.
     */
    int whiteColor;
    int grayColor;
    int noColor;
    int notWornColor;
    int yellowColor;
    int darkYellowColor;
    int redColor;
    private int blueTextColor;
    private int blueGrayColor;
    private int lightBlueGrayColor;
    private int transparentBlueColor;
    private int noColorAlt;

    /**
     * Horizontal zoom applied to every chart; with 10, one tenth of the x range fits the view.
     * Gesture callbacks overwrite it with the dragged chart's scaleX.
     */
    private float zoomScale = 10f;

    private float lineWidth = 2f;
    private float valueTextSize = 10f;

    private float highLimit = 250f;
    private float spacing = 30f;

    private float upperLimit = 110f;
    private float lowerLimit = 70f;

    /**
     * Half-height of the grey band around zero on the sleep chart in type 1: it is the zero-line
     * width there, the ±10 segments of all-normal hours and, less 0.1, the ±9.9 spacers of mixed
     * hours.
     */
    private float barOffset = 10f;

    private Typeface mediumTypeface;
    private Typeface boldTypeface;
    private Typeface hurmeTypeface;

    /**
     * Entry lists reused across updates; each fill method clears its own pair before refilling.
     * Color lists run parallel to the entries, one color per entry, or four per stacked sleep bar
     * in type 1.
     */
    private List<BarEntry> timelineEntries = new ArrayList<>();
    private List<Entry> lineEntries = new ArrayList<>();
    private List<BarEntry> activityEntries = new ArrayList<>();
    private List<BarEntry> sleepEntries = new ArrayList<>();
    private List<Integer> timelineColors = new ArrayList<>();
    private List<Integer> lineColors = new ArrayList<>();
    private List<Integer> activityColors = new ArrayList<>();
    private List<Integer> sleepColors = new ArrayList<>();

    /**
     * Stored by setListener; ChartListener declares no methods.
     */
    private ChartListener listener;

    private CenterDataListener centerListener;

    /**
     * Lists built by the latest updateHistory; minuteDataList holds 1599 items where index =
     * createTimeMinute + 80, which notifyCenterData depends on.
     */
    private ArrayList<HistoryMinuteData> minuteDataList;
    private ArrayList<HistoryHourData> hourDataList;

    /**
     * Performs on the main looper the scroll requested by sendCenterMessage. The bundle carries
     * the target minute and the timeline's maximum x translation; dividing the translation by 1439
     * gives pixels per minute, e.g. 14390 and minute 480 give 10 px per minute and a translation
     * of 4800 for all charts.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Ends any waitForTransX polling loop, since the scroll it waited for is now being
            // done.
            stopScroll();
            Bundle bundle = (Bundle) msg.obj;
            float index = bundle.getFloat("GRAPHS_CENTER_INDEX");
            float total_length = bundle.getFloat("GRAPHS_CHART_TOTAL_LENGTH");
            float minute_length = total_length / 1439f;
            float cneter_index_length = index * minute_length;
            Log.e(logTag,"total_length:"+total_length+"    minute_length:"+minute_length+"    cneter_index_length:"+cneter_index_length);
            Log.e(logTag,"graphsCenterIndex:" + index+"    start:"+cneter_index_length);
            // Both flags true, so the line or activity chart, the sleep chart and the timeline all
            // move.
            scrollToCenter(cneter_index_length,true,true);
        }
    };

    /**
     * Constructor, initializes chart variables, colors, fonts, interactions and listeners
     * @param lineChart
     * @param activityChart
     * @param sleepChart
     * @param timelineChart
     * @param context
     */
    public HistoryChartManager(LineChart lineChart, BarChart activityChart, BarChart sleepChart, BarChart timelineChart, Context context)
    {
        this.lineChart = lineChart;
        this.activityChart = activityChart;
        this.sleepChart = sleepChart;
        this.timelineChart = timelineChart;
        this.context = context;
        // Keeps each chart's own touch matrix; resetZoom later replaces these references with the
        // matrices refresh returns.
        lineMatrix = this.lineChart.getViewPortHandler().getMatrixTouch();
        activityMatrix = this.activityChart.getViewPortHandler().getMatrixTouch();
        sleepMatrix = this.sleepChart.getViewPortHandler().getMatrixTouch();
        timelineMatrix = this.timelineChart.getViewPortHandler().getMatrixTouch();

        // Colors are read once here; changes to the resources or theme later are not picked up.
        whiteColor = this.context.getResources().getColor(R.color.white);
        grayColor = this.context.getResources().getColor(R.color.gray_text);
        noColor = this.context.getResources().getColor(R.color.no_color);
        notWornColor = context.getResources().getColor(R.color.blue_not_worn);
        yellowColor = this.context.getResources().getColor(R.color.yellow_alarm);
        darkYellowColor = this.context.getResources().getColor(R.color.dark_yellow_alarm);
        redColor = this.context.getResources().getColor(R.color.red_bg);
        blueTextColor=context.getResources().getColor(R.color.blue_text);
        blueGrayColor=context.getResources().getColor(R.color.blue_gray);
        lightBlueGrayColor = context.getResources().getColor(R.color.blue_gray_light);
        transparentBlueColor = context.getResources().getColor(R.color.blue_transparent);
        noColorAlt = context.getResources().getColor(R.color.no_color);

        // Fonts for sleep value labels, sleep x-axis labels and timeline labels, loaded from the
        // app's assets.
        mediumTypeface = Typeface.createFromAsset(this.context.getAssets(), "Poppins-Medium.ttf");
        boldTypeface = Typeface.createFromAsset(this.context.getAssets(), "Poppins-Bold.ttf");
        hurmeTypeface = Typeface.createFromAsset(this.context.getAssets(), "HurmeGeometricSans4.otf");

        // Styling and gesture listeners are set once here; data only arrives through
        // updateHistory.
        setupCharts();
        stopScroll();
    }

    /**
     * Runs the chart configuration methods
     */
    private void setupCharts()
    {
        // configureLeftAxes sets a sleep y range that fillSleepEntries replaces on every update,
        // and listeners are attached last, after the axes exist.
        configureChartBase();
        configureAxes();
        configureLeftAxes();
        setGestureListeners();
    }

    /**
     * Loads the given history data into the charts
     * @param type current chart visualized
     * @param historyData history data containing information
     * @param timelineEntries points shown on the timeline chart
     * @param scrollPositionInMinutes position which to scroll the graphs
     */
    public void updateHistory(int type, HistoryDataDay historyData, List<ChartPoint> timelineEntries, int scrollPositionInMinutes){
        // Ends any polling loop, then under the lock forgets the previous waiter and drops queued
        // scroll messages, so a waiter from an earlier call finds it is no longer scrollThread and
        // posts nothing, and no stale scroll lands on the new data.
        stopScroll();
        synchronized (this) {
            scrollThread = null;
            uiHandler.removeCallbacksAndMessages(null);
        }
        // Set before building and filling, because the fill methods branch on it.
        chartType = type;
        YAxis yAxisSleepBar = sleepChart.getAxisLeft();
        // Type 1 draws a thick grey zero line barOffset wide, the band the ±barOffset segments of
        // the stacked temperature bars sit in; the other types use a thin grey line.
        if (type == 1) {
            yAxisSleepBar.setZeroLineWidth(barOffset);
            yAxisSleepBar.setZeroLineColor(grayColor);
        } else {
            yAxisSleepBar.setZeroLineWidth(1.0f);
            yAxisSleepBar.setZeroLineColor(Color.GRAY);
        }

        // Both builders accept null and then return lists made only of empty markers.
        minuteDataList = buildMinuteData(historyData);
        hourDataList = buildHourData(historyData);
        Log.e(logTag,"hisotryHourDataList:"+hourDataList.size()+"  "+hourDataList.toString());

        // Only the visible minute chart is refilled; the hidden one keeps the entries from an
        // earlier update.
        if (chartType == 0 || chartType == 1) {
            lineChart.setVisibility(View.VISIBLE);
            activityChart.setVisibility(View.GONE);
            fillLineEntries(minuteDataList);
        } else {
            lineChart.setVisibility(View.GONE);
            activityChart.setVisibility(View.VISIBLE);
            fillActivityEntries(minuteDataList);
        }
        // Sleep and timeline entries are filled for every type.
        fillSleepEntries(hourDataList);
        fillTimelineEntries(timelineEntries);
        // setChartData reads the lists just filled; resetZoom then applies zoomScale to the new
        // data and moves every chart to the right end.
        setChartData();
        refreshLeftAxis();
        resetZoom();
        // maxTransX is zero while the timeline has no scrollable width; when it is already known
        // the scroll message is posted at once.
        float total_length = timelineChart.getViewPortHandler().getMaxTransX();
        if(total_length != 0){
            Log.e(logTag,"图表滑动：不循环！！！！");
            sendCenterMessage(scrollPositionInMinutes,total_length);
        }else{
            // Otherwise a background thread polls for it; it is stored as scrollThread under the
            // lock before it starts, so its identity check in waitForTransX passes.
            Thread waiter = new Thread(() -> waitForTransX(scrollPositionInMinutes));
            synchronized (this) {
                scrollThread = waiter;
            }
            waiter.start();
        }
    }

    /**
     * Background poll: re-reads maxTransX every 10 ms until it is non-zero or 50 tries have passed
     * (about half a second), and stops early if scrolling is cleared or scrollThread no longer
     * names this thread. After 50 zero readings the message carries 0, which gives a per-minute
     * length of 0 and a translation of 0.
     */
    private void waitForTransX(int scrollPositionInMinutes){
        float total_length = timelineChart.getViewPortHandler().getMaxTransX();
        // Set on this thread; stopScroll from any thread ends the loop at its next check.
        scrolling = true;
        int whileCount = 0;
        while (scrolling && Thread.currentThread() == scrollThread){
            whileCount++;
            try {
                Log.e(logTag,"图表滑动：循环！！！！  whileCount："+whileCount);
                Thread.sleep(10);
                total_length = timelineChart.getViewPortHandler().getMaxTransX();
                // Keeps polling only while the width is still zero and fewer than 50 tries have
                // run; any other case leaves the loop with the latest reading.
                if((total_length == 0) && (whileCount < 50)){
                    continue;
                }
                break;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Checked under the same lock updateHistory uses to clear scrollThread, so a replaced
        // waiter cannot post after a newer call has emptied the handler queue. If only stopScroll
        // ended the loop, this thread is still current and the message is still sent.
        synchronized (this) {
            if (Thread.currentThread() != scrollThread) {
                return;
            }
            sendCenterMessage(scrollPositionInMinutes,total_length);
        }
    }
    /**
     * Posts the target minute and maximum translation to uiHandler, so the scroll itself happens
     * on the main thread whichever thread calls this; the bundle keys must match those read in
     * handleMessage.
     */
    public void sendCenterMessage(float index,float total_length) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putFloat("GRAPHS_CENTER_INDEX",index);
        bundle.putFloat("GRAPHS_CHART_TOTAL_LENGTH",total_length);
        msg.obj = bundle;
        uiHandler.sendMessage(msg);
    }

    /**
     * Clears the polling flag only; messages already queued on uiHandler still run.
     */
    public void stopScroll(){
        scrolling = false;
    }
    /**
     * Builds 1599 per-minute records for x from -80 through 1518, so list index = minute + 80.
     * Each minute takes the first record whose lastDataTime gives hour*60+minute equal to it, e.g.
     * a reading at 07:05 fills minute 425, index 505. Minutes without a record, including every
     * minute outside 0..1439 that no time of day can produce, get the empty markers -100 for heart
     * rate and temperature and -1 for activity and position.
     */
    public ArrayList<HistoryMinuteData> buildMinuteData(HistoryDataDay historyData){
        ArrayList<HistoryMinuteData> hisotryMinuteData = new ArrayList<>();
        // With no day data, every minute gets the empty markers.
        if (historyData == null){
            for(int i=-80;i<1519;i++){
                HistoryMinuteData mData = new HistoryMinuteData();
                mData.createTimeMinute = i;
                mData.heartAvg = -100;
                mData.skinTemperature = -100f;
                mData.sleepActivity = -1;
                mData.sleepPosition = -1;
                hisotryMinuteData.add(mData);
            }
            return hisotryMinuteData;
        }
        RealmList<HistoryDataInfo> historyDataInfoList = historyData.realmGet$historyDataInfoList();
        // One Calendar in the default time zone is reused for every record lookup.
        Calendar instance = Calendar.getInstance();
        minutes:
        for(int i=-80;i<1519;i++){
            HistoryMinuteData mData = new HistoryMinuteData();
            mData.createTimeMinute = i;
            if(historyDataInfoList != null){
                // Scans all records for each of the 1599 minutes; a later record falling on an
                // already matched minute is never used.
                for(int j=0;j<historyDataInfoList.size();j++){
                    HistoryDataInfo historyDataInfo = historyDataInfoList.get(j);
                    instance.setTime(historyDataInfo.realmGet$lastDataTime());
                    int minute = instance.get(Calendar.HOUR_OF_DAY) * 60 + instance.get(Calendar.MINUTE);
                    if(minute == i){
                        mData.heartAvg = historyDataInfo.realmGet$heartAvg();
                        mData.skinTemperature = historyDataInfo.realmGet$skinTemperature();
                        // activityStatus 0, 2 and 3 become 0, 1 and 2; any other status leaves
                        // sleepActivity unset here.
                        if(historyDataInfo.realmGet$activityStatus() == 0){
                            mData.sleepActivity = 0;
                        }else if(historyDataInfo.realmGet$activityStatus() == 2){
                            mData.sleepActivity = 1;
                        }else if(historyDataInfo.realmGet$activityStatus() == 3){
                            mData.sleepActivity = 2;
                        }
                        // sleepPos above 50 becomes position 0 and 50 or below becomes 1, which
                        // fillActivityEntries colors red in type 3.
                        if(historyDataInfo.realmGet$sleepPos() > 50){
                            mData.sleepPosition = 0;
                        }else{
                            mData.sleepPosition = 1;
                        }
                        hisotryMinuteData.add(mData);
                        // The labeled continue skips the empty-marker assignment below for a
                        // matched minute.
                        continue minutes;
                    }
                }
            }
            //really has not this minute's data
            mData.heartAvg = -100;
            mData.skinTemperature = -100f;
            mData.sleepActivity = -1;
            mData.sleepPosition = -1;
            hisotryMinuteData.add(mData);
        }
        return hisotryMinuteData;
    }
    /**
     * Builds 27 hourly records for hours -1 through 25; the float bound 25.3166… ends the int loop
     * after 25. A matching HourSleepRecord supplies the averages, and hours without one get all
     * zeros, which HistoryValueFormatter leaves unlabelled.
     */
    public ArrayList<HistoryHourData> buildHourData(HistoryDataDay historyData){
        ArrayList<HistoryHourData> hisotryHourData = new ArrayList<>();
        if (historyData == null){
            // The same 27-hour range as below, all fields zero, for a null day.
            for(int i=-1;i<25.3166666666666666666666666666667f;i++){
                HistoryHourData mData = new HistoryHourData();
                mData.createTimeHour = i;
                mData.heartAvg = 0;
                mData.skinTemperature = 0f;
                mData.skinTempNormalPer = 0f;
                mData.skinTempHighPer = 0f;
                mData.skinTempLowPer = 0f;
                mData.sleepActivity = 0;
                mData.sleepPosition = 0;
                hisotryHourData.add(mData);
            }
            return hisotryHourData;
        }
        RealmList<HourSleepRecord> hourRecordList = historyData.realmGet$hourDataList();
        hours:
        for(int i=-1;i<25.3166666666666666666666666666667f;i++){
            HistoryHourData mData = new HistoryHourData();
            mData.createTimeHour = i;
            if(hourRecordList != null){
                for(int j=0;j<hourRecordList.size();j++){
                    HourSleepRecord hourRecord = hourRecordList.get(j);
                    // Null records are skipped, and the first record whose hourTime equals the
                    // hour wins.
                    if(hourRecord != null && i == hourRecord.realmGet$hourTime()){
                        mData.heartAvg = hourRecord.realmGet$heartAvg();
                        mData.skinTemperature = hourRecord.realmGet$skinTempAvg();
                        mData.skinTempNormalPer = hourRecord.realmGet$skinTempNormalPer();
                        mData.skinTempHighPer = hourRecord.realmGet$skinTempHighPer();
                        // The low-temperature share is negated so it stacks below zero in the type
                        // 1 bar, e.g. 20 becomes -20.
                        mData.skinTempLowPer = 0f - hourRecord.realmGet$skinTempLowPer();
                        // activePer 0 becomes -100, a full-height negative bar that
                        // HistoryValueFormatter labels as 100% with the Calm string; other values
                        // stay positive.
                        if(hourRecord.realmGet$activePer() == 0){
                            mData.sleepActivity = -100;
                        } else {
                            mData.sleepActivity = hourRecord.realmGet$activePer();
                        }
                        // positionAvg 100 becomes -100 and any other value v becomes 100 - v, e.g.
                        // 30 gives 70; positive bars are labelled with the Stomach string and
                        // negative ones with BACK.
                        if(hourRecord.realmGet$positionAvg() == 100){
                            mData.sleepPosition = (-hourRecord.realmGet$positionAvg());
                        } else {
                            mData.sleepPosition = 100 - hourRecord.realmGet$positionAvg();
                        }
                        hisotryHourData.add(mData);
                        continue hours;
                    }
                }
            }
            //really has not this hour's data
            mData.heartAvg = 0;
            mData.skinTemperature = 0f;
            mData.skinTempNormalPer = 0f;
            mData.skinTempHighPer = 0f;
            mData.skinTempLowPer = 0f;
            mData.sleepActivity = 0;
            mData.sleepPosition = 0;
            hisotryHourData.add(mData);
        }
        return hisotryHourData;
    }

    /**
     * Resets original scroll and zoom value to all charts
     */
    private void resetZoom() {
        // Scales x by zoomScale and shifts left by (zoomScale - 1) times the content width, which
        // shows the right end of the x range: with zoomScale 10 and width 1000 px, x maps to 10x -
        // 9000, so the last tenth of the content fills the view.
        float translateX = -(zoomScale - 1f) * lineChart.getContentRect().width();

        lineMatrix.setTranslate(translateX, 0);
        lineMatrix.preScale(zoomScale, 1f);
        // refresh applies the matrix to the chart's viewport and redraws; the matrix it returns
        // becomes the stored one.
        lineMatrix = lineChart.getViewPortHandler().refresh(lineMatrix, lineChart, true);
        lineChart.notifyDataSetChanged();
        lineChart.invalidate();
        // Drag movement stops when the touch ends, with no coasting.
        lineChart.setDragDecelerationEnabled(false);

        // The same shift-and-scale for the activity chart, using its own content width.
        float translateXActivityBar = -(zoomScale - 1f) * activityChart.getContentRect().width();

        activityMatrix.setTranslate(translateXActivityBar, 0);
        activityMatrix.preScale(zoomScale, 1f);
        activityMatrix = activityChart.getViewPortHandler().refresh(activityMatrix, activityChart, true);
        activityChart.notifyDataSetChanged();
        activityChart.invalidate();
        activityChart.setDragDecelerationEnabled(false);

        // The same for the sleep chart, whose hourly x range is scaled by the same zoomScale.
        float translateXSleepBar = -(zoomScale - 1f) * sleepChart.getContentRect().width();

        sleepMatrix.setTranslate(translateXSleepBar, 0);
        sleepMatrix.preScale(zoomScale, 1f);
        sleepMatrix = sleepChart.getViewPortHandler().refresh(sleepMatrix, sleepChart, true);
        sleepChart.notifyDataSetChanged();
        sleepChart.invalidate();
        sleepChart.setDragDecelerationEnabled(false);

        // The timeline cannot be touched; it only moves through resetZoom and scrollToCenter.
        timelineChart.setTouchEnabled(false);
        float timeline_translateX = -(zoomScale - 1f) * timelineChart.getContentRect().width();

        timelineMatrix.setTranslate(timeline_translateX, 0);
        timelineMatrix.preScale(zoomScale, 1f);
        timelineMatrix = timelineChart.getViewPortHandler().refresh(timelineMatrix, timelineChart, true);
        timelineChart.notifyDataSetChanged();
        timelineChart.invalidate();

    }

    /**
     * Called to fill LineChart data: HR and ST
     * @param minuteDataHeartRates HR and ST information
     */
    private void fillLineEntries(List<HistoryMinuteData> minuteDataHeartRates) {
        // One entry per minute; color i belongs to the segment starting at entry i, so a minute
        // gets noColor when it or the next minute is empty, hiding lines into and out of gaps.
        // Type 0 colors every other segment notWornColor; type 1 uses yellow at 85 or below, red
        // at 99.5 or above and notWornColor between, e.g. 98.6 followed by a reading gives
        // notWornColor.
        Entry entry;

        // Cleared on every call, so entries from the previous type or day never mix in.
        lineEntries.clear();
        lineColors.clear();
        // For a null or empty list the only entry is a point at (1000, 1000), far above either y
        // range, and no color is added.
        if(minuteDataHeartRates != null && minuteDataHeartRates.size()>0){
            if(chartType==0){
                float max = 0;
                float min = 1000;
                for (int i = 0; i < minuteDataHeartRates.size(); i++) {
                    HistoryMinuteData hisotryMinuteData = minuteDataHeartRates.get(i);
                    HistoryMinuteData nextData = null;
                    if((i+1) < minuteDataHeartRates.size()){
                        nextData = minuteDataHeartRates.get(i+1);
                    }
                    entry = new Entry(hisotryMinuteData.createTimeMinute, hisotryMinuteData.heartAvg);
                    lineEntries.add(entry);
                    boolean nextEmpty = false;
                    // The last minute has no next item and is treated as followed by data.
                    if(nextData != null && nextData.heartAvg == -100){
                        nextEmpty = true;
                    }
                    if (hisotryMinuteData.heartAvg== -100) {
                        lineColors.add(noColor);
                    } else {
                        if(nextEmpty){
                            lineColors.add(noColor);
                        }else{
                            lineColors.add(notWornColor);
                        }
                    }
                    if(max < hisotryMinuteData.heartAvg){
                        max=hisotryMinuteData.heartAvg;
                    }
                    if(min>hisotryMinuteData.heartAvg&&hisotryMinuteData.heartAvg>0){
                        min=hisotryMinuteData.heartAvg;
                    }
                }
                // Fixed heart-rate range 50–230; the -100 empty markers lie below it and are not
                // seen.
                lineChart.getAxisLeft().setAxisMaximum(230f);
                lineChart.getAxisLeft().setAxisMinimum(50f);
            }else if(chartType==1){
                float max = 0;
                float min = 1000;
                for (int i = 0; i < minuteDataHeartRates.size(); i++) {
                    HistoryMinuteData hisotryMinuteData = minuteDataHeartRates.get(i);
                    HistoryMinuteData nextData = null;
                    if((i+1) < minuteDataHeartRates.size()){
                        nextData = minuteDataHeartRates.get(i+1);
                    }
                    entry = new Entry(hisotryMinuteData.createTimeMinute, hisotryMinuteData.skinTemperature);
                    lineEntries.add(entry);
                    boolean nextEmpty = false;
                    // Same gap rule as heart rate, using the -100 temperature marker.
                    if(nextData != null && nextData.skinTemperature == -100f){
                        nextEmpty = true;
                    }
                    if(hisotryMinuteData.skinTemperature== -100f){
                        lineColors.add(noColor);
                    }else{
                        // Temperature bands: 85 or below yellow, 99.5 or above red, everything
                        // between notWornColor.
                        if(hisotryMinuteData.skinTemperature <= 85f){
                            if(nextEmpty){
                                lineColors.add(noColor);
                            }else{
                                lineColors.add(yellowColor);
                            }
                        }else if(hisotryMinuteData.skinTemperature >= 99.5){
                            if(nextEmpty){
                                lineColors.add(noColor);
                            }else{
                                lineColors.add(redColor);
                            }
                        }else{
                            if(nextEmpty){
                                lineColors.add(noColor);
                            }else{
                                lineColors.add(notWornColor);
                            }
                        }
                    }

                    if(max < hisotryMinuteData.skinTemperature){
                        max=hisotryMinuteData.skinTemperature;
                    }
                    if(min>hisotryMinuteData.skinTemperature&&hisotryMinuteData.skinTemperature>0f){
                        min=hisotryMinuteData.skinTemperature;
                    }
                }
                // Fixed temperature range 80–105.
                lineChart.getAxisLeft().setAxisMaximum(105f);
                lineChart.getAxisLeft().setAxisMinimum(80f);
            }
        }else{
            entry = new Entry(1000, 1000);
            lineEntries.add(entry);
        }
    }

    /**
     * Called to fill Activity/Position chart data
     * @param minuteDataActivities
     */
    private void fillActivityEntries(List<HistoryMinuteData> minuteDataActivities) {
        // Every minute becomes a bar of height 10, so only color carries the value. Type 2: -1
        // noColor, 1 yellow, 2 dark yellow, anything else notWornColor. Type 3: -1 noColor, 1 red,
        // anything else notWornColor.
        BarEntry entry;

        activityEntries.clear();
        activityColors.clear();
        // Unlike fillLineEntries there is no null check; the list comes from buildMinuteData,
        // which never returns null.
        for (int i = 0; i < minuteDataActivities.size(); i++) {
            HistoryMinuteData hisotryMinuteData = minuteDataActivities.get(i);
            entry = new BarEntry(hisotryMinuteData.createTimeMinute, 10f);
            activityEntries.add(entry);

            if (chartType == 2) {
                if (hisotryMinuteData.sleepActivity == -1) {
                    activityColors.add(noColor);
                } else if (hisotryMinuteData.sleepActivity == 1){
                    activityColors.add(yellowColor);
                } else if (hisotryMinuteData.sleepActivity == 2) {
                    activityColors.add(darkYellowColor);
                } else {
                    activityColors.add(notWornColor);
                }
            } else if (chartType == 3) {
                if(hisotryMinuteData.sleepPosition == -1){
                    activityColors.add(noColor);
                }else if(hisotryMinuteData.sleepPosition==1){
                    activityColors.add(redColor);
                }else {
                    activityColors.add(notWornColor);
                }
            }
        }
        // A y range of -30..50 around bars of height 10 draws them as a thin strip.
        activityChart.getAxisLeft().setAxisMaximum(50f);
        activityChart.getAxisLeft().setAxisMinimum(-30f);
        // After the loop a zero-height bar at x 0 and its color are appended, so both lists end
        // one longer than the minute list.
        entry = new BarEntry(0f, 0f);
        activityEntries.add(entry);
        activityColors.add(notWornColor);
    }

    /**
     * Called to fill Sleep chart data
     * @param hourHisotryDatas
     */
    private void fillSleepEntries(List<HistoryHourData> hourHisotryDatas) {
        // One bar per hour from buildHourData. Types 0, 2 and 3 use a single value colored
        // blueGray. Type 1 builds a four-segment stack with four colors (outer transparent blue,
        // inner noColorAlt): all-normal hours {-10, 0, 0, 10}, hours with no shares all zeros, and
        // mixed hours {low, -9.9, 9.9, high}, so the low and high shares stack outside the grey
        // band, e.g. low 20% and high 5% give {-20, -9.9, 9.9, 5}.
        BarEntry entry;

        sleepEntries.clear();
        sleepColors.clear();

        float max = 0;
        float min = 1000;
        for (int i = 0; i < hourHisotryDatas.size(); i++) {
            HistoryHourData hisotryHourData = hourHisotryDatas.get(i);
            // Types outside 0–3 leave data at 0.
            float data = 0f;
            if (chartType == 0) {
                data = hisotryHourData.heartAvg;
            } else if (chartType == 1){
                data = hisotryHourData.skinTemperature;
            }else if(chartType == 2){
                data = hisotryHourData.sleepActivity;
            }else if(chartType == 3){
                data = hisotryHourData.sleepPosition;
            }

            if (chartType == 1) {
                Log.e(logTag,"按分钟添加数据 i："+i);
                float skinTempNormalPer = hisotryHourData.skinTempNormalPer;
                float skinTempHighPer = hisotryHourData.skinTempHighPer;
                float skinTempLowPer = hisotryHourData.skinTempLowPer;
                // stacked bar of four segments, one color per segment
                if(skinTempNormalPer == 100f){
                    entry = new BarEntry(hisotryHourData.createTimeHour,new float[]{-barOffset,0f,0f,barOffset});
                    sleepColors.add(transparentBlueColor);
                    sleepColors.add(noColorAlt);
                    sleepColors.add(noColorAlt);
                    sleepColors.add(transparentBlueColor);
                }else if(skinTempNormalPer == 0f && skinTempHighPer == 0f && skinTempLowPer ==0f){
                    entry = new BarEntry(hisotryHourData.createTimeHour,new float[]{0f,0f,0f,0f});
                    sleepColors.add(transparentBlueColor);
                    sleepColors.add(noColorAlt);
                    sleepColors.add(noColorAlt);
                    sleepColors.add(transparentBlueColor);
                }else{
                    entry = new BarEntry(hisotryHourData.createTimeHour,new float[]{skinTempLowPer,-barOffset+0.1f,barOffset-0.1f,skinTempHighPer});
                    sleepColors.add(transparentBlueColor);
                    sleepColors.add(noColorAlt);
                    sleepColors.add(noColorAlt);
                    sleepColors.add(transparentBlueColor);
                }
            }else{
                // The x value is the hour number itself, starting at -1, so list index = hour + 1.
                entry = new BarEntry( hisotryHourData.createTimeHour, data);
                sleepColors.add(blueGrayColor);
            }
            // Entries are appended in hour order, which scrollToCenter relies on when it maps a
            // minute to an index.
            sleepEntries.add(entry);
            if (max < data) {
                max = data;
            }
            if (min > data && data > 0) {
                min = data;
            }
        }

        // Type 0 puts the top 10 above the highest average, e.g. 72 gives 82, with 0 as the floor;
        // the other types use a fixed -160..140 range that fits ±100 bars.
        if (chartType == 0) {
            sleepChart.getAxisLeft().setAxisMaximum(max + 10f);
            sleepChart.getAxisLeft().setAxisMinimum(0f);
        }else if(chartType == 1){
            sleepChart.getAxisLeft().setAxisMaximum(140f);
            sleepChart.getAxisLeft().setAxisMinimum(-160f);
        }else{
            sleepChart.getAxisLeft().setAxisMaximum(140f);
            sleepChart.getAxisLeft().setAxisMinimum(-160f);
        }
    }

    /**
     * Each ChartPoint becomes a zero-height, noColor bar at its timeIndex, so the bars themselves
     * are invisible; its x values are what scrollToCenter and notifyCenterData read at the
     * timeline's center.
     */
    public void fillTimelineEntries(List<ChartPoint> entries) {

        BarEntry entry;
        timelineEntries.clear();
        timelineColors.clear();

        Color.rgb(5, 62, 91);
        for (int i=0; i< entries.size(); i++) {
            ChartPoint point = entries.get(i);
            entry = new BarEntry(point.timeIndex, 0);
            timelineEntries.add(entry);
            timelineColors.add(noColor);
        }
        // A y range of 0..5 over zero-height bars.
        timelineChart.getAxisLeft().setAxisMaximum(5f);
        timelineChart.getAxisLeft().setAxisMinimum(0f);
    }

    /**
     * Configure the charts
     */
    private void configureChartBase() {
        //region 心率和肤温图表的配置
        // no description text
        Description description = new Description();
        // Each chart gets a disabled Description, no legend, no borders or grid, no scaling and
        // drag enabled.
        description.setEnabled(false);
        lineChart.setDescription(description);
        lineChart.setBackground(null);
        lineChart.setDragEnabled(true);
        lineChart.setNoDataText("");
        lineChart.setNoDataTextColor(grayColor);
        lineChart.setDrawGridBackground(false);
        lineChart.setDrawBorders(false);
        lineChart.setScaleXEnabled(false);
        lineChart.setScaleYEnabled(false);
        lineChart.setExtraOffsets(0f, 0f, 0f, 0f);
        // Zero offsets let the content rectangle fill the view; resetZoom uses that width.
        lineChart.setViewPortOffsets(0f, 0f, 0f, 0f);

        lineChart.getLegend().setEnabled(false);
        //endregion

        //region 体动、侧睡图表的配置
        activityChart.setPinchZoom(false);

        activityChart.setDrawGridBackground(false);

        description = new Description();
        description.setEnabled(false);

        activityChart.setDescription(description);
        activityChart.setBackground(null);
        activityChart.setDragEnabled(true);
        activityChart.setNoDataText("");
        activityChart.setNoDataTextColor(grayColor);
        activityChart.setDrawGridBackground(false);
        activityChart.setDrawBorders(false);
        activityChart.setScaleXEnabled(false);
        activityChart.setScaleYEnabled(false);
        activityChart.setExtraOffsets(0f, 0f, 0f, 0f);
        activityChart.setViewPortOffsets(0f, 0f, 0f, 0f);

        activityChart.getLegend().setEnabled(false);
        // no axis
        activityChart.getAxisRight().setEnabled(false);

        activityChart.getLegend().setEnabled(false);
        YAxis yAxis = activityChart.getAxisLeft();
        yAxis.setDrawLabels(false);
        yAxis.setSpaceTop(25f);
        yAxis.setSpaceBottom(25f);
        yAxis.setDrawAxisLine(false);
        yAxis.setDrawGridLines(false);
        // No zero line on the activity strip, since every bar is positive.
        yAxis.setDrawZeroLine(false);
        yAxis.setZeroLineColor(Color.GRAY);
        yAxis.setZeroLineWidth(1F);
        yAxis.setGranularity(0);
        //endregion

        //region 睡眠阶段图表的配置
        sleepChart.setPinchZoom(false);

        sleepChart.setDrawGridBackground(false);

        description = new Description();
        description.setEnabled(false);

        sleepChart.setDescription(description);
        sleepChart.setBackground(null);
        sleepChart.setDragEnabled(true);
        sleepChart.setNoDataText("");
        sleepChart.setNoDataTextColor(grayColor);
        sleepChart.setDrawGridBackground(false);
        sleepChart.setDrawBorders(false);
        sleepChart.setScaleXEnabled(false);
        sleepChart.setScaleYEnabled(false);
        sleepChart.setExtraOffsets(0f, 0f, 0f, 10f);

        // Only the sleep chart keeps 60 px offsets top and bottom, leaving space above and below
        // the bars.
        sleepChart.setViewPortOffsets(0f, 60f, 0f, 60f);

        sleepChart.getLegend().setEnabled(false);
        // no axis
        sleepChart.getAxisRight().setEnabled(false);

        YAxis yAxisSleepBar = sleepChart.getAxisLeft();
        yAxisSleepBar.setDrawLabels(false);
        yAxisSleepBar.setSpaceTop(25f);
        yAxisSleepBar.setSpaceBottom(25f);
        yAxisSleepBar.setDrawAxisLine(false);
        yAxisSleepBar.setDrawGridLines(false);
        // The sleep zero line is drawn; updateHistory sets its width and color per type.
        yAxisSleepBar.setDrawZeroLine(true);
        yAxisSleepBar.setZeroLineWidth(1F);
        yAxisSleepBar.setZeroLineColor(Color.GRAY);
        yAxisSleepBar.setGranularity(0);
        // Allows negative bars; fillSleepEntries sets an explicit minimum anyway.
        yAxisSleepBar.setStartAtZero(false);
        //endregion

        //region 绘制时间线图表的配置
        timelineChart.setPinchZoom(false);

        timelineChart.setDrawGridBackground(false);

        description = new Description();
        description.setEnabled(false);

        timelineChart.setDescription(description);
        timelineChart.setBackground(null);
        timelineChart.setDragEnabled(true);
        timelineChart.setNoDataText("");
        timelineChart.setNoDataTextColor(grayColor);
        timelineChart.setDrawGridBackground(false);
        timelineChart.setDrawBorders(false);
        timelineChart.setScaleXEnabled(false);
        timelineChart.setScaleYEnabled(false);
        timelineChart.setExtraOffsets(0f, 0f, 0f, 0f);
        timelineChart.setViewPortOffsets(0f, 0f, 0f, 0f);

        timelineChart.getLegend().setEnabled(false);
        // no axis
        timelineChart.getAxisRight().setEnabled(false);

        timelineChart.getLegend().setEnabled(false);
        YAxis timelineAxis = timelineChart.getAxisLeft();
        timelineAxis.setDrawLabels(false);
        timelineAxis.setSpaceTop(25f);
        timelineAxis.setSpaceBottom(25f);
        timelineAxis.setDrawAxisLine(false);
        timelineAxis.setDrawGridLines(false);
        timelineAxis.setDrawZeroLine(false);
        timelineAxis.setZeroLineWidth(1F);
        timelineAxis.setGranularity(0);
        //endregion
    }

    /**
     * Plot data to charts
     */
    private void setChartData() {
        //region 心率和肤温数据
        LineDataSet dataSet = new LineDataSet(lineEntries, null);

        // Data sets are rebuilt from the entry and color lists on every update, never updated in
        // place.
        dataSet.setDrawFilled(false);
        dataSet.setDrawValues(false);
        dataSet.setDrawCircles(false);
        dataSet.setColors(lineColors);
        Log.e("TAG","折线颜色："+lineColors.toString());
        Log.e("TAG","折线数量："+lineColors.size()+"     数据数量："+lineEntries.size());
        dataSet.setLineWidth(lineWidth);
        dataSet.setDrawHighlightIndicators(true);
        dataSet.setHighlightLineWidth(1f);
        dataSet.setHighLightColor(whiteColor);
        dataSet.setDrawHorizontalHighlightIndicator(false);
        // A vertical-only dashed white highlight line for the selected point.
        dataSet.enableDashedHighlightLine(8f, 8f, 0f);
        dataSet.setDrawFilled(false);
        dataSet.setFillColor(0xFFFFE6E7);
        LineData data = new LineData(dataSet);
        lineChart.setData(data);
        // When the chart uses MyLineChartRenderer, setHeartLine is given fixed values and four
        // parsed colors; what it does with them is up to that renderer.
        if(lineChart.getRenderer() instanceof MyLineChartRenderer){
            ((MyLineChartRenderer) lineChart.getRenderer()).setHeartLine(true,75,107,115,new int[]{
                    Color.parseColor("#fa7069"),Color.parseColor("#faa369"),
                    Color.parseColor("#facd69"),Color.parseColor("#d3d8dc")});
        }
        //endregion

        //region 体动、侧睡数据
        BarDataSet activityDataSet = new BarDataSet(activityEntries, null);

        activityDataSet.setDrawValues(false);
        activityDataSet.setColor(whiteColor);
        activityDataSet.setHighLightColor(whiteColor);
        activityDataSet.setColors(activityColors);

        BarData activityData = new BarData(activityDataSet);
        // Width 1 with one bar per minute, so neighboring bars touch and form a continuous strip.
        activityData.setBarWidth(1f);

        activityChart.setData(activityData);
        //endregion

        //region 睡眠阶段数据
        BarDataSet sleepDataSet = new BarDataSet(sleepEntries, null);

        sleepDataSet.setDrawValues(true);
        sleepDataSet.setValueTextSize(valueTextSize);

        // HistoryValueFormatter returns blank for type 1, so temperature stacks show no text until
        // scrollToCenter swaps in SleepBarValueFormatter.
        HistoryValueFormatter valueFormatter = new HistoryValueFormatter();
        sleepDataSet.setValueFormatter(valueFormatter);

        sleepDataSet.setValueTypeface(mediumTypeface);
        sleepDataSet.setValueTextSize(8f);

        // sleepColors serves as both bar colors and value text colors, so each label takes its
        // bar's color.
        sleepDataSet.setValueTextColors(sleepColors);

        sleepDataSet.setHighLightColor(whiteColor);
        sleepDataSet.setColors(sleepColors);

        BarData sleepData = new BarData(sleepDataSet);
        // Width 0.8 leaves a gap between hourly bars.
        sleepData.setBarWidth(0.8f);

        sleepChart.setData(sleepData);
        //endregion

        //region 绘制时间线数据

        BarDataSet timelineBarDataSet = new BarDataSet(timelineEntries, null);

        timelineBarDataSet.setDrawValues(true);
        timelineBarDataSet.setValueTextColor(whiteColor);
        timelineBarDataSet.setValueTextSize(12);

        timelineBarDataSet.setColor(whiteColor);
        timelineBarDataSet.setHighLightColor(whiteColor);
        timelineBarDataSet.setColors(timelineColors);

        // Timeline values are formatted as clock hours by HourValueFormatter.
        HourValueFormatter valueFormatterTimeline = new HourValueFormatter();
        timelineBarDataSet.setValueFormatter(valueFormatterTimeline);

        BarData timelineData = new BarData(timelineBarDataSet);
        timelineData.setBarWidth(1f);

        timelineChart.setData(timelineData);
        //endregion
    }

    /**
     * Configure axis of charts
     */
    private void configureAxes()
    {
        //region 心率和肤温图表的坐标轴
        context.getResources().getColor(R.color.limit_line_color);

        // The three per-minute charts share the x range -80..1519, matching the minute list, so
        // equal translations keep them aligned.
        XAxis xAxis = lineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisMaximum(1519);
        xAxis.setAxisMinimum(-80);
        xAxis.setLabelCount(5, false);
        xAxis.setTextSize(11f);
        xAxis.setTextColor(context.getResources().getColor(R.color.black));
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        xAxis.setEnabled(true);
        //endregion

        //region 体动、体位信息图表的坐标轴
        xAxis = activityChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisMaximum(1519);
        xAxis.setAxisMinimum(-80);
        xAxis.setLabelCount(5, false);
        xAxis.setDrawGridLines(false);
        xAxis.setTextSize(11f);
        xAxis.setTextColor(context.getResources().getColor(R.color.black));
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f);
        // The activity strip draws no x labels; time labels come from the timeline.
        xAxis.setEnabled(false);
        //endregion

        //region 睡眠阶段图表的坐标轴
        xAxis = sleepChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // The sleep chart's x axis is in hours, not minutes, around bars at hours -1 through 25.
        xAxis.setAxisMaximum(24.816666666666666666666666666667f);
        xAxis.setAxisMinimum(-1.83333333333333333333333333f);
        xAxis.setLabelCount(9, false);
        xAxis.setTextSize(10f);
        xAxis.setTextColor(blueTextColor);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        xAxis.setTypeface(boldTypeface);
        xAxis.setGranularity(0.5f);
        xAxis.setEnabled(true);
        // Labels only half-hour positions: 0.5 is added and any result that is not whole or is
        // outside 0..1439 is blank. So x 7.5 shows 8AM, -0.5 and 23.5 show 12AM, 11.5 shows 12PM
        // and 12.5 shows 1PM, each at the gap between two hourly bars; results above 24 are blank.
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                value = value + 0.5f;
                if(value < 0 || value > 1439){
                    return "";
                }
                if (value % 1 != 0) {
                    return "";
                }
                String amValue;
                if(value < 11.5 && value != 0){
                    Log.e("TAG", "First time is " + value);
                    amValue = (int)value+"AM";
                }else if(value == 0){
                    Log.e("TAG", "Second time is " + value);
                    amValue = "12AM";
                }else if( value == 12){
                    Log.e("TAG", "Second time is " + value);
                    amValue = (int)value+"PM";
                }else{
                    if(value<=24){
                        Log.e("TAG", "Third time is " + value);
                        amValue = value == 24 ? "12AM" : (int)value-12+"PM";
                    }else{
                        amValue = "";
                    }
                }
                return amValue;
            }
        });
        //endregion

        //region 绘制时间线图表的坐标轴
        xAxis = timelineChart.getXAxis();
        // Timeline labels sit inside the chart at the bottom.
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM_INSIDE);
        xAxis.setAxisMaximum(1519);
        xAxis.setAxisMinimum(-80);
        xAxis.setLabelCount(1599, false);
        xAxis.setDrawGridLines(false);
        xAxis.setTextSize(12f);
        xAxis.setTextColor(blueTextColor);
        xAxis.setTypeface(hurmeTypeface);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f);
        // Only whole hours in 0..1440 get a label, each followed by a newline and a space: 0 gives
        // 12:00AM, 540 gives 9:00AM, 720 gives 12:00PM, 900 gives 3:00PM and 1440 gives 11:59PM.
        // The minute part is always 00 here, because a non-zero remainder has already returned
        // blank.
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                if(value < 0 || value > 1440){
                    return "";
                }
                float xfen = value % 60;
                if(xfen != 0){
                    return "";
                }
                int time = (int) (value/60);
                int fen = (int) xfen;
                String amValue;
                String PM = "AM";
                if(time < 12 && time != 0){
                    amValue = ""+time;
                }else if(time == 0){
                    amValue = "12";
                }else if( time == 12){
                    amValue = ""+time;
                    PM = "PM";
                }else{
                    if(time==24){
                        return "11"+":"+"59"+"PM"+"\n ";
                    }
                    amValue = ""+(time-12);
                    PM = "PM";
                }
                return amValue+":"+(fen<10?(""+0+fen):(""+fen))+PM+"\n ";
            }
        });
        //endregion
    }

    /**
     * Config chart left axes
     */
    private void configureLeftAxes()
    {
        //region 心率和肤温图表的左坐标轴
        YAxis lineTempYAxis = lineChart.getAxisLeft();
        // The line chart's y axis is hidden; its range is set per type by fillLineEntries.
        lineChart.getAxisRight().setEnabled(false);
        lineTempYAxis.setDrawGridLines(false);
        lineTempYAxis.setGranularityEnabled(false);
        lineTempYAxis.setDrawAxisLine(false);
        lineTempYAxis.setDrawLabels(false);
        lineTempYAxis.setDrawLimitLinesBehindData(true);
        lineTempYAxis.setAxisLineColor(redColor);
        //endregion

        //region 睡眠阶段图表的左坐标轴
        // left axis
        YAxis sleepSegmentsYAxis = sleepChart.getAxisLeft();
        sleepChart.getAxisRight().setEnabled(false);
        // This 0..15 range is replaced by fillSleepEntries on every update.
        sleepSegmentsYAxis.setAxisMinimum(0f);
        sleepSegmentsYAxis.setAxisMaximum(15F);
        sleepSegmentsYAxis.setDrawGridLines(false);
        sleepSegmentsYAxis.setGranularityEnabled(false);
        sleepSegmentsYAxis.setDrawAxisLine(false);
        sleepSegmentsYAxis.setDrawLabels(false);
        //endregion
    }

    /**
     * Only reads the line chart's left axis; nothing else is refreshed
     */
    public void refreshLeftAxis()
    {
        lineChart.getAxisLeft();
    }

    /**
     * Set gesture listeners to all charts
     */
    private void setGestureListeners()
    {
        // Each listener holds its own originalTransX, read when the listener is created and
        // updated after every translate or scale. Dragging the line or activity chart moves the
        // sleep chart and timeline; dragging the sleep chart moves the line or activity chart (by
        // chartType) and the timeline.
        lineChart.setOnChartGestureListener(new ChartGestureAdapter() {

            float originalTransX = lineChart.getViewPortHandler().getTransX();

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
                // clampTranslation may reset zoomScale before the translation is copied to the
                // other charts.
                clampTranslation(originalTransX, 1);

                originalTransX = lineChart.getViewPortHandler().getTransX();

                // The dragged chart's raw transX is copied, with heartAndTemperature false so the
                // dragged chart itself is not reset.
                scrollToCenter(originalTransX, false, true);
            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
                // zoomScale comes from this chart, so the next sync or resetZoom applies it to all
                // charts.
                zoomScale = lineChart.getViewPortHandler().getScaleX();
                clampTranslation(originalTransX, 1);
                originalTransX = lineChart.getViewPortHandler().getTransX();
            }

        });
        activityChart.setOnChartGestureListener(new ChartGestureAdapter() {

            float originalTransX = activityChart.getViewPortHandler().getTransX();

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
                clampTranslation(originalTransX, 1);

                originalTransX = activityChart.getViewPortHandler().getTransX();

                // Same sync as the line chart: only the sleep chart and the timeline are moved.
                scrollToCenter(originalTransX, false, true);
            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
                zoomScale = activityChart.getViewPortHandler().getScaleX();
                clampTranslation(originalTransX, 1);
                originalTransX = activityChart.getViewPortHandler().getTransX();
            }

        });
        sleepChart.setOnChartGestureListener(new ChartGestureAdapter() {

            float originalTransX = sleepChart.getViewPortHandler().getTransX();

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
                // from = 2 makes clampTranslation read the sleep chart's transX.
                clampTranslation(originalTransX, 2);

                originalTransX = sleepChart.getViewPortHandler().getTransX();

                // activityAndPosition is false, so the sleep chart being dragged is left alone.
                scrollToCenter(originalTransX, true, false);
            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
                zoomScale = sleepChart.getViewPortHandler().getScaleX();
                clampTranslation(originalTransX, 2);
                originalTransX = sleepChart.getViewPortHandler().getTransX();
            }

        });
    }

    /**
     * Sets the given x translation, with zoomScale, on the chosen charts and always on the
     * timeline, then finds the hour under the timeline's center. The entry at half the timeline
     * width gives x; minute = x + 80 and (minute - 20) / 60 is the sleepEntries index, e.g. x 500
     * (8:20) gives minute 580 and index 9, the bar for hour 8, since the hour list starts at -1.
     * That bar is colored blueTextColor and the rest dimmed; then the sleep data set is rebuilt
     * and notifyCenterData reports the centered value.
     */
    public void scrollToCenter(float centerLin, boolean heartAndTemperature, boolean activityAndPosition)
    {
        Log.e(logTag,"图表滑动到 start："+centerLin);
        if (heartAndTemperature) {
            // The translation goes to whichever minute chart is visible for this type.
            if (chartType == 0 || chartType == 1) {
                lineMatrix.setTranslate(centerLin, 0);
                lineMatrix.preScale(zoomScale, 1f);
                lineChart.getViewPortHandler().refresh(lineMatrix, lineChart, true);
            } else {
                activityMatrix.setTranslate(centerLin, 0);
                activityMatrix.preScale(zoomScale, 1f);
                activityChart.getViewPortHandler().refresh(activityMatrix, activityChart, true);
            }
        }

        if (activityAndPosition) {
            sleepMatrix.setTranslate(centerLin, 0);
            sleepMatrix.preScale(zoomScale, 1f);
            sleepChart.getViewPortHandler().refresh(sleepMatrix, sleepChart, true);
        }

        // The timeline always moves, because the center lookup below reads from it.
        timelineMatrix.setTranslate(centerLin, 0);
        timelineMatrix.preScale(zoomScale, 1f);
        timelineChart.getViewPortHandler().refresh(timelineMatrix, timelineChart, true);
        // getEntryByTouchPoint returns the timeline entry nearest that point; its x is a
        // ChartPoint timeIndex, and adding 80 turns it into a minuteDataList index.
        int minute = ((int) timelineChart.getEntryByTouchPoint(timelineChart.getWidth()/2,timelineChart.getY()/2).getX()) + 80;
        // Colors are rebuilt from scratch for bar indexes 0 through 24.
        sleepColors.clear();
        Log.e(logTag,"滑动柱状图："+minute);
        ArrayList<Integer> colorList = new ArrayList<>();
        for(int i=0;i<=24;i++){
            if(chartType == 1){
                // The four stack values written by fillSleepEntries for this hour.
                float[] data = sleepEntries.get(i).getYVals();
                Log.e(logTag,"滑动柱状图 i="+i+"    data[0]="+data[0]+"   data[1]="+data[1]+"   data[2]="+data[2]+"   data[3]="+data[3]);
                // The centered hour in type 1: the outer segments turn bright when data[0] <= 10
                // or data[3] >= -10, otherwise the inner pair does.
                if(i == (minute-20)/60){
                    if(data[0] <= barOffset || data[3] >= -barOffset){
                        sleepColors.add(blueTextColor);
                        sleepColors.add(noColor);
                        sleepColors.add(noColor);
                        sleepColors.add(blueTextColor);
                    }else{
                        sleepColors.add(noColor);
                        sleepColors.add(blueTextColor);
                        sleepColors.add(blueTextColor);
                        sleepColors.add(noColor);
                    }
                    // colorList gets one value-text color per hour, bright only for the centered
                    // hour.
                    colorList.add(blueTextColor);
                }else{
                    // Other hours use the same outer-or-inner rule with transparent blue.
                    if(sleepEntries.size() > i){
                        if(data[0] <= barOffset || data[3] >= -barOffset){
                            sleepColors.add(transparentBlueColor);
                            sleepColors.add(noColor);
                            sleepColors.add(noColor);
                            sleepColors.add(transparentBlueColor);
                        }else{
                            sleepColors.add(noColor);
                            sleepColors.add(transparentBlueColor);
                            sleepColors.add(transparentBlueColor);
                            sleepColors.add(noColor);
                        }

                    }else{
                        sleepColors.add(transparentBlueColor);
                        sleepColors.add(noColor);
                        sleepColors.add(noColor);
                        sleepColors.add(transparentBlueColor);
                    }
                    colorList.add(transparentBlueColor);
                }
            }else{
                // Other types: the centered bar is bright, others light for y >= 0 and darker for
                // negative values, e.g. a position of -100 is dark.
                if(i == (minute-20)/60){
                    sleepColors.add(blueTextColor);
                }else if(sleepEntries.size() > i){
                    if(sleepEntries.get(i).getY() >= 0){
                        sleepColors.add(lightBlueGrayColor);
                    }else{
                        sleepColors.add(blueGrayColor);
                    }
                }else{
                    sleepColors.add(blueGrayColor);
                }
            }

        }
        // A new data set replaces the one from setChartData, keeping the same entries.
        BarDataSet sleepDataSet = new BarDataSet(sleepEntries, null);

        sleepDataSet.setDrawValues(true);
        sleepDataSet.setValueTextSize(8F);
        sleepDataSet.setValueTypeface(mediumTypeface);
        // Type 1 uses SleepBarValueFormatter with per-hour text colors from colorList; the other
        // types reuse sleepColors for text.
        if(chartType == 1){
            sleepDataSet.setValueFormatter(new SleepBarValueFormatter(0));
            sleepDataSet.setValueTextColors(colorList);
        }else{
            HistoryValueFormatter valueFormatter = new HistoryValueFormatter();
            sleepDataSet.setValueFormatter(valueFormatter);
            sleepDataSet.setValueTextColors(sleepColors);
        }

        sleepDataSet.setHighLightColor(whiteColor);
        sleepDataSet.setColors(sleepColors);

        BarData sleepData = new BarData(sleepDataSet);
        sleepData.setBarWidth(0.8f);

        sleepChart.setData(sleepData);
        sleepChart.invalidate();
        // Reported after the sleep chart has its new data.
        notifyCenterData();
    }

    /**
     * Does nothing without a listener. Repeats the center lookup (index = x + 80 into
     * minuteDataList) and passes the value matching chartType, e.g. heart rate for type 0; the
     * minute passed is the list index, so index 580 is clock minute 500.
     */
    public void notifyCenterData(){
        if(centerListener != null){
            int minute = ((int) timelineChart.getEntryByTouchPoint(timelineChart.getWidth()/2,timelineChart.getY()/2).getX()) + 80;
            float data = 0;
            // An index past the end reports -100, the same value buildMinuteData uses for empty
            // heart-rate and temperature minutes.
            if(minuteDataList != null && minuteDataList.size() > minute){
                HistoryMinuteData hisotry = minuteDataList.get(minute);
                if(chartType == 0){
                    data = hisotry.heartAvg;
                }else if (chartType == 1){
                    data = hisotry.skinTemperature;
                }else if(chartType == 2){
                    data = hisotry.sleepActivity;
                }else if(chartType == 3){
                    data = hisotry.sleepPosition;
                }
                Log.e(logTag,"滑动数据："+data);
                centerListener.centerDataChange(chartType,data,minute);
            }else{
                centerListener.centerDataChange(chartType,-100,minute);
            }

        }
    }

    /**
     * Resets the zoom scale to 1 once it is below 1.01, unless the chart moved
     * by less than the zoom scale while zoomed in
     * @param originalTransX original translation
     * @param from 1 for the line/activity chart, 2 for the sleep chart
     */
    private void clampTranslation(float originalTransX, int from)
    {
        // Reads the current transX of the chart selected by from: 1 gives the line or activity
        // chart by chartType, 2 the sleep chart, and any other value the line chart.
        float scrollCurrent = 0f;
        if (from == 1) {
            if (chartType == 0 || chartType == 1) {
                scrollCurrent = lineChart.getViewPortHandler().getTransX();
            } else {
                scrollCurrent = activityChart.getViewPortHandler().getTransX();
            }
        } else if(from == 2){
            scrollCurrent = sleepChart.getViewPortHandler().getTransX();
        }else {
            scrollCurrent = lineChart.getViewPortHandler().getTransX();
        }

        float scrollWas = originalTransX;

        float scrollDelta = scrollCurrent - scrollWas;

        // With zoomScale above 1.1, a move smaller than zoomScale pixels returns early, e.g.
        // zoomScale 10 and a delta of 4.
        if (scrollDelta < zoomScale && scrollDelta > -zoomScale && zoomScale > 1.1){
            return;
        }

        // Otherwise a zoomScale below 1.01 snaps to exactly 1, e.g. 1.005 becomes 1; the
        // translation itself is never changed here.
        if (zoomScale < 1.01) {
            zoomScale = 1;
        }

    }

    /**
     * Replaces any earlier listener; null stops notifyCenterData from reporting.
     */
    public void setCenterListener(CenterDataListener listener) {
        this.centerListener = listener;
    }

    public void setListener(ChartListener listener) {
        this.listener = listener;
    }

    /**
     * Declares no methods.
     */
    public interface ChartListener {
    }

    /**
     * Receives chartType, the centered minute's value (or -100) and the minuteDataList index of
     * that minute.
     */
    public interface CenterDataListener{
        void centerDataChange(int type,float data,int minute);
    }

    /**
     * Labels the type 1 stacked temperature bars segment by segment. Mixed hours, recognized by
     * their ±9.9 middle segments, get "N% " plus the LOW string on the low segment and "N% " plus
     * HIGH on the high one, skipping the spacers and any side whose sum is only the spacer; e.g.
     * {-20, -9.9, 9.9, 5} yields 20% LOW and 5% HIGH. All-normal hours show the NORMAL string on
     * the +10 segment only; everything else is blank.
     */
    class SleepBarValueFormatter extends DefaultValueFormatter {
        public SleepBarValueFormatter(int digits) {
            super(digits);
        }
        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            if(chartType == 1){
                // The "0" pattern rounds to a whole number.
                DecimalFormat df = new DecimalFormat("0");
                BarEntry barEntry = (BarEntry)entry;
                float[] data = barEntry.getYVals();
                if(data[1] == -9.9f&&data[2] == 9.9f){
                    float positiveSum = barEntry.getPositiveSum();
                    float negativeSum = barEntry.getNegativeSum();
                    // getNegativeSum is a positive magnitude, so it equals 9.9 only when the
                    // spacer is the whole negative side, e.g. {0, -9.9, 9.9, 5}.
                    if(value < 0 && negativeSum != 9.9f){
                        if(value==-9.9f){
                            return "";
                        }else{
                            return df.format(Math.abs(value)) + "% " + context.getString(R.string.LOW);
                        }
                    }else if(value > 0 && positiveSum != 9.9f){
                        if(value==9.9f){
                            return "";
                        }else{
                            return df.format(value) + "% " + context.getString(R.string.HIGH);
                        }
                    }
                }else if(data[0] == -barOffset && data[1] == 0f && data[2] == 0f && data[3] == barOffset){
                    // Only the top +10 segment of an all-normal hour carries the label, so the
                    // text appears once per bar.
                    if(value == barOffset){
                        return context.getString(R.string.NORMAL);
                    }else{
                        return "";
                    }
                }else if(data[1] == 0 &&  data[2] == 0){
                    return "";
                } else{
                    return "";
                }
            }
            return "";
        }
    }

    /**
     * Value labels for single-value sleep bars: zero, as in hours with no data, is blank; type 0
     * appends bpm, e.g. 72 gives 72bpm; type 2 shows positive values with ACTIVE and negative ones
     * by magnitude with the Calm string upper-cased, so -100 gives 100% with Calm; type 3 uses the
     * upper-cased Stomach string for positive values and BACK for negative ones. Type 1 and any
     * other type return blank.
     */
    class HistoryValueFormatter extends ValueFormatter {

        @Override
        public String getFormattedValue(float value) {
            if(value == 0){
                return "";
            }
            DecimalFormat df = new DecimalFormat("0");
            if (chartType == 0) {
                return df.format(value) + "bpm";
            }else if(chartType == 2){
                if (value > 0) {
                    return df.format(value) + "% " + context.getString(R.string.ACTIVE);
                } else {
                    return df.format(Math.abs(value)) + "% " + context.getString(R.string.Calm).toUpperCase();
                }
            }else if(chartType == 3){
                if(value > 0){
                    return df.format(value) + "% " + context.getString(R.string.Stomach).toUpperCase();
                }else{
                    return df.format(Math.abs(value)) + "% " + context.getString(R.string.BACK);
                }
            }
            return "";
        }
    }

    /**
     * Formats an hour number as a clock label: below 12 gives N:00AM (0 gives 0:00AM), exactly 12
     * gives 12:00PM, above gives (N-12):00PM, e.g. 15 gives 3:00PM; fractions are cut off by the
     * int cast.
     */
    class HourValueFormatter extends ValueFormatter {

        @Override
        public String getFormattedValue(float value) {
            if (value < 12) {
                return (int) value + ":00AM";
            } else if (value == 12) {
                return (int) value + ":00PM";
            } else {
                return (int) (value - 12) + ":00PM";
            }
        }
    }
}

/*
 * Drives five charts for one day of sleep history: heart-rate and skin-temperature lines, activity
 * and sleep-position colour bars, and a time-label bar chart. The constructor styles every chart.
 * setData then turns a HistoryDataDay into a 1599-slot minute list (minutes -80 through 1518) and
 * builds entries and per-entry colours for each chart. It zooms all charts to zoomScale and
 * scrolls them to a requested minute, waiting on a background thread if the chart width is not yet
 * known. Dragging any of the four data charts copies its translation into the others' touch
 * matrices so they move together. Each scroll reports the values under the time chart's centre to
 * CenterDataListener through dataList and entry lists whose positions line up one-to-one.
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
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.bean.ChartPoint;
import com.spark.halo.sleepsure.bean.HistoryMinuteData;
import com.spark.halo.sleepsure.sleepdata.HistoryDataDay;
import com.spark.halo.sleepsure.sleepdata.HistoryDataInfo;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;


public class SleepHistoryChartManager {
    /**
     * Cleared by stopWaiting to end a layout wait early; volatile because the wait thread reads it
     * while the UI thread writes it.
     */
    volatile boolean waiting;
    /**
     * The one wait thread allowed to post a scroll. setData replaces or clears it, so a superseded
     * wait stops polling and posts nothing.
     */
    private volatile Thread layoutWaitThread;
    /**
     * Horizontal zoom shared by all charts and, being static, by all instances; refreshCharts and
     * scrollCharts apply it, and the scale gestures overwrite it with the gestured chart's scaleX.
     */
    public static float zoomScale = 10.0f;
    private static final String TAG = "b";
    CenterDataListener centerDataListener;
    ExternalListener externalListener;
    private Context context;
    private LineChart heartChart;
    private LineChart skinTempChart;
    private BarChart activityChart;
    private BarChart sleepPosChart;
    private BarChart timeChart;

    private Matrix heartMatrix;
    private Matrix skinTempMatrix;
    private Matrix activityMatrix;
    private Matrix sleepPosMatrix;
    private Matrix timeMatrix;

    private Typeface typeface;
    private float lineWidth = 2.0f;

    /**
     * The parse methods rebuild these lists in place, and each colour list keeps the same length
     * and order as its entry list. For the data charts, position i in each entry list is position
     * i in dataList, which refreshCenterData relies on.
     */
    private List<BarEntry> timeEntries = new ArrayList<>();
    private List<Entry> heartEntries = new ArrayList<>();
    private List<Entry> skinTempEntries = new ArrayList<>();
    private List<BarEntry> activityEntries = new ArrayList<>();
    private List<BarEntry> sleepPosEntries = new ArrayList<>();

    private List<Integer> timeColors = new ArrayList<>();
    private List<Integer> heartColors = new ArrayList<>();
    private List<Integer> skinTempColors = new ArrayList<>();
    private List<Integer> activityColors = new ArrayList<>();
    private List<Integer> sleepPosColors = new ArrayList<>();

    public SleepHistoryChartManager(LineChart heartChart, LineChart skinTempChart,
                                    BarChart activityChart, BarChart sleepPosChart, BarChart timeChart, Context context) {
        this.heartChart = heartChart;
        this.skinTempChart = skinTempChart;
        this.activityChart = activityChart;
        this.sleepPosChart = sleepPosChart;
        this.timeChart = timeChart;
        this.context = context;

        // touch matrices of each chart's viewport, used to keep the charts scrolled together
        heartMatrix = this.heartChart.getViewPortHandler().getMatrixTouch();
        skinTempMatrix = this.skinTempChart.getViewPortHandler().getMatrixTouch();
        activityMatrix = this.activityChart.getViewPortHandler().getMatrixTouch();
        sleepPosMatrix = this.sleepPosChart.getViewPortHandler().getMatrixTouch();
        timeMatrix = this.timeChart.getViewPortHandler().getMatrixTouch();

        // Loaded before initCharts because configureXAxis sets this typeface on the time chart's
        // labels.
        typeface = Typeface.createFromAsset(this.context.getAssets(), "HurmeGeometricSans4.otf");

        initCharts();
        stopWaiting();
    }


    private void initCharts() {
        configureCharts();
        configureXAxis();//配置X轴
        // The y-axis ranges set here last only until setData's parse methods replace them.
        configureYAxis();//配置Y轴
        setGestureListeners();
    }

    /**
     * Bound to the main looper, so the scroll it performs runs on the UI thread even when
     * postScrollUpdate is called from the layout wait thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Clearing waiting makes a wait thread that is still polling leave its loop; if it is
            // still the current one, it then posts its own scroll.
            stopWaiting();
            Bundle data = (Bundle) msg.obj;
            float graphsCenterIndex = data.getFloat("GRAPHS_CENTER_INDEX");
            float totalLength = data.getFloat("GRAPHS_CHART_TOTAL_LENGTH");
            // Spreads the chart's maximum translation over 1439 minute steps and converts the
            // centre minute to pixels. Example: totalLength 9000 gives about 6.25 px per minute,
            // so index 720 gives a start of about 4503.
            float minuteLength = totalLength / 1439f;
            float start = graphsCenterIndex * minuteLength;

            Log.e(TAG, "total_length:" + totalLength + "    minute_length:" + minuteLength + "    cneter_index_length:" + start);
            Log.e(TAG, "graphsCenterIndex:" + graphsCenterIndex + "    start:" + start);

            // All four data charts and the time chart receive the same translation.
            scrollCharts(start, true, true, true, true);
        }
    };

    public void setData(HistoryDataDay historyDataDay, List<ChartPoint> timePoints, int graphsCenterIndex) {
        // Ends any layout wait left running by an earlier call. That wait then ends without
        // posting a scroll.
        layoutWaitThread = null;
        stopWaiting();
        // Kept in the field because refreshCenterData looks up the centre slot in it by position.
        dataList = buildDataList(historyDataDay);
        Log.e(TAG, "" + dataList.toString());
        // All four parsers read the same minute list, so list position i means the same minute in
        // every data chart.
        parseHeartEntries(dataList);
        parseSkinTempEntries(dataList);
        parseActivityEntries(dataList);
        parseSleepPosEntries(dataList);
        // The time chart's bars come from the separate timePoints list, not from the minute list.
        parseTimeEntries(timePoints);

        // setChartData runs first, so refreshCharts zooms charts that already hold the new data
        // sets and notifies them of it.
        setChartData();
        refreshCharts();

        // 数据填充完毕后，获取到的MaxTransX就是此图表计算后的真实宽度
        // 根据 graphsCenterIndex 推算出 start 进行 charts滚动，
        // 获取到的 MaxTransX 为 0 就必须延迟到有值的时候再进行 start 推算
        float totalLength = heartChart.getViewPortHandler().getMaxTransX();
        if (totalLength != 0){
            Log.e(TAG, "图表滑动：不循环！！！！" + "   graphsCenterIndex:" + graphsCenterIndex);

            postScrollUpdate(graphsCenterIndex, totalLength);
        }else {
            int finalGraphsCenterIndex = graphsCenterIndex;
            Thread waitThread = new Thread(() -> waitForLayout(finalGraphsCenterIndex));
            // Recorded before start, so the thread sees itself on its first check of
            // layoutWaitThread. A later setData overwrites this field and so retires the thread.
            layoutWaitThread = waitThread;
            waitThread.start();
        }
    }


    /**
     * Polls the heart chart's maximum translation every 10 ms for at most 50 tries, about half a
     * second. It then posts the scroll with whatever width it has read, which may still be 0; with
     * 0 the handler computes a start of 0.
     */
    private void waitForLayout(int graphsCenterIndex) {
        float totalLength = heartChart.getViewPortHandler().getMaxTransX();
        int whileCount = 0;
        // Set on the wait thread itself; the UI thread clears it through stopWaiting, which also
        // ends the loop early.
        waiting = true;
        while (waiting && layoutWaitThread == Thread.currentThread()) {
            whileCount++;
            try {
                Log.e(TAG, "图表滑动：循环！！！！" + "  whileCount：" + whileCount);
                Thread.sleep(10);
                totalLength = heartChart.getViewPortHandler().getMaxTransX();
                // Keeps polling only while the width is 0 and fewer than 50 tries have run; on the
                // 50th try it breaks and keeps the width as read.
                if (totalLength == 0 && whileCount < 50) {
                    continue;
                }
                break;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // A thread retired by a later setData no longer matches the field and posts nothing, so
        // only the newest data's scroll is applied.
        if (layoutWaitThread == Thread.currentThread()) {
            postScrollUpdate(graphsCenterIndex, totalLength);
        }
    }

    /**
     * Packs the centre index and the chart width under the two keys the handler reads back, and
     * queues the message on the main thread.
     */
    public void postScrollUpdate(float graphsCenterIndex, float totalLength) {
        Message message = new Message();
        Bundle data = new Bundle();
        data.putFloat("GRAPHS_CENTER_INDEX", graphsCenterIndex);
        data.putFloat("GRAPHS_CHART_TOTAL_LENGTH", totalLength);
        message.obj = data;
        handler.sendMessage(message);
    }

    /**
     * Only clears the flag; a wait thread in its 10 ms sleep sees the change at its next loop
     * check.
     */
    public void stopWaiting() {
        waiting = false;
    }


    /**
     * Null until the first setData; refreshCenterData checks for that before indexing it.
     */
    private ArrayList<HistoryMinuteData> dataList;

    /**
     * Builds one HistoryMinuteData per minute from -80 up to 1518, 1599 slots in all, so list
     * position equals minute + 80. Slots with no matching record get heart and temperature -100
     * and activity and position -1. The parsers paint those marker values in no_color.
     */
    public ArrayList<HistoryMinuteData> buildDataList(HistoryDataDay hDataDay) {
        ArrayList<HistoryMinuteData> dataList = new ArrayList<>();
        HistoryDataInfo htDataInfo;
        int index = 0;

        // With no day at all, every slot is a placeholder.
        if (hDataDay == null) {
            for (int i = -80; i < 1519.0f; i++) {
                HistoryMinuteData mData = new HistoryMinuteData();
                mData.createTimeMinute = i;
                mData.heartAvg = -100;
                mData.skinTemperature = -100.0f;
                mData.sleepActivity = -1;
                mData.sleepPosition = -1;
                dataList.add(mData);
            }
            return dataList;
        }

        // Records are matched by the hour and minute of lastDataTime, which is always in 0..1439.
        // Slots -80..-1 and 1440..1518 therefore always end up as placeholders.
        RealmList<HistoryDataInfo> htDataInfoList = hDataDay.realmGet$historyDataInfoList();
        Calendar calendar = Calendar.getInstance();
        for (int i = -80; i < 1519.0f; i++) {
            HistoryMinuteData mData = new HistoryMinuteData();
            mData.createTimeMinute = i;
            if (htDataInfoList != null) {
                // The scan starts at the number of slots matched so far rather than at 0. For
                // records in ascending time order with one per minute, that is the first unused
                // record. The scan stops at the first record whose minute equals i, so a later
                // record for the same minute does not fill that slot.
                for (int j = index; j < htDataInfoList.size(); j++) {
                    htDataInfo = htDataInfoList.get(j);
                    if (htDataInfo != null) {
                        calendar.setTime(htDataInfo.realmGet$lastDataTime());
                        int min = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
                        if (min == i) {
                            mData.heartAvg = htDataInfo.realmGet$heartAvg();
                            mData.skinTemperature = htDataInfo.realmGet$skinTemperature();
                            // activityStatus 0, 2 and 3 become sleepActivity 0, 1 and 2; any other
                            // status leaves sleepActivity unset here.
                            if (htDataInfo.realmGet$activityStatus() == 0) {
                                mData.sleepActivity = 0;
                            } else if (htDataInfo.realmGet$activityStatus() == 2) {
                                mData.sleepActivity = 1;
                            } else if (htDataInfo.realmGet$activityStatus() == 3) {
                                mData.sleepActivity = 2;
                            }
                            // sleepPos above 50 gives position 0; anything else, 50 included,
                            // gives 1, which parseSleepPosEntries paints red.
                            if (htDataInfo.realmGet$sleepPos() > 50) {
                                mData.sleepPosition = 0;
                            } else {
                                mData.sleepPosition = 1;
                            }
                            dataList.add(mData);
                            ++index;
                            // Nulling the slot tells the placeholder step below that this minute
                            // was filled and already added.
                            mData = null;
                            break;
                        }
                    }
                }
            }
            if (mData != null) {
                mData.heartAvg = -100;
                mData.skinTemperature = -100.0f;
                mData.sleepActivity = -1;
                mData.sleepPosition = -1;
                dataList.add(mData);
            }
        }

        return dataList;
    }

    /**
     * For each chart, content width × (zoomScale − 1) is the farthest left the zoomed content can
     * move. Translating by its negative and then scaling shows each chart at its right end.
     * Example: a width of 1000 px and a zoom of 10 give a translation of −9000.
     */
    private void refreshCharts() {

        {
            float scale = zoomScale;
            float startPos = heartChart.getContentRect().width() * (scale - 1);
            heartMatrix.setTranslate(-startPos, 0);
            heartMatrix.preScale(scale, 1);
            // The viewport handler applies the matrix and redraws, and the returned matrix is
            // stored back into the field.
            heartMatrix = heartChart.getViewPortHandler().refresh(heartMatrix, heartChart, true);
            heartChart.notifyDataSetChanged();
            heartChart.invalidate();
            // With drag deceleration off, no fling continues after the finger lifts, so the matrix
            // changes only during the drag itself.
            heartChart.setDragDecelerationEnabled(false);
        }
        {
            float scale = zoomScale;
            float start = skinTempChart.getContentRect().width() * (scale - 1);
            skinTempMatrix.setTranslate(-start, 0);
            skinTempMatrix.preScale(scale, 1);
            skinTempMatrix = skinTempChart.getViewPortHandler().refresh(skinTempMatrix, skinTempChart, true);
            skinTempChart.notifyDataSetChanged();
            skinTempChart.invalidate();
            skinTempChart.setDragDecelerationEnabled(false);
        }
        {
            float scale = zoomScale;
            float start = activityChart.getContentRect().width() * (scale - 1);

            activityMatrix.setTranslate(-start, 0);
            activityMatrix.preScale(scale, 1);
            activityMatrix = activityChart.getViewPortHandler().refresh(activityMatrix, activityChart, true);
            activityChart.notifyDataSetChanged();
            activityChart.invalidate();
            activityChart.setDragDecelerationEnabled(false);
        }

        {
            float scale = zoomScale;
            float start = sleepPosChart.getContentRect().width() * (scale - 1);
            sleepPosMatrix.setTranslate(-start, 0);
            sleepPosMatrix.preScale(scale, 1);
            sleepPosMatrix = sleepPosChart.getViewPortHandler().refresh(sleepPosMatrix, sleepPosChart, true);
            sleepPosChart.notifyDataSetChanged();
            sleepPosChart.invalidate();
            sleepPosChart.setDragDecelerationEnabled(false);
        }

        {
            // The time chart takes no touches; it moves only when this method or scrollCharts
            // writes its matrix.
            timeChart.setTouchEnabled(false);
            float scale = zoomScale;
            float start = timeChart.getContentRect().width() * (scale - 1);
            timeMatrix.setTranslate(-start, 0);
            timeMatrix.preScale(scale, 1);
            timeMatrix = timeChart.getViewPortHandler().refresh(timeMatrix, timeChart, true);
            timeChart.notifyDataSetChanged();
            timeChart.invalidate();
        }
        Log.e(TAG, "刷新图表！！！！！！！！！");
    }

    /**
     * Adds one entry per minute slot at (minute, heartAvg), so placeholder slots sit at −100,
     * below the 50..230 axis set at the end. A slot is coloured no_color when it or the next slot
     * has no reading, otherwise blue_not_worn. Example: readings at minutes 100 and 101 with 102
     * empty colour 100 blue, and 101 and 102 no_color.
     */
    private void parseHeartEntries(List<HistoryMinuteData> dataList) {
        heartEntries.clear();
        heartColors.clear();
        HistoryMinuteData mData1;
        HistoryMinuteData mData2;
        Entry mHeartPoint;
        boolean nextNotWorn = false;
        // A null or empty list leaves one point at (1000, 1000), an empty colour list and the axis
        // range unchanged.
        if (dataList == null || dataList.size() <= 0) {
            mHeartPoint = new Entry(1000f, 1000f);
            heartEntries.add(mHeartPoint);
        } else {
            int noColor = context.getResources().getColor(R.color.no_color);
            int blueNotColor = context.getResources().getColor(R.color.blue_not_worn);

            float maxHeart = 0;
            float minHeart = 1000f;
            for (int i = 0; i < dataList.size(); i++) {
                mData1 = dataList.get(i);
                mData2 = null;
                if (i + 1 < dataList.size()) {
                    mData2 = dataList.get(i + 1);
                }
                mHeartPoint = new Entry(mData1.createTimeMinute, mData1.heartAvg);

                heartEntries.add(mHeartPoint);

                nextNotWorn = mData2 != null && mData2.heartAvg == -100;
                if (mData1.heartAvg == -100) {
                    heartColors.add(noColor);
                } else if (nextNotWorn) {
                    heartColors.add(noColor);
                } else {
                    heartColors.add(blueNotColor);
                }

                if (maxHeart < mData1.heartAvg) {
                    maxHeart = mData1.heartAvg;
                }
                if (minHeart > mData1.heartAvg && mData1.heartAvg > 0) {
                    minHeart = mData1.heartAvg;
                }
            }

            // Fixed range that replaces the 0..15 set in configureYAxis.
            heartChart.getAxisLeft().setAxisMaximum(230f);
            heartChart.getAxisLeft().setAxisMinimum(50f);

        }
        Log.e(TAG, "解析数据1 parseEntry1");
    }

    /**
     * Uses the same per-slot layout as the heart chart, with −100 for placeholders, but the colour
     * comes from the temperature. At most 85 is yellow_alarm, at least 99.5 is red_bg, and
     * anything between is blue_not_worn. Examples: 84.2 is yellow, 100.1 is red, 97.0 is blue.
     */
    private void parseSkinTempEntries(List<HistoryMinuteData> dataList) {
        HistoryMinuteData mData1;
        HistoryMinuteData mData2;
        Entry mStepPoint;
        boolean nextNotWorn = false;
        skinTempEntries.clear();
        skinTempColors.clear();

        if (dataList == null || dataList.size() <= 0) {
            mStepPoint = new Entry(1000f, 1000f);
            skinTempEntries.add(mStepPoint);
        } else {
            int noColor = context.getResources().getColor(R.color.no_color);
            int blueNotColor = context.getResources().getColor(R.color.blue_not_worn);
            int yellowColor = context.getResources().getColor(R.color.yellow_alarm);
            int redColor = context.getResources().getColor(R.color.red_bg);
            float maxSkinTemp = 0;
            float minSkinTemp = 1000f;
            for (int i = 0; i < dataList.size(); i++) {
                mData1 = dataList.get(i);
                mData2 = null;
                if (i + 1 < dataList.size()) {
                    mData2 = dataList.get(i + 1);
                }
                mStepPoint = new Entry(mData1.createTimeMinute, mData1.skinTemperature);

                skinTempEntries.add(mStepPoint);

                // The gap check reads the next slot's heartAvg, not its temperature; buildDataList
                // writes both placeholders into the same slots.
                nextNotWorn = mData2 != null && mData2.heartAvg == -100;
                if (mData1.skinTemperature == -100.0f) {
                    skinTempColors.add(noColor);
                } else if (mData1.skinTemperature <= 85.0f) {
                    if (nextNotWorn) {
                        skinTempColors.add(noColor);
                    } else {
                        skinTempColors.add(yellowColor);
                    }
                } else if (mData1.skinTemperature >= 99.5) {
                    if (nextNotWorn) {
                        skinTempColors.add(noColor);
                    } else {
                        skinTempColors.add(redColor);
                    }
                } else {
                    if (nextNotWorn) {
                        skinTempColors.add(noColor);
                    } else {
                        skinTempColors.add(blueNotColor);
                    }
                }

                if (maxSkinTemp < mData1.skinTemperature) {
                    maxSkinTemp = mData1.skinTemperature;
                }
                if (minSkinTemp > mData1.skinTemperature && mData1.skinTemperature > 0) {
                    minSkinTemp = mData1.skinTemperature;
                }
            }

            // Replaces configureYAxis's 0..15; placeholder −100 values lie below the 80 minimum.
            skinTempChart.getAxisLeft().setAxisMaximum(105f);
            skinTempChart.getAxisLeft().setAxisMinimum(80f);
        }
        Log.e(TAG, "解析数据2 parseEntry2");
    }

    /**
     * Gives every bar the same height, 30, and carries its meaning in the colour. −1 is no_color,
     * 1 is yellow_alarm, 2 is dark_yellow_alarm, and anything else, such as 0, is blue_not_worn.
     * dataList is not null-checked here, but buildDataList always returns a list.
     */
    private void parseActivityEntries(List<HistoryMinuteData> dataList) {
        HistoryMinuteData mData;
        BarEntry mActivityPoint;

        activityEntries.clear();
        activityColors.clear();
        int noColor = context.getResources().getColor(R.color.no_color);
        int blueNotColor = context.getResources().getColor(R.color.blue_not_worn);
        int yellowColor = context.getResources().getColor(R.color.yellow_alarm);
        int yellowColorDark = context.getResources().getColor(R.color.dark_yellow_alarm);

        for (int i = 0; i < dataList.size(); i++) {
            mData = dataList.get(i);
            mActivityPoint = new BarEntry(mData.createTimeMinute, 30f);

            activityEntries.add(mActivityPoint);

            if (mData.sleepActivity == -1) {
                activityColors.add(noColor);
            } else if (mData.sleepActivity == 1) {
                activityColors.add(yellowColor);
            } else if (mData.sleepActivity == 2) {
                activityColors.add(yellowColorDark);
            } else {
                activityColors.add(blueNotColor);
            }
        }

        activityChart.getAxisLeft().setAxisMaximum(110f);
        activityChart.getAxisLeft().setAxisMinimum(-80f);

        // An extra zero-height bar at x 0 is appended after the minute bars, with a colour added
        // alongside so both lists stay the same length.
        activityEntries.add(new BarEntry(0, 0f));
        activityColors.add(blueNotColor);

        Log.e(TAG, "解析数据3 parseEntry3");
    }

    /**
     * Builds the same shape as the activity bars: height 30 for every slot, coloured no_color for
     * −1, red_bg for 1 and blue_not_worn otherwise. It then adds the same zero-height extra bar at
     * x 0 with a matching colour.
     */
    private void parseSleepPosEntries(List<HistoryMinuteData> dataList) {
        HistoryMinuteData mData;
        BarEntry mPositionPoint;
        sleepPosEntries.clear();
        sleepPosColors.clear();

        int noColor = context.getResources().getColor(R.color.no_color);
        int blueNotColor = context.getResources().getColor(R.color.blue_not_worn);
        int redColor = context.getResources().getColor(R.color.red_bg);
        for (int i = 0; i < dataList.size(); i++) {
            mData = dataList.get(i);
            mPositionPoint = new BarEntry(mData.createTimeMinute, 30f);

            sleepPosEntries.add(mPositionPoint);

            if (mData.sleepPosition == -1) {
                sleepPosColors.add(noColor);
            } else if (mData.sleepPosition == 1) {
                sleepPosColors.add(redColor);
            } else {
                sleepPosColors.add(blueNotColor);
            }
        }

        sleepPosChart.getAxisLeft().setAxisMaximum(110f);
        sleepPosChart.getAxisLeft().setAxisMinimum(-80f);

        sleepPosEntries.add(new BarEntry(0, 0f));
        sleepPosColors.add(blueNotColor);

        Log.e(TAG, "解析数据4 parseEntry4");
    }

    /**
     * Adds one zero-height bar per ChartPoint at its timeIndex, all painted no_color, with a 0..5
     * axis. This chart then shows its label text rather than bar heights.
     */
    public void parseTimeEntries(List<ChartPoint> timePoints) {
        BarEntry mTimePoint;

        timeEntries.clear();
        timeColors.clear();
        int mColorHightOne = Color.rgb(0x05, 0x3e, 0x5b);

        for (int i = 0; i < timePoints.size(); i++) {
            ChartPoint mData = timePoints.get(i);
            mTimePoint = new BarEntry(mData.timeIndex, 0f);
            timeEntries.add(mTimePoint);
            timeColors.add(context.getResources().getColor(R.color.no_color));
        }
        timeChart.getAxisLeft().setAxisMaximum(5f);
        timeChart.getAxisLeft().setAxisMinimum(0f);
        Log.e(TAG, "解析数据Time parseEntryTime");
    }



    /**
     * Every chart gets zero extra and viewport offsets, so its content rect is the whole view.
     * With equal view widths, the same pixel translation shows the same minutes in each chart,
     * which scrollCharts depends on.
     */
    private void configureCharts() {
        Description desc = new Description();
        desc.setEnabled(false);
        heartChart.setDescription(desc);
        heartChart.setBackground(null);
        heartChart.setDragEnabled(true);
        heartChart.setNoDataText("");
        heartChart.setNoDataTextColor(context.getResources().getColor(R.color.gray_text));
        heartChart.setDrawGridBackground(false);
        heartChart.setDrawBorders(false);
        heartChart.setScaleXEnabled(false);//默认不允许X轴缩放
        heartChart.setScaleYEnabled(false);//默认不允许Y轴缩放
        heartChart.setExtraOffsets(0, 0, 0, 0);
        heartChart.setViewPortOffsets(0, 0, 0, 0);
        heartChart.getLegend().setEnabled(false);

        Description desc2 = new Description();
        desc2.setEnabled(false);
        skinTempChart.setDescription(desc2);
        skinTempChart.setBackground(null);
        skinTempChart.setDragEnabled(true);
        skinTempChart.setNoDataText("");
        skinTempChart.setNoDataTextColor(context.getResources().getColor(R.color.gray_text));
        skinTempChart.setDrawGridBackground(false);
        skinTempChart.setDrawBorders(false);
        skinTempChart.setScaleXEnabled(false);
        skinTempChart.setScaleYEnabled(false);
        skinTempChart.setExtraOffsets(0, 0, 0, 0);
        skinTempChart.setViewPortOffsets(0, 0, 0, 0);
        skinTempChart.getLegend().setEnabled(false);

        activityChart.setPinchZoom(false);
        activityChart.setDrawGridBackground(false);
        Description desc3 = new Description();
        desc3.setEnabled(false);
        activityChart.setDescription(desc3);
        activityChart.setBackground(null);
        activityChart.setDragEnabled(true);
        activityChart.setNoDataText("");
        activityChart.setNoDataTextColor(context.getResources().getColor(R.color.gray_text));
        activityChart.setDrawGridBackground(false);
        activityChart.setDrawBorders(false);
        activityChart.setScaleXEnabled(false);
        activityChart.setScaleYEnabled(false);
        activityChart.setExtraOffsets(0, 0, 0, 0);
        activityChart.setViewPortOffsets(0, 0, 0, 0);
        activityChart.getLegend().setEnabled(false);
        activityChart.getAxisRight().setEnabled(false);
        activityChart.getLegend().setEnabled(false);

        // Labels, axis line, grid and zero line are all turned off, so this axis only fixes the
        // bars' vertical range; the sleep-position axis below is set the same way.
        YAxis activityyAxis = activityChart.getAxisLeft();
        activityyAxis.setDrawLabels(false);
        activityyAxis.setSpaceTop(25f);
        activityyAxis.setSpaceBottom(25f);
        activityyAxis.setDrawAxisLine(false);
        activityyAxis.setDrawGridLines(false);
        activityyAxis.setDrawZeroLine(false);
        activityyAxis.setZeroLineColor(Color.GRAY);
        activityyAxis.setZeroLineWidth(1f);
        activityyAxis.setGranularity(0f);

        sleepPosChart.setPinchZoom(false);
        sleepPosChart.setDrawGridBackground(false);
        Description desc4 = new Description();
        desc4.setEnabled(false);
        sleepPosChart.setDescription(desc4);
        sleepPosChart.setBackground(null);
        sleepPosChart.setDragEnabled(true);
        sleepPosChart.setNoDataText("");
        sleepPosChart.setNoDataTextColor(context.getResources().getColor(R.color.gray_text));
        sleepPosChart.setDrawGridBackground(false);
        sleepPosChart.setDrawBorders(false);
        sleepPosChart.setScaleXEnabled(false);
        sleepPosChart.setScaleYEnabled(false);
        sleepPosChart.setExtraOffsets(0, 0, 0, 0);
        sleepPosChart.setViewPortOffsets(0, 0, 0, 0);
        sleepPosChart.getLegend().setEnabled(false);
        sleepPosChart.getAxisRight().setEnabled(false);
        sleepPosChart.getLegend().setEnabled(false);

        YAxis sleepPosyAxis = sleepPosChart.getAxisLeft();
        sleepPosyAxis.setDrawLabels(false);
        sleepPosyAxis.setSpaceTop(25f);
        sleepPosyAxis.setSpaceBottom(25f);
        sleepPosyAxis.setDrawAxisLine(false);
        sleepPosyAxis.setDrawGridLines(false);
        sleepPosyAxis.setDrawZeroLine(false);
        sleepPosyAxis.setZeroLineColor(Color.GRAY);
        sleepPosyAxis.setZeroLineWidth(1f);
        sleepPosyAxis.setGranularity(0f);

        timeChart.setPinchZoom(false);
        timeChart.setDrawGridBackground(false);
        Description desc5 = new Description();
        desc5.setEnabled(false);
        timeChart.setDescription(desc5);
        timeChart.setBackground(null);
        timeChart.setDragEnabled(true);
        timeChart.setNoDataText("");
        timeChart.setNoDataTextColor(context.getResources().getColor(R.color.gray_text));
        timeChart.setDrawGridBackground(false);
        timeChart.setDrawBorders(false);
        timeChart.setScaleXEnabled(false);
        timeChart.setScaleYEnabled(false);
        timeChart.setExtraOffsets(0, 0, 0, 0);
        timeChart.setViewPortOffsets(0, 0, 0, 0);
        timeChart.getLegend().setEnabled(false);
        timeChart.getAxisRight().setEnabled(false);
        timeChart.getLegend().setEnabled(false);
        YAxis timeYAxis = timeChart.getAxisLeft();
        timeYAxis.setDrawLabels(false);
        timeYAxis.setDrawAxisLine(false);
        timeYAxis.setDrawGridLines(false);
        timeYAxis.setDrawZeroLine(false);
        timeYAxis.setZeroLineWidth(1f);
        timeYAxis.setGranularity(0f);
    }

    /**
     * Runs after the parse methods, so each data set wraps freshly filled entry and colour lists.
     */
    private void setChartData() {
        LineDataSet heartData = new LineDataSet(heartEntries, null);
        heartData.setDrawFilled(false);
        heartData.setDrawValues(false);
        heartData.setDrawCircles(false);
        // The colour list is index-matched to heartEntries, one colour per minute slot.
        heartData.setColors(heartColors);
        heartData.setLineWidth(lineWidth);
        heartData.setDrawHighlightIndicators(true);
        heartData.setHighlightLineWidth(1f);
        heartData.setHighLightColor(context.getResources().getColor(R.color.white));
        heartData.setDrawHorizontalHighlightIndicator(false);
        heartData.enableDashedHighlightLine(8f, 8f, 0f);
        // 设置是否填充阴影
        heartData.setDrawFilled(false);
        heartData.setFillColor(-6425);
        LineData lineHeartData = new LineData(heartData);
        heartChart.setData(lineHeartData);

        // skin tempture
        LineDataSet tempDataSet = new LineDataSet(skinTempEntries, null);
        tempDataSet.setDrawFilled(false);
        tempDataSet.setDrawValues(false);
        tempDataSet.setDrawCircles(false);
        tempDataSet.setColors(skinTempColors);
        tempDataSet.setLineWidth(lineWidth);
        tempDataSet.setDrawHighlightIndicators(true);
        tempDataSet.setHighlightLineWidth(1f);
        tempDataSet.setHighLightColor(context.getResources().getColor(R.color.white));
        tempDataSet.setDrawHorizontalHighlightIndicator(false);
        tempDataSet.enableDashedHighlightLine(8f, 8f, 0f);
        LineData lineTempData = new LineData(tempDataSet);
        skinTempChart.setData(lineTempData);

        // activitydata
        BarDataSet activityDataSet = new BarDataSet(activityEntries, null);
        activityDataSet.setDrawValues(false);
        activityDataSet.setColor(context.getResources().getColor(R.color.white));
        activityDataSet.setHighLightColor(context.getResources().getColor(R.color.white));
        activityDataSet.setColors(activityColors);
        BarData activitydata = new BarData(activityDataSet);
        // A bar width of 1 equals one minute on the x axis, so neighbouring bars touch and form a
        // continuous band.
        activitydata.setBarWidth(1f);
        activityChart.setData(activitydata);

        // sleepposdata
        BarDataSet sleepPosDataSet = new BarDataSet(sleepPosEntries, null);
        sleepPosDataSet.setDrawValues(false);
        sleepPosDataSet.setColor(context.getResources().getColor(R.color.white));
        sleepPosDataSet.setHighLightColor(context.getResources().getColor(R.color.white));
        sleepPosDataSet.setColors(sleepPosColors);
        BarData sleepPosData = new BarData(sleepPosDataSet);
        sleepPosData.setBarWidth(1f);
        sleepPosChart.setData(sleepPosData);

        // timedata
        BarDataSet timeDataSet = new BarDataSet(timeEntries, null);
        timeDataSet.setDrawValues(true);
        timeDataSet.setValueTextColor(context.getResources().getColor(R.color.white));
        timeDataSet.setValueTextSize(20f);
        timeDataSet.setColor(context.getResources().getColor(R.color.white));
        timeDataSet.setHighLightColor(context.getResources().getColor(R.color.white));
        timeDataSet.setColors(timeColors);
        // The bar values, which are the y of each time entry, are turned into text by
        // TimeAxisFormatter.
        timeDataSet.setValueFormatter(new TimeAxisFormatter());

        BarData timeData = new BarData(timeDataSet);
        timeData.setBarWidth(1f);
        timeChart.setData(timeData);

        Log.e(TAG, "设置图表属性，绘制图表！");
    }

    /**
     * All five x axes span −80..1519, the same range as the minute list, so a shared translation
     * and zoom show the same minutes on every chart.
     */
    private void configureXAxis() {
        int gridColor = context.getResources().getColor(R.color.limit_line_color);

        XAxis heartxAxis = heartChart.getXAxis();
        heartxAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        heartxAxis.setAxisMaximum(1519f);
        heartxAxis.setAxisMinimum(-80f);
        heartxAxis.setLabelCount(4, false);
        heartxAxis.setTextSize(11f);
        heartxAxis.setTextColor(context.getResources().getColor(R.color.black));
        heartxAxis.setDrawAxisLine(false);
        heartxAxis.setDrawGridLines(false);
        heartxAxis.setEnabled(true);

        XAxis heartxAxis2 = skinTempChart.getXAxis();
        heartxAxis2.setPosition(XAxis.XAxisPosition.BOTTOM);
        heartxAxis2.setAxisMaximum(1519f);
        heartxAxis2.setAxisMinimum(-80f);
        heartxAxis2.setLabelCount(4, false);
        heartxAxis2.setTextSize(11f);
        heartxAxis2.setTextColor(context.getResources().getColor(R.color.black));
        heartxAxis2.setDrawAxisLine(false);
        heartxAxis2.setDrawGridLines(false);

        XAxis xAxis2 = activityChart.getXAxis();
        xAxis2.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis2.setAxisMaximum(1519f);
        xAxis2.setAxisMinimum(-80f);
        xAxis2.setLabelCount(5, false);
        xAxis2.setTextSize(11f);
        xAxis2.setTextColor(context.getResources().getColor(R.color.black));
        xAxis2.setDrawAxisLine(false);
        xAxis2.setDrawGridLines(false);
        xAxis2.setGranularity(1f);
        xAxis2.setEnabled(false);

        XAxis xAxis3 = sleepPosChart.getXAxis();
        xAxis3.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis3.setAxisMaximum(1519f);
        xAxis3.setAxisMinimum(-80f);
        xAxis3.setLabelCount(5, false);
        xAxis3.setTextSize(11f);
        xAxis3.setTextColor(context.getResources().getColor(R.color.black));
        xAxis3.setDrawAxisLine(false);
        xAxis3.setDrawGridLines(false);
        xAxis3.setGranularity(1f);
        xAxis3.setEnabled(false);

        XAxis xAxis4 = timeChart.getXAxis();
        xAxis4.setPosition(XAxis.XAxisPosition.BOTTOM_INSIDE);
        xAxis4.setAxisMaximum(1519f);
        xAxis4.setAxisMinimum(-80f);
        // 1599 label slots over the 1599-minute range, with granularity 1, give one label
        // candidate per minute; the formatter below blanks all but whole hours.
        xAxis4.setLabelCount(1599, false);
        xAxis4.setTextSize(12f);
        xAxis4.setTypeface(typeface);
        xAxis4.setTextColor(context.getResources().getColor(R.color.blue_text));
        xAxis4.setDrawAxisLine(false);
        xAxis4.setDrawGridLines(false);
        xAxis4.setGranularity(1f);

        // labels only on whole hours, in 12-hour format
        xAxis4.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Only minutes 0 through 1440 can carry a label; the lead-in and trailing minutes
                // stay blank.
                if (value < 0 || value > 24 * 60) {
                    return "";
                }
                if (value % 60 != 0) {
                    return "";
                }
                // Only whole hours reach this point, so minute is 0 apart from the 1440 case
                // below. Example: 780 gives hour 13 and the label 1:00PM, followed by the newline
                // and space.
                int hour = (int) (value / 60);
                int minute = (int) (value % 60);
                String newAxis = "";
                String hor;
                String am;
                if (hour < 12 && hour != 0) {
                    hor = "" + hour;
                    am = "AM";
                } else if (hour == 0) {
                    hor = "12";
                    am = "AM";
                } else if (hour == 12) {
                    hor = "" + hour;
                    am = "PM";
                } else if (hour == 24) {
                    hor = "11";
                    minute = 59;
                    am = "PM";
                } else {
                    hor = "" + (hour - 12);
                    am = "PM";
                }
                String min = minute < 10 ? "0" + minute : "" + minute;
                newAxis = hor + ":" + min + am + "\n ";

                return newAxis;
            }
        });
    }

    /**
     * The 0..15 ranges set here hold only until setData's parse step sets the heart and
     * skin-temperature ranges.
     */
    private void configureYAxis() {
        YAxis heartYAxis = heartChart.getAxisLeft();
        int gridColor = context.getResources().getColor(R.color.limit_line_color);
        heartChart.getAxisRight().setEnabled(false);
        heartYAxis.setAxisMinimum(0f);
        heartYAxis.setAxisMaximum(15f);
        heartYAxis.setDrawGridLines(false);
        heartYAxis.setGranularityEnabled(false);
        heartYAxis.setDrawAxisLine(false);
        heartYAxis.setDrawLabels(false);

        YAxis skinTempYAxis = skinTempChart.getAxisLeft();
        skinTempChart.getAxisRight().setEnabled(false);
        skinTempYAxis.setAxisMinimum(0f);
        skinTempYAxis.setAxisMaximum(15f);
        skinTempYAxis.setDrawGridLines(false);
        skinTempYAxis.setGranularityEnabled(false);
        skinTempYAxis.setDrawAxisLine(false);
        skinTempYAxis.setDrawLabels(false);
    }

    /**
     * Each of the four data charts gets a listener that, on a drag, reads its own translation and
     * pushes it to the other three and the time chart. It passes false for itself so its own touch
     * matrix stays with the gesture. Each listener keeps its last translation in start for
     * checkScaleReset.
     */
    private void setGestureListeners() {
        heartChart.setOnChartGestureListener(new ChartGestureAdapter() {
            float start = heartChart.getViewPortHandler().getTransX();

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
                checkScaleReset(start, 1);
                start = heartChart.getViewPortHandler().getTransX();
                Log.e(TAG, "滑动了 start：" + start);
                scrollCharts(start, false, true, true, true);
            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
                // A scale gesture on any chart sets the shared zoom that later scrolls apply to
                // all charts.
                zoomScale = heartChart.getViewPortHandler().getScaleX();
                checkScaleReset(start, 1);
                start = heartChart.getViewPortHandler().getTransX();
            }

        });

        skinTempChart.setOnChartGestureListener(new ChartGestureAdapter() {
            float start = skinTempChart.getViewPortHandler().getTransX();

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
                checkScaleReset(start, 2);
                start = skinTempChart.getViewPortHandler().getTransX();
                scrollCharts(start, true, false, true, true);
            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
                zoomScale = skinTempChart.getViewPortHandler().getScaleX();
                checkScaleReset(start, 2);
                start = skinTempChart.getViewPortHandler().getTransX();
            }
        });

        activityChart.setOnChartGestureListener(new ChartGestureAdapter() {
            float start = activityChart.getViewPortHandler().getTransX();

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
                checkScaleReset(start, 3);
                start = activityChart.getViewPortHandler().getTransX();
                scrollCharts(start, true, true, false, true);
            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
                zoomScale = activityChart.getViewPortHandler().getScaleX();
                checkScaleReset(start, 3);
                start = activityChart.getViewPortHandler().getTransX();

            }
        });

        sleepPosChart.setOnChartGestureListener(new ChartGestureAdapter() {
            float start = sleepPosChart.getViewPortHandler().getTransX();

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
                checkScaleReset(start, 4);
                start = sleepPosChart.getViewPortHandler().getTransX();
                scrollCharts(start, true, true, true, false);
            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
                zoomScale = sleepPosChart.getViewPortHandler().getScaleX();
                checkScaleReset(start, 4);
                start = sleepPosChart.getViewPortHandler().getTransX();
            }
        });
    }

    /**
     * Writes the translation start and the shared zoomScale into each selected chart's touch
     * matrix and refreshes it; the time chart is always moved. It ends with refreshCenterData, so
     * the listener hears the new centre after every scroll.
     */
    public void scrollCharts(float start, boolean changeHeart, boolean changeTemp, boolean changeActivity, boolean changePos) {
        Log.e(TAG, "图表滑动到 start：" + start);
        if (changeHeart) {
            heartMatrix.setTranslate(start, 0);
            heartMatrix.preScale(zoomScale, 1);
            heartChart.getViewPortHandler().refresh(heartMatrix, heartChart, true);
        }
        if (changeTemp) {
            skinTempMatrix.setTranslate(start, 0);
            skinTempMatrix.preScale(zoomScale, 1);
            skinTempChart.getViewPortHandler().refresh(skinTempMatrix, skinTempChart, true);
        }
        if (changeActivity) {
            activityMatrix.setTranslate(start, 0);
            activityMatrix.preScale(zoomScale, 1);
            activityChart.getViewPortHandler().refresh(activityMatrix, activityChart, true);
        }
        if (changePos) {
            sleepPosMatrix.setTranslate(start, 0);
            sleepPosMatrix.preScale(zoomScale, 1);
            sleepPosChart.getViewPortHandler().refresh(sleepPosMatrix, sleepPosChart, true);
        }
        timeMatrix.setTranslate(start, 0);
        timeMatrix.preScale(zoomScale, 1);
        timeChart.getViewPortHandler().refresh(timeMatrix, timeChart, true);

        refreshCenterData();
    }


    public void refreshCenterData() {

        if (centerDataListener != null) {
            // Takes the time-chart entry found at the view's horizontal middle and uses its x as
            // the centre minute.
            float x = timeChart.getEntryByTouchPoint(timeChart.getWidth() / 2, timeChart.getY() / 2).getX();
            // the data list starts at minute -80
            int index = (int) x + 80;
            // index is a list position: x 600 gives index 680, the slot for minute 600. It also
            // indexes heartEntries and skinTempEntries, which run parallel to dataList. An index
            // at or past the list end reports −100 for heart and temperature and 0 for movement
            // and position.
            if (dataList != null && dataList.size() > index) {
                HistoryMinuteData minuteData = dataList.get(index);
                float movement = minuteData.sleepActivity;
                float position = minuteData.sleepPosition;
                int h = index / 60, min = index % 60;
                // The last argument is the list position, not the minute of day.
                centerDataListener.centerDataChange(heartEntries.get(index).getY(), skinTempEntries.get(index).getY(), movement, position, index);
            } else {
                centerDataListener.centerDataChange(-100f, -100f, 0f, 0f, index);
            }
            Log.e(TAG, "刷新图表位置:" + index);
        }
        Log.e(TAG, "刷新图表位置!!!!!!!!!!!!!!!");
    }

    /**
     * Its net effect is that a zoomScale below 1.01 snaps to exactly 1, so 1.005 becomes 1. A
     * zoomScale under 1.01 is also at most 1.1, so the outer test then passes and the measured
     * movement never changes the result. graphType 1 to 4 selects the heart, skin-temperature,
     * activity or sleep-position chart, and any other value falls back to the heart chart.
     */
    private void checkScaleReset(float start, int graphType) {
        float startNow;
        if (graphType == 1) {
            startNow = heartChart.getViewPortHandler().getTransX();
        } else if (graphType == 2) {
            startNow = skinTempChart.getViewPortHandler().getTransX();
        } else if (graphType == 3) {
            startNow = activityChart.getViewPortHandler().getTransX();
        } else if (graphType == 4) {
            startNow = sleepPosChart.getViewPortHandler().getTransX();
        } else {
            startNow = heartChart.getViewPortHandler().getTransX();
        }
        float move = startNow - start;
        if (move >= zoomScale || move <= -zoomScale || zoomScale <= 1.1) {
            if (zoomScale < 1.01) {
                zoomScale = 1;
            }
        }
    }

    public void setCenterDataListener(CenterDataListener centerDataListener) {
        this.centerDataListener = centerDataListener;
    }

    public void setExternalListener(ExternalListener externalListener) {
        this.externalListener = externalListener;
    }

    /**
     * Receives heart and temperature values (−100 for a gap), the activity and position codes from
     * buildDataList, and the list position of the centre slot.
     */
    public interface CenterDataListener {
        void centerDataChange(float heart, float skinTemp, float movement, float position, int time);
    }

    public interface ExternalListener {
    }

    /**
     * Formats a value as a whole hour in 12-hour style. Values under 12 keep their integer part
     * with AM, 12 gives 12:00PM, and larger values have 12 subtracted with PM. So 15 gives 3:00PM
     * and 0 gives 0:00AM.
     */
    class TimeAxisFormatter extends ValueFormatter {
        @Override
        public String getFormattedValue(float value) {
            String time = null;
            if (value < 12) {
                time = (int) value + ":" + "00" + "AM";
            } else if (value == 12) {
                time = (int) value + ":" + "00" + "PM";
            } else {
                time = (int) (value - 12) + ":" + "00" + "PM";
            }
            return time;
        }
    }
}

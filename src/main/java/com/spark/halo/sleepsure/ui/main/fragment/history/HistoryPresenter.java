/*
 * Runs the history screen. It asks SocketManager for day history or alert history, shows a loading
 * state and arms a 20-second timeout on one shared Handler. When the socket callback fires, the
 * handler is cleared and the result goes to the view on the UI thread, with a one-second delay for
 * alert data. The load calls only work when the view is a HistoryFragment. findDayData and
 * getAlertList read the delivered event for the view.
 */
package com.spark.halo.sleepsure.ui.main.fragment.history;

import android.app.Activity;
import android.os.Handler;

import com.spark.halo.sleepsure.BaseRealmPresenter;
import com.spark.halo.sleepsure.bean.ChartPoint;
import com.spark.halo.sleepsure.sleepdata.AlertData;
import com.spark.halo.sleepsure.sleepdata.HistoryChangeEvent;
import com.spark.halo.sleepsure.sleepdata.HistoryData;
import com.spark.halo.sleepsure.sleepdata.HistoryDataDay;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.utils.socket.SocketManager;

import io.realm.RealmList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class HistoryPresenter extends BaseRealmPresenter {

    private static final String TAG = "d";

    HistoryView view;
    Activity activity;
    /**
     * One Handler holds both the timeout and the delayed alert display, so clearing it anywhere
     * cancels both.
     */
    Handler handler = new Handler();

    public HistoryPresenter(HistoryView view, Activity activity) {

        this.view = view;
        this.activity = activity;

    }

    /**
     * Builds random points with x from -80 to 1518, which gives 1599 points. Each y is 20 minus a
     * value in 0..39, so it lies between -19 and 20.
     */
    protected List<ChartPoint> createChartPoints() {

        Random random = new Random();

        List<ChartPoint> list = new ArrayList<>();

        for (int i = -80; i < 1519f; i++) {

            int v = 20 - random.nextInt(40);

            list.add(new ChartPoint(i, v));

        }

        return list;

    }



    /**
     * The view is cast to HistoryFragment without a check, so any other HistoryView implementation
     * throws here. The tag is carried through the callback so the view knows which request the
     * data answers.
     */
    protected void loadDateHistory(Date date, final int tag) {
        Logger.error(TAG,"Date is " + date );
        ((HistoryFragment)view).showLoading(true);
        handler.postDelayed(timeoutTask,20000);

        SocketManager.getHistoryData(date , data -> postHistoryUpdate(tag,data));
    }

    private void postHistoryUpdate(int tag,HistoryChangeEvent event){
        Logger.error(TAG,"Update History Data type=" + tag);
        // Passing null removes every pending task on the handler. This cancels the timeout and any
        // alert display still waiting, whichever request it belonged to.
        handler.removeCallbacksAndMessages(null);
        // Hands the display step to the UI thread, so the fragment is only updated there.
        activity.runOnUiThread(()-> showHistoryData(tag,event));
    }

    private void showHistoryData(int tag,HistoryChangeEvent historyChangeEvent){
        if (view instanceof HistoryFragment){
            Logger.error(TAG,"Update History Data type=" + tag);
            ((HistoryFragment)view).saveFetchTime(tag);
            ((HistoryFragment)view).loadData(tag,historyChangeEvent);
            ((HistoryFragment)view).showLoading(false);
        }
    }

    /**
     * days is sent with the request and is later passed to setMaxDays. id tags the result the same
     * way tag does for date history.
     */
    protected void loadAlertHistory(final int days , final int id) {
        ((HistoryFragment)view).showLoading(true);
        handler.postDelayed(timeoutTask ,20000);
        SocketManager.getAlertHistory( days, data -> postAlertUpdate(id,days,data));
    }

    private void postAlertUpdate(int id,int days , HistoryChangeEvent event){
        Logger.error(TAG,"Alert history data updated type=" + id);
        handler.removeCallbacksAndMessages(null);
        activity.runOnUiThread(()->showAlertData(id,days,event));
    }

    // Runs when no response arrives within 20 seconds of a request.
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            ((HistoryFragment)view).showMessage("Something went wrong, please try again later.!");
            ((HistoryFragment)view).showLoading(false);
        }
    };

    private void showAlertData(int id,int maxDays , HistoryChangeEvent event){
        if(view instanceof HistoryFragment) {
            // This one-second delay sits on the shared handler, so removing callbacks from the shared
            // handler cancels it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.error(TAG,"Alert history data updated type=" + id);
                    ((HistoryFragment)view).saveFetchTime(id);
                    ((HistoryFragment)view).setMaxDays(maxDays);
                    ((HistoryFragment)view).loadData(id,event);
                    ((HistoryFragment)view).showLoading(false);
                }
            }, 1000);
        }
    }

    /**
     * Returns the first day entry whose baby key matches and whose day string equals the
     * calendar's date in either format. Returns null for a null event, an empty list or no match.
     * Null entries and empty day lists are skipped.
     */
    public HistoryDataDay findDayData(HistoryChangeEvent historyChangeEvent,Calendar currentCalender,int babyKey){

        if (historyChangeEvent == null){
            return null;
        }

        RealmList<HistoryData> list = historyChangeEvent.realmGet$historyDataList();

        if(list == null || list.size() == 0){
            return null;
        }

        SimpleDateFormat shortDateFormat = new SimpleDateFormat("yyyy-M-d", Locale.ENGLISH);
        SimpleDateFormat longDateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.ENGLISH);

        Date currentDate = new Date(currentCalender.getTimeInMillis());

        for (int i = 0; i < list.size(); i ++){

            HistoryData historyData = list.get(i);

            if(historyData == null){
                continue;
            }

            if(historyData.realmGet$babyKey() != babyKey){
                continue;
            }

            RealmList<HistoryDataDay> historyDataList = historyData.realmGet$historyDataDayList();

            if(historyDataList == null || historyDataList.size() <= 0){
                continue;
            }

            for (int a = 0; a < historyDataList.size(); a++){

                HistoryDataDay historyDataDay = historyDataList.get(a);

                if(historyDataDay == null){
                    continue;
                }

                // The stored day may be written with or without zero padding.
                if(historyDataDay.realmGet$day().equals(shortDateFormat.format(currentDate)) || historyDataDay.realmGet$day().equals(longDateFormat.format(currentDate))){
                    return historyDataDay;
                }

            }

        }

        return null;
    }

    /**
     * Returns null only for a null event. Otherwise it passes back whatever alert list the event
     * holds, which may itself be null or empty.
     */
    public List<AlertData> getAlertList(HistoryChangeEvent historyChangeEvent){

        if(historyChangeEvent == null){
            return null;
        }

        List<AlertData> list = historyChangeEvent.realmGet$alertDataList();

        return list;

    }

    @Override
    public void closeRepo() {
        super.closeRepo();
        handler.removeCallbacksAndMessages(null);
    }
}

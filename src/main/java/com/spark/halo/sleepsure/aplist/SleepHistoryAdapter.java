/*
 * Renders sleep sessions from a Realm list as expandable RecyclerView rows. Before each bind,
 * classifyBeans sorts every session into a last-night, daytime-nap or evening-sleep group by its
 * start hour and by whether it ends on the same day of the month. The row's index within its group
 * gives its numbered label. bindTimeRange writes a date-range title and uses two flags shared
 * across binds to decide whether that title stays visible. The expand button flips the session's
 * stored hideDataShow field and rebinds the row, and a data observer added on the first bind
 * clears the flags on every full data change.
 */
package com.spark.halo.sleepsure.aplist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.sleepdata.SleepSession;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.utils.DateUtils2;

import io.realm.RealmList;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SleepHistoryAdapter extends RecyclerView.Adapter {
    private static final String TAG = "c";
    Context context;
    RealmList<SleepSession> beans;
    /**
     * Grouping lists, rebuilt from beans on every bind. They hold the same session objects as
     * beans, so the contains checks and index lookups in onBindViewHolder refer to the shared
     * sessions.
     */
    RealmList<SleepSession> lastNightBeans = new RealmList<>();
    RealmList<SleepSession> dayTimeBeans = new RealmList<>();
    RealmList<SleepSession> eveningSleepBeans = new RealmList<>();
    /**
     * Set once a multi-day session's title has been made visible; cleared by resetHeaders.
     */
    boolean timeHeaderShown;
    /**
     * Same role as timeHeaderShown, but for sessions that start and end on the same day.
     */
    boolean sleepTimeShown;
    /**
     * Ensures the data observer below is registered only once per adapter.
     */
    private boolean headerObserverRegistered;

    public SleepHistoryAdapter(Context context, RealmList<SleepSession> beans) {
        this.context = context;
        this.beans = beans;
    }

    /**
     * Examples of the sorting: a session from 22:00 to 06:30 the next day goes to lastNightBeans,
     * 09:00 to 10:30 on one day goes to dayTimeBeans, and 19:00 to 20:00 goes to
     * eveningSleepBeans. A session starting before 05:00 always lands in lastNightBeans. Every
     * same-day session starting at 05:00 or later fits exactly one of the inner branches.
     */
    private void classifyBeans() {
        lastNightBeans.clear();
        dayTimeBeans.clear();
        eveningSleepBeans.clear();
        for (int i = 0; i < beans.size(); i++) {
            SleepSession data = beans.get(i);
            Log.e(TAG, "警报历史数据列表：" + data);

            // 获取结束时间和开始时间
            Calendar startC = Calendar.getInstance();
            startC.setTimeInMillis(data.realmGet$startTime().getTime());
            Calendar endC = Calendar.getInstance();
            endC.setTimeInMillis(data.realmGet$endTime().getTime());

            // 如果开始时间小时数不小于5且开始时间的天等于结束时间的天，则可能为今天的睡眠
            // 否则就为昨天晚上的睡眠
            // 而如果开始时间的小时数不小于17，则可能为晚间睡眠
            // 而如果开始时间的小时数小于17，则可能为白天睡眠
            if (startC.get(Calendar.HOUR_OF_DAY) >= 5 && startC.get(Calendar.DAY_OF_MONTH) == endC.get(Calendar.DAY_OF_MONTH)) {
                if (startC.get(Calendar.HOUR_OF_DAY) >= 5 && startC.get(Calendar.HOUR_OF_DAY) < 17) {
                    dayTimeBeans.add(data);
                } else if (startC.get(Calendar.HOUR_OF_DAY) >= 17) {
                    eveningSleepBeans.add(data);
                }
            } else {
                lastNightBeans.add(data);
            }

        }

        Logger.error(TAG, "lastNightBean ：" + lastNightBeans.size());
        Logger.error(TAG, "dayTimeBean ：" + dayTimeBeans.size());
        Logger.error(TAG, "eveningSleepBean ：" + eveningSleepBeans.size());

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_history_data_info_layout, null);
        SleepViewHolder sleepViewHolder = new SleepViewHolder(view);
        return sleepViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        SleepViewHolder sleepViewHolder = (SleepViewHolder) holder;
        SleepSession data = beans.get(position);
        // Classification is redone from the full list on every bind, so the groups match beans as
        // it is now, before the group lookups below.
        classifyBeans();
        DecimalFormat df = new DecimalFormat("0.0");
        sleepViewHolder.heartRateAvgTv.setText(String.format(context.getString(R.string.bpm_space_d), data.realmGet$heartAvg()));
        sleepViewHolder.skinTempAvgTv.setText(String.format(context.getString(R.string.temp_normal_percent_d), data.realmGet$skinTempNormalPer()));
        sleepViewHolder.babyActivityTv.setText(String.format(context.getString(R.string.active_percent_d), data.realmGet$activePer()));
        sleepViewHolder.sleepPositionTv.setText(String.format(context.getString(R.string.back_percent_d), data.realmGet$positionAvg()));

        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        Calendar startC = Calendar.getInstance();
        startC.setTimeInMillis(data.realmGet$startTime().getTime());
        // Sessions are matched within their group by start time in milliseconds. The group index j
        // plus one is passed as the label argument, so the second session of a group gets 2.
        if (lastNightBeans.contains(data)) {
            for (int j = 0; j < lastNightBeans.size(); j++) {
                if (data.realmGet$startTime().getTime() == lastNightBeans.get(j).realmGet$startTime().getTime()) {
                    bindTimeRange(data, sleepViewHolder.titleTv);
                    // In the last-night group only the first entry, j == 0, may keep its title;
                    // this overrides whatever bindTimeRange just decided.
                    if (j != 0) {
                        sleepViewHolder.titleTv.setVisibility(View.GONE);
                    }
                    sleepViewHolder.sleepTypeTv.setText(String.format(context.getString(R.string.Last_Nights_Sleep_x), j + 1 + ""));
                    break;
                }
            }
        } else if (dayTimeBeans.contains(data)) {
            for (int j = 0; j < dayTimeBeans.size(); j++) {
                if (data.realmGet$startTime().getTime() == dayTimeBeans.get(j).realmGet$startTime().getTime()) {
                    bindTimeRange(data, sleepViewHolder.titleTv);
                    sleepViewHolder.sleepTypeTv.setText(String.format(context.getString(R.string.Daytime_Nap_x), j + 1 + ""));
                    break;
                }
            }
        } else if (eveningSleepBeans.contains(data)) {
            for (int j = 0; j < eveningSleepBeans.size(); j++) {
                if (data.realmGet$startTime().getTime() == eveningSleepBeans.get(j).realmGet$startTime().getTime()) {
                    bindTimeRange(data, sleepViewHolder.titleTv);
                    sleepViewHolder.sleepTypeTv.setText(String.format(context.getString(R.string.Evening_Sleep_x), j + 1 + ""));
                    break;
                }

            }
        }


        String startTimeStr = timeFormat.format(new Date(data.realmGet$startTime().getTime()));
        String endTimeStr;
        // A session that ended less than five minutes ago is shown as still running
        if (new Date().getTime() - data.realmGet$endTime().getTime() < 300000) {
            endTimeStr = context.getString(R.string.Current);
        } else {
            endTimeStr = timeFormat.format(new Date(data.realmGet$endTime().getTime()));
        }

        // The duration is in whole minutes, truncated. Example: 22:00 to 06:35 is 515 minutes, so
        // 515 / 60 = 8 hours and 515 % 60 = 35 minutes give "(8 hr 35 min)". Under an hour, only
        // the minutes appear.
        long sleepDiff = (data.realmGet$endTime().getTime() - data.realmGet$startTime().getTime()) / 1000 / 60;
        int sleepHHmm_h = (int) (sleepDiff / 60);
        int sleepHHmm_m = (int) (sleepDiff % 60);
        String timeRangeStr = startTimeStr + " - " + endTimeStr;
        timeRangeStr = sleepHHmm_h > 0 ? timeRangeStr + " (" + sleepHHmm_h + context.getString(R.string.hr) + " " + sleepHHmm_m + context.getString(R.string.min) + ")" : timeRangeStr + " (" + sleepHHmm_m + context.getString(R.string.min) + ")";
        sleepViewHolder.timeTv.setText(timeRangeStr);


        // The expanded state lives on the SleepSession itself, so it survives view recycling and
        // is reapplied on each bind.
        if (data.realmGet$hideDataShow()) {
            sleepViewHolder.hideDataLl.setVisibility(View.VISIBLE);
            sleepViewHolder.moreIb.setImageResource(R.drawable.less_icon_gray);
        } else {
            sleepViewHolder.hideDataLl.setVisibility(View.GONE);
            sleepViewHolder.moreIb.setImageResource(R.drawable.more_icon_gray);
        }

        sleepViewHolder.moreIb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the tapped row's title is showing, both header flags are cleared first, so
                // the rebind that follows can show that title again.
                if (sleepViewHolder.titleTv.getVisibility() == View.VISIBLE) {
                    resetHeaders();
                }
                // Flipping the stored flag and then calling notifyItemChanged makes RecyclerView
                // bind this position again. That bind redraws the row as expanded or collapsed.
                data.realmSet$hideDataShow(!data.realmGet$hideDataShow());
                notifyItemChanged(position);

            }
        });

        // The observer is added lazily from the first bind. onChanged fires only on
        // notifyDataSetChanged; clearing the flags there lets the first titles show again on the
        // full rebind. Item-level notifications do not reach onChanged.
        if (!headerObserverRegistered) {
            headerObserverRegistered = true;
            registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    resetHeaders();
                    super.onChanged();
                }
            });
        }
    }


    /**
     * Clears both title flags, so the next bindTimeRange call of each kind shows its title.
     */
    public void resetHeaders() {
        sleepTimeShown = false;
        timeHeaderShown = false;

    }
    /**
     * The kind of title is decided by DateUtils2.isSameDay on the session's start and end.
     * Visibility follows the order in which rows are bound, not their positions in the list.
     */
    public void bindTimeRange(SleepSession data, TextView timeTv) {
        timeTv.setText(DateUtils2.formatDateRange(data.realmGet$startTime(), data.realmGet$endTime(), context));

        // Only the first title of a kind stays visible until the flags are reset
        if (DateUtils2.isSameDay(data.realmGet$startTime(), data.realmGet$endTime())) {
            if (sleepTimeShown) {
                timeTv.setVisibility(View.GONE);
            } else {
                sleepTimeShown = true;
                timeTv.setVisibility(View.VISIBLE);
            }
        } else {
            if (timeHeaderShown) {
                timeTv.setVisibility(View.GONE);
            } else {
                timeHeaderShown = true;
                timeTv.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public int getItemCount() {
        return beans.size();
    }

    /**
     * Holds the row's lookups. hideDataLl is the section that the more button expands or
     * collapses.
     */
    public class SleepViewHolder extends RecyclerView.ViewHolder {
        TextView titleTv;
        TextView timeTv;
        TextView sleepTypeTv;
        TextView heartRateAvgTv;
        TextView skinTempAvgTv;
        TextView babyActivityTv;
        TextView sleepPositionTv;
        ImageButton moreIb;
        LinearLayout hideDataLl;

        public SleepViewHolder(@NonNull View itemView) {
            super(itemView);
            titleTv = itemView.findViewById(R.id.title_tv);
            timeTv = itemView.findViewById(R.id.time_tv);
            sleepTypeTv = itemView.findViewById(R.id.sleep_type_tv);
            heartRateAvgTv = itemView.findViewById(R.id.heart_rate_avg_tv);
            skinTempAvgTv = itemView.findViewById(R.id.skin_temp_avg_tv);
            babyActivityTv = itemView.findViewById(R.id.baby_activity_tv);
            sleepPositionTv = itemView.findViewById(R.id.sleep_position_tv);
            moreIb = itemView.findViewById(R.id.more_ib);
            hideDataLl = itemView.findViewById(R.id.hide_data_ll);
        }
    }
}

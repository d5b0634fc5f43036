/*
 * Month, day and year wheels for choosing a birthday or due date, which is returned to the caller
 * as epoch milliseconds. The wheels start at the time passed in, or at the current time. The year
 * wheel covers a four-year window around the current year. Changing the month or year rebuilds the
 * day wheel for that month's length, and Save reads the three wheel positions back into a
 * Calendar.
 */
package com.spark.halo.sleepsure.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.utils.DateUtils2;
import com.spark.halo.sleepsure.views.wheelView.ScrollPickerView;
import com.spark.halo.sleepsure.views.wheelView.StringScrollPicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DatePickerDialog extends Activity implements View.OnClickListener, ScrollPickerView.OnPickerSelectListener {
    private final static String TAG = DatePickerDialog.class.getSimpleName();
    /**
     * Any other type value shows the due-date title.
     */
    public final static int TYPE_BIRTHDAY = 1;
    public final static String TYPE_EXTRA = "DatePickerDialog.TYPE_EXTRA";
    public final static String TIME_EXTRA = "DatePickerDialog.TIME_EXTRA";
    int type;
    long time;

    private TextView titleText;
    private StringScrollPicker monthPicker;
    private StringScrollPicker dayPicker;
    private StringScrollPicker yearPicker;
    private String[] monthNames;
    private String[] dayNames;
    private String[] yearNames;
    /**
     * These values are replaced in setupPickers; year-wheel positions are offsets from minYear.
     */
    int minYear = 2000;
    int maxYear = 2099;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_date_picker);
        type = getIntent().getIntExtra(TYPE_EXTRA, TYPE_BIRTHDAY);
        time = getIntent().getLongExtra(TIME_EXTRA, new Date().getTime());
        // -1 is treated like a missing value and replaced by the current time.
        if (time == -1) {
            time = new Date().getTime();
        }
        initViews();
    }


    protected void initViews() {
        titleText = findViewById(R.id.title_tv);
        monthPicker = findViewById(R.id.select_view_month);
        dayPicker = findViewById(R.id.select_view_day);
        yearPicker = findViewById(R.id.select_view_year);
        findViewById(R.id.save_bt).setOnClickListener(this);
        findViewById(R.id.cancel_bt).setOnClickListener(this);

        if (type == TYPE_BIRTHDAY) {
            titleText.setText(R.string.BIRTHDAY);
        } else {
            titleText.setText(R.string.DUE_DATE);
        }
        setupPickers();
    }


    private void setupPickers() {
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        List<String> years = new ArrayList<>();
        // The window runs from the current year minus 2 to plus 1, four entries. Below 1972 it
        // would start before 1970, so a fixed 1970 to 1973 is used instead.
        if (currentYear >= 1972) {
            minYear = currentYear - 2;
            maxYear = currentYear + 1;
        } else {
            minYear = 1970;
            maxYear = minYear + 3;
        }

        for (int i = minYear; i <= maxYear; i++) {
            years.add(i + "");
        }

        yearNames = years.toArray(new String[years.size()]);
        monthNames = DateUtils2.getMonthNamesUpper(this);
        dayNames = DateUtils2.getDaysOfMonth(time);

        monthPicker.setData(new ArrayList<>(Arrays.asList(monthNames)));
        dayPicker.setData(new ArrayList<>(Arrays.asList(dayNames)));
        yearPicker.setData(new ArrayList<>(Arrays.asList(yearNames)));

        // Runs after setData, so the positions apply to the lists that were just loaded.
        syncPickersWithTime();


        // 添加选择监听器
        monthPicker.setOnSelectedListener(this);
        // The day wheel gets no listener; its position is read only on Save.
        yearPicker.setOnSelectedListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_bt:
                finish();
                break;
            case R.id.save_bt:
                Intent intent = new Intent();
                intent.putExtra(TYPE_EXTRA, type);
                intent.putExtra(TIME_EXTRA, getSelectedTime(false));
                // Result code 20006 returns the type along with the selected time, built from the
                // day wheel's own value.
                setResult(20006, intent);
                onBackPressed();
                break;
        }
    }


    /**
     * Maps wheel positions to values: the month position is the zero-based Calendar month, day
     * position + 1 is the day, and year position + minYear is the year. The hour, minute and
     * second stay those of the moment of the call, and isFirstDayOfMonth forces day 1.
     */
    public long getSelectedTime(boolean isFirstDayOfMonth) {
        int monthIndex = monthPicker.getSelectedPosition();
        int day = dayPicker.getSelectedPosition() + 1;
        int year = yearPicker.getSelectedPosition() + minYear;

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MONTH, monthIndex);

        if (isFirstDayOfMonth) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        } else {
            calendar.set(Calendar.DAY_OF_MONTH, day);
        }

        calendar.set(Calendar.YEAR, year);
        return calendar.getTimeInMillis();
    }

    public void syncPickersWithTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        int selectedMonth = calendar.get(Calendar.MONTH);
        // Inverse of getSelectedTime: with minYear Y-2, a time in year Y selects year position 2,
        // and the 15th selects day position 14.
        int selectedDay = calendar.get(Calendar.DAY_OF_MONTH) - 1;
        int selectedYear = calendar.get(Calendar.YEAR) - minYear;

        monthPicker.setSelectedPosition(selectedMonth);
        dayPicker.setSelectedPosition(selectedDay);
        yearPicker.setSelectedPosition(selectedYear);
    }


    @Override
    public void onPickerSelected(ScrollPickerView matrixScrollPicker, int row) {

        switch (matrixScrollPicker.getId()) {
            case R.id.select_view_year:
            case R.id.select_view_month:
                int selectedPosition = dayPicker.getSelectedPosition();
                // Day 1 is used so that a day beyond the new month's length cannot roll the date
                // into the following month.
                time = getSelectedTime(true);
                dayNames = DateUtils2.getDaysOfMonth(time);
                dayPicker.setData(new ArrayList<>(Arrays.asList(dayNames)));

                // daysInMonth takes a one-based month, hence the + 1.
                int daysInMonth = DateUtils2.daysInMonth(yearPicker.getSelectedPosition() + minYear, monthPicker.getSelectedPosition() + 1);
                // Keeps the day if it still exists and otherwise clamps to the last day. For
                // example, day 31 (position 30) moved to a 30-day month becomes position 29, which
                // is day 30.
                if (selectedPosition > daysInMonth-1) {
                    dayPicker.setSelectedPosition(daysInMonth-1);
                } else {
                    dayPicker.setSelectedPosition(selectedPosition);
                }
                break;
        }
    }
}

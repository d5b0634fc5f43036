/*
 * Calendar arithmetic and date-to-text helpers for day counts, same-day checks and month names
 * taken from string resources. The month-name lookups feed the formatters: formatMonthDay,
 * formatDateWithDay, formatMonthDayOfCalendar and formatDateWithYear build on getMonthAbbrev,
 * formatDateTime on getMonthName, and formatDateRange on formatMonthDay. Results depend on the
 * device's default time zone, and the month-name results also depend on its language resources.
 */
package com.spark.halo.sleepsure.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.halosleep.sleepsurealt.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间处理工具类
 */
public class DateUtils2 {


    /**
     *    增加天
     *    参数是incoming date, 返回的是相加了一天之后的date
     */
    public static Calendar addDay(Calendar calenderDate){
        // Changes the caller's Calendar in place and returns the same object. A lenient Calendar
        // rolls day 32 over into the next month, and the same happens across a year end.
        calenderDate.set(Calendar.DATE, calenderDate.get(Calendar.DATE) + 1);
        return calenderDate;
    }


    /**
     *    减少了天
     *    参数是incoming date, 返回的是减少一天之后的date
     */
    public static Calendar subtractDay(Calendar calenderDate){
        // Changes the argument in place as well. Day 0 rolls back to the last day of the previous
        // month.
        calenderDate.set(Calendar.DATE, calenderDate.get(Calendar.DATE) - 1);
        return calenderDate;
    }


    /**
     * 返回指定年月的天数
     */
    public static int daysInMonth(int year,int month){
        // Month is 1-based here (1 is January). Any value outside 1..12 falls through the switch
        // and returns 0.
        int days=0;
        switch(month){
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                days=31;
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                days=30;
                break;
            case 2:
                // Gregorian leap rule: divisible by 4, except centuries not divisible by 400. 2000
                // gives 0 here and so 29 days. 1900 is divisible by 100 but not by 400, so it
                // gives 1 and 28 days.
                int leapyear = year % 4;
                leapyear = leapyear==0?( (year%100) == 0 ? ( (year%400) == 0 ? 0 : 1 ) :0 ) :1;

                days=leapyear==0?29:28;
                break;
        }
        return days;
    }



    /**
     * 求两个日期之间相差多少天
     * @param start
     * @param end
     * @return 返回相差天数和0得到的结果不同如果start和end是同一天，返回0，如果是第二天，则返回1
     *
     */
    public static int daysBetween(Date start, Date end){
        // Formatting each date to yyyy-MM-dd and parsing it back drops the time of day, so both
        // values sit at local midnight before they are compared.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Date date1=new Date();
        Calendar cal1=Calendar.getInstance();
        Date date2=new Date();
        Calendar cal2=Calendar.getInstance();
        try {
            date1=sdf.parse(sdf.format(start));
            date2=sdf.parse(sdf.format(end));
        } catch (ParseException e) {

            e.printStackTrace();
        }
        // These fallbacks only apply if parsing failed and left a null. Otherwise date1 and date2
        // already hold the midnight values.
        if(date1==null){
            date1=start;
        }
        if(date2==null){
            date2=end;
        }
        cal1.setTime(date1);
        // Adding the zone and daylight offsets moves the local midnight onto a UTC day boundary,
        // so dividing by the length of a day counts calendar days and not elapsed 24-hour spans.
        long time1 = cal1.getTimeInMillis() + cal1.get(Calendar.ZONE_OFFSET) + cal1.get(Calendar.DST_OFFSET);
        cal2.setTime(date2);
        long time2 = cal2.getTimeInMillis() + cal2.get(Calendar.ZONE_OFFSET) + cal2.get(Calendar.DST_OFFSET);
        // Integer division truncates toward zero. Start one day before end gives 1, the same day
        // gives 0, and end one day earlier gives -1.
        long between_days=(time2-time1)/(1000*3600*24);

        long diffTime = time2-time1;
        Log.e("DateHelper","时间差 time2："+time2+"    time1:"+time1+"    时间差："+between_days);

        // 相差不足一天且为负时，若不是同一天则返回 -1
        if(between_days==0 && diffTime<0){
            // The formatted day strings tell a true same-day 0 apart from a negative gap of less
            // than a day, which truncation would also report as 0.
            if(!sdf.format(start).equals(sdf.format(end))){
                Log.e("DateHelper","时间差 between_days=0，但是也不是同一天!");
                return -1;
            }
        }

        // between_days is a long; passing it through a string turns it into an int.
        return Integer.parseInt(String.valueOf(between_days));
    }
    /**
     * A null date gives false. Otherwise both dates are formatted as yyyy-MM-dd in the default
     * zone and compared as text.
     */
    public static boolean isToday(Date paramDate)
    {
        Date todayDate=new Date();
        boolean isToday=false;
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
        if(paramDate!=null)
        {
            String todayStr=sdf.format(todayDate);
            String ParamStr=sdf.format(paramDate);
            if(todayStr.equals(ParamStr))
            {
                isToday=true;
            }
        }
        return isToday;
    }

    /**
     * Index 0 holds January, matching Calendar.MONTH. Each name is upper-cased with the device's
     * default locale.
     */
    public static String[] getMonthNamesUpper(Context context) {
        return new String[]{
                context.getResources().getString(R.string.January).toUpperCase(),
                context.getResources().getString(R.string.February).toUpperCase(),
                context.getResources().getString(R.string.March).toUpperCase(),
                context.getResources().getString(R.string.April).toUpperCase(),
                context.getResources().getString(R.string.May).toUpperCase(),
                context.getResources().getString(R.string.June).toUpperCase(),
                context.getResources().getString(R.string.July).toUpperCase(),
                context.getResources().getString(R.string.August).toUpperCase(),
                context.getResources().getString(R.string.September).toUpperCase(),
                context.getResources().getString(R.string.October).toUpperCase(),
                context.getResources().getString(R.string.November).toUpperCase(),
                context.getResources().getString(R.string.December).toUpperCase()
        };
    }

    /**
     * Calendar.MONTH is 0-based, so 0 maps to January and 11 to December. monthName starts as an
     * empty string, which is returned if no branch matches.
     */
    public static String getMonthName(Context context, long timestamp){

        Calendar calendar = Calendar.getInstance();
        try {

            calendar.setTime(new Date(timestamp));
        } catch (android.net.ParseException e) {
            e.printStackTrace();
        }
        String monthName = "";
        int month = calendar.get(Calendar.MONTH);
        if(month == 0)
            monthName = context.getResources().getString(R.string.January);
        else if(month == 1)
            monthName = context.getResources().getString(R.string.February);
        else if(month == 2)
            monthName = context.getResources().getString(R.string.March);
        else if(month == 3)
            monthName = context.getResources().getString(R.string.April);
        else if(month ==4)
            monthName = context.getResources().getString(R.string.May);
        else if(month ==5)
            monthName = context.getResources().getString(R.string.June);
        else if(month ==6)
            monthName = context.getResources().getString(R.string.July);
        else if(month ==7)
            monthName = context.getResources().getString(R.string.August);
        else if(month ==8)
            monthName = context.getResources().getString(R.string.September);
        else if(month ==9)
            monthName = context.getResources().getString(R.string.October);
        else if(month ==10)
            monthName = context.getResources().getString(R.string.November);
        else if(month ==11)
            monthName = context.getResources().getString(R.string.December);


        return monthName;
    }



    /**
     * Same mapping as getMonthName, using the abbreviated month resources.
     */
    public static String getMonthAbbrev(Context context, long timestamp){

        Calendar calendar = Calendar.getInstance();
        try {

            calendar.setTime(new Date(timestamp));
        } catch (android.net.ParseException e) {
            e.printStackTrace();
        }
        String monthName = "";

        int month = calendar.get(Calendar.MONTH);

        if(month == 0)
            monthName = context.getResources().getString(R.string.Jan);
        else if(month == 1)
            monthName = context.getResources().getString(R.string.Feb);
        else if(month == 2)
            monthName = context.getResources().getString(R.string.Mar);
        else if(month == 3)
            monthName = context.getResources().getString(R.string.Apr);
        else if(month ==4)
            monthName = context.getResources().getString(R.string.May);
        else if(month ==5)
            monthName = context.getResources().getString(R.string.Jun);
        else if(month ==6)
            monthName = context.getResources().getString(R.string.Jul);
        else if(month ==7)
            monthName = context.getResources().getString(R.string.Aug);
        else if(month ==8)
            monthName = context.getResources().getString(R.string.Sep);
        else if(month ==9)
            monthName = context.getResources().getString(R.string.Oct);
        else if(month ==10)
            monthName = context.getResources().getString(R.string.Nov);
        else if(month ==11)
            monthName = context.getResources().getString(R.string.Dec);


        return monthName;
    }



    /**
     * Gives the abbreviated month, a space, then the day with no zero padding, so the 5th of a
     * month ends in " 5".
     */
    public static String formatMonthDay(Context context, Date calenderDate){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(calenderDate);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        return getMonthAbbrev(context,calenderDate.getTime()) + " " + day ;

    }

    /**
     * Both branches build the same text, so the hour does not change the result: month
     * abbreviation, a space, then the day of month.
     */
    public static String formatDateWithDay(Context context, Calendar calenderDate){

        int day = calenderDate.get(Calendar.DAY_OF_MONTH);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        Date date = new Date();date.setTime( calenderDate.getTimeInMillis());
        if(calenderDate.get(Calendar.HOUR_OF_DAY) < 1){
            simpleDateFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            return getMonthAbbrev(context,calenderDate.getTimeInMillis()) + " " + day ;
        }else{
            return getMonthAbbrev(context,calenderDate.getTimeInMillis()) + " " + day ;
        }

    }


    /**
     * Same output as formatMonthDay, but read from a Calendar already holding the moment.
     */
    public static String formatMonthDayOfCalendar(Context context, Calendar calenderDate){

        int day = calenderDate.get(Calendar.DAY_OF_MONTH);

        return getMonthAbbrev(context,calenderDate.getTimeInMillis()) + " " + day ;


    }

    /**
     * Appends ", " and the four-digit year to the month abbreviation and day. The year is
     * formatted from the Calendar's millisecond value in the default time zone.
     */
    public static String formatDateWithYear(Context context, Calendar calenderDate){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy", Locale.ENGLISH);
        int day = calenderDate.get(Calendar.DAY_OF_MONTH);
        Date date = new Date();date.setTime( calenderDate.getTimeInMillis());

        return getMonthAbbrev(context,calenderDate.getTimeInMillis()) + " " + day + ", " + simpleDateFormat.format(date);

    }

    /**
     * Uses the full month name, a space and the day, then ", " and the pattern "yyyy h:mma". That
     * pattern gives the year, a space, the hour on a 12-hour clock without padding, the minutes,
     * and the AM or PM marker with no space before it.
     */
    public static String formatDateTime(Context context, Date calenderDate){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(calenderDate);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy h:mma", Locale.ENGLISH);

        return getMonthName(context,calendar.getTimeInMillis()) + " " + day + ", " + simpleDateFormat.format(calenderDate) ;
    }

    public static String[] getDaysOfMonth(long date){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        // Adding 1 converts the 0-based Calendar.MONTH to the 1-based month that daysInMonth
        // expects. February of a leap year therefore yields 29 entries.
        int daysInMOnth = DateUtils2.daysInMonth(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH) + 1);

        String daysArray[] = new String[daysInMOnth];
        for(int i=1;i < daysInMOnth+1;i++){
            // The entries are the day numbers "1" through the month's length, stored from index 0.
            daysArray[i-1] = i +"";
        }

        return daysArray;
    }

    @SuppressLint("SimpleDateFormat")
    public static boolean isSameDay(Date day1, Date day2) {
        // Either date being null gives false. Otherwise the year, month and day of month are
        // compared in the default time zone, so the time of day is ignored.
        if(day1 == null || day2 == null)return false;

        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(day2);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(day1);

        boolean yearsEqual = calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR);
        boolean monthEqual = calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH);
        boolean daysEqual = calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH);

        return yearsEqual && monthEqual && daysEqual;
    }

    /**
     * Dates on the same calendar day give a single "month day" label. Otherwise two labels are
     * joined by " - ", with the start date first.
     */
    public static String formatDateRange(Date startDate, Date endDate, Context context){
        if(isSameDay(startDate,endDate)){

            return DateUtils2.formatMonthDay(context, startDate);

        }else{
            Calendar endCalendar = Calendar.getInstance();endCalendar.setTime(endDate);
            return DateUtils2.formatMonthDay(context, startDate) + " - " + DateUtils2.formatMonthDay(context, endDate);
        }
    }
}

/*
 * Builds display strings from a list of device values by reading fixed positions and prefixing
 * each year with "20".
 */
package com.spark.halo.sleepsure.utils;

import java.util.ArrayList;

public class DeviceTimeParser {
    private static String TAG = "aa";

    /**
     * Needs at least 14 values; fewer throws IndexOutOfBoundsException. Positions 2–6 are minute,
     * hour, day, month and year of the first time, and 7–11 the same for the second. Positions 12
     * and 13 go to ByteUtils.hexPairToInt. Returns three strings in that order, with both times
     * laid out as year-month-day hour:minute.
     */
    public static ArrayList<String> parseDateTimes(ArrayList<Integer> values) {

        ArrayList<String> datetimes = new ArrayList<>();

        String min = ByteUtils.formatTwoDigits(values.get(2));
        String hour = ByteUtils.formatTwoDigits(values.get(3));
        String day = ByteUtils.formatTwoDigits(values.get(4));
        String month = ByteUtils.formatTwoDigits(values.get(5));
        String year = "20" + ByteUtils.formatTwoDigits(values.get(6));

        String min1 = ByteUtils.formatTwoDigits(values.get(7));
        String hour1 = ByteUtils.formatTwoDigits(values.get(8));
        String day1 = ByteUtils.formatTwoDigits(values.get(9));
        String month1 = ByteUtils.formatTwoDigits(values.get(10));
        String year1 = "20" + ByteUtils.formatTwoDigits(values.get(11));

        String numeric = "" + ByteUtils.hexPairToInt(values.get(12), values.get(13));

        datetimes.add(year + "-" + month + "-" + day + " " + hour + ":" + min);
        datetimes.add(year1 + "-" + month1 + "-" + day1 + " " + hour1 + ":" + min1);
        datetimes.add(numeric);


        return datetimes;
    }

    /**
     * The caller picks the three positions; the output is "20" plus the year, then month and day,
     * joined by hyphens.
     */
    public static String parseDate(ArrayList<Integer> values, int indexDay, int indexMonth, int indexYear) {
        String day = ByteUtils.formatTwoDigits(values.get(indexDay));
        String month = ByteUtils.formatTwoDigits(values.get(indexMonth));
        String year = "20" + ByteUtils.formatTwoDigits(values.get(indexYear));

        String date = year + "-" + month + "-" + day;
        return date;
    }
}

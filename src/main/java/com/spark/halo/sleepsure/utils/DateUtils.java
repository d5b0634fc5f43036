/*
 * Turns form text into epoch milliseconds and combines two digit fields into one number; every
 * time result gets one extra second added.
 */
package com.spark.halo.sleepsure.utils;

import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    /**
     * Empty text, or text the formatter cannot parse, falls back to the current time, so no error
     * value is ever returned. For example, a parsed time of t ms returns t + 1000. A
     * ParseException is only printed.
     */
    public static long parseTimeMillis(TextView textView, SimpleDateFormat formatter) {
        Date date = new Date();
        if (!textView.getText().toString().equals("")) {
            try {
                date = formatter.parse(textView.getText().toString());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return date.getTime() + 1000; //plus one second
    }

    /**
     * Same as the TextView variant, for a raw string; a null value throws NullPointerException.
     */
    public static long parseTimeMillis(String value, SimpleDateFormat formatter) {
        Date date = new Date();
        if (!value.equals("")) {
            try {
                date = formatter.parse(value);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return date.getTime() + 1000; //plus one second
    }

    /**
     * Returns -1 when disabled or when the text is empty, checked in that order. Unparseable text
     * still falls back to the current time plus one second, not -1.
     */
    public static long parseTimeMillisIfEnabled(TextView textView, SimpleDateFormat formatter, boolean isEnabled) {
        Date date = new Date();

        if (!isEnabled)
            return -1;

        if (textView.getText().toString().equals(""))
            return -1;

        try {
            date = formatter.parse(textView.getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date.getTime() + 1000; //plus one second
    }

    /**
     * String form of the method above, with the same -1 rules and fallback.
     */
    public static long parseTimeMillisIfEnabled(String value, SimpleDateFormat formatter, boolean isEnabled) {
        Date date = new Date();

        if (!isEnabled)
            return -1;

        if (value.equals(""))
            return -1;

        try {
            date = formatter.parse(value);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date.getTime() + 1000; //plus one second
    }

    /**
     * Treats the high field as the upper base-16 digit: low "3" and high "2" give 2 × 16 + 3 =
     * 35.0. Either field empty gives 0, and non-numeric text throws NumberFormatException.
     */
    public static double combineToValue(TextView txtLow, TextView txtHigh) {
        String lower = txtLow.getText().toString();
        String higher = txtHigh.getText().toString();

        if (lower.equals("") || higher.equals("")) {
            return 0;
        } else {
            return Integer.parseInt(higher) * 16.0 + Integer.parseInt(lower);
        }
    }

    /**
     * Same arithmetic on strings; the argument order is lower first, then higher.
     */
    public static double combineToValue(String lower, String higher) {
        if (lower.equals("") || higher.equals(""))
            return 0;
        else
            return Integer.parseInt(higher) * 16.0 + Integer.parseInt(lower);
    }
}

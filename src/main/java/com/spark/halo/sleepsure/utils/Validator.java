/*
 * Static boolean checks on text: digits only, a six-digit month-day-year, and uppercase-only IDs.
 */
package com.spark.halo.sleepsure.utils;

import com.spark.halo.sleepsure.log.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validator {

    /**
     * The regex must match the whole string and allows zero digits, so "" is true while "12a" is
     * false. Only ASCII 0–9 count.
     */
    public static boolean isDigitsOnly(String value) {

        Pattern pattern;
        Matcher matcher;

        final String MATCHER_DIGITS = "[0-9]*";
        final String PATTERN_DIGITS_ONLY = MATCHER_DIGITS;

        pattern = Pattern.compile(PATTERN_DIGITS_ONLY);
        matcher = pattern.matcher(value);

        if (!matcher.matches()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Expects MMDDYY: exactly six ASCII digits, month 01–12, and a day within that month. February
     * uses year 2000 + YY for the leap test, so YY 00 gives 2000, a leap year by the 400 rule, and
     * day 29 passes.
     */
    public static boolean isValidDate(String date) {
        int dateLength = 6;
        if (date.length() != dateLength) {
            return false;
        }

        int i = date.length();
        // The digit scan runs before parseInt, so parseInt never sees a sign or any other
        // non-digit.
        for (int i1 = i - 1; i1 >= 0; --i1) {
            char ch = date.charAt(i1);
            if (ch < '0' || ch > '9') {
                return false;
            }
        }

        int month = Integer.parseInt(date.substring(0, 2));
        int day = Integer.parseInt(date.substring(2, 4));
        int year = Integer.parseInt(date.substring(4, 6));

        if (month < 1 || month > 12) {
            return false;
        }

        if (month == 1 || month == 3 || month == 5 || month == 7 || month == 8 || month == 10 || month == 12) {
            if (day < 1 || day > 31)
                return false;
        } else if (month == 4 || month == 6 || month == 9 || month == 11) {
            if (day < 1 || day > 30)
                return false;
        } else {
            int fullYear = year + 2000;
            if (isLeapYear(fullYear)) {
                if (day < 1 || day > 29)
                    return false;
            } else {
                if (day < 1 || day > 28)
                    return false;
            }
        }

        return true;
    }

    /**
     * Gregorian rule: divisible by 4, except centuries unless divisible by 400. The outcome is
     * also printed to standard output.
     */
    private static boolean isLeapYear(int year) {
        if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) {
            System.out.println(year + " is leap year");
            return true;
        } else {
            System.out.println(year + " is common year");
            return false;
        }
    }

    /**
     * Empty input is false. Every character must be ASCII A–Z; characters are scanned from the
     * end, and each is logged with its code through Logger.error before the test.
     */
    public static boolean isUpperCaseLetters(String id) {
        if (id.length() == 0)
            return false;

        int i = id.length();
        for (int i1 = i - 1; i1 >= 0; --i1) {
            char decodedValue = id.charAt(i1);
            Logger.error("TAG", "Check if A-Z：" + id + "   " + (int) decodedValue);
            if (decodedValue < 'A' || decodedValue > 'Z')
                return false;
        }

        return true;
    }
}

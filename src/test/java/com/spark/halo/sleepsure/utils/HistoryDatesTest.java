/*
 * Checks the day-stepping, month-length and day-difference helpers and the localized labels. The
 * labels read resources through the Robolectric application context. One test swaps the default
 * time zone and restores it, so the other tests keep the zone they started with.
 */
package com.spark.halo.sleepsure.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Day stepping and labels of the history pages and the date picker.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryDatesTest {

    @Test
    public void steppingDaysCrossesMonthAndLeapDay() {
        Calendar cal = new GregorianCalendar(2024, Calendar.JANUARY, 31, 10, 0);
        // Stepping forward from 31 January rolls over into the next month.
        DateUtils2.addDay(cal);
        assertEquals(Calendar.FEBRUARY, cal.get(Calendar.MONTH));
        assertEquals(1, cal.get(Calendar.DAY_OF_MONTH));

        cal = new GregorianCalendar(2024, Calendar.MARCH, 1, 10, 0);
        // Stepping back from 1 March 2024 lands on the 29th, because 2024 is a leap year.
        DateUtils2.subtractDay(cal);
        assertEquals(29, cal.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void monthLengthsAndDayDifferences() {
        // Months are 1-based here (2 is February, 4 is April). 2000 is a leap year by the 400
        // rule, and 1900 is not by the 100 rule.
        assertEquals(29, DateUtils2.daysInMonth(2000, 2));
        assertEquals(28, DateUtils2.daysInMonth(1900, 2));
        assertEquals(30, DateUtils2.daysInMonth(2023, 4));
        // The array holds one entry per day of the month that contains the given millis.
        assertEquals(29, DateUtils2.getDaysOfMonth(new GregorianCalendar(2024, Calendar.FEBRUARY, 10).getTimeInMillis()).length);

        Calendar start = new GregorianCalendar(2024, Calendar.MARCH, 1, 23, 0);
        // The second date is earlier on the same calendar day, and the result is 0.
        assertEquals(0, DateUtils2.daysBetween(start.getTime(), new GregorianCalendar(2024, Calendar.MARCH, 1, 1, 0).getTime()));
        // 23:00 on 1 March to 00:30 on 3 March is only 25.5 hours, yet it counts as 2, so calendar
        // days are counted rather than 24-hour spans.
        assertEquals(2, DateUtils2.daysBetween(start.getTime(), new GregorianCalendar(2024, Calendar.MARCH, 3, 0, 30).getTime()));
    }

    @Test
    public void dayDifferenceOverTheSpringClockChange() {
        TimeZone zone = TimeZone.getDefault();
        // The original zone is saved above and restored in the finally block, even if the
        // assertion fails.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            Calendar start = new GregorianCalendar(2024, Calendar.MARCH, 9, 12, 0);
            // 10 March 2024 has only 23 hours in New York, so noon to noon spans 47 hours and must
            // still give 2 days.
            assertEquals(2, DateUtils2.daysBetween(start.getTime(), new GregorianCalendar(2024, Calendar.MARCH, 11, 12, 0).getTime()));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void labels() {
        Context context = RuntimeEnvironment.getApplication();
        Calendar day = new GregorianCalendar(2024, Calendar.MARCH, 7, 21, 5);
        Calendar later = new GregorianCalendar(2024, Calendar.MARCH, 9, 1, 0);
        // A range within one day gives a single label.
        assertEquals("Mar 7", DateUtils2.formatDateRange(day.getTime(), new GregorianCalendar(2024, Calendar.MARCH, 7, 23, 0).getTime(), context));
        assertEquals("Mar 7 - Mar 9", DateUtils2.formatDateRange(day.getTime(), later.getTime(), context));
        assertEquals("Mar 7, 2024", DateUtils2.formatDateWithYear(context, day));
        // The full month name is used, with a 12-hour clock and no space before PM.
        assertEquals("March 7, 2024 9:05PM", DateUtils2.formatDateTime(context, day.getTime()));
        // The array is 0-based from January, so index 2 is March.
        assertEquals("MARCH", DateUtils2.getMonthNamesUpper(context)[2]);
    }
}

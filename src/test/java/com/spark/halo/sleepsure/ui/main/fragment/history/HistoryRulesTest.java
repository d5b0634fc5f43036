/*
 * Checks how HistoryPresenter.findDayData picks one day out of a history reply: it matches both
 * the baby key and the calendar date. It accepts day strings written with or without zero padding,
 * and returns null for another baby's key or for no reply.
 */
package com.spark.halo.sleepsure.ui.main.fragment.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.spark.halo.sleepsure.sleepdata.HistoryChangeEvent;
import com.spark.halo.sleepsure.sleepdata.HistoryData;
import com.spark.halo.sleepsure.sleepdata.HistoryDataDay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** The day of the history reply that a page shows. */
@RunWith(RobolectricTestRunner.class)
public class HistoryRulesTest {

    @Test
    public void aDayIsFoundUnderItsBabyWithOrWithoutZeroPadding() {
        HistoryChangeEvent event = new HistoryChangeEvent();
        // Each pair is a baby key and its only day string: baby 7 gets an unpadded date, baby 8 a
        // zero-padded one.
        for (String[] d : new String[][]{{"7", "2024-3-7"}, {"8", "2024-03-08"}}) {
            HistoryDataDay day = new HistoryDataDay();
            day.day = d[1];
            HistoryData data = new HistoryData();
            data.babyKey = Integer.parseInt(d[0]);
            data.historyDataDayList.add(day);
            event.historyDataList.add(data);
        }
        // Both constructor arguments are null; findDayData runs without them here.
        HistoryPresenter presenter = new HistoryPresenter(null, null);
        assertEquals("2024-3-7", presenter.findDayData(event, new GregorianCalendar(2024, Calendar.MARCH, 7), 7).day);
        assertEquals("2024-03-08", presenter.findDayData(event, new GregorianCalendar(2024, Calendar.MARCH, 8), 8).day);
        // Baby 8's date asked under baby 7, whose only day is a different date, finds nothing.
        assertNull(presenter.findDayData(event, new GregorianCalendar(2024, Calendar.MARCH, 8), 7));
        // A null reply gives null rather than throwing.
        assertNull(presenter.findDayData(null, new GregorianCalendar(2024, Calendar.MARCH, 8), 8));
    }
}

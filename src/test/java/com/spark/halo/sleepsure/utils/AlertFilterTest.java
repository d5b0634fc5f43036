/*
 * Checks which alerts each red and yellow tab index keeps. The input is nine alerts of types 1 to
 * 9, where 1–4 are red and 5–9 are yellow, and the kept types are compared as one digit string.
 */
package com.spark.halo.sleepsure.utils;

import static org.junit.Assert.assertEquals;

import com.spark.halo.sleepsure.sleepdata.AlertData;

import org.junit.Test;

import io.realm.RealmList;

/**
 * The alert history's red and yellow tabs.
 */
public class AlertFilterTest {

    private static RealmList<AlertData> alerts() {
        RealmList<AlertData> list = new RealmList<>();
        // The colors are indexed by type - 1, so types 1–4 are red and 5–9 are yellow.
        String[] colors = {"Red", "Red", "Red", "Red", "Yellow", "Yellow", "Yellow", "Yellow", "Yellow"};
        for (int type = 1; type <= 9; type++) {
            AlertData alert = new AlertData();
            alert.realmSet$alertType(type);
            alert.realmSet$color(colors[type - 1]);
            list.add(alert);
        }
        return list;
    }

    /**
     * Every type is a single digit, so "589" can only mean types 5, 8 and 9 in list order.
     */
    private static String types(RealmList<AlertData> list) {
        StringBuilder sb = new StringBuilder();
        for (AlertData alert : list) {
            sb.append(alert.realmGet$alertType());
        }
        return sb.toString();
    }

    @Test
    public void redTabs() {
        // The red tabs only ever keep types 3 and 4; types 1 and 2 appear in no red tab.
        assertEquals("3", types(AlertFilter.filterRedAlerts(alerts(), 0)));
        assertEquals("34", types(AlertFilter.filterRedAlerts(alerts(), 1)));
        assertEquals("4", types(AlertFilter.filterRedAlerts(alerts(), 2)));
        assertEquals("", types(AlertFilter.filterRedAlerts(alerts(), 3)));
    }

    @Test
    public void yellowTabs() {
        // Yellow tab 0 keeps nothing, tab 2 keeps only type 5, and types 6 and 7 appear in no
        // yellow tab.
        assertEquals("", types(AlertFilter.filterYellowAlerts(alerts(), 0)));
        assertEquals("589", types(AlertFilter.filterYellowAlerts(alerts(), 1)));
        assertEquals("5", types(AlertFilter.filterYellowAlerts(alerts(), 2)));
        assertEquals("89", types(AlertFilter.filterYellowAlerts(alerts(), 3)));
    }
}

/*
 * Selects alerts for display by color and by a category number. Each method scans the list once
 * and keeps entries whose color string equals that color enum's toString. It then applies the
 * per-category rule on alertType. The result is a new RealmList in input order, and the input list
 * is left unchanged.
 */
package com.spark.halo.sleepsure.utils;

import com.spark.halo.sleepsure.sleepdata.AlertData;

import io.realm.RealmList;

public class AlertFilter {

    /**
     * Type 0 keeps only stomach-position alerts, 1 keeps every red alert except low and high heart
     * rate, and 2 keeps only high skin temperature. Any other type yields an empty list. An item
     * with a null color throws NullPointerException.
     */
    public static RealmList<AlertData> filterRedAlerts(RealmList<AlertData> alertDataList, int type) {
        RealmList<AlertData> filteredAlertRsp = new RealmList<>();

        for (AlertData item : alertDataList) {
            String color = item.realmGet$color();
            if (color.equals(AlertData.AlertColor.Red.toString())) {
                int alertType = item.realmGet$alertType();

                switch (type) {
                    case 0:
                        if (alertType == AlertData.TYPE_POSITIONG_STOMACH)
                            filteredAlertRsp.add(item);
                    break;
                    case 1:
                        if (alertType != AlertData.TYPE_HEART_RATE_LOW && alertType != AlertData.TYPE_HEART_RATE_HIGH)
                            filteredAlertRsp.add(item);
                    break;
                    case 2:
                        if (alertType == AlertData.TYPE_SKIN_TEMP_HIGH)
                            filteredAlertRsp.add(item);
                    break;
                }
            }
        }
        return filteredAlertRsp;
    }

    /**
     * Type 1 keeps every yellow alert except the two heart-rate caution types, 2 keeps only low
     * skin temperature, and 3 keeps stirring and active. Type 0 and any other type yield an empty
     * list.
     */
    public static RealmList<AlertData> filterYellowAlerts(RealmList<AlertData> alertDataList, int type) {
        RealmList<AlertData> filteredAlertRsp = new RealmList<>();

        for (AlertData item : alertDataList) {
            String color = item.realmGet$color();
            if (color.equals(AlertData.AlertColor.Yellow.toString())) {
                int alertType = item.realmGet$alertType();

                switch (type) {
                    case 1:
                        if (alertType != AlertData.TYPE_HEART_RATE_HIGH_CAUTION && alertType != AlertData.TYPE_HEART_RATE_LOW_CAUTION)
                            filteredAlertRsp.add(item);
                    break;
                    case 2:
                        if (alertType == AlertData.TYPE_SKIN_TEMP_LOW)
                            filteredAlertRsp.add(item);
                    break;
                    case 3:
                        if (alertType == AlertData.TYPE_STIRRING ||
                            alertType == AlertData.TYPE_ACTIVE)
                            filteredAlertRsp.add(item);
                    break;
                }
            }
        }
        return filteredAlertRsp;
    }
}

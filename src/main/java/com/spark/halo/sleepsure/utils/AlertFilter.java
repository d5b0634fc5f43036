package com.spark.halo.sleepsure.utils;

import com.spark.halo.sleepsure.sleepdata.AlertData;

import io.realm.RealmList;

public class AlertFilter {

    /**
     * Keeps only Red items. Type 0 keeps alertType 3, type 1 keeps all but 1 and 2, and type 2
     * keeps 4; any other type yields an empty list. A null color throws. The input is not
     * modified.
     */
    public static RealmList<AlertData> filterRedAlerts(RealmList<AlertData> alertDataList, int type) {
        RealmList<AlertData> filteredAlertRsp = new RealmList<>();

        for (AlertData item : alertDataList) {
            String color = item.realmGet$color();
            if (color.equals(AlertData.AlertColor.Red.toString())) {
                int alertType = item.realmGet$alertType();

                switch (type) {
                    case 0:
                        if (alertType == 3)
                            filteredAlertRsp.add(item);
                    break;
                    case 1:
                        if (alertType != 2 && alertType != 1)
                            filteredAlertRsp.add(item);
                    break;
                    case 2:
                        if (alertType == 4)
                            filteredAlertRsp.add(item);
                    break;
                }
            }
        }
        return filteredAlertRsp;
    }

    /**
     * Keeps only Yellow items. Type 1 drops alertTypes 6 and 7, type 2 keeps 5, and type 3 keeps 8
     * and 9; type 0 or any other type yields an empty list.
     */
    public static RealmList<AlertData> filterYellowAlerts(RealmList<AlertData> alertDataList, int type) {
        RealmList<AlertData> filteredAlertRsp = new RealmList<>();

        for (AlertData item : alertDataList) {
            String color = item.realmGet$color();
            if (color.equals(AlertData.AlertColor.Yellow.toString())) {
                int alertType = item.realmGet$alertType();

                switch (type) {
                    case 1:
                        if (alertType != 6 && alertType != 7)
                            filteredAlertRsp.add(item);
                    break;
                    case 2:
                        if (alertType == 5)
                            filteredAlertRsp.add(item);
                    break;
                    case 3:
                        if (alertType == 8 ||
                            alertType == 9)
                            filteredAlertRsp.add(item);
                    break;
                }
            }
        }
        return filteredAlertRsp;
    }
}

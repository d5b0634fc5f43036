package com.spark.halo.sleepsure.ui.dialog;

import com.halosleep.sleepsurealt.R;

/**
 * The settings card's base station alerts, explained; BACK closes it.
 */
public class BSAlertsInfoDialog extends CalibrationInfoDialog {

    @Override
    protected void initViews() {
        super.initViews();
        titleText.setText(R.string.Base_Station_Alerts);
        contentText.setText(R.string.Base_station_alerts_info);
    }
}

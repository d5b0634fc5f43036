package com.spark.halo.sleepsure.ui.dialog;

import com.halosleep.sleepsurealt.R;

/**
 * The History overview's list of sleep sessions of the day, explained; BACK closes it.
 */
public class SleepSessionsInfoDialog extends CalibrationInfoDialog {

    @Override
    protected void initViews() {
        super.initViews();
        titleText.setText(R.string.Sleep_Sessions);
        contentText.setText(R.string.Sleep_sessions_info);
    }
}

package com.spark.halo.sleepsure.ui.dialog;

import com.halosleep.sleepsurealt.R;

/**
 * The History overview's 24-hour averages, explained; BACK closes it.
 */
public class HR24AveInfoDialog extends CalibrationInfoDialog {

    @Override
    protected void initViews() {
        super.initViews();
        titleText.setText(R.string.HR24_Averages);
        contentText.setText(R.string.HR24_averages_info);
    }
}

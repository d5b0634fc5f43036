package com.spark.halo.sleepsure.ui.dialog;

import com.halosleep.sleepsurealt.R;

/**
 * The settings card's push notifications, explained; BACK closes it.
 */
public class PushNotificationInfoDialog extends CalibrationInfoDialog {

    @Override
    protected void initViews() {
        super.initViews();
        titleText.setText(R.string.Push_Notifications);
        contentText.setText(R.string.Push_notifications_info);
    }
}

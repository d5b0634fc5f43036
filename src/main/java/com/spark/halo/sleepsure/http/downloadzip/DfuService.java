package com.spark.halo.sleepsure.http.downloadzip;

import android.app.Activity;

import com.spark.halo.sleepsure.ui.update.update_nrf51822.UpdatenRFActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The Nordic DFU service that NrfUpdatePresenter starts; its progress notification opens the update screen.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return UpdatenRFActivity.class;
    }
}

package com.spark.halo.sleepsure.http.downloadzip;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.spark.halo.sleepsure.ui.update.update_nrf51822.UpdatenRFActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The Nordic DFU service that NrfUpdatePresenter starts; its progress notification opens the update screen,
 * and it tells that screen when the device it updates is switched into DFU (bootloader) mode.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return UpdatenRFActivity.class;
    }

    @Override
    protected void updateProgressNotification(@NonNull NotificationCompat.Builder builder, int progress) {
        super.updateProgressNotification(builder, progress);
        if (progress == PROGRESS_ENABLING_DFU_MODE) {
            sendBroadcast(new Intent("no.nordicsemi.android.dfu.broadcast.BROADCAST_ISDFU").setPackage(getPackageName()));
        }
    }
}

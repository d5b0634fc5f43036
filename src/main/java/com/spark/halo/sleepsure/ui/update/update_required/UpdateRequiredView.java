/*
 * Callbacks BluetoothPresenter uses to close, confirm postponement, or ask for location settings.
 */
package com.spark.halo.sleepsure.ui.update.update_required;

import com.spark.halo.sleepsure.LoadingView;

public interface UpdateRequiredView extends LoadingView {

    void finishActivity();

    void onRemindLaterConfirmed();
    void showLocationSettingsDialog();
}

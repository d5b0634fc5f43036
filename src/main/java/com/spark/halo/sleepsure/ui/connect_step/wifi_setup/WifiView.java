/*
 * Screen contract for Wi-Fi setup: LoadingView's feedback methods plus the callback
 * PermissionRequester calls once permissions are granted.
 */
package com.spark.halo.sleepsure.ui.connect_step.wifi_setup;

import com.spark.halo.sleepsure.LoadingView;

public interface WifiView extends LoadingView {

    /**
     * Authorization successful
     */
    void onPermissionGranted();
}

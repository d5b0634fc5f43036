/*
 * Callbacks the binding presenter uses to read device, baby and ids, and to report results or
 * timeout.
 */
package com.spark.halo.sleepsure.ui.connect.connectingble;

import com.spark.halo.sleepsure.LoadingView;
import com.spark.halo.sleepsure.model.BabyBean;

public interface ConnectingBleView extends LoadingView {

    String getDeviceMac();

    int getBabyId();

    void showConnectResult(boolean success, String stationMac);

    BabyBean getBaby();

    void onConnectTimeout();
}

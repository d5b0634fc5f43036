/*
 * Callbacks BaseStationScanner uses to drive its screen: connect or disconnect the station, report
 * scan failure or status, return the device ID, prompt for location.
 */
package com.spark.halo.sleepsure.ui.qrcode.entercode;

import com.spark.halo.sleepsure.LoadingView;

public interface ScanView extends LoadingView {
    void returnScanResult(String scanCode);

    void connectDevice(String deviceAddress);

    void onScanFailed(String errorMessage);

    void onStatusUpdate(String statusMessage);

    void closeScreen();

    String getDeviceId();

    void disconnectDevice();

    void showGpsDialog();
}

/*
 * Defines the callbacks the connect-step presenter uses to drive its view: it reads the device
 * suffix and QR code, reports scan, permission and connection results, and controls pairing.
 */
package com.spark.halo.sleepsure.ui.connect_step;

import com.spark.halo.sleepsure.LoadingView;

public interface ConnectStepCallbacks extends LoadingView {

    String getDeviceSuffix();

    void saveDeviceAddress(String address);

    void showUnsupported();

    void showLocationDisabled();

    void setConnected(boolean flag);

    void onAuthorized();

    ConnectStepActivity getActivity();

    void onTimeout();

    void closeActivity();

    void startConnecting(boolean pairing);

    void startPairService(String address);

    void stopPairService();

    String getQrCode();

    void checkWifiState();

    void showGpsDialog();

}

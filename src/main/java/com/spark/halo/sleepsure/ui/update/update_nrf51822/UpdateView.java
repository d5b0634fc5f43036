package com.spark.halo.sleepsure.ui.update.update_nrf51822;

import com.spark.halo.sleepsure.LoadingView;

/**
 * The firmware update screen as NrfUpdatePresenter drives it: which devices to update and where,
 * their DFU (bootloader) mode, progress and the outcome.
 */
public interface UpdateView extends LoadingView {

    /**
     * Ends the screen with result 32185 and the success flag.
     */
    void finishUpdate(boolean success);

    void showTransferSuccess();

    void showUploadError(String message);

    String getTrackerAddress();

    String getBStationAddress();

    /**
     * True while the sensor is in DFU mode, where it answers at its address + 1.
     */
    boolean getDfuTracker();

    void setDfuTracker(boolean dfuTracker);

    /**
     * True while the base station is in DFU mode, where it answers at its address + 1.
     */
    boolean getDfuBaseStation();

    void setDfuBaseStation(boolean dfuBaseStation);

    /**
     * Keeps a completed transfer for onResume while the screen is in the background.
     */
    void setPendingSuccess(boolean pendingSuccess);

    boolean getUpdateTracker();

    boolean getUpdateBStation();

    boolean getResumed();

    /**
     * Keeps an upload error for onResume while the screen is in the background.
     */
    void setPendingMessage(String pendingMessage);

    /**
     * True once the screen holds what the update needs.
     */
    boolean getInitialized();

    /**
     * True when the device was found by a scan already in DFU mode, at the address given.
     */
    boolean getScanDfuDevice();

    /**
     * @param state a string resource id for the status, or -1 to keep it
     * @param percent the upload progress; 0 or less hides it
     */
    void updateProgress(int state, int percent);

    void showCenteredToast(String text);

    void closeActivity();

    /**
     * Asks for location services, which BLE scans need.
     */
    void showGpsDialog();
}

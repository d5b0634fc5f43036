/*
 * Adds a location-settings prompt to the loading-view contract.
 */
package com.spark.halo.sleepsure.ui.main;

import android.app.Activity;

import com.spark.halo.sleepsure.LoadingView;

public interface ScanView extends LoadingView {
    void showLocationSettings(Activity activity);

}

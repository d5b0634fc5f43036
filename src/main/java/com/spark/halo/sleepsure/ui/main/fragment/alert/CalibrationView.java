/*
 * Loading view that also receives the success flag from a base calibration.
 */
package com.spark.halo.sleepsure.ui.main.fragment.alert;

import com.spark.halo.sleepsure.LoadingView;

public interface CalibrationView extends LoadingView {
    void showLoadingDirect(boolean flag);
}

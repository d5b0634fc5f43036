/*
 * View contract for the Wi-Fi result screen, adding nothing to LoadingView.
 */
package com.spark.halo.sleepsure.ui.connect;

import com.spark.halo.sleepsure.LoadingView;

public interface WiFiResultView extends LoadingView {
}

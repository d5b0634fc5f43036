/*
 * Callback the onboarding presenter invokes when its guide status request ends, on success or
 * error.
 */
package com.spark.halo.sleepsure.ui.guide_step.monitoring_onboarding;

import com.spark.halo.sleepsure.LoadingView;

public interface OnboardingView extends LoadingView {
    public  void onTokenChecked();
}

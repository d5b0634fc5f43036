/*
 * Callbacks the presenter uses to navigate and to show errors, beyond LoadingView.
 */
package com.spark.halo.sleepsure.ui.addbaby;

import com.spark.halo.sleepsure.LoadingView;

public interface AddBabyView extends LoadingView {

    void openNextScreen(Class screenClass);

    void showError(String msg);

}

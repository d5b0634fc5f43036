/*
 * Contract for screens that offer loading dialogs, toasts and combined messages.
 */
package com.spark.halo.sleepsure;

public interface LoadingView {
    void showMessage(String message);

    void showLoadingDialog(boolean showLoading, boolean disableBack);

    void showToast(String message);

    void showLoading(boolean showLoading);
}

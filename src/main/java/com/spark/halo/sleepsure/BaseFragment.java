/*
 * Fragment base that gives screens the same loading, message and toast helpers as the activity
 * base, all routed through the mainActivity field instead of the fragment's own context. On the
 * main thread they act at once. From other threads they post to mainActivity's UI thread, and they
 * do nothing if that field is still null.
 */
package com.spark.halo.sleepsure;

import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.spark.halo.sleepsure.ui.dialog.LoadingDialog;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.utils.ToastUtil;

public abstract class BaseFragment extends Fragment implements LoadingView {
    protected MainActivity mainActivity;

    @Override
    public void showLoading(final boolean show) {
        Log.e("TAG", "显示 showLoading：" + show);
        if (isOnMainThread()) {
            if (show) {
                // On the main thread there is no null check on mainActivity, and this variant
                // never disables back.
                LoadingDialog.showLoading(mainActivity, false);
            } else {
                LoadingDialog.dismissLoading();
            }
        } else {
            // Off the main thread the request is dropped, not queued, when mainActivity is null.
            if (mainActivity == null) {
                // mainActivity 为null时直接返回
                return;
            }
            mainActivity.runOnUiThread(() -> showLoadingDirect(show));
        }
    }

    /**
     * Reached on the UI thread through the lambda posted by showLoading.
     */
    private void showLoadingDirect(boolean show) {
        if (show) {
            LoadingDialog.showLoading(mainActivity, false);
        } else {
            LoadingDialog.dismissLoading();
        }
    }

    @Override
    public void showLoadingDialog(final boolean show, final boolean disableBack) {
        Log.e("TAG", "显示 showLoading：" + show);
        if (isOnMainThread()) {
            if (show) {
                LoadingDialog.showLoading(mainActivity, disableBack);
            } else {
                LoadingDialog.dismissLoading();
            }
        } else {
            if (mainActivity == null) {
                // mainActivity 为null时直接返回
                return;
            }
            mainActivity.runOnUiThread(() -> showLoadingDialogDirect(show, disableBack));
        }
    }

    private void showLoadingDialogDirect(boolean show, boolean disableBack) {
        if (show) {
            LoadingDialog.showLoading(mainActivity, disableBack);
        } else {
            LoadingDialog.dismissLoading();
        }
    }

    public void showMessage(final String message) {
        if (isOnMainThread()) {
            // Loading is hidden before a non-empty message is toasted; null or "" only hides it.
            showLoading(false);
            if (message != null && !message.equals("")) {
                showToast(message);
            }
        } else {
            if (mainActivity == null) {
                // mainActivity 为null时直接返回
                return;
            }
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoading(false);
                    if (message != null && !message.equals(""))
                        showToast(message);
                }
            });
        }
    }

    public void showToast(final String message) {
        if (isOnMainThread()) {
            ToastUtil.showLongToast(mainActivity, message);
        } else {
            if (mainActivity == null) {
                // mainActivity 为null时直接返回
                return;
            }
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showLongToast(mainActivity, message);
                }
            });
        }
    }

    /**
     * Unlike showToast, it does not switch threads.
     */
    public void showTip(String text){
        ToastUtil.showCenteredToast(mainActivity, text);
    }

    protected boolean isOnMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }


}

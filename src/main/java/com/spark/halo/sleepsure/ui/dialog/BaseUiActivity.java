/*
 * Base activity that implements the LoadingView callbacks so that any thread can show or hide the
 * shared loading dialog and show long toasts. Each callback first checks isOnMainThread: on the
 * main thread it acts at once, and otherwise it posts the same work through runOnUiThread, so the
 * dialog and toasts are touched only on the UI thread. Loading state lives in the static
 * LoadingDialog, so a dismiss from here also hides a dialog that another screen opened.
 */
package com.spark.halo.sleepsure.ui.dialog;

import android.app.Activity;
import android.os.Looper;

import com.spark.halo.sleepsure.LoadingView;
import com.spark.halo.sleepsure.utils.ToastUtil;

public class BaseUiActivity extends Activity implements LoadingView {
    @Override
    public void showLoading(final boolean isLoading) {
        if(isOnMainThread()) {
            if(isLoading) {
                LoadingDialog.showLoading(this);
            } else {
                LoadingDialog.dismissLoading();
            }
        } else {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isLoading) {
                        LoadingDialog.showLoading(BaseUiActivity.this);
                    } else {
                        LoadingDialog.dismissLoading();
                    }
                }
            });
        }
    }

    @Override
    public void showLoadingDialog(final boolean isLoading, final boolean cancelable) {
        if(isOnMainThread()) {
            if(isLoading) {
                LoadingDialog.showLoading(this, cancelable);
            } else {
                LoadingDialog.dismissLoading();
            }
        } else {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isLoading) {
                        LoadingDialog.showLoading(BaseUiActivity.this, cancelable);
                    } else {
                        LoadingDialog.dismissLoading();
                    }
                }
            });
        }
    }

    @Override
    public void showMessage(final String message) {
        if(isOnMainThread()) {
            showLoading(false);
            if(message != null && !message.equals("")) {
                showToast(message);
            }
        } else {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoading(false);
                    if(message != null && !message.equals("")) {
                        showToast(message);
                    }
                }
            });
        }
    }

    @Override
    public void showToast(final String message) {
        if(isOnMainThread()) {
            ToastUtil.showLongToast(this, message);
        } else {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showLongToast(BaseUiActivity.this, message);
                }
            });
        }
    }

    /**
     * True only when the calling thread is the same Thread object as the main looper's thread.
     */
    protected boolean isOnMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }
}

/*
 * Keeps at most one loading dialog in a static field and replaces it whenever a new one is
 * requested. Every showLoading overload funnels into the four-argument form. That form dismisses
 * any dialog already showing, builds a fresh one for an Activity context, and shows it unless that
 * activity is finishing. dismissLoading hides the dialog and clears the field. All of these
 * methods are static synchronized, so show and dismiss calls from different threads do not
 * interleave.
 */
package com.spark.halo.sleepsure.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.utils.ToastUtil;

import java.lang.ref.WeakReference;

public class LoadingDialog extends Dialog implements DialogInterface.OnCancelListener {
    private static final String TAG = "b";
    private static volatile LoadingDialog instance;

    /**
     * Held weakly; onCancel skips its toast once the context is no longer reachable.
     */
    private WeakReference<Context> contextRef = new WeakReference<>(null);

    private LoadingDialog(Context context, CharSequence message) {
        super(context, R.style.CustomProgressDialog);
        this.contextRef = new WeakReference<>(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_custom_progress, null);
        // The inflated view is sized to fill the window given by the CustomProgressDialog style.
        this.addContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        this.setOnCancelListener(this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Context context = this.contextRef.get();
        if (context != null) {
            ToastUtil.showShortToast(context, "cancel");
        }
    }

    public static synchronized void showLoading(Context context) {
        // Any exception thrown while building or showing the dialog is logged through Logger and
        // not rethrown; the next two overloads do the same.
        try {
            showLoading(context, "loading...");
        } catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }
    }

    public static synchronized void showLoading(Context context, boolean cancelable) {
        try {
            showLoading(context, "loading...", cancelable);
        } catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }
    }

    public static synchronized void showLoading(Context context, CharSequence message) {
        try {
            // Dialogs requested without an explicit flag are cancelable.
            showLoading(context, message, true);
        } catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }
    }

    public static synchronized void showLoading(Context context, CharSequence message, boolean cancelable) {
        // Dismissal happens before the context check, so a null or non-Activity context still
        // hides the old dialog but shows nothing new.
        if (null != instance && instance.isShowing()) {
            instance.dismiss();
        }
        if(context == null || !(context instanceof Activity)) {
            return;
        } else {
            instance = new LoadingDialog(context, message);
            instance.setCancelable(cancelable);
            // Showing is skipped on a finishing activity, but the dialog is still stored, so a
            // later dismissLoading clears it.
            if (instance != null && !instance.isShowing() && !((Activity) context).isFinishing()) {
                instance.show();
            }

        }
    }

    public static synchronized void dismissLoading() {
        if (null != instance && instance.isShowing()) {
            instance.dismiss();
        }
        // Cleared even when nothing was showing, so the next show always starts from a new dialog.
        instance = null;
    }
}

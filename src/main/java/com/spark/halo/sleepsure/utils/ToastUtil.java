/*
 * Shows toasts and ignores null contexts. The long and short variants cancel the previous toast
 * they showed, kept in a static field, so only the newest stays on screen.
 */
package com.spark.halo.sleepsure.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtil {

    private static Toast currentToast;

    private static void showToast(Context context, String content, int duration){
        if (currentToast != null){
            currentToast.cancel();
        }

        currentToast = Toast.makeText(context, content, duration);
        currentToast.show();
    }

    public static void showLongToast(Context context, String content){
        if(context == null) {
            return;
        }
        showToast(context, content, Toast.LENGTH_LONG);
    }

    public static void showShortToast(Context context, String content) {
        if(context == null) {
            return;
        }
        showToast(context, content, Toast.LENGTH_SHORT);
    }

    /**
     * This toast is not stored in currentToast, so later calls never cancel it and it stays for
     * its full long duration.
     */
    public static void showCenteredToast(Context context, String content){
        if(context == null) {
            return;
        }
        Toast toast = Toast.makeText(context, content, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0,0);
        toast.show();
    }

}

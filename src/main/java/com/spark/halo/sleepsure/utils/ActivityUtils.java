package com.spark.halo.sleepsure.utils;

import android.app.Activity;

import com.spark.halo.sleepsure.MyApplication;

/**
 * The screens of a flow register here, so the flow's last step can close them all at once. The
 * list is the application's activity list.
 */
public class ActivityUtils {

    public static void addActivity(Activity activity) {
        MyApplication.getInstance().registerActivity(activity);
    }

    public static void finishAll() {
        MyApplication.getInstance().finishAllActivities();
    }
}

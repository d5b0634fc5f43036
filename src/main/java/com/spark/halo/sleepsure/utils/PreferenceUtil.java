/*
 * Wraps SharedPreferences access: one fixed preferences file for general app values, and string
 * get/put helpers for any named file. Every call goes through the application context, so the file
 * opened does not depend on which context the caller passes.
 */
package com.spark.halo.sleepsure.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Shared Preferences management
 */

public class PreferenceUtil {
    private static final String TAG = "w"; /*Log TAG*/

    public static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("com.spark.halo.sleepsure.MainActivity.SHARE_PRE_STR",
                Context.MODE_PRIVATE);
    }

    public static void putPreference(String filename, String key, String value, Context context) {

        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(filename,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor e = sharedPreferences.edit();
        e.putString(key, value);
        // apply writes to disk in the background, and the new value is visible to getPreference at
        // once.
        e.apply();
        if(value == null){
            Log.e(TAG, "存储设备列表："+"null");
        }
        else {
            Log.e(TAG, "存储设备列表：" + value);
        }
    }

    public static Object getPreference(String filename, String key, Context context) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(filename,
                Context.MODE_PRIVATE);

        // Returns the stored String, or null when the key is absent; the declared type is Object,
        // so callers must cast.
        return sharedPreferences.getString(key, null);
    }


}

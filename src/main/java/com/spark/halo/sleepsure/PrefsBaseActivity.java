/*
 * Activity base that adds a private SharedPreferences file, loaded after BaseActivity's setup, and
 * registers the instance with ActivityUtils.
 */
package com.spark.halo.sleepsure;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.spark.halo.sleepsure.utils.ActivityUtils;

public abstract class PrefsBaseActivity extends BaseActivity {

    protected SharedPreferences prefs;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prefs stays null until super.onCreate returns and this line runs.
        prefs = getApplicationContext()
                .getSharedPreferences("com.spark.halo.sleepsure.MainActivity.SHARE_PRE_STR", Context.MODE_PRIVATE);
        ActivityUtils.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

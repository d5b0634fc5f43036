/*
 * Shows the create-profile intro screen, whose Next button opens AddBabyActivity and finishes this
 * screen, so Back does not return to it. As in AddBabyActivity, the setup runs in the overridden
 * autoLoginByToken after its super call. That setup also stores 11 under the same pre-activity
 * preference key, where AddBabyActivity stores 5.
 */
package com.spark.halo.sleepsure.ui.addbaby;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.BaseActivity;
import com.spark.halo.sleepsure.utils.PreferenceUtil;

public class CreateBabyProfileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_baby_profile);
        autoLoginByToken();
    }

    @Override
    protected void autoLoginByToken() {
        super.autoLoginByToken();
        CreateBabyProfileActivity activity=this ;

        findViewById(R.id.next_bt).setOnClickListener(view -> activity.onNextClicked(view));

        SharedPreferences.Editor editor = PreferenceUtil.getPreferences(this).edit();
        editor.putInt("com.spark.halo.sleepsure.PREF_PRE_ACTIVITY", 11).apply();
    }

    private void onNextClicked(View view) {
        startActivity(new Intent(this, AddBabyActivity.class));
        finish();
    }
}

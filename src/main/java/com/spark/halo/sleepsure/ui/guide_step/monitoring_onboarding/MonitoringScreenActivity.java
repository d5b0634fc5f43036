/*
 * Shows a single monitoring intro screen whose next button opens MonitoringOnboardingActivity_new,
 * carrying over the help flag, and then closes itself. Outside help mode it records 3 under
 * PREF_PRE_ACTIVITY, following the 1 and 2 written by the product feature screens.
 */
package com.spark.halo.sleepsure.ui.guide_step.monitoring_onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.BaseActivity;
import com.spark.halo.sleepsure.utils.PreferenceUtil;

public class MonitoringScreenActivity extends BaseActivity {
    boolean fromHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitoring_screen);
        fromHelp=getIntent().getBooleanExtra("FROM_HELP_TO_MONITORINGONBOARDING",false);

        if(!fromHelp){
            PreferenceUtil.getPreferences(this).edit().putInt("com.spark.halo.sleepsure.PREF_PRE_ACTIVITY",3).apply();
        }

        autoLoginByToken();
    }

    @Override
    protected void autoLoginByToken() {
        super.autoLoginByToken();
        findViewById(R.id.next_bt).setOnClickListener(view -> openOnboarding(view));
    }

    private void openOnboarding(View view) {
        Intent intent = new Intent(this, MonitoringOnboardingActivity_new.class);
        intent.putExtra("FROM_HELP_TO_MONITORINGONBOARDING",fromHelp);
        startActivity(intent);
        // Finishing after the launch keeps this intro screen off the back stack.
        finish();

    }
}

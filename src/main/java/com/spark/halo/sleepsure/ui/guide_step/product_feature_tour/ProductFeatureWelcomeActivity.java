/*
 * Welcome screen for the product feature tour: its next button opens ProductFeatureTourActivity
 * with the help flag forwarded and then closes itself. Outside help mode it records 1 under
 * PREF_PRE_ACTIVITY, the first of the step markers that the tour and monitoring screens raise to 2
 * and 3.
 */
package com.spark.halo.sleepsure.ui.guide_step.product_feature_tour;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.BaseActivity;
import com.spark.halo.sleepsure.utils.PreferenceUtil;

public class ProductFeatureWelcomeActivity extends BaseActivity implements View.OnClickListener{
    boolean fromHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_feature_welcome);

        fromHelp=getIntent().getBooleanExtra("FROM_HELP_TO_PRODUCTFEATURE",false);

        autoLoginByToken();
        // Help mode skips the marker, so replaying the tour leaves the saved setup step untouched.
        if(!fromHelp){
            PreferenceUtil.getPreferences(this).edit().putInt("com.spark.halo.sleepsure.PREF_PRE_ACTIVITY",1).apply();
        }
    }

    @Override
    protected void autoLoginByToken() {
        super.autoLoginByToken();
        findViewById(R.id.next_bt).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.next_bt) {
            Intent intent = new Intent(this, ProductFeatureTourActivity.class);
            // Forwarding the flag stops the tour from chaining into the monitoring screen when it
            // was opened from help.
            intent.putExtra("FROM_HELP_TO_PRODUCTFEATURE",fromHelp);
            startActivity(intent);
            finish();
        }
    }
}

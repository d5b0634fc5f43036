/*
 * Shows a safety notice that the user must accept with a checkbox before moving on to the product
 * feature welcome screen. On creation it saves step 12 in preferences. TitleLoadingActivity's
 * router maps step 12 back to this screen on a later launch when a user token is stored.
 */
package com.spark.halo.sleepsure.ui.sigin_up.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.ui.guide_step.product_feature_tour.ProductFeatureWelcomeActivity;
import com.spark.halo.sleepsure.utils.PreferenceUtil;

public class SafetyInfoActivity extends AppCompatActivity {

    Button nextButton;
    CheckBox agreeCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safety_info);

        // Written before the views are set up, so a relaunch resumes here even if the user leaves
        // without agreeing.
        PreferenceUtil.getPreferences(SafetyInfoActivity.this).edit()
                .putInt("com.spark.halo.sleepsure.PREF_PRE_ACTIVITY", 12).apply();

        setupViews();
    }

    private void setupViews(){
        nextButton = findViewById(R.id.next_bt);
        agreeCheckBox = findViewById(R.id.agree_cb);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An unchecked box only shows a toast and keeps the user here; the button has no
                // other effect until the box is ticked.
                if(!agreeCheckBox.isChecked()){
                    Toast.makeText(SafetyInfoActivity.this, "Please check I agree to continue", Toast.LENGTH_SHORT).show();
                }else {
                    Intent intent = new Intent(SafetyInfoActivity.this, ProductFeatureWelcomeActivity.class);
                    startActivity(intent);
                    // Finishing removes this notice from the back stack, so Back from the welcome
                    // screen does not return to it.
                    finish();
                }
            }
        });
    }
}

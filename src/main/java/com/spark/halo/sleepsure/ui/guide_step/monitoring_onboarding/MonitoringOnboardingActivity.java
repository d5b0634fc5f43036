/*
 * Walks the user through an eight-image monitoring guide, then marks the guide as seen for the
 * account and either closes or routes onward. Button taps move an integer step, and showStep turns
 * that step into an illustration and button states; any step of 9 or more is the exit. Outside
 * help mode, the exit makes the presenter report the guide status with the stored token. The
 * presenter then calls back onTokenChecked, which picks the next screen from the account type, its
 * baby list and the first baby's base station.
 */
package com.spark.halo.sleepsure.ui.guide_step.monitoring_onboarding;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.BaseActivity;
import com.spark.halo.sleepsure.model.AccountBean;
import com.spark.halo.sleepsure.ui.addbaby.AddBabyActivity;
import com.spark.halo.sleepsure.ui.get_start.GetStartedActivity;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.utils.PreferenceUtil;

public class MonitoringOnboardingActivity extends BaseActivity implements View.OnClickListener, OnboardingView {
    private static final String TAG = "MonitoringOnboardingActivity";
    TextView backButton;
    TextView skipButton;
    TextView nextButton;
    ImageView illustration;
    AccountBean user;
    /**
     * Current guide page, 1 to 8, starting on the first; values of 9 or more mean the guide is
     * done.
     */
    int step = 1;
    boolean fromHelp;


    SharedPreferences prefs;
    OnboardingPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitoring_onboarding);


        prefs = getApplicationContext().getSharedPreferences("com.spark.halo.sleepsure.MainActivity.SHARE_PRE_STR", Context.MODE_PRIVATE);
        fromHelp = getIntent().getBooleanExtra("FROM_HELP_TO_MONITORINGONBOARDING", false);
        presenter = new OnboardingPresenter(this);
        user = presenter.getAccountBean();

        // Runs last because the overridden autoLoginByToken draws step 1 through showStep, which
        // relies on prefs, fromHelp, presenter and user being set first.
        autoLoginByToken();
    }

    @Override
    protected void autoLoginByToken() {
        super.autoLoginByToken();
        illustration = findViewById(R.id.onboarding_iv);
        backButton = findViewById(R.id.onboarding_back_tv);
        skipButton = findViewById(R.id.onboarding_skip_tv);
        nextButton = findViewById(R.id.onboarding_next_tv);


        backButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        showStep();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.onboarding_back_tv:
                // Back is invisible on step 1, so this button cannot push step below 1.
                step--;
                showStep();
                break;
            case R.id.onboarding_next_tv:
                step++;
                showStep();
                break;
            case R.id.onboarding_skip_tv:
                // Skip jumps straight into the finishing branch, e.g. from step 3 to 9, without
                // showing the later pages.
                step = 9;
                showStep();
                break;
        }
    }

    public void setButtons(int backTVVisibility, int skipTVVisibility, int nextTVVisibility, int nextText) {
        backButton.setVisibility(backTVVisibility);
        skipButton.setVisibility(skipTVVisibility);
        nextButton.setVisibility(nextTVVisibility);
        nextButton.setText(nextText);
    }

    /**
     * Only steps 1, 2, 7 and 8 set the buttons; steps 3 to 6 keep what step 2 or 7 left. Step 7
     * resets them because coming back from step 8 would otherwise leave Skip hidden and Next
     * labelled Lets_Go. The test is >= 9 so any step past 8 still finishes.
     */
    public void showStep() {
        Log.e(TAG,"跳转页面："+step);

        if (step == 1) {
            setButtons(View.INVISIBLE, View.VISIBLE, View.VISIBLE, R.string.NEXT);
            illustration.setBackgroundResource(R.drawable.onboarding_monitoring_1);
        } else if (step == 2) {
            setButtons(View.VISIBLE, View.VISIBLE, View.VISIBLE, R.string.NEXT);
            illustration.setBackgroundResource(R.drawable.onboarding_monitoring_2);
        } else if (step == 3) {
            illustration.setBackgroundResource(R.drawable.onboarding_monitoring_3);
        } else if (step == 4) {
            illustration.setBackgroundResource(R.drawable.onboarding_monitoring_4);
        } else if (step == 5) {
            illustration.setBackgroundResource(R.drawable.onboarding_monitoring_5);
        } else if (step == 6) {
            illustration.setBackgroundResource(R.drawable.onboarding_monitoring_6);
        } else if (step == 7) {
            setButtons(View.VISIBLE, View.VISIBLE, View.VISIBLE, R.string.NEXT);
            illustration.setBackgroundResource(R.drawable.onboarding_monitoring_7);
        } else if (step == 8) {
            setButtons(View.VISIBLE, View.INVISIBLE, View.VISIBLE, R.string.Lets_Go);
            illustration.setBackgroundResource(R.drawable.onboarding_monitoring_8);
        } else if (step >= 9) {
            // Guide finished: remember it for this account, then leave or continue the login flow
            prefs.edit().putBoolean("com.spark.halo.sleepsure.PREF_ALREADY_GUIDE_APP" +user.realmGet$email(), true).apply();
            // Help mode only closes the guide; otherwise navigation waits for the presenter to
            // call onTokenChecked.
            if (fromHelp) {
                finish();
            } else {
                // Falls back to an empty string when no token is stored, and that value is still
                // sent.
                String TOKEN = PreferenceUtil.getPreferences(this).getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", "");
                presenter.checkToken(TOKEN);
            }

        }
    }

    /**
     * Starts aClass and finishes this screen, so pressing back does not return to the guide.
     */
    public void navigateTo(int flag, Class aClass) {
        Intent intent = new Intent(this, aClass);
        startActivity(intent);
        finish();
    }

    @Override
    public void onTokenChecked() {
        // Account type 1 goes straight to MainActivity; any other type is routed by the first baby
        // in the list, with AddBabyActivity when the list is empty.
        if (user.realmGet$accountType() == 1) {
            navigateTo(0, MainActivity.class);
        } else {
            if (user.realmGet$babyBeanList().size() == 0) {
                navigateTo(0, AddBabyActivity.class);
            } else {
                Log.e(TAG, "MyApplication.babyBeans.get(0):" + user.realmGet$babyBeanList().get(0).toString());
                String baseStationId = user.realmGet$babyBeanList().get(0).realmGet$basestation();
                // Both a real null and the literal text "null" count as no base station, leading
                // to GetStartedActivity; any other value leads to MainActivity.
                if (baseStationId == null || baseStationId.equals("null")) {
                    navigateTo(0, GetStartedActivity.class);
                } else {
                    navigateTo(0, MainActivity.class);
                }
            }
        }
    }

}

/*
 * Splash that waits one second and then opens the swipe tour, the log-in screen or the sign-up
 * screen, based on stored flags. The tour flag is read through PreferenceUtil, the same source
 * TitleScreenSwipeActivity writes when the tour ends. The registered flag and account email come
 * from the named preferences.
 */
package com.spark.halo.sleepsure.ui.title_screen;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.ui.login.LoginActivity;
import com.spark.halo.sleepsure.ui.sigin_up.SignUpActivity;
import com.spark.halo.sleepsure.utils.PreferenceUtil;

public class TitleScreenActivity extends AppCompatActivity {

    SharedPreferences prefs;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_title_screen);

        Logger.init(this);

        prefs = getApplicationContext().getSharedPreferences("com.spark.halo.sleepsure.MainActivity.SHARE_PRE_STR", MODE_PRIVATE);


        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                boolean swipeDisplayed = PreferenceUtil.getPreferences(TitleScreenActivity.this).getBoolean("com.spark.halo.sleepsure.PREF_SWIPE_PAGER", false);

                boolean isRegistered = prefs.getBoolean("com.spark.halo.sleepsure.PREF_REGISTERED", false);
                String accountEmail = prefs.getString("com.spark.halo.sleepsure.PREF_EMAIL", null);

                Intent intent;

                // If the tour has not been seen, the tour opens whatever the account state. Once
                // it has been seen, a registered flag or any stored email means log in; otherwise
                // the user goes to sign up.
                if (swipeDisplayed){
                    if (isRegistered || accountEmail != null){
                        intent = new Intent(TitleScreenActivity.this, LoginActivity.class);
                    }else {
                        intent = new Intent(TitleScreenActivity.this, SignUpActivity.class);
                    }
                }else {
                    intent = new Intent(TitleScreenActivity.this, TitleScreenSwipeActivity.class);
                }


                startActivity(intent);
                // Finishing keeps the splash out of the back stack.
                finish();
            }
        }, 1000);

    }

    @Override
    protected void onDestroy() {
        // Removes the pending one-second runnable so it cannot open a screen after this activity
        // is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}

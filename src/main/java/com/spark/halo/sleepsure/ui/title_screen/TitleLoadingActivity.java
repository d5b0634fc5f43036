/*
 * Launch screen that either sends a signed-in user to the onboarding or main screen for the step
 * they last saved, or reveals sign-up and log-in buttons. onCreate loads the named preferences and
 * hides the heartbeat image and button row. startLoading then logs device details and schedules
 * routeRunnable on the shared Handler. With no stored token the runnable fires after two seconds
 * and only shows the buttons. With a token it runs at once and picks a target activity from the
 * saved step number. onDestroy clears the Handler so no pending route outlives the activity.
 */
package com.spark.halo.sleepsure.ui.title_screen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.listener.RealmRepository;
import com.spark.halo.sleepsure.log.Logger;
import com.spark.halo.sleepsure.ui.addbaby.AddBabyActivity;
import com.spark.halo.sleepsure.ui.addbaby.CreateBabyProfileActivity;
import com.spark.halo.sleepsure.ui.connect.SetupWiFiResultActivity;
import com.spark.halo.sleepsure.ui.connect.sensor_charging.SensorChargingActivity;
import com.spark.halo.sleepsure.ui.get_start.GetStartedActivity;
import com.spark.halo.sleepsure.ui.guide_step.monitoring_onboarding.MonitoringOnboardingActivity_new;
import com.spark.halo.sleepsure.ui.guide_step.monitoring_onboarding.MonitoringScreenActivity;
import com.spark.halo.sleepsure.ui.guide_step.product_feature_tour.ProductFeatureTourActivity;
import com.spark.halo.sleepsure.ui.guide_step.product_feature_tour.ProductFeatureWelcomeActivity;
import com.spark.halo.sleepsure.ui.login.LoginActivity;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.ui.sigin_up.SignUpActivity;
import com.spark.halo.sleepsure.ui.sigin_up.welcome.SafetyInfoActivity;

import io.realm.Realm;

public class TitleLoadingActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "TitleLoadingActivity";

    ImageView heartbeatImage;
    LinearLayout buttonsLayout;
    SharedPreferences prefs;

    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_title_loading);

        // These preferences hold the user token, the saved step and the saved Wi-Fi SSID read by
        // routeRunnable, so they must be loaded before startLoading runs.
        prefs = getApplicationContext().getSharedPreferences("com.spark.halo.sleepsure.MainActivity.SHARE_PRE_STR", MODE_PRIVATE);

        initViews();

        startLoading();
    }

    private void initViews(){

        heartbeatImage = findViewById(R.id.heartbeat_iv);
        buttonsLayout = findViewById(R.id.buttons_ll);

        // The button row starts hidden; only routeRunnable makes it visible, and only when no
        // token is stored.
        heartbeatImage.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.GONE);

        findViewById(R.id.sign_up_bt).setOnClickListener(this);
        findViewById(R.id.log_in_bt).setOnClickListener(this);
    }

    public void startLoading(){
        // Logger is initialised first because the device info line below is written through it.
        Logger.init(this);

        String deviceInfo = getDeviceInfo();
        Logger.info(TAG, deviceInfo);

        // Default path: wait 2000 ms before routing, so the title stays on screen when nobody is
        // signed in.
        handler.postDelayed(routeRunnable,2000);

        String token = prefs.getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", null);
        // With a token the delayed post is cancelled and the runnable is queued to run
        // immediately, on the next pass of the main loop after onCreate returns.
        if(token != null){
            handler.removeCallbacksAndMessages(null);
            handler.post(routeRunnable);
        }
    }

    private String getDeviceInfo() {
        // Builds one log line with the device model, SDK level, OS release and the app's version
        // name.
        String phone = "手机型号:" + android.os.Build.MODEL + ", SDK版本:"
                + android.os.Build.VERSION.SDK_INT + ", 系统版本:" + android.os.Build.VERSION.RELEASE
                + ", 软件版本:"+getAppVersion(this);
        return phone;
    }


    /**
     * Returns the package's versionName, or an empty string when the package lookup throws
     * NameNotFoundException.
     */
    public static String getAppVersion(Context context) {
        String version = "";
        try {
            PackageInfo packageInfo = context.getApplicationContext().getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("", e.getMessage());
        }
        return version;
    }

    Runnable routeRunnable = new Runnable() {
        @Override
        public void run() {
            // The token is read again here rather than passed in, so the branch follows what is
            // stored when the runnable actually runs.
            String token = prefs.getString("com.spark.halo.sleepsure.PREF_USER_TOKEN", null);
            if(token == null) {
                // No token: the user stays on this screen and chooses sign-up or log-in through
                // onClick.
                buttonsLayout.setVisibility(View.VISIBLE);
            }else{

                // resume at the onboarding step that was saved last
                int preActivity = prefs.getInt("com.spark.halo.sleepsure.PREF_PRE_ACTIVITY", -1);

                Intent intent;
                // Example: a stored step of 12 opens SafetyInfoActivity, and 6 and 7 both open
                // GetStartedActivity. The default -1 (nothing saved) or any unlisted value falls
                // through to LoginActivity.
                if (preActivity == 1){
                    intent = new Intent(TitleLoadingActivity.this, ProductFeatureWelcomeActivity.class);
                }else if (preActivity == 12){
                    intent = new Intent(TitleLoadingActivity.this, SafetyInfoActivity.class);
                }else if (preActivity == 2){
                    intent = new Intent(TitleLoadingActivity.this, ProductFeatureTourActivity.class);
                }else if (preActivity == 3){
                    intent = new Intent(TitleLoadingActivity.this, MonitoringScreenActivity.class);
                }else if(preActivity == 4){
                    intent = new Intent(TitleLoadingActivity.this, MonitoringOnboardingActivity_new.class);
                }else if (preActivity == 5){
                    intent = new Intent(TitleLoadingActivity.this, AddBabyActivity.class);
                }else if (preActivity == 6) {
                    intent = new Intent(TitleLoadingActivity.this, GetStartedActivity.class);
                }else if (preActivity == 7){
                    intent = new Intent(TitleLoadingActivity.this, GetStartedActivity.class);
                }else if (preActivity == 8){
                    // Step 8 reopens the Wi-Fi result screen as a success, passing the SSID saved
                    // with that step, or an empty string if none was saved.
                    String ssid = prefs.getString("com.spark.halo.sleepsure.PREF_PRE_WIFISSID", "");
                    intent = new Intent(TitleLoadingActivity.this, SetupWiFiResultActivity.class);
                    intent.putExtra("ConnectingActivity.WIFI_SSID_EXTRA", ssid);
                    intent.putExtra("WiFiResultActivity.EXTRA_CONNECT_SUCCESS", true);
                }else if (preActivity == 9){
                    intent = new Intent(TitleLoadingActivity.this, SensorChargingActivity.class);
                }else if (preActivity == 10){
                    // Step 10 opens MainActivity only when the local Realm store holds an account;
                    // otherwise the user is sent to log in.
                    Realm realm = Realm.getDefaultInstance();
                    RealmRepository repository = new RealmRepository(realm);
                    // findAccount closes the realm only when it finds an account.
                    if(repository.findAccount() == null) {
                        intent = new Intent(TitleLoadingActivity.this, LoginActivity.class);
                        realm.close();
                    }
                    else intent = new Intent(TitleLoadingActivity.this, MainActivity.class);
                }else if (preActivity == 11){
                    intent = new Intent(TitleLoadingActivity.this, CreateBabyProfileActivity.class);
                }
                else {
                    intent = new Intent(TitleLoadingActivity.this, LoginActivity.class);
                }
                // Every routed screen receives this flag set to true, marking that it was reached
                // through a stored token rather than a fresh login.
                intent.putExtra("com.spark.halo.sleepsure.TitleLoadingActivity.USER_TOKEN_LOGIN", true);
                startActivity(intent);

                // Finishing drops the loading screen from the back stack, so Back from the routed
                // screen leaves the app instead of routing again.
                finish();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.sign_up_bt:
                openActivity(SignUpActivity.class);
                break;
            case R.id.log_in_bt:
                openActivity(LoginActivity.class);
                break;
        }
    }

    /**
     * Marks the swipe tour as seen in the named preferences before leaving, then opens the chosen
     * screen and finishes this one.
     */
    public void openActivity(Class activity){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("com.spark.halo.sleepsure.PREF_SWIPE_PAGER", true).apply();
        editor.apply();

        Intent intent = new Intent(this, activity);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears any pending routeRunnable so it cannot start an activity or touch views after
        // this screen is gone.
        handler.removeCallbacksAndMessages(null);
    }
}

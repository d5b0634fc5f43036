/*
 * Shows a sensor-cleaning help screen that opens in one of two modes, depending on whether the
 * launching intent has a "sensor" extra. onCreate loads the account and its first baby through
 * WiFiResultPresenter, registers the activity with ActivityUtils and calls autoLoginByToken, where
 * the views are bound. In the sensor mode a title bar with the baby's name is shown, and Next
 * restarts MainActivity with the calibration extra and closes the activities tracked by
 * ActivityUtils. Otherwise the title bar is hidden and Next simply finishes the screen.
 */
package com.spark.halo.sleepsure.ui.main.fragment.help;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.BluetoothUpdateActivity;
import com.spark.halo.sleepsure.ui.connect.WiFiResultPresenter;
import com.spark.halo.sleepsure.ui.connect.WiFiResultView;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.utils.ActivityUtils;

public class CleaningSensorActivity extends BluetoothUpdateActivity implements View.OnClickListener, WiFiResultView {
    Intent nextIntent;
    LinearLayout titleLayout,photoLayout2;
    Button backButton;
    TextView titleText;
    ImageView batteryIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cleaning_sensor);
        deviceManager = new WiFiResultPresenter(this);
        account = deviceManager.getAccountBean();
        // Takes the first baby of the account; the list must be non-empty, or get(0) throws.
        baby = account.realmGet$babyBeanList().get(0);
        ActivityUtils.addActivity(this);
        // View binding happens inside the autoLoginByToken override, so this call has to follow
        // setContentView.
        autoLoginByToken();
        // Writes 8 under the previous-activity preference key, using prefs from the parent class.
        prefs.edit().putInt("com.spark.halo.sleepsure.PREF_PRE_ACTIVITY", 8).apply();
    }

    @Override
    protected void autoLoginByToken() {
        super.autoLoginByToken();
        titleLayout = findViewById(R.id.title_layout);
        backButton = findViewById(R.id.back_bt_new);
        titleText = findViewById(R.id.title_name_tv);
        photoLayout2 = findViewById(R.id.photo_ll);
        batteryIcon = findViewById(R.id.battery_iv);

        findViewById(R.id.next_bt_new).setOnClickListener(this);
        findViewById(R.id.back_bt_new).setOnClickListener(this);
        // The "sensor" extra decides the layout: a visible title bar with back button and baby
        // name and a hidden battery icon, or no title bar at all.
        if (getIntent().hasExtra("sensor")) {
            titleLayout.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);
            titleText.setText(baby.realmGet$name());
            batteryIcon.setVisibility(View.INVISIBLE);
        }else {
            titleLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_bt_new:
                if (getIntent().hasExtra("sensor")) {
                    nextIntent = new Intent(this, MainActivity.class);
                    // Sets the NEED_CALIBRATE extra to true on the MainActivity intent before
                    // launching it.
                    nextIntent.putExtra("MainActivity.NEED_CALIBRATE_EXTRA", true);
                    startActivity(nextIntent);
                    // finishAll is called after startActivity so the new MainActivity is already
                    // requested; this activity registered itself with ActivityUtils in onCreate.
                    ActivityUtils.finishAll();
                }else {
                    finish();
                }
                break;
            case R.id.back_bt_new:
                finish();
                break;
        }
    }
}

/*
 * Two-step instruction screen backed by a WiFiResultPresenter for the account's first baby.
 * onCreate loads the account, registers the activity with ActivityUtils and stores 8 under the
 * pre-activity preference key. autoLoginByToken then binds the layouts and buttons. next and back
 * switch between two layouts, and next on the second step opens MainActivity with the calibrate
 * extra before calling finishAll. The two "_new" buttons open CleaningSensorActivity or close the
 * screen.
 */
package com.spark.halo.sleepsure.ui.connect.sensor_charging;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.BluetoothUpdateActivity;
import com.spark.halo.sleepsure.ui.connect.WiFiResultPresenter;
import com.spark.halo.sleepsure.ui.connect.WiFiResultView;
import com.spark.halo.sleepsure.ui.main.MainActivity;
import com.spark.halo.sleepsure.ui.main.fragment.help.CleaningSensorActivity;
import com.spark.halo.sleepsure.utils.ActivityUtils;

public class SensorChargingActivity extends BluetoothUpdateActivity implements View.OnClickListener, WiFiResultView {
    /**
     * 1 shows attaching1Layout and 2 shows attaching2Layout; onClick keeps it in that range.
     */
    int step = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_charging);
        deviceManager = new WiFiResultPresenter(this);
        account = deviceManager.getAccountBean();
        // Assumes the account holds at least one baby; only the first baby is used.
        baby = account.realmGet$babyBeanList().get(0);
        ActivityUtils.addActivity(this);
        // The override looks up views, so it has to run after setContentView.
        autoLoginByToken();
        prefs.edit().putInt("com.spark.halo.sleepsure.PREF_PRE_ACTIVITY", 8).apply();
    }

    LinearLayout attaching1Layout;
    LinearLayout attaching2Layout;

    @Override
    protected void autoLoginByToken() {
        // The base class logic runs first; nameView and batteryView are inherited fields that this
        // override fills in afterwards.
        super.autoLoginByToken();
        attaching1Layout = findViewById(R.id.attaching_1_ll);
        attaching2Layout = findViewById(R.id.attaching_2_ll);
        findViewById(R.id.next_bt).setOnClickListener(this);
        findViewById(R.id.back_bt).setOnClickListener(this);
        findViewById(R.id.next_bt_new).setOnClickListener(this);
        findViewById(R.id.back_bt_new).setOnClickListener(this);
        nameView.setText(baby.realmGet$name());
        // INVISIBLE rather than GONE keeps the battery view's space in the layout.
        batteryView.setVisibility(View.INVISIBLE);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_bt:
                if (step == 1) {
                    step = 2;
                    attaching1Layout.setVisibility(View.GONE);
                    attaching2Layout.setVisibility(View.VISIBLE);
                } else if (step == 2) {
                    // step is reset and finishAll is called after startActivity, so MainActivity
                    // is already launched; this activity was added to ActivityUtils in onCreate.
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("MainActivity.NEED_CALIBRATE_EXTRA", true);
                    startActivity(intent);
                    step = 1;
                    ActivityUtils.finishAll();
                }
                break;
            case R.id.back_bt:
                if (step == 2) {
                    step = 1;
                    attaching1Layout.setVisibility(View.VISIBLE);
                    attaching2Layout.setVisibility(View.GONE);
                } else if (step == 1) {
                    finish();
                }
                break;
            case R.id.next_bt_new:
                Intent intent = new Intent(this, CleaningSensorActivity.class);
                intent.putExtra("sensor", "sensor");
                startActivity(intent);
                break;
            case R.id.back_bt_new:
                finish();
                break;
        }
    }

}

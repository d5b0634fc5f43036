/*
 * Help screen built on BluetoothUpdateActivity. onCreate sets the layout, creates a
 * WiFiResultPresenter as deviceManager, takes the baby from it and then calls autoLoginByToken.
 * The override of autoLoginByToken wires the back button, shows the baby's name and hides the
 * battery view.
 */
package com.spark.halo.sleepsure;

import android.os.Bundle;
import android.view.View;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.ui.connect.WiFiResultPresenter;
import com.spark.halo.sleepsure.ui.connect.WiFiResultView;

public class HelpActivity extends BluetoothUpdateActivity implements View.OnClickListener, WiFiResultView {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        deviceManager = new WiFiResultPresenter(this);
        baby = deviceManager.getBabyBean();
        autoLoginByToken();
    }

    @Override
    protected void autoLoginByToken() {
        super.autoLoginByToken();
        findViewById(R.id.back_ib).setOnClickListener(this);
        // Relies on baby having been set in onCreate before this call; if it is null, this line
        // throws.
        nameView.setText(baby.realmGet$name());
        batteryView.setVisibility(View.INVISIBLE);
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.back_ib:
                finish();
                break;
        }
    }
}

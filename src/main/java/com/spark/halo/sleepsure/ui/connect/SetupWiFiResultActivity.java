/*
 * Shows the result of sending Wi-Fi settings to the base station, as a success panel or one of two
 * failure panels picked from intent extras. onCreate reads the extras into fields and then calls
 * autoLoginByToken, which binds the views and fills the matching panel, so the extras must be read
 * first. The buttons go on to sensor charging, back to the connection steps, or to a help page in
 * a browser.
 */
package com.spark.halo.sleepsure.ui.connect;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.BluetoothUpdateActivity;
import com.spark.halo.sleepsure.ui.connect.sensor_charging.SensorChargingActivity;
import com.spark.halo.sleepsure.ui.connect_step.ConnectStepActivity;
import com.spark.halo.sleepsure.utils.ActivityUtils;

public class SetupWiFiResultActivity extends BluetoothUpdateActivity implements View.OnClickListener,WiFiResultView {

    private static final String TAG = SetupWiFiResultActivity.class.getSimpleName();
    /**
     * Defaults to false when the extra is missing, so a missing result shows a failure panel.
     */
    boolean connectSuccess;
    String wifiSsid;
    /**
     * Read only on failure; true swaps the Wi-Fi failure text and image for the pairing-failure
     * ones.
     */
    boolean noBondDevice;
    LinearLayout titleContainer;
    LinearLayout successContainer;
    LinearLayout failedContainer;
    TextView failedTitleView;
    TextView failedContentView;
    ImageView failedImageView;
    TextView wifiSsidView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "打开了 WiFiResultActivity");

        setContentView(R.layout.activity_wi_fi_result);
        deviceManager = new WiFiResultPresenter(this);
        account = deviceManager.getAccountBean();
        baby = account.getBabyBeanList().get(0);
        ActivityUtils.addActivity(this);
        wifiSsid = getIntent().getStringExtra("ConnectingActivity.WIFI_SSID_EXTRA");
        // Null becomes an empty string, so the later setText and the stored preference never get
        // null.
        if (wifiSsid == null)
            wifiSsid = "";
        connectSuccess = getIntent().getBooleanExtra("WiFiResultActivity.EXTRA_CONNECT_SUCCESS", false);
        noBondDevice = getIntent().getBooleanExtra("WiFiResultFragment.IS_NO_BOND_EXTRA", false);

        // Must come after the extras are read, because the override below uses connectSuccess,
        // noBondDevice and wifiSsid to pick a panel.
        autoLoginByToken();
    }

    @Override
    protected void autoLoginByToken() {
        super.autoLoginByToken();
        titleContainer = findViewById(R.id.title_ll);
        successContainer = findViewById(R.id.success_ll);
        failedContainer = findViewById(R.id.failed_ll);
        failedTitleView = findViewById(R.id.failed_title_tv);
        failedContentView = findViewById(R.id.failed_content_tv);
        failedImageView = findViewById(R.id.failed_iv);
        wifiSsidView = findViewById(R.id.wifi_ssid_tv);

        findViewById(R.id.next_bt).setOnClickListener(this);
        findViewById(R.id.failed_next_bt).setOnClickListener(this);
        findViewById(R.id.failed_help_bt).setOnClickListener(this);

        if (connectSuccess) {
            titleContainer.setVisibility(View.GONE);
            successContainer.setVisibility(View.VISIBLE);
            failedContainer.setVisibility(View.GONE);
            wifiSsidView.setText(wifiSsid);
            // On success, the marker and the SSID are saved as two separate asynchronous edits.
            prefs.edit().putInt("com.spark.halo.sleepsure.PREF_PRE_ACTIVITY", 8).apply();
            prefs.edit().putString("com.spark.halo.sleepsure.PREF_PRE_WIFISSID", wifiSsid).apply();
        } else {
            titleContainer.setVisibility(View.VISIBLE);
            successContainer.setVisibility(View.GONE);
            failedContainer.setVisibility(View.VISIBLE);
            if (noBondDevice) {
                failedTitleView.setText(R.string.BASE_STATION_PAIR_FAILED);
                failedContentView.setText(R.string.Choose_Pair_on_the_pop_up_during_set_up);
                failedImageView.setImageResource(R.drawable.phone_and_base_station);
            } else {
                failedTitleView.setText(R.string.WIFI_SET_UP_FAILED);
                failedContentView.setText(R.string.Unplug_Base_station_from_wall_wait_for_1_minute);
                failedImageView.setImageResource(R.drawable.base_station_plugged_in);
            }
        }
        // Runs in both branches. INVISIBLE hides the battery view but keeps its layout space.
        nameView.setText(baby.getName());
        batteryView.setVisibility(View.INVISIBLE);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_bt:
                // This screen is not finished here, so going back from sensor charging returns to
                // it.
                startActivity(new Intent(this, SensorChargingActivity.class));
                break;
            case R.id.failed_next_bt:
                // Unlike the success button, this finishes the screen, so going back from the
                // connection steps skips the failure panel.
                startActivity(new Intent(this, ConnectStepActivity.class));
                finish();
                break;
            case R.id.failed_help_bt:
                Uri uri = Uri.parse("https://support.vendor.example");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;
        }
    }
}

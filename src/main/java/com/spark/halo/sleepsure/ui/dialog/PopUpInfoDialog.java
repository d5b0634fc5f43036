/*
 * Shows more information about one alert or setting, picked by an integer pop-up type, and on
 * opening cancels the notification whose id equals that type. Each handled type sets a title and a
 * body, and some also force the title to capitals. The only button closes the screen without a
 * result.
 */
package com.spark.halo.sleepsure.ui.dialog;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.halosleep.sleepsurealt.R;

public class PopUpInfoDialog extends Activity implements View.OnClickListener {
    private static final String TAG = "PopUpInfoDialog";

    /**
     * This value serves as both the content selector and the notification id, and it defaults to 0
     * (the sensitivity text) when absent. Types 9, 14 to 18, 20, negatives and anything above 21
     * match no case and leave the layout's texts.
     */
    int popUpType = 0;

    int alertStatus = -100;
    int alertColor;

    TextView titleText, contentText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pop_up_info);

        popUpType = getIntent().getIntExtra("PopUpInfoDialog.POP_UP_TYPE_EXTRA", 0);
        alertStatus = getIntent().getIntExtra("PopUpInfoDialog.ALERT_STATUS_EXTRA", -100);
        alertColor = getIntent().getIntExtra("PopUpInfoDialog.ALERT_COLOR_EXTRA", 0);
        // the pop-up type doubles as the notification id
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The cancel happens before the views load, so the notification is cleared even for a type
        // that shows nothing. For example, type 5 clears notification id 5 and shows the skin
        // temperature high text.
        notificationManager.cancel(popUpType);
        initViews();
    }

    protected void initViews() {
        titleText = (TextView) findViewById(R.id.title_tv);
        contentText = (TextView) findViewById(R.id.content_tv);
        findViewById(R.id.back_bt).setOnClickListener(this);

        setPopUpContent();
    }

    private void setPopUpContent() {
        switch (popUpType) {
            // heart rate high
            case 2:
                titleText.setText(R.string.Heart_Rate_High);
                contentText.setText(R.string.Heart_Rate_can_increase_with_feeding);
                break;

            // heart rate low
            case 3:
                titleText.setText(R.string.Heart_Rate_Low);
                contentText.setText(R.string.Heart_Rate_can_decrease_with_sleep);
                break;

            // heart rate high caution
            case 7:
                titleText.setText(R.string.Heart_Rate_High_Caution);
                contentText.setText(R.string.Baby_s_heart_rate_has_increased_outside_of_normal_zone);
                break;

            // heart rate low caution
            case 8:
                titleText.setText(R.string.Heart_Rate_Low_Caution);
                contentText.setText(R.string.Baby_s_heart_rate_has_decreased_outside_of_normal_zone);
                break;

            // skin temperature high
            case 5:
                titleText.setText(R.string.Skin_Temp_High);
                contentText.setText(R.string.This_is_measuring_baby_s_skin_temperature_at_the_calf_high_new);
                break;

            // skin temperature low
            case 6:
                titleText.setText(R.string.Skin_Temp_Low);
                contentText.setText(R.string.This_is_measuring_baby_s_skin_temperature_at_the_calf_low_new);
                break;

            // sleep positon stomach
            case 4:
                titleText.setText(R.string.Stomach);
                contentText.setText(R.string.Sleep_Position_alerts_if_baby_has_rolled_onto_their_stomach);
                break;

            // movement active
            case 10:
                titleText.setText(R.string.ACTIVE);
                contentText.setText(R.string.Baby_Active);
                break;

            // no wifi
            case 11:
                titleText.setText(R.string.WiFi_2_4_NETWORK_HELP);
                contentText.setText(R.string.WiFi_2_4_NETWORK_HELP_info);
                break;

            // signal blocked
            case 12:
                titleText.setText(R.string.signal_blocked);
                // setAllCaps changes only how the title is displayed, and only cases 12, 13, 19
                // and 21 set it, so the other titles appear as their strings are written.
                titleText.setAllCaps(true);
                contentText.setText(R.string.Signal_Blocked_More_info);
                break;

            // otg signal blocked
            case 13:
                // Same title as case 12, but with the body for the on-the-go connection.
                titleText.setText(R.string.signal_blocked);
                titleText.setAllCaps(true);
                contentText.setText(R.string.Signal_Blocked_OTG_More_Info);
                break;

            // sensitivity
            case 0:
                titleText.setText(R.string.SENSITIVITY_LEVEL);
                contentText.setText(R.string.For_very_active_sleeping_babies);
                break;

            // on the go
            case 1:
                titleText.setText(R.string.On__the__Go);
                contentText.setText(R.string.Connect_Sensor_directly_to_your_Phone_to_monitor_baby_away_from_Base_Station);
                break;

            // baby not worn
            case 19:
                titleText.setText(R.string.NOT_WORN);
                titleText.setAllCaps(true);
                contentText.setText(R.string.not_worn_more_info);
                break;

            // manual calibration
            case 21:
                titleText.setText(R.string.Manual_Calibration);
                titleText.setAllCaps(true);
                contentText.setText(R.string.If_you_find_Sleep_Position_is_inconsistently_reporting_baby_on_stomach_while_baby_is_on_back);
                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_bt:
                // Closes without setting a result.
                onBackPressed();
                break;
        }
    }

}

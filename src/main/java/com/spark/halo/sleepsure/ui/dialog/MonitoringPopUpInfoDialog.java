/*
 * Explains one monitored reading (heart rate, skin temperature, sleep position or movement),
 * chosen by an integer type. It first shows a short text, then an extra text after the
 * more-information button is tapped. The window is set to full width before the views are filled.
 * The more-information button hides itself and reveals the extra text, and for movement it also
 * replaces the main text, while the back button just closes.
 */
package com.spark.halo.sleepsure.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.halosleep.sleepsurealt.R;

public class MonitoringPopUpInfoDialog extends Activity implements View.OnClickListener {
    private static final String TAG = "MonitoringPopUpInfoDialog";

    /**
     * 0 is heart rate, 1 skin temperature, 2 sleep position and 3 movement, and other values keep
     * the layout's texts.
     */
    int infoType = 0;

    TextView titleText, contentText, infoText;
    Button moreInfoButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_monitoring_pop_up_info);

        infoType = getIntent().getIntExtra("MonitoringPopUpInfoDialog.TYPE_EXTRA", 0);

        adjustWindowSize();
        initViews();
    }


    /**
     * Changes the window's own attributes to the parent's width and the content's height, then
     * reports the change through onWindowAttributesChanged.
     */
    public void adjustWindowSize() {
        WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        onWindowAttributesChanged(layoutParams);
    }


    protected void initViews() {
        titleText = (TextView) findViewById(R.id.title_tv);
        contentText = (TextView) findViewById(R.id.content_tv);
        infoText = (TextView) findViewById(R.id.info_tv);
        moreInfoButton = (Button) findViewById(R.id.more_information_bt);
        moreInfoButton.setOnClickListener(this);
        findViewById(R.id.back_bt).setOnClickListener(this);

        if (infoType == 0) {
            // bpm
            titleText.setText(R.string.Heart_Rate);
            contentText.setText(R.string.This_measures_bpm_beats_per_minute);
            infoText.setText(R.string.Bpm_can_increase_with_feeding);
        } else if (infoType == 1) {
            // Skin Temperature
            titleText.setText(R.string.Skin_Temperature);
            contentText.setText(R.string.This_is_measuring_babys_skin_temperature_at_the_calf);
            infoText.setText(R.string.Skin_temperature_measurement_helps_ensure_baby);
        } else if (infoType == 2) {
            // Sleep Position
            titleText.setText(R.string.Sleep_Position);
            contentText.setText(R.string.Sleep_Position_alerts_if_baby_has_rolled_over);
            infoText.setText(R.string.If_baby_is_older_and_can_safely_roll);
        } else if (infoType == 3) {
            // Movement
            titleText.setText(R.string.Movement);
            contentText.setText(R.string.Movement_monitors_babys_motion);
            infoText.setText(R.string.When_rapid_continuous_movement_is_detected);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // This is one-way: the button is removed from the layout, so the extra text cannot be
            // hidden again.
            case R.id.more_information_bt:
                // 当是movement时，更多信息不一样
                if (infoType == 3) {
                    contentText.setText(R.string.Sleep_Activity_monitors_babys_movement);
                }
                moreInfoButton.setVisibility(View.GONE);
                infoText.setVisibility(View.VISIBLE);
                break;

            case R.id.back_bt:
                // Closes without setting a result.
                onBackPressed();
                break;
        }
    }

}

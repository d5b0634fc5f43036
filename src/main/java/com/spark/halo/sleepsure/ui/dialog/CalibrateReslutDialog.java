/*
 * Shows the outcome of a sensor calibration as success or failure, and closes when OK is pressed,
 * reporting back with a fixed result code.
 */
package com.spark.halo.sleepsure.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.halosleep.sleepsurealt.R;

public class CalibrateReslutDialog extends Activity implements View.OnClickListener {
    private final static String TAG = CalibrateReslutDialog.class.getSimpleName();
    public final static String RESULT_EXTRA = "CalibrateReslutDialog.RESULT_EXTRA";
    TextView titleText;
    ImageView resultImage;
    TextView contentText;
    boolean calibrationSucceeded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_calibrate_result);
        // A missing extra reads as false, so the failure title, image and message are shown.
        calibrationSucceeded = getIntent().getBooleanExtra(RESULT_EXTRA, false);
        initViews();
    }

    protected void initViews() {
        titleText = findViewById(R.id.title_tv);
        resultImage = findViewById(R.id.result_iv);
        contentText = findViewById(R.id.content_tv);
        findViewById(R.id.ok_bt).setOnClickListener(this);

        // The title, image and message all come from the same flag, so the three always agree.
        if (calibrationSucceeded) {
            titleText.setText(R.string.Success_);
            resultImage.setImageResource(R.drawable.calibrate_success);
            contentText.setText(R.string.Sensor_has_calibrated_successfully);
        } else {
            titleText.setText(R.string.Failed);
            resultImage.setImageResource(R.drawable.calibrate_failed);
            contentText.setText(R.string.Calibration_has_failed);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_bt:
                // The intent carries no extras; the caller learns only that OK was pressed,
                // through code 30187. Leaving with Back sets no result.
                Intent intent = new Intent();
                setResult(30187, intent);
                onBackPressed();
                break;
        }
    }
}

package com.spark.halo.sleepsure.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.halosleep.sleepsurealt.R;

/**
 * The History overview's list of sleep sessions of the day, explained; BACK closes it.
 */
public class SleepSessionsInfoDialog extends Activity implements View.OnClickListener {
    TextView titleText;
    TextView contentText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_calibration_info);
        adjustWindowSize();
        initViews();
    }

    public void adjustWindowSize() {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        onWindowAttributesChanged(layoutParams);
    }

    protected void initViews() {
        titleText = findViewById(R.id.title_tv);
        contentText = findViewById(R.id.content_tv);
        findViewById(R.id.back_bt).setOnClickListener(this);

        titleText.setText(R.string.Sleep_Sessions);
        titleText.setAllCaps(true);
        contentText.setText(R.string.Sleep_sessions_info);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_bt) {
            onBackPressed();
        }
    }
}

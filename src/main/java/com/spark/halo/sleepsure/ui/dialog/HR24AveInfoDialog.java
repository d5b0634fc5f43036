package com.spark.halo.sleepsure.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.halosleep.sleepsurealt.R;

/**
 * The History overview's 24-hour averages, explained; BACK closes it.
 */
public class HR24AveInfoDialog extends Activity implements View.OnClickListener {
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

        titleText.setText(R.string.HR24_Averages);
        titleText.setAllCaps(true);
        contentText.setText(R.string.HR24_averages_info);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_bt) {
            onBackPressed();
        }
    }
}

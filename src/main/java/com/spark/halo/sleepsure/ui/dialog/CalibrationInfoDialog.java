/*
 * Shows fixed help text about manual calibration in a full-width window and closes when the back
 * button is pressed.
 */
package com.spark.halo.sleepsure.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.halosleep.sleepsurealt.R;

public class CalibrationInfoDialog extends Activity implements View.OnClickListener {
    private final static String TAG = CalibrationInfoDialog.class.getSimpleName();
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
        // Takes the window's attributes, sets the width to match the parent and the height to wrap
        // the content, and applies them through onWindowAttributesChanged.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        onWindowAttributesChanged(layoutParams);
    }

    protected void initViews() {
        titleText = findViewById(R.id.title_tv);
        contentText = findViewById(R.id.content_tv);
        findViewById(R.id.back_bt).setOnClickListener(this);

        titleText.setText(R.string.Manual_Calibration);
        // The title is shown in upper case whatever the casing of the string resource.
        titleText.setAllCaps(true);
        contentText.setText(R.string.If_you_find_Sleep_Position_is_inconsistently_reporting_baby_on_stomach_while_baby_is_on_back);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_bt:
                onBackPressed();
                break;
        }
    }
}

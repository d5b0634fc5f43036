/*
 * Replaces autoLoginByToken's token login with binding the title, progress and result text views,
 * so calling it here starts no socket connection.
 */
package com.spark.halo.sleepsure;

import android.widget.TextView;

import com.halosleep.sleepsurealt.R;

public class ProgressResultActivity extends PrefsBaseActivity {

    protected TextView titleText, progressText, resultOkText;
    protected String wifiSsid, wifiPassword;

    @Override
    protected void autoLoginByToken() {
        titleText = findViewById(R.id.text_tv);
        progressText = findViewById(R.id.progress_tv);
        resultOkText = findViewById(R.id.result_ok_tv);
    }
}

/*
 * Shows a spinning progress screen while a firmware update runs elsewhere in the app. A broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, listens for one progress action
 * and hands its text, finished flag and success flag to updateProgress. updateProgress shows the
 * text and, once the finished flag arrives, calls finishWithResult. That method returns the
 * success flag to the launching screen and closes this one.
 */
package com.spark.halo.sleepsure.ui.update.update_cc2640;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.utils.ActivityUtils;

public class UpdatingFirmwareActivity extends AppCompatActivity {
    private String tag = UpdatingFirmwareActivity.class.getSimpleName();
    ImageView loadingView;
    TextView statusText;
    TextView progressText;
    TextView resultText;
    BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this action is handled. Missing extras become null text and false flags, so a
            // broadcast without FINISH_EXTRA only changes the progress text.
            if ("com.spark.halo.sleepsure.UpdatingFirmwareActivity.UPDATE_PROGRESS_ACTION".equals(intent.getAction())) {
                String progress = intent.getStringExtra("UpdatingFirmwareActivity.PROGRESS_EXTRA");
                boolean completed = intent.getBooleanExtra("UpdatingFirmwareActivity.FINISH_EXTRA", false);
                boolean success = intent.getBooleanExtra("UpdatingFirmwareActivity.SUCCESS_EXTRA", false);
                UpdatingFirmwareActivity.this.updateProgress(progress, completed, success);

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews looks up loading_iv, text_tv, progress_tv and result_ok_tv in this layout, so
        // the layout must be set before initViews runs.
        setContentView(R.layout.activity_connecting);
        ActivityUtils.addActivity(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.spark.halo.sleepsure.UpdatingFirmwareActivity.UPDATE_PROGRESS_ACTION");
        // The receiver stays registered for the whole life of the activity and is removed in
        // onDestroy.
        registerReceiver(progressReceiver, intentFilter);
        initViews();
    }

    protected void initViews() {
        loadingView =  findViewById(R.id.loading_iv);
        statusText =  findViewById(R.id.text_tv);
        progressText =  findViewById(R.id.progress_tv);
        resultText = findViewById(R.id.result_ok_tv);

        statusText.setText(R.string.Updating_Firmware_);
        resultText.setVisibility(View.VISIBLE);
        startRotation();
    }

    public void startRotation() {
        // Pivots on the view's centre (0.5, 0.5 of its own size) and turns 360 degrees every 12000
        // ms at a constant speed, repeating without end.
        RotateAnimation animation = new RotateAnimation(0, 360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        LinearInterpolator lin = new LinearInterpolator();
        animation.setInterpolator(lin);
        animation.setDuration(12000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setFillAfter(true);
        animation.setStartOffset(0);
        loadingView.setAnimation(animation);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(progressReceiver);
    }

    public void finishWithResult(boolean success) {
        Intent result = new Intent();
        result.putExtra("UpdatingFirmwareActivity.SUCCESS_EXTRA", success);
        // The result code is always 23098, so the caller tells success from failure only by the
        // SUCCESS_EXTRA boolean.
        setResult(23098, result);
        finish();
    }

    public void updateProgress(String progress, boolean completed, boolean success) {
        progressText.setText(progress);
        // A finished broadcast always closes the screen, even with success false; in that case it
        // reports false.
        if (completed) {
            finishWithResult(success);
        }
    }
}

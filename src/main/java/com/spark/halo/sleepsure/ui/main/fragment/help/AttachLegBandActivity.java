package com.spark.halo.sleepsure.ui.main.fragment.help;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.halosleep.sleepsurealt.R;

/**
 * Help screen on how to attach the leg band, opened from the Help tab.
 */
public class AttachLegBandActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attach_leg_band);
    }
}

/*
 * Shows a static help screen about the base station's sound and light stimulation; it only sets
 * its layout and has no logic.
 */
package com.spark.halo.sleepsure.ui.main.fragment.help;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.halosleep.sleepsurealt.R;

/**
 * 基站《声光刺激设备》
 */
public class BS_SoundsLightsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bs_sounds_lights);
    }
}

/*
 * Shows a single screen whose Next button opens the connect wizard and then asks for the
 * notification permission.
 */
package com.spark.halo.sleepsure.ui.connect_step;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.halosleep.sleepsurealt.R;

public class PushNotiActivity extends AppCompatActivity {

    Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_noti);
        nextButton = findViewById(R.id.next_bt);

        nextButton.setOnClickListener(new View.OnClickListener() {
            // The wizard is started before the permission request, and this class handles no
            // result for request code 2.
            @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PushNotiActivity.this, ConnectStepActivity.class));
                ActivityCompat.requestPermissions(PushNotiActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2);
            }
        });
    }

}

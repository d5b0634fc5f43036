/*
 * Shows a fixed hint screen explaining where the six-digit set-up code is, with the baby name
 * taken from the intent, and closes when OK is tapped.
 */
package com.spark.halo.sleepsure.ui.qrcode;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.halosleep.sleepsurealt.R;
import com.spark.halo.sleepsure.BluetoothUpdateActivity;

public class FindQRCodeActivity extends BluetoothUpdateActivity implements View.OnClickListener {

    TextView titleView;
    TextView contentView;
    String babyName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_qrcode);
        // EnterCodeActivity passes this extra when it opens this screen.
        babyName = getIntent().getStringExtra("BABY_NAME_EXTRA");
        autoLoginByToken();
    }

    /**
     * View lookup and text setup run here after super.autoLoginByToken(); onCreate calls this
     * after setContentView, so the views can be found.
     */
    @Override
    protected void autoLoginByToken() {
        super.autoLoginByToken();
        titleView = (TextView) findViewById(R.id.title_tv);
        contentView = (TextView) findViewById(R.id.content_tv);
        findViewById(R.id.ok_bt).setOnClickListener(this);
        nameView.setText(babyName);
        getIntent().getIntExtra("FindQRCodeActivity.CODE_TYPE_EXTRA", 1);
        titleView.setText(R.string.Find_the_set_up_code);
        contentView.setText(R.string.The_six_digit_code_is_on_the_bottom_of_the_base_station);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ok_bt) {
            finish();
        }
    }
}
